/*
 * Binds one conversation row. The title is the partner's name, or the number when the name is
 * empty; the last message goes below; the time and unread count go on the right.
 */
package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.fenrivel.varta.adr.R;

/**
 * Conversations (MessageList): partner, last message and its time, and the unread count.
 */
public class MessageListAdapter extends RowCursorAdapter {

    public MessageListAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String name = getString(cursor, "name");
        String title = TextUtils.isEmpty(name) ? getString(cursor, "number") : name;
        long unread = getLong(cursor, "message_unread_count");
        long time = getLong(cursor, "date_time");
        // A zero time, which getLong also returns for a null or missing column, shows no date
        // instead of formatting epoch zero.
        String info = time == 0 ? "" : formatDateTime(context, time);
        if (unread > 0)
            info = context.getString(R.string.unread_count_text, unread) + " " + info;
        setTexts(view, title, getString(cursor, "text_message"), info.trim());
        setIcon(view, 0);
    }
}
