/*
 * Polls on the main looper: starting monitoring posts checkSignal after CHECK_INTERVAL, and each
 * run either posts itself again or, on a weak signal, calls handOver, which ends the polling. The
 * monitoring flag is shared by start, stop and the runnable, and a new round of checks begins only
 * with another call to startWifiStrengthMonitoring.
 */
package com.fenrivel.varta.adr.controller;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

/**
 * Watches the Wi-Fi signal during a call. With automatic handover on, a signal below the
 * "wifi_threshold" preference (dBm) hands the current call over to the cellular number, the same
 * WIFI_TO_CELLULAR request the call screen sends.
 */
public class WifiHandler {

    private static final String debugTag = "VARTA_ADR100_WifiHandler";
    /**
     * Milliseconds between checks, as postDelayed expects.
     */
    private static final long CHECK_INTERVAL = 2000;
    /**
     * Used when the preference is absent or is not a whole number.
     */
    private static final int DEFAULT_THRESHOLD = -80;

    private final ApplicationController applicationContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean monitoring = false;

    private final Runnable checkSignal = new Runnable() {
        @Override
        public void run() {
            // Stops a run already under way when monitoring was switched off, so that it does not
            // post itself again.
            if (!monitoring)
                return;
            if (isSignalWeak()) {
                handOver();
            } else {
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        }
    };

    WifiHandler(ApplicationController applicationController) {
        applicationContext = applicationController;
    }

    public void startWifiStrengthMonitoring() {
        // Without this guard, a second start would post a second chain of checks running alongside
        // the first.
        if (!monitoring) {
            monitoring = true;
            handler.postDelayed(checkSignal, CHECK_INTERVAL);
        }
    }

    public void stopWifiStrengthMonitoring() {
        monitoring = false;
        handler.removeCallbacks(checkSignal);
    }

    private boolean isSignalWeak() {
        WifiManager wifiManager = (WifiManager) applicationContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // No Wi-Fi service, or Wi-Fi switched off, counts as not weak, so no handover starts from
        // here.
        if (wifiManager == null || !wifiManager.isWifiEnabled())
            return false;
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getNetworkId() == -1)
            return false;
        int threshold = DEFAULT_THRESHOLD;
        try {
            // Example: a stored "-75" gives -75, while "abc" throws, is logged and leaves -80.
            threshold = Integer.parseInt(ApplicationController.sharedPreference.getString("wifi_threshold", "" + DEFAULT_THRESHOLD));
        } catch (NumberFormatException e) {
            Log.e(debugTag, "Invalid wifi_threshold: " + e);
        }
        // The comparison is strict: with a threshold of -80, an RSSI of -81 is weak and -80 is
        // not.
        return info.getRssi() < threshold;
    }

    private void handOver() {
        // Monitoring stops first, so every path out of this method, including the early return,
        // leaves it off.
        stopWifiStrengthMonitoring();
        String cellularNumber = ApplicationController.sharedPreference.getString("cellular_number", "");
        if (applicationContext.callList.size() == 0 || TextUtils.isEmpty(cellularNumber) || ApplicationController.isHandoverPresent)
            return;
        // Only the first call in the list is handed over.
        CallData callData = applicationContext.callList.get(0);
        Event event = new Event(Event.EventType.WIFI_TO_CELLULAR);
        EventData data = new EventData();
        data.feature = AppConstants.FEATURE_WIFI_TO_CELLULAR_HANDOVER;
        data.transactionId = callData.transactionId;
        data.calledPartyNumber = cellularNumber;
        event.setEventData(data);
        ApplicationController.isAutoHandoverPresent = true;
        applicationContext.sendSipEvent(event, true);
    }
}
