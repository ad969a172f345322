/*
 * Binds one trunk row of the cursor to a list item. The first text is the trunk name, the second
 * pairs the port type's prefix with the port number, and the third text is empty, with icon 0.
 */
package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.controller.ApplicationController;

/**
 * Trunks (TrunkNameList): name, with the port type (CO, BRI, SIP, ...) and port number.
 */
public class TrunkListAdapter extends RowCursorAdapter {

    public TrunkListAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The port_type column is read as a long and narrowed to int. The application controller
        // maps it to a prefix such as "BRI", and any type it does not know gives an empty prefix.
        String portType = ((ApplicationController) context.getApplicationContext()).getTrunkNameFromType((int) getLong(cursor, "port_type"));
        setTexts(view, getString(cursor, "trunk_name"), context.getString(R.string.trunk_port_text,
                portType, getLong(cursor, "port_number")), "");
        setIcon(view, 0);
    }
}
