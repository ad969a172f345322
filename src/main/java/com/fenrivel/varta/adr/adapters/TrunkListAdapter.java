package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.fenrivel.varta.adr.R;

/**
 * Trunks (TrunkNameList): name, with port type and port number.
 */
public class TrunkListAdapter extends RowCursorAdapter {

    public TrunkListAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        setTexts(view, getString(cursor, "trunk_name"), context.getString(R.string.trunk_port_text,
                getLong(cursor, "port_type"), getLong(cursor, "port_number")), "");
        setIcon(view, 0);
    }
}
