package com.fenrivel.varta.adr.controller.database;

/**
 * Told by DatabaseManager after a downgrade has checked every table. tableMismatch is true when a
 * table did not match AllTableDataStructure and was created anew, so its configuration has to be
 * fetched again.
 */
public interface ReSyncConfig {
    void reSyncConfig(boolean tableMismatch);
}
