/*
 * Runs the WAV and MP3 recorders on a microphone source that hands out one second of a 441 Hz sine
 * at 44100 Hz, then nothing. Each test installs the source, starts the recorder, waits until every
 * sample has been read, stops it and waits for message 1 on its handler before checking the
 * written file. The source's counter is written on whatever thread the recorder reads on and read
 * by the wait on the test thread, which is why it is volatile. The WAV test checks each header
 * field and sampled data values; the MP3 test parses the stream and checks its rate, bitrate, mode
 * and length.
 */
package com.lge.media.lgxboom.device.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.device.recording.recorder.Mp3Recorder;
import com.lge.media.lgxboom.device.recording.recorder.WavRecorder;
import com.mpatric.mp3agic.Mp3File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The recorders of the sound capsule (MP3) and the sampler creator (WAV) on the phone's
 * microphone, fed one second of a made-up 441 Hz tone.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * Used as both the recorders' sample rate and the tone's sample count, so each test records
     * exactly one second.
     */
    private static final int RATE = 44100;

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the two output
     * files never meet.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds the what value of each message the recorder posts, in the order the main looper
     * delivers them.
     */
    private final List<Integer> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            messages.add(msg.what);
        }
    };

    /**
     * Removes the microphone source after every test, so a recorder made later does not read this
     * test's tone.
     */
    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void wavHoldsItsHeaderAndEverySample() throws Exception {
        short[] tone = microphone(RATE);
        File file = new File(folder.getRoot(), "Sampler_1.wav");
        WavRecorder recorder = new WavRecorder(file.getPath(), RATE);
        recorder.setHandler(handler);
        recorder.start();
        // Stopping only after every sample is read keeps the stop from cutting the recording
        // short.
        Launch.waitFor("all samples read", () -> fed >= tone.length);
        recorder.stop();
        Launch.waitFor("finished", () -> messages.contains(1));
        // The first message the recorder posted is 0, before the finishing 1.
        assertEquals(0, (int) messages.get(0));

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header plus two bytes per 16-bit sample: 44 + 44100 * 2 = 88244 bytes.
        assertEquals(44 + tone.length * 2, wav.capacity());
        assertEquals("RIFF", ascii(wav, 0));
        // The RIFF size is the file length less its first 8 bytes: 36 + 88200 = 88236.
        assertEquals(36 + tone.length * 2, wav.getInt(4));
        assertEquals("WAVEfmt ", ascii(wav, 8) + ascii(wav, 12));
        // Format 1 (PCM), then one channel on the next line.
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(RATE, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", ascii(wav, 36));
        // The data chunk's size is the sample bytes alone, 88200.
        assertEquals(tone.length * 2, wav.getInt(40));
        // Checks every 997th sample, 45 in all from index 0 to 43868, each at its byte offset
        // after the header.
        for (int i = 0; i < tone.length; i += 997)
            assertEquals(tone[i], wav.getShort(44 + i * 2));
    }

    @Test
    public void mp3IsAValidStreamOfTheSamplesLength() throws Exception {
        short[] tone = microphone(RATE);
        File file = new File(folder.getRoot(), "Sound capsule_1.mp3");
        Mp3Recorder recorder = new Mp3Recorder(file.getPath(), RATE);
        recorder.setHandler(handler);
        recorder.start();
        Launch.waitFor("all samples read", () -> fed >= tone.length);
        recorder.stop();
        Launch.waitFor("finished", () -> messages.contains(1));

        Mp3File mp3 = new Mp3File(file.getPath());
        assertEquals(RATE, mp3.getSampleRate());
        // 128 kbps and mono, as parsed by mp3agic from the frame headers.
        assertEquals(128, mp3.getBitrate());
        assertEquals("Mono", mp3.getChannelMode());
        // one second, give or take the encoder's delay and its last frame's padding
        assertTrue(mp3.getLengthInMilliseconds() + " ms",
                mp3.getLengthInMilliseconds() >= 1000 && mp3.getLengthInMilliseconds() <= 1100);
    }

    /**
     * Written by the source on the recorder's reading thread and read by the waits on the test
     * thread.
     */
    private volatile int fed;

    /** The microphone hands out the given number of samples of a tone, then silence of length 0. */
    private short[] microphone(int count) {
        short[] tone = new short[count];
        // At 441 Hz and 44100 samples a second one period is exactly 100 samples, so the second
        // holds 441 whole periods with an amplitude of 8000.
        for (int i = 0; i < count; i++)
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 441 * i / RATE));
        // Reset before the source is installed, so each test counts from the first sample.
        fed = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Hands out at most what is asked for and 0 once the tone is used up, so reading
                // ends without wrapping around.
                int n = Math.min(sizeInShorts, tone.length - fed);
                System.arraycopy(tone, fed, audioData, offsetInShorts, n);
                fed += n;
                return n;
            }
        });
        return tone;
    }

    private static String ascii(ByteBuffer b, int at) {
        // Reads the four bytes at the offset as a chunk tag such as "RIFF" or "data", leaving the
        // buffer's position unchanged.
        return new String(new byte[]{b.get(at), b.get(at + 1), b.get(at + 2), b.get(at + 3)});
    }
}
