package com.fenrivel.varta.adr.controller;

/**
 * Protocol values that differ between server families. The UCE server (server type 9) numbers
 * its trunk port types apart from the other servers (AppConstants UCE_TRUNK_* against TRUNK_*).
 */
public class ClientServerProtocol {

    private ClientServerProtocol() {
    }

    private static boolean isUceServer() {
        return ApplicationController.getServerType() == AppConstants.SERVER_SARVAM_UCE;
    }

    public static int getValueOfTrunkNone() {
        return isUceServer() ? AppConstants.UCE_TRUNK_NONE : AppConstants.TRUNK_NONE;
    }

    public static int getValueOfTrunkSipExtnPort() {
        return isUceServer() ? AppConstants.UCE_TRUNK_SIP_EXTN_PORT : AppConstants.TRUNK_SIP_EXTN_PORT;
    }
}
