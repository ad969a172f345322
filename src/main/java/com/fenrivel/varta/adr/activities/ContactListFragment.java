/*
 * Builds ContactsActivity's contact list from a cursor that DatabaseManager returns for the
 * activity's current part type. The cursor is kept in the public field cursor, so the activity,
 * the adapter, the letter index and the context menu all read the same rows by list position.
 * onCreateView only inflates the views and adds the letter column. Rows are loaded in
 * onActivityCreated, once the host activity exists, which is why the reload methods return early
 * while mContactAdapter is still null. Every later reload goes through showContacts, which swaps
 * the cursor held by the adapter.
 */
package com.fenrivel.varta.adr.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenrivel.varta.adr.adapters.ContactsAdapter;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.OsCompatibility;

/**
 * The contact list of ContactsActivity for its current filter (or search text), with an A-Z
 * index that jumps to the first name of a letter. A tap opens the contact's detail; a long press
 * on a PBX directory contact offers edit and delete when the directory may be changed.
 */
public class ContactListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Menu item ids for the context menu; the same values are passed on to ContactsActivity as the
     * action codes of showContactOptions and showConfirmationDialog.
     */
    private static final int EDIT_CONTACT = 7, DELETE_CONTACT = 8;
    /**
     * Index characters in display order: '#' covers every name whose first character is not a
     * letter, and each other character covers names starting with that capital.
     */
    private static final String INDEX_LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Current rows of the list; replaced on each reload and handed to ContactsActivity on a tap.
     */
    public Cursor cursor = null;
    public ContactsAdapter mContactAdapter = null;
    /**
     * The column of index letters; hidden while a search text filters the list.
     */
    public View alphabeticLinearLayout = null;
    private ContactsActivity mContactsActivity = null;
    private DatabaseManager mDatabaseManager = null;
    private ListView contactList = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_list_fragment, container, false);
        contactList = view.findViewById(R.id.contact_list);
        alphabeticLinearLayout = view.findViewById(R.id.alphabetic_index);
        // Adds one TextView per index character (27 in all), each with height 0 and weight 1, so
        // the letters share the column's height equally.
        for (int i = 0; i < INDEX_LETTERS.length(); i++) {
            // A final copy is taken on each pass so each click listener scrolls to its own letter.
            final String letter = INDEX_LETTERS.substring(i, i + 1);
            TextView letterView = new TextView(inflater.getContext());
            letterView.setText(letter);
            letterView.setGravity(Gravity.CENTER);
            letterView.setTextSize(11);
            letterView.setOnClickListener(v -> scrollToLetter(letter));
            ((LinearLayout) alphabeticLinearLayout).addView(letterView,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be ContactsActivity or its picker subclass; any other activity makes this
        // cast fail.
        mContactsActivity = (ContactsActivity) getActivity();
        mDatabaseManager = DatabaseManager.getInstance(mContactsActivity);
        // The first load honours a running search, so a fragment recreated during a search still
        // shows the filtered rows.
        cursor = queryContacts();
        mContactAdapter = OsCompatibility.getContactsAdapter(mContactsActivity, cursor);
        contactList.setAdapter(mContactAdapter);
        contactList.setOnItemClickListener(this);
        registerForContextMenu(contactList);
        // Restores the row the activity remembered only if it exists in the new cursor; a saved
        // position of 12 with 10 rows leaves the list at the top.
        if (mContactsActivity.cursorPosition < cursor.getCount())
            contactList.setSelection(mContactsActivity.cursorPosition);
    }

    private Cursor queryContacts() {
        String part = mContactsActivity.getSpecificPartType();
        // Filters only when search mode is on and the shared search text is non-empty; otherwise
        // every contact of the part is loaded.
        if (mContactsActivity.searchModeON && !TextUtils.isEmpty(ContactsActivity.searchedString))
            return mDatabaseManager.getSortContacts(part, ContactsActivity.searchedString.toString());
        return mDatabaseManager.getContacts(part);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The activity reads the row from its own cursor, so it gets the one this list shows.
        mContactsActivity.cursor = cursor;
        mContactsActivity.displayContactDetail(position, cursor);
    }

    /**
     * Reloads the list for the current filter and selects row pos.
     */
    public void updateContactView(int pos) {
        // Nothing can be reloaded before onActivityCreated has built the adapter.
        if (mContactAdapter == null)
            return;
        // Always loads the unfiltered list for the part, which is why the letter index is made
        // visible again.
        showContacts(mDatabaseManager.getContacts(mContactsActivity.getSpecificPartType()));
        alphabeticLinearLayout.setVisibility(View.VISIBLE);
        // The selection is applied only if pos still indexes a row.
        if (pos < cursor.getCount())
            contactList.setSelection(pos);
        mContactsActivity.displayNoAvailable(cursor.getCount() == 0);
    }

    /**
     * Shows the contacts whose name or number matches the search text; an empty text shows all.
     */
    public void afterTextChanged(String query) {
        if (mContactAdapter == null)
            return;
        String part = mContactsActivity.getSpecificPartType();
        // An empty query loads the full list; any other text loads only the matching rows.
        showContacts(TextUtils.isEmpty(query) ? mDatabaseManager.getContacts(part) : mDatabaseManager.getSortContacts(part, query));
        // The letter index only makes sense on the full alphabetical list, so it is hidden while a
        // query filters the rows.
        alphabeticLinearLayout.setVisibility(TextUtils.isEmpty(query) ? View.VISIBLE : View.GONE);
        mContactsActivity.displayNoAvailable(cursor.getCount() == 0);
    }

    /**
     * Redraws the rows with the latest presence of watched extensions.
     */
    public void updatePresence() {
        if (mContactAdapter == null)
            return;
        // Goes through queryContacts, so a presence change keeps a running search filter.
        showContacts(queryContacts());
    }

    private void showContacts(Cursor contacts) {
        // The shared cursor is replaced first, so later taps, letter jumps and menus read the same
        // rows the adapter draws.
        cursor = contacts;
        mContactAdapter.setNewCursor(cursor);
        mContactAdapter.notifyDataSetChanged();
    }

    private void scrollToLetter(String letter) {
        // Scans from the top and selects the first row whose name starts with the letter; if no
        // row matches, the list does not move. For example, with 'B' and the names Adam, bob,
        // Carl, "bob" becomes "B" after toUpperCase, so row 1 is selected.
        for (int position = 0; position < cursor.getCount(); position++) {
            cursor.moveToPosition(position);
            String name = cursor.getString(cursor.getColumnIndex("name"));
            // An empty or null name is treated as '#'.
            String first = TextUtils.isEmpty(name) ? "#" : name.substring(0, 1).toUpperCase();
            // '#' matches any first character that is not a letter, such as a digit, a symbol or
            // an empty name; every other index letter needs an exact match with the capitalised
            // first character.
            boolean matches = letter.equals("#") ? !Character.isLetter(first.charAt(0)) : letter.equals(first);
            if (matches) {
                contactList.setSelection(position);
                return;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // Moves the shared cursor to the pressed row; a list position is also a cursor position,
        // because the adapter draws this cursor.
        cursor.moveToPosition(position);
        int part = cursor.getInt(cursor.getColumnIndex("part"));
        // Only PBX directory contacts (parts 1-3) can be changed, and never from the picker.
        ApplicationController applicationContext = (ApplicationController) mContactsActivity.getApplicationContext();
        // On any of these conditions the method returns before adding items, so the press offers
        // no edit or delete. The last condition requires access to the global directory.
        if (mContactsActivity.isContactPickerActivityCall || part < AppConstants.PART_1 || part > AppConstants.PART_3
                || !CommonActivityMethods.getSharedInstance(applicationContext).isGlobalDirectoryContactsAccessAllowed())
            return;
        menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("name")));
        menu.add(0, EDIT_CONTACT, 0, R.string.edit_contact);
        menu.add(0, DELETE_CONTACT, 1, R.string.delete_contact);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter's id for the pressed row is passed to the activity, not its list position.
        long contactId = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
        if (item.getItemId() == EDIT_CONTACT) {
            mContactsActivity.showContactOptions(EDIT_CONTACT, contactId);
            return true;
        }
        if (item.getItemId() == DELETE_CONTACT) {
            mContactsActivity.showConfirmationDialog(DELETE_CONTACT, contactId);
            return true;
        }
        // Items that this fragment did not add go to the default handling.
        return super.onContextItemSelected(item);
    }
}
