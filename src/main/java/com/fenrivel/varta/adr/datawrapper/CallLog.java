package com.fenrivel.varta.adr.datawrapper;

/** One call for the call log. callLogType: 1 missed, 2 dialed, 3 received. */
public class CallLog {
    public String callLogNumber = "";
    public String callLogName = "";
    public String callLogNumberType = "";
    public long callLogDateTime;
    public int callLogType;
    public int indexNumber;
    public int missedCallCount;
    public String tacId = "";
    public String tacCode = "";
    public String cugCode = "";
}
