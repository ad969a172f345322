package com.fenrivel.varta.adr.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Runtime permission checks and requests.
 */
public class RequestPermission {

    /**
     * The permissions the app asks for after READ_PHONE_STATE, one for each
     * AppConstants.PermissionResponse pair: contacts, microphone, camera, storage and calls.
     */
    private static final String[] APP_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE
    };

    private RequestPermission() {
    }

    public static boolean checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void askForPermission(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public static void askForPermission(Activity activity, ArrayList<String> permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
    }

    /**
     * The app permissions that are not granted yet; empty when all are granted.
     */
    public static ArrayList<String> getDeniedPermissionsList(Context context) {
        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (String permission : APP_PERMISSIONS) {
            if (!checkSelfPermission(context, permission)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    /**
     * True when the user has refused the permission before, so an explanation should be shown.
     */
    public static boolean checkForRationalePermission(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
