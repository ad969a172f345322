/*
 * Stand-in for the PBX's SIP side (registrar, call control, messaging, presence and BLF server),
 * run in-process behind SipEngine. It refuses every registration with reason 9567 (client licence
 * not assigned). A dialled number rings and then answers, unless its presence says it cannot take
 * the call; held, transferred and conferenced calls move as the PBX would move them. The public
 * far-end methods (incomingCall, farEndHangsUp, receiveMessage, setPresence, setBlfState, ...) act
 * as the other parties do, for tests and tries.
 */
package com.fenrivel.varta.adr.sip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.fenrivel.varta.adr.sip.SipEngine.Call;

public class SipPbx {

    public static final int REASON_LICENSE_NOT_ASSIGNED = 9567;
    public static final long RING_DELAY = 1000;
    public static final long ANSWER_DELAY = 3000;
    /** Overlap dialling: the number is routed this long after the last digit. */
    public static final long DIGIT_TIMEOUT = 3000;
    static final long CLEAR_DELAY = 2000;

    // call states (AppConstants CALL_STATE_*)
    static final int DISCONNECT = 0, DIAL = 1, RINGING = 2, IC = 3, MATURE = 4, ERROR = 6, CONFIRM = 7,
            HOLD = 8, RHOLD = 9, BUSY = 10, PROC = 11, CONF_ACTIVE = 15, CONF_HOLD = 16;
    // presence ids (AppConstants PRESENCE_STATUS_*)
    static final int ON_THE_PHONE = 3, DND = 4, P_BUSY = 5;

    private final SipEngine engine;
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final Map<String, Integer> presence = new HashMap<>();
    private final Map<String, Integer> blf = new HashMap<>();
    private final Set<String> buddies = new HashSet<>();
    private final Set<String> blfWatched = new HashSet<>();
    /** The password each join of a conference bridge carried, by bridge number. */
    private final Map<String, String> joins = new HashMap<>();
    private String lastRegister;
    private int nextId = 1;

    SipPbx(SipEngine engine) {
        this.engine = engine;
    }

    Call find(String tid) {
        return tid == null ? null : calls.get(tid);
    }

    // ---- registrar ----

    void register(String request) {
        lastRegister = request;
        // The client licence is assigned by the PBX, and this stand-in never assigns it.
        engine.deliver(() -> engine.listener().onRegistration(false, 403, REASON_LICENSE_NOT_ASSIGNED));
    }

    void unregister() {
        for (Call c : new ArrayList<>(calls.values()))
            clear(c, 0);
        buddies.clear();
        blfWatched.clear();
    }

    // ---- calls from the phone ----

    String makeCall(String number, String name, int mode, String offer) {
        holdOthers(null);
        Call call = newCall(number, name, false);
        call.mode = mode;
        call.offer = offer;
        set(call, PROC);
        route(call);
        return call.transactionId;
    }

    String featureCall(int featureId, String number, String password) {
        holdOthers(null);
        final Call call = newCall(number == null ? "" : number, null, false);
        set(call, PROC);
        if (featureId == 23) // join of a scheduled conference: the bridge takes the password
            joins.put(call.number, password);
        switch (featureId) {
            case 47: // voicemail system answers at once
                call.name = "Voicemail";
                engine.post(() -> connect(call), RING_DELAY);
                break;
            case 48: // intercom: the extension's speaker answers at once
            case 28: // room monitoring and live call supervision: a listen-in path
            case 30:
                if (call.number.matches("[0-9]+"))
                    engine.post(() -> connect(call), RING_DELAY);
                else
                    route(call);
                break;
            case 9: // call pickup: the PBX hands over the call ringing at that extension
            case 10:
            case 11:
                Integer status = blf.get(call.number);
                if (status != null && status == 4) {
                    setBlfState(call.number, 1);
                    call.incoming = true;
                    connect(call);
                } else {
                    call.stateMessage = "No call to pick up";
                    set(call, ERROR);
                    clear(call, CLEAR_DELAY);
                }
                break;
            default:
                route(call);
                break;
        }
        return call.transactionId;
    }

    private void route(final Call call) {
        String number = call.number == null ? "" : call.number;
        if (!number.matches("[0-9*#+.]+")) {
            call.stateMessage = "Invalid number";
            set(call, ERROR);
            clear(call, CLEAR_DELAY);
            return;
        }
        Integer status = presence.get(number);
        if (status != null && status == DND) {
            call.stateMessage = "Do not disturb";
            call.facilities.clear();
            call.facilities.add(55);
            set(call, PROC);
        } else if (status != null && (status == ON_THE_PHONE || status == P_BUSY) || isInCallWith(number, call)) {
            busy(call);
        } else {
            ring(call);
        }
    }

    private void busy(Call call) {
        call.stateMessage = "Busy";
        call.facilities.clear();
        call.facilities.add(51);
        call.facilities.add(53);
        call.facilities.add(57);
        call.facilities.add(56);
        call.facilities.add(58);
        set(call, BUSY);
    }

    private void ring(final Call call) {
        engine.post(() -> {
            if (!calls.containsKey(call.transactionId) || call.state == MATURE)
                return; // ended, or answered another way meanwhile
            call.stateMessage = null;
            call.facilities.clear();
            call.facilities.add(76);
            if (call.consultOf != null)
                call.facilities.add(call.consultFacility == 83 ? 98 : 100);
            set(call, RINGING);
            engine.post(() -> {
                if (call.state == RINGING)
                    connect(call);
            }, ANSWER_DELAY);
        }, RING_DELAY);
    }

    private void connect(Call call) {
        call.sdp = (short) (call.mode == 1 ? 2 : 1);
        call.connectTime = System.currentTimeMillis();
        call.stateMessage = null;
        matureFacilities(call);
        set(call, MATURE);
    }

    private void matureFacilities(Call call) {
        call.facilities.clear();
        if (call.callType == 27) { // an alarm call is acknowledged with a snooze, or released
            call.facilities.add(86);
            call.facilities.add(90);
            return;
        }
        if (call.callType == 17) // a door phone: its door opens from the call
            call.facilities.add(85);
        call.facilities.add(78);
        if (call.consultOf != null && calls.containsKey(call.consultOf.transactionId)) {
            // the new party of a transfer or conference: only completing it is offered
            call.facilities.add(call.consultFacility == 83 ? 98 : 100);
        } else {
            call.facilities.add(83);
            call.facilities.add(61);
        }
        if (heldConference() != null)
            call.facilities.add(65);
        call.facilities.add(call.muted ? 81 : 80);
        call.facilities.add(75);
        call.facilities.add(39);
        call.facilities.add(90);
    }

    void answer(String tid, int mode) {
        Call call = find(tid);
        if (call == null || call.state != IC)
            return;
        holdOthers(call);
        if (mode == 0)
            call.mode = 0;
        connect(call);
    }

    void reject(String tid) {
        Call call = find(tid);
        if (call != null)
            clear(call, 0);
    }

    void hangUp(String tid) {
        Call call = find(tid);
        if (call == null)
            return;
        clear(call, 0);
        // Leaving a transfer or conference attempt takes the waiting call back.
        Call waiting = call.consultOf;
        if (waiting != null && calls.containsKey(waiting.transactionId) && waiting.state == HOLD) {
            matureFacilities(waiting);
            set(waiting, MATURE);
        }
    }

    void digit(String tid, String digit) {
        final Call call = find(tid);
        if (call == null)
            return;
        if (call.state != DIAL) {
            call.dtmf.append(digit); // in speech the digit is DTMF, heard by the far end
            return;
        }
        call.dialled.append(digit);
        final int length = call.dialled.length();
        engine.post(() -> {
            if (call.state == DIAL && call.dialled.length() == length) {
                call.number = call.dialled.toString();
                set(call, PROC);
                route(call);
            }
        }, DIGIT_TIMEOUT);
    }

    void facility(Call call, int facility, String arg) {
        Call other = find(arg);
        for (Call party : call.parties) {
            if (facility >= 62 && facility <= 66 && party.transactionId.equals(arg)) {
                partyFacility(call, party, facility);
                return;
            }
        }
        switch (facility) {
            case 78: // hold
                if (call.state == MATURE) {
                    call.facilities.clear();
                    set(call, HOLD);
                }
                break;
            case 92: // unhold, or a tap on a held call
            case 91:
                if (call.state == HOLD) {
                    holdOthers(call);
                    matureFacilities(call);
                    set(call, MATURE);
                }
                break;
            case 83: // transfer: the call waits on hold while the new number is dialled
            case 61: // conference: the same, to add a party
                if (call.state == MATURE) {
                    call.facilities.clear();
                    set(call, HOLD);
                    Call leg = newCall("", null, false);
                    leg.consultFacility = facility;
                    leg.consultOf = call;
                    set(leg, DIAL);
                }
                break;
            case 98: // transfer complete: the two far ends are joined and leave this phone
                if (call.consultOf != null) {
                    clear(call.consultOf, 0);
                    clear(call, 0);
                }
                break;
            case 101: // transfer to a held call
                if (other != null) {
                    clear(other, 0);
                    clear(call, 0);
                }
                break;
            case 100: // conference complete
                if (call.consultOf != null)
                    conference(call.consultOf, call);
                break;
            case 93: // include a held party
                if (other != null)
                    conference(call, other);
                break;
            case 65: // include party: the current call joins the held conference
            case 102:
                Call conf = heldConference();
                if (conf != null && conf != call)
                    conference(conf, call);
                break;
            case 69: // temporary leave
                if (call.state == CONF_ACTIVE) {
                    call.facilities.clear();
                    set(call, CONF_HOLD);
                }
                break;
            case 67: // rejoin
            case 94:
                if (call.state == CONF_HOLD) {
                    holdOthers(call);
                    confFacilities(call);
                    set(call, CONF_ACTIVE);
                }
                break;
            case 68: // terminate conference
            case 90: // release
                clear(call, 0);
                break;
            case 51: // auto call back
            case 53: // auto redial
                call.facilities.clear();
                call.stateMessage = facility == 51 ? "Auto call back set" : "Auto redial set";
                set(call, CONFIRM);
                clear(call, CLEAR_DELAY);
                break;
            case 55: // DND override
            case 56: // interrupt request
                call.facilities.clear();
                ring(call);
                break;
            case 57: // barge-in
            case 58: // raid
            case 76: // forced answer
                if (call.state == BUSY || call.state == PROC || call.state == RINGING)
                    connect(call);
                break;
            case 75: // conversation recording
                call.recording = !call.recording;
                engine.report(call);
                break;
            case 39: // account code
                call.account = arg;
                call.progressMessage = "Account code " + arg;
                engine.report(call);
                break;
            case 85: // open door
                call.progressMessage = "Door opened";
                engine.report(call);
                break;
            case 86: // snooze acknowledge of an alarm call
                clear(call, 0);
                break;
            case 106: // handover to the cellular number: the PBX moves the far end there
            case 108: // one-touch transfer to the fixed number
                if (arg != null && arg.matches("[0-9*#+]+"))
                    clear(call, 0);
                else
                    engine.report(call);
                break;
            default:
                engine.report(call);
                break;
        }
    }

    private void conference(Call a, Call b) {
        Call conf;
        if (a.state == CONF_ACTIVE || a.state == CONF_HOLD) {
            conf = a;
        } else {
            conf = newCall("", "Conference", false);
            conf.parties.add(a);
            conf.connectTime = a.connectTime;
            conf.sdp = 1;
            detach(a);
            setParty(a, CONF_ACTIVE);
        }
        conf.parties.add(b);
        detach(b);
        setParty(b, CONF_ACTIVE);
        holdOthers(conf);
        confFacilities(conf);
        set(conf, CONF_ACTIVE);
    }

    /**
     * A facility for one party of the conference, acted on when the PBX offers it for that party:
     * 63 drops the party; 64 excludes it (it waits on hold, out of the conference) and 65 includes
     * it again; 66 is a private talk between this phone and the party while the others talk on,
     * and 62 adds the party back to the conference. With one party left the conference is over
     * and a plain call with that party remains.
     */
    private void partyFacility(Call conf, Call party, int facility) {
        if (!party.facilities.contains(facility)) {
            engine.report(conf);
            return;
        }
        switch (facility) {
            case 63:
                conf.parties.remove(party);
                party.partyState = DISCONNECT;
                if (conf.parties.size() == 1) {
                    Call last = conf.parties.get(0);
                    calls.put(last.transactionId, last);
                    if (conf.state == CONF_ACTIVE) {
                        matureFacilities(last);
                        set(last, MATURE);
                    } else {
                        last.facilities.clear();
                        set(last, HOLD);
                    }
                    clear(conf, 0);
                    return;
                }
                break;
            case 66: // one private talk at a time: an earlier one goes back to the conference
                for (Call p : conf.parties)
                    if (p.partyState == MATURE)
                        setParty(p, CONF_ACTIVE);
                setParty(party, MATURE);
                break;
            default:
                setParty(party, facility == 64 ? HOLD : CONF_ACTIVE);
                break;
        }
        engine.report(conf);
    }

    /** A party's place in its conference, and the party facilities the PBX then offers for it. */
    private static void setParty(Call party, int state) {
        party.partyState = state;
        party.facilities.clear();
        party.facilities.add(state == HOLD ? 65 : state == MATURE ? 62 : 64);
        if (state == CONF_ACTIVE)
            party.facilities.add(66);
        party.facilities.add(63);
    }

    private void confFacilities(Call conf) {
        conf.facilities.clear();
        conf.facilities.add(69);
        conf.facilities.add(68);
        conf.facilities.add(conf.muted ? 81 : 80);
    }

    /** A call that became a conference party leaves the phone's call list. */
    private void detach(Call c) {
        calls.remove(c.transactionId);
        c.previousState = c.state;
        c.state = DISCONNECT;
        engine.report(c);
    }

    void switchMedia(String tid, final int mode) {
        final Call call = find(tid);
        if (call == null)
            return;
        engine.post(() -> {
            // The far end accepts while the call is in speech.
            boolean accepted = call.state == MATURE;
            if (accepted) {
                call.mode = mode;
                call.sdp = (short) (mode == 1 ? 2 : 1);
            }
            engine.listener().onMediaSwitchResult(call, accepted);
        }, RING_DELAY);
    }

    void answerMediaSwitch(String tid, boolean accept) {
        Call call = find(tid);
        if (call == null)
            return;
        if (accept)
            call.sdp = (short) (call.mode == 1 ? 2 : 1);
        else
            call.mode = 1 - call.mode; // refused: the call keeps its former mode
        engine.report(call);
    }

    // ---- messaging, presence, BLF ----

    void message(final int uniqueId, String to, String text, final boolean isSms) {
        // Delivered when the destination is a dialable number and the text is not empty.
        final boolean ok = to != null && to.matches("[0-9*#+]+") && text != null && !text.isEmpty();
        engine.post(() -> engine.listener().onMessageResult(uniqueId, isSms, ok), 300);
    }

    void isComposing(String to, boolean typing) {
        // Relayed to the other party; nothing comes back to the sender.
    }

    void subscribePresence(final String number, boolean on) {
        if (!on) {
            buddies.remove(number);
            return;
        }
        buddies.add(number);
        final Integer status = presence.get(number);
        engine.deliver(() -> engine.listener().onPresence(number, status == null ? 10 : status));
    }

    void subscribeBlf(final String number, boolean on) {
        if (!on) {
            blfWatched.remove(number);
            return;
        }
        blfWatched.add(number);
        final Integer status = blf.get(number);
        engine.deliver(() -> engine.listener().onBlf(number, status == null ? 0 : status));
    }

    // ---- far-end actions (the other parties) ----

    /** Another party calls this phone. Returns the call's transaction id. */
    public String incomingCall(String number, String name, int mode) {
        return incomingCall(number, name, mode, 0);
    }

    /** The same, a call of that type (AppConstants TYPE_*: 17 door phone, 27 alarm, ...). */
    public String incomingCall(String number, String name, int mode, int callType) {
        Call call = newCall(number, name, true);
        call.mode = mode;
        call.callType = callType;
        set(call, IC);
        return call.transactionId;
    }

    /** The far end of the call with this number hangs up. */
    public void farEndHangsUp(String number) {
        for (Call c : new ArrayList<>(calls.values())) {
            if (number.equals(c.number)) {
                clear(c, 0);
                return;
            }
        }
    }

    /** The far end puts the call on hold (true) or takes it back (false). */
    public void farEndHold(String number, boolean hold) {
        for (Call c : calls.values()) {
            if (number.equals(c.number)) {
                if (hold && c.state == MATURE) {
                    c.facilities.clear();
                    set(c, RHOLD);
                } else if (!hold && c.state == RHOLD) {
                    matureFacilities(c);
                    set(c, MATURE);
                }
                return;
            }
        }
    }

    /** The far end asks to switch the call with this number to mode 0 (audio) or 1 (video). */
    public void farEndSwitchMedia(String number, final int mode) {
        for (final Call c : calls.values()) {
            if (number.equals(c.number) && c.state == MATURE) {
                // The request comes with the asked mode; video media follow once the phone accepts.
                c.mode = mode;
                if (mode == 0)
                    c.sdp = 1;
                engine.report(c);
                engine.deliver(() -> engine.listener().onRemoteMediaSwitch(c, mode));
                return;
            }
        }
    }

    /** The DTMF digits the far end of the call with this number has heard. */
    public String dtmfHeard(String number) {
        for (Call c : calls.values())
            if (number.equals(c.number))
                return c.dtmf.toString();
        return "";
    }

    /** The password the last join of the conference bridge with this number carried. */
    public String joinPassword(String bridge) {
        return joins.get(bridge);
    }

    /** The codecs the offer of the call with this number listed, first the preferred. */
    public String offerHeard(String number) {
        for (Call c : calls.values())
            if (number.equals(c.number))
                return c.offer;
        return null;
    }

    /** The last REGISTER the phone sent, as the registrar heard it. */
    public String registerHeard() {
        return lastRegister;
    }

    public void receiveMessage(final String from, final String name, final String text, final boolean isSms) {
        engine.deliver(() -> engine.listener().onMessage(from, name, text, isSms));
    }

    public void setTyping(final String from, final boolean typing) {
        engine.deliver(() -> engine.listener().onIsComposing(from, typing));
    }

    public void setPresence(final String number, final int statusId) {
        presence.put(number, statusId);
        if (buddies.contains(number))
            engine.deliver(() -> engine.listener().onPresence(number, statusId));
    }

    public void setBlfState(final String number, final int status) {
        blf.put(number, status);
        if (blfWatched.contains(number))
            engine.deliver(() -> engine.listener().onBlf(number, status));
    }

    /** The network between the phone and the PBX becomes poor (true) or good again. */
    public void setLowBandwidth(final boolean low) {
        engine.deliver(() -> engine.listener().onBandwidth(low));
    }

    /** The PBX's schedule moves to another time zone (0 WH, 1 BH, 2 NH). */
    public void setTimeZone(final int timeZone) {
        engine.deliver(() -> engine.listener().onTimeZone(timeZone));
    }

    // ---- helpers ----

    private Call newCall(String number, String name, boolean incoming) {
        Call call = new Call();
        call.transactionId = String.format(Locale.ENGLISH, "%04d", nextId++);
        call.number = number;
        call.name = name;
        call.incoming = incoming;
        calls.put(call.transactionId, call);
        return call;
    }

    private void set(Call call, int state) {
        call.previousState = call.state;
        call.state = state;
        engine.report(call);
    }

    private void clear(final Call call, long delayMs) {
        Runnable r = () -> {
            if (calls.remove(call.transactionId) == null)
                return;
            call.previousState = call.state;
            call.state = DISCONNECT;
            call.facilities.clear();
            engine.report(call);
        };
        if (delayMs == 0)
            r.run();
        else
            engine.post(r, delayMs);
    }

    /** Puts every call in speech, other than keep, on hold, as the PBX does when another call is taken. */
    private void holdOthers(Call keep) {
        for (Call c : calls.values()) {
            if (c == keep)
                continue;
            if (c.state == MATURE) {
                c.facilities.clear();
                set(c, HOLD);
            } else if (c.state == CONF_ACTIVE) {
                c.facilities.clear();
                set(c, CONF_HOLD);
            }
        }
    }

    private Call heldConference() {
        for (Call c : calls.values())
            if (c.state == CONF_HOLD)
                return c;
        return null;
    }

    private boolean isInCallWith(String number, Call self) {
        for (Call c : calls.values())
            if (c != self && number.equals(c.number) && c.state != DISCONNECT)
                return true;
        return false;
    }
}
