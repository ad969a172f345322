/*
 * Opens the settings sub-screens under Robolectric and follows each change to where it is used:
 * shared preferences, the SIP registration heard by the engine's pbx, the codec order of a new
 * call's offer, and the status list. fragment() gets the PreferenceFragmentCompat each screen puts
 * in android.R.id.content, and every test but the status test reaches its preferences by key
 * through it. setUp only clears two static flags of ApplicationController; tests that need
 * licensing or registration call the Licensed helpers themselves.
 */
package com.fenrivel.varta.adr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.fenrivel.varta.adr.Licensed;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.datawrapper.ContactData;
import com.fenrivel.varta.adr.sip.SipEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    public void setUp() {
        // SplashScreen clears it once the app has started.
        ApplicationController.shouldGoInStartUp = false;
        // A call left by an earlier test in this JVM would disable the settings rows.
        ApplicationController.isInCall = false;
    }

    /**
     * Returns null when the screen has no fragment in android.R.id.content, and the cast throws if
     * the fragment there is of another type.
     */
    private static PreferenceFragmentCompat fragment(AppCompatActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void serverAddressSavedWithOkClosesSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment(settings).findPreference("server_settings").performClick();
        // Clicking server_settings starts ServerSettingsActivity for a result, and the test builds
        // that screen from the intent that was started.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        ServerSettingsActivity activity = Robolectric.buildActivity(ServerSettingsActivity.class, started.intent).setup().get();
        PreferenceFragmentCompat server = fragment(activity);
        ((EditTextPreference) server.findPreference("temp_internal_server_addr")).setText("127.0.0.1");
        ((EditTextPreference) server.findPreference("temp_internal_server_port")).setText("8080");
        server.requireView().findViewById(R.id.okbutton).performClick();
        // The OK button must save the temporary address under INT_SERVER_ADDR in shared
        // preferences.
        assertEquals("127.0.0.1", ApplicationController.sharedPreference.getString(AppConstants.INT_SERVER_ADDR, ""));
        shadowOf(settings).receiveResult(started.intent, shadowOf(activity).getResultCode(), null);
        // Handing the server screen's result code back to the settings screen must finish it.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void callSettingIsReadWhereTheCallUsesIt() {
        CallSettingsActivity activity = Robolectric.buildActivity(CallSettingsActivity.class).setup().get();
        ((EditTextPreference) fragment(activity).findPreference("fixed_transfer_number")).setText("2099");
        // Setting the text writes the value at once under the same key, the key read when the call
        // uses it.
        assertEquals("2099", ApplicationController.sharedPreference.getString("fixed_transfer_number", ""));
    }

    @Test
    public void advancedTransportAndPortReachTheRegistrar() {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        Licensed.grant(app);
        AdvanceSettingsActivity activity = Robolectric.buildActivity(AdvanceSettingsActivity.class).setup().get();
        ((ListPreference) fragment(activity).findPreference("transport_mode")).setValue("1");
        ((EditTextPreference) fragment(activity).findPreference("sip_listening_port")).setText("5070");
        app.startSipRegistration();
        // After transport_mode is set to 1 and sip_listening_port to 5070, the REGISTER the pbx
        // hears must name TCP transport and contact port 5070.
        assertEquals("REGISTER 201@localhost:5060;transport=TCP contact port 5070", SipEngine.getInstance().pbx.registerHeard());
    }

    @Test
    public void tappedCodecMovesUpAndHeadsTheNextCallsOffer() {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Licensed.onWifi(app);
        Licensed.register(app);
        // the settings screen stays under the codecs screen and hands each change to the engine
        Robolectric.buildActivity(SettingsActivity.class).setup();
        Activity activity = Robolectric.buildActivity(CodecsListActivity.class, new Intent(
                (ApplicationController) RuntimeEnvironment.getApplication(), CodecsListActivity.class)
                .putExtra(AppConstants.KEY_CODEC_LIST_TYPE, AppConstants.WIFI_AUDIO_CODECS)).setup().get();
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, 1, 1);
        // Tapping row 1 of the wifi audio codec list must move PCMA above PCMU.
        assertEquals(AppConstants.CODEC_PCMA, CodecsListActivity.getCodecList(AppConstants.WIFI_AUDIO_CODECS).get(0));
        assertEquals(AppConstants.CODEC_PCMU, CodecsListActivity.getCodecList(AppConstants.WIFI_AUDIO_CODECS).get(1));
        ContactData contact = new ContactData();
        contact.number = "202";
        assertTrue(app.makeCall(0, contact, AppConstants.FEATURE_CONTACT));
        // The call to 202 placed afterwards must offer PCMA first in its codec list.
        assertTrue(SipEngine.getInstance().pbx.offerHeard("202").startsWith(AppConstants.CODEC_PCMA + ","));
    }

    @Test
    public void statusFollowsTheConfiguration() {
        ConfigStatusActivity activity = Robolectric.buildActivity(ConfigStatusActivity.class).setup().get();
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        app.configStatus = ApplicationController.ConfigStatus.CONFIGURED;
        // configStatus is set before a message with what 9 is handled, and row 0 must then read
        // Configured.
        activity.handleMessage(Message.obtain(null, 9));
        ListView list = activity.findViewById(R.id.list);
        assertEquals("Configured", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("line2"));
        Licensed.register(app);
        // Registering changes row 1 to Registered with no further message handled here, while
        // starting registration and handling MSG_REGISTERING turns it to Registering.
        assertEquals("Registered", ((java.util.Map<?, ?>) list.getAdapter().getItem(1)).get("line2"));
        app.startSipRegistration();
        activity.handleMessage(Message.obtain(null, AppConstants.MSG_REGISTERING));
        assertEquals("Registering", ((java.util.Map<?, ?>) list.getAdapter().getItem(1)).get("line2"));
    }
}
