/*
 * Lists the calls that follow the first entry of the controller's shared call list, and turns a
 * row tap or a row button into a call event (answer, unhold, rejoin conference or reject), after
 * which the screen closes. List row N maps to call list index N+1, so index 0 never shows here.
 * While the activity is in the foreground it is the controller's message callback, so status
 * messages from the controller refresh the list or close the screen. It also closes on resume when
 * the controller's startup flag is set.
 */
package com.fenrivel.varta.adr.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrivel.varta.adr.adapters.CallDetailAdapter;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.CallData;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.EventData;
import com.fenrivel.varta.adr.controller.Utils;

public class CallDetailActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Handler.Callback {

	/**
	 * Shared controller that holds callList and the call flags; set in onCreate and nulled only in
	 * onDestroy, so every callback below relies on it being set.
	 */
	private ApplicationController applicationContext = null;
	private ListView mListView = null;
	private CallDetailAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.call_detail_screen_layout);
		
		mListView = findViewById(R.id.list);
		adapter = new CallDetailAdapter(this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		applicationContext = (ApplicationController) getApplicationContext();
	}
	@Override
	public void onResume() {
		super.onResume();

		// Registered here and cleared in onPause, so handleMessage only runs while this screen is
		// in the foreground.
		applicationContext.setCallback(this);
		
		if (ApplicationController.shouldGoInStartUp) {
			finish();
			return;
		}

		// No callback was registered while paused, so callList may have changed unseen; the
		// refresh redraws the rows from it.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		applicationContext.setCallback(null);
	}
	
	@Override
	public void onDestroy() {
		applicationContext = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// While a cellular call is present, every row tap only shows a toast; no event is sent and
		// the screen stays open.
		if (applicationContext.isCellularCallPresent) {
			Toast.makeText(this, R.string.alert_cellular_call_answer, Toast.LENGTH_SHORT).show();
			return;
		}
		// list rows start after the first call of the call list
		int sipCallPos = position + 1;
		
		// Guards the offset index: tapping row 1 reads index 2, which needs a list of at least
		// three calls.
		if (sipCallPos < applicationContext.callList.size()) {
			CallData adrCallData = applicationContext.callList.get(sipCallPos);
			// only calls in these states can be answered from the list
			if (adrCallData.callState == AppConstants.CALL_STATE_IC ||
					adrCallData.callState == AppConstants.CALL_STATE_HOLD ||
					adrCallData.callState == AppConstants.CALL_STATE_MULTI_PARTY_CONF_HOLD ||
					adrCallData.callState == AppConstants.CALL_STATE_CONFERENCE_HOLD) {
				EventData eventData = new EventData();
				eventData.callPosition = sipCallPos;
				if (adrCallData.callState == AppConstants.CALL_STATE_IC) {
					// Without call permission the tap ends here, with no event sent and the screen
					// left open.
					if (!applicationContext.isCallPermissionAllowed()) return;
					// Video answer needs both video support and a call mode of 1. Own video and
					// preview turn on only when the "key_on_video_answer" preference is "0" (also
					// its default when unset) and a camera exists; otherwise the call is answered
					// as video without sending video.
					if(applicationContext.isVideoCallAvailable() && adrCallData.callMode == 1) {
						eventData.callMode = 1;
						if(ApplicationController.sharedPreference.getString("key_on_video_answer", "0").equals("0") &&
								applicationContext.isCameraAvailable()) {
							applicationContext.setTransmitVideoEnabled(true);
							adrCallData.showPreviewOn = true;
						} else {
							applicationContext.setTransmitVideoEnabled(false);
							adrCallData.showPreviewOn = false;
						}
					} else {
						eventData.callMode = 0;
					}
					eventData.feature = AppConstants.FACILITY_CALL_ANSWER;
				} else if (adrCallData.callState == AppConstants.CALL_STATE_HOLD) {
					eventData.feature = AppConstants.FACILITY_CALL_UNHOLD;
					eventData.callMode = adrCallData.callMode;
					// Unhold keeps the call's own mode, and the preview flag depends only on
					// camera presence.
					adrCallData.showPreviewOn = applicationContext.isCameraAvailable();
				}else if (adrCallData.callState == AppConstants.CALL_STATE_MULTI_PARTY_CONF_HOLD) {
					eventData.callMode = 0;
					eventData.feature = AppConstants.FACILITY_REJOIN_CONFERENCE;
				} else if (adrCallData.callState == AppConstants.CALL_STATE_CONFERENCE_HOLD) {
					eventData.callMode = 0;
					eventData.feature = AppConstants.FACILITY_REJOIN_3_PARTY_CONFERENCE;
				}

				Event event = new Event(Event.EventType.TAP_EVENT);
				event.setEventData(eventData);
				// The event goes to the controller first, then the screen closes, so each tap
				// yields at most one action.
				applicationContext.sendSipEvent(event, true);
				finish();
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case AppConstants.MSG_DISPLAY_PERMISSION_ALERT: {
				Bundle bundle = msg.getData();
				String progressMessage = bundle.getString("msg_string");
				if (!TextUtils.isEmpty(progressMessage)) {
					Utils.askCustomPermissionDialog(this, progressMessage);
				}
				break;
			}
			case AppConstants.MSG_CALL_STATUS_ACTION: {
				adapter.notifyDataSetChanged();
				
				// The screen closes once the call list holds exactly two entries; any other size
				// keeps it open after the refresh.
				if (applicationContext.callList.size() == 2) {
					finish();
					break;
				}
			}
			break;
			
			case AppConstants.MSG_FINISH: {
				// finish Activity
				finish();
				break;
			}
		
			default: {
				break;
			}
		}
		return true;
	}
	
	/**
	 * Handles the row buttons by view id. The clicked view's tag must be the row's
	 * CallDetailViewHolder, whose rowPosition maps to callList index rowPosition + 1.
	 */
	public void launchActivity(View view) {
		int id = view.getId();
		CallDetailAdapter.CallDetailViewHolder holder = (CallDetailAdapter.CallDetailViewHolder) view.getTag();

		// audio answer or video answer
		if (id == R.id.call_audio_answer_image || id == R.id.call_video_answer_image) {
			
			int sipCallPos = holder.rowPosition + 1;
			
			if (sipCallPos < applicationContext.callList.size()) {
				CallData adrCallData = applicationContext.callList.get(sipCallPos);
				EventData eventData = new EventData();
				eventData.callPosition = sipCallPos;
				
				// The video button falls back to audio mode (0) when video calls are not
				// available.
				if (id == R.id.call_video_answer_image && applicationContext.isVideoCallAvailable()) {
					// video call
					eventData.callMode = 1;
					if(ApplicationController.sharedPreference.getString("key_on_video_answer", "0").equals("0")
							&& applicationContext.isCameraAvailable()) {
						applicationContext.setTransmitVideoEnabled(true);
						adrCallData.showPreviewOn = true;
					} else {
						applicationContext.setTransmitVideoEnabled(false);
						adrCallData.showPreviewOn = false;
					}
				} else {
					// audio call
					eventData.callMode = 0;
				}
				
				// The answer is sent only if the call is still incoming; in every other state the
				// screen just closes.
				if (adrCallData.callState == AppConstants.CALL_STATE_IC) {
					eventData.feature = AppConstants.FACILITY_CALL_ANSWER;
					Event event = new Event(Event.EventType.TAP_EVENT);
					Log.d(null, "DetailCallAdapter -> eventData.callMode = " + eventData.callMode);
					event.setEventData(eventData);
					applicationContext.sendSipEvent(event, true);
				}
				finish();
			}
		}
		
		
		// Reject also applies only to an incoming call, and uses a REJECT_IC_CALL event rather
		// than TAP_EVENT.
		if (id == R.id.call_reject_image) {
			int sipCallPos = holder.rowPosition + 1;
			
			if (sipCallPos < applicationContext.callList.size()) {
				CallData adrCallData = applicationContext.callList.get(sipCallPos);
				EventData eventData = new EventData();
				eventData.callPosition = sipCallPos;
				
				if (adrCallData.callState == AppConstants.CALL_STATE_IC) {
					eventData.feature = AppConstants.FACILITY_CALL_REJECT;
					
					Event event = new Event(Event.EventType.REJECT_IC_CALL);
					event.setEventData(eventData);
					applicationContext.sendSipEvent(event, true);
				}
				finish();
			}
			return;
		}
	}
	
	
}
