/*
 * openOutput empties the file and writes the header with zero sizes. writeSamples appends each
 * chunk and adds its byte count to dataSize. closeOutput seeks back and rewrites the header with
 * the final sizes.
 */
package com.lge.media.lgxboom.device.recording.recorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes the microphone as a mono 16-bit PCM WAV file: a 44-byte RIFF header whose sizes are
 * filled in when the recording ends, followed by the little-endian samples.
 */
public class WavRecorder extends AudioRecorder {
    private static final int HEADER_SIZE = 44;

    private RandomAccessFile file;
    private byte[] bytes = new byte[0];
    private long dataSize;

    public WavRecorder(String path, int sampleRate) {
        super(path, sampleRate);
    }

    @Override
    protected void openOutput() throws IOException {
        file = new RandomAccessFile(path, "rw");
        // Drops the bytes of any older file at the path, so none trail the new recording.
        file.setLength(0);
        dataSize = 0;
        writeHeader();
    }

    @Override
    protected void writeSamples(short[] samples, int count) throws IOException {
        if (bytes.length < count * 2) {
            bytes = new byte[count * 2];
        }
        for (int i = 0; i < count; i++) {
            // Low byte first: 1000 (0x03E8) is written as E8 03.
            bytes[i * 2] = (byte) samples[i];
            bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
        }
        file.write(bytes, 0, count * 2);
        dataSize += count * 2;
    }

    @Override
    protected void closeOutput() throws IOException {
        if (file == null) {
            return;
        }
        try {
            // Overwrites the 44 placeholder bytes in place; the samples after them are untouched.
            file.seek(0);
            writeHeader();
        } finally {
            file.close();
            file = null;
        }
    }

    private void writeHeader() throws IOException {
        int channels = 1;
        int bitsPerSample = 16;
        int blockAlign = channels * bitsPerSample / 8;
        byte[] header = new byte[HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        // The RIFF size counts everything after this field: the 36 header bytes left plus the
        // data. One second at 44100 Hz gives 88200 data bytes and 88236 here.
        putInt(header, 4, (int) (36 + dataSize));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);
        // Format 1 is uncompressed PCM.
        putShort(header, 20, 1);
        putShort(header, 22, channels);
        putInt(header, 24, sampleRate);
        // Byte rate: 44100 Hz times 2 bytes a frame gives 88200.
        putInt(header, 28, sampleRate * blockAlign);
        putShort(header, 32, blockAlign);
        putShort(header, 34, bitsPerSample);
        putAscii(header, 36, "data");
        putInt(header, 40, (int) dataSize);
        file.write(header);
    }

    private static void putAscii(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[offset + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Little-endian, like the samples.
     */
    private static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }

    private static void putShort(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }
}
