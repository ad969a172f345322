/*
 * Static helpers used by the screens and the controller. Most of them read
 * ApplicationController.sharedPreference, so that static preference object must be set before any
 * of them is called: call-forward and DND status, the reported time zone, the server ports for the
 * stored HTTP or HTTPS choice, and the version texts of the compatibility messages. The rest turn
 * codes into display text or icons, check user input, show a settings dialog for a refused
 * permission, and extract a zip file into a folder.
 */
package com.fenrivel.varta.adr.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.datawrapper.BLFData;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helpers shared by the screens and the controller.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    private Utils() {
    }

    /**
     * Shows why a permission is needed, with a button that opens the app's system settings page.
     * Returns the shown dialog, or null when there is no activity to show it on.
     */
    public static AlertDialog askCustomPermissionDialog(final Activity activity, String message) {
        // Returns null here, with nothing shown, when there is no live activity to attach the
        // dialog to, so callers must check the result for null.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, R.style.MaterialAlertDialogStyle);
        builder.setTitle(R.string.alert_dialog_title);
        builder.setMessage(message);
        // Not cancelable: back and touches outside do nothing, so only the two buttons close it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The "package" URI built from this app's package name makes the settings screen
                // open on this app's own details page.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static boolean deleteFile(String path) {
        // File.delete returns false both when the file is missing and when it cannot be removed;
        // callers cannot tell these apart.
        return new File(path).delete();
    }

    /**
     * Label of a trunk BLF key that has no stored trunk name: the trunk identifier built from the
     * port type, port and channel, as the BLF screen builds it.
     */
    public static String getBLFTrunkDisplayName(BLFData blfData, ApplicationController applicationContext) {
        // Starts from the trunk name for the type, followed by the port text; both come from the
        // controller.
        String name = applicationContext.getTrunkNameFromType(blfData.trunkType)
                + applicationContext.getStringForPortNumber(blfData.trunkType, blfData.portNumber);
        // Channel 0 means the key has no channel, so the label ends at the port.
        if (blfData.channelNumber != 0) {
            // The "CH" prefix is used only for BRI and T1/E1 trunks on a non-UCE server. Any other
            // trunk with a channel, and every trunk on a UCE server, gets "CA". For example, a BRI
            // trunk on a non-UCE server with channel 3 ends in "CH" plus the channel text for 3.
            boolean isChannel = ApplicationController.getServerType() != AppConstants.SERVER_SARVAM_UCE
                    && (blfData.trunkType == AppConstants.TRUNK_BRI_PORT || blfData.trunkType == AppConstants.TRUNK_T1E1_PORT);
            name += (isChannel ? "CH" : "CA")
                    + applicationContext.getStringForChannelNumber(blfData.trunkType, blfData.channelNumber);
        }
        return name;
    }

    /**
     * BLF position of a DSS key. LanvilioManager gives each key the BLF position as its id; an id
     * counted from one (isOneBased) is moved down to the zero-based position.
     */
    public static int getBLFposition(int dssKeyId, boolean isOneBased) {
        // Example: key id 5 counted from one gives BLF position 4; the same id counted from zero
        // stays 5.
        return isOneBased ? dssKeyId - 1 : dssKeyId;
    }

    /**
     * Whether a call forward is set now: the unconditional one, or the scheduled or not-registered
     * one of the current time zone.
     */
    public static boolean getCallForwardFeatureStatus() {
        SharedPreferences preferences = ApplicationController.sharedPreference;
        // The unconditional forward and the always-on not-registered forward count whatever the
        // time zone, so either one ends the check here.
        if (preferences.getBoolean(AppConstants.STATUS_CALL_FWD, false)
                || preferences.getBoolean(AppConstants.STATUS_CALL_FWD_NOT_REG_ALWAYS, false)) {
            return true;
        }
        // The time zone picks which scheduled and not-registered pair is checked. The default
        // branch covers working hours and also any value that is not BH or NH.
        switch (getCurrentTimeZone()) {
            case AppConstants.TZ_TYPE_BH:
                return preferences.getBoolean(AppConstants.STATUS_CALL_FWD_SCH_BH, false)
                        || preferences.getBoolean(AppConstants.STATUS_CALL_FWD_NOT_REG_BH, false);
            case AppConstants.TZ_TYPE_NH:
                return preferences.getBoolean(AppConstants.STATUS_CALL_FWD_SCH_NH, false)
                        || preferences.getBoolean(AppConstants.STATUS_CALL_FWD_NOT_REG_NH, false);
            default:
                return preferences.getBoolean(AppConstants.STATUS_CALL_FWD_SCH_WH, false)
                        || preferences.getBoolean(AppConstants.STATUS_CALL_FWD_NOT_REG_WH, false);
        }
    }

    public static boolean isDndEnable() {
        // False when DND has never been stored.
        return ApplicationController.sharedPreference.getBoolean(AppConstants.STATUS_DND, false);
    }

    /**
     * Text shown for an incoming call of the given type (AppConstants TYPE_*).
     */
    public static int getCallTypeResourceId(int callType) {
        // Any type not listed, including a normal call, falls through to the plain incoming-call
        // text.
        switch (callType) {
            case AppConstants.TYPE_AUTO_CALL_BACK:
                return R.string.call_type_auto_call_back;
            case AppConstants.TYPE_AUTO_REDIAL:
                return R.string.call_type_auto_redial;
            case AppConstants.TYPE_RETURN_CALL:
                return R.string.call_type_return_call;
            case AppConstants.TYPE_BARGE_IN:
                return R.string.call_type_barge_in;
            case AppConstants.TYPE_CHAINED_CALL:
                return R.string.call_type_chained_call;
            case AppConstants.TYPE_INTERRUPT_REQUEST:
                return R.string.call_type_interrupt_request;
            case AppConstants.TYPE_VOICEMAIL:
                return R.string.call_type_voicemail;
            case AppConstants.TYPE_MESSAGE_WAIT:
                return R.string.call_type_message_wait;
            case AppConstants.TYPE_DOOR_PHONE:
                return R.string.call_type_door_phone;
            case AppConstants.TYPE_EMERGENCY_CONFERENCE:
                return R.string.call_type_emergency_conference;
            case AppConstants.TYPE_CELLULAR_TO_WIFI_HANDOVER:
                return R.string.call_type_cellular_to_wifi_handover;
            case AppConstants.TYPE_ONE_TOUCH_TRANSFER_CALL:
                return R.string.call_type_one_touch_transfer;
            case AppConstants.TYPE_REDUNDANCY_NOTIFICATION_CALL:
                return R.string.call_type_alarm_call;
            default:
                return R.string.incoming_call;
        }
    }

    private static String getAppVersion() {
        // Falls back to the APP_VERSION_FOR_BACKEND constant when no version name has been stored.
        return ApplicationController.sharedPreference.getString(AppConstants.APP_VERSION_NAME, AppConstants.APP_VERSION_FOR_BACKEND);
    }

    public static String getClientNotCompatibleMessage(ApplicationController applicationContext) {
        // The two placeholders are this app's version and the client version the server asked for;
        // the second is empty when the server has not sent one.
        return applicationContext.getString(R.string.msg_client_not_compatible, getAppVersion(),
                ApplicationController.sharedPreference.getString(AppConstants.COMPATIBLE_CLIENT_VER, ""));
    }

    /**
     * The UCE server is checked by its protocol version, the others by their server version; the
     * required version depends on the server family and on Lanvilio mode.
     */
    public static String getServerNotCompatibleMessage(ApplicationController applicationContext) {
        SharedPreferences preferences = ApplicationController.sharedPreference;
        boolean isLanvilio = applicationContext.isLanvilioModeEnabled();
        String received;
        String required;
        int serverType = ApplicationController.getServerType();
        // Both values are compared as text, so the received protocol version is shown exactly as
        // stored.
        if (serverType == AppConstants.SERVER_SARVAM_UCE) {
            received = preferences.getString(AppConstants.PROTOCOL_VERSION, "");
            required = isLanvilio ? AppConstants.UCE_LANVILIO_SUPPORTED_PROTOCOL_VER : AppConstants.UCE_SUPPORTED_PROTOCOL_VER;
        } else {
            received = preferences.getString(AppConstants.SERVER_VER_RECEIVED, "");
            // Lanvilio mode is checked before the server family, so in Lanvilio mode the NE and
            // PENX requirements are never shown.
            if (isLanvilio) {
                required = formatVersion(AppConstants.REQ_LANVILIO_SERVER_VERSION, AppConstants.REQ_LANVILIO_SERVER_REVISION,
                        AppConstants.REQ_LANVILIO_SERVER_SUB_REVISION);
            } else if (serverType == AppConstants.SERVER_ETERNITY_NE) {
                required = formatVersion(AppConstants.REQ_SERVAM_NE_SERVER_VERSION, AppConstants.REQ_SERVAM_NE_SERVER_REVISION,
                        AppConstants.REQ_SERVAM_NE_SERVER_SUB_REVISION);
            } else if (serverType == AppConstants.SERVER_ETERNITY_PENX) {
                required = formatVersion(AppConstants.REQ_SARVAM_PENX_SERVER_VERSION, AppConstants.REQ_SARVAM_PENX_SERVER_REVISION,
                        AppConstants.REQ_SARVAM_PENX_SERVER_SUB_REVISION);
            } else {
                // Any server type not matched above gets the generic requirement.
                required = formatVersion(AppConstants.REQ_SERVER_VERSION, AppConstants.REQ_SERVER_REVISION,
                        AppConstants.REQ_SERVER_SUB_REVISION);
            }
        }
        return applicationContext.getString(R.string.msg_server_not_compatible, received, required);
    }

    private static String formatVersion(int version, int revision, int subRevision) {
        // Locale.ENGLISH keeps ASCII digits and dots whatever the device language. Example: 3, 2,
        // 10 gives "3.2.10".
        return String.format(Locale.ENGLISH, "%d.%d.%d", version, revision, subRevision);
    }

    public static String getErrorMessageForClientUpdate(ApplicationController applicationContext) {
        return applicationContext.getString(R.string.msg_client_update_needed,
                ApplicationController.sharedPreference.getString(AppConstants.COMPATIBLE_CLIENT_VER, ""));
    }

    /**
     * Time zone the PBX last reported: 0 working hours, 1 break hours, 2 non-working hours.
     */
    public static int getCurrentTimeZone() {
        // Working hours is the default until the PBX has reported a time zone.
        return ApplicationController.sharedPreference.getInt(AppConstants.TIME_ZONE_STATUS, AppConstants.DEFAULT_TZ_TYPE_WH);
    }

    private static boolean isHttpsEnabled() {
        return ApplicationController.sharedPreference.getBoolean(AppConstants.KEY_HTTPS_SECURE_FLAG, false);
    }

    public static String getDefaultServerPort() {
        // These defaults follow the stored HTTPS flag, so the same call gives a different port
        // after that flag changes.
        return isHttpsEnabled() ? AppConstants.DEFAULT_HTTPS_SERVER_PORT : AppConstants.DEFAULT_HTTP_SERVER_PORT;
    }

    public static String getInternalServerPort() {
        // The internal and external ports each have separate keys for HTTP and HTTPS, so switching
        // the scheme does not overwrite the other scheme's port.
        return isHttpsEnabled()
                ? ApplicationController.sharedPreference.getString(AppConstants.INT_SECURE_SERVER_PORT, AppConstants.DEFAULT_HTTPS_SERVER_PORT)
                : ApplicationController.sharedPreference.getString(AppConstants.INT_SERVER_PORT, AppConstants.DEFAULT_HTTP_SERVER_PORT);
    }

    public static String getExternalServerPort() {
        return isHttpsEnabled()
                ? ApplicationController.sharedPreference.getString(AppConstants.EXT_SECURE_SERVER_PORT, AppConstants.DEFAULT_HTTPS_SERVER_PORT)
                : ApplicationController.sharedPreference.getString(AppConstants.EXT_SERVER_PORT, AppConstants.DEFAULT_HTTP_SERVER_PORT);
    }

    /**
     * A server port is the scheme's standard port (443 for HTTPS, 80 for HTTP), or a number from
     * the scheme's minimum (1025 for HTTPS, 1024 for HTTP) to 65535.
     */
    public static boolean isValidPort(String port, boolean isHttps) {
        // Rejecting more than five characters before parsing keeps parseInt within int range.
        // isDigitsOnly rejects signs, spaces and an empty string. Example: "99999" passes these
        // checks, parses to 99999, and then fails the maximum.
        if (TextUtils.isEmpty(port) || port.length() > 5 || !TextUtils.isDigitsOnly(port)) {
            return false;
        }
        int value = Integer.parseInt(port);
        if (isHttps) {
            // The standard port is accepted on its own even though it lies below the range
            // minimum.
            return value == Integer.parseInt(AppConstants.DEFAULT_HTTPS_SERVER_PORT)
                    || (value >= AppConstants.SERVER_PORT_HTTPS_MIN && value <= AppConstants.SERVER_PORT_MAX);
        }
        // Leading zeros are allowed: "08080" parses to 8080 and falls inside the HTTP range.
        return value == Integer.parseInt(AppConstants.DEFAULT_HTTP_SERVER_PORT)
                || (value >= AppConstants.SERVER_PORT_MIN && value <= AppConstants.SERVER_PORT_MAX);
    }

    /**
     * The phone type the provisioning server knows this client by: the desk phone in Lanvilio
     * mode, the mobile client otherwise.
     */
    public static String getPhoneType(Context context) {
        // The application context must be an ApplicationController, otherwise this cast throws.
        ApplicationController applicationContext = (ApplicationController) context.getApplicationContext();
        return applicationContext.isLanvilioModeEnabled() ? AppConstants.PHONE_TYPE_VARTA_VP710 : AppConstants.PHONE_TYPE_VARTA_ADR100;
    }

    /**
     * Icon for a presence message. The text is matched without regard to case; a message that is
     * none of the known ones gets the unknown icon.
     */
    public static int getPresenceIconFromPresenceMessage(String presenceMessage) {
        // A null or empty message shows as absent, not as unknown.
        if (TextUtils.isEmpty(presenceMessage)) {
            return R.drawable.presence_absent;
        }
        // Before matching, the text is trimmed and lowercased with a fixed locale, so " Busy " is
        // compared as "busy".
        switch (presenceMessage.trim().toLowerCase(Locale.ENGLISH)) {
            case AppConstants.PRESENCE_MESSAGE_STRING_ABSENT:
                return R.drawable.presence_absent;
            case AppConstants.PRESENCE_MESSAGE_STRING_PRESENT:
            case AppConstants.PRESENCE_MESSAGE_STRING_IDLE:
                return R.drawable.presence_present;
            case AppConstants.PRESENCE_MESSAGE_STRING_AWAY:
            case AppConstants.PRESENCE_MESSAGE_STRING_I_AM_MOBILE:
            case AppConstants.PRESENCE_MESSAGE_STRING_OUT_FOR_A_MEAL:
            case AppConstants.PRESENCE_MESSAGE_STRING_OUT_OF_OFFICE:
                return R.drawable.presence_away;
            case AppConstants.PRESENCE_MESSAGE_STRING_ON_THE_PHONE:
                return R.drawable.presence_on_the_phone;
            case AppConstants.PRESENCE_MESSAGE_STRING_DO_NOT_DISTURB:
            case AppConstants.PRESENCE_MESSAGE_STRING_DND:
                return R.drawable.presence_dnd;
            case AppConstants.PRESENCE_MESSAGE_STRING_BUSY:
            case AppConstants.PRESENCE_MESSAGE_STRING_In_A_MEETING:
                return R.drawable.presence_busy;
            default:
                return R.drawable.presence_unknown;
        }
    }

    public static boolean isHeadSetConnected(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A missing audio service is treated as no headset.
        return audioManager != null && audioManager.isWiredHeadsetOn();
    }

    /**
     * Shows a badge count; counts above AppConstants.MAXIMUM_COUNT show as "999+".
     */
    public static void setMaximumCount(int count, TextView textView) {
        // Example: 1500 shows as the maximum followed by "+", while a count equal to the maximum
        // shows just the number.
        if (count > AppConstants.MAXIMUM_COUNT) {
            textView.setText(String.format(Locale.ENGLISH, "%d+", AppConstants.MAXIMUM_COUNT));
        } else {
            textView.setText(String.valueOf(count));
        }
    }

    /**
     * Extracts every entry of the zip file into the target folder. Entries that would land outside
     * it are refused.
     */
    public static boolean unzip(File zip, File targetDir) {
        // Try-with-resources closes the zip on every return, including the early refusals.
        try (ZipFile zipFile = new ZipFile(zip)) {
            // The trailing separator stops a sibling folder whose name only begins with the
            // target's name, such as "data2" next to "data", from passing the prefix check below.
            String targetPath = targetDir.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File outFile = new File(targetDir, entry.getName());
                // The canonical path resolves ".." parts and absolute names, so an entry such as
                // "../x" lands outside the folder. It stops the whole extraction; entries written
                // before it stay on disk.
                if (!outFile.getCanonicalPath().startsWith(targetPath)) {
                    Log.e(TAG, "unzip: entry outside the target folder " + entry.getName());
                    return false;
                }
                if (entry.isDirectory()) {
                    // An already existing folder is fine; false only when the folder is missing
                    // and cannot be created.
                    if (!outFile.isDirectory() && !outFile.mkdirs()) {
                        return false;
                    }
                    continue;
                }
                // Parent folders are made here too, because a file entry may come before its
                // folder entry or have none at all.
                File parent = outFile.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    return false;
                }
                // FileOutputStream replaces any file already at that path.
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(outFile)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // read returns -1 at the end of the entry; only the bytes read in each pass
                    // are written.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unzip failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * A contact number is digits, * and #, with an optional leading +.
     */
    public static boolean validateInputContactNumber(String number) {
        // matches needs the whole string to fit. "+12*3#" passes; "" fails because at least one
        // digit, * or # is needed, and "1+2" fails because + is allowed only first.
        return number != null && number.matches("\\+?[0-9*#]+");
    }
}
