package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;

import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.DatabaseManager;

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
        if (AppConstants.CONTACT_TYPE_NATIVE.equals(numberType)) {
            // A phone contact keeps the contacts provider's id in the number column; its first
            // phone number is shown, as its detail lists them.
            Cursor phones = DatabaseManager.getInstance(context).getNativeContactCursorForContactId(context, number);
            number = "";
            if (phones != null) {
                if (phones.moveToFirst())
                    number = getString(phones, ContactsContract.CommonDataKinds.Phone.NUMBER);
                phones.close();
            }
        }
        setTexts(view, getString(cursor, "name"), number, getNumberTypeLabel(context, numberType));
        bindPresence(context, view, numberType, number);
    }
}
