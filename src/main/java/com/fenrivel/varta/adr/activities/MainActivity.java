/*
 * onCreate wires the buttons and loads the shortcut grid from the database once. Each onResume
 * redraws the user name, the presence and the shortcut states, unless start-up must run again. A
 * presence choice goes from the dialog to sendPresenceRequest, which remembers the index in
 * requestedPresenceIndex and shows a progress dialog. handleMessage then saves or drops that index
 * on the result of that POST. dispatchTouchEvent records where each touch starts, so that a long
 * press can start a drag there, and hands every touch to the DragController before normal
 * dispatch.
 */
package com.fenrivel.varta.adr.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenrivel.varta.adr.adapters.PresenceAdapter;
import com.fenrivel.varta.adr.adapters.ShortcutAdapter;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.HttpEvent;
import com.fenrivel.varta.adr.controller.OsCompatibility;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.Feature;
import com.fenrivel.varta.adr.shortcut.DeleteZone;
import com.fenrivel.varta.adr.shortcut.DragController;
import com.fenrivel.varta.adr.shortcut.GridCell;

import java.util.ArrayList;

/**
 * The home screen the app shows once it is configured: the user's name and own presence, the
 * grid of feature shortcuts, and links to the phone (keypad, call logs, contacts), the features
 * menu, the messages and the voicemail. Tapping the presence lets the user pick one of the
 * presence messages the PBX offers; the choice is posted to the PBX (request FEATURE_PRESENCE, 38)
 * and kept in the preference presence_value once the PBX accepted it.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback {

    /**
     * Tag for the debug log in handleMessage.
     */
    private static final String debugTag = MainActivity.class.getSimpleName();
    /** Shortcut grid: rows of 3 cells in portrait and 4 in landscape, at most 12 cells. */
    public static int numberOfRows = 4;
    /**
     * Static, so it outlives this instance; setupShortcutGrid clears it and fills it again from
     * the database.
     */
    public static ArrayList<Feature> shortcutList = new ArrayList<>();
    /**
     * Set in setupShortcutGrid and registered there as the drag controller's drop target.
     */
    public static DeleteZone mDeleteZone = null;

    private ApplicationController applicationContext = null;
    private DatabaseManager mDatabaseManager = null;
    private CommonActivityMethods commonActivityMethods = null;
    private TextView userNameText = null, ownPresenceText = null;
    private ImageView ownPresenceIcon = null;
    private AlertDialog alertDialog = null;
    /**
     * -1 means no presence request is pending; it is set only when the controller has accepted the
     * HTTP request.
     */
    private int requestedPresenceIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_layout);
        // Phones are locked to portrait.
        if (getResources().getBoolean(R.bool.isMobile)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        applicationContext = (ApplicationController) getApplicationContext();
        mDatabaseManager = DatabaseManager.getInstance(applicationContext);
        commonActivityMethods = CommonActivityMethods.getSharedInstance(applicationContext);

        userNameText = findViewById(R.id.user_name_text);
        ownPresenceText = findViewById(R.id.own_presence_text);
        ownPresenceIcon = findViewById(R.id.own_presence_icon);
        int[] clickable = {R.id.own_presence_bar, R.id.home_phone_button, R.id.home_menu_button,
                R.id.home_message_button, R.id.home_voicemail_button};
        // All five views share this activity as their listener; onClick tells them apart by view
        // id.
        for (int id : clickable)
            findViewById(id).setOnClickListener(this);
        setupShortcutGrid();
    }

    /**
     * SplashScreen brings this screen back with CLEAR_TOP | SINGLE_TOP; the intent is kept as the
     * current one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the intent that first started the activity.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        applicationContext.setCallback(this);
        // Back to start-up (configuration or registration lost): the splash screen takes over.
        if (ApplicationController.shouldGoInStartUp) {
            // The splash screen replaces this one, so nothing else is loaded here.
            startActivity(new Intent(this, SplashScreen.class));
            finish();
            return;
        }
        updateUserView();
        refreshShortcutGrid();
    }

    @Override
    public void onPause() {
        super.onPause();
        applicationContext.setCallback(null);
        // Both dialogs are closed so that neither stays up while this screen is not in front.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        commonActivityMethods.dismissProgressDialog();
    }

    private void updateUserView() {
        // The shown name falls back from user_name to sip_id and then to the app's name.
        String userName = ApplicationController.sharedPreference.getString("user_name", "");
        if (TextUtils.isEmpty(userName))
            userName = ApplicationController.sharedPreference.getString("sip_id", "");
        userNameText.setText(TextUtils.isEmpty(userName) ? getString(R.string.app_name) : userName);

        // The stored presence_value (0 when unset) is looked up; an empty presence string shows
        // the "set presence" text and hides the icon.
        String presence = mDatabaseManager.getPresenceString(ApplicationController.sharedPreference.getInt("presence_value", 0));
        if (TextUtils.isEmpty(presence)) {
            ownPresenceText.setText(R.string.set_presence);
            ownPresenceIcon.setVisibility(View.GONE);
        } else {
            ownPresenceText.setText(presence);
            ownPresenceIcon.setImageResource(Utils.getPresenceIconFromPresenceMessage(presence));
            ownPresenceIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Opens the phone screen at tab 0.
        if (id == R.id.home_phone_button) {
            Intent intent = new Intent(this, PhoneActivity.class);
            intent.putExtra("CurrentTab", 0);
            startActivity(intent);
        } else if (id == R.id.home_menu_button) {
            startActivity(new Intent(this, MenuActivity.class));
        } else if (id == R.id.home_message_button) {
            startActivity(new Intent(this, MessageActivity.class));
        } else if (id == R.id.home_voicemail_button) {
            // Voicemail is a feature call with no number.
            applicationContext.makeFeatureCall(AppConstants.FEATURE_VOICEMAIL, null);
        } else if (id == R.id.own_presence_bar) {
            showPresenceOptions();
        }
    }

    private void showPresenceOptions() {
        // Without a licence type, the presence list is not even queried.
        if (!applicationContext.isLicenseTypeAssigned()) {
            Toast.makeText(this, R.string.msg_cant_serve_license_not_assigned, Toast.LENGTH_SHORT).show();
            return;
        }
        final Cursor presenceCursor = mDatabaseManager.getPresenceList();
        // The unused cursor is closed here; otherwise the dialog's dismiss listener closes it.
        if (presenceCursor.getCount() == 0) {
            presenceCursor.close();
            Toast.makeText(this, R.string.presence_not_configured, Toast.LENGTH_SHORT).show();
            return;
        }
        final PresenceAdapter presenceAdapter = OsCompatibility.getPresenceAdapter(this, presenceCursor);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        builder.setTitle(R.string.select_presence);
        // which is the tapped position, which is also the cursor position. The row's index_value
        // column, not the position, is sent to the PBX.
        builder.setAdapter(presenceAdapter, (dialog, which) -> {
            presenceCursor.moveToPosition(which);
            sendPresenceRequest(presenceCursor.getInt(presenceCursor.getColumnIndex("index_value")));
        });
        builder.setNegativeButton(R.string.cancel_btn_text, null);
        // Closes the cursor however the dialog goes away: a pick, cancel or the dismiss in
        // onPause. After a pick, the click handler has already read the row.
        builder.setOnDismissListener(dialog -> presenceCursor.close());
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void sendPresenceRequest(int index) {
        // Nothing is sent when the controller reports the network as off.
        if (applicationContext.warnIfNetworkOff())
            return;
        // For example, index 3 gives "<PRESENCE><MESSAGE_INDEX>3</MESSAGE_INDEX></PRESENCE>".
        String xml = "<PRESENCE><MESSAGE_INDEX>" + index + "</MESSAGE_INDEX></PRESENCE>";
        // Only an accepted request records the index and shows progress; a rejected one leaves
        // requestedPresenceIndex unchanged and tells the user that a request is already in
        // progress.
        if (applicationContext.processHttpRequest(new HttpEvent(AppConstants.FEATURE_PRESENCE, "", xml, false))) {
            requestedPresenceIndex = index;
            commonActivityMethods.showProgressDialog(this, getString(R.string.processing_request));
        } else {
            Toast.makeText(this, R.string.http_rq_in_process, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(debugTag, "message " + msg.what + ", arg1 = " + msg.arg1 + ", arg2 = " + msg.arg2);
        switch (msg.what) {
            case AppConstants.HTTP_RQ_DONE:
                // Only the POST for FEATURE_PRESENCE touches the pending choice; any other
                // completed request still redraws the user view.
                if (msg.arg2 == AppConstants.HTTP_REQ_TYPE_POST && msg.arg1 == AppConstants.FEATURE_PRESENCE) {
                    commonActivityMethods.dismissProgressDialog();
                    if (requestedPresenceIndex != -1) {
                        // Saved only after the PBX accepted the request, so the redraw below shows
                        // the new presence.
                        ApplicationController.sharedPreference.edit().putInt("presence_value", requestedPresenceIndex).apply();
                        requestedPresenceIndex = -1;
                    }
                }
                // Runs for every completed request, not only the presence one.
                updateUserView();
                break;
            case AppConstants.HTTP_RQ_FAIL:
            case AppConstants.MSG_HTTP_RQ_TIMEOUT_FOR_APPCONTROLLER:
                // A failed or timed-out presence POST drops the pending index and leaves
                // presence_value unchanged.
                if (msg.arg2 == AppConstants.HTTP_REQ_TYPE_POST && msg.arg1 == AppConstants.FEATURE_PRESENCE) {
                    commonActivityMethods.dismissProgressDialog();
                    requestedPresenceIndex = -1;
                }
                break;
            case AppConstants.MSG_REGISTERED:
                updateUserView();
                break;
            case AppConstants.MSG_FINISH:
                finish();
                break;
            case AppConstants.MSG_DISPLAY_PERMISSION_ALERT:
                String msgStr = msg.getData().getString("msg_string");
                if (!TextUtils.isEmpty(msgStr))
                    alertDialog = Utils.askCustomPermissionDialog(this, msgStr);
                break;
        }
        return true;
    }

    private GridView shortcutGrid = null;
    private DragController dragController = null;
    private int touchX, touchY;

    /**
     * The grid shows the shortcuts stored in the database. A long press on a shortcut starts
     * dragging it (to an empty cell, or onto the delete zone); a tap opens its feature.
     */
    private void setupShortcutGrid() {
        // The static list may still hold the shortcuts of an earlier instance, so it is cleared
        // before the database copy is added.
        shortcutList.clear();
        shortcutList.addAll(ShortcutAdapter.readShortcuts(mDatabaseManager));
        shortcutGrid = findViewById(R.id.shortcut_grid);
        shortcutGrid.setNumColumns(ShortcutAdapter.getNumberOfColumns(this));
        mDeleteZone = findViewById(R.id.delete_zone);
        dragController = new DragController(this);
        // Dropping a dragged shortcut on the delete zone is the way to remove it.
        dragController.addDropTarget(mDeleteZone);
        shortcutGrid.setOnItemLongClickListener((parent, view, position, id) -> {
            GridCell cell = (GridCell) view;
            // Empty cells cannot be dragged.
            if (cell.mEmpty) {
                return false;
            }
            // The drag starts at the raw screen position of the last touch-down, recorded in
            // dispatchTouchEvent.
            dragController.startDrag(cell, cell, cell, shortcutGrid, touchX, touchY);
            return true;
        });
        shortcutGrid.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            GridCell cell = (GridCell) view;
            // Taps on empty cells do nothing.
            if (!cell.mEmpty) {
                openShortcutFeature(cell.shortcutId);
            }
        });
    }

    private void refreshShortcutGrid() {
        // Updates the status of the shared shortcut list, then sets a new adapter so the grid
        // redraws it.
        ShortcutAdapter.updateShortcutStatus(shortcutList);
        shortcutGrid.setAdapter(new ShortcutAdapter(this, shortcutList));
    }

    /**
     * While a shortcut is dragged every touch goes to the drag controller.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The down position is recorded before any dispatch, so a long press started by this touch
        // can use it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = (int) ev.getRawX();
            touchY = (int) ev.getRawY();
        }
        // Once the drag controller consumes a touch, the views below do not receive it.
        if (dragController != null && dragController.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Features that have a screen open it; the others open the features menu, where their
     * dialogs are. As in the menu, nothing opens without a licence for the feature.
     */
    private void openShortcutFeature(int featureId) {
        // Blocked only when there is neither a licence for this feature nor an assigned licence
        // type.
        if (!commonActivityMethods.isLicenseIdAssignedForFeature(featureId) && !applicationContext.isLicenseTypeAssigned()) {
            Toast.makeText(this, R.string.msg_cant_serve_license_not_assigned, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (featureId) {
            case AppConstants.FEATURE_CALL_FORWARD:
                startActivity(new Intent(this, CallForwardActivity.class));
                break;
            case AppConstants.FEATURE_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case AppConstants.FEATURE_COSEC_DOOR:
                commonActivityMethods.sendCosecDoorFeatureRequest();
                break;
            case AppConstants.FEATURE_BLF_KEYS:
                // BLF keys also need isFeatureLicenseAvailable(128); without it the tap does
                // nothing.
                if (applicationContext.isFeatureLicenseAvailable(128)) {
                    startActivity(new Intent(this, BLFActivity.class));
                }
                break;
            // Every other feature opens the features menu.
            default:
                startActivity(new Intent(this, MenuActivity.class));
                break;
        }
    }

    /**
     * The screen orientation (ActivityInfo.SCREEN_ORIENTATION_*) that the display's rotation
     * gives, for devices whose natural orientation is portrait as well as landscape.
     */
    public static int getScreenOrientationFromRotation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // True when the reported orientation matches a portrait-native device: rotation 0 or 180
        // showing portrait, or 90 or 270 showing landscape.
        boolean naturalPortrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) == isPortrait);
        switch (rotation) {
            case Surface.ROTATION_90:
                // For example, a phone at ROTATION_90 reports landscape, so naturalPortrait is
                // true and the result is LANDSCAPE. A landscape-native tablet at ROTATION_90
                // reports portrait, so naturalPortrait is false and the result is PORTRAIT.
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_180:
                // Upside down: reverse portrait on a portrait-native device, reverse landscape on
                // a landscape-native one.
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            // ROTATION_0 gives the device's natural orientation.
            default:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }
}
