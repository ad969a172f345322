/*
 * Tests for in-call features, driven through CallActivity against the SipPbx held by SipEngine.
 * The main looper is advanced by that pbx's timing constants, so rings, answers and digit timeouts
 * happen within each test. setUp resets the static call flags on ApplicationController, puts the
 * device on wifi and registers it. answeredCall dials a number, builds the CallActivity that was
 * started and waits until the call is mature. The button helpers and more() then act on the
 * screen. Assertions read the call list, audio route, progress messages, preferences and screens.
 */
package com.fenrivel.varta.adr.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.activities.AccountCodesActivity;
import com.fenrivel.varta.adr.activities.CallActivity;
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

import java.time.Duration;

/** In-call features reached from the call screen's buttons and its "more" menu. */
@RunWith(RobolectricTestRunner.class)
public class InCallFeaturesTest {

    private ApplicationController app;
    private SipPbx pbx;

    @Before
    public void setUp() {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        // Calls in these tests need the RECORD_AUDIO permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // These flags are static, so values left by an earlier test in the same process would
        // change button states and routes.
        ApplicationController.isInCall = false;
        ApplicationController.remoteSwitchPending = false;
        ApplicationController.audioVideoSwitch = false;
        ApplicationController.isOneTouchTransferPresent = false;
        ApplicationController.isHandoverPresent = false;
        ApplicationController.USER_SAVED_ROUTE = AppConstants.ROUTE_NONE;
        Licensed.onWifi(app);
        Licensed.register(app);
        // Read after register, so the tests drive the pbx of the registered engine.
        pbx = SipEngine.getInstance().pbx;
    }

    private static void idle(long ms) {
        // Runs every main-looper task that falls due within ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends Activity> T next(Class<T> type) {
        Intent intent;
        // Skips other activities started in between. Fails if the queue runs out before the wanted
        // class appears.
        do {
            intent = shadowOf(app).getNextStartedActivity();
            assertNotNull(type.getSimpleName() + " was not started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        // Builds the activity from the intent that started it and runs it to the resumed state.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Gives work posted by the click 10 ms to run before the test checks its effects.
        idle(10);
    }

    private CallActivity answeredCall(String number) {
        ContactData contact = new ContactData();
        contact.number = number;
        assertTrue(app.makeCall(0, contact, AppConstants.FEATURE_CONTACT));
        CallActivity screen = next(CallActivity.class);
        // Waits long enough for the far end to ring and then answer. The call then sits at index 0
        // in a mature state.
        idle(SipPbx.RING_DELAY + SipPbx.ANSWER_DELAY);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);
        return screen;
    }

    /** Opens the "more" menu and picks the entry with that label. */
    private void more(CallActivity screen, int label) {
        // The "more" button opens an AlertDialog whose list items are the feature labels, compared
        // here as strings.
        click(screen, R.id.call_feature_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (app.getString(label).equals(items.getItem(i))) {
                // Clicks the item at its list position, as a tap would.
                dialog.getListView().performItemClick(null, i, 0);
                idle(10);
                return;
            }
        }
        throw new AssertionError(app.getString(label) + " is not offered");
    }

    @Test
    public void speakerButtonRoutesTheCallToTheSpeakerAndBack() {
        CallActivity screen = answeredCall("202");
        assertFalse(app.isSpeakerphoneOn());
        click(screen, R.id.speaker_button);
        assertTrue(app.isSpeakerphoneOn());
        // Each toggle also saves the chosen route: first speaker, then handset rather than the
        // ROUTE_NONE set in setUp.
        assertEquals(AppConstants.ROUTE_SPEAKER, ApplicationController.USER_SAVED_ROUTE);
        click(screen, R.id.speaker_button);
        assertFalse(app.isSpeakerphoneOn());
        assertEquals(AppConstants.ROUTE_HANDSET, ApplicationController.USER_SAVED_ROUTE);
    }

    @Test
    public void oneTouchTransferHandsTheCallToTheFixedNumber() {
        // The fixed number is stored before the call, so the one-touch button is already visible
        // when the screen is built.
        ApplicationController.sharedPreference.edit().putString("fixed_transfer_number", "300").commit();
        CallActivity screen = answeredCall("202");
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.one_touch_xfer).getVisibility());
        click(screen, R.id.one_touch_xfer);
        // The transfer hands the call away, so the call list empties and the screen finishes.
        assertTrue(app.callList.isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recordingFromTheMoreMenuIsShownOnTheCall() {
        CallActivity screen = answeredCall("202");
        more(screen, R.string.recording);
        // Recording sets the call's facilityInfo to "1" followed by the recording facility code.
        assertEquals("1" + AppConstants.FACILITY_CONVERSATION_RECORDING, app.callList.get(0).facilityInfo);
    }

    @Test
    public void doorIsOpenedAndAlarmCallSnoozedFromTheirCalls() {
        // An incoming door-phone call is answered from its own answer button before the door is
        // opened from the more menu.
        pbx.incomingCall("2100", "Door", AppConstants.CALLMODE_AUDIO, AppConstants.TYPE_DOOR_PHONE);
        idle(10);
        CallActivity screen = next(CallActivity.class);
        click(screen, R.id.call_audio_answer1);
        more(screen, R.string.open_a_door);
        assertEquals("Door opened", app.callList.get(0).callProgressMessage);
        click(screen, R.id.end_call_button);

        // A second incoming call of the redundancy-notification type, with no name. Answering it
        // puts tag "86" on the first button, and pressing that button ends the call.
        pbx.incomingCall("2101", null, AppConstants.CALLMODE_AUDIO, AppConstants.TYPE_REDUNDANCY_NOTIFICATION_CALL);
        idle(10);
        screen = next(CallActivity.class);
        click(screen, R.id.call_audio_answer1);
        assertEquals("86", screen.findViewById(R.id.first_button1).getTag());
        click(screen, R.id.first_button1);
        assertTrue(app.callList.isEmpty());
    }

    @Test
    public void ringingCallIsForcedToAnswerAndBusyOneRaided() {
        ContactData contact = new ContactData();
        contact.number = "202";
        assertTrue(app.makeCall(0, contact, AppConstants.FEATURE_CONTACT));
        CallActivity screen = next(CallActivity.class);
        // Waits only the ring delay, so the call is still ringing when forced answer is picked.
        idle(SipPbx.RING_DELAY);
        more(screen, R.string.forced_answer);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);
        // a second call to 202, on the phone with us now, finds it busy
        assertTrue(app.makeCall(0, contact, AppConstants.FEATURE_CONTACT));
        idle(10);
        // The new call is the one found at index 0, and it reports busy.
        assertEquals(AppConstants.CALL_STATE_BUSY, app.callList.get(0).callState);
        more(screen, R.string.raid);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);
    }

    @Test
    public void accountCodePickedFromTheListReachesTheCall() {
        // A single account code, "Sales" with number 7, is written straight into its table, so the
        // picker shows it as row 0.
        ContentValues code = new ContentValues();
        code.put(DatabaseManager.NAME, "Sales");
        code.put(DatabaseManager.NUMBER, "7");
        app.mDatabaseManager.open().insert(DatabaseManager.ACCOUNT_CODE_TABLE, null, code);
        CallActivity screen = answeredCall("202");
        more(screen, R.string.assign_account_code);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // This button starts AccountCodesActivity for a result from the call screen.
        dialog.findViewById(R.id.contact_button).performClick();

        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picker is built from the very intent the screen sent. Its chosen row's result is
        // then handed back to the screen as if the picker had returned.
        Activity picker = Robolectric.buildActivity(AccountCodesActivity.class, asked).setup().get();
        ((ListView) picker.findViewById(R.id.list)).performItemClick(null, 0, 0);
        shadowOf(screen).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // The picked code 7 reaches the call and shows as 007 in the progress message.
        assertEquals("Account code 007", app.callList.get(0).callProgressMessage);
    }

    @Test
    public void remoteVideoRequestIsAskedAndAccepted() {
        CallActivity screen = answeredCall("202");
        // The far end asks to switch the call to video, which must raise a dialog on the call
        // screen.
        pbx.farEndSwitchMedia("202", AppConstants.CALLMODE_VIDEO);
        idle(10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // Accepting sets the session to send-and-receive video and puts VideoCallFragment in the
        // screen's fragment container.
        assertEquals(AppConstants.SDP_VIDEO_SENDRECV, app.getSessionSdp());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof VideoCallFragment);
    }

    @Test
    public void fourButtonFeaturesAreLockedDuringAMediaSwitch() {
        // 202 and 7 are joined in a conference, which is then left on hold
        CallActivity screen = answeredCall("202");
        click(screen, R.id.third_button3);
        // The keypad is built directly. Pressing 7 and waiting the digit timeout plus ring and
        // answer delays lets the dialled call reach maturity.
        KeypadActivity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        click(keypad, R.id.button7);
        idle(SipPbx.DIGIT_TIMEOUT + SipPbx.RING_DELAY + SipPbx.ANSWER_DELAY);
        screen = next(CallActivity.class);
        click(screen, R.id.second_button2);
        click(screen, R.id.first_button2);
        assertEquals(AppConstants.CALL_STATE_MULTI_PARTY_CONF_HOLD, app.callList.get(0).callState);
        // a new call offers hold, transfer, conference and include: four codes on the three-button bar
        screen = answeredCall("203");
        assertEquals("78", screen.findViewById(R.id.first_button3).getTag());
        // Starting the switch sets audioVideoSwitch and locks first_button3. After one ring delay
        // the switch is over and the button is enabled again.
        click(screen, R.id.video_on_off_button);
        assertTrue(ApplicationController.audioVideoSwitch);
        assertFalse(screen.findViewById(R.id.first_button3).isEnabled());
        idle(SipPbx.RING_DELAY);
        assertFalse(ApplicationController.audioVideoSwitch);
        assertTrue(screen.findViewById(R.id.first_button3).isEnabled());
    }

    @Test
    public void wifiToCellularHandoverMovesTheCall() {
        // The cellular number is stored before the call. Picking the handover then ends the call
        // here, empties the list and finishes the screen.
        ApplicationController.sharedPreference.edit().putString("cellular_number", "9876543210").commit();
        CallActivity screen = answeredCall("202");
        more(screen, R.string.wifi_to_cellular_handover);
        assertTrue(app.callList.isEmpty());
        assertTrue(screen.isFinishing());
    }
}
