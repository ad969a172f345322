/*
 * Shows one contact from the contacts cursor that ContactsActivity holds, at the row position the
 * activity stores, and lets the user call it, pick it, or mark it as buddy or favourite.
 * updateDetailView reads that row and builds the number list: one entry for extension and
 * directory rows, and every phone of the native contact for type 5. It then binds the header, and
 * updatePresentStatus fills the presence line from the database. onClick toggles presence, sending
 * an add or remove buddy event over SIP, and toggles favourites. onItemClick either returns the
 * tapped number to a picker caller or places a call, reading the cursor, row position and number
 * that earlier calls left in fields.
 */
package com.fenrivel.varta.adr.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.adapters.ContactNumberListAdapter;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.ContactData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Entries behind the number list, in adapter order, so onItemClick indexes it by the tapped
     * position; updateDetailView replaces it with a new empty list on each run before filling it.
     */
    List<ContactData> phoneNumberList = null;
    private String debugTag = ContactDetailFragment.class.getSimpleName();
    private ContactsActivity mContactsActivity = null;
    private ApplicationController applicationContext = null;
    private ListView phoneNumberListView = null;
    private View view = null;
    private DatabaseManager mDatabaseManager = null;
    private ImageView contactImage = null;
    private TextView contactName = null;
    private ImageView presenceStatusIcon = null;
    private TextView presenceStatus = null;
    private ImageView buddyContact = null;
    private ImageView favoriteContact = null;
    /**
     * Source of the shown row: either the activity's open cursor or a fresh query for the same
     * part type. Both click handlers re-query it when it has been closed.
     */
    private Cursor cursor = null;
    private long contactId = 0;
    /**
     * Label of the last entry added to the list; updateDetailView compares it with the extension
     * label to decide whether the buddy button is shown.
     */
    private String contactType = "";
    /**
     * Number type code of the shown row; updateDetailView handles 0 as extension, 1 as directory
     * and 5 as native contact.
     */
    private int numType = 0;
    /**
     * Number column of the shown row. For native contacts this column holds the native contact id,
     * and presence and favourite lookups use the value unchanged.
     */
    private String contactNumber = "";
    private boolean isFavoriteContact = false;
    private boolean isBuddyContact = false;
    /**
     * Row last loaded by updateDetailView, kept so onClick and onItemClick can move the cursor
     * back to it before reading columns.
     */
    private int cursorPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.contact_detail_fragment_layout, container, false);

        contactImage = (ImageView) view.findViewById(R.id.contact_detail_image);
        contactName = (TextView) view.findViewById(R.id.contact_name);
        presenceStatusIcon = (ImageView) view.findViewById(R.id.detail_view_presence_status_icon);
        presenceStatus = (TextView) view.findViewById(R.id.detail_view_presence_status_msg);
        phoneNumberListView = (ListView) view.findViewById(R.id.phone_number_list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The host must be a ContactsActivity or this cast fails; the activity's cursorPosition
        // chooses which row is shown.
        mContactsActivity = (ContactsActivity) getActivity();
        applicationContext = (ApplicationController) mContactsActivity.getApplicationContext();
        mDatabaseManager = DatabaseManager.getInstance(mContactsActivity);
        // This runs before the picker check below, so any presence views it makes visible are
        // hidden again in picker mode.
        updateDetailView(mContactsActivity.cursorPosition);
        phoneNumberListView.setOnItemClickListener(this);
        // Lets the root view take focus even when the device is in touch mode.
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();

        if (mContactsActivity.isContactPickerActivityCall) {
            presenceStatusIcon.setVisibility(View.GONE);
            presenceStatus.setVisibility(View.GONE);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();
        Log.d(debugTag, "onResume() method");
        // No flag can be read without the activity, so the views are left unchanged.
        if (mContactsActivity == null) {
            Log.e(debugTag, "Returning from onResume() method due to mContactsActivity object is null.");
            return;
        }
        // In picker mode on non-mobile devices the favourite and buddy area is hidden.
        // buddyContact and favoriteContact are assigned only by updateDetailView's non-mobile
        // branch, and only after it found a non-empty cursor.
        if (mContactsActivity.isContactPickerActivityCall) {
            if (!mContactsActivity.isMobileDevice) {
                view.findViewById(R.id.relativeLayout2).setVisibility(View.GONE);
                favoriteContact.setVisibility(View.GONE);
                buddyContact.setVisibility(View.GONE);

            }
        }
        // On mobile devices the activity's bottom bar is hidden while this screen is resumed;
        // onDestroy asks the activity to restore its top bar.
        if (mContactsActivity.isMobileDevice) {
            mContactsActivity.updateBottombarLayoutVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if (mContactsActivity != null) {
            mContactsActivity.setTopBarVisibility();
        }
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();
        EventData eventData = new EventData();
        // Carries the single number that the add or remove buddy event refers to.
        ArrayList<String> Buddy_list = new ArrayList<String>();
        // The cursor can be closed after updateDetailView ran, for example when it was the
        // activity's. It is then re-queried for the same part type and moved back to the saved
        // row, so the index_value, name and number columns read below belong to the shown contact.
        if (cursor.isClosed()) {
            cursor = mDatabaseManager.getContacts(mContactsActivity.getSpecificPartType());
        }
        cursor.moveToPosition(cursorPosition);


        // Toggles presence for the shown number. The flag, icon and SIP event change only when the
        // database call succeeds: disablePresence must return 1 and enableContactPresence must
        // return true. A failed enable shows a toast.
        if (viewId == R.id.buddy_contact) {
            if (mDatabaseManager.isPresenceEnabled(contactNumber)) {
                if (mDatabaseManager.disablePresence(contactNumber) == 1) {
                    Event event = new Event(Event.EventType.REMOVE_BUDDY);
                    isBuddyContact = false;
                    updatePresentStatus();
                    Buddy_list.add(contactNumber);
                    eventData = new EventData();
                    eventData.buddyBlfList = Buddy_list;
                    event.setEventData(eventData);
                    // The REMOVE_BUDDY event carries a one-element list holding this number.
                    applicationContext.sendSipEvent(event, false);
                    // On non-mobile devices the activity refreshes its presence display after each
                    // change.
                    if (!mContactsActivity.isMobileDevice) {
                        mContactsActivity.updatePresence();
                    }
                }
            } else {
                if (mDatabaseManager.enableContactPresence(contactNumber)) {
                    Event event = new Event(Event.EventType.ADD_BUDDY);
                    isBuddyContact = true;
                    updatePresentStatus();
                    Buddy_list.add(contactNumber);
                    eventData.buddyBlfList = Buddy_list;
                    event.setEventData(eventData);
                    applicationContext.sendSipEvent(event, false);
                    if (!mContactsActivity.isMobileDevice) {
                        mContactsActivity.updatePresence();
                    }
                } else {
                    Toast.makeText(mContactsActivity, R.string.can_not_enable_presence_text, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (viewId == R.id.favourite_contact) {
            // Favourites are keyed by number, index_value and the number type as a string. For
            // example numType 1 becomes "1". The same three values are used for the lookup and the
            // delete.
            if (mDatabaseManager.isFavoriteContact(contactNumber, cursor.getInt(cursor.getColumnIndex("index_value")),
                    numType + "")) {
                favoriteContact.setImageResource(R.drawable.favorites_normal);
                isFavoriteContact = false;
                mDatabaseManager.deleteFavoriteContact(contactNumber, cursor.getInt(cursor.getColumnIndex("index_value")), numType + "");
            } else {
                ContactData contactDataObj = new ContactData();
                contactDataObj.name = cursor.getString(cursor.getColumnIndex("name"));
                contactDataObj.number = cursor.getString(cursor.getColumnIndex("number"));
                Log.d(debugTag, contactDataObj.name + " " + contactDataObj.number);
                contactDataObj.numberType = numType + "";
                contactDataObj.contactId = contactId;
                // indexNumber is filled only for directory rows (type "1"); other types keep
                // ContactData's default.
                if (contactDataObj.numberType.equals("1")) {
                    contactDataObj.indexNumber = cursor.getInt(cursor.getColumnIndex("index_value"));
                }
                // A return of -1 from addContactInFavorites means the insert failed; the icon and
                // flag then stay unchanged.
                if (mDatabaseManager.addContactInFavorites(contactDataObj) != -1) {
                    favoriteContact.setImageResource(R.drawable.favorites_active);
                    isFavoriteContact = true;
                    Log.d(debugTag, "conType = " + contactType);
                } else {
                    Log.e(debugTag, "Error occured during inserting Contact in Favorite List");
                }
            }
            // Runs after either favourite branch, so the activity's view is refreshed even when
            // the insert failed.
            if (!mContactsActivity.isMobileDevice) {

                mContactsActivity.updatePresence();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position matches phoneNumberList because updateDetailView built the adapter from
        // that same list.
        ContactData contact = phoneNumberList.get(position);

        if (mContactsActivity.isContactPickerActivityCall) {
            // The picker intent must carry a "flag" extra. Only "EditTextPref", in any letter
            // case, asks for the number back; any other flag returns RESULT_OK with no data.
            if (mContactsActivity.contactPickerIntent.getStringExtra("flag").equalsIgnoreCase("EditTextPref")) {
                // As in onClick, the shared cursor is reopened if closed and moved back to the
                // shown row.
                if (cursor.isClosed()) {
                    cursor = mDatabaseManager.getContacts(mContactsActivity.getSpecificPartType());
                }
                cursor.moveToPosition(cursorPosition);
                Log.e(debugTag, "NUMBER_TYPE" + cursor.getString(cursor.getColumnIndex("number_type")));
                Intent returnIntent = new Intent();
                if (contactName != null) {
                    returnIntent.putExtra("Name", contactName.getText().toString());
                }
                // Keeps only digits, plus, star and hash, so "+1 (555) 010-2030" becomes
                // "+15550102030".
                returnIntent.putExtra("Number", (contact.getContactNumber().replaceAll("[^0-9+*#]", "")));
                // NumberType comes from the cursor row, not from the tapped entry, so every number
                // of a native contact returns the row's type.
                returnIntent.putExtra("NumberType", cursor.getString(cursor.getColumnIndex("number_type")));
                mContactsActivity.setResult(Activity.RESULT_OK, returnIntent);
            } else {
                mContactsActivity.setResult(Activity.RESULT_OK);
            }
            // The activity finishes in both picker cases, ending the pick after one tap.
            mContactsActivity.finish();
        } else {
            // The list stores the display label as the number type. It is mapped back to the code
            // the call path expects: extension to "0", directory to "1", anything else (native
            // labels, empty) to "2". A copy is mapped, so the listed entry keeps its label for the
            // next tap.
            contact = new ContactData(contact.name, contact.getContactNumberType(), contact.getContactNumber(), contact.indexNumber, contact.portType);
            if (TextUtils.isEmpty(contact.getContactNumberType()))
                contact.setContactNumberType("2");
            if (contact.getContactNumberType().equals(getResources().getString(R.string.contact_type_extension))) {
                contact.setContactNumberType("0");
            } else if (contact.getContactNumberType().equals(getResources().getString(R.string.contact_type_corp_directory))) {
                contact.setContactNumberType("1");
            } else {
                contact.setContactNumberType("2");
            }

            // Video mode is used whenever the application reports it available, otherwise audio.
            // Both calls receive the same mapped copy and third argument.
            if (applicationContext.isVideoCallAvailable()) {
                applicationContext.makeCall(AppConstants.CALLMODE_VIDEO, contact, 6);
            } else {
                applicationContext.makeCall(AppConstants.CALLMODE_AUDIO, contact, 6);
            }
        }
    }

    /**
     * Shows presence for contactNumber. When presence is enabled and a status row exists, the
     * first row's message fills the text and Utils chooses the icon from it. With no status row
     * the presence views keep their current state. When presence is disabled both views are
     * hidden. The buddy icon changes only on non-mobile devices.
     */
    public void updatePresentStatus() {

        if (mContactsActivity == null) {
            Log.e(debugTag, "Returning from updatePresentStatus() method due to mContactsActivity is null.");
            return;
        }
        if (mDatabaseManager.isPresenceEnabled(contactNumber)) {
            if (!mContactsActivity.isMobileDevice) {
                buddyContact.setImageResource(R.drawable.buddies_active);
            }

            // The status cursor is closed on both exits, the empty one and the filled one.
            Cursor presenceCursor = mDatabaseManager.getPresenceStatusInfo(contactNumber);
            if (presenceCursor.getCount() == 0) {
                presenceCursor.close();
                return;
            }
            presenceCursor.moveToFirst();
            String presenceMsg = presenceCursor.getString(presenceCursor.getColumnIndex("presence_status_msg"));
            presenceStatus.setText(presenceMsg);
            presenceStatusIcon.setImageResource(Utils.getPresenceIconFromPresenceMessage(presenceMsg));
            presenceStatusIcon.setVisibility(View.VISIBLE);
            presenceStatus.setVisibility(View.VISIBLE);
            presenceCursor.close();
        } else {
            if (!mContactsActivity.isMobileDevice) {
                buddyContact.setImageResource(R.drawable.buddies_normal);
            }
            presenceStatusIcon.setVisibility(View.GONE);
            presenceStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Loads row position of the contacts cursor into this screen. It can run before onActivityCreated, so
     * the activity is fetched here if it is still unset.
     */
    public void updateDetailView(int position) {

        if (mContactsActivity == null)
            mContactsActivity = (ContactsActivity) getActivity();
        if (mContactsActivity == null)
            Log.e(debugTag, "mContactsActivity is null");
        // Prefers the activity's cursor. A closed one is replaced by a new query for the same part
        // type, so rows are never read from a closed cursor here.
        if (mContactsActivity != null && mContactsActivity.cursor != null) {
            Log.i(debugTag, "mContactsActivity.cursor is not null");
            if (mContactsActivity.cursor.isClosed()) {
                cursor = mDatabaseManager.getContacts(mContactsActivity.getSpecificPartType());
            } else
                cursor = mContactsActivity.cursor;
        } else {
            // Without the database manager or the activity nothing can be queried, and fields and
            // views keep their previous content.
            if (mDatabaseManager == null) {
                return;
            }
            if (mContactsActivity == null) {
                return;
            }
            cursor = mDatabaseManager.getContacts(mContactsActivity.getSpecificPartType());
        }

        // The list is reset before the empty check, so for an empty cursor phoneNumberList is
        // empty while the adapter and header still show the previous data.
        phoneNumberList = new ArrayList<ContactData>();
        Log.d(debugTag, "cursor.getCount() = " + cursor.getCount());
        if (cursor.getCount() == 0) {
            return;
        }
        {
            // The caller must pass a row index inside the cursor, because the columns are read
            // right after the move.
            cursor.moveToPosition(position);
            Log.d(debugTag, "p = " + position);
            cursorPosition = position;
            contactId = cursor.getLong(cursor.getColumnIndex("_id"));
            contactNumber = cursor.getString(cursor.getColumnIndex("number"));
            numType = cursor.getInt(cursor.getColumnIndex("number_type"));
            // Favourite state is read with the same number, index_value and type-string key that
            // onClick uses.
            isFavoriteContact = mDatabaseManager.isFavoriteContact(contactNumber, cursor.getInt(cursor.getColumnIndex("index_value")),
                    numType + "");
            // The row's number type and part are written back to the activity, which keeps them as
            // shared state for the shown contact.
            mContactsActivity.contactNumberType = cursor.getString(cursor.getColumnIndex("number_type"));
            mContactsActivity.contactPart = cursor.getInt(cursor.getColumnIndex("part"));
            String conName = cursor.getString(cursor.getColumnIndex("name"));
            int index_value = cursor.getInt(cursor.getColumnIndex("index_value"));
            // The port type is looked up once per row and stored in every list entry, including
            // each native phone entry.
            int port = mDatabaseManager.getPortType(contactNumber);
            // Types other than 0, 1 and 5 add no entries, which leaves the list empty.
            // isBuddyContact is refreshed only for extension rows.
            switch (numType) {
                case 0:

                    isBuddyContact = mDatabaseManager.isPresenceEnabled(contactNumber);
                    contactType = getResources().getString(R.string.contact_type_extension);
                    phoneNumberList.add(new ContactData(conName, contactType, contactNumber, index_value, port));
                    contactImage.setImageResource(R.drawable.contact_detail_image_tablet);
                    break;

                case 1:

                    contactType = getResources().getString(R.string.contact_type_corp_directory);
                    phoneNumberList.add(new ContactData(conName, contactType, contactNumber, index_value, port));
                    contactImage.setImageResource(R.drawable.contact_detail_image_tablet);
                    break;
                case 5:
                    // For native contacts the number column holds the native contact id
                    Long contactID = cursor.getLong(cursor.getColumnIndex("number"));
                    // The photo is found through the native contact id. Picasso shows the default
                    // image while it loads and also when loading fails.
                    Uri photoUri = DatabaseManager.getPhotoUri(contactID);
                    Picasso.with(mContactsActivity).load(photoUri)
                            .placeholder(R.drawable.contact_detail_image_tablet)
                            .error(R.drawable.contact_detail_image_tablet)
                            .into(contactImage);
                    // Each phone row of the native contact becomes its own list entry, with its
                    // own number and a label from the phone TYPE column.
                    Cursor phonesCur = mDatabaseManager.getNativeContactCursorForContactId(mContactsActivity, String.valueOf(contactID));
                    if (phonesCur == null) {
                        Log.e(debugTag, "Native contact Data not found. Cursor is null." +
                                " Native id = " + contactID);
                    }
                    if (phonesCur != null) {
                        while (phonesCur.moveToNext()) {
                            String number = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String type = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            if (!TextUtils.isEmpty(type)) {
                                // TYPE is read as a string and parsed. A custom type takes its
                                // label from the LABEL column, the listed types map to string
                                // resources, and any other type falls to default even though
                                // default sits mid-switch.
                                switch (Integer.parseInt(type)) {
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                        contactType = getResources().getString(R.string.phone_number_type_home);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                        contactType = phonesCur.getString(phonesCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                                        break;
                                    default:
                                        contactType = getResources().getString(R.string.phone_number_type_other);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                                        contactType = getResources().getString(R.string.phone_number_type_callback);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                                        contactType = getResources().getString(R.string.phone_number_type_company_main);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                                        contactType = getResources().getString(R.string.phone_number_type_main);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                                        contactType = getResources().getString(R.string.phone_number_type_mms);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                        contactType = getResources().getString(R.string.phone_number_type_mobile);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                                        contactType = getResources().getString(R.string.phone_number_type_radio);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                                        contactType = getResources().getString(R.string.phone_number_type_telex);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                                        contactType = getResources().getString(R.string.phone_number_type_tty_tdd);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                        contactType = getResources().getString(R.string.phone_number_type_work);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                        contactType = getResources().getString(R.string.phone_number_type_work_mobile);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                                        contactType = getResources().getString(R.string.phone_number_type_work_pager);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                                        contactType = getResources().getString(R.string.phone_number_type_assistant);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                                        contactType = getResources().getString(R.string.phone_number_type_car);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                                        contactType = getResources().getString(R.string.phone_number_type_pager);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                        contactType = getResources().getString(R.string.phone_number_type_fax_home);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                        contactType = getResources().getString(R.string.phone_number_type_fax_work);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                                        contactType = getResources().getString(R.string.phone_number_type_isdn);
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                                        contactType = getResources().getString(R.string.phone_number_type_other_fax);
                                        break;
                                }
                            } else {
                                // An empty type column gives the unknown label and does not try to
                                // parse a number.
                                contactType = getResources().getString(R.string.unknown);
                            }
                            phoneNumberList.add(new ContactData(conName, contactType, number, index_value, port));
                        }
                        phonesCur.close();
                    }
                    break;
            }

            ContactNumberListAdapter contactNumberListAdapter = null;
            // The adapter's last argument is the picker flag, so the list rows can differ between
            // picker and call mode.
            if (mContactsActivity.isContactPickerActivityCall) {
                contactNumberListAdapter = new ContactNumberListAdapter(mContactsActivity, phoneNumberList, true);
            } else {
                contactNumberListAdapter = new ContactNumberListAdapter(mContactsActivity, phoneNumberList, false);
            }
            phoneNumberListView.setAdapter(contactNumberListAdapter);
            // The name header and the buddy and favourite buttons are bound only on non-mobile
            // devices; buddyContact and favoriteContact are assigned nowhere else in this class.
            if (!mContactsActivity.isMobileDevice) {
                contactName = (TextView) view.findViewById(R.id.contact_name);
                contactName.setText(cursor.getString(cursor.getColumnIndex("name")));
                buddyContact = (ImageView) view.findViewById(R.id.buddy_contact);
                favoriteContact = (ImageView) view.findViewById(R.id.favourite_contact);
                buddyContact.setOnClickListener(this);
                favoriteContact.setOnClickListener(this);

                if (isFavoriteContact) {

                    favoriteContact.setImageResource(R.drawable.favorites_active);
                } else {
                    favoriteContact.setImageResource(R.drawable.favorites_normal);
                }
                // The buddy button appears only when the last label is the extension label.
                // Otherwise both presence views are hidden together with the button.
                if (contactType.equals(getResources().getString(R.string.contact_type_extension))) {
                    if (isBuddyContact) {
                        buddyContact.setImageResource(R.drawable.buddies_active);
                    } else {
                        buddyContact.setImageResource(R.drawable.buddies_normal);
                    }
                    buddyContact.setVisibility(View.VISIBLE);
                } else {
                    presenceStatusIcon.setVisibility(View.GONE);
                    presenceStatus.setVisibility(View.GONE);
                    buddyContact.setVisibility(View.GONE);
                }
            }
            // Only extension rows, where numType is 0, get their presence line filled from the
            // database.
            if ("0".equals(numType + "")) {
                updatePresentStatus();
            }
        }
    }
}
