package com.fenrivel.varta.adr.controller;

/**
 * An action that a screen hands to the application controller: its type, the data it needs and,
 * for digits, messages and dialled numbers, a text.
 */
public class Event {

    public enum EventType {
        // call control (sendSipEvent with true)
        AUDIO_TO_VIDEO_SWITCH,
        ASSIGN_ACCOUNT_CODE,
        AUTO_CALL_BACK,
        AUTO_REDIAL,
        BARGE_IN,
        CONFERENCE_CALL,
        CONFERENCE_COMPLETE,
        CONVERSATION_RECORDING,
        DIGIT,
        DND_OVERRIDE,
        END_CALL,
        FORCED_ANSWER,
        HIDE_ME,
        SHOW_ME,
        HOLD_CALL,
        INCLUDE_CURRENT_PARTY,
        INCLUDE_HELD_PARTY,
        INCLUDE_PARTY,
        INTERRUPT_REQUEST,
        MAKE_CALL,
        MUTE,
        UNMUTE,
        ONE_TOUCH_TRANSFER,
        OPEN_A_DOOR,
        ORIENTATION_CHANGE,
        RAID,
        REJECT_DIAL,
        REJECT_IC_CALL,
        RELEASE,
        SNOOZE_ACKNOWLEDGE,
        TAP_EVENT,
        TEMPORARY_LEAVE,
        TERMINATE_CONFERENCE,
        TRANSFER,
        TRANSFER_COMPLETE,
        VIDEO_REQ_ACCEPTED,
        VIDEO_REQ_REJECTED,
        VIDEO_TO_AUDIO_SWITCH,
        WIFI_TO_CELLULAR,
        XFER_TO_HELD_CALL,
        DELETE_DIGIT,
        // presence, BLF and messaging (sendSipEvent with false)
        ADD_BUDDY,
        REMOVE_BUDDY,
        ADD_BLF,
        REMOVE_BLF,
        SEND_IM,
        SEND_SMS,
        SEND_IS_COMPOSING,
        // application events (processEvent)
        EXIT,
        EULA_ACCEPTED,
        FIRMWARE_UPDATE,
        RESYNC,
        RESTART_SIP_SERVICE,
        SERVER_SETTINGS_CHANGED_EVENT
    }

    private final EventType eventType;
    private EventData eventData;
    /** The digit, message text or dialled number that goes with the event. */
    public String eventMessage;

    public Event(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }

    public EventData getEventData() {
        return eventData;
    }

    public void setEventData(EventData eventData) {
        this.eventData = eventData;
    }
}
