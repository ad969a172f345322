// Stand-in for the desk phone itself (the vendor device under its SDK com.lanvilio.android.api):
// on the real phone the app runs on the device; here tests switch a simulated device on or off.
package com.lanvilio.android.api;

/**
 * Answers whether the app runs on the desk phone. Switching on gives a fresh device: every
 * manager of the SDK starts again from its power-on state.
 */
public final class LanvilioDevice {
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

    /** Changes on each switch; the managers rebuild their state when it differs from theirs. */
    public static synchronized int generation() {
        return generation;
    }
}
