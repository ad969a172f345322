/*
 * Hosts ServerSettingsFragment over the whole content area under the server-settings title. While
 * resumed, it registers as the application's callback and closes on MSG_FINISH. Unlike the other
 * settings screens, it does not check shouldGoInStartUp on resume.
 */
package com.fenrivel.varta.adr.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;

/**
 * Hosts ServerSettingsFragment, whose own layout carries OK and Cancel. The fragment sets
 * RESULT_OK and finishes this screen when OK saved a change.
 */
public class ServerSettingsActivity extends AppCompatPreferenceActivity implements Handler.Callback {

    ApplicationController applicationContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_server_settings);
        applicationContext = (ApplicationController) getApplicationContext();
        // After a recreation the fragment manager restores the existing fragment, so adding one
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ServerSettingsFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set only while resumed and cleared in onPause, so finish messages reach this screen only
        // in the foreground.
        applicationContext.setCallback(this);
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
        // Every message is reported as handled.
        return true;
    }
}
