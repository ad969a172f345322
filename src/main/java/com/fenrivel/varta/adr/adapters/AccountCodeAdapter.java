package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

/**
 * Account codes (Account_Codes): name and code. PageZoneAdapter shows page zones, whose rows
 * have the same name and number columns, the same way.
 */
public class AccountCodeAdapter extends RowCursorAdapter {

    public AccountCodeAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        setTexts(view, getString(cursor, "name"), getString(cursor, "number"), "");
        setIcon(view, 0);
    }
}
