package com.fenrivel.varta.adr.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.HttpEvent;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

/**
 * Helpers shared by several screens: input rules, the progress dialog, contact part queries,
 * licence and directory checks, and the requests that menu features send.
 */
public class CommonActivityMethods {
    private static final String TAG = CommonActivityMethods.class.getSimpleName();
    /** Numbers are matched on their last digits, so national and international forms agree. */
    private static final int TRUNCATED_NUMBER_LENGTH = 10;
    private static CommonActivityMethods sharedInstance;

    private final ApplicationController applicationContext;
    /** The visible progress dialog, or null. */
    public ProgressDialog progressDialog;

    private CommonActivityMethods(ApplicationController applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized CommonActivityMethods getSharedInstance(ApplicationController applicationContext) {
        if (sharedInstance == null || sharedInstance.applicationContext != applicationContext) {
            sharedInstance = new CommonActivityMethods(applicationContext);
        }
        return sharedInstance;
    }

    /**
     * The digits of a number, without +, spaces or separators, cut to the last ten. Null gives "".
     */
    public static String getTruncatedNumber(String number) {
        if (number == null) {
            return "";
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        if (digits.length() > TRUNCATED_NUMBER_LENGTH) {
            return digits.substring(digits.length() - TRUNCATED_NUMBER_LENGTH);
        }
        return digits.toString();
    }

    /**
     * Station numbers, access codes and passwords: digits, * and #.
     */
    public static boolean validateInput(String input) {
        return input != null && input.matches("[0-9*#]+");
    }

    /**
     * A contact name goes into the XML of a request that is sent as ISO-8859-1, so it may hold no
     * XML markup characters, no control characters and nothing outside ISO-8859-1.
     */
    public static boolean validateName(String name) {
        if (name == null) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c > 0xFF || Character.isISOControl(c) || c == '<' || c == '>' || c == '&') {
                return false;
            }
        }
        return true;
    }

    public static boolean validateOnlyNumbers(String input) {
        return input != null && input.matches("[0-9]+");
    }

    /**
     * The configuration file of an auto sign-in: a content or file URI handed to the app. Other
     * data (tel:, sms:) and a missing intent give null.
     */
    public Uri getAutoSignInUri(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return null;
        }
        Uri data = intent.getData();
        String scheme = data.getScheme();
        if (AppConstants.SCHEME_TYPE_CONTENT.equals(scheme) || AppConstants.SCHEME_TYPE_FILE.equals(scheme)) {
            return data;
        }
        return null;
    }

    public AlertDialog showConfigParaReadErrorDialog(Activity activity, String message) {
        return showMessageDialog(activity, message);
    }

    /**
     * Tells the user that the auto sign-in file replaced the server parameters.
     */
    public AlertDialog showOverrideServerParaDialog(Activity activity, String message) {
        return showMessageDialog(activity, message);
    }

    private AlertDialog showMessageDialog(Activity activity, String message) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, R.style.MaterialAlertDialogStyle);
        builder.setTitle(R.string.alert_dialog_title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok_btn_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * A conference number has only digits: one, or up to two on the server types that allow two
     * digit conference numbers.
     */
    public boolean isValidConferenceNumber(String number) {
        return validateOnlyNumbers(number) && number.length() <= getMaxConferenceNumberLength();
    }

    /**
     * 2 on the server types that allow two digit conference numbers (5, 6, 7, 8, 9 and 11), else 1.
     */
    public int getMaxConferenceNumberLength() {
        int maxLength;
        switch (ApplicationController.sharedPreference.getInt(AppConstants.SERVER_TYPE, AppConstants.DEFAULT_SERVER_TYPE_ET_ME)) {
            case AppConstants.SERVER_ETERNITY_LE:
            case AppConstants.SERVER_ETERNITY_GENX:
            case AppConstants.SERVER_ETERNITY_LENX:
            case AppConstants.SERVER_ETERNITY_MENX:
            case AppConstants.SERVER_SARVAM_UCE:
            case AppConstants.SERVER_ETERNITY_PENX:
                maxLength = 2;
                break;
            default:
                maxLength = 1;
                break;
        }
        return maxLength;
    }

    /**
     * Asks the PBX to open the COSEC door, when the class of service allows it. False when the
     * request is not sent.
     */
    public boolean sendCosecDoorFeatureRequest() {
        if (!ApplicationController.sharedPreference.getBoolean(AppConstants.STATUS_COSEC_DOOR_COS, false)) {
            Toast.makeText(applicationContext, R.string.cosec_door_not_allowed, Toast.LENGTH_SHORT).show();
            return false;
        }
        String data = "<COSEC_DOOR><STATUS>" + AppConstants.SET_FEATURE + "</STATUS></COSEC_DOOR>";
        return applicationContext.processHttpRequest(new HttpEvent(AppConstants.FEATURE_COSEC_DOOR, "", data, false));
    }

    public void showProgressDialog(Activity activity, String message) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // The activity that showed it is gone, and its window with it.
                Log.e(TAG, "dismissProgressDialog: " + e.getMessage());
            }
            progressDialog = null;
        }
    }

    /**
     * Contact parts for the all-contacts list, as the text that goes between the quotes of
     * "part in ('...')": extensions (4), the global directory parts visible now, and phone
     * contacts (5) when they are shown.
     */
    public String getPartQueryForAllContacts(boolean nativeEnabled) {
        ArrayList<String> parts = new ArrayList<>();
        parts.add(String.valueOf(AppConstants.PART_STATION));
        addGlobalDirParts(parts);
        if (nativeEnabled) {
            parts.add(String.valueOf(AppConstants.PART_NATIVE));
        }
        return TextUtils.join("','", parts);
    }

    public String getPartQueryForGlobalDirContact() {
        ArrayList<String> parts = new ArrayList<>();
        addGlobalDirParts(parts);
        return TextUtils.join("','", parts);
    }

    private void addGlobalDirParts(ArrayList<String> parts) {
        if (ApplicationController.sharedPreference.getBoolean(AppConstants.STATUS_GLOBAL_DIR_PART_1, false)) {
            parts.add(String.valueOf(AppConstants.PART_1));
        }
        if (ApplicationController.sharedPreference.getBoolean(AppConstants.STATUS_GLOBAL_DIR_PART_2, false)) {
            parts.add(String.valueOf(AppConstants.PART_2));
        }
        if (ApplicationController.sharedPreference.getBoolean(AppConstants.STATUS_GLOBAL_DIR_PART_3, false)) {
            parts.add(String.valueOf(AppConstants.PART_3));
        }
    }

    /**
     * Adding to and editing the global directory needs the global directory access licence and
     * the class of service's global directory status in the current time zone.
     */
    public boolean isGlobalDirectoryContactsAccessAllowed() {
        return applicationContext.isFeatureLicenseAvailable(AppConstants.FEATURE_GLOBAL_DIRECTORY_ACCCESS)
                && ApplicationController.sharedPreference.getBoolean(AppConstants.STATUS_GLOBAL_DIRECTORY, false);
    }

    /**
     * Whether a menu feature has its own licence id, and that licence is granted: BLF keys need the
     * soft keys licence (128), conference dial-in the multiparty conference licence (124). Other
     * features have no licence id of their own.
     */
    public boolean isLicenseIdAssignedForFeature(int featureId) {
        switch (featureId) {
            case AppConstants.FEATURE_BLF_KEYS:
                return applicationContext.isFeatureLicenseAvailable(AppConstants.FEATURE_SOFT_KEYS);
            case AppConstants.FEATURE_DIAL_IN_CONFERENCE:
                return applicationContext.isFeatureLicenseAvailable(AppConstants.FEATURE_MULTIPARTY_AUDIO_CONFERENCE);
            default:
                return false;
        }
    }

    /**
     * A call feature (join conference 23, paging 34) is dialled as a call carrying its feature
     * data; when the engine does not place it at once, the outgoing-call screen is shown.
     */
    public void processEventOfCallFeature(EventData eventData) {
        Event event = new Event(Event.EventType.MAKE_CALL);
        event.setEventData(eventData);
        if (!applicationContext.sendSipEvent(event, true)) {
            applicationContext.displayScreenForOGCall(eventData);
        }
    }
}
