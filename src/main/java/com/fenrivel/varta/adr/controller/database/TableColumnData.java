package com.fenrivel.varta.adr.controller.database;

/** One column: its SQLite type (AppConstants DB_COLUMN_DATATYPE_*) and whether it is the primary key. */
public class TableColumnData {
    private final String columnType;
    private final boolean primaryKey;

    public TableColumnData(String columnType, boolean primaryKey) {
        this.columnType = columnType;
        this.primaryKey = primaryKey;
    }

    public String getColumnType() {
        return columnType;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }
}
