package com.fenrivel.varta.adr.datawrapper;

/** A ringing call of the user's pickup group that can be picked up (GroupCallPickup.xml). */
public class GroupCallPickupData {
    public String calledPartyName = "";
    public String calledPartyNumber = "";
    public String callingPartyName = "";
    public String callingPartyNumber = "";
    public String referenceId = "";
}
