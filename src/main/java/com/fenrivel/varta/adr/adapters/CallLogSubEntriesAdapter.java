/*
 * Turns each CallLogsSubEntries row into a kind label and its formatted time, with no right-hand
 * text and no icon.
 */
package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.fenrivel.varta.adr.R;

/**
 * History of one call-log entry (CallLogsSubEntries): the kind of each call and its time.
 */
public class CallLogSubEntriesAdapter extends RowCursorAdapter {

    public CallLogSubEntriesAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int kind;
        // Type 1 is missed and 2 is dialed. Any other value, including the 0 that getLong returns
        // for a missing or null column, counts as received.
        switch ((int) getLong(cursor, "call_log_type")) {
            case 1: kind = R.string.call_log_missed; break;
            case 2: kind = R.string.call_log_dialed; break;
            default: kind = R.string.call_log_received; break;
        }
        setTexts(view, context.getString(kind), formatDateTime(context, getLong(cursor, "date_time")), "");
        setIcon(view, 0);
    }
}
