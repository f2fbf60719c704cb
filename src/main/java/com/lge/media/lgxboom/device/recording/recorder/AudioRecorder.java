/*
 * start() sets the recording flag and runs record() on a new thread named after the subclass.
 * record() sizes the buffer and has the subclass open its file. It then feeds microphone reads to
 * writeSamples until stop() clears the flag or a step fails, releases the AudioRecord, has the
 * subclass close its file and reports one result message. The abstract methods run only on that
 * thread, in the order open, write any number of times, close; close is skipped when open failed.
 * The volatile flag is the only state shared with the calling thread.
 */
package com.lge.media.lgxboom.device.recording.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

/**
 * Records mono 16-bit PCM from the microphone on a thread of its own and hands it to the file
 * format of the subclass. Progress goes to the handler as message codes: 0 started, 1 finished,
 * 3 to 8 recording errors, 9 storage full, 800 the file could not be opened.
 */
abstract class AudioRecorder {
    static final int MSG_STARTED = 0;
    static final int MSG_FINISHED = 1;
    static final int MSG_ERROR_BUFFER_SIZE = 3;
    static final int MSG_ERROR_INIT = 4;
    static final int MSG_ERROR_START = 5;
    static final int MSG_ERROR_READ = 6;
    static final int MSG_ERROR_WRITE = 7;
    static final int MSG_ERROR_CLOSE = 8;
    static final int MSG_STORAGE_FULL = 9;
    static final int MSG_FILE_OPEN_ERROR = 800;

    /**
     * Recording stops with message 9 once less than this is left on the target storage.
     */
    private static final long MIN_FREE_BYTES = 1024 * 1024;

    protected final String path;
    protected final int sampleRate;
    private Handler handler;
    /**
     * Volatile so that the loop on the recording thread sees a stop() made on another thread.
     */
    private volatile boolean recording;

    AudioRecorder(String path, int sampleRate) {
        this.path = path;
        this.sampleRate = sampleRate;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean isRecording() {
        return recording;
    }

    public void start() {
        if (recording) {
            return;
        }
        recording = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, getClass().getSimpleName()).start();
    }

    /**
     * The thread finishes the file and reports message 1 after its current read.
     */
    public void stop() {
        recording = false;
    }

    /**
     * Creates the file; an IOException is reported as message 800.
     */
    protected abstract void openOutput() throws IOException;

    protected abstract void writeSamples(short[] samples, int count) throws IOException;

    /**
     * Completes and closes the file.
     */
    protected abstract void closeOutput() throws IOException;

    private void record() {
        // A value of zero or less is the platform's error for an unsupported rate or format, and
        // no file is opened then.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            finish(MSG_ERROR_BUFFER_SIZE);
            return;
        }
        try {
            openOutput();
        } catch (IOException e) {
            finish(MSG_FILE_OPEN_ERROR);
            return;
        }
        AudioRecord audioRecord = null;
        int result = MSG_FINISHED;
        try {
            // The record buffer is twice the minimum in bytes, and the read buffer below holds
            // bufferSize shorts, the same number of bytes. For a minimum of 3584 bytes, both come
            // to 7168 bytes.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                result = MSG_ERROR_INIT;
            } else {
                audioRecord.startRecording();
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    result = MSG_ERROR_START;
                } else {
                    send(MSG_STARTED);
                    result = readLoop(audioRecord, new short[bufferSize]);
                }
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            result = MSG_ERROR_INIT;
        } finally {
            if (audioRecord != null) {
                // stop() only runs on a recorder that actually started, since AudioRecord.stop
                // throws on one that did not initialize.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
            }
        }
        // The output is closed even after a recording error, so the subclass can complete its
        // file.
        try {
            closeOutput();
        } catch (IOException e) {
            // A close failure only replaces a clean finish, so an earlier error or storage-full
            // message is kept.
            if (result == MSG_FINISHED) {
                result = MSG_ERROR_CLOSE;
            }
        }
        finish(result);
    }

    private int readLoop(AudioRecord audioRecord, short[] buffer) {
        File dir = new File(path).getParentFile();
        while (recording) {
            int count = audioRecord.read(buffer, 0, buffer.length);
            // A negative count is an AudioRecord error code. A count of zero is passed on as an
            // empty chunk.
            if (count < 0) {
                return MSG_ERROR_READ;
            }
            try {
                writeSamples(buffer, count);
            } catch (IOException e) {
                return MSG_ERROR_WRITE;
            }
            // Checked after each chunk. A path with no parent folder skips the check.
            if (dir != null && dir.getUsableSpace() < MIN_FREE_BYTES) {
                return MSG_STORAGE_FULL;
            }
        }
        return MSG_FINISHED;
    }

    private void finish(int what) {
        // Clearing the flag here, on failure as well, lets isRecording report false and lets
        // start() run again.
        recording = false;
        send(what);
    }

    private void send(int what) {
        Handler h = handler;
        if (h != null) {
            h.sendEmptyMessage(what);
        }
    }
}
