/*
 * Exercises the contacts screens against a database seeded with two type-0 contacts and one type-1
 * contact. The directory add and sync tests also run against a PbxServer started on a free local
 * port. Helpers open a contact row to reach its number list, and await polls a condition while
 * idling the main looper, because add and sync finish off the main thread. Tests cover filtering
 * and search, calling from a contact, call-log merging, favourites, presence and the picker on
 * phone and tablet layouts. Results are read from the call list, the database, the PbxServer's
 * files or the picker's result intent.
 */
package com.fenrivel.varta.adr.activities;

import static com.fenrivel.varta.adr.activities.UiTests.click;
import static com.fenrivel.varta.adr.activities.UiTests.contextItem;
import static com.fenrivel.varta.adr.activities.UiTests.dialog;
import static com.fenrivel.varta.adr.activities.UiTests.idle;
import static com.fenrivel.varta.adr.activities.UiTests.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.pbx.PbxServer;
import com.fenrivel.varta.adr.sip.SipEngine;
import com.fenrivel.varta.adr.widgets.CustomSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

/** Contacts jobs E1-E7: browse, call, directory changes, sync, favourites, presence, picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {

    private ApplicationController app;

    @Before
    public void setUp() {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Licensed.register(app);
        // Set before seeding and before any screen is built, so every test starts with both
        // global-directory status flags on.
        ApplicationController.sharedPreference.edit().putBoolean(AppConstants.STATUS_GLOBAL_DIR_PART_1, true)
                .putBoolean(AppConstants.STATUS_GLOBAL_DIRECTORY, true).commit();
        // searchedString is static, so it is cleared here; a search left by an earlier test would
        // otherwise filter this test's list.
        ContactsActivity.searchedString = null;
        // Seed: two contacts of number_type 0 in part 4, and one of type 1 with index 101 in part
        // 1. The extensions-only filter keeps the first two, which gives the counts 3 and 2 below.
        contact("Alice", "201", "0", 0, 4);
        contact("Bob", "202", "0", 0, 4);
        contact("Carol", "0555123", "1", 101, 1);
    }

    /**
     * Inserts one contact row from column and value pairs; port_type is always 0 here.
     */
    private void contact(String name, String number, String type, int index, int part) {
        insert(app, DatabaseManager.CONTACT_TABLE, "name", name, "number", number, "number_type", type,
                "index_value", index, "part", part, "port_type", 0);
    }

    private static ListView list(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private ContactsActivity contacts() {
        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        idle(10);
        return screen;
    }

    /** Opens the contact at row position and returns the detail's number list. */
    private static ListView openContact(ContactsActivity screen, int position) {
        // Clicking the row opens its detail, whose number list is then looked up on the same
        // activity. The picker tests pass a ContactPickerActivity here, which this signature
        // accepts as a ContactsActivity.
        list(screen, R.id.contact_list).performItemClick(null, position, 0);
        idle(10);
        return list(screen, R.id.phone_number_list);
    }

    private void awaitContacts(String part, int count) throws InterruptedException {
        // Opens a fresh cursor on each poll and compares the row count of that part with the
        // expected number.
        await(() -> app.mDatabaseManager.getContacts(part).getCount() == count);
    }

    /** Idles the main looper until done holds (the sync's worker thread posts to it), or 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 400 rounds of a 10 ms idle plus a 25 ms sleep, about 10 s of sleeping. The
        // condition is checked before each round. If it never holds, the loop just ends without
        // failing and leaves the caller's asserts to report.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(25);
        }
        // One more idle after the condition holds lets UI updates posted with the data run before
        // the asserts.
        idle(10);
    }

    @Test
    public void contactsAreFilteredAndSearched() throws Exception {
        ContactsActivity screen = contacts();
        ListView contactList = list(screen, R.id.contact_list);
        // All three seeded contacts show before any filter.
        assertEquals(3, contactList.getAdapter().getCount());
        UiTests.png(screen, "contacts");

        ((CustomSpinner) screen.findViewById(R.id.contact_type_chooser)).setSelection(1);
        idle(10);
        // Chooser position 1 keeps only the two type-0 contacts.
        assertEquals("extensions only", 2, contactList.getAdapter().getCount());

        click(screen.findViewById(R.id.search_contact_icon));
        ((EditText) screen.findViewById(R.id.search_contact_box)).setText("Bo");
        // The list filters as the text is set, with no submit, and this prefix matches one
        // contact.
        assertEquals(1, contactList.getAdapter().getCount());
        ((EditText) screen.findViewById(R.id.search_contact_box)).setText("");
        ((EditText) screen.findViewById(R.id.search_contact_box)).setText("zz");
        // The box is emptied first so the list resets; then a string matching no contact shows the
        // empty-list text.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_contact_text).getVisibility());
    }

    @Test
    public void aContactsNumberIsCalled() {
        // Row 0 is the first seeded contact; tapping its first number places a call to 201.
        ListView numbers = openContact(contacts(), 0);
        numbers.performItemClick(null, 0, 0);
        assertEquals("201", app.callList.get(0).contactNumber);
    }

    @Test
    public void aNumberCalledTwiceIsLoggedWithItsType() {
        ListView numbers = openContact(contacts(), 0);
        // Each round places the call and has the far end hang up, so the next round's call is
        // again found at index 0.
        for (int i = 0; i < 2; i++) {
            numbers.performItemClick(null, 0, 0);
            assertEquals("201", app.callList.get(0).contactNumber);
            SipEngine.getInstance().pbx.farEndHangsUp("201");
            idle(10);
        }
        Cursor logs = app.mDatabaseManager.getCallLogs(AppConstants.CALL_LOG_TYPE_DIAL);
        // Two dials of the same number give one log row, and its number_type stays 0, the type the
        // number has in the contact.
        assertEquals("both calls logged as the extension they went to", 1, logs.getCount());
        logs.moveToFirst();
        assertEquals("0", logs.getString(logs.getColumnIndex("number_type")));
        logs.close();
    }

    @Test
    public void directoryContactIsAddedOnThePbxAndListed() throws Exception {
        PbxServer pbx = new PbxServer();
        // Port 0 lets the server pick a free port; the port it returns is then written to the
        // server settings.
        int port = pbx.start(0);
        try {
            ApplicationController.sharedPreference.edit().putString("device_uuid", "A1B2C3")
                    .putString("internal_server_address", "127.0.0.1")
                    .putString("internal_server_port", String.valueOf(port)).commit();
            ContactsActivity screen = contacts();
            click(screen.findViewById(R.id.contact_add_button));
            // The form's root is taken so that both fields can be found from one view.
            View form = dialog().findViewById(R.id.add_contact_name).getRootView();
            ((EditText) form.findViewById(R.id.add_contact_name)).setText("Dana");
            ((EditText) form.findViewById(R.id.add_contact_number)).setText("0666");
            click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
            // Part 1 held one seeded contact; it must reach 2 once the added contact is stored.
            awaitContacts("1", 2);
            // The list then shows the three seeded rows plus the new one.
            await(() -> list(screen, R.id.contact_list).getAdapter().getCount() == 4);
            // The directory file saved by the PbxServer must hold the new name. The latest toast
            // text serves as the failure message, to show what the app reported.
            assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), pbx.getFile("GlobalContactCnfg.xml").contains("<NAME>Dana</NAME>"));
            assertEquals(4, list(screen, R.id.contact_list).getAdapter().getCount());
        } finally {
            // Stopped in finally, so a failed assert still shuts the server down.
            pbx.stop();
        }
    }

    @Test
    public void syncFetchesTheStationDirectory() throws Exception {
        PbxServer pbx = new PbxServer();
        int port = pbx.start(0);
        try {
            ApplicationController.sharedPreference.edit().putString("device_uuid", "A1B2C3")
                    .putString("internal_server_address", "127.0.0.1")
                    .putString("internal_server_port", String.valueOf(port)).commit();
            // A phone-contacts provider from SettingsActivityTest is installed, with read
            // permission and the native-contacts setting on. The screen's load then fills part 5,
            // which is awaited as one row.
            Robolectric.setupContentProvider(SettingsActivityTest.PhoneContacts.class, ContactsContract.AUTHORITY);
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
            ApplicationController.sharedPreference.edit().putBoolean(AppConstants.NATIVE_CONTACTS, true).commit();
            // With isStationContactUpdate set, the sync button fetches part 4 from the PbxServer,
            // which must end with three rows.
            app.isStationContactUpdate = true;
            ContactsActivity screen = contacts();
            awaitContacts("5", 1);
            click(screen.findViewById(R.id.sync_button));
            awaitContacts("4", 3);
            // Five rows: the one-row part 1, the three-row part 4 and the one phone contact in
            // part 5.
            await(() -> list(screen, R.id.contact_list).getAdapter().getCount() == 5);
            assertEquals(3, app.mDatabaseManager.getContacts("4").getCount());
            assertEquals(5, list(screen, R.id.contact_list).getAdapter().getCount());

            // synced: the sync button goes, the add button keeps the right edge and the filter its width
            assertEquals(View.GONE, screen.findViewById(R.id.sync_button).getVisibility());
            View bar = screen.findViewById(R.id.contact_list_top_bar);
            CustomSpinner chooser = screen.findViewById(R.id.contact_type_chooser);
            // With the sync button gone, the add button must end at the bar's right edge, and the
            // chooser must reach up to the add button.
            assertEquals(bar.getWidth(), screen.findViewById(R.id.contact_add_button).getRight());
            assertEquals(screen.findViewById(R.id.contact_add_button).getLeft(), chooser.getRight());
            // Chooser position 3 leaves a single row of the five.
            chooser.setSelection(3);
            idle(10);
            assertEquals(1, list(screen, R.id.contact_list).getAdapter().getCount());
        } finally {
            pbx.stop();
        }
    }

    @Test
    public void favouriteIsAddedBrowsedCalledAndRemoved() throws Exception {
        ContactsActivity screen = contacts();
        openContact(screen, 0);
        // Marks the opened first contact as a favourite; the favourites screen then lists exactly
        // that one.
        click(screen.findViewById(R.id.favourite_contact));

        FavoriteContactsActivity favourites = Robolectric.buildActivity(FavoriteContactsActivity.class).setup().get();
        ListView favouriteList = list(favourites, R.id.favorite_list);
        assertEquals(1, favouriteList.getAdapter().getCount());
        UiTests.png(favourites, "favourites");
        favouriteList.performItemClick(null, 0, 0);
        idle(10);
        // Opens the favourite and calls its first number, which must be the same 201.
        list(favourites, R.id.phone_number_list).performItemClick(null, 0, 0);
        assertEquals("201", app.callList.get(0).contactNumber);

        // The same star on the favourites screen removes the favourite, empties the table and
        // shows the no-favourites text.
        click(favourites.findViewById(R.id.favourite_contact));
        assertEquals(0, app.mDatabaseManager.getFavoritesContacts().getCount());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.no_favorites_text).getVisibility());
    }

    @Test
    public void extensionPresenceIsWatched() {
        ContactsActivity screen = contacts();
        openContact(screen, 1);
        // Marking the second contact, 202, as a buddy enables presence for that number.
        click(screen.findViewById(R.id.buddy_contact));
        assertTrue(app.mDatabaseManager.isPresenceEnabled("202"));
        // A presence change raised by the engine's pbx must reach both the database and the open
        // detail view after the looper idles.
        SipEngine.getInstance().pbx.setPresence("202", AppConstants.PRESENCE_STATUS_AWAY);
        idle(10);
        assertFalse(app.mDatabaseManager.getPresenceStatusMessage("202").isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.detail_view_presence_status_msg).getVisibility());
    }

    @Test
    public void pickerReturnsTheChosenNumber() {
        // With editTextType 1 the picker lists only the two type-0 contacts, as the count below
        // shows.
        Intent intent = new Intent(app, ContactPickerActivity.class).putExtra("flag", "EditTextPref").putExtra("editTextType", 1);
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, intent).setup().get();
        idle(10);
        assertEquals("extensions only", 2, list(picker, R.id.contact_list).getAdapter().getCount());
        // Picking the second contact's first number finishes the picker with RESULT_OK and returns
        // the number and its type as extras.
        openContact(picker, 1).performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("202", result.getStringExtra("Number"));
        assertEquals("0", result.getStringExtra("NumberType"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletPickerReturnsTheTypeOfTheChosenRow() {
        Intent intent = new Intent(app, ContactPickerActivity.class).putExtra("flag", "EditTextPref").putExtra("editTextType", 2);
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class, intent).setup().get();
        idle(10);
        ListView numbers = openContact(picker, 0);
        // Child 26 of the letter index is tapped between opening and picking; the result must
        // still be the opened contact's number and type.
        click(((ViewGroup) picker.findViewById(R.id.alphabetic_index)).getChildAt(26)); // "Z": no such name
        numbers.performItemClick(null, 0, 0);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("201", result.getStringExtra("Number"));
        assertEquals("0", result.getStringExtra("NumberType"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletListStaysUsableAfterADeleteIsConfirmed() {
        Licensed.onWifi(app);
        ContactsActivity screen = contacts();
        ListView contactList = list(screen, R.id.contact_list);
        openContact(screen, 2);
        // Calls the list fragment's context handler directly, with a menu item built for row 2,
        // the row just opened.
        screen.mContactListFragment.onContextItemSelected(contextItem(8 /* delete */, contactList, 2));
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        click(((ViewGroup) screen.findViewById(R.id.alphabetic_index)).getChildAt(2)); // "B"
        // The count is read through the ListView reference taken before the delete, so it checks
        // the same list the screen keeps using.
        assertEquals(3, contactList.getAdapter().getCount());
    }
}
