/*
 * Drives the launcher screen SplashScreen under Robolectric through a first start, an exit by
 * pressing back twice, and tel: and sms: links. The tests check stored preferences, permission
 * requests, the screens started and the application's state. Each test uses the
 * ApplicationController that setUp takes from RuntimeEnvironment, and the UiTests helpers click
 * the buttons of the latest dialog and advance the main looper. tearDown resets two static flags
 * on ApplicationController because static fields keep their values from one test to the next in
 * the same JVM. startedScreens drains the queue of started activity intents, so a later call sees
 * only the starts made after the previous one.
 */
package com.fenrivel.varta.adr.activities;

import static com.fenrivel.varta.adr.activities.UiTests.click;
import static com.fenrivel.varta.adr.activities.UiTests.dialog;
import static com.fenrivel.varta.adr.activities.UiTests.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.controller.ApplicationController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Start jobs A1, A6 and A7 on the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private ApplicationController app;

    @Before
    public void setUp() {
        // The cast gives the tests the app's own fields and methods; it throws ClassCastException
        // if the test application is of another class.
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        Licensed.onWifi(app);
    }

    /** The next test runs as a new process would start: not exiting, no call. */
    @After
    public void tearDown() {
        // This runs in @After, so the flag is reset even when an assertion in secondBackExits
        // fails after the flag was set.
        ApplicationController.isExiting = false;
        ApplicationController.isInCall = false;
    }

    /** The class names of the screens started so far, in order. */
    private List<String> startedScreens() {
        List<String> names = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns and gives null once the queue is
        // empty, so the loop consumes every pending start.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // An implicit intent, such as an ACTION_VIEW intent, has no component, so its action
            // string is recorded in place of a class name.
            names.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void firstStartAcceptsDisclaimerAndAsksForPermissions() {
        // setup runs create, start, postCreate, resume and visible, so the screen's first dialog
        // is already showing when the next line reads it.
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        SplashScreen splash = controller.get();
        // Accepting the first dialog must store DisclaimerAccepted as true, which the next line
        // checks.
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(ApplicationController.sharedPreference.getBoolean("DisclaimerAccepted", false));
        // The connectivity notice, then the phone-state permission.
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Robolectric records the last requestPermissions call, and its requestCode is passed back
        // unchanged below so the screen can match the reply to its request.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        // The grant goes into the shadow first so that a later permission check agrees with the
        // callback's result. The pause and resume around the callback mirror the system dialog
        // taking the foreground and then returning.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        controller.pause();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        // This gives the work posted after resume 10 ms of looper time before the status text is
        // read.
        idle(10);
        // No PBX is set yet: the screen says so and offers the settings.
        TextView status = splash.findViewById(R.id.start_up_text);
        assertEquals(splash.getString(R.string.msg_no_configuration), status.getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btn_settings).getVisibility());
    }

    @Test
    public void secondBackExits() {
        // Both first-start notices are marked as seen and the permission is granted, so the
        // dialogs of the previous test do not appear. commit writes synchronously, so the screen
        // built next reads these values.
        ApplicationController.sharedPreference.edit().putBoolean("DisclaimerAccepted", true)
                .putBoolean("InternetConnectivityDialogDisplayed", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The first press only shows the toast and keeps the screen open. The second press
        // finishes it and sets the static exit flag that tearDown resets.
        splash.onBackPressed();
        assertEquals(splash.getString(R.string.press_back_exit_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        assertTrue(ApplicationController.isExiting);
    }

    @Test
    public void telLinkIsCalledAndSmsLinkOpensTheConversation() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        Licensed.register(app);
        // The number 2001 in the tel: URI must become the contactNumber of the first entry in
        // callList once 10 ms of looper time have passed.
        Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:2001"))).setup();
        idle(10);
        assertEquals("2001", app.callList.get(0).contactNumber);
        // startedScreens drains the queue here, so the loop for the sms: link below sees only the
        // starts that the second link caused.
        assertTrue(startedScreens().contains(CallActivity.class.getName()));

        Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse("sms:2002"))).setup();
        Intent conversation = null;
        // Other screens may be started along the way, so only the last MessageActivity intent is
        // kept; if none is found, conversation stays null and the next line fails.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (MessageActivity.class.getName().equals(intent.getComponent().getClassName())) conversation = intent;
        }
        assertEquals("2002", conversation.getStringExtra("contact_number"));
        // The captured intent is replayed into a real MessageActivity, as Android would start it,
        // so that the database entry and the static DETAIL_MSG_NUMBER can be checked.
        Robolectric.buildActivity(MessageActivity.class, conversation).setup();
        assertTrue(app.mDatabaseManager.isContactInMsgList("2002"));
        assertEquals("the conversation is open", "2002", ApplicationController.DETAIL_MSG_NUMBER);
    }
}
