package com.fenrivel.varta.adr.datawrapper;

/** One provisioning server of the server list: private (internal) and public (external) address. */
public class ServerData {
    public String InternalAddress = "";
    public String InternalPort = "";
    public String ExternalAddress = "";
    public String ExternalPort = "";
}
