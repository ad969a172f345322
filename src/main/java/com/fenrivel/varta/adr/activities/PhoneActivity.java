package com.fenrivel.varta.adr.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

import com.fenrivel.varta.adr.controller.ApplicationController;

/**
 * The phone screen: a tab host with the keypad (tab 0), the call logs (1), the favourites (2) and
 * the contacts (3) along a bottom bar. The tab shown is the int extra "CurrentTab", also when
 * the screen is brought back with a new intent. Child screens hide the bottom bar while they
 * show a detail view.
 */
public class PhoneActivity extends TabActivity {

    private static final String debugTag = PhoneActivity.class.getSimpleName();
    private TabHost tabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_tab_layout);
        if (getResources().getBoolean(R.bool.isMobile)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        tabHost = getTabHost();
        addTab("KEYPAD", R.string.tab_keypad, KeypadActivity.class);
        addTab("CALL_LOGS", R.string.tab_call_logs, CallLogsActivity.class);
        addTab("FAVORITES", R.string.tab_favorites, FavoriteContactsActivity.class);
        addTab("CONTACTS", R.string.tab_contacts, ContactsActivity.class);
        showTabOf(getIntent());
    }

    private void addTab(String tag, int label, Class<?> screen) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label)).setContent(new Intent(this, screen)));
    }

    private void showTabOf(Intent intent) {
        int currentTab = intent.getIntExtra("CurrentTab", 0);
        Log.d(debugTag, "Current tab is : " + currentTab);
        tabHost.setCurrentTab(currentTab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showTabOf(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ApplicationController.shouldGoInStartUp) {
            finish();
        }
    }

    /**
     * Shows or hides the bottom tab bar (View.VISIBLE / View.GONE).
     */
    public void updateBottombarLayoutVisibility(int visibility) {
        tabHost.getTabWidget().setVisibility(visibility);
    }
}
