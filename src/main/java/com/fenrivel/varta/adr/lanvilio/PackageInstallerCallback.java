package com.fenrivel.varta.adr.lanvilio;

/**
 * Result of a silent firmware (APK) install on the desk phone.
 */
public interface PackageInstallerCallback {
    void onInstallResult(boolean success, String message);
}
