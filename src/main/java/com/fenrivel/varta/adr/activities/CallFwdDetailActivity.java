/*
 * Shows and edits the call-forwarding rules for one schedule tab (ALL, WH, BH or NH, passed in the
 * CurrentTab extra). The list has four forwarding rows for call types 1 to 4, a section divider
 * and a not-registered row. getCallFwdConfiguration copies the tab's values from shared
 * preferences into fields, and addAllCallFwdItems turns those fields into the list the adapter
 * shows. A row tap either sends a cancel request for the active rule or opens a dialog whose OK
 * button builds an XML body and passes it to ApplicationController.processHttpRequest. The
 * activity is the controller's Handler callback between onResume and onPause, and handleMessage
 * closes the shared progress dialog and reloads the list when a reply arrives.
 */
package com.fenrivel.varta.adr.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenrivel.varta.adr.adapters.CallFwdAdapter;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.HttpEvent;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.CallFwdData;
import com.fenrivel.varta.adr.datawrapper.Feature;
import com.fenrivel.varta.adr.datawrapper.Item;
import com.fenrivel.varta.adr.datawrapper.SectionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds the tab's forwarding state in plain fields that every refresh rewrites. The dialogs and
 * request builders read these fields, so they reflect whatever the last getCallFwdConfiguration
 * call loaded.
 */
public class CallFwdDetailActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Handler.Callback {
    ApplicationController applicationContext;
    /**
     * Shared preferences are only read in this class; a refresh reloads them so the screen follows
     * whatever was last stored.
     */
    SharedPreferences sharedPreferences;
    DatabaseManager databaseManager;
    CommonActivityMethods commonActivityMethodInstance;
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place, so
     * notifyDataSetChanged is enough to redraw it.
     */
    private ArrayList<Item> callFwdItems;
    private ListView listView;
    /**
     * Running index handed to each list entry while addAllCallFwdItems rebuilds; it is reset to 0
     * at the start of every rebuild.
     */
    private int position;
    private CallFwdAdapter adapter;
    /**
     * Tab key from the launching intent. Every switch on it expects ALL, WH, BH or NH, and it must
     * be non-null, because a switch on a null String throws NullPointerException.
     */
    private String currentTab;
    /**
     * Type code for the divider between the four normal rows and the not-registered row; it
     * produces a SectionItem, not a Feature.
     */
    private static final int EMPTY_SECTION = 5;
    /**
     * Type code and row view id for the not-registered row, kept apart from types 1 to 4, which
     * double as the forwarding types sent to the server.
     */
    private static final int CALL_FWD_TYPE_NOT_REG = 6;
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to choose which pair of
     * selected-contact fields receives the picked number.
     */
    private final int CONTACT_PICKER_ACTIVITY = 1;
    private final int CONTACT_PICKER_ACTIVITY_FOR_CF_NOT_REG = 2;
    /**
     * Whether the tab's ordinary forwarding rule is on. Together with callFwdType it marks at most
     * one of rows 1 to 4 as active.
     */
    boolean status = false;
    int callFwdType;
    /**
     * Destination type of the stored rule. 0 means voicemail, 1 and 2 are looked up in different
     * contact sources, and 3 is shown as the bare number (see setCallForwardToName).
     */
    int callFwdDestType;
    String destinationNumber;
    boolean dualRing = false;
    /**
     * Derived, not stored: true when the matching destination type is 0. Both voicemail flags are
     * reset to false before each load.
     */
    boolean voicemailStatus = false;
    boolean cfNotRegStatus = false;
    int cfNotRegDestType;
    String cfNotRegDestNumber;
    boolean cfNotRegVmStatus = false;
    /**
     * Field that the contact picker should fill. It is set when a picker button is tapped and
     * cleared once the result is written, so a result with no waiting field is ignored.
     */
    EditText contactPickerEditText;
    /**
     * Number and type last chosen in the picker, or copied from the stored rule when a row opens
     * its dialog. The send path reuses this type only when the confirmed number still equals
     * selectedContact; otherwise it falls back to 3.
     */
    int selectedContactType = 3;
    String selectedContact = "";
    /**
     * Same pair for the not-registered dialog, kept separate so a pick in one dialog does not
     * overwrite the other's.
     */
    int selectedContactTypeForCFNotReg = 3;
    String selectedContactForCFNotReg = "";

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.call_fwd_detail_layout);
        // Devices flagged by the isMobile boolean resource are locked to portrait; other devices
        // keep free rotation.
        if(getResources().getBoolean(R.bool.isMobile))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        currentTab = getIntent().getStringExtra("CurrentTab");

        // The Application object is cast to ApplicationController. The controller, preferences,
        // database and progress-dialog helper all come from app-wide singletons.
        applicationContext = (ApplicationController) getApplicationContext();
        sharedPreferences = ApplicationController.sharedPreference;
        databaseManager = DatabaseManager.getInstance(getApplicationContext());
        commonActivityMethodInstance = CommonActivityMethods.getSharedInstance(applicationContext);
        // Order matters here. The configuration fields must be loaded and the list allocated
        // before addAllCallFwdItems reads them, and the adapter is then bound to that same list
        // instance.
        getCallFwdConfiguration();
        callFwdItems = new ArrayList<>();
        addAllCallFwdItems();

        listView = findViewById(R.id.call_fwd_list);
        adapter = new CallFwdAdapter(this, callFwdItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for controller messages before deciding whether to refresh, so a reply
        // arriving after this point reaches handleMessage.
        applicationContext.setCallback(this);
        // If the controller flags that the app must go through startup, this screen closes at
        // once.
        if (ApplicationController.shouldGoInStartUp) finish();
        else if (applicationContext.getHttpReqId() != -1) {
            // The dialog is dismissed and the list reloaded only when the pending request is not a
            // GET and belongs to another feature. A pending call-forward request from any tab
            // keeps the progress dialog up so that handleMessage can close it when the reply
            // comes.
            if (commonActivityMethodInstance.progressDialog != null && !applicationContext.isGetReq()
                    && applicationContext.getHttpReqId() != AppConstants.FEATURE_CALL_FORWARD
                    && applicationContext.getHttpReqId() != AppConstants.FEATURE_CALL_FWD_SCH_WH
                    && applicationContext.getHttpReqId() != AppConstants.FEATURE_CALL_FWD_SCH_BH
                    && applicationContext.getHttpReqId() != AppConstants.FEATURE_CALL_FWD_SCH_NH
                    && applicationContext.getHttpReqId() != AppConstants.FEATURE_CALL_FWD_NOT_REG_ALWAYS
                    && applicationContext.getHttpReqId() != AppConstants.FEATURE_CALL_FWD_NOT_REG_WH
                    && applicationContext.getHttpReqId() != AppConstants.FEATURE_CALL_FWD_NOT_REG_BH
                    && applicationContext.getHttpReqId() != AppConstants.FEATURE_CALL_FWD_NOT_REG_NH) {
                dismissProgressing();
                refreshCallFwdDetailScreen();
            }
        } else {
            // With no request pending, any leftover dialog is cleared and the list is reloaded
            // from preferences, which may have changed while the screen was hidden.
            dismissProgressing();
            refreshCallFwdDetailScreen();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the dialog and detaches this activity as the callback, so controller messages stop
        // reaching it while it is not in the foreground; onResume restores both.
        dismissProgressing();
        applicationContext.setCallback(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful picker result with a waiting field is applied. The picker returns the
        // number and a NumberType string: "0" maps to destination type 1, "1" or "5" map to type
        // 2, and any other value leaves the previous type in place.
        if ((resultCode == RESULT_OK) && (requestCode == CONTACT_PICKER_ACTIVITY) && contactPickerEditText != null) {
            selectedContact = data.getStringExtra("Number");
            contactPickerEditText.setText(selectedContact);
            // Cleared so that a later result cannot write into this dialog's field again.
            contactPickerEditText = null;

            String selectedTypeStr = data.getStringExtra("NumberType");
            if (Objects.equals(selectedTypeStr, "0")) selectedContactType = 1;
            else if (Objects.equals(selectedTypeStr, "1") || Objects.equals(selectedTypeStr, "5"))
                selectedContactType = 2;
        } else if ((resultCode == RESULT_OK) && (requestCode == CONTACT_PICKER_ACTIVITY_FOR_CF_NOT_REG) && contactPickerEditText != null) {
            // Same mapping for the not-registered request code, written to the separate
            // not-registered selection fields.
            selectedContactForCFNotReg = data.getStringExtra("Number");
            contactPickerEditText.setText(selectedContactForCFNotReg);
            contactPickerEditText = null;

            String selectedTypeStr = data.getStringExtra("NumberType");
            if (selectedTypeStr.equals("0")) selectedContactTypeForCFNotReg = 1;
            else if (selectedTypeStr.equals("1") || selectedTypeStr.equals("5"))
                selectedContactTypeForCFNotReg = 2;
        }
    }

    @Override
    public boolean handleMessage (Message msg) {
        // Returns true for every message, including unlisted ones, so each is treated as handled.
        switch(msg.what) {
            case AppConstants.MSG_FINISH:
                finish();
                break;
            // Finished, failed and timed-out requests share one path. arg1 carries the feature or
            // config-file id, and arg2 separates feature requests (0) from config-file fetches
            // (1).
            case AppConstants.HTTP_RQ_DONE:
            case AppConstants.HTTP_RQ_FAIL:
            case AppConstants.MSG_HTTP_RQ_TIMEOUT_FOR_APPCONTROLLER:
                // As grouped, the arg2 and progress-dialog checks apply only to the plain and
                // WH/BH scheduled ids. The NH scheduled id and all four not-registered ids take
                // this branch on their own.
                if ((msg.arg2 == 0 && (commonActivityMethodInstance.progressDialog != null) &&
                        (msg.arg1 == AppConstants.FEATURE_CALL_FORWARD || msg.arg1 == AppConstants.FEATURE_CALL_FWD_SCH_WH || msg.arg1 == AppConstants.FEATURE_CALL_FWD_SCH_BH))
                        || msg.arg1 == AppConstants.FEATURE_CALL_FWD_SCH_NH
                        || msg.arg1 == AppConstants.FEATURE_CALL_FWD_NOT_REG_ALWAYS
                        || msg.arg1 == AppConstants.FEATURE_CALL_FWD_NOT_REG_WH
                        || msg.arg1 == AppConstants.FEATURE_CALL_FWD_NOT_REG_BH
                        || msg.arg1 == AppConstants.FEATURE_CALL_FWD_NOT_REG_NH
                ) {
                    dismissProgressing();
                    // Picker selections are cleared after a finished request, so the next dialog
                    // starts from the stored rule, which onItemClick copies in again.
                    selectedContact = "";
                    selectedContactForCFNotReg = "";
                    refreshCallFwdDetailScreen();
                } else if(msg.arg2 == 1 && (msg.arg1 == AppConstants.CNFG_FILE_CALL_FWD || msg.arg1 == AppConstants.CNFG_FILE_CALL_FWD_SCH || msg.arg1 == AppConstants.CNFG_FILE_CALL_FWD_NOT_REG)) {
                    refreshCallFwdDetailScreen();
                }
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Row view ids match the feature types added in addFeatureItemView
        int viewId = view.getId();
        // Tapping the active row sends a cancel. Tapping any other of rows 1 to 4 opens the set
        // dialog for that type, so a new rule replaces an active rule of another type. Example:
        // with status true and callFwdType 2, row 2 cancels while row 3 opens the no-reply dialog.
        switch (viewId) {
            case 1:
                if (status && (callFwdType == 1)) {
                    sendCancelRequestForCallFwd();
                } else {
                    // Copies the stored rule into the picker selection, so confirming the
                    // unchanged number reuses its stored destination type.
                    selectedContact = destinationNumber;
                    selectedContactType = callFwdDestType;
                    showCallFwdDialog(R.string.cf_type_always, 1);
                }
                break;

            case 2:
                if (status && (callFwdType == 2)) sendCancelRequestForCallFwd();
                else {
                    selectedContact = destinationNumber;
                    selectedContactType = callFwdDestType;
                    showCallFwdDialog(R.string.cf_type_busy, 2);
                }
                break;

            case 3:
                if (status && (callFwdType == 3)) sendCancelRequestForCallFwd();
                else {
                    selectedContact = destinationNumber;
                    selectedContactType = callFwdDestType;
                    showCallFwdDialog(R.string.cf_type_no_relpy, 3);
                }
                break;

            case 4:
                if (status && (callFwdType == 4)) sendCancelRequestForCallFwd();
                else {
                    selectedContact = destinationNumber;
                    selectedContactType = callFwdDestType;
                    showCallFwdDialog(R.string.cf_type_busy_no_reply, 4);
                }
                break;

            // The not-registered rule is a single on/off row, so any tap while it is on cancels
            // it.
            case CALL_FWD_TYPE_NOT_REG:
                if (cfNotRegStatus) sendCancelRequestForCallFwdNotReg();
                else {
                    selectedContactForCFNotReg = cfNotRegDestNumber;
                    selectedContactTypeForCFNotReg = cfNotRegDestType;
                    showCallFwdNotRegDialog(R.string.cf_type_not_registered);
                }
                break;
        }
    }

    private void refreshCallFwdDetailScreen() {
        // Reloads the fields from preferences, rebuilds the shared list in place and notifies the
        // adapter. The broadcast lets other screens update their tab indicators.
        getCallFwdConfiguration();
        addAllCallFwdItems();
        adapter.notifyDataSetChanged();
        Intent broadCastIntent = new Intent("com.fenrivel.varta.adr.activities.TAB_INDICATOR_CHANGE");
        sendBroadcast(broadCastIntent);
    }

    private void addAllCallFwdItems() {
        // Rebuilds from scratch with positions restarting at 0. Trace: rows 1 to 4 get positions 0
        // to 3, the divider is appended and bumps position to 5, and the not-registered row gets
        // 5, which leaves six entries in the list.
        position = 0; callFwdItems.clear();

        addFeatureItemView(1);
        addFeatureItemView(2);
        addFeatureItemView(3);
        addFeatureItemView(4);
        addFeatureItemView(EMPTY_SECTION);
        addFeatureItemView(CALL_FWD_TYPE_NOT_REG);
    }

    private void addFeatureItemView(int type) {
        Feature feature = null;
        boolean featureStatus;
        switch(type) {
            case 1:
                // A row is on only when the tab's rule is on and its type matches. At most one of
                // the four rows can therefore show as active with a destination name.
                featureStatus = status && (callFwdType == 1);
                feature = new Feature(1, R.string.cf_type_always, position++, featureStatus);
                if(featureStatus) setCallForwardToName(feature);
                break;

            case 2:
                featureStatus = status && (callFwdType == 2);
                feature = new Feature(2, R.string.cf_type_busy, position++, featureStatus);
                if(featureStatus) setCallForwardToName(feature);
                break;

            case 3:
                featureStatus = status && (callFwdType == 3);
                feature = new Feature(3, R.string.cf_type_no_relpy, position++, featureStatus);
                if(featureStatus) setCallForwardToName(feature);
                break;

            case 4:
                featureStatus = status && (callFwdType == 4);
                feature = new Feature(4, R.string.cf_type_busy_no_reply, position++, featureStatus);
                if(featureStatus) setCallForwardToName(feature);
                break;

            case EMPTY_SECTION:
                // No Feature is made for the divider; the SectionItem is appended below instead.
                feature = null;
                break;

            case CALL_FWD_TYPE_NOT_REG:
                feature = new Feature(CALL_FWD_TYPE_NOT_REG, R.string.cf_type_not_registered, position++, cfNotRegStatus);
                if (cfNotRegStatus) setCallForwardToNameForNotReg(feature);
                break;
        }

        // An unknown type code leaves feature null and adds nothing.
        if(feature != null) callFwdItems.add(feature);
        if(type == EMPTY_SECTION) {
            SectionItem item = new SectionItem();
            position++; callFwdItems.add(item);
        }
    }

    private void getCallFwdConfiguration() {
        // The voicemail flags are reset first because each case can only set them to true.
        voicemailStatus = false;
        cfNotRegVmStatus = false;
        // Each tab reads its own set of keys. A tab value outside the four cases leaves the
        // previous field values untouched. Missing keys give status off, type 1 and destination
        // type 0, which marks voicemail.
        switch (currentTab) {
            case "ALL":
                status = sharedPreferences.getBoolean("call_fwd_status", false);
                callFwdType = sharedPreferences.getInt("call_fwd_type", 1);
                callFwdDestType = sharedPreferences.getInt("call_fwd_dest_type", 0);
                destinationNumber = sharedPreferences.getString("destination_number", "");
                dualRing = sharedPreferences.getBoolean("dual_ring", false);
                if (callFwdDestType == 0) voicemailStatus = true;
                cfNotRegStatus = sharedPreferences.getBoolean("call_fwd_not_reg_always_status", false);
                cfNotRegDestType = sharedPreferences.getInt("dest_type_of_always_call_fwd_not_reg", 0);
                cfNotRegDestNumber = sharedPreferences.getString("dest_num_of_always_call_fwd_not_reg", "");
                if (cfNotRegDestType == 0) cfNotRegVmStatus = true;
                break;

            // Keys for the WH schedule; the BH and NH cases follow the same pattern with their own
            // key prefixes.
            case "WH":
                status = sharedPreferences.getBoolean("call_fwd_sh_wh_status", false);
                callFwdType = sharedPreferences.getInt("wh_call_fwd_type_of_call_fwd_sch", 1);
                callFwdDestType = sharedPreferences.getInt("wh_dest_type_of_call_fwd_sch", 0);
                destinationNumber = sharedPreferences.getString("wh_dest_num_of_call_fwd_sch", "");
                dualRing = sharedPreferences.getBoolean("wh_dual_ring_of_call_fwd_sch", false);
                if (callFwdDestType == 0) voicemailStatus = true;
                cfNotRegStatus = sharedPreferences.getBoolean("call_fwd_not_reg_wh_status", false);
                cfNotRegDestType = sharedPreferences.getInt("wh_dest_type_of_call_fwd_not_reg", 0);
                cfNotRegDestNumber = sharedPreferences.getString("wh_dest_num_of_call_fwd_not_reg", "");
                if (cfNotRegDestType == 0) cfNotRegVmStatus = true;
                break;

            case "BH":
                status = sharedPreferences.getBoolean("call_fwd_sh_bh_status", false);
                callFwdType = sharedPreferences.getInt("bh_call_fwd_type_of_call_fwd_sch", 1);
                callFwdDestType = sharedPreferences.getInt("bh_dest_type_of_call_fwd_sch", 0);
                destinationNumber = sharedPreferences.getString("bh_dest_num_of_call_fwd_sch", "");
                dualRing = sharedPreferences.getBoolean("bh_dual_ring_of_call_fwd_sch", false);
                if (callFwdDestType == 0) voicemailStatus = true;
                cfNotRegStatus = sharedPreferences.getBoolean("call_fwd_not_reg_bh_status", false);
                cfNotRegDestType = sharedPreferences.getInt("bh_dest_type_of_call_fwd_not_reg", 0);
                cfNotRegDestNumber = sharedPreferences.getString("bh_dest_num_of_call_fwd_not_reg", "");
                if (cfNotRegDestType == 0) cfNotRegVmStatus = true;
                break;

            case "NH":
                status = sharedPreferences.getBoolean("call_fwd_sh_nh_status", false);
                callFwdType = sharedPreferences.getInt("nh_call_fwd_type_of_call_fwd_sch", 1);
                callFwdDestType = sharedPreferences.getInt("nh_dest_type_of_call_fwd_sch", 0);
                destinationNumber = sharedPreferences.getString("nh_dest_num_of_call_fwd_sch", "");
                dualRing = sharedPreferences.getBoolean("nh_dual_ring_of_call_fwd_sch", false);
                if (callFwdDestType == 0) voicemailStatus = true;
                cfNotRegStatus = sharedPreferences.getBoolean("call_fwd_not_reg_nh_status", false);
                cfNotRegDestType = sharedPreferences.getInt("nh_dest_type_of_call_fwd_not_reg", 0);
                cfNotRegDestNumber = sharedPreferences.getString("nh_dest_num_of_call_fwd_not_reg", "");
                if (cfNotRegDestType == 0) cfNotRegVmStatus = true;
                break;
        }
    }

    /**
     * Builds the set-rule dialog for one forwarding type from the call_fwd_dialog layout,
     * prefilled from the loaded fields. OK passes the checkbox states and the typed text to
     * sendRequestToSetCallFwd; Cancel only closes the dialog.
     */
    private void showCallFwdDialog(int resId, int callFwdType) {
        final MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        final LayoutInflater inflater = (LayoutInflater) this.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View dialog = Objects.requireNonNull(inflater).inflate(R.layout.call_fwd_dialog,null);
        alertDialog.setView(dialog);
        alertDialog.setTitle(resId);

        LinearLayout showVoiceMailCallFwdLayout = dialog.findViewById(R.id.show_voicemail_call_fwd);
        final CheckBox voiceMailChkBox = dialog.findViewById(R.id.voicemail_call_fwd);
        final CheckBox dualRingChkBox = dialog.findViewById(R.id.dual_ring_chk);
        final RelativeLayout editNumLayout = dialog.findViewById(R.id.edit_num);
        final ImageButton contactPickerBtn = dialog.findViewById(R.id.contacts_button);

        // Dual ring is shown and prefilled only here; the not-registered dialog never touches this
        // checkbox.
        dualRingChkBox.setVisibility(View.VISIBLE);
        dualRingChkBox.setChecked(dualRing);

        final EditText editNumberEditText = dialog.findViewById(R.id.edit_number);
        // When ApplicationController's app-variant flag is set, the voicemail option is hidden and
        // unchecked, so the number path is used.
        if (ApplicationController.isUnitelApp) {
            showVoiceMailCallFwdLayout.setVisibility(View.GONE);
            voiceMailChkBox.setChecked(false);
        } else {
            showVoiceMailCallFwdLayout.setVisibility(View.VISIBLE);
            voiceMailChkBox.setChecked(voicemailStatus);
        }
        // With voicemail checked, the number field is disabled and left empty; otherwise it is
        // prefilled with the stored destination.
        if (voiceMailChkBox.isChecked()) {
            editNumberEditText.setEnabled(false);
            contactPickerBtn.setEnabled(false);
        } else {
            editNumberEditText.setEnabled(true);
            contactPickerBtn.setEnabled(true);
            editNumLayout.setVisibility(View.VISIBLE);
            editNumberEditText.setText(destinationNumber);
        }
        voiceMailChkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking voicemail clears focus, hides the keyboard after a 200 ms delay and
                // then disables number entry. Unchecking re-enables entry and puts focus back in
                // the field.
                if (isChecked) {
                    editNumberEditText.clearFocus();
                    editNumberEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            Objects.requireNonNull(imm).hideSoftInputFromWindow(editNumberEditText.getWindowToken(), 0);
                        }
                    }, 200);
                    editNumberEditText.setEnabled(false);
                    contactPickerBtn.setEnabled(false);
                } else {
                    editNumberEditText.setEnabled(true);
                    contactPickerBtn.setEnabled(true);
                    editNumLayout.setVisibility(View.VISIBLE);
                    editNumberEditText.requestFocus();
                }
            }
        });
        final Context context = this;
        contactPickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembers which field the picker result should fill before launching the picker.
                contactPickerEditText = editNumberEditText;
                Intent contactList = new Intent(context, ContactPickerActivity.class);
                contactList.putExtra("flag", "EditTextPref");
                contactList.putExtra("editTextType", 2);
                startActivityForResult(contactList, CONTACT_PICKER_ACTIVITY);
            }
        });

        alertDialog.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checkbox and text values are read when OK is clicked, not when the dialog
                // was built.
                sendRequestToSetCallFwd(callFwdType, voiceMailChkBox.isChecked(), dualRingChkBox.isChecked(), editNumberEditText.getText().toString());
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Same dialog for the not-registered rule, without dual ring and prefilled from the cfNotReg
     * fields. It uses its own request code so that the pick lands in the not-registered selection.
     */
    private void showCallFwdNotRegDialog(int resId) {
        final MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle);
        final LayoutInflater inflater = (LayoutInflater) this.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View dialog = Objects.requireNonNull(inflater).inflate(R.layout.call_fwd_dialog,null);
        alertDialog.setView(dialog);
        alertDialog.setTitle(resId);

        LinearLayout showVoiceMailCallFwdLayout = dialog.findViewById(R.id.show_voicemail_call_fwd);
        final CheckBox voiceMailChkBox = dialog.findViewById(R.id.voicemail_call_fwd);
        final RelativeLayout editNumLayout = dialog.findViewById(R.id.edit_num);
        final ImageButton contactPickerBtn = dialog.findViewById(R.id.contacts_button);
        final EditText editNumberEditText = dialog.findViewById(R.id.edit_number);

        if (ApplicationController.isUnitelApp) {
            showVoiceMailCallFwdLayout.setVisibility(View.GONE);
            voiceMailChkBox.setChecked(false);
        } else {
            showVoiceMailCallFwdLayout.setVisibility(View.VISIBLE);
            // The voicemail state comes from cfNotRegVmStatus, which is true when the
            // not-registered destination type is 0.
            voiceMailChkBox.setChecked(cfNotRegVmStatus);
        }
        if (voiceMailChkBox.isChecked()) {
            editNumberEditText.setEnabled(false);
            contactPickerBtn.setEnabled(false);
        } else {
            editNumberEditText.setEnabled(true);
            contactPickerBtn.setEnabled(true);
            editNumLayout.setVisibility(View.VISIBLE);
            editNumberEditText.setText(cfNotRegDestNumber);
        }
        voiceMailChkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editNumberEditText.clearFocus();
                    editNumberEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            Objects.requireNonNull(imm).hideSoftInputFromWindow(editNumberEditText.getWindowToken(), 0);
                        }
                    }, 200);
                    editNumberEditText.setEnabled(false);
                    contactPickerBtn.setEnabled(false);
                } else {
                    editNumberEditText.setEnabled(true);
                    contactPickerBtn.setEnabled(true);
                    editNumLayout.setVisibility(View.VISIBLE);
                    editNumberEditText.requestFocus();
                }
            }
        });
        final Context context = this;
        contactPickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactPickerEditText = editNumberEditText;
                Intent contactList = new Intent(context, ContactPickerActivity.class);
                contactList.putExtra("flag", "EditTextPref");
                contactList.putExtra("editTextType", 2);
                // This separate request code routes the result to the second branch of
                // onActivityResult.
                startActivityForResult(contactList, CONTACT_PICKER_ACTIVITY_FOR_CF_NOT_REG);
            }
        });

        alertDialog.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendRequestToSetCallFwdNotReg(voiceMailChkBox.isChecked(), editNumberEditText.getText().toString());
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Validates the dialog input, checks the class of service for the tab, builds the XML body and
     * submits it. Failures in validation, the feature check and a busy controller each show a
     * toast and return before anything is stored.
     */
    private void sendRequestToSetCallFwd(int callFwdType, boolean chkBoxValue, boolean dualRingValue, String editContact) {
        // 3 is the fallback destination type for a typed number that was not picked from contacts.
        int destinationType = 3;
        int eventType = 0;
        String destinationNumber = "";
        String trunkAccessCode = "";
        String inputXmlString = null;
        boolean checkFeatStatus = false;
        // Nothing is built or sent while warnIfNetworkOff() returns true.
        if (applicationContext.warnIfNetworkOff()) return;

        // Voicemail forces destination type 0 with an empty number and trunk code, and skips
        // number validation.
        if (chkBoxValue) {
            destinationType = 0;
            destinationNumber = "";
            trunkAccessCode = "";
        } else {
            // An empty or invalid number stops here with a toast.
            if (TextUtils.isEmpty(editContact) || !Utils.validateInputContactNumber(editContact)) {
                Toast.makeText(this, R.string.invalid_number, Toast.LENGTH_SHORT).show();
                return;
            }
            destinationNumber = editContact;
            // The picked type is used only when the confirmed text equals the picked number;
            // editing the number after picking falls back to type 3. Type 2 also sets trunk access
            // code "1".
            if (selectedContact.equals(destinationNumber)) {
                destinationType = selectedContactType;
                if (destinationType == 2) trunkAccessCode = "1";
            }
        }

        // The class-of-service check uses the current time zone returned by Utils.
        int timeZone = Utils.getCurrentTimeZone();
        switch (currentTab) {
            case "ALL":
                checkFeatStatus = databaseManager.isFeatureAvailableInCoS(timeZone, AppConstants.FEATURE_CALL_FORWARD);
                if(!checkFeatStatus) {
                    Toast.makeText(this, R.string.call_fwd_cos_disable, Toast.LENGTH_SHORT).show(); return;
                }

                // Example: ALL tab, type 2, a picked type-2 number 201 and dual ring on give
                // <CALL_FWD><STATUS>1</STATUS><TYPE>2</TYPE><DESTINATION_TYPE>2</DESTINATION_TYPE><TRUNK_ACC_CODE>1</TRUNK_ACC_CODE><DEST_NUM>201</DEST_NUM><DUAL_RING>1</DUAL_RING></CALL_FWD>.
                inputXmlString = "<CALL_FWD><STATUS>" + 1 + "</STATUS><TYPE>" + callFwdType +
                        "</TYPE><DESTINATION_TYPE>" + destinationType + "</DESTINATION_TYPE><TRUNK_ACC_CODE>" + trunkAccessCode +
                        "</TRUNK_ACC_CODE><DEST_NUM>" + destinationNumber + "</DEST_NUM><DUAL_RING>"+(dualRingValue?1:0)+"</DUAL_RING></CALL_FWD>";
                eventType = AppConstants.FEATURE_CALL_FORWARD;
                break;

            case "WH":
                checkFeatStatus = databaseManager.isFeatureAvailableInCoS(timeZone, AppConstants.FEATURE_CALL_FORWARD_SCHEDULED);
                // Scheduled tabs check the scheduled-forwarding feature instead, and they are
                // refused outright when the app-variant flag is set.
                if(!checkFeatStatus || ApplicationController.isUnitelApp) {
                    Toast.makeText(this, R.string.call_fwd_cos_disable, Toast.LENGTH_SHORT).show(); return;
                }

                inputXmlString = "<CALL_FWD_SCHEDULE><STATUS>" + 1 + "</STATUS><SCH_TYPE>" + "WH" + "</SCH_TYPE><TYPE>" + callFwdType +
                        "</TYPE><DESTINATION_TYPE>" + destinationType + "</DESTINATION_TYPE><TRUNK_ACC_CODE>" + trunkAccessCode +
                        "</TRUNK_ACC_CODE><DEST_NUM>" + destinationNumber + "</DEST_NUM><DUAL_RING>"+(dualRingValue?1:0)+"</DUAL_RING></CALL_FWD_SCHEDULE>";
                eventType = AppConstants.FEATURE_CALL_FWD_SCH_WH;
                break;

            case "BH":
                checkFeatStatus = databaseManager.isFeatureAvailableInCoS(timeZone, AppConstants.FEATURE_CALL_FORWARD_SCHEDULED);
                if(!checkFeatStatus || ApplicationController.isUnitelApp) {
                    Toast.makeText(this, R.string.call_fwd_cos_disable, Toast.LENGTH_SHORT).show(); return;
                }

                inputXmlString = "<CALL_FWD_SCHEDULE><STATUS>" + 1 + "</STATUS><SCH_TYPE>" + "BH" + "</SCH_TYPE><TYPE>" + callFwdType +
                        "</TYPE><DESTINATION_TYPE>" + destinationType + "</DESTINATION_TYPE><TRUNK_ACC_CODE>" + trunkAccessCode +
                        "</TRUNK_ACC_CODE><DEST_NUM>" + destinationNumber + "</DEST_NUM><DUAL_RING>"+(dualRingValue?1:0)+"</DUAL_RING></CALL_FWD_SCHEDULE>";
                eventType = AppConstants.FEATURE_CALL_FWD_SCH_BH;
                break;

            case "NH":
                checkFeatStatus = databaseManager.isFeatureAvailableInCoS(timeZone, AppConstants.FEATURE_CALL_FORWARD_SCHEDULED);
                if(!checkFeatStatus || ApplicationController.isUnitelApp) {
                    Toast.makeText(this, R.string.call_fwd_cos_disable, Toast.LENGTH_SHORT).show(); return;
                }

                inputXmlString = "<CALL_FWD_SCHEDULE><STATUS>" + 1 + "</STATUS><SCH_TYPE>" + "NH" + "</SCH_TYPE><TYPE>" + callFwdType +
                        "</TYPE><DESTINATION_TYPE>" + destinationType + "</DESTINATION_TYPE><TRUNK_ACC_CODE>" + trunkAccessCode +
                        "</TRUNK_ACC_CODE><DEST_NUM>" + destinationNumber + "</DEST_NUM><DUAL_RING>"+(dualRingValue?1:0)+"</DUAL_RING></CALL_FWD_SCHEDULE>";
                eventType = AppConstants.FEATURE_CALL_FWD_SCH_NH;
                break;
        }

        // Stays null for an unrecognised tab, in which case nothing is sent.
        if (inputXmlString != null) {
            // A false return from processHttpRequest is reported as a request already in progress.
            // On acceptance the feature status is set on, the values just sent are stored on the
            // controller as CallFwdData, and the progress dialog is shown until handleMessage or
            // onResume closes it.
            if (applicationContext.processHttpRequest(new HttpEvent(eventType, "", inputXmlString, false))) {
                applicationContext.setFeatureStatus(true);
                CallFwdData callFwdData = new CallFwdData();
                callFwdData.callFwdType = callFwdType;
                callFwdData.destType = destinationType;
                callFwdData.destinationNum = destinationNumber;
                callFwdData.dualRing = dualRingValue;
                callFwdData.trunkAccCode = trunkAccessCode;
                applicationContext.callFwdData = callFwdData;
                showProcessing();
            } else
                Toast.makeText(this, R.string.http_rq_in_process, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as sendRequestToSetCallFwd, for the not-registered rule. The ALL tab is sent with
     * SCH_TYPE ALWAYS, and the body has no forwarding type or dual ring.
     */
    private void sendRequestToSetCallFwdNotReg(boolean chkBoxValue, String editContact) {
        int destinationType = 3;
        int eventType = 0;
        String destinationNumber = "";
        String trunkAccessCode = "";
        String inputXmlString = null;
        boolean checkFeatStatus = false;
        // Nothing is built or sent while warnIfNetworkOff() returns true.
        if (applicationContext.warnIfNetworkOff()) return;

        if (chkBoxValue) {
            destinationType = 0;
            destinationNumber = "";
            trunkAccessCode = "";
        } else {
            if (TextUtils.isEmpty(editContact) || !Utils.validateInputContactNumber(editContact)) {
                Toast.makeText(this, R.string.invalid_number, Toast.LENGTH_SHORT).show();
                return;
            }
            destinationNumber = editContact;
            // Uses the not-registered picker selection, so a pick made in the other dialog has no
            // effect here.
            if (selectedContactForCFNotReg.equals(destinationNumber)) {
                destinationType = selectedContactTypeForCFNotReg;
                if (destinationType == 2) trunkAccessCode = "1";
            }
        }

        int timeZone = Utils.getCurrentTimeZone();
        switch (currentTab) {
            case "ALL":
                checkFeatStatus = databaseManager.isFeatureAvailableInCoS(timeZone, AppConstants.FEATURE_CALL_FORWARD);
                if(!checkFeatStatus) {
                    Toast.makeText(this, R.string.call_fwd_cos_disable, Toast.LENGTH_SHORT).show(); return;
                }

                inputXmlString = "<CALL_FORWARD_NOT_REGISTERED><STATUS>" + 1 + "</STATUS><SCH_TYPE>ALWAYS</SCH_TYPE>" +
                        "<DESTINATION_TYPE>" + destinationType + "</DESTINATION_TYPE><TRUNK_ACC_CODE>" + trunkAccessCode +
                        "</TRUNK_ACC_CODE><DEST_NUM>" + destinationNumber + "</DEST_NUM></CALL_FORWARD_NOT_REGISTERED>";
                eventType = AppConstants.FEATURE_CALL_FWD_NOT_REG_ALWAYS;
                break;

            case "WH":
                checkFeatStatus = databaseManager.isFeatureAvailableInCoS(timeZone, AppConstants.FEATURE_CALL_FORWARD_SCHEDULED);
                if(!checkFeatStatus || ApplicationController.isUnitelApp) {
                    Toast.makeText(this, R.string.call_fwd_cos_disable, Toast.LENGTH_SHORT).show(); return;
                }

                inputXmlString = "<CALL_FORWARD_NOT_REGISTERED><STATUS>" + 1 + "</STATUS><SCH_TYPE>WH</SCH_TYPE>" +
                        "<DESTINATION_TYPE>" + destinationType + "</DESTINATION_TYPE><TRUNK_ACC_CODE>" + trunkAccessCode +
                        "</TRUNK_ACC_CODE><DEST_NUM>" + destinationNumber + "</DEST_NUM></CALL_FORWARD_NOT_REGISTERED>";
                eventType = AppConstants.FEATURE_CALL_FWD_NOT_REG_WH;
                break;

            case "BH":
                checkFeatStatus = databaseManager.isFeatureAvailableInCoS(timeZone, AppConstants.FEATURE_CALL_FORWARD_SCHEDULED);
                if(!checkFeatStatus || ApplicationController.isUnitelApp) {
                    Toast.makeText(this, R.string.call_fwd_cos_disable, Toast.LENGTH_SHORT).show(); return;
                }

                inputXmlString = "<CALL_FORWARD_NOT_REGISTERED><STATUS>" + 1 + "</STATUS><SCH_TYPE>BH</SCH_TYPE>" +
                        "<DESTINATION_TYPE>" + destinationType + "</DESTINATION_TYPE><TRUNK_ACC_CODE>" + trunkAccessCode +
                        "</TRUNK_ACC_CODE><DEST_NUM>" + destinationNumber + "</DEST_NUM></CALL_FORWARD_NOT_REGISTERED>";
                eventType = AppConstants.FEATURE_CALL_FWD_NOT_REG_BH;
                break;

            case "NH":
                checkFeatStatus = databaseManager.isFeatureAvailableInCoS(timeZone, AppConstants.FEATURE_CALL_FORWARD_SCHEDULED);
                if(!checkFeatStatus || ApplicationController.isUnitelApp) {
                    Toast.makeText(this, R.string.call_fwd_cos_disable, Toast.LENGTH_SHORT).show(); return;
                }

                inputXmlString = "<CALL_FORWARD_NOT_REGISTERED><STATUS>" + 1 + "</STATUS><SCH_TYPE>NH</SCH_TYPE>" +
                        "<DESTINATION_TYPE>" + destinationType + "</DESTINATION_TYPE><TRUNK_ACC_CODE>" + trunkAccessCode +
                        "</TRUNK_ACC_CODE><DEST_NUM>" + destinationNumber + "</DEST_NUM></CALL_FORWARD_NOT_REGISTERED>";
                eventType = AppConstants.FEATURE_CALL_FWD_NOT_REG_NH;
                break;
        }

        if (inputXmlString != null) {
            if (applicationContext.processHttpRequest(new HttpEvent(eventType, "", inputXmlString, false))) {
                applicationContext.setFeatureStatus(true);
                // Only the destination fields are filled here; callFwdType and dualRing are not
                // assigned.
                CallFwdData callFwdData = new CallFwdData();
                callFwdData.destType = destinationType;
                callFwdData.destinationNum = destinationNumber;
                callFwdData.trunkAccCode = trunkAccessCode;
                applicationContext.callFwdData = callFwdData;
                showProcessing();
            } else
                Toast.makeText(this, R.string.http_rq_in_process, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns the tab's ordinary rule off with STATUS 0 and no destination. Unlike the set path,
     * there is no class-of-service check. On acceptance the feature status is set off and the
     * progress dialog is shown.
     */
    private void sendCancelRequestForCallFwd() {
        String inputXmlString = null;
        int eventType = 0;
        // Nothing is sent while warnIfNetworkOff() returns true.
        if (applicationContext.warnIfNetworkOff()) return;

        switch (currentTab) {
            case "ALL":
                inputXmlString = "<CALL_FWD><STATUS>" + 0 + "</STATUS></CALL_FWD>";
                eventType = AppConstants.FEATURE_CALL_FORWARD;
                break;

            case "WH":
                inputXmlString = "<CALL_FWD_SCHEDULE><STATUS>" + 0 + "</STATUS><SCH_TYPE>" + "WH" + "</SCH_TYPE></CALL_FWD_SCHEDULE>";
                eventType = AppConstants.FEATURE_CALL_FWD_SCH_WH;
                break;

            case "BH":
                inputXmlString = "<CALL_FWD_SCHEDULE><STATUS>" + 0 + "</STATUS><SCH_TYPE>" + "BH" + "</SCH_TYPE></CALL_FWD_SCHEDULE>";
                eventType = AppConstants.FEATURE_CALL_FWD_SCH_BH;
                break;

            case "NH":
                inputXmlString = "<CALL_FWD_SCHEDULE><STATUS>" + 0 + "</STATUS><SCH_TYPE>" + "NH" + "</SCH_TYPE></CALL_FWD_SCHEDULE>";
                eventType = AppConstants.FEATURE_CALL_FWD_SCH_NH;
                break;
        }

        if (inputXmlString != null) {
            if (applicationContext.processHttpRequest(new HttpEvent(eventType, "", inputXmlString, false))) {
                applicationContext.setFeatureStatus(false);
                showProcessing();
            } else
                Toast.makeText(this, R.string.http_rq_in_process, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same for the not-registered rule, with ALWAYS standing for the ALL tab.
     */
    private void sendCancelRequestForCallFwdNotReg() {
        String inputXmlString = null;
        int eventType = 0;
        // Nothing is sent while warnIfNetworkOff() returns true.
        if (applicationContext.warnIfNetworkOff()) return;

        switch (currentTab) {
            case "ALL":
                inputXmlString = "<CALL_FORWARD_NOT_REGISTERED><STATUS>" + 0 + "</STATUS><SCH_TYPE>ALWAYS</SCH_TYPE></CALL_FORWARD_NOT_REGISTERED>";
                eventType = AppConstants.FEATURE_CALL_FWD_NOT_REG_ALWAYS;
                break;

            case "WH":
                inputXmlString = "<CALL_FORWARD_NOT_REGISTERED><STATUS>" + 0 + "</STATUS><SCH_TYPE>WH</SCH_TYPE></CALL_FORWARD_NOT_REGISTERED>";
                eventType = AppConstants.FEATURE_CALL_FWD_NOT_REG_WH;
                break;

            case "BH":
                inputXmlString = "<CALL_FORWARD_NOT_REGISTERED><STATUS>" + 0 + "</STATUS><SCH_TYPE>BH</SCH_TYPE></CALL_FORWARD_NOT_REGISTERED>";
                eventType = AppConstants.FEATURE_CALL_FWD_NOT_REG_BH;
                break;

            case "NH":
                inputXmlString = "<CALL_FORWARD_NOT_REGISTERED><STATUS>" + 0 + "</STATUS><SCH_TYPE>NH</SCH_TYPE></CALL_FORWARD_NOT_REGISTERED>";
                eventType = AppConstants.FEATURE_CALL_FWD_NOT_REG_NH;
                break;
        }

        if (inputXmlString != null) {
            if (applicationContext.processHttpRequest(new HttpEvent(eventType, "", inputXmlString, false))) {
                applicationContext.setFeatureStatus(false);
                showProcessing();
            } else
                Toast.makeText(this, R.string.http_rq_in_process, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the row's callFwdTo label from the stored destination type. 0 gives the voicemail
     * string, 1 looks the number up in the app database with query "4", 2 looks it up with the
     * enabled global-directory parts and optionally the phone's own contacts, and 3 shows the raw
     * number. A lookup that misses or returns an empty name falls back to the number; other type
     * values leave the label unset.
     */
    private void setCallForwardToName(Feature feature) {
        switch (callFwdDestType) {
            case 0: feature.callFwdTo = getResources().getString(R.string.voicemail); break;
            case 1: {
                String query = "4";
                if (databaseManager.isContactAvailableInContacts(query, destinationNumber)) {
                    feature.callFwdTo = databaseManager.getContactNameFromContacts(query, destinationNumber);
                    if (TextUtils.isEmpty(feature.callFwdTo)) feature.callFwdTo = destinationNumber;
                } else feature.callFwdTo = destinationNumber;
                break;
            }

            case 2:
                String query = getStringForContactQuery();
                if (databaseManager.isContactAvailableInContacts(query, destinationNumber)) {
                    feature.callFwdTo = databaseManager.getContactNameFromContacts(query, destinationNumber);
                    if (TextUtils.isEmpty(feature.callFwdTo)) feature.callFwdTo = destinationNumber;
                } else {
                    // Native contacts are consulted only when the display_native_contact
                    // preference is on.
                    if (ApplicationController.sharedPreference.getBoolean("display_native_contact", false)) {
                        if (isContactAvailableInNativeContacts(destinationNumber)) {
                            feature.callFwdTo = getNameFromNativeContacts(destinationNumber);
                            if (TextUtils.isEmpty(feature.callFwdTo)) feature.callFwdTo = destinationNumber;
                        } else feature.callFwdTo = destinationNumber;
                    } else feature.callFwdTo = destinationNumber;
                }
                break;

            case 3: feature.callFwdTo = destinationNumber; break;
        }
    }

    /**
     * Mirrors setCallForwardToName, using the not-registered destination fields.
     */
    private void setCallForwardToNameForNotReg(Feature feature) {
        switch (cfNotRegDestType) {
            case 0:
                feature.callFwdTo = getResources().getString(R.string.voicemail); break;
            case 1: {
                String query = "4";
                if (databaseManager.isContactAvailableInContacts(query, cfNotRegDestNumber)) {
                    feature.callFwdTo = databaseManager.getContactNameFromContacts(query, cfNotRegDestNumber);
                    if (TextUtils.isEmpty(feature.callFwdTo)) feature.callFwdTo = cfNotRegDestNumber;
                } else feature.callFwdTo = cfNotRegDestNumber;
                break;
            }

            case 2:
                String query = getStringForContactQuery();
                if (databaseManager.isContactAvailableInContacts(query, cfNotRegDestNumber)) {
                    feature.callFwdTo = databaseManager.getContactNameFromContacts(query, cfNotRegDestNumber);
                    if (TextUtils.isEmpty(feature.callFwdTo)) feature.callFwdTo = cfNotRegDestNumber;
                } else {
                    if (ApplicationController.sharedPreference.getBoolean("display_native_contact", false)) {
                        if (isContactAvailableInNativeContacts(cfNotRegDestNumber)) {
                            feature.callFwdTo = getNameFromNativeContacts(cfNotRegDestNumber);
                            if (TextUtils.isEmpty(feature.callFwdTo)) feature.callFwdTo = cfNotRegDestNumber;
                        } else feature.callFwdTo = cfNotRegDestNumber;
                    } else feature.callFwdTo = cfNotRegDestNumber;
                }
                break;

            case 3: feature.callFwdTo = cfNotRegDestNumber; break;
        }
    }

    /**
     * Returns the display name from the first row of the native-contacts cursor for this number,
     * or an empty string when the cursor is null or has no rows. A non-null cursor is closed
     * before returning.
     */
    private String getNameFromNativeContacts(String number) {
        String contactName = "";
        Cursor cursor = DatabaseManager.getNativeContactFilterCursorForNumber(applicationContext, number);
        if (cursor != null) {
            cursor.moveToNext();
            if (cursor.getCount() > 0) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            }
            cursor.close();
        }
        return contactName;
    }

    /**
     * True when the native-contacts cursor for the number has at least one row; a null cursor
     * counts as no match.
     */
    private boolean isContactAvailableInNativeContacts(String number) {
        int contactCount = 0;
        Cursor cursor = DatabaseManager.getNativeContactFilterCursorForNumber(applicationContext, number);
        if (cursor != null) {
            contactCount = cursor.getCount();
            cursor.close();
        }
        return (contactCount > 0);
    }

    /**
     * Joins the enabled global-directory parts into a quoted-list fragment, each part contributing
     * its number 1, 2 or 3. Example: all three on gives 1','2','3, parts 1 and 3 on give 1','3,
     * and none on gives an empty string.
     */
    private String getStringForContactQuery() {
        String query = "";
        List<String> query_param = new ArrayList<String>();
        final int type_part1 = sharedPreferences.getBoolean("global_dir_part1_status", false) ? 1 : 0;
        final int type_part2  = sharedPreferences.getBoolean("global_dir_part2_status", false) ? 2 : 0;
        final int type_part3  = sharedPreferences.getBoolean("global_dir_part3_status", false) ? 3 : 0;
        query_param.add(String.valueOf(type_part1));
        query_param.add(String.valueOf(type_part2));
        query_param.add(String.valueOf(type_part3));
        for (int i = 0; i < query_param.size(); i++) {
            // Disabled parts are stored as "0" and skipped; the separator is appended after each
            // enabled part that is not last in the list.
            if (!query_param.get(i).equals("0")) {
                if (i < query_param.size() - 1) query = query + query_param.get(i) + "','";
                else query = query + query_param.get(i);
            }
        }
        return query;
    }

    private void showProcessing() {
        // The progress dialog belongs to the shared CommonActivityMethods instance, whose
        // progressDialog field onResume and handleMessage check.
        commonActivityMethodInstance.showProgressDialog(this, getResources().getString(R.string.processing_request));
    }

    private void dismissProgressing() {
        // Called on pause, on resume and after each call-forward reply, always through the same
        // shared helper.
        commonActivityMethodInstance.dismissProgressDialog();
    }
}
