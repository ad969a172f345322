/*
 * Shows a grid of telephony features together with bottom buttons for the dialer, contacts,
 * voicemail and messages, each button carrying an unread or missed-call badge. The grid list is
 * rebuilt by addAllFeatures, then setFeatureStatus, then notifyDataSetChanged on the shared
 * MenuAdapter. Tapping an item either opens another screen or a dialog whose result is sent
 * through processHttpRequest, processEventOfCallFeature or makeFeatureCall on the application
 * object. The activity registers itself as the application's Handler callback only between
 * onResume and onPause, so handleMessage refreshes the grid and badges only while it is in front.
 * The cursor field, the alertDialog field and the two picker EditText references are shared state
 * that the dialogs and onActivityResult rely on.
 */
package com.fenrivel.varta.adr.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenrivel.varta.adr.adapters.MenuAdapter;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.HttpEvent;
import com.fenrivel.varta.adr.controller.OsCompatibility;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.Feature;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * One instance serves as the click listener for the bottom buttons, the item and long-press
 * listener for the grid, and the Handler.Callback for application messages, so each callback
 * branches on a view id or a message code.
 */
public class MenuActivity extends AppCompatActivity implements OnItemClickListener, OnClickListener, Handler.Callback,
      OnItemLongClickListener {

   private static final String TAG = MenuActivity.class.getSimpleName();
   /**
    * Request code used by both the contact picker and the page-zone picker; onActivityResult tells
    * them apart through the two EditText references, not through this value.
    */
   private final int CONTACT_PICKER_ACTIVITY = 1;
   ImageView contactButton;
   ImageView homeButton;
   GridView featureGrid;
   RelativeLayout keypadButton;
   RelativeLayout voicemailButton;
   RelativeLayout messageButton;
   DatabaseManager mDatabaseManager;
   /**
    * Same list instance handed to MenuAdapter, so clearing and refilling it in place and then
    * calling notifyDataSetChanged updates the grid without creating a new adapter.
    */
   ArrayList<Feature> featureList;
   int timeZone;
   MissedCountReceiver receiver;
   /**
    * Shared by the DND and page-zone dialogs; each closes the previous cursor before replacing it.
    * The DND listeners read it later on a click, so it must stay open while such a dialog is
    * showing, and onDestroy closes the last one.
    */
   Cursor cursor;
   ApplicationController applicationContext;
   CommonActivityMethods commonMethods;
   /**
    * Reset to 0 by addAllFeatures and post-incremented for each Feature created, so positions run
    * 0..n-1 in the order features are added.
    */
   int featureItemPosition = 0;
   SharedPreferences sharedPreferences;
   TextView unreadVmCount;
   TextView missedCallCount;
   TextView unreadMsgCount;
   MenuAdapter menuAdapter;
   boolean isDndEnabled;
   /**
    * Field of the open station-number dialog that a contact pick should fill; set just before
    * ContactPickerActivity is launched.
    */
   EditText contactPickerEditText = null;
   EditText pageZoneEditText = null;
   /**
    * Holds the most recently created dialog only; building a new one overwrites the reference
    * without dismissing the earlier one, and closeAlertDialog clears it.
    */
   AlertDialog alertDialog = null;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.menu);
      // Mobile layouts are locked to portrait; other form factors can rotate, which
      // onConfigurationChanged handles.
      if (getResources().getBoolean(R.bool.isMobile)) {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      // The cast works because the application object is an ApplicationController; its methods
      // carry every feature request made here.
      applicationContext = (ApplicationController) getApplicationContext();
      sharedPreferences = ApplicationController.sharedPreference;
      commonMethods = CommonActivityMethods.getSharedInstance(applicationContext);
      mDatabaseManager = DatabaseManager.getInstance(this.getApplicationContext());
      keypadButton = (RelativeLayout) findViewById(R.id.keypad_button);
      contactButton = (ImageView) findViewById(R.id.contact_button);
      voicemailButton = (RelativeLayout) findViewById(R.id.voicemail_button);
      homeButton = (ImageView) findViewById(R.id.home_button);
      messageButton = (RelativeLayout) findViewById(R.id.message_button);
      missedCallCount = (TextView) findViewById(R.id.missed_call_count);
      unreadVmCount = (TextView) findViewById(R.id.voicemail_count);
      unreadMsgCount = (TextView) findViewById(R.id.message_count);

      keypadButton.setOnClickListener(this);
      contactButton.setOnClickListener(this);
      voicemailButton.setOnClickListener(this);
      homeButton.setOnClickListener(this);
      messageButton.setOnClickListener(this);
      // The list must exist before MenuAdapter is built, because the adapter is given this same
      // reference.
      featureList = new ArrayList<>();
      timeZone = Utils.getCurrentTimeZone();

      featureGrid = (GridView) findViewById(R.id.gridview);

      menuAdapter = new MenuAdapter(this, featureList);
      featureGrid.setAdapter(menuAdapter);
      featureGrid.setOnItemClickListener(this);
      featureGrid.setOnItemLongClickListener(this);
      receiver = new MissedCountReceiver();

      // A launch intent with is_display_dnd_view set opens the DND dialog straight away, but only
      // when isLanvilioModeEnabled is true.
      if (applicationContext.isLanvilioModeEnabled()) {
         Intent intent = getIntent();
         if (intent != null && intent.getBooleanExtra("is_display_dnd_view", false)) {
            displayDndView();
         }
      }
   }

   @Override
   protected void onNewIntent(Intent intent) {
      // Handles an intent delivered to the existing instance instead of a new one; in that mode
      // the DND request is honoured again.
      super.onNewIntent(intent);

      if (applicationContext.isLanvilioModeEnabled()) {
         Log.d(TAG, "onNewIntent() called");
         if (intent != null && intent.getBooleanExtra("is_display_dnd_view", false)) {
            // Dismisses whatever dialog is open first, so the new DND dialog does not stack on top
            // of it and alertDialog points at the new one.
            closeAlertDialog();
            displayDndView();
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      Log.d(TAG, "On Resume.....");
      // From here until onPause, application events reach handleMessage; outside that window no
      // refresh happens from messages.
      applicationContext.setCallback(this);
      if (receiver != null) {
         // Registered on every resume; the matching unregisterReceiver call is made in onDestroy.
         OsCompatibility.registerReceiver(this, receiver, new IntentFilter("com.fenrivel.varta.adr.activities.MISSED_CALL"));
      }

      voicemailButton.setVisibility(View.VISIBLE);

      // When the application has flagged a return to startup the screen just closes; otherwise the
      // feature list, the statuses and the badges are rebuilt, so changes made on other screens
      // show up on return.
      if (ApplicationController.shouldGoInStartUp) {
         finish();
      } else {
         addAllFeatures();
         setFeatureStatus();
         menuAdapter.notifyDataSetChanged();
         updateUnreadCount();
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      // Clearing the callback stops handleMessage from touching views while the screen is not in
      // front.
      applicationContext.setCallback(null);
   }

   @Override
   public void onDestroy() {
      Log.d(TAG, "On Destroy.....");
      // Dismissed before teardown so the dialog window is not left attached to a destroyed
      // activity.
      closeAlertDialog();
      // Any exception from closing the cursor or unregistering the receiver is only logged; the
      // finally block makes sure super.onDestroy still runs.
      try {
         if (cursor != null) {
            cursor.close();
         }
         if (receiver != null) {
            this.unregisterReceiver(receiver);
         }
      } catch (Exception e) {
         Log.e(TAG, "Exception is thrown when destroying the Menu screen");
         Log.e(TAG, "Error : " + e);
      } finally {
         super.onDestroy();
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      // Reached when the activity handles the configuration change itself instead of being
      // recreated, so the layout has to be inflated again by hand.
      super.onConfigurationChanged(newConfig);
      prepareViewOnConfigurationChange();
   }

   /**
    * Inflates the layout again and rebinds every view and listener, because the old view
    * references belong to the discarded hierarchy. menuAdapter and featureList are kept and
    * attached to the new grid, then the same refresh steps as onResume run, including the
    * shouldGoInStartUp exit.
    */
   private void prepareViewOnConfigurationChange() {
      setContentView(R.layout.menu);
      keypadButton = (RelativeLayout) findViewById(R.id.keypad_button);
      contactButton = (ImageView) findViewById(R.id.contact_button);
      voicemailButton = (RelativeLayout) findViewById(R.id.voicemail_button);
      homeButton = (ImageView) findViewById(R.id.home_button);
      messageButton = (RelativeLayout) findViewById(R.id.message_button);
      missedCallCount = (TextView) findViewById(R.id.missed_call_count);
      unreadVmCount = (TextView) findViewById(R.id.voicemail_count);
      unreadMsgCount = (TextView) findViewById(R.id.message_count);

      keypadButton.setOnClickListener(this);
      contactButton.setOnClickListener(this);
      voicemailButton.setOnClickListener(this);
      homeButton.setOnClickListener(this);
      messageButton.setOnClickListener(this);

      timeZone = Utils.getCurrentTimeZone();
      featureGrid = (GridView) findViewById(R.id.gridview);
      featureGrid.setAdapter(menuAdapter);
      featureGrid.setOnItemClickListener(this);
      featureGrid.setOnItemLongClickListener(this);

      voicemailButton.setVisibility(View.VISIBLE);

      if (ApplicationController.shouldGoInStartUp) {
         finish();
      } else {
         addAllFeatures();
         setFeatureStatus();
         menuAdapter.notifyDataSetChanged();
         updateUnreadCount();
      }
   }

   @Override
   public void onClick(View v) {
      // Branches on the clicked view id; the bottom buttons either open a PhoneActivity tab, place
      // a voicemail feature call, open messages or close this screen.
      switch (v.getId()) {
         case R.id.keypad_button:
            // With any missed calls the dialer opens on tab 1, otherwise on tab 0; for example a
            // count of 3 gives tab 1 and a count of 0 gives tab 0.
            if (mDatabaseManager.getTotalMissedCallCount() != 0) {
               Intent in = new Intent(this, PhoneActivity.class);
               in.putExtra("CurrentTab", 1);
               startActivity(in);
            } else {
               Intent in = new Intent(this, PhoneActivity.class);
               in.putExtra("CurrentTab", 0);
               startActivity(in);
            }
            break;

         case R.id.contact_button:
            Intent in1 = new Intent(this, PhoneActivity.class);
            in1.putExtra("CurrentTab", 3);
            startActivity(in1);
            break;

         case R.id.voicemail_button:
            // Voicemail is dialled as a feature call with no number; the application object
            // decides what to dial.
            applicationContext.makeFeatureCall(AppConstants.FEATURE_VOICEMAIL, null);
            break;

         case R.id.home_button:
            // The home button only finishes this screen, returning to whatever is below it in the
            // back stack.
            finish();
            break;

         case R.id.message_button:
            startActivity(new Intent(this, MessageActivity.class));
            break;
         default:
            break;
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      // The feature id is read from the item view's id, so this relies on MenuAdapter giving each
      // cell the id of its Feature.
      int featureId = v.getId();

      // The item is refused only when both checks fail: a feature with its own license id
      // assigned, or any app with a license type assigned, goes on to the switch.
      if (!commonMethods.isLicenseIdAssignedForFeature(featureId) && !applicationContext.isLicenseTypeAssigned()) {
         // features would not work if license is not assigned properly
         Toast.makeText(this, R.string.msg_cant_serve_license_not_assigned, Toast.LENGTH_SHORT).show();
         return;
      }

      switch (featureId) {
         case AppConstants.FEATURE_INTERCOM:
            showDialogToGetNumberForCallFeature(AppConstants.FEATURE_INTERCOM);
            break;

         case AppConstants.FEATURE_CALL_FORWARD:
            startActivity(new Intent(this, CallForwardActivity.class));
            break;

         case AppConstants.FEATURE_DO_NOT_DISTURB:
            // DND acts as a toggle: when it is on, a disable request with STATUS 0 is sent; when
            // it is off, the enable dialog opens instead.
            isDndEnabled = Utils.isDndEnable();
            if (isDndEnabled) {
               // A true result from warnIfNetworkOff means no request is built here, and the same
               // holds in every other place it is checked.
               if (!applicationContext.warnIfNetworkOff()) {
                  String dnd_data = "<DND><STATUS>0</STATUS></DND>";
                  // processHttpRequest returning false means the request was not queued, shown as
                  // an in-progress message; on true the status is set and the grid redrawn before
                  // any reply arrives.
                  if (applicationContext.processHttpRequest(new HttpEvent(AppConstants.FEATURE_DO_NOT_DISTURB, "", dnd_data, false))) {
                     applicationContext.setFeatureStatus(false);
                     featureGrid.invalidateViews();
                  } else {
                     showErrorMessage(R.string.http_rq_in_process);
                  }
               }
            } else {
               displayDndView();
            }
            break;

         case AppConstants.FEATURE_PAGING:
            showDialogWithEditText();
            break;

         case AppConstants.FEATURE_CALL_PICKUP:
            displayCallPickupDialog();
            break;

         case AppConstants.FEATURE_DIAL_IN_CONFERENCE:
            showConferenceDialInOptions();
            break;

         case AppConstants.FEATURE_LIVE_CALL_SUPERVISION:
            showDialogToGetNumberForCallFeature(AppConstants.FEATURE_LIVE_CALL_SUPERVISION);
            break;

         case AppConstants.FEATURE_ROOM_MONITORING:
            showDialogToGetNumberForCallFeature(AppConstants.FEATURE_ROOM_MONITORING);
            break;

         case AppConstants.FEATURE_COSEC_DOOR:
            sendCosecDoorRequest();
            break;

         case AppConstants.FEATURE_SETTINGS:
            openSettingsScreen();
            break;

         case AppConstants.FEATURE_BLF_KEYS:
            // The same license check that decides in addAllFeatures whether the BLF item is listed
            // at all.
            if (applicationContext.isFeatureLicenseAvailable(128)) {
               startActivity(new Intent(this, BLFActivity.class));
            }
            break;

         default:
            break;
      }
   }

   @Override
   public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
      // pos indexes featureList directly, which holds because the grid adapter shows that list in
      // order.
      Feature feat = featureList.get(pos);
      // Slot count is rows times 3 columns in portrait and rows times 4 in landscape, capped at
      // 12; for example 2 rows give 6 in portrait and 8 in landscape, while 4 rows in landscape
      // give 16, cut to 12.
      int numberOfGrid = (MainActivity.numberOfRows * 3);
      Log.e(TAG, "Number of grid : " + numberOfGrid);

      int orientation = MainActivity.getScreenOrientationFromRotation(this);

      if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
         numberOfGrid = (MainActivity.numberOfRows * 4);
      }

      if (numberOfGrid >= 12) {
         numberOfGrid = 12;
      }

      Log.e(TAG, "Final Number of grid : " + numberOfGrid);

      // A local cursor that shadows the field; it is closed before returning so the shared field
      // stays untouched.
      Cursor cursor = mDatabaseManager.getShortcut();
      Log.d(TAG, "Shortcut count : " + cursor.getCount());

      // shortcut for features will be added at the first free position
      if (cursor.getCount() != numberOfGrid) {
         // Tries slot indexes from 0 upward and takes the first one the scan treats as free,
         // writing it to the database and appending a matching Feature to
         // MainActivity.shortcutList.
         for (int i = 0; i < numberOfGrid; i++) {
            boolean isShortcutPositionAvailable = true;
            while (cursor.moveToNext()) {
               if (((int) cursor.getLong(cursor.getColumnIndex("shortcut_position"))) == i) {
                  isShortcutPositionAvailable = false;
                  cursor.moveToFirst();
                  break;
               }
            }
            if (isShortcutPositionAvailable) {
               mDatabaseManager.addFeatureShortcut(feat.featureId, i);
               Feature feature = new Feature(feat.featureId, feat.featureName, feat.featureImage, feat.featureStatus, i, true);
               MainActivity.shortcutList.add(feature);
               break;
            }
         }
         // After the search the screen closes whether or not a slot was taken; when the shortcut
         // count already equals the slot count nothing is added and the screen stays open.
         finish();
      }
      cursor.close();
      // Returning true consumes the long-press, so the grid does not also deliver an item click
      // for the same touch.
      return true;
   }

   @Override
   public boolean handleMessage(Message handlerMsg) {
      // Every message code is acknowledged by returning true; each branch only refreshes the grid,
      // the badges or the screen's presence.
      switch (handlerMsg.what) {
         case AppConstants.MSG_IM_RECV:
         case AppConstants.MSG_SMS_RECV:
            updateUnreadCount();
            break;

         case AppConstants.HTTP_RQ_DONE:
            // A finished POST may have changed a feature state, so the whole list is rebuilt; a
            // finished GET rebuilds it only for the listed configuration files and 27, and only
            // refreshes the badges for the general file.
            if (handlerMsg.arg2 == AppConstants.HTTP_REQ_TYPE_POST) {
               refreshMenuFeatures();
            } else if (handlerMsg.arg2 == AppConstants.HTTP_REQ_TYPE_GET) {
               switch (handlerMsg.arg1) {
                  case AppConstants.CNFG_FILE_PHONE:
                  case AppConstants.CNFG_FILE_CALL_FWD:
                  case AppConstants.CNFG_FILE_CALL_FWD_SCH:
                  case AppConstants.CNFG_FILE_DND:
                  case AppConstants.CNFG_FILE_CALL_FWD_NOT_REG:
                  case 27:
                     refreshMenuFeatures();
                     break;

                  case AppConstants.CNFG_FILE_GENERAL:
                     updateUnreadCount();
                     break;

                  default:
                     break;
               }
            }
            break;

         case AppConstants.MSG_CALL_FLAG_CHANGE:
         case AppConstants.MSG_GSM_CALL_DISCONNECTED:
         case AppConstants.MSG_CLEAR_CALL_DATA:
            // Setting the same adapter again forces the grid to recreate its cells, so per-cell
            // state drawn from call flags is redrawn, not just rebound.
            featureGrid.setAdapter(menuAdapter);
            featureGrid.invalidateViews();
            updateUnreadCount();
            break;

         case AppConstants.MSG_DISPLAY_PERMISSION_ALERT:
            Bundle data = handlerMsg.getData();
            String errorMsg = data.getString("msg_string");
            // The alert is shown only when the bundle carries a non-empty msg_string.
            if (!TextUtils.isEmpty(errorMsg)) {
               Utils.askCustomPermissionDialog(MenuActivity.this, errorMsg);
            }
            break;

         case AppConstants.MSG_FINISH:
            finish();
            break;

         case 76:
         case 77:
            refreshMenuFeatures();
            break;

         // The cached zone is read again before the rebuild so later refreshes use the new value.
         case AppConstants.MSG_TIME_ZONE_CHANGED:
            Log.d(TAG, "TIME ZONE CHANGED");
            timeZone = Utils.getCurrentTimeZone();
            refreshMenuFeatures();
            break;

         case AppConstants.HTTP_RQ_FAIL:
         case AppConstants.MSG_HTTP_RQ_TIMEOUT_FOR_APPCONTROLLER:
            // After a failed or timed-out POST the list is rebuilt from the Utils status readers,
            // replacing the status that was set locally when the request was sent.
            if (handlerMsg.arg2 == AppConstants.HTTP_REQ_TYPE_POST) {
               refreshMenuFeatures();
            }
            break;

         default:
            break;
      }
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Both pickers use the same request code, so the target field is chosen by which reference
      // is set. contactPickerEditText wins and is cleared after one use, and the page-zone picker
      // clears it before opening. pageZoneEditText is kept, so a later result could still fill the
      // last page-zone field.
      if (resultCode == RESULT_OK && requestCode == CONTACT_PICKER_ACTIVITY) {
         if (contactPickerEditText != null) {
            // The two pickers return their value under different extra keys, Number for contacts
            // and pageZoneNumber for page zones.
            String number = data.getStringExtra("Number");
            contactPickerEditText.setText(number);
            contactPickerEditText = null;
         } else if (pageZoneEditText != null) {
            String number = data.getStringExtra("pageZoneNumber");
            pageZoneEditText.setText(number);
         }
      }
   }

   /**
    * Same rebuild sequence as onResume, but without touching the badges.
    */
   private void refreshMenuFeatures() {
      addAllFeatures();
      setFeatureStatus();
      menuAdapter.notifyDataSetChanged();
   }

   /**
    * Rebuilds the list from scratch in a fixed order, which is the grid order, with the position
    * counter reset first. BLF keys are added only when the license check with 128 passes;
    * addFeature then lets it through without the availability check.
    */
   private void addAllFeatures() {

      featureList.clear();
      featureItemPosition = 0;

      addFeature(AppConstants.FEATURE_CALL_FORWARD);
      addFeature(AppConstants.FEATURE_DO_NOT_DISTURB);
      addFeature(AppConstants.FEATURE_DIAL_IN_CONFERENCE);
      addFeature(AppConstants.FEATURE_CALL_PICKUP);
      addFeature(AppConstants.FEATURE_INTERCOM);
      addFeature(AppConstants.FEATURE_PAGING);
      addFeature(AppConstants.FEATURE_ROOM_MONITORING);
      addFeature(AppConstants.FEATURE_LIVE_CALL_SUPERVISION);
      if (applicationContext.isFeatureLicenseAvailable(128)) {
         addFeature(AppConstants.FEATURE_BLF_KEYS);
      }
      addFeature(AppConstants.FEATURE_COSEC_DOOR);
      addFeature(AppConstants.FEATURE_SETTINGS);

      Log.d(TAG, "Feature list size : " + featureList.size());

      if (featureList.size() <= 0) {
         finish();
      }
   }

   /**
    * Apart from the two ids that are always accepted, a feature is listed only when the
    * application reports it as available.
    */
   private void addFeature(int featureId) {
      // BLF keys and settings are always shown
      if (featureId == AppConstants.FEATURE_BLF_KEYS || featureId == AppConstants.FEATURE_SETTINGS) {
         addFeatureItemView(featureId);
      } else if (applicationContext.isFeatureAvailable(featureId)) {
         addFeatureItemView(featureId);
      }
   }

   /**
    * Maps an id to its label and icon and gives it the next position; an id with no case creates
    * nothing and uses up no position. For example, if DND is unavailable, call forward takes
    * position 0 and conference dial-in takes 1.
    */
   private void addFeatureItemView(int featureId) {
      Feature feature = null;

      switch (featureId) {
         case AppConstants.FEATURE_CALL_FORWARD:
            feature = new Feature(featureId, R.string.call_forward, R.drawable.ic_feature_call_fwd, featureItemPosition++, false);
            break;

         case AppConstants.FEATURE_DO_NOT_DISTURB:
            feature = new Feature(featureId, R.string.dnd, R.drawable.ic_feature_dnd, featureItemPosition++, false);
            break;

         case AppConstants.FEATURE_DIAL_IN_CONFERENCE:
            feature = new Feature(featureId, R.string.conference_dial_in, R.drawable.ic_feature_conference_dial_in, featureItemPosition++, false);
            break;

         case AppConstants.FEATURE_CALL_PICKUP:
            feature = new Feature(featureId, R.string.pickup, R.drawable.ic_feature_pickup, featureItemPosition++, false);
            break;

         case AppConstants.FEATURE_INTERCOM:
            feature = new Feature(featureId, R.string.intercom, R.drawable.ic_feature_intercom, featureItemPosition++, false);
            break;

         case AppConstants.FEATURE_PAGING:
            feature = new Feature(featureId, R.string.paging, R.drawable.ic_feature_paging, featureItemPosition++, false);
            break;

         case AppConstants.FEATURE_LIVE_CALL_SUPERVISION:
            feature = new Feature(featureId, R.string.live_call_supervision, R.drawable.ic_feature_live_call_supervision, featureItemPosition++, false);
            break;

         case AppConstants.FEATURE_ROOM_MONITORING:
            feature = new Feature(featureId, R.string.room_monitoring, R.drawable.ic_feature_room_monitoring, featureItemPosition++, false);
            break;

         case AppConstants.FEATURE_COSEC_DOOR:
            feature = new Feature(featureId, R.string.open_cosec_door, R.drawable.ic_feature_open_cosec_door, featureItemPosition++, false);
            break;

         case AppConstants.FEATURE_SETTINGS:
            feature = new Feature(featureId, R.string.settings, R.drawable.settings_menu_icon, featureItemPosition++, false);
            break;

         case AppConstants.FEATURE_BLF_KEYS:
            feature = new Feature(featureId, R.string.blf_keys, R.drawable.ic_feature_blf, featureItemPosition++, false);
            break;

         default:
            break;
      }
      // Guards the default branch, where no Feature was built for the id.
      if (feature != null) {
         featureList.add(feature);
      }
   }

   /**
    * Each badge is shown only for a count above zero and its text is set through
    * Utils.setMaximumCount; hidden otherwise.
    */
   private void updateUnreadCount() {
      // For missed called count
      int count = mDatabaseManager.getTotalMissedCallCount();
      if (count > 0) {
         missedCallCount.setVisibility(View.VISIBLE);
         Utils.setMaximumCount(count, missedCallCount);
      } else {
         missedCallCount.setVisibility(View.GONE);
         // With no missed calls left, the matching notification is removed as well, so badge and
         // notification agree.
         applicationContext.cancelMissedCallNotification();
      }

      // For voicemail count
      count = 0;
      // Voicemail count comes from shared preferences, not the database, with 0 when the key was
      // never written.
      count += sharedPreferences.getInt("vms_count", 0);
      if (count > 0) {
         unreadVmCount.setVisibility(View.VISIBLE);
         Utils.setMaximumCount(count, unreadVmCount);
      } else {
         unreadVmCount.setVisibility(View.GONE);
      }

      // For unread message count
      count = mDatabaseManager.getMsgUnreadCount(null);
      Log.d(TAG, "count = " + count);
      if (count > 0) {
         unreadMsgCount.setVisibility(View.VISIBLE);
         Utils.setMaximumCount(count, unreadMsgCount);
      } else {
         unreadMsgCount.setVisibility(View.GONE);
      }
   }

   /**
    * Only call forward and DND carry a live status; every other Feature keeps the false it was
    * built with.
    */
   private void setFeatureStatus() {
      for (Feature menuItem : featureList) {
         if (menuItem.featureId == AppConstants.FEATURE_CALL_FORWARD) {
            menuItem.featureStatus = Utils.getCallForwardFeatureStatus();
         } else if (menuItem.featureId == AppConstants.FEATURE_DO_NOT_DISTURB) {
            menuItem.featureStatus = Utils.isDndEnable();
         }
      }
   }

   /**
    * The options list depends on the license check with 124: without it only the join options
    * array is shown, with it the full options array; the chosen index goes to
    * showConfDialogOption, where 0 means join in the first case and schedule in the second.
    */
   private void showConferenceDialInOptions() {
      int items;

      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
      builder.setTitle(R.string.conference_dial_in);

      if (!applicationContext.isFeatureLicenseAvailable(124)) {
         items = R.array.conference_dial_in_join_option;
      } else {
         items = R.array.conference_dial_in_options;
      }

      builder.setItems(items, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            showConfDialogOption(which);
         }
      });

      alertDialog = builder.create();
      alertDialog.show();
   }

   /**
    * Builds the number and password dialog for the chosen conference option; the title, the
    * positive button text and the request sent on confirm all depend on id and, for id 0 and 1, on
    * the license check with 124.
    */
   private void showConfDialogOption(final int id) {
      MaterialAlertDialogBuilder mBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
      LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View extendView = Objects.requireNonNull(li).inflate(R.layout.dialog_two_edit_text, null);
      mBuilder.setView(extendView);
      TextView inputNumberText = (TextView) extendView.findViewById(R.id.name_text);
      inputNumberText.setText(R.string.conference_number);
      TextView inputPwdText = (TextView) extendView.findViewById(R.id.number_text);
      inputPwdText.setText(R.string.conference_password);
      final EditText confNumber = (EditText) extendView.findViewById(R.id.add_contact_name);
      final EditText confPassword = (EditText) extendView.findViewById(R.id.add_contact_number);

      // the number field takes two digits on the server types that allow them, else one
      int maxNumberSize = CommonActivityMethods.getSharedInstance(applicationContext).getMaxConferenceNumberLength();

      InputFilter[] maxLength = new InputFilter[1];
      // The number length limit comes from the shared helper, so the field can hold only as many
      // characters as a valid conference number.
      maxLength[0] = new InputFilter.LengthFilter(maxNumberSize);
      confNumber.setFilters(maxLength);
      confNumber.setInputType(InputType.TYPE_CLASS_NUMBER);

      InputFilter[] maxLength1 = new InputFilter[1];
      // Password input is capped at 4 characters, the exact length conferenceValidation demands,
      // and is masked while typed.
      maxLength1[0] = new InputFilter.LengthFilter(4);
      confPassword.setFilters(maxLength1);
      confPassword.setInputType(InputType.TYPE_CLASS_PHONE);
      confPassword.setTransformationMethod(new PasswordTransformationMethod());

      switch (id) {
         case 0:
            if (!applicationContext.isFeatureLicenseAvailable(124)) {
               mBuilder.setTitle(R.string.join_schedule_conference);
            } else {
               mBuilder.setTitle(R.string.schedule_conference);
            }
            break;

         case 1:
            mBuilder.setTitle(R.string.cancel_schedule_conference);
            break;

         case 2:
            mBuilder.setTitle(R.string.join_schedule_conference);
            break;

         default:
      }

      // On confirm the keyboard is hidden and the dialog closed before validating, so any error
      // shows as a toast over the menu. A password of 1111 is rejected with its own message before
      // anything is sent.
      DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            MenuActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.cancel();

            if (conferenceValidation(confNumber.getText().toString(), confPassword.getText().toString())) {
               if (!confPassword.getText().toString().equals("1111")) {
                  // With the license, option 0 schedules with method 1 and option 1 cancels with
                  // method 0; without it, option 0 joins through the call-feature path, and option
                  // 2 always joins.
                  switch (id) {
                     case 0:
                        if (!applicationContext.isFeatureLicenseAvailable(124)) {
                           sendJoinConferenceRequest(confNumber.getText().toString(), confPassword.getText().toString());
                        } else {
                           sendConferenceRequest(confNumber.getText().toString(), confPassword.getText().toString(), "1");
                        }

                        break;

                     case 1:
                        sendConferenceRequest(confNumber.getText().toString(), confPassword.getText().toString(), "0");
                        break;

                     case 2:
                        sendJoinConferenceRequest(confNumber.getText().toString(), confPassword.getText().toString());
                        break;

                     default:
                  }
               } else {
                  showErrorMessage(R.string.default_password_error_msg);
               }
            }
         }
      };

      // The positive label follows the same license split as the title; ids outside 0 to 2 get no
      // positive button.
      switch (id) {
         case 0:
         case 1:
            if (!applicationContext.isFeatureLicenseAvailable(124)) {
               mBuilder.setPositiveButton(R.string.join_btn_text, confirmListener);
            } else {
               mBuilder.setPositiveButton(R.string.ok_btn_text, confirmListener);
            }
            break;

         case 2:
            mBuilder.setPositiveButton(R.string.join_btn_text, confirmListener);
            break;

         default:
      }

      mBuilder.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
         }
      });

      alertDialog = mBuilder.create();
      // The keyboard opens with the dialog and the window pans so the fields stay visible above
      // it.
      Objects.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      alertDialog.show();
   }

   /**
    * Joining goes through the call-feature path instead of HTTP; either guard returning false
    * stops it silently here, with any user message left to the application object.
    */
   private void sendJoinConferenceRequest(String conferenceNumber, String conferencePassword) {
      if (!applicationContext.canMakeCallFeatureRequest()) {
         return;
      }
      if (!applicationContext.isCallFeatureAllowed()) {
         return;
      }

      EventData eventData = new EventData();
      eventData.featureType = AppConstants.FEATURE_JOIN_SCHEDULED_CONFERENCE;
      eventData.conferenceNumber = conferenceNumber;
      eventData.conferencePassword = conferencePassword;
      eventData.isCallFeature = true;
      commonMethods.processEventOfCallFeature(eventData);
   }

   /**
    * Schedules or cancels a conference over HTTP; for example number 12, password 4321 and status
    * 1 give
    * <CONFERENCE><METHOD>1</METHOD><NUMBER>12</NUMBER><PASSWORD>4321</PASSWORD></CONFERENCE>.
    * Values are placed into the body as typed.
    */
   private void sendConferenceRequest(String conferenceNumber, String conferencePwd, String enableStatus) {
      if (applicationContext.warnIfNetworkOff()) {
         return;
      }

      String confDialInData = "<CONFERENCE><METHOD>" + enableStatus + "</METHOD>" + "<NUMBER>" + conferenceNumber + "</NUMBER>" + "<PASSWORD>" + conferencePwd + "</PASSWORD></CONFERENCE>";

      if (applicationContext.processHttpRequest(new HttpEvent(AppConstants.FEATURE_DIAL_IN_CONFERENCE, "", confDialInData, false))) {
         featureGrid.invalidateViews();
      } else {
         showErrorMessage(R.string.http_rq_in_process);
      }
   }

   /**
    * Checks run in order and stop at the first failure, which shows one toast and returns false; a
    * password passes only when it is exactly 4 characters and accepted by validateInput.
    */
   private boolean conferenceValidation(String conferenceNumber, String conferencePassword) {
      if (TextUtils.isEmpty(conferenceNumber)) { //If number field is blank give error
         showErrorMessage(R.string.invalid_conference_number);
         return false;
      } else if (!CommonActivityMethods.getSharedInstance(applicationContext).isValidConferenceNumber(conferenceNumber)) { //If number is not valid give error
         showErrorMessage(R.string.invalid_conference_number);
         return false;
      } else if (TextUtils.isEmpty(conferencePassword) || conferencePassword.length() != 4 || !CommonActivityMethods.validateInput(conferencePassword)) { // If password is blank, not of 4 digits or not valid give error
         showErrorMessage(R.string.invalid_conference_password);
         return false;
      } else return true;
   }

   /**
    * The dndTypeReceived preference picks between the dialog with type and message spinners and
    * the plain message list.
    */
   private void displayDndView() {
      if (sharedPreferences.getBoolean("dndTypeReceived", false)) {
         showDialogWithDndType();
      } else {
         showDndOptions();
      }
   }

   /**
    * Lists the stored DND messages as a single-choice list with nothing preselected; tapping a row
    * sends STATUS 1 with that row's index_value and closes the dialog. With no stored messages
    * only a toast is shown.
    */
   private void showDndOptions() {
      if (cursor != null) cursor.close();
      cursor = mDatabaseManager.getDndList();
      if (cursor.getCount() > 0) {
         MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
         builder.setTitle(R.string.dnd);

         builder.setSingleChoiceItems(cursor, -1, "dnd_string", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               // enable DND with the selected message

               if (applicationContext.warnIfNetworkOff()) {
                  dialog.dismiss();
                  return;
               }

               // The tapped position is also the cursor row, since the list was built from this
               // same cursor; a failed move sends nothing.
               if (cursor.moveToPosition(which)) {
                  String indexValue = cursor.getString(cursor.getColumnIndex("index_value"));

                  String dnd_data = "<DND><STATUS>1</STATUS><MESSAGE_INDEX>" + indexValue + "</MESSAGE_INDEX></DND>";

                  if (applicationContext.processHttpRequest(new HttpEvent(AppConstants.FEATURE_DO_NOT_DISTURB, "", dnd_data, false))) {
                     applicationContext.setFeatureStatus(true);
                     featureGrid.invalidateViews();
                  } else {
                     showErrorMessage(R.string.http_rq_in_process);
                  }
               }
               dialog.dismiss();
            }
         });

         builder.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               dialog.cancel();
            }
         });

         alertDialog = builder.create();
         alertDialog.show();
      } else {
         showErrorMessage(R.string.dnd_msg_not_configured);
      }
   }

   /**
    * Shows a DND type spinner and, when messages exist, a message spinner. On Set the body carries
    * the type as the spinner position; for example type position 2 and index_value 3 give
    * <DND><STATUS>1</STATUS><MESSAGE_INDEX>3</MESSAGE_INDEX><DND_TYPE>2</DND_TYPE></DND>.
    */
   private void showDialogWithDndType() {
      MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
      View mDialogView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dnd_layout, null);
      builder.setView(mDialogView);
      builder.setTitle(R.string.dnd);

      final Spinner spinnerDndType = (Spinner) mDialogView.findViewById(R.id.dnd_type_spinner);
      final Spinner spinnerDndMessage = (Spinner) mDialogView.findViewById(R.id.dnd_msg_spinner);

      TextView dndMessageText = (TextView) mDialogView.findViewById(R.id.dnd_msg_text);

      // check for DND message list
      if (cursor != null) cursor.close();
      cursor = mDatabaseManager.getDndList();
      if (cursor.getCount() > 0) {
         spinnerDndMessage.setVisibility(View.VISIBLE);
         dndMessageText.setVisibility(View.VISIBLE);
      } else {
         spinnerDndMessage.setVisibility(View.GONE);
         dndMessageText.setVisibility(View.GONE);
      }

      ArrayAdapter<CharSequence> dndTypeAdapter = ArrayAdapter.createFromResource(this, R.array.dnd_type_array, android.R.layout.simple_spinner_item);
      dndTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinnerDndType.setAdapter(dndTypeAdapter);

      // The adapter reads the shared cursor field, which therefore must stay open while this
      // dialog is up; CursorAdapter also expects an _id column in it.
      SimpleCursorAdapter mListDataAdapter = OsCompatibility.getSimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cursor, new String[]{"dnd_string"}, new int[]{android.R.id.text1});
      mListDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinnerDndMessage.setAdapter(mListDataAdapter);

      builder.setPositiveButton(R.string.set_btn_text, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            // enable DND with the selected message and type

            if (applicationContext.warnIfNetworkOff()) {
               dialog.dismiss();
               return;
            }

            String dnd_data;
            if (cursor.getCount() > 0) {
               // The selected spinner position is also the row index, because the spinner shows
               // this cursor row for row.
               cursor.moveToPosition(spinnerDndMessage.getSelectedItemPosition());
               String indexValue = cursor.getString(cursor.getColumnIndex("index_value"));

               Log.d(TAG, "dndValue = " + indexValue + " dndType = " + spinnerDndType.getSelectedItemPosition());
               dnd_data = "<DND><STATUS>1</STATUS><MESSAGE_INDEX>" + indexValue + "</MESSAGE_INDEX>" + "<DND_TYPE>" + spinnerDndType.getSelectedItemPosition() + "</DND_TYPE></DND>";
            } else {
               // Without stored messages the request still goes out, with message index 1.
               dnd_data = "<DND><STATUS>1</STATUS><MESSAGE_INDEX>1</MESSAGE_INDEX>" + "<DND_TYPE>" + spinnerDndType.getSelectedItemPosition() + "</DND_TYPE></DND>";
            }

            Log.d(TAG, "dndSetReqData = " + dnd_data);

            if (applicationContext.processHttpRequest(new HttpEvent(AppConstants.FEATURE_DO_NOT_DISTURB, "", dnd_data, false))) {
               applicationContext.setFeatureStatus(true);
               featureGrid.invalidateViews();
            } else {
               showErrorMessage(R.string.http_rq_in_process);
            }
         }
      });

      builder.setNegativeButton(R.string.close_btn_text, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
         }
      });

      alertDialog = builder.create();
      alertDialog.show();
   }

   /**
    * Asks for a page zone of at most 2 characters; the picker button is shown only when page-zone
    * data exists. Start accepts zones 1 to 12 and sends them zero-padded, so 7 becomes 07, while
    * 0, 13 or non-digits show the invalid message.
    */
   public void showDialogWithEditText() {
      MaterialAlertDialogBuilder mBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
      LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View extendView = Objects.requireNonNull(li).inflate(R.layout.dialog_edit_text_with_contact_btn, null);
      mBuilder.setView(extendView);

      pageZoneEditText = (EditText) extendView.findViewById(R.id.edit_number);
      ImageButton contactPicker = (ImageButton) extendView.findViewById(R.id.contacts_button);
      contactPicker.setBackgroundResource(R.drawable.ic_group_call_pickup);

      if (cursor != null) cursor.close();
      cursor = mDatabaseManager.getPageZoneData();
      if (cursor.getCount() == 0) {
         contactPicker.setVisibility(View.GONE);
      } else {
         contactPicker.setVisibility(View.VISIBLE);
      }

      mBuilder.setTitle(R.string.enter_page_zone);
      InputFilter[] maxLength = new InputFilter[1];
      maxLength[0] = new InputFilter.LengthFilter(2);
      pageZoneEditText.setFilters(maxLength);

      final MenuActivity context = this;
      contactPicker.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            // A contact pick that returned no result leaves its field set; clear it so this
            // result reaches the page-zone field.
            contactPickerEditText = null;
            Intent intent = new Intent(context, PageZoneActivity.class);
            startActivityForResult(intent, CONTACT_PICKER_ACTIVITY);
         }
      });

      mBuilder.setPositiveButton(R.string.start_btn_text, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();

            // When either guard fails the method returns before validation, so no invalid-zone
            // toast appears.
            if (!applicationContext.canMakeCallFeatureRequest()) {
               return;
            }
            if (!applicationContext.isCallFeatureAllowed()) {
               return;
            }

            String toNumber = pageZoneEditText.getText().toString();
            boolean isValidNumber = false;

            if (!TextUtils.isEmpty(toNumber) && CommonActivityMethods.validateOnlyNumbers(toNumber)) {
               // Parsing is reached only after validateOnlyNumbers passes, and the 2-character
               // limit keeps the value small enough for int.
               int pageZoneNumber = Integer.valueOf(toNumber);
               if (pageZoneNumber >= 1 && pageZoneNumber <= 12) {
                  EventData eventData = new EventData();
                  eventData.featureType = AppConstants.FEATURE_PAGING;
                  eventData.number = String.format(Locale.ENGLISH, "%02d", pageZoneNumber);
                  eventData.isCallFeature = true;
                  isValidNumber = true;
                  commonMethods.processEventOfCallFeature(eventData);
               }
            }

            if (!isValidNumber) {
               showErrorMessage(R.string.invalid_page_zone);
            }
            dialog.dismiss();
         }
      });

      mBuilder.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
         }
      });

      alertDialog = mBuilder.create();
      Objects.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      alertDialog.show();
      // Dialog buttons exist only after show(), so the button lookup and disabling must come after
      // it.
      final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
      positiveButton.setEnabled(false);

      // Start is enabled only while the field holds at least one character.
      pageZoneEditText.addTextChangedListener(new TextWatcher() {
         public void afterTextChanged(Editable s) {
            if (pageZoneEditText.getText().length() == 0) {
               positiveButton.setEnabled(false);
            } else {
               positiveButton.setEnabled(true);
            }
         }

         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }
      });
   }

   /**
    * One dialog serves intercom, live call supervision and room monitoring; it takes a station
    * number of up to 6 characters, typed or filled from the contact picker, and on OK passes it
    * with featureType to makeFeatureCall after validateInput accepts it.
    */
   private void showDialogToGetNumberForCallFeature(final int featureType) {
      MaterialAlertDialogBuilder mBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
      LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View extendView = Objects.requireNonNull(li).inflate(R.layout.dialog_edit_text_with_contact_btn, null);
      mBuilder.setTitle(R.string.enter_station_number);
      mBuilder.setView(extendView);

      final EditText mEditText = (EditText) extendView.findViewById(R.id.edit_number);
      InputFilter[] maxLength = new InputFilter[1];
      maxLength[0] = new InputFilter.LengthFilter(6);
      mEditText.setFilters(maxLength);

      ImageButton contactPickerButton = (ImageButton) extendView.findViewById(R.id.contacts_button);
      final MenuActivity context = this;
      contactPickerButton.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            // Points onActivityResult at this dialog's field before the picker opens, so the
            // returned number lands here.
            contactPickerEditText = mEditText;
            Intent intent = new Intent(context, ContactPickerActivity.class);
            intent.putExtra("flag", "EditTextPref");
            intent.putExtra("editTextType", 1);
            startActivityForResult(intent, CONTACT_PICKER_ACTIVITY);
         }
      });

      mBuilder.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.cancel();
            String number = mEditText.getText().toString();
            if (TextUtils.isEmpty(number) || !CommonActivityMethods.validateInput(number)) {
               showErrorMessage(R.string.invalid_station_number);
            } else {
               applicationContext.makeFeatureCall(featureType, number);
            }
            dialog.dismiss();
         }
      });

      mBuilder.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
         }
      });

      alertDialog = mBuilder.create();
      Objects.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      alertDialog.show();
      final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
      // OK starts disabled and the watcher below enables it once the field is non-empty.
      positiveButton.setEnabled(false);
      mEditText.addTextChangedListener(new TextWatcher() {
         public void afterTextChanged(Editable s) {
            if (mEditText.getText().length() == 0) {
               positiveButton.setEnabled(false);
            } else {
               positiveButton.setEnabled(true);
            }
         }

         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }
      });

      // The positive label is changed after show(), since the button does not exist earlier; other
      // feature types keep the OK label.
      switch (featureType) {
         case AppConstants.FEATURE_INTERCOM:
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.start_btn_text);
            break;

         case AppConstants.FEATURE_LIVE_CALL_SUPERVISION:
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.ok_btn_text);
            break;

         case AppConstants.FEATURE_ROOM_MONITORING:
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.start_btn_text);
            break;

         default:
            break;
      }
   }

   /**
    * Sends the door request through the shared helper after the network check; a true result
    * redraws the grid, and a false result is only logged.
    */
   private void sendCosecDoorRequest() {
      if (applicationContext.warnIfNetworkOff()) {
         return;
      }

      if (applicationContext.getHttpReqId() != -1) {
         showErrorMessage(R.string.http_rq_in_process);
      }

      if (CommonActivityMethods.getSharedInstance(applicationContext).sendCosecDoorFeatureRequest()) {
         featureGrid.invalidateViews();
      } else {
         Log.e(TAG, "Cosec door request could not be sent.");
      }
   }

   private void openSettingsScreen() {
      startActivity(new Intent(this, SettingsActivity.class));
   }

   /**
    * Offers selective pickup of a typed or picked station number, plus a group pickup button that
    * leaves the dialog and opens the group pickup list after the network and call-feature guards
    * pass.
    */
   private void displayCallPickupDialog() {
      MaterialAlertDialogBuilder mBuilder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
      LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View extendView = Objects.requireNonNull(li).inflate(R.layout.dialog_edit_text_with_two_buttons, null);
      mBuilder.setTitle(R.string.enter_station_number);
      mBuilder.setView(extendView);

      final EditText mEditText = (EditText) extendView.findViewById(R.id.edit_number);
      InputFilter[] maxLength = new InputFilter[1];
      maxLength[0] = new InputFilter.LengthFilter(6);
      mEditText.setFilters(maxLength);

      ImageButton contactPickerButton = (ImageButton) extendView.findViewById(R.id.contacts_button);
      final MenuActivity context = this;
      contactPickerButton.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            contactPickerEditText = mEditText;
            Intent intent = new Intent(context, ContactPickerActivity.class);
            intent.putExtra("flag", "EditTextPref");
            intent.putExtra("editTextType", 1);
            startActivityForResult(intent, CONTACT_PICKER_ACTIVITY);
         }
      });

      ImageButton groupPickupButton = (ImageButton) extendView.findViewById(R.id.group_pickup_button);
      groupPickupButton.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            // The dialog is dismissed first, so it is gone even if a guard below stops the group
            // pickup screen from opening.
            if (alertDialog != null) {
               alertDialog.dismiss();
            }
            if (applicationContext.warnIfNetworkOff()) {
               return;
            }
            if (!applicationContext.canMakeCallFeatureRequest()) {
               return;
            }
            if (!applicationContext.isCallFeatureAllowed()) {
               return;
            }

            Intent intent = new Intent(context, GroupCallPickupListActivity.class);
            startActivity(intent);
         }
      });

      mBuilder.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.cancel();
            String number = mEditText.getText().toString();
            if (TextUtils.isEmpty(number) || !CommonActivityMethods.validateInput(number)) {
               showErrorMessage(R.string.invalid_station_number);
            } else {
               // Pickup of a typed number uses the selective pickup feature id, not the one the
               // grid item carries.
               applicationContext.makeFeatureCall(AppConstants.FEATURE_CALL_PICKUP_SELECTIVE, number);
            }
            dialog.dismiss();
         }
      });

      mBuilder.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
         }
      });

      alertDialog = mBuilder.create();
      Objects.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      alertDialog.show();
      // The label is set after show(), once the button exists.
      alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.pickup_btn_text);
   }

   /**
    * Inner, not static, so onReceive can call the enclosing activity's updateUnreadCount directly.
    */
   class MissedCountReceiver extends BroadcastReceiver {
      ApplicationController applicationContext;

      @Override
      public void onReceive(Context context, Intent intent) {
         // ignore missed call updates while the application is exiting
         if (ApplicationController.isExiting) {
            Log.d(TAG, "Don't process any event of Missed call count when exiting from Appplication");
            return;
         }

         // Only the missed-call action refreshes the badges; any other action is ignored.
         if (Objects.equals(intent.getAction(), "com.fenrivel.varta.adr.activities.MISSED_CALL")) {
            Log.d(TAG, "Missed call count changed");
            updateUnreadCount();
         }
      }
   }

   /**
    * Hides the keyboard and dismisses the dialog only when it is showing, but clears the reference
    * in every case.
    */
   private void closeAlertDialog() {
      if (alertDialog != null && alertDialog.isShowing()) {
         Objects.requireNonNull(alertDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
         alertDialog.dismiss();
      }
      alertDialog = null;
   }

   private void showErrorMessage(int msgId) {
      Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
   }

   /**
    * In the mode checked by isLanvilioModeEnabled, digit, pound and star key presses are sent as
    * digits; for example KEYCODE_5 yields "5" from getNumber. When sendDigit returns false the
    * dialer opens on tab 0 instead. On key release, mute and the two hard keys go to
    * handleHardKeyEvent. All other keys, and every key outside that mode, take the default path.
    */
   @Override
   public boolean dispatchKeyEvent(KeyEvent keyEvent) {
      if (applicationContext.isLanvilioModeEnabled()) {
         if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyEvent.getKeyCode()) {
               case KeyEvent.KEYCODE_0:
               case KeyEvent.KEYCODE_1:
               case KeyEvent.KEYCODE_2:
               case KeyEvent.KEYCODE_3:
               case KeyEvent.KEYCODE_4:
               case KeyEvent.KEYCODE_5:
               case KeyEvent.KEYCODE_6:
               case KeyEvent.KEYCODE_7:
               case KeyEvent.KEYCODE_8:
               case KeyEvent.KEYCODE_9:
               case KeyEvent.KEYCODE_POUND:
               case KeyEvent.KEYCODE_STAR:
                  if (!applicationContext.sendDigit(String.valueOf(keyEvent.getNumber()))) {
                     Intent in = new Intent(this, PhoneActivity.class);
                     in.putExtra("CurrentTab", 0);
                     startActivity(in);
                  }
                  // Returning true consumes the press, so these keys never reach the focused view.
                  return true;

               default:
                  return super.dispatchKeyEvent(keyEvent);
            }
         } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            switch (keyEvent.getKeyCode()) {
               case KeyEvent.KEYCODE_MUTE:
               case AppConstants.KEYCODE_VOICEMAIL: // Lanvilio hard keys
               case AppConstants.KEYCODE_CALL_LOG:
                  applicationContext.handleHardKeyEvent(keyEvent.getKeyCode());
                  return true;

               default:
                  return super.dispatchKeyEvent(keyEvent);
            }
         }
      }
      return super.dispatchKeyEvent(keyEvent);
   }
}
