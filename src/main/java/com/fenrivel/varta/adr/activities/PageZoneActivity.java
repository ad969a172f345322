package com.fenrivel.varta.adr.activities;

import android.database.Cursor;
import android.widget.CursorAdapter;

import com.fenrivel.varta.adr.controller.OsCompatibility;

/**
 * Picks a page zone from the zones the configuration stored (PageZoneList) and returns its
 * number as "pageZoneNumber".
 */
public class PageZoneActivity extends SearchListActivity {

    @Override
    int getTitleId() {
        return R.string.page_zones_title;
    }

    @Override
    Cursor getAllRows() {
        return mDatabaseManager.getPageZoneData();
    }

    @Override
    Cursor getMatchingRows(String escapedText) {
        return mDatabaseManager.getSortedPageZone(escapedText);
    }

    @Override
    CursorAdapter createAdapter(Cursor cursor) {
        return OsCompatibility.getPageZoneAdapter(this, cursor);
    }

    @Override
    String getResultKey() {
        return "pageZoneNumber";
    }
}
