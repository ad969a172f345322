package com.fenrivel.varta.adr.activities;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Shows the preference screen whose XML resource id is in the argument "xml". The values go
 * straight to the preferences the app reads.
 */
public class PreferenceScreenFragment extends PreferenceFragmentCompat {

    static PreferenceScreenFragment newInstance(int xmlId) {
        PreferenceScreenFragment fragment = new PreferenceScreenFragment();
        Bundle args = new Bundle();
        args.putInt("xml", xmlId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(requireArguments().getInt("xml"), rootKey);
    }
}
