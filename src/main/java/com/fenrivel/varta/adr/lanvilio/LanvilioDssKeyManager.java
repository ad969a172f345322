/*
 * Forwards the app's DSS key work to the phone's DsskeyManager. Click and add-click listeners are
 * registered and removed in pairs. Keys travel as LanvilioExtraDssKey, converted to the platform
 * ExtraDsskey on the way out and wrapped again on the way in. One instance, built on first use,
 * serves all callers until the destroy method clears it.
 */
package com.fenrivel.varta.adr.lanvilio;

import com.lanvilio.android.api.dsskey.DsskeyManager;
import com.lanvilio.android.api.dsskey.ExtraDsskey;
import com.lanvilio.android.api.dsskey.OnDsskeyAddClickListener;
import com.lanvilio.android.api.dsskey.OnDsskeyClickListener;

/**
 * The app's keys on the desk phone's DSS key panel.
 */
public class LanvilioDssKeyManager {
    private static LanvilioDssKeyManager instance = null;

    private LanvilioDssKeyManager() {
    }

    public static synchronized LanvilioDssKeyManager getInstance() {
        if (instance == null) {
            instance = new LanvilioDssKeyManager();
        }
        return instance;
    }

    public void registerDsskeyClickListener(OnDsskeyClickListener listener) {
        DsskeyManager.getInstance().registerDsskeyClickListener(listener);
    }

    public void unRegisterDsskeyClickListener(OnDsskeyClickListener listener) {
        DsskeyManager.getInstance().unregisterDsskeyClickListener(listener);
    }

    public void registerOnDsskeyAddClickListener(OnDsskeyAddClickListener listener) {
        DsskeyManager.getInstance().registerDsskeyAddClickListener(listener);
    }

    public void unRegisterOnDsskeyAddClickListener(OnDsskeyAddClickListener listener) {
        DsskeyManager.getInstance().unregisterDsskeyAddClickListener(listener);
    }

    public void addDssKey(LanvilioExtraDssKey key) {
        DsskeyManager.getInstance().addDsskey(key.toDsskey());
    }

    /**
     * A key that is not on the panel yet is added.
     */
    public void updateDssKey(LanvilioExtraDssKey key) {
        // When updateDsskey returns false the same key is added instead; toDsskey runs again here,
        // so the add gets a fresh platform object built from the same fields.
        if (!DsskeyManager.getInstance().updateDsskey(key.toDsskey())) {
            DsskeyManager.getInstance().addDsskey(key.toDsskey());
        }
    }

    public void deleteDssKey(int id) {
        DsskeyManager.getInstance().deleteDsskey(id);
    }

    public int getDssKeyCount() {
        return DsskeyManager.getInstance().getDsskeyCount();
    }

    /**
     * The key shown under this id, or null.
     */
    public LanvilioExtraDssKey getDssKey(int dsskeyId) {
        ExtraDsskey key = DsskeyManager.getInstance().getDsskey(dsskeyId);
        // Copies the platform key's fields into a new wrapper, so changes to the returned object
        // reach the panel only through updateDssKey or addDssKey.
        return key == null ? null : new LanvilioExtraDssKey(key);
    }

    public void destroyLanvilioDssKeyManager() {
        // Same lock as getInstance, so the next call builds a new instance.
        synchronized (LanvilioDssKeyManager.class) {
            instance = null;
        }
    }
}
