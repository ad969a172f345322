package com.fenrivel.varta.adr.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrivel.varta.adr.R;
import com.fenrivel.varta.adr.controller.ApplicationController;
import com.fenrivel.varta.adr.datawrapper.ContactData;

import java.util.List;

/**
 * The number of a call-log entry with its type, and buttons to call it back by audio or, when
 * video calls are available, by video. Calls go out with the given source feature id.
 */
public class CallLogNumberListAdapter extends ContactNumberListAdapter {

    private final int sourceFeatureId;

    public CallLogNumberListAdapter(Context context, List<ContactData> numbers, int sourceFeatureId) {
        super(context, numbers, false);
        this.sourceFeatureId = sourceFeatureId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = RowCursorAdapter.getRowView(context, convertView, parent, R.layout.row_call_log_number);
        final ContactData contact = numbers.get(position);
        ((TextView) row.findViewById(R.id.row_title)).setText(contact.number);
        ((TextView) row.findViewById(R.id.row_subtitle)).setText(contact.numberTypeText);
        final ApplicationController applicationContext = (ApplicationController) context.getApplicationContext();
        row.findViewById(R.id.audio_call_text).setOnClickListener(v -> applicationContext.makeCall(0, contact, sourceFeatureId));
        View videoCall = row.findViewById(R.id.video_call_text);
        videoCall.setVisibility(applicationContext.isVideoCallAvailable() ? View.VISIBLE : View.GONE);
        videoCall.setOnClickListener(v -> applicationContext.makeCall(1, contact, sourceFeatureId));
        return row;
    }
}
