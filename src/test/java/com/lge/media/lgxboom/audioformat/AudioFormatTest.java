/*
 * Checks that AudioFormat.forMimeType picks a detector for each MIME type, and that detect(path)
 * reads the codec, rate and bit depth, plus the lyrics for MP3 and FLAC. The files come from
 * hand-built byte arrays for FLAC and ADTS headers, or from AudioFiles for MP3, FLAC, MP4 and Ogg.
 * One format object is reused within a test, so each detect replaces what the previous one found.
 * toString joins its values with \n and leaves an empty line where a value is absent.
 */
package com.lge.media.lgxboom.audioformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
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
    /**
     * A fresh folder for each test; newFile throws if a name is used twice, so every written file
     * needs its own name.
     */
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
        // The same packed word as AudioFiles.flac: 0x0AC44370 for 44100 Hz, 2 channels and 24
        // bits.
        int rate = 44100, packed = (rate << 12) | ((2 - 1) << 9) | ((24 - 1) << 4);
        out.writeBytes(new byte[] {(byte) (packed >>> 24), (byte) (packed >>> 16), (byte) (packed >>> 8), (byte) packed});
        out.writeBytes(new byte[4 + 16]);
        byte[] vendor = "test".getBytes(StandardCharsets.UTF_8);
        // 0x84 marks the Vorbis comment block (type 4) as the last block, with length 12: 4 for
        // the vendor length, 4 vendor bytes and 4 for a comment count of 0.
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
        // Text without the ADTS sync word makes detect return false.
        assertFalse(format.detect(write("b.aac", "ID3 not adts".getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void adtsVersionComesFromTheIdBitNotTheCrcBit() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/aac");
        // MPEG-4 without CRC (protection absent), as most AAC files are
        assertTrue(format.detect(write("m4.aac", new byte[] {(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, 0, 0, 0, 0})));
        assertEquals("MPEG-4 AAC\n44.1 kHz\n", format.toString());
        // MPEG-2 with CRC
        assertTrue(format.detect(write("m2.aac", new byte[] {(byte) 0xff, (byte) 0xf8, 0x50, (byte) 0x80, 0, 0, 0, 0})));
        assertEquals("MPEG-2 AAC\n44.1 kHz\n", format.toString());
    }

    @Test
    public void unknownTypeFallsBackToGenericAndDetectsNothing() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/x-unknown");
        assertTrue(format instanceof GenericFormat);
        // Every unknown type gets the same GenericFormat instance.
        assertSame(format, AudioFormat.forMimeType("audio/x-unknown"));
        assertFalse(format.detect(write("c.bin", new byte[] {1, 2, 3})));
    }

    @Test
    public void mp3GivesLayerBitrateAndRateAndItsUsltLyrics() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/mpeg");
        assertTrue(format.detect(AudioFiles.mp3(dir.getRoot(), "d", "Dawn", "First line\nSecond line").getPath()));
        // MP3 has no bit-depth line; the version comes first, as "Layer Mpeg 1.0".
        assertEquals("Layer Mpeg 1.0\n128 kbps\n44.1 kHz", format.toString());
        assertEquals("First line\nSecond line", format.getLyrics());
        // A file without a lyrics frame must give "", not the previous file's text and not null.
        assertTrue(format.detect(AudioFiles.mp3(dir.getRoot(), "e", "Echo", null).getPath()));
        assertEquals("", format.getLyrics());
    }

    @Test
    public void flacGivesTheLyricsOfItsVorbisComment() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/x-flac");
        // audio/x-flac selects the same FLAC detector as audio/flac.
        assertTrue(format.detect(AudioFiles.flac(dir.getRoot(), "b", "TITLE=Echo", "LYRICS=la la\r\nlo").getPath()));
        assertEquals("FLAC\n44.1 kHz\n24 bits", format.toString());
        // carriage returns become newlines
        assertEquals("la la\n\nlo", format.getLyrics());
        assertTrue(format.detect(AudioFiles.flac(dir.getRoot(), "c", "TITLE=Echo").getPath()));
        assertEquals("", format.getLyrics());
    }

    @Test
    public void mp4GivesTheAacOfItsFirstTrack() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/mp4");
        assertTrue(format.detect(AudioFiles.m4a(dir.getRoot(), "f", 2, 48000, 16).getPath()));
        assertEquals("AAC\n48 kHz\n16 bits", format.toString());
    }

    @Test
    public void oggGivesItsCodecAndRate() throws Exception {
        AudioFormat format = AudioFormat.forMimeType("audio/ogg");
        assertTrue(format.detect(AudioFiles.ogg(dir.getRoot(), "g", 2, 44100, 128000).getPath()));
        // Only the first two lines are checked, and the full string is the failure message.
        assertTrue(format.toString(), format.toString().startsWith("Vorbis\n44.1 kHz\n"));
    }

    @Test
    public void aCorruptFileIsNotDetectedAndAMissingFlacIsNotFound() throws Exception {
        // 17 characters × 100 = 1700 bytes of plain text, given in turn to three detectors.
        String junk = write("junk.bin", "not audio at all ".repeat(100).getBytes(StandardCharsets.US_ASCII));
        assertFalse(AudioFormat.forMimeType("audio/mpeg").detect(junk));
        assertFalse(AudioFormat.forMimeType("audio/flac").detect(junk));
        assertFalse(AudioFormat.forMimeType("audio/ogg").detect(junk));
        try {
            // A missing file makes the FLAC detector throw FileNotFoundException rather than
            // return false; fail() runs only if nothing is thrown.
            AudioFormat.forMimeType("audio/flac").detect(new File(dir.getRoot(), "gone.flac").getPath());
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
