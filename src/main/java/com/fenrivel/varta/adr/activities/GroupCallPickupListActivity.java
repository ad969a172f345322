/*
 * Requests the pickup list once in onCreate through the controller's HTTP queue. refresh builds
 * the rows from applicationContext.groupCallPickupList; it runs on each resume through the base
 * class and again when the matching HTTP_RQ_DONE arrives. Each row shows the called party on its
 * first line and the caller on its second.
 */
package com.fenrivel.varta.adr.activities;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.fenrivel.varta.adr.controller.AppConstants;
import com.fenrivel.varta.adr.controller.HttpEvent;
import com.fenrivel.varta.adr.datawrapper.GroupCallPickupData;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the calls ringing in the user's pickup group (GroupCallPickup.xml, fetched on opening) and
 * picks the tapped one up with a directed pickup (feature 11) of the called party.
 */
public class GroupCallPickupListActivity extends ListScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenTitle(R.string.group_call_pickup_title);
        // A false result means the controller did not take the request; the user is told that a
        // request is already in progress, and the list shows whatever groupCallPickupList already
        // holds.
        if (!applicationContext.processHttpRequest(new HttpEvent(AppConstants.CNFG_FILE_GROUP_CALL_PICKUP,
                AppConstants.CNFG_FILE_NAME_GROUP_CALL_PICKUP, "", true))) {
            Toast.makeText(this, R.string.http_rq_in_process, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    void refresh() {
        List<String[]> rows = new ArrayList<>();
        // One row per entry in list order, so a tapped position is also an index into
        // groupCallPickupList, which onItemClick relies on.
        for (GroupCallPickupData call : applicationContext.groupCallPickupList) {
            rows.add(new String[]{join(call.calledPartyName, call.calledPartyNumber),
                    join(call.callingPartyName, call.callingPartyNumber)});
        }
        showRows(rows, R.string.no_group_calls);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case AppConstants.HTTP_RQ_DONE:
                // Completions of other requests do not touch the list.
                if (msg.arg1 == AppConstants.CNFG_FILE_GROUP_CALL_PICKUP) {
                    refresh();
                }
                break;
            case AppConstants.HTTP_RQ_FAIL:
            case AppConstants.HTTP_RQ_TIMEOUT:
                // Any failure or timeout is reported, whichever request it belongs to.
                Toast.makeText(this, R.string.request_failed, Toast.LENGTH_SHORT).show();
                break;
            default:
                // Other codes, such as MSG_FINISH, go to the base class.
                return super.handleMessage(msg);
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupCallPickupData call = applicationContext.groupCallPickupList.get(position);
        // Sends the directed pickup with the called party's number and closes the screen without
        // waiting for a result.
        applicationContext.makeFeatureCall(AppConstants.FEATURE_CALL_PICKUP_SELECTIVE, call.calledPartyNumber);
        finish();
    }
}
