package com.fenrivel.varta.adr.activities;

import android.os.Bundle;

/**
 * The contacts screen in picker mode. Screens that need a number open it for a result with the
 * extras "flag" ("EditTextPref") and "editTextType" (1 extensions only, 2 every contact). Tapping
 * a number returns Name, Number and NumberType (ContactDetailFragment); back returns
 * RESULT_CANCELED.
 */
public class ContactPickerActivity extends ContactsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isContactPickerActivityCall = true;
        super.onCreate(savedInstanceState);
    }
}
