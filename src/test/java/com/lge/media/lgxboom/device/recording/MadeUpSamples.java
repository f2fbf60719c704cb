package com.lge.media.lgxboom.device.recording;

import org.robolectric.shadows.ShadowAudioRecord;

/** The microphone as the screen tests feed it: a given count of made-up samples (a saw of period 7), then none. */
final class MadeUpSamples implements ShadowAudioRecord.AudioRecordSource {
    private final int samples;
    private volatile int fed;

    MadeUpSamples(int samples) {
        this.samples = samples;
    }

    boolean allRead() {
        return fed >= samples;
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        int n = Math.min(size, samples - fed);
        for (int i = 0; i < n; i++)
            data[offset + i] = (short) (1000 * ((fed + i) % 7));
        fed += n;
        return n;
    }
}
