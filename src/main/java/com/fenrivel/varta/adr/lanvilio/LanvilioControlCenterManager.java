/*
 * Forwards the app's quick-key work to the phone's ControlCenterManager. Listeners are registered
 * and removed, key ids and indexes are translated in both directions, and keys are pushed after
 * LanvilioNotifyControlCenterKey turns them into the platform's NotifyQuickKey. The instance is
 * built on first getInstance and dropped by the destroy method.
 */
package com.fenrivel.varta.adr.lanvilio;

import com.lanvilio.android.api.systemui.ControlCenterManager;
import com.lanvilio.android.api.systemui.OnNotifyQuickKeyClickListener;

/**
 * The app's quick keys in the desk phone's control centre, by index (1 DND, 2 call forward,
 * 3 auto answer) or by the id the phone gives each index.
 */
public class LanvilioControlCenterManager {
    private static LanvilioControlCenterManager instance = null;

    private LanvilioControlCenterManager() {
    }

    public static synchronized LanvilioControlCenterManager getInstance() {
        if (instance == null) {
            instance = new LanvilioControlCenterManager();
        }
        return instance;
    }

    public void registerOnClickListener(OnNotifyQuickKeyClickListener listener) {
        ControlCenterManager.getInstance().registerOnClickListener(listener);
    }

    public void unregisterOnClickListener(OnNotifyQuickKeyClickListener listener) {
        ControlCenterManager.getInstance().unregisterOnClickListener(listener);
    }

    /**
     * Gives the id the phone uses for a quick-key index; getControlCenterKeyIndexById maps back,
     * so an id can be turned back into DND, call forward or auto answer.
     */
    public int getControlCenterKeyId(int index) {
        return ControlCenterManager.getInstance().getQuickKeyId(index);
    }

    public int getControlCenterKeyIndexById(int id) {
        return ControlCenterManager.getInstance().getQuickKeyIndex(id);
    }

    public void addOrUpdateControlCenterKey(LanvilioNotifyControlCenterKey key) {
        ControlCenterManager.getInstance().addOrUpdateQuickKey(key.toQuickKey());
    }

    public void destroyLanvilioControlCenterManager() {
        // Same lock as getInstance; the next getInstance makes a fresh wrapper.
        synchronized (LanvilioControlCenterManager.class) {
            instance = null;
        }
    }
}
