/*
 * Builds a single-row list with the application name and its version label, read from the package
 * manager each time refresh runs.
 */
package com.fenrivel.varta.adr.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the application's name and version.
 */
public class AboutActivity extends ListScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenTitle(R.string.pref_about);
    }

    @Override
    void refresh() {
        // If the package lookup fails, version stays empty, so the row still shows the version
        // label followed by a lone space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("VARTA_ADR100_AboutActivity", "version not found: " + e);
        }
        List<String[]> rows = new ArrayList<>();
        // Each row is a title and detail pair; a versionName of "3.4" gives a detail of the
        // about_version text, a space and "3.4".
        rows.add(new String[]{getString(R.string.app_name), getString(R.string.about_version) + " " + version});
        showRows(rows, 0);
    }
}
