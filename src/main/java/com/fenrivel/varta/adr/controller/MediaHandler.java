package com.fenrivel.varta.adr.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * The local sounds of the phone: the ringtone of an incoming call (rung by the controller), the
 * dial tone of the keypad, the DTMF key tones, and the audio focus taken while they play.
 */
public class MediaHandler implements AudioManager.OnAudioFocusChangeListener {

    private static final String debugTag = "VARTA_ADR100_MediaHandler";
    private static final int TONE_VOLUME = 80;

    private final ApplicationController applicationContext;
    private final AudioManager audioManager;
    private ToneGenerator toneGenerator;
    private boolean dialTonePlaying = false;
    private boolean hasAudioFocus = false;

    MediaHandler(ApplicationController applicationController) {
        applicationContext = applicationController;
        audioManager = (AudioManager) applicationController.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Silences the ringtone of an incoming call (the volume keys do this). */
    public void stopRing() {
        applicationContext.stopRinging();
    }

    public boolean isDialTonePlaying() {
        return dialTonePlaying;
    }

    public void setRequestAudioFocus() {
        if (!hasAudioFocus) {
            hasAudioFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    public void abandonAudioFocus() {
        audioManager.abandonAudioFocus(this);
        hasAudioFocus = false;
    }

    public void playDialTone() {
        ToneGenerator generator = getToneGenerator();
        if (generator != null) {
            generator.startTone(ToneGenerator.TONE_SUP_DIAL);
            dialTonePlaying = true;
        }
    }

    public void stopDialTone() {
        if (dialTonePlaying && toneGenerator != null) {
            toneGenerator.stopTone();
        }
        dialTonePlaying = false;
    }

    /**
     * Plays a key tone: toneId 0-9 are the digits, 10 is '*', 11 is '#', and any other id a short
     * beep. A key press ends the dial tone.
     */
    void playDtmfTone(int toneId, int durationMs) {
        stopDialTone();
        ToneGenerator generator = getToneGenerator();
        if (generator == null)
            return;
        int tone;
        if (toneId >= 0 && toneId <= 9)
            tone = ToneGenerator.TONE_DTMF_0 + toneId;
        else if (toneId == 10)
            tone = ToneGenerator.TONE_DTMF_S;
        else if (toneId == 11)
            tone = ToneGenerator.TONE_DTMF_P;
        else
            tone = ToneGenerator.TONE_PROP_BEEP;
        generator.startTone(tone, durationMs);
    }

    private ToneGenerator getToneGenerator() {
        if (toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_VOLUME);
            } catch (RuntimeException e) {
                Log.e(debugTag, "Tone generator not available: " + e);
            }
        }
        return toneGenerator;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stopDialTone();
            hasAudioFocus = false;
        }
    }
}
