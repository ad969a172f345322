/*
 * Acts as the process-wide hub of the client. It loads preference defaults, opens the database,
 * starts the SIP service and watches network, audio, phone-state, contacts and proximity, then
 * drives configuration through HTTPHandler and registration and calls through SipEngine. State
 * changes become Messages posted to msgHandler on the main looper: handleControllerMessage updates
 * notifications and desk-phone views before the screen registered with setCallback sees the
 * message. Engine callbacks in sipListener keep callList, sipCalls, confCallList and the BLF and
 * typing sets, and onCallListChanged reports each change. onCreate must run first, since it
 * creates the handler, the static preferences and the engine that the other methods use.
 */
package com.fenrivel.varta.adr.controller;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.fenrivel.varta.adr.activities.R;
import com.fenrivel.varta.adr.activities.CallActivity;
import com.fenrivel.varta.adr.activities.CodecsListActivity;
import com.fenrivel.varta.adr.activities.PhoneActivity;
import com.fenrivel.varta.adr.activities.SplashScreen;
import com.fenrivel.varta.adr.controller.preferences.PreferencesModel;
import com.fenrivel.varta.adr.datawrapper.BLFData;
import com.fenrivel.varta.adr.datawrapper.CallFwdData;
import com.fenrivel.varta.adr.datawrapper.CallNotificationData;
import com.fenrivel.varta.adr.datawrapper.ContactData;
import com.fenrivel.varta.adr.datawrapper.GroupCallPickupData;
import com.fenrivel.varta.adr.lanvilio.LanvilioManager;
import com.fenrivel.varta.adr.sip.SipEngine;
import com.lanvilio.android.api.LanvilioDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * The application object. It owns the preferences, the database, the message handler that carries
 * every state change to the screen registered with setCallback, the audio and device state, and
 * the licence and feature lookups. Provisioning and call control come last.
 */
public class ApplicationController extends Application implements Configuration.Provider {

    private final String debugTag = "VARTA_ADR100_ApplicationController";

    /* Static state shared with the screens */
    public static SharedPreferences sharedPreference;
    /**
     * The route chosen with save set in setAudioRoute, which autoSetAudioRoute reuses for each
     * later call. It starts at 0, which autoSetAudioRoute treats as no saved route, so the first
     * call picks its route from the devices present.
     */
    public static int USER_SAVED_ROUTE = 0;
    /**
     * Set when a local audio/video switch is requested. It is cleared when the engine reports the
     * result in onMediaSwitchResult, or when the call list empties.
     */
    public static boolean audioVideoSwitch = false;
    /**
     * True until start-up has run (SplashScreen, or a successful registration): a screen that the
     * system brings back without it (after the process was killed, or after exit) finishes.
     */
    public static boolean shouldGoInStartUp = true;
    /**
     * Number of the conversation the screen has open. Messages from it raise no unread
     * notification.
     */
    public static String DETAIL_MSG_NUMBER = null;
    public static String callLogNumber = null;
    public static long callLogId = 0;
    /**
     * Set by a successful registration and cleared by a failure, a SIP restart or exit. Placing
     * calls, sending messages and subscribing all check it.
     */
    public static boolean isAppReady = false;
    public static boolean isUnitelApp = false;
    /**
     * Set by exitApplication and cleared by initializeAppParameters. While it is set,
     * updatePresenceNotification does nothing, so the messages sent during exit do not bring the
     * presence notification back.
     */
    public static boolean isExiting = false;
    public static boolean isfirmwareDownloading = false;
    public static boolean isShownAppUpdatedDialog = false;
    /**
     * Mirrors whether callList is non-empty. onCallListChanged keeps it and announces each flip.
     */
    public static boolean isInCall = false;
    public static String userPassword = null;
    /**
     * The last bandwidth report from the engine, read by the screens after the bandwidth message.
     */
    public static boolean isLowBandwidth = false;
    /**
     * True while the far end's request to go to video waits for the user's accept or reject.
     */
    public static boolean remoteSwitchPending = false;
    /**
     * These flags are set when a one-touch transfer or a handover is requested, and all three are
     * reset when the call list empties.
     */
    public static boolean isOneTouchTransferPresent = false;
    public static boolean isHandoverPresent = false;
    public static boolean isAutoHandoverPresent = false;

    /**
     * Registration state. IDLE holds before registering, after a licence refusal and after exit;
     * SIP_REGISTRATION holds while a register is out and also after a plain failure that will be
     * retried; REGISTERED holds after success.
     */
    public enum States {
        IDLE,
        SIP_REGISTRATION,
        REGISTERED
    }

    /**
     * Configuration progress, which initializeProvisioningParameters resets to NOT_CONFIGURED
     * before each start.
     */
    public enum ConfigStatus {
        NOT_CONFIGURED,
        CONFIGURING,
        CONFIGURED
    }

    /**
     * Result of checking the SIP parameters, reset to VALID_PARA before each configuration start.
     */
    public enum SipParaValidationStatus {
        VALID_PARA,
        INVALID_PARA,
        INT_REG_SER_ADDR_EMPTY,
        EXT_REG_SER_ADDR_EMPTY
    }

    /* Call and request state */
    public ArrayList<CallData> callList = new ArrayList<>();
    /**
     * Parties of the current conference as the engine last listed them. It is rebuilt whenever an
     * update carries parties and cleared when a conference call ends; each entry's callState holds
     * the party's place in the conference rather than a call state.
     */
    public ArrayList<CallData> confCallList = new ArrayList<>();
    public CallData tempCallData;
    public CallFwdData callFwdData;
    public ContactData contactData;
    public ArrayList<GroupCallPickupData> groupCallPickupList = new ArrayList<>();
    /**
     * Opened in onCreate. Feature, contact, BLF, call-log and message lookups here all go through
     * it.
     */
    public DatabaseManager mDatabaseManager;
    public MediaHandler mediaHandler;
    public WifiHandler wifiHandler;
    public MsgHandler msgHandler;
    /**
     * Created once in onCreate from sharedPreference; most writes in this class open their own
     * editor instead.
     */
    public SharedPreferences.Editor editor;

    /* Device and start-up state */
    public boolean isWifiNetworkUsed = false;
    /**
     * Kept by phoneStateListener and true while the phone's own call state is not idle. It blocks
     * new SIP calls, feature calls and call-feature requests.
     */
    public boolean isCellularCallPresent = false;
    /**
     * Guard set while a contact import thread runs. A change notification arriving meanwhile is
     * dropped rather than starting a second import, and the guard is cleared on the main looper
     * when the import ends.
     */
    public boolean isNativeContactUpdate = false;
    public boolean isStationContactUpdate = false;
    public boolean isGlobalContactPart1Update = false;
    public boolean isGlobalContactPart2Update = false;
    public boolean isGlobalContactPart3Update = false;
    /**
     * Failure flags cleared by initializeAppParameters. isAppFailedDueToLicense is set when
     * registration is refused because the licence is not assigned.
     */
    public boolean isAppInFailState = false;
    public boolean isDeviceIdBlank = false;
    public boolean isAppUpdateFailed = false;
    public boolean isAppFailedDueToLicense = false;
    /**
     * True from the install request until its result is posted back to the main looper.
     */
    public boolean isfirmwareInstalling = false;
    /**
     * Set by the first registration attempt that finds a registrar address, and never cleared in
     * this class.
     */
    public boolean isSipStackInitialized = false;
    public boolean isDialogCancelled = false;
    public SipParaValidationStatus sipValidationStatus = SipParaValidationStatus.VALID_PARA;
    public ConfigStatus configStatus = ConfigStatus.NOT_CONFIGURED;
    public int configSubState = 0;
    /**
     * Registration sub-state for the screens: REGISTERING, REGISTERED, REG_REQUEST_FAILED,
     * REG_REQUEST_TIME_OUT or NOT_REGISTERED.
     */
    public int regSubState = 0;
    /**
     * Seconds left before the next registration retry. regRetryTask counts it down, and each timer
     * message shows it.
     */
    public int regRequestTime = 0;

    /**
     * Only one screen is registered at a time, and each setCallback replaces the previous one.
     * buildCallNotificationData reports whether it is null.
     */
    private Handler.Callback callback;
    private boolean isLanvilioMode = false;
    /**
     * While true, setAudioRoute ignores ROUTE_NONE and leaves the current audio setup in place.
     */
    private boolean isLocalDialState = false;
    private boolean isProximitySensorBlocked = false;
    /**
     * The audio mode in force before setAudioModeInRingtone. It is put back only if the mode is
     * still ringtone when ringing stops.
     */
    private int savedAudioMode = AudioManager.MODE_NORMAL;
    private AudioManager audioManager;
    private PowerManager.WakeLock proximityWakeLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Records the result of registerListener, so stopProximitySensor unregisters only what was
     * actually registered.
     */
    private boolean isProximityListening = false;
    private RingtoneHandler ringtoneHandler;
    private SipService sipService;
    private TelephonyManager telephonyManager;
    /**
     * Keeps repeated permission grants from registering the phone-state listener twice.
     */
    private boolean isPhoneStateListening = false;
    private int nativeCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Non-null exactly while phone contacts are watched; updateContactPermissionBasedFeatures uses
     * it as its on/off flag.
     */
    private ContentObserver nativeContactObserver;
    /**
     * Reachability at the last check. onNetworkChanged reacts only when the new value differs, so
     * repeated system callbacks for the same state send nothing.
     */
    private boolean wasNetworkReachable;

    /**
     * Carries every message to the screen registered with setCallback. Messages that reach it while
     * no screen is registered are dropped after the controller's own handling.
     */
    public class MsgHandler extends Handler {

        MsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // The controller's part runs first, so notifications, lights and the account view are
            // already current when the screen reacts to the same message.
            handleControllerMessage(msg);
            // The callback is read once, so the null check and the call use the same reference.
            Handler.Callback cb = callback;
            if (cb != null) {
                cb.handleMessage(msg);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(debugTag, "onCreate");
        // The handler is created before anything below that posts to it: the database listener,
        // the network callback, the contact observer and the engine listener.
        msgHandler = new MsgHandler(Looper.getMainLooper());
        // Static, so getServerType and the screens can read it; nearly every later step depends on
        // it being set.
        sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreference.edit();
        // Defaults are written before anything reads preferences, so later reads see the asset
        // defaults rather than the fallbacks passed in code.
        loadDefaultPreferences();
        isLanvilioMode = detectLanvilioDevice();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mDatabaseManager = DatabaseManager.getInstance(this);
        // The database may report a mismatch from any thread. The full resync is posted so that it
        // runs on the main looper after the current work.
        mDatabaseManager.setReSyncConfigListener(isTableMismatched -> {
            if (isTableMismatched) {
                msgHandler.post(() -> processEvent(new Event(Event.EventType.RESYNC)));
            }
        });
        mDatabaseManager.open();
        // Creates the notification singleton early; later calls reuse the same instance.
        StatusNotifications.getInstance(this);
        ringtoneHandler = new RingtoneHandler(this);

        // Creates the engine, mediaHandler and wifiHandler. onCallListChanged and the registration
        // code rely on these, and the receivers registered below can reach them.
        initCallControl();
        if (isLanvilioMode) {
            // Only on the desk phone. Elsewhere lanvilio() returns null, and every desk-phone
            // branch is skipped.
            LanvilioManager.createInstance(this, msgHandler);
        }
        registerNetworkCallback();
        registerAudioReceivers();
        // Started after the receivers; a failure to start is only logged.
        startSipService();
        // A later start, once the disclaimer is accepted, configures and registers as the first did.
        if (sharedPreference.getBoolean("DisclaimerAccepted", false)) {
            // Clears the failure flags and makes sure a device id exists before the EULA event
            // starts configuration.
            initializeAppParameters();
            processEvent(new Event(Event.EventType.EULA_ACCEPTED));
        }
    }

    /**
     * Writes each default of assets/varta_preferences.xml whose key is not stored yet.
     */
    private void loadDefaultPreferences() {
        ArrayList<PreferencesModel> preferences = new SharedPreferenceXmlParser(this).getSharedPreferenceFromXml();
        // No parsed asset means no defaults are written; reads then fall back to the values given
        // in code.
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor prefEditor = sharedPreference.edit();
        for (PreferencesModel model : preferences) {
            String key = model.getKey();
            String value = model.getDefaultValue();
            // Stored keys are never overwritten, so user changes survive each start. Entries
            // without a key or a default are skipped.
            if (TextUtils.isEmpty(key) || sharedPreference.contains(key) || value == null) {
                continue;
            }
            try {
                // Numeric and boolean defaults are trimmed before parsing, while string defaults
                // are stored as written. For example, an integer default " 5 " stores 5, and a
                // boolean default "yes" stores false, because parseBoolean accepts only "true".
                switch (String.valueOf(model.getType())) {
                    case AppConstants.PREFERENCE_KEYTYPE_BOOLEAN:
                        prefEditor.putBoolean(key, Boolean.parseBoolean(value.trim()));
                        break;
                    case AppConstants.PREFERENCE_KEYTYPE_INTEGER:
                        prefEditor.putInt(key, Integer.parseInt(value.trim()));
                        break;
                    case AppConstants.PREFERENCE_KEYTYPE_LONG:
                        prefEditor.putLong(key, Long.parseLong(value.trim()));
                        break;
                    case AppConstants.PREFERENCE_KEYTYPE_FLOAT:
                        prefEditor.putFloat(key, Float.parseFloat(value.trim()));
                        break;
                    default:
                        prefEditor.putString(key, value);
                        break;
                }
            } catch (NumberFormatException e) {
                // A default that does not parse is logged and skipped; the other entries in the
                // same pass are still written.
                Log.e(debugTag, "Invalid default for " + key + ": " + value);
            }
        }
        // A single apply writes the whole batch asynchronously.
        prefEditor.apply();
    }

    /**
     * Lanvilio mode is on when the app runs on the desk phone.
     */
    private boolean detectLanvilioDevice() {
        // owner: lanvilio
        return LanvilioDevice.isPresent();
    }

    private void startSipService() {
        Intent intent = new Intent(this, SipService.class);
        try {
            // Outside desk-phone mode on API 26 and above the service must be started as a
            // foreground service. Android then requires it to call startForeground soon after it
            // starts.
            if (!isLanvilioMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (RuntimeException e) {
            // A refused start is logged and not rethrown, so onCreate carries on without the
            // service.
            Log.e(debugTag, "SipService could not be started: " + e);
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager asks the application for its configuration through Configuration.Provider;
        // only the minimum log level differs from the defaults.
        return new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build();
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Messages                                                                                   */
    /* ------------------------------------------------------------------------------------------ */

    /**
     * Registers the screen that receives the controller's messages; null unregisters it.
     */
    public void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    void sendMessageToUi(int what, int arg1, int arg2, Bundle data) {
        // Each message goes through msgHandler and is handled on the main looper in the order
        // sent, by handleControllerMessage and then by the registered screen. Callers on other
        // threads can use it as well.
        Message msg = Message.obtain(msgHandler, what, arg1, arg2);
        if (data != null) {
            msg.setData(data);
        }
        msgHandler.sendMessage(msg);
    }

    /**
     * The controller's own part of each message, run before the registered screen sees it:
     * notifications, and on the desk phone its account view, quick keys and lights, follow
     * registration, call, message, voicemail and feature state.
     */
    private void handleControllerMessage(Message msg) {
        switch (msg.what) {
            case AppConstants.MSG_REGISTERED:
                // A registered client has finished start-up.
                shouldGoInStartUp = false;
                updatePresenceNotification();
                updateLanvilioAccountView();
                break;
            case AppConstants.MSG_REGISTERING:
            case AppConstants.MSG_REGISTRATION_FAIL:
            case AppConstants.MSG_REGISTERING_TIMEOUT:
            case AppConstants.MSG_LICENSE_TYPE_NOT_ASSIGNED_SIP:
                updatePresenceNotification();
                updateLanvilioAccountView();
                break;
            case AppConstants.MSG_CALL_STATUS_ACTION:
            case AppConstants.MSG_CLEAR_CALL_DATA:
                updateCallNotifications();
                updateLanvilioLights();
                break;
            case AppConstants.MSG_IM_RECV:
            case AppConstants.MSG_SMS_RECV:
                // The sender's number travels under the key formed from IM_SMS_SIP_ID as text, the
                // same key onMessageReceived writes.
                updateUnreadMsgNotification(msg.getData().getString(String.valueOf(AppConstants.IM_SMS_SIP_ID)));
                updateLanvilioLights();
                break;
            case AppConstants.HTTP_RQ_DONE:
                // Only a finished GET of the General configuration file brings the voicemail
                // count. Here arg1 carries the file id and arg2 the request type.
                if (msg.arg2 == AppConstants.HTTP_REQ_TYPE_GET && msg.arg1 == AppConstants.CNFG_FILE_GENERAL) {
                    updateVoicemailNotification();
                }
                // On the desk phone, every finished request refreshes the DND and forwarding
                // views, the account view and the lights, since any of them may have changed.
                LanvilioManager lm = lanvilio();
                if (lm != null) {
                    lm.updateDndStatus();
                    lm.updateCallForwardView();
                    updateLanvilioAccountView();
                    updateLanvilioLights();
                }
                break;
            case AppConstants.MSG_UNZIP_FILE_COMPLETED:
                // Firmware steps chain through messages. Unzip done leads to the checksum check; a
                // match then posts the matched message, which leads to the install.
                onAppPackageUnzipped();
                break;
            case AppConstants.MSG_CHECKSUM_MATCHED:
                installAppPackage();
                break;
            default:
                break;
        }
    }

    /**
     * Handles application-level events.
     */
    public void processEvent(Event event) {
        if (event == null) {
            return;
        }
        switch (event.getEventType()) {
            case EXIT:
                exitApplication();
                break;
            case EULA_ACCEPTED:
                onEulaAccepted(event);
                break;
            case FIRMWARE_UPDATE:
                onFirmwareUpdate(event);
                break;
            case SERVER_SETTINGS_CHANGED_EVENT:
                onServerSettingsChanged(event);
                break;
            case RESYNC:
                onResync(event);
                break;
            case RESTART_SIP_SERVICE:
                onRestartSipService(event);
                break;
            case SEND_IS_COMPOSING:
                onSendIsComposing(event);
                break;
            default:
                // Events with no case here are only logged. Call events go through sendSipEvent
                // instead.
                Log.w(debugTag, "processEvent: unhandled event " + event.getEventType());
                break;
        }
    }

    /**
     * Ends the app: the engine deregisters, every screen is told to finish (16), the service and
     * notifications go away, and the process ends once deregistration has had its time.
     */
    private void exitApplication() {
        // Set first, so presence updates triggered by the messages below do nothing during exit.
        isExiting = true;
        deregisterOnExit();
        isAppReady = false;
        // Reset so that a screen the system restores later finishes instead of running without
        // start-up.
        shouldGoInStartUp = true;
        releaseProximityWakeLock();
        stopProximitySensor();
        stopRinging();
        // Sent before the service and notifications are torn down, so the screens can finish while
        // the process is still alive.
        sendMessageToUi(AppConstants.MSG_FINISH, 0, 0, null);
        StatusNotifications.getInstance(this).cancelAllNotifications();
        LanvilioManager lm = lanvilio();
        if (lm != null) {
            lm.removeAccountView();
            lm.dispose();
        }
        // The reference is dropped after stopping, so a later start registers a new one through
        // setReferenceOfSipService.
        if (sipService != null) {
            sipService.stopForeground(true);
            sipService.stopSelf();
            sipService = null;
        }
        // The kill waits for DEREGISTER_TIMER, which gives the unregister sent above time to go
        // out. Messages already queued on the handler still run first.
        msgHandler.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()),
                AppConstants.DEREGISTER_TIMER);
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Start-up, configuration and permissions                                                    */
    /* ------------------------------------------------------------------------------------------ */

    /**
     * A configured app has been given its licence and its SIP account by the PBX.
     */
    public boolean isAppAlreadyConfigured() {
        // Both parts must hold: a stored licence flag and a non-empty SIP id.
        return isLicenseTypeAssigned()
                && !TextUtils.isEmpty(sharedPreference.getString(AppConstants.SIP_ID, ""));
    }

    /**
     * Called from onCreate before configuration starts. It clears the failure flags, refreshes the
     * network type and resets the provisioning state.
     */
    public void initializeAppParameters() {
        isExiting = false;
        isAppInFailState = false;
        isDeviceIdBlank = false;
        isAppUpdateFailed = false;
        isAppFailedDueToLicense = false;
        updateNetworkType();
        initializeProvisioningParameters();
    }

    /**
     * Starts what needs the phone-state permission: the cellular call state.
     */
    public void initPermissionBasedFeature() {
        // Without the phone-state permission, nothing here runs, including the contact check at
        // the end.
        if (!RequestPermission.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            return;
        }
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (telephonyManager != null && !isPhoneStateListening) {
            try {
                // If listen throws, isPhoneStateListening stays false, so the next call tries
                // again.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                isPhoneStateListening = true;
            } catch (SecurityException e) {
                Log.e(debugTag, "initPermissionBasedFeature: " + e);
            }
        }
        updateContactPermissionBasedFeatures();
    }

    /**
     * Imports the phone's contacts when they are shown and readable, and again whenever they
     * change. Screens see 74 when an import starts and 75 when it ends.
     */
    public void updateContactPermissionBasedFeatures() {
        // Contacts are imported only when the preference shows them and READ_CONTACTS is granted;
        // losing either one removes the imported rows.
        boolean enabled = isNativeContactEnable()
                && RequestPermission.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (enabled && nativeContactObserver == null) {
            // The observer runs on msgHandler, so each change notification re-imports on the main
            // looper. The import itself then moves to its own thread.
            nativeContactObserver = new ContentObserver(msgHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    importNativeContacts();
                }
            };
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, nativeContactObserver);
            importNativeContacts();
        } else if (!enabled && nativeContactObserver != null) {
            getContentResolver().unregisterContentObserver(nativeContactObserver);
            nativeContactObserver = null;
            // Turning the feature off deletes only the contacts of the native type; other contact
            // types stay.
            mDatabaseManager.deleteSpecificTypeContact(AppConstants.CONTACT_TYPE_NATIVE);
        }
    }

    private void importNativeContacts() {
        // An import already running wins, and changes notified during it are not picked up by a
        // second run.
        if (isNativeContactUpdate) {
            return;
        }
        isNativeContactUpdate = true;
        sendMessageToUi(AppConstants.MSG_NATIVE_CONTACT_UPDATE_STARTED, 0, 0, null);
        // Deleting and re-adding run off the main thread. The guard and the finished message are
        // posted back to the main looper, where the guard is read.
        new Thread(() -> {
            mDatabaseManager.deleteSpecificTypeContact(AppConstants.CONTACT_TYPE_NATIVE);
            mDatabaseManager.addNativeContacts();
            msgHandler.post(() -> {
                isNativeContactUpdate = false;
                sendMessageToUi(AppConstants.MSG_NATIVE_CONTACT_UPDATE_FINISHED, 0, 0, null);
            });
        }, "NativeContactImport").start();
    }

    /**
     * Turns the grant results of one request into one response per permission group, and starts
     * what a newly granted permission allows.
     */
    public ArrayList<AppConstants.PermissionResponse> processPermissionResponse(Activity activity, String[] permissions, int[] grantResults) {
        ArrayList<AppConstants.PermissionResponse> responses = new ArrayList<>();
        // The loop stops at the shorter array, so arrays of different lengths cannot overrun.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            AppConstants.PermissionResponse response;
            switch (permissions[i]) {
                case Manifest.permission.READ_CONTACTS:
                    response = granted ? AppConstants.PermissionResponse.PERM_CONTACT_ACCEPTED : AppConstants.PermissionResponse.PERM_CONTACT_DENIED;
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    response = granted ? AppConstants.PermissionResponse.PERM_PHONE_ACCEPTED : AppConstants.PermissionResponse.PERM_PHONE_DENIED;
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    response = granted ? AppConstants.PermissionResponse.PERM_MIC_ACCEPTED : AppConstants.PermissionResponse.PERM_MIC_DENIED;
                    break;
                case Manifest.permission.CAMERA:
                    response = granted ? AppConstants.PermissionResponse.PERM_CAMERA_ACCEPTED : AppConstants.PermissionResponse.PERM_CAMERA_DENIED;
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                // Read and write storage share one pair of responses.
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    response = granted ? AppConstants.PermissionResponse.PERM_STORAGE_ACCEPTED : AppConstants.PermissionResponse.PERM_STORAGE_DENIED;
                    break;
                case Manifest.permission.CALL_PHONE:
                    response = granted ? AppConstants.PermissionResponse.PERM_CALL_PHONE_ACCEPTED : AppConstants.PermissionResponse.PERM_CALL_PHONE_DENIED;
                    break;
                default:
                    response = AppConstants.PermissionResponse.NONE;
                    break;
            }
            // Unknown permissions and repeated responses are dropped. For example, READ and WRITE
            // storage both granted give one PERM_STORAGE_ACCEPTED, while one granted and one
            // denied give both PERM_STORAGE_ACCEPTED and PERM_STORAGE_DENIED.
            if (response == AppConstants.PermissionResponse.NONE || responses.contains(response)) {
                continue;
            }
            responses.add(response);
            // Features start only for a newly added acceptance, so a duplicate grant in the same
            // request starts nothing twice.
            if (response == AppConstants.PermissionResponse.PERM_PHONE_ACCEPTED) {
                initPermissionBasedFeature();
            } else if (response == AppConstants.PermissionResponse.PERM_CONTACT_ACCEPTED) {
                updateContactPermissionBasedFeatures();
            }
        }
        return responses;
    }

    /**
     * A call needs the microphone. Without it the registered screen is asked to explain (78).
     */
    public boolean isCallPermissionAllowed() {
        if (RequestPermission.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)) {
            return true;
        }
        Bundle bundle = new Bundle();
        // The message names the app, formatted with Locale.ENGLISH.
        bundle.putString(AppConstants.KEY_MSG_STRING,
                String.format(Locale.ENGLISH, getString(R.string.mic_permission_msg), getString(R.string.app_name)));
        sendMessageToUi(AppConstants.MSG_DISPLAY_PERMISSION_ALERT, 0, 0, bundle);
        return false;
    }

    public String getUserLocation() {
        return sharedPreference.getString(AppConstants.USER_LOCATION, AppConstants.LOCATION_AUTOMATIC);
    }

    public void updateAutoAnswerView() {
        if (isLanvilioModeEnabled() && LanvilioManager.getInstance() != null) {
            LanvilioManager.getInstance().updateAutoAnswerView();
        }
    }

    public void openSplashScreen() {
        Intent intent = new Intent(this, SplashScreen.class);
        // NEW_TASK is required to start an activity from the application context. SINGLE_TOP and
        // REORDER_TO_FRONT bring an existing splash forward instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public Notification getNotificationForForegroundServices() {
        return StatusNotifications.getInstance(this).getNotificationForForegroundServices();
    }

    public void setReferenceOfSipService(SipService sipService) {
        this.sipService = sipService;
    }

    public boolean isLanvilioModeEnabled() {
        return isLanvilioMode;
    }

    public static int getServerType() {
        // Static; usable only once onCreate has set sharedPreference.
        return sharedPreference.getInt(AppConstants.SERVER_TYPE, AppConstants.DEFAULT_SERVER_TYPE_ET_ME);
    }

    /**
     * A call or call feature can be requested now: no cellular call in progress, the network up,
     * and the client registered. The user is told what stands in the way.
     */
    public boolean canMakeCallFeatureRequest() {
        // The order of checks decides which message the user sees: a cellular call comes before no
        // network, which comes before not registered.
        if (isCellularCallPresent) {
            showToast(R.string.disconnect_cellular_call);
            return false;
        }
        if (!isNetworkReachable()) {
            showToast(getNetworkOffErrorId());
            return false;
        }
        if (!isAppReady) {
            showToast(R.string.registration_error_text_for_message);
            return false;
        }
        return true;
    }

    /**
     * Calls and call features need the client licence. A tel: call made before registration
     * passes here and waits in the queue.
     */
    public boolean isCallFeatureAllowed() {
        if (!isLicenseTypeAssigned()) {
            showToast(R.string.msg_cant_serve_license_not_assigned);
            return false;
        }
        return true;
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Package unzipped (88): the downloaded package must match the MD5 checksum the file list gave
     * (89), else it is invalid (87).
     */
    private void onAppPackageUnzipped() {
        String packageName = sharedPreference.getString(AppConstants.CNFG_FILE_APP_PACKAGE_NAME, "");
        // The zip stays in the firmware directory. Its MD5 is compared case-insensitively with the
        // stored checksum.
        File zip = new File(AppConstants.FIRMWARE_PACKAGE_DIRECTORY_PATH, packageName);
        String checksum = sharedPreference.getString(AppConstants.CHECK_SUM, "");
        // An empty stored checksum counts as invalid, and so does a file md5Of cannot read, since
        // it then gives "".
        if (!TextUtils.isEmpty(checksum) && checksum.equalsIgnoreCase(md5Of(zip))) {
            sendMessageToUi(AppConstants.MSG_CHECKSUM_MATCHED, 0, 0, null);
        } else {
            sendMessageToUi(AppConstants.MSG_INVALID_PACKAGE, 0, 0, null);
        }
    }

    private String md5Of(File file) {
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // The file is read in 8 KB chunks until read reports the end.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, 32 characters in all; for
            // example, byte 0x0A gives "0a".
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.ENGLISH, "%02x", b));
            }
            return hex.toString();
        } catch (java.io.IOException | java.security.NoSuchAlgorithmException e) {
            Log.e(debugTag, "md5Of " + file + ": " + e);
            return "";
        }
    }

    /**
     * Checksum matched (89): on the desk phone the unpacked application is installed silently.
     */
    private void installAppPackage() {
        File apk = new File(AppConstants.FIRMWARE_PACKAGE_DIRECTORY_PATH,
                sharedPreference.getString(AppConstants.CNFG_FILE_APP_PACKAGE_NAME, "").replace("zip", "apk"));
        LanvilioManager lm = lanvilio();
        // Outside desk-phone mode nothing is installed, and the package is reported invalid.
        if (lm == null || !apk.exists()) {
            sendMessageToUi(AppConstants.MSG_INVALID_PACKAGE, 0, 0, null);
            return;
        }
        isfirmwareInstalling = true;
        // The result may arrive on another thread, so it is posted to the main looper before the
        // flag is cleared. A success sends no message.
        lm.installFirmwareFile(apk.getPath(), (success, message) -> msgHandler.post(() -> {
            Log.d(debugTag, "Package install result: " + success + " " + message);
            isfirmwareInstalling = false;
            if (!success) {
                sendMessageToUi(AppConstants.MSG_INVALID_PACKAGE, 0, 0, null);
            }
        }));
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Network                                                                                    */
    /* ------------------------------------------------------------------------------------------ */

    private void registerNetworkCallback() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        updateNetworkType();
        // The baseline keeps the first callback from reporting a change that has not happened.
        wasNetworkReachable = isNetworkReachable();
        try {
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    // All three callbacks arrive on a system thread and are posted to the main
                    // looper, where onNetworkChanged compares the result with the last state.
                    msgHandler.post(ApplicationController.this::onNetworkChanged);
                }

                @Override
                public void onLost(@NonNull Network network) {
                    msgHandler.post(ApplicationController.this::onNetworkChanged);
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities caps) {
                    msgHandler.post(ApplicationController.this::onNetworkChanged);
                }
            };
            // API 24 and above follows the default network; older versions follow any network with
            // the internet capability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(callback);
            } else {
                cm.registerNetworkCallback(new android.net.NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback);
            }
        } catch (RuntimeException e) {
            Log.e(debugTag, "registerNetworkCallback: " + e);
        }
    }

    /**
     * Losing the network sends 18 (no network); getting it back sends 33 (IP changed).
     */
    private void onNetworkChanged() {
        // The network type is refreshed on every callback, even when reachability stays the same.
        updateNetworkType();
        boolean reachable = isNetworkReachable();
        if (reachable == wasNetworkReachable) {
            return;
        }
        wasNetworkReachable = reachable;
        if (reachable) {
            StatusNotifications.getInstance(this).cancelNoNetworkNotification();
            // Regaining the network clears the no-network notification and reports an IP change,
            // so registration can follow the new address.
            sendMessageToUi(AppConstants.MSG_IP_CHANGED, 0, 0, null);
        } else {
            StatusNotifications.getInstance(this).showNotificationForError(getNetworkOffErrorId());
            sendMessageToUi(AppConstants.MSG_NO_NETWORK, 0, 0, null);
        }
    }

    /**
     * The default network's transports, or null without one. Before API 23 the active network's
     * type stands for its transport.
     */
    @SuppressWarnings("deprecation")
    private int[] getActiveNetworkTransports() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            android.net.NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return null;
            }
            // Before API 23, only Wi-Fi and Ethernet are told apart, and any other connected type
            // is reported as cellular.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return new int[]{NetworkCapabilities.TRANSPORT_WIFI};
                case ConnectivityManager.TYPE_ETHERNET:
                    return new int[]{NetworkCapabilities.TRANSPORT_ETHERNET};
                default:
                    return new int[]{NetworkCapabilities.TRANSPORT_CELLULAR};
            }
        }
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        if (caps == null) {
            return null;
        }
        // Only these three transports are reported, in this order. A network with none of them
        // gives an empty, non-null array, which still counts as reachable and as neither Wi-Fi nor
        // cellular.
        int[] known = {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_CELLULAR};
        int[] transports = new int[known.length];
        int count = 0;
        for (int transport : known) {
            if (caps.hasTransport(transport)) {
                transports[count++] = transport;
            }
        }
        return java.util.Arrays.copyOf(transports, count);
    }

    private boolean hasTransport(int[] transports, int transport) {
        // A null array, meaning no network, has no transports.
        if (transports != null) {
            for (int t : transports) {
                if (t == transport) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updateNetworkType() {
        int[] transports = getActiveNetworkTransports();
        // Ethernet counts as Wi-Fi for isWifiNetworkUsed.
        isWifiNetworkUsed = hasTransport(transports, NetworkCapabilities.TRANSPORT_WIFI)
                || hasTransport(transports, NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    private boolean isCellularNetworkActive() {
        int[] transports = getActiveNetworkTransports();
        // A network with both cellular and Wi-Fi transports is treated as Wi-Fi, so the
        // cellular-data switch does not apply to it.
        return hasTransport(transports, NetworkCapabilities.TRANSPORT_CELLULAR)
                && !hasTransport(transports, NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Reachable: a default network is up, and it is not a cellular one while the user has turned
     * cellular data off for the app.
     */
    public boolean isNetworkReachable() {
        return getActiveNetworkTransports() != null && !isCellularDataOff();
    }

    public boolean isCellularDataOff() {
        // When the preference was never set, cellular data is allowed.
        return isCellularNetworkActive() && !sharedPreference.getBoolean(AppConstants.USE_CELLULAR_DATA, true);
    }

    public int getNetworkOffErrorId() {
        // The desk phone has its own message, chosen before the cellular check.
        if (isLanvilioModeEnabled()) {
            return R.string.alert_no_network_lanvilio;
        }
        if (isCellularDataOff()) {
            return R.string.alert_no_cellular_network;
        }
        return R.string.alert_no_network;
    }

    public void setCellularData(boolean useCellularData) {
        sharedPreference.edit().putBoolean(AppConstants.USE_CELLULAR_DATA, useCellularData).apply();
        // Re-evaluates at once, so turning cellular data off while on a cellular network sends the
        // no-network message without waiting for a system callback.
        onNetworkChanged();
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Telephony (cellular calls)                                                                 */
    /* ------------------------------------------------------------------------------------------ */

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            // Only the change from a call to idle is announced; ringing changing to off-hook sends
            // nothing.
            nativeCallState = state;
            boolean wasPresent = isCellularCallPresent;
            isCellularCallPresent = state != TelephonyManager.CALL_STATE_IDLE;
            if (wasPresent && !isCellularCallPresent) {
                sendMessageToUi(AppConstants.MSG_GSM_CALL_DISCONNECTED, 0, 0, null);
            }
        }
    };

    public boolean isNativeCallRinging() {
        return nativeCallState == TelephonyManager.CALL_STATE_RINGING;
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Audio                                                                                      */
    /* ------------------------------------------------------------------------------------------ */

    private LanvilioManager lanvilio() {
        // Non-null only in desk-phone mode and only once the manager exists. Most audio, key and
        // light methods hand over to it and return.
        return isLanvilioModeEnabled() ? LanvilioManager.getInstance() : null;
    }

    /**
     * Routes: 0 normal (no call audio), 1 speaker, 2 Bluetooth, 3 handset; on the desk phone also
     * 5 Bluetooth headset, 6 USB headset and 7 RJ9 headset. With save the route is remembered in
     * USER_SAVED_ROUTE; with notifyUi the screens get 62 to redraw the speaker button.
     */
    public void setAudioRoute(int route, boolean save, boolean notifyUi) {
        LanvilioManager lm = lanvilio();
        if (lm != null) {
            // On the desk phone, the manager handles the route, the saving and the screen message
            // itself.
            lm.setAudioRoute(route, save, notifyUi);
            return;
        }
        switch (route) {
            case AppConstants.ROUTE_NONE:
                // ROUTE_NONE is ignored during local dialling; the other routes apply as usual.
                if (isLocalDialState()) {
                    return;
                }
                // Bluetooth and the speaker are released before the mode returns to normal.
                setBluetoothSco(false);
                audioManager.setSpeakerphoneOn(false);
                setAudioModeInNormal();
                break;
            case AppConstants.ROUTE_SPEAKER:
                // Each call route first sets communication mode, then turns off the other outputs;
                // speaker and Bluetooth never stay on together.
                setAudioModeInCommunication();
                setBluetoothSco(false);
                audioManager.setSpeakerphoneOn(true);
                break;
            case AppConstants.ROUTE_BLUETOOTH:
                setAudioModeInCommunication();
                audioManager.setSpeakerphoneOn(false);
                setBluetoothSco(true);
                break;
            case AppConstants.ROUTE_HANDSET:
                setAudioModeInCommunication();
                setBluetoothSco(false);
                audioManager.setSpeakerphoneOn(false);
                break;
            default:
                // An unknown route changes no audio, but it is still saved and announced below.
                break;
        }
        if (save) {
            USER_SAVED_ROUTE = route;
        }
        if (notifyUi) {
            sendMessageToUi(AppConstants.MSG_SPEAKER_IMAGE_UPDATE, 0, 0, null);
        }
    }

    /**
     * A ringer-mode change while a call rings re-applies ringing and vibration. When the Bluetooth
     * headset's audio link drops during a call routed to it, the call goes back to the handset;
     * either way the screens redraw the route (62).
     */
    private void registerAudioReceivers() {
        android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction())) {
                    // A ringer-mode change matters only while ringing. Otherwise it is ignored and
                    // no route message is sent.
                    if (ringtoneHandler.isRinging()) {
                        ringtoneHandler.updateRingerMode();
                    }
                    return;
                }
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                // The fall back to the handset happens only when the user had chosen Bluetooth and
                // a call exists. The fallback is saved, so later calls also start on the handset.
                if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && USER_SAVED_ROUTE == AppConstants.ROUTE_BLUETOOTH
                        && !callList.isEmpty()) {
                    // notifyUi is false because the route message is sent just below for the
                    // disconnected state.
                    setAudioRoute(AppConstants.ROUTE_HANDSET, true, false);
                }
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED || state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    sendMessageToUi(AppConstants.MSG_SPEAKER_IMAGE_UPDATE, 0, 0, null);
                }
            }
        };
        android.content.IntentFilter filter = new android.content.IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // The desk phone listens for ringer changes only; its Bluetooth audio state is not watched
        // here.
        if (!isLanvilioMode) {
            filter.addAction(OsCompatibility.getActionScoAudioStateChangeConstant());
        }
        OsCompatibility.registerReceiver(this, receiver, filter);
    }

    private void setBluetoothSco(boolean on) {
        if (on) {
            // Starting the Bluetooth audio link is asynchronous; the receiver reports when it
            // connects.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else if (audioManager.isBluetoothScoOn()) {
            // Turned off only when on, so repeated ROUTE_NONE or speaker requests make no calls to
            // stop it.
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * Chooses the route for a call: on the desk phone LanvilioManager chooses; else the saved one,
     * else Bluetooth when a headset is connected, else the handset. A non-zero argument forces
     * that route.
     */
    public void autoSetAudioRoute(int route) {
        LanvilioManager lm = lanvilio();
        if (lm != null) {
            lm.autoSetRouteInLanvilio();
            return;
        }
        // The order sets priority, and none of these routes is saved. For example, a saved speaker
        // route wins over a connected headset, and ALWAYS_ON_SPEAKER applies only when nothing is
        // saved and no headset is present.
        if (route != AppConstants.ROUTE_NONE) {
            setAudioRoute(route, false, true);
        } else if (USER_SAVED_ROUTE != AppConstants.ROUTE_NONE) {
            setAudioRoute(USER_SAVED_ROUTE, false, true);
        } else if (canBluetoothAvailable()) {
            setAudioRoute(AppConstants.ROUTE_BLUETOOTH, false, true);
        } else if (sharedPreference.getBoolean(AppConstants.ALWAYS_ON_SPEAKER, false)) {
            setAudioRoute(AppConstants.ROUTE_SPEAKER, false, true);
        } else {
            setAudioRoute(AppConstants.ROUTE_HANDSET, false, true);
        }
    }

    public int getCurrentVoiceChannel() {
        LanvilioManager lm = lanvilio();
        if (lm != null) {
            return lm.getCurrentVoiceChannel();
        }
        // Bluetooth is checked first, then the speaker; the result is never ROUTE_NONE.
        if (isBluetoothScoOn()) {
            return AppConstants.ROUTE_BLUETOOTH;
        }
        return audioManager.isSpeakerphoneOn() ? AppConstants.ROUTE_SPEAKER : AppConstants.ROUTE_HANDSET;
    }

    public boolean isSpeakerphoneOn() {
        LanvilioManager lm = lanvilio();
        return lm != null ? lm.isSpeakerphoneOn() : audioManager.isSpeakerphoneOn();
    }

    public boolean isBluetoothConnected() {
        LanvilioManager lm = lanvilio();
        return lm != null ? lm.isBluetoothConnected() : canBluetoothAvailable();
    }

    public boolean isUSBHeadsetConnected() {
        LanvilioManager lm = lanvilio();
        if (lm != null) {
            return lm.isUSBHeadsetConnected();
        }
        return hasOutputDevice(AudioDeviceInfo.TYPE_USB_HEADSET);
    }

    public boolean isBluetoothScoOn() {
        return audioManager.isBluetoothScoOn();
    }

    /**
     * True when a Bluetooth headset is connected and can carry call audio.
     */
    public boolean canBluetoothAvailable() {
        // A Bluetooth audio output device is checked first (API 23 and above), then the adapter's
        // headset profile. A missing Bluetooth permission counts as unavailable.
        if (hasOutputDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
            return true;
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public boolean isHeadPhoneConnected() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        }
        // A USB headset counts as headphones too.
        return hasOutputDevice(AudioDeviceInfo.TYPE_WIRED_HEADSET)
                || hasOutputDevice(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
                || hasOutputDevice(AudioDeviceInfo.TYPE_USB_HEADSET);
    }

    private boolean hasOutputDevice(int type) {
        // Before API 23 no device list exists, so this reports nothing, and callers fall back to
        // other checks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == type) {
                return true;
            }
        }
        return false;
    }

    public boolean isHandsetOffHook() {
        LanvilioManager lm = lanvilio();
        // Always false outside the desk phone.
        return lm != null && lm.isHookUp();
    }

    public void handleHardKeyEvent(int keyCode) {
        LanvilioManager lm = lanvilio();
        if (lm != null) {
            lm.handleHardKeyEvent(keyCode);
        }
    }

    public void processHardKeypadEvent(int keyCode, String key) {
        LanvilioManager lm = lanvilio();
        if (lm != null) {
            lm.processHardKeypadEvent(keyCode, key);
        }
    }

    public void setLocalDialState(boolean localDialState) {
        isLocalDialState = localDialState;
    }

    public boolean isLocalDialState() {
        return isLocalDialState;
    }

    public void setAudioModeInCommunication() {
        // The mode is set only when it differs, so repeated route changes do not reset it.
        if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    public void setAudioModeInNormal() {
        if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    public boolean isAudioModeInCommunication() {
        return audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
    }

    public boolean isAudioModeInNormal() {
        return audioManager.getMode() == AudioManager.MODE_NORMAL;
    }

    /**
     * Before the ringtone plays, the mode is remembered and set to ringtone; on the desk phone the
     * ring goes out on the hands-free channel.
     */
    public void setAudioModeInRingtone() {
        // The mode in force is saved on each call, and restoreAudioOnStopRinger puts it back.
        savedAudioMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        LanvilioManager lm = lanvilio();
        if (lm != null) {
            lm.setVoiceChannelForRing();
        }
    }

    public void restoreAudioOnStopRinger() {
        // Restored only while the mode is still ringtone, so a call already in communication mode
        // keeps it.
        if (audioManager.getMode() == AudioManager.MODE_RINGTONE) {
            audioManager.setMode(savedAudioMode);
        }
    }

    /**
     * Rings with the chosen ringtone (pref mobex_ringtone, the default one when unset, none when
     * it is empty for silent) and vibrates.
     */
    void startRinging(boolean repeat) {
        String ringtone = sharedPreference.getString(AppConstants.RINGTONE, null);
        if (ringtone == null) {
            ringtone = android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString();
        }
        ringtoneHandler.ring(ringtone, repeat);
        // Vibration uses the same repeat flag whatever the ringtone.
        ringtoneHandler.startVibration(repeat);
    }

    void stopRinging() {
        // Does nothing unless ringing, so every call change can call it freely.
        if (ringtoneHandler != null && ringtoneHandler.isRinging()) {
            ringtoneHandler.stopRing();
            restoreAudioOnStopRinger();
        }
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Proximity                                                                                  */
    /* ------------------------------------------------------------------------------------------ */

    private final SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Covered means a reading below the sensor's maximum range, capped at 5 cm. With a
            // range of 8, a reading of 3 is covered and 5 is not; with a range of 1, 0 is covered
            // and 1 is not.
            boolean blocked = event.values[0] < Math.min(event.sensor.getMaximumRange(), 5f);
            if (sharedPreference.getBoolean(AppConstants.INVERT_PROXIMITY_SENSOR, false)) {
                blocked = !blocked;
            }
            // Only changes are announced, so steady readings send no messages.
            if (blocked != isProximitySensorBlocked) {
                isProximitySensorBlocked = blocked;
                sendMessageToUi(AppConstants.MSG_PROXIMITY_CHANGE_EVENT, 0, 0, null);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private void startProximitySensor() {
        if (isProximityListening) {
            return;
        }
        if (sensorManager == null) {
            // The sensor is looked up once; a device without one never listens.
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        if (proximitySensor != null) {
            isProximityListening = sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void stopProximitySensor() {
        if (isProximityListening) {
            sensorManager.unregisterListener(proximityListener);
            isProximityListening = false;
        }
        // Reset, so the next call starts uncovered.
        isProximitySensorBlocked = false;
    }

    /**
     * True while the proximity sensor is covered during a call.
     */
    public boolean getProximityStatus() {
        return isProximitySensorBlocked;
    }

    public void acquireProximityWakeLock() {
        if (proximityWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Devices without this wake-lock level get nothing, and the screen stays under normal
            // control.
            if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                return;
            }
            proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "varta:proximity");
            // Not reference-counted, so one release undoes any number of acquires.
            proximityWakeLock.setReferenceCounted(false);
        }
        if (!proximityWakeLock.isHeld()) {
            proximityWakeLock.acquire();
        }
    }

    public void releaseProximityWakeLock() {
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Licences and features                                                                      */
    /* ------------------------------------------------------------------------------------------ */

    /**
     * Stored by provisioning when the file list arrives (RESPONSE_CODE 2 means not assigned):
     * false while the PBX refuses the client licence.
     */
    public boolean isLicenseTypeAssigned() {
        return sharedPreference.getBoolean(AppConstants.KEY_LICENSE_TYPE_ASSIGNED, AppConstants.DEFAULT_LICENSE_TYPE);
    }

    /**
     * A licensed feature is one that LicenseCnfg lists, and only while the licence is assigned.
     */
    public boolean isFeatureLicenseAvailable(int featureId) {
        // Both the licence flag and the licence table must agree.
        return isLicenseTypeAssigned() && mDatabaseManager.isFeatureIdAvailableInLicense(featureId);
    }

    /**
     * A feature is available when the class of service (PhoneCnfg) allows it in the current time
     * zone.
     */
    public boolean isFeatureAvailable(int featureId) {
        return mDatabaseManager.isFeatureAvailableInCoS(Utils.getCurrentTimeZone(), featureId);
    }

    public boolean isSmsOptionAvailable() {
        // Needs both the SMS licence and the SMS flag of the class of service.
        return isFeatureLicenseAvailable(AppConstants.FEATURE_SMS)
                && sharedPreference.getBoolean(AppConstants.STATUS_SMS_COS, false);
    }

    /**
     * IM goes to extensions only: a station number (type "0"), or a directory number that is a
     * SIP extension port.
     */
    public boolean isIMOptionAvailable(String numberType, int portType) {
        if (!isFeatureLicenseAvailable(AppConstants.FEATURE_IM)) {
            return false;
        }
        // Station and unknown numbers may be messaged. A directory number may be messaged only
        // when its port is the SIP extension port, and every other type gets no IM.
        if (AppConstants.CONTACT_TYPE_STATION.equals(numberType) || AppConstants.CONTACT_TYPE_UNKNOWN.equals(numberType)) {
            return true;
        }
        return AppConstants.CONTACT_TYPE_GLOBAL.equals(numberType)
                && portType == ClientServerProtocol.getValueOfTrunkSipExtnPort();
    }

    public boolean isVideoCallAvailable() {
        return isFeatureLicenseAvailable(AppConstants.FEATURE_VIDEO_CALL);
    }

    public boolean isCameraAvailable() {
        // Needs a camera and the CAMERA permission.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                && RequestPermission.checkSelfPermission(this, Manifest.permission.CAMERA);
    }

    public boolean isNativeContactEnable() {
        return sharedPreference.getBoolean(AppConstants.NATIVE_CONTACTS, false);
    }

    /**
     * Emergency numbers come with the desk phone's configuration only.
     */
    public boolean isEmergencyFeatureEnable() {
        return isLanvilioModeEnabled();
    }

    public boolean isEmergencyNumber(String number) {
        // Only the desk phone checks the emergency list.
        return isEmergencyFeatureEnable() && mDatabaseManager.isEmergencyNumber(number);
    }

    /**
     * Tap on the control-centre DND key while DND is on: the DND cancel request is sent, as the
     * menu's DND tile sends it.
     */
    public void cancelDnd() {
        if (warnIfNetworkOff()) {
            return;
        }
        // setFeatureStatus(false) marks the pending request as a cancel, so its result is read as
        // DND off. If another request is pending, nothing is sent and a toast says so.
        String data = "<DND><STATUS>" + AppConstants.CANCEL_FEATURE + "</STATUS></DND>";
        if (processHttpRequest(new HttpEvent(AppConstants.FEATURE_DO_NOT_DISTURB, "", data, false))) {
            setFeatureStatus(false);
        } else {
            showToast(R.string.http_rq_in_process);
        }
    }

    /* ------------------------------------------------------------------------------------------ */
    /* BLF keys                                                                                   */
    /* ------------------------------------------------------------------------------------------ */

    public void addBLFKey(BLFData blfData) {
        LanvilioManager lm = lanvilio();
        if (lm != null) {
            // Outside the desk phone, BLF keys are not drawn here.
            lm.addBlfKey(blfData);
        }
    }

    public void deleteBlfKey(int position) {
        LanvilioManager lm = lanvilio();
        if (lm != null) {
            lm.deleteBlfKey(position);
        }
    }

    /**
     * Trunk prefix of a BLF trunk identifier, by port type.
     */
    public String getTrunkNameFromType(int portType) {
        // For the UCE server type only the SIP trunk has a prefix, and other types give "".
        if (getServerType() == AppConstants.SERVER_SARVAM_UCE) {
            return portType == AppConstants.UCE_TRUNK_SIP_PORT ? "SIP" : "";
        }
        // For example, TRUNK_BRI_PORT gives "BRI" and an unknown type gives "".
        switch (portType) {
            case AppConstants.TRUNK_CO_PORT:
                return "CO";
            case AppConstants.TRUNK_BRI_PORT:
                return "BRI";
            case AppConstants.TRUNK_T1E1_PORT:
                return "T1E1";
            case AppConstants.TRUNK_ENM_PORT:
                return "EM";
            case AppConstants.TRUNK_MOBILE_PORT:
                return "MOB";
            case AppConstants.TRUNK_SIP_PORT:
                return "SIP";
            case AppConstants.TRUNK_LD_PORT:
                return "LD";
            default:
                return "";
        }
    }

    /**
     * Port part of a BLF trunk identifier: three digits.
     */
    public String getStringForPortNumber(int portType, int portNumber) {
        // Zero-padded to three digits with ASCII digits: 7 gives "007", and 1234 stays "1234".
        return String.format(Locale.ENGLISH, "%03d", portNumber);
    }

    /**
     * Channel (CH) or call-appearance (CA) part of a BLF trunk identifier: two digits.
     */
    public String getStringForChannelNumber(int portType, int channelNumber) {
        // Zero-padded to two digits: 5 gives "05".
        return String.format(Locale.ENGLISH, "%02d", channelNumber);
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Notifications                                                                              */
    /* ------------------------------------------------------------------------------------------ */

    private void updatePresenceNotification() {
        if (isExiting) {
            return;
        }
        StatusNotifications.getInstance(this).showNotificationForPresence();
    }

    /**
     * The active-call notification and the proximity sensor follow the call list; a call that ends
     * may leave a missed call behind.
     */
    void updateCallNotifications() {
        // Stopping the sensor also clears the covered flag. The wake lock is released here and on
        // exit.
        if (callList.isEmpty()) {
            StatusNotifications.getInstance(this).cancelActiveCallNotification();
            stopProximitySensor();
            releaseProximityWakeLock();
        } else {
            StatusNotifications.getInstance(this).showNotificationForActiveCall(buildCallNotificationData());
            // Starting an already-running sensor does nothing, so each call update may call this.
            startProximitySensor();
        }
    }

    /**
     * The desk phone's account view shows the user's presence while registered, else the
     * not-registered icon (status 10).
     */
    private void updateLanvilioAccountView() {
        LanvilioManager lm = lanvilio();
        if (lm == null) {
            return;
        }
        // Falls back to the SIP id when no user name is stored.
        String name = sharedPreference.getString(AppConstants.USER_NAME, "");
        if (TextUtils.isEmpty(name)) {
            name = sharedPreference.getString(AppConstants.SIP_ID, "");
        }
        int presence = isAppReady
                ? sharedPreference.getInt(AppConstants.PRESENCE_VALUE, AppConstants.PRESENCE_STATUS_PRESENT)
                : AppConstants.PRESENCE_ID_STATUS_NOT_REGISTERED;
        lm.updateAccountView(presence, name);
    }

    /**
     * Desk phone lights: the power light flashes fast while a call rings and slowly while missed
     * calls, voicemail or unread messages wait; the mute light is on while the current call is
     * muted (its facilities then offer unmute).
     */
    private void updateLanvilioLights() {
        LanvilioManager lm = lanvilio();
        if (lm == null) {
            return;
        }
        // The order sets priority: a ringing call wins over waiting missed calls, voicemail and
        // messages.
        if (isIncomingCallPresent()) {
            lm.setLightOnAndFlashForPower(AppConstants.ON_TIME, AppConstants.OFF_TIME_IC);
        } else if (mDatabaseManager.getTotalMissedCallCount() > 0 || sharedPreference.getInt(AppConstants.VMS_COUNT, 0) > 0
                || mDatabaseManager.getMsgUnreadCount(null) > 0) {
            lm.setLightOnAndFlashForPower(AppConstants.ON_TIME, AppConstants.OFF_TIME_VM_MSG_MISSEDCALL);
        } else {
            lm.setLightForPower(false);
        }
        // The mute light follows the first call. Its facilities offer unmute while it is muted.
        CallData current = callList.isEmpty() ? null : callList.get(0);
        lm.setLightForMute(current != null && current.facilityList != null
                && current.facilityList.contains(AppConstants.FACILITY_UNMUTE));
    }

    private CallNotificationData buildCallNotificationData() {
        // Called only while callList is non-empty; the first call is the current one after
        // sorting.
        CallData first = callList.get(0);
        int type;
        // For example, two calls give the multi-call type even when the first one rings, and one
        // ringing call gives the incoming type.
        if (callList.size() > 1) {
            type = AppConstants.NOTI_TYPE_MULTI_CALL;
        } else if (first.callState == AppConstants.CALL_STATE_IC) {
            type = AppConstants.NOTI_TYPE_IC_SINGLE_CALL;
        } else if (!TextUtils.isEmpty(first.contactName) || !TextUtils.isEmpty(first.contactNumber)) {
            type = AppConstants.NOTI_TYPE_ACTIVE_CALL;
        } else {
            type = AppConstants.NOTI_TYPE_DEFAULT;
        }
        String name = !TextUtils.isEmpty(first.contactName) ? first.contactName : first.contactNumber;
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Locked means a keyguard is shown or the device is not interactive.
        boolean locked = (km != null && km.isKeyguardLocked())
                || (pm != null && !OsCompatibility.isDeviceInInteractiveState(pm));
        // Video is shown only for a video call while the video licence is available. The last flag
        // but one is true when no screen is registered.
        return new CallNotificationData(type, name, first.transactionId,
                first.callMode == AppConstants.CALLMODE_VIDEO && isVideoCallAvailable(), callback == null, locked);
    }

    void updateMissedCallNotification() {
        int count = mDatabaseManager.getTotalMissedCallCount();
        if (count > 0) {
            StatusNotifications.getInstance(this).showNotificationForMissedCall(count);
        } else {
            StatusNotifications.getInstance(this).cancelMissedCallNotification();
        }
        // The broadcast is limited to this package.
        sendBroadcast(new Intent(AppConstants.ACTION_MISSED_CALL_COUNT_CHANGE).setPackage(getPackageName()));
    }

    /**
     * The General configuration brings the voicemail count as temp_vms_count; it becomes the
     * count the screens show (vms_count), and a changed non-zero count is announced.
     */
    void updateVoicemailNotification() {
        int previous = sharedPreference.getInt(AppConstants.VMS_COUNT, 0);
        // Without temp_vms_count the stored count is kept. For example, a stored 2 and a temp 3
        // store 3 and announce it; a temp 3 again stores 3 without announcing; a temp 0 cancels
        // the notification.
        int count = sharedPreference.getInt(AppConstants.TEMP_VMS_COUNT, previous);
        sharedPreference.edit().putInt(AppConstants.VMS_COUNT, count).apply();
        if (count == 0) {
            StatusNotifications.getInstance(this).cancelVoicemailsNotification();
        } else if (count != previous) {
            StatusNotifications.getInstance(this).showNotificationForVoiceMail(count);
        }
    }

    /**
     * A received message is not announced while its conversation is open.
     */
    void updateUnreadMsgNotification(String senderNumber) {
        // A message from the open conversation leaves the notification as it is.
        if (senderNumber != null && senderNumber.equals(DETAIL_MSG_NUMBER)) {
            return;
        }
        // A count of zero cancels the notification.
        int count = mDatabaseManager.getMsgUnreadCount(null);
        if (count > 0) {
            StatusNotifications.getInstance(this).showNotificationForUnreadMsg(count);
        } else {
            StatusNotifications.getInstance(this).cancelUnreadMsgNotification();
        }
    }

    public void cancelUnreadMsgNotification() {
        StatusNotifications.getInstance(this).cancelUnreadMsgNotification();
    }

    public void cancelMissedCallNotification() {
        StatusNotifications.getInstance(this).cancelMissedCallNotification();
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Provisioning                                                                               */
    /* ------------------------------------------------------------------------------------------ */

    /**
     * Sends a GET of a configuration file or a POST of a feature request to the PBX. False while
     * another request is pending. The result comes back as 3, 4 or 69 with arg1 = the request id.
     */
    public boolean processHttpRequest(HttpEvent httpEvent) {
        // Every access goes through httpHandler, which attaches this application first.
        return httpHandler().processHttpRequest(httpEvent);
    }

    /**
     * True when no request can go out now (no network); the user is told why.
     */
    public boolean warnIfNetworkOff() {
        if (isNetworkReachable()) {
            return false;
        }
        showToast(getNetworkOffErrorId());
        return true;
    }

    public int getHttpReqId() {
        return httpHandler().getHttpReqId();
    }

    public boolean isGetReq() {
        return httpHandler().isGetReq();
    }

    /**
     * Whether the pending DND or call-forward request sets (true) or cancels (false) the feature.
     */
    public void setFeatureStatus(boolean status) {
        httpHandler().setFeatureStatus(status);
    }

    /**
     * The provisioning part of initializeAppParameters.
     */
    private void initializeProvisioningParameters() {
        // Reset before each configuration start.
        configStatus = ConfigStatus.NOT_CONFIGURED;
        configSubState = AppConstants.NOT_SET;
        sipValidationStatus = SipParaValidationStatus.VALID_PARA;
        isDialogCancelled = false;
        // The device id names this client to the PBX and is part of the provisioning password.
        if (TextUtils.isEmpty(sharedPreference.getString(AppConstants.SYS_UUID, ""))) {
            // The id is created once and kept. ANDROID_ID is used when it is available; otherwise
            // a random UUID's hex, cut to DEVICE_ID_MAX_LENGTH, is used. Either way it is
            // upper-cased.
            String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, AppConstants.DEVICE_ID_MAX_LENGTH);
            }
            // commit, not apply, so the id is stored before the handler below can read it.
            sharedPreference.edit().putString(AppConstants.SYS_UUID, deviceId.toUpperCase(Locale.ENGLISH)).commit();
        }
        // Called for its attach side effect.
        httpHandler();
    }

    /**
     * Reads the server parameters of a provisioning file (content: or file: URI):
     * &lt;SERVER_PARA&gt; with INT_SERVER_ADDR, INT_SERVER_PORT, EXT_SERVER_ADDR, EXT_SERVER_PORT,
     * HTTPS (0/1) and LOCATION (0/1/2). They replace the server settings, the screen is told (80),
     * and configuration starts; a file that cannot be used is reported (81).
     */
    public void startAutoSignIn(Uri uri) {
        java.util.HashMap<String, String> para = new java.util.HashMap<>();
        String error = null;
        try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
            org.xmlpull.v1.XmlPullParser parser = android.util.Xml.newPullParser();
            parser.setInput(in, null);
            String tag = null;
            // A flat parse. Each element's text is stored under its own tag name wherever it sits,
            // and a later element with the same name overwrites the earlier one. Text after a
            // closing tag is ignored.
            for (int type = parser.getEventType(); type != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == org.xmlpull.v1.XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (type == org.xmlpull.v1.XmlPullParser.TEXT && tag != null) {
                    para.put(tag, parser.getText().trim());
                } else if (type == org.xmlpull.v1.XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            // Any read or parse failure becomes the reported error; values parsed before it are
            // not used.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        // HTTPS only for the exact text "1"; anything else, including absence, means plain HTTP.
        boolean https = "1".equals(para.get("HTTPS"));
        String intAddr = para.containsKey("INT_SERVER_ADDR") ? para.get("INT_SERVER_ADDR") : "";
        String extAddr = para.containsKey("EXT_SERVER_ADDR") ? para.get("EXT_SERVER_ADDR") : "";
        // Missing ports take the scheme's default; for example, HTTPS set and no INT_SERVER_PORT
        // gives DEFAULT_HTTPS_SERVER_PORT.
        String defaultPort = https ? AppConstants.DEFAULT_HTTPS_SERVER_PORT : AppConstants.DEFAULT_HTTP_SERVER_PORT;
        String intPort = TextUtils.isEmpty(para.get("INT_SERVER_PORT")) ? defaultPort : para.get("INT_SERVER_PORT");
        String extPort = TextUtils.isEmpty(para.get("EXT_SERVER_PORT")) ? defaultPort : para.get("EXT_SERVER_PORT");
        String location = TextUtils.isEmpty(para.get("LOCATION")) ? AppConstants.LOCATION_AUTOMATIC : para.get("LOCATION");
        // At least one address must be given, and both ports must be valid for the scheme. Only
        // the first problem found is reported.
        if (error == null && TextUtils.isEmpty(intAddr) && TextUtils.isEmpty(extAddr)) {
            error = getString(R.string.alert_prog_server_addr);
        } else if (error == null && (!Utils.isValidPort(intPort, https) || !Utils.isValidPort(extPort, https))) {
            error = getString(R.string.incorrect_server_port);
        }
        Bundle bundle = new Bundle();
        if (error != null) {
            bundle.putString(AppConstants.KEY_MSG_STRING, getString(R.string.auto_sign_in_read_error, error));
            sendMessageToUi(AppConstants.MSG_CONFIG_PARA_READ_ERROR, 0, 0, bundle);
            return;
        }
        // commit, so the configuration started below reads the new values. Ports go to the secure
        // or the plain keys according to HTTPS, and the other pair is left as it was.
        sharedPreference.edit()
                .putString(AppConstants.INT_SERVER_ADDR, intAddr)
                .putString(AppConstants.EXT_SERVER_ADDR, extAddr)
                .putString(https ? AppConstants.INT_SECURE_SERVER_PORT : AppConstants.INT_SERVER_PORT, intPort)
                .putString(https ? AppConstants.EXT_SECURE_SERVER_PORT : AppConstants.EXT_SERVER_PORT, extPort)
                .putBoolean(AppConstants.KEY_HTTPS_SECURE_FLAG, https)
                .putString(AppConstants.USER_LOCATION, location)
                .commit();
        // The message names the internal address, or the external one when no internal address is
        // given.
        bundle.putString(AppConstants.KEY_MSG_STRING, getString(R.string.auto_sign_in_server_para_set,
                TextUtils.isEmpty(intAddr) ? extAddr : intAddr));
        sendMessageToUi(AppConstants.MSG_OVERRIDE_SERVER_PARA, 0, 0, bundle);
        // Restarts configuration as a settings change, so the old server MAC is forgotten.
        onServerSettingsChanged(null);
    }

    public void sendAutoSignInStoragePermMsg() {
        Bundle bundle = new Bundle();
        bundle.putString(AppConstants.KEY_MSG_STRING,
                String.format(Locale.ENGLISH, getString(R.string.storage_permission_msg), getString(R.string.app_name)));
        sendMessageToUi(AppConstants.MSG_DISPLAY_PERMISSION_ALERT, 0, 0, bundle);
    }

    /**
     * The address the user's location needs is set: internal (in office, or on the desk phone),
     * external (out of office), either one (automatic).
     */
    public boolean isServerParaConfigured() {
        String internal = sharedPreference.getString(AppConstants.INT_SERVER_ADDR, "");
        String external = sharedPreference.getString(AppConstants.EXT_SERVER_ADDR, "");
        // The desk phone counts as in the office.
        if (isLanvilioModeEnabled() || AppConstants.LOCATION_IN_OFFICE.equals(getUserLocation())) {
            return !TextUtils.isEmpty(internal);
        }
        if (AppConstants.LOCATION_OUT_OF_OFFICE.equals(getUserLocation())) {
            return !TextUtils.isEmpty(external);
        }
        return !TextUtils.isEmpty(internal) || !TextUtils.isEmpty(external);
    }

    /**
     * The UCE server must speak at least the supported protocol version, the others must run at
     * least the server version this client needs (versions compared part by part as numbers).
     */
    public boolean isServerCompatible() {
        int serverType = getServerType();
        String received;
        int[] required;
        if (serverType == AppConstants.SERVER_SARVAM_UCE) {
            received = sharedPreference.getString(AppConstants.PROTOCOL_VERSION, "");
            String supported = isLanvilioModeEnabled() ? AppConstants.UCE_LANVILIO_SUPPORTED_PROTOCOL_VER : AppConstants.UCE_SUPPORTED_PROTOCOL_VER;
            required = parseVersion(supported);
        } else {
            received = sharedPreference.getString(AppConstants.SERVER_VER_RECEIVED, "");
            if (isLanvilioModeEnabled()) {
                required = new int[]{AppConstants.REQ_LANVILIO_SERVER_VERSION, AppConstants.REQ_LANVILIO_SERVER_REVISION, AppConstants.REQ_LANVILIO_SERVER_SUB_REVISION};
            } else if (serverType == AppConstants.SERVER_ETERNITY_NE) {
                required = new int[]{AppConstants.REQ_SERVAM_NE_SERVER_VERSION, AppConstants.REQ_SERVAM_NE_SERVER_REVISION, AppConstants.REQ_SERVAM_NE_SERVER_SUB_REVISION};
            } else if (serverType == AppConstants.SERVER_ETERNITY_PENX) {
                required = new int[]{AppConstants.REQ_SARVAM_PENX_SERVER_VERSION, AppConstants.REQ_SARVAM_PENX_SERVER_REVISION, AppConstants.REQ_SARVAM_PENX_SERVER_SUB_REVISION};
            } else {
                required = new int[]{AppConstants.REQ_SERVER_VERSION, AppConstants.REQ_SERVER_REVISION, AppConstants.REQ_SERVER_SUB_REVISION};
            }
        }
        // Missing parts count as 0, and parts beyond the required ones are ignored. With required
        // 2.1.0: "2.0.9" fails at the second part (0 < 1), "2.1" passes as 2.1.0, and "3" passes
        // (3 > 2).
        int[] version = parseVersion(received);
        for (int i = 0; i < required.length; i++) {
            int part = i < version.length ? version[i] : 0;
            if (part != required[i]) {
                return part > required[i];
            }
        }
        return true;
    }

    public String getServerMacAddress() {
        return sharedPreference.getString(AppConstants.SERVER_MAC_ADDR, AppConstants.DEFAULT_SERVER_MAC_ADDRESS);
    }

    public void setServerMacAddress(String serverMacAddress) {
        sharedPreference.edit().putString(AppConstants.SERVER_MAC_ADDR, serverMacAddress).apply();
    }

    /**
     * A server MAC is known for the server the settings name (not while new settings wait for
     * their first file list).
     */
    public boolean isServerMacAddressReceived() {
        String mac = getServerMacAddress();
        // While new settings wait for their first file list, no MAC counts as received, whatever
        // is stored.
        return !isServerSettingsChanged && !TextUtils.isEmpty(mac) && !AppConstants.DEFAULT_SERVER_MAC_ADDRESS.equals(mac);
    }

    public void setSettingsChanged(boolean isChanged) {
        isServerSettingsChanged = isChanged;
    }

    private void onEulaAccepted(Event event) {
        httpHandler().startConfiguration();
    }

    private void onFirmwareUpdate(Event event) {
        httpHandler().downloadAppPackage();
    }

    /**
     * New server settings: the configuration starts again from the file list, as for a server
     * that has never configured this client.
     */
    private void onServerSettingsChanged(Event event) {
        // The MAC is reset to the default, so isServerMacAddressReceived is false until the server
        // sends its own.
        setSettingsChanged(true);
        setServerMacAddress(AppConstants.DEFAULT_SERVER_MAC_ADDRESS);
        httpHandler().startConfiguration();
    }

    /**
     * Fetches the whole configuration again.
     */
    private void onResync(Event event) {
        // Unlike a settings change, the settings-changed flag is left as it is.
        setServerMacAddress(AppConstants.DEFAULT_SERVER_MAC_ADDRESS);
        httpHandler().startConfiguration();
    }

    /**
     * Set by onServerSettingsChanged and through setSettingsChanged.
     */
    private boolean isServerSettingsChanged = false;

    private HTTPHandler httpHandler() {
        HTTPHandler handler = HTTPHandler.getInstance();
        // Re-attached on every use, so the handler always refers to this application.
        handler.attach(this);
        return handler;
    }

    private static int[] parseVersion(String version) {
        // Each part has its non-digits removed before parsing: "2b" gives 2, and "rc" gives 0.
        // Empty input gives a single 0, and a part too large for int also gives 0.
        String[] parts = version.trim().split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i].replaceAll("\\D", ""));
            } catch (NumberFormatException e) {
                numbers[i] = 0;
            }
        }
        return numbers;
    }

    /* ------------------------------------------------------------------------------------------ */
    /* Call control                                                                               */
    /* ------------------------------------------------------------------------------------------ */

    /** The SIP engine (a native library on a phone; stubs/sip here) and the call-control state. */
    private SipEngine sipEngine;
    /**
     * Moved through the States values by startSipRegistration, onRegistrationResult and
     * deregisterOnExit.
     */
    private States currentState = States.IDLE;
    /** Calls and messages made before registration; they go out once the client is registered. */
    private final ArrayList<EventData> ogCallOrMessageQueue = new ArrayList<>();
    /** Far ends that are typing a message to us. */
    private final HashSet<String> composingNumbers = new HashSet<>();
    /** BLF states by subscribed extension or trunk identifier (AppConstants BLF_STATUS_*). */
    private final HashMap<String, Integer> blfStates = new HashMap<>();
    /** The engine's view of each call in callList, by transaction id. */
    private final HashMap<String, SipEngine.Call> sipCalls = new HashMap<>();
    /** The contact each outgoing call was placed to, for its call-log row. */
    private final HashMap<String, ContactData> dialledContacts = new HashMap<>();
    private boolean isTransmitVideoEnabled = true;
    /**
     * makeCall, MAKE_CALL and isNewOGCallEnabled stop at this many calls; calls the engine reports
     * are listed without this check.
     */
    private static final int MAX_CALLS = 4;
    /**
     * Whole seconds; any remainder below 1000 ms is dropped.
     */
    private static final int REG_RETRY_SECONDS = AppConstants.REG_RETRY_TIMER / 1000;

    /**
     * Posted by startSipRegistration. It is removed by a registration result, by a new attempt or
     * by exit.
     */
    private final Runnable regTimeoutTask = () -> {
        regSubState = AppConstants.REG_REQUEST_TIME_OUT;
        sendMessageToUi(AppConstants.MSG_REGISTERING_TIMEOUT, 0, 0, null);
        scheduleRegistrationRetry();
    };

    /** Counts down the retry delay once a second (71), then registers again. */
    private final Runnable regRetryTask = new Runnable() {
        @Override
        public void run() {
            // For example, with regRequestTime 3: after 1 s it shows 2, after 2 s it shows 1, and
            // after 3 s it registers. The register goes out REG_RETRY_SECONDS seconds after
            // scheduling.
            if (--regRequestTime > 0) {
                sendMessageToUi(AppConstants.MSG_UPDATE_REGISTRATION_TIMER, 0, 0, null);
                msgHandler.postDelayed(this, 1000);
            } else {
                startSipRegistration();
            }
        }
    };

    /** Sends the speech time of the current call (90) once a second while a call is in speech. */
    private final Runnable callTimerTask = new Runnable() {
        @Override
        public void run() {
            // The task stops rescheduling itself once the list is empty; onCallListChanged removes
            // it then as well.
            if (callList.isEmpty()) {
                return;
            }
            SipEngine.Call call = sipCalls.get(callList.get(0).transactionId);
            // Only the first call counts, and only once the engine has a connect time. Seconds are
            // truncated, so 61900 ms gives 61.
            if (call != null && callList.get(0).speechTimerFlag != 0 && call.connectTime > 0) {
                Bundle bundle = new Bundle();
                bundle.putLong(AppConstants.KEY_CALL_TIME, (System.currentTimeMillis() - call.connectTime) / 1000);
                sendMessageToUi(AppConstants.MSG_UPDATE_CALL_TIMER, 0, 0, bundle);
            }
            // The task keeps ticking while any call exists, even when none is in speech.
            msgHandler.postDelayed(this, 1000);
        }
    };

    private final SipEngine.Listener sipListener = new SipEngine.Listener() {
        @Override
        public void onRegistration(boolean registered, int statusCode, int reasonCode) {
            // Only the result and the reason code matter; the status code is not used.
            onRegistrationResult(registered, reasonCode);
        }

        @Override
        public void onCallUpdate(SipEngine.Call call) {
            onSipCallUpdate(call);
        }

        @Override
        public void onRemoteMediaSwitch(SipEngine.Call call, int mode) {
            // Only a request for video waits for the user's answer; a switch to audio is applied.
            remoteSwitchPending = mode == AppConstants.CALLMODE_VIDEO;
            sendMessageToUi(AppConstants.MSG_REMOTE_SWITCHED_CALL, 0, 0, null);
        }

        @Override
        public void onMediaSwitchResult(SipEngine.Call call, boolean accepted) {
            // The local switch ends whatever the answer. The call is refreshed from the engine
            // first, and the screen is unlocked last.
            audioVideoSwitch = false;
            onSipCallUpdate(call);
            if (accepted) {
                sendMessageToUi(AppConstants.MSG_SDP_UPDATED, 0, 0, null);
            }
            sendMessageToUi(AppConstants.MSG_UNLOCK_GUI, 0, 0, null);
        }

        @Override
        public void onMessageResult(int uniqueId, boolean isSms, boolean delivered) {
            // The sent status is stored before the screens are told.
            mDatabaseManager.updateMsgSentStatus(uniqueId, delivered ? AppConstants.MSG_SENT_STATUS_SENT : AppConstants.MSG_SENT_STATUS_NOT_SENT);
            int what;
            if (isSms) {
                what = delivered ? AppConstants.MSG_SMS_SUCCESSFUL : AppConstants.MSG_SMS_FAILED;
            } else {
                what = delivered ? AppConstants.MSG_IM_SUCCESSFUL : AppConstants.MSG_IM_FAILED;
            }
            sendMessageToUi(what, 0, 0, null);
        }

        @Override
        public void onMessage(String from, String name, String text, boolean isSms) {
            onMessageReceived(from, name, text, isSms);
        }

        @Override
        public void onIsComposing(String from, boolean typing) {
            // The set drives isIsComposingActive, and an incoming message clears its sender.
            if (typing) {
                composingNumbers.add(from);
            } else {
                composingNumbers.remove(from);
            }
            Bundle bundle = new Bundle();
            bundle.putString(String.valueOf(AppConstants.IM_IS_COMPOSING_STATE),
                    String.valueOf(typing ? AppConstants.REMOTE_IS_TYPING : AppConstants.REMOTE_IS_NOT_TYPING));
            bundle.putString(String.valueOf(AppConstants.IM_NUMBER), from);
            sendMessageToUi(AppConstants.MSG_IS_COMPOSING_RECV, 0, 0, bundle);
        }

        @Override
        public void onPresence(String number, int statusId) {
            // The status text comes from the database when present, else from the fallbacks in
            // getPresenceMessage.
            mDatabaseManager.updatePresenceStatus(number, statusId, getPresenceMessage(statusId));
            sendMessageToUi(AppConstants.MSG_PRESENCE_NOTIFY, 0, 0, null);
        }

        @Override
        public void onBlf(String id, int status) {
            // Stored for every identifier, so getBlfStatus sees it even with no key drawn. On the
            // desk phone, every key with this identifier is updated.
            blfStates.put(id, status);
            LanvilioManager lm = lanvilio();
            if (lm != null) {
                for (BLFData blfData : mDatabaseManager.getBLFList()) {
                    if (id.equals(getBlfId(blfData))) {
                        blfData.blfStatus = status;
                        lm.updateBlfKey(blfData);
                    }
                }
            }
            sendMessageToUi(AppConstants.MSG_BLF_NOTIFY, 0, 0, null);
        }

        @Override
        public void onBandwidth(boolean low) {
            isLowBandwidth = low;
            sendMessageToUi(AppConstants.MSG_BANDWIDTH_REPORT, 0, 0, null);
        }

        /** The current time zone decides the class of service and the schedules that apply. */
        @Override
        public void onTimeZone(int timeZone) {
            // The new zone is stored with the copied flags in one commit, so the values are
            // written before the screens react.
            SharedPreferences.Editor tzEditor = sharedPreference.edit().putInt(AppConstants.TIME_ZONE_STATUS, timeZone);
            // The directory statuses of the new time zone become the current ones (PhoneCnfgData).
            String suffix = new String[]{"wh", "bh", "nh"}[timeZone];
            // Four flags are copied from the zone's stored set. global_dir_status comes from
            // global_dir_status_<suffix>, and global_dir_partN_status from
            // global_dir_partN_<suffix>. timeZone must be 0, 1 or 2, and a missing source copies
            // as false.
            for (String part : new String[]{"status", "part1", "part2", "part3"}) {
                tzEditor.putBoolean(part.equals("status") ? "global_dir_status" : "global_dir_" + part + "_status",
                        sharedPreference.getBoolean("global_dir_" + part + "_" + suffix, false));
            }
            tzEditor.commit();
            sendMessageToUi(AppConstants.MSG_TIME_ZONE_CHANGED, 0, 0, null);
        }
    };

    /**
     * Creates the call-control parts (engine listener, mediaHandler, wifiHandler) at start-up.
     */
    private void initCallControl() {
        mediaHandler = new MediaHandler(this);
        wifiHandler = new WifiHandler(this);
        sipEngine = new SipEngine(this, sipListener);
        // Engine console logging follows the detail-logs preference from the start.
        sipEngine.setConsoleLogs(sharedPreference.getBoolean(AppConstants.ENABLE_DETAIL_LOGS, false));
    }

    /**
     * Registers the SIP account with the PBX's registrar (10 now; then 11, 12, 59 or 77).
     */
    public void startSipRegistration() {
        // Clearing both tasks first keeps a manual restart, a retry and a timeout from
        // overlapping.
        msgHandler.removeCallbacks(regRetryTask);
        msgHandler.removeCallbacks(regTimeoutTask);
        String registrar = getRegServerAddr();
        // Without a registrar nothing is scheduled, the state stays as it was, and no retry
        // follows.
        if (TextUtils.isEmpty(registrar)) {
            sendMessageToUi(AppConstants.MSG_NO_REG_SERVER_ADDR, 0, 0, null);
            return;
        }
        currentState = States.SIP_REGISTRATION;
        regSubState = AppConstants.REGISTERING;
        isSipStackInitialized = true;
        sendMessageToUi(AppConstants.MSG_REGISTERING, 0, 0, null);
        // Posted before register, so a result that arrives at once still finds the timeout and
        // removes it.
        msgHandler.postDelayed(regTimeoutTask, AppConstants.REG_REQ_TIMEOUT_TIMER);
        int port = 5060;
        try {
            // The port key follows the same office choice as getRegServerAddr. A missing or
            // non-numeric value gives 5060.
            port = Integer.parseInt(sharedPreference.getString(isOutOfOffice() ? AppConstants.EXT_REG_SER_PORT : AppConstants.INT_REG_SER_PORT, "5060"));
        } catch (NumberFormatException e) {
            Log.e(debugTag, "Invalid registrar port: " + e);
        }
        // Settings are pushed before every register, so changed advanced settings or codec orders
        // take effect on the next registration.
        setSipSettings();
        sipEngine.register(sharedPreference.getString(AppConstants.SIP_ID, ""), registrar, port);
    }

    private void onRegistrationResult(boolean registered, int reasonCode) {
        msgHandler.removeCallbacks(regTimeoutTask);
        if (registered) {
            currentState = States.REGISTERED;
            regSubState = AppConstants.REGISTERED;
            isAppReady = true;
            sendMessageToUi(AppConstants.MSG_REGISTERED, 0, 0, null);
            // Subscriptions and queued calls go out only after success; the queued calls then see
            // isAppReady true.
            subscribeBuddiesAndBlfs();
            sendQueuedCallsAndMessages();
        } else if (reasonCode == AppConstants.SIP_REASON_CODE_LICENSE_NOT_ASSIGNED) {
            // The PBX has not assigned the client licence: no retry, the licence dialog is shown.
            currentState = States.IDLE;
            regSubState = AppConstants.REG_REQUEST_FAILED;
            isAppReady = false;
            isAppFailedDueToLicense = true;
            sendMessageToUi(AppConstants.MSG_LICENSE_TYPE_NOT_ASSIGNED_SIP, 0, 0, null);
        } else {
            // A plain failure keeps currentState at SIP_REGISTRATION and retries after the
            // countdown.
            regSubState = AppConstants.REG_REQUEST_FAILED;
            isAppReady = false;
            sendMessageToUi(AppConstants.MSG_REGISTRATION_FAIL, 0, 0, null);
            scheduleRegistrationRetry();
        }
    }

    private void scheduleRegistrationRetry() {
        regRequestTime = REG_RETRY_SECONDS;
        sendMessageToUi(AppConstants.MSG_UPDATE_REGISTRATION_TIMER, 0, 0, null);
        msgHandler.postDelayed(regRetryTask, 1000);
    }

    private void subscribeBuddiesAndBlfs() {
        ArrayList<String> buddies = mDatabaseManager.getBuddyContactList();
        if (buddies != null) {
            for (String number : buddies) {
                // The second argument true subscribes each stored buddy, and each BLF key below,
                // on every successful registration.
                sipEngine.subscribePresence(number, true);
            }
        }
        for (BLFData blfData : mDatabaseManager.getBLFList()) {
            sipEngine.subscribeBlf(getBlfId(blfData), true);
        }
    }

    /**
     * The subscription identifier of a BLF key: the extension, or the trunk prefix, port and the
     * "CH"/"CA" part, built as BLFActivity builds it.
     */
    private String getBlfId(BLFData blfData) {
        // For example, on the UCE server type a SIP trunk on port 7, channel 3 gives "SIP007CA03",
        // and channel 0 gives "SIP007". On other types BRI and T1E1 always carry a channel: BRI
        // port 12, channel 0 gives "BRI012CH00".
        if (blfData.blfType == AppConstants.BLF_TYPE_EXTENSION) {
            return blfData.extensionNumber;
        }
        String id = getTrunkNameFromType(blfData.trunkType) + getStringForPortNumber(blfData.trunkType, blfData.portNumber);
        if (getServerType() == AppConstants.SERVER_SARVAM_UCE) {
            if (blfData.trunkType == AppConstants.UCE_TRUNK_SIP_PORT && blfData.channelNumber != 0) {
                id += "CA" + getStringForChannelNumber(blfData.trunkType, blfData.channelNumber);
            }
        } else if (blfData.trunkType == AppConstants.TRUNK_BRI_PORT || blfData.trunkType == AppConstants.TRUNK_T1E1_PORT) {
            id += "CH" + getStringForChannelNumber(blfData.trunkType, blfData.channelNumber);
        } else if (blfData.trunkType == AppConstants.TRUNK_SIP_PORT && blfData.channelNumber != 0) {
            id += "CA" + getStringForChannelNumber(blfData.trunkType, blfData.channelNumber);
        }
        return id;
    }

    /**
     * The last state the PBX reported for a BLF key (AppConstants BLF_STATUS_*), idle if none.
     */
    public int getBlfStatus(BLFData blfData) {
        Integer status = blfStates.get(getBlfId(blfData));
        // Keys the engine has not reported on, and removed keys, read as idle.
        return status == null ? AppConstants.BLF_STATUS_IDLE : status;
    }

    private String getPresenceMessage(int statusId) {
        // A database text wins; otherwise the English fallbacks apply, and unknown ids read
        // "Absent".
        String message = mDatabaseManager.getPresenceString(statusId);
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        switch (statusId) {
            case AppConstants.PRESENCE_STATUS_PRESENT:
                return "Present";
            case AppConstants.PRESENCE_STATUS_AWAY:
                return "Away";
            case AppConstants.PRESENCE_STATUS_ON_THE_PHONE:
                return "On the phone";
            case AppConstants.PRESENCE_STATUS_DO_NOT_DISTURB:
                return "Do not disturb";
            case AppConstants.PRESENCE_STATUS_BUSY:
                return "Busy";
            case AppConstants.PRESENCE_ID_STATUS_NOT_REGISTERED:
                return "Not registered";
            default:
                return "Absent";
        }
    }

    public boolean sendSipEvent(Event event, boolean isCallEvent) {
        if (event == null) {
            return false;
        }
        EventData data = event.getEventData();
        // The first call in the sorted list is the current call that most events act on.
        CallData current = callList.isEmpty() ? null : callList.get(0);
        String tid = current == null ? null : current.transactionId;
        switch (event.getEventType()) {
            case MAKE_CALL: {
                // Feature calls check registration, cellular calls and the call limit here;
                // makeFeatureCall checks again with messages to the user.
                if (data != null && data.isCallFeature && isAppReady && !isCellularCallPresent && callList.size() < MAX_CALLS) {
                    // page a zone (34) or join a scheduled conference (23)
                    makeFeatureCall(data.featureType, data.featureType == AppConstants.FEATURE_JOIN_SCHEDULED_CONFERENCE ? data.conferenceNumber : data.number, data.conferencePassword);
                    return true;
                }
                // The number comes from the event data, else from the event's message text; queued
                // tel: calls arrive with both.
                String number = data != null && !TextUtils.isEmpty(data.contactNumber) ? data.contactNumber : event.eventMessage;
                // No message to the user here. sendQueuedCallsAndMessages shows the failure screen
                // when this returns false.
                if (!isAppReady || TextUtils.isEmpty(number) || callList.size() >= MAX_CALLS || isCellularCallPresent) {
                    return false;
                }
                ContactData contact = new ContactData();
                contact.number = number;
                contact.name = data == null || data.contactName == null ? "" : data.contactName;
                // Video only when requested and licensed; otherwise audio.
                int mode = data != null && data.callMode == AppConstants.CALLMODE_VIDEO && isVideoCallAvailable() ? AppConstants.CALLMODE_VIDEO : AppConstants.CALLMODE_AUDIO;
                placeCall(contact, mode);
                return true;
            }
            case END_CALL:
                if (current == null) {
                    return false;
                }
                // Local and temporary calls never reached the engine, so they are only removed
                // from the list.
                if (current.callState == AppConstants.CALL_STATE_TEMP || current.callState == AppConstants.CALL_STATE_LOCAL) {
                    removeLocalCall(current);
                } else {
                    sipEngine.hangUp(tid);
                }
                return true;
            case REJECT_IC_CALL: {
                // Without data, the first call is rejected.
                CallData callData = getCallAt(data == null ? 0 : data.callPosition);
                if (callData == null) {
                    return false;
                }
                stopRinging();
                sipEngine.reject(callData.transactionId);
                return true;
            }
            case REJECT_DIAL: {
                // The call being dialled, wherever it is in the list.
                CallData dialCall = findDialCall();
                if (dialCall == null) {
                    return false;
                }
                sipEngine.hangUp(dialCall.transactionId);
                return true;
            }
            case TAP_EVENT: {
                CallData callData = data == null ? null : getCallAt(data.callPosition);
                if (callData == null) {
                    return false;
                }
                // Answering goes through processTapEvent, which stops ringing and picks the mode.
                if (data.feature == AppConstants.FACILITY_CALL_ANSWER) {
                    processTapEvent(data.callPosition, data.callMode);
                } else {
                    sipEngine.facility(callData.transactionId, data.feature, null);
                }
                return true;
            }
            case DIGIT:
                if (current == null || TextUtils.isEmpty(event.eventMessage)) {
                    return false;
                }
                sipEngine.digit(tid, event.eventMessage);
                return true;
            case XFER_TO_HELD_CALL:
            case INCLUDE_HELD_PARTY:
                if (current == null || data == null) {
                    return false;
                }
                // The current call gets the facility, with the held call's transaction id as its
                // argument.
                sipEngine.facility(tid, data.feature, data.transactionId);
                return true;
            case ASSIGN_ACCOUNT_CODE:
                if (current == null || data == null) {
                    return false;
                }
                sipEngine.facility(tid, AppConstants.FEATURE_ACCOUNT_CODE, data.accountCodeNumber);
                return true;
            case ONE_TOUCH_TRANSFER:
                if (current == null || data == null || TextUtils.isEmpty(data.calledPartyNumber)) {
                    return false;
                }
                // The flag is set before the result and reset when the call list empties.
                isOneTouchTransferPresent = true;
                sipEngine.facility(tid, AppConstants.FEATURE_ONE_TOUCH_TRANSFER, data.calledPartyNumber);
                return true;
            case WIFI_TO_CELLULAR:
                // A handover needs the named call to exist; it need not be the current call.
                if (data == null || TextUtils.isEmpty(data.calledPartyNumber) || findCall(data.transactionId) == null) {
                    return false;
                }
                isHandoverPresent = true;
                sipEngine.facility(data.transactionId, AppConstants.FEATURE_WIFI_TO_CELLULAR_HANDOVER, data.calledPartyNumber);
                return true;
            case AUDIO_TO_VIDEO_SWITCH:
            case VIDEO_TO_AUDIO_SWITCH:
                if (current == null) {
                    return false;
                }
                // The screen stays locked until onMediaSwitchResult unlocks it.
                audioVideoSwitch = true;
                sendMessageToUi(AppConstants.MSG_LOCK_GUI, 0, 0, null);
                sipEngine.switchMedia(tid, event.getEventType() == Event.EventType.AUDIO_TO_VIDEO_SWITCH ? AppConstants.CALLMODE_VIDEO : AppConstants.CALLMODE_AUDIO);
                return true;
            case VIDEO_REQ_ACCEPTED:
            case VIDEO_REQ_REJECTED:
                // The pending flag and its notification are cleared even when no call is left to
                // answer.
                remoteSwitchPending = false;
                sendMessageToUi(AppConstants.MSG_REMOVE_SWITCH_NOTIFICATION, 0, 0, null);
                if (current == null) {
                    return false;
                }
                sipEngine.answerMediaSwitch(tid, event.getEventType() == Event.EventType.VIDEO_REQ_ACCEPTED);
                return true;
            case HIDE_ME:
            case SHOW_ME:
                // The choice also applies to later calls; the current call's preview flag is
                // updated now.
                setTransmitVideoEnabled(event.getEventType() == Event.EventType.SHOW_ME);
                if (current != null) {
                    current.showPreviewOn = isTransmitVideoEnabled;
                }
                return true;
            case ORIENTATION_CHANGE:
                // The engine turns the outgoing video; nothing goes to the PBX.
                return current != null;
            case ADD_BUDDY:
            case REMOVE_BUDDY:
            case ADD_BLF:
            case REMOVE_BLF:
                if (data == null || data.buddyBlfList == null) {
                    return false;
                }
                // Only adding a BLF key needs the licence; removals and buddies do not.
                if (event.getEventType() == Event.EventType.ADD_BLF && !isFeatureLicenseAvailable(AppConstants.FEATURE_BLF_SUBSCRIPTION)) {
                    sendMessageToUi(AppConstants.MSG_BLF_SUBSCRIPTION_NOT_ALLOWED, 0, 0, null);
                    return false;
                }
                for (String number : data.buddyBlfList) {
                    switch (event.getEventType()) {
                        case ADD_BUDDY:
                            // The second argument is isAppReady, so before registration this makes
                            // the same call a removal makes. On registration,
                            // subscribeBuddiesAndBlfs subscribes the stored buddies and keys.
                            sipEngine.subscribePresence(number, isAppReady);
                            break;
                        case REMOVE_BUDDY:
                            sipEngine.subscribePresence(number, false);
                            break;
                        case ADD_BLF:
                            sipEngine.subscribeBlf(number, isAppReady);
                            break;
                        default:
                            sipEngine.subscribeBlf(number, false);
                            // The key's last state is forgotten, so getBlfStatus reads it as idle.
                            blfStates.remove(number);
                            sendMessageToUi(AppConstants.MSG_BLF_CLOSE, 0, 0, null);
                            break;
                    }
                }
                return true;
            case SEND_IM:
            case SEND_SMS:
                if (data == null) {
                    return false;
                }
                if (!isAppReady) {
                    // Stored as not sent; it can be resent from the conversation.
                    mDatabaseManager.updateMsgSentStatus(data.uniqueId, AppConstants.MSG_SENT_STATUS_NOT_SENT);
                    return false;
                }
                // The event type picks SMS or IM. uniqueId links the engine's result back to the
                // stored message in onMessageResult.
                sipEngine.sendMessage(data.uniqueId, data.contactNumber, event.eventMessage, event.getEventType() == Event.EventType.SEND_SMS);
                return true;
            case SEND_IS_COMPOSING:
                if (data == null || !isAppReady) {
                    return false;
                }
                // The typing state goes to the far end only while registered.
                sipEngine.sendIsComposing(data.contactNumber, data.is_typing);
                return true;
            default: {
                // The remaining call facilities go to the PBX for the current call.
                int facility = getFacilityOfEvent(event.getEventType());
                // A zero facility means the event has no mapping, and nothing is sent.
                if (current == null || facility == 0) {
                    return false;
                }
                sipEngine.facility(tid, facility, null);
                return true;
            }
        }
    }

    /**
     * 0 stands for events without a facility, and sendSipEvent then returns false.
     */
    private static int getFacilityOfEvent(Event.EventType type) {
        switch (type) {
            case HOLD_CALL: return AppConstants.FACILITY_HOLD;
            case TRANSFER: return AppConstants.FACILITY_TRANSFER;
            case RELEASE: return AppConstants.FACILITY_RELEASE;
            case CONFERENCE_CALL: return AppConstants.FACILITY_CONFERENCE;
            case AUTO_CALL_BACK: return AppConstants.FACILITY_AUTO_CALL_BACK_SET;
            case AUTO_REDIAL: return AppConstants.FACILITY_AUTO_REDIAL_SET;
            case TERMINATE_CONFERENCE: return AppConstants.FACILITY_TERMINATE_CONFERENCE;
            case TEMPORARY_LEAVE: return AppConstants.FACILITY_TEMPORARY_LEAVE_CONFERENCE;
            case INCLUDE_PARTY: return AppConstants.FACILITY_INCLUDE_PARTY_CONFERENCE;
            case INCLUDE_CURRENT_PARTY: return AppConstants.FACILITY_CONFERENCE_INCLUDE_CURRENT_PARTY;
            case DND_OVERRIDE: return AppConstants.FACILITY_DO_NOT_DISTURB_OVERRIDE;
            case TRANSFER_COMPLETE: return AppConstants.FACILITY_TRANSFER_COMPLETE;
            case CONFERENCE_COMPLETE: return AppConstants.FACILITY_CONFERENCE_COMPLETE;
            case CONVERSATION_RECORDING: return AppConstants.FACILITY_CONVERSATION_RECORDING;
            case FORCED_ANSWER: return AppConstants.FACILITY_FORCED_ANSWER;
            case OPEN_A_DOOR: return AppConstants.FACILITY_OPEN_DOOR_PHONE_LOCK;
            case BARGE_IN: return AppConstants.FACILITY_BARGE_IN;
            case INTERRUPT_REQUEST: return AppConstants.FACILITY_INTERRUPT_REQUEST;
            case RAID: return AppConstants.FACILITY_RAID;
            case SNOOZE_ACKNOWLEDGE: return AppConstants.FACILITY_SNOOZE_ACKNOWLEDGE;
            case MUTE: return AppConstants.FACILITY_MUTE;
            case UNMUTE: return AppConstants.FACILITY_UNMUTE;
            default: return 0;
        }
    }

    /**
     * END_CALL after the call screen closed on 16 ends every call; REJECT_DIAL from the keypad's
     * end-call bar ends the number being dialled.
     */
    public void processCallEvent(Event event) {
        if (event == null) {
            return;
        }
        switch (event.getEventType()) {
            case END_CALL:
                // Iterates over a copy, because removeLocalCall changes callList. Engine calls are
                // hung up here, and they leave the list later through onSipCallUpdate.
                for (CallData callData : new ArrayList<>(callList)) {
                    if (sipCalls.containsKey(callData.transactionId)) {
                        sipEngine.hangUp(callData.transactionId);
                    } else {
                        removeLocalCall(callData);
                    }
                }
                break;
            case REJECT_DIAL: {
                CallData dialCall = findDialCall();
                if (dialCall != null) {
                    sipEngine.hangUp(dialCall.transactionId);
                }
                break;
            }
            default:
                // Every other event is handled as in sendSipEvent.
                sendSipEvent(event, true);
                break;
        }
    }

    /**
     * Answers the ringing call at that position (mode 0 audio, 1 video), or takes back the held
     * call or conference there.
     */
    public void processTapEvent(int callPosition, int mode) {
        CallData callData = getCallAt(callPosition);
        if (callData == null) {
            return;
        }
        switch (callData.callState) {
            case AppConstants.CALL_STATE_IC:
                stopRinging();
                // Video only when the video licence is available; otherwise the call is answered
                // as audio.
                sipEngine.answer(callData.transactionId, mode == AppConstants.CALLMODE_VIDEO && isVideoCallAvailable() ? AppConstants.CALLMODE_VIDEO : AppConstants.CALLMODE_AUDIO);
                break;
            case AppConstants.CALL_STATE_HOLD:
                sipEngine.facility(callData.transactionId, AppConstants.FACILITY_CALL_UNHOLD, null);
                break;
            case AppConstants.CALL_STATE_MULTI_PARTY_CONF_HOLD:
            case AppConstants.CALL_STATE_CONFERENCE_HOLD:
                sipEngine.facility(callData.transactionId, AppConstants.FACILITY_REJOIN_CONFERENCE, null);
                break;
            // Taps on calls in other states do nothing.
            default:
                break;
        }
    }

    /**
     * Places a call to the contact's number (callType 0 audio, 1 video). featureType tells where
     * it was dialled (97 keypad, 6 contact, 7 call log). False when nothing was dialled.
     */
    public boolean makeCall(int callType, ContactData contactData, int featureType) {
        if (contactData == null || TextUtils.isEmpty(contactData.number)) {
            return false;
        }
        // Checks run in this order, each showing its own message: licence, microphone, then
        // cellular call, network and registration.
        if (!isCallFeatureAllowed() || !isCallPermissionAllowed() || !canMakeCallFeatureRequest()) {
            return false;
        }
        // The call limit is checked after those, with a message of its own.
        if (callList.size() >= MAX_CALLS) {
            showToast(R.string.cannot_serve_req);
            return false;
        }
        int mode = callType == AppConstants.CALLMODE_VIDEO && isVideoCallAvailable() ? AppConstants.CALLMODE_VIDEO : AppConstants.CALLMODE_AUDIO;
        placeCall(contactData, mode);
        return true;
    }

    private void placeCall(ContactData contactData, int mode) {
        String number = contactData.number;
        // A trunk access code goes in front of the dialled number: tacCode "9" and number "1234"
        // dial "91234". dialledContacts keeps the contact for its call-log details.
        if (!TextUtils.isEmpty(contactData.tacCode)) {
            number = contactData.tacCode + number;
        }
        String tid = sipEngine.makeCall(number, contactData.name, mode);
        dialledContacts.put(tid, contactData);
        addOutgoingCall(tid, number, contactData.name, mode);
    }

    /** The call is listed (proceeding) before the PBX answers, so the call screen has it to draw. */
    private void addOutgoingCall(String tid, String number, String name, int mode) {
        CallData callData = new CallData();
        callData.transactionId = tid;
        callData.contactNumber = number;
        // When no name is given, the contact's name is looked up by number.
        callData.contactName = TextUtils.isEmpty(name) ? getContactNameForNumber(number) : name;
        callData.callMode = mode;
        callData.callState = AppConstants.CALL_STATE_PROC;
        callData.showPreviewOn = mode == AppConstants.CALLMODE_VIDEO && isCameraAvailable();
        // Placed at the front, so it is the current call until the engine's first update sorts the
        // list.
        callList.add(0, callData);
        onCallListChanged(true);
        openCallScreen();
    }

    public void makeFeatureCall(int featureId, String number) {
        // The public form carries no password.
        makeFeatureCall(featureId, number, null);
    }

    /**
     * A PBX feature that sets up a call: 47 voicemail, 48 intercom, 28 room monitoring, 30 live
     * call supervision, 11 selective pickup of number, 23 join of a scheduled conference with its password.
     */
    private void makeFeatureCall(int featureId, String number, String password) {
        if (!isCallFeatureAllowed() || !isCallPermissionAllowed() || !canMakeCallFeatureRequest()) {
            return;
        }
        // Only voicemail may be called without a number; other features with no number do nothing.
        if (featureId != AppConstants.FEATURE_VOICEMAIL && TextUtils.isEmpty(number)) {
            return;
        }
        String tid = sipEngine.featureCall(featureId, number, password);
        ContactData contact = new ContactData();
        // A null number becomes "", so the call-log check can skip the call.
        contact.number = number == null ? "" : number;
        dialledContacts.put(tid, contact);
        addOutgoingCall(tid, contact.number, featureId == AppConstants.FEATURE_VOICEMAIL ? getString(R.string.voicemail) : "", AppConstants.CALLMODE_AUDIO);
    }

    /**
     * A digit typed during a call: DTMF in speech, or the next digit of a number being dialled.
     * False when no call takes it.
     */
    public boolean sendDigit(String digit) {
        if (callList.isEmpty() || TextUtils.isEmpty(digit)) {
            return false;
        }
        CallData callData = callList.get(0);
        // Digits go only to calls in the five states below. Ringing, held and proceeding calls
        // refuse them.
        switch (callData.callState) {
            case AppConstants.CALL_STATE_DIAL:
            case AppConstants.CALL_STATE_TRUNK_ACCESS:
            case AppConstants.CALL_STATE_MATURE:
            case AppConstants.CALL_STATE_CONFERENCE_ACTIVE:
            case AppConstants.CALL_STATE_MULTI_PARTY_CONF_ACTIVE:
                sipEngine.digit(callData.transactionId, digit);
                return true;
            default:
                return false;
        }
    }

    /**
     * A tap on a BLF key: a ringing key is picked up, any other extension key is called.
     */
    public void makeCallOrPickUpFromBlfKeyClick(int position) {
        // Keys are looked up by their position in the database's BLF map; an unknown position does
        // nothing.
        BLFData blfData = mDatabaseManager.getBLFListMap().get(position);
        if (blfData == null) {
            return;
        }
        String id = getBlfId(blfData);
        // A ringing key is picked up by its identifier, which may be a trunk identifier. A trunk
        // key that is not ringing does nothing.
        if (getBlfStatus(blfData) == AppConstants.BLF_STATUS_RINGING) {
            makeFeatureCall(AppConstants.FEATURE_CALL_PICKUP_SELECTIVE, id);
        } else if (blfData.blfType == AppConstants.BLF_TYPE_EXTENSION) {
            ContactData contact = new ContactData();
            contact.number = id;
            contact.name = blfData.name;
            makeCall(AppConstants.CALLMODE_AUDIO, contact, AppConstants.FEATURE_BLF_KEYS);
        }
    }

    public short getSessionSdp() {
        // SDP_NONE when there is no call or the engine does not know it yet.
        if (callList.isEmpty()) {
            return AppConstants.SDP_NONE;
        }
        SipEngine.Call call = sipCalls.get(callList.get(0).transactionId);
        return call == null ? AppConstants.SDP_NONE : call.sdp;
    }

    public void setTransmitVideoEnabled(boolean enabled) {
        isTransmitVideoEnabled = enabled;
    }

    public boolean isActiveCallPresent() {
        for (CallData callData : callList) {
            // Any call that is not ringing counts, held and dialling calls included.
            if (callData.callState != AppConstants.CALL_STATE_IC) {
                return true;
            }
        }
        return false;
    }

    public boolean isIncomingCallPresent() {
        for (CallData callData : callList) {
            if (callData.callState == AppConstants.CALL_STATE_IC) {
                return true;
            }
        }
        return false;
    }

    public boolean isHeldCallPresent() {
        for (CallData callData : callList) {
            if (isHeldState(callData.callState)) {
                return true;
            }
        }
        return false;
    }

    public boolean isCallStateDialOrTrunkOffline() {
        // Only the current call is checked.
        return !callList.isEmpty() && isDialState(callList.get(0).callState);
    }

    /**
     * Another call may be added while fewer than the maximum are up and none is being dialled.
     */
    public boolean isNewOGCallEnabled() {
        return callList.size() < MAX_CALLS && findDialCall() == null;
    }

    public void addTempCallData(CallData callData) {
        // Listed without the engine; local removal paths take it out again.
        callList.add(0, callData);
        onCallListChanged(true);
    }

    /**
     * A tel: call made before the client is registered waits here, and is placed on registration.
     */
    public void addOGCallOrMessageToQueue(EventData eventData) {
        if (eventData != null) {
            ogCallOrMessageQueue.add(eventData);
        }
    }

    private void sendQueuedCallsAndMessages() {
        // The queue is copied and cleared first, so an entry added while sending waits for the
        // next registration. Every entry is replayed as MAKE_CALL with its contact number.
        ArrayList<EventData> queued = new ArrayList<>(ogCallOrMessageQueue);
        ogCallOrMessageQueue.clear();
        for (EventData eventData : queued) {
            Event event = new Event(Event.EventType.MAKE_CALL);
            event.eventMessage = eventData.contactNumber;
            event.setEventData(eventData);
            if (!sendSipEvent(event, true)) {
                displayScreenForOGCall(eventData);
            }
        }
    }

    /**
     * A call that could not be placed is shown on the call screen with the reason for a moment
     * (a local call, state 902), then cleared.
     */
    public void displayScreenForOGCall(EventData eventData) {
        if (eventData == null) {
            return;
        }
        final CallData callData = new CallData();
        // The temporary transaction id keeps the call out of the call log.
        callData.transactionId = AppConstants.tempTransactionId;
        callData.contactNumber = eventData.contactNumber;
        callData.contactName = eventData.contactName;
        callData.callState = AppConstants.CALL_STATE_LOCAL;
        // The reason shown follows this priority: a cellular call first, then not registered, else
        // the request cannot be served.
        callData.callStateMessage = getString(isCellularCallPresent ? R.string.disconnect_cellular_call
                : !isAppReady ? R.string.registration_error_text_for_message : R.string.cannot_serve_req);
        callList.add(0, callData);
        onCallListChanged(true);
        openCallScreen();
        // Removed after CALL_REQUEST_TIMER; if the call is already gone by then, the removal
        // changes nothing.
        msgHandler.postDelayed(() -> removeLocalCall(callData), AppConstants.CALL_REQUEST_TIMER);
    }

    public boolean isIsComposingActive(String number) {
        return number != null && composingNumbers.contains(number);
    }

    /**
     * Numbers whose presence row is gone are unsubscribed.
     */
    public void removeFromBuddy(ArrayList<String> numbers) {
        if (numbers == null) {
            return;
        }
        for (String number : numbers) {
            // Each number is unsubscribed, registered or not.
            sipEngine.subscribePresence(number, false);
        }
    }

    public void setConsoleLevelForSipLogs(boolean detailLogs) {
        sipEngine.setConsoleLogs(detailLogs);
    }

    /** The advanced settings' keys (AdvanceSettingsActivity). */
    public static final String[] SIP_SETTING_KEYS = {AppConstants.TRANSPORT_MODE, AppConstants.SRTP_ENABLE,
            AppConstants.SIP_LISTENING_PORT, AppConstants.RTP_PORT, AppConstants.SIP_TOS, AppConstants.RTP_TOS,
            AppConstants.GEN_REQ_TMR, AppConstants.INVITE_TMR, AppConstants.KEEP_ALIVE_EN, AppConstants.KEEP_ALIVE_TMR};

    /** Hands the advanced settings and the four codec orders (CodecsListActivity) to the engine, as stored. */
    public void setSipSettings() {
        HashMap<String, String> settings = new HashMap<>();
        for (String key : SIP_SETTING_KEYS) {
            // A setting never stored is handed to the engine as "".
            settings.put(key, sharedPreference.getString(key, ""));
        }
        // One entry per codec list type from CELLULAR_AUDIO_CODECS to WIFI_VIDEO_CODECS inclusive,
        // keyed CODEC_PREFERENCE_<type>, whose value is the codec names joined by commas.
        for (int listType = AppConstants.CELLULAR_AUDIO_CODECS; listType <= AppConstants.WIFI_VIDEO_CODECS; listType++) {
            settings.put(AppConstants.CODEC_PREFERENCE + "_" + listType,
                    TextUtils.join(",", CodecsListActivity.getCodecList(listType)));
        }
        sipEngine.setSettings(settings);
    }

    public void playDtmfTone(int toneId, int durationMs) {
        mediaHandler.playDtmfTone(toneId, durationMs);
    }

    public States getCurrentState() {
        return currentState;
    }

    /**
     * The registrar: the external one when the user is out of office (or no internal one is
     * set), else the internal one.
     */
    public String getRegServerAddr() {
        // For example, location automatic with an empty internal registrar uses the external one;
        // automatic with both set uses the internal one.
        String internal = sharedPreference.getString(AppConstants.INT_REG_SER_ADDR, "");
        if (isOutOfOffice()) {
            return sharedPreference.getString(AppConstants.EXT_REG_SER_ADDR, "");
        }
        return internal;
    }

    private boolean isOutOfOffice() {
        return AppConstants.LOCATION_OUT_OF_OFFICE.equals(getUserLocation())
                || (AppConstants.LOCATION_AUTOMATIC.equals(getUserLocation())
                && TextUtils.isEmpty(sharedPreference.getString(AppConstants.INT_REG_SER_ADDR, "")));
    }

    private void onRestartSipService(Event event) {
        // Unregisters only a started engine, then registers again with the current settings.
        if (sipEngine.isStarted()) {
            sipEngine.unregister();
        }
        isAppReady = false;
        startSipRegistration();
    }

    private void onSendIsComposing(Event event) {
        sendSipEvent(event, false);
    }

    /**
     * The deregistration part of EXIT.
     */
    private void deregisterOnExit() {
        // All three timers are removed, so no retry, timeout or call timer runs after exit.
        msgHandler.removeCallbacks(regTimeoutTask);
        msgHandler.removeCallbacks(regRetryTask);
        msgHandler.removeCallbacks(callTimerTask);
        sipEngine.unregister();
        currentState = States.IDLE;
        regSubState = AppConstants.NOT_REGISTERED;
    }

    /* The app's side of each call the engine reports */

    private void onSipCallUpdate(SipEngine.Call call) {
        CallData callData = findCall(call.transactionId);
        // A disconnect for a call not in the list is ignored.
        if (call.state == AppConstants.CALL_STATE_DISCONNECT) {
            if (callData != null) {
                removeCall(callData, call);
            }
            return;
        }
        boolean isNew = callData == null;
        if (isNew) {
            callData = new CallData();
            callData.transactionId = call.transactionId;
            // A call the engine reports for the first time is appended; the sort below moves it
            // into its group.
            callList.add(callData);
        }
        sipCalls.put(call.transactionId, call);
        // A new call's previous state counts as DISCONNECT, so its first state always counts as a
        // change.
        int oldState = isNew ? AppConstants.CALL_STATE_DISCONNECT : callData.callState;
        if (oldState != call.state) {
            callData.previousCallState = oldState;
        }
        callData.callState = call.state;
        callData.callMode = call.mode;
        callData.callType = call.callType;
        // An empty engine value never overwrites a known number or name; a missing name is looked
        // up by number.
        if (!TextUtils.isEmpty(call.number)) {
            callData.contactNumber = call.number;
        }
        if (!TextUtils.isEmpty(call.name)) {
            callData.contactName = call.name;
        } else if (TextUtils.isEmpty(callData.contactName)) {
            // The lookup runs only while the name is still empty.
            callData.contactName = getContactNameForNumber(callData.contactNumber);
        }
        callData.callStateMessage = call.stateMessage;
        callData.callProgressMessage = call.progressMessage;
        callData.facilityList = new ArrayList<>(call.facilities);
        // While recording, facilityInfo is "1" followed by the recording facility; otherwise it is
        // null.
        callData.facilityInfo = call.recording ? "1" + AppConstants.FACILITY_CONVERSATION_RECORDING : null;
        callData.speechTimerFlag = isSpeechState(call.state) ? AppConstants.SPEECH_TIMER_START : AppConstants.SPEECH_TIMER_STOP;
        // Only a new incoming call gets a preview flag here.
        if (isNew && call.incoming && call.state == AppConstants.CALL_STATE_IC) {
            callData.showPreviewOn = isCameraAvailable();
        }
        // An update without parties leaves the last party list in place.
        if (!call.parties.isEmpty()) {
            confCallList.clear();
            for (SipEngine.Call party : call.parties) {
                CallData partyData = new CallData();
                partyData.transactionId = party.transactionId;
                partyData.contactNumber = party.number;
                partyData.contactName = TextUtils.isEmpty(party.name) ? getContactNameForNumber(party.number) : party.name;
                // the party's place in the conference (15 in it, 8 excluded, 4 private talk) and its facilities
                partyData.callState = party.partyState;
                partyData.facilityList = new ArrayList<>(party.facilities);
                confCallList.add(partyData);
            }
        }
        sortCallList();

        // Rings only when no other call is up; an incoming call during another call opens the
        // screen without the ringtone.
        if (call.state == AppConstants.CALL_STATE_IC && isNew) {
            if (!isActiveCallPresent()) {
                startRinging(true);
                // Auto answer picks audio or video as the desk phone's answer keys do.
                if (sharedPreference.getBoolean(AppConstants.KEY_AUTO_ANSWER, false)) {
                    // Auto answer looks up the call's position after the sort. A video call
                    // answers as the ANSWER_VIDEO_CALL_AS preference, read as a number with
                    // default "1", and an audio call answers as audio.
                    processTapEvent(callList.indexOf(callData), callData.callMode == AppConstants.CALLMODE_VIDEO
                            ? Integer.parseInt(sharedPreference.getString(AppConstants.ANSWER_VIDEO_CALL_AS, "1")) : AppConstants.CALLMODE_AUDIO);
                }
            }
            openCallScreen();
        } else if (oldState == AppConstants.CALL_STATE_IC && !isIncomingCallPresent()) {
            // Ringing stops once no incoming call is left.
            stopRinging();
        }
        // On entering speech from any other state, the route is chosen and the call timer
        // restarts; resuming a held call does both again.
        if (isSpeechState(call.state) && !isSpeechState(oldState)) {
            autoSetAudioRoute(AppConstants.ROUTE_NONE);
            msgHandler.removeCallbacks(callTimerTask);
            msgHandler.post(callTimerTask);
        }
        if (isDialState(call.state) && !isDialState(oldState)) {
            openDialScreen();
        } else if (isDialState(oldState) && !isDialState(call.state)) {
            // Leaving the dial state closes the keypad and returns to the call screen.
            sendMessageToUi(AppConstants.MSG_CLOSE_KEYPAD, 0, 0, null);
            openCallScreen();
        }
        if (!isNew && oldState == call.state) {
            // The same state again means only the facilities or details changed.
            sendMessageToUi(AppConstants.MSG_UPDATE_CALL_FACILITY, 0, 0, null);
        }
        onCallListChanged(isNew);
    }

    private void removeCall(CallData callData, SipEngine.Call call) {
        callList.remove(callData);
        sipCalls.remove(callData.transactionId);
        // The contact saved when dialling is taken out here and used for the call-log row.
        ContactData contact = dialledContacts.remove(callData.transactionId);
        // A call with parties leaves no call-log row, and it clears the party list.
        if (call.parties.isEmpty()) {
            addCallLogEntry(callData, call, contact);
        } else {
            confCallList.clear();
        }
        // Any typing indication from the far end ends with the call.
        composingNumbers.remove(callData.contactNumber);
        if (!isIncomingCallPresent()) {
            stopRinging();
        }
        sortCallList();
        onCallListChanged(true);
        // A call dropped while dialling returns to the remaining call with the keypad closed.
        if (isDialState(callData.callState) && !callList.isEmpty()) {
            // The number was not dialled after all: back to the remaining call.
            sendMessageToUi(AppConstants.MSG_CLOSE_KEYPAD, 0, 0, null);
            openCallScreen();
        }
    }

    private void removeLocalCall(CallData callData) {
        // Announces only when the call was still listed, so a second removal of the same call does
        // nothing.
        if (callList.remove(callData)) {
            onCallListChanged(true);
        }
    }

    /**
     * The screens redraw on 20; 15 and 28 tell them the call flag changed or a call was cleared.
     */
    private void onCallListChanged(boolean listChanged) {
        boolean wasInCall = isInCall;
        isInCall = !callList.isEmpty();
        // When the list empties, every per-call flag is reset, the timer stops, Wi-Fi strength
        // monitoring and audio focus end, and the audio route returns to normal.
        if (callList.isEmpty()) {
            msgHandler.removeCallbacks(callTimerTask);
            audioVideoSwitch = false;
            remoteSwitchPending = false;
            isOneTouchTransferPresent = false;
            isHandoverPresent = false;
            isAutoHandoverPresent = false;
            wifiHandler.stopWifiStrengthMonitoring();
            mediaHandler.abandonAudioFocus();
            // The desk phone keeps its own routing when calls end.
            if (!isLanvilioModeEnabled()) {
                setAudioRoute(AppConstants.ROUTE_NONE, false, false);
            }
        }
        if (wasInCall != isInCall) {
            sendMessageToUi(AppConstants.MSG_CALL_FLAG_CHANGE, 0, 0, null);
        }
        if (listChanged) {
            sendMessageToUi(AppConstants.MSG_CLEAR_CALL_DATA, 0, 0, null);
        }
        // The status message goes out on every change; handleControllerMessage turns it into the
        // call notification and lights.
        sendMessageToUi(AppConstants.MSG_CALL_STATUS_ACTION, 0, 0, null);
    }

    /**
     * The current call comes first: a call in speech or being set up, then a ringing call, then
     * held calls, each group in its old order.
     */
    private void sortCallList() {
        ArrayList<CallData> sorted = new ArrayList<>();
        // Three passes keep the order inside each group. For example, [held A, ringing B, speech
        // C, held D] becomes [C, B, A, D].
        for (int rank = 0; rank < 3; rank++) {
            for (CallData callData : callList) {
                int callRank = isHeldState(callData.callState) ? 2 : callData.callState == AppConstants.CALL_STATE_IC ? 1 : 0;
                if (callRank == rank) {
                    sorted.add(callData);
                }
            }
        }
        callList.clear();
        callList.addAll(sorted);
    }

    /**
     * One row per ended call: dialled for an outgoing call, received for an answered incoming one,
     * missed otherwise.
     */
    private void addCallLogEntry(CallData callData, SipEngine.Call call, ContactData contact) {
        // Calls without a number, and the temporary local call, leave no row.
        if (TextUtils.isEmpty(callData.contactNumber) || AppConstants.tempTransactionId.equals(callData.transactionId)) {
            return;
        }
        com.fenrivel.varta.adr.datawrapper.CallLog callLog = new com.fenrivel.varta.adr.datawrapper.CallLog();
        callLog.callLogNumber = callData.contactNumber;
        callLog.callLogName = callData.contactName == null ? "" : callData.contactName;
        callLog.callLogDateTime = System.currentTimeMillis();
        if (!call.incoming) {
            callLog.callLogType = AppConstants.CALL_LOG_TYPE_DIAL;
        } else {
            // An incoming call with a connect time was answered; otherwise it was missed.
            callLog.callLogType = call.connectTime > 0 ? AppConstants.CALL_LOG_TYPE_RECEIVE : AppConstants.CALL_LOG_TYPE_MISS;
        }
        // The dialled contact is used when it has a number type; otherwise the contact is looked
        // up by number.
        if (contact == null || TextUtils.isEmpty(contact.numberType)) {
            contact = mDatabaseManager.getContactDataFromNumber(callData.contactNumber);
        }
        if (contact != null && !TextUtils.isEmpty(contact.numberType)) {
            callLog.callLogNumberType = contact.numberType;
            callLog.indexNumber = contact.indexNumber;
            callLog.tacCode = contact.tacCode == null ? "" : contact.tacCode;
            callLog.cugCode = contact.cugCode == null ? "" : contact.cugCode;
            callLog.tacId = contact.trunkId == null ? "" : contact.trunkId;
        } else {
            // A number that matches no contact with a type is logged as external.
            callLog.callLogNumberType = AppConstants.CONTACT_TYPE_EXTERNAL;
        }
        mDatabaseManager.addCallLog(callLog);
        if (callLog.callLogType == AppConstants.CALL_LOG_TYPE_MISS) {
            // Only a missed call refreshes the missed-call notification and broadcast.
            updateMissedCallNotification();
        }
    }

    /**
     * A received IM or SMS is stored in its conversation (created if new) and counted unread;
     * screens get 51 or 54 with the sender's number.
     */
    private void onMessageReceived(String from, String name, String text, boolean isSms) {
        int type = isSms ? AppConstants.MSG_TYPE_SMS : AppConstants.MSG_TYPE_IM;
        long rowId = -1;
        // A new sender gets a conversation row, whose id is passed on; for a known sender, -1 goes
        // to addMsgInDetail.
        if (!mDatabaseManager.isContactInMsgList(from)) {
            String contactName = !TextUtils.isEmpty(name) ? name : getContactNameForNumber(from);
            rowId = mDatabaseManager.addContactInMsgList(TextUtils.isEmpty(contactName) ? from : contactName, from, text, AppConstants.CONTACT_TYPE_UNKNOWN, 1);
        }
        mDatabaseManager.addMsgInDetail(rowId, from, text, type, AppConstants.MSG_SENDER_REMOTE, AppConstants.MSG_SENT_STATUS_SENT);
        // The conversation's last text is updated before its unread count is raised.
        mDatabaseManager.updateMsgList(from, text, 0L);
        mDatabaseManager.updateMessageUnreadCount(from);
        // The message also ends the sender's typing indication, through the same path as an engine
        // report.
        sipListener.onIsComposing(from, false);
        Bundle bundle = new Bundle();
        bundle.putString(String.valueOf(AppConstants.IM_SMS_SIP_ID), from);
        sendMessageToUi(isSms ? AppConstants.MSG_SMS_RECV : AppConstants.MSG_IM_RECV, 0, 0, bundle);
    }

    private String getContactNameForNumber(String number) {
        // An empty number returns "" without a lookup.
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        ContactData contact = mDatabaseManager.getContactDataFromNumber(number);
        return contact == null || contact.name == null ? "" : contact.name;
    }

    private CallData findCall(String transactionId) {
        for (CallData callData : callList) {
            // Calls without a transaction id never match.
            if (callData.transactionId != null && callData.transactionId.equals(transactionId)) {
                return callData;
            }
        }
        return null;
    }

    private CallData getCallAt(int position) {
        // An out-of-range position gives null rather than throwing.
        return position >= 0 && position < callList.size() ? callList.get(position) : null;
    }

    private CallData findDialCall() {
        for (CallData callData : callList) {
            if (isDialState(callData.callState)) {
                return callData;
            }
        }
        return null;
    }

    private static boolean isDialState(int state) {
        // The offline dial and trunk-access states count as dialling too.
        return state == AppConstants.CALL_STATE_DIAL || state == AppConstants.CALL_STATE_TRUNK_ACCESS
                || state == AppConstants.CALL_STATE_DIAL_OFFLINE || state == AppConstants.CALL_STATE_TRUNK_ACCESS_OFFLINE;
    }

    private static boolean isHeldState(int state) {
        return state == AppConstants.CALL_STATE_HOLD || state == AppConstants.CALL_STATE_MULTI_PARTY_CONF_HOLD
                || state == AppConstants.CALL_STATE_3_PARTY_CONF_HOLD || state == AppConstants.CALL_STATE_CONFERENCE_HOLD;
    }

    private static boolean isSpeechState(int state) {
        return state == AppConstants.CALL_STATE_MATURE || state == AppConstants.CALL_STATE_CONFERENCE_ACTIVE
                || state == AppConstants.CALL_STATE_MULTI_PARTY_CONF_ACTIVE || state == AppConstants.CALL_STATE_3_PARTY_CONF_ACTIVE;
    }

    private void openCallScreen() {
        Intent intent = new Intent(this, CallActivity.class);
        // NEW_TASK is required from the application context; REORDER_TO_FRONT and SINGLE_TOP reuse
        // a call screen that is already open.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /** The number of a transfer or conference is dialled on the keypad, the first tab of PhoneActivity. */
    private void openDialScreen() {
        Intent intent = new Intent(this, PhoneActivity.class);
        // The keypad is the first tab.
        intent.putExtra("CurrentTab", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
