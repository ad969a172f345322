/*
 * Hosts one preference XML in a PreferenceScreenFragment, with the title and XML id supplied by
 * the subclass. onCreate sets the title, locks phones to portrait and puts the fragment over the
 * whole content area. This screen is the application's callback only while it is resumed. It
 * closes on MSG_FINISH, and also on resume when shouldGoInStartUp is set.
 */
package com.fenrivel.varta.adr.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;

/**
 * Base of the settings sub-screens: hosts a PreferenceScreenFragment for one preference XML.
 */
public abstract class PreferenceScreenActivity extends AppCompatPreferenceActivity implements Handler.Callback {

    ApplicationController applicationContext;
    PreferenceScreenFragment fragment;

    abstract int getTitleId();

    abstract int getPreferencesId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getTitleId());
        if (getResources().getBoolean(R.bool.isMobile)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        applicationContext = (ApplicationController) getApplicationContext();
        fragment = PreferenceScreenFragment.newInstance(getPreferencesId());
        // This runs on every onCreate, so a recreated screen gets a new fragment in place of the
        // old one.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and cleared in onPause, so MSG_FINISH reaches this screen only while it
        // is in the foreground.
        applicationContext.setCallback(this);
        if (ApplicationController.shouldGoInStartUp) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        applicationContext.setCallback(null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == AppConstants.MSG_FINISH) {
            finish();
        }
        // Returns true for every message, the finish code or any other.
        return true;
    }
}
