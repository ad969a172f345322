/*
 * Edits the server connection settings on copies: each row is bound to a temp_* preference key,
 * and the live keys are written only when OK is pressed with valid, changed input.
 * onCreatePreferences snapshots the live values into the PRE_* fields and seeds the temp rows from
 * them. In Lanvilio mode it also removes the external address, external port and location rows.
 * While editing, onPreferenceChange vetoes bad ports and addresses, and onSharedPreferenceChanged
 * refreshes row summaries and reloads the ports when the HTTPS box flips. onClick compares the
 * temp keys with the snapshot, saves whatever changed, raises SERVER_SETTINGS_CHANGED_EVENT with
 * RESULT_OK, and finishes the host activity.
 */
package com.fenrivel.varta.adr.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.Utils;

import java.util.Objects;

/**
 * Acts as three listeners: store writes refresh summaries, per-row change requests veto bad input,
 * and clicks handle the OK and Cancel buttons of the layout.
 */
public class ServerSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener, View.OnClickListener {

    /**
     * The application-wide store from ApplicationController, so the temp keys live beside the live
     * keys and outlast this screen.
     */
    SharedPreferences sharedPreferences;
    /**
     * Replaced with a fresh editor on each save in onClick.
     */
    SharedPreferences.Editor editor;
    ApplicationController applicationContext;
    /**
     * Keys of the edited copies. Rows are found by these keys, so the framework persists user
     * input here and not over live keys such as internal_server_address.
     */
    final String TEMP_INT_SERVER_ADDR = "temp_internal_server_addr";
    final String TEMP_EXT_SERVER_ADDR = "temp_external_server_addr";
    final String TEMP_INT_SERVER_PORT = "temp_internal_server_port";
    final String TEMP_EXT_SERVER_PORT = "temp_external_server_port";
    final String TEMP_USER_LOCATION = "temp_user_location";
    /**
     * This row only gets the device_uuid value as its summary and is never saved on OK.
     */
    final String TEMP_DEVICE_ID = "temp_device_id";
    final String TEMP_SECURE_CONNECTION_FLAG = "temp_https_secure_flag";
    /**
     * Snapshot of the live values at creation, compared against the temp keys on OK. The PRE_EXT_*
     * fields are set only outside Lanvilio mode and are read only in that branch.
     */
    private String PRE_INT_SERVER_ADDR;
    private String PRE_EXT_SERVER_ADDR;
    private String PRE_INT_SERVER_PORT;
    private String PRE_EXT_SERVER_PORT;
    private String PRE_USER_LOCATION;
    /**
     * Kept so updatePortValues can rewrite the port text when the HTTPS box is toggled.
     */
    private EditTextPreference externalServerPort;
    private EditTextPreference internalServerPort;
    private CheckBoxPreference httpsSecureFlag;
    /**
     * Boxed so onClick can compare it with the new flag through equals.
     */
    private Boolean PRE_IS_SECURE_ENABLED;
    private String debugTag = ServerSettingsFragment.class.getSimpleName();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Log.d(debugTag, "Server Settings view. -> onCreate() method.");
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.server_settings, null);
        // The cast requires the app's Application object to be an ApplicationController.
        applicationContext = (ApplicationController) requireActivity().getApplicationContext();
        if (getResources().getBoolean(R.bool.isMobile)) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        requireContext().setTheme(R.style.ServerSettingsPreferenceFragmentTheme);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        sharedPreferences = ApplicationController.sharedPreference;
        // Registered before the rows are seeded, so the setText and setChecked writes below also
        // reach onSharedPreferenceChanged. This registration is undone in onDestroy.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Looked up in both modes, because onPreferenceChange reads its state when validating
        // ports and onClick uses it to pick the port key to save.
        httpsSecureFlag = (CheckBoxPreference) findPreference(TEMP_SECURE_CONNECTION_FLAG);

        // Both branches snapshot the live values and seed the temp rows from them. Only this
        // branch retitles the internal rows and drops the external and location rows.
        if (applicationContext.isLanvilioModeEnabled()) {
            PRE_INT_SERVER_ADDR = sharedPreferences.getString("internal_server_address", "");
            PRE_INT_SERVER_PORT = Utils.getInternalServerPort();
            PRE_USER_LOCATION = applicationContext.getUserLocation();
            PRE_IS_SECURE_ENABLED = sharedPreferences.getBoolean("https_secure_flag", false);

            EditTextPreference internalServerAddr = Objects.requireNonNull(findPreference(TEMP_INT_SERVER_ADDR));
            internalServerAddr.setTitle(R.string.enter_server_addr);
            internalServerAddr.setDialogTitle(R.string.enter_server_addr);
            // setText persists the snapshot into the temp key, so pressing OK with no edits finds
            // every temp value equal to its PRE_* value and saves nothing.
            internalServerAddr.setText(PRE_INT_SERVER_ADDR);

            internalServerPort = Objects.requireNonNull((EditTextPreference) findPreference(TEMP_INT_SERVER_PORT));
            internalServerPort.setTitle(R.string.server_port);
            internalServerPort.setDialogTitle(R.string.server_port);
            internalServerPort.setText(PRE_INT_SERVER_PORT);

            // External server and location settings are not used in Lanvilio mode
            Preference externalServerAddr = findPreference(TEMP_EXT_SERVER_ADDR);
            Preference externalServerPort = findPreference(TEMP_EXT_SERVER_PORT);
            Preference userLocation = findPreference(TEMP_USER_LOCATION);

            // Removed rows must not be looked up later. setSummaries and updatePortValues touch
            // them only outside Lanvilio mode, and externalServerPort stays null here.
            preferenceScreen.removePreference(Objects.requireNonNull(externalServerAddr));
            preferenceScreen.removePreference(Objects.requireNonNull(externalServerPort));
            preferenceScreen.removePreference(Objects.requireNonNull(userLocation));
            // Only this mode puts a change listener on the address row, which lets
            // onPreferenceChange reject an empty address as soon as it is entered.
            Objects.requireNonNull((Preference) findPreference(TEMP_INT_SERVER_ADDR)).setOnPreferenceChangeListener(this);
            Objects.requireNonNull((Preference) findPreference(TEMP_INT_SERVER_PORT)).setOnPreferenceChangeListener(this);
            // setChecked writes temp_https_secure_flag. Any change notification that results runs
            // updatePortValues, which replaces the port just seeded with the saved port for that
            // scheme.
            httpsSecureFlag.setChecked(PRE_IS_SECURE_ENABLED);
        } else {
            PRE_INT_SERVER_ADDR = sharedPreferences.getString("internal_server_address", "");
            PRE_EXT_SERVER_ADDR = sharedPreferences.getString("external_server_address", "");
            PRE_INT_SERVER_PORT = Utils.getInternalServerPort();
            PRE_EXT_SERVER_PORT = Utils.getExternalServerPort();
            PRE_USER_LOCATION = applicationContext.getUserLocation();
            PRE_IS_SECURE_ENABLED = sharedPreferences.getBoolean("https_secure_flag", false);

            // Unlike Lanvilio mode, the address rows get no change listener here, so empty
            // addresses are caught only by validateSettings on OK.
            Objects.requireNonNull((EditTextPreference) findPreference(TEMP_INT_SERVER_ADDR)).setText(PRE_INT_SERVER_ADDR);
            Objects.requireNonNull((EditTextPreference) findPreference(TEMP_EXT_SERVER_ADDR)).setText(PRE_EXT_SERVER_ADDR);
            internalServerPort = Objects.requireNonNull((EditTextPreference) findPreference(TEMP_INT_SERVER_PORT));
            internalServerPort.setText(PRE_INT_SERVER_PORT);
            externalServerPort = Objects.requireNonNull((EditTextPreference) findPreference(TEMP_EXT_SERVER_PORT));
            externalServerPort.setText(PRE_EXT_SERVER_PORT);
            Objects.requireNonNull((Preference) findPreference(TEMP_INT_SERVER_PORT)).setOnPreferenceChangeListener(this);
            Objects.requireNonNull((Preference) findPreference(TEMP_EXT_SERVER_PORT)).setOnPreferenceChangeListener(this);
            // setSummaries later shows the entry label that matches this value.
            Objects.requireNonNull((ListPreference) findPreference(TEMP_USER_LOCATION)).setValue(PRE_USER_LOCATION);
            httpsSecureFlag.setChecked(PRE_IS_SECURE_ENABLED);
        }

        // Final pass so every remaining row shows its current value or placeholder text.
        setSummaries();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The buttons are wired only when the root view has this id. With another layout, OK and
        // Cancel would have no listener.
        if (view.getId() == R.id.server_settings_preference_linear) {
            AppCompatButton okBtn = view.findViewById(R.id.okbutton);
            AppCompatButton cancelBtn = view.findViewById(R.id.cancelbutton);
            okBtn.setOnClickListener(this);
            cancelBtn.setOnClickListener(this);
        }
    }

    public void onDestroy() {
        // Pairs with the registration in onCreatePreferences, so later writes to the shared store
        // no longer call into this fragment.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Summaries are refreshed only for keys whose rows exist in the current mode. In either mode,
     * a change of the HTTPS box reloads the port fields.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (applicationContext.isLanvilioModeEnabled()) {
            if (key.equals(TEMP_INT_SERVER_ADDR) || key.equals(TEMP_INT_SERVER_PORT)) {
                setSummaries();
            }
        }else {
            if (key.equals(TEMP_INT_SERVER_ADDR) || key.equals(TEMP_EXT_SERVER_ADDR) || key.equals(TEMP_INT_SERVER_PORT)
                    || key.equals(TEMP_EXT_SERVER_PORT) || key.equals(TEMP_USER_LOCATION)) {
                setSummaries();
            }
        }
        if(key.equals(TEMP_SECURE_CONNECTION_FLAG)){
            boolean isChecked = sharedPreferences.getBoolean(key, false);
            // updatePortValues writes the temp port keys, which re-enters this method for those
            // keys and refreshes the port summaries.
            updatePortValues(isChecked);
        }
    }

    /**
     * Returning false rejects the edit, so the temp key keeps its old value. Returning true lets
     * the framework persist the new value. Port checks depend on the current HTTPS box through
     * Utils.isValidPort. Example in Lanvilio mode: an empty port shows need_server_port and
     * returns false before isValidPort is ever called.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String preferenceKey = preference.getKey();
        // The cast holds because this listener is attached only to EditTextPreference rows, whose
        // new values are strings.
        String value = (String) newValue;
        if (applicationContext.isLanvilioModeEnabled()){
            if (preferenceKey.equals(TEMP_INT_SERVER_PORT)){
                if (TextUtils.isEmpty(value)){
                    showErrorMessage(R.string.need_server_port);
                    return false;
                }
                else
                {
                    if (!Utils.isValidPort(value, httpsSecureFlag.isChecked())) {
                        showErrorMessage(R.string.incorrect_server_port);
                        return false;
                    }
                    else {
                        return true;
                    }
                }
            } else if (preferenceKey.equals(TEMP_INT_SERVER_ADDR)) {
                // Lanvilio mode has a single address, so an empty one is rejected at entry. Outside
                // Lanvilio mode, addresses are not checked here.
                if (TextUtils.isEmpty(value)){
                    showErrorMessage(R.string.invalid_server_addr);
                    return false;
                }
            }
        }else {
            // Here isValidPort decides alone. Emptiness only picks which toast is shown for an
            // invalid value.
            if (preferenceKey.equals(TEMP_INT_SERVER_PORT) || preferenceKey.equals(TEMP_EXT_SERVER_PORT)) {
                boolean isValid = Utils.isValidPort(value, httpsSecureFlag.isChecked());
                if (!isValid) {
                    if (TextUtils.isEmpty(value)) {
                        showErrorMessage(R.string.need_server_port);
                    } else {
                        showErrorMessage(R.string.incorrect_server_port);
                    }
                    return false;
                }
            }
        }
        // Other keys, and a non-empty address in Lanvilio mode, reach this point and are accepted.
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.okbutton: {
                // On failure, validateSettings has already shown its alert, so nothing is saved
                // and the screen stays open.
                boolean isSettingsValid = validateSettings();
                if (applicationContext.isLanvilioModeEnabled()){
                    if (isSettingsValid){
                        boolean isSettingsChanged = false;
                        String INT_SERVER_ADDR = sharedPreferences.getString(TEMP_INT_SERVER_ADDR, "");
                        String INT_SERVER_PORT = sharedPreferences.getString(TEMP_INT_SERVER_PORT, Utils.getDefaultServerPort());
                        boolean IS_SECURE_ENABLED = sharedPreferences.getBoolean(TEMP_SECURE_CONNECTION_FLAG, false);
                        // Change detection covers the address, the port and the HTTPS flag.
                        // Example: PRE port "8080" with temp port "8443" counts as a change and
                        // triggers a save.
                        if (!PRE_INT_SERVER_ADDR.equals(INT_SERVER_ADDR) ||
                                !PRE_INT_SERVER_PORT.equals(INT_SERVER_PORT) ||
                                !PRE_IS_SECURE_ENABLED.equals(IS_SECURE_ENABLED)){
                            isSettingsChanged = true;
                        }

                        if (isSettingsChanged){
                            editor = sharedPreferences.edit();
                            // The address is trimmed before it is stored in the live key.
                            editor.putString("internal_server_address", sharedPreferences.getString(TEMP_INT_SERVER_ADDR, "").trim());
                            // The port is saved under the secure or the plain key depending on the
                            // box, so each scheme keeps its own saved port, which updatePortValues
                            // restores on toggle.
                            if (httpsSecureFlag.isChecked()){
                                editor.putString("internal_secure_server_port", sharedPreferences.getString(TEMP_INT_SERVER_PORT, Utils.getDefaultServerPort()));
                            }else{
                                editor.putString("internal_server_port", sharedPreferences.getString(TEMP_INT_SERVER_PORT, Utils.getDefaultServerPort()));
                            }
                            editor.putBoolean("https_secure_flag", sharedPreferences.getBoolean(TEMP_SECURE_CONNECTION_FLAG, false));
                            editor.apply();
                        }

                        if (isSettingsChanged){
                            Log.d(debugTag, "Settings saved");
                            // No EventData is attached in Lanvilio mode.
                            Event serverAddressChangedEvent = new Event(Event.EventType.SERVER_SETTINGS_CHANGED_EVENT );
                            applicationContext.processEvent(serverAddressChangedEvent);

                            // set the activity result to OK
                            requireActivity().setResult(Activity.RESULT_OK);
                        }
                        // Finishes whether or not anything changed. When nothing was saved, no
                        // result is set, so SettingsActivity does not close itself in response.
                        requireActivity().finish();
                    }
                }else {
                    if (isSettingsValid){
                        boolean isSettingsChanged = false;
                        boolean isLocationChanged = false;
                        String INT_SERVER_ADDR = sharedPreferences.getString(TEMP_INT_SERVER_ADDR, "");
                        String EXT_SERVER_ADDR = sharedPreferences.getString(TEMP_EXT_SERVER_ADDR, "");
                        String INT_SERVER_PORT = sharedPreferences.getString(TEMP_INT_SERVER_PORT, Utils.getDefaultServerPort());
                        String EXT_SERVER_PORT = sharedPreferences.getString(TEMP_EXT_SERVER_PORT, Utils.getDefaultServerPort());
                        boolean IS_SECURE_ENABLED = sharedPreferences.getBoolean(TEMP_SECURE_CONNECTION_FLAG, false);
                        // A missing location defaults to "0", the same default that
                        // validateSettings parses.
                        String USER_LOCATION = sharedPreferences.getString(TEMP_USER_LOCATION, "0");
                        // Location is tested only when no server field changed. Example: only
                        // location "1"→"2" sets isLocationChanged and writes just user_location.
                        // If the address and location both change, isSettingsChanged wins and the
                        // full save below stores the location too.
                        if (!PRE_INT_SERVER_ADDR.equals(INT_SERVER_ADDR) ||
                                !PRE_EXT_SERVER_ADDR.equals(EXT_SERVER_ADDR) ||
                                !PRE_INT_SERVER_PORT.equals(INT_SERVER_PORT) ||
                                !PRE_EXT_SERVER_PORT.equals(EXT_SERVER_PORT) ||
                                !PRE_IS_SECURE_ENABLED.equals(IS_SECURE_ENABLED)){
                            isSettingsChanged = true;
                        }
                        else if(!PRE_USER_LOCATION.equals(USER_LOCATION)){
                            isLocationChanged = true;
                        }
                        if (isSettingsChanged){
                            editor = sharedPreferences.edit();
                            editor.putString("internal_server_address", sharedPreferences.getString(TEMP_INT_SERVER_ADDR, "").trim());
                            editor.putString("external_server_address", sharedPreferences.getString(TEMP_EXT_SERVER_ADDR, "").trim());
                            if (httpsSecureFlag.isChecked()){
                                editor.putString("internal_secure_server_port", sharedPreferences.getString(TEMP_INT_SERVER_PORT, Utils.getDefaultServerPort()));
                                editor.putString("external_secure_server_port", sharedPreferences.getString(TEMP_EXT_SERVER_PORT, Utils.getDefaultServerPort()));
                            }else {
                                editor.putString("internal_server_port", sharedPreferences.getString(TEMP_INT_SERVER_PORT, Utils.getDefaultServerPort()));
                                editor.putString("external_server_port", sharedPreferences.getString(TEMP_EXT_SERVER_PORT, Utils.getDefaultServerPort()));
                            }
                            // Location is saved with the server fields even when it did not
                            // change, because it is copied from its temp key.
                            editor.putString("user_location", sharedPreferences.getString(TEMP_USER_LOCATION, "0"));
                            editor.putBoolean("https_secure_flag", sharedPreferences.getBoolean(TEMP_SECURE_CONNECTION_FLAG, false));
                            editor.apply();
                        }else if (isLocationChanged){
                            editor = sharedPreferences.edit();
                            editor.putString("user_location", sharedPreferences.getString(TEMP_USER_LOCATION, "0"));
                            editor.apply();
                        }

                        if (isSettingsChanged || isLocationChanged){
                            Log.d(debugTag, "Settings saved");
                            Event serverAddressChangedEvent = new Event(Event.EventType.SERVER_SETTINGS_CHANGED_EVENT );
                            // Because of the else-if above, isOnlyLocationChanged is true only
                            // when no server field changed.
                            EventData eventData = new EventData();
                            eventData.isOnlyLocationChanged = isLocationChanged;
                            serverAddressChangedEvent.setEventData(eventData);
                            applicationContext.processEvent(serverAddressChangedEvent);

                            // set the activity result to OK
                            requireActivity().setResult(Activity.RESULT_OK);
                        }
                        requireActivity().finish();
                    }
                }
                break ;
            }

            case R.id.cancelbutton: {
                // Cancel leaves the live keys untouched. The temp keys keep the abandoned edits
                // until the next onCreatePreferences reseeds them from the live values.
                requireActivity().finish();
                break ;
            }
        }
    }

    /**
     * Lanvilio mode needs its single address. Otherwise the required address follows the location
     * value: 0 needs at least one of the two, 1 needs the internal one, 2 the external one, and
     * any other value passes. Integer.parseInt throws if the stored location is not a decimal
     * integer.
     */
    private boolean validateSettings() {
        if (applicationContext.isLanvilioModeEnabled()){
            String INT_SERVER_ADDR = sharedPreferences.getString(TEMP_INT_SERVER_ADDR, "");
            if (TextUtils.isEmpty(INT_SERVER_ADDR)){
                showErrorMessage(R.string.invalid_server_addr);
                return false;
            }
        }else {
            int userLocation = Integer.parseInt(sharedPreferences.getString(TEMP_USER_LOCATION, "0"));
            String INT_SERVER_ADDR = sharedPreferences.getString(TEMP_INT_SERVER_ADDR, "");
            String EXT_SERVER_ADDR = sharedPreferences.getString(TEMP_EXT_SERVER_ADDR, "");
            // Example: location 2 with an empty external address shows alert_prog_ex_server_addr
            // and returns false, even if the internal address is set.
            switch (userLocation) {
                case 0:
                    if (TextUtils.isEmpty(INT_SERVER_ADDR) && TextUtils.isEmpty(EXT_SERVER_ADDR)){
                        showAlertDialog(R.string.alert_prog_server_addr);
                        return false;
                    }
                    break;
                case 1:
                    if (TextUtils.isEmpty(INT_SERVER_ADDR)){
                        showAlertDialog(R.string.alert_prog_in_server_addr);
                        return false;
                    }
                    break;
                case 2:
                    if (TextUtils.isEmpty(EXT_SERVER_ADDR)){
                        showAlertDialog(R.string.alert_prog_ex_server_addr);
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Function to display the Alert Dialog.
     *
     * @param message string resource id of the message.
     */
    private void showAlertDialog( int message) {
        MaterialAlertDialogBuilder messageDialog = new MaterialAlertDialogBuilder(requireActivity(),R.style.MaterialAlertDialogStyle);
        // The dialog cannot be cancelled, so only its OK button closes it. Closing it leaves the
        // settings screen open for correction.
        messageDialog.setCancelable(false);
        messageDialog.setTitle(R.string.alert_dialog_title);
        messageDialog.setIcon(R.drawable.ic_aleart);
        messageDialog.setMessage(message);
        messageDialog.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        messageDialog.create().show();
    }

    /**
     * Method to set Summaries
     **/
    private void setSummaries() {
        // The Lanvilio branch touches only rows that onCreatePreferences kept in that mode.
        if (applicationContext.isLanvilioModeEnabled()){
            String INT_SERVER_ADDR = sharedPreferences.getString(TEMP_INT_SERVER_ADDR, "");
            if (TextUtils.isEmpty(INT_SERVER_ADDR)) {
                Objects.requireNonNull((Preference) findPreference(TEMP_INT_SERVER_ADDR)).setSummary(
                        (R.string.server_addr_summary));
            } else {
                Objects.requireNonNull((Preference) findPreference(TEMP_INT_SERVER_ADDR)).setSummary
                        (INT_SERVER_ADDR);
            }
            Objects.requireNonNull((Preference) findPreference(TEMP_INT_SERVER_PORT)).setSummary
                    (sharedPreferences.getString(TEMP_INT_SERVER_PORT,
                            Utils.getDefaultServerPort()));
            // Shows the live device_uuid key, not a temp key. An empty string is shown when it is
            // missing.
            Objects.requireNonNull((Preference) findPreference(TEMP_DEVICE_ID)).setSummary
                    (sharedPreferences.getString("device_uuid", ""));
        }else {
            String INT_SERVER_ADDR = sharedPreferences.getString(TEMP_INT_SERVER_ADDR, "");
            String EXT_SERVER_ADDR = sharedPreferences.getString(TEMP_EXT_SERVER_ADDR, "");
            if (TextUtils.isEmpty(INT_SERVER_ADDR)) {
                Objects.requireNonNull((Preference) findPreference(TEMP_INT_SERVER_ADDR)).setSummary
                        (R.string.internal_server_addr_summary);
            } else {
                Objects.requireNonNull((Preference) findPreference(TEMP_INT_SERVER_ADDR)).setSummary
                        (INT_SERVER_ADDR);
            }
            Objects.requireNonNull((Preference) findPreference(TEMP_INT_SERVER_PORT)).setSummary
                    (sharedPreferences.getString(TEMP_INT_SERVER_PORT,
                            Utils.getDefaultServerPort()));
            Objects.requireNonNull((Preference) findPreference(TEMP_EXT_SERVER_PORT)).setSummary
                    (sharedPreferences.getString(TEMP_EXT_SERVER_PORT,
                            Utils.getDefaultServerPort()));
            if (TextUtils.isEmpty(EXT_SERVER_ADDR)) {
                Objects.requireNonNull((Preference) findPreference(TEMP_EXT_SERVER_ADDR)).setSummary
                        (R.string.external_server_addr_summary);
            } else {
                Objects.requireNonNull((Preference) findPreference(TEMP_EXT_SERVER_ADDR)).setSummary
                        (EXT_SERVER_ADDR);
            }
            // The summary shows the label of the selected entry, not the stored raw value.
            ListPreference mUserLocation = (ListPreference) findPreference(TEMP_USER_LOCATION);
            Objects.requireNonNull((Preference) findPreference(TEMP_USER_LOCATION)).setSummary
                    (Objects.requireNonNull(mUserLocation).getEntry());
            Objects.requireNonNull((Preference) findPreference(TEMP_DEVICE_ID)).setSummary
                    (sharedPreferences.getString("device_uuid", ""));
        }

    }

    /**
     * function to display given message to user
     *
     * @param msg string resource id of the message.
     */
    private void showErrorMessage(int msg) {
        // The toast is built on the application context rather than on the fragment's context.
        Toast.makeText(applicationContext, msg,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the port fields with the saved port for the chosen scheme, defaulting to "443" for
     * secure and "80" for plain when none has been saved. setText writes the temp key directly
     * without going through onPreferenceChange. The external field is skipped in Lanvilio mode,
     * where it is null.
     */
    private void updatePortValues(Boolean isChecked){
        if (isChecked){
            internalServerPort.setText(sharedPreferences.getString("internal_secure_server_port", AppConstants.DEFAULT_HTTPS_SERVER_PORT));
            if (!applicationContext.isLanvilioModeEnabled()){
                externalServerPort.setText(sharedPreferences.getString("external_secure_server_port", AppConstants.DEFAULT_HTTPS_SERVER_PORT));
            }
        }else {
            internalServerPort.setText(sharedPreferences.getString("internal_server_port", AppConstants.DEFAULT_HTTP_SERVER_PORT));
            if (!applicationContext.isLanvilioModeEnabled()){
                externalServerPort.setText(sharedPreferences.getString("external_server_port", AppConstants.DEFAULT_HTTP_SERVER_PORT));
            }
        }
    }
}
