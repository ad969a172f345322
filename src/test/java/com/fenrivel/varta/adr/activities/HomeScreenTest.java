/*
 * Checks the home screen against a PbxServer started by MenuActivityTest's helper. The presence
 * configuration is fetched and a user name stored before MainActivity is built. One test reads the
 * shown name and presence and follows the four home buttons, using next() to name each started
 * activity with its CurrentTab extra. The other picks a presence from the dialog and checks that
 * the choice reaches the PbxServer's file, the shared preferences and the label once no request is
 * pending.
 */
package com.fenrivel.varta.adr.activities;

import static com.fenrivel.varta.adr.activities.UiTests.click;
import static com.fenrivel.varta.adr.activities.UiTests.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.pbx.PbxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The home screen (MainActivity): its links and the own presence (B3). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {

    private ApplicationController app;
    private MainActivity home;
    private PbxServer pbx;

    @Before
    public void setUp() throws Exception {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Licensed.register(app);
        pbx = MenuActivityTest.startPbx(app);
        // Fetched before the activity is built, so the first render already has a presence to
        // show.
        MenuActivityTest.fetch(app, AppConstants.CNFG_FILE_PRESENCE, AppConstants.CNFG_FILE_NAME_PRESENCE);
        ApplicationController.sharedPreference.edit().putString("user_name", "Alice").commit();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        pbx.stop();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private String next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Joins the short class name and the CurrentTab extra, -1 when absent, so one string
        // checks both.
        return intent.getComponent().getShortClassName() + ":" + intent.getIntExtra("CurrentTab", -1);
    }

    @Test
    public void homeShowsTheUserAndOpensPhoneFeaturesAndMessages() throws Exception {
        assertEquals("Alice", text(R.id.user_name_text));
        assertEquals("Present", text(R.id.own_presence_text));
        UiTests.png(home, "home");
        click(home.findViewById(R.id.home_phone_button));
        // The phone button opens tab 0; the menu and messages screens carry no tab extra.
        assertEquals(".activities.PhoneActivity:0", next());
        click(home.findViewById(R.id.home_menu_button));
        assertEquals(".activities.MenuActivity:-1", next());
        click(home.findViewById(R.id.home_message_button));
        assertEquals(".activities.MessageActivity:-1", next());
        click(home.findViewById(R.id.home_voicemail_button));
        // Voicemail starts a call rather than a screen, which shows up as a non-empty call list.
        assertFalse("voicemail is dialled", app.callList.isEmpty());
    }

    @Test
    public void ownPresenceIsChosenAndKeptOnceThePbxAccepts() throws Exception {
        click(home.findViewById(R.id.own_presence_bar));
        // List position 1 ends up as presence value 2 and is sent as MSG_INDEX 2.
        dialog().getListView().performItemClick(null, 1, 0);
        assertEquals("sent to the PBX as the presence feature", 38, app.getHttpReqId());
        // Waits until the request id returns to -1, meaning the PbxServer has answered.
        MenuActivityTest.settle(app);
        assertTrue(pbx.getFile("PresenceCnfg.xml").contains("<MSG_INDEX>2</MSG_INDEX>"));
        assertEquals(2, ApplicationController.sharedPreference.getInt("presence_value", 0));
        assertEquals("Away", text(R.id.own_presence_text));
        // Once the request settles, the shared progress dialog field is cleared.
        assertNull("the progress dialog is gone", CommonActivityMethods.getSharedInstance(app).progressDialog);
    }
}
