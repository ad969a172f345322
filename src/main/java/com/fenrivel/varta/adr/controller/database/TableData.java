package com.fenrivel.varta.adr.controller.database;

import java.util.LinkedHashMap;

/**
 * One table: its columns in order, and, for a table of sub-entries, the column that refers to the
 * parent table's primary key (rows go with their parent row).
 */
public class TableData {
    private final LinkedHashMap<String, TableColumnData> columnList = new LinkedHashMap<>();
    private boolean hasForeignKey;
    private String foreignKeyColumn;
    private String relationsTable;
    private String primaryKeyColumn;

    TableData addColumn(String name, String type, boolean primaryKey) {
        columnList.put(name, new TableColumnData(type, primaryKey));
        return this;
    }

    TableData setForeignKey(String foreignKeyColumn, String relationsTable, String primaryKeyColumn) {
        this.hasForeignKey = true;
        this.foreignKeyColumn = foreignKeyColumn;
        this.relationsTable = relationsTable;
        this.primaryKeyColumn = primaryKeyColumn;
        return this;
    }

    public LinkedHashMap<String, TableColumnData> getColumnList() {
        return columnList;
    }

    public boolean isHasForeignKey() {
        return hasForeignKey;
    }

    public String getForeignKeyColumn() {
        return foreignKeyColumn;
    }

    public String getRelationsTable() {
        return relationsTable;
    }

    public String getPrimaryKeyColumn() {
        return primaryKeyColumn;
    }
}
