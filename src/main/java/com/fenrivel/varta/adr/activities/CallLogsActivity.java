package com.fenrivel.varta.adr.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TabHost;

import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;

/**
 * Call history: tabs for the missed, dialed, received and all calls, each a CallLogDetailActivity
 * started with "CurrentTab" 1, 2, 3 or 4. It opens on the missed calls while some are unseen,
 * else on all calls. It also saves a call-log number in the phone's own contacts, as a new
 * contact or added to an existing one; the entry then takes the saved name.
 */
public class CallLogsActivity extends TabActivity {

    private static final String debugTag = CallLogsActivity.class.getSimpleName();
    private static final int REQUEST_CONTACT_EDITOR = 1;
    private TabHost tabHost;
    private String savedNumber = null;
    private long savedCallLogId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_logs_tab_layout);
        if (getResources().getBoolean(R.bool.isMobile)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        tabHost = getTabHost();
        addTab("MISSED", R.string.tab_missed_calls, AppConstants.CALL_LOG_TYPE_MISS);
        addTab("DIALED", R.string.tab_dialed_calls, AppConstants.CALL_LOG_TYPE_DIAL);
        addTab("RECEIVED", R.string.tab_received_calls, AppConstants.CALL_LOG_TYPE_RECEIVE);
        addTab("ALL", R.string.tab_all_calls, AppConstants.CALL_LOG_TYPE_ALL);
        int missedCount = DatabaseManager.getInstance(this).getTotalMissedCallCount();
        tabHost.setCurrentTab(missedCount != 0 ? 0 : 3);
    }

    /**
     * Missed calls shown in the missed or all-calls list are seen once the call logs are left:
     * their count and the missed-call notification are cleared, and the badges are told.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (CallLogListFragment.isMissedCallSeen) {
            CallLogListFragment.isMissedCallSeen = false;
            DatabaseManager.getInstance(this).clearMissedCallCount();
            ((ApplicationController) getApplication()).cancelMissedCallNotification();
            sendBroadcast(new Intent(AppConstants.ACTION_MISSED_CALL_COUNT_CHANGE).setPackage(getPackageName()));
        }
    }

    private void addTab(String tag, int label, int callLogType) {
        Intent intent = new Intent(this, CallLogDetailActivity.class);
        intent.putExtra("CurrentTab", callLogType);
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label)).setContent(intent));
    }

    /**
     * Passes the bottom bar's visibility on to the phone screen when that is the host.
     */
    public void updateBottombarLayoutVisibility(int visibility) {
        if (getParent() != null && getParent().getClass() == PhoneActivity.class) {
            ((PhoneActivity) getParent()).updateBottombarLayoutVisibility(visibility);
        }
    }

    /**
     * Shows or hides the tab bar at the top, which a phone hides while an entry's detail shows.
     */
    public void updateTopbarLayoutVisibility(int visibility) {
        tabHost.getTabWidget().setVisibility(visibility);
    }

    /**
     * Opens the phone's new-contact screen with the number filled in.
     */
    public void addContact(String number, long callLogId) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        startContactEditor(intent, number, callLogId);
    }

    /**
     * Lets the user pick one of the phone's contacts and add the number to it.
     */
    public void pickContact(String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        startContactEditor(intent, number, -1);
    }

    private void startContactEditor(Intent intent, String number, long callLogId) {
        savedNumber = number;
        savedCallLogId = callLogId;
        intent.putExtra("finishActivityOnSaveCompleted", true);
        try {
            startActivityForResult(intent, REQUEST_CONTACT_EDITOR);
        } catch (Exception e) {
            Log.e(debugTag, "No contacts application: " + e);
        }
    }

    /**
     * After the phone's contact editor saved the number, the call-log entries of that number take
     * the name it was saved under, and the open call-log screen is refreshed as for
     * MSG_UPDATE_CALL_LOG_ENTRY (60).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CONTACT_EDITOR || resultCode != RESULT_OK || TextUtils.isEmpty(savedNumber))
            return;
        String name = null;
        Cursor phoneCursor = DatabaseManager.getNativeContactFilterCursorForNumber(this, savedNumber);
        if (phoneCursor != null) {
            if (phoneCursor.moveToFirst())
                name = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            phoneCursor.close();
        }
        DatabaseManager databaseManager = DatabaseManager.getInstance(this);
        if (!TextUtils.isEmpty(name)) {
            Cursor callLogs = databaseManager.getCallLogs(AppConstants.CALL_LOG_TYPE_ALL);
            while (callLogs.moveToNext()) {
                long id = callLogs.getLong(callLogs.getColumnIndex("_id"));
                if ((savedCallLogId == -1 || savedCallLogId == id)
                        && savedNumber.equals(callLogs.getString(callLogs.getColumnIndex("number")))) {
                    databaseManager.updateCallLogEntry(id, name, 0, callLogs.getString(callLogs.getColumnIndex("number_type")));
                }
            }
            callLogs.close();
        }
        if (getCurrentActivity() instanceof Handler.Callback) {
            Message message = Message.obtain();
            message.what = AppConstants.MSG_UPDATE_CALL_LOG_ENTRY;
            Bundle bundle = new Bundle();
            bundle.putString("contact_number", savedNumber);
            bundle.putInt("index_number", 0);
            message.setData(bundle);
            ((Handler.Callback) getCurrentActivity()).handleMessage(message);
        }
        savedNumber = null;
    }
}
