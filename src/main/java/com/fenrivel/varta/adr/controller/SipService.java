/*
 * Long-running service for the application. onCreate gives the application a reference to it,
 * onStartCommand decides whether it runs in the foreground, and the binder from onBind exposes the
 * instance to same-process clients.
 */
package com.fenrivel.varta.adr.controller;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Sticky service that registers itself with the application when created. Outside Lanvilio mode it
 * runs in the foreground.
 */
public class SipService extends Service {

    private final String debugTag = "VARTA_ADR100_SipService";
    private final IBinder mBinder = new LocalBinder();
    /**
     * Id of the foreground notification posted in onStartCommand.
     */
    private static final int NOTIFICATION_ID = 13;
    private ApplicationController applicationContext;

    public SipService() {
    }

    @Override
    public void onCreate() {
        Log.d(debugTag, "sipservice on create method is called");
        // This cast needs the application class to be ApplicationController.
        applicationContext = (ApplicationController) getApplicationContext();
        applicationContext.setReferenceOfSipService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(debugTag, "Received start id " + startId + ": " + intent);
        // In Lanvilio mode the service keeps running without a foreground notification.
        if (!applicationContext.isLanvilioModeEnabled()) {
            startForeground(NOTIFICATION_ID, applicationContext.getNotificationForForegroundServices());
        }
        // With START_STICKY the system recreates the service after its process is killed and may
        // call this again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(debugTag, "on destroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private class LocalBinder extends Binder {

        SipService getService() {
            return SipService.this;
        }
    }
}
