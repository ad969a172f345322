// Stand-in for the desk phone SDK's DSS key panel service (com.lanvilio.android.api.dsskey): it
// keeps the keys shown on the panel and delivers key taps to the registered listeners.
package com.lanvilio.android.api.dsskey;

import com.lanvilio.android.api.LanvilioDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DsskeyManager {
    private static DsskeyManager instance;

    private final int generation;
    private final TreeMap<Integer, ExtraDsskey> keys = new TreeMap<>();
    private final List<OnDsskeyClickListener> clickListeners = new ArrayList<>();
    private final List<OnDsskeyAddClickListener> addClickListeners = new ArrayList<>();

    private DsskeyManager(int generation) {
        this.generation = generation;
    }

    public static synchronized DsskeyManager getInstance() {
        if (instance == null || instance.generation != LanvilioDevice.generation()) {
            instance = new DsskeyManager(LanvilioDevice.generation());
        }
        return instance;
    }

    /** Adding a key with an id already shown replaces it. */
    public synchronized void addDsskey(ExtraDsskey key) {
        keys.put(key.id, copy(key));
    }

    /** Only a key already on the panel can be updated; returns false otherwise. */
    public synchronized boolean updateDsskey(ExtraDsskey key) {
        if (!keys.containsKey(key.id)) {
            return false;
        }
        keys.put(key.id, copy(key));
        return true;
    }

    public synchronized boolean deleteDsskey(int id) {
        return keys.remove(id) != null;
    }

    public synchronized int getDsskeyCount() {
        return keys.size();
    }

    /** A copy of the key shown under this id, or null. */
    public synchronized ExtraDsskey getDsskey(int id) {
        ExtraDsskey key = keys.get(id);
        return key == null ? null : copy(key);
    }

    public synchronized void registerDsskeyClickListener(OnDsskeyClickListener listener) {
        if (!clickListeners.contains(listener)) clickListeners.add(listener);
    }

    public synchronized void unregisterDsskeyClickListener(OnDsskeyClickListener listener) {
        clickListeners.remove(listener);
    }

    public synchronized void registerDsskeyAddClickListener(OnDsskeyAddClickListener listener) {
        if (!addClickListeners.contains(listener)) addClickListeners.add(listener);
    }

    public synchronized void unregisterDsskeyAddClickListener(OnDsskeyAddClickListener listener) {
        addClickListeners.remove(listener);
    }

    /** The user taps a key of the panel; a tap on an empty key does nothing. */
    public boolean clickDsskey(int id, boolean longClick) {
        List<OnDsskeyClickListener> targets;
        synchronized (this) {
            if (!keys.containsKey(id)) return false;
            targets = new ArrayList<>(clickListeners);
        }
        for (OnDsskeyClickListener listener : targets) {
            if (longClick ? listener.onLongClick(id) : listener.onClick(id)) return true;
        }
        return false;
    }

    /** The user taps the panel's "add key" button. */
    public boolean clickAddKey() {
        List<OnDsskeyAddClickListener> targets;
        synchronized (this) {
            targets = new ArrayList<>(addClickListeners);
        }
        for (OnDsskeyAddClickListener listener : targets) {
            if (listener.onDsskeyAddClick()) return true;
        }
        return false;
    }

    private static ExtraDsskey copy(ExtraDsskey key) {
        ExtraDsskey c = new ExtraDsskey(key.id);
        c.label = key.label;
        c.secondLabel = key.secondLabel;
        c.iconType = key.iconType;
        c.iconPackage = key.iconPackage;
        c.iconPath = key.iconPath;
        return c;
    }
}
