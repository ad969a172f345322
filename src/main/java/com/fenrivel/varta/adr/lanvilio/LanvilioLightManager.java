/*
 * Turns the phone's key lights on, off or flashing through LightManager. LightId maps each of four
 * lights to its platform constant, so callers pass an enum value rather than a raw id.
 */
package com.fenrivel.varta.adr.lanvilio;

import com.lanvilio.android.api.light.LightManager;

/**
 * The key lights of the desk phone.
 */
public class LanvilioLightManager {
    private static LanvilioLightManager instance = null;

    public enum LightId {
        POWER(LightManager.LIGHT_POWER),
        MUTE(LightManager.LIGHT_MUTE),
        HANDFREE(LightManager.LIGHT_HANDFREE),
        HEADSET(LightManager.LIGHT_HEADSET);

        /**
         * The platform id sent to LightManager for this light.
         */
        private final int deviceId;

        LightId(int deviceId) {
            this.deviceId = deviceId;
        }
    }

    private LanvilioLightManager() {
    }

    public static synchronized LanvilioLightManager getInstance() {
        if (instance == null) {
            instance = new LanvilioLightManager();
        }
        return instance;
    }

    public void turnOnLight(LightId lightId) {
        LightManager.getInstance().turnOn(lightId.deviceId);
    }

    public void turnOffLight(LightId lightId) {
        LightManager.getInstance().turnOff(lightId.deviceId);
    }

    /**
     * Flashes the light, timeOn ms lit and timeOff ms dark.
     */
    public void turnOnAndFlash(LightId lightId, int timeOn, int timeOff) {
        // Both times go to the platform as given, with no check; for example, 500 and 500 give one
        // flash per 1000 ms cycle.
        LightManager.getInstance().flash(lightId.deviceId, timeOn, timeOff);
    }

    public void destroyLanvilioLightManager() {
        synchronized (LanvilioLightManager.class) {
            instance = null;
        }
    }
}
