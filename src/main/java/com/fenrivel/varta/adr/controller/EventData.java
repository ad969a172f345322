package com.fenrivel.varta.adr.controller;

import java.util.ArrayList;

/**
 * The data an Event carries. Each event type fills only the fields it needs.
 */
public class EventData {
    /** Position of the call in ApplicationController.callList (0 = current call). */
    public int callPosition;
    /** 0 = audio, 1 = video. */
    public int callMode;
    /** Facility code (AppConstants FACILITY_*). */
    public int feature;
    /** Feature code (AppConstants FEATURE_*). */
    public int featureType;
    public boolean isCallFeature;
    public String transactionId;
    public String calledPartyNumber;
    public String accountCodeNumber;
    public String conferenceNumber;
    public String conferencePassword;
    /** Page zone number. */
    public String number;
    public String contactName;
    public String contactNumber;
    public String schemeType;
    /** Numbers or BLF trunk identifiers to subscribe to or unsubscribe from. */
    public ArrayList<String> buddyBlfList;
    public boolean is_typing;
    /** Id of the message row in the database. */
    public int uniqueId;
    /** Trunk port type chosen for a BLF key. */
    public int portType;
    /** Display rotation in degrees (0, 90, 180, 270). */
    public int rotation;
    public boolean isOnlyLocationChanged;

    public EventData() {
    }
}
