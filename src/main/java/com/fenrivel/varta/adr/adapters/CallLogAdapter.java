/*
 * Binds one CallLogsList row per entry. The title comes from the name, the number or a fallback
 * string, and the time comes from the column that matches callLogType. Presence goes through the
 * shared bindPresence helper, using the row's number type.
 */
package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.fenrivel.varta.adr.R;

/**
 * Rows of the CallLogsList table for one list: 1 missed, 2 dialed, 3 received, 4 all. The time
 * shown is the one of that list's kind; the all list shows the latest call and the missed count.
 */
public class CallLogAdapter extends RowCursorAdapter {

    private final int callLogType;

    public CallLogAdapter(Context context, Cursor cursor, int callLogType, int flags) {
        super(context, cursor, flags);
        this.callLogType = callLogType;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String name = getString(cursor, "name");
        String number = getString(cursor, "number");
        String title;
        // The stored marker PRI_CLI_REST takes priority over a real name; after it, an empty name
        // falls back to the number and then to the unknown string.
        if ("PRI_CLI_REST".equals(name))
            title = context.getString(R.string.private_number);
        else if (!TextUtils.isEmpty(name))
            title = name;
        else if (!TextUtils.isEmpty(number))
            title = number;
        else
            title = context.getString(R.string.unknown);

        String timeColumn;
        switch (callLogType) {
            case 1: timeColumn = "missed_call_time"; break;
            case 2: timeColumn = "dialed_call_time"; break;
            case 3: timeColumn = "received_call_time"; break;
            default: timeColumn = "date_time"; break;
        }
        // When the title already is the number, the number is not repeated below it.
        String subtitle = title.equals(number) ? "" : number;
        long missedCount = getLong(cursor, "missed_call_count");
        // Only the missed and all lists add the count. With a count of 2 and number 101 the line
        // becomes the formatted count, a space and 101; when the number is empty, trim drops the
        // trailing space.
        if ((callLogType == 1 || callLogType == 4) && missedCount > 0)
            subtitle = context.getString(R.string.missed_call_count_text, missedCount) + " " + subtitle;
        setTexts(view, title, subtitle.trim(), formatDateTime(context, getLong(cursor, timeColumn)));

        bindPresence(context, view, getString(cursor, "number_type"), number);
    }
}
