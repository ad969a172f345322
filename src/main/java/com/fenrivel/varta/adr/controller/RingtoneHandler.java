/*
 * Plays an incoming-call ringtone and a vibration pattern on two worker threads, chosen by the
 * device ringer mode and the ring-stream volume. ring and startVibration each start at most one
 * thread, updateRingerMode re-applies the choice when the mode changes, and stopRing ends both.
 * The thread references, the ringtone and the repeat flags are shared with the threads and changed
 * under this object's lock. Starting the ringer calls setAudioModeInRingtone on the application;
 * stopRinger, or a one-shot ring's own thread, later calls restoreAudioOnStopRinger.
 */
package com.fenrivel.varta.adr.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

class RingtoneHandler {

    /**
     * Must be the ApplicationController instance, because ring, updateRingerMode and stopRinger
     * cast it to call its audio-mode hooks.
     */
    Context context;
    private String debugTag = RingtoneHandler.class.getSimpleName();
    private Ringtone ringtone = null;
    private RingerThread ringerThread;
    private VibratorThread vibratorThread;
    /**
     * The worker threads read these flags at the end of each loop, so clearing one lets the
     * current cycle finish and then ends that thread.
     */
    private boolean isRingerInRepetition = true;
    private boolean isVibrateInRepetition = true;
    private Vibrator vibrator;
    /**
     * Both values are in milliseconds, and one vibration cycle lasts their sum.
     */
    private static final int PAUSE_LENGTH = 1000;
    private static final int VIBRATE_LENGTH = 1000;

    RingtoneHandler(Context c) {
        context = c;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    void ring(String ringtoneUrl, boolean isRingerInRepetition) {

        synchronized (this) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            ringtone = getRingtone(ringtoneUrl);
            if (ringtone == null) { // invalid or silent ringtone
                return;
            }
            // The ringtone and the repeat flag are stored before the silent-mode check. A later
            // updateRingerMode can then still start a repeating ring once the device leaves silent
            // mode.
            this.isRingerInRepetition = isRingerInRepetition;

            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_SILENT) {
                return;
            }

            // Only ring in normal mode with an audible ring stream
            if (mode != AudioManager.RINGER_MODE_VIBRATE && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                // Only one ringer thread exists at a time. A repeated call keeps the running
                // thread, which reads the ringtone field on each loop and so plays the newly
                // stored ringtone from its next cycle.
                if (ringerThread == null) {
                    ringerThread = new RingerThread();
                    ((ApplicationController) context).setAudioModeInRingtone();
                    ringerThread.start();
                }
            }
        }

    }

    /**
     * Vibration starts here only in vibrate mode, while updateRingerMode starts it in both normal
     * and vibrate modes.
     */
    void startVibration(boolean isVibrateInRepetition) {
        synchronized (this) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            this.isVibrateInRepetition = isVibrateInRepetition;
            int mode = audioManager.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_SILENT) {
                return;
            }
            if (vibrator != null && mode == AudioManager.RINGER_MODE_VIBRATE && vibratorThread == null) {
                vibratorThread = new VibratorThread();
                vibratorThread.start();
            }
        }
    }

    /**
     * True while either thread reference is set. One-shot threads clear their own reference when
     * they finish; repeating ones stay set until stopRing.
     */
    public boolean isRinging() {
        return ringerThread != null || vibratorThread != null;
    }

    public void stopRing() {
        synchronized (this) {
            stopVibrator();
            stopRinger();
        }
    }

    /**
     * Called with the lock held. It waits at most 250 ms for the thread to end, then clears the
     * reference and restores audio whether or not the thread has exited.
     */
    private void stopRinger() {
        if (ringerThread != null) {
            ringerThread.interrupt();
            try {
                ringerThread.join(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ringerThread = null;
            ((ApplicationController) context).restoreAudioOnStopRinger();
        }
    }

    private void stopVibrator() {
        if (vibratorThread != null) {
            vibratorThread.interrupt();
            try {
                vibratorThread.join(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            vibratorThread = null;
        }
    }

    /**
     * Re-applies ringing after a ringer-mode change. Silent stops both threads. Normal or vibrate
     * starts a vibrator thread unless one runs. The ringer is then started or stopped by mode and
     * ring volume.
     */
    public void updateRingerMode() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        synchronized (this) {
            int mode = audioManager.getRingerMode();
            // Example: vibrate mode starts the vibrator, fails the ring test below and stops the
            // ringer. Normal mode with ring volume 0 vibrates and also stops the ringer. Normal
            // mode with a volume above 0 both vibrates and rings.
            switch (mode) {
                case AudioManager.RINGER_MODE_SILENT:
                    Log.d(debugTag, "updateRingerMode() called RINGER_MODE_SILENT ");
                    // stopRing takes the same lock again, which Java allows because intrinsic
                    // locks are reentrant.
                    stopRing();
                    return;
                case AudioManager.RINGER_MODE_NORMAL:
                case AudioManager.RINGER_MODE_VIBRATE:
                    if (vibrator != null && vibratorThread == null) {
                        vibratorThread = new VibratorThread();
                        vibratorThread.start();
                    }
                    break;
            }

            if (mode != AudioManager.RINGER_MODE_VIBRATE && audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                if (ringerThread == null) {
                    // Only a repeating ring is restarted; a one-shot or silent ring is not replayed.
                    if (isRingerInRepetition && ringtone != null) {
                        ringerThread = new RingerThread();
                        ((ApplicationController) context).setAudioModeInRingtone();
                        ringerThread.start();
                    }
                }
                return;
            }

            // Reached in vibrate mode or at zero ring volume.
            stopRinger();
        }
    }

    /**
     * An empty URL gives null without parsing, and a null URL throws from isEmpty.
     */
    private Ringtone getRingtone(String ringtoneUrl) {
        if (ringtoneUrl.isEmpty()) { // silent
            return null;
        }
        Uri ringtoneUri = Uri.parse(ringtoneUrl);
        return RingtoneManager.getRingtone(context, ringtoneUri);
    }

    /**
     * Plays the ringtone to its end, polling every 100 ms, and loops while repetition is on, 100 ms
     * apart. An interrupt during a sleep ends the loop through the catch.
     */
    private class RingerThread extends Thread {
        @Override
        public void run() {

            try {
                // The do-while plays the ringtone at least once, so a one-shot ring plays one time
                // unless it is interrupted.
                do {
                    if (ringtone != null) {
                        ringtone.play();
                        while (true) {
                            if (!ringtone.isPlaying()) {
                                break;
                            }

                            Thread.sleep(100);
                        }
                    }
                    Thread.sleep(100);
                } while (isRingerInRepetition);
            } catch (Exception e) {
                Log.d(debugTag, "Ringer thread interrupt" + e.getMessage());
            } finally {
                if (ringtone != null) {
                    ringtone.stop();
                    // A one-shot ring restores audio and clears its own reference here. A
                    // repeating ring is ended by stopRinger, which does both itself.
                    if (!isRingerInRepetition) {
                        ((ApplicationController) context).restoreAudioOnStopRinger();
                        ringerThread = null;
                    }
                }

            }

            Log.d(debugTag, "Ringer thread exiting");
        }
    }

    /**
     * Each cycle starts a 1000 ms vibration and sleeps 2000 ms, giving 1 s on and 1 s off. vibrate
     * returns at once, so the sleep covers both parts.
     */
    private class VibratorThread extends Thread {

        @Override
        public void run() {
            try {
                do {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_LENGTH, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(VIBRATE_LENGTH);
                    }
                    Thread.sleep(PAUSE_LENGTH + VIBRATE_LENGTH);    // pause length is added with vibrate length
                } while (isVibrateInRepetition);
            } catch (InterruptedException e) {
                Log.d(debugTag, "Vibrator thread interrupt");
            } finally {
                // Cancels a vibration still in progress when the thread is interrupted mid-cycle.
                vibrator.cancel();
                // Works like the ringer: a one-shot vibration clears its own reference, and a
                // repeating one is cleared by stopVibrator.
                if (!isVibrateInRepetition) {
                    vibratorThread = null;
                }
            }
            Log.d(debugTag, "Vibrator thread exiting");
        }
    }
}
