/*
 * Hosts the call-forward settings as tabs: "ALL", "WH", optionally "BH", and "NH". Each tab runs
 * CallFwdDetailActivity and passes the tab's tag in the "CurrentTab" extra. The tab set depends on
 * the stored server type. The tab strip is hidden for the Unitel build, or when scheduled
 * forwarding is not offered and nothing scheduled is set. Each tab shows a marker when forwarding
 * is set for it in shared preferences. A receiver registered on resume redraws those markers on a
 * TAB_INDICATOR_CHANGE broadcast. The title follows the selected tab.
 */
package com.fenrivel.varta.adr.activities;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.DatabaseManager;
import com.fenrivel.varta.adr.controller.OsCompatibility;
import com.fenrivel.varta.adr.controller.Utils;

public class CallForwardActivity extends TabActivity {

	private String debugTag = "VARTA_ADR100_CallForwardActivity";
	TextView titleTextView;
	private TabHost tabHost;
	SharedPreferences sharedPreferences;
	/**
	 * Created in onCreate, registered in onResume and unregistered only in onDestroy.
	 */
	CallFwdStatusChangeReceiver receiver;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.call_fwd_activity_layout);

		// The isMobile resource flag locks phones to portrait and also picks phone or tablet icons
		// in the methods below.
		if (getResources().getBoolean(R.bool.isMobile)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Set the title
		titleTextView = findViewById(R.id.title_text);
		titleTextView.setText(R.string.call_forward);
		sharedPreferences = ApplicationController.sharedPreference;
		receiver = new CallFwdStatusChangeReceiver();

		// Get the TabHost and setup
		tabHost = getTabHost();
		tabHost.setup();
		// The current time zone selects which class-of-service entry the scheduled-forward feature
		// check reads.
		int timezone = Utils.getCurrentTimeZone();
		// The Unitel build always hides the strip, but all tabs are still added, so only the tab
		// chosen from the intent is reachable.
		if (ApplicationController.isUnitelApp) {
			TabWidget tabWidget = tabHost.getTabWidget();
			tabWidget.setVisibility(View.GONE);
			findViewById(R.id.tab_bar_strip).setVisibility(View.GONE);
		} else if (!DatabaseManager.getInstance(this). isFeatureAvailableInCoS(timezone, AppConstants.FEATURE_CALL_FORWARD_SCHEDULED) &&
				!(sharedPreferences.getBoolean("call_fwd_sh_wh_status", false) ||
						sharedPreferences.getBoolean("call_fwd_sh_nh_status", false) ||
						sharedPreferences.getBoolean("call_fwd_not_reg_wh_status", false) ||
						sharedPreferences.getBoolean("call_fwd_not_reg_nh_status", false)) &&
				AppConstants.SERVER_ETERNITY_NE != sharedPreferences.getInt("server_type", 0) &&
				AppConstants.SERVER_NAVAN != sharedPreferences.getInt("server_type", 0) &&
				AppConstants.SERVER_SARVAM_UCS_NE != sharedPreferences.getInt("server_type", 0) &&
				!(sharedPreferences.getBoolean("call_fwd_sh_bh_status", false) ||
						sharedPreferences.getBoolean("call_fwd_not_reg_bh_status", false))) {
			TabWidget tabWidget = tabHost.getTabWidget();
			tabWidget.setVisibility(View.GONE);
			findViewById(R.id.tab_bar_strip).setVisibility(View.GONE);
		}

		// Must run after tabHost.setup(), which prepares the host before tabs are added.
		setTabs();

		// Set the current tab
		int currentTab = getIntent().getIntExtra("CurrentTab", 0);
		tabHost.setCurrentTab(currentTab);

		Log.d(debugTag, "Current tab is : " + currentTab);
		
		// The listener is attached after the initial setCurrentTab, so the starting tab keeps the
		// plain call-forward title set above.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				Log.d(debugTag, "Tab id : " + tabId);
				switch (tabId) {
					case "WH": {
						String string = getResources().getString(R.string.call_forward) + " - " + getResources().getString(R.string.working_hours);
						titleTextView.setText(string);
						break;
					}
					case "BH": {
						String string = getResources().getString(R.string.call_forward) + " - " + getResources().getString(R.string.break_hours);
						titleTextView.setText(string);
						break;
					}
					case "NH": {
						String string = getResources().getString(R.string.call_forward) + " - " + getResources().getString(R.string.non_working_hours);
						titleTextView.setText(string);
						break;
					}
					case "ALL":
						titleTextView.setText(R.string.call_forward);
						break;
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (null != receiver) {
			// Registered on every resume; the receiver only redraws the tab markers.
			OsCompatibility.registerReceiver(this, receiver, new IntentFilter("com.fenrivel.varta.adr.activities.TAB_INDICATOR_CHANGE"));
		}

		// Runs after registration; the receiver is still released in onDestroy.
		if (ApplicationController.shouldGoInStartUp) finish();
	}

	@Override
	public void onDestroy() {
		// unregisterReceiver throws if the receiver is not registered. The catch only logs this,
		// and finally ensures super.onDestroy still runs.
		try {
			if (null != receiver) {
				unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			Log.e(debugTag, "Exception is thrown in Call forward activity");
			Log.e(debugTag, "Error : " + e);
		} finally {
			super.onDestroy();
		}
	}

	private void setTabs() {
		// A missing server type reads as 0, which takes the else branch with all four tabs.
		int type = sharedPreferences.getInt("server_type", 0);
		boolean isMobile = (getResources().getBoolean(R.bool.isMobile));
		addTab("ALL", (isMobile) ? R.drawable.ic_call_fwd_all : R.drawable.ic_call_fwd_all_tablet, CallFwdDetailActivity.class);
		// these server types have no break hours tab
		if (AppConstants.SERVER_ETERNITY_NE == type || AppConstants.SERVER_NAVAN == type ||
				AppConstants.SERVER_SARVAM_UCS_NE == type) {
			if (isMobile) {
				addTab("WH", R.drawable.ic_call_fwd_wh_ne, CallFwdDetailActivity.class);
				addTab("NH", R.drawable.ic_call_fwd_nh_ne, CallFwdDetailActivity.class);
			} else {
				addTab("WH", R.drawable.ic_call_fwd_wh_ne_tablet, CallFwdDetailActivity.class);
				addTab("NH", R.drawable.ic_call_fwd_nh_ne_tablet, CallFwdDetailActivity.class);
			}
		} else {
			if (isMobile) {
				addTab("WH", R.drawable.ic_call_fwd_wh, CallFwdDetailActivity.class);
				addTab("BH", R.drawable.ic_call_fwd_bh, CallFwdDetailActivity.class);
				addTab("NH", R.drawable.ic_call_fwd_nh, CallFwdDetailActivity.class);
			} else {
				addTab("WH", R.drawable.ic_call_fwd_wh_tablet, CallFwdDetailActivity.class);
				addTab("BH", R.drawable.ic_call_fwd_bh_tablet, CallFwdDetailActivity.class);
				addTab("NH", R.drawable.ic_call_fwd_nh_tablet, CallFwdDetailActivity.class);
			}
		}
	}

	/**
	 * The indicator string serves three purposes: it is the tab id matched in onTabChanged, the
	 * extra passed to the child activity, and the view tag that the receiver reads back.
	 */
	private void addTab(String indicator, int resId, Class<?> cls) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("CurrentTab", indicator);
		TabHost.TabSpec spec = tabHost.newTabSpec(indicator);
		// Inflate custom layout for tab
		View tabView = LayoutInflater.from(this).inflate(R.layout.tab_call_fwd, getTabWidget(), false);
		ImageView tabIndicatorImg = tabView.findViewById(R.id.tab_icon);
		tabIndicatorImg.setImageResource(resId);

		ImageView callFwdIndication = tabView.findViewById(R.id.call_fwd_set_indication);
		if (isCallFwdSet(indicator)) {
			if (getResources().getBoolean(R.bool.isMobile))
				callFwdIndication.setImageResource(R.drawable.feature_set_indication);
			else
				callFwdIndication.setImageResource(R.drawable.feature_set_indication_tablet);
			callFwdIndication.setVisibility(View.VISIBLE);
		} else {
			callFwdIndication.setVisibility(View.GONE);
		}
		tabView.setTag(indicator);
		spec.setIndicator(tabView);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}

	private boolean isCallFwdSet(String indicator) {
		// A tab counts as set when either its scheduled (or always) status or its not-registered
		// status is true. An empty or unknown indicator gives false.
		if (TextUtils.isEmpty(indicator)) return false;
		switch (indicator) {
			case "ALL":
				return (sharedPreferences.getBoolean("call_fwd_status", false) ||
						sharedPreferences.getBoolean("call_fwd_not_reg_always_status", false));
			case "WH":
				return (sharedPreferences.getBoolean("call_fwd_sh_wh_status", false) ||
						sharedPreferences.getBoolean("call_fwd_not_reg_wh_status", false));
			case "BH":
				return (sharedPreferences.getBoolean("call_fwd_sh_bh_status", false) ||
						sharedPreferences.getBoolean("call_fwd_not_reg_bh_status", false));
			case "NH":
				return (sharedPreferences.getBoolean("call_fwd_sh_nh_status", false) ||
						sharedPreferences.getBoolean("call_fwd_not_reg_nh_status", false));
			default:
				break;
		}
		return false;
	}


	class CallFwdStatusChangeReceiver extends BroadcastReceiver {
		ApplicationController applicationContext;

		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts that arrive while the application is exiting are ignored.
			if (ApplicationController.isExiting) {
               Log.d(debugTag, "Don't process any event of Call forward status change when exiting from Appplication");
               return;
            }
			String action = intent.getAction();
			if (null != action && action.equals("com.fenrivel.varta.adr.activities.TAB_INDICATOR_CHANGE")) {
				Log.d(debugTag, "Tab indicator view changed");
				// Recomputes each tab's marker from the tag set in addTab, using the same rule and
				// icons as when the tab was built.
				for (int index = 0; index < tabHost.getTabWidget().getChildCount(); ++index) {
					View tabView = tabHost.getTabWidget().getChildTabViewAt(index);
					ImageView callFwdIndication = tabView.findViewById(R.id.call_fwd_set_indication);
					if (isCallFwdSet((String)tabView.getTag())) {
						if (getResources().getBoolean(R.bool.isMobile))
							callFwdIndication.setImageResource(R.drawable.feature_set_indication);
						else
							callFwdIndication.setImageResource(R.drawable.feature_set_indication_tablet);
						callFwdIndication.setVisibility(View.VISIBLE);
					} else {
						callFwdIndication.setVisibility(View.GONE);
					}
				}
			}
		}

	}

}
