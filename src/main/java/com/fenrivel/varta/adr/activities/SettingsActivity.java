/*
 * Hosts the main settings screen, SettingsFragment, and keeps it in step with application events.
 * It sets itself as the ApplicationController callback in onResume and clears that in onPause, so
 * handleMessage runs only while the screen is in the foreground. On resume it closes if
 * ApplicationController.shouldGoInStartUp is set. Otherwise it reloads the preference view and
 * turns display_native_contact off when READ_CONTACTS is not granted. A RESULT_OK from the server
 * settings request, which ServerSettingsFragment sets after saving changes, also closes it.
 */
package com.fenrivel.varta.adr.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.RequestPermission;

public class SettingsActivity extends AppCompatPreferenceActivity implements Handler.Callback {

    public static final int CONTACT_PICKER_ACTIVITY = 2;
    /**
     * Matched against requestCode in onActivityResult.
     */
    private final int SERVER_SETTINGS_ACTIVITY = 1;
    private SettingsFragment settingsFragment;
    ApplicationController applicationContext;
    private String debugTag = SettingsActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.settings);
        if (getResources().getBoolean(R.bool.isMobile)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        settingsFragment = new SettingsFragment();
        // The fragment reference is kept because onResume, onPause and handleMessage call into it
        // directly.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
        applicationContext = (ApplicationController) getApplicationContext();
    }

    public void onResume() {
        super.onResume();
        applicationContext.setCallback(this);
        if (ApplicationController.shouldGoInStartUp) {
            finish();
        } else {
            settingsFragment.reloadPreferenceView();
            if (!RequestPermission.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS)){
                // The flag is forced off in the live store, so native contacts are not shown
                // without the permission.
                settingsFragment.sharedPreferences.edit().putBoolean("display_native_contact", false).apply();
            }
        }
    }

    public void onPause() {
        super.onPause();
        // Any processing view still up is dismissed when the screen leaves the foreground, because
        // no reply can reach handleMessage after the callback is cleared.
        settingsFragment.dismissProcessingView();
        applicationContext.setCallback(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK && requestCode == SERVER_SETTINGS_ACTIVITY){
            finish();
        }
    }

    /**
     * Method to handle events that occurred in application.
     *
     * @param messageObject Message object to read what is happening in application
     */
    public boolean handleMessage(Message messageObject) {
        // arg1 carries the feature and arg2 the request type. Example: HTTP_RQ_DONE with arg2
        // HTTP_REQ_TYPE_POST and arg1 FEATURE_USER_PASSWORD dismisses the processing view. Every
        // message, handled or not, returns true.
        Log.d(debugTag, "Message received in Settings screen of type : "
                + messageObject.what);
        switch (messageObject.what) {
            case AppConstants.HTTP_RQ_DONE: {
                if (messageObject.arg2 == AppConstants.HTTP_REQ_TYPE_POST) {
                    if (messageObject.arg1 == AppConstants.FEATURE_USER_PASSWORD)
                        settingsFragment.dismissProcessingView();
                } else if (messageObject.arg2 == AppConstants.HTTP_REQ_TYPE_GET) {
                    if (messageObject.arg1 == 27) {
                        settingsFragment.reloadPreferenceView();
                    }
                }
                break;
            }
            case AppConstants.HTTP_RQ_FAIL:
            // A failure and a timeout are handled alike, and the view is dismissed only for a
            // user-password POST.
            case AppConstants.MSG_HTTP_RQ_TIMEOUT_FOR_APPCONTROLLER: {
                if ((messageObject.arg2 == AppConstants.HTTP_REQ_TYPE_POST) && (messageObject.arg1 == AppConstants.FEATURE_USER_PASSWORD)) {
                    settingsFragment.dismissProcessingView();
                }
                break;
            }
            case AppConstants.MSG_REGISTERED: {
                settingsFragment.reloadPreferenceView();
                break;
            }
            case AppConstants.MSG_CALL_FLAG_CHANGE:
            case AppConstants.MSG_CLEAR_CALL_DATA: {
                settingsFragment.updatePreferences();
                break;
            }
            case AppConstants.MSG_FINISH: {
                // MSG_FINISH closes the screen only when a return to startup is pending.
                if (ApplicationController.shouldGoInStartUp) {
                    finish();
                }
                break;
            }
            case 76:
            case 77: {
                finish();
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }
}
