// Stand-in for the desk phone SDK's voice channel service (com.lanvilio.android.api.channel):
// it keeps the live voice channel and the connected headsets and reports headset changes.
package com.lanvilio.android.api.channel;

import com.lanvilio.android.api.LanvilioDevice;

import java.util.ArrayList;
import java.util.List;

public class VoiceChannelManager {
    public static final int CHANNEL_IDLE = 0;
    public static final int CHANNEL_HANDSET = 3;
    public static final int CHANNEL_HANDFREE = 4;
    public static final int CHANNEL_HEADSET = 5;
    public static final int CHANNEL_BT_HEADSET = 7;
    public static final int CHANNEL_USB_HEADSET = 8;

    public static final int HEADSET_BLUETOOTH = 1;
    public static final int HEADSET_USB = 2;

    private static VoiceChannelManager instance;

    private final int generation;
    private final List<HeadsetStateChangeListener> listeners = new ArrayList<>();
    private int voiceChannel = CHANNEL_IDLE;
    private boolean bluetoothConnected;
    private boolean usbConnected;

    private VoiceChannelManager(int generation) {
        this.generation = generation;
    }

    public static synchronized VoiceChannelManager getInstance() {
        if (instance == null || instance.generation != LanvilioDevice.generation()) {
            instance = new VoiceChannelManager(LanvilioDevice.generation());
        }
        return instance;
    }

    public synchronized int getVoiceChannel() {
        return voiceChannel;
    }

    /** A Bluetooth or USB channel can only be taken while that headset is connected. */
    public synchronized boolean setVoiceChannel(int channel) {
        if ((channel == CHANNEL_BT_HEADSET && !bluetoothConnected) || (channel == CHANNEL_USB_HEADSET && !usbConnected)) {
            return false;
        }
        voiceChannel = channel;
        return true;
    }

    public synchronized boolean isHeadsetConnected(int headsetType) {
        if (headsetType == HEADSET_BLUETOOTH) {
            return bluetoothConnected;
        }
        if (headsetType == HEADSET_USB) {
            return usbConnected;
        }
        return false;
    }

    public synchronized void registerHeadsetStateChangeListener(HeadsetStateChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregisterHeadsetStateChangeListener(HeadsetStateChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * A headset is plugged in or out (or paired / unpaired). The channel stays as it is until the
     * app picks another one.
     */
    public void setHeadsetConnected(int headsetType, boolean connected) {
        List<HeadsetStateChangeListener> targets;
        synchronized (this) {
            if (headsetType == HEADSET_BLUETOOTH) {
                bluetoothConnected = connected;
            } else if (headsetType == HEADSET_USB) {
                usbConnected = connected;
            } else {
                return;
            }
            targets = new ArrayList<>(listeners);
        }
        for (HeadsetStateChangeListener listener : targets) {
            listener.onHeadsetConnectivityChanged(headsetType, connected);
        }
    }

    public interface HeadsetStateChangeListener {
        /** headset: 1 Bluetooth, 2 USB. */
        void onHeadsetConnectivityChanged(int headset, boolean connected);
    }
}
