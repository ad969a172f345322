/*
 * Drives call features from the Features menu under Robolectric: each test opens a grid tile,
 * fills the dialog the tile shows, and checks the result in the app's call list, its database or
 * the PbxServer. setUp prepares shared state in a fixed order: it clears the static in-call flag,
 * grants the audio permission, runs the Licensed steps, starts a PbxServer and fetches the phone
 * configuration, and only after that builds MenuActivity. tearDown stops that server and clears
 * the flag again, because a static flag outlives the test. The helpers clickTile, enter, choose
 * and conference all act on whichever dialog UiTests.dialog() returns at that moment, so they must
 * be called in the order the dialogs open.
 */
package com.fenrivel.varta.adr.activities;

import static com.fenrivel.varta.adr.activities.UiTests.click;
import static com.fenrivel.varta.adr.activities.UiTests.dialog;
import static com.fenrivel.varta.adr.activities.UiTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.datawrapper.BLFData;
import com.fenrivel.varta.adr.pbx.PbxServer;
import com.fenrivel.varta.adr.sip.SipEngine;
import com.fenrivel.varta.adr.sip.SipPbx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/** Features menu jobs G5-G8 and G10: call features started from their tiles and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MenuCallFeaturesTest {

    private ApplicationController app;
    /**
     * Started fresh in each setUp; conferenceIsScheduledCancelledAndJoined reads its private
     * conferences map by reflection.
     */
    private PbxServer pbx;
    private MenuActivity menu;

    @Before
    public void setUp() throws Exception {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        // isInCall is static, so a call left by an earlier test in the same JVM would otherwise
        // still be set here.
        ApplicationController.isInCall = false;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Licensed.onWifi(app);
        Licensed.register(app);
        pbx = MenuActivityTest.startPbx(app);
        MenuActivityTest.fetch(app, AppConstants.CNFG_FILE_PHONE, AppConstants.CNFG_FILE_NAME_PHONE);
        // setup() takes the activity through create, start and resume, so the grid and its adapter
        // exist before clickTile looks for a tile.
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        idle(10);
    }

    @After
    public void tearDown() {
        pbx.stop();
        ApplicationController.isInCall = false;
    }

    /**
     * Finds the tile by adapter item id, not by position, so a test does not depend on where a
     * feature sits in the grid; with no matching id it fails with an AssertionError that names the
     * id.
     */
    private void clickTile(int featureId) {
        GridView grid = menu.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == featureId) {
                // The tile's own view, its position and featureId as the id are passed, the same
                // values the grid's click listener would get from a real tap.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, featureId);
                idle(10);
                return;
            }
        }
        throw new AssertionError("no tile " + featureId);
    }

    /** Types number into the open dialog's station field and presses its button. */
    private static void enter(String number) {
        ((EditText) dialog().findViewById(R.id.edit_number)).setText(number);
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Uses which as both position and id and passes a null view, so the dialog's list listener is
     * driven by position alone.
     */
    private static void choose(int which) {
        dialog().getListView().performItemClick(null, which, which);
        idle(10);
    }

    /** Picks an option of the conference dial-in list, fills bridge number and password, confirms. */
    private static void conference(int option, String number, String password) {
        // As the test below checks, option 0 schedules a bridge, 1 cancels it and 2 joins it; the
        // fields with ids add_contact_name and add_contact_number take the bridge number and the
        // password here.
        choose(option);
        ((EditText) dialog().findViewById(R.id.add_contact_name)).setText(number);
        ((EditText) dialog().findViewById(R.id.add_contact_number)).setText(password);
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void conferenceIsScheduledCancelledAndJoined() throws Exception {
        // The map reference is taken once and reused for both checks, so they see the server's
        // changes only while it keeps updating that same map object.
        Field field = PbxServer.class.getDeclaredField("conferences");
        field.setAccessible(true);
        Map<String, String> bridges = (Map<String, String>) field.get(pbx);

        clickTile(AppConstants.FEATURE_DIAL_IN_CONFERENCE);
        conference(0, "3", "4321");
        MenuActivityTest.settle(app);
        // After scheduling, bridge 3 must map to password 4321 once settle has let the server
        // handle the request.
        assertEquals("4321", bridges.get("3"));

        clickTile(AppConstants.FEATURE_DIAL_IN_CONFERENCE);
        conference(1, "3", "4321");
        MenuActivityTest.settle(app);
        // Cancelling bridge 3 with the same password must leave the map with no entries.
        assertTrue(bridges.isEmpty());

        clickTile(AppConstants.FEATURE_DIAL_IN_CONFERENCE);
        conference(2, "3", "");
        // A join with an empty password must not add anything to the call list.
        assertTrue("a join without password is refused", app.callList.isEmpty());

        clickTile(AppConstants.FEATURE_DIAL_IN_CONFERENCE);
        conference(2, "3", "4321");
        // With the password, the join puts bridge number 3 first in the call list, and the
        // engine's pbx must have been given 4321 for bridge 3.
        assertEquals("3", app.callList.get(0).contactNumber);
        assertEquals("4321", SipEngine.getInstance().pbx.joinPassword("3"));
    }

    @Test
    public void ringingExtensionIsPickedUp() {
        // Extension 2003 is put into the ringing BLF state before the pickup, so the picked-up
        // call has a ringing call to take and reaches CALL_STATE_MATURE at once.
        SipEngine.getInstance().pbx.setBlfState("2003", AppConstants.BLF_STATUS_RINGING);
        clickTile(AppConstants.FEATURE_CALL_PICKUP);
        enter("2003");
        assertEquals("2003", app.callList.get(0).contactNumber);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);
    }

    @Test
    public void intercomCallIsAnswered() {
        clickTile(AppConstants.FEATURE_INTERCOM);
        enter("2002");
        // idle is given SipPbx.RING_DELAY plus a margin of 10, so the asserts run only after the
        // intercom ring delay has had time to pass.
        idle(SipPbx.RING_DELAY + 10);
        assertEquals("2002", app.callList.get(0).contactNumber);
        assertEquals(AppConstants.CALL_STATE_MATURE, app.callList.get(0).callState);
    }

    @Test
    public void typedZoneIsPaged() {
        clickTile(AppConstants.FEATURE_PAGING);
        enter("7");
        // The typed zone 7 ends up in the call list as 07, so the paging dialog adds a leading
        // zero to this one-digit zone.
        assertEquals("07", app.callList.get(0).contactNumber);
    }

    @Test
    public void pickedZoneFillsThePagingFieldAfterACancelledContactPick() throws Exception {
        // A contact pick from the intercom dialog is cancelled and that dialog closed first; the
        // rest of the test checks that this earlier cancelled result does not keep the paging
        // dialog's picker from filling its field.
        clickTile(AppConstants.FEATURE_INTERCOM);
        click(dialog().findViewById(R.id.contacts_button));
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));

        // The page-zone configuration is fetched after the intercom part and before the paging
        // tile is clicked.
        MenuActivityTest.fetch(app, AppConstants.CNFG_FILE_PAGE_ZONE, AppConstants.CNFG_FILE_NAME_PAGE_ZONE);
        clickTile(AppConstants.FEATURE_PAGING);
        click(dialog().findViewById(R.id.contacts_button));
        Intent pick = shadowOf(menu).getNextStartedActivityForResult().intent;
        shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("pageZoneNumber", "2"));
        // The picker's result carries pageZoneNumber 2, and the paging dialog's number field must
        // show exactly 2.
        assertEquals("2", ((EditText) dialog().findViewById(R.id.edit_number)).getText().toString());
    }

    @Test
    public void extensionKeyIsAddedAndRemoved() {
        clickTile(AppConstants.FEATURE_BLF_KEYS);
        // The BLF tile only starts BLFActivity, so the test builds that screen itself and drives
        // its item handlers directly with position 0.
        assertEquals(BLFActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        BLFActivity screen = Robolectric.buildActivity(BLFActivity.class).setup().get();
        screen.onItemClick(null, null, 0, 0);
        // choose(0) picks the first key option and enter types extension 2004; after that,
        // position 0 must be stored as a BLF key.
        choose(0);
        enter("2004");
        assertTrue(app.mDatabaseManager.isBLFAddedForPosition(0));

        // A long click on the same position, confirmed with the positive button, must remove the
        // key at position 0.
        screen.onItemLongClick(null, null, 0, 0);
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(app.mDatabaseManager.isBLFAddedForPosition(0));
    }

    @Test
    public void trunkKeyIsPickedFromTheTrunkList() throws Exception {
        // SERVER_TYPE is set to 9 before the trunk list is fetched and before the BLF screen is
        // built, so both see that value.
        ApplicationController.sharedPreference.edit().putInt(AppConstants.SERVER_TYPE, 9).commit();
        MenuActivityTest.fetch(app, AppConstants.CNFG_FILE_TRUNK_LIST, AppConstants.CNFG_FILE_NAME_TRUNK_LIST);
        BLFActivity screen = Robolectric.buildActivity(BLFActivity.class).setup().get();
        // Position 1 and option 1 open the trunk form, whose trunk_list_button starts
        // TrunkListActivity; the test builds that list from the intent the BLF screen started.
        screen.onItemClick(null, null, 1, 1);
        choose(1);
        click(dialog().findViewById(R.id.trunk_list_button));
        Intent pick = shadowOf(screen).getNextStartedActivity();
        TrunkListActivity list = Robolectric.buildActivity(TrunkListActivity.class, pick).setup().get();
        ListView trunks = list.findViewById(R.id.trunk_name_list);
        trunks.performItemClick(null, 1, 1);
        // After row 1 of the list is clicked, the list's result code and result intent are handed
        // back to the BLF screen as if the list activity had returned.
        shadowOf(screen).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The key saved for position 1 must carry the name, type 15 and port number 2 of the
        // second trunk the list showed.
        BLFData key = app.mDatabaseManager.getBLFListMap().get(1);
        assertEquals("SIP Trunk 2", key.name);
        assertEquals(15, key.trunkType);
        assertEquals(2, key.portNumber);
    }

    @Test
    public void trunkSearchFindsANameWithAnApostrophe() {
        // A trunk whose name contains an apostrophe is written straight into the trunk table, and
        // a search text that contains the apostrophe must leave the trunk list visible.
        ContentValues trunk = new ContentValues();
        trunk.put(DatabaseManager.PORT_TYPE, 15);
        trunk.put(DatabaseManager.TRUNK_NAME, "Tom's Line");
        trunk.put(DatabaseManager.PORT_NUMBER, 3);
        app.mDatabaseManager.open().insert(DatabaseManager.TRUNK_NAME_LIST_TABLE, null, trunk);
        TrunkListActivity list = Robolectric.buildActivity(TrunkListActivity.class).setup().get();
        ((EditText) list.findViewById(R.id.search_trunk_box)).setText("Tom's");
        ListView trunks = list.findViewById(R.id.trunk_name_list);
        assertEquals(View.VISIBLE, trunks.getVisibility());
    }
}
