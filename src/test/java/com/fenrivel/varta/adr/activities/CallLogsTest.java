/*
 * Drives the call-log screens the way a user reaches them, on a licensed client with three seeded
 * entries. setUp writes two calls from 301 and one from 302 at increasing times and opens the
 * phone screen on its call-logs tab; each test then opens an inner list tab, acts through the list
 * fragment's context menu or dialogs, and checks rows, the database, started intents or a local
 * PbxServer. The assertions expect one row per number with the newest first, so row 0 of ALL is
 * 302.
 */
package com.fenrivel.varta.adr.activities;

import static com.fenrivel.varta.adr.activities.UiTests.click;
import static com.fenrivel.varta.adr.activities.UiTests.contextItem;
import static com.fenrivel.varta.adr.activities.UiTests.dialog;
import static com.fenrivel.varta.adr.activities.UiTests.idle;
import static com.fenrivel.varta.adr.activities.UiTests.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.datawrapper.CallLog;
import com.fenrivel.varta.adr.pbx.PbxServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Call-log jobs D1-D5, reached as the user does: phone screen, call-logs tab, a list tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallLogsTest {

    /**
     * Ids of the list fragment's context-menu items; menu hands them to onContextItemSelected, so
     * they must equal the ids that fragment's menu uses.
     */
    private static final int EDIT_BEFORE_CALL = 7, DELETE_ONE = 8, DELETE_ALL = 9, NEW_PHONE_CONTACT = 4, NEW_CONTACT = 5;
    private ApplicationController app;
    private PhoneActivity phone;
    private CallLogsActivity callLogs;

    @Before
    public void setUp() {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Licensed.register(app);
        // Type 1 entries show under MISSED and type 2 under DIALED, as the tests assert; the two
        // 301 calls form one row whose history lists both.
        log("301", 1, 1000);
        log("301", 1, 2000);
        log("302", 2, 3000);
        // CurrentTab 1 opens the phone screen on its call-logs tab, which the first test asserts.
        Intent intent = new Intent(app, PhoneActivity.class).putExtra("CurrentTab", 1);
        phone = Robolectric.buildActivity(PhoneActivity.class, intent).setup().get();
        callLogs = tab(phone, "CALL_LOGS", CallLogsActivity.class);
    }

    private void log(String number, int type, long time) {
        CallLog entry = new CallLog();
        entry.callLogNumber = number;
        entry.callLogNumberType = "2";
        entry.callLogType = type;
        entry.callLogDateTime = time;
        app.mDatabaseManager.addCallLog(entry);
    }

    private CallLogDetailActivity list(String tag) {
        CallLogDetailActivity screen = tab(callLogs, tag, CallLogDetailActivity.class);
        idle(10);
        return screen;
    }

    private static ListView rows(CallLogDetailActivity screen) {
        return screen.findViewById(R.id.call_log_list);
    }

    private static String title(CallLogDetailActivity screen, int position) {
        // getChildAt counts visible children, so position equals the adapter position only while
        // the list is scrolled to the top, as these short lists are.
        return ((TextView) rows(screen).getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    private static void menu(CallLogDetailActivity screen, int item, int position) {
        Fragment list = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container1);
        // Calls the fragment directly with a menu item built for the row, skipping the long press;
        // the real menu path is exercised by menuActsOnTheLongPressedRowWhenTheListReloads.
        list.onContextItemSelected(contextItem(item, rows(screen), position));
        idle(10);
    }

    @Test
    public void eachTabListsItsKindOfCalls() throws Exception {
        assertEquals(1, phone.getTabHost().getCurrentTab());
        assertEquals("unseen missed calls open first", 0, callLogs.getTabHost().getCurrentTab());
        String[] tags = {"MISSED", "DIALED", "RECEIVED", "ALL"};
        int[] counts = {1, 1, 0, 2};
        for (int i = 0; i < tags.length; i++) {
            CallLogDetailActivity screen = list(tags[i]);
            // Each inner tab carries its own position in the CurrentTab extra, counting from 1 in
            // the order of tags.
            assertEquals(i + 1, screen.getIntent().getIntExtra("CurrentTab", 0));
            assertEquals(tags[i], counts[i], rows(screen).getAdapter().getCount());
        }
        UiTests.png(list("MISSED"), "call_logs_missed");
    }

    @Test
    public void entryShowsItsHistory() throws Exception {
        CallLogDetailActivity screen = list("MISSED");
        rows(screen).performItemClick(null, 0, 0);
        idle(10);
        ListView history = screen.findViewById(R.id.sub_entries_list);
        assertEquals(2, history.getAdapter().getCount());
        // Opening a history hides both tab bars, the call-logs one and the phone screen's.
        assertEquals(View.GONE, callLogs.getTabHost().getTabWidget().getVisibility());
        assertEquals(View.GONE, phone.getTabHost().getTabWidget().getVisibility());
        UiTests.png(screen, "call_log_detail");
    }

    @Test
    public void oneEntryAndAllOfATypeAreDeleted() {
        CallLogDetailActivity all = list("ALL");
        // Row 0 of ALL is the newest entry, 302, so one row stays.
        menu(all, DELETE_ONE, 0);
        assertEquals(1, rows(all).getAdapter().getCount());

        CallLogDetailActivity missed = list("MISSED");
        menu(missed, DELETE_ALL, 0);
        // Deleting all of a type asks for confirmation first; the check reads the database rather
        // than the screen.
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, app.mDatabaseManager.getCallLogs(AppConstants.CALL_LOG_TYPE_MISS).getCount());
    }

    @Test
    public void numberIsEditedBeforeCallingBack() {
        CallLogDetailActivity screen = list("DIALED");
        menu(screen, EDIT_BEFORE_CALL, 0);
        ((EditText) dialog().findViewById(R.id.add_contact_name)).setText("303");
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        AlertDialog options = dialog();
        // A follow-up choice list may appear; when it shows, its first entry is taken so the call
        // goes ahead.
        if (options.isShowing()) {
            options.getListView().performItemClick(null, 0, 0);
            idle(10);
        }
        assertEquals("303", app.callList.get(0).contactNumber);
    }

    @Test
    public void numberIsSavedAsPbxContactOrPhoneContact() throws Exception {
        CallLogDetailActivity missed = list("MISSED");
        menu(missed, NEW_PHONE_CONTACT, 0);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, editor.getAction());
        assertEquals("301", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // the phone's contacts app saves it; its provider then finds the number under "Eve"
        Robolectric.setupContentProvider(SettingsActivityTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ApplicationController.sharedPreference.edit().putBoolean(AppConstants.NATIVE_CONTACTS, true).commit();
        // The result is delivered to the call-logs activity; on RESULT_OK the list reloads and row
        // 0 shows the provider's name instead of 301.
        shadowOf(callLogs).receiveResult(editor, Activity.RESULT_OK, null);
        idle(10);
        assertEquals("Eve", title(missed, 0));

        CallLogDetailActivity screen = list("DIALED");
        PbxServer pbx = new PbxServer();
        int port = pbx.start(0);
        try {
            // A device id and the server's address and returned port are saved before the dialog
            // opens, since the saved contact must reach that server.
            ApplicationController.sharedPreference.edit().putString("device_uuid", "A1B2C3")
                    .putString("internal_server_address", "127.0.0.1")
                    .putString("internal_server_port", String.valueOf(port)).commit();
            // Opens the dialog directly with the number and the row's id, not through the context
            // menu.
            screen.showAddContactDialog("302", rows(screen).getAdapter().getItemId(0));
            ((EditText) dialog().findViewById(R.id.add_contact_name)).setText("Dana");
            click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
            // Saving runs in the background, so this polls up to 400 times, each an idle plus 25
            // ms of real sleep, until row 0 shows the new name; a timeout then fails the
            // assertions below.
            for (int i = 0; i < 400 && !"Dana".equals(title(screen, 0)); i++) {
                idle(10);
                Thread.sleep(25);
            }
            // The name must reach the server's global contact file, the local database and the
            // row.
            assertTrue(pbx.getFile("GlobalContactCnfg.xml").contains("<NUMBER>302</NUMBER>"));
            assertEquals("Dana", app.mDatabaseManager.getContactName("302", "1"));
            assertEquals("Dana", title(screen, 0));
        } finally {
            pbx.stop();
        }
    }

    /** Picks the entry titled item from the context menu that is open. */
    private static void choose(CallLogDetailActivity screen, int item) {
        // The open context menu is the latest framework AlertDialog, not an androidx one; every
        // entry whose text equals the string is clicked.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++)
            if (screen.getString(item).equals(entries.getItemAtPosition(i).toString()))
                entries.performItemClick(null, i, 0);
        idle(10);
    }

    @Test
    public void menuActsOnTheLongPressedRowWhenTheListReloads() {
        CallLogDetailActivity all = list("ALL");
        rows(all).showContextMenuForChild(rows(all).getChildAt(0));
        // a missed-call count change reloads the list while the menu is open
        app.sendBroadcast(new Intent(AppConstants.ACTION_MISSED_CALL_COUNT_CHANGE).setPackage(app.getPackageName()));
        // The reload finishes before the item is chosen, so the delete must still hit 302, the row
        // pressed, and leave only 301.
        idle(100);
        choose(all, R.string.delete_call_log);
        assertEquals(1, rows(all).getAdapter().getCount());
        assertEquals("301", title(all, 0));
    }

    @Test
    public void newContactOptionsSaveThePressedEntryAsPhoneContact() {
        Robolectric.setupContentProvider(SettingsActivityTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ApplicationController.sharedPreference.edit().putBoolean(AppConstants.NATIVE_CONTACTS, true).commit();
        CallLogDetailActivity all = list("ALL");
        menu(all, NEW_CONTACT, 0);
        // The options list's second entry leads to the phone contact editor, which must get 302,
        // the number in row 0 of ALL.
        dialog().getListView().performItemClick(null, 1, 0);
        idle(10);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals("302", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        shadowOf(callLogs).receiveResult(editor, Activity.RESULT_OK, null);
        idle(10);
        assertEquals("Eve", title(all, 0));
    }
}
