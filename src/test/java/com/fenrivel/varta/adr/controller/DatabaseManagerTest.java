package com.fenrivel.varta.adr.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.fenrivel.varta.adr.activities.SettingsActivityTest;

import com.fenrivel.varta.adr.controller.database.AllTableDataStructure;
import com.fenrivel.varta.adr.datawrapper.CallLog;
import com.fenrivel.varta.adr.datawrapper.ContactData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * Tests lay down files under this name for DatabaseManager to find, so it has to match the
     * name DatabaseManager opens.
     */
    private static final String DB_NAME = "Matrix_MobEX_Database";

    /**
     * DatabaseManager is a process-wide singleton holding a static database, while each Robolectric
     * test has a new application. The database is closed, its files deleted and the singleton
     * dropped, so that the test can lay down its own database file before DatabaseManager opens it.
     */
    static void dropDatabase(ApplicationController app) throws Exception {
        // getInstance may hand back the manager left by an earlier test, and closing it releases
        // that test's open database.
        DatabaseManager.getInstance(app).close();
        // Both fields are static, hence the null target. Clearing them makes the next getInstance
        // build a manager for this test's application.
        for (String name : new String[]{"mDatabaseManager", "db"}) {
            Field field = DatabaseManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        File file = app.getDatabasePath(DB_NAME);
        // deleteDatabase also removes SQLite's journal and WAL side files, so no leftover from an
        // earlier test is replayed.
        SQLiteDatabase.deleteDatabase(file);
        // openOrCreateDatabase on this path needs the parent directory to exist.
        file.getParentFile().mkdirs();
    }

    static DatabaseManager open(ApplicationController app) {
        DatabaseManager dm = DatabaseManager.getInstance(app);
        dm.open();
        // Code that reaches the database through the application field then uses this same
        // instance.
        app.mDatabaseManager = dm;
        return dm;
    }

    private static ArrayList<String> columns(SQLiteDatabase db, String table) {
        ArrayList<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex("name")));
            }
        }
        return names;
    }

    @Test
    public void version1DatabaseIsUpgradedToTheSchema() throws Exception {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        dropDatabase(app);
        // FavoritesContacts has eight columns and version 1 here, so opening it must run
        // DatabaseManager's upgrade path.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DB_NAME), null);
        old.execSQL("create table FavoritesContacts (_id integer primary key autoincrement, name text, number text,"
                + " number_type text, index_value integer, is_presence_enabled integer, presence_status_icon_id integer,"
                + " presence_status_msg text)");
        old.execSQL("insert into FavoritesContacts values (1, 'Bob', '2002', '0', 0, 1, 0, 'Absent')");
        old.execSQL("insert into FavoritesContacts values (2, 'Taxi', '0987654321', '1', 101, 0, 0, 'Absent')");
        old.setVersion(1);
        old.close();

        DatabaseManager dm = open(app);
        SQLiteDatabase db = dm.open();
        // The upgrade brings the file from version 1 to 4.
        assertEquals(4, db.getVersion());
        AllTableDataStructure schema = new AllTableDataStructure();
        // Each listed table must end with exactly the schema's columns, in the schema's order.
        for (String table : Arrays.asList("FavoritesContacts", "PresenceContacts", "ServerList", "PageZoneList",
                "LicenseFeatureList")) {
            assertEquals(table, new ArrayList<>(schema.getAllTableData().get(table).getColumnList().keySet()),
                    columns(db, table));
        }
        // Both old rows survive the upgrade. They are found by number, index value and number
        // type, and keep their presence flags (1 and 0).
        assertTrue(dm.isFavoriteContact("2002", 0, "0"));
        assertTrue(dm.isFavoriteContact("0987654321", 101, "1"));
        assertTrue(dm.isPresenceEnabled("2002"));
        assertFalse(dm.isPresenceEnabled("0987654321"));
        // LicenseFeatureList must be usable after the upgrade.
        dm.updateLicenseFeatureList(new ArrayList<>(Collections.singletonList(122)));
        assertTrue(dm.isFeatureIdAvailableInLicense(122));
    }

    @Test
    public void newDatabaseHasEveryTableAndSubEntriesGoWithTheirEntry() throws Exception {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        dropDatabase(app);
        DatabaseManager dm = open(app);
        SQLiteDatabase db = dm.open();
        AllTableDataStructure schema = new AllTableDataStructure();
        for (String table : schema.getTablesNames()) {
            // The emergency-number table is expected to be absent (no columns) unless Lanvilio
            // mode is on.
            ArrayList<String> expected = table.equals(DatabaseManager.EMERGENCY_NUMBER_TABLE) && !app.isLanvilioModeEnabled()
                    ? new ArrayList<>() : new ArrayList<>(schema.getAllTableData().get(table).getColumnList().keySet());
            assertEquals(table, expected, columns(db, table));
        }

        // The two logs share number and number type but differ in type and time: 1 at 1000 and 2
        // at 2000.
        CallLog missed = new CallLog();
        missed.callLogNumber = "2002";
        missed.callLogNumberType = "0";
        missed.callLogType = 1;
        missed.callLogDateTime = 1000L;
        dm.addCallLog(missed);
        CallLog dialed = new CallLog();
        dialed.callLogNumber = "2002";
        dialed.callLogNumberType = "0";
        dialed.callLogType = 2;
        dialed.callLogDateTime = 2000L;
        dm.addCallLog(dialed);
        long id;
        try (Cursor c = dm.getCallLogs(4)) {
            // Both logs collapse into one entry for view 4, and that entry holds them as two
            // sub-entries.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            id = c.getLong(c.getColumnIndex("_id"));
        }
        // Only one of the two logs counts as missed.
        assertEquals(1, dm.getTotalMissedCallCount());
        assertEquals(2, dm.getSubEntriesOfCallLog(id, 4).getCount());
        // Deleting the entry must remove its sub-entries too, leaving none in the sub-entry table.
        dm.deleteCallLog(id, 4);
        assertEquals(0, dm.getCallLogSubEntries().getCount());

        long conversation = dm.addContactInMsgList("Bob", "2002", "hi", "0", 0);
        dm.addMsgInDetail(conversation, "2002", "hi", 1, 1, 2);
        // An id of -1 still lands in Bob's conversation, because getDetailMsg on that conversation
        // then finds two messages.
        dm.addMsgInDetail(-1, "2002", "hello", 1, 2, 2);
        assertEquals(2, dm.getDetailMsg(conversation).getCount());
        // Deleting the conversation by number must also remove its detail messages.
        dm.deleteConversation("2002");
        assertEquals(0, dm.getMsgDetailsList().getCount());
    }

    @Test
    public void downgradeRebuildsAMismatchedTableAndAsksForAResync() throws Exception {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        dropDatabase(app);
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DB_NAME), null);
        // Version 9 is newer than the schema, so opening takes the downgrade path. DoNotDisturb's
        // columns here do not match the schema's.
        newer.execSQL("create table DoNotDisturb (_id integer primary key autoincrement, dnd integer)");
        newer.execSQL("insert into DoNotDisturb (dnd) values (1)");
        newer.setVersion(9);
        newer.close();

        // An array lets the lambda write the flag. It starts false, so the assertion below proves
        // the listener reported a mismatch.
        boolean[] resync = {false};
        DatabaseManager dm = DatabaseManager.getInstance(app);
        // The listener must be set before open, since the check runs while opening.
        dm.setReSyncConfigListener(mismatch -> resync[0] = mismatch);
        SQLiteDatabase db = dm.open();
        assertTrue(resync[0]);
        // The table is rebuilt with the schema's columns, and its old row is dropped.
        assertEquals(Arrays.asList("_id", "index_value", "dnd_string"), columns(db, "DoNotDisturb"));
        assertEquals(0, dm.getDndList().getCount());
    }

    @Test
    public void downgradeKeepsATableWhoseFirstRowHasAnEmptyValue() throws Exception {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        dropDatabase(app);
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DB_NAME), null);
        // These columns match the schema, and the only row leaves both external values NULL.
        newer.execSQL("create table ServerList (_id integer primary key autoincrement, internal_server_address text,"
                + " internal_server_port text, external_server_address text, external_server_port text)");
        newer.execSQL("insert into ServerList (internal_server_address, internal_server_port) values ('192.0.2.1', '5060')");
        newer.setVersion(9);
        newer.close();

        // It starts true, so assertFalse proves the listener was called and reported no mismatch.
        boolean[] resync = {true};
        DatabaseManager dm = DatabaseManager.getInstance(app);
        dm.setReSyncConfigListener(mismatch -> resync[0] = mismatch);
        dm.open();
        assertFalse(resync[0]);
        // The row is kept, and its internal address reads back unchanged.
        assertEquals("192.0.2.1", dm.getServerList().get(0).InternalAddress);
    }

    @Test
    public void updatingTheMessageListWithNoNumberLeavesEveryConversation() throws Exception {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        dropDatabase(app);
        DatabaseManager dm = open(app);
        dm.addContactInMsgList("Bob", "2002", "hi", "0", 0);
        // With an empty number no row matches, so the count is 0 and Bob's last text stays "hi".
        assertEquals(0, dm.updateMsgList("", "hello", 0L));
        try (Cursor c = dm.getAllMsgContactList()) {
            c.moveToFirst();
            assertEquals("hi", c.getString(c.getColumnIndex(DatabaseManager.TEXT_MESSAGE)));
        }
    }

    /** The phone's contacts provider once the contact's phone number is gone. */
    public static class NoPhones extends SettingsActivityTest.PhoneContacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Returns an empty cursor with the three phone columns for any query.
            return new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
        }
    }

    @Test
    public void phoneContactWithoutANumberIsListed() throws Exception {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        dropDatabase(app);
        DatabaseManager dm = open(app);
        // The import needs READ_CONTACTS granted and the NATIVE_CONTACTS preference on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ApplicationController.sharedPreference.edit().putBoolean(AppConstants.NATIVE_CONTACTS, true).commit();
        Robolectric.setupContentProvider(SettingsActivityTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        // Imports from the PhoneContacts provider. The provider is then swapped for NoPhones, so
        // later lookups find no phone number.
        dm.addNativeContacts();
        Robolectric.setupContentProvider(NoPhones.class, ContactsContract.AUTHORITY);
        ArrayList<ContactData> contacts = dm.getContactList("5", "");
        // The imported contact must still be listed without a number.
        assertEquals(1, contacts.size());
        assertEquals("Eve", contacts.get(0).name);
    }
}
