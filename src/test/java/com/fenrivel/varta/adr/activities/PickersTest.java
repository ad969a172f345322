/*
 * Checks the picker screens for account codes, page zones and group call pickup. setUp grants the
 * license with Licensed.grant, clears the static startup flag and writes two account codes and two
 * page zones straight into the database, so both lists open with two rows. The account code and
 * page zone tests type into the search box, read the adapter count and then check the result the
 * picker hands back or the cancel on back. The group pickup test adds setup of its own and puts
 * one entry into the app's groupCallPickupList before it builds the screen.
 */
package com.fenrivel.varta.adr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.datawrapper.GroupCallPickupData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    private ApplicationController app;

    @Before
    public void setUp() {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        Licensed.grant(app);
        // SplashScreen clears it once the app has started.
        ApplicationController.shouldGoInStartUp = false;
        SQLiteDatabase db = app.mDatabaseManager.open();
        insert(db, DatabaseManager.ACCOUNT_CODE_TABLE, "Sales", "501");
        insert(db, DatabaseManager.ACCOUNT_CODE_TABLE, "Support", "502");
        insert(db, DatabaseManager.PAGE_ZONE_TABLE, "Floor 1", "1");
        insert(db, DatabaseManager.PAGE_ZONE_TABLE, "Warehouse", "2");
    }

    /**
     * Writes one row with the DatabaseManager.NAME and NUMBER columns into the given table, so
     * both seeded tables share these column names.
     */
    private static void insert(SQLiteDatabase db, String table, String name, String number) {
        ContentValues values = new ContentValues();
        values.put(DatabaseManager.NAME, name);
        values.put(DatabaseManager.NUMBER, number);
        db.insert(table, null, values);
    }

    @Test
    public void searchedAccountCodeIsReturned() {
        Activity activity = Robolectric.buildActivity(AccountCodesActivity.class,
                new Intent(app, AccountCodesActivity.class).putExtra("editTextType", 1)).setup().get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) activity.findViewById(R.id.search_box)).setText("Sup");
        // Sup matches one of the two names, so the adapter count drops to one as soon as the text
        // is set.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Clicking the one remaining row must set RESULT_OK and return its number 502 under
        // AccountCodeNumber.
        assertEquals("502", shadowOf(activity).getResultIntent().getStringExtra("AccountCodeNumber"));
    }

    @Test
    public void clearedSearchListsAllZonesAndBackCancels() {
        Activity activity = Robolectric.buildActivity(PageZoneActivity.class).setup().get();
        EditText search = activity.findViewById(R.id.search_box);
        search.setText("Ware");
        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        search.setText("");
        // Emptying the search text must bring back both zones.
        assertEquals(2, list.getAdapter().getCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back must finish the screen with RESULT_CANCELED, so the caller gets no zone.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void groupCallIsListedAndPickedUp() {
        // Unlike the other tests, this one grants audio permission and runs the Licensed wifi and
        // register steps, since picking up a group call places a call into app.callList.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Licensed.onWifi(app);
        Licensed.register(app);
        GroupCallPickupData call = new GroupCallPickupData();
        call.calledPartyName = "Carol";
        call.calledPartyNumber = "2003";
        app.groupCallPickupList.add(call);
        Activity activity = Robolectric.buildActivity(GroupCallPickupListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Clicking the entry must finish the screen and put its number 2003 first in the call
        // list.
        assertTrue(activity.isFinishing());
        assertEquals("2003", app.callList.get(0).contactNumber);
    }
}
