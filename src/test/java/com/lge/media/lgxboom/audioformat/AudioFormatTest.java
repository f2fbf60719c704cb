package com.lge.media.lgxboom.audioformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Format and lyrics detection on small files that the test writes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioFormatTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String write(String name, byte[] data) throws Exception {
        File f = dir.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f.getPath();
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    /** fLaC, STREAMINFO (44.1 kHz, 2 channels, 24 bits) and a last Vorbis comment block. */
    private static byte[] flac() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("fLaC".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[] {0, 0, 0, 34, 0x10, 0, 0x10, 0, 0, 0, 0, 0, 0, 0});
        int rate = 44100, packed = (rate << 12) | ((2 - 1) << 9) | ((24 - 1) << 4);
        out.writeBytes(new byte[] {(byte) (packed >>> 24), (byte) (packed >>> 16), (byte) (packed >>> 8), (byte) packed});
        out.writeBytes(new byte[4 + 16]);
        byte[] vendor = "test".getBytes(StandardCharsets.UTF_8);
        out.writeBytes(new byte[] {(byte) 0x84, 0, 0, (byte) (vendor.length + 8)});
        le32(out, vendor.length);
        out.writeBytes(vendor);
        le32(out, 0);
        return out.toByteArray();
    }

    @Test
    public void flacGivesStreamInfo() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/flac");
        assertTrue(format.detect(write("a.flac", flac())));
        assertEquals("FLAC\n44.1 kHz\n24 bits", format.toString());
    }

    @Test
    public void adtsHeaderGivesCodecAndRate() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/aac");
        // sync word, MPEG-4, sampling index 3 (48 kHz), channel configuration 2
        assertTrue(format.detect(write("a.aac", new byte[] {(byte) 0xff, (byte) 0xf0, 0x4c, (byte) 0x80, 0, 0, 0, 0})));
        assertEquals("MPEG-4 AAC\n48 kHz\n", format.toString());
        assertFalse(format.detect(write("b.aac", "ID3 not adts".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void unknownTypeFallsBackToGenericAndDetectsNothing() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/x-unknown");
        assertTrue(format instanceof GenericFormat);
        assertSame(format, AudioFormat.forMimeType("audio/x-unknown"));
        assertFalse(format.detect(write("c.bin", new byte[] {1, 2, 3})));
    }
}
