/*
 * Builds the whole schema once, in the constructor, through table(). That method registers each
 * table under its name in a map and appends the name to a list. The map gives each table's
 * columns, and the list keeps the order of registration, which a HashMap does not. A table's
 * columns keep the order of their addColumn calls, since TableData stores them in a LinkedHashMap.
 * The two sub-entry tables carry a foreign key pointing at the _id of the table registered just
 * before each of them.
 */
package com.fenrivel.varta.adr.controller.database;

import static com.fenrivel.varta.adr.controller.AppConstants.DB_COLUMN_DATATYPE_INTEGER;
import static com.fenrivel.varta.adr.controller.AppConstants.DB_COLUMN_DATATYPE_TEXT;
import static com.fenrivel.varta.adr.controller.DatabaseManager.*;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The schema of the app's database: every table of DatabaseManager with its columns in order.
 * DatabaseManager creates the tables from it and, after a downgrade, checks the existing tables
 * against it. Each table starts with the row id "_id"; the tables that onUpgrade creates by hand
 * (PresenceContacts, FavoritesContacts, ServerList, PageZoneList, LicenseFeatureList) have the
 * same columns here.
 */
public class AllTableDataStructure {
    /**
     * Keyed by table name, so a name registered twice would keep only its last definition while
     * tablesNames listed it twice; each name is therefore registered once.
     */
    private final HashMap<String, TableData> allTableData = new HashMap<>();
    /**
     * Registration order, which is the order getTablesNames returns.
     */
    private final ArrayList<String> tablesNames = new ArrayList<>();

    /**
     * The order of these calls is the table order, and each parent table (call logs, messages)
     * comes before the table of its sub-entries.
     */
    public AllTableDataStructure() {
        table(COS_TABLE).addColumn(TIME_ZONE, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(FEATURE_ID, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(IS_MENU_FEATURE, DB_COLUMN_DATATYPE_INTEGER, false);
        table(SHORTCUT_TABLE).addColumn(FEATURE_ID, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(SHORTCUT_POSITION, DB_COLUMN_DATATYPE_INTEGER, false);
        // One TEXT column per language, keyed by INDEX_VALUE.
        table(LANGUAGE_TABLE).addColumn(INDEX_VALUE, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(ENGLISH, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(FRENCH, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(GERMAN, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(SPANISH, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(PORTUGUESE, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(ITALIAN, DB_COLUMN_DATATYPE_TEXT, false);
        table(CONTACT_TABLE).addColumn(NAME, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(NUMBER, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(NUMBER_TYPE, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(INDEX_VALUE, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(CONTACT_PART, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(PORT_TYPE, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(CUG_CODE, DB_COLUMN_DATATYPE_TEXT, false);
        // nameAndNumber gives this table three columns: _id, NAME and NUMBER.
        nameAndNumber(ACCOUNT_CODE_TABLE);
        nameAndNumber(PAGE_ZONE_TABLE);
        // Addresses and ports alike are TEXT columns.
        table(SERVER_LIST_TABLE).addColumn(INTERNAL_SERVER_ADDR, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(INTERNAL_SERVER_PORT, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(EXTERNAL_SERVER_ADDR, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(EXTERNAL_SERVER_PORT, DB_COLUMN_DATATYPE_TEXT, false);
        nameAndNumber(AUTO_REDIAL_TABLE);
        nameAndNumber(AUTO_CALL_BACK_TABLE);
        table(PRESENCE_TABLE).addColumn(INDEX_VALUE, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(PRESENCE_STRING, DB_COLUMN_DATATYPE_TEXT, false);
        table(DND_TABLE).addColumn(INDEX_VALUE, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(DND_STRING, DB_COLUMN_DATATYPE_TEXT, false);
        // BLF keys hold seven columns after _id; the names and numbers are TEXT and the rest are
        // INTEGER.
        table(BLF_TABLE).addColumn(BLF_TYPE, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(BLF_POSITION, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(NAME, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(NUMBER, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(TRUNK_TYPE, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(PORT_NUMBER, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(CHANNEL_NUMBER, DB_COLUMN_DATATYPE_INTEGER, false);
        table(TRUNK_NAME_LIST_TABLE).addColumn(PORT_TYPE, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(TRUNK_NAME, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(PORT_NUMBER, DB_COLUMN_DATATYPE_INTEGER, false);
        // Same first four columns after _id as CONTACT_TABLE, without the part, port type and CUG
        // columns.
        table(FAVORITES_CONTACTS_TABLE).addColumn(NAME, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(NUMBER, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(NUMBER_TYPE, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(INDEX_VALUE, DB_COLUMN_DATATYPE_INTEGER, false);
        table(PRESENCE_ENABLED_CONTACTS_TABLE).addColumn(NUMBER, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(PRESENCE_STATUS_ICON_ID, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(PRESENCE_STATUS_MSG, DB_COLUMN_DATATYPE_TEXT, false);
        // The widest table, with _id plus fifteen columns. Its _id is the value that the sub-entry
        // rows' REFERENCE_ID points to.
        table(CALL_LOGS_TABLE).addColumn(NAME, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(NUMBER, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(NUMBER_TYPE, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(INDEX_VALUE, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(DATE_TIME, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(TRUNK_ID, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(TAC_CODE, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(CUG_CODE, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(IS_MISSED_CALL, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(IS_DIALED_CALL, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(IS_RECEIVED_CALL, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(MISSED_CALL_TIME, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(DIALED_CALL_TIME, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(RECEIVED_CALL_TIME, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(MISSED_CALL_COUNT, DB_COLUMN_DATATYPE_INTEGER, false);
        // setForeignKey is chained on this table's TableData, so it marks REFERENCE_ID here as
        // referring to ID of CALL_LOGS_TABLE. It adds no column of its own, which is why
        // REFERENCE_ID is also added with addColumn.
        table(CALL_LOGS_SUB_ENTRIES_TABLE).addColumn(CALL_LOG_TYPE, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(DATE_TIME, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(REFERENCE_ID, DB_COLUMN_DATATYPE_INTEGER, false)
                .setForeignKey(REFERENCE_ID, CALL_LOGS_TABLE, ID);
        // A single column after _id.
        table(LICENSE_FEATURE_LIST_TABLE).addColumn(FEATURE_ID, DB_COLUMN_DATATYPE_INTEGER, false);
        table(MESSAGE_TABLE).addColumn(NAME, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(NUMBER, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(NUMBER_TYPE, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(TEXT_MESSAGE, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(DATE_TIME, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(MESSAGE_UNREAD_COUNT, DB_COLUMN_DATATYPE_INTEGER, false);
        // Same pattern as the call-log sub-entries, with REFERENCE_ID pointing at MESSAGE_TABLE's
        // ID.
        table(MESSAGE_SUB_ENTRIES_TABLE).addColumn(TEXT_MESSAGE, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(DATE_TIME, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(MESSAGE_TYPE, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(MESSAGE_SENDER, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(MESSAGE_SENT_STATUS, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(REFERENCE_ID, DB_COLUMN_DATATYPE_INTEGER, false)
                .setForeignKey(REFERENCE_ID, MESSAGE_TABLE, ID);
        table(TRUNK_ACCESS_CODES_TABLE).addColumn(TAC_ID, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(TRUNK_ACCESS_CODE, DB_COLUMN_DATATYPE_TEXT, false);
        // The last table registered, so it is the last name in getTablesNames.
        table(EMERGENCY_NUMBER_TABLE).addColumn(INDEX_VALUE, DB_COLUMN_DATATYPE_INTEGER, false)
                .addColumn(NUMBER, DB_COLUMN_DATATYPE_TEXT, false);
    }

    /** A new table whose first column is the row id. */
    private TableData table(String name) {
        // The only column passed primaryKey true, so every table has exactly one primary key, and
        // it is the first column.
        TableData tableData = new TableData().addColumn(ID, DB_COLUMN_DATATYPE_INTEGER, true);
        allTableData.put(name, tableData);
        tablesNames.add(name);
        return tableData;
    }

    /**
     * Shared by the four tables that hold only a name and a number.
     */
    private void nameAndNumber(String name) {
        table(name).addColumn(NAME, DB_COLUMN_DATATYPE_TEXT, false)
                .addColumn(NUMBER, DB_COLUMN_DATATYPE_TEXT, false);
    }

    /**
     * Returns the live map, not a copy, so a caller that changes it changes this schema.
     */
    public HashMap<String, TableData> getAllTableData() {
        return allTableData;
    }

    /** The table names in creation order; a new list that the caller may change. */
    public ArrayList<String> getTablesNames() {
        // Copied so that reordering or removing names in the returned list leaves the stored order
        // intact.
        return new ArrayList<>(tablesNames);
    }
}
