/*
 * Handles a tap on one of the incoming-call notification's buttons. It looks up the call by the
 * transaction id in the intent and acts only while that call is still ringing. Reject hands a
 * REJECT_IC_CALL event to the application controller. Audio or video answers through
 * processTapEvent in the chosen mode and brings CallActivity to the front.
 */
package com.fenrivel.varta.adr.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenrivel.varta.adr.activities.CallActivity;
import com.fenrivel.varta.adr.activities.R;

/**
 * The actions of the incoming-call notification. The action is the label of the button (reject,
 * audio or video) and the extra "transaction_id" names the call; each does what the same button
 * on the call screen does for that call.
 */
public class CallNotifActionReceiver extends BroadcastReceiver {

    private static final String debugTag = "VARTA_ADR100_CallNotifActionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        ApplicationController applicationContext = (ApplicationController) context.getApplicationContext();
        String action = intent.getAction();
        String transactionId = intent.getStringExtra(AppConstants.BUNDLE_KEY_TRANSACTION_ID);
        // -1 means no call matched. The loop skips calls without a transaction id and keeps the
        // first one whose id equals the extra.
        int position = -1;
        for (int i = 0; i < applicationContext.callList.size(); i++) {
            CallData callData = applicationContext.callList.get(i);
            if (callData.transactionId != null && callData.transactionId.equals(transactionId)) {
                position = i;
                break;
            }
        }
        // The call may have ended since the notification was posted.
        if (action == null || position < 0 || applicationContext.callList.get(position).callState != AppConstants.CALL_STATE_IC) {
            Log.d(debugTag, "No ringing call for " + transactionId);
            return;
        }
        // The action is compared with the localised button labels, so the notification has to
        // build its actions from these same string resources.
        if (action.equals(context.getString(R.string.reject))) {
            EventData eventData = new EventData();
            // The reject event carries the call's list position and the reject facility, and
            // sendSipEvent with true sends it as call control.
            eventData.callPosition = position;
            eventData.feature = AppConstants.FACILITY_CALL_REJECT;
            Event event = new Event(Event.EventType.REJECT_IC_CALL);
            event.setEventData(eventData);
            applicationContext.sendSipEvent(event, true);
        } else if (action.equals(context.getString(R.string.audio)) || action.equals(context.getString(R.string.video))) {
            // While a cellular call is present, the audio and video buttons do nothing and the
            // call keeps ringing.
            if (applicationContext.isCellularCallPresent) {
                return;
            }
            // Only the video label selects video; the audio label gives audio.
            int mode = action.equals(context.getString(R.string.video)) ? AppConstants.CALLMODE_VIDEO : AppConstants.CALLMODE_AUDIO;
            applicationContext.processTapEvent(position, mode);
            Intent callIntent = new Intent(context, CallActivity.class);
            // NEW_TASK is needed to start an activity from a receiver's context. REORDER_TO_FRONT
            // and SINGLE_TOP bring an existing call screen forward instead of stacking a new one.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(callIntent);
        }
    }
}
