/*
 * Runs the features menu against a local PbxServer, licensed, on wifi and registered, with the
 * phone configuration fetched first. Its static helpers are shared with HomeScreenTest. startPbx
 * points the server settings at the new server. fetch sends one HttpEvent through
 * processHttpRequest, and settle runs the looper until getHttpReqId is -1 again. Each feature test
 * taps a tile, fills its dialog and settles, then checks the file the PbxServer stored, the Utils
 * status and the tile's status view.
 */
package com.fenrivel.varta.adr.activities;

import static com.fenrivel.varta.adr.activities.UiTests.click;
import static com.fenrivel.varta.adr.activities.UiTests.dialog;
import static com.fenrivel.varta.adr.activities.UiTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.HttpEvent;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.pbx.PbxServer;
import com.fenrivel.varta.adr.sip.SipEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabActivity;

import java.lang.reflect.Field;

/** Features menu jobs G1-G4 and G9, licensed and registered, against the PBX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private ApplicationController app;
    private PbxServer pbx;

    @Before
    public void setUp() throws Exception {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Licensed.onWifi(app);
        Licensed.register(app);
        pbx = startPbx(app);
        fetch(app, AppConstants.CNFG_FILE_PHONE, AppConstants.CNFG_FILE_NAME_PHONE);
    }

    @After
    public void tearDown() {
        pbx.stop();
        // isInCall is static, so it is reset here or it would carry into the next test.
        ApplicationController.isInCall = false;
    }

    /** The PBX stand-in on a free port, named in the server settings. */
    static PbxServer startPbx(ApplicationController app) throws Exception {
        PbxServer pbx = new PbxServer();
        // start(0) returns the bound port, which is stored as a string preference.
        int port = pbx.start(0);
        ApplicationController.sharedPreference.edit().putString("device_uuid", "A1B2C3")
                .putString("internal_server_address", "127.0.0.1")
                .putString("internal_server_port", String.valueOf(port)).commit();
        return pbx;
    }

    /** Runs the main looper until no request to the PBX is pending. */
    static void settle(ApplicationController app) throws InterruptedException {
        // Runs up to 400 rounds of a 10 ms idle plus a 25 ms sleep, about 10 s of sleeping. Each
        // round idles first, so posted results are handled before the id is checked.
        for (int i = 0; i < 400; i++) {
            idle(10);
            // -1 means no request is pending; one more idle lets the UI updates of the answer run
            // before returning.
            if (app.getHttpReqId() == -1) {
                idle(10);
                return;
            }
            Thread.sleep(25);
        }
        // Fails with the pending request's id, so a hung request is reported here rather than by a
        // later assert on stale state.
        fail("request " + app.getHttpReqId() + " still pending");
    }

    /** One configuration file from the PBX, as provisioning fetches it. */
    static void fetch(ApplicationController app, int id, String name) throws InterruptedException {
        // The request must be accepted before there is anything to wait for.
        assertTrue(app.processHttpRequest(new HttpEvent(id, name, "", true)));
        settle(app);
    }

    private MenuActivity menu() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        idle(10);
        return menu;
    }

    /** The tile of a feature, as the grid draws it. */
    private static View tile(MenuActivity menu, int featureId) {
        GridView grid = menu.findViewById(R.id.gridview);
        // Finds the position whose item id equals the feature id and builds a fresh view for it,
        // so the status reflects the adapter's current data.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == featureId) return grid.getAdapter().getView(i, null, grid);
        }
        // A feature with no tile fails the test.
        throw new AssertionError("no tile " + featureId);
    }

    private static void clickTile(MenuActivity menu, int featureId) {
        GridView grid = menu.findViewById(R.id.gridview);
        View tile = tile(menu, featureId);
        // The feature id is passed as the item id, which is what the menu's click handler
        // receives; the position is always 0, whatever the tile's place.
        grid.performItemClick(tile, 0, featureId);
        idle(10);
    }

    /**
     * The host's part: Robolectric's TabActivity hands out a detached TabHost, on which the
     * screen's own setup() finds no TabWidget; it gets the screen's layout, as on a device.
     */
    private static CallForwardActivity callForward(Intent intent) throws Exception {
        ActivityController<CallForwardActivity> controller = Robolectric.buildActivity(CallForwardActivity.class, intent);
        // Done before setup(), which runs the screen's own tab setup against this field.
        Field tabHost = ShadowTabActivity.class.getDeclaredField("tabhost");
        tabHost.setAccessible(true);
        tabHost.set(Shadow.extract(controller.get()), LayoutInflater.from(controller.get()).inflate(R.layout.call_fwd_activity_layout, null));
        return controller.setup().get();
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Hidden views read as empty, so a badge that is not shown compares equal to "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void voicemailCountIsShownAndVoicemailIsCalled() throws Exception {
        MenuActivity menu = menu();
        // No count shows until the general configuration is fetched into the open menu; after that
        // the badge reads 1.
        assertEquals("", text(menu.getWindow().getDecorView(), R.id.voicemail_count));
        fetch(app, AppConstants.CNFG_FILE_GENERAL, AppConstants.CNFG_FILE_NAME_GENERAL);
        assertEquals("1", text(menu.getWindow().getDecorView(), R.id.voicemail_count));

        click(menu.findViewById(R.id.voicemail_button));
        // The voicemail call is named with the voicemail string and opens CallActivity.
        assertEquals(menu.getString(R.string.voicemail), app.callList.get(0).contactName);
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missedCallAndUnreadMessageBadges() {
        MenuActivity menu = menu();
        SipEngine.getInstance().pbx.incomingCall("2002", "Bob", 0);
        idle(100);
        // The incoming call is never answered before the far end hangs up, and one message
        // arrives, so each badge must show 1.
        SipEngine.getInstance().pbx.farEndHangsUp("2002");
        SipEngine.getInstance().pbx.receiveMessage("2003", "Carl", "Call me", false);
        idle(100);
        View screen = menu.getWindow().getDecorView();
        assertEquals("1", text(screen, R.id.missed_call_count));
        assertEquals("1", text(screen, R.id.message_count));
    }

    @Test
    public void doNotDisturbIsSetWithMessageAndTypeThenCancelled() throws Exception {
        fetch(app, AppConstants.CNFG_FILE_DND, AppConstants.CNFG_FILE_NAME_DND);
        MenuActivity menu = menu();
        clickTile(menu, AppConstants.FEATURE_DO_NOT_DISTURB);
        // Position 1 on both spinners is sent as MSG_INDEX 2 and DND_TYPE 1.
        View form = dialog().findViewById(R.id.dnd_msg_spinner).getRootView();
        ((Spinner) form.findViewById(R.id.dnd_msg_spinner)).setSelection(1);
        ((Spinner) form.findViewById(R.id.dnd_type_spinner)).setSelection(1);
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        settle(app);
        String dnd = pbx.getFile("DndCnfg.xml");
        assertTrue(dnd, dnd.contains("<STATUS>1</STATUS>") && dnd.contains("<MSG_INDEX>2</MSG_INDEX>") && dnd.contains("<DND_TYPE>1</DND_TYPE>"));
        // Do-not-disturb is checked both in Utils and on the tile's status view, which is VISIBLE
        // while it is on.
        assertTrue(Utils.isDndEnable());
        assertEquals(View.VISIBLE, tile(menu, AppConstants.FEATURE_DO_NOT_DISTURB).findViewById(R.id.tile_status).getVisibility());

        // A second tap on the tile cancels with no dialog, writing STATUS 0 and leaving the status
        // view INVISIBLE.
        clickTile(menu, AppConstants.FEATURE_DO_NOT_DISTURB);
        settle(app);
        assertTrue(pbx.getFile("DndCnfg.xml").contains("<STATUS>0</STATUS>"));
        assertFalse(Utils.isDndEnable());
        assertEquals(View.INVISIBLE, tile(menu, AppConstants.FEATURE_DO_NOT_DISTURB).findViewById(R.id.tile_status).getVisibility());
    }

    @Test
    public void callForwardIsSetCancelledAndScheduledPerTimeZone() throws Exception {
        fetch(app, AppConstants.CNFG_FILE_CALL_FWD, AppConstants.CNFG_FILE_NAME_CALL_FWD);
        ActivityController<MenuActivity> menuScreen = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = menuScreen.get();
        clickTile(menu, AppConstants.FEATURE_CALL_FORWARD);
        Intent started = shadowOf(menu).getNextStartedActivity();
        // The started intent goes to the host built by callForward, so its tabs get the screen's
        // layout.
        CallForwardActivity host = callForward(started);
        CallFwdDetailActivity all = UiTests.tab(host, "ALL", CallFwdDetailActivity.class);
        ListView rows = all.findViewById(R.id.call_fwd_list);
        // The PBX forwards busy calls to 2002: that row shows it.
        assertTrue(text(rows.getAdapter().getView(1, null, rows), R.id.row_subtitle).contains("2002"));

        // Row 0 takes number 2005 and is stored with TYPE 1. After that, row 1 no longer shows the
        // busy number it had.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ((EditText) dialog().findViewById(R.id.edit_number).getRootView().findViewById(R.id.edit_number)).setText("2005");
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        settle(app);
        assertTrue(pbx.getFile("CallFwdCnfg.xml").contains("<TYPE>1</TYPE>"));
        assertTrue(text(rows.getAdapter().getView(0, null, rows), R.id.row_subtitle).contains("2005"));
        assertEquals("", text(rows.getAdapter().getView(1, null, rows), R.id.row_subtitle));

        // Tapping the set row again cancels it with STATUS 0 and no dialog, and the forward
        // feature status turns off.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        settle(app);
        assertTrue(pbx.getFile("CallFwdCnfg.xml").contains("<STATUS>0</STATUS>"));
        assertEquals("", text(rows.getAdapter().getView(0, null, rows), R.id.row_subtitle));
        assertFalse(Utils.getCallForwardFeatureStatus());

        CallFwdDetailActivity workingHours = UiTests.tab(host, "WH", CallFwdDetailActivity.class);
        ListView whRows = workingHours.findViewById(R.id.call_fwd_list);
        // In the working-hours tab, row 2 is forwarded to 2007 after the voicemail option is
        // tapped in its form.
        whRows.performItemClick(whRows.getAdapter().getView(2, null, whRows), 2, 0);
        View form = dialog().findViewById(R.id.edit_number).getRootView();
        click(form.findViewById(R.id.voicemail_call_fwd));
        ((EditText) form.findViewById(R.id.edit_number)).setText("2007");
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        settle(app);
        assertTrue(text(whRows.getAdapter().getView(2, null, whRows), R.id.row_subtitle).contains("2007"));

        // Back in the menu: forwarded in working hours; the PBX moves to break hours, unforwarded.
        menuScreen.pause().resume();
        assertEquals(View.VISIBLE, tile(menu, AppConstants.FEATURE_CALL_FORWARD).findViewById(R.id.tile_status).getVisibility());
        // The time-zone change comes through the engine's pbx and reaches the tile after one idle.
        SipEngine.getInstance().pbx.setTimeZone(AppConstants.TZ_TYPE_BH);
        idle(10);
        assertEquals(View.INVISIBLE, tile(menu, AppConstants.FEATURE_CALL_FORWARD).findViewById(R.id.tile_status).getVisibility());
    }

    @Test
    public void doorIsOpened() throws Exception {
        MenuActivity menu = menu();
        clickTile(menu, AppConstants.FEATURE_COSEC_DOOR);
        settle(app);
        // Exactly one door-open request reaches the PbxServer.
        assertEquals(1, pbx.getDoorOpenCount());
    }
}
