/*
 * Shows the contact list and, on tablets, a contact detail pane beside it, both driven by
 * DatabaseManager cursors filtered by a part query string. onCreate binds the views. onResume
 * reopens the cursor, fills the filter spinner, creates fresh list and detail fragments and
 * registers the activity as the application controller's callback; onPause removes that callback.
 * Add, edit and delete dialogs build an XML body and pass it to processHttpRequest, and the
 * results, sync completions and native-update notices come back through handleMessage, which
 * requeries and refreshes the fragments. The shared cursor and the cursorPosition, searchModeON
 * and wasDetailViewOpened fields carry state between all of these paths.
 */
package com.fenrivel.varta.adr.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.HttpEvent;
import com.fenrivel.varta.adr.controller.RequestPermission;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.ContactData;
import com.fenrivel.varta.adr.widgets.CustomSpinner;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * The activity is its own click, spinner, search-text and message handler. handleMessage only gets
 * messages while it is registered through setCallback, which is set in onResume and cleared in
 * onPause.
 */
public class ContactsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher, Handler.Callback
{
    /**
     * Holds whichever dialog was built last: the add/edit dialog, the delete confirmation or a
     * permission alert. onPause dismisses it if it is still showing.
     */
    private AlertDialog alertDialog = null;
    private String debugTag = ContactsActivity.class.getSimpleName();
    private ApplicationController applicationContext = null;

    private ImageButton deleteButton;
    public ImageView addButton = null;

    /**
     * Request codes passed to showContactOptions and showConfirmationDialog. They choose between
     * the add, edit and delete behaviour.
     */
    private static final int ADD_CONTACT = 2, EDIT_CONTACT = 7, DELETE_CONTACT = 8;
    private static final String cursorLocation = "cursor_location";
    /**
     * These values equal spinner positions, because onItemSelected stores the selected position
     * directly in contactFilterType. getStringQueryForContactsView maps any value it does not list
     * to the all-contacts query.
     */
    private static final int FILTER_ALL_CONTACT = 0, FILTER_EXTENSION_CONTACT = 1, FILTER_CORP_CONTACT = 2, FILTER_NATIVE_CONTACT = 3;
    /**
     * Read from the launching intent in onResume, with 0 as the default. A value of 1 makes the
     * picker query the literal part string "4" instead of the all-contacts query.
     */
    public int editTextType = 0;
    /**
     * Static, so it is shared by every instance. getSpecificPartType overwrites it on each call.
     */
    public static String queryString = "";
    /**
     * The activity's working cursor. Most handlers replace it with a fresh query. On tablets the
     * search paths point it at mContactListFragment.cursor, so both fields can hold one object,
     * which is why the close calls check for that.
     */
    public Cursor cursor = null;
    private RelativeLayout contactDetailTopBar = null;
    public RelativeLayout contactListTopBar = null;
    public CustomSpinner contactListSpinner = null;
    public ImageView synchronizeButton = null;
    public RelativeLayout searchContactBar = null;
    public EditText searchBox = null;
    public ImageView searchContactIcon = null;
    private TextView contName = null;
    private FragmentTransaction fragmentTransaction = null;

    public TextView screenTitle = null;
    /**
     * Set only by afterTextChanged. It is read by the search refresh paths, so it stays null until
     * the search box first changes.
     */
    public static Editable searchedString;
    /**
     * The text from the previous onTextChanged call. It is compared with the next text so that a
     * repeated identical text still re-runs the filter.
     */
    private static CharSequence searchedChar = "";
    /**
     * True while the search bar is active. It is cleared by back, by onPause, by a spinner change
     * on tablets and by opening a detail on phones, and it is set by the search icon and picker
     * mode.
     */
    public boolean searchModeON = false;
    /**
     * Row of the current cursor whose detail is, or was last, shown. Several handlers treat -1 as
     * 0, and onSaveInstanceState stores it.
     */
    public int cursorPosition = 0;
    /**
     * Comes from a boolean resource. True selects the single-pane layout, where list and detail
     * swap inside fragment_container1. False selects two panes, with the detail in
     * fragment_container2.
     */
    public boolean isMobileDevice = true;
    public int contactFilterType = FILTER_ALL_CONTACT;
    /**
     * When true, the add, sync and spinner controls are hidden and the part query comes from
     * getStringQueryForContactPickerView. A back press with no phone detail open returns
     * RESULT_CANCELED.
     */
    public boolean isContactPickerActivityCall = false;
    public Intent contactPickerIntent = null;
    /**
     * number_type of the row last opened by displayContactDetail. A back press out of a phone
     * detail resets it to empty.
     */
    public String contactNumberType = "";
    public int contactPart = 0;

    private CommonActivityMethods commonActivityMethods = null;

    /**
     * Set by displayContactDetail when it moves to a valid row; on phones that means the detail
     * fragment has replaced the list. onResume also sets it on tablets when the list is empty.
     */
    private boolean wasDetailViewOpened = false;
    public ContactListFragment mContactListFragment;
    private ContactDetailFragment mContactDetailFragment;

    private String contactFilterType_string = "contactFilterType";

    private DatabaseManager mDatabaseManager = null;
    private ImageView buddyContact = null, favoriteContact = null;
    private TextView noContact = null;

    /**
     * When true, a back press out of a phone detail re-shows the progress dialog right after
     * dismissing it.
     */
    boolean isReqSent = false;

    /**
     * Only binds views and listeners here; the cursor and both fragments are created in onResume,
     * so every resume gets fresh ones.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.d(debugTag, "onCreate() method");
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contacts_layout);

        isMobileDevice = getResources().getBoolean(R.bool.isMobile);

        // The phone-only views (favourite, buddy, detail top bar, contact name) are looked up only
        // in this branch, so on tablets they stay null and the code that uses them must stay
        // phone-only.
        if(isMobileDevice)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            buddyContact = (ImageView)findViewById(R.id.buddy_contact);
            favoriteContact = (ImageView)findViewById(R.id.favourite_contact);
            contactDetailTopBar = (RelativeLayout) findViewById(R.id.contact_detail_top_bar);
            contName = (TextView)findViewById(R.id.contact_name);

            favoriteContact.setOnClickListener(this);
            buddyContact.setOnClickListener(this);

            wasDetailViewOpened = false;
        }

        noContact = (TextView) findViewById(R.id.no_contact_text);

        contactListTopBar = (RelativeLayout)findViewById(R.id.contact_list_top_bar);

        addButton = (ImageView)findViewById(R.id.contact_add_button);
        synchronizeButton = (ImageView)findViewById(R.id.sync_button);
        searchContactBar = (RelativeLayout)findViewById(R.id.search_contact_bar);
        searchContactIcon = (ImageView) findViewById(R.id.search_contact_icon);
        searchBox = (EditText)findViewById(R.id.search_contact_box);

        contactListSpinner = (CustomSpinner)findViewById(R.id.contact_type_chooser);

        screenTitle = (TextView) findViewById(R.id.title_text);

        applicationContext = (ApplicationController) getApplicationContext();

        commonActivityMethods = CommonActivityMethods.getSharedInstance(applicationContext);

        deleteButton = (ImageButton) findViewById(R.id.contact_delete_button);
        deleteButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        synchronizeButton.setOnClickListener(this);
        searchContactIcon.setOnClickListener(this);
        searchBox.addTextChangedListener(this);
        contactListSpinner.setOnItemSelectedListener(this);
        screenTitle.setVisibility(View.GONE);

        // Restores the position and filter written by onSaveInstanceState. onResume then applies
        // contactFilterType to the spinner.
        if(savedInstanceState != null)
        {
            cursorPosition = savedInstanceState.getInt(cursorLocation, 0);

            contactFilterType = savedInstanceState.getInt(contactFilterType_string, FILTER_ALL_CONTACT);

            Log.d(debugTag, "cursor location in SavedInstance = " + cursorPosition);
        }

        Log.e(debugTag, "onCreate() finished.");
	}
    /**
     * Writes nothing until onResume has created a list fragment. In that case a recreated activity
     * falls back to position 0 and FILTER_ALL_CONTACT.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        Log.d(debugTag, "onSavedInstance() method called");

        if(mContactListFragment == null)
            return;

        outState.putInt(cursorLocation, cursorPosition);
        outState.putInt(contactFilterType_string, contactFilterType);
    }
	@Override
    public void onResume() 
    {    
		super.onResume();
		
		Log.d(debugTag, "onResume() called. applicationContext.isNativeContactUpdate = " + applicationContext.isNativeContactUpdate);

        // From here until onPause, HTTP, presence and update messages from the application
        // controller arrive in handleMessage.
        applicationContext.setCallback(this);

        updateBottombarLayoutVisibility(View.VISIBLE);

        updateAddContactIconVisibility();

        // The sync button is shown when any station or global contact update is pending. Otherwise
        // the progress dialog follows the native contact import flag, so a resume during an import
        // keeps the spinner up.
        if(isContactUpdateReceived() == true)
            synchronizeButton.setVisibility(View.VISIBLE);
        else {
			if (applicationContext.isNativeContactUpdate)
				showProcessing();
			else
				dismissProcessing();

            synchronizeButton.setVisibility(View.GONE);
        }

        mDatabaseManager = DatabaseManager.getInstance(this);

        contactPickerIntent = getIntent();

        editTextType = contactPickerIntent.getIntExtra("editTextType", 0);

        contactListTopBar.setVisibility(View.VISIBLE);
        searchContactBar.setVisibility(View.GONE);

        searchContactIcon.setVisibility(View.VISIBLE);

        // The previous cursor is closed unless the list fragment still shows it.
        if(cursor != null && (mContactListFragment == null || cursor != mContactListFragment.cursor))
            cursor.close();
        // Fresh cursor for the current filter or picker query. moveToFirst leaves it on row 0 when
        // it has rows.
        cursor = mDatabaseManager.getContacts(getSpecificPartType());
        cursor.moveToFirst();
        ArrayAdapter<CharSequence> spinnerText;
        // Phone contacts appear as a spinner choice only when native contacts are enabled. When
        // the spinner then reports the restored selection, pos equals contactFilterType, so
        // onItemSelected leaves the cursor alone.
        if(applicationContext.isNativeContactEnable())
            spinnerText = ArrayAdapter.createFromResource(this, R.array.contact_list_type, R.layout.simple_spinner_item);
        else
            spinnerText = ArrayAdapter.createFromResource(this, R.array.contact_list_type_without_phonecontacts, R.layout.simple_spinner_item);
        spinnerText.setDropDownViewResource(R.layout.simple_dropdown_item);
        contactListSpinner.setAdapter(spinnerText);
        contactListSpinner.setSelection(contactFilterType);
        Log.d(debugTag, "onResume: cursor count = " + cursor.getCount());
        applicationContext.updateContactPermissionBasedFeatures();

        // New fragment objects on every resume. displayContactList then commits the list into
        // fragment_container1.
        mContactDetailFragment = null;
        mContactDetailFragment = new ContactDetailFragment();

        mContactListFragment = null;
        mContactListFragment = new ContactListFragment();

        displayContactList();

        if(isContactPickerActivityCall == true)
            updateViewsForContactPicker();

        noContact.setVisibility(View.GONE);
        // The tablet opens the detail pane at the saved cursorPosition; displayContactDetail
        // ignores a position at or beyond the row count. The phone starts on the list with the
        // detail bar hidden.
        if(isMobileDevice == false)
        {
            findViewById(R.id.fragment_holder_view).setVisibility(View.VISIBLE);
            displayContactDetail(cursorPosition, cursor);
        }
        else
        {
            findViewById(R.id.fragment_container1).setVisibility(View.VISIBLE);
            wasDetailViewOpened = false;
            contactDetailTopBar.setVisibility(View.GONE);
        }

        // With no rows, the no-contact text is shown; on tablets the two-pane holder is hidden as
        // well.
        if(cursor != null && cursor.getCount() == 0)
        {
            noContact.setVisibility(View.VISIBLE);
            if(isMobileDevice == false)
            {
                findViewById(R.id.fragment_holder_view).setVisibility(View.GONE);
                wasDetailViewOpened = true;
            }
        }
	}
	/**
	 * Reverses the resume state: it drops the progress dialog, hides the keyboard, closes any open
	 * dialog, unregisters the callback and leaves search mode.
	 */
	@Override
    public void onPause() 
    {
		super.onPause();
		
		Log.d(debugTag, "onPause() method");

        dismissProcessing();

		InputMethodManager input = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    if(input!=null)
	    	input.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), 0);

        if(alertDialog != null && alertDialog.isShowing() == true)
            alertDialog.dismiss();

        contactListSpinner.onDetachedFromWindow();

        applicationContext.setCallback(null);

        searchModeON = false;
    }

	/**
	 * Any exception from closing the cursor is only logged, and super.onDestroy runs in the
	 * finally block either way.
	 */
	@Override
    public void onDestroy() 
    {
		Log.d(debugTag, "onPause() method");

		try 
		{
			if(cursor != null)
				cursor.close();	
		} 
		catch (Exception e) 
		{
			Log.e(debugTag, "Error : " + e);
		} 
		finally
		{
			super.onDestroy();
		}
    }
	/**
	 * msg.what selects the case. For HTTP messages, arg1 is the feature or file id and arg2 the
	 * request type. Every exception in the body is caught and printed, and the method returns true
	 * in all cases.
	 */
	@Override
	public boolean handleMessage(Message msg) 
	{Log.d(debugTag, "msg is " + msg.what + ", msg.arg1 = " + msg.arg1+ ", msg.arg2 = " + msg.arg2+ ".");
        Log.e(debugTag, "cursorPosition = " + cursorPosition);
        try
        {
            switch (msg.what)
            {
                // A done or failed request falls through into the timeout case on purpose. A done one
                // first refreshes the sync and add buttons, then all three share the handling below.
                case AppConstants.HTTP_RQ_DONE:
                case AppConstants.HTTP_RQ_FAIL:
                    if(msg.what == AppConstants.HTTP_RQ_DONE)
                    {
                        updateSynchronizeButtonVisibility();
                        updateAddContactIconVisibility();
                    }
                case AppConstants.MSG_HTTP_RQ_TIMEOUT_FOR_APPCONTROLLER:
                    // POST replies carry the add, edit and delete results; GET replies for the
                    // contact configuration files are handled in the else branch.
                    if (msg.arg2 == AppConstants.HTTP_REQ_TYPE_POST)
                    {
                        switch (msg.arg1)
                        {
                            /* Contact deleted */
                            case AppConstants.FEATURE_DELETE_CONTACT:

                                // While a contact file sync or native import is still running, the
                                // refresh is skipped and the progress dialog stays up; the
                                // completion message for that sync does the refresh later.
                                if (isContactSyncRunning())
                                    break;

                                dismissProcessing();

                                // After a delete the list is requeried and the selection resets to
                                // row 0. On tablets both panes are refreshed, or the search is
                                // reapplied. On phones an open detail, which showed the deleted
                                // contact, returns to the list.
                                cursor = mDatabaseManager.getContacts(getSpecificPartType());
                                cursor.moveToFirst();
                                if (cursor.getCount() > 0)
                                {
                                    displayNoAvailable(false);
                                    cursorPosition = 0;

                                    if (isMobileDevice == false)
                                    {
                                        if (searchModeON)
                                            updateScreenView();
                                        else
                                        {
                                            if(mContactListFragment!=null)
                                                mContactListFragment.updateContactView(cursorPosition);


                                            if(mContactDetailFragment!=null)
                                                mContactDetailFragment.updateDetailView(cursorPosition);
                                        }
                                    }
                                    else
                                    {
                                        if (wasDetailViewOpened == true)
                                        {
                                            wasDetailViewOpened = false;
                                            contactListTopBar.setVisibility(View.VISIBLE);
                                            searchContactIcon.setVisibility(View.VISIBLE);
                                            searchContactBar.setVisibility(View.GONE);
                                            displayContactList();
                                        }
                                        else if (searchModeON)
                                        {
                                            updateScreenView();
                                        }
                                        else
                                        {
                                            mContactListFragment.updateContactView(cursorPosition);
                                        }
                                    }
                                }
                                else
                                {
                                    // Nothing is left to show. On phones the list view and list
                                    // bar are restored, so the screen is not left on a detail of a
                                    // contact that no longer exists.
                                    displayNoAvailable(true);
                                    if(isMobileDevice == true)
                                    {
                                        if (wasDetailViewOpened == true)
                                            displayContactList();
                                        else if (searchModeON)
                                            updateScreenView();
                                        else
                                            mContactListFragment.updateContactView(0);
                                        wasDetailViewOpened=false;
                                        contactListTopBar.setVisibility(View.VISIBLE);
                                        searchContactIcon.setVisibility(View.VISIBLE);
                                        searchContactBar.setVisibility(View.GONE);
                                    }
                                }
                                break;

                            /* Contact edited */
                            case AppConstants.FEATURE_EDIT_CONTACT:
                                if (isContactSyncRunning())
                                    break;

                                dismissProcessing();
                                // Captures the _id of the row under the old cursor before it is
                                // replaced, so the edited contact can be found again if the edit
                                // moved it to another row.
                                String prevId = "";
                                if (!cursor.isClosed() && cursor.getPosition() != -1)
                                    prevId = cursor.getString(cursor.getColumnIndex("_id"));

                                cursor = mDatabaseManager.getContacts(getSpecificPartType());
                                // -1 becomes 0. The cursor is moved only when the position is in
                                // range; otherwise it stays before its first row.
                                if (cursorPosition == -1)
                                    cursorPosition = 0;

                                if ((cursor.getCount() > cursorPosition) && (cursorPosition != -1))
                                    cursor.moveToPosition(cursorPosition);

                                if (cursor.getCount() > 0)
                                {
                                    displayNoAvailable(false);

                                    if ((wasDetailViewOpened == true) && (searchModeON == true))
                                    {
                                        // Example: cursorPosition 3 held _id "12"; after a rename,
                                        // row 3 holds another id. The scan from the first row
                                        // finds "12" at row 0, and cursorPosition becomes 0. If
                                        // the id is not found, cursorPosition is kept.
                                        if (!cursor.getString(cursor.getColumnIndex("_id")).equals(prevId))
                                        {
                                            cursor.moveToFirst();
                                            while (!cursor.isAfterLast() && !cursor.getString(cursor.getColumnIndex("_id")).equals(prevId))
                                                cursor.moveToNext();
                                            if (!cursor.isAfterLast())
                                                cursorPosition = cursor.getPosition();
                                            cursor.close();
                                        }
                                        updateScreenView();
                                    }
                                    else if ((wasDetailViewOpened == true) && (searchModeON == false))
                                    {
                                        // Same re-location as the search case, but the open detail
                                        // is refreshed directly instead of reapplying the search.
                                        if (!cursor.getString(cursor.getColumnIndex("_id")).equals(prevId))
                                        {
                                            cursor.moveToFirst();
                                            while (!cursor.isAfterLast() && !cursor.getString(cursor.getColumnIndex("_id")).equals(prevId))
                                                cursor.moveToNext();
                                            if (!cursor.isAfterLast())
                                                cursorPosition = cursor.getPosition();
                                            cursor.close();
                                        }
                                        mContactDetailFragment.updateDetailView(cursorPosition);
                                    }
                                    else
                                    {
                                        mContactListFragment.updateContactView(cursorPosition);
                                    }
                                    // Tablets always refresh the list at cursorPosition too, and
                                    // hide the alphabetic index while search text is present,
                                    // since the index is for the unfiltered list.
                                    if(!isMobileDevice)
                                    {
                                        mContactListFragment.updateContactView(cursorPosition);
                                        if (((searchModeON == true) && (!TextUtils.isEmpty(searchedChar))) && (mContactListFragment != null))
                                            mContactListFragment.alphabeticLinearLayout.setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        // Phones reapply any search text. Otherwise they refresh
                                        // the list only when no detail is open. updateTopBar then
                                        // redraws the name, favourite and buddy icons, reopening a
                                        // closed cursor at cursorPosition.
                                        if (((searchedString != null) && (TextUtils.isEmpty(searchedString.toString()) != true)))
                                            updateScreenView();
                                        else if (isMobileDevice && (wasDetailViewOpened != true))
                                            mContactListFragment.updateContactView(cursorPosition);

                                        updateTopBar();
                                    }
                                }
                                else
                                {
                                    displayNoAvailable(true);
                                }
                                break;

                            /* Contact added */
                            case AppConstants.FEATURE_ADD_CONTACT:
                                if (isContactSyncRunning())
                                    break;
                                dismissProcessing();
                                cursor=mDatabaseManager.getContacts(getSpecificPartType());

                                if (cursor.getCount() > 0)
                                {
                                    displayNoAvailable(false);
                                    // With a phone detail open, this break leaves the inner
                                    // switch, so the list behind it is not refreshed.
                                    if ((wasDetailViewOpened == true) && isMobileDevice)
                                    {
                                        break;
                                    }
                                    if (cursorPosition == -1)
                                        cursorPosition = 0;

                                    if (cursor.getCount() == 0)
                                    {
                                        displayContactList();
                                    }
                                    else
                                    {
                                        if (searchModeON)
                                            updateScreenView();
                                        else
                                        {
                                            // The list fragment gets its own fresh query rather
                                            // than sharing this.cursor. The adapter is then
                                            // notified and the alphabetic index is shown again.
                                            mContactListFragment.cursor = mDatabaseManager.getContacts(getSpecificPartType());
                                            mContactListFragment.mContactAdapter.setNewCursor(mContactListFragment.cursor);
                                            mContactListFragment.mContactAdapter.notifyDataSetChanged();
                                            mContactListFragment.alphabeticLinearLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    // Tablets reopen the detail pane at cursorPosition on the new
                                    // cursor.
                                    if(isMobileDevice == false)
                                        displayContactDetail(cursorPosition, cursor);
                                }
                                else
                                    displayNoAvailable(true);
                                break;
                        }
                    }
                    else if (msg.arg2 == AppConstants.HTTP_REQ_TYPE_GET)
                    {
                        // arg1 is matched against the phone, station and three global contact file
                        // ids, plus the literal id 27.
                        if(msg.arg1 == AppConstants.CNFG_FILE_PHONE
                                || msg.arg1 == 27
                                || msg.arg1 == AppConstants.CNFG_FILE_STATION_CONTACT
                                || msg.arg1 == AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_1
                                || msg.arg1 == AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_2
                                || msg.arg1 == AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_3)
                        {
                            // The refresh runs only after the last sync step. Picker views are
                            // reapplied in either case, because a refresh can reset the bars.
                            if (!isContactSyncRunning())
                            {
                                Log.d(debugTag, "File sync completed successfully for file id = " + msg.arg1);
                                dismissProcessing();
                                cursor = mDatabaseManager.getContacts(getSpecificPartType());
                                Log.d(debugTag, "cursor count = " + cursor.getCount());
                                if (cursor.getCount() > 0)
                                {
                                    displayNoAvailable(false);
                                    // A newly returned cursor normally starts before its first
                                    // row, so this branch usually resets the selection to row 0.
                                    if ((cursorPosition == -1) || cursor.isBeforeFirst())
                                    {
                                        cursorPosition = 0;
                                        cursor.moveToFirst();
                                    }
                                    Log.d(debugTag, "wasDetailViewOpened = " + wasDetailViewOpened);
                                    Log.d(debugTag, "searchModeON = " + searchModeON);
                                    if(!isMobileDevice)
                                    {
                                        if (searchModeON)
                                            updateScreenView();
                                        else
                                            mContactListFragment.updateContactView(cursorPosition);

                                        displayContactDetail(cursorPosition, cursor);
                                    }
                                    else if (wasDetailViewOpened == false)
                                    {
                                        if (searchModeON)
                                            updateScreenView();
                                        else
                                            mContactListFragment.updateContactView(cursorPosition);
                                    }
                                    else
                                    {
                                        // On phones a sync that completes during a detail view
                                        // returns to the list, so the detail is not left showing a
                                        // row that may have changed.
                                        wasDetailViewOpened = false;
                                        contactListTopBar.setVisibility(View.VISIBLE);
                                        searchContactIcon.setVisibility(View.VISIBLE);
                                        searchContactBar.setVisibility(View.GONE);
                                        displayContactList();
                                    }
                                }
                                else
                                    displayNoAvailable(true);
                            }
                            if(isContactPickerActivityCall == true)
                                updateViewsForContactPicker();
                        }
                    }
                    break;

                case AppConstants.MSG_PRESENCE_NOTIFY:
                case AppConstants.MSG_PRESENCE_CLOSE:
                    // A presence change only refreshes the status of an open detail. On a tablet the list
                    // beside it is also reloaded, and with no detail open the list alone is
                    // reloaded.
                    if ((wasDetailViewOpened == true) && (mContactDetailFragment != null))
                    {
                        mContactDetailFragment.updatePresentStatus();
                        if ((!isMobileDevice) && (mContactListFragment != null))
                        {
                            mContactListFragment.cursor = mDatabaseManager.getContacts(getSpecificPartType());
                            mContactListFragment.mContactAdapter.setNewCursor(mContactListFragment.cursor);
                            mContactListFragment.mContactAdapter.notifyDataSetChanged();
                        }
                    }
                    else if (mContactListFragment != null)
                    {
                        Log.d(debugTag, "contactListFragment is not null");
                        mContactListFragment.cursor = mDatabaseManager.getContacts(getSpecificPartType());
                        mContactListFragment.mContactAdapter.setNewCursor(mContactListFragment.cursor);
                        mContactListFragment.mContactAdapter.notifyDataSetChanged();
                    }

                    // While searching, the current text is filtered again over the new data.
                    // Tablets adopt the fragment's filtered cursor and refresh the detail at
                    // cursorPosition.
                    if (searchModeON && mContactListFragment != null)
                    {
                        mContactListFragment.afterTextChanged(searchedString.toString());
                        if(!isMobileDevice)
                            cursor = mContactListFragment.cursor;

                        if (mContactListFragment.cursor.getCount() > 0)
                        {
                            if ((mContactDetailFragment != null) && (!isMobileDevice))
                                mContactDetailFragment.updateDetailView(cursorPosition);
                        }
                    }
                    break;

                case AppConstants.MSG_UPDATE_RECEIVED:
                    Log.d(debugTag, "MSG_UPDATE_RECEIVED message received.");
                    // Shows the sync button when any contact update flag is now set, unless in
                    // picker mode.
                    updateSynchronizeButtonVisibility();
                    break;

                // Either of these two message codes closes the activity.
                case 76:
                case 77:
                    finish();
                    break;

                case AppConstants.MSG_NATIVE_CONTACT_UPDATE_STARTED:
                    Log.d(debugTag, "MSG_NATIVE_CONTACT_UPDATE_STARTED message received.");
                    // The progress dialog stays until MSG_NATIVE_CONTACT_UPDATE_FINISHED arrives
                    // and no contact sync is running.
                    showProcessing();
                    break;

                case AppConstants.MSG_NATIVE_CONTACT_UPDATE_FINISHED:
                    Log.e(debugTag, "MSG_NATIVE_CONTACT_UPDATE_FINISHED. progressDialog = " + commonActivityMethods.progressDialog);
                    Log.d(debugTag, "applicationContext.httpReqId = " + applicationContext.getHttpReqId());
                    if (isContactSyncRunning())
                        break;
                    
                    dismissProcessing();

                    // Handled like a completed delete: requery, reset to row 0, and on phones
                    // return from any open detail to the list.
                    cursor = mDatabaseManager.getContacts(getSpecificPartType());
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0)
                    {
                        displayNoAvailable(false);
                        cursorPosition = 0;
                        if (!isMobileDevice)
                        {
                            if (searchModeON)
                                updateScreenView();
                            else
                                {
                                    if(mContactListFragment!=null)
                                        mContactListFragment.updateContactView(0);

                                    if(mContactDetailFragment!=null)
                                        mContactDetailFragment.updateDetailView(0);
                                }
                        }
                        else
                        {
                            if (wasDetailViewOpened == true)
                            {
                                wasDetailViewOpened = false;
                                contactListTopBar.setVisibility(View.VISIBLE);
                                searchContactIcon.setVisibility(View.VISIBLE);
                                searchContactBar.setVisibility(View.GONE);
                                displayContactList();
                            }
                            else if (searchModeON)
                            {
                                updateScreenView();
                            }
                            else
                            {
                                mContactListFragment.updateContactView(0);
                            }
                        }
                    }
                    else
                    {
                        displayNoAvailable(true);
                        if(isMobileDevice == true)
                        {
                            if (wasDetailViewOpened == true)
                                displayContactList();
                            else if (searchModeON)
                                updateScreenView();
                            else
                                mContactListFragment.updateContactView(0);
                            wasDetailViewOpened=false;
                            contactListTopBar.setVisibility(View.VISIBLE);
                            searchContactIcon.setVisibility(View.VISIBLE);
                            searchContactBar.setVisibility(View.GONE);
                        }
                    }
                    break;
                case AppConstants.MSG_FINISH:
                    dismissProcessing();
                    finish();
                    break;
                case AppConstants.MSG_DISPLAY_PERMISSION_ALERT:
                    // The text comes from the bundle key "msg_string". It is shown only when
                    // non-empty and is kept in alertDialog so that onPause can dismiss it.
                    String msgStr = msg.getData().getString("msg_string");
                    if (!TextUtils.isEmpty(msgStr))
                        alertDialog = Utils.askCustomPermissionDialog(this, msgStr);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

		return true;
	}
	
	/*CLICK EVENT HANDLER*/
	@Override
	public void onClick(View v) 
	{
		// Dispatch is by view id. The favourite and buddy ids exist only in the phone layout.
		int id = v.getId();
		
		switch(id)
		{
			case R.id.contact_add_button:
				// The cursor's current row is passed through, and showContactOptions maps it with
				// getContactPosition before use.
				showContactOptions(ADD_CONTACT,cursor.getPosition());
				break;
			case R.id.sync_button:
				sendSynchronizeContactsReq();
				break;
			case R.id.favourite_contact:
				// Toggles the favourite state of the row the cursor is on, which
				// displayContactDetail set. The lookup key is number, index_value and number_type
				// together.
				String number = cursor.getString(cursor.getColumnIndex("number"));
                boolean isCallEvent;
                if(mDatabaseManager.isFavoriteContact(number, cursor.getLong(cursor.getColumnIndex("index_value")), cursor.getString(cursor.getColumnIndex("number_type"))))
                {
                    favoriteContact.setImageResource(R.drawable.favorites_normal);
                    mDatabaseManager.deleteFavoriteContact(number, cursor.getLong(cursor.getColumnIndex("index_value")), cursor.getString(cursor.getColumnIndex("number_type")));
			    }
			    else 
			    {
			    	ContactData newitem= new ContactData();
		            newitem.name=cursor.getString(cursor.getColumnIndex("name"));
		            newitem.number=cursor.getString(cursor.getColumnIndex("number"));
		            newitem.numberType=cursor.getString(cursor.getColumnIndex("number_type"));
					newitem.contactId = cursor.getLong(cursor.getColumnIndex("_id"));
					// index_value is copied into the favourite only when the number type is "1".
					if(newitem.numberType.equals("1"))
						newitem.indexNumber = cursor.getInt(cursor.getColumnIndex("index_value"));
		            
		            long rowId=mDatabaseManager.addContactInFavorites(newitem);
		                
		            // The code treats -1 as a failed insert; the icon then stays normal and an
		            // error is logged.
		            if( rowId != -1 )
		            {
		            	favoriteContact.setImageResource(R.drawable.favorites_active);
		            }
		            else
		            {
		            	Log.e(debugTag, "Error occured during inserting Contact in Favorite List");
		            }
		            
			    }
				break;
			case R.id.buddy_contact:
				// Passed to sendSipEvent as false for both buddy events.
				isCallEvent = false;
				String conNumber = cursor.getString(cursor.getColumnIndex("number"));
				boolean isPresencePresent = mDatabaseManager.isPresenceEnabled(conNumber);
				// When presence is off, the local flag is enabled first, and only on success is
				// the icon lit and an ADD_BUDDY event for this single number sent. A failure shows
				// a toast.
				if(!isPresencePresent)
				{
					if(!mDatabaseManager.enableContactPresence(conNumber))
						Toast.makeText(applicationContext, R.string.can_not_enable_presence_text, Toast.LENGTH_SHORT).show();
					else
					{
						buddyContact.setImageResource(R.drawable.buddies_active);

						Event addEvent = new Event(Event.EventType.ADD_BUDDY);
						EventData data = new EventData();
						ArrayList<String> list = new ArrayList<String>();
						list.add(conNumber);
						data.buddyBlfList = list;
						addEvent.setEventData(data);

						applicationContext.sendSipEvent(addEvent, isCallEvent);
					}
				}
				else
				{
					// Disabling switches the icon at once, but REMOVE_BUDDY is sent only when
					// disablePresence returns 1.
					buddyContact.setImageResource(R.drawable.buddies_normal);
					if(mDatabaseManager.disablePresence(conNumber) == 1)
					{
						Event removeEvent = new Event(Event.EventType.REMOVE_BUDDY);
						EventData data = new EventData();
						ArrayList<String> list = new ArrayList<String>();
						list.add(conNumber);
						data.buddyBlfList = list;
						removeEvent.setEventData(data);

						applicationContext.sendSipEvent(removeEvent, isCallEvent);
					}
				}
				mContactDetailFragment.updatePresentStatus();
				break;
			case R.id.search_contact_icon:
				// Phones replace the whole list bar with the search bar; tablets hide only the
				// icon. The box is cleared and focused, and requireNonNull throws if the input
				// method service is missing.
				searchModeON = true;
				if(isMobileDevice == true)
				{
					contactListTopBar.setVisibility(View.GONE);
	        		searchContactBar.setVisibility(View.VISIBLE);
				}
				else
				{
	        		searchContactIcon.setVisibility(View.GONE);
	        		searchContactBar.setVisibility(View.VISIBLE);
				}
        		searchBox.setText("");
        		searchBox.requestFocus();
        		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        		Objects.requireNonNull(imm).showSoftInput(searchBox, 0);
				break;
			case R.id.contact_delete_button:
				// Clearing the text fires onTextChanged and afterTextChanged, which re-run the
				// filter and hide this button again.
				searchBox.getText().clear();
				break;
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		Log.d(debugTag, "back keypressed -> " + keyCode);
		
		// Back is handled in order: picker mode without an open phone detail, then search mode,
		// then a phone detail, and finally it returns false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			Log.d(debugTag, "onKeyDown() method called + searchModeON = " +searchModeON);
            Log.d(debugTag, "isContactPickerActivityCall = " + isContactPickerActivityCall);
            Log.d(debugTag, "wasDetailViewOpened = " + wasDetailViewOpened);

            /*Return activity result for contact picker call*/
            if(isContactPickerActivityCall == true &&
                    (isMobileDevice == false || (isMobileDevice == true && wasDetailViewOpened == false)))
            {
                // In the picker, the first back with search text only clears it. A back with an
                // empty box cancels the picker with RESULT_CANCELED.
                if(searchBox != null && searchBox.getText().length() > 0) {
                    searchBox.setText("");
                    return false;
                }
                setResult(RESULT_CANCELED);
                finish();
                return false;
            }
            else {
                if (searchModeON)
                {
                    // Leaving search restores the full list at row 0. Tablets also reopen the
                    // detail for row 0 of the freshly queried cursor.
                    searchModeON = false;
                    contactListTopBar.setVisibility(View.VISIBLE);
                    searchContactIcon.setVisibility(View.VISIBLE);
                    searchContactBar.setVisibility(View.GONE);
                    if (mContactListFragment != null)
                    {
                        displayNoAvailable(false);
                        mContactListFragment.updateContactView(0);
                    }
                    cursor = mDatabaseManager.getContacts(getSpecificPartType());
                    if (!isMobileDevice && cursor.getCount() > 0)
                    {
                        displayContactDetail(0, cursor);
                    }

                    return true;
                }
                else
                {
                    if (isMobileDevice && wasDetailViewOpened == true)
                    {
                        // Closes the phone detail. A picker goes back to its search-only bar with
                        // the other controls hidden; otherwise the normal list bar returns.
                        wasDetailViewOpened = false;
                        contactNumberType = "";
                        displayContactList();
                        if (isContactPickerActivityCall == true)
                        {
                            if (isMobileDevice == false)
                                contactListTopBar.setVisibility(View.VISIBLE);
                            else
                                contactListTopBar.setVisibility(View.GONE);
                            searchContactBar.setVisibility(View.VISIBLE);
                            searchContactIcon.setVisibility(View.GONE);
                            contactListSpinner.setVisibility(View.GONE);
                            synchronizeButton.setVisibility(View.GONE);
                            addButton.setVisibility(View.GONE);
                            searchModeON = true;
                        }
                        else
                        {
                            contactListTopBar.setVisibility(View.VISIBLE);
                            searchContactIcon.setVisibility(View.VISIBLE);
                            searchContactBar.setVisibility(View.GONE);
                        }
                        dismissProcessing();
                        if(isReqSent)
                            showProcessing();
                        updateBottombarLayoutVisibility(View.VISIBLE);
                        return true;
                    }
                    dismissProcessing();
                    return false;
                }
            }
		}
		
		// The menu key is consumed as unhandled here and never reaches super.
		if (keyCode == KeyEvent.KEYCODE_MENU) 
		{
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
    }	
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,	long id) 
	{	
		// Ignored before the first onResume has made a fragment, and ignored when the position is
		// unchanged, as with the spinner's own restored selection.
		if(mContactListFragment == null)
			return;
		
		if(contactFilterType != pos)
		{
			Log.d(debugTag, "position = " + pos);
			contactFilterType = pos;
			cursor = mDatabaseManager.getContacts(getSpecificPartType());
			Log.d(debugTag, "onItemSelected: cursor count = " + cursor.getCount());
            // An empty filter shows the no-contact text and resets the position, leaving the list
            // fragment unchanged.
            if (cursor.getCount() == 0)
            {
                displayNoAvailable(true);
                cursorPosition = 0;
            }
            else
            {
                // Tablets leave search mode, hide the keyboard and open the detail for row 0 of
                // the new filter.
                if (!isMobileDevice)
                {
                    if (searchModeON)
                    {
                        searchModeON = false;
                        contactListTopBar.setVisibility(View.VISIBLE);
                        searchContactIcon.setVisibility(View.VISIBLE);
                        searchContactBar.setVisibility(View.GONE);
                        InputMethodManager input = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (input != null)
                            input.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), 0);
                    }
                    if (cursor.getCount() > 0)
                        displayContactDetail(0, cursor);
                }
                cursor.moveToFirst();
                cursorPosition = 0;
                mContactListFragment.updateContactView(0);
                // The activity's cursor is closed and replaced by the list fragment's, so after a
                // filter change both hold the same object.
                cursor.close();
                cursor = mContactListFragment.cursor;
            }
		}
	}

	@Override
	public void afterTextChanged(Editable s)  
	{
		// The clear button appears only while the box has text.
		if(searchBox.getText().length()>0)
			deleteButton.setVisibility(View.VISIBLE);
		else
			deleteButton.setVisibility(View.GONE);

		// Kept for updateScreenView, updatePresence, displayNoAvailable and the presence handler,
		// which all re-run the filter with it.
		searchedString = s;
	}
	@Override
	public void 	beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{   
        // The filter runs when the replaced and inserted lengths differ, or when the text equals
        // the previous text. Example: typing "a" into an empty box gives before 0 and count 1, so
        // "a" is filtered. Replacing one selected character with another gives 1 and 1, so it does
        // not run unless the text equals the previous text.
        if(!(before==count)||(s!=null && s.equals(searchedChar)))
        {
            if(mContactListFragment != null)
            {
                mContactListFragment.afterTextChanged(s.toString());
                if(!isMobileDevice)
                    cursor = mContactListFragment.cursor;
                if(!isMobileDevice)
                    cursorPosition = (cursor.getPosition() == -1)? 0 : cursor.getPosition();
                Log.d(debugTag, "mContactListFragment.cursor.getCount() = " + mContactListFragment.cursor.getCount());
                if(mContactListFragment.cursor.getCount() > 0)
                    if((mContactDetailFragment != null)&&(!isMobileDevice))
                        mContactDetailFragment.updateDetailView(0);
            }
        }
        searchedChar = s;
	}
	
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
	}
	
	private boolean displayContactList() 
	{
		// commitAllowingStateLoss lets this run after the state is saved, for example from a
		// handler message. A thrown exception is logged and gives false.
		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container1, mContactListFragment);
        findViewById(R.id.fragment_container1).setVisibility(View.VISIBLE);
		try
		{
			fragmentTransaction.commitAllowingStateLoss();
			return true;
		}
		catch(Exception e)
		{
			Log.e(debugTag, "Exception: " + e.toString());
		}
		return false;
	}

    /**
     * Reads the activity's cursor field, reopening it if closed. cursorPosition is updated even
     * when pos is at or beyond the row count, but the detail opens only for a valid row.
     */
    public void displayContactDetail(int pos, Cursor cur) 
    {
    	Log.d(debugTag, "opening detail of "+pos);
		Log.d(debugTag, "Total contacts count = " + cursor.getCount());	
		
        cursorPosition = pos;
        if(cursor.isClosed())
        {
        	Log.e(debugTag, "cursor is closed....");
        	cursor=mDatabaseManager.getContacts(getSpecificPartType());
        }
        if(pos < cursor.getCount())
        {   		
	        cursor.moveToPosition(pos);
	        wasDetailViewOpened=true;
	        Log.d(debugTag, "Contact Id AFTER MOVING IT POSITION = " + cursor.getInt(cursor.getColumnIndex("_id")));
	    	Log.d(debugTag, "Contact Number AFTER MOVING IT POSITION = " + cursor.getString(cursor.getColumnIndex("number")));	

	        // The selected row's number_type and part are kept in public fields, and a new detail
	        // fragment is created for each open.
	        contactNumberType=cursor.getString(cursor.getColumnIndex("number_type"));
            contactPart = cursor.getInt(cursor.getColumnIndex("part"));
	        mContactDetailFragment=null;
	        mContactDetailFragment=new ContactDetailFragment();
	        fragmentTransaction = getSupportFragmentManager().beginTransaction();
	        
            // Tablets fill the right pane. Phones swap the detail in over the list; they leave
            // search mode, clear the box (which fires the text watcher) and show the detail bar.
            if(isMobileDevice == false)
                fragmentTransaction.replace(R.id.fragment_container2, mContactDetailFragment);
            else
            {
                searchContactBar.setVisibility(View.GONE);
                searchModeON = false;
                searchBox.setText("");
                contactListTopBar.setVisibility(View.GONE);
                contactDetailTopBar.setVisibility(View.VISIBLE);
                fragmentTransaction.replace(R.id.fragment_container1, mContactDetailFragment);
            }
	        
	        try
	        {
	        	fragmentTransaction.commitAllowingStateLoss();
	        }
	        catch (Exception e) 
	        {
	        	Log.e(debugTag, "exception : " + e.toString());
			}
            // A tablet picker keeps the search bar with the spinner, sync and add controls hidden
            // after opening a detail.
            if(isMobileDevice == false && isContactPickerActivityCall == true)
            {
                contactListTopBar.setVisibility(View.VISIBLE);
                searchContactBar.setVisibility(View.VISIBLE);
                searchContactIcon.setVisibility(View.GONE);
                contactListSpinner.setVisibility(View.GONE);
                synchronizeButton.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
            }
            if(isMobileDevice)
            	updateTopBar();    		
        }       
    }
    
	/**
	 * Uses the phone-only views, so it is only called on phones. It reopens a closed cursor at
	 * cursorPosition before reading the row.
	 */
	private void updateTopBar() 
	{
		if(isContactPickerActivityCall)
        {
        	favoriteContact.setVisibility(View.GONE);
        	buddyContact.setVisibility(View.GONE);
        }
    		
        if(cursor.isClosed())
        {
        	cursor=mDatabaseManager.getContacts(getSpecificPartType());
        	cursor.moveToPosition(cursorPosition);
        }
        
        // number_type is read as an int and turned back into a string for the favourite lookup.
        // Only type 0 shows the buddy icon, set from the contact's presence flag.
        int contactType=cursor.getInt(cursor.getColumnIndex("number_type"));
		String number=cursor.getString(cursor.getColumnIndex("number"));
		boolean isFavMatched=mDatabaseManager.isFavoriteContact(number,cursor.getLong(cursor.getColumnIndex("index_value")),""+contactType);
		buddyContact.setVisibility(View.GONE);

        Log.d(debugTag, "Contact Number = " + number);
        Log.d(debugTag, "contact type = " + contactType);
        if(isFavMatched)
			favoriteContact.setImageResource(R.drawable.favorites_active);
		else
			favoriteContact.setImageResource(R.drawable.favorites_normal);

		if (contactType == 0)
		{
			boolean isPresencePresent = mDatabaseManager.isPresenceEnabled(number);
			if (isPresencePresent)
				buddyContact.setImageResource(R.drawable.buddies_active);
			else
				buddyContact.setImageResource(R.drawable.buddies_normal);
			buddyContact.setVisibility(View.VISIBLE);
		}

    	contName.setText(cursor.getString(cursor.getColumnIndex("name")));
	}
	
    /**
     * Tablets outside picker mode show the list bar; phones hide the detail bar.
     */
    public void setTopBarVisibility()
    {
    	if(!isContactPickerActivityCall && !isMobileDevice)
            contactListTopBar.setVisibility(View.VISIBLE);
        if(isMobileDevice)
        	contactDetailTopBar.setVisibility(View.GONE); 
    }
    
    
	private void sendSynchronizeContactsReq()
	{
		// A true result from warnIfNetworkOff() stops here before any request is built.
		if (applicationContext.warnIfNetworkOff())
			return;

		boolean isRequestSent = false;
		// Only one file is requested per click, in the order station, global part 1, 2, 3. The
		// completion returns as a GET message, and the sync button stays until the flags clear.
		if(applicationContext.isStationContactUpdate)
		{
			isRequestSent = applicationContext.processHttpRequest(new HttpEvent(AppConstants.CNFG_FILE_STATION_CONTACT, "StationContactCnfg.xml", "", true));
		}
		else if(applicationContext.isGlobalContactPart1Update)
			isRequestSent = applicationContext.processHttpRequest(new HttpEvent(AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_1, "GlobalContactCnfg.xml", "", true));

		else if(applicationContext.isGlobalContactPart2Update)
            isRequestSent = applicationContext.processHttpRequest(new HttpEvent(AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_2, "GlobalContactCnfg2.xml", "", true));

        else if(applicationContext.isGlobalContactPart3Update)
            isRequestSent = applicationContext.processHttpRequest(new HttpEvent(AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_3, "GlobalContactCnfg3.xml", "", true));

        // A false result, either because no flag was set or because the request was refused, shows
        // the request-in-process toast.
        if (isRequestSent)
            showProcessing();
        else
            Toast.makeText(applicationContext, R.string.http_rq_in_process, Toast.LENGTH_SHORT).show();
	}
    

    public void updatePresence()
    {
    	// With search text present, the filter is reapplied and tablets refresh the detail at
    	// cursorPosition. Otherwise the list fragment refreshes presence itself.
    	if(searchModeON && searchedString.length()>0)
    	{
    		if(mContactListFragment != null)
            {
                mContactListFragment.afterTextChanged(searchedString.toString());
                if(!isMobileDevice)
                    cursor = mContactListFragment.cursor;
                if(mContactListFragment.cursor.getCount() > 0)
                    if((mContactDetailFragment != null)&&(!isMobileDevice))
                        mContactDetailFragment.updateDetailView(cursorPosition);
            }
    	}
    	else
            mContactListFragment.updatePresence();

    }
    private String getStringQueryForContactPickerView() {
        String queryForContactPicker;
        /*Return contact list for contact picker filtered by parts*/
        if(editTextType != 1)
        {
            boolean isNativeContactEnable = (ApplicationController.sharedPreference.getBoolean("display_native_contact", false));
            queryForContactPicker = commonActivityMethods.getPartQueryForAllContacts(isNativeContactEnable);
        }
        else
            queryForContactPicker = "4";

        Log.d(debugTag, queryForContactPicker);
        return queryForContactPicker;
    }
    private String getStringQueryForContactsView() {
        String queryForContacts;
        Log.d(debugTag, "mContactsActivity.contactFilterType = " + contactFilterType);

        /*Return contact list filtered by contact type*/
        switch (contactFilterType) {
            case FILTER_EXTENSION_CONTACT:
                queryForContacts = "4";
                break;
            case FILTER_CORP_CONTACT:
                queryForContacts = commonActivityMethods.getPartQueryForGlobalDirContact();
                break;
            case FILTER_NATIVE_CONTACT:
                queryForContacts = "5";
                break;
            case FILTER_ALL_CONTACT:
            default: {
                boolean isNativeContactEnable = (ApplicationController.sharedPreference.getBoolean("display_native_contact", false));
                queryForContacts = commonActivityMethods.getPartQueryForAllContacts(isNativeContactEnable);

                break;
            }
        }
        return queryForContacts;
    }
    /**
     * Every getContacts call in this activity passes this result, so picker mode and the spinner
     * filter together decide what each cursor holds.
     */
    public String getSpecificPartType()
    {
        if(isContactPickerActivityCall == true)
            queryString = getStringQueryForContactPickerView();
        else
            queryString = getStringQueryForContactsView();

        Log.d(debugTag, "queryString = " + queryString);

        return queryString;
    }

    public void displayNoAvailable(boolean noCon)
    {
        // The text is chosen first: a search with text shows no-results; the phone filter without
        // READ_CONTACTS permission shows the permission message with the app name; anything else
        // shows no-contact.
        if ((searchModeON && !TextUtils.isEmpty(searchedString)) && searchedString.length() > 0)
            noContact.setText(R.string.no_search_result_found);
        else
        {
            if ((contactFilterType == FILTER_NATIVE_CONTACT) && (!RequestPermission.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS)))
                noContact.setText(String.format(Locale.ENGLISH, getString(R.string.contact_permission_msg), getString(R.string.app_name)));
            else
                noContact.setText(R.string.no_contact);
        }

        FrameLayout fl = (FrameLayout) findViewById(R.id.fragment_container1);
        LinearLayout ll = (LinearLayout) findViewById(R.id.fragment_holder_view);

        // Phones toggle the single fragment container; tablets toggle the whole two-pane holder.
        if(noCon == false)
        {
            noContact.setVisibility(View.GONE);
            if(isMobileDevice == true)
                fl.setVisibility(View.VISIBLE);
            else
                ll.setVisibility(View.VISIBLE);
        }
        else
        {
            noContact.setVisibility(View.VISIBLE);
            if(isMobileDevice == true)
                fl.setVisibility(View.GONE);
            else
                ll.setVisibility(View.GONE);
        }
    }

    public void showContactOptions(final int itemId, long pos)
	{
		Log.d(debugTag, "showContactOptions() method. Pos = " + pos);

		// Makes sure the activity cursor is open. The dialog itself reads from its own
		// contactCursor.
		if(cursor == null)
			cursor = mDatabaseManager.getContacts(getSpecificPartType());
		else
		{
			if(cursor.isClosed())
				cursor = mDatabaseManager.getContacts(getSpecificPartType());
		}

		// getContactPosition turns the given value into a row index. The dialog is built only when
		// a fresh query has a row at that index, for add as well as edit.
		final int newPos = mDatabaseManager.getContactPosition(pos);
		Log.d(debugTag, "BEFORE MOVING: count = " + cursor.getCount() + ", new position = " + newPos);
		final Cursor contactCursor = mDatabaseManager.getContacts(getSpecificPartType());
		if(contactCursor != null && contactCursor.getCount() > newPos)
		{		
			contactCursor.moveToPosition(newPos);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
			final LayoutInflater inflater = LayoutInflater.from(this);
			final View dialogView = inflater.inflate(R.layout.dialog_two_edit_text, null);
			builder.setView(dialogView);

			final EditText name = (EditText) dialogView.findViewById(R.id.add_contact_name);
			final EditText number = (EditText) dialogView.findViewById(R.id.add_contact_number);
			// The name is capped at 12 characters as plain text, and the number at 16 with the
			// phone keyboard.
			name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
			name.setInputType(InputType.TYPE_CLASS_TEXT);

			number.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
			number.setInputType(InputType.TYPE_CLASS_PHONE);

			((TextView)dialogView.findViewById(R.id.name_text)).setText(R.string.name);
			((TextView)dialogView.findViewById(R.id.number_text)).setText(R.string.number);

            // Holds the original id, index, name and number for an edit. For an add it stays
            // empty.
            final ContactData contact = new ContactData();

            switch(itemId)
            {
			case ADD_CONTACT:
				builder.setTitle(R.string.add_contact);
				break;

			case EDIT_CONTACT:
				builder.setTitle(R.string.edit_contact);
				name.setText(contactCursor.getString(contactCursor.getColumnIndex("name")));
				number.setText(contactCursor.getString(contactCursor.getColumnIndex("number")));
				contact.id = contactCursor.getInt(contactCursor.getColumnIndex("_id"));
				contact.indexNumber = contactCursor.getInt(contactCursor.getColumnIndex("index_value"));
				contact.name = contactCursor.getString(contactCursor.getColumnIndex("name"));
				contact.number = contactCursor.getString(contactCursor.getColumnIndex("number"));
				break;
            }

			builder.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// The license check runs before validation. A standard positive button closes
					// the dialog, so a failed check leaves only the toast.
					if(applicationContext.isLicenseTypeAssigned() == false)
					{
						showErrorMessage(R.string.msg_cant_serve_license_not_assigned);
						return;
					}
				
					if(validation(name.getText().toString(), number.getText().toString()))
					{
						switch (itemId) 
						{
							case ADD_CONTACT:
								sendAddContactRequest(name.getText().toString(), number.getText().toString());
								break;
							case EDIT_CONTACT:
								sendEditContactRequest(name.getText().toString(), number.getText().toString(), contact);
								break;
						}
					}
				}
			});
            builder.setNegativeButton(R.string.cancel_btn_text, null);
            alertDialog = builder.create();
            // Keeps the keyboard up and pans the window so that both fields stay visible.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            alertDialog.show();
			// The listener uses only the copied values and the EditText contents, so the prefill
			// cursor is closed right after show.
			if(contactCursor!=null && !contactCursor.isClosed())
				contactCursor.close();
		}
		else if(contactCursor != null)
			contactCursor.close();
	}
   
	private boolean validation(String name, String number) 
	{
		// Checks stop at the first failure, each with its own toast: blank name after trimming,
		// bad name characters, then an empty or rejected number.
		if (TextUtils.isEmpty(name.trim())) 
		{
			showErrorMessage(R.string.invalid_name);
			return false;
		}

		if (!CommonActivityMethods.validateName(name))
		{
			showErrorMessage(R.string.invalid_char_in_name);
			return false;
		}
		
		if ((TextUtils.isEmpty(number)) || (!Utils.validateInputContactNumber(number))) 
		{
			showErrorMessage(R.string.invalid_number);
			return false;

		}

		return true;
	}
																																												
	private void sendAddContactRequest(String name, String number)
	{
		if (applicationContext.warnIfNetworkOff())
			return;

		// Method 1 with empty old fields. The name and number are inserted into the XML as typed.
		String globalContactStr = "<GLOBAL_CONTACT><METHOD>1</METHOD><OLD_NAME></OLD_NAME>" +
				  "<OLD_NUMBER></OLD_NUMBER><INDEX_NUMBER></INDEX_NUMBER><NEW_NAME>" + name + "</NEW_NAME>" +
				  "<NEW_NUMBER>" + number + "</NEW_NUMBER></GLOBAL_CONTACT>";

		// If accepted, the pending contact is parked in applicationContext.contactData with number
		// type "1", and the result returns as a FEATURE_ADD_CONTACT POST message. A refused
		// request shows the in-process toast.
		if (applicationContext.processHttpRequest(new HttpEvent(AppConstants.FEATURE_ADD_CONTACT, "", globalContactStr, false))) 
		{
			ContactData contactData = new ContactData();
			contactData.name = name;
			contactData.number = number;
			contactData.numberType = "1";
			applicationContext.contactData = contactData;
			showProcessing();
		}
		else
			showErrorMessage(R.string.http_rq_in_process);
	}
	
	private void sendEditContactRequest(String name, String number, ContactData contactData)
	{
		String oldName = "",oldNumber = "" ;
		int indexNumber = 0;
		oldName = contactData.name;
		oldNumber = contactData.number;
		indexNumber = contactData.indexNumber;
		
		// An edit that changes neither the name nor the number returns before any network check or
		// request.
		if (name.equals(oldName) && number.equals(oldNumber))
			return;
		
		if (applicationContext.warnIfNetworkOff())
			return;
		
		// Method 2 carries the old name, number and index_value with the new values.
		String globalContactStr = "<GLOBAL_CONTACT><METHOD>2</METHOD><OLD_NAME>" + oldName + "</OLD_NAME>" +
                  "<OLD_NUMBER>" + oldNumber + "</OLD_NUMBER><INDEX_NUMBER>" + indexNumber + "</INDEX_NUMBER>" +
                  "<NEW_NAME>" + name + "</NEW_NAME><NEW_NUMBER>" + number + "</NEW_NUMBER></GLOBAL_CONTACT>";
		
		if (applicationContext.processHttpRequest(new HttpEvent(AppConstants.FEATURE_EDIT_CONTACT, "", globalContactStr, false))) 
		{
			// The pending record keeps the original id and index with the new name and number for
			// the controller.
			ContactData newContactData = new ContactData();
			newContactData.id = contactData.id;
			newContactData.indexNumber = contactData.indexNumber;
			newContactData.name = name;
			newContactData.number = number;
			newContactData.numberType = "1";
			applicationContext.contactData = newContactData;
			showProcessing();				
		}
		else		
			showErrorMessage(R.string.http_rq_in_process);
	}
	
	private void updateScreenView() 
	{
		if(mContactListFragment != null)
		{
		    // Re-runs the filter with the stored search text. Tablets then use the filtered cursor
		    // and show its first row in the detail.
		    mContactListFragment.afterTextChanged(searchedString.toString());
		    if(!isMobileDevice)
		    {
		        cursor = mContactListFragment.cursor;
		        if(mContactListFragment.cursor.getCount() > 0)
		            if(mContactDetailFragment != null)
		                mContactDetailFragment.updateDetailView(0);
		    }
		}
	}
	private void showErrorMessage(int resId)
	{
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
	
	private void showProcessing() 
	{
		// The progress dialog lives in the shared CommonActivityMethods, so onPause and the
		// handlers dismiss it through the same instance.
		commonActivityMethods.showProgressDialog(this, getResources().getString(R.string.processing_request));
		Log.i(debugTag, "Show processing called");
	}
	private void dismissProcessing()
	{
		commonActivityMethods.dismissProgressDialog();
	}

	public void showConfirmationDialog(final int itemId, final long contactId )
	{
		Log.d(debugTag, "showConformationDialog : contact Id = " + contactId); 
		
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
		builder.setCancelable(true);
		// Only DELETE_CONTACT builds and shows a dialog; any other id does nothing.
		if(itemId == DELETE_CONTACT)
		{
			builder.setMessage(R.string.conform_msg_delete_the_contact);
		
			builder.setPositiveButton(R.string.yes_btn_text, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					if(applicationContext.isLicenseTypeAssigned() == false)
					{
						showErrorMessage(R.string.msg_cant_serve_license_not_assigned);
						return;
					}
					
					switch (itemId) 
					{
						case DELETE_CONTACT:
						{	
							// A true result from warnIfNetworkOff() stops the delete before the
							// cursor is touched.
							if(applicationContext.warnIfNetworkOff())
								return;

				    		if(cursor == null)
								cursor = mDatabaseManager.getContacts(getSpecificPartType());
							else
							{
								if(cursor.isClosed())
								{
									cursor = null;
									cursor = mDatabaseManager.getContacts(getSpecificPartType());
								}
							}
				    		// On a tablet the cursor is always requeried, so the position from
				    		// getContactPosition is looked up in a cursor with the current filter. A
				    		// cursor the list fragment still shows is left open for it.
				    		if(!isMobileDevice && cursor!=null)
				    		{
				    			if( !cursor.isClosed() )
								{
				    				if(mContactListFragment == null || cursor != mContactListFragment.cursor)
				    					cursor.close();
				    				cursor = null;
									cursor = mDatabaseManager.getContacts(getSpecificPartType());
							    }
				    		}
							// contactId is turned into a row of the requeried cursor. An
							// out-of-range row sends nothing and shows no message.
							int newPos = mDatabaseManager.getContactPosition(contactId);
							if(newPos < cursor.getCount())
							{
								cursor.moveToPosition(newPos);

								// Method 0 identifies the contact by its old name, number and
								// index_value, with empty new fields.
								String globalContactStr =  "<GLOBAL_CONTACT><METHOD>0</METHOD><OLD_NAME>" + cursor.getString(cursor.getColumnIndex("name")) + "" +
				                                  "</OLD_NAME><OLD_NUMBER>" + cursor.getString(cursor.getColumnIndex("number")) + "</OLD_NUMBER>" +
				                                  "<INDEX_NUMBER>" + cursor.getInt(cursor.getColumnIndex("index_value")) + "</INDEX_NUMBER>" +
				                                  "<NEW_NAME></NEW_NAME><NEW_NUMBER></NEW_NUMBER></GLOBAL_CONTACT>";
				 				
								if (applicationContext.processHttpRequest(new HttpEvent(AppConstants.FEATURE_DELETE_CONTACT, "", globalContactStr, false))) 
								{
									// The pending record holds the _id and index_value, and the
									// result returns as a FEATURE_DELETE_CONTACT POST message.
									ContactData contactData = new ContactData();
									contactData.id=cursor.getLong(cursor.getColumnIndex("_id"));
									contactData.indexNumber = cursor.getInt(cursor.getColumnIndex("index_value"));
									applicationContext.contactData = contactData;
									showProcessing();			
								}
								else
									showErrorMessage(R.string.http_rq_in_process);
							}
				    	 	break;
						}
					}
				} 
			});
			builder.setNegativeButton(R.string.no_btn_text, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.cancel();
				}
			});
			
			alertDialog = builder.create();
			alertDialog.show();
		}
	}
		/**
		 * True when any station or global contact file has an update pending. It drives the sync
		 * button.
		 */
		private boolean isContactUpdateReceived()
		{
			return (applicationContext.isGlobalContactPart1Update ||
					applicationContext.isGlobalContactPart2Update ||
					applicationContext.isGlobalContactPart3Update ||
					applicationContext.isStationContactUpdate);
		}

	/**
	 * True while the current HTTP request is one of the station or global contact files, or while
	 * a native import runs. The phone file id does not count.
	 */
	private boolean isContactSyncRunning()
	{
		int currentHttpRqId = applicationContext.getHttpReqId();
		return (currentHttpRqId == AppConstants.CNFG_FILE_STATION_CONTACT ||
				currentHttpRqId == AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_1 ||
                currentHttpRqId == AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_2 ||
                currentHttpRqId == AppConstants.CNFG_FILE_GLOBAL_CONTACT_PART_3 ||
			    applicationContext.isNativeContactUpdate);
	}
	
	private void updateAddContactIconVisibility()
	{
		// The add icon needs global directory access and is always hidden in picker mode.
		if(commonActivityMethods.isGlobalDirectoryContactsAccessAllowed() && !isContactPickerActivityCall)
			addButton.setVisibility(View.VISIBLE);
		else
			addButton.setVisibility(View.GONE);
	}
	
	private void updateSynchronizeButtonVisibility()
	{
		// The sync button needs a pending update and is always hidden in picker mode.
		if (isContactUpdateReceived() && !isContactPickerActivityCall)
			synchronizeButton.setVisibility(View.VISIBLE);
		else
			synchronizeButton.setVisibility(View.GONE);
	}

	/**
	 * Switches to the picker layout: tablets keep the list bar, phones hide it, and the search bar
	 * replaces the spinner. Search mode is turned on; the favourite and buddy icons are hidden on
	 * phones.
	 */
	private void updateViewsForContactPicker() {
        if (isMobileDevice == false)
            contactListTopBar.setVisibility(View.VISIBLE);
        else
            contactListTopBar.setVisibility(View.GONE);
        searchContactBar.setVisibility(View.VISIBLE);
        searchContactIcon.setVisibility(View.GONE);
        contactListSpinner.setVisibility(View.GONE);
        updateSynchronizeButtonVisibility();
        updateAddContactIconVisibility();
        searchModeON = true;
        searchBox.setFocusable(true);
        if (isMobileDevice)
        {
            favoriteContact.setVisibility(View.GONE);
            buddyContact.setVisibility(View.GONE);
        }
    }

	public void updateBottombarLayoutVisibility(int visibility) {
		// Forwards only when the activity is embedded and its parent's class is exactly
		// PhoneActivity; subclasses do not match the == check.
		if(getParent()!=null && getParent().getClass()== PhoneActivity.class) {
			((PhoneActivity) getParent()).updateBottombarLayoutVisibility(visibility);
		}
	}
}
