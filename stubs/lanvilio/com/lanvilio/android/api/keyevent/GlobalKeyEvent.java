// Stand-in for the desk phone SDK's global key event (com.lanvilio.android.api.keyevent).
package com.lanvilio.android.api.keyevent;

/**
 * A hardware key event of the desk phone, delivered to every registered Callback whichever app
 * window has the focus.
 */
public class GlobalKeyEvent {
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;

    private final int action;
    private final int keyCode;
    private final long eventTime;

    public GlobalKeyEvent(int action, int keyCode, long eventTime) {
        this.action = action;
        this.keyCode = keyCode;
        this.eventTime = eventTime;
    }

    @Override
    public String toString() {
        return "GlobalKeyEvent{action=" + (action == ACTION_DOWN ? "DOWN" : "UP") + ", keyCode=" + keyCode + ", eventTime=" + eventTime + "}";
    }

    public interface Callback {
        boolean onKeyDown(int keycode, GlobalKeyEvent event);

        boolean onKeyUp(int keycode, GlobalKeyEvent event);
    }
}
