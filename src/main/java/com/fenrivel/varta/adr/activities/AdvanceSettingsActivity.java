package com.fenrivel.varta.adr.activities;

/**
 * SIP and media settings that the configuration filled (transport, SRTP, ports, ToS, timers, keep-alive).
 */
public class AdvanceSettingsActivity extends PreferenceScreenActivity {

    @Override
    int getTitleId() {
        return R.string.pref_advance_settings;
    }

    @Override
    int getPreferencesId() {
        return R.xml.advance_settings;
    }
}
