// Stand-in for the desk phone SDK's silent package installer (com.lanvilio.android.api.pm): a
// system service that installs an APK without asking the user. It checks the archive and keeps
// the list of installed packages.
package com.lanvilio.android.api.pm;

import com.lanvilio.android.api.LanvilioDevice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

public class PackageInstallManager {
    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED_INVALID_URI = -3;
    public static final int INSTALL_FAILED_INVALID_APK = -2;

    private static PackageInstallManager instance;

    private final int generation;
    private final List<String> installed = new ArrayList<>();

    private PackageInstallManager(int generation) {
        this.generation = generation;
    }

    public static synchronized PackageInstallManager getInstance() {
        if (instance == null || instance.generation != LanvilioDevice.generation()) {
            instance = new PackageInstallManager(LanvilioDevice.generation());
        }
        return instance;
    }

    /** Installs the APK at apkPath and reports the result code to the observer. */
    public void installSilently(String apkPath, String installerPackage, InstallObserver observer) {
        int code;
        File apk = apkPath == null ? null : new File(apkPath);
        if (apk == null || !apk.isFile()) {
            code = INSTALL_FAILED_INVALID_URI;
        } else {
            try (ZipFile zip = new ZipFile(apk)) {
                code = zip.getEntry("AndroidManifest.xml") != null ? INSTALL_SUCCEEDED : INSTALL_FAILED_INVALID_APK;
            } catch (IOException e) {
                code = INSTALL_FAILED_INVALID_APK;
            }
        }
        if (code == INSTALL_SUCCEEDED) {
            synchronized (this) {
                installed.add(apk.getName());
            }
        }
        if (observer != null) {
            observer.onInstallFinished(apkPath, code);
        }
    }

    /** File names of the packages installed so far. */
    public synchronized List<String> getInstalledPackages() {
        return new ArrayList<>(installed);
    }

    public interface InstallObserver {
        void onInstallFinished(String apkPath, int returnCode);
    }
}
