package com.fenrivel.varta.adr.controller;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one call in ApplicationController.callList.
 */
public class CallData {
    /** AppConstants CALL_STATE_*. */
    public int callState;
    public int previousCallState;
    /** 0 = audio, 1 = video. */
    public int callMode;
    /** AppConstants TYPE_* (e.g. 27 = alarm call). */
    public int callType;
    public String contactName;
    public String contactNumber;
    public String redirectName;
    public String redirectNumber;
    public String redirectReason;
    /** "0" = the caller's number is private. */
    public String CLIStatus;
    public String callStateMessage;
    public String callProgressMessage;
    /** Facilities (AppConstants FACILITY_*) the server offers for this call. */
    public List<Integer> facilityList = new ArrayList<>();
    /** A flag character followed by a number. */
    public String facilityInfo;
    public boolean showPreviewOn;
    public int speechTimerFlag;
    public long speechTimerValue;
    /** Keypad mode: 0/1 normal, 3 password. */
    public int editMode;
    public String transactionId;

    public CallData() {
    }
}
