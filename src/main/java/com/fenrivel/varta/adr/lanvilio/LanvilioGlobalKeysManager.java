/*
 * Lets the app register and remove callbacks for the phone's global key events and ask whether the
 * handset is off hook. All of this is forwarded to GlobalKeyManager through a singleton built on
 * first use.
 */
package com.fenrivel.varta.adr.lanvilio;

import com.lanvilio.android.api.keyevent.GlobalKeyEvent;
import com.lanvilio.android.api.keyevent.GlobalKeyManager;

/**
 * The desk phone's hardware keys and hook switch, seen by the app.
 */
public class LanvilioGlobalKeysManager {
    private static LanvilioGlobalKeysManager instance = null;

    private LanvilioGlobalKeysManager() {
    }

    public static synchronized LanvilioGlobalKeysManager getInstance() {
        if (instance == null) {
            instance = new LanvilioGlobalKeysManager();
        }
        return instance;
    }

    public void registerKeyListener(GlobalKeyEvent.Callback callback) {
        GlobalKeyManager.getInstance().registerCallback(callback);
    }

    public void unregisterKeyListener(GlobalKeyEvent.Callback callback) {
        GlobalKeyManager.getInstance().unregisterCallback(callback);
    }

    /**
     * True while the handset is lifted.
     */
    public boolean isHookUp() {
        // Asks the phone for the hook state on every call; nothing is cached here.
        return GlobalKeyManager.getInstance().isHandsetOffHook();
    }

    public void destroyLanvilioGlobalKeysManager() {
        // Same lock as getInstance; the next call makes a new wrapper.
        synchronized (LanvilioGlobalKeysManager.class) {
            instance = null;
        }
    }
}
