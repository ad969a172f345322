/*
 * Builds and runs the app's settings screen as a preference fragment: reloadPreferenceView
 * inflates the settings XML, wires click handling through initPreferences, then removes or
 * disables entries depending on whether the app is ready, whether a call is active, feature
 * licences and an alternate mode reported by the controller. Clicks are routed by preference key
 * in onPreferenceClick, which opens sub-activities, asks for missing permissions, or starts the
 * log report or the system ringtone picker. Value changes reach the application controller through
 * onSharedPreferenceChanged, registered on the shared preference store from onCreatePreferences
 * until onDestroy. The password dialog checks two 4-digit codes and queues an HTTP change request,
 * while a picked ringtone comes back through onActivityResult.
 */
package com.fenrivel.varta.adr.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.CollectLogs;
import com.fenrivel.varta.adr.controller.HttpEvent;
import com.fenrivel.varta.adr.controller.RequestPermission;
import com.fenrivel.varta.adr.controller.Utils;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Settings screen that opens the sub-screens, applies the detail-log and cellular-data switches,
 * auto answer (on the desk phone's quick key), the advanced settings and the codec orders as soon
 * as they change, and runs the 4-digit user password change dialog.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    /**
     * Request code for the log report intent; onActivityResult here acts only on the ringtone
     * picker code.
     */
    private static final int REQUEST_SEND_LOGS = 0;
    /**
     * Request code handed to the hosting activity's startActivityForResult, so that result goes to
     * the activity and not to this fragment.
     */
    private final int SERVER_SETTINGS_ACTIVITY = 1;
    ApplicationController applicationContext;
    SharedPreferences sharedPreferences;
    private String debugTag = SettingsFragment.class.getSimpleName();
    /**
     * Shared helper that owns the progress dialog shown while an HTTP request runs; set in
     * onCreatePreferences.
     */
    CommonActivityMethods commonActivityMethodInstance = null;

    /**
     * Builds no preference hierarchy itself; it only captures the controller, the shared store and
     * the helper, and registers the change listener. The screen contents come from
     * reloadPreferenceView.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        applicationContext = (ApplicationController) requireActivity().getApplicationContext();
        sharedPreferences = ApplicationController.sharedPreference;
        // Registered on the controller's static store, so writes made anywhere in the app,
        // including this fragment's own edits, reach onSharedPreferenceChanged while the fragment
        // exists.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        commonActivityMethodInstance = CommonActivityMethods.getSharedInstance(applicationContext);
    }

    @Override
    public void onDestroy() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * A missing cellular data value counts as true. Keys outside the three named cases are applied
     * only when they are listed in SIP_SETTING_KEYS or are codec keys; all other keys are ignored
     * here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        Log.d(debugTag, "onSharedPreferenceChanged - Key = " + key);
        switch (key) {
            case "enable_detail_logs":
                if (sharedPrefs.getBoolean(key, false)) {
                    applicationContext.setConsoleLevelForSipLogs(true);
                }
                else {
                    applicationContext.setConsoleLevelForSipLogs(false);
                }
                break;
            case "use_cellular_data":
                applicationContext.setCellularData(sharedPrefs.getBoolean(key, true));
                break;
            case AppConstants.KEY_AUTO_ANSWER:
                applicationContext.updateAutoAnswerView();
                break;
            default:
                // The prefix test catches per-codec keys built as CODEC_PREFERENCE followed by an
                // underscore and a suffix; any such key re-applies the full SIP settings, not just
                // the codec that changed.
                if (Arrays.asList(ApplicationController.SIP_SETTING_KEYS).contains(key) || key.startsWith(AppConstants.CODEC_PREFERENCE + "_")) {
                    applicationContext.setSipSettings();
                }
                break;
        }
    }

    /**
     * Returns true when the click was handled here. The contacts entry leaves the switch with
     * break and returns false, as do keys not listed.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent;
        Log.d(debugTag, "onPreferenceClick() method for preference.getKey().");
        switch (preference.getKey()) {
            case "server_settings":
                // Started by the activity: its onActivityResult closes settings once the server
                // settings are saved.
                requireActivity().startActivityForResult(new Intent(applicationContext, ServerSettingsActivity.class), SERVER_SETTINGS_ACTIVITY);
                return true;

            case "about_application":
                intent = new Intent(applicationContext, AboutActivity.class);
                startActivity(intent);
                return true;

            case "advance_settings":
                startActivity(new Intent(applicationContext, AdvanceSettingsActivity.class));
                return true;

            case "codec_preference":
                startActivity(new Intent(applicationContext, CodecsListActivity.class));
                return true;

            // The password change needs an assigned licence; without one only a toast is shown and
            // no dialog opens.
            case "user_password":
                if (!applicationContext.isLicenseTypeAssigned()) {
                    Toast.makeText(applicationContext, R.string.msg_cant_serve_license_not_assigned, Toast.LENGTH_SHORT).show();

                }
                else {
                    showUserPasswordDialogOption(getActivity());
                }
                return true;

            case "call_settings":
                startActivity(new Intent(applicationContext, CallSettingsActivity.class));
                return true;

            case "display_native_contact":
                // Without contact permission the user is asked, the stored value is forced back to
                // false and the whole screen is rebuilt so the switch shows off.
                if (!RequestPermission.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS)) {
                    Utils.askCustomPermissionDialog(getActivity(), String.format(Locale.ENGLISH, getString(R.string.contact_permission_msg), getString(R.string.app_name)));
                    sharedPreferences.edit().putBoolean("display_native_contact", false).apply();
                    reloadPreferenceView();
                }
                break;

            case "handover_settings":
                startActivity(new Intent(applicationContext, HandoverSettingsActivity.class));
                return true;

            case "configuration_status":
                startActivity(new Intent(applicationContext, ConfigStatusActivity.class));
                return true;

            case "logs":
                try{
                    // Log collection needs storage write permission; without it only the
                    // permission explanation dialog opens. Any exception while building the report
                    // intent is logged and the click still counts as handled.
                    if(!RequestPermission.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Utils.askCustomPermissionDialog(getActivity(), String.format(Locale.ENGLISH, getString(R.string.storage_permission_msg), getString(R.string.app_name)));
                    }
                    else {
                        startActivityForResult(CollectLogs.getLogReportIntent("<<< PLEASE ADD THE BUG DESCRIPTION HERE >>>", applicationContext), REQUEST_SEND_LOGS);
                    }
                } catch (Exception ex) {
                    Log.e(debugTag, "Error to send logs..." + Log.getStackTraceString(ex));
                }
                return true;

            case "mobex_ringtone":
                Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_RINGTONE_URI);
                // The stored value has three forms: the system default ringtone URI string, also
                // the fallback when unset; an empty string for silent; or a chosen ringtone URI.
                // The picker is preselected to match: the default URI, null for silent, or the
                // parsed URI.
                String ringtoneUri = ApplicationController.sharedPreference.getString("mobex_ringtone", Settings.System.DEFAULT_RINGTONE_URI.toString());
                if(!ringtoneUri.equals(Settings.System.DEFAULT_RINGTONE_URI.toString())) {
                    if (ringtoneUri.length() == 0)
                        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                    else
                        ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneUri));
                }
                else {
                    ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_RINGTONE_URI);
                }
                // Started from the fragment so the picked URI arrives in this fragment's
                // onActivityResult.
                startActivityForResult(ringtoneIntent, AppConstants.REQUEST_CODE_FOR_RINGTONE_PICKER);
                return true;
        }
        return false;
    }

    /**
     * Must run after the screen is inflated, because findPreference searches the current
     * hierarchy; each entry found gets this fragment as its click listener.
     */
    private void initPreferences() {
        Preference serverSetting = findPreference("server_settings");
        serverSetting.setOnPreferenceClickListener(this);

        Preference codecPreference = findPreference("codec_preference");
        codecPreference.setOnPreferenceClickListener(this);

        Preference advSetPref = findPreference("advance_settings");
        advSetPref.setOnPreferenceClickListener(this);

        Preference logsPref = findPreference("logs");
        logsPref.setOnPreferenceClickListener(this);

        Preference aboutAppPref = findPreference("about_application");
        aboutAppPref.setOnPreferenceClickListener(this);

        Preference callSettingPref = findPreference("call_settings");
        callSettingPref.setOnPreferenceClickListener(this);

        Preference handSetting = findPreference("handover_settings");
        handSetting.setOnPreferenceClickListener(this);

        Preference displayNativeContactPref = findPreference("display_native_contact");
        displayNativeContactPref.setOnPreferenceClickListener(this);

        Preference userPassPref = findPreference("user_password");
        userPassPref.setOnPreferenceClickListener(this);

        Preference configPref = findPreference("configuration_status");
        configPref.setOnPreferenceClickListener(this);

        Preference ringtonePref = findPreference("mobex_ringtone");
        ringtonePref.setOnPreferenceClickListener(SettingsFragment.this);
    }

    /**
     * Shows the shared progress dialog while the password request runs; reloadPreferenceView
     * decides when it is dismissed.
     */
    private void showProcessing() {
        commonActivityMethodInstance.showProgressDialog(requireActivity(), getResources().getString(R.string.processing_request));
    }

    protected void dismissProcessingView() {
        commonActivityMethodInstance.dismissProgressDialog();
    }

    /**
     * Writes the stored ringtone back, or the default ringtone URI string when none is stored, so
     * after this runs with the entry present the key holds a value the click handler can read.
     */
    private void updateRingtonePreference() {
        // Get the MobEx Ringtone preference by its key
        Preference mobexRingtonePreference = findPreference("mobex_ringtone");

        if (mobexRingtonePreference != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            mobexRingtonePreference.setDefaultValue(Settings.System.DEFAULT_RINGTONE_URI.toString());
            editor.putString("mobex_ringtone", sharedPreferences.getString("mobex_ringtone", Settings.System.DEFAULT_RINGTONE_URI.toString()));
            editor.apply();
        }
    }

    private void setUpdatedRingtone(String updatedRingtone) {
        // A null value never overwrites the stored ringtone; an empty one stores silent.
        if (updatedRingtone == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mobex_ringtone", updatedRingtone);
        editor.apply();
    }

    /**
     * Drops the handover entry when either feature licence is missing; otherwise it stays, enabled
     * only outside a call.
     */
    private void updateHandoverPreference() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        Preference handoverPref = findPreference("handover_settings");
        if (handoverPref != null) {
            if (isHandoverFeatureAvailable()) {
                findPreference("handover_settings").setEnabled(!ApplicationController.isInCall);
            }
            else {
                preferenceScreen.removePreference(handoverPref);
            }
        }
    }

    /**
     * Locks settings during a call: each entry found is enabled only while
     * ApplicationController.isInCall is false, except advanced settings and about, which stay
     * enabled. Entries removed earlier come back null and are skipped.
     */
    protected void updatePreferences() {
        updateHandoverPreference();

        boolean isNotInCall = !ApplicationController.isInCall;

        Preference serverSetting = findPreference("server_settings");
        Preference codecPreference = findPreference("codec_preference");
        Preference nativeContact = findPreference("display_native_contact");
        Preference autoStart = findPreference("auto_start");
        Preference mobexRingtone = findPreference("mobex_ringtone");
        Preference callSettingPref = findPreference("call_settings");
        Preference advSetPref = findPreference("advance_settings");
        Preference enableDetailLog = findPreference("enable_detail_logs");
        Preference logsPref = findPreference("logs");
        Preference aboutPref = findPreference("about_application");
        Preference configPref = findPreference("configuration_status");
        Preference cellularUsePref = findPreference("use_cellular_data");
        Preference userPassPref = findPreference("user_password");


        if (serverSetting != null)      {
            serverSetting.setEnabled(isNotInCall);
        }
        if (codecPreference != null)    {
            codecPreference.setEnabled(isNotInCall);
        }
        if (nativeContact != null)      {
            nativeContact.setEnabled(isNotInCall);
        }
        if (autoStart != null)          {
            autoStart.setEnabled(isNotInCall);
        }
        if (mobexRingtone != null)   {
            mobexRingtone.setEnabled(isNotInCall);
        }
        if (callSettingPref != null)    {
            callSettingPref.setEnabled(isNotInCall);
        }
        if (advSetPref != null)         {
            advSetPref.setEnabled(true);
        }
        if (enableDetailLog != null)    {
            enableDetailLog.setEnabled(isNotInCall);
        }
        if (logsPref != null)           {
            logsPref.setEnabled(isNotInCall);
        }
        if (aboutPref != null)          {
            aboutPref.setEnabled(true);
        }
        if (configPref != null)          {
            configPref.setEnabled(isNotInCall);
        }
        if (cellularUsePref != null)          {
            cellularUsePref.setEnabled(isNotInCall);
        }
        if (userPassPref != null)          {
            userPassPref.setEnabled(isNotInCall);
        }
    }

    /**
     * Builds the password change dialog from the two-field layout, relabelled for the old and the
     * new password. Both fields take phone keypad input and are masked.
     */
    public void showUserPasswordDialogOption(final Context context) {
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialogStyle);
        LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = (Objects.requireNonNull(inflater)).inflate(R.layout.dialog_two_edit_text, null);
        materialAlertDialogBuilder.setView(view);
        materialAlertDialogBuilder.setTitle(R.string.user_password);
        TextView name = view.findViewById(R.id.name_text);
        name.setText(R.string.enter_old_password);
        TextView number = view.findViewById(R.id.number_text);
        number.setText(R.string.enter_new_password);
        final EditText editOldPswd = view.findViewById(R.id.add_contact_name);
        final EditText editNewPswd = view.findViewById(R.id.add_contact_number);
        // One filter array is shared by both fields and caps each at 4 characters; longer input is
        // cut while typing.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(4);
        editOldPswd.setFilters(filterArray);
        editNewPswd.setFilters(filterArray);
        editNewPswd.setInputType(InputType.TYPE_CLASS_PHONE);
        editNewPswd.setTransformationMethod(new PasswordTransformationMethod());
        editOldPswd.setInputType(InputType.TYPE_CLASS_PHONE);
        editOldPswd.setTransformationMethod(new PasswordTransformationMethod());
        materialAlertDialogBuilder.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When warnIfNetworkOff() reports true, the dialog closes without validating or
                // sending anything.
                if (applicationContext.warnIfNetworkOff()) {
                    dialog.dismiss();
                    return;
                }
                String oldPswd = editOldPswd.getText().toString();
                String newPswd = editNewPswd.getText().toString();
                // A failed check shows its own toast, and the dialog still closes below, so the
                // user has to reopen it to try again.
                if (userPasswordValidation(context, oldPswd, newPswd)) {
                    // Request body example: old 1234 and new 5678 give
                    // <CHANGE_PASSWD><OLD>1234</OLD><NEW>5678</NEW></CHANGE_PASSWD>.
                    String requestMsg = "<CHANGE_PASSWD>"
                            + "<OLD>"+oldPswd+"</OLD>"
                            + "<NEW>"+newPswd+"</NEW>"
                            + "</CHANGE_PASSWD>";
                    // When the request is queued, the new password is stored in the controller and
                    // the progress dialog shows at once; when processHttpRequest returns false,
                    // the http_rq_in_process message is shown and nothing is stored.
                    if (applicationContext.processHttpRequest(new HttpEvent(AppConstants.FEATURE_USER_PASSWORD, "", requestMsg, false))) {
                        ApplicationController.userPassword = newPswd;
                        showProcessing();
                    } else {
                        showErrorMessage(R.string.http_rq_in_process);
                    }
                }
                dialog.dismiss();
            }
        });

        // set negative button
        materialAlertDialogBuilder.setNegativeButton(R.string.cancel_btn_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );
        // The window flags show the keyboard when the dialog opens and pan the window instead of
        // resizing it.
        final AlertDialog alert = materialAlertDialogBuilder.create();
        //show the dialog box
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                |WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                |WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        alert.show();
    }

    /**
     * Checks in a fixed order and stops at the first failure with its own toast: old format, old
     * against the value stored under sys_user_pswd, new format, then new differing from old.
     * Example: old 1234 matching the stored value with new 1234 passes three checks and fails on
     * the same-password message; old 123 fails at once on length.
     */
    private boolean userPasswordValidation(Context context, String oldPswd, String newPswd) {
        if(TextUtils.isEmpty(oldPswd) || oldPswd.length() != 4 || !CommonActivityMethods.validateOnlyNumbers(oldPswd)){
            showErrorMessage(R.string.invalid_old_password);
            return false;
        }
        else if(!oldPswd.equals(ApplicationController.sharedPreference.getString("sys_user_pswd", ""))){
            showErrorMessage(R.string.incorrect_old_password);
            return false;
        }
        else if(TextUtils.isEmpty(newPswd) || newPswd.length() != 4 || !CommonActivityMethods.validateOnlyNumbers(newPswd)){
            showErrorMessage(R.string.invalid_new_password);
            return false;
        }
        else if(newPswd.equals(oldPswd)){
            showErrorMessage(R.string.same_password_error_msg);
            return false;
        } else {
            return true;
        }
    }

    private void showErrorMessage(int msg) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both feature licences must be available for the handover entry to be kept.
     */
    private boolean isHandoverFeatureAvailable() {
        return applicationContext.isFeatureLicenseAvailable(107) &&
                applicationContext.isFeatureLicenseAvailable(106);
    }

    /**
     * Rebuilds the screen from R.xml.settings and reapplies visibility. Before the app is ready
     * several entries are removed; once ready, the progress dialog may be dismissed and in-call
     * locking applied. The alternate mode also removes the contacts and cellular data entries and
     * swaps the server settings summary.
     */
    protected void reloadPreferenceView()       {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.removeAll();
        }
        setPreferencesFromResource(R.xml.settings, null);
        PreferenceScreen updatedPreferenceScreen = getPreferenceScreen();
        // Listeners are attached before any entry is removed, because initPreferences looks up
        // every key it wires.
        initPreferences();
        if (!ApplicationController.isAppReady) {
            Preference codecPreference = findPreference("codec_preference");
            Preference nativeContact = findPreference("display_native_contact");
            Preference pwdSettingPref = findPreference("user_password");
            Preference mobexRingtone = findPreference("mobex_ringtone");
            Preference handoverSettings = findPreference("handover_settings");
            Preference advSetPref = findPreference("advance_settings");
            updatedPreferenceScreen.removePreference(codecPreference);
            updatedPreferenceScreen.removePreference(nativeContact);
            updatedPreferenceScreen.removePreference(pwdSettingPref);
            updatedPreferenceScreen.removePreference(mobexRingtone);
            updatedPreferenceScreen.removePreference(handoverSettings);
            updatedPreferenceScreen.removePreference(advSetPref);
            // In the alternate mode, call settings are removed as well while the app is not ready.
            if (applicationContext.isLanvilioModeEnabled()) {
                Preference callSettingPref = findPreference("call_settings");
                updatedPreferenceScreen.removePreference(callSettingPref);
            }
        }
        else {
            // The progress dialog stays open only while a non-GET password change request is
            // pending; with no request (id -1), a GET, or another non-GET feature, it is
            // dismissed. Example: right after the password dialog queues its request, a reload
            // keeps the dialog up.
            if (commonActivityMethodInstance.progressDialog != null) {
                if ((applicationContext.getHttpReqId() != -1) && (!applicationContext.isGetReq())) {
                    if (AppConstants.FEATURE_USER_PASSWORD != applicationContext.getHttpReqId()) {
                        commonActivityMethodInstance.dismissProgressDialog();
                    }
                }
                else {
                    commonActivityMethodInstance.dismissProgressDialog();
                }
            }
            updatePreferences();
        }

        // Contacts may already have been removed above, so the null checks skip entries that are
        // gone.
        if (applicationContext.isLanvilioModeEnabled()) {
            Preference nativeContact = findPreference("display_native_contact");
            Preference cellularDataUsage = findPreference("use_cellular_data");
            Preference serverSettings = findPreference("server_settings");
            if (serverSettings != null) {
                serverSettings.setSummary(R.string.summary_server_settings_lanvilio);
            }
            if (nativeContact != null) {
                updatedPreferenceScreen.removePreference(nativeContact);
            }
            if (cellularDataUsage != null) {
                updatedPreferenceScreen.removePreference(cellularDataUsage);
            }
        }
        // Runs last; when the ringtone entry was removed because the app is not ready, nothing is
        // written.
        updateRingtonePreference();
    }

    /**
     * Only the ringtone picker result is handled; a null Intent leaves the stored ringtone
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstants.REQUEST_CODE_FOR_RINGTONE_PICKER) {
            if (data != null) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // The picker returns a null URI for silent, stored as an empty string.
                setUpdatedRingtone(uri != null ? uri.toString() : "");
            }
        }
    }

}
