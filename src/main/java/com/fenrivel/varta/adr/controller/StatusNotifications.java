/*
 * Process-wide holder for showing and cancelling the app's status-bar notifications. getInstance
 * builds one instance that keeps the first caller's context, the NotificationManager and a single
 * RemoteViews, and on Android O and later it creates the notification channels first. Each show
 * method passes the context, the manager and an id to OsCompatibility, and the matching cancel
 * method removes the notification by that same id. close drops the instance, so the next
 * getInstance builds a new one.
 */
package com.fenrivel.varta.adr.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.fenrivel.varta.adr.activities.R;
import com.fenrivel.varta.adr.datawrapper.CallNotificationData;

public class StatusNotifications {

    /**
     * Notification ids. A notification is cancelled by the id it was shown with, so each category
     * needs its own value.
     */
    private int ID_PRESENCE = 1;
    private int ID_ACTIVE_CALL = 2;
    private int ID_MISSED_CALL = 3;
    private int ID_UNREAD_VOICEMAIL = 5;
    private int ID_UNREAD_MESSAGE = 6;
    private int ID_ERROR_MSG = 7;
    private int ID_NO_SERV_ADDR = 8;
    private int ID_NO_REG_SERV_ADDR = 9;
    private int ID_NO_NETWORK = 10;
    private int ID_LICENSE_NOT_ASSIGNED = 12;

    /**
     * One layout instance is created here and passed to every show call that takes one.
     */
    private RemoteViews remoteViews;
    private Context mContext;
    private NotificationManager mNotificationManager;
    private String debugTag = "VARTA_ADR100_StatusNotifications";

    private StatusNotifications(Context context) {
        this.mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        remoteViews = new RemoteViews(this.mContext.getPackageName(), R.layout.notification_layout);
        // Notification channels exist from API 26, so they are created only there, once per
        // instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OsCompatibility.createNotificationChannelForCall(mContext, mNotificationManager);
            OsCompatibility.createNotificationChannelForCallNotifications(mContext, mNotificationManager);
            OsCompatibility.createNotificationChannelForPresence(mContext, mNotificationManager);
            OsCompatibility.createNotificationChannelForMissCall(mContext, mNotificationManager);
            OsCompatibility.createNotificationChannelForError(mContext, mNotificationManager);
            OsCompatibility.createNotificationChannelForVoiceMail(mContext, mNotificationManager);
            OsCompatibility.createNotificationChannelForMessage(mContext, mNotificationManager);
            OsCompatibility.createNotificationChannelForServices(mContext, mNotificationManager);
        }
    }

    private static StatusNotifications statusNotification;

    /**
     * The context argument is used only on the first call or after close; later calls return the
     * existing instance.
     */
    public static synchronized StatusNotifications getInstance(Context context) {
        if (statusNotification == null) {
            statusNotification = new StatusNotifications(context);
        }
        return statusNotification;
    }

    void showNotificationForPresence() {
        OsCompatibility.showNotificationForPresence(mContext, mNotificationManager, remoteViews, ID_PRESENCE);
    }

    void showNotificationForActiveCall(CallNotificationData callNotificationData) {
        // Android P and later use the overload that takes the call data before the id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            OsCompatibility.showNotificationForActiveCall(mContext, mNotificationManager, callNotificationData, ID_ACTIVE_CALL);
        } else {
            OsCompatibility.showNotificationForActiveCall(mContext, mNotificationManager, ID_ACTIVE_CALL, callNotificationData);
        }
    }

    void showNotificationForMissedCall(int count) {
        OsCompatibility.showNotificationForMissedCall(mContext, mNotificationManager, remoteViews, ID_MISSED_CALL, count);
    }

    void showNotificationForVoiceMail(int count) {
        OsCompatibility.showNotificationForVoiceMail(mContext, mNotificationManager, remoteViews, ID_UNREAD_VOICEMAIL, count);
    }

    /**
     * Maps the error's string resource to a notification id, so related errors share one slot that
     * a single cancel method clears. Example: alert_no_cellular_network and
     * alert_no_network_lanvilio both map to ID_NO_NETWORK (10), so cancelNoNetworkNotification
     * clears either one. Any unmapped resource passes -1.
     */
    public void showNotificationForError(int errResId) {
        int errorId;

        switch (errResId) {
            case R.string.no_server_addr:
                errorId = ID_NO_SERV_ADDR;
                break;
            case R.string.ext_reg_ser_addr_is_required:
            case R.string.int_reg_ser_addr_is_required:
                errorId = ID_NO_REG_SERV_ADDR;
                break;
            case R.string.alert_no_cellular_network:
            case R.string.alert_no_network:
            case R.string.alert_no_network_lanvilio:
                errorId = ID_NO_NETWORK;
                break;
            case R.string.device_id_error_msg:
            case R.string.failed_launch:
            case R.string.err_msg_for_app_version_comp:
                errorId = ID_ERROR_MSG;
                break;
            case R.string.msg_license_not_assigned_contact_admin:
                errorId = ID_LICENSE_NOT_ASSIGNED;
                break;
            default:
                errorId = -1;
                break;
        }

        OsCompatibility.showNotificationForError(mContext, mNotificationManager, remoteViews, errResId, errorId);
    }

    void showNotificationForUnreadMsg(int count) {
        OsCompatibility.showNotificationForUnreadMsg(mContext, mNotificationManager, remoteViews, ID_UNREAD_MESSAGE, count);
    }

    void cancelPresenceNotification() {
        mNotificationManager.cancel(ID_PRESENCE);
    }

    void cancelActiveCallNotification() {
        mNotificationManager.cancel(ID_ACTIVE_CALL);
    }

    void cancelMissedCallNotification() {
        mNotificationManager.cancel(ID_MISSED_CALL);
    }

    void cancelVoicemailsNotification() {
        mNotificationManager.cancel(ID_UNREAD_VOICEMAIL);
    }

    public void cancelErrorNotification() {
        mNotificationManager.cancel(ID_ERROR_MSG);
    }

    public void cancelNoServAddrNotification() {
        mNotificationManager.cancel(ID_NO_SERV_ADDR);
    }

    public void cancelNoRegServAddrNotification() {
        mNotificationManager.cancel(ID_NO_REG_SERV_ADDR);
    }

    public void cancelNoNetworkNotification() {
        mNotificationManager.cancel(ID_NO_NETWORK);
    }

    public void cancelLicenseNotAssignedNotification() {
        mNotificationManager.cancel(ID_LICENSE_NOT_ASSIGNED);
    }

    /**
     * Cancels all ten ids declared above.
     */
    void cancelAllNotifications() {
        cancelPresenceNotification();
        cancelActiveCallNotification();
        cancelErrorNotification();
        cancelLicenseNotAssignedNotification();
        cancelMissedCallNotification();
        cancelNoNetworkNotification();
        cancelNoRegServAddrNotification();
        cancelNoServAddrNotification();
        cancelUnreadMsgNotification();
        cancelVoicemailsNotification();
    }

    public void cancelUnreadMsgNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(ID_UNREAD_MESSAGE);
        }
    }

    /**
     * Only clears the static reference; notifications already shown and this object's fields are
     * left untouched.
     */
    public void close() {
        try {
            statusNotification = null;
        } catch (Throwable e) {
            Log.e(debugTag, "Error is ::: " + e);
            e.printStackTrace();
        }
    }

    Notification getNotificationForForegroundServices() {
        return OsCompatibility.getNotificationForForegroundServices(mContext);
    }
}
