package com.fenrivel.varta.adr.lanvilio;

import android.content.Context;

import com.lanvilio.android.api.systemui.ControlCenterManager;

/**
 * The app's status icons in the desk phone's control centre (call forward, DND, auto answer,
 * headset), each shown and cancelled by its notification id.
 */
public class LanvilioNotificationManager {
    private static LanvilioNotificationManager instance = null;

    private LanvilioNotificationManager() {
    }

    public static synchronized LanvilioNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new LanvilioNotificationManager();
        }
        return instance;
    }

    public void showControlCenterNotificationByType(Context context, int notificationId, int iconRes) {
        ControlCenterManager.getInstance().showNotification(notificationId, context.getPackageName(), iconRes);
    }

    public void cancelNotification(int notificationId) {
        ControlCenterManager.getInstance().cancelNotification(notificationId);
    }
}
