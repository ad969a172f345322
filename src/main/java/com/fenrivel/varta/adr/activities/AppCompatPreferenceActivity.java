package com.fenrivel.varta.adr.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base class of the settings screens. It is an AppCompatActivity, so a screen hosts its
 * PreferenceFragmentCompat through getSupportFragmentManager().
 */
public abstract class AppCompatPreferenceActivity extends AppCompatActivity {
}
