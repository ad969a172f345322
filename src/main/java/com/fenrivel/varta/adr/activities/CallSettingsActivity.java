package com.fenrivel.varta.adr.activities;

/**
 * Call settings: auto answer, how video calls are answered, the one-touch transfer number, speaker and proximity sensor.
 */
public class CallSettingsActivity extends PreferenceScreenActivity {

    @Override
    int getTitleId() {
        return R.string.pref_call_settings;
    }

    @Override
    int getPreferencesId() {
        return R.xml.call_settings;
    }
}
