/*
 * Lists every call after the first in the application controller's shared callList, and shifts
 * each adapter position up by one, so position 0 reads callList index 1. getView labels each row
 * with the contact name, or the number when the name is empty, and with the state text chosen by
 * getStateText. It shows the three action buttons only for state 3 and hides video answer when
 * video calls are unavailable. All of a row's buttons share one holder that carries the adapter
 * position, not the list index, so whoever reads the tag must add one to reach the call.
 */
package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.controller.CallData;

/**
 * Every call except the first of the application's call list, row i showing call i + 1 with its
 * state. Ringing calls get answer (audio, video) and reject buttons; each button's tag is the
 * row's CallDetailViewHolder, which CallDetailActivity.launchActivity reads.
 */
public class CallDetailAdapter extends BaseAdapter {

    public static class CallDetailViewHolder {
        public int rowPosition;
    }

    private final Context context;
    private final ApplicationController applicationContext;

    public CallDetailAdapter(Context context) {
        this.context = context;
        applicationContext = (ApplicationController) context.getApplicationContext();
    }

    @Override
    public int getCount() {
        // With one call or none there is nothing after the first, so the count stops at zero
        // instead of going to minus one; three calls give two rows.
        return Math.max(applicationContext.callList.size() - 1, 0);
    }

    @Override
    public Object getItem(int position) {
        return applicationContext.callList.get(position + 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = RowCursorAdapter.getRowView(context, convertView, parent, R.layout.row_call_detail);
        CallData callData = applicationContext.callList.get(position + 1);
        // A new holder on every bind keeps a recycled row's buttons from reporting the position
        // that row had before.
        CallDetailViewHolder holder = new CallDetailViewHolder();
        holder.rowPosition = position;

        String name = callData.contactName;
        ((TextView) row.findViewById(R.id.call_detail_name)).setText(TextUtils.isEmpty(name) ? callData.contactNumber : name);
        ((TextView) row.findViewById(R.id.call_detail_number)).setText(TextUtils.isEmpty(name) ? "" : callData.contactNumber);
        ((TextView) row.findViewById(R.id.call_detail_state)).setText(getStateText(callData.callState));

        // State 3 is the one getStateText maps to incoming_call. The loop also sets GONE on every
        // other row, which clears buttons a recycled row showed earlier.
        boolean isIncoming = callData.callState == 3;
        int[] buttons = {R.id.call_audio_answer_image, R.id.call_video_answer_image, R.id.call_reject_image};
        for (int id : buttons) {
            View button = row.findViewById(id);
            button.setTag(holder);
            button.setVisibility(isIncoming ? View.VISIBLE : View.GONE);
        }
        // Runs after the loop so it overrides the VISIBLE the loop just gave the video button.
        if (isIncoming && !applicationContext.isVideoCallAvailable())
            row.findViewById(R.id.call_video_answer_image).setVisibility(View.GONE);
        return row;
    }

    /**
     * Several states share one text: 8, 16 and 900 give on_hold, 5, 15 and 17 give conference, and
     * every state not listed falls back to active_call.
     */
    private int getStateText(int callState) {
        switch (callState) {
            case 3:
                return R.string.incoming_call;
            case 8:
            case 16:
            case 900:
                return R.string.on_hold;
            case 9:
                return R.string.remote_hold;
            case 5:
            case 15:
            case 17:
                return R.string.conference;
            default:
                return R.string.active_call;
        }
    }
}
