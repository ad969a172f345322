/*
 * Runs ApplicationController as DeskPhone, which switches LanvilioDevice on before the app's
 * onCreate, so the desk-phone integration is up when each test starts. Tests act through the
 * device singletons: GlobalKeyManager for hook and keys, VoiceChannelManager for the audio path,
 * LightManager for the lights, and DsskeyManager and ControlCenterManager for keys and status-bar
 * icons. They then advance the main looper and check the call list, channel, lights, icons and
 * started activities. tearDown disposes the LanvilioManager, switches the device off and resets
 * the static USER_SAVED_ROUTE so nothing carries into the next test. The last test runs as plain
 * ApplicationController, and none of this starts.
 */
package com.fenrivel.varta.adr.lanvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.activities.CallActivity;
import com.fenrivel.varta.adr.activities.CallForwardActivity;
import com.fenrivel.varta.adr.activities.CallSettingsActivity;
import com.fenrivel.varta.adr.activities.KeypadActivity;
import com.fenrivel.varta.adr.activities.MenuActivity;
import com.fenrivel.varta.adr.activities.PhoneActivity;
import com.fenrivel.varta.adr.activities.R;
import com.fenrivel.varta.adr.activities.SettingsActivity;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.BLFData;
import com.fenrivel.varta.adr.sip.SipEngine;
import com.fenrivel.varta.adr.sip.SipPbx;
import com.lanvilio.android.api.LanvilioDevice;
import com.lanvilio.android.api.channel.VoiceChannelManager;
import com.lanvilio.android.api.dsskey.DsskeyManager;
import com.lanvilio.android.api.dsskey.ExtraDsskey;
import com.lanvilio.android.api.keyevent.GlobalKeyManager;
import com.lanvilio.android.api.light.LightManager;
import com.lanvilio.android.api.systemui.ControlCenterManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = LanvilioManagerTest.DeskPhone.class)
public class LanvilioManagerTest {

    /** The app as it starts on the desk phone: the stand-in device is on before the app starts. */
    public static class DeskPhone extends ApplicationController {
        @Override
        public void onCreate() {
            // The device must be on before super.onCreate runs. The last test runs without this
            // subclass and finds no LanvilioManager at all.
            LanvilioDevice.switchOn();
            super.onCreate();
        }
    }

    private ApplicationController app;
    private GlobalKeyManager keys;
    private VoiceChannelManager channels;
    private LightManager lights;

    @Before
    public void setUp() {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        keys = GlobalKeyManager.getInstance();
        channels = VoiceChannelManager.getInstance();
        lights = LightManager.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The server MAC address is set before Licensed.onWifi runs.
        app.setServerMacAddress("00:11:22:33:44:55");
        Licensed.onWifi(app);
    }

    @After
    public void tearDown() {
        // The null check covers the off-device test, where no manager was created.
        if (LanvilioManager.getInstance() != null) {
            LanvilioManager.getInstance().dispose();
        }
        LanvilioDevice.switchOff();
        // USER_SAVED_ROUTE is static, so a route chosen in one test would otherwise carry into the
        // next.
        ApplicationController.USER_SAVED_ROUTE = 0;
    }

    private static void idle(long ms) {
        // idleFor moves the looper clock forward by ms and runs every task due within that time,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SipPbx pbx() {
        return SipEngine.getInstance().pbx;
    }

    private Intent nextStarted(Class<?> activity) {
        // getNextStartedActivity removes the intent it returns. Successive calls therefore check
        // started activities one by one, in order, and a null means nothing was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void liftingTheHandsetOpensTheDialerAndDigitKeysDialOnTheHandset() {
        Licensed.register(app);
        keys.liftHandset();
        idle(10);
        // Lifting the handset opens PhoneActivity on tab 0 and puts audio on the handset.
        assertEquals(0, nextStarted(PhoneActivity.class).getIntExtra("CurrentTab", -1));
        assertEquals(VoiceChannelManager.CHANNEL_HANDSET, channels.getVoiceChannel());

        KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        for (int code : new int[]{KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_5}) {
            // The keycode is turned into its digit character: KEYCODE_2 is 9 and KEYCODE_0 is 7,
            // so '0' + 9 - 7 is '2'. The device sees that character, and the keypad sees a down/up
            // pair for the same key.
            keys.pressKey('0' + code - KeyEvent.KEYCODE_0);
            keypad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            keypad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        idle(10);
        keypad.findViewById(R.id.audio_call_button).performClick();
        idle(10);
        // The dialled 205 is placed, and audio stays on the handset it was dialled on.
        assertEquals("205", app.callList.get(0).contactNumber);
        assertEquals(VoiceChannelManager.CHANNEL_HANDSET, channels.getVoiceChannel());
    }

    @Test
    public void offHookAnswersAnIncomingCallAndOnHookEndsIt() {
        Licensed.register(app);
        pbx().incomingCall("305", "Bob", AppConstants.CALLMODE_AUDIO);
        idle(10);
        // The call is ringing first. Lifting the handset answers it on the handset channel, and
        // replacing the handset ends it and empties the list.
        assertEquals(AppConstants.CALL_STATE_IC, app.callList.get(0).callState);

        keys.liftHandset();
        idle(100);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);
        assertEquals(VoiceChannelManager.CHANNEL_HANDSET, channels.getVoiceChannel());

        keys.replaceHandset();
        idle(100);
        assertTrue(app.callList.isEmpty());
    }

    @Test
    public void handsFreeAndHeadsetKeysMoveTheVoiceChannelAndItsLights() {
        Licensed.register(app);
        // The USB headset is connected before the call, so the headset key later picks the USB
        // channel.
        channels.setHeadsetConnected(VoiceChannelManager.HEADSET_USB, true);
        pbx().incomingCall("305", "Bob", AppConstants.CALLMODE_AUDIO);
        idle(10);
        // The hands-free key alone answers the ringing call. It also moves audio to hands-free,
        // lighting that key and leaving the headset light off.
        keys.pressKey(GlobalKeyManager.KEYCODE_HANDFREE);
        idle(100);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);
        assertEquals(VoiceChannelManager.CHANNEL_HANDFREE, channels.getVoiceChannel());
        assertEquals(LightManager.STATE_ON, lights.getState(LightManager.LIGHT_HANDFREE));
        assertEquals(LightManager.STATE_OFF, lights.getState(LightManager.LIGHT_HEADSET));

        keys.pressKey(GlobalKeyManager.KEYCODE_HEADSET);
        idle(10);
        assertEquals(VoiceChannelManager.CHANNEL_USB_HEADSET, channels.getVoiceChannel());
        assertEquals(LightManager.STATE_OFF, lights.getState(LightManager.LIGHT_HANDFREE));
        assertEquals(LightManager.STATE_ON, lights.getState(LightManager.LIGHT_HEADSET));
        // Notification slot 104 shows the headset icon while a headset carries the call.
        assertEquals(R.drawable.headset, ControlCenterManager.getInstance().getNotificationIcon(104));

        // the user turns the call down on the USB headset (the system sets the volume and tells the
        // apps); hands-free has its own volume, and the USB headset's comes back with it
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The volume is set to 2 on the USB headset and then broadcast so the app learns of it.
        // Switching to hands-free gives a different volume, and switching back restores 2, so each
        // channel keeps its own volume.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_VOICE_CALL));
        idle(10);
        keys.pressKey(GlobalKeyManager.KEYCODE_HANDFREE);
        idle(10);
        assertEquals(VoiceChannelManager.CHANNEL_HANDFREE, channels.getVoiceChannel());
        assertNotEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        keys.pressKey(GlobalKeyManager.KEYCODE_HEADSET);
        idle(10);
        assertEquals(VoiceChannelManager.CHANNEL_USB_HEADSET, channels.getVoiceChannel());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // the USB headset is unplugged: the call goes on over the RJ9 headset
        channels.setHeadsetConnected(VoiceChannelManager.HEADSET_USB, false);
        assertEquals(VoiceChannelManager.CHANNEL_HEADSET, channels.getVoiceChannel());
    }

    @Test
    public void aDssKeyShowsItsBlfStateAndATapCallsIt() {
        // Only grant is called here. The key is stored and added, and registration is then
        // reported by hand so the BLF subscription starts.
        Licensed.grant(app);
        BLFData blf = new BLFData();
        blf.blfType = AppConstants.BLF_TYPE_EXTENSION;
        blf.blfPosition = 4;
        blf.name = "Reception";
        blf.extensionNumber = "210";
        assertTrue(app.mDatabaseManager.addBLF(blf));
        app.addBLFKey(blf);
        SipEngine.getInstance().getListener().onRegistration(true, 200, 0);
        idle(10);

        pbx().setBlfState("210", AppConstants.BLF_STATUS_BUSY);
        idle(10);
        // The key at position 4 carries the BLF name as its label, the busy icon path under
        // blfStatusIcons and the app's package for loading that icon.
        ExtraDsskey key = DsskeyManager.getInstance().getDsskey(4);
        assertEquals("Reception", key.label);
        assertEquals("blfStatusIcons/blf_status_busy.png", key.iconPath);
        assertEquals(app.getPackageName(), key.iconPackage);

        // A short press, with false, calls the key's extension.
        assertTrue(DsskeyManager.getInstance().clickDsskey(4, false));
        idle(10);
        assertEquals("210", app.callList.get(0).contactNumber);

        // a long press asks first: "No" keeps the key and its row, "Yes" removes both
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertTrue(DsskeyManager.getInstance().clickDsskey(4, true));
            idle(10);
            AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.alert_blf_remove), ((TextView) question.findViewById(android.R.id.message)).getText().toString());
            question.getButton(button).performClick();
            idle(10);
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE, app.mDatabaseManager.isBLFAddedForPosition(4));
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE, DsskeyManager.getInstance().getDsskey(4) != null);
        }
    }

    @Test
    public void deletingTheBlfKeysClearsEveryKey() {
        // These three keys are added without any licence or registration step, and deleteBlfKeys
        // removes all of them.
        for (int position = 0; position < 3; position++) {
            BLFData blf = new BLFData();
            blf.blfType = AppConstants.BLF_TYPE_EXTENSION;
            blf.blfPosition = position;
            blf.name = "Key " + position;
            blf.extensionNumber = "21" + position;
            app.addBLFKey(blf);
        }
        assertEquals(3, DsskeyManager.getInstance().getDsskeyCount());
        LanvilioManager.getInstance().deleteBlfKeys();
        assertEquals(0, DsskeyManager.getInstance().getDsskeyCount());
    }

    /**
     * Hands-free here means all three: the channel, the hands-free light on and the audio mode
     * MODE_IN_COMMUNICATION.
     */
    private void assertHandsFree() {
        assertEquals(VoiceChannelManager.CHANNEL_HANDFREE, channels.getVoiceChannel());
        assertEquals(LightManager.STATE_ON, lights.getState(LightManager.LIGHT_HANDFREE));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, app.getSystemService(AudioManager.class).getMode());
    }

    @Test
    public void aCallAnsweredOnScreenWithTheHandsetDownIsOnHandsFree() {
        Licensed.register(app);
        pbx().incomingCall("305", "Bob", AppConstants.CALLMODE_AUDIO);
        idle(10);
        // The incoming call starts CallActivity, and its intent is used to build the screen.
        // Answering there while the handset is down puts the call on hands-free.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, nextStarted(CallActivity.class)).setup().get();
        screen.findViewById(R.id.call_audio_answer1).performClick();
        idle(10);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);
        assertHandsFree();
    }

    @Test
    public void autoAnswerAnswersAudioAndVideoCallsWithoutATapAndOffTheyRing() {
        Licensed.register(app);
        // The first pass leaves auto-answer off, so calls ring. Quick key 3 then turns it on, and
        // the same audio and video calls are answered on hands-free. Each call is hung up from the
        // far end so that get(0) is always the new call.
        for (boolean autoAnswer : new boolean[]{false, true}) {
            if (autoAnswer) {
                assertTrue(ControlCenterManager.getInstance().tapQuickKey(3));
                idle(10);
            }
            for (int mode : new int[]{AppConstants.CALLMODE_AUDIO, AppConstants.CALLMODE_VIDEO}) {
                pbx().incomingCall("305", "Bob", mode);
                idle(10);
                assertEquals(autoAnswer ? AppConstants.CALL_STATE_MATURE : AppConstants.CALL_STATE_IC, app.callList.get(0).callState);
                assertEquals(mode, app.callList.get(0).callMode);
                if (autoAnswer) {
                    assertHandsFree();
                }
                pbx().farEndHangsUp("305");
                idle(10);
            }
        }
    }

    @Test
    public void autoAnswerSwitchedInCallSettingsShowsOnTheQuickKeyAndStatusBar() {
        Licensed.register(app);
        ApplicationController.sharedPreference.edit().putBoolean(AppConstants.KEY_DISCLAIMER_ACCEPTED, true).commit();
        // SettingsActivity is built first with the disclaimer already accepted, and the call
        // settings fragment is then looked up in android.R.id.content.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        CallSettingsActivity callSettings = Robolectric.buildActivity(CallSettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) callSettings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        for (boolean on : new boolean[]{true, false}) {
            ((CheckBoxPreference) fragment.findPreference(AppConstants.KEY_AUTO_ANSWER)).performClick();
            idle(10);
            assertEquals(on, ApplicationController.sharedPreference.getBoolean(AppConstants.KEY_AUTO_ANSWER, false));
            int icon = on ? R.drawable.ic_auto_answer_white_enable : R.drawable.ic_auto_answer_white_disable;
            assertEquals(icon, ControlCenterManager.getInstance().getQuickKey(3).iconResId);
            assertEquals(on ? icon : 0, ControlCenterManager.getInstance().getNotificationIcon(103));
        }
    }

    @Test
    public void thePhonesDialContactsAndHistoryActionsOpenTheirTabs() {
        Licensed.register(app);
        // Each pair is a device action name and the PhoneActivity tab tag it must open.
        String[][] actions = {{"DIAL", "KEYPAD"}, {"CONTACT", "CONTACTS"}, {"HISTORY", "CALL_LOGS"}};
        for (String[] action : actions) {
            LanvilioDevice.sendAction(app, action[0]);
            idle(10);
            PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class, nextStarted(PhoneActivity.class)).setup().get();
            assertEquals(action[1], phone.getTabHost().getCurrentTabTag());
        }
    }

    @Test
    public void controlCentreKeysOpenTheDndDialogAndCallForward() {
        Licensed.register(app);
        // COS rows for call forward and do-not-disturb, with the current time zone, and one DND
        // text row are written straight into the database before the keys are tapped.
        SQLiteDatabase db = app.mDatabaseManager.open();
        for (int feature : new int[]{AppConstants.FEATURE_CALL_FORWARD, AppConstants.FEATURE_DO_NOT_DISTURB}) {
            ContentValues cos = new ContentValues();
            cos.put(DatabaseManager.TIME_ZONE, Utils.getCurrentTimeZone());
            cos.put(DatabaseManager.FEATURE_ID, feature);
            db.insert(DatabaseManager.COS_TABLE, null, cos);
        }
        ContentValues dnd = new ContentValues();
        dnd.put(DatabaseManager.INDEX_VALUE, 1);
        dnd.put(DatabaseManager.DND_STRING, "In a meeting");
        db.insert(DatabaseManager.DND_TABLE, null, dnd);
        ControlCenterManager controlCentre = ControlCenterManager.getInstance();

        // Quick key 1 starts MenuActivity. Building that activity from the same intent leaves a
        // dialog showing.
        assertTrue(controlCentre.tapQuickKey(1));
        idle(10);
        Intent menu = nextStarted(MenuActivity.class);
        Robolectric.buildActivity(MenuActivity.class, menu).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Quick key 2 starts CallForwardActivity directly.
        assertTrue(controlCentre.tapQuickKey(2));
        idle(10);
        nextStarted(CallForwardActivity.class);
    }

    @Test
    @Config(application = ApplicationController.class)
    public void offTheDeskPhoneNothingOfItRunsAndTheAppIsAMobileClient() {
        Licensed.register(app);
        assertFalse(app.isLanvilioModeEnabled());
        assertNull(LanvilioManager.getInstance());
        keys.liftHandset();
        idle(10);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, ControlCenterManager.getInstance().getNotificationIcon(104));
    }
}
