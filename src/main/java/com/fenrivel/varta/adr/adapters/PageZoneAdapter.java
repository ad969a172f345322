package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

/**
 * Page zones (PageZoneList): name and zone number.
 */
public class PageZoneAdapter extends RowCursorAdapter {

    public PageZoneAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        setTexts(view, getString(cursor, "name"), getString(cursor, "number"), "");
        setIcon(view, 0);
    }
}
