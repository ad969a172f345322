/*
 * Stores the SIP account values straight into the shared preferences, one string per key, as a
 * parser reports them. clearSipCnfgData removes a whole earlier set through one editor, and each
 * setter then writes its value through the private put helper. Values are kept as the strings
 * given, with no parsing or range check, so ports and timers reach their readers as text.
 */
package com.fenrivel.varta.adr.datawrapper;

import android.content.SharedPreferences;

import com.fenrivel.varta.adr.controller.ApplicationController;

/**
 * The SIP account of SipCnfg.xml. The parser drops this object when SIP_CNFG ends, so every value
 * goes to the preferences as it is set, under the keys the SIP side reads.
 */
public class SIPCnfgData {
    /**
     * Must name every key a setter writes; a key left out here would survive clearSipCnfgData and
     * carry a value over from an earlier file.
     */
    private static final String[] KEYS = {"user_name", "sip_id", "auth_id", "auth_pswd", "int_reg_ser_addr",
            "int_reg_ser_port", "ext_reg_ser_addr", "ext_reg_ser_port", "transport_mode", "srtp_enable", "sip_tos",
            "sip_listening_port", "invite_tmr", "gen_req_tmr", "keep_alive_en", "keep_alive_tmr", "rtp_port",
            "rtp_tos", "voice_tos", "video_tos"};

    /** Removes the values of an earlier SIP configuration, so that no old value outlives a new file. */
    public void clearSipCnfgData() {
        // All removals share one editor and one apply, so they take effect together.
        SharedPreferences.Editor editor = ApplicationController.sharedPreference.edit();
        for (String key : KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Each call opens its own editor and applies it at once; apply updates the in-memory
     * preferences straight away and writes to disk in the background, so a value read back right
     * after a setter is already the new one.
     */
    private void put(String key, String value) {
        ApplicationController.sharedPreference.edit().putString(key, value).apply();
    }

    public void setName(String value) {
        put("user_name", value);
    }

    public void setSipId(String value) {
        put("sip_id", value);
    }

    public void setAuthId(String value) {
        put("auth_id", value);
    }

    public void setAuthPswd(String value) {
        put("auth_pswd", value);
    }

    public void setInternalRegSerAddr(String value) {
        put("int_reg_ser_addr", value);
    }

    public void setInternalRegSerPort(String value) {
        put("int_reg_ser_port", value);
    }

    public void setExternalRegSerAddr(String value) {
        put("ext_reg_ser_addr", value);
    }

    public void setExternalRegSerPort(String value) {
        put("ext_reg_ser_port", value);
    }

    public void setTransportMode(String value) {
        put("transport_mode", value);
    }

    public void setSRTPStatus(String value) {
        put("srtp_enable", value);
    }

    public void setSipTos(String value) {
        put("sip_tos", value);
    }

    public void setSipListeningPort(String value) {
        put("sip_listening_port", value);
    }

    public void setInviteTmr(String value) {
        put("invite_tmr", value);
    }

    public void setGenReqTmr(String value) {
        put("gen_req_tmr", value);
    }

    public void setKeepAliveEn(String value) {
        put("keep_alive_en", value);
    }

    public void setKeepAliveTmr(String value) {
        put("keep_alive_tmr", value);
    }

    public void setRtpPort(String value) {
        put("rtp_port", value);
    }

    public void setRtpTos(String value) {
        put("rtp_tos", value);
    }

    public void setVoiceTos(String value) {
        put("voice_tos", value);
    }

    public void setVideoTos(String value) {
        put("video_tos", value);
    }
}
