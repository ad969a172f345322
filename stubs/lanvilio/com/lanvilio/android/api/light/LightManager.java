// Stand-in for the desk phone SDK's LED service (com.lanvilio.android.api.light): it keeps which
// key lights are on, off or flashing.
package com.lanvilio.android.api.light;

import com.lanvilio.android.api.LanvilioDevice;

import java.util.HashMap;
import java.util.Map;

public class LightManager {
    public static final int LIGHT_POWER = 1;
    public static final int LIGHT_MUTE = 2;
    public static final int LIGHT_HANDFREE = 3;
    public static final int LIGHT_HEADSET = 4;

    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;
    public static final int STATE_FLASH = 2;

    private static LightManager instance;

    private final int generation;
    private final Map<Integer, int[]> lights = new HashMap<>();

    private LightManager(int generation) {
        this.generation = generation;
    }

    public static synchronized LightManager getInstance() {
        if (instance == null || instance.generation != LanvilioDevice.generation()) {
            instance = new LightManager(LanvilioDevice.generation());
        }
        return instance;
    }

    public synchronized void turnOn(int lightId) {
        set(lightId, STATE_ON, 0, 0);
    }

    public synchronized void turnOff(int lightId) {
        set(lightId, STATE_OFF, 0, 0);
    }

    /** Flashes the light: timeOn ms lit, timeOff ms dark. */
    public synchronized void flash(int lightId, int timeOn, int timeOff) {
        if (timeOn <= 0) {
            throw new IllegalArgumentException("timeOn must be positive: " + timeOn);
        }
        set(lightId, timeOff > 0 ? STATE_FLASH : STATE_ON, timeOn, timeOff);
    }

    /** STATE_OFF, STATE_ON or STATE_FLASH. */
    public synchronized int getState(int lightId) {
        int[] light = lights.get(lightId);
        return light == null ? STATE_OFF : light[0];
    }

    private void set(int lightId, int state, int timeOn, int timeOff) {
        if (lightId < LIGHT_POWER || lightId > LIGHT_HEADSET) {
            throw new IllegalArgumentException("no such light: " + lightId);
        }
        lights.put(lightId, new int[]{state, timeOn, timeOff});
    }
}
