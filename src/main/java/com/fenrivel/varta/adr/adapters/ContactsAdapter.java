package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

/**
 * Rows of the ContactList table: name, number with its type, and the presence of watched
 * extensions. FavoriteContactsAdapter shows the FavoritesContacts table, which has the same
 * columns, the same way.
 */
public class ContactsAdapter extends RowCursorAdapter {

    public ContactsAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String number = getString(cursor, "number");
        String numberType = getString(cursor, "number_type");
        setTexts(view, getString(cursor, "name"), number, getNumberTypeLabel(context, numberType));
        bindPresence(context, view, numberType, number);
    }
}
