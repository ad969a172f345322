/*
 * Shows each stored presence string as the row title, with the icon Utils derives from that same
 * string. The second line and the right-hand text stay hidden because setTexts hides empty text.
 */
package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.fenrivel.varta.adr.controller.Utils;

/**
 * The presence messages the PBX offers (Presence table), each with its status icon.
 */
public class PresenceAdapter extends RowCursorAdapter {

    public PresenceAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String presence = getString(cursor, "presence_string");
        setTexts(view, presence, "", "");
        setIcon(view, Utils.getPresenceIconFromPresenceMessage(presence));
    }
}
