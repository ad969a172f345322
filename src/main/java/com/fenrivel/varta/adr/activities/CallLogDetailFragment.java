/*
 * Shows the details of one call-log entry and lets the user act on it. onCreateView caches the
 * views, onActivityCreated resolves the host CallLogDetailActivity and the database helpers, and
 * onResume queries the call logs for the "CurrentTab" extra and calls updateDetailView. That
 * method moves the shared cursor to the chosen row, fills the number and sub-entry lists, sets the
 * favorite and buddy icons on non-mobile layouts, and refreshes presence. onClick reads the same
 * cursor at cursorPosition to toggle presence (sending ADD_BUDDY or REMOVE_BUDDY SIP events),
 * toggle favorites, or route contact creation to the parent CallLogsActivity or a dialog. onPause
 * closes the cursor and dismisses any open dialog, and onClick re-queries if the cursor is closed.
 */
package com.fenrivel.varta.adr.activities;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenrivel.varta.adr.adapters.CallLogNumberListAdapter;
import com.fenrivel.varta.adr.adapters.CallLogSubEntriesAdapter;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.OsCompatibility;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.ContactData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A Call Log Detail Fragment.
 */
public class CallLogDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * Row index of the entry on screen. updateDetailView stores its clamped index here, and
     * onClick moves the cursor back to this row before reading any column.
     */
    public int cursorPosition = 0;
    private String debugTag = CallLogDetailFragment.class.getSimpleName();
    private View view;
    private AppCompatButton newContactBtn, addToExistingBtn;
    private ListView phoneNumberListView,subEntriesList;
    private TextView presenceStatus,contactName;
    private ImageView buddyContact,favoriteContact, presenceStatusIcon, contactImage;
    /**
     * Divider shown only with the add-to-existing button. updateDetailView hides it for every
     * entry and shows it again only for a type "2" entry that has a number but no name, when
     * native contacts are enabled.
     */
    ImageView line2px;
    private ApplicationController applicationContext;
    private DatabaseManager mDatabaseManager;
    private CallLogDetailActivity callLogDetailActivity;
    /**
     * Call-log query shared by updateDetailView, onClick and updatePresentStatus. Each
     * updateDetailView call closes and replaces it, onPause closes it, and onClick re-queries when
     * it finds it closed.
     */
    private Cursor cursor;
    /**
     * Stays CALL_LOG_TYPE_ALL until onResume reads the "CurrentTab" extra. It is also the type
     * passed to the sub-entry query in updateDetailView.
     */
    private int callLogType = AppConstants.CALL_LOG_TYPE_ALL;
    private CommonActivityMethods commonActivityMethods;
    /**
     * Set only for type "0" rows, from the stored presence flag. It is read later in the same
     * updateDetailView call to pick the buddy icon.
     */
    private boolean isBuddyContact = false;
    /**
     * The add-contact options dialog from showAddNewContactOptions, kept so onPause can dismiss
     * it.
     */
    private AlertDialog alertDialog = null;

    /**
     * Inflates the layout and caches the views it always uses. The buddy and favorite icons are
     * not looked up here; updateDetailView finds them on non-mobile layouts only.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(debugTag, "onCreateView() method");

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.call_log_detail_fragment, container, false);

        // The options menu is enabled from a resource flag here. onActivityCreated enables it
        // again based on the activity's isMobileDevice flag.
        if(getResources().getBoolean(R.bool.isMobile)){
            setHasOptionsMenu(true);
        }

        contactImage = view.findViewById(R.id.contact_detail_image);
        contactName = view.findViewById(R.id.contact_name);

        presenceStatusIcon = view.findViewById(R.id.presence_status_icon);
        presenceStatus = view.findViewById(R.id.presence_status_msg);

        phoneNumberListView = view.findViewById(R.id.phone_number_list);
        subEntriesList = view.findViewById(R.id.sub_entries_list);

        newContactBtn = view.findViewById(R.id.add_new_contact);
        addToExistingBtn = view.findViewById(R.id.add_to_existing_contact);
        line2px = view.findViewById(R.id.line_2px3);
        return view;
    }

    /**
     * Must complete before onResume, because onResume and updateDetailView use mDatabaseManager
     * and commonActivityMethods set here. The cast requires the host to be a
     * CallLogDetailActivity, and requireNonNull throws if the fragment has no activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(debugTag, "onActivityCreated() method");

        callLogDetailActivity = (CallLogDetailActivity) getActivity();

        applicationContext = (ApplicationController) Objects.requireNonNull(callLogDetailActivity).getApplicationContext();
        commonActivityMethods = CommonActivityMethods.getSharedInstance(applicationContext);
        mDatabaseManager = DatabaseManager.getInstance(applicationContext);

        // Only the two add-contact buttons get listeners here. The buddy and favorite icons are
        // wired in updateDetailView.
        newContactBtn.setOnClickListener(this);
        addToExistingBtn.setOnClickListener(this);


        // On mobile the fragment enables its options menu and hides the activity's top bar while
        // the detail is shown.
        if(callLogDetailActivity.isMobileDevice)	{
            setHasOptionsMenu(true);
        }
        if(callLogDetailActivity.isMobileDevice)	{
            callLogDetailActivity.updateTopbarLayoutVisibility(View.GONE);
        }


    }


    /**
     * Re-reads the activity on each resume and stops early when the fragment is detached, so
     * nothing below runs without a host.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(debugTag, "onResume() method");

        callLogDetailActivity = (CallLogDetailActivity) getActivity();

        if(callLogDetailActivity == null){
            Log.e(debugTag,"Returning from onResume() method due to callLogDetailActivity object is null.");
            return;
        }

        // The "CurrentTab" extra chooses which call-log list the entry belongs to. Without it the
        // type stays ALL.
        callLogType = callLogDetailActivity.getIntent().getIntExtra("CurrentTab", AppConstants.CALL_LOG_TYPE_ALL);

        // updateDetailView closes this cursor at its start and runs the same query again, so this
        // result is replaced right away.
        cursor = this.mDatabaseManager.getCallLogs(callLogType);

        Log.d(debugTag, "Call log type : "+ callLogType);
        // Passes the activity's cursorPosition, not this fragment's field. updateDetailView then
        // copies the clamped value into the field.
        updateDetailView(callLogDetailActivity.cursorPosition);

        if(callLogDetailActivity.isMobileDevice){
            callLogDetailActivity.updateBottombarLayoutVisibility(View.GONE);
        }

    }


    /**
     * Dismisses the options dialog and closes the call-log cursor. A click that arrives after this
     * makes onClick re-query. On mobile the activity's wasDetailViewOpened flag is cleared here.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d(debugTag, "onPause() method");
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }

        if(!cursor.isClosed()){
            cursor.close();
        }

        if(callLogDetailActivity.isMobileDevice)	{
            callLogDetailActivity.wasDetailViewOpened = false;
        }
    }

    /**
     * Asks the activity to restore its top bar when the fragment is destroyed, since
     * onActivityCreated hid it on mobile.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(debugTag, "onDestroy() method");
        callLogDetailActivity.setTopBarVisibility();
        if(callLogDetailActivity != null) {
            callLogDetailActivity.setTopBarVisibility();
        }
    }

    /**
     * Every click runs the same steps first: re-open the cursor if closed, move it to
     * cursorPosition, and look up the row's favorite id from its number, number_type and
     * index_value. It then acts on the view id. Buddy toggles presence, add_to_existing and
     * add_new_contact start contact creation, and favourite_contact adds or removes the favorite.
     */
    @Override
    public void onClick(View view) {
        Log.d(debugTag, "onCLick() method");
        int id = view.getId();
        EventData eventData = new EventData();
        ArrayList<String> buddy_list = new ArrayList<>();
        long favoriteId;
        // The re-query uses the "CurrentTab" extra, falling back to callLogType, which is the same
        // choice updateDetailView makes.
        if(cursor.isClosed()){
            cursor = this.mDatabaseManager.getCallLogs(callLogDetailActivity.getIntent().getIntExtra("CurrentTab", callLogType));
        }
        // cursorPosition is the row that updateDetailView last displayed, so the actions below
        // apply to the entry the user sees.
        cursor.moveToPosition(cursorPosition);
        Log.e(debugTag, "cursor position = "+cursor.getPosition());
        if(cursor != null && cursor.getCount() > 0){
            // The code treats a favorite id of -1 as "not a favorite". The favourite_contact case
            // uses this value to decide between removing and adding.
            favoriteId = mDatabaseManager.getFavoriteId(cursor.getString(cursor.getColumnIndex("number")), cursor.getString(cursor.getColumnIndex("number_type")), cursor.getInt(cursor.getColumnIndex("index_value")));
            switch (id) {
                case R.id.buddy_contact:
                    String phoneNumber = cursor.getString(cursor.getColumnIndex("number"));

                    // If presence is on, it is disabled in the database and a REMOVE_BUDDY event
                    // carries a one-number list. Otherwise enableContactPresence is tried. On
                    // failure a toast is shown and no event is sent. updatePresentStatus runs
                    // after the database change, so the icon and status reflect the new state.
                    if (mDatabaseManager.isPresenceEnabled(phoneNumber)) {
                        Log.d(debugTag, "Presence was enabled.");
                        mDatabaseManager.disablePresence(phoneNumber);

                        // The event payload is EventData.buddyBlfList, holding just this row's
                        // number.
                        Event eventRemoveBuddy = new Event(Event.EventType.REMOVE_BUDDY);
                        buddy_list.add(cursor.getString(cursor.getColumnIndex("number")));
                        eventData.buddyBlfList = buddy_list;
                        eventRemoveBuddy.setEventData(eventData);
                        updatePresentStatus();
                        applicationContext.sendSipEvent(eventRemoveBuddy, false);
                    } else {
                        Log.d(debugTag, "Presence was not enabled.");
                        // Only a successful enable leads to the ADD_BUDDY event.
                        if (!mDatabaseManager.enableContactPresence(phoneNumber )) {
                            Toast.makeText(applicationContext, R.string.can_not_enable_presence_text, Toast.LENGTH_SHORT).show();
                        } else {
                            updatePresentStatus();
                            buddy_list.add(cursor.getString(cursor.getColumnIndex("number")));
                            Event eventAddBuddy = new Event(Event.EventType.ADD_BUDDY);
                            eventData.buddyBlfList = buddy_list;
                            eventAddBuddy.setEventData(eventData);
                            applicationContext.sendSipEvent(eventAddBuddy, false);
                        }
                    }
                    break;

                // Casts the host activity's parent to CallLogsActivity and asks it to pick a
                // contact for this number. This only works when the detail activity is embedded in
                // a CallLogsActivity.
                case R.id.add_to_existing_contact:
                    CallLogsActivity callLogsActivity =  (CallLogsActivity) requireActivity().getParent();
                    callLogsActivity.pickContact(cursor.getString(cursor.getColumnIndex("number")));
                    break;
                // Three routes exist. If native contacts are enabled and global directory access
                // is allowed, the options dialog is shown. If native contacts are enabled without
                // directory access, the parent adds a phone contact directly. If native contacts
                // are disabled, the activity's add-contact dialog is used. Each route gets the
                // number and the call-log row's _id.
                case R.id.add_new_contact:
                    if(applicationContext.isNativeContactEnable()){
                        if(commonActivityMethods.isGlobalDirectoryContactsAccessAllowed()) {
                            showAddNewContactOptions(cursor.getString(cursor.getColumnIndex("number")),
                                    cursor.getLong(cursor.getColumnIndex("_id")));
                        } else { // dont have access to global directory. so add contact to native contacts
                            CallLogsActivity parentCallLogsActivity =  (CallLogsActivity) requireActivity().getParent();
                            parentCallLogsActivity.addContact(cursor.getString(cursor.getColumnIndex("number")),
                                    cursor.getLong(cursor.getColumnIndex("_id")));
                        }
                    }else{
                        callLogDetailActivity.showAddContactDialog(cursor.getString(cursor.getColumnIndex("number")), cursor.getLong(cursor.getColumnIndex("_id")));
                    }
                    break;

                // With an existing favorite id, the favorite row is read, and its number, index
                // and type are used to delete it before the icon switches to normal. Without one,
                // the call-log row is turned into ContactData, its contactId is taken from the
                // contact table, and it is inserted into favorites.
                case R.id.favourite_contact:
                    Log.e(debugTag, "Favorite button is clicked");
                    Log.e(debugTag, "Favorite id : "+ favoriteId);
                    if(favoriteId != -1){
                        Log.d(debugTag, "it was favorite contact.");
                        Cursor favoriteCursor = this.mDatabaseManager.getFavoriteContact(favoriteId);
                        // If no favorite row is found, the cursor is closed and the click ends
                        // with the icon unchanged.
                        if(favoriteCursor.getCount() > 0) {
                            favoriteCursor.moveToNext();
                            String favoriteContactNumber = favoriteCursor.getString(favoriteCursor.getColumnIndex("number"));
                            String favoriteContactType = favoriteCursor.getString(favoriteCursor.getColumnIndex("number_type"));
                            // index_value is read with getInt and widened to long for
                            // deleteFavoriteContact.
                            long favoriteContactIndex = favoriteCursor.getInt(favoriteCursor.getColumnIndex("index_value"));
                            // The cursor is closed before the delete because the needed values are
                            // already copied into locals.
                            favoriteCursor.close();
                            this.mDatabaseManager.deleteFavoriteContact(favoriteContactNumber, favoriteContactIndex, favoriteContactType);
                            favoriteContact.setImageResource(R.drawable.favorites_normal);
                        }else{
                            Log.e(debugTag, "Unable to get contact id from favorites to remove from favorites");
                            favoriteCursor.close();
                            return;
                        }
                    }else{
                        Log.e(debugTag, "It was not favorite contact.");
                        ContactData contactData = new ContactData();
                        contactData.name = cursor.getString(cursor.getColumnIndex("name"));
                        contactData.number = cursor.getString(cursor.getColumnIndex("number"));
                        contactData.numberType = cursor.getString(cursor.getColumnIndex("number_type"));
                        contactData.indexNumber = cursor.getInt(cursor.getColumnIndex("index_value"));
                        // The contact is found by the same number, type and index triple that the
                        // favorite lookup used. A null or empty result ends the click without
                        // adding a favorite.
                        Cursor contactCursor = this.mDatabaseManager.getContact(contactData.number, contactData.numberType, contactData.indexNumber);
                        if(null != contactCursor){
                            if(contactCursor.getCount() > 0) {
                                contactCursor.moveToNext();
                                contactData.contactId = contactCursor.getLong(contactCursor.getColumnIndex("_id"));

                                contactCursor.close();
                            }else{
                                Log.e(debugTag, "Unable to get contact id from contact to add to favorites");
                                contactCursor.close();
                                return;
                            }
                        }else{
                            return;
                        }


                        // Per the check below, a result of -1 means the insert failed. Then only a
                        // log is written and the icon stays normal.
                        long newFavoriteId = this.mDatabaseManager.addContactInFavorites(contactData);
                        if(newFavoriteId == -1){
                            Log.e(debugTag, "Error occured during inserting Contact in Favorite List");

                        }else{
                            favoriteContact.setImageResource(R.drawable.favorites_active);
                        }
                    }
                    break;
            }
        }


    }

    /**
     * Shows the details of the call log entry at the given position.
     *
     */
    public void updateDetailView(int index)    {

        // Without a host activity there is no intent to read and no views to fill, so nothing is
        // updated.
        if(callLogDetailActivity == null){
            Log.e(debugTag,"returning from updateDetailView() method. callLogDetailActivity object is null");
            return;
        }

        // Collects the rows for the number list adapter. A number_type outside "0" to "3" adds
        // nothing, and a type "2" entry adds one row at most.
        List<ContactData> contactDataList = new ArrayList<>();
        // The cursor is reloaded on every call from the "CurrentTab" extra, with callLogType as
        // the default. It replaces, and closes, the field that onClick and updatePresentStatus later
        // read, so those methods always see this query's rows.
        if(cursor != null){
            cursor.close();
        }
        cursor = mDatabaseManager.getCallLogs(callLogDetailActivity.getIntent().getIntExtra("CurrentTab", callLogType));
        // An empty result shows the activity's no-call-logs text and returns before any column is
        // read. A non-empty result hides that text again.
        if(cursor.getCount() == 0){
            callLogDetailActivity.findViewById(R.id.no_call_logs_text).setVisibility(View.VISIBLE);
            return;
        }else{
            callLogDetailActivity.findViewById(R.id.no_call_logs_text).setVisibility(View.GONE);
        }

        // The index falls back to the first row when it is -1 or past the end. For example, with 5
        // rows an index of 7 becomes 0, and an index of 3 stays 3.
        if(index == -1 || index >= cursor.getCount()) index = 0;

        cursor.moveToPosition(index);

        cursorPosition = index;

        String displayName = cursor.getString(cursor.getColumnIndex("name"));

        // A call-log name of "PRI_CLI_REST" is shown as the localized private-number label. The
        // check near the end compares against that same label to hide the icons.
        if("PRI_CLI_REST".equals(displayName)) {
            displayName = getString(R.string.private_number);
        }
        String phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
        String numberType = cursor.getString(cursor.getColumnIndex("number_type"));
        int contactIndex = cursor.getInt(cursor.getColumnIndex("index_value"));

        // The value stays 0 when no matching contact row exists. Only the type "0" entry carries
        // it.
        int portType = 0;

        Cursor contactCursor = mDatabaseManager.getContact(phoneNumber, numberType, contactIndex);
        if (contactCursor != null) {
            if (contactCursor.getCount() > 0) {
                contactCursor.moveToNext();
                portType = contactCursor.getInt(contactCursor.getColumnIndex("port_type"));
            }
            contactCursor.close();
        }
        // The favorite id is looked up once here and only decides the favorite icon further down.
        long favoriteID = mDatabaseManager.getFavoriteId(phoneNumber, numberType, contactIndex);

        // The fragment is reused for different entries, so the add buttons and divider are hidden
        // first. Only the nameless type "2" path shows them again.
        newContactBtn.setVisibility(View.GONE);
        addToExistingBtn.setVisibility(View.GONE);
        line2px.setVisibility(View.GONE);

        switch (numberType){
            case "0":
                // Only type "0" rows record the presence flag, and only they pass port_type on to
                // the list.
                isBuddyContact = mDatabaseManager.isPresenceEnabled(phoneNumber);

                ContactData contactData1 = new ContactData();
                contactData1.name = displayName;
                contactData1.number = phoneNumber;
                contactData1.numberType = numberType;
                contactData1.portType = portType;
                contactDataList.add(contactData1);
                contactImage.setImageResource(R.drawable.contact_detail_image_tablet);
                break;
            case "1":
                // A type "1" row carries its index_value in the list row.
                ContactData contactData2 = new ContactData();
                contactData2.name = displayName;
                contactData2.number = phoneNumber;
                contactData2.numberType = numberType;
                contactData2.indexNumber = contactIndex;

                contactDataList.add(contactData2);
                contactImage.setImageResource(R.drawable.contact_detail_image_tablet);
                break;
            case "3":
                // A type "3" row carries the call log's cug_code column.
                ContactData contactData3 = new ContactData();
                contactData3.name = displayName;
                contactData3.number = phoneNumber;
                contactData3.numberType = numberType;
                contactData3.cugCode = cursor.getString(cursor.getColumnIndex("cug_code"));
                contactDataList.add(contactData3);
                contactImage.setImageResource(R.drawable.contact_detail_image_tablet);
                break;
            case "2":
                // A type "2" row carries trunk_id and tac_code. When it has a number, the code
                // tries to match it to a native phone contact for a name, photo and number label.
                ContactData contactData4 = new ContactData();
                contactData4.name = displayName;
                contactData4.number = phoneNumber;
                contactData4.numberType = numberType;
                contactData4.trunkId = cursor.getString(cursor.getColumnIndex("trunk_id"));
                contactData4.tacCode = cursor.getString(cursor.getColumnIndex("tac_code"));
                if(!TextUtils.isEmpty(phoneNumber)) {
                    String searchNumber = phoneNumber;
                    // Only the last 10 characters are searched. For example, a 13-character number
                    // keeps characters 4 to 13, while a number of 10 characters or fewer is used
                    // whole.
                    if (phoneNumber.length() > 10) {
                        searchNumber = phoneNumber.substring(phoneNumber.length() - 10);
                    }
                    // The lookup may return null or no rows. In both cases the else branch below
                    // builds the row from call-log data.
                    Cursor phoneCursor = DatabaseManager.getNativeContactFilterCursorForNumber(applicationContext, searchNumber);
                    // looking for a contact in native contact database which matches this dialed number
                    if (phoneCursor != null &&  phoneCursor.getCount() > 0) {
                        phoneCursor.moveToNext();
                        // The native name replaces displayName, which later becomes the tablet
                        // title and the mobile top-bar name.
                        displayName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        contactData4.name = displayName;

                        // received a non empty contact name from native contact database, so use it as title
                        if (!TextUtils.isEmpty(displayName)) {
                            String storedImageUri = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                            // Picasso loads the contact's photo URI and shows the contact badge
                            // while loading or if the load fails.
                            Picasso.with(callLogDetailActivity)
                                    .load(storedImageUri)
                                    .placeholder(R.drawable.contact_badge)
                                    .error(R.drawable.contact_badge)
                                    .into(this.contactImage);
                            ContactData contactData = new ContactData();
                            contactData.name = displayName;
                            contactData.numberType = numberType;
                            contactData.trunkId = cursor.getString(cursor.getColumnIndex("trunk_id"));
                            contactData.tacCode = cursor.getString(cursor.getColumnIndex("tac_code"));
                            contactData.number = phoneNumber;
                            // Maps the native Phone "type" column to a localized label.
                            // TYPE_CUSTOM uses the contact's own "label" column, and TYPE_OTHER or
                            // any unlisted value becomes the "other" label.
                            switch (phoneCursor.getInt(phoneCursor.getColumnIndex("type"))) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_assistant);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_callback);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_car);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_company_main);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                    contactData.numberTypeText = phoneCursor.getString(phoneCursor.getColumnIndex("label"));
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_fax_home);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_fax_work);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_home);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_isdn);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_main);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_mms);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_mobile);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_other_fax);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_pager);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_radio);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_telex);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_tty_tdd);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_work);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_work_mobile);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_work_pager);
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                default:

                                    contactData.numberTypeText = getResources().getString(R.string.phone_number_type_other);
                                    break;
                            }
                            // A custom type with an empty label falls back to the "unknown"
                            // string.
                            if (TextUtils.isEmpty(contactData.numberTypeText))
                                contactData.numberTypeText = getResources().getString(R.string.unknown);
                            contactDataList.add(contactData);

                            if(callLogDetailActivity.isMobileDevice){
                                callLogDetailActivity.setNameInTopBar(displayName, phoneNumber);
                            }
                            phoneCursor.close();
                        }
                    }else{
                        // With no native match, an entry that has a call-log name is listed with
                        // the unknown-contact-type label. A nameless one is listed with an empty
                        // label, and the add buttons are offered instead.
                        if(!TextUtils.isEmpty(displayName)){
                            contactImage.setImageResource(R.drawable.contact_detail_image_tablet);
                            contactData4.numberTypeText = getResources().getString(R.string.contact_type_unknown);
                            contactDataList.add(contactData4);
                        }else{
                            // The button text reflects directory access first, then native
                            // contacts. onClick checks the same flags again when choosing what the
                            // button does.
                            if(commonActivityMethods.isGlobalDirectoryContactsAccessAllowed()){
                                newContactBtn.setText(R.string.create_new_contact);
                                newContactBtn.setVisibility(View.VISIBLE);
                            } else if(applicationContext.isNativeContactEnable()) {
                                newContactBtn.setText(R.string.create_new_phone_contact);
                                newContactBtn.setVisibility(View.VISIBLE);
                            }
                            // Adding to an existing contact is offered only when native contacts
                            // are enabled, and the divider appears with it.
                            if(applicationContext.isNativeContactEnable()) {
                                addToExistingBtn.setVisibility(View.VISIBLE);
                                line2px.setVisibility(View.VISIBLE);
                            }
                            contactData4.numberTypeText = "";
                            contactImage.setImageResource(R.drawable.contact_detail_image_tablet);
                            contactDataList.add(contactData4);
                        }
                    }
                    // The native cursor is closed here whenever it exists, including when it had
                    // no rows.
                    if(phoneCursor != null){
                        phoneCursor.close();
                    }
                } else {
                    contactImage.setImageResource(R.drawable.contact_detail_image_tablet);
                    view.findViewById(R.id.line_2px3).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.line_2px2).setVisibility(View.INVISIBLE);
                }

                break;
        }
        // The number list is shown only for an entry with a number. Otherwise it is hidden and no
        // adapter is set.
        if(!TextUtils.isEmpty(phoneNumber)) {
            // Fill contact list with data
            phoneNumberListView.setVisibility(View.VISIBLE);
            CallLogNumberListAdapter callLogNumberListAdapter = new CallLogNumberListAdapter(callLogDetailActivity, contactDataList, AppConstants.FEATURE_CALL_LOG);
            phoneNumberListView.setAdapter(callLogNumberListAdapter);
        }else{
            phoneNumberListView.setVisibility(View.GONE);
        }

        DatabaseManager databaseManager = DatabaseManager.getInstance(applicationContext);

        // Sub-entries are keyed by the row's _id and use the callLogType field, which onResume set
        // from the same "CurrentTab" extra.
        Cursor subLogsCursor = databaseManager.getSubEntriesOfCallLog(cursor.getLong(cursor.getColumnIndex("_id")), callLogType);
        CallLogSubEntriesAdapter callLogSubEntriesAdapter = OsCompatibility.getCallLogSubEntriesAdapter(callLogDetailActivity, subLogsCursor);
        subEntriesList.setAdapter(callLogSubEntriesAdapter);

        // Only non-mobile layouts show the title, favorite and buddy icons. The icon views are
        // looked up and given click listeners on each call, so these fields stay unset on mobile.
        if(!callLogDetailActivity.isMobileDevice) {
            contactName = view.findViewById(R.id.contact_name);
            buddyContact = view.findViewById(R.id.buddy_contact);
            favoriteContact = view.findViewById(R.id.favourite_contact);
            favoriteContact.setVisibility(View.VISIBLE);
            buddyContact.setOnClickListener(this);
            favoriteContact.setOnClickListener(this);

            // Update contact name
            if (!TextUtils.isEmpty(displayName)) {
                contactName.setText(displayName);
            }else if(!TextUtils.isEmpty(phoneNumber)){
                contactName.setText(phoneNumber);
            }else{
                contactName.setText(R.string.unknown);
            }

            // Types "3" and "2", and a private entry with no number, show neither favorite nor
            // buddy.
            if (numberType.equals("3") || numberType.equals("2") ||
                    (TextUtils.isEmpty(phoneNumber) && getString(R.string.private_number).equals(displayName))) {
                favoriteContact.setVisibility(View.GONE);
                buddyContact.setVisibility(View.GONE);
            }
            // A type "0" or "1" entry with no matching stored contact hides the favorite icon and
            // returns early. That also skips the buddy icon and the updatePresentStatus call at
            // the end.
            if (numberType.equals("0")) {
                if (!mDatabaseManager.isContactAvailableInContacts("4", phoneNumber)) {
                    favoriteContact.setVisibility(View.GONE);
                    return;
                }
            } else if (numberType.equals("1")) {
                if (!mDatabaseManager.isContactAvailableInContacts(callLogDetailActivity.getStringForContactQuery(), phoneNumber)) {
                    favoriteContact.setVisibility(View.GONE);
                    return;
                }
            }

            // The favorite icon is active when a favorite id was found and normal otherwise.
            if (favoriteID != -1) {
                favoriteContact.setVisibility(View.VISIBLE);
                favoriteContact.setImageResource(R.drawable.favorites_active);
            } else {
                favoriteContact.setImageResource(R.drawable.favorites_normal);
            }


            // Buddy option is shown only for number type 0
            if (numberType.equals("0")) {
                // isBuddyContact was filled earlier in this call, because this branch runs only
                // for type "0".
                if (this.isBuddyContact) {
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

        // Runs with the shared cursor still on the displayed row, which updatePresentStatus reads.
        this.updatePresentStatus();

        Log.d(debugTag, "updateDetailView() method ends.");
    }

    /**
     * If the given number equals the number on the cursor's current row, the cursor field is set
     * to null. The cursor is not closed here, and the index argument is not read.
     */
    public void updateViewAfterAddContact(String phoneNumber, int index){
        Log.e(debugTag, "ID TO BE UPDATED : "+cursor.getLong(cursor.getColumnIndex("_id")));
        if(phoneNumber.equals(cursor.getString(cursor.getColumnIndex("number")))){
            this.cursor = null;
        }
    }

    /**
     * Reads number and number_type from the shared cursor's current row, so the cursor must
     * already be positioned, as updateDetailView leaves it. Only type "0" entries can show
     * presence. For other types the status views are hidden, and on non-mobile the buddy icon is
     * hidden too.
     */
    public void updatePresentStatus() {
        if(callLogDetailActivity == null){
            Log.e(debugTag,"returning from updatePresentStatus() method. callLogDetailActivity object is null");
            return;
        }
        String phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
        boolean presenceEnabled = mDatabaseManager.isPresenceEnabled(cursor.getString(cursor.getColumnIndex("number")));

        String numberType = cursor.getString(cursor.getColumnIndex("number_type"));
        // presence is applicable only for IP contact type so check for number type = 0
        if("0".equals(numberType)){
            // When presence is enabled, the first presence row's presence_status_msg is shown as
            // text, and Utils maps the same message to the status icon. When it is disabled, both
            // views are hidden. Buddy icon changes happen only on non-mobile layouts, where that
            // view was looked up.
            if (presenceEnabled) {
                // Update buddy contact icon and blf contact present status
                if(!callLogDetailActivity.isMobileDevice) {
                    buddyContact.setImageResource(R.drawable.buddies_active);
                }
                // show present status here
                Cursor presCursor = this.mDatabaseManager.getPresenceStatusInfo(phoneNumber);
                presCursor.moveToNext();
                String presenceMsg = presCursor.getString(presCursor.getColumnIndex("presence_status_msg"));
                presenceStatus.setText(presenceMsg);
                presenceStatusIcon.setImageResource(Utils.getPresenceIconFromPresenceMessage(presenceMsg));
                presenceStatusIcon.setVisibility(View.VISIBLE);
                presenceStatus.setVisibility(View.VISIBLE);
                presCursor.close();
            } else {
                if(!callLogDetailActivity.isMobileDevice) {
                    buddyContact.setImageResource(R.drawable.buddies_normal);
                }
                // hide presence status if there for this contact
                presenceStatusIcon.setVisibility(View.GONE);
                presenceStatus.setVisibility(View.GONE);
            }
        } else {
            Log.i(getTag(), "calllog number type = "+numberType+".....number type mismatch");
            if(!callLogDetailActivity.isMobileDevice) {
                buddyContact.setVisibility(View.GONE);
            }
            presenceStatusIcon.setVisibility(View.GONE);
            presenceStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the two-item add-contact dialog on the host activity's parent context. Item 0 opens
     * the activity's own add-contact dialog, and item 1 asks the parent CallLogsActivity to add a
     * phone contact. Both get the captured number and call-log id. The dialog is kept in
     * alertDialog so onPause can dismiss it.
     */
    private void showAddNewContactOptions(String number, long id) {
        MaterialAlertDialogBuilder addContactOptionsAlert = new MaterialAlertDialogBuilder(callLogDetailActivity.getParent(), R.style.MaterialAlertDialogStyle);
        addContactOptionsAlert.setTitle(R.string.create_new_contact);
        addContactOptionsAlert.setItems(R.array.add_contact_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int menuId) {
                switch (menuId) {
                    case 0: // create new contact
                        callLogDetailActivity.showAddContactDialog(number, id);
                        break;

                    case 1: // create local contact on phone
                        CallLogsActivity parentCallLogsActivity =  (CallLogsActivity) requireActivity().getParent();
                        parentCallLogsActivity.addContact(number, id);
                        break;
                }
            }
        });
        alertDialog = addContactOptionsAlert.create();
        // The dialog pans for the soft keyboard and asks for the keyboard to stay visible.
        // requireNonNull throws if the created dialog has no window.
        Objects.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.show();
    }
}
