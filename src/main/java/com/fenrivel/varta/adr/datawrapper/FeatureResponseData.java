package com.fenrivel.varta.adr.datawrapper;

import android.os.Bundle;

import com.fenrivel.varta.adr.controller.AppConstants;

/**
 * The PBX's answer to a feature request (the RESPONSE element), handed on as a Bundle. The message
 * index and the contact index number are put as ints (0 when absent or not a number), the way the
 * screens read "msg_index" and "index_number".
 */
public class FeatureResponseData {
    private String msgIndex = "";
    private String msgString = "";
    private boolean requestStatus;
    private String indexNumber = "";

    public void setMsgIndex(String msgIndex) {
        this.msgIndex = msgIndex;
    }

    public void setMsgString(String msgString) {
        this.msgString = msgString;
    }

    public void setRequestStatus(boolean requestStatus) {
        this.requestStatus = requestStatus;
    }

    public void setIndexNumber(String indexNumber) {
        this.indexNumber = indexNumber;
    }

    public Bundle getData() {
        Bundle bundle = new Bundle();
        bundle.putInt(AppConstants.KEY_MSG_INDEX, toInt(msgIndex));
        bundle.putString(AppConstants.KEY_MSG_STRING, msgString);
        bundle.putBoolean(AppConstants.KEY_REQ_STATUS, requestStatus);
        bundle.putInt(AppConstants.KEY_INDEX_NUMBER, toInt(indexNumber));
        return bundle;
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
