/*
 * Shows five rows of status: the configuration state, the registration state, the server
 * addresses, the registrar and the user name. The two states come from the controller and are
 * turned into text through string arrays, while the other values come from shared preferences and
 * the controller. Any message other than MSG_FINISH rebuilds the rows, so the screen follows
 * changes while open.
 */
package com.fenrivel.varta.adr.activities;

import android.os.Bundle;
import android.os.Message;

import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the configuration and registration state that the controller holds, with the server,
 * the registrar and the user, and follows it while open.
 */
public class ConfigStatusActivity extends ListScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenTitle(R.string.pref_configuration_status);
    }

    @Override
    void refresh() {
        List<String[]> rows = new ArrayList<>();
        // The enum ordinal indexes config_states, so the array must list a text for every state in
        // enum order; the registration row relies on the same rule.
        rows.add(new String[]{getString(R.string.config_status_configuration),
                getResources().getStringArray(R.array.config_states)[applicationContext.configStatus.ordinal()]});
        rows.add(new String[]{getString(R.string.config_status_registration),
                getResources().getStringArray(R.array.registration_states)[applicationContext.getCurrentState().ordinal()]});
        // The internal and external server addresses stored in preferences are joined into one
        // detail.
        rows.add(new String[]{getString(R.string.config_status_server),
                join(ApplicationController.sharedPreference.getString("internal_server_address", ""),
                        ApplicationController.sharedPreference.getString("external_server_address", ""))});
        rows.add(new String[]{getString(R.string.config_status_registrar), applicationContext.getRegServerAddr()});
        rows.add(new String[]{getString(R.string.config_status_user),
                ApplicationController.sharedPreference.getString("user_name", "")});
        showRows(rows, 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message except MSG_FINISH triggers a refresh, and each one, MSG_FINISH included,
        // still reaches the base handler.
        if (msg.what != AppConstants.MSG_FINISH) {
            refresh();
        }
        return super.handleMessage(msg);
    }
}
