// Stand-in for the desk phone SDK's control centre (com.lanvilio.android.api.systemui): the
// pull-down panel with the app's quick keys, and the status-bar icons the app shows.
package com.lanvilio.android.api.systemui;

import com.lanvilio.android.api.LanvilioDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlCenterManager {
    /** The panel has this many quick keys for the app, at indexes 1..QUICK_KEY_COUNT. */
    public static final int QUICK_KEY_COUNT = 4;
    private static final int QUICK_KEY_ID_BASE = 0x7100;

    private static ControlCenterManager instance;

    private final int generation;
    private final Map<Integer, NotifyQuickKey> quickKeys = new LinkedHashMap<>();
    /** Status-bar icons by notification id: {package, icon resource id}. */
    private final Map<Integer, Object[]> notifications = new LinkedHashMap<>();
    private final List<OnNotifyQuickKeyClickListener> listeners = new ArrayList<>();

    private ControlCenterManager(int generation) {
        this.generation = generation;
    }

    public static synchronized ControlCenterManager getInstance() {
        if (instance == null || instance.generation != LanvilioDevice.generation()) {
            instance = new ControlCenterManager(LanvilioDevice.generation());
        }
        return instance;
    }

    /** The id of the quick key at an index (1..QUICK_KEY_COUNT), or -1. */
    public int getQuickKeyId(int index) {
        return (index >= 1 && index <= QUICK_KEY_COUNT) ? QUICK_KEY_ID_BASE + index : -1;
    }

    /** The index of a quick key id, or -1. */
    public int getQuickKeyIndex(int id) {
        int index = id - QUICK_KEY_ID_BASE;
        return (index >= 1 && index <= QUICK_KEY_COUNT) ? index : -1;
    }

    public synchronized boolean addOrUpdateQuickKey(NotifyQuickKey key) {
        if (getQuickKeyIndex(key.id) < 0) {
            return false;
        }
        NotifyQuickKey c = new NotifyQuickKey(key.id);
        c.text = key.text;
        c.textColor = key.textColor;
        c.iconPackage = key.iconPackage;
        c.iconResId = key.iconResId;
        quickKeys.put(key.id, c);
        return true;
    }

    /** The quick key shown at an index, or null. */
    public synchronized NotifyQuickKey getQuickKey(int index) {
        return quickKeys.get(getQuickKeyId(index));
    }

    public synchronized void registerOnClickListener(OnNotifyQuickKeyClickListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void unregisterOnClickListener(OnNotifyQuickKeyClickListener listener) {
        listeners.remove(listener);
    }

    public synchronized void showNotification(int notificationId, String iconPackage, int iconResId) {
        notifications.put(notificationId, new Object[]{iconPackage, iconResId});
    }

    public synchronized void cancelNotification(int notificationId) {
        notifications.remove(notificationId);
    }

    /** The icon resource id shown for a notification id, or 0 when none is shown. */
    public synchronized int getNotificationIcon(int notificationId) {
        Object[] n = notifications.get(notificationId);
        return n == null ? 0 : (Integer) n[1];
    }

    /** The user taps the quick key at an index; an empty key does nothing. */
    public boolean tapQuickKey(int index) {
        List<OnNotifyQuickKeyClickListener> targets;
        int id = getQuickKeyId(index);
        synchronized (this) {
            if (!quickKeys.containsKey(id)) return false;
            targets = new ArrayList<>(listeners);
        }
        for (OnNotifyQuickKeyClickListener listener : targets) {
            if (listener.onClick(id)) return true;
        }
        return false;
    }
}
