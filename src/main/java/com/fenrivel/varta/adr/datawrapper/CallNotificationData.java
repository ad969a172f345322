/*
 * Carries, unchanged, the values a call notification is built from. Every field is final and set
 * once by the constructor, so a changed call state needs a new object rather than an update.
 */
package com.fenrivel.varta.adr.datawrapper;

/**
 * What the active/incoming call notification shows. notificationType: 0 single call, 1 single
 * call with the remote name, 2 incoming call, 3 multiple calls (AppConstants NOTI_TYPE_*).
 */
public class CallNotificationData {
    private final int notificationType;
    private final String remoteUserName;
    private final String transactionId;
    private final boolean videoSupported;
    private final boolean applicationInBackground;
    private final boolean deviceLocked;

    /**
     * The three booleans come last, in the order video, background, locked; since they share a
     * type, a swapped argument still compiles, so callers must keep this order.
     */
    public CallNotificationData(int notificationType, String remoteUserName, String transactionId,
                                boolean videoSupported, boolean applicationInBackground, boolean deviceLocked) {
        // The type is stored as given, with no check against the four known values.
        this.notificationType = notificationType;
        this.remoteUserName = remoteUserName;
        this.transactionId = transactionId;
        this.videoSupported = videoSupported;
        this.applicationInBackground = applicationInBackground;
        this.deviceLocked = deviceLocked;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public String getRemoteUserName() {
        return remoteUserName;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public boolean isVideoSupported() {
        return videoSupported;
    }

    public boolean isApplicationInBackground() {
        return applicationInBackground;
    }

    public boolean isDeviceLocked() {
        return deviceLocked;
    }
}
