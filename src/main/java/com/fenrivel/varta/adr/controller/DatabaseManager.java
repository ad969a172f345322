/*
 * Keeps the app's local SQLite store behind one shared instance. Configuration tables pushed by
 * the server are replaced wholesale inside a transaction, while contacts, favourites, presence
 * subscriptions, BLF keys, conversations and call logs are read and edited row by row. After
 * getInstance, open() must run before any query, because every database method, including the
 * static getStringAtIndex, uses the static db handle that open() fills. Phone numbers are compared
 * through getQueryStringForNumberMatch, which matches long numbers on their last ten characters,
 * and several lookups fall back from type "0" contacts to type "1" contacts to the device's own
 * contacts. Message and call-log tables are held near 1000 rows by pruning the oldest entries and
 * then repairing the parent rows those entries pointed to, and the inner helper creates, upgrades
 * and, on a version drop, checks and rebuilds the schema.
 */
package com.fenrivel.varta.adr.controller;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.fenrivel.varta.adr.activities.ContactsActivity;
import com.fenrivel.varta.adr.controller.database.AllTableDataStructure;
import com.fenrivel.varta.adr.controller.database.ReSyncConfig;
import com.fenrivel.varta.adr.controller.database.TableColumnData;
import com.fenrivel.varta.adr.controller.database.TableData;
import com.fenrivel.varta.adr.datawrapper.BLFData;
import com.fenrivel.varta.adr.datawrapper.CallLog;
import com.fenrivel.varta.adr.datawrapper.ContactData;
import com.fenrivel.varta.adr.datawrapper.CosFeature;
import com.fenrivel.varta.adr.datawrapper.DataHolder;
import com.fenrivel.varta.adr.datawrapper.GeneralCnfgData;
import com.fenrivel.varta.adr.datawrapper.LanguageStrings;
import com.fenrivel.varta.adr.datawrapper.ServerData;
import com.fenrivel.varta.adr.datawrapper.TrunkData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Single shared wrapper around one SQLite database. Table and column names are public so that
 * callers holding a returned cursor can read its columns by the same names used to write them.
 */
public class DatabaseManager {
    /**
     * File name handed to SQLiteOpenHelper; a different name would open a separate, empty database
     * file.
     */
    private static final String DB_NAME = "Matrix_MobEX_Database";

    /*tables name*/
    public static final String COS_TABLE = "ClassOfService";
    /**
     * Table names double as keys into the schema from AllTableDataStructure, so createTable only
     * builds a table whose name has an entry there; a name without one fails inside createTable
     * and is merely logged.
     */
    public static final String SHORTCUT_TABLE = "ShortcutList";
    public static final String LANGUAGE_TABLE = "Language_Strings";
    public static final String CONTACT_TABLE = "ContactList";
    public static final String ACCOUNT_CODE_TABLE = "Account_Codes";
    public static final String PAGE_ZONE_TABLE = "PageZoneList";
    public static final String SERVER_LIST_TABLE = "ServerList";
    public static final String AUTO_REDIAL_TABLE = "Auto_Redial_Status";
    public static final String AUTO_CALL_BACK_TABLE = "Auto_Call_Back";
    public static final String PRESENCE_TABLE = "Presence";
    public static final String DND_TABLE = "DoNotDisturb";
    public static final String BLF_TABLE = "BlfList";
    public static final String TRUNK_NAME_LIST_TABLE = "TrunkNameList";
    public static final String FAVORITES_CONTACTS_TABLE = "FavoritesContacts";
    public static final String PRESENCE_ENABLED_CONTACTS_TABLE = "PresenceContacts";
    public static final String CALL_LOGS_TABLE = "CallLogsList";
    public static final String CALL_LOGS_SUB_ENTRIES_TABLE = "CallLogsSubEntries";
    public static final String LICENSE_FEATURE_LIST_TABLE = "LicenseFeatureList";
    public static final String MESSAGE_TABLE = "MessageList";
    public static final String MESSAGE_SUB_ENTRIES_TABLE = "MessageSubList";
    public static final String TRUNK_ACCESS_CODES_TABLE = "TrunkAccessCodes";
    public static final String EMERGENCY_NUMBER_TABLE="EmergencyNumberList";
    /*keys*/
    public static final String ID = "_id";
    /**
     * Column in the message and call-log sub-entry tables holding the _id of the conversation or
     * call-log summary row the entry belongs to.
     */
    public static final String REFERENCE_ID = "reference_id";
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    public static final String NUMBER_TYPE = "number_type";
    /**
     * Holds the directory index for number type "1" rows; addContact, editContact,
     * addContactInFavorites and addCallLog store 0 here for every other type, and the type "1"
     * lookups match on it.
     */
    public static final String INDEX_VALUE = "index_value";
    /**
     * Part of the contact list a contact belongs to; getContacts and getSortContacts filter on it,
     * and native contacts are stored with part 5.
     */
    public static final String CONTACT_PART = "part";
    public static final String CHANNEL_NUMBER = "channel_no";
    /**
     * Read only by the version 1 upgrade step, which copies favourites flagged with it into the
     * presence table before rebuilding the favourites table without this column.
     */
    private static final String IS_PRESENCE_ENABLED = "is_presence_enabled";
    /**
     * Epoch milliseconds; conversations, messages and call logs are ordered and pruned by this
     * column.
     */
    public static final String DATE_TIME = "date_time";
    public static final String TEXT_MESSAGE = "text_message";
    public static final String IS_MISSED_CALL = "is_missed_call";
    public static final String IS_DIALED_CALL = "is_dialed_call";
    public static final String IS_RECEIVED_CALL = "is_received_call";
    public static final String MESSAGE_TYPE = "message_type";
    public static final String MESSAGE_SENT_STATUS = "message_sent_status";
    public static final String MESSAGE_SENDER = "message_sender";
    public static final String MISSED_CALL_TIME = "missed_call_time";
    public static final String RECEIVED_CALL_TIME = "received_call_time";
    public static final String DIALED_CALL_TIME = "dialed_call_time";
    public static final String CALL_LOG_TYPE = "call_log_type";
    /**
     * Presence columns of the subscription table; enableContactPresence and resetAllPresenceStatus
     * fill them with the absent status and the text "Absent".
     */
    public static final String PRESENCE_STATUS_ICON_ID = "presence_status_icon_id";
    public static final String PRESENCE_STATUS_MSG = "presence_status_msg";
    public static final String MESSAGE_UNREAD_COUNT = "message_unread_count";
    public static final String INTERNAL_SERVER_ADDR = "internal_server_address";
    public static final String INTERNAL_SERVER_PORT = "internal_server_port";
    public static final String EXTERNAL_SERVER_ADDR = "external_server_address";
    public static final String EXTERNAL_SERVER_PORT = "external_server_port";
    /**
     * Column named "feature", shared by the class-of-service, shortcut and license tables.
     */
    public static final String FEATURE_ID = "feature";
    public static final String IS_MENU_FEATURE = "is_menu_feature";
    public static final String TIME_ZONE = "time_zone";
    public static final String SHORTCUT_POSITION = "shortcut_position";
    /**
     * Language columns of the string table; getLanguage picks one of these names from the device
     * locale and getStringAtIndex reads that column.
     */
    public static final String ENGLISH = "english";
    public static final String FRENCH = "french";
    public static final String GERMAN = "german";
    public static final String SPANISH = "spanish";
    public static final String PORTUGUESE = "portuguese";
    public static final String ITALIAN = "italian";
    public static final String PRESENCE_STRING = "presence_string";
    public static final String DND_STRING = "dnd_string";
    public static final String BLF_TYPE = "blf_type";
    public static final String CUG_CODE = "cug_code";
    public static final String BLF_POSITION = "blf_position";
    public static final String TRUNK_NAME = "trunk_name";
    public static final String PORT_TYPE = "port_type";
    public static final String PORT_NUMBER = "port_number";
    public static final String TRUNK_TYPE = "trunk_type";
    public static final String TRUNK_ACCESS_CODE = "trunk_access_code";
    public static final String TRUNK_ID = "trunk_id";
    public static final String TAC_ID = "tac_id";
    public static final String TAC_CODE = "tac_code";
    /**
     * Missed calls counted on a call-log summary row since the count was last cleared;
     * getTotalMissedCallCount sums it over all rows.
     */
    public static final String MISSED_CALL_COUNT = "missed_call_count";

    /*int*/
    public static final int MAX_ENTRIES_TO_DELETE = 1000;
    /**
     * Cap shared by presence subscriptions and BLF keys. Both checks test for a count equal to
     * 100, so they refuse new rows once exactly 100 exist.
     */
    private static final int MAX_SUBSCRIPTION = 100;
    /**
     * Rows kept when a table is pruned after an insert has pushed it past MAX_ENTRIES_TO_DELETE:
     * with 1001 rows the newest 900 stay and 101 are removed.
     */
    private static final int ENTRIES_NOT_TO_DELETED_AFTER_INSERTING=900;
    /**
     * Rows kept when pruning before an insert: with 1000 rows the newest 899 stay, so the insert
     * that follows leaves 900.
     */
    private static final int ENTRIES_NOT_TO_DELETED_BEFORE_INSERTING=899;
    /**
     * Numbers at least this long are matched on their last ten characters, so the same number
     * stored with or without a leading prefix still matches.
     */
    private static final int PERFECT_NUMBER_MATCH_LENGTH = 10;

    /* String */
    private static final String TAG = DatabaseManager.class.getSimpleName();

    /**
     * Static so the static getStringAtIndex can reach it. It stays null until open() runs, and any
     * query before that throws NullPointerException.
     */
    private static SQLiteDatabase db;
    /**
     * The one instance; built lazily by getInstance and never replaced.
     */
    private static DatabaseManager mDatabaseManager = null;
    private DatabaseHelper dbHelper;
    /**
     * Called at the end of onDowngrade, so it has to be set through setReSyncConfigListener before
     * open() triggers a downgrade, or that call dereferences null.
     */
    private ReSyncConfig reSyncConfig;
    /**
     * First context given to getInstance. Several methods cast it straight to
     * ApplicationController, so it has to be the application object itself, not an activity.
     */
    private Context mContext;
    /**
     * Empty string returned by the name lookups when nothing matches.
     */
    private String blank = "";

    /**
     * Creates the open helper but no database file yet; that happens in open().
     */
    private DatabaseManager(Context c) {
        mContext = c;
        dbHelper = new DatabaseHelper(mContext);
    }

    /**
     * Builds the instance on first call; later calls ignore their context and return the first
     * instance, which keeps the first context for its whole life.
     */
    public static synchronized DatabaseManager getInstance(Context c) {
        if (mDatabaseManager == null)
            mDatabaseManager = new DatabaseManager(c);
        return mDatabaseManager;
    }

    public void setReSyncConfigListener(ReSyncConfig syncConfigListener){
        reSyncConfig = syncConfigListener;
    }
    public static synchronized String getStringAtIndex(int index) {
        // Reads the translated string with this index from the column for the device language,
        // e.g. locale "fr" reads column "french". When several rows share the index the last row
        // read wins; when none does the result is null, otherwise the value is trimmed.
        String language = getLanguage();
        String value = null;
        String trimmedValue = null;
        Cursor c = db.query(DatabaseManager.LANGUAGE_TABLE, null, DatabaseManager.INDEX_VALUE + " = " + index,
                null, null, null, null, null);
        while (c.moveToNext()) {
            value = c.getString(c.getColumnIndex(language));
        }
        if (value != null)
            trimmedValue = value.trim();
        c.close();
        return trimmedValue;
    }

    private static String getLanguage() {
        String language;
        // Only the language part of the locale is used, so regional locales such as fr_CA still
        // map to the french column, and any unlisted language, English included, falls back to the
        // english column.
        String currLanguage = Locale.getDefault().getLanguage();
        Log.e("DatabaseManager", "Current Language is : " + currLanguage);
        switch (currLanguage) {
            case "de":
                language = GERMAN;
                break;
            case "fr":
                language = FRENCH;
                break;
            case "es":
                language = SPANISH;
                break;
            case "pt":
                language = PORTUGUESE;
                break;
            case "it":
                language = ITALIAN;
                break;
            default:
                language = ENGLISH;
                break;
        }
        return language;
    }

    /**
     * begin database transaction
     */
    public synchronized void beginTransaction() {
        // Begins a transaction only when none is active, so a bulk method called while another
        // transaction is open joins it instead of nesting a second one.
        if (!db.inTransaction()) {
            db.beginTransaction();
        }
    }

    /**
     * set transaction successful
     */
    private synchronized void setTransactionSuccessful() {
        // Marks success only if a transaction is active. The bulk update methods reach this only
        // when no exception was thrown, so a failure leaves it unmarked and endTransaction rolls
        // the whole batch back, restoring the rows deleted at its start.
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
        }
    }

    /**
     * end database transaction
     */
    private synchronized void endTransaction() {
        // Ends the active transaction: it commits if setTransactionSuccessful ran since
        // beginTransaction, otherwise it rolls back.
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    public SQLiteDatabase open() {
        if (db == null)
            db = dbHelper.getWritableDatabase();
        db.execSQL("PRAGMA foreign_keys = ON;");
        return db;
    }

    public synchronized void close() {
        // Any error while closing is logged and swallowed so callers need no handling.
        try {
            dbHelper.close();
        } catch (Throwable throwable) {
            Log.e(TAG, "Error is ::: " + Log.getStackTraceString(throwable));
        }
    }

    /**
     * create table
     *
     * @param db        instance of SQLiteDatabase
     * @param tableName name of the table
     */
    private synchronized void createTable(SQLiteDatabase db, String tableName) {
        // Builds the CREATE statement from the table's column map. The LinkedHashMap keeps
        // declaration order, which onDowngrade later compares against the live column order.
        // Columns _id (integer, primary key) and name (text) give "create table IF NOT EXISTS T
        // (_id integer primary key autoincrement,name text);". Any failure, including a name with
        // no schema entry, is only logged.
        try {
            HashMap<String, TableData> tableDataHashMap = new AllTableDataStructure().getAllTableData();
            StringBuilder stringBuilderQuery = new StringBuilder();
            TableData tableData = tableDataHashMap.get(tableName);
            LinkedHashMap<String, TableColumnData> tableColumnDataLinkedHashMap = tableData.getColumnList();
            ArrayList<String> keyList = new ArrayList<>(tableColumnDataLinkedHashMap.keySet());
            stringBuilderQuery.append("create table IF NOT EXISTS ");
            stringBuilderQuery.append(tableName);
            stringBuilderQuery.append(" (");
            for (int i = 0; i < keyList.size(); i++) {
                stringBuilderQuery.append(keyList.get(i));
                stringBuilderQuery.append(" ");
                stringBuilderQuery.append(tableColumnDataLinkedHashMap.get(keyList.get(i)).getColumnType());
                if (tableColumnDataLinkedHashMap.get(keyList.get(i)).isPrimaryKey()) {
                    stringBuilderQuery.append(" primary key autoincrement");
                }
                // The foreign key clause is appended after the last column, just before the
                // closing parenthesis, because SQLite accepts table constraints only after all
                // column definitions.
                if ((keyList.size() - 1) == i) {
                    if (tableData.isHasForeignKey()) {
                        stringBuilderQuery.append(", FOREIGN KEY(");
                        stringBuilderQuery.append(tableData.getForeignKeyColumn());
                        stringBuilderQuery.append(") REFERENCES ");
                        stringBuilderQuery.append(tableData.getRelationsTable());
                        stringBuilderQuery.append("(");
                        stringBuilderQuery.append(tableData.getPrimaryKeyColumn());
                        stringBuilderQuery.append(") ON DELETE CASCADE");
                    }
                    stringBuilderQuery.append(");");
                } else {
                    stringBuilderQuery.append(",");
                }
            }
            db.execSQL(stringBuilderQuery.toString());
        } catch (Exception e) {
            Log.e(TAG, "createTable: ", e.getCause());
        }
    }

    /**
     * drop table from database
     *
     * @param db        instance of SQLiteDatabase
     * @param tableName name of the table
     */
    private synchronized void dropTable(SQLiteDatabase db, String tableName) {
        // Removes the table and its rows; onDowngrade always calls createTable right after this.
        Log.d(TAG, "dropTable() called with: db = [" + db + "], tableName = [" + tableName + "]");
        String dropTable = "drop table if exists " + tableName;
        db.execSQL(dropTable);
    }

    /**
     * clear complete database
     */
    public void clearDatabase() {
        // Deletes the rows of every table named by AllTableDataStructure but keeps the tables, so
        // no schema step is needed afterwards.
        Log.d(TAG, "clearDatabase() called");
        ArrayList<String> tablesNames = new AllTableDataStructure().getTablesNames();
        for (String tableName : tablesNames) {
            db.delete(tableName, null, null);
        }
    }

    /**
     * to check table is exists or not
     *
     * @param db        instance of SQLiteDatabase
     * @param tableName name of the table
     * @return if table is available return true otherwise false
     */
    private boolean isTableExists(SQLiteDatabase db, String tableName) {
        // Counts rows in sqlite_master carrying that table name. The name is spliced into the SQL
        // text, so only the fixed table names above are meant to be passed.
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Replaces the whole server list in one transaction: the old rows are deleted, then each new
     * one is inserted. Only a thrown exception rolls back; db.insert reports a failed row by
     * returning -1, so that row is skipped and the rest are still committed.
     */
    synchronized void updateServerList(ArrayList<ServerData> serverDataList) {
        beginTransaction();
        try {
            deleteServerList();
            for (ServerData serverData : serverDataList) {
                addServerParameters(serverData);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error in updateServerList() ", e.getCause());
        } finally {
            endTransaction();
        }
    }

    /**
     * Same replace-all transaction as updateServerList, for the strings that getStringAtIndex
     * reads.
     */
    synchronized void updateLanguageStringsList(ArrayList<LanguageStrings> languageStringsList) {
        beginTransaction();
        try {
            deleteLanguageStringList();
            for (LanguageStrings languageStrings : languageStringsList) {
                addLanguageStrings(languageStrings);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error in updateLanguageStringsList() ", e.getCause());
        } finally {
            endTransaction();
        }
    }

    /**
     * Replaces the auto redial entries with the given list in one transaction.
     */
    synchronized void updateAutoRedialList(ArrayList<ContactData> contactDataList) {
        beginTransaction();
        try {
            deleteAutoRedialList();
            for (ContactData contactData : contactDataList) {
                addAutoRedial(contactData);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error in updateAutoRedialList() ", e.getCause());
        } finally {
            endTransaction();
        }
    }

    /**
     * Replaces the account codes with the given list in one transaction.
     */
    synchronized void updateAccountCodeList(ArrayList<ContactData> contactDataList) {
        beginTransaction();
        try {
            deleteAccountCodeList();
            for (ContactData contactData : contactDataList) {
                addAccountCode(contactData);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error in updateAccountCodeList() ", e.getCause());
        } finally {
            endTransaction();
        }
    }

    /**
     * Replaces the page zones with the given list in one transaction.
     */
    synchronized void updatePageZoneNameList(ArrayList<ContactData> contactDataList) {
        beginTransaction();
        try {
            deletePageZoneList();
            for (ContactData contactData : contactDataList) {
                addPageZone(contactData);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error in updatePageZoneNameList() ", e.getCause());
        } finally {
            endTransaction();
        }
    }

    /**
     * Replaces the trunk name list in one transaction; updateBLFList and
     * getTrunkNameForPortTypeAndPortNumber read names from it.
     */
    synchronized void updateTrunkNameList(ArrayList<TrunkData> trunkDataList) {
        beginTransaction();
        try {
            deleteTrunkNameList();
            for (TrunkData trunkData : trunkDataList) {
                addTrunkName(trunkData);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error in updateTrunkNameList() ", e.getCause());
        } finally {
            endTransaction();
        }
    }

    /**
     * Replaces the licensed feature ids in one transaction; isFeatureIdAvailableInLicense checks
     * against them.
     */
    synchronized void updateLicenseFeatureList(ArrayList<Integer> featureIdList) {
        beginTransaction();
        try {
            deleteLicenseFeatureList();
            for (Integer featureId : featureIdList) {
                addFeatureIdInLicenseTable(featureId);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error in updateLicenseFeatureList() ", e.getCause());
        } finally {
            endTransaction();
        }
    }

    /**
     * Empties the auto call back table and inserts at most one row, only when the config has a
     * non-empty callback number; a null config just leaves the table empty.
     */
    synchronized void updateAutoCallback(GeneralCnfgData generalCnfgData) {
        beginTransaction();
        try {
            deleteAutoCallBackList();
            if (generalCnfgData != null && !generalCnfgData.acbNumber.equals("")) {
                addAutoCallback(generalCnfgData.acbName, generalCnfgData.acbNumber);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error in updateAutoCallback() ", e.getCause());
        } finally {
            endTransaction();
        }
    }

    /**
     * Replaces the do-not-disturb entries with the given id and text pairs in one transaction.
     */
    synchronized void updateDndList(ArrayList<DataHolder> dndList) {
        beginTransaction();
        try {
            deleteDndList();
            for (DataHolder dataHolder : dndList) {
                addDnd(dataHolder.getId(), dataHolder.getValue());
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error in updateDndList() ", e.getCause());
        } finally {
            endTransaction();
        }
    }

    /**
     * Replaces the presence labels with the given id and text pairs; getPresenceString reads them
     * by that id.
     */
    synchronized void updatePresenceList(ArrayList<DataHolder> presenceList) {
        beginTransaction();
        try {
            deletePresenceList();
            for (DataHolder dataHolder : presenceList) {
                addPresence(dataHolder.getId(), dataHolder.getValue());
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error in updatePresenceList() ", e.getCause());
        } finally {
            endTransaction();
        }
    }

    /**
     * Does the work of updateDndList, updatePresenceList and updateAutoCallback in a single
     * transaction, so all three tables change together or none does.
     */
    synchronized void updateDndPresenceAndAutoCallback(ArrayList<DataHolder> dndList, ArrayList<DataHolder> presenceList,
            GeneralCnfgData generalCnfgData) {
        beginTransaction();
        try {
            deleteDndList();
            deletePresenceList();
            deleteAutoCallBackList();
            for (DataHolder dataHolder : dndList) {
                addDnd(dataHolder.getId(), dataHolder.getValue());
            }
            for (DataHolder dataHolder : presenceList) {
                addPresence(dataHolder.getId(), dataHolder.getValue());
            }
            if (generalCnfgData != null && !generalCnfgData.acbNumber.equals("")) {
                addAutoCallback(generalCnfgData.acbName, generalCnfgData.acbNumber);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error in updateDndPresenceAndAutoCallback() ", e.getCause());
        } finally {
            endTransaction();
        }
    }

    /**
     * Replaces trunk access codes and class-of-service features together, and emergency numbers
     * too in one mode, all in one transaction.
     */
    synchronized void updatePhoneConfigFile(ArrayList<DataHolder> trunkAccessCodeList, ArrayList<CosFeature> cosFeatureList,
            ArrayList<ContactData> emergencyNumberList) {
        beginTransaction();
        try {
            deleteTrunkAccessCodeList();
            deleteFeatureList();
            for (DataHolder dataHolder : trunkAccessCodeList) {
                addTrunkAccessCode(dataHolder.getId(), dataHolder.getValue());
            }
            for (CosFeature cosFeature : cosFeatureList) {
                addFeature(cosFeature.getTimeZone(), cosFeature.getFeatureId());
            }
            // The emergency table is created only when isLanvilioModeEnabled() holds, since
            // onCreate skips it otherwise, so it is cleared and refilled only in that mode.
            if (((ApplicationController) mContext).isLanvilioModeEnabled()) {
                deleteEmergencyNumbers();
                for (ContactData contactData : emergencyNumberList) {
                    addEmergencyNumber(contactData);
                }
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error in updateTrunkAccessListFeatureListAndEmergencyNumberList() ", e.getCause());
        } finally {
            endTransaction();
        }
    }

    /**
     * Appends contacts without deleting any first, all inside one transaction so the inserts
     * commit together.
     */
    synchronized void addContactList(ArrayList<ContactData> contactDataList) {
        beginTransaction();
        try {
            for (ContactData contactData : contactDataList) {
                addContact(contactData);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error in addContactList() ", e.getCause());
        } finally {
            endTransaction();
        }
    }

    /**
     * Replaces only the contacts of number type "0"; rows of other types, such as device contacts
     * stored as type "5", stay as they are.
     */
    synchronized void updateStationContacts(ArrayList<ContactData> contactDataList) {
        beginTransaction();
        try {
            deleteSpecificTypeContact("0");
            for (ContactData contactData : contactDataList) {
                addContact(contactData);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error in updateStationContacts() ", e.getCause());
        } finally {
            endTransaction();
        }
    }

    /**
     * add feature of Class Of Service, and insert into database
     *
     * @param timeZone time zone of the feature
     * @param id       feature id
     */
    private synchronized void addFeature(int timeZone, int id) {
        // Records a feature allowed in a time zone and sets is_menu_feature to 1 for the feature
        // ids listed below, 0 for any other, so isMenuFeatureAvailableInCoS can ask whether any of
        // them is allowed.
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(TIME_ZONE, timeZone);
            values.put(FEATURE_ID, id);
            int isMenuFeature = 0;
            switch (id) {
                case AppConstants.FEATURE_CALL_PICKUP:
                case AppConstants.FEATURE_CALL_FORWARD:
                case AppConstants.FEATURE_ROOM_MONITORING:
                case AppConstants.FEATURE_LIVE_CALL_SUPERVISION:
                case AppConstants.FEATURE_PAGING:
                case AppConstants.FEATURE_INTERCOM:
                case AppConstants.FEATURE_DO_NOT_DISTURB:
                case AppConstants.FEATURE_DIAL_IN_CONFERENCE:
                    isMenuFeature = 1;
                    break;
            }
            values.put(IS_MENU_FEATURE, isMenuFeature);
            try {
                db.insert(COS_TABLE, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * get feature is available or not in COS
     *
     * @param timeZone time zone for cursor is to be replace
     * @param id       feature id
     * @return boolean value of availability status
     */
    public synchronized boolean isFeatureAvailableInCoS(int timeZone, int id) {
        // True when at least one class-of-service row pairs this time zone with this feature id.
        Cursor c = db.query(COS_TABLE, null, TIME_ZONE + " = ? AND " + FEATURE_ID + " = ?",
                new String[]{String.valueOf(timeZone), String.valueOf(id)}, null, null, null);
        if (c.getCount() > 0) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * True when any feature flagged as a menu feature by addFeature is allowed in this time zone.
     */
    public synchronized boolean isMenuFeatureAvailableInCoS(int timeZone) {
        Cursor c = db.query(COS_TABLE, null, TIME_ZONE + " = ? AND " + IS_MENU_FEATURE + " = ?",
                new String[]{String.valueOf(timeZone), String.valueOf(1)}, null, null, null);
        if (c.getCount() > 0) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * delete Class Of Service List from Database
     */
    private synchronized void deleteFeatureList() {
        // Deletes every class-of-service row; updatePhoneConfigFile calls this before inserting
        // the new set.
        db.delete(COS_TABLE, null, null);
    }

    /**
     * update Shortcut List, and insert into database
     *
     * @param featureId id of feature
     * @param position  index
     */
    public synchronized void addFeatureShortcut(int featureId, int position) {
        // Appends a shortcut row; nothing here rejects a second row with the same position or
        // feature.
        ContentValues values = new ContentValues();
        values.put(FEATURE_ID, featureId);
        values.put(SHORTCUT_POSITION, position);

        try {
            db.insert(SHORTCUT_TABLE, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get Shortcut from Database
     *
     * @return cursor of database
     */
    public synchronized Cursor getShortcut() {
        // Sorted by stored position so the list follows changeShortcutPosition at once; the caller
        // must close the cursor.
        return db.query(SHORTCUT_TABLE, null, null, null, null, null, SHORTCUT_POSITION + " ASC ");
    }

    /**
     * change Shortcut position, and insert into database
     *
     * @param id          index
     * @param featureId   id of feature
     * @param newPosition index of position
     */
    public synchronized void changeShortcutPosition(long id, int featureId, int newPosition) {
        // Rewrites feature and position of the row with this _id only; any other row already at
        // newPosition keeps it, so the caller has to move that row as well.
        ContentValues values = new ContentValues();
        values.put(FEATURE_ID, featureId);
        values.put(SHORTCUT_POSITION, newPosition);
        try {
            db.update(SHORTCUT_TABLE, values, ID + " = " + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * delete Shortcut
     *
     * @param id index of row
     */
    public synchronized void deleteShortcut(long id) {
        // Deletes the shortcut row with this _id.
        db.delete(SHORTCUT_TABLE, ID + " = " + id, null);
    }

    /**
     * add Language Strings, and insert into database
     */
    private synchronized void addLanguageStrings(LanguageStrings languageStrings) {
        // Inserts one string row holding every language's text for one index; skipped when the
        // database is closed.
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(INDEX_VALUE, languageStrings.index);
            values.put(ENGLISH, languageStrings.englishStr);
            values.put(FRENCH, languageStrings.frenchStr);
            values.put(GERMAN, languageStrings.germanStr);
            values.put(SPANISH, languageStrings.spanishStr);
            values.put(PORTUGUESE, languageStrings.portugueseStr);
            values.put(ITALIAN, languageStrings.italianStr);
            try {
                db.insert(LANGUAGE_TABLE, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * delete Language Strings List from database
     */
    private synchronized void deleteLanguageStringList() {
        // Deletes all language strings; only called inside updateLanguageStringsList's
        // transaction.
        if (db.isOpen()) {
            db.delete(LANGUAGE_TABLE, null, null);
        }
    }

    /**
     * add NEw Contact into contact List
     *
     * @param contactData Object of Contact Data
     */
    public synchronized void addContact(ContactData contactData) {
        // Inserts one contact. index_value is kept only for type "1" and port_type only for type
        // "0"; every other case stores 0 in both, which the lookups by index and by port type rely
        // on. numberType must not be null, because it is compared with equals.
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(NAME, contactData.name);
            values.put(NUMBER, contactData.number);
            values.put(NUMBER_TYPE, contactData.numberType);
            values.put(CONTACT_PART, contactData.part);
            values.put(PORT_TYPE, 0);
            values.put(INDEX_VALUE, 0);


            if (contactData.numberType.equals("1")) {
                values.put(INDEX_VALUE, contactData.indexNumber);
            } else if (contactData.numberType.equals("0")) {
                values.put(PORT_TYPE, contactData.portType);
            }
            try {
                db.insert(CONTACT_TABLE, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the device's contacts that have a name and a phone number into the contact table as
     * type "5", part 5. Rows come from phone data, one per number, so a contact with two numbers
     * yields two rows. The contact id, not the number, is stored in the number column;
     * getContactList later turns it back into a number.
     */
    void addNativeContacts() {
        ArrayList<ContactData> contacts = new ArrayList<>();
        Cursor phones = null;
        try {
            ContentResolver cr = mContext.getContentResolver();
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME};
            String mSelectionClause = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " IS NOT NULL AND ("
                    + ContactsContract.Contacts.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL )";

            phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, mSelectionClause, null, null);

            if (phones != null && phones.getCount() > 0) {
                // Reading stops early once ApplicationController.isExiting is set, and the
                // contacts collected so far are still inserted below.
                while (phones.moveToNext() && !ApplicationController.isExiting) {
                    ContactData contactData = new ContactData();

                    String contactId = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    contactData.number = contactId;
                    contactData.name = name;
                    contactData.numberType = "5";
                    contactData.part = 5;

                    contacts.add(contactData);
                }
                // Inserts the whole batch in one transaction rather than one write per contact.
                addContacts(contacts);
            }
        } catch (Exception e) {
            Log.e(TAG, "addNativeContacts: ", e.getCause());
        } finally {
            if (phones != null) {
                phones.close();
            }
        }

    }

    /**
     * add NEw Contact into contact List
     *
     * @param contactData Object of Contact Data
     */
    private synchronized void addContacts(ArrayList<ContactData> contactData) {
        // Inserts the given contacts in one transaction; used by addNativeContacts.
        beginTransaction();
        try {
            for (ContactData data : contactData) {
                addContact(data);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error in addContacts() ", e.getCause());
        } finally {
            endTransaction();
        }
    }

    /**
     * delete Contact from contact List
     *
     * @param index index of selected contact
     */
    public synchronized void deleteContact(int index) {
        // Deletes by index_value, not _id, so every contact row holding that index goes, together
        // with the type "1" favourite at that index; blank is passed because that favourite branch
        // ignores the number.
        db.delete(CONTACT_TABLE, INDEX_VALUE + " = " + index, null);
        deleteFavoriteContact(blank, index, "1");
    }

    /*
    * delete contact from data based on their numberType
    * */
    public void deleteSpecificTypeContact(String numberType) {
        // Deletes all contacts of one number type; not synchronized itself, so it relies on its
        // callers, such as updateStationContacts, for locking.
        if (db.isOpen())
            db.delete(CONTACT_TABLE, NUMBER_TYPE + "=?", new String[]{numberType});
    }

    /**
     * Deletes contacts whose index_value lies in the inclusive range fromIndex to toIndex,
     * whatever their number type.
     */
    synchronized void deleteContactsOfRange(int fromIndex, int toIndex) {
        if (db.isOpen())
            db.delete(CONTACT_TABLE, INDEX_VALUE + " between " + "'" + fromIndex + "'" + " and " + "'" + toIndex + "'", null);
    }

    /**
     * get Contact List from database
     *
     * @return cursor of database
     */
    public synchronized Cursor getContacts(String part) {
        // Returns contacts whose part equals the given text, sorted by name without regard to
        // case; the caller must close the cursor.
        return db.query(CONTACT_TABLE, null, CONTACT_PART + " in ('" + part + "')", null, null, null, "UPPER(" + NAME + ") ASC");
    }

    /**
     * get Contact Position from database
     *
     * @return Integer position of the contacts
     */
    public synchronized int getContactPosition(long contactId) {
        // Finds the row position of the contact with this _id in the list getContacts gives for
        // ContactsActivity.queryString, e.g. for a list view to scroll to it. It returns 0 when
        // that query string is empty, the id is -1, the list is empty or the id is absent, so not
        // found and first row look the same.
        if (!TextUtils.isEmpty(ContactsActivity.queryString)) {
            if (contactId != -1) {
                Cursor c = getContacts(ContactsActivity.queryString);
                int pos = 0;
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    long tempContactId = c.getLong(c.getColumnIndex(ID));
                    while (tempContactId != contactId) {
                        c.moveToNext();
                        if (c.isAfterLast()) {
                            break; //move to start position
                        }
                        tempContactId = c.getLong(c.getColumnIndex(ID));
                    }
                    if (!c.isAfterLast()) {
                        pos = c.getPosition();
                    } //end if
                }
                c.close();
                return pos;
            }
        }
        return 0;
    }

    /**
     * Builds the WHERE fragment the number lookups share. Numbers of ten or more characters match
     * any stored number ending in their last ten: "919876543210" gives "number like '%9876543210'
     * ". Shorter numbers must match exactly: "1234" gives "number ='1234' ". The trailing space
     * lets callers append "AND ..." directly; an empty number yields an empty string.
     */
    private String getQueryStringForNumberMatch(String number) {
        String selection;
        if (!TextUtils.isEmpty(number)) {
            // quotes are doubled so the number stays inside the SQL string literal
            String escapedNumber = number.replace("'", "''");
            if (number.length() >= PERFECT_NUMBER_MATCH_LENGTH) {
                String requiredNumber;
                if (number.length() > PERFECT_NUMBER_MATCH_LENGTH) {
                    // The suffix is cut from the raw number and escaped on its own, so the cut can
                    // never split a quote that was already doubled.
                    requiredNumber = number.substring(number.length() - PERFECT_NUMBER_MATCH_LENGTH).replace("'", "''");
                } else {
                    requiredNumber = escapedNumber;
                }
                selection = NUMBER + " like '%" + requiredNumber + "' ";
            } else {
                selection = NUMBER + " ='" + escapedNumber + "' ";
            }
        } else {
            selection = "";
        }
        return selection;
    }

    /**
     * Decides the number type stored with a new conversation: "0" when a type "0" contact matches;
     * otherwise, for non-IM messages, "1" when a type "1" contact matches, then "5" when the
     * device's contacts know the number; else "10". An empty number gives "10" at once, and IM
     * messages only check type "0".
     */
    private String getContactType(String number, int messageType) {
        Log.e(TAG, " number = " + number);
        if (TextUtils.isEmpty(number)) {
            return "10";
        }

        String selection = getQueryStringForNumberMatch(number);
        Cursor c;
        if (messageType == AppConstants.MSG_TYPE_IM) {
            c = db.query(CONTACT_TABLE, null, selection + "AND " + NUMBER_TYPE + " = ? ", new String[]{"0"}, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                c.close();
                return "0";
            }
            c.close();
        } else {
            c = db.query(CONTACT_TABLE, null, selection + "AND " + NUMBER_TYPE + " = ? ", new String[]{"0"}, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                c.close();
                return "0";
            }
            c.close();
            Cursor globalContacts = db.query(CONTACT_TABLE, null, selection + "AND " + NUMBER_TYPE + " = ? ", new String[]{"1"}, null, null, null);
            if (globalContacts != null) {
                globalContacts.moveToFirst();
                if (globalContacts.getCount() > 0) {
                    globalContacts.close();
                    return "1";
                } else {
                    globalContacts.close();
                    // The device lookup gives null when native contacts are disabled or
                    // READ_CONTACTS is missing, so the result falls through to "10".
                    c = getNativeContactFilterCursorForNumber(mContext, number);
                    if (c != null) {
                        c.moveToNext();
                        if (c.getCount() > 0) {
                            c.close();
                            return "5";
                        }
                        c.close();
                    }
                }
            }
        }
        return "10";
    }

    /**
     * Searches names in the given part for the typed text at the start of a name or right after a
     * space, '(', '<', '-', '.' or '_'. LIKE escaping uses '@': "@" is doubled first, otherwise
     * the '@' added before '_' and '%' would itself be doubled, so "a_b%" becomes "a@_b@%". Quotes
     * are doubled last for the SQL literal.
     */
    public synchronized Cursor getSortContacts(String part, String queryString) {
        queryString = queryString.replace("@", "@@");
        queryString = queryString.replace("_", "@_");
        queryString = queryString.replace("%", "@%");
        queryString = queryString.replace("'", "''");

        // The final OR group sits outside the part filter, so any contact of part 1 to 4 whose
        // number contains the text is returned as well, whatever part was asked for.
        return db.query(CONTACT_TABLE, null, CONTACT_PART + " in ('" + part + "') AND (" + NAME + " like '" + queryString + "%' ESCAPE '@'"
                        + " OR " + NAME + " like '% " + queryString + "%' ESCAPE '@'"
                        + " OR " + NAME + " like '%(" + queryString + "%' ESCAPE '@'"
                        + " OR " + NAME + " like '%<" + queryString + "%' ESCAPE '@'"
                        + " OR " + NAME + " like '%-" + queryString + "%' ESCAPE '@'"
                        + " OR " + NAME + " like '%." + queryString + "%' ESCAPE '@' "
                        + " OR " + NAME + " like '%@_" + queryString + "%' ESCAPE '@') OR ( "
                        + CONTACT_PART + " in ('1','2','3','4') AND " + " ( " + NUMBER + " like " + " '%" + queryString + "%'))", null, null, null,
                "UPPER(" + NAME + ") ASC");
    }

    /**
     * Turns the search cursor into ContactData objects, filling the extra field each type needs:
     * the CUG code for type "3", the index for type "1", and for type "5" the real phone number
     * read from the device by the contact id kept in the number column.
     */
    public ArrayList<ContactData> getContactList(String part, String queryString) {
        ArrayList<ContactData> contactDataArrayList = new ArrayList<>();
        Cursor c = getSortContacts(part, queryString);
        while (c.moveToNext()) {
            ContactData contactData = new ContactData();
            String name = c.getString(c.getColumnIndex(NAME));
            Log.d(TAG, "getContactList: " + name);
            contactData.name = name;
            contactData.number = c.getString(c.getColumnIndex(NUMBER));
            contactData.numberType = c.getString(c.getColumnIndex(NUMBER_TYPE));
            contactData.portType = c.getInt(c.getColumnIndex(PORT_TYPE));

            if (contactData.numberType.equals("5")) {
                Long mobileId = c.getLong(c.getColumnIndex(NUMBER));
                Cursor mobileCursor = mDatabaseManager.getNativeContactCursorForContactId(mContext, String.valueOf(mobileId));
                if (mobileCursor != null) {
                    // Keeps only digits, '+', '*' and '#', so "+1 (234) 567-89" becomes
                    // "+123456789". A cursor with no rows gives an empty number; a null cursor,
                    // when native contacts are off or not permitted, leaves the stored contact id
                    // as the number.
                    String number = mobileCursor.moveToFirst() ? mobileCursor.getString(mobileCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^0-9+*#]", "") : "";
                    contactData.number = number;
                    mobileCursor.close();
                }
            } else if (contactData.numberType.equals("3")) {
                contactData.cugCode = c.getString(c.getColumnIndex(CUG_CODE));
            } else if (contactData.numberType.equals("1")) {
                contactData.indexNumber = c.getInt(c.getColumnIndex(INDEX_VALUE));
            }

            contactDataArrayList.add(contactData);
        }
        c.close();
        return contactDataArrayList;
    }

    /**
     * An empty number is never found; otherwise the shared suffix-or-exact match is applied within
     * the given part.
     */
    public synchronized boolean isContactAvailableInContacts(String part, String number) {
        if (TextUtils.isEmpty(number)) return false;

        String selection = getQueryStringForNumberMatch(number);
        Cursor c = db.query(CONTACT_TABLE, null, CONTACT_PART + " in ('" + part + "') AND "
                + selection,
                null, null, null, "UPPER(" + NAME + ") ASC");
        if (c.getCount() > 0) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * Returns the name of the first match in name order within the part, or "" when the number is
     * empty or unmatched.
     */
    public synchronized String getContactNameFromContacts(String part, String number) {
        if (!TextUtils.isEmpty(number)) {
            String selection = getQueryStringForNumberMatch(number);
            String name = null;
            Cursor c = db.query(CONTACT_TABLE, null, CONTACT_PART + " in ('" + part + "') AND " + selection, null, null, null, "UPPER(" + NAME + ") ASC");
            if (c.getCount() > 0) {
                c.moveToNext();
                name = c.getString(c.getColumnIndex(NAME));
                Log.d(TAG, "Count is greater then zero and name : " + name);
                c.close();
                return name;
            }
            c.close();
        }
        return "";
    }

    /**
     * A numberType of "10" matches contacts of any type, the same value getContactType uses when
     * no type is known; any other value limits the match to that type. Returns blank when the
     * number is empty or nothing matches.
     */
    public synchronized String getContactName(String number, String numberType) {
        if (!TextUtils.isEmpty(number)) {
            String selection = getQueryStringForNumberMatch(number);
            String name;
            if (numberType.equals("10")) {
                Cursor c = db.query(CONTACT_TABLE, null, selection, null, null, null, null);
                if (c.getCount() > 0) {
                    c.moveToNext();
                    name = c.getString(c.getColumnIndex(NAME));
                    c.close();
                    return name;
                }
                c.close();
            } else {

                Cursor c = db.query(CONTACT_TABLE, null, selection + "AND " + NUMBER_TYPE + " = ? ", new String[]{numberType}, null, null, null);
                if (c.getCount() > 0) {
                    c.moveToNext();
                    name = c.getString(c.getColumnIndex(NAME));
                    c.close();
                    return name;
                }
                c.close();
            }
        }
        return blank;
    }

    /**
     * Tries an exact match among type "0" contacts first. For SMS and IM messages it then tries
     * the suffix-or-exact match among type "1" contacts, and finally the device's contacts by
     * phone lookup. Returns blank when every step fails.
     */
    public synchronized String getContactNameForMsg(String number, int messageType) {
        if (TextUtils.isEmpty(number)) return blank;

        Cursor c = db.query(CONTACT_TABLE, null, NUMBER + " = ? AND " + NUMBER_TYPE + " = ? ",
                new String[]{number, "0"}, null, null, null);
        if (c.getCount() > 0) {
            c.moveToNext();
            String name = c.getString(c.getColumnIndex(NAME));
            c.close();
            return name;
        } else if (!TextUtils.isEmpty(number) && (messageType == AppConstants.MSG_TYPE_SMS || messageType == AppConstants.MSG_TYPE_IM)) {
            String selection = getQueryStringForNumberMatch(number);
            c.close();
            c = db.query(CONTACT_TABLE, null, selection + "AND " + NUMBER_TYPE + " = ? ",
                    new String[]{"1"}, null, null, null);
            if (c.getCount() > 0) {
                c.moveToNext();
                String name = c.getString(c.getColumnIndex(NAME));
                c.close();
                return name;
            } else {
                c.close();
                c = getNativeContactFilterCursorForNumber(mContext, number);
                if (c != null && c.getCount() > 0) {
                    c.moveToNext();
                    String name = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    c.close();
                    return name;
                }
            }
        }
        // Closes whatever cursor the last lookup left open; c is null when the device lookup
        // returned no cursor.
        if (c != null) {
            c.close();
        }

        return blank;
    }


    /**
     * Port type of a type "0" contact with exactly this number; an empty or unmatched number gives
     * the protocol's value for no trunk.
     */
    public synchronized int getPortType(String number) {
        if (!TextUtils.isEmpty(number)) {

            Cursor c = db.query(CONTACT_TABLE, null, NUMBER + " = ? AND " + NUMBER_TYPE + " = ? ",
                    new String[]{number, "0"}, null, null, null);
            if (c.getCount() != 0) {
                c.moveToFirst();
                int type = c.getInt(c.getColumnIndex(PORT_TYPE));
                c.close();
                return type;
            }
            c.close();
        }
        return ClientServerProtocol.getValueOfTrunkNone();
    }

    /**
     * edit Contact List
     *
     * @param id          index of contact
     * @param contactData Object of ContactData
     */
    public synchronized void editContact(long id, ContactData contactData) {
        // Updates the contact row with this _id; part and port_type keep their old values. For
        // type "1" the favourite with the same index is rewritten too, so favourites show the new
        // name and number.
        ContentValues values = new ContentValues();
        values.put(NAME, contactData.name);
        values.put(NUMBER, contactData.number);
        values.put(NUMBER_TYPE, contactData.numberType);
        if (contactData.numberType.equals("1")) {
            values.put(INDEX_VALUE, contactData.indexNumber);
        } else {
            values.put(INDEX_VALUE, 0);
        }
        try {
            db.update(CONTACT_TABLE, values, ID + " = " + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The row id is written back onto the caller's object.
        contactData.contactId = id;
        if (contactData.numberType.equals("1")) {
            editFavoriteContact(contactData);
        }
    }

    /**
     * get contact details from contact number and number type
     *
     * @param type   ClientServerProtocol.CONTACT_TYPE_DEFAULT/CONTACT_INDEXED_NUMBER/CONTACT_TEXT_NUMBER
     *               /CONTACT_CUG/CONTACT_TRUNK_INFO/CONTACT_MISC
     * @param number of the contact
     * @return ContactData object of contact number and number type
     */

    public synchronized ContactData getContactDataFromNumber(String number, String type) {
        // Returns the first contact of the given type that matches the number by the
        // suffix-or-exact rule, as a new object, or null when the number is empty or nothing
        // matches.
        if (TextUtils.isEmpty(number)) return null;

        String selection = getQueryStringForNumberMatch(number);
        Cursor c = db.query(CONTACT_TABLE, null, selection + "AND " + NUMBER_TYPE + " = ?", new String[]{type}, null, null, null);
        if (c.getCount() != 0) {
            ContactData contact = new ContactData();
            c.moveToFirst();
            contact.id = c.getLong(c.getColumnIndex(ID));
            contact.name = c.getString(c.getColumnIndex(NAME));
            contact.number = c.getString(c.getColumnIndex(NUMBER));
            contact.indexNumber = c.getInt(c.getColumnIndex(INDEX_VALUE));
            contact.numberType = c.getString(c.getColumnIndex(NUMBER_TYPE));
            contact.part = c.getInt(c.getColumnIndex(CONTACT_PART));
            contact.portType = c.getInt(c.getColumnIndex(PORT_TYPE));
            c.close();
            return contact;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * get contact details from contact number and number type
     *
     * @param number of the contact
     * @return ContactData object of contact number and number type
     */

    public synchronized ContactData getContactDataFromNumber(String number) {
        // Same lookup over every number type; the first matching row in table order wins.
        if (TextUtils.isEmpty(number)) return null;

        String selection = getQueryStringForNumberMatch(number);
        Cursor c = db.query(CONTACT_TABLE, null, selection, null, null, null, null);
        if (c.getCount() != 0) {
            ContactData contact = new ContactData();
            c.moveToFirst();
            contact.id = c.getLong(c.getColumnIndex(ID));
            contact.name = c.getString(c.getColumnIndex(NAME));
            contact.number = c.getString(c.getColumnIndex(NUMBER));
            contact.indexNumber = c.getInt(c.getColumnIndex(INDEX_VALUE));
            contact.numberType = c.getString(c.getColumnIndex(NUMBER_TYPE));
            contact.part = c.getInt(c.getColumnIndex(CONTACT_PART));
            contact.portType = c.getInt(c.getColumnIndex(PORT_TYPE));
            c.close();
            return contact;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * add Contact in Favorites Contacts List
     *
     * @param contactData Object of ContactData
     */
    public synchronized long addContactInFavorites(ContactData contactData) {
        // Returns 0 when isFavoriteContact already finds the contact, otherwise the row id from
        // db.insert, which is -1 on failure. Duplicates are judged per type: type "0" by number
        // match, type "1" by index, anything else by exact number among type "5" rows.
        ContentValues values = new ContentValues();
        values.put(NAME, contactData.name);
        values.put(NUMBER, contactData.number);
        values.put(NUMBER_TYPE, contactData.numberType);
        Log.d(TAG, "contact id  = " + contactData.contactId);
        if(contactData.numberType.equals("1")) {
            values.put(INDEX_VALUE, contactData.indexNumber);
        } else {
            values.put(INDEX_VALUE, 0);
        }

        if (isFavoriteContact(contactData.number, contactData.indexNumber, contactData.numberType)) {
            return 0;
        } else {
            return db.insert(FAVORITES_CONTACTS_TABLE, null, values);
        }
    }

    /**
     * Brings favourites of one type in line with the contact table after contacts change. A
     * favourite whose contact still exists takes that contact's current name, and its number too
     * for types "0" and "1"; a favourite whose contact is gone is deleted. Any other type changes
     * nothing.
     */
    public void updateFavoriteContacts(String numberType) {
        if (db.isOpen()) {
            Cursor contactCursor, favContactCursor;
            String selection;
            long id;
            String contactNumber;
            int contactPosition;
            favContactCursor = db.query(FAVORITES_CONTACTS_TABLE, null, NUMBER_TYPE + " = ?", new String[]{numberType}, null, null, null);
            switch (numberType) {
                case "0":
                    while (favContactCursor.moveToNext()) {
                        id = favContactCursor.getLong(favContactCursor.getColumnIndex(ID));
                        contactNumber = favContactCursor.getString(favContactCursor.getColumnIndex(NUMBER));
                        // Favourites without a number are skipped and kept, because an empty match
                        // fragment would leave a bare "AND" at the start of the query.
                        if (TextUtils.isEmpty(contactNumber)) {
                            continue;
                        }
                        selection = getQueryStringForNumberMatch(contactNumber);
                        contactCursor = db.query(CONTACT_TABLE, null, selection + "AND " + NUMBER_TYPE + " = ?",
                                new String[]{"0"}, null, null, null);
                        if (contactCursor.getCount() > 0) {
                            contactCursor.moveToNext();
                            String favName = contactCursor.getString(contactCursor.getColumnIndex(NAME));
                            ContentValues values = new ContentValues();
                            values.put(NAME, favName);
                            values.put(NUMBER, contactCursor.getString(contactCursor.getColumnIndex(NUMBER)));
                            try {
                                db.update(FAVORITES_CONTACTS_TABLE, values, ID + " = " + id, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            db.delete(FAVORITES_CONTACTS_TABLE, ID + " = " + id, null);
                        }
                        contactCursor.close();
                    }
                    break;
                case "1":
                    while (favContactCursor.moveToNext()) {
                        id = favContactCursor.getLong(favContactCursor.getColumnIndex(ID));
                        contactNumber = favContactCursor.getString(favContactCursor.getColumnIndex(NUMBER));
                        contactPosition = favContactCursor.getInt(favContactCursor.getColumnIndex(INDEX_VALUE));
                        if (!TextUtils.isEmpty(contactNumber)) {
                            selection = getQueryStringForNumberMatch(contactNumber);
                            // Type "1" favourites must match both number and stored index, so an
                            // entry that moved to a different index counts as gone and is deleted.
                            contactCursor = db.query(CONTACT_TABLE, null, selection + "AND " + INDEX_VALUE + " = ?",
                                    new String[]{"" + contactPosition}, null, null, null);
                            if (contactCursor.getCount() > 0) {
                                contactCursor.moveToNext();
                                String favName = contactCursor.getString(contactCursor.getColumnIndex(NAME));
                                ContentValues values = new ContentValues();
                                values.put(NAME, favName);
                                values.put(NUMBER, contactCursor.getString(contactCursor.getColumnIndex(NUMBER)));
                                try {
                                    db.update(FAVORITES_CONTACTS_TABLE, values, ID + " = " + id, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                db.delete(FAVORITES_CONTACTS_TABLE, ID + " = " + id, null);
                            }
                            contactCursor.close();
                        }
                    }
                    break;
                case "5":
                    while (favContactCursor.moveToNext()) {
                        id = favContactCursor.getLong(favContactCursor.getColumnIndex(ID));
                        contactNumber = favContactCursor.getString(favContactCursor.getColumnIndex(NUMBER));
                        contactPosition = favContactCursor.getInt(favContactCursor.getColumnIndex(INDEX_VALUE));
                        // Type "5" rows keep the device contact id in number, so the match is
                        // exact and only the name is refreshed.
                        contactCursor = db.query(CONTACT_TABLE, null, NUMBER + " = ? AND " + INDEX_VALUE + " = ?",
                                new String[]{contactNumber, "" + contactPosition}, null, null, null);
                        if (contactCursor.getCount() > 0) {
                            contactCursor.moveToNext();
                            String favName = contactCursor.getString(contactCursor.getColumnIndex(NAME));
                            ContentValues values = new ContentValues();
                            values.put(NAME, favName);
                            try {
                                db.update(FAVORITES_CONTACTS_TABLE, values, ID + " = " + id, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            db.delete(FAVORITES_CONTACTS_TABLE, ID + " = " + id, null);
                        }
                        contactCursor.close();
                    }
                    break;
            }
            favContactCursor.close();
        }
    }

    /**
     * Rewrites every type "1" favourite that has the edited contact's index with its new name and
     * number.
     */
    private synchronized void editFavoriteContact(ContactData contactData) {
        Cursor c = db.query(FAVORITES_CONTACTS_TABLE, null, INDEX_VALUE + " = ? AND " + NUMBER_TYPE + " = ?",
                new String[]{"" + contactData.indexNumber, "1"}, null, null, null);
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex(ID));
                ContentValues values = new ContentValues();
                values.put(NAME, contactData.name);
                values.put(NUMBER, contactData.number);
                values.put(NUMBER_TYPE, contactData.numberType);
                if(contactData.numberType.equals("1")) {
                    values.put(INDEX_VALUE, contactData.indexNumber);
                } else {
                    values.put(INDEX_VALUE, 0);
                }
                try {
                    db.update(FAVORITES_CONTACTS_TABLE, values, ID + " = " + id, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        c.close();
    }

    /**
     * get Favorite Contacts List from database
     *
     * @return cursor of database
     */
    public synchronized Cursor getFavoritesContacts() {
        // All favourites sorted by name without regard to case; the caller must close the cursor.
        return db.query(FAVORITES_CONTACTS_TABLE, null, null, null, null, null, "UPPER(" + NAME + ") ASC");
    }

    /**
     * delete Favorite Contact from Favorite Contacts List
     */
    public synchronized void deleteFavoriteContact(String number, long index, String numberType) {
        // Uses the same per-type key as isFavoriteContact: number match for "0", index for "1",
        // and exact number among type "5" rows for anything else.
        if (db.isOpen()) {
            String selection = getQueryStringForNumberMatch(number);
            if ("0".equals(numberType)) {
                db.delete(FAVORITES_CONTACTS_TABLE, selection + "AND " + NUMBER_TYPE + " = ?", new String[]{"0"});
            } else if ("1".equals(numberType)) {
                db.delete(FAVORITES_CONTACTS_TABLE, INDEX_VALUE + " = ? AND " + NUMBER_TYPE + " = ?", new String[]{"" + index, "1"});
            } else {
                db.delete(FAVORITES_CONTACTS_TABLE, NUMBER + " = ? AND " + NUMBER_TYPE + " = ?", new String[]{number, "5"});
            }
        }
    }

    /**
     * check number is available or not in Favorite Contacts List
     *
     * @param number   contact number
     * @param index    index value
     * @param numberType number type
     * @return boolean status of available
     */
    public synchronized boolean isFavoriteContact(String number, long index, String numberType) {
        // True when a favourite exists under the per-type key used by addContactInFavorites and
        // deleteFavoriteContact.
        String selection = getQueryStringForNumberMatch(number);
        Cursor c;
        if ("0".equals(numberType)) {
            c = db.query(FAVORITES_CONTACTS_TABLE, null, selection + "AND " + NUMBER_TYPE + " = ?", new String[]{"0"}, null, null, null);
        } else if ("1".equals(numberType)) {
            c = db.query(FAVORITES_CONTACTS_TABLE, null, INDEX_VALUE + " = ? AND " + NUMBER_TYPE + " = ?", new String[]{"" + index, "1"}, null, null, null);
        } else {
            c = db.query(FAVORITES_CONTACTS_TABLE, null, NUMBER + " = ? AND " + NUMBER_TYPE + " = ?", new String[]{number, "5"}, null, null, null);
        }
        if (c.getCount() > 0) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }
    }

    /**
     * Returns the _id of the first favourite matching number and type, and the index as well for
     * type "1"; -1 for an empty number or no match.
     */
    public synchronized long getFavoriteId(String number, String numberType, int index) {
        long favId = -1;
        System.out.println("get favorite id of : Number " + number + " number type " + numberType + " and index value " + index);
        if (TextUtils.isEmpty(number)) return -1;

        String selection = getQueryStringForNumberMatch(number);

        Cursor c;
        if (numberType.equals("1")) {
            c = db.query(FAVORITES_CONTACTS_TABLE, null, selection + "AND " + NUMBER_TYPE + " = ? AND " + INDEX_VALUE + " = ?", new String[]{numberType, String.valueOf(index)}, null, null, null);
        } else {
            c = db.query(FAVORITES_CONTACTS_TABLE, null, selection + "AND " + NUMBER_TYPE + " = ?", new String[]{numberType}, null, null, null);
        }
        if (c.getCount() > 0) {
            c.moveToNext();
            favId = c.getLong(c.getColumnIndex(ID));
        }
        c.close();
        return favId;
    }

    /**
     * get Favorite Contact from database
     *
     * @return cursor of database
     */
    public synchronized Cursor getFavoriteContact(long id) {
        // Cursor over the single favourite with this _id; the caller must close it.
        return db.query(FAVORITES_CONTACTS_TABLE, null, ID + " = " + id, null, null, null, null);
    }

    /**
     * Subscribes a number for presence with the absent status, refusing once MAX_SUBSCRIPTION rows
     * exist; returns false on that refusal or when the insert fails.
     */
    public synchronized boolean enableContactPresence(String number) {
        Log.d(TAG, "contact_number = " + number);
        Cursor c = db.query(PRESENCE_ENABLED_CONTACTS_TABLE, null, null, null, null, null, null);
        if (c.getCount() == MAX_SUBSCRIPTION) {
            c.close();
            return false;
        } else {
            ContentValues values = new ContentValues();
            values.put(NUMBER, number);
            values.put(PRESENCE_STATUS_ICON_ID, AppConstants.PRESENCE_STATUS_ABSENT);
            values.put(PRESENCE_STATUS_MSG, "Absent");
            if (db.insert(PRESENCE_ENABLED_CONTACTS_TABLE, null, values) != -1) {
                Log.d(TAG, "contact added in Buddy list successfully");
                c.close();
                return true;
            }
            c.close();
            return false;
        }
    }

    /**
     * Stores the status reported for a subscribed number. When no row holds exactly that number,
     * the number is handed to ApplicationController.removeFromBuddy, so a status for an
     * unsubscribed number ends that subscription instead of creating a row.
     */
    public synchronized void updatePresenceStatus(String contact_number, int status_id, String status_msg) {
        Log.d(TAG, "updatePresenceStatus() method called:");
        Log.d(TAG, "number = " + contact_number);
        Log.d(TAG, "presence status Id = " + status_id);
        Log.d(TAG, "presenceStatusMsg = " + status_msg);
        if (!TextUtils.isEmpty(contact_number)) {
            if (db.isOpen()) {
                ArrayList<String> removeContact = new ArrayList<>();
                ContentValues values = new ContentValues();
                values.put(PRESENCE_STATUS_ICON_ID, status_id);
                values.put(PRESENCE_STATUS_MSG, status_msg);
                int rowsUpdated = db.update(PRESENCE_ENABLED_CONTACTS_TABLE, values, NUMBER + " = ?", new String[]{contact_number});
                Log.d(TAG, "rows updated = " + rowsUpdated);
                if (rowsUpdated == 0) {
                    removeContact.add(contact_number);
                }

                if (mContext != null && removeContact.size() != 0) {
                    ((ApplicationController) mContext.getApplicationContext()).removeFromBuddy(removeContact);
                }
            }
        }
    }

    /**
     * Removes presence subscriptions whose number no longer belongs to a type "0" contact with
     * exactly that number.
     */
    public synchronized void updatePresenceContacts() {
        Cursor c, contactCursor = null;
        c = db.query(PRESENCE_ENABLED_CONTACTS_TABLE, null, null, null, null, null, null);
        while (c.moveToNext()) {
            contactCursor = db.query(CONTACT_TABLE, null, NUMBER_TYPE + " = ? AND " + NUMBER + " = ?",
                    new String[]{"0", c.getString(c.getColumnIndex(NUMBER))}, null, null, null);
            if (contactCursor.getCount() == 0) {
                db.delete(PRESENCE_ENABLED_CONTACTS_TABLE, NUMBER + " = ?", new String[]{c.getString(c.getColumnIndex(NUMBER))});
            }
            contactCursor.close();
        }
        c.close();
    }

    /**
     * True when the exact number has a presence subscription row.
     */
    public synchronized boolean isPresenceEnabled(String number) {
        Cursor c = db.query(PRESENCE_ENABLED_CONTACTS_TABLE, null, NUMBER + " = ?", new String[]{number}, null, null, null);
        if (c.getCount() > 0) {
            c.close();
            return true;
        }
        c.close();
        return false;
    }

    /**
     * Unsubscribes the exact number and returns how many rows were deleted, 0 when it was not
     * subscribed.
     */
    public synchronized int disablePresence(String number) {
        Log.d(TAG, "contact_number = " + number);
        return db.delete(PRESENCE_ENABLED_CONTACTS_TABLE, NUMBER + " = ?", new String[]{number});
    }

    /**
     * Cursor over all subscriptions; the callers here close it.
     */
    private Cursor getBuddyContacts() {
        return db.query(PRESENCE_ENABLED_CONTACTS_TABLE, null, null, null, null, null, null);
    }

    /**
     * Returns null, not an empty list, when there are no subscriptions, so callers must check for
     * null.
     */
    public synchronized ArrayList<String> getBuddyContactList() {
        Cursor c = getBuddyContacts();
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        ArrayList<String> numberList = new ArrayList<>();
        while (c.moveToNext()) {
            Log.d(TAG, "c.getPosition = " + c.getPosition());
            numberList.add(c.getString(c.getColumnIndex(NUMBER)));
        }
        c.close();
        return numberList;
    }

    /**
     * Marks every subscribed number absent in one update.
     */
    public synchronized void resetAllPresenceStatus() {
        ContentValues values = new ContentValues();
        values.put(PRESENCE_STATUS_ICON_ID, AppConstants.PRESENCE_STATUS_ABSENT);
        values.put(PRESENCE_STATUS_MSG, "Absent");
        db.update(PRESENCE_ENABLED_CONTACTS_TABLE, values, null, null);
    }

    /**
     * Falls back to the absent status when the number has no subscription row.
     */
    public synchronized int getPresenceStatusIconId(String contact_number) {
        Cursor c = db.query(PRESENCE_ENABLED_CONTACTS_TABLE, null, NUMBER + " = ?", new String[]{contact_number}, null, null, null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            int id = c.getInt(c.getColumnIndex(PRESENCE_STATUS_ICON_ID));
            c.close();
            return id;
        }
        c.close();
        return AppConstants.PRESENCE_STATUS_ABSENT;
    }

    /**
     * Returns null when the number has no subscription row.
     */
    public synchronized String getPresenceStatusMessage(String contact_number) {
        Cursor c = db.query(PRESENCE_ENABLED_CONTACTS_TABLE, null, NUMBER + " = ?", new String[]{contact_number}, null, null, null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            String presenceStatusMsg = c.getString(c.getColumnIndex(PRESENCE_STATUS_MSG));
            c.close();
            return presenceStatusMsg;
        }
        c.close();
        return null;
    }

    /**
     * Cursor over the subscription row for the exact number; the caller must close it.
     */
    public synchronized Cursor getPresenceStatusInfo(String contact_number) {
        return db.query(PRESENCE_ENABLED_CONTACTS_TABLE, null, NUMBER + " = ?", new String[]{contact_number}, null, null, null);
    }

    /**
     * Raises the unread count of the conversation for this number by one, e.g. 3 becomes 4. The
     * current value comes from getMsgUnreadCount, which sums every matching row, and the new value
     * is written to each of them.
     */
    public synchronized void updateMessageUnreadCount(String number) {
        if (TextUtils.isEmpty(number)) return;

        int unreadCount = getMsgUnreadCount(number);

        String selection = getQueryStringForNumberMatch(number);

        ContentValues values = new ContentValues();
        values.put(MESSAGE_UNREAD_COUNT, ++unreadCount);
        Log.d(TAG, "updateMessageUnreadCount() method called -> number:" + number + "count updated: " + db.update(MESSAGE_TABLE, values, selection, null));
    }

    /**
     * Sets the unread count of every conversation matching the number to zero.
     */
    public synchronized void removeMessageUnreadCount(String number) {
        if (TextUtils.isEmpty(number)) return;

        String selection = getQueryStringForNumberMatch(number);
        ContentValues values = new ContentValues();
        values.put(MESSAGE_UNREAD_COUNT, 0);
        Log.d(TAG, "removeMessageUnreadCount() method -> rows updated = " + db.update(MESSAGE_TABLE, values, selection, null));
    }

    /**
     * With an empty number, sums the unread counts of all conversations, e.g. rows with 2 and 5
     * give 7; otherwise only conversations matching the number are summed.
     */
    public synchronized int getMsgUnreadCount(String number) {
        int unreadMessages = 0;
        Cursor c;
        if(TextUtils.isEmpty(number)) {
            c = db.query(MESSAGE_TABLE, null, MESSAGE_UNREAD_COUNT + " != 0", null, null, null, null);
        } else {
            String selection = getQueryStringForNumberMatch(number);
            c = db.query(MESSAGE_TABLE, null, selection + "AND " + MESSAGE_UNREAD_COUNT + " != 0", null, null, null, null);

        }
        while(c.moveToNext()) {
            unreadMessages = unreadMessages + c.getInt(c.getColumnIndex(MESSAGE_UNREAD_COUNT));
        }
        c.close();
        Log.d(TAG, "unread count = " + unreadMessages);

        return unreadMessages;
    }

    /**
     * _id of the first conversation matching the number, or -1 when the number is empty or has no
     * conversation.
     */
    private long getRowId(String number) {
        if (TextUtils.isEmpty(number)) return -1;

        long contactId = -1;
        String selection = getQueryStringForNumberMatch(number);

        Cursor c = db.query(MESSAGE_TABLE, null, selection, null, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            contactId = c.getLong(c.getColumnIndex(ID));
        }
        c.close();
        return contactId;
    }

    /**
     * Sets the latest text and time on the conversation rows for this number and returns how many
     * rows changed, 0 for an empty number or a closed database. A time of 0 becomes the current
     * time only when msg is non-empty; an empty msg with time 0 stores 0.
     */
    public synchronized long updateMsgList(String number, String msg, long timeStamp) {
        if (db.isOpen() && !TextUtils.isEmpty(number)) {
            if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(msg) && timeStamp == 0L) {
                timeStamp = new Date().getTime();
            }
            ContentValues values = new ContentValues();
            values.put(TEXT_MESSAGE, msg);
            values.put(DATE_TIME, timeStamp);

            String selection = getQueryStringForNumberMatch(number);

            return db.update(MESSAGE_TABLE, values, selection, null);

        }
        return 0;
    }

    /**
     * Inserts one message under a conversation; a contactId of -1 makes it look the conversation
     * up by number, and the reference stays -1 if none exists. Once the table passes
     * MAX_ENTRIES_TO_DELETE rows, the oldest are pruned down to 900. Returns the new row id, or -1
     * for an empty number or closed database.
     */
    public synchronized long addMsgInDetail(long contactId, String number, String msg, int messageType, int sender, int sentStatus) {
        if (!TextUtils.isEmpty(number)) {
            if (db.isOpen()) {
                long currentTimeStamp = new Date().getTime();
                ContentValues msgValues = new ContentValues();
                msgValues.put(TEXT_MESSAGE, msg);
                msgValues.put(DATE_TIME, currentTimeStamp);
                msgValues.put(MESSAGE_TYPE, messageType);
                msgValues.put(MESSAGE_SENDER, sender);
                msgValues.put(MESSAGE_SENT_STATUS, sentStatus);

                if (contactId == -1) {
                    contactId = getRowId(number);
                }
                Log.d(TAG, "get contact_id = " + contactId);
                msgValues.put(REFERENCE_ID, contactId);

                long result = db.insert(MESSAGE_SUB_ENTRIES_TABLE, null, msgValues);
                Cursor subEntries = getMsgDetailsList();
                if (subEntries.getCount() > MAX_ENTRIES_TO_DELETE) {
                    deleteMsgFromMsgSubEntries();
                }
                subEntries.close();
                return result;
            }
        }
        return -1;
    }

    /**
     * Creates a conversation row with zero unread messages and returns its row id. Before
     * inserting, if 1000 or more conversations exist, all but the newest 899 lose their text and
     * unread count. A number type of "10" is first resolved through getContactType.
     */
    public synchronized long addContactInMsgList(String contactName, String number, String latestMsg, String numberType, int messageType) {
        if (!TextUtils.isEmpty(number)) {
            if (db.isOpen()) {
                long currentTimeStamp;
                Cursor conversations = getAllMsgContactList();
                if (conversations.getCount() >= MAX_ENTRIES_TO_DELETE) {
                    deleteContactFromMessageList();
                }
                conversations.close();
                ContentValues values = new ContentValues();
                currentTimeStamp = new Date().getTime();
                if (numberType.equals("10")) {
                    numberType = getContactType(number, messageType);
                }
                Log.e(TAG, "number_type = " + numberType);
                values.put(NAME, contactName);
                values.put(NUMBER, number);
                values.put(NUMBER_TYPE, numberType);
                values.put(TEXT_MESSAGE, latestMsg);
                values.put(DATE_TIME, currentTimeStamp);
                values.put(MESSAGE_UNREAD_COUNT, 0);
                return db.insert(MESSAGE_TABLE, null, values);
            }
        }
        Log.e(TAG, "addContactInMsgList: received null value of contact number.");
        return -1;
    }

    /**
     * Sets the current time and a new sent status on one message row.
     */
    public synchronized void updateMsgDateTime(long id, int status) {
        ContentValues values = new ContentValues();
        values.put(DATE_TIME, new Date().getTime());
        values.put(MESSAGE_SENT_STATUS, status);
        db.update(MESSAGE_SUB_ENTRIES_TABLE, values, ID + " = ?", new String[]{"" + id});
    }

    /**
     * Sets the sent status of one message row; skipped when the database is closed.
     */
    synchronized void updateMsgSentStatus(long id, int status) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(MESSAGE_SENT_STATUS, status);
            db.update(MESSAGE_SUB_ENTRIES_TABLE, values, ID + " = ?", new String[]{"" + id});
        }
    }

    /**
     * Every message whose status is stored as 1 is set back to MSG_SENT_STATUS_NOT_SENT.
     */
    synchronized void resetMsgSentStatus() {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(MESSAGE_SENT_STATUS, AppConstants.MSG_SENT_STATUS_NOT_SENT);
            db.update(MESSAGE_SUB_ENTRIES_TABLE, values, MESSAGE_SENT_STATUS + " = ?", new String[]{"1"});
        }
    }

    /**
     * True when a conversation matches the number; false for an empty number or a closed database.
     */
    public synchronized boolean isContactInMsgList(String number) {
        if (db.isOpen()) {
            if (!TextUtils.isEmpty(number)) {

                String selection = getQueryStringForNumberMatch(number);

                Cursor c = db.query(MESSAGE_TABLE, null, selection, null, null, null, null);
                if (c.getCount() > 0) {
                    c.close();
                    return true;
                }
                c.close();
            }
        }
        return false;
    }

    /**
     * All conversations, newest first; addContactInMsgList counts it to decide on pruning, and the
     * caller must close it.
     */
    public synchronized Cursor getAllMsgContactList() {
        return db.query(MESSAGE_TABLE, null, null, null, null, null, DATE_TIME + " DESC");
    }

    /**
     * Messages of one conversation, oldest first; the caller must close the cursor.
     */
    public synchronized Cursor getDetailMsg(long id) {
        return db.query(MESSAGE_SUB_ENTRIES_TABLE, null, REFERENCE_ID + " = ?",
                new String[]{"" + id}, null, null, DATE_TIME + " ASC");
    }

    /**
     * The id must exist: with no row, moveToFirst fails and reading the column throws.
     */
    public synchronized int getMsgSentStatus(long id) {
        Cursor c = db.query(MESSAGE_SUB_ENTRIES_TABLE, null, ID + " = ?", new String[]{"" + id}, null, null, null, null);
        c.moveToFirst();
        int status = c.getInt(c.getColumnIndex(MESSAGE_SENT_STATUS));
        c.close();
        return status;
    }

    /**
     * As with getMsgSentStatus, an unknown id makes the column read throw.
     */
    public synchronized String getMsgContent(long id) {
        Cursor c = db.query(MESSAGE_SUB_ENTRIES_TABLE, null, ID + " = ?", new String[]{"" + id}, null, null, null);
        c.moveToFirst();
        String msg = c.getString(c.getColumnIndex(TEXT_MESSAGE));
        c.close();
        return msg;
    }

    /**
     * Deletes one message row and returns the number of rows removed.
     */
    public synchronized int deleteSingleMsg(long id) {
        return db.delete(MESSAGE_SUB_ENTRIES_TABLE, ID + " = ?", new String[]{"" + id});
    }

    /**
     * Deletes conversation rows matching the number by the suffix-or-exact rule; nothing is done
     * for an empty number.
     */
    public synchronized void deleteConversation(String number) {
        if (!TextUtils.isEmpty(number)) {
            String selection = getQueryStringForNumberMatch(number);
            db.delete(MESSAGE_TABLE, selection, null);
        }
    }

    /**
     * Deletes conversations whose text is null, which is the state the pruning in
     * deleteContactFromMessageList and deleteMsgFromMsgSubEntries leaves them in.
     */
    public synchronized void deleteEmptyConversation() {
        db.delete(MESSAGE_TABLE, TEXT_MESSAGE + " IS NULL", null);
    }

    /**
     * Deletes every conversation row.
     */
    public synchronized void deleteAllConversations() {
        db.delete(MESSAGE_TABLE, null, null);
    }

    /*********************************************************************************************************************************************************************************************************/
  /* Call Log function */

  /*
   * Function :- addCallLog(CallLog)
   * Param    :- CallLog
   *
   * Adds call log.
   *
   * Returns  :- None.
   * */

    public synchronized void addCallLog(CallLog callLogData) {
        // Merges a call into the call-log list: calls from the same number and type update one
        // summary row, and every call also adds its own sub entry linked by reference_id. Null
        // name and number become "" so they can be bound as query arguments.
        if (callLogData == null) {
            Log.e(TAG, "Call log is null. So nothing to add in database.");
            return;
        }
        Log.d(TAG, "Add CallLog of number : " + callLogData.callLogNumber + " and name : " + callLogData.callLogName + " number type : " + callLogData.callLogNumberType);
        if (callLogData.callLogName == null) {
            callLogData.callLogName = "";
        }
        if (callLogData.callLogNumber == null) {
            callLogData.callLogNumber = "";
        }
        long contactId = 0L;
        callLogData.missedCallCount = 0;

        Cursor c;
        // With no number, calls group only when number, type, index and name all match exactly, so
        // unknown calls without a name share one row.
        if (TextUtils.isEmpty(callLogData.callLogNumber)) {
            c = db.query(CALL_LOGS_TABLE, null, NUMBER + " = ? AND " + NUMBER_TYPE + " = ? AND " + INDEX_VALUE + " = ? AND " + NAME + " = ?",
                    new String[]{callLogData.callLogNumber, callLogData.callLogNumberType, String.valueOf(callLogData.indexNumber), callLogData.callLogName}, null, null, null);
        } else {
            String selection = getQueryStringForNumberMatch(callLogData.callLogNumber);

            // Type "1" rows must also share the index, keeping two directory entries with the same
            // number apart.
            if ("1".equals(callLogData.callLogNumberType)) {

                c = db.query(CALL_LOGS_TABLE, null, selection + "AND " + NUMBER_TYPE + " = ? AND " + INDEX_VALUE + " = ?",
                        new String[]{callLogData.callLogNumberType, String.valueOf(callLogData.indexNumber)}, null, null, null);
            } else {
                c = db.query(CALL_LOGS_TABLE, null, selection + "AND " + NUMBER_TYPE + " = ?",
                        new String[]{callLogData.callLogNumberType}, null, null, null);
            }
        }

        ContentValues values = new ContentValues();
        values.put(NUMBER, callLogData.callLogNumber);
        values.put(NUMBER_TYPE, callLogData.callLogNumberType);
        values.put(DATE_TIME, callLogData.callLogDateTime);
        values.put(TRUNK_ID, callLogData.tacId);
        values.put(TAC_CODE, callLogData.tacCode);
        values.put(CUG_CODE, callLogData.cugCode);

        // Each call type sets its own flag and time column. Flags are not cleared here, so a row
        // that has seen a missed and then a dialed call carries both and appears in both filtered
        // lists.
        switch (callLogData.callLogType) {
            case AppConstants.CALL_LOG_TYPE_MISS:
                values.put(IS_MISSED_CALL, 1);
                values.put(MISSED_CALL_TIME, callLogData.callLogDateTime);
                break;
            case AppConstants.CALL_LOG_TYPE_DIAL:
                values.put(IS_DIALED_CALL, 1);
                values.put(DIALED_CALL_TIME, callLogData.callLogDateTime);
                break;
            case AppConstants.CALL_LOG_TYPE_RECEIVE:
                values.put(IS_RECEIVED_CALL, 1);
                values.put(RECEIVED_CALL_TIME, callLogData.callLogDateTime);
                break;
        }

        if (callLogData.callLogNumberType.equals("1")) {
            values.put(INDEX_VALUE, callLogData.indexNumber);
        } else {
            values.put(INDEX_VALUE, 0);
        }

        // Existing row: the name is overwritten only by a non-empty one, and a missed call raises
        // the stored count, e.g. 2 becomes 3; other calls keep the count.
        if (c.getCount() > 0) {
            c.moveToNext();
            contactId = c.getLong(c.getColumnIndex(ID));
            callLogData.missedCallCount = c.getInt(c.getColumnIndex(MISSED_CALL_COUNT));

            if (!TextUtils.isEmpty(callLogData.callLogName)) {
                values.put(NAME, callLogData.callLogName);
            }
            if (callLogData.callLogType == AppConstants.CALL_LOG_TYPE_MISS) { //New missed call
                // Increase missed call count by one
                ++callLogData.missedCallCount;
            }
            values.put(MISSED_CALL_COUNT, callLogData.missedCallCount);
            try {
                db.update(CALL_LOGS_TABLE, values, ID + " = " + contactId, null);
            } catch (Exception e) {
                Log.e(TAG, "Error : Fail to update call log entry.");
                e.printStackTrace();
            }
        } else {
            // New row: the table is pruned to 899 rows first when it holds 1000 or more, then the
            // row is inserted with a missed count of 1 for a missed call and 0 otherwise.
            values.put(NAME, callLogData.callLogName);

            if (callLogData.callLogType == AppConstants.CALL_LOG_TYPE_MISS) //New missed call
                callLogData.missedCallCount = 1;                                     // missed call count will be one.

            values.put(MISSED_CALL_COUNT, callLogData.missedCallCount);

            try {
                Cursor callLogs = getCallLogs(AppConstants.CALL_LOG_TYPE_ALL);
                if (callLogs.getCount() >= MAX_ENTRIES_TO_DELETE) {
                    deleteOldCallLog();
                }
                callLogs.close();
                contactId = db.insert(CALL_LOGS_TABLE, null, values);
            } catch (Exception e) {
                Log.e(TAG, "Error : Fail to add new entry in call log.");
                e.printStackTrace();
            }
        }
        // The sub entry is written in both cases and points at the summary row's _id; if the
        // summary insert failed, db.insert returned -1 and the entry points at -1. The sub-entry
        // table is then pruned to its newest 900 once it passes 1000 rows.
        ContentValues callLogEntry = new ContentValues();
        callLogEntry.put(CALL_LOG_TYPE, callLogData.callLogType);
        callLogEntry.put(DATE_TIME, callLogData.callLogDateTime);
        callLogEntry.put(REFERENCE_ID, contactId);
        try {
            db.insert(CALL_LOGS_SUB_ENTRIES_TABLE, null, callLogEntry);
            Cursor subEntries = getCallLogSubEntries();
            if (subEntries.getCount() > MAX_ENTRIES_TO_DELETE) {
                deleteOldCallLogSubEntries();
            }
            subEntries.close();
        } catch (Exception e) {
            Log.e(TAG, "Error : Fail to add new sub entry in call log.");
            e.printStackTrace();
        }
        c.close();
    }

  /*
   * Function :- updateCallLogEntry(long, String, int, String)
   * Param    :- entry id, new Name, new Index value, Number type
   *
   * Updates respective call log entry with the given Name, Index Value, Number Type.
   *
   * Returns  :- None.
   * */

    public synchronized void updateCallLogEntry(long entryId, String newName, int newIndex, String numberType) {
        // Overwrites name, index and number type of one summary row, leaving its flags, times and
        // counts as they are.
        ContentValues contentValues = new ContentValues();
        contentValues.put(NAME, newName);
        contentValues.put(INDEX_VALUE, newIndex);
        contentValues.put(NUMBER_TYPE, numberType);
        try {
            int rowsUpdated = db.update(CALL_LOGS_TABLE, contentValues, ID + " = " + entryId, null);
            Log.d(TAG, "call log entry updated: " + rowsUpdated);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

  /*
   * Function :- getCallLogs(int)
   * Param    :- int - type of all call logs,
   *
   * Get all records of callLogs according to the given type.
   * Records are in descending order of date Time.
   *
   * Returns  :- cursor of call logs.
   * */

    public synchronized Cursor getCallLogs(int type) {
        // Each filtered list sorts by its own type's time, so a row appears under missed at the
        // time of its last missed call; the default lists every row by its last call of any kind.
        Cursor cursor;
        switch (type) {
            case AppConstants.CALL_LOG_TYPE_MISS:
                cursor = db.query(CALL_LOGS_TABLE, null, IS_MISSED_CALL + " = 1", null, null, null, MISSED_CALL_TIME + " DESC");
                break;
            case AppConstants.CALL_LOG_TYPE_DIAL:
                cursor = db.query(CALL_LOGS_TABLE, null, IS_DIALED_CALL + " = 1", null, null, null, DIALED_CALL_TIME + " DESC");
                break;
            case AppConstants.CALL_LOG_TYPE_RECEIVE:
                cursor = db.query(CALL_LOGS_TABLE, null, IS_RECEIVED_CALL + " = 1", null, null, null, RECEIVED_CALL_TIME + " DESC");
                break;
            default:  // fetch all call logs.
                cursor = db.query(CALL_LOGS_TABLE, null, null, null, null, null, DATE_TIME + " DESC");
                break;
        }
        return cursor;
    }

  /*
   * Function :- getSubEntriesOfCallLog(long, int)
   * Param    :- contacts id, type of call log to be shown.
   *
   * Gets list of all call logs of one record of respective call type according to the given type.
   * Records are in descending order of date Time.
   *
   * Returns  :- cursor of call logs sized of respective of given params..
   * */

    public synchronized Cursor getSubEntriesOfCallLog(long contactId, int callLogType) {
        // Call entries of one summary row, newest first; the caller must close the cursor.
        Cursor cursor;
        if (callLogType == AppConstants.CALL_LOG_TYPE_ALL) { // Fetch all entries of respective call log entry.
            cursor = db.query(CALL_LOGS_SUB_ENTRIES_TABLE, null, REFERENCE_ID + " = " + contactId, null, null, null, DATE_TIME + " DESC");
        } else {
            cursor = db.query(CALL_LOGS_SUB_ENTRIES_TABLE, null, REFERENCE_ID + " = " + contactId + " AND " + CALL_LOG_TYPE + " = " + callLogType, null, null, null, DATE_TIME + " DESC");
        }
        return cursor;
    }

  /*
   * Function :- deleteCallLog(long, int)
   * Param    :- contact Id, type of call log to be shown.
   *
   * Deletes the call log record of respective call log type given.
   * If there is only one entry for the record it deletes that record from call log list.
   * If there is more than one record it changes the respective value of call log according to type.
   *
   * Returns  :- None.
   * */

    public synchronized void deleteCallLog(long id, int type) {
        // For CALL_LOG_TYPE_ALL the summary row is deleted outright. For one type, a row that also
        // has another call type only loses this type's flag and sub entries, while a row with no
        // other type is deleted. The sub-entry type literals "1", "2" and "3" go with the missed,
        // dialed and received branches below.
        Log.e(TAG, "Delete call log of type : " + type);
        Cursor c;
        ContentValues values;
        switch (type) {
            case AppConstants.CALL_LOG_TYPE_ALL:
                db.delete(CALL_LOGS_TABLE, ID + " = " + id, null);
                break;
            case AppConstants.CALL_LOG_TYPE_MISS:
                c = db.query(CALL_LOGS_TABLE, null, IS_MISSED_CALL + " = 1 AND " + ID + " = " + id, null, null, null, null);
                while (c.moveToNext()) {
                    values = new ContentValues();
                    int isDialedCall = c.getInt(c.getColumnIndex(IS_DIALED_CALL));
                    int isReceivedCall = c.getInt(c.getColumnIndex(IS_RECEIVED_CALL));
                    if (isDialedCall == 1 || isReceivedCall == 1) { //there are some more entries of received or dialed call.
                        // so don't delete just change value of the respective column
                        values.put(IS_MISSED_CALL, 0);
                        db.update(CALL_LOGS_TABLE, values, ID + " = ?", new String[]{"" + id});
                        db.delete(CALL_LOGS_SUB_ENTRIES_TABLE, CALL_LOG_TYPE + " = ? AND " + REFERENCE_ID + " = ?",
                                new String[]{"1", "" + id});
                    } else {
                        db.delete(CALL_LOGS_TABLE, ID + " = ?", new String[]{"" + id});
                    }
                }
                c.close();
                break;
            case AppConstants.CALL_LOG_TYPE_DIAL:
                c = db.query(CALL_LOGS_TABLE, null, IS_DIALED_CALL + " = 1 AND " + ID + " = " + id, null, null, null, null);
                while (c.moveToNext()) {
                    values = new ContentValues();
                    int isMissedCall = c.getInt(c.getColumnIndex(IS_MISSED_CALL));
                    int isReceivedCall = c.getInt(c.getColumnIndex(IS_RECEIVED_CALL));
                    if (isMissedCall == 1 || isReceivedCall == 1) {
                        values.put(IS_DIALED_CALL, 0);
                        db.update(CALL_LOGS_TABLE, values, ID + " = ?", new String[]{"" + id});
                        db.delete(CALL_LOGS_SUB_ENTRIES_TABLE, CALL_LOG_TYPE + " = ? AND " + REFERENCE_ID + " = ?",
                                new String[]{"2", "" + id});
                    } else {
                        db.delete(CALL_LOGS_TABLE, ID + " = ?", new String[]{"" + id});
                    }
                }
                c.close();
                break;
            case AppConstants.CALL_LOG_TYPE_RECEIVE:
                c = db.query(CALL_LOGS_TABLE, null, IS_RECEIVED_CALL + " = 1 AND " + ID + " = " + id, null, null, null, null);
                while (c.moveToNext()) {
                    values = new ContentValues();
                    int isMissedCall = c.getInt(c.getColumnIndex(IS_MISSED_CALL));
                    int isDialedCall = c.getInt(c.getColumnIndex(IS_DIALED_CALL));
                    if (isDialedCall == 1 || isMissedCall == 1) {
                        values.put(IS_RECEIVED_CALL, 0);
                        db.update(CALL_LOGS_TABLE, values, ID + " = ?", new String[]{"" + id});
                        db.delete(CALL_LOGS_SUB_ENTRIES_TABLE, CALL_LOG_TYPE + " = ? AND " + REFERENCE_ID + " = ?",
                                new String[]{"3", "" + id});
                    } else {
                        db.delete(CALL_LOGS_TABLE, ID + " = ?", new String[]{"" + id});
                    }
                }
                c.close();
                break;
        }
    }

  /*
   * Function :- deleteAllCallLogs(int)
   * Param    :- type
   *
   * Deletes all call logs of respective given type.
   * If there is only one entry for the record it deletes that record from call log list.
   * If there is more than one record it changes the respective value of call log according to type.
   *
   * Returns  :- None.
   * */

    public synchronized void deleteAllCallLogs(int type) {
        // Applies deleteCallLog's per-row rule to every row that has the given type's flag set.
        Cursor c;
        ContentValues values;
        switch (type) {
            case AppConstants.CALL_LOG_TYPE_ALL:
                db.delete(CALL_LOGS_TABLE, null, null);
                break;
            case AppConstants.CALL_LOG_TYPE_MISS:
                c = db.query(CALL_LOGS_TABLE, null, IS_MISSED_CALL + " = 1", null, null, null, null);
                while (c.moveToNext()) {
                    values = new ContentValues();
                    int isDialedCall = c.getInt(c.getColumnIndex(IS_DIALED_CALL));
                    int isReceivedCall = c.getInt(c.getColumnIndex(IS_RECEIVED_CALL));
                    if (isDialedCall == 1 || isReceivedCall == 1) {
                        values.put(IS_MISSED_CALL, 0);
                        db.update(CALL_LOGS_TABLE, values, ID + " = ?", new String[]{"" + c.getLong(c.getColumnIndex(ID))});
                        // This delete has no reference_id filter, so the first row that keeps
                        // other types removes this type's sub entries of every call log; later
                        // iterations find nothing more to delete.
                        db.delete(CALL_LOGS_SUB_ENTRIES_TABLE, CALL_LOG_TYPE + " = ?", new String[]{"1"});
                    } else {
                        db.delete(CALL_LOGS_TABLE, ID + " = ?", new String[]{"" + c.getLong(c.getColumnIndex(ID))});
                    }
                }
                c.close();
                break;
            case AppConstants.CALL_LOG_TYPE_DIAL:
                c = db.query(CALL_LOGS_TABLE, null, IS_DIALED_CALL + " = 1", null, null, null, null);
                while (c.moveToNext()) {
                    values = new ContentValues();
                    int isMissedCall = c.getInt(c.getColumnIndex(IS_MISSED_CALL));
                    int isReceivedCall = c.getInt(c.getColumnIndex(IS_RECEIVED_CALL));
                    if (isMissedCall == 1 || isReceivedCall == 1) {
                        values.put(IS_DIALED_CALL, 0);
                        db.update(CALL_LOGS_TABLE, values, ID + " = ?", new String[]{"" + c.getLong(c.getColumnIndex(ID))});
                        db.delete(CALL_LOGS_SUB_ENTRIES_TABLE, CALL_LOG_TYPE + " = ?", new String[]{"2"});
                    } else {
                        db.delete(CALL_LOGS_TABLE, ID + " = ?", new String[]{"" + c.getLong(c.getColumnIndex(ID))});
                    }
                }
                c.close();
                break;
            case AppConstants.CALL_LOG_TYPE_RECEIVE:
                c = db.query(CALL_LOGS_TABLE, null, IS_RECEIVED_CALL + " = 1", null, null, null, null);
                while (c.moveToNext()) {
                    values = new ContentValues();
                    int isMissedCall = c.getInt(c.getColumnIndex(IS_MISSED_CALL));
                    int isDialedCall = c.getInt(c.getColumnIndex(IS_DIALED_CALL));
                    if (isMissedCall == 1 || isDialedCall == 1) {
                        values.put(IS_RECEIVED_CALL, 0);
                        db.update(CALL_LOGS_TABLE, values, ID + " = ?", new String[]{"" + c.getLong(c.getColumnIndex(ID))});
                        db.delete(CALL_LOGS_SUB_ENTRIES_TABLE,
                                CALL_LOG_TYPE + " = ?", new String[]{"3"});
                    } else {
                        db.delete(CALL_LOGS_TABLE, ID + " = ?", new String[]{"" + c.getLong(c.getColumnIndex(ID))});
                    }
                }
                c.close();
                break;
        }
    }

    /**
     * Cursor over contacts matching number, type and index, or null for an empty number; the
     * caller must close it.
     */
    public synchronized Cursor getContact(String number, String number_type, int index_val) {
        if (TextUtils.isEmpty(number)) return null;

        String selection = getQueryStringForNumberMatch(number);
        return db.query(CONTACT_TABLE, null, selection + "AND " + NUMBER_TYPE + " = ? AND " + INDEX_VALUE + " = ?",
                new String[]{number_type, String.valueOf(index_val)}, null, null, null);
    }

    /**
     * Function  :- clearMissedCallCount()
     * Arguments :- None
     * <p/>
     * Set missed call count to zero if significant call log type is Missed call.
     * <p/>
     * Returns   :-None.
     */

    public synchronized void clearMissedCallCount() {
        // Resets the counts but keeps the missed flags, so rows stay in the missed list while
        // getTotalMissedCallCount drops to 0.
        Log.d(TAG, "Going to clear all Missed calls.");
        ContentValues cv = new ContentValues();
        cv.put(MISSED_CALL_COUNT, 0);
        try {
            db.update(CALL_LOGS_TABLE, cv, IS_MISSED_CALL + " = 1 AND " + MISSED_CALL_COUNT + " != 0", null);
        } catch (Exception e) {
            Log.e(TAG, "Error : Fail to clear missed call count from call log table.");
            e.printStackTrace();
        }
    }

  /*
   * Function :- getTotalMissedCallCount()
   * Param    :- None
   *
   * Gets total missed call count from the call log list.
   *
   * Returns  :- total missed call count.
   * */

    public synchronized int getTotalMissedCallCount() {
        // Sums the missed counts over all rows, e.g. rows with 2 and 3 give 5.
        Cursor c;
        int mCount = 0;
        c = db.query(CALL_LOGS_TABLE, null, IS_MISSED_CALL + " = 1 AND " + MISSED_CALL_COUNT + " != 0", null, null, null, null);
        while (c.moveToNext()) {
            mCount = mCount + c.getInt(c.getColumnIndex(MISSED_CALL_COUNT));
        }
        c.close();
        return mCount;
    }

    /**
     * Inserts one account code; only called inside updateAccountCodeList's transaction.
     */
    private synchronized void addAccountCode(ContactData contactData) {
        if (!db.isOpen()) return;

        ContentValues values = new ContentValues();
        values.put(NAME, contactData.name);
        values.put(NUMBER, contactData.number);
        try {
            db.insert(ACCOUNT_CODE_TABLE, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get Account Codes from database
     *
     * @return cursor of database
     */
    public synchronized Cursor getAccountCodes() {
        // All account codes by name, without regard to case; the caller must close the cursor.
        return db.query(ACCOUNT_CODE_TABLE, null, null, null, null, null, "UPPER(" + DatabaseManager.NAME + ") ASC");
    }

    /**
     * Matches the same word-start positions as getSortContacts, but through bound arguments, so
     * quotes need no doubling.
     */
    public synchronized Cursor getSortedAccountCode(String queryString) {
        return db.query(ACCOUNT_CODE_TABLE, null,
                NAME + " like ? ESCAPE '@'"
                        + " OR " + NAME + " like ? ESCAPE '@'"
                        + " OR " + NAME + " like ? ESCAPE '@'"
                        + " OR " + NAME + " like ? ESCAPE '@'"
                        + " OR " + NAME + " like ? ESCAPE '@'"
                        + " OR " + NAME + " like ? ESCAPE '@'"
                        + " OR " + NAME + " like ? ESCAPE '@'",
                getNameSearchArgs(queryString), null, null,
                "UPPER(" + DatabaseManager.NAME + ") ASC");
    }

    private static String[] getNameSearchArgs(String queryString) {
        return new String[]{
                queryString + "%",
                "% " + queryString + "%",
                "%(" + queryString + "%",
                "%<" + queryString + "%",
                "%-" + queryString + "%",
                "%." + queryString + "%",
                "%@_" + queryString + "%"};
    }

    /**
     * Deletes all account codes before updateAccountCodeList inserts the new ones.
     */
    private synchronized void deleteAccountCodeList() {
        if (db.isOpen())
            db.delete(ACCOUNT_CODE_TABLE, null, null);
    }

    /**
     * Inserts one page zone; only called inside updatePageZoneNameList's transaction.
     */
    private synchronized void addPageZone(ContactData contactData) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(NAME, contactData.name);
            values.put(NUMBER, contactData.number);
            try {
                db.insert(PAGE_ZONE_TABLE, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * get Page Zone Data from database
     *
     * @return cursor of database
     */
    public synchronized Cursor getPageZoneData() {
        // All page zones by name, without regard to case; the caller must close the cursor.
        return db.query(PAGE_ZONE_TABLE, null, null, null, null, null, "UPPER(" + DatabaseManager.NAME + ") ASC");
    }

    /**
     * Searches page zone names with the same seven patterns as getSortedAccountCode.
     */
    public synchronized Cursor getSortedPageZone(String queryString) {
        return db.query(PAGE_ZONE_TABLE, null,
                NAME + " like ? ESCAPE '@'"
                        + " OR " + NAME + " like ? ESCAPE '@'"
                        + " OR " + NAME + " like ? ESCAPE '@'"
                        + " OR " + NAME + " like ? ESCAPE '@'"
                        + " OR " + NAME + " like ? ESCAPE '@'"
                        + " OR " + NAME + " like ? ESCAPE '@'"
                        + " OR " + NAME + " like ? ESCAPE '@'",
                getNameSearchArgs(queryString), null, null,
                "UPPER(" + DatabaseManager.NAME + ") ASC");
    }

    /**
     * Deletes all page zones before the new list is inserted.
     */
    private synchronized void deletePageZoneList() {
        if (db.isOpen())
            db.delete(PAGE_ZONE_TABLE, null, null);
    }

    /**
     * Inserts one server entry with its internal and external address and port, all stored as
     * text.
     */
    private synchronized void addServerParameters(ServerData serverData) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(INTERNAL_SERVER_ADDR, serverData.InternalAddress);
            values.put(INTERNAL_SERVER_PORT, serverData.InternalPort);
            values.put(EXTERNAL_SERVER_ADDR, serverData.ExternalAddress);
            values.put(EXTERNAL_SERVER_PORT, serverData.ExternalPort);
            try {
                db.insert(SERVER_LIST_TABLE, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the servers in table order, or null when the database is closed.
     */
    public synchronized ArrayList<ServerData> getServerList() {
        if (!db.isOpen()) return null;

        ArrayList<ServerData> serverDataArrayList = new ArrayList<>();
        Cursor c = db.query(SERVER_LIST_TABLE, null, null, null, null, null, null);
        while (c.moveToNext()) {
            ServerData serverData = new ServerData();
            serverData.InternalAddress = c.getString(c.getColumnIndex(INTERNAL_SERVER_ADDR));
            serverData.InternalPort = c.getString(c.getColumnIndex(INTERNAL_SERVER_PORT));
            serverData.ExternalAddress = c.getString(c.getColumnIndex(EXTERNAL_SERVER_ADDR));
            serverData.ExternalPort = c.getString(c.getColumnIndex(EXTERNAL_SERVER_PORT));
            serverDataArrayList.add(serverData);
        }
        c.close();
        return serverDataArrayList;
    }

    /**
     * Deletes all server entries before updateServerList inserts the new ones.
     */
    private synchronized void deleteServerList() {
        if (db.isOpen())
            db.delete(SERVER_LIST_TABLE, null, null);
    }

    /**
     * Inserts one auto redial entry; only called inside updateAutoRedialList's transaction.
     */
    private synchronized void addAutoRedial(ContactData contactData) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(NAME, contactData.name);
            values.put(NUMBER, contactData.number);
            try {
                db.insert(AUTO_REDIAL_TABLE, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * get Auto Redial List from database
     *
     * @return cursor of database
     */
    public synchronized Cursor getAutoRedialList() {
        // All auto redial entries in table order; the caller must close the cursor.
        return db.query(AUTO_REDIAL_TABLE, null, null, null, null, null, null);
    }

    /**
     * delete Auto Redial
     *
     * @param index index of row
     */
    public synchronized void deleteAutoRedial(long index) {
        // Here index is the row's _id.
        db.delete(AUTO_REDIAL_TABLE, ID + " = " + index, null);
    }

    /**
     * Deletes all auto redial entries before the new list is inserted.
     */
    private synchronized void deleteAutoRedialList() {
        if (db.isOpen())
            db.delete(AUTO_REDIAL_TABLE, null, null);
    }

    /**
     * Inserts the single auto call back entry written by updateAutoCallback.
     */
    private synchronized void addAutoCallback(String name, String number) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(NAME, name);
            values.put(NUMBER, number);
            try {
                db.insert(AUTO_CALL_BACK_TABLE, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * get Auto Call Back List from database
     *
     * @return cursor of database
     */
    public synchronized Cursor getAutoCallBackList() {
        // Cursor over the auto call back entry, holding at most one row after updateAutoCallback;
        // the caller must close it.
        return db.query(AUTO_CALL_BACK_TABLE, null, null, null, null, null, null);
    }

    /**
     * delete Auto CallBack
     *
     * @param index index of row
     */
    public synchronized void deleteAutoCallBack(long index) {
        // Here index is the row's _id.
        db.delete(AUTO_CALL_BACK_TABLE, ID + " = " + index, null);
    }

    private synchronized void deleteAutoCallBackList() {
        if (db.isOpen())
            db.delete(AUTO_CALL_BACK_TABLE, null, null);
    }

    /**
     * Stores one presence label under its id; getPresenceString looks labels up by that id.
     */
    private synchronized void addPresence(int index, String presence) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(INDEX_VALUE, index);
            values.put(PRESENCE_STRING, presence);
            try {
                db.insert(PRESENCE_TABLE, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * get Presence List from database
     *
     * @return cursor of database
     */
    public synchronized Cursor getPresenceList() {
        return db.query(PRESENCE_TABLE, null, null, null, null, null, null);
    }

    /**
     * get Presence String from database
     *
     * @return presence string
     */
    public synchronized String getPresenceString(int index) {
        // Label for a presence id, or blank when none is stored.
        String presence;
        Cursor c = db.query(PRESENCE_TABLE, null, DatabaseManager.INDEX_VALUE + " = " + index, null, null, null, null);
        if (c.getCount() > 0) {
            c.moveToNext();
            presence = c.getString(c.getColumnIndex(DatabaseManager.PRESENCE_STRING));
            c.close();
            return presence;
        }
        c.close();
        return blank;
    }

    /**
     * Deletes all presence labels.
     */
    private synchronized void deletePresenceList() {
        if (db.isOpen())
            db.delete(PRESENCE_TABLE, null, null);
    }

    /**
     * Stores one do-not-disturb label under its id.
     */
    private synchronized void addDnd(int index, String dnd) {
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(INDEX_VALUE, index);
            values.put(DND_STRING, dnd);
            try {
                db.insert(DND_TABLE, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * get Do Not Disturb List from database
     *
     * @return cursor of database
     */
    public synchronized Cursor getDndList() {
        // All do-not-disturb labels in table order; the caller must close the cursor.
        return db.query(DND_TABLE, null, null, null, null, null, null);
    }

    /**
     * Deletes all do-not-disturb labels.
     */
    private synchronized void deleteDndList() {
        if (db.isOpen())
            db.delete(DND_TABLE, null, null);
    }

    /**
     * Empty codes are skipped, so no row holds an empty access code.
     */
    private synchronized void addTrunkAccessCode(int id, String code) {
        if (!TextUtils.isEmpty(code)) {
            if (db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put(TAC_ID, id);
                values.put(TRUNK_ACCESS_CODE, code);
                try {
                    db.insert(TRUNK_ACCESS_CODES_TABLE, null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes all trunk access codes before updatePhoneConfigFile inserts the new set.
     */
    private synchronized void deleteTrunkAccessCodeList() {
        if (db.isOpen())
            db.delete(TRUNK_ACCESS_CODES_TABLE, null, null);
    }

    /**
     * update blf list, and insert into database
     */

    public synchronized boolean addBLF(BLFData blfData) {
        // Adds a BLF key unless MAX_SUBSCRIPTION rows already exist or an equal key is present:
        // extension keys are equal by number, trunk keys by port number, trunk type and channel.
        // Unknown types return false; otherwise it returns true once the insert has been
        // attempted.
        Cursor c = db.query(BLF_TABLE, null, null, null, null, null, null);
        if (c.getCount() == MAX_SUBSCRIPTION) {//maximum limit for blf subscription is 100.
            c.close();
            Log.e(TAG, "Maximum limit for BLF subscription is reached. So can't add new BLF.");
            return false;
        }
        c.close();

        Cursor cursor;
        if (blfData.blfType == AppConstants.BLF_TYPE_EXTENSION) {
            cursor = db.query(BLF_TABLE, null, BLF_TYPE + " = ? AND " + NUMBER + " = ?",
                    new String[]{"" + blfData.blfType, blfData.extensionNumber}, null, null, null);
        } else if (blfData.blfType == AppConstants.BLF_TYPE_TRUNK) {
            cursor = db.query(BLF_TABLE, null, BLF_TYPE + " = ? AND " + PORT_NUMBER + " = ? AND " + TRUNK_TYPE + " = ? AND " + CHANNEL_NUMBER + " = ?",
                    new String[]{"" + blfData.blfType, "" + blfData.portNumber, "" + blfData.trunkType, "" + blfData.channelNumber}, null, null, null);
        } else {
            Log.e(TAG, "Invalid BLF type.");
            return false;
        }

        if (cursor.getCount() > 0) {
            cursor.close();
            Log.e(TAG, "BLF is already added.");
            return false;
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put(BLF_TYPE, blfData.blfType);
        values.put(BLF_POSITION, blfData.blfPosition);
        values.put(NAME, blfData.name);
        // Fields a type does not use are stored as 0, so every row has all key columns set; trunk
        // rows leave number unset.
        if (blfData.blfType == AppConstants.BLF_TYPE_EXTENSION) {
            values.put(NUMBER, blfData.extensionNumber);
            values.put(TRUNK_TYPE, 0);
            values.put(PORT_NUMBER, 0);
            values.put(CHANNEL_NUMBER, 0);

        } else if (blfData.blfType == AppConstants.BLF_TYPE_TRUNK) {
            Log.d(TAG, "Channel number : " + blfData.channelNumber);
            values.put(TRUNK_TYPE, blfData.trunkType);
            values.put(PORT_NUMBER, blfData.portNumber);
            values.put(CHANNEL_NUMBER, blfData.channelNumber);
        } else {
            Log.e(TAG, "Invalid BLF type.");
            return false;
        }
        try {
            db.insert(BLF_TABLE, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * update names of the BLF entries of the given blf type
     */

    public synchronized void updateBLFList(int blfType) {
        // Refreshes stored names of BLF keys of one type. Extension keys take the name of a type
        // "0" contact with exactly that number, or the number itself; trunk keys take the
        // configured trunk name for their trunk type and port, or a name from
        // Utils.getBLFTrunkDisplayName.
        long blfId;
        String blfNumber;
        int portNumber, trunkType, channelNumber;
        Cursor contactCursor, trunkCursor;
        Cursor c = db.query(BLF_TABLE, null, BLF_TYPE + " = ?", new String[]{"" + blfType}, null, null, null);
        if (blfType == AppConstants.BLF_TYPE_EXTENSION) {
            while (c.moveToNext()) {
                String blfName = "";
                blfId = c.getLong(c.getColumnIndex(ID));
                blfNumber = c.getString(c.getColumnIndex(NUMBER));
                contactCursor = db.query(CONTACT_TABLE, null, NUMBER_TYPE + " = ? AND " + NUMBER + " = ? ",
                        new String[]{"0", blfNumber}, null, null, null);
                if(contactCursor.getCount() > 0) {
                    contactCursor.moveToNext();
                    blfName = contactCursor.getString(contactCursor.getColumnIndex(NAME));
                }

                if (TextUtils.isEmpty(blfName)) {
                    blfName = blfNumber;
                }

                ContentValues values = new ContentValues();
                values.put(NAME, blfName);
                try {
                    db.update(BLF_TABLE, values, ID + " = " + blfId, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                contactCursor.close();
            }
        } else if (blfType == AppConstants.BLF_TYPE_TRUNK) {
            while (c.moveToNext()) {
                String blfName = "";
                blfId = c.getLong(c.getColumnIndex(ID));
                portNumber = c.getInt(c.getColumnIndex(PORT_NUMBER));
                trunkType = c.getInt(c.getColumnIndex(TRUNK_TYPE));
                channelNumber = c.getInt(c.getColumnIndex(CHANNEL_NUMBER));

                // A key's trunk type is matched against the trunk list's port_type column.
                trunkCursor = db.query(TRUNK_NAME_LIST_TABLE, null, PORT_TYPE + " = ? AND " + PORT_NUMBER + " = ?",
                        new String[]{"" + trunkType, "" + portNumber}, null, null, null);
                if (trunkCursor.getCount() > 0) {
                    trunkCursor.moveToNext();
                    blfName = trunkCursor.getString(trunkCursor.getColumnIndex(TRUNK_NAME));
                }

                if (TextUtils.isEmpty(blfName)) {
                    BLFData blfData = new BLFData();
                    blfData.trunkType = trunkType;
                    blfData.portNumber = portNumber;
                    blfData.channelNumber = channelNumber;
                    blfName = Utils.getBLFTrunkDisplayName(blfData, (ApplicationController) mContext);
                }

                ContentValues values = new ContentValues();
                values.put(NAME, blfName);
                try {
                    db.update(BLF_TABLE, values, ID + " = " + blfId, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                trunkCursor.close();
            }
        }
        c.close();
    }

    /**
     * get BLF List From Data base
     */

    public synchronized HashMap<Integer, BLFData> getBLFListMap() {
        // Keyed by BLF position; if two rows share a position, the row read later replaces the
        // earlier one in the map.
        BLFData blfData;
        HashMap<Integer, BLFData> blfHashMap = new HashMap<>();
        Cursor c = db.query(BLF_TABLE, null, null, null, null, null, null);
        while (c.moveToNext()) {
            blfData = new BLFData();
            blfData.blfType = c.getInt(c.getColumnIndex(BLF_TYPE));
            blfData.blfPosition = c.getInt(c.getColumnIndex(BLF_POSITION));
            blfData.name = c.getString(c.getColumnIndex(NAME));
            blfData.extensionNumber = c.getString(c.getColumnIndex(NUMBER));
            blfData.trunkType = c.getInt(c.getColumnIndex(TRUNK_TYPE));
            blfData.portNumber = c.getInt(c.getColumnIndex(PORT_NUMBER));
            blfData.channelNumber = c.getInt(c.getColumnIndex(CHANNEL_NUMBER));

            blfHashMap.put(blfData.blfPosition, blfData);
        }
        c.close();
        return blfHashMap;
    }
    /**
     * get BLF List From Data base
     */

    public synchronized ArrayList<BLFData> getBLFList() {
        // Every BLF key in table order, with the same fields as getBLFListMap.
        BLFData blfData;
        ArrayList<BLFData> blfDataArrayList = new ArrayList<>();
        Cursor c = db.query(BLF_TABLE, null, null, null, null, null, null);
        while (c.moveToNext()) {
            blfData = new BLFData();
            blfData.blfType = c.getInt(c.getColumnIndex(BLF_TYPE));
            blfData.blfPosition = c.getInt(c.getColumnIndex(BLF_POSITION));
            blfData.name = c.getString(c.getColumnIndex(NAME));
            blfData.extensionNumber = c.getString(c.getColumnIndex(NUMBER));
            blfData.trunkType = c.getInt(c.getColumnIndex(TRUNK_TYPE));
            blfData.portNumber = c.getInt(c.getColumnIndex(PORT_NUMBER));
            blfData.channelNumber = c.getInt(c.getColumnIndex(CHANNEL_NUMBER));
            Log.d(TAG, "Channel number (in get blf list): " + blfData.channelNumber);
            blfDataArrayList.add(blfData);
        }
        c.close();
        return blfDataArrayList;
    }

    /**
     * is any blf in given position or not
     *
     * @param key index of selected blf
     */

    public synchronized boolean isBLFAddedForPosition(int key) {
        // True when any BLF key is stored at this position.
        Cursor c = db.query(BLF_TABLE, null, BLF_POSITION + " = ?", new String[]{"" + key}, null, null, null);
        if (c.getCount() > 0) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }
    }

    /**
     * delete BLF from BLF List
     *
     * @param key index of selected contact
     */
    public synchronized void deleteBLF(int key) {
        // Deletes every BLF key at this position.
        db.delete(BLF_TABLE, BLF_POSITION + " = ?", new String[]{"" + key});
    }

    /**
     * add Trunk Name
     *
     * @param trunkData Object of TrunkData
     */
    private synchronized void addTrunkName(TrunkData trunkData) {
        // Inserts one trunk name under its port type and port number.
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(PORT_TYPE, trunkData.portType);
            values.put(TRUNK_NAME, trunkData.trunkName);
            values.put(PORT_NUMBER, trunkData.portNumber);

            try {
                db.insert(TRUNK_NAME_LIST_TABLE, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * get Trunk Name List From Data base
     */

    public synchronized Cursor getTrunkNameList() {
        // Trunk names sorted without regard to case; the caller must close the cursor.
        return db.query(TRUNK_NAME_LIST_TABLE, null, null, null, null, null, "UPPER(" + TRUNK_NAME + ") ASC");
    }

    /**
     * Searches trunk names with the same seven patterns as getSortedAccountCode.
     */
    public synchronized Cursor getSortedTrunkNames(String queryString) {
        return db.query(TRUNK_NAME_LIST_TABLE, null,
                TRUNK_NAME + " like ? ESCAPE '@'"
                        + " OR " + TRUNK_NAME + " like ? ESCAPE '@'"
                        + " OR " + TRUNK_NAME + " like ? ESCAPE '@'"
                        + " OR " + TRUNK_NAME + " like ? ESCAPE '@'"
                        + " OR " + TRUNK_NAME + " like ? ESCAPE '@'"
                        + " OR " + TRUNK_NAME + " like ? ESCAPE '@'"
                        + " OR " + TRUNK_NAME + " like ? ESCAPE '@'",
                getNameSearchArgs(queryString), null, null,
                "UPPER(" + DatabaseManager.TRUNK_NAME + ") ASC");
    }

    /**
     * Deletes all trunk names before updateTrunkNameList inserts the new ones.
     */
    private synchronized void deleteTrunkNameList() {
        if (db.isOpen())
            db.delete(TRUNK_NAME_LIST_TABLE, null, null);
    }

    /**
     * to get trunk name for port type and port number
     *
     * @return String of trunk name
     */

    public synchronized String getTrunkNameForPortTypeAndPortNumber(int portType, int portNumber) {
        // Name of the first trunk with this port type and number, or "" when none is configured.
        String trunkName = "";//default trunk name set
        Cursor c = db.query(TRUNK_NAME_LIST_TABLE, null, PORT_TYPE + " = ? AND " + PORT_NUMBER + " = ?", new String[]{"" + portType, "" + portNumber}, null, null, null);
        if (c.getCount() > 0) {
            c.moveToNext();
            trunkName = c.getString(c.getColumnIndex(TRUNK_NAME));
        }
        c.close();
        return trunkName;
    }

    /**
     * Inserts one licensed feature id; skipped when the database is closed.
     */
    private synchronized void addFeatureIdInLicenseTable(int featureId) {
        Log.d(TAG, "inserting feature id = " + featureId);
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(FEATURE_ID, featureId);
            try {
                db.insert(LICENSE_FEATURE_LIST_TABLE, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes all licensed feature ids; errors are printed and ignored.
     */
    private synchronized void deleteLicenseFeatureList() {
        Log.d(TAG, "deleting all features from License config table.");
        if (db.isOpen()) {
            try {
                db.delete(LICENSE_FEATURE_LIST_TABLE, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the license list holds this feature id.
     */
    public boolean isFeatureIdAvailableInLicense(int feature) {
        Cursor cursor = db.query(LICENSE_FEATURE_LIST_TABLE, null, FEATURE_ID + " = ?", new String[]{"" + feature}, null, null, null);
        boolean isAvailable = cursor.getCount() > 0;
        cursor.close();

        return isAvailable;
    }
    /**
     * Inserts one emergency number with its index; only called in the mode that has this table.
     */
    private synchronized void addEmergencyNumber(ContactData contactData) {
        Log.d(TAG, "addEmergencyNumbers: ");
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(INDEX_VALUE, contactData.indexNumber);
            values.put(NUMBER, contactData.number);
            try {
                db.insert(EMERGENCY_NUMBER_TABLE, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes all emergency numbers; errors are printed and ignored.
     */
    private synchronized void deleteEmergencyNumbers() {
        Log.d(TAG, "deleteEmergencyNumbers: ");
        if (db.isOpen()) {
            try {
                db.delete(EMERGENCY_NUMBER_TABLE, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exact number match. Any error, such as the table not existing because onCreate only makes it
     * when isLanvilioModeEnabled() holds, gives false.
     */
    public synchronized boolean isEmergencyNumber(String contactNumber) {
        boolean isEmergencyNumber = false;
        try {
            if (!TextUtils.isEmpty(contactNumber)) {
                Cursor cursor = db.query(EMERGENCY_NUMBER_TABLE, null,
                        NUMBER + " = ?", new String[]{contactNumber}, null, null, null);

                if (cursor != null) {
                    isEmergencyNumber = cursor.getCount() != 0;
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isEmergencyNumber;
    }

    /**
     * Returns all phone rows of one device contact, or null when native contacts are disabled in
     * the app or READ_CONTACTS is not granted; callers must handle null and close the cursor.
     */
    public Cursor getNativeContactCursorForContactId(Context context, String mobileId) {
        Cursor c = null;
        if (((ApplicationController) context.getApplicationContext()).isNativeContactEnable() &&
                RequestPermission.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)) {
            c = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                    new String[]{mobileId},
                    null);
        }
        return c;
    }

    /**
     * Compares the stored phone number as an exact string, so "+1 234" and "1234" differ; null
     * under the same conditions as getNativeContactCursorForContactId.
     */
    public static Cursor getNativeContactCursorForNumber(Context context, String number) {
        Cursor c = null;
        if (((ApplicationController) context.getApplicationContext()).isNativeContactEnable() &&
                RequestPermission.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)) {
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.Profile.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};

            c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[]{number}, null);
        }
        return c;
    }

    /**
     * Appends the contact id and then the photo directory to the contacts content URI, giving the
     * URI of that contact's photo.
     */
    public static Uri getPhotoUri(long perId) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, perId);
        return Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    /**
     * Uses the platform's phone lookup, which compares phone numbers loosely rather than as exact
     * strings; Uri.encode keeps characters such as '#' and '+' from breaking the path. Returns
     * null when native contacts are off or not permitted.
     */
    public static Cursor getNativeContactFilterCursorForNumber(Context context, String number) {
        Cursor c = null;
        if (((ApplicationController) context.getApplicationContext()).isNativeContactEnable() &&
                RequestPermission.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)) {

            String[] projection = new String[]{
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.TYPE,
                    ContactsContract.PhoneLookup.PHOTO_URI,
                    ContactsContract.PhoneLookup.LABEL
            };
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));

            c = context.getContentResolver().query(uri, projection, null, null, null);
        }
        return c;
    }

    /**
     * Unread count of one conversation by _id, 0 when the row does not exist.
     */
    private synchronized int getMsgUnreadCountById(int id) {
        int unreadCount = 0;
        Cursor c = db.query(MESSAGE_TABLE, null, ID + " = " + id, null, null, null, null);
        if (c.getCount() != 0) {
            c.moveToNext();
            unreadCount = c.getInt(c.getColumnIndex(MESSAGE_UNREAD_COUNT));
        }
        c.close();
        Log.d(TAG, "unread count = " + unreadCount);
        return unreadCount;
    }

    /**
     * All messages, newest first; addMsgInDetail counts it to decide on pruning.
     */
    public synchronized Cursor getMsgDetailsList() {
        return db.query(MESSAGE_SUB_ENTRIES_TABLE, null, null, null, null, null, DATE_TIME + " DESC");
    }

    /**
     * delete the oldest message sub entries, keeping the newest ones, and fix the
     * conversations they belonged to
     */
    public synchronized void deleteMsgFromMsgSubEntries() {
        // Collects the conversations owning the rows to be pruned before deleting them, since
        // those rows are gone afterwards. "limit -1 offset 900" selects every row after the newest
        // 900 by date_time.
        long startTime = System.currentTimeMillis();
        beginTransaction();
        Cursor c = null;
        try {
            c = db.query(MESSAGE_SUB_ENTRIES_TABLE, null,
                    ID + " IN  (select " + ID + " from " + MESSAGE_SUB_ENTRIES_TABLE + " order by " + DATE_TIME
                            + " DESC limit -1 offset " + ENTRIES_NOT_TO_DELETED_AFTER_INSERTING + ")",
                    null, null, null, null, null);
            Log.d(TAG, "deleteMsgFromMsgSubEntries called :" + c.getCount());
            ArrayList<Integer> referenceIds = new ArrayList<>();
            while (c.moveToNext()) {
                int referenceId = c.getInt(c.getColumnIndex(REFERENCE_ID));
                if (!referenceIds.contains(referenceId)) {
                    referenceIds.add(referenceId);
                }
            }
            Log.d(TAG, "deleteMsgFromMsgSubEntries called :" + referenceIds.size());
            db.delete(MESSAGE_SUB_ENTRIES_TABLE,
                    ID + " in(select " + ID + " from " + MESSAGE_SUB_ENTRIES_TABLE + " order by " + DATE_TIME
                            + " DESC limit -1 offset " + ENTRIES_NOT_TO_DELETED_AFTER_INSERTING + ")",
                    null);
            // A conversation left with no messages gets null text and zero unread, which
            // deleteEmptyConversation later removes. Otherwise its unread count is capped at its
            // remaining messages whose sender is 2: 5 unread with 3 left becomes 3.
            for (int referenceId : referenceIds) {
                Cursor detailMsg = getDetailMsg(referenceId);
                ContentValues values = new ContentValues();
                if (detailMsg.getCount() <= 0) {
                    values.put(TEXT_MESSAGE, (String) null);
                    values.put(MESSAGE_UNREAD_COUNT, 0);
                    db.update(MESSAGE_TABLE, values, ID + " = " + referenceId, null);
                } else {
                    Cursor senderCursor = db.query(MESSAGE_SUB_ENTRIES_TABLE, null,
                            REFERENCE_ID + " =" + referenceId + " AND " + MESSAGE_SENDER + " =2",
                            null, null, null, null);
                    int count = senderCursor.getCount();
                    if (getMsgUnreadCountById(referenceId) > count) {
                        values.put(MESSAGE_UNREAD_COUNT, count);
                        db.update(MESSAGE_TABLE, values, ID + " = " + referenceId, null);
                    }
                    senderCursor.close();
                }
                detailMsg.close();
            }
            ApplicationController applicationController = (ApplicationController) mContext;
            // Asks the application's handler to refresh the message screen.
            applicationController.msgHandler.sendMessage(Message.obtain(applicationController.msgHandler, AppConstants.MSG_UPDATE_MESSAGE_SCREEN, 0, 0));
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error in deleteMsgFromMsgSubEntries()" + e.getCause());
        } finally {
            endTransaction();
            if (c != null) {
                c.close();
            }
        }
        Log.d(TAG, "Time taken to deleteMsgFromMsgSubEntries():" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Deletes no rows: conversations after the newest 899 by date_time get null text and zero
     * unread, leaving deleteEmptyConversation to remove them.
     */
    public synchronized void deleteContactFromMessageList() {
        ContentValues values = new ContentValues();
        values.put(TEXT_MESSAGE, (String) null);
        values.put(MESSAGE_UNREAD_COUNT, 0);
        db.update(MESSAGE_TABLE, values,
                ID + " in(select " + ID + " from " + MESSAGE_TABLE + " order by " + DATE_TIME
                        + " DESC limit -1 offset " + ENTRIES_NOT_TO_DELETED_BEFORE_INSERTING + ")", null);
    }

    /**
     * Deletes call-log rows after the newest 899 by date_time, so the insert that follows in
     * addCallLog leaves 900.
     */
    public synchronized void deleteOldCallLog() {
        db.delete(CALL_LOGS_TABLE, ID + " in(select " + ID + " from " + CALL_LOGS_TABLE + " order by " + DATE_TIME
                        + " DESC limit -1 offset " + ENTRIES_NOT_TO_DELETED_BEFORE_INSERTING + ")",
                null);
    }

    /**
     * Cursor over every call sub entry; addCallLog counts it to decide on pruning.
     */
    public synchronized Cursor getCallLogSubEntries() {
        return db.query(CALL_LOGS_SUB_ENTRIES_TABLE, null, null, null, null, null, null);
    }

    /**
     * delete the oldest call log sub entries, keeping the newest ones, and fix the
     * call log entries they belonged to
     */
    public synchronized void deleteOldCallLogSubEntries() {
        // Prunes sub entries after the newest 900 and repairs the summary rows they belonged to,
        // all in one transaction; affected ids are collected first because the deleted rows are
        // gone afterwards.
        beginTransaction();
        Cursor c = null;
        try {
            c = db.query(CALL_LOGS_SUB_ENTRIES_TABLE, null,
                    ID + " IN  (select " + ID + " from " + CALL_LOGS_SUB_ENTRIES_TABLE + " order by " + DATE_TIME
                            + " DESC limit -1 offset " + ENTRIES_NOT_TO_DELETED_AFTER_INSERTING + ")",
                    null, null, null, null, null);
            ArrayList<Integer> referenceIds = new ArrayList<>();
            while (c.moveToNext()) {
                int referenceId = c.getInt(c.getColumnIndex(REFERENCE_ID));
                if (!referenceIds.contains(referenceId)) {
                    referenceIds.add(referenceId);
                }
            }
            Log.d(TAG, "deleteOldCallLogSubEntries() called" + referenceIds);
            db.delete(CALL_LOGS_SUB_ENTRIES_TABLE,
                    ID + " in  (select " + ID + " from " + CALL_LOGS_SUB_ENTRIES_TABLE + " order by " + DATE_TIME
                            + " DESC limit -1 offset " + ENTRIES_NOT_TO_DELETED_AFTER_INSERTING + ")",
                    null);
            // A summary row with no sub entries left is deleted; otherwise each call type without
            // remaining sub entries has its flag cleared.
            for (int referenceId : referenceIds) {
                long callLogId = referenceId;
                if (getSubEntriesOfCallLog(callLogId, AppConstants.CALL_LOG_TYPE_ALL).getCount() == 0) {
                    deleteCallLog(callLogId, AppConstants.CALL_LOG_TYPE_ALL);
                    continue;
                }
                ContentValues values = new ContentValues();
                if (getSubEntriesOfCallLog(callLogId, AppConstants.CALL_LOG_TYPE_DIAL).getCount() == 0) {
                    values.put(IS_DIALED_CALL, 0);
                }
                if (getSubEntriesOfCallLog(callLogId, AppConstants.CALL_LOG_TYPE_RECEIVE).getCount() == 0) {
                    values.put(IS_RECEIVED_CALL, 0);
                }
                int missedCount = getSubEntriesOfCallLog(callLogId, AppConstants.CALL_LOG_TYPE_MISS).getCount();
                if (missedCount == 0) {
                    values.put(IS_MISSED_CALL, 0);
                } else if (missedCount < getMissedCallCount(referenceId)) {
                    values.put(MISSED_CALL_COUNT, missedCount);
                }
                if (values.size() > 0) {
                    db.update(CALL_LOGS_TABLE, values, ID + " =" + referenceId, null);
                }
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error in deleteOldCallLogSubEntries():" + e.getCause());
        } finally {
            endTransaction();
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Stored missed count of one summary row, 0 when the row does not exist.
     */
    private synchronized int getMissedCallCount(int id) {
        int missedCallCount = 0;
        Cursor c = db.query(CALL_LOGS_TABLE, null, ID + " = " + id, null, null, null, null);
        if (c.getCount() > 0) {
            c.moveToNext();
            missedCallCount = c.getInt(c.getColumnIndex(MISSED_CALL_COUNT));
        }
        c.close();
        return missedCallCount;
    }

    /**
     * inner class to manage database
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Version comes from getDatabaseVersion: 1 when isLanvilioModeEnabled() holds, 4
         * otherwise. Switching an existing database into that mode lowers the version and runs
         * onDowngrade; switching out of it runs onUpgrade from 1.
         */
        private DatabaseHelper(Context context) {
            super(context, DB_NAME, null, getDatabaseVersion());
        }

        /**
         * Creates every table in AllTableDataStructure's list except the emergency table, which is
         * made only when isLanvilioModeEnabled() holds.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            ArrayList<String> tablesNames = new AllTableDataStructure().getTablesNames();
            if(!((ApplicationController) mContext).isLanvilioModeEnabled()){
                tablesNames.remove(EMERGENCY_NUMBER_TABLE);
            }
            for (String tableName : tablesNames) {
                createTable(db, tableName);
            }
        }

        /**
         * In the mode with version 1 no step runs. Otherwise each step adds what that old version
         * lacked; steps are cumulative, so older databases pass through every later step.
         */
        @Override
        public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(((ApplicationController) mContext).isLanvilioModeEnabled()) {
                Log.d(TAG, "onUpgrade: For Lanvilio Mode");
            }else {
                // Steps run from oldVersion through newVersion inclusive: from 2 to 4 runs case 2,
                // case 3, and then the default for 4, which adds nothing. Cases 2 and 3 use IF NOT
                // EXISTS, so tables already present are left alone.
                while (oldVersion <= newVersion) {
                    switch (oldVersion) {
                        case 1:
                            db.execSQL("create table IF NOT EXISTS PresenceContacts (_id integer primary key autoincrement,"
                                    + NUMBER + " text,"
                                    + PRESENCE_STATUS_ICON_ID + " integer,"
                                    + PRESENCE_STATUS_MSG + " text"
                                    + ");");
                            // Moves favourites with presence on into PresenceContacts, keeping
                            // their _id, then rebuilds FavoritesContacts with only _id, name,
                            // number, number_type and index_value: copy to a temporary table, drop
                            // the old one, rename. This drops the presence columns, for which
                            // older SQLite has no DROP COLUMN.
                            db.execSQL("create table IF NOT EXISTS temp_favorites_table (_id integer primary key autoincrement,"
                                    + NAME + " text,"
                                    + NUMBER + " text,"
                                    + NUMBER_TYPE + " text,"
                                    + INDEX_VALUE + " integer"
                                    + ");");

                            String addPresenceContacts = "insert into " + PRESENCE_ENABLED_CONTACTS_TABLE + " select " +
                                    ID + ", " +
                                    NUMBER + ", " +
                                    PRESENCE_STATUS_ICON_ID + ", " +
                                    PRESENCE_STATUS_MSG + " from " +
                                    FAVORITES_CONTACTS_TABLE + " where " +
                                    IS_PRESENCE_ENABLED + " = 1";
                            db.execSQL(addPresenceContacts);

                            String copyTableData = "insert into temp_favorites_table " +
                                    " select _id, " +
                                    NAME + ", " +
                                    NUMBER + ", " +
                                    NUMBER_TYPE + ", " +
                                    INDEX_VALUE + " from " + FAVORITES_CONTACTS_TABLE;
                            db.execSQL(copyTableData);

                            String dropTable = "drop table if exists " + DatabaseManager.FAVORITES_CONTACTS_TABLE;
                            db.execSQL(dropTable);

                            db.execSQL("alter table temp_favorites_table rename to " + FAVORITES_CONTACTS_TABLE);
                            break;
                        case 2:
                            // Adds the server list and page zone tables.
                            db.execSQL("create table IF NOT EXISTS ServerList (_id integer primary key autoincrement,"
                                    + INTERNAL_SERVER_ADDR + " text,"
                                    + INTERNAL_SERVER_PORT + " text,"
                                    + EXTERNAL_SERVER_ADDR + " text,"
                                    + EXTERNAL_SERVER_PORT + " text"
                                    + ");");

                            db.execSQL("create table IF NOT EXISTS PageZoneList (_id integer primary key autoincrement,"
                                    + NAME + " text,"
                                    + NUMBER + " text"
                                    + ");");
                            break;
                        case 3:
                            // Adds the license feature table.
                            db.execSQL("create table IF NOT EXISTS LicenseFeatureList (_id integer primary key autoincrement,feature integer);");
                            break;
                        default:
                    }
                    oldVersion++;
                }
            }
        }

        /**
         * Checks every table in the schema map. A table whose column names or order differ, or
         * whose first row stores a type other than the declared one, is dropped and rebuilt,
         * losing its rows, and counts as a mismatch. A missing table is created. reSyncConfig is
         * then told whether any table was rebuilt on a mismatch.
         */
        @Override
        public synchronized void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onDowngrade() called with: db = [" + db + "], oldVersion = [" + oldVersion + "], newVersion = [" + newVersion + "]");
            HashMap<String, TableData> tableDataHashMap = new AllTableDataStructure().getAllTableData();
            ArrayList<String> allTablesName = new ArrayList<>(tableDataHashMap.keySet());
            boolean isTableMismatched = false;
            for (int i = 0; i < allTablesName.size(); i++) {
                String tableName = allTablesName.get(i);
                boolean tableExists = isTableExists(db, tableName);
                Log.d(TAG, "onDowngrade: tableExists " + tableExists);
                if (tableExists) {
                    Cursor c = db.query(tableName, null, null, null, null, null, null);
                    if (c.getCount() > 0) {
                        String[] columnsInCursor = c.getColumnNames();
                        Log.d(TAG, "onDowngrade: columnName in Cursor table" + Arrays.toString(columnsInCursor));
                        c.moveToFirst();
                        LinkedHashMap<String, TableColumnData> columnDataLinkedHashMap = tableDataHashMap.get(tableName).getColumnList();
                        ArrayList<String> allColumnName = new ArrayList<>(columnDataLinkedHashMap.keySet());
                        // Column names are compared as ordered lists, so the same columns in
                        // another order also count as a mismatch.
                        boolean isColumnNameMatch = allColumnName.equals(Arrays.asList(columnsInCursor));
                        if (isColumnNameMatch) {
                            for (int j = 0; j < allColumnName.size(); j++) {
                                String tableColumnType = columnDataLinkedHashMap.get(allColumnName.get(j)).getColumnType();//tableType
                                // Only the first row's stored type is checked, e.g. declared
                                // "text" with an integer in that row rebuilds the table.
                                String currentColumnType = columnType(c.getType(c.getColumnIndex(allColumnName.get(j))));
                                // an empty value has no type of its own and fits any column
                                boolean columnTypeMatch = tableColumnType.equals(currentColumnType) || currentColumnType.equals("null");
                                if (columnTypeMatch) {
                                    Log.d(TAG, "onDowngrade: Column type Match " + allColumnName.get(j));
                                } else {
                                    Log.d(TAG, "onDowngrade: Column type MisMatch drop Table & Create New " + allColumnName.get(j));
                                    dropTable(db, tableName);
                                    createTable(db, tableName);
                                    isTableMismatched = true;break;
                                }
                            }
                        } else {
                            Log.d(TAG, "onDowngrade: Column Count Mismatch Drop Table & Create new");
                            dropTable(db, tableName);
                            createTable(db, tableName);
                            isTableMismatched = true;
                        }
                        c.close();
                    } else {
                        // An empty table is rebuilt unconditionally, since it has no row to check
                        // and nothing to lose; this does not count as a mismatch.
                        Log.d(TAG, "onDowngrade: Cursor Count==0 Drop Table & Create New");
                        dropTable(db, tableName);
                        createTable(db, tableName);
                    }
                } else {
                    createTable(db, tableName);
                }
            }
            Log.d(TAG, "onDowngrade: isTableMissMatch " + isTableMismatched);
            // Passes whether any table lost rows, so the listener can decide to fetch the
            // configuration again.
            reSyncConfig.reSyncConfig(isTableMismatched);
        }
    }

    /**
     * Maps a cursor field type to the type word the schema declares, so onDowngrade can compare
     * them as strings; types other than these five give "", which matches nothing.
     */
    private String columnType(int columnTypeInCursor) {
        switch (columnTypeInCursor) {
            case Cursor.FIELD_TYPE_NULL:
                return "null";
            case Cursor.FIELD_TYPE_INTEGER:
                return "integer";
            case Cursor.FIELD_TYPE_FLOAT:
                return "float";
            case Cursor.FIELD_TYPE_STRING:
                return "text";
            case Cursor.FIELD_TYPE_BLOB:
                return "blob";
            default:
                return "";
        }
    }

    /**
     * Version reported to SQLiteOpenHelper: 1 when isLanvilioModeEnabled() holds, 4 otherwise;
     * requires mContext to be the ApplicationController.
     */
    private int getDatabaseVersion() {
        return ((ApplicationController) mContext).isLanvilioModeEnabled() ? 1 : 4;
    }
}
