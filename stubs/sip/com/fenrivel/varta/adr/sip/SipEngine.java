/*
 * Stand-in for the SIP signalling and media engine. On a phone this is a native library inside the
 * app; here it is a plain Java class that runs in-process. It keeps the phone's side of each call
 * (media mode, SDP, mute) and the SIP and media settings the app hands it, and passes every
 * request to the PBX's SIP side (SipPbx), whose answers come back through the Listener on the
 * main thread, as a network reply would.
 */
package com.fenrivel.varta.adr.sip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SipEngine {

    /** What the engine reports to the application. */
    public interface Listener {
        /** Registration answer: statusCode 200 on success, else the SIP status and the PBX's reason code. */
        void onRegistration(boolean registered, int statusCode, int reasonCode);

        /** A call changed (state, facilities, media). State 0 means the call is cleared. */
        void onCallUpdate(Call call);

        /** The far end asks to switch the call's media (mode 0 audio, 1 video). */
        void onRemoteMediaSwitch(Call call, int mode);

        /** Our own switch request was answered; call.mode holds the resulting mode. */
        void onMediaSwitchResult(Call call, boolean accepted);

        void onMessageResult(int uniqueId, boolean isSms, boolean delivered);

        void onMessage(String from, String name, String text, boolean isSms);

        void onIsComposing(String from, boolean typing);

        /** statusId follows AppConstants PRESENCE_* (10 = not registered). */
        void onPresence(String number, int statusId);

        /** status follows AppConstants BLF_STATUS_*. */
        void onBlf(String number, int status);

        /** The media path's bandwidth report: true while it is too low for good speech. */
        void onBandwidth(boolean low);

        /** The PBX's time zone (IE 46) changed: 0 working, 1 break, 2 non-working hours. */
        void onTimeZone(int timeZone);
    }

    /** One call leg as the engine sees it. */
    public static class Call {
        public String transactionId;
        public String number;
        public String name;
        public boolean incoming;
        public int state;
        public int previousState;
        public int mode;
        public short sdp;
        public boolean muted;
        public boolean recording;
        public int callType;
        public String stateMessage;
        public String progressMessage;
        public long connectTime;
        public final List<Integer> facilities = new ArrayList<>();
        /** Conference parties, for a conference call. */
        public final List<Call> parties = new ArrayList<>();
        /** A party's place in its conference: 15 in it, 8 excluded (held), 4 in private talk with this phone. */
        public int partyState;
        // consultation leg: the facility (83 transfer, 61 conference) and the held call it belongs to
        int consultFacility;
        Call consultOf;
        final StringBuilder dialled = new StringBuilder();
        final StringBuilder dtmf = new StringBuilder();
        String account;
        /** The codecs the call's offer lists, first the preferred. */
        String offer;
    }

    private static SipEngine instance;

    public final SipPbx pbx;
    private final Context context;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> settings = new HashMap<>();
    private boolean started;
    private boolean consoleLogs;

    public SipEngine(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.pbx = new SipPbx(this);
        instance = this;
    }

    /** The engine last created; tests reach the PBX's far-end actions through it. */
    public static SipEngine getInstance() {
        return instance;
    }

    public Listener getListener() {
        return listener;
    }

    /** Detailed logs: every request to the PBX is written to the console log. */
    public void setConsoleLogs(boolean detailed) {
        consoleLogs = detailed;
    }

    /**
     * SIP and media settings by the app's preference keys: transport_mode (0 UDP, 1 TCP, 2 TLS),
     * sip_listening_port, srtp_enable, rtp_port, sip_tos, rtp_tos, gen_req_tmr, invite_tmr,
     * keep_alive_en, keep_alive_tmr, and the codec orders codec_preference_0 to _3 (cellular audio,
     * cellular video, Wi-Fi audio, Wi-Fi video; comma-separated, first the preferred).
     */
    public void setSettings(Map<String, String> settings) {
        this.settings.putAll(settings);
    }

    private String setting(String key, String otherwise) {
        String value = settings.get(key);
        return value == null || value.isEmpty() ? otherwise : value;
    }

    /** The codecs offered for a call in this mode (0 audio, 1 video) on the network in use. */
    private String offer(int mode) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        boolean wifi = caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        return setting("codec_preference_" + ((wifi ? 2 : 0) + mode), "");
    }

    void log(String request) {
        if (consoleLogs)
            Log.d("SipEngine", request);
    }

    public boolean isStarted() {
        return started;
    }

    public void register(String user, String registrar, int port) {
        started = true;
        String request = "REGISTER " + user + "@" + registrar + ":" + port + ";transport="
                + new String[]{"UDP", "TCP", "TLS"}[Integer.parseInt(setting("transport_mode", "0"))]
                + " contact port " + setting("sip_listening_port", "5060");
        log(request);
        pbx.register(request);
    }

    public void unregister() {
        pbx.unregister();
        started = false;
    }

    public String makeCall(String number, String name, int mode) {
        String offer = offer(mode);
        log("INVITE " + number + " mode " + mode + " codecs " + offer);
        return pbx.makeCall(number, name, mode, offer);
    }

    /**
     * A PBX feature that sets up a call: 47 voicemail, 48 intercom, 28 room monitoring, 30 live
     * call supervision, 9/10/11 call pickup, 23 join of a scheduled conference with its password.
     * Returns the call's transaction id.
     */
    public String featureCall(int featureId, String number, String password) {
        return pbx.featureCall(featureId, number, password);
    }

    public void answer(String tid, int mode) {
        pbx.answer(tid, mode);
    }

    public void reject(String tid) {
        pbx.reject(tid);
    }

    public void hangUp(String tid) {
        pbx.hangUp(tid);
    }

    /** A facility request for the call (AppConstants FACILITY_* codes); arg is another call's id or a number. */
    public void facility(String tid, int facility, String arg) {
        Call call = pbx.find(tid);
        if (call == null)
            return;
        log("FACILITY " + facility + " call " + tid);
        // Mute is local to the media path; the PBX is not involved.
        if (facility == 80 || facility == 81) {
            call.muted = facility == 80;
            swap(call.facilities, facility, facility == 80 ? 81 : 80);
            report(call);
            return;
        }
        pbx.facility(call, facility, arg);
    }

    public void digit(String tid, String digit) {
        pbx.digit(tid, digit);
    }

    /** Asks the far end to switch the call to mode 0 (audio) or 1 (video). */
    public void switchMedia(String tid, int mode) {
        pbx.switchMedia(tid, mode);
    }

    /** Answers a switch request from the far end. */
    public void answerMediaSwitch(String tid, boolean accept) {
        pbx.answerMediaSwitch(tid, accept);
    }

    public short getSdp(String tid) {
        Call call = pbx.find(tid);
        return call == null ? 0 : call.sdp;
    }

    public void sendMessage(int uniqueId, String to, String text, boolean isSms) {
        pbx.message(uniqueId, to, text, isSms);
    }

    public void sendIsComposing(String to, boolean typing) {
        pbx.isComposing(to, typing);
    }

    public void subscribePresence(String number, boolean subscribe) {
        pbx.subscribePresence(number, subscribe);
    }

    public void subscribeBlf(String number, boolean subscribe) {
        pbx.subscribeBlf(number, subscribe);
    }

    static void swap(List<Integer> list, int from, int to) {
        int i = list.indexOf(from);
        if (i >= 0)
            list.set(i, to);
    }

    // ---- replies towards the application, delivered on the main thread ----

    void post(Runnable r, long delayMs) {
        handler.postDelayed(r, delayMs);
    }

    void report(final Call call) {
        handler.post(() -> listener.onCallUpdate(call));
    }

    void deliver(Runnable r) {
        handler.post(r);
    }

    Listener listener() {
        return listener;
    }
}
