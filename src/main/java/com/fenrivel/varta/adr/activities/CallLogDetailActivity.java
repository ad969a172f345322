/*
 * Shows call logs as a list fragment and, once a row is chosen, a detail fragment. On tablets the
 * two sit side by side; on phones they swap in one container under a top bar that holds the name
 * and the favourite and buddy icons. A cursor over the current tab's call logs is kept at
 * cursorPosition. displayCallLogDetail re-queries it and moves it to that row, and the top bar,
 * the icon click handler and the message handler all read that row. onResume registers the
 * activity as the application's callback so handleMessage receives HTTP, presence and update
 * messages, and onPause removes it. Adding a contact goes from dialog to validation to an HTTP
 * request behind a progress spinner, which handleMessage closes when the matching done, fail or
 * timeout message arrives.
 */
package com.fenrivel.varta.adr.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.ContactData;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Activity for Call log Detail view
 */
public class CallLogDetailActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback {
    /**
     * Call log rows of the current tab, replaced by displayCallLogDetail and handleMessage, which
     * close the previous cursor first; the last one is closed in onDestroy.
     */
    public Cursor cursor = null;
    /**
     * Row index of the chosen call log; restored from the saved bundle in onCreate and written
     * back in onSaveInstanceState, with 0 as the default.
     */
    public int cursorPosition = 0;
    /**
     * Read from a boolean resource in onCreate; true selects the single-container phone layout
     * with the top bar, false the two-pane layout.
     */
    public boolean isMobileDevice = true;
    /**
     * True while the detail fragment is on screen; on phones it makes the back key return to the
     * list, and on tablets onResume sets it because both panes show at once.
     */
    public boolean wasDetailViewOpened = false;
    CommonActivityMethods commonActivityMethodInstance;
    FragmentTransaction fragmentTransaction;
    private String debugTag = CallLogDetailActivity.class.getSimpleName();
    private ApplicationController applicationContext = null;
    private RelativeLayout callLogDetailTopBar = null;
    private TextView contactName = null;
    private CallLogListFragment callLogListFragment = null;
    /**
     * Both fragment references are replaced on every displayCallLogList; the detail reference
     * stays null on phones until a row is opened.
     */
    private CallLogDetailFragment callLogDetailFragment = null;
    /**
     * Bundle key under which cursorPosition is saved and restored.
     */
    private static final String cursorLocation = "cursor_location";
    private DatabaseManager mDatabaseManager = null;
    private ImageView buddyContact = null;
    private ImageView favoriteContact = null;
    /**
     * Last dialog created here, dismissed in onPause if still showing.
     */
    private AlertDialog alertDialog = null;

    /**
     * Only the phone layout locks portrait and wires the favourite and buddy icons to onClick, so
     * on tablets those icon fields stay null. A saved bundle restores cursorPosition, so a
     * recreated activity reopens the same row.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_logs_layout);
        isMobileDevice = getResources().getBoolean(R.bool.isMobile);
        if (isMobileDevice) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            buddyContact = findViewById(R.id.buddy_contact);
            favoriteContact = findViewById(R.id.favourite_contact);
            favoriteContact.setOnClickListener(this);
            buddyContact.setOnClickListener(this);
        }
        applicationContext = (ApplicationController) getApplicationContext();
        commonActivityMethodInstance = CommonActivityMethods.getSharedInstance(applicationContext);
        if (savedInstanceState != null) {
            cursorPosition = savedInstanceState.getInt(cursorLocation, 0);
            Log.d(debugTag, "cursor location in SavedInstance = " + cursorPosition);
        }
    }

    /**
     * Nothing is written while the list fragment is absent, as before the first onResume. A cursor
     * at position -1, before its first row, is saved as 0; for example a cursor that was never
     * moved stores 0 rather than -1.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        Log.d(debugTag, "onSavedInstance() method called");
        if (callLogListFragment == null)    //Means call log list fragment is not initialized
            return;
        if (cursor != null) {
            if (cursor.getPosition() == -1) {
                cursorPosition = 0;
            } else {
                cursorPosition = cursor.getPosition();
            }
        }
        saveInstanceState.putInt(cursorLocation, cursorPosition);
        Log.i(debugTag, "cursorPosition = " + cursorPosition);
    }

    /**
     * onResume() method
     */
    @Override
    public void onResume() {
        // Each resume fetches the database manager, registers for messages and rebuilds the
        // fragments from scratch, so on phones a detail view shown before the pause is replaced by
        // the list.
        super.onResume();
        Log.d(debugTag, "onResume() method");
        mDatabaseManager = DatabaseManager.getInstance(this);
        applicationContext.setCallback(this);
        displayCallLogList();
        if (!isMobileDevice) {
            wasDetailViewOpened = true;
        }
    }

    @Override
    public void onPause() {
        // The spinner and any open dialog are dismissed and the callback cleared before the
        // superclass runs, undoing what onResume and the request flow set up.
        dismissProcessing();
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        applicationContext.setCallback(null);
        Log.d(debugTag, "onPause() method");
        super.onPause();
    }

    /**
     * onDestroy() method
     */
    @Override
    public void onDestroy() {
        Log.d(debugTag, "onDestroy() method");
        // Closing is wrapped so that an exception is only logged and super.onDestroy still runs in
        // the finally block.
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(debugTag, "Exception is thrown when destroying Contact scrren");
            Log.e(debugTag, "Error : " + e);
        } finally {
            super.onDestroy();
        }
    }

    /**
     * Returns true if back key is pressed and detail view is open
     *
     * @param keyCode - integer value
     * @param event   - KeyEvent instance
     * @return boolean value
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key on a phone with the detail view open is consumed: it rebuilds the
        // list, clears the flag and shows the parent's bottom bar again. Every other case returns
        // false without calling the superclass.
        Log.d(debugTag, "back keypressed -> " + keyCode);
        Log.d(debugTag, "wasDetailViewOpened = " + wasDetailViewOpened);
        if (keyCode == KeyEvent.KEYCODE_BACK && isMobileDevice && wasDetailViewOpened) {
            displayCallLogList();
            wasDetailViewOpened = false;
            updateBottombarLayoutVisibility(View.VISIBLE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks for confirmation before deleting all call logs of the current type
     */
    @SuppressLint("InflateParams")
    protected void showConfirmationDialog() {
        // The parent activity supplies the dialog context. The message follows the list fragment's
        // current tab; a type outside the four cases leaves the dialog without a message.
        final Context context = this.getParent();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialogStyle);
        builder.setCancelable(true);

        switch (callLogListFragment.callLogType) {
            case AppConstants.CALL_LOG_TYPE_ALL:
                builder.setMessage(R.string.conform_msg_delete_all_calls);
                break;
            case AppConstants.CALL_LOG_TYPE_MISS:
                builder.setMessage(R.string.conform_msg_delete_missed_calls);
                break;
            case AppConstants.CALL_LOG_TYPE_RECEIVE:
                builder.setMessage(R.string.conform_msg_delete_received_calls);
                break;
            case AppConstants.CALL_LOG_TYPE_DIAL:
                builder.setMessage(R.string.conform_msg_delete_dialed_calls);
                break;
        }

        builder.setPositiveButton(R.string.yes_btn_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Deleting all or missed calls also broadcasts the missed-call intent, while
                // deleting dialed or received calls only refreshes the list.
                switch (callLogListFragment.callLogType) {
                    case AppConstants.CALL_LOG_TYPE_MISS:
                    case AppConstants.CALL_LOG_TYPE_ALL:
                        DatabaseManager.getInstance(context).deleteAllCallLogs(callLogListFragment.callLogType);
                        callLogListFragment.updateCallLogView();
                        sendBroadcast(new Intent("com.fenrivel.varta.adr.activities.MISSED_CALL"));
                        break;
                    case AppConstants.CALL_LOG_TYPE_DIAL:
                    case AppConstants.CALL_LOG_TYPE_RECEIVE:
                        DatabaseManager.getInstance(context).deleteAllCallLogs(callLogListFragment.callLogType);
                        callLogListFragment.updateCallLogView();
                        break;
                }
            }
        });

        builder.setNegativeButton(R.string.no_btn_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Kept in alertDialog so onPause can dismiss it.
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Handles clicks on the buddy and favourite icons of the top bar
     *
     * @param view - View instance
     */
    @Override
    public void onClick(View view) {
        // Acts on the phone top bar icons for the call log row at cursorPosition. The cursor is
        // reopened when closed or missing and moved back to that row; with no rows nothing
        // happens.
        int viewId = view.getId();

        String number = cursor.getString(cursor.getColumnIndex("number"));
        if (cursor == null || cursor.isClosed()) {
            cursor = mDatabaseManager.getCallLogs(callLogListFragment.callLogType);
        }
        cursor.moveToPosition(cursorPosition);
        Log.e(debugTag, "cursor position = " + cursor.getPosition());
        if (cursor == null || cursor.getCount() <= 0) {
            return;
        }

        String numberType = cursor.getString(cursor.getColumnIndex("number_type"));
        int index_value = cursor.getInt(cursor.getColumnIndex("index_value"));
        // The favourite id is looked up before the switch; -1 means this number, type and index
        // are not in favourites, and the favourite branch relies on that.
        long favoriteId = mDatabaseManager.getFavoriteId(number, numberType, index_value);

        switch (viewId) {
            case R.id.buddy_contact:
                // When presence is on, it is disabled locally and a REMOVE_BUDDY SIP event with a
                // one-number list is sent. When it is off, it is enabled only if the database
                // accepts it, and then ADD_BUDDY is sent. The icon changes to match in each case.
                if (mDatabaseManager.isPresenceEnabled(number)) {   //Presence was enabled
                    Log.d(debugTag, "Presence was enabled.");
                    buddyContact.setImageResource(R.drawable.buddies_normal);
                    mDatabaseManager.disablePresence(number);

                    /* Disable Buddy list */
                    Event eventObject = new Event(Event.EventType.REMOVE_BUDDY);
                    EventData eventData = new EventData();
                    ArrayList<String> buddyList = new ArrayList<String>();
                    buddyList.add(number);
                    eventData.buddyBlfList = buddyList;
                    eventObject.setEventData(eventData);
                    applicationContext.sendSipEvent(eventObject, false);
                } else {
                    Log.d(debugTag, "Presence was not enabled.");
                    // A refusal leaves the icon and presence unchanged and only shows a toast.
                    if (!mDatabaseManager.enableContactPresence(number)) { //Presence can't be enabled
                        Toast.makeText(this.getParent(), R.string.can_not_enable_presence_text, Toast.LENGTH_SHORT).show();
                    } else { //Presence can be enabled
                        buddyContact.setImageResource(R.drawable.buddies_active);

                        /* Send Buddy list */
                        Event eventObject = new Event(Event.EventType.ADD_BUDDY);
                        EventData eventData = new EventData();
                        ArrayList<String> buddyList = new ArrayList<String>();
                        buddyList.add(number);
                        eventData.buddyBlfList = buddyList;
                        eventObject.setEventData(eventData);
                        applicationContext.sendSipEvent(eventObject, false);
                    }
                }
                // The detail fragment refreshes after either branch, including after a refused
                // enable.
                callLogDetailFragment.updatePresentStatus();
                break;
            case R.id.favourite_contact:
                //If it is favorite contact
                if (favoriteId != -1) {
                    /*
                     * Remove contact from Favorites List
                     * 1) Get contact
                     * 2) delete it from favorite table
                     */
                    Log.d(debugTag, "it was favorite contact.");
                    // Removal re-reads number, type and index from the favourite row itself and
                    // deletes by those values; an empty result returns before the icon changes.
                    Cursor favorite = mDatabaseManager.getFavoriteContact(favoriteId);
                    if (favorite.getCount() <= 0) {
                        Log.e(debugTag, "Unable to get contact id from favorites to enable presence");
                        favorite.close();
                        return;
                    } else {
                        String fav_ContactNumber;
                        String fav_NumberType;
                        final long fav_IndexNumber;
                        // moveToNext steps from position -1 to the first row before the columns
                        // are read.
                        favorite.moveToNext();
                        fav_ContactNumber = favorite.getString(favorite.getColumnIndex("number"));
                        fav_NumberType = favorite.getString(favorite.getColumnIndex("number_type"));
                        fav_IndexNumber = favorite.getLong(favorite.getColumnIndex("index_value"));
                        favorite.close();
                        mDatabaseManager.deleteFavoriteContact(fav_ContactNumber, fav_IndexNumber, fav_NumberType);

                        favoriteContact.setImageResource(R.drawable.favorites_normal);
                    }
                } else {
                    /*
                     * Add cursor contact into favorites list
                     * 1) Get contact
                     * 2) add it into favorite table
                     */
                    Log.d(debugTag, "It was not favorite contact.");
                    // Adding copies name, number, type and index from the call log row, then needs
                    // the matching local contact's _id; a null or empty lookup returns without
                    // adding.
                    ContactData contact = new ContactData();
                    contact.name = cursor.getString(cursor.getColumnIndex("name"));
                    contact.number = cursor.getString(cursor.getColumnIndex("number"));
                    contact.numberType = cursor.getString(cursor.getColumnIndex("number_type"));
                    contact.indexNumber = cursor.getInt(cursor.getColumnIndex("index_value"));
                    Log.d(debugTag, contact.name + " " + contact.number);

                    Log.d(debugTag, "contact.id = " + contact.contactId);
                    Log.d(debugTag, "number = " + contact.number);
                    Log.d(debugTag, "number type = " + contact.numberType);

                    Cursor localContact = mDatabaseManager.getContact(contact.number, contact.numberType, contact.indexNumber);

                    if (localContact == null) {
                        return;
                    }
                    if (localContact.getCount() <= 0) {
                        Log.e(debugTag, "Unable to get contact id from contact to add to favorites");
                        localContact.close();
                        return;
                    }
                    localContact.moveToNext();
                    contact.contactId = localContact.getLong(localContact.getColumnIndex("_id"));
                    localContact.close();
                    // A return of -1 from addContactInFavorites marks a failed insert, which
                    // leaves the icon unchanged.
                    if (mDatabaseManager.addContactInFavorites(contact) == -1) { //If any error occured during inserting the data
                        Log.e(debugTag, "Error occured during inserting Contact in Favorite List");
                    } else { // If operation is successful
                        favoriteContact.setImageResource(R.drawable.favorites_active);
                    }
                }
                break;
        }
    }

    /**
     * Captures an event from the notifying class.
     *
     * @param msg - Message instance
     * @return True
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Every message is reported as handled by returning true, whether or not its what value
        // matches a case.
        Log.e(debugTag, "Message type is " + msg.what + ", msg.arg1 = " + msg.arg1 + ", msg.arg2 = " + msg.arg2 + ".");

        switch (msg.what) {
            case AppConstants.HTTP_RQ_FAIL:
            case AppConstants.MSG_HTTP_RQ_TIMEOUT_FOR_APPCONTROLLER:
                // Only a failure of the add-contact request with arg2 0 closes the spinner opened
                // by sendAddContactRequest; failures of other features are ignored here.
                if ((msg.arg2 == 0) && (msg.arg1 == AppConstants.FEATURE_ADD_CONTACT)) {
                    dismissProcessing();
                }
                break;
            case AppConstants.MSG_UPDATE_CALL_LOG_ENTRY:
                // The bundle carries the number and index of the entry that changed; the index
                // defaults to 0 when missing.
                Bundle msgBundle = msg.getData();
                int indexNumber = msgBundle.getInt("index_number", 0);
                String number = msgBundle.getString("contact_number");
                Log.e(debugTag, "NUMBER : " + number + " , INDEX VALUE : " + indexNumber + " to be updated");
                // Tablets refresh both panes in place. Phones reload the list, refresh the detail
                // view, then re-query the cursor at cursorPosition and redraw the top bar name
                // with the same rules as setNameInTopBar.
                if (!isMobileDevice) {
                    if (callLogListFragment != null)
                        callLogListFragment.updateViewAfterAddContact(number, indexNumber);
                    if (callLogDetailFragment != null)
                        callLogDetailFragment.updateDetailView(cursorPosition);
                } else {
                    if (callLogListFragment != null)
                        callLogListFragment.updateCallLogList();
                    if (callLogDetailFragment != null) {
                        // requireNonNull throws a NullPointerException if the bundle lacked
                        // contact_number.
                        callLogDetailFragment.updateViewAfterAddContact(Objects.requireNonNull(number), indexNumber);
                        callLogDetailFragment.updateDetailView(cursorPosition);
                        if (cursor != null)
                            cursor.close();
                        // The cursor is replaced with a fresh query so the top bar reads the
                        // updated row.
                        cursor = mDatabaseManager.getCallLogs(callLogListFragment.callLogType);
                        cursor.moveToPosition(cursorPosition);
                        callLogDetailTopBar.setVisibility(View.VISIBLE);
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        Log.d(debugTag, "call log name =" + name + ".");
                        if (!TextUtils.isEmpty(name)) {
                            if (name.equals("PRI_CLI_REST")) {
                                contactName.setText(R.string.private_number);
                            } else {
                                contactName.setText(name);
                            }
                        } else if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("number")))) {
                            contactName.setText(cursor.getString(cursor.getColumnIndex("number")));
                        } else {
                            contactName.setText(R.string.unknown);
                        }
                    }
                }
                break;
            case AppConstants.MSG_FINISH:
                finish();
                break;

            case AppConstants.MSG_DISPLAY_PERMISSION_ALERT:
                // A permission alert is shown only for a non-empty message string; the dialog is
                // kept so onPause can dismiss it.
                String errorMsg = msg.getData().getString("msg_string");
                if (!TextUtils.isEmpty(errorMsg)) {
                    alertDialog = Utils.askCustomPermissionDialog(this.getParent(), errorMsg);
                }
                break;
            case AppConstants.MSG_PRESENCE_NOTIFY:
            case AppConstants.MSG_PRESENCE_CLOSE:
                Log.e(debugTag, "Presence update received");
                // Tablets refresh the detail pane at cursorPosition; phones use the cursor's
                // current position instead.
                if (!isMobileDevice) {
                    if (callLogDetailFragment != null)
                        callLogDetailFragment.updateDetailView(cursorPosition);
                } else {
                    if (callLogDetailFragment != null)
                        callLogDetailFragment.updateDetailView(cursor.getPosition());
                }
                break;

            case AppConstants.HTTP_RQ_DONE:
                // A successful add-contact reply with arg2 0 closes the spinner and reloads the
                // cursor for the CurrentTab extra, or all call logs when the extra is absent. It
                // then hides the phone top bar and refreshes the list and the detail view at
                // cursorPosition.
                if (msg.arg2 == 0 && msg.arg1 == AppConstants.FEATURE_ADD_CONTACT) {
                    dismissProcessing();
                    int callLogType = getIntent().getIntExtra("CurrentTab", AppConstants.CALL_LOG_TYPE_ALL);
                    if (cursor != null)
                        cursor.close();
                    cursor = mDatabaseManager.getCallLogs(getIntent().getIntExtra("CurrentTab", callLogType));
                    setTopBarVisibility();
                    if (callLogListFragment != null)
                        callLogListFragment.updateCallLogList();
                    if (!isMobileDevice) {
                        if (callLogDetailFragment != null)
                            callLogDetailFragment.updateDetailView(cursorPosition);
                    } else {
                        if (callLogDetailFragment != null)
                            callLogDetailFragment.updateDetailView(cursorPosition);
                    }
                } else if (msg.arg2 == 1) {
                    // With arg2 1, only arg1 values 0 and 27 refresh the detail view, and only
                    // once it has been opened.
                    if (msg.arg1 == 0 || msg.arg1 == 27) {
                        if (callLogDetailFragment != null && wasDetailViewOpened)
                            callLogDetailFragment.updateDetailView(cursorPosition);
                    }
                }
                break;

            // Both of these message codes close the activity, as MSG_FINISH does.
            case 76:
            case 77:
                finish();
                break;
        }
        return true;
    }

    /**
     * Display Call log list fragment and detail view fragment as per the mobile/tablet view
     */
    private void displayCallLogList() {
        // Each call builds a fresh list fragment in the first container and drops the detail
        // fragment reference. commitAllowingStateLoss lets the commit proceed even after state was
        // saved, and any exception is only logged.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        callLogListFragment = null;
        callLogDetailFragment = null;
        callLogListFragment = new CallLogListFragment();
        fragmentTransaction.replace(R.id.fragment_container1, callLogListFragment);
        try {
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(debugTag, "can not start contact List Fragment");
            Log.e(debugTag, "Exception: " + e.toString());
        }
        // Tablets also get a new detail fragment in the second container through a second
        // transaction; phones instead look up the top bar views and hide the bar until a row is
        // opened.
        if (!isMobileDevice) {
            fragmentTransaction = null;
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            callLogDetailFragment = new CallLogDetailFragment();
            fragmentTransaction.replace(R.id.fragment_container2, callLogDetailFragment);
            try {
                fragmentTransaction.commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e(debugTag, "Can not start contact Detail Fragment");
                Log.e(debugTag, "Exception: " + e.toString());
            }
        } else {
            callLogDetailTopBar = findViewById(R.id.call_log_detail_top_bar);
            contactName = findViewById(R.id.contact_name);
            callLogDetailTopBar.setVisibility(View.GONE);
        }
    }

    /**
     * Called by log list fragment to display detail view
     * Depending on whether app layout is mobile/tablet, loads detail view fragments
     *
     * @param position - position of the call log in the cursor
     */
    public void displayCallLogDetail(int position) {
        // The position is the row index passed by the list fragment; it becomes cursorPosition,
        // which later refreshes and the saved state reuse.
        cursorPosition = position;
        Intent intent = getIntent();
        // The cursor is re-queried and moved to the chosen row before the fragment is created.
        // setNameInTopBar and updateTopBar read the current row. The previous cursor is closed.
        if (cursor != null)
            cursor.close();
        cursor = mDatabaseManager.getCallLogs(intent.getIntExtra("CurrentTab", AppConstants.CALL_LOG_TYPE_ALL));
        cursor.moveToPosition(cursorPosition);
        callLogDetailFragment = null;
        callLogDetailFragment = new CallLogDetailFragment();
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Tablets place the detail in the second pane beside the list. Phones replace the list in
        // the first container, show the top bar with the row's name, mark the detail open so back
        // returns to the list, and hide the parent's bottom bar.
        if (!isMobileDevice) {
            fragmentTransaction.replace(R.id.fragment_container2, callLogDetailFragment);
        } else {
            callLogDetailTopBar.setVisibility(View.VISIBLE);
            wasDetailViewOpened = true;
            setNameInTopBar(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("number")));
            fragmentTransaction.replace(R.id.fragment_container1, callLogDetailFragment);
            updateBottombarLayoutVisibility(View.GONE);
        }
        try {
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(debugTag, "can not replace contact detail fragment");
            Log.e(debugTag, "exception : " + e.toString());
        }

        // updateTopBar runs only on phones, where the icon views exist, and reads the row the
        // cursor was just moved to.
        if (isMobileDevice)
            updateTopBar();
    }

    /**
     * Updates detail view top bar for mobile viewpoint
     *
     * @param name   - string name
     * @param number - string number
     */
    public void setNameInTopBar(String name, String number) {
        // Chooses the label in order: a non-empty name, with the private-number marker mapped to
        // its string resource, then a non-empty number, then the unknown text. For example an
        // empty name with number 1234 shows 1234.
        Log.d(debugTag, "SET NAME IN TAB BAR : " + name);
        if (!TextUtils.isEmpty(name)) {
            if (name.equals("PRI_CLI_REST")) {
                contactName.setText(R.string.private_number);
            } else {
                contactName.setText(name);
            }
        } else if (!TextUtils.isEmpty(number)) {
            contactName.setText(number);
        } else {
            contactName.setText(R.string.unknown);
        }
    }

    /**
     * Update top bar status after data changes.
     */
    @SuppressLint("Range")
    private void updateTopBar() {
        // Both icons start hidden. They appear only when the type is not 2 or 3, the number is
        // non-empty and the number is found in contacts. Type 0 is checked against contact type 4,
        // type 1 against the types from getStringForContactQuery, and any other type keeps them
        // hidden.
        String number = (cursor.getString(cursor.getColumnIndex("number")));
        String numberType = (cursor.getString(cursor.getColumnIndex("number_type")));
        favoriteContact.setVisibility(View.GONE);
        buddyContact.setVisibility(View.GONE);
        if (!(numberType.equals("3") ||
                numberType.equals("2") ||
                TextUtils.isEmpty(number) ||
                !(numberType.equals("0")
                        ? mDatabaseManager.isContactAvailableInContacts("4", number)
                        : numberType.equals("1") && mDatabaseManager.isContactAvailableInContacts(getStringForContactQuery(), number)))) {
            favoriteContact.setVisibility(View.VISIBLE);
            // The favourite icon shows whether getFavoriteId finds this number, type and index; -1
            // means not a favourite.
            long favoriteId = -1;
            if (cursor != null) {
                //If it is from same type of related contact then proceed
                favoriteId = mDatabaseManager.getFavoriteId(number, numberType, cursor.getInt(cursor.getColumnIndex("index_value")));
            }
            if (favoriteId != -1) {
                favoriteContact.setImageResource(R.drawable.favorites_active);
            } else
                favoriteContact.setImageResource(R.drawable.favorites_normal);

            // The buddy icon appears only for type 0, active or normal according to the number's
            // presence state.
            if (numberType.equals("0")) {
                if (mDatabaseManager.isPresenceEnabled(cursor.getString(cursor.getColumnIndex("number")))) { //Presence was enabled
                    buddyContact.setImageResource(R.drawable.buddies_active);
                } else { //Presence was not enabled
                    buddyContact.setImageResource(R.drawable.buddies_normal);
                }
                buddyContact.setVisibility(View.VISIBLE);
            } else {
                buddyContact.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set top tab bar visibility
     */
    public void setTopBarVisibility() {
        // Only phones have this top bar; tablets leave it untouched.
        if (isMobileDevice)
            callLogDetailTopBar.setVisibility(View.GONE);
    }

    /**
     * Opens an AlertDialog to get the detail information for a new contact.
     * Sets the resulting information into the contact_data list.
     *
     * @param number - String number
     * @param id - long string id
     */
    public void showAddContactDialog(final String number, final long id) {
        // Number and id are stored in static fields of ApplicationController before the dialog
        // opens.
        ApplicationController.callLogNumber = number;
        ApplicationController.callLogId = id;
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.getParent(),R.style.MaterialAlertDialogStyle);
        View view = LayoutInflater.from(this.getParent()).inflate(R.layout.dialog_two_edit_text, null);
        builder.setView(view);

        final EditText nameEditText = view.findViewById(R.id.add_contact_name);
        final EditText numberEditText = view.findViewById(R.id.add_contact_number);
        // The name field accepts up to 12 characters and the number up to 16; the number field is
        // prefilled with the call log number and stays editable.
        nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        nameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        numberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        numberEditText.setInputType(InputType.TYPE_CLASS_PHONE);

        TextView nameTitle = view.findViewById(R.id.name_text);
        TextView numberTitle = view.findViewById(R.id.number_text);
        nameTitle.setText(R.string.name);
        numberTitle.setText(R.string.number);
        builder.setTitle(R.string.add_contact);
        numberEditText.setText(number);

        builder.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The OK button refuses to go on without an assigned license, then sends
                        // only input that passes validation; each failure shows a toast.
                        if (!applicationContext.isLicenseTypeAssigned()) {
                            showErrorMessage(R.string.msg_cant_serve_license_not_assigned);
                        } else {
                            if (validation(nameEditText.getText().toString(), numberEditText.getText().toString())) {
                                sendAddContactRequest(nameEditText.getText().toString(), numberEditText.getText().toString());
                            }
                        }
                    }
                }
        );
        // A null listener still closes the dialog when cancel is tapped.
        builder.setNegativeButton(R.string.cancel_btn_text, null);
        alertDialog = builder.create();
        // The soft keyboard is requested as always visible and panned over the dialog, and shown
        // for the name field before the dialog appears.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        InputMethodManager inputMethodManager = (InputMethodManager) this.getParent().getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(nameEditText, InputMethodManager.SHOW_FORCED);
        alertDialog.show();
    }

    /**
     * Builds the add-contact request with METHOD 1, empty old name, number and index, and the new
     * name and number placed between their tags as given. When the network is off, the warning
     * returns true and nothing is sent.
     */
    private void sendAddContactRequest(String name, String number) {
        if (applicationContext.warnIfNetworkOff())
            return;

        String xml = "<GLOBAL_CONTACT><METHOD>1</METHOD><OLD_NAME></OLD_NAME><OLD_NUMBER></OLD_NUMBER><INDEX_NUMBER></INDEX_NUMBER>";
        xml = xml + "<NEW_NAME>" + name + "</NEW_NAME>";
        xml = xml + "<NEW_NUMBER>" + number + "</NEW_NUMBER></GLOBAL_CONTACT>";

        // A false return from processHttpRequest shows the in-progress message instead. On
        // acceptance the pending contact, typed 1, is stored on the application and the spinner is
        // shown until handleMessage sees the add-contact done, fail or timeout message.
        if (applicationContext.processHttpRequest(new HttpEvent(AppConstants.FEATURE_ADD_CONTACT, "", xml, false))) {
            ContactData contact = new ContactData();
            contact.name = name;
            contact.number = number;
            contact.numberType = "1";
            applicationContext.contactData = contact;
            showProcessing();
        } else {
            showErrorMessage(R.string.http_rq_in_process);
        }
    }

    /**
     * Checks run in order and the first failure shows its toast and returns false: a blank name
     * after trimming, then a name rejected by validateName (checked untrimmed), then an empty or
     * invalid number.
     */
    private boolean validation(String name, String number) {
        if (TextUtils.isEmpty(name.trim())) {
            showErrorMessage(R.string.invalid_name);
            return false;
        }

        if (!CommonActivityMethods.validateName(name)) {
            showErrorMessage(R.string.invalid_char_in_name);
            return false;
        }

        if (TextUtils.isEmpty(number) || !Utils.validateInputContactNumber(number)) {
            showErrorMessage(R.string.invalid_number);
            return false;
        }
        return true;
    }

    /**
     * Spinner shown while the add-contact request is pending; dismissProcessing also runs from
     * onPause.
     */
    private void showProcessing() {
        commonActivityMethodInstance.showProgressDialog(this, getResources().getString(R.string.processing_request));
    }

    private void dismissProcessing() {
        commonActivityMethodInstance.dismissProgressDialog();
    }

    /**
     * Toasts use the parent activity as their context.
     */
    private void showErrorMessage(int msgId) {
        Toast.makeText(this.getParent(), msgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the required string for queries related to number types
     *
     * @return String
     */
    public String getStringForContactQuery() {
        // Each of the three directory parts adds its type, 1, 2 or 3, when its preference flag is
        // true, or 0 as a placeholder when it is false or unset. The loop skips placeholders and
        // appends ',' after each non-final entry. All three enabled gives 1','2','3, parts one and
        // three give 1','3, and all disabled gives an empty string.
        ArrayList<String> listOfType = new ArrayList<String>();
        SharedPreferences sharedPreferences = ApplicationController.sharedPreference;

        if (sharedPreferences.getBoolean("global_dir_part1_status", false)) {
            listOfType.add("1");
        } else {
            listOfType.add("0");
        }

        if (sharedPreferences.getBoolean("global_dir_part2_status", false)) {
            listOfType.add("2");
        } else {
            listOfType.add("0");
        }

        if (sharedPreferences.getBoolean("global_dir_part3_status", false)) {
            listOfType.add("3");
        } else {
            listOfType.add("0");
        }

        String typeList = "";
        for (int i = 0; i < listOfType.size(); i++) {
            if (listOfType.get(i).equals("0")) {
                // disabled part is skipped
            } else if (i < listOfType.size() - 1) {
                typeList = typeList + listOfType.get(i) + "','";
            } else if (!listOfType.get(i).equals("0")) {
                typeList = typeList + listOfType.get(i);
            }
        }
        return typeList;
    }

    /**
     * If activity is being shown by tabs activity, update its visibility
     * @param Visibility - visibility of the bottom bar
     */
    public void updateBottombarLayoutVisibility(int Visibility) {
        // The exact class is compared, so the call is forwarded only when the parent is a
        // CallLogsActivity itself; a standalone activity does nothing.
        if (getParent() != null && getParent().getClass() == CallLogsActivity.class) {
            ((CallLogsActivity) getParent()).updateBottombarLayoutVisibility(Visibility);
        }
    }

    /**
     * If activity is being shown by tabs activity, updates its visibility
     * @param Visibility - visibility of the top bar
     */
    public void updateTopbarLayoutVisibility(int Visibility) {
        // Forwards to the parent's top bar under the same exact-class check as
        // updateBottombarLayoutVisibility.
        if (getParent() != null && getParent().getClass() == CallLogsActivity.class) {
            ((CallLogsActivity) getParent()).updateTopbarLayoutVisibility(Visibility);
        }
    }
}
