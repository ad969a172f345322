/*
 * Supplies SearchListActivity with account-code cursors from the database manager, the whole set
 * or the rows matching the search text, plus an adapter and the key the picked code is returned
 * under.
 */
package com.fenrivel.varta.adr.activities;

import android.database.Cursor;
import android.widget.CursorAdapter;

import com.fenrivel.varta.adr.controller.OsCompatibility;

/**
 * Picks an account code from the codes the configuration stored (Account_Codes) and returns it
 * as "AccountCodeNumber".
 */
public class AccountCodesActivity extends SearchListActivity {

    @Override
    int getTitleId() {
        return R.string.account_codes_title;
    }

    @Override
    Cursor getAllRows() {
        return mDatabaseManager.getAccountCodes();
    }

    @Override
    Cursor getMatchingRows(String escapedText) {
        // The text arrives already escaped, and is handed to the sorted query as it is.
        return mDatabaseManager.getSortedAccountCode(escapedText);
    }

    @Override
    CursorAdapter createAdapter(Cursor cursor) {
        return OsCompatibility.getAccountCodeAdapter(this, cursor);
    }

    @Override
    String getResultKey() {
        // A caller reading the result must use this exact key.
        return "AccountCodeNumber";
    }
}
