package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

/**
 * Rows of the FavoritesContacts table: name, number and type, with presence for extensions.
 */
public class FavoriteContactsAdapter extends RowCursorAdapter {

    public FavoriteContactsAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String number = getString(cursor, "number");
        String numberType = getString(cursor, "number_type");
        setTexts(view, getString(cursor, "name"), number, getNumberTypeLabel(context, numberType));
        if ("0".equals(numberType))
            bindPresence(context, view, number);
        else
            setIcon(view, 0);
    }
}
