package com.fenrivel.varta.adr.activities;

import androidx.preference.Preference;

/**
 * Handover settings: automatic Wi-Fi to cellular handover, the cellular number the call is handed
 * to, and the Wi-Fi signal threshold (dBm) below which it happens.
 */
public class HandoverSettingsActivity extends PreferenceScreenActivity {

    @Override
    int getTitleId() {
        return R.string.pref_handover_settings;
    }

    @Override
    int getPreferencesId() {
        return R.xml.handover_settings;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // WifiHandler parses the threshold as an integer, so only whole numbers are taken.
        Preference threshold = fragment.findPreference("wifi_threshold");
        if (threshold != null) {
            threshold.setOnPreferenceChangeListener((preference, value) -> {
                try {
                    Integer.parseInt((String) value);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
        }
    }
}
