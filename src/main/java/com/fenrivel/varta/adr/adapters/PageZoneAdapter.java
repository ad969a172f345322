package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.database.Cursor;

/**
 * Page zones (PageZoneList): name and zone number, bound as AccountCodeAdapter binds its rows.
 */
public class PageZoneAdapter extends AccountCodeAdapter {

    public PageZoneAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }
}
