// Stand-in for the desk phone SDK's global key service (com.lanvilio.android.api.keyevent):
// it keeps the hook state and delivers key presses to the registered callbacks.
package com.lanvilio.android.api.keyevent;

import android.os.SystemClock;

import com.lanvilio.android.api.LanvilioDevice;

import java.util.ArrayList;
import java.util.List;

public class GlobalKeyManager {
    /** Key codes of the desk phone's own keys; digit keys use the ASCII code of '0'-'9', '*', '#'. */
    public static final int KEYCODE_HANDSET_ON_HOOK = 0x2000080;
    public static final int KEYCODE_HANDSET_OFF_HOOK = 0x2000081;
    public static final int KEYCODE_HANDFREE = 0x1000039;
    public static final int KEYCODE_HEADSET = 0x1000040;

    private static GlobalKeyManager instance;

    private final int generation;
    private final List<GlobalKeyEvent.Callback> callbacks = new ArrayList<>();
    private boolean handsetOffHook = false;

    private GlobalKeyManager(int generation) {
        this.generation = generation;
    }

    public static synchronized GlobalKeyManager getInstance() {
        if (instance == null || instance.generation != LanvilioDevice.generation()) {
            instance = new GlobalKeyManager(LanvilioDevice.generation());
        }
        return instance;
    }

    public synchronized void registerCallback(GlobalKeyEvent.Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void unregisterCallback(GlobalKeyEvent.Callback callback) {
        callbacks.remove(callback);
    }

    /** True while the handset is lifted. */
    public synchronized boolean isHandsetOffHook() {
        return handsetOffHook;
    }

    /** A key pressed and released on the phone. */
    public void pressKey(int keyCode) {
        deliver(GlobalKeyEvent.ACTION_DOWN, keyCode);
        deliver(GlobalKeyEvent.ACTION_UP, keyCode);
    }

    /** The user lifts the handset: the hook switch reports off-hook. */
    public void liftHandset() {
        synchronized (this) {
            handsetOffHook = true;
        }
        pressKey(KEYCODE_HANDSET_OFF_HOOK);
    }

    /** The user puts the handset back: the hook switch reports on-hook. */
    public void replaceHandset() {
        synchronized (this) {
            handsetOffHook = false;
        }
        pressKey(KEYCODE_HANDSET_ON_HOOK);
    }

    private void deliver(int action, int keyCode) {
        List<GlobalKeyEvent.Callback> targets;
        synchronized (this) {
            targets = new ArrayList<>(callbacks);
        }
        GlobalKeyEvent event = new GlobalKeyEvent(action, keyCode, SystemClock.uptimeMillis());
        for (GlobalKeyEvent.Callback callback : targets) {
            boolean consumed = action == GlobalKeyEvent.ACTION_DOWN ? callback.onKeyDown(keyCode, event) : callback.onKeyUp(keyCode, event);
            if (consumed) {
                break;
            }
        }
    }
}
