/*
 * Lists the conference parties from the controller's confCallList, each with its state, and
 * rebuilds the list when call-status or conference-party messages arrive. Tapping a party collects
 * the facility codes on that party which have a label and offers them in a dialog. The chosen code
 * is sent for that party as a SIP event carrying the party's index and transaction id. When the
 * list is empty the screen closes itself.
 */
package com.fenrivel.varta.adr.activities;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.CallData;
import com.fenrivel.varta.adr.controller.Event;
import com.fenrivel.varta.adr.controller.Event.EventType;
import com.fenrivel.varta.adr.controller.EventData;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the parties of the conference (confCallList). Tapping a party offers the conference
 * facilities the PBX allows for it and sends the chosen one for that party.
 */
public class ConfDetailActivity extends ListScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenTitle(R.string.conference_parties);
    }

    @Override
    void refresh() {
        // With no parties left, for instance after the last one is removed, there is nothing to
        // show, so the screen finishes.
        if (applicationContext.confCallList.isEmpty()) {
            finish();
            return;
        }
        List<String[]> rows = new ArrayList<>();
        for (CallData party : applicationContext.confCallList) {
            // Held parties show on hold, mature calls show private talk, and every other state
            // shows conference.
            int status = party.callState == AppConstants.CALL_STATE_HOLD ? R.string.on_hold
                    : party.callState == AppConstants.CALL_STATE_MATURE ? R.string.conf_party_private_talk : R.string.conference;
            rows.add(new String[]{join(party.contactName, party.contactNumber), getString(status)});
        }
        showRows(rows, R.string.no_conference_parties);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only these two messages rebuild the rows; all others go to the base class unchanged.
        if (msg.what == AppConstants.MSG_CALL_STATUS_ACTION || msg.what == AppConstants.MSG_CONF_PARTY_ACTION) {
            refresh();
            return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The tapped row's position is used directly as the index into confCallList, the order in
        // which refresh built the rows.
        final CallData party = applicationContext.confCallList.get(position);
        final List<Integer> codes = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Codes and labels are filled together, so the dialog's item index which picks the
        // matching code.
        for (int code : party.facilityList) {
            int label = getFacilityLabel(code);
            if (label != 0) {
                codes.add(code);
                labels.add(getString(label));
            }
        }
        // A party whose facilities all lack a label gets a toast and no dialog.
        if (codes.isEmpty()) {
            Toast.makeText(this, R.string.cannot_serve_req, Toast.LENGTH_SHORT).show();
            return;
        }
        new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialogStyle)
                .setTitle(join(party.contactName, party.contactNumber))
                .setItems(labels.toArray(new String[0]), (dialog, which) -> sendPartyFacility(position, party, codes.get(which)))
                .setNegativeButton(R.string.cancel_btn_text, null)
                .show();
    }

    /**
     * Returns 0 for any code outside the five conference facilities; the caller drops those codes.
     */
    private static int getFacilityLabel(int code) {
        switch (code) {
            case AppConstants.FACILITY_ADD_PARTY_CONFERENCE:
                return R.string.conf_party_add;
            case AppConstants.FACILITY_REMOVE_PARTY_CONFERENCE:
                return R.string.conf_party_remove;
            case AppConstants.FACILITY_EXCLUDE_PARTY_CONFERENCE:
                return R.string.conf_party_exclude;
            case AppConstants.FACILITY_INCLUDE_PARTY_CONFERENCE:
                return R.string.include_party;
            case AppConstants.FACILITY_PRIVATE_TALK_CONFERENCE:
                return R.string.conf_party_private_talk;
            default:
                return 0;
        }
    }

    /**
     * Sent like the other facilities that name a second call: the code goes to the PBX on the
     * conference call, with the party's transaction id as its argument.
     */
    private void sendPartyFacility(int position, CallData party, int code) {
        EventData eventData = new EventData();
        // The party's index in confCallList; the code itself travels in feature.
        eventData.callPosition = position;
        eventData.feature = code;
        eventData.isCallFeature = true;
        eventData.transactionId = party.transactionId;
        // The same event type carries all five facilities; the PBX tells them apart by the feature
        // code.
        Event event = new Event(EventType.INCLUDE_HELD_PARTY);
        event.setEventData(eventData);
        applicationContext.sendSipEvent(event, true);
    }
}
