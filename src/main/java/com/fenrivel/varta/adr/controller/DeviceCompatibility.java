package com.fenrivel.varta.adr.controller;

import android.os.Build;

/**
 * The device's Android API level, which OsCompatibility compares with its API constants.
 */
public class DeviceCompatibility {

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }
}
