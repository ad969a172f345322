/*
 * Runs call scenarios through ApplicationController and the call, keypad and conference screens,
 * with the SIP engine's pbx object producing the far end's actions. Before each test, setUp grants
 * audio recording and runs Licensed.onWifi and Licensed.register. Outgoing calls start through
 * makeCall or the keypad, and the pbx rings and answers after fixed delays that the tests wait out
 * on the main looper with idle; incoming calls, hangups and DTMF checks go through pbx methods.
 * next takes the screens the app started from the started-activity queue and builds them, and the
 * tests then drive them with clicks. The assertions read callList, confCallList, button tags, call
 * logs, notifications and audio or vibration state.
 */
package com.fenrivel.varta.adr.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.activities.CallActivity;
import com.fenrivel.varta.adr.activities.ConfDetailActivity;
import com.fenrivel.varta.adr.activities.KeypadActivity;
import com.fenrivel.varta.adr.activities.R;
import com.fenrivel.varta.adr.activities.VideoCallFragment;
import com.fenrivel.varta.adr.datawrapper.ContactData;
import com.fenrivel.varta.adr.sip.SipEngine;
import com.fenrivel.varta.adr.sip.SipPbx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallControlTest {

    private ApplicationController app;
    private SipPbx pbx;

    @Before
    public void setUp() {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Licensed.onWifi(app);
        Licensed.register(app);
        // The pbx is kept in a field, and every far-end action in these tests goes through it.
        pbx = SipEngine.getInstance().pbx;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the next activity the app started of that class, as Android would. */
    private <T extends android.app.Activity> T next(Class<T> type) {
        Intent intent;
        do {
            // Starts of other classes are consumed and dropped on the way; if the queue runs out
            // first, the assertion fails with the class name.
            intent = shadowOf(app).getNextStartedActivity();
            assertNotNull(type.getSimpleName() + " was not started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        // Only the first matching intent is built, and later starts stay queued for the next call.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(android.app.Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle(10);
    }

    private CallActivity answeredCall(String number, int mode) {
        ContactData contact = new ContactData();
        contact.number = number;
        // makeCall must return true, and the call screen it started is then built from the queue.
        assertTrue(app.makeCall(mode, contact, AppConstants.FEATURE_CONTACT));
        CallActivity screen = next(CallActivity.class);
        // The pbx rings after RING_DELAY and answers ANSWER_DELAY later, so idling for their sum
        // brings the first call to CALL_STATE_MATURE.
        idle(SipPbx.RING_DELAY + SipPbx.ANSWER_DELAY);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);
        return screen;
    }

    private int callLogs(int type) {
        // The cursor is closed once it is counted, so helper calls made one after another leave no
        // cursor open.
        Cursor c = app.mDatabaseManager.getCallLogs(type);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void dialledNumberRingsAnswersAndEndsInTheCallLog() {
        KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        // With no digits entered, the call button places no call and the keypad stays open.
        click(keypad, R.id.audio_call_button);
        assertTrue("an empty number is not dialled", app.callList.isEmpty());
        assertFalse(keypad.isFinishing());

        // The three taps build 202, and the call button then dials it and finishes the keypad.
        click(keypad, R.id.button2);
        click(keypad, R.id.button0);
        click(keypad, R.id.button2);
        click(keypad, R.id.audio_call_button);
        assertTrue(keypad.isFinishing());
        CallActivity screen = next(CallActivity.class);
        assertEquals("202", app.callList.get(0).contactNumber);

        // After RING_DELAY alone the call is ringing and the screen shows call_ringing;
        // ANSWER_DELAY more makes it MATURE.
        idle(SipPbx.RING_DELAY);
        assertEquals(AppConstants.CALL_STATE_RINGING, app.callList.get(0).callState);
        assertEquals(app.getString(R.string.call_ringing),
                ((TextView) screen.findViewById(R.id.call_state_message2)).getText().toString());
        idle(SipPbx.ANSWER_DELAY);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);

        // Ending the call empties callList, finishes the screen and writes one dial-type call log.
        click(screen, R.id.end_call_button);
        assertTrue(app.callList.isEmpty());
        assertTrue(screen.isFinishing());
        assertEquals(1, callLogs(AppConstants.CALL_LOG_TYPE_DIAL));
    }

    @Test
    public void incomingCallIsShownAnsweredOrRejectedFromTheNotification() {
        pbx.incomingCall("203", "Carol", 0);
        idle(10);
        CallActivity screen = next(CallActivity.class);
        assertEquals("Carol", ((TextView) screen.findViewById(R.id.call_contact_name3)).getText().toString());
        // Answering on the screen makes the call MATURE at once, and the hangup that follows logs
        // it as received.
        click(screen, R.id.call_audio_answer1);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);
        pbx.farEndHangsUp("203");
        idle(10);
        assertTrue(app.callList.isEmpty());
        assertEquals(1, callLogs(AppConstants.CALL_LOG_TYPE_RECEIVE));

        // incomingCall returns the transaction id, which the notification action intents carry
        // under BUNDLE_KEY_TRANSACTION_ID.
        String tid = pbx.incomingCall("204", null, 0);
        idle(10);
        // The action of the intent is the text of the reject string resource. Rejecting logs a
        // missed call and empties callList, while the audio action used for 205 answers the call.
        new CallNotifActionReceiver().onReceive(app, new Intent(app.getString(R.string.reject))
                .putExtra(AppConstants.BUNDLE_KEY_TRANSACTION_ID, tid));
        idle(10);
        assertTrue(app.callList.isEmpty());
        assertEquals(1, callLogs(AppConstants.CALL_LOG_TYPE_MISS));

        tid = pbx.incomingCall("205", null, 0);
        idle(10);
        new CallNotifActionReceiver().onReceive(app, new Intent(app.getString(R.string.audio))
                .putExtra(AppConstants.BUNDLE_KEY_TRANSACTION_ID, tid));
        idle(10);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);
    }

    @Test
    public void holdMuteAndDtmfChangeTheCall() {
        CallActivity screen = answeredCall("202", 0);
        // speech offers hold, transfer and conference on the three-button bar
        assertEquals("78", screen.findViewById(R.id.first_button3).getTag());
        click(screen, R.id.first_button3);
        assertEquals(AppConstants.CALL_STATE_HOLD, app.callList.get(0).callState);
        assertEquals("92", screen.findViewById(R.id.first_button1).getTag());
        click(screen, R.id.first_button1);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);

        // The first mute click leaves FACILITY_UNMUTE on offer, and the second brings
        // FACILITY_MUTE back.
        click(screen, R.id.mute_button);
        assertTrue(app.callList.get(0).facilityList.contains(AppConstants.FACILITY_UNMUTE));
        click(screen, R.id.mute_button);
        assertTrue(app.callList.get(0).facilityList.contains(AppConstants.FACILITY_MUTE));

        // Digits pressed on the in-call keypad reach the pbx, which keeps what it heard for each
        // number, here 5 and then #.
        click(screen, R.id.keypad_button);
        click(screen, R.id.button5);
        click(screen, R.id.buttonpound);
        assertEquals("5#", pbx.dtmfHeard("202"));
    }

    /** Transfer: the call waits on hold, the new number is dialled on the keypad, then both leave. */
    @Test
    public void transferToADialledNumberCompletes() {
        CallActivity screen = answeredCall("202", 0);
        // second_button3 starts a transfer: a new call in DIAL state goes first in callList, the
        // answered call is held second, and the call screen finishes.
        click(screen, R.id.second_button3);
        assertEquals(AppConstants.CALL_STATE_DIAL, app.callList.get(0).callState);
        assertEquals(AppConstants.CALL_STATE_HOLD, app.callList.get(1).callState);
        assertTrue(screen.isFinishing());

        KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        click(keypad, R.id.button2);
        click(keypad, R.id.button0);
        // No call button is pressed; DIGIT_TIMEOUT passes before 206 is dialled, followed by the
        // ring and answer delays.
        click(keypad, R.id.button6);
        idle(SipPbx.DIGIT_TIMEOUT + SipPbx.RING_DELAY + SipPbx.ANSWER_DELAY);
        assertEquals("206", app.callList.get(0).contactNumber);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);

        screen = next(CallActivity.class);
        // On the new call screen, second_button2 completes the transfer and both calls leave
        // callList.
        assertEquals("98", screen.findViewById(R.id.second_button2).getTag());
        click(screen, R.id.second_button2);
        assertTrue(app.callList.isEmpty());
    }

    @Test
    public void returningFromTheTransferKeypadTakesTheHeldCallBack() {
        CallActivity screen = answeredCall("202", 0);
        click(screen, R.id.second_button3);
        KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        // The return button drops the call being dialled and takes the held one back to MATURE,
        // and a call screen is started again.
        click(keypad, R.id.return_call_bar_button);
        assertEquals(1, app.callList.size());
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);
        next(CallActivity.class);
    }

    /** 202 is answered, held by the conference button, 7 is dialled and answers, then both are joined. */
    private CallActivity conference() {
        CallActivity screen = answeredCall("202", 0);
        // third_button3 holds 202 for a conference dial, and the single digit 7 goes out once
        // DIGIT_TIMEOUT has passed.
        click(screen, R.id.third_button3);
        KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        click(keypad, R.id.button7);
        idle(SipPbx.DIGIT_TIMEOUT + SipPbx.RING_DELAY + SipPbx.ANSWER_DELAY);
        screen = next(CallActivity.class);
        assertEquals("100", screen.findViewById(R.id.second_button2).getTag());
        // Joining leaves one conference entry in callList, with both parties in confCallList.
        click(screen, R.id.second_button2);
        assertEquals(1, app.callList.size());
        assertEquals(AppConstants.CALL_STATE_MULTI_PARTY_CONF_ACTIVE, app.callList.get(0).callState);
        assertEquals(2, app.confCallList.size());
        return screen;
    }

    @Test
    public void conferenceIsLeftRejoinedJoinedByANewCallAndTerminated() {
        CallActivity screen = conference();
        assertEquals("69", screen.findViewById(R.id.first_button2).getTag());
        // first_button2 holds the conference and first_button1 resumes it.
        click(screen, R.id.first_button2);
        assertEquals(AppConstants.CALL_STATE_MULTI_PARTY_CONF_HOLD, app.callList.get(0).callState);
        assertEquals("67", screen.findViewById(R.id.first_button1).getTag());
        click(screen, R.id.first_button1);
        assertEquals(AppConstants.CALL_STATE_MULTI_PARTY_CONF_ACTIVE, app.callList.get(0).callState);
        // a new call holds the conference; the conference button then offers "Current conference"
        screen = answeredCall("203", 0);
        assertEquals(AppConstants.CALL_STATE_MULTI_PARTY_CONF_HOLD, app.callList.get(1).callState);
        assertEquals("61", screen.findViewById(R.id.third_button3).getTag());
        click(screen, R.id.third_button3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        idle(10);
        assertEquals(1, app.callList.size());
        assertEquals(3, app.confCallList.size());
        assertEquals("68", screen.findViewById(R.id.second_button2).getTag());
        // second_button2 on the conference ends it, clearing both callList and confCallList.
        click(screen, R.id.second_button2);
        assertTrue(app.callList.isEmpty());
        assertTrue(app.confCallList.isEmpty());
    }

    /** Taps a party on the conference screen and picks the facility with that label. */
    private static void partyFacility(ListView parties, int position, String label) {
        // Tapping a party opens a dialog of facilities. The label must match an item exactly, and
        // an unmatched label fails the test.
        parties.performItemClick(null, position, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItem(i))) {
                dialog.getListView().performItemClick(null, i, 0);
                idle(10);
                return;
            }
        }
        throw new AssertionError(label + " is not offered");
    }

    @Test
    public void conferencePartyIsExcludedIncludedAndDropped() {
        CallActivity screen = conference();
        click(screen, R.id.call_conference_image);
        ConfDetailActivity parties = next(ConfDetailActivity.class);
        ListView list = parties.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        partyFacility(list, 1, "Exclude party");
        // The adapter's rows are maps, and the excluded party's line2 reads on_hold.
        assertEquals(app.getString(R.string.on_hold), ((Map<?, ?>) list.getAdapter().getItem(1)).get("line2"));
        partyFacility(list, 1, "Include party");
        assertEquals(AppConstants.CALL_STATE_MULTI_PARTY_CONF_ACTIVE, app.confCallList.get(1).callState);
        // with one party left the conference ends and a plain call with it remains
        partyFacility(list, 0, "Remove party");
        assertTrue(parties.isFinishing());
        assertEquals(1, app.callList.size());
        assertEquals("7", app.callList.get(0).contactNumber);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);
    }

    @Test
    public void secondCallIsAnsweredAndTheFirstHeld() {
        CallActivity screen = answeredCall("202", 0);
        // While 202 is in speech, the second call shows the answer image, and launchActivity with
        // that view answers it.
        pbx.incomingCall("207", null, 0);
        idle(10);
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.call_audio_answer_image2).getVisibility());
        screen.launchActivity(screen.findViewById(R.id.call_audio_answer_image2));
        idle(10);
        // 207 moves to index 0 and MATURE, and 202 is held at index 1.
        assertEquals("207", app.callList.get(0).contactNumber);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);
        assertEquals(AppConstants.CALL_STATE_HOLD, app.callList.get(1).callState);
    }

    @Test
    public void videoCallIsShownAsVideo() {
        CallActivity screen = answeredCall("202", AppConstants.CALLMODE_VIDEO);
        assertEquals(AppConstants.CALLMODE_VIDEO, app.callList.get(0).callMode);
        // A video call sets the session SDP to SDP_VIDEO_SENDRECV and puts VideoCallFragment in
        // fragmentContainer.
        assertEquals(AppConstants.SDP_VIDEO_SENDRECV, app.getSessionSdp());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof VideoCallFragment);
    }

    /** The ringer mode changes as the user's switch would, and the app hears of it. */
    private void ringerMode(int mode) {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(mode);
        // The broadcast is sent by hand after setRingerMode, and the 10 ms idle lets the app's
        // receiver act on it.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        idle(10);
    }

    @Test
    public void silentModeStopsTheRingAndGivesTheAudioModeBack() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The ring volume is set above zero, and the default ringtone URI is registered with
        // ShadowMediaPlayer as 3000 ms long with no preparation delay, so the player can open it.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        pbx.incomingCall("203", null, 0);
        idle(10);
        // While the phone rings the mode is MODE_RINGTONE, and switching to silent brings it back
        // to MODE_NORMAL.
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        ringerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    /** Vibration ends with the ring, also after a second call or a ringer-mode change; a cycle is 2 s. */
    @Test
    public void vibrationEndsWithTheRing() throws InterruptedException {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        ringerMode(AudioManager.RINGER_MODE_VIBRATE);
        pbx.incomingCall("203", null, 0);
        // Two calls ring at the same time in vibrate mode before both are hung up.
        pbx.incomingCall("204", null, 0);
        idle(10);
        pbx.farEndHangsUp("203");
        pbx.farEndHangsUp("204");
        idle(10);
        // Thread.sleep passes 2100 ms of real time rather than looper time, just over one 2 s
        // cycle, so a vibration that is still repeating would show.
        Thread.sleep(2100);
        assertFalse("after a second call", shadowOf(vibrator).isVibrating());

        pbx.incomingCall("205", null, 0);
        idle(10);
        // Here the mode changes to normal while 205 rings, and the vibration must still end with
        // the hangup.
        ringerMode(AudioManager.RINGER_MODE_NORMAL);
        pbx.farEndHangsUp("205");
        idle(10);
        Thread.sleep(2100);
        assertFalse("after a ringer-mode change", shadowOf(vibrator).isVibrating());
    }

    /** The default ringtone cannot be opened here, so the ring started by normal mode plays nothing. */
    @Test
    public void ringThatPlaysNothingEndsWithTheCall() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ringerMode(AudioManager.RINGER_MODE_VIBRATE);
        pbx.incomingCall("203", null, 0);
        idle(10);
        // Switching to normal while the call rings starts a ring whose ringtone cannot be opened
        // here; after the hangup the loop checks every live thread of the JVM by its class name.
        ringerMode(AudioManager.RINGER_MODE_NORMAL);
        pbx.farEndHangsUp("203");
        idle(10);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse("a ringer thread is left running", thread.isAlive()
                    && thread.getClass().getName().endsWith("RingtoneHandler$RingerThread"));
        }
    }

    private static int tab(Notification notification) {
        // A value of -1 means the saved intent has no CurrentTab extra; otherwise it is the tab
        // the notification opens.
        return shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("CurrentTab", -1);
    }

    /** A call missed while a transfer is dialled: its notification opens the call logs (tab 1). */
    @Test
    public void missedCallNotificationOpensTheCallLogsWhileACallIsDialled() throws Exception {
        // StatusNotifications keeps the first application it saw; this test's application gets it.
        StatusNotifications.getInstance(app).close();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Starting a transfer from the answered call leaves a dialling call, and the call
        // notification then points to tab 0.
        click(answeredCall("202", 0), R.id.second_button3);
        assertEquals(0, tab(notifications.getNotification(2)));
        pbx.incomingCall("207", null, 0);
        idle(10);
        pbx.farEndHangsUp("207");
        idle(10);
        // A call missed during that dialling points its notification to tab 1, the call logs.
        assertEquals(1, tab(notifications.getNotification(3)));
    }
}
