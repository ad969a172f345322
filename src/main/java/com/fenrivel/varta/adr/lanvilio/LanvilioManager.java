/*
 * Connects a telephony app to a desk-phone device API in both directions. Hardware key presses,
 * headset connect events, DSS (BLF) key clicks, control-center quick keys and phone-action
 * broadcasts become calls on ApplicationController, and app state comes back out as device lights,
 * voice channels, control-center keys and notifications. One instance is built by createInstance.
 * Its constructor registers every listener and receiver, then resets the lights, the voice channel
 * and the control-center views; dispose undoes this and clears the instance. Most device callbacks
 * post their work to the Handler passed at creation, so the real handling runs on that handler's
 * thread. Route changes are requested through ApplicationController.setAudioRoute, and the chosen
 * route is kept in ApplicationController.USER_SAVED_ROUTE together with the isHeadSetOn flag,
 * while per-route voice-call volumes live in shared preferences.
 */
package com.fenrivel.varta.adr.lanvilio;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenrivel.varta.adr.activities.BLFActivity;
import com.fenrivel.varta.adr.activities.CallActivity;
import com.fenrivel.varta.adr.activities.CallForwardActivity;
import com.fenrivel.varta.adr.activities.MenuActivity;
import com.fenrivel.varta.adr.activities.PhoneActivity;
import com.fenrivel.varta.adr.activities.R;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.CallData;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.Utils;
import com.fenrivel.varta.adr.datawrapper.BLFData;
import com.lanvilio.android.api.LanvilioDevice;
import com.lanvilio.android.api.channel.VoiceChannelManager;
import com.lanvilio.android.api.dsskey.ExtraDsskey;
import com.lanvilio.android.api.dsskey.OnDsskeyAddClickListener;
import com.lanvilio.android.api.dsskey.OnDsskeyClickListener;
import com.lanvilio.android.api.keyevent.GlobalKeyEvent;
import com.lanvilio.android.api.systemui.AccountViewManager;
import com.lanvilio.android.api.systemui.OnNotifyQuickKeyClickListener;

import java.io.File;
import java.util.HashMap;

import static android.content.Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
import static android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP;
import static android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

/**
 * Acts as both the global key callback and the headset state listener. Both registrations happen
 * in the constructor and are removed again in dispose.
 */
public class LanvilioManager implements GlobalKeyEvent.Callback, VoiceChannelManager.HeadsetStateChangeListener {
    private final String TAG = LanvilioManager.class.getSimpleName();

    /**
     * Held statically, so the ApplicationController reference inside it stays reachable until
     * dispose sets this back to null; createInstance builds a new object only while this is null.
     */
    @SuppressLint("StaticFieldLeak")
    private static LanvilioManager lanvilioManager = null;

    private LanvilioAccountManager lanvilioAccountManager = null;
    private ApplicationController applicationController = null;
    private final LanvilioPackageManager lanvilioPackageManager;
    private LanvilioGlobalKeysManager lanvilioGlobalKeysManager = null;
    private LanvilioLightManager lanvilioLightManager = null;
    private LanvilioVoiceChannelManager lanvilioVoiceChannelManager = null;
    private LanvilioDssKeyManager lanvilioDssKeyManager = null;
    private final KeyguardManager keyguardManager;
    private final LanvilioControlCenterManager lanvilioControlCenterManager;
    private final LanvilioNotificationManager lanvilioNotificationManager;
    /**
     * Hold time in milliseconds passed to acquire in turnOffScreenSaver, so the wake lock releases
     * itself one second after a key wakes the screen.
     */
    private final int screenSaverWakeLockTimeout = 1000;
    /**
     * Folder prefix for both BLF status icons and presence icons. For example, status 1 gives
     * blfStatusIcons/blf_status_busy.png.
     */
    private final String assetFolderName = "blfStatusIcons";
    private String pathOfBlfIconFolder = "";
    /**
     * Filled once in the constructor before anything reads it. Entry 0 is also the fallback in
     * getBlfStatusIconPath for unknown statuses, so it has to stay in the map.
     */
    private HashMap<Integer, String> mapBlfStatusToFileName = null;
    /**
     * The user's headset choice. headSetEventHandling toggles it. When it is true,
     * autoSetRouteInLanvilio picks the headset, route 0 keeps the headset light and notification
     * on, and a headset disconnect takes the audio-mode branch in onHeadsetConnectivityChanged.
     */
    private boolean isHeadSetOn;
    /**
     * The headset type from the last connect event. Within this class it is only assigned in the
     * constructor and on connect, so a disconnect leaves it unchanged; it only decides the choice
     * when both USB and Bluetooth are connected.
     */
    private int recentConnectedHeadset;
    /**
     * Four distinct notification ids, so the call forward, DND, auto-answer and headset
     * notifications can each be shown and cancelled on their own.
     */
    private int CALL_FORWARD_NOTIFICATION_ID = 101;
    private int DND_NOTIFICATION_ID = 102;
    private int AUTO_ANSWER_NOTIFICATION_ID = 103;
    private int HEADSET_NOTIFICATION_ID = 104;
    private final AudioManager audioManager;
    private final SharedPreferences sharedPreference;
    /**
     * Voice-call volume read at construction, or 7 when there is no AudioManager. setStreamVolume
     * uses it as the default for a route that has no stored volume yet.
     */
    private int currentVolume;
    /**
     * Set to null by dispose. The key, DSS click, quick key and account view paths test it before
     * posting.
     */
    private Handler handler;
    /**
     * A full wake lock with ACQUIRE_CAUSES_WAKEUP, so acquiring it turns the screen on instead of
     * just keeping an already lit screen on.
     */
    private PowerManager.WakeLock screenSaverWakeLock;

    /**
     * elapsedRealtime of the last accepted voicemail press, used for the one-second debounce in
     * handleHardKeyEvent.
     */
    private long mLastClickTime = 0;
    /**
     * elapsedRealtime of the last off-hook that opened the dialer with no call.
     * handSetOnHookEventHandling compares against it to delay closing the keypad when on-hook
     * follows within 500 ms.
     */
    private long handsetOffTime = 0;

    /**
     * actionReceiver matches these constants by name against the broadcast extra, so renaming a
     * constant changes which broadcast string it answers to.
     */
    public enum LanvilioAction {
        DIAL,
        CONTACT,
        HISTORY,
        VIDEO,
        DND,
        FORWARD,
        AUTO_ANSWER
    }

    /**
     * Order matters here. The BLF map is built first. The voice channel manager must be fetched
     * before registerHeadsetStateChangeCallback uses it. sharedPreference and the control-center
     * and notification managers must be set before the update calls at the end read them.
     */
    private LanvilioManager(ApplicationController applicationController, Handler handler) {
        this.applicationController = applicationController;
        this.handler = handler;
        mapBlfStatusToFileName = createBlfStatusToFileNameMap();
        keyguardManager = (KeyguardManager) applicationController.getSystemService(Context.KEYGUARD_SERVICE);
        lanvilioGlobalKeysManager = LanvilioGlobalKeysManager.getInstance();
        lanvilioGlobalKeysManager.registerKeyListener(this);
        lanvilioLightManager = LanvilioLightManager.getInstance();
        lanvilioVoiceChannelManager = LanvilioVoiceChannelManager.getInstance();
        lanvilioDssKeyManager = LanvilioDssKeyManager.getInstance();
        lanvilioDssKeyManager.registerDsskeyClickListener(onDsskeyClickListener);
        lanvilioDssKeyManager.registerOnDsskeyAddClickListener(onDsskeyAddClickListener);
        lanvilioControlCenterManager = LanvilioControlCenterManager.getInstance();
        lanvilioNotificationManager = LanvilioNotificationManager.getInstance(applicationController);
        lanvilioControlCenterManager.registerOnClickListener(mOnNotifyQuickKeyClickListener);
        lanvilioPackageManager = LanvilioPackageManager.getInstance();
        lanvilioAccountManager = LanvilioAccountManager.getInstance();
        // The account manager gets the controller through init before the click listener is
        // registered and before removeAccountView runs at the end.
        lanvilioAccountManager.init(applicationController);
        lanvilioAccountManager.registerAccountViewClickListener(mOnAccountViewClickListener);
        registerHeadsetStateChangeCallback();
        // From API 33 the flag form of registerReceiver is available. RECEIVER_EXPORTED lets
        // ACTION_PHONE_APP broadcasts sent from other processes reach actionReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationController.registerReceiver(actionReceiver, new IntentFilter(LanvilioDevice.ACTION_PHONE_APP), Context.RECEIVER_EXPORTED);
        } else {
            applicationController.registerReceiver(actionReceiver, new IntentFilter(LanvilioDevice.ACTION_PHONE_APP));
        }
        // Volume change broadcasts are what let volumeReceiver store a per-route volume during
        // calls.
        applicationController.registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
        isHeadSetOn = false;
        recentConnectedHeadset = 0; //Recent connected headset.0:None,1:BT 2:USB

        //init
        lanvilioLightManager.turnOffLight(LanvilioLightManager.LightId.HANDFREE);
        lanvilioLightManager.turnOffLight(LanvilioLightManager.LightId.HEADSET);
        // Starts idle on the hands-free channel with both route lights off, the same state
        // setVoiceChannelForRing sets.
        lanvilioVoiceChannelManager.setCurrentVoiceChannel(VoiceChannelManager.CHANNEL_HANDFREE);
        //Get current volume
        audioManager = (AudioManager) applicationController.getSystemService(Context.AUDIO_SERVICE);
        // 7 is only used when getSystemService returned no AudioManager.
        currentVolume = (audioManager != null) ? audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) : 7;

        // The static preferences field is read once, without a null check. updateAutoAnswerView at
        // the end of this constructor already calls getBoolean on it, so the field must hold the
        // preferences before createInstance runs.
        sharedPreference = ApplicationController.sharedPreference;

        PowerManager powerManager = (PowerManager) applicationController.getSystemService(Context.POWER_SERVICE);
        screenSaverWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, LanvilioManager.class.getSimpleName());

        //update control center keys and notifications
        updateCallForwardView();
        updateAutoAnswerView();
        updateDndStatus();
        // Starts with no account view; updateAccountView puts one up later.
        removeAccountView();
    }

    /**
     * A second call while an instance exists keeps the old instance and ignores the new controller
     * and handler. After dispose has cleared the field, it builds a fresh one.
     */
    public static void createInstance(ApplicationController applicationController, Handler handler) {
        if (null == lanvilioManager) {
            lanvilioManager = new LanvilioManager(applicationController, handler);
        }
    }

    /**
     * Null before createInstance and after dispose.
     */
    public static LanvilioManager getInstance() {
        return lanvilioManager;
    }

    /**
     * True whenever the channel is hands-free. Route 0 and setVoiceChannelForRing also leave the
     * channel on hands-free, so this is true on an idle phone too.
     */
    public boolean isSpeakerphoneOn() {
        return lanvilioVoiceChannelManager.getCurrentVoiceChannel() == VoiceChannelManager.CHANNEL_HANDFREE;
    }

    public boolean isBluetoothConnected() {
        return lanvilioVoiceChannelManager.isHeadsetConnected(VoiceChannelManager.HEADSET_BLUETOOTH);
    }

    public boolean isUSBHeadsetConnected() {
        return lanvilioVoiceChannelManager.isHeadsetConnected(VoiceChannelManager.HEADSET_USB);
    }

    private void registerHeadsetStateChangeCallback() {
        lanvilioVoiceChannelManager.registerHeadsetStateChangeListener(this);
    }

    private void unregisterHeadsetStateChangeCallback() {
        lanvilioVoiceChannelManager.unregisterHeadsetStateChangeListener(this);
    }

    /**
     * On connect, only the headset type is remembered and the route stays as it is. On disconnect:
     * if isHeadSetOn is false, or the audio mode is communication, a current headset channel is
     * moved to whichever headset getConnectedHeadsetVoiceChannel now picks. If isHeadSetOn is true
     * and the mode is normal, route 0 is applied again instead. Example: USB and Bluetooth both
     * connected, USB the most recent, USB unplugged. Only Bluetooth remains connected, so the
     * route becomes ROUTE_HEADSET_BT even though recentConnectedHeadset still holds USB.
     */
    @Override
    public void onHeadsetConnectivityChanged(int headset, boolean headsetConnectionStatus) {
        Log.d(TAG, "onHeadsetConnectivityChanged() called with: headset = [" + headset + "], headsetConnectionStatus = [" + headsetConnectionStatus + "]");
        // Connected:true  Disconnect:false
        if (headsetConnectionStatus) {
            recentConnectedHeadset = headset;
        } else {
            if (this.isHeadSetOn) {
                if (applicationController.isAudioModeInCommunication()) {
                    if (isHeadsetVoiceChannel()) {
                        applicationController.setAudioRoute(getConnectedHeadsetVoiceChannel(), true, true);
                    }
                } else if (applicationController.isAudioModeInNormal()) {
                    applicationController.setAudioRoute(AppConstants.ROUTE_NONE, true, true);
                }
            } else {
                if (isHeadsetVoiceChannel()) {
                    applicationController.setAudioRoute(getConnectedHeadsetVoiceChannel(), true, true);
                }
            }
        }
    }

    /**
     * Switches only when the channel differs. Unlike the headset setters it leaves the volume
     * alone, so ROUTE_SPEAKER sets its volume separately and route 0 keeps whatever volume is
     * current.
     */
    private void setHandFreeRoute() {
        if (lanvilioVoiceChannelManager.getCurrentVoiceChannel() != VoiceChannelManager.CHANNEL_HANDFREE) {
            lanvilioVoiceChannelManager.setCurrentVoiceChannel(VoiceChannelManager.CHANNEL_HANDFREE);
        }
    }

    /**
     * Each headset setter applies the volume stored for the channel actually used. So a Bluetooth
     * or USB request that falls back to RJ9 gets the RJ9 volume.
     */
    private void setUsbRouteHeadset() {
        if (lanvilioVoiceChannelManager.getCurrentVoiceChannel() != VoiceChannelManager.CHANNEL_USB_HEADSET) {
            lanvilioVoiceChannelManager.setCurrentVoiceChannel(VoiceChannelManager.CHANNEL_USB_HEADSET);
        }
        setStreamVolume(AppConstants.ROUTE_HEADSET_USB);
    }

    private void setBtRouteHeadset() {
        if (lanvilioVoiceChannelManager.getCurrentVoiceChannel() != VoiceChannelManager.CHANNEL_BT_HEADSET) {
            lanvilioVoiceChannelManager.setCurrentVoiceChannel(VoiceChannelManager.CHANNEL_BT_HEADSET);
        }
        setStreamVolume(AppConstants.ROUTE_HEADSET_BT);
    }

    private void setRj9RouteHeadset() {
        if (lanvilioVoiceChannelManager.getCurrentVoiceChannel() != VoiceChannelManager.CHANNEL_HEADSET) {
            lanvilioVoiceChannelManager.setCurrentVoiceChannel(VoiceChannelManager.CHANNEL_HEADSET);
        }
        setStreamVolume(AppConstants.ROUTE_HEADSET_RJ9);
    }

    /**
     * The three headset channels count as headset; hands-free, handset and any other channel do
     * not.
     */
    private boolean isHeadsetVoiceChannel() {
        int currentChannel = lanvilioVoiceChannelManager.getCurrentVoiceChannel();
        Log.d(TAG, "isHeadsetVoiceChannel: currentChannel : " + currentChannel);
        return (currentChannel == VoiceChannelManager.CHANNEL_HEADSET || currentChannel == VoiceChannelManager.CHANNEL_BT_HEADSET || currentChannel == VoiceChannelManager.CHANNEL_USB_HEADSET);
    }

    public boolean isHookUp() {
        return lanvilioGlobalKeysManager.isHookUp();
    }

    /**
     * Used for ringing. Both route lights go off and the channel goes to hands-free, while
     * USER_SAVED_ROUTE and the audio mode are left as they are.
     */
    public void setVoiceChannelForRing() {
        //Set current voice channel
        lanvilioLightManager.turnOffLight(LanvilioLightManager.LightId.HANDFREE);
        lanvilioLightManager.turnOffLight(LanvilioLightManager.LightId.HEADSET);
        lanvilioVoiceChannelManager.setCurrentVoiceChannel(VoiceChannelManager.CHANNEL_HANDFREE);
    }

    /**
     * Priority order: a route the user saved, then the connected headset if isHeadSetOn is true,
     * then the handset if the hook is up, otherwise the speaker. Every branch passes setRoute true
     * and no UI notify, so the chosen route also becomes the saved one. Example: no saved route,
     * headset off, hook down gives ROUTE_SPEAKER.
     */
    public void autoSetRouteInLanvilio() {
        Log.d(TAG, "autoSetRouteInLanvilio() called");
        if (ApplicationController.USER_SAVED_ROUTE != AppConstants.ROUTE_NONE) {
            applicationController.setAudioRoute(ApplicationController.USER_SAVED_ROUTE, true, false);
        } else {
            if (isHeadSetOn) {
                applicationController.setAudioRoute(getConnectedHeadsetVoiceChannel(), true, false);
            } else {
                if (isHookUp()) {
                    applicationController.setAudioRoute(AppConstants.ROUTE_HANDSET, true, false);
                } else {
                    applicationController.setAudioRoute(AppConstants.ROUTE_SPEAKER, true, false);
                }
            }
        }
    }

    /**
     * Applies an app route value to the device: audio mode, the hands-free and headset lights, the
     * headset notification and the voice channel. It can then save the route and ask the handler
     * to refresh the speaker image. A value that matches no case changes nothing on the device but
     * is still saved when setRoute is true.
     */
    public void setAudioRoute(int audioRoute, boolean setRoute, boolean isUiNotifyRequire) {
        Log.d(TAG, "setAudioRoute : " + audioRoute);
        switch (audioRoute) {
            case AppConstants.ROUTE_NONE:
                // The return leaves the whole method, so in local dial state route 0 changes
                // nothing and is neither saved nor notified.
                if (applicationController.isLocalDialState()) return;
                applicationController.setAudioModeInNormal();
                // With isHeadSetOn true, route 0 keeps the headset light and notification on while
                // the channel still drops to hands-free.
                if (isHeadSetOn) {
                    setHeadsetLightAndNotification();
                } else {
                    lanvilioLightManager.turnOffLight(LanvilioLightManager.LightId.HANDFREE);
                    lanvilioLightManager.turnOffLight(LanvilioLightManager.LightId.HEADSET);
                    lanvilioNotificationManager.cancelNotification(HEADSET_NOTIFICATION_ID);
                }
                setHandFreeRoute();
                break;
            case AppConstants.ROUTE_SPEAKER:
                // The speaker route lights hands-free, clears the headset light and notification,
                // and then applies the volume stored for the speaker.
                applicationController.setAudioModeInCommunication();
                lanvilioLightManager.turnOnLight(LanvilioLightManager.LightId.HANDFREE);
                lanvilioLightManager.turnOffLight(LanvilioLightManager.LightId.HEADSET);
                lanvilioNotificationManager.cancelNotification(HEADSET_NOTIFICATION_ID);
                setHandFreeRoute();
                setStreamVolume(AppConstants.ROUTE_SPEAKER);
                break;
            case AppConstants.ROUTE_HANDSET:
                // The handset route is taken only while the hook is up. Otherwise the saved route
                // is cleared before the automatic choice, so autoSetRouteInLanvilio() cannot pick a
                // saved 3 and call back into this case.
                if (!isHookUp()) {
                    ApplicationController.USER_SAVED_ROUTE = AppConstants.ROUTE_NONE;
                    autoSetRouteInLanvilio();
                    break;
                }
                applicationController.setAudioModeInCommunication();
                lanvilioLightManager.turnOffLight(LanvilioLightManager.LightId.HANDFREE);
                lanvilioLightManager.turnOffLight(LanvilioLightManager.LightId.HEADSET);
                lanvilioNotificationManager.cancelNotification(HEADSET_NOTIFICATION_ID);
                if (lanvilioVoiceChannelManager.getCurrentVoiceChannel() != VoiceChannelManager.CHANNEL_HANDSET) {
                    lanvilioVoiceChannelManager.setCurrentVoiceChannel(VoiceChannelManager.CHANNEL_HANDSET);
                }
                setStreamVolume(AppConstants.ROUTE_HANDSET);
                break;
            case AppConstants.ROUTE_HEADSET_BT:
                // The headset light and notification are set before the channel is checked. With
                // no Bluetooth headset connected the RJ9 channel is used, yet the value saved
                // below is still the Bluetooth route.
                applicationController.setAudioModeInCommunication();
                setHeadsetLightAndNotification();
                if (isBluetoothConnected()) {
                    setBtRouteHeadset();
                } else {
                    setRj9RouteHeadset();
                }
                break;
            // Same fallback as Bluetooth: without a USB headset the RJ9 channel is used, while the
            // USB route value is what gets saved.
            case AppConstants.ROUTE_HEADSET_USB:
                applicationController.setAudioModeInCommunication();
                setHeadsetLightAndNotification();
                if (isUSBHeadsetConnected()) {
                    setUsbRouteHeadset();
                } else {
                    setRj9RouteHeadset();
                }
                break;
            case AppConstants.ROUTE_HEADSET_RJ9:
                applicationController.setAudioModeInCommunication();
                setHeadsetLightAndNotification();
                setRj9RouteHeadset();
                break;
            default:
                break;
        }

        // A break in the switch only leaves the switch, so this step and the notify below still
        // run for every route. That includes case 3 after its fallback to autoSetRouteInLanvilio(),
        // which then saves 3 here.
        if (setRoute) {
            ApplicationController.USER_SAVED_ROUTE = audioRoute;
        }

        if (isUiNotifyRequire) {
            handler.sendMessage(Message.obtain(handler, AppConstants.MSG_SPEAKER_IMAGE_UPDATE, 0, 0));
        }
    }

    //Set volume of speaker,handset
    private void setStreamVolume(int route) {
        // A route without a preference key gets volume 0; a route with a key but nothing stored
        // gets currentVolume. Example: on ROUTE_HANDSET with currentVolume 5 and nothing stored, 5
        // is set; once volumeReceiver has stored 3 for the handset, 3 is set. Flags 0 means
        // AudioManager shows no volume UI.
        String key = getRouteVolumeKey(route);
        int volume = (key != null) ? sharedPreference.getInt(key, currentVolume) : 0;
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
    }

    // the preference that keeps the voice-call volume of an app route, or null for another route
    private String getRouteVolumeKey(int route) {
        // These strings are persisted preference keys shared with volumeReceiver, so renaming one
        // drops the volume already stored under it.
        switch (route) {
            case AppConstants.ROUTE_SPEAKER:
                return "route_speaker_volume";
            case AppConstants.ROUTE_HANDSET:
                return "route_handset_volume";
            case AppConstants.ROUTE_HEADSET_BT:
                return "route_headset_bt_volume";
            case AppConstants.ROUTE_HEADSET_USB:
                return "route_headset_usb_volume";
            case AppConstants.ROUTE_HEADSET_RJ9:
                return "route_headset_rj9_volume";
            default:
                return null;
        }
    }

    /**
     * Unregisters every listener and tears down the Lanvilio managers, then clears the singleton so
     * createInstance() can build a fresh one. Handler-posting paths check for a null handler after
     * this.
     */
    public void dispose() {
        // The receivers are unregistered while applicationController is still set; the next line
        // clears it.
        applicationController.unregisterReceiver(actionReceiver);
        applicationController.unregisterReceiver(volumeReceiver);
        applicationController = null;
        handler = null;
        lanvilioDssKeyManager.unRegisterDsskeyClickListener(onDsskeyClickListener);
        lanvilioDssKeyManager.unRegisterOnDsskeyAddClickListener(onDsskeyAddClickListener);
        lanvilioDssKeyManager.destroyLanvilioDssKeyManager();
        lanvilioGlobalKeysManager.unregisterKeyListener(this);
        lanvilioGlobalKeysManager.destroyLanvilioGlobalKeysManager();
        lanvilioControlCenterManager.unregisterOnClickListener(mOnNotifyQuickKeyClickListener);
        lanvilioControlCenterManager.destroyLanvilioControlCenterManager();
        unregisterHeadsetStateChangeCallback();
        lanvilioVoiceChannelManager.destroyLanvilioVoiceChannelManager();
        lanvilioLightManager.destroyLanvilioLightManager();
        lanvilioAccountManager.unregisterAccountViewClickListener();
        lanvilioAccountManager.destroyAccountViewManager();
        // Clearing the static field last lets createInstance build a new manager. This object has
        // no controller or handler left afterwards.
        lanvilioManager = null;
    }

    /**
     * Actions are ignored until the server MAC address is received. AUTO_ANSWER, FORWARD, DND and
     * VIDEO are accepted but do nothing here.
     */
    public void onActionReceived(LanvilioAction action) {
        Log.d(TAG, "onActionReceived: " + action);
        if (applicationController.isServerMacAddressReceived()) {
            switch (action) {
                case DIAL:
                    processDialAction();
                    break;
                case AUTO_ANSWER:
                case FORWARD:
                case DND:
                    break;
                case CONTACT:
                    processContactAction();
                    break;
                case HISTORY:
                    processHistoryAction();
                    break;
                case VIDEO:
                    break;
                default:
                    Log.w(TAG, "onActionReceived: Action not handled: " + action);
                    break;
            }
        }
    }

    /**
     * Opens PhoneActivity on tab 0 unless a local dial is already in progress. SINGLE_TOP reuses a
     * PhoneActivity already on top instead of stacking another.
     */
    private void processDialAction() {
        if (!applicationController.isLocalDialState()) {
            Intent intent = new Intent(applicationController, PhoneActivity.class);
            intent.putExtra("CurrentTab", 0);
            intent.addFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            applicationController.startActivity(intent);
        }
    }

    /**
     * Contacts open on tab 3 without the local-dial check that the dial action has.
     */
    private void processContactAction() {
        Intent intent = new Intent(applicationController, PhoneActivity.class);
        intent.putExtra("CurrentTab", 3);
        intent.addFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        applicationController.startActivity(intent);
    }

    /**
     * History opens on tab 1 only when a KeyguardManager exists and the keyguard is not locked;
     * otherwise the press does nothing.
     */
    private void processHistoryAction() {
        if (keyguardManager != null && !keyguardManager.isKeyguardLocked()) {
            Intent logIntent = new Intent(applicationController, PhoneActivity.class);
            logIntent.putExtra("CurrentTab", 1);
            logIntent.addFlags(FLAG_ACTIVITY_NEW_TASK);
            applicationController.startActivity(logIntent);
        }
    }

    /**
     * Acquires only when the lock is not already held, so keys pressed inside the one-second hold
     * do not extend it; the timeout releases it.
     */
    private void turnOffScreenSaver() {
        if (screenSaverWakeLock != null && !screenSaverWakeLock.isHeld()) {
            // wake the screen for a short time (in ms) when a key event arrives
            screenSaverWakeLock.acquire(screenSaverWakeLockTimeout);
        }
    }

    /**
     * Every key first tries to wake the screen. Returning true consumes the event. Digit and
     * on-hook codes are acted on here at key down. The other consumed codes are acted on at key up
     * in onKeyUp, so their down events are swallowed here without action. Any code not listed
     * returns false.
     */
    @Override
    public boolean onKeyDown(int keycode, GlobalKeyEvent globalKeyEvent) {
        Log.d(TAG, "onKeyDown() called with: keycode = [" + keycode + "], globalKeyEvent = [" + globalKeyEvent + "]");
        turnOffScreenSaver();
        switch (keycode) {
            // digit keys '0'-'9', '#', '*' and handset on-hook
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 35:
            case 42:
            case 33554560:
                processKeyEvent(keycode);
                return true;
            case 16777270:
            case 16777271:
            case 16777273:
            case 16777280:
                return true;
            case 16777272:
            case 16777279:
                // consumed only while the keyguard is not locked
                return (keyguardManager != null && !keyguardManager.isKeyguardLocked());
        }

        return false;
    }

    /**
     * Off-hook is acted on at key up, after a second wake attempt. The codes listed before it are
     * all passed on at release, whatever onKeyDown returned for their down event.
     */
    @Override
    public boolean onKeyUp(int keycode, GlobalKeyEvent globalKeyEvent) {
        Log.d(TAG, "onKeyUp() called with: keycode = [" + keycode + "], globalKeyEvent = [" + globalKeyEvent + "]");
        switch (keycode) {
            case 16777270:
            case 16777271:
            case 16777272:
            case 16777273:
            case 16777279:
            case 16777280:
                processKeyEvent(keycode);
                return true;
            // handset off-hook
            case 33554561:
                turnOffScreenSaver();
                processKeyEvent(keycode);
                return true;
        }

        return false;
    }

    // handle key hard event in handler context
    private void processKeyEvent(final int keycode) {
        // Moves the handling onto the handler's thread, in the order keys were posted. Once
        // dispose has cleared the handler, keys are dropped.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleGlobalKey(keycode);
                }
            });
        }
    }

    // hard keypad event received
    private void handleGlobalKey(int keycode) {
        // The digit, off-hook, on-hook, headset and hands-free cases each call their own handler
        // method. The last three codes go on to handleHardKeyEvent, which checks the server MAC
        // itself.
        switch (keycode) {
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 35:
            case 42:
                // The digit goes to sendDigit first. If that returns false, the dialer opens
                // instead, once the server MAC is known. The digit is not passed to the dialer.
                final String digit = getDigitNumberFromKeyCode(keycode);
                if (!applicationController.sendDigit(digit)) {
                    if (applicationController.isServerMacAddressReceived()) {
                        processDialAction();
                    }
                }
                break;

            case 33554561:
                Log.d(TAG, "onKeyUp: KEYCODE_HANDSET_OFF_HOOK");
                handSetOffHookEventHandling();
                break;

            case 33554560:
                handSetOnHookEventHandling();
                break;

            case 16777280:
                Log.d(TAG, "onKeyUp: KEYCODE_HEADSET");
                headSetEventHandling();
                break;

            case 16777273:
                Log.d(TAG, "onKeyUp: KEYCODE_HANDFREE");
                handFreeEventHandling();
                break;

            case 16777270:
            case 16777272:
            case 16777279:
                handleHardKeyEvent(keycode);
                break;
        }
    }

    /**
     * Works only once the app is configured. With no active call, lifting the handset answers a
     * ringing first call on the handset route; otherwise it selects the handset without a UI
     * refresh, stamps handsetOffTime and opens the dialer. During a call it just moves audio to
     * the handset. Only call list entry 0 is looked at, and state stays 0 when the list is empty.
     */
    private void handSetOffHookEventHandling() {
        Log.d(TAG, "handSetOffHookEventHandling() called");
        if (applicationController.isAppAlreadyConfigured()) {
            if (!applicationController.isActiveCallPresent()) {
                int state = 0;
                CallData callData = null;
                if (applicationController.callList.size() > 0) {
                    callData = applicationController.callList.get(0);
                    state = callData.callState;
                }

                // incoming call
                if (state == AppConstants.CALL_STATE_IC) {
                    applicationController.setAudioRoute(AppConstants.ROUTE_HANDSET, true, true);
                    int answerMode = 0;
                    // answerMode is 0 for an audio call. For a video call the string preference is
                    // parsed, defaulting to "1" when unset; a non-numeric stored value would throw
                    // NumberFormatException here.
                    if (callData.callMode == AppConstants.CALLMODE_VIDEO) {
                        answerMode = Integer.parseInt(ApplicationController.sharedPreference.getString("answer_video_call_as", "1"));
                    }
                    applicationController.processTapEvent(0, answerMode);
                } else {
                    applicationController.setAudioRoute(AppConstants.ROUTE_HANDSET, true, false);
                    handsetOffTime = SystemClock.elapsedRealtime();
                    processDialAction();
                }
            } else {
                applicationController.setAudioRoute(AppConstants.ROUTE_HANDSET, true, true);
            }
        }
    }

    /**
     * Acts only when the channel is the handset, plus the quick on-hook case below. With an active
     * call it sends END_CALL; with no call it asks msgHandler to close the keypad.
     */
    private void handSetOnHookEventHandling() {
        Log.d(TAG, "handSetOnHookEventHandling() called");
        if (lanvilioVoiceChannelManager.getCurrentVoiceChannel() == VoiceChannelManager.CHANNEL_HANDSET) {
            if (applicationController.isActiveCallPresent()) {
                Event sendEvent = new Event(Event.EventType.END_CALL);
                applicationController.sendSipEvent(sendEvent, true);
            } else {
                // Example: off-hook at 1000 ms and on-hook at 1300 ms give a 300 ms difference,
                // below 500, so MSG_CLOSE_KEYPAD is sent after a 500 ms delay rather than at once.
                if (SystemClock.elapsedRealtime() - handsetOffTime < 500)
                    // onHook event arrived immediately just after offHook, Let the Interface render first
                    applicationController.msgHandler.sendMessageDelayed(Message.obtain(applicationController.msgHandler, AppConstants.MSG_CLOSE_KEYPAD, 0, 0), 500);
                else
                    applicationController.msgHandler.sendMessage(Message.obtain(applicationController.msgHandler, AppConstants.MSG_CLOSE_KEYPAD, 0, 0));
            }
        } else {
            // onHook event arrived immediately just after offHook and channel switching is yet to get reflected
            if (SystemClock.elapsedRealtime() - handsetOffTime < 500)
                // onHook event arrived immediately just after offHook, Let the Interface render first
                applicationController.msgHandler.sendMessageDelayed(Message.obtain(applicationController.msgHandler, AppConstants.MSG_CLOSE_KEYPAD, 0, 0), 500);
        }
    }

    /**
     * The headset key toggles between a headset and the non-headset route, and keeps isHeadSetOn
     * in step. Nothing happens until the app is configured.
     */
    private void headSetEventHandling() {
        Log.d(TAG, "headSetEventHandling() called");
        if (!applicationController.isAppAlreadyConfigured()) {
            return;
        }

        // During a call, leaving a headset channel goes to the handset if the hook is up, else to
        // the speaker. From any other channel it goes to the connected headset.
        if (applicationController.isActiveCallPresent()) {
            if (isHeadsetVoiceChannel()) {
                isHeadSetOn = false;
                if (isHookUp()) {
                    applicationController.setAudioRoute(AppConstants.ROUTE_HANDSET, true, true);
                } else {
                    applicationController.setAudioRoute(AppConstants.ROUTE_SPEAKER, true, true);
                }
            } else {
                isHeadSetOn = true;
                applicationController.setAudioRoute(getConnectedHeadsetVoiceChannel(), true, true);
            }
        } else {
            // With no active call, a ringing first call is answered on the headset, reading the
            // video-answer preference as the off-hook path does.
            int state = 0;
            CallData callData = null;
            if (applicationController.callList.size() > 0) {
                callData = applicationController.callList.get(0);
                state = callData.callState;
            }
            if (state == AppConstants.CALL_STATE_IC) {
                isHeadSetOn = true;
                applicationController.setAudioRoute(getConnectedHeadsetVoiceChannel(), true, true);
                int answerMode = 0;
                if (callData.callMode == AppConstants.CALLMODE_VIDEO) {
                    answerMode = Integer.parseInt(ApplicationController.sharedPreference.getString("answer_video_call_as", "1"));
                }
                applicationController.processTapEvent(0, answerMode);
            } else {
                // check is local call state like hangup number present
                if (applicationController.isLocalDialState()) {
                    if (isHeadsetVoiceChannel()) {
                        isHeadSetOn = false;
                        if (isHookUp()) {
                            applicationController.setAudioRoute(AppConstants.ROUTE_HANDSET, true, true);
                        } else {
                            applicationController.setAudioRoute(AppConstants.ROUTE_SPEAKER, true, true);
                        }
                    } else {
                        isHeadSetOn = true;
                        applicationController.setAudioRoute(getConnectedHeadsetVoiceChannel(), true, true);
                    }
                } else {
                    // Fully idle: the flag turns off if either it or the channel says headset, and
                    // on otherwise. Route 0 then shows or hides the headset light and notification
                    // while the channel stays on hands-free.
                    if (isHeadSetOn || isHeadsetVoiceChannel()) {
                        isHeadSetOn = false;
                    } else {
                        isHeadSetOn = true;
                    }
                    applicationController.setAudioRoute(AppConstants.ROUTE_NONE, true, true);
                }
            }
        }
    }

    /**
     * Hands-free key: while idle it answers an incoming call or opens the dialer on hands-free.
     * From hands-free in local dial state it goes back to the handset if the hook is up, otherwise
     * it sends MSG_CLOSE_KEYPAD and drops to route 0. During a call it goes back to the handset if the
     * hook is up and ends the call if not, or moves to hands-free from another channel.
     */
    private void handFreeEventHandling() {
        Log.d(TAG, "handFreeEventHandling() called");
        if (!applicationController.isAppAlreadyConfigured()) {
            return;
        }

        int state = 0;
        CallData callData = null;
        if (applicationController.callList.size() > 0) {
            callData = applicationController.callList.get(0);
            state = callData.callState;
        }

        if (!applicationController.isActiveCallPresent()) {
            // The incoming call is put on the speaker route before processTapEvent answers it, so
            // it starts on hands-free.
            if (state == AppConstants.CALL_STATE_IC) {
                applicationController.setAudioRoute(AppConstants.ROUTE_SPEAKER, true, true);
                int answerMode = 0;
                if (callData.callMode == AppConstants.CALLMODE_VIDEO) {
                    answerMode = Integer.parseInt(ApplicationController.sharedPreference.getString("answer_video_call_as", "1"));
                }
                applicationController.processTapEvent(0, answerMode);
            } else {
                // check is local call state like hangup number present
                if (lanvilioVoiceChannelManager.getCurrentVoiceChannel() == VoiceChannelManager.CHANNEL_HANDFREE && applicationController.isLocalDialState()) {
                    if (isHookUp()) {
                        applicationController.setAudioRoute(AppConstants.ROUTE_HANDSET, true, true);
                    } else {
                        applicationController.msgHandler.sendMessage(Message.obtain(applicationController.msgHandler, AppConstants.MSG_CLOSE_KEYPAD, 0, 0));
                        applicationController.setAudioRoute(AppConstants.ROUTE_NONE, true, false);
                    }
                } else {
                    applicationController.setAudioRoute(AppConstants.ROUTE_SPEAKER, true, true);
                    processDialAction();
                }
            }
        } else {
            if (lanvilioVoiceChannelManager.getCurrentVoiceChannel() == VoiceChannelManager.CHANNEL_HANDFREE) {
                if (isHookUp()) {
                    applicationController.setAudioRoute(AppConstants.ROUTE_HANDSET, true, true);
                } else {
                    Event sendEvent = new Event(Event.EventType.END_CALL);
                    applicationController.sendSipEvent(sendEvent, true);
                }
            } else {
                applicationController.setAudioRoute(AppConstants.ROUTE_SPEAKER, true, true);
            }
        }
    }

    /**
     * Codes sharing a case trigger the same action, and everything waits for the server MAC
     * address. Mute, hold, voicemail and transfer are skipped while
     * ApplicationController.audioVideoSwitch is set; history is not.
     */
    public void handleHardKeyEvent(int keyCode) {
        Log.d(TAG, "handleHardKeyEvent() called with: keyCode = [" + keyCode + "]");
        if (applicationController.isServerMacAddressReceived()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MUTE:
                case 16777270:
                    if (!ApplicationController.audioVideoSwitch) {
                        handleMuteUnMuteCall();
                    }
                    break;
                case 301:
                case 16777283:
                    if (!ApplicationController.audioVideoSwitch) {
                        handleHoldUnHoldCall();
                    }
                    break;
                case 300:
                case 16777279:
                    // ignore repeated presses within one second
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    // Measured from the last accepted press, since the stamp is only updated past
                    // the check. Presses at 10.0 s, 10.9 s and 11.1 s accept the first and the
                    // third.
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (!ApplicationController.audioVideoSwitch) {
                        accessVoiceMail();
                    }
                    break;
                case 304:
                case 16777272:
                    processHistoryAction();
                    break;
                case 302:
                    if (!ApplicationController.audioVideoSwitch) {
                        handleTransferKey();
                    }
                    break;
            }
        }
    }

    /**
     * Same digit handling as handleGlobalKey, but for Android key codes, with the character
     * supplied by the caller. Here the server check gates sendDigit as well as the dialer.
     */
    public void processHardKeypadEvent(int keyCode, String key) {
        Log.d(TAG, "processHardKeypadEvent() called with: keyCode = [" + keyCode + "], keyValue = [" + key + "]");
        if (applicationController.isServerMacAddressReceived()) {
            switch (keyCode) {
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
                case KeyEvent.KEYCODE_STAR:
                case KeyEvent.KEYCODE_POUND:
                    if (!applicationController.sendDigit(key)) {
                        processDialAction();
                    }

                    break;
            }
        }
    }

    /**
     * Looks only at the first call. With a held call and a transfer facility offered, it opens
     * CallActivity with FromTransferKey. Otherwise it sends TRANSFER if that is offered, else
     * TRANSFER_COMPLETE. It does nothing when neither is in the facility list.
     */
    private void handleTransferKey() {
        if (applicationController.callList != null && applicationController.callList.size() > 0) {
            CallData callData = applicationController.callList.get(0);
            if (callData.facilityList != null && callData.facilityList.size() > 0) {
                if (applicationController.isHeldCallPresent() && (callData.facilityList.contains(AppConstants.FACILITY_TRANSFER) || callData.facilityList.contains(AppConstants.FACILITY_TRANSFER_COMPLETE))) {
                    Intent callActivity = new Intent(applicationController, CallActivity.class);
                    callActivity.addFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    callActivity.putExtra("FromTransferKey", true);
                    applicationController.startActivity(callActivity);
                } else if (callData.facilityList.contains(AppConstants.FACILITY_TRANSFER)) {
                    Event sendEvent = new Event(Event.EventType.TRANSFER);
                    applicationController.sendSipEvent(sendEvent, true);
                } else if (callData.facilityList.contains(AppConstants.FACILITY_TRANSFER_COMPLETE)) {
                    Event sendEvent = new Event(Event.EventType.TRANSFER_COMPLETE);
                    applicationController.sendSipEvent(sendEvent, true);
                }
            }
        }
    }

    private void accessVoiceMail() {
        applicationController.makeFeatureCall(AppConstants.FEATURE_VOICEMAIL, null);
    }

    /**
     * Acts only in the four active call states listed. When both facilities appear, UNMUTE is
     * chosen, so the toggle direction comes from what the first call currently offers.
     */
    private void handleMuteUnMuteCall() {
        if (applicationController.callList != null && applicationController.callList.size() > 0) {
            CallData callData = applicationController.callList.get(0);
            if (callData != null) {
                int state = callData.callState;
                if (state == AppConstants.CALL_STATE_MATURE || state == AppConstants.CALL_STATE_CONFERENCE_ACTIVE || state == AppConstants.CALL_STATE_MULTI_PARTY_CONF_ACTIVE || state == AppConstants.CALL_STATE_REMOTE_CONFERENCE) {
                    if (callData.facilityList != null && callData.facilityList.size() > 0) {
                        Event.EventType type = null;
                        if (callData.facilityList.contains(AppConstants.FACILITY_UNMUTE)) {
                            type = Event.EventType.UNMUTE;
                        } else if (callData.facilityList.contains(AppConstants.FACILITY_MUTE)) {
                            type = Event.EventType.MUTE;
                        }
                        Event sendEvent = new Event(type);
                        applicationController.sendSipEvent(sendEvent, true);
                    }
                }
            }
        }
    }

    /**
     * For a mature call it sends HOLD_CALL if the hold facility is offered. For a held call it
     * sends a tap event asking for FACILITY_CALL_UNHOLD at call position 0 with the call's mode,
     * without checking the facility list.
     */
    private void handleHoldUnHoldCall() {
        if (applicationController.callList != null && applicationController.callList.size() > 0) {
            CallData callData = applicationController.callList.get(0);
            if (callData != null) {
                int state = callData.callState;
                if (state == AppConstants.CALL_STATE_MATURE) {
                    if ((callData.facilityList != null && callData.facilityList.size() > 0) && callData.facilityList.contains(AppConstants.FACILITY_HOLD)) {
                        Event sendEvent = new Event(Event.EventType.HOLD_CALL);
                        applicationController.sendSipEvent(sendEvent, true);
                    }
                } else if (state == AppConstants.CALL_STATE_HOLD) {
                    EventData data = new EventData();
                    data.callPosition = 0;
                    data.feature = AppConstants.FACILITY_CALL_UNHOLD;
                    data.callMode = callData.callMode;
                    Event sendEvent = new Event(Event.EventType.TAP_EVENT);
                    sendEvent.setEventData(data);
                    applicationController.sendSipEvent(sendEvent, true);
                }
            }
        }
    }

    /**
     * A new key gets the BLF position as its id, the name as its only label, and the idle icon for
     * status 0. updateBlfKey builds a key with the same id to set the real status icon and second
     * label.
     */
    public void addBlfKey(BLFData blfKey) {
        LanvilioExtraDssKey dssKey = new LanvilioExtraDssKey();
        dssKey.setId(blfKey.blfPosition);
        dssKey.setLabel(String.format("%s", blfKey.name));
        dssKey.setIconType(ExtraDsskey.ICON_TYPE_ASSETS);
        dssKey.setIconAssetsPath(applicationController, getBlfStatusIconPath(0));
        lanvilioDssKeyManager.addDssKey(dssKey);

    }

    public void deleteBlfKeys() {
        for (int position = 0, count = lanvilioDssKeyManager.getDssKeyCount(); position < count; position++) {
            deleteBlfKey(position);
        }
    }

    public void deleteBlfKey(int position) {
        lanvilioDssKeyManager.deleteDssKey(position);
    }

    /**
     * The label falls back to the extension number when the name is empty. The second label
     * prefers the remote tag name, then the remote tag number, and stays unset when both are
     * empty.
     */
    public void updateBlfKey(BLFData blfKey) {
        LanvilioExtraDssKey dssKey = new LanvilioExtraDssKey();
        dssKey.setId(blfKey.blfPosition);
        if (TextUtils.isEmpty(blfKey.name)) {
            dssKey.setLabel(String.format("%s", blfKey.extensionNumber));
        } else {
            dssKey.setLabel(String.format("%s", blfKey.name));
        }
        if (!TextUtils.isEmpty(blfKey.remoteTagName)) {
            dssKey.setSecondLabel(blfKey.remoteTagName);
        } else if (!TextUtils.isEmpty(blfKey.remoteTagNumber)) {
            dssKey.setSecondLabel(blfKey.remoteTagNumber);
        }
        dssKey.setIconType(ExtraDsskey.ICON_TYPE_ASSETS);
        dssKey.setIconAssetsPath(applicationController, getBlfStatusIconPath(blfKey.blfStatus));
        lanvilioDssKeyManager.updateDssKey(dssKey);
    }

    public BLFData getBlfKey(int dsskeyId) {
        lanvilioDssKeyManager.getDssKey(dsskeyId);
        return null;
    }

    /**
     * These light methods pass the named device light and any flash timings straight to
     * LanvilioLightManager.
     */
    public void setLightForPower(boolean isOn) {
        if (isOn) {
            lanvilioLightManager.turnOnLight(LanvilioLightManager.LightId.POWER);
        } else {
            lanvilioLightManager.turnOffLight(LanvilioLightManager.LightId.POWER);
        }
    }

    public void setLightOnAndFlashForPower(int timeOn, int timeOff) {
        lanvilioLightManager.turnOnAndFlash(LanvilioLightManager.LightId.POWER, timeOn, timeOff);
    }

    public void setLightForMute(boolean isOn) {
        if (isOn) {
            lanvilioLightManager.turnOnLight(LanvilioLightManager.LightId.MUTE);
        } else {
            lanvilioLightManager.turnOffLight(LanvilioLightManager.LightId.MUTE);
        }
    }

    public void setLightOnAndFlashForMute(int timeOn, int timeOff) {
        lanvilioLightManager.turnOnAndFlash(LanvilioLightManager.LightId.MUTE, timeOn, timeOff);
    }

    public void setLightForHandfree(boolean isOn) {
        if (isOn) {
            lanvilioLightManager.turnOnLight(LanvilioLightManager.LightId.HANDFREE);
        } else {
            lanvilioLightManager.turnOffLight(LanvilioLightManager.LightId.HANDFREE);
        }
    }

    public void setLightOnAndFlashForHandfree(int timeOn, int timeOff) {
        lanvilioLightManager.turnOnAndFlash(LanvilioLightManager.LightId.HANDFREE, timeOn, timeOff);
    }

    public void setLightForHeadset(boolean isOn) {
        if (isOn) {
            lanvilioLightManager.turnOnLight(LanvilioLightManager.LightId.HEADSET);
        } else {
            lanvilioLightManager.turnOffLight(LanvilioLightManager.LightId.HEADSET);
        }
    }

    public void setLightOnAndFlashForHeadset(int timeOn, int timeOff) {
        lanvilioLightManager.turnOnAndFlash(LanvilioLightManager.LightId.HEADSET, timeOn, timeOff);
    }

    /**
     * Returns the app route value for the current channel, not the raw Lanvilio channel.
     */
    public int getCurrentVoiceChannel() {
        return getValueForChannelId(lanvilioVoiceChannelManager.getCurrentVoiceChannel());
    }

    /**
     * Example: status 4 gives blfStatusIcons/blf_status_ringing.png, and a status missing from the
     * map, such as 9, gives the idle file.
     */
    private String getBlfStatusIconPath(int status) {
        String defaultFileName = mapBlfStatusToFileName.get(0);
        String fileName = mapBlfStatusToFileName.containsKey(status) ? mapBlfStatusToFileName.get(status) : defaultFileName;
        return assetFolderName + File.separator + fileName;
    }

    /**
     * Built with an instance initializer on an anonymous HashMap subclass. Statuses 0 to 4 map to
     * file names resolved under assetFolderName.
     */
    private HashMap<Integer, String> createBlfStatusToFileNameMap() {
        return new HashMap<Integer, String>() {{
            put(0, "blf_status_idle.png");
            put(1, "blf_status_busy.png");
            put(2, "blf_status_hold_not_pickup.png");
            put(3, "blf_status_hold_pickup.png");
            put(4, "blf_status_ringing.png");
        }};
    }

    /**
     * The clicked id is turned into a slot index. Slots 1, 2 and 3 are DND, call forward and
     * auto-answer, the same indexes updateDndStatus, updateCallForwardView and
     * updateAutoAnswerView draw. Clicks do nothing before the app is configured. A call forward
     * click when the feature is unavailable is only logged.
     */
    private void handleControlCenterKey(int id) {
        int index = lanvilioControlCenterManager.getControlCenterKeyIndexById(id);
        Log.d(TAG, "onClick index: " + index);
        if (applicationController.isAppAlreadyConfigured()) {
            if (index == 2) {
                if (applicationController.isFeatureAvailable(AppConstants.FEATURE_CALL_FORWARD)) {
                    closeControlCenterBar();
                    Intent intent = new Intent(applicationController, CallForwardActivity.class);
                    intent.addFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    applicationController.startActivity(intent);
                    return;
                }
                Log.d(TAG, "onClick: Ignore");
                return;

            }
            if (index == 1) {
                if (applicationController.isFeatureAvailable(AppConstants.FEATURE_DO_NOT_DISTURB)) {
                    closeControlCenterBar();
                    // With DND on, the key cancels it directly. With DND off, it opens the menu
                    // with the DND view, so turning DND on goes through that screen.
                    if (Utils.isDndEnable()) {
                        applicationController.cancelDnd();
                    } else {
                        openMenuScreen();
                    }
                }
            } else if (index == 3) {
                // Auto-answer flips the stored boolean in place, then redraws the key and
                // notification from the new value.
                sharedPreference.edit().putBoolean("auto_answer", !sharedPreference.getBoolean("auto_answer", false)).apply();
                updateAutoAnswerView();
            }
        }

    }

    /**
     * Sends the system CLOSE_SYSTEM_DIALOGS broadcast so the pulled-down control center closes
     * before the activity opens.
     */
    private void closeControlCenterBar() {
        Intent intent = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        applicationController.sendBroadcast(intent);
    }

    /**
     * Three looks. Feature available and forwarding on: white text and the enable icon. Available
     * but off: white at alpha 0x73, about 45%, with the disable icon. Unavailable: alpha 0x2B,
     * about 17%, with the inactive icon. The notification follows only the forward status, not
     * feature availability.
     */
    public void updateCallForwardView() {
        Log.d(TAG, "updateCallForwardView() called");
        int id = lanvilioControlCenterManager.getControlCenterKeyId(2);
        LanvilioNotifyControlCenterKey key = new LanvilioNotifyControlCenterKey();
        key.setId(id);
        key.setText(applicationController.getString(R.string.call_forward));
        if (applicationController.isFeatureAvailable(AppConstants.FEATURE_CALL_FORWARD)) {
            if (Utils.getCallForwardFeatureStatus()) {
                key.setTextColor(Color.WHITE);
                key.setIconId(applicationController, R.drawable.ic_phone_forwarded_black_30dp_enable);
                lanvilioControlCenterManager.addOrUpdateControlCenterKey(key);

            } else {
                key.setTextColor(0x73FFFFFF);
                key.setIconId(applicationController, R.drawable.ic_phone_forwarded_black_30dp_disable);
                lanvilioControlCenterManager.addOrUpdateControlCenterKey(key);
            }
        } else {
            key.setTextColor(0x2BFFFFFF);
            key.setIconId(applicationController, R.drawable.ic_phone_forwarded_black_30dp_inactive);
            lanvilioControlCenterManager.addOrUpdateControlCenterKey(key);
        }

        if (Utils.getCallForwardFeatureStatus()) {
            lanvilioNotificationManager.showControlCenterNotificationByType(applicationController,CALL_FORWARD_NOTIFICATION_ID , R.drawable.ic_phone_forwarded_black_30dp_enable);
        } else {
            lanvilioNotificationManager.cancelNotification(CALL_FORWARD_NOTIFICATION_ID);
        }
    }

    /**
     * Same three looks as call forward, keyed on the DND feature and Utils.isDndEnable. The
     * notification uses a separate 24dp icon and is cancelled in both off states.
     */
    public void updateDndStatus() {
        int id = lanvilioControlCenterManager.getControlCenterKeyId(1);
        LanvilioNotifyControlCenterKey key = new LanvilioNotifyControlCenterKey();
        key.setId(id);
        key.setText(applicationController.getString(R.string.dnd));
        if (applicationController.isFeatureAvailable(AppConstants.FEATURE_DO_NOT_DISTURB)) {
            if (Utils.isDndEnable()) {
                key.setTextColor(Color.WHITE);
                key.setIconId(applicationController, R.drawable.ic_do_not_disturb_on_white_30dp_enable);
                lanvilioControlCenterManager.addOrUpdateControlCenterKey(key);
                lanvilioNotificationManager.showControlCenterNotificationByType(applicationController,DND_NOTIFICATION_ID, R.drawable.ic_do_not_disturb_on_black_24dp_notification);
            }
            else {
                key.setTextColor(0x73FFFFFF);
                key.setIconId(applicationController, R.drawable.ic_do_not_disturb_on_black_30dp_disable);
                lanvilioControlCenterManager.addOrUpdateControlCenterKey(key);
                lanvilioNotificationManager.cancelNotification(DND_NOTIFICATION_ID);

            }

        } else {
            key.setTextColor(0x2BFFFFFF);
            key.setIconId(applicationController, R.drawable.ic_do_not_disturb_on_black_30dp_inactive);
            lanvilioControlCenterManager.addOrUpdateControlCenterKey(key);
            lanvilioNotificationManager.cancelNotification(DND_NOTIFICATION_ID);
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MenuActivity and removes activities above it;
     * is_display_dnd_view is set to true for it.
     */
    private void openMenuScreen() {
        Intent intent = new Intent(applicationController, MenuActivity.class);
        intent.addFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("is_display_dnd_view",true);
        applicationController.startActivity(intent);

    }

    /**
     * Until DisclaimerAccepted is true, the key is drawn inactive whatever the auto_answer flag
     * holds, and the auto-answer notification is neither shown nor cancelled.
     */
    public void updateAutoAnswerView() {
        int id = lanvilioControlCenterManager.getControlCenterKeyId(3);
        LanvilioNotifyControlCenterKey key = new LanvilioNotifyControlCenterKey();
        key.setId(id);
        key.setText(applicationController.getString(R.string.auto_answer));
        if (sharedPreference.getBoolean("DisclaimerAccepted", false)) {
            if (sharedPreference.getBoolean("auto_answer", false)) {
                key.setTextColor(Color.WHITE);
                key.setIconId(applicationController, R.drawable.ic_auto_answer_white_enable);
                showAutoAnswerNotification();
            } else{
                key.setTextColor(0x73FFFFFF);
                key.setIconId(applicationController, R.drawable.ic_auto_answer_white_disable);
                lanvilioNotificationManager.cancelNotification(AUTO_ANSWER_NOTIFICATION_ID);
            }
        } else {
            key.setTextColor(0x2BFFFFFF);
            key.setIconId(applicationController, R.drawable.ic_auto_answer_inactive_white);
        }
        lanvilioControlCenterManager.addOrUpdateControlCenterKey(key);
    }

    public void showAutoAnswerNotification() {
        lanvilioNotificationManager.showControlCenterNotificationByType(applicationController,AUTO_ANSWER_NOTIFICATION_ID , R.drawable.ic_auto_answer_white_enable);
    }

    /**
     * The file path and callback are handed unchanged to the package manager together with the app
     * context.
     */
    public void installFirmwareFile(String filePath, PackageInstallerCallback packageInstallerCallback) {
        lanvilioPackageManager.installFirmwareFileSilently(applicationController, filePath, packageInstallerCallback);
    }

    /**
     * The presence value becomes an asset icon path through getPresenceStatusIconPath before the
     * account view is updated with the account name.
     */
    public void updateAccountView(int presenceValue, String accountName) {
        lanvilioAccountManager.updateAccountViewUsingAssetIcon(applicationController, getPresenceStatusIconPath(presenceValue), accountName);
    }

    public void removeAccountView() {
        lanvilioAccountManager.removeAccountView();
    }

    /**
     * A registered presence looks up its message in the database, maps it to a drawable id, and
     * reuses that drawable's entry name as a PNG under assetFolderName. A drawable whose entry
     * name is X therefore gives blfStatusIcons/X.png, so a same-named asset is expected for each
     * presence icon.
     */
    private String getPresenceStatusIconPath(int status) {
        String fileName;
        if (status != AppConstants.PRESENCE_ID_STATUS_NOT_REGISTERED) {
            int presenceIconId = Utils.getPresenceIconFromPresenceMessage(applicationController.mDatabaseManager.getPresenceString(status));
            fileName = applicationController.getResources().getResourceEntryName(presenceIconId) + ".png";
        } else {
            fileName = "not_registered.png";
        }
        return assetFolderName + File.separator + fileName;
    }

    /**
     * Returns an app route value (5, 6 or 7), not a Lanvilio voice channel. It falls back to 7,
     * which routes through RJ9 in setAudioRoute, when neither USB nor Bluetooth is connected.
     */
    private int getConnectedHeadsetVoiceChannel() {
        Log.d(TAG, "autoSetHeadsetVoiceChannel: ");
        int headsetRoute = AppConstants.ROUTE_HEADSET_RJ9;
        if (isUSBHeadsetConnected() || isBluetoothConnected()) {
            // With both connected, the most recent connection wins. If no connect event has
            // arrived since start, USB wins. Example: USB plugged, then Bluetooth paired, makes
            // recentConnectedHeadset Bluetooth and gives ROUTE_HEADSET_BT.
            if (isUSBHeadsetConnected() && isBluetoothConnected()) {
                // prefer the most recently connected headset (1: BT, 2: USB)
                if (recentConnectedHeadset != 0) {
                    if (recentConnectedHeadset == VoiceChannelManager.HEADSET_BLUETOOTH) {
                        headsetRoute = AppConstants.ROUTE_HEADSET_BT;
                    } else if (recentConnectedHeadset == VoiceChannelManager.HEADSET_USB) {
                        headsetRoute = AppConstants.ROUTE_HEADSET_USB;
                    }
                } else {
                    if (isUSBHeadsetConnected()) {
                        headsetRoute = AppConstants.ROUTE_HEADSET_USB;
                    } else if (isBluetoothConnected()) {
                        headsetRoute = AppConstants.ROUTE_HEADSET_BT;
                    }
                }
            } else {
                if (isUSBHeadsetConnected()) {
                    headsetRoute = AppConstants.ROUTE_HEADSET_USB;
                } else if (isBluetoothConnected()) {
                    headsetRoute = AppConstants.ROUTE_HEADSET_BT;
                }
            }
        }
        return headsetRoute;
    }

    /**
     * Shared by route 0 when isHeadSetOn is true and by the three headset routes. Hands-free is
     * turned off so only the headset light is lit.
     */
    private void setHeadsetLightAndNotification() {
        lanvilioLightManager.turnOnLight(LanvilioLightManager.LightId.HEADSET);
        lanvilioLightManager.turnOffLight(LanvilioLightManager.LightId.HANDFREE);
        lanvilioNotificationManager.showControlCenterNotificationByType(applicationController,HEADSET_NOTIFICATION_ID , R.drawable.headset);
    }

    /**
     * Returns an empty string for any other code; handleGlobalKey calls it only with the twelve
     * digit, star and pound codes.
     */
    private String getDigitNumberFromKeyCode(int gkeycode) {
        switch (gkeycode) {
            case 48:
                return "0";
            case 49:
                return "1";
            case 50:
                return "2";
            case 51:
                return "3";
            case 52:
                return "4";
            case 53:
                return "5";
            case 54:
                return "6";
            case 55:
                return "7";
            case 56:
                return "8";
            case 57:
                return "9";
            case 42:
                return "*";
            case 35:
                return "#";
            default:
                return "";
        }
    }

    // maps a Lanvilio voice channel to the app's audio route value
    private int getValueForChannelId(int channelId) {
        // A channel not listed maps to ROUTE_NONE. getRouteVolumeKey has no key for that, so
        // volumeReceiver stores nothing while on such a channel.
        switch (channelId) {
            case VoiceChannelManager.CHANNEL_HANDFREE:
                return AppConstants.ROUTE_SPEAKER;
            case VoiceChannelManager.CHANNEL_HANDSET:
                return AppConstants.ROUTE_HANDSET;
            case VoiceChannelManager.CHANNEL_USB_HEADSET:
                return AppConstants.ROUTE_HEADSET_USB;
            case VoiceChannelManager.CHANNEL_HEADSET:
                return AppConstants.ROUTE_HEADSET_RJ9;
            case VoiceChannelManager.CHANNEL_BT_HEADSET:
                return AppConstants.ROUTE_HEADSET_BT;
             default:
                 return AppConstants.ROUTE_NONE;
        }
    }

//  listener for BLF keypad events

    private OnDsskeyClickListener onDsskeyClickListener = new OnDsskeyClickListener() {
        // A click posts a call or pickup for the BLF position derived from the key id, once the
        // server MAC is known. It returns true whether or not anything was posted.
        @Override
        public boolean onClick(final int dsskeyId) {
            if (applicationController.isServerMacAddressReceived() && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applicationController.makeCallOrPickUpFromBlfKeyClick(Utils.getBLFposition(dsskeyId, false));
                    }
                });
            }
            return true;
        }

        @Override
        public boolean onLongClick(final int dsskeyId) {
            if (applicationController.isServerMacAddressReceived()) {
                // Without that license the toast is posted to the controller's msgHandler, since a
                // Toast has to be shown from a looper thread. The press is still reported with
                // true.
                if (!applicationController.isFeatureLicenseAvailable(128)) {
                    applicationController.msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(applicationController.getApplicationContext(), R.string.msg_cant_serve_license_not_assigned, Toast.LENGTH_LONG).show();
                        }
                    });
                    return true;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // check for already added BLF by position
                        boolean isBLFAdded = applicationController.mDatabaseManager.isBLFAddedForPosition(Utils.getBLFposition(dsskeyId, false));

                        // A long press on a position with no stored BLF does nothing; on a stored
                        // one it asks for confirmation before removing it.
                        if (isBLFAdded) {
                            //create builder
                            final MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(applicationController.getApplicationContext(), R.style.MaterialAlertDialogStyle);

                            dialogBuilder.setTitle(R.string.alert_dialog_title);
                            dialogBuilder.setMessage(R.string.alert_blf_remove);
                            dialogBuilder.setCancelable(true);

                            dialogBuilder.setPositiveButton(R.string.yes_btn_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // delete BLF at position and delete Key
                                    applicationController.mDatabaseManager.deleteBLF(Utils.getBLFposition(dsskeyId, false));
                                    // The database row is removed by the BLF position from
                                    // Utils.getBLFposition, while the device key is removed by the
                                    // raw key id.
                                    deleteBlfKey(dsskeyId);
                                }
                            });

                            dialogBuilder.setNegativeButton(R.string.no_btn_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog dialog = dialogBuilder.create();
                            // The dialog is built on the application context, which has no
                            // activity window token. Its window is set to a system alert type
                            // before show so it can be displayed.
                            dialog.getWindow().setType(TYPE_SYSTEM_ALERT);
                            dialog.show();
                        }
                    }
                });
            }
            return true;
        }
    };

    /**
     * The add key opens BLFActivity to set up a new key, once the app is configured and the
     * feature license is present. It returns true on every path.
     */
    OnDsskeyAddClickListener onDsskeyAddClickListener = new OnDsskeyAddClickListener() {
        @Override
        public boolean onDsskeyAddClick() {
            // BLF only allowed when App has been already configured
            if (applicationController.isAppAlreadyConfigured()) {
                if (!applicationController.isFeatureLicenseAvailable(128)) {
                    applicationController.msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(applicationController.getApplicationContext(), R.string.msg_cant_serve_license_not_assigned, Toast.LENGTH_LONG).show();
                        }
                    });
                    return true;
                }

                Intent BLFIntent = new Intent(applicationController, BLFActivity.class);
                BLFIntent.addFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                applicationController.startActivity(BLFIntent);
            }
            return true;
        }
    };

//  listener for control-center events

    private OnNotifyQuickKeyClickListener mOnNotifyQuickKeyClickListener = new OnNotifyQuickKeyClickListener() {
        // Posts to the handler so handleControlCenterKey runs on that thread; nothing is posted
        // after dispose.
        @Override
        public boolean onClick(final int id) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleControlCenterKey(id);
                    }
                });
            }
            return true;
        }
    };

//  receiver for the phone's actions (dial, contacts, history)

    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        // Compares the EXTRA_ACTION string with each enum name. A missing or unknown extra matches
        // nothing, because equals with a null argument returns false.
        @Override
        public void onReceive(Context context, Intent intent) {
            for (LanvilioAction action : LanvilioAction.values()) {
                if (action.name().equals(intent.getStringExtra(LanvilioDevice.EXTRA_ACTION))) {
                    onActionReceived(action);
                }
            }
        }
    };

//  receiver for volume changes: a voice-call volume set during a call is kept for the route in use

    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        // Stores the new voice-call volume under the current route's key, but only for voice-call
        // stream changes during an active call on a route that has a key. Example: during a
        // handset call the user sets volume 6, so route_handset_volume becomes 6 and
        // setStreamVolume applies it the next time the handset route is selected.
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = getRouteVolumeKey(getCurrentVoiceChannel());
            if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_VOICE_CALL
                    && applicationController.isActiveCallPresent() && key != null) {
                sharedPreference.edit().putInt(key, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)).apply();
            }
        }
    };

//  listener for AccountView events

    private AccountViewManager.OnAccountViewClickListener mOnAccountViewClickListener = new AccountViewManager.OnAccountViewClickListener() {
        // Tapping the account view opens the splash screen on the handler thread, once the app is
        // configured.
        @Override
        public void onAccountViewClicked() {
            if (applicationController.isAppAlreadyConfigured() && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applicationController.openSplashScreen();
                    }
                });
            }

        }
    };

}
