/*
 * Exercises ApplicationController under Robolectric: the service start at launch, message delivery
 * to the registered callback, the exit sequence, and licence and feature checks read from
 * preferences and the database. It also covers status notifications driven by the SIP engine's pbx
 * object, network loss and return, and audio routing. Most tests register a callback through
 * setCallback that collects the what code of each message, then advance the main looper with idle
 * so the posted work runs before the asserts. Preferences are written with commit, so the next
 * call already reads the new value. Static state such as isExiting and USER_SAVED_ROUTE outlives
 * each test's application, so a test that changes it sets it again before it ends.
 */
package com.fenrivel.varta.adr.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.widget.ListView;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.activities.CallLogDetailActivity;
import com.fenrivel.varta.adr.activities.CallLogsActivity;
import com.fenrivel.varta.adr.activities.MessageActivity;
import com.fenrivel.varta.adr.activities.PhoneActivity;
import com.fenrivel.varta.adr.activities.R;
import com.fenrivel.varta.adr.datawrapper.CosFeature;
import com.fenrivel.varta.adr.sip.SipPbx;
import com.fenrivel.varta.adr.sip.SipEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationControllerTest {

    private ApplicationController app;

    @Before
    public void setUp() {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
    }

    private static void idle(long ms) {
        // This is the same looper advance as UiTests.idle; idle(0) runs only the work that is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void appStartRunsSipServiceInTheForeground() {
        // The application queued this service start while it was being created, before the test
        // body ran, so the test reads it from the shadow's queue of started services.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the app starts SipService", started);
        assertEquals(SipService.class.getName(), started.getComponent().getClassName());

        // The queued intent is replayed into a real SipService, and startCommand(0, 1) passes no
        // flags and start id 1.
        SipService service = Robolectric.buildService(SipService.class, started).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        assertNotNull("outside Lanvilio mode the service is in the foreground", shadow.getLastForegroundNotification());
        // A false value means stopForeground has not been called since the service went into the
        // foreground.
        assertFalse(shadow.isForegroundStopped());
    }

    @Test
    public void messagesReachOnlyTheRegisteredScreenAndExitFinishesThem() {
        List<Integer> received = new ArrayList<>();
        // The callback records each message's what code, so the list shows which messages reached
        // the screen registered at the time each one was handled.
        app.setCallback(msg -> received.add(msg.what));
        app.msgHandler.sendEmptyMessage(AppConstants.MSG_UPDATE_MESSAGE_SCREEN);
        // idle(0) delivers the queued message while the callback is still set.
        idle(0);
        app.setCallback(null);
        // After setCallback(null) this second message has no receiver, so the list still holds a
        // single code.
        app.msgHandler.sendEmptyMessage(AppConstants.MSG_UPDATE_MESSAGE_SCREEN);
        idle(0);
        assertEquals(Arrays.asList(AppConstants.MSG_UPDATE_MESSAGE_SCREEN), received);

        app.setCallback(msg -> received.add(msg.what));
        // EXIT finishes the registered screens at once through MSG_FINISH, but the process is
        // killed only after a further DEREGISTER_TIMER of looper time.
        app.processEvent(new Event(Event.EventType.EXIT));
        idle(0);
        assertEquals(AppConstants.MSG_FINISH, (int) received.get(received.size() - 1));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Advancing by exactly DEREGISTER_TIMER ms runs the delayed kill, and ShadowProcess
        // records the kill without ending the JVM.
        idle(AppConstants.DEREGISTER_TIMER);
        assertTrue("the process ends after deregistration", ShadowProcess.wasKilled(Process.myPid()));
        // Static state outlives this test's application in the test JVM; the next test starts fresh.
        ApplicationController.isExiting = false;
    }

    @Test
    public void licenceAndFeatureLookupsFollowTheStoredConfiguration() {
        // Licensed.grant is given IM and SMS but not VIDEO_CALL, which the checks that follow
        // confirm.
        Licensed.grant(app, AppConstants.FEATURE_IM, AppConstants.FEATURE_SMS);
        assertTrue(app.isAppAlreadyConfigured());
        assertTrue(app.isFeatureLicenseAvailable(AppConstants.FEATURE_IM));
        assertFalse(app.isFeatureLicenseAvailable(AppConstants.FEATURE_VIDEO_CALL));
        // The second argument is 0 in both calls and only the contact type differs, so IM is
        // offered to a station contact and refused to a native one.
        assertTrue("IM to an extension", app.isIMOptionAvailable(AppConstants.CONTACT_TYPE_STATION, 0));
        assertFalse("no IM to a phone contact", app.isIMOptionAvailable(AppConstants.CONTACT_TYPE_NATIVE, 0));
        // The SMS licence alone is not enough; STATUS_SMS_COS must also be true in the
        // preferences.
        assertFalse("SMS needs the class of service too", app.isSmsOptionAvailable());
        ApplicationController.sharedPreference.edit().putBoolean(AppConstants.STATUS_SMS_COS, true).commit();
        assertTrue(app.isSmsOptionAvailable());

        // Features follow the class of service of the current time zone.
        ArrayList<CosFeature> cos = new ArrayList<>(Arrays.asList(
                new CosFeature(AppConstants.TZ_TYPE_WH, AppConstants.FEATURE_DO_NOT_DISTURB),
                new CosFeature(AppConstants.TZ_TYPE_BH, AppConstants.FEATURE_CALL_FORWARD)));
        // Only the class-of-service list carries rows, and the first and third arguments are empty
        // lists.
        app.mDatabaseManager.updatePhoneConfigFile(new ArrayList<>(), cos, new ArrayList<>());
        // Before TIME_ZONE_STATUS is written here, the WH rows apply, so DO_NOT_DISTURB is on and
        // CALL_FORWARD is off; switching to BH reverses both.
        assertTrue(app.isFeatureAvailable(AppConstants.FEATURE_DO_NOT_DISTURB));
        assertFalse(app.isFeatureAvailable(AppConstants.FEATURE_CALL_FORWARD));
        ApplicationController.sharedPreference.edit().putInt(AppConstants.TIME_ZONE_STATUS, AppConstants.TZ_TYPE_BH).commit();
        assertTrue(app.isFeatureAvailable(AppConstants.FEATURE_CALL_FORWARD));
        assertFalse(app.isFeatureAvailable(AppConstants.FEATURE_DO_NOT_DISTURB));

        // Without the licence no licensed feature is available, whatever rows remain.
        ApplicationController.sharedPreference.edit().putBoolean(AppConstants.KEY_LICENSE_TYPE_ASSIGNED, false).commit();
        assertFalse(app.isFeatureLicenseAvailable(AppConstants.FEATURE_IM));
        assertFalse(app.isSmsOptionAvailable());
        assertFalse(app.isAppAlreadyConfigured());
    }

    /** A tab's activity as its host starts it. */
    private static <T extends Activity> ActivityController<T> tab(TabActivity host, String tag, Class<T> type) {
        // The host's spec for the tag holds the intent the host would start. Unlike UiTests.tab,
        // this returns the controller so the caller can pause the child later, and it does not set
        // the host's current activity.
        Intent intent = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        shadowOf(controller.get()).setParent(host);
        return controller.setup();
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into the string "null" instead of throwing, so a
        // failing assertEquals shows it.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationsFollowRegistrationCallsVoicemailAndMessages() throws Exception {
        // StatusNotifications keeps the first application it saw; this test's application gets it.
        StatusNotifications.getInstance(app).close();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        Licensed.register(app);
        // The notification ids below are 1 for registration, 2 for the current call, 3 for missed
        // calls, 5 for voicemail and 6 for unread messages, as the assertions and their messages
        // show.
        assertNotNull("registration state", notifications.getNotification(1));

        SipPbx pbx = SipEngine.getInstance().pbx;
        pbx.incomingCall("305", "Ann", AppConstants.CALLMODE_AUDIO);
        // Each pbx event posts work to the main looper, and idle(0) runs it before the
        // notifications are read.
        idle(0);
        assertNotNull("incoming call", notifications.getNotification(2));
        // The far end hanging up before an answer removes notification 2 and counts a missed call
        // in notification 3.
        pbx.farEndHangsUp("305");
        idle(0);
        assertNull("no call", notifications.getNotification(2));
        assertNotNull("missed call", notifications.getNotification(3));
        pbx.incomingCall("306", "Bob", AppConstants.CALLMODE_AUDIO);
        idle(0);
        pbx.farEndHangsUp("306");
        idle(0);
        // Two unanswered calls make the text "2 " followed by the missed_calls string.
        assertEquals("2 " + app.getText(R.string.missed_calls), text(notifications.getNotification(3)));
        // The phone screen opens the call logs on the missed calls; once they are left, they are seen.
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class,
                new Intent(app, PhoneActivity.class).putExtra("CurrentTab", 1)).setup().get();
        ActivityController<CallLogsActivity> callLogs = tab(phone, "CALL_LOGS", CallLogsActivity.class);
        tab(callLogs.get(), callLogs.get().getTabHost().getCurrentTabTag(), CallLogDetailActivity.class);
        idle(10);
        // Pausing the call logs is the step that marks the missed calls as seen: notification 3 is
        // cancelled and the stored missed-call count drops to 0.
        callLogs.pause();
        assertNull("missed calls seen", notifications.getNotification(3));
        assertEquals(0, app.mDatabaseManager.getTotalMissedCallCount());

        // The General configuration brings the voicemail count; 0 clears the notification.
        ApplicationController.sharedPreference.edit().putInt(AppConstants.TEMP_VMS_COUNT, 2).commit();
        // HTTP_RQ_DONE carries the config file in arg1 and the request type in arg2. For the
        // General file, TEMP_VMS_COUNT is copied to VMS_COUNT, so a count of 2 shows notification
        // 5 and a count of 0 removes it.
        app.msgHandler.obtainMessage(AppConstants.HTTP_RQ_DONE, AppConstants.CNFG_FILE_GENERAL, AppConstants.HTTP_REQ_TYPE_GET).sendToTarget();
        idle(0);
        assertNotNull("voicemail", notifications.getNotification(5));
        assertEquals(2, ApplicationController.sharedPreference.getInt(AppConstants.VMS_COUNT, 0));
        ApplicationController.sharedPreference.edit().putInt(AppConstants.TEMP_VMS_COUNT, 0).commit();
        app.msgHandler.obtainMessage(AppConstants.HTTP_RQ_DONE, AppConstants.CNFG_FILE_GENERAL, AppConstants.HTTP_REQ_TYPE_GET).sendToTarget();
        idle(0);
        assertNull(notifications.getNotification(5));

        // Two IMs from the far end; opening their conversation from the notification reads them.
        pbx.receiveMessage("202", "Bob", "one", false);
        // Two messages from 202 make the unread text "2 " followed by the unread_messages string.
        pbx.receiveMessage("202", "Bob", "two", false);
        idle(10);
        Notification unread = notifications.getNotification(6);
        assertEquals("2 " + app.getText(R.string.unread_messages), text(unread));
        // The intent saved in the notification's PendingIntent opens the conversation, as a tap on
        // the notification would.
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class,
                shadowOf(unread.contentIntent).getSavedIntent()).setup().get();
        ((ListView) messages.findViewById(R.id.message_list)).performItemClick(null, 0, 0);
        idle(10);
        assertNull("messages read", notifications.getNotification(6));
    }

    @Test
    public void networkLossAndReturnAreReported() {
        List<Integer> received = new ArrayList<>();
        app.setCallback(msg -> received.add(msg.what));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        // The network and info objects are kept so that the same ones can be restored when the
        // network returns.
        Network network = cm.getActiveNetwork();
        NetworkInfo info = cm.getActiveNetworkInfo();
        assertTrue(app.isNetworkReachable());

        // Setting the active network info to null and calling onLost on each registered callback
        // mimics the system losing the network.
        shadow.setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
            callback.onLost(network);
        }
        idle(0);
        // Exactly one MSG_NO_NETWORK reaches the callback, and the error id becomes
        // alert_no_network.
        assertEquals(Arrays.asList(AppConstants.MSG_NO_NETWORK), received);
        assertEquals(R.string.alert_no_network, app.getNetworkOffErrorId());

        // Restoring the info and calling onAvailable adds MSG_IP_CHANGED after the earlier code.
        shadow.setActiveNetworkInfo(info);
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        idle(0);
        assertEquals(Arrays.asList(AppConstants.MSG_NO_NETWORK, AppConstants.MSG_IP_CHANGED), received);

        // With cellular data off for the app, the cellular network counts as none.
        app.setCellularData(false);
        idle(0);
        assertFalse(app.isNetworkReachable());
        assertEquals(R.string.alert_no_cellular_network, app.getNetworkOffErrorId());
        assertEquals(AppConstants.MSG_NO_NETWORK, (int) received.get(received.size() - 1));
    }

    @Test
    public void audioRouteIsAppliedSavedAndRedrawn() {
        List<Integer> received = new ArrayList<>();
        app.setCallback(msg -> received.add(msg.what));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // The route is applied with both flags true: the speaker is on, the mode is communication,
        // the static USER_SAVED_ROUTE holds ROUTE_SPEAKER, and exactly one
        // MSG_SPEAKER_IMAGE_UPDATE is posted.
        app.setAudioRoute(AppConstants.ROUTE_SPEAKER, true, true);
        idle(0);
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(app.isAudioModeInCommunication());
        assertEquals(AppConstants.ROUTE_SPEAKER, ApplicationController.USER_SAVED_ROUTE);
        assertEquals(AppConstants.ROUTE_SPEAKER, app.getCurrentVoiceChannel());
        assertEquals(Arrays.asList(AppConstants.MSG_SPEAKER_IMAGE_UPDATE), received);

        // The next call takes the saved route; the end of a call goes back to normal audio.
        app.setAudioRoute(AppConstants.ROUTE_NONE, false, false);
        assertTrue(app.isAudioModeInNormal());
        assertFalse(audio.isSpeakerphoneOn());
        // autoSetAudioRoute(ROUTE_NONE) falls back to the saved route, so the speaker comes on
        // here; after the saved route is set to ROUTE_NONE below, the same call picks the handset.
        app.autoSetAudioRoute(AppConstants.ROUTE_NONE);
        assertTrue(audio.isSpeakerphoneOn());
        // Resetting the static value also keeps later tests in this JVM from inheriting a saved
        // speaker route.
        ApplicationController.USER_SAVED_ROUTE = AppConstants.ROUTE_NONE;
        app.autoSetAudioRoute(AppConstants.ROUTE_NONE);
        assertEquals(AppConstants.ROUTE_HANDSET, app.getCurrentVoiceChannel());
    }
}
