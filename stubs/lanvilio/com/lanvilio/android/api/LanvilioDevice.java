// Stand-in for the desk phone itself (the vendor device under its SDK com.lanvilio.android.api):
// on the real phone the app runs on the device; here tests switch a simulated device on or off.
package com.lanvilio.android.api;

import android.content.Context;
import android.content.Intent;

/**
 * Answers whether the app runs on the desk phone, and hands the app the actions picked on it.
 * Switching on gives a fresh device: every manager of the SDK starts again from its power-on state.
 */
public final class LanvilioDevice {
    /** The broadcast that hands the phone app one of the phone's actions, named in EXTRA_ACTION. */
    public static final String ACTION_PHONE_APP = "com.lanvilio.android.action.PHONE_APP";
    public static final String EXTRA_ACTION = "action";

    private static boolean present = false;
    private static int generation = 0;

    private LanvilioDevice() {
    }

    public static synchronized boolean isPresent() {
        return present;
    }

    public static synchronized void switchOn() {
        present = true;
        generation++;
    }

    public static synchronized void switchOff() {
        present = false;
        generation++;
    }

    /** The user picks an action (DIAL, CONTACT, HISTORY, ...) on the phone: it is broadcast to the app. */
    public static void sendAction(Context context, String action) {
        context.sendBroadcast(new Intent(ACTION_PHONE_APP).putExtra(EXTRA_ACTION, action));
    }

    /** Changes on each switch; the managers rebuild their state when it differs from theirs. */
    public static synchronized int generation() {
        return generation;
    }
}
