/*
 * Drives the main settings screen under Robolectric with the app licensed, on wifi and registered
 * through the Licensed helpers. open builds SettingsActivity, takes the RecyclerView of the
 * PreferenceFragmentCompat in android.R.id.content and measures and lays it out at 480 by 4000,
 * because RecyclerView has view holders for its rows only after layout; clickPreference then finds
 * a row by key and clicks its item view. Each test follows one setting to where it lands: the
 * PbxServer's files, shared preferences, the intents started for ringtone picking and mail, the
 * contacts list, log output, and notifications and network reachability. The nested PhoneContacts
 * provider answers every contacts query with one fixed row.
 */
package com.fenrivel.varta.adr.activities;

import static com.fenrivel.varta.adr.activities.UiTests.click;
import static com.fenrivel.varta.adr.activities.UiTests.dialog;
import static com.fenrivel.varta.adr.activities.UiTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.datawrapper.ContactData;
import com.fenrivel.varta.adr.pbx.PbxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Settings jobs H1-H5, licensed and registered. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private ApplicationController app;
    /**
     * settings and list are set by open(), so clickPreference only works after a test has called
     * it.
     */
    private SettingsActivity settings;
    private RecyclerView list;

    @Before
    public void setUp() {
        app = (ApplicationController) RuntimeEnvironment.getApplication();
        // A new process has no call; an earlier test's call would leave the settings disabled.
        tearDown();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Licensed.onWifi(app);
        Licensed.register(app);
    }

    @After
    public void tearDown() {
        ApplicationController.isInCall = false;
    }

    private void open() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle(10);
        list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        // The exact 4000 height lets every preference row be laid out at once, so
        // findViewHolderForAdapterPosition also finds rows far down the screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    private void clickPreference(String key) {
        // The adapter of a PreferenceFragmentCompat list implements PreferencePositionCallback,
        // which maps a key to its adapter position; a key without a row yields no view holder and
        // the click fails.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        click(list.findViewHolderForAdapterPosition(position).itemView);
        // Layout runs again after each click so the next lookup finds holders for rows that
        // changed.
        list.layout(0, 0, 480, 4000);
    }

    @Test
    public void userPasswordIsChangedOnThePbx() throws Exception {
        // The finally block stops the server even when an assert or the configuration fetch fails.
        PbxServer pbx = MenuActivityTest.startPbx(app);
        try {
            MenuActivityTest.fetch(app, AppConstants.CNFG_FILE_GENERAL, AppConstants.CNFG_FILE_NAME_GENERAL);
            open();
            clickPreference("user_password");
            // The form's root view is taken from its first field so both fields are looked up in
            // the same view.
            View form = dialog().findViewById(R.id.add_contact_name).getRootView();
            ((EditText) form.findViewById(R.id.add_contact_name)).setText("1234");
            ((EditText) form.findViewById(R.id.add_contact_number)).setText("4321");
            click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
            MenuActivityTest.settle(app);
            // The value of the second field, 4321, must reach the server's GeneralCnfg.xml and the
            // sys_user_pswd preference once settle has let the request finish.
            assertTrue(pbx.getFile("GeneralCnfg.xml").contains("<SYS_USER_PSWD>4321</SYS_USER_PSWD>"));
            assertEquals("4321", ApplicationController.sharedPreference.getString("sys_user_pswd", ""));
            // The shared progress dialog of CommonActivityMethods must be cleared when the change
            // has finished.
            assertNull("the progress dialog is gone", CommonActivityMethods.getSharedInstance(app).progressDialog);
        } finally {
            pbx.stop();
        }
    }

    @Test
    public void ringtoneIsChosen() {
        open();
        clickPreference("mobex_ringtone");
        // The ringtone row starts the system ringtone picker for a result; a picked URI is stored
        // as its string form under mobex_ringtone.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri chosen = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        assertEquals(chosen.toString(), ApplicationController.sharedPreference.getString("mobex_ringtone", ""));
    }

    @Test
    public void ringtonePickerDefaultIsTheDefaultRingtone() {
        open();
        clickPreference("mobex_ringtone");
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The picker must offer the system default ringtone URI as its default entry.
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, picker.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI));
    }

    @Test
    public void silentRingtoneIsKept() {
        open();
        clickPreference("mobex_ringtone");
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // A null picked URI is stored as an empty string under mobex_ringtone rather than leaving
        // the key unset, and reopening the picker must still carry the existing-URI extra, with a
        // null value.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        assertEquals("", ApplicationController.sharedPreference.getString("mobex_ringtone", null));
        clickPreference("mobex_ringtone");
        Intent again = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertTrue(again.hasExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        assertNull("the picker opens on silent", again.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
    }

    /** The phone's contacts provider with one contact. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{7, "Eve", "0612345678"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void phoneContactsAreShown() throws Exception {
        // Registers the provider under the contacts authority, so the app's queries of
        // ContactsContract URIs reach it once READ_CONTACTS is granted.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        open();
        clickPreference("display_native_contact");
        assertTrue(ApplicationController.sharedPreference.getBoolean("display_native_contact", false));

        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // The contacts import finishes in the background, so the test polls up to 200 times with
        // 25 ms sleeps, about five seconds, until getContacts with 5, a digit of 0612345678,
        // returns a row.
        for (int i = 0; i < 200 && app.mDatabaseManager.getContacts("5").getCount() == 0; i++) {
            Thread.sleep(25);
        }
        idle(100);
        ListView contactList = contacts.findViewById(R.id.contact_list);
        assertEquals(1, contactList.getAdapter().getCount());
        TextView number = contactList.getChildAt(0).findViewById(R.id.row_subtitle);
        // The one row's subtitle must show the phone number from the provider's row.
        assertEquals("0612345678", number.getText().toString());
    }

    @Test
    public void detailedLogsAndLogReport() {
        open();
        // With detailed logs on, an audio call to 2001 must write a line containing INVITE 2001
        // under the SipEngine log tag.
        clickPreference("enable_detail_logs");
        ContactData contact = new ContactData();
        contact.number = "2001";
        app.makeCall(AppConstants.CALLMODE_AUDIO, contact, 0);
        assertTrue(ShadowLog.getLogsForTag("SipEngine").stream().anyMatch(log -> log.msg.contains("INVITE 2001")));

        // Write permission is granted before the logs row is clicked; the chooser wraps the mail
        // intent, which must go first to the support address and whose body starts with the
        // bug-description prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clickPreference("logs");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppConstants.SUPPORT_EMAIL_ID, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("<<< PLEASE ADD THE BUG DESCRIPTION HERE >>>"));
    }

    @Test
    public void cellularDataIsTurnedOffAndOn() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network is given cellular transport with internet capability, so turning
        // use_cellular_data off leaves the app with no reachable network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        open();
        // The count is taken after open, so the checks measure only the one notification the
        // switch adds when turned off and removes when turned on again.
        int shown = shadowOf(notifications).size();
        clickPreference("use_cellular_data");
        assertFalse(app.isNetworkReachable());
        assertEquals("no network", shown + 1, shadowOf(notifications).size());
        clickPreference("use_cellular_data");
        assertTrue(app.isNetworkReachable());
        assertEquals(shown, shadowOf(notifications).size());
    }
}
