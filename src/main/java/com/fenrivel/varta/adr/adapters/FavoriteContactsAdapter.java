package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.database.Cursor;

/**
 * Rows of the FavoritesContacts table: name, number and type, with presence for extensions,
 * bound as ContactsAdapter binds the contact list.
 */
public class FavoriteContactsAdapter extends ContactsAdapter {

    public FavoriteContactsAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }
}
