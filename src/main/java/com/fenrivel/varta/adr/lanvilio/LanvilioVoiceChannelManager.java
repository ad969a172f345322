/*
 * Reads and sets the phone's active voice channel and reports headset connections through
 * VoiceChannelManager. The numeric channel and headset codes are used as they are, with no
 * translation or range check here. One instance, built on first getInstance, serves all callers
 * until the destroy method clears it.
 */
package com.fenrivel.varta.adr.lanvilio;

import com.lanvilio.android.api.channel.VoiceChannelManager;

/**
 * The desk phone's voice channels (3 handset, 4 hands-free, 5 RJ9 headset, 7 Bluetooth headset,
 * 8 USB headset) and its headset connections (1 Bluetooth, 2 USB).
 */
public class LanvilioVoiceChannelManager {
    private static LanvilioVoiceChannelManager instance = null;

    private LanvilioVoiceChannelManager() {
    }

    public static synchronized LanvilioVoiceChannelManager getInstance() {
        if (instance == null) {
            instance = new LanvilioVoiceChannelManager();
        }
        return instance;
    }

    public int getCurrentVoiceChannel() {
        return VoiceChannelManager.getInstance().getVoiceChannel();
    }

    /**
     * Passes the channel code as given, e.g. 4 for hands-free; a code outside the listed ones is
     * not filtered here.
     */
    public void setCurrentVoiceChannel(int channel) {
        VoiceChannelManager.getInstance().setVoiceChannel(channel);
    }

    public boolean isHeadsetConnected(int headsetType) {
        return VoiceChannelManager.getInstance().isHeadsetConnected(headsetType);
    }

    public void registerHeadsetStateChangeListener(VoiceChannelManager.HeadsetStateChangeListener listener) {
        VoiceChannelManager.getInstance().registerHeadsetStateChangeListener(listener);
    }

    public void unregisterHeadsetStateChangeListener(VoiceChannelManager.HeadsetStateChangeListener listener) {
        VoiceChannelManager.getInstance().unregisterHeadsetStateChangeListener(listener);
    }

    public void destroyLanvilioVoiceChannelManager() {
        synchronized (LanvilioVoiceChannelManager.class) {
            // Same lock as getInstance, so the next call builds a new wrapper.
            instance = null;
        }
    }
}
