/*
 * Hands an APK path to the phone's PackageInstallManager for a silent install under the app's
 * package name. It turns the platform's return code into a yes/no result for the caller.
 */
package com.fenrivel.varta.adr.lanvilio;

import android.content.Context;
import android.util.Log;

import com.lanvilio.android.api.pm.PackageInstallManager;

/**
 * Installs a downloaded firmware APK on the desk phone without asking the user.
 */
public class LanvilioPackageManager {
    private static final String TAG = LanvilioPackageManager.class.getSimpleName();
    private static LanvilioPackageManager instance = null;

    private LanvilioPackageManager() {
    }

    public static synchronized LanvilioPackageManager getInstance() {
        if (instance == null) {
            instance = new LanvilioPackageManager();
        }
        return instance;
    }

    public void installFirmwareFileSilently(Context context, String filePath, final PackageInstallerCallback callback) {
        Log.d(TAG, "installFirmwareFileSilently: " + filePath);
        PackageInstallManager.getInstance().installSilently(filePath, context.getPackageName(), new PackageInstallManager.InstallObserver() {
            @Override
            public void onInstallFinished(String apkPath, int returnCode) {
                Log.d(TAG, "onInstallFinished: " + apkPath + " result " + returnCode);
                // The callback may be null when the caller needs no result. Success is true only
                // for INSTALL_SUCCEEDED, and the text always carries the raw code, such as "result
                // " followed by a failure code.
                if (callback != null) {
                    callback.onInstallResult(returnCode == PackageInstallManager.INSTALL_SUCCEEDED, "result " + returnCode);
                }
            }
        });
    }
}
