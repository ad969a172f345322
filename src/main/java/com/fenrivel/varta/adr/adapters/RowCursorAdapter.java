package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.Utils;

/**
 * Base of the cursor adapters that show one row_two_line per record: an optional icon, a title,
 * a second line and a small text on the right.
 */
abstract class RowCursorAdapter extends CursorAdapter {

    RowCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    /**
     * Swaps in a freshly queried cursor. The old one is not closed, because the screens keep
     * using the cursor they handed over.
     */
    public void setNewCursor(Cursor cursor) {
        swapCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_two_line, parent, false);
    }

    static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index == -1 || cursor.isNull(index)) ? "" : cursor.getString(index);
    }

    static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index == -1 || cursor.isNull(index)) ? 0 : cursor.getLong(index);
    }

    static void setTexts(View row, CharSequence title, CharSequence subtitle, CharSequence info) {
        setText((TextView) row.findViewById(R.id.row_title), title);
        setText((TextView) row.findViewById(R.id.row_subtitle), subtitle);
        setText((TextView) row.findViewById(R.id.row_info), info);
    }

    private static void setText(TextView textView, CharSequence text) {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    static void setIcon(View row, int drawableId) {
        ImageView icon = row.findViewById(R.id.row_icon);
        if (drawableId == 0) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setImageResource(drawableId);
            icon.setVisibility(View.VISIBLE);
        }
    }

    /** The recycled row, else a new one inflated from layoutId. */
    static View getRowView(Context context, View convertView, ViewGroup parent, int layoutId) {
        return convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    /**
     * Shows the stored presence of a watched extension (number type "0"); other numbers and
     * numbers nobody watches show no icon.
     */
    static void bindPresence(Context context, View row, String numberType, String number) {
        DatabaseManager databaseManager = DatabaseManager.getInstance(context);
        String presenceMsg = null;
        if ("0".equals(numberType) && !TextUtils.isEmpty(number) && databaseManager.isPresenceEnabled(number))
            presenceMsg = databaseManager.getPresenceStatusMessage(number);
        setIcon(row, presenceMsg == null ? 0 : Utils.getPresenceIconFromPresenceMessage(presenceMsg));
    }

    /**
     * Label of the number types the contact tables store: "0" extension, "1" corporate
     * directory, anything else a phone contact.
     */
    static String getNumberTypeLabel(Context context, String numberType) {
        if ("0".equals(numberType))
            return context.getString(R.string.contact_type_extension);
        if ("1".equals(numberType))
            return context.getString(R.string.contact_type_corp_directory);
        return context.getString(R.string.contact_type_phone);
    }

    static String formatDateTime(Context context, long time) {
        return DateUtils.formatDateTime(context, time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
