package com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.lge.media.lgxboom.log.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple class to play sounds using SoundPool
 *
 *
 */
public class SoundPlayer {
    private static final String TAG = "b";
    private static SoundPlayer instance; // Singleton
    private Context context;
    private SoundPool soundPool;
    /**
     * Keyed by enum constant name, not file name; a sound whose asset failed to open has no entry
     * here.
     */
    private Map<String, Integer> soundIds = new HashMap<String, Integer>();

    /**
     * Enumeration containing sound effect names and their file names
     * Files must be added here before they can be used
     */
    public enum SoundEffect {
        CONNECTION_SUCCESS("connection_success.wav"),
        TAG("tag.wav");

        private String fileName;

        SoundEffect(String name) {
            this.fileName = name;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * Runs once, from getInstance, and loads every SoundEffect asset up front; loading is
     * asynchronous, so an early play may be silent.
     */
    private SoundPlayer(Context context) {
        this.context = context;

        // Preload the sound effects so they'll be ready when we need them

        // Read each sound effect and load them up
        AssetManager an = context.getAssets();
        // Use old constructor if before API 21
        if (Build.VERSION.SDK_INT < 21) {
            // One stream only, so a new sound may take the place of one still playing, depending
            // on priority.
            soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        }
        else {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(1)
                    .build();
        }

        // Loop through all sound effects added to the list and insert them into the sound pool
        for (SoundEffect soundEffect : SoundEffect.values()) {
            // The descriptor is closed once loaded; a missing asset is logged and skipped rather than
            // failing construction.
            AssetFileDescriptor afd = null;
            try {
                afd = an.openFd(soundEffect.getFileName());
                soundIds.put(soundEffect.name(), soundPool.load(afd, 1));
            } catch (IOException ex) {
                Logger.getInstance().logWithThrowable(1, soundEffect.getFileName() + " not loaded.", ex);
            } finally {
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Return the ratio of the notification stream volume on the device
     * @return float A 0-1 decimal indicating max volume
     */
    private float getVolumeRatio() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The cast to float before dividing avoids integer division, which would give 0 for
        // anything below max; e.g. 5 of 7 gives about 0.71.
        float volumeRatio =
                (float) audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        return volumeRatio;
    }

    /**
     * Get the singleton instance of SoundPlayer
     * @param context
     * @return
     */
    public static SoundPlayer getInstance(Context context) {
        // Not synchronized, so concurrent first calls could build two players. The context passed
        // first is kept for the process lifetime.
        if (instance == null) {
            instance = new SoundPlayer(context);
        }
        return instance;
    }

    /**
     * Play the specified sound effect at the current notification volume
     * @param sound
     * @param priority
     */
    public void play(SoundEffect sound, int priority) {
        // Unknown or failed-to-load sounds are silently ignored.
        Integer soundId = soundIds.get(sound.name());
        if (soundId != null) {
            float volumeRatio = getVolumeRatio();
            // Same ratio for left and right, no looping (0), normal rate (1f).
            soundPool.play(soundId, volumeRatio, volumeRatio, priority, 0, 1f);
        }
    }
}
