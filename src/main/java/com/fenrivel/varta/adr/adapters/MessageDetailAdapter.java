/*
 * Inflates its own row_message_detail layout instead of the base row and aligns each message by
 * its sender. The info line joins the time and the message kind, and adds the sending state only
 * for own messages.
 */
package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrivel.varta.adr.R;

/**
 * Messages of one conversation (MessageSubList). Own messages (sender 1) sit on the right with
 * their kind (1 IM, 2 SMS) and sending state (1 sending, 2 sent, 3 failed); received ones on the
 * left.
 */
public class MessageDetailAdapter extends RowCursorAdapter {

    public MessageDetailAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_message_detail, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        boolean isMine = getLong(cursor, "message_sender") == 1;
        String info = formatDateTime(context, getLong(cursor, "date_time")) + "  "
                + context.getString(getLong(cursor, "message_type") == 2 ? R.string.sms_label : R.string.im_label);
        if (isMine) {
            int status = (int) getLong(cursor, "message_sent_status");
            // Status 3 shows failed and 2 shows sent; anything else, including 0 for a missing
            // column, shows sending.
            info = info + "  " + context.getString(status == 3 ? R.string.message_failed
                    : status == 2 ? R.string.message_sent : R.string.message_sending);
        }
        TextView text = view.findViewById(R.id.message_text);
        text.setText(getString(cursor, "text_message"));
        // Background and gravity are set on every bind, so a recycled row moves to the correct
        // side with the correct color.
        text.setBackgroundResource(isMine ? R.color.ui_own_message : R.color.ui_remote_message);
        ((TextView) view.findViewById(R.id.message_info)).setText(info);
        ((LinearLayout) view).setGravity(isMine ? Gravity.END : Gravity.START);
    }
}
