/*
 * Builds small, well-formed audio files on disk for the format and lyrics tests. The four kinds
 * are an MP3 whose ID3v2.4 tag may carry lyrics, a FLAC with hand-packed metadata blocks, an MP4
 * holding only a file-type box and a movie box, and an Ogg Vorbis file with just its headers. Each
 * builder takes a directory and a base name, adds the format's extension, writes the file and
 * returns it. The FLAC builder ends through write, and le32 supplies the little-endian lengths
 * inside its Vorbis comment block.
 */
package com.lge.media.lgxboom.audioformat;

import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaInformationBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.gagravarr.ogg.OggPacket;
import org.gagravarr.vorbis.VorbisComments;
import org.gagravarr.vorbis.VorbisFile;
import org.gagravarr.vorbis.VorbisInfo;
import org.gagravarr.vorbis.VorbisSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Small real audio files of the kinds the app reads the format and lyrics of. */
public final class AudioFiles {
    private AudioFiles() {
    }

    /** Silent MPEG-1 layer III frames (128 kbps, 44.1 kHz) with an ID3v2.4 tag and USLT lyrics. */
    public static File mp3(File dir, String name, String title, String lyrics) throws Exception {
        // Mp3File reads an existing file, so the bare frames go to a .raw file first and the
        // tagged copy is saved beside it as .mp3.
        File raw = new File(dir, name + ".raw");
        try (OutputStream out = new FileOutputStream(raw)) {
            // 144 × 128000 / 44100 = 417.96, so 417 bytes is one frame at the rate the header
            // states with no padding bit; every byte after the four header bytes stays zero.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xff;
            frame[1] = (byte) 0xfb;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x44;
            for (int i = 0; i < 80; i++)
                out.write(frame);
        }
        Mp3File mp3 = new Mp3File(raw);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist("Blue Lake");
        tag.setAlbum("Night Songs");
        // With null lyrics the tag gets no lyrics frame, and the tests then expect getLyrics to
        // give an empty string.
        if (lyrics != null)
            tag.setLyrics(lyrics);
        mp3.setId3v2Tag(tag);
        File file = new File(dir, name + ".mp3");
        mp3.save(file.getPath());
        // The .raw file is removed once the .mp3 is saved; a failed delete throws instead of
        // leaving it in the directory.
        if (!raw.delete())
            throw new IOException("cannot remove " + raw);
        return file;
    }

    /**
     * fLaC with STREAMINFO (44.1 kHz, 2 channels, 24 bits), a Vorbis comment block with the
     * given comments, and a padding block last, as encoders write them. (vorbis-java 0.8 takes a
     * Vorbis comment block for tags only when it is not flagged as the last metadata block.)
     */
    public static File flac(File dir, String name, String... comments) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("fLaC".getBytes(StandardCharsets.US_ASCII));
        // STREAMINFO block header: type 0, not last, 34 bytes long; then minimum and maximum block
        // size 0x1000 (4096) each, and six zero bytes for the minimum and maximum frame sizes.
        out.writeBytes(new byte[]{0, 0, 0, 34, 0x10, 0, 0x10, 0, 0, 0, 0, 0, 0, 0});
        // Packs 20 bits of sample rate, 3 bits of channels − 1 and 5 bits of bits-per-sample − 1
        // at the top of a 32-bit word: 0xAC44000 + 0x200 + 0x170 = 0x0AC44370, written big-endian
        // as 0A C4 43 70.
        int packed = (44100 << 12) | ((2 - 1) << 9) | ((24 - 1) << 4);
        out.writeBytes(new byte[]{(byte) (packed >>> 24), (byte) (packed >>> 16), (byte) (packed >>> 8), (byte) packed});
        // The remaining 4 bytes of the total sample count and the 16-byte MD5 stay zero,
        // completing 2+2+3+3+8+16 = 34 bytes.
        out.writeBytes(new byte[4 + 16]);
        // The comment body is built separately because its header needs its length; inside it,
        // lengths are little-endian, unlike FLAC's block headers.
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        byte[] vendor = "test".getBytes(StandardCharsets.UTF_8);
        le32(block, vendor.length);
        block.writeBytes(vendor);
        le32(block, comments.length);
        for (String comment : comments) {
            byte[] bytes = comment.getBytes(StandardCharsets.UTF_8);
            le32(block, bytes.length);
            block.writeBytes(bytes);
        }
        int length = block.size();
        // Type 4 with the last-block bit clear, then a 24-bit big-endian length; for the single
        // comment "TITLE=Echo" the body is 4+4+4+4+10 = 26 bytes.
        out.writeBytes(new byte[]{4, (byte) (length >> 16), (byte) (length >> 8), (byte) length});
        out.writeBytes(block.toByteArray());
        // Padding block: 0x81 sets the last-block bit on type 1, followed by length 4 and four
        // zero bytes.
        out.writeBytes(new byte[]{(byte) 0x81, 0, 0, 4, 0, 0, 0, 0});
        return write(new File(dir, name + ".flac"), out.toByteArray());
    }

    /** An MP4 audio file whose first track's sample entry is AAC ("mp4a"). */
    public static File m4a(File dir, String name, int channels, int sampleRate, int bits) throws Exception {
        // The box tree is built from the inside out: the mp4a sample entry goes into stsd, then
        // stbl, minf, mdia, trak and moov.
        AudioSampleEntry entry = new AudioSampleEntry("mp4a");
        entry.setDataReferenceIndex(1);
        entry.setChannelCount(channels);
        entry.setSampleRate(sampleRate);
        entry.setSampleSize(bits);
        SampleDescriptionBox stsd = new SampleDescriptionBox();
        stsd.addBox(entry);
        SampleTableBox stbl = new SampleTableBox();
        stbl.addBox(stsd);
        MediaInformationBox minf = new MediaInformationBox();
        minf.addBox(stbl);
        MediaBox mdia = new MediaBox();
        mdia.addBox(minf);
        TrackBox trak = new TrackBox();
        trak.addBox(mdia);
        MovieBox moov = new MovieBox();
        moov.addBox(trak);
        File file = new File(dir, name + ".m4a");
        try (FileOutputStream out = new FileOutputStream(file)) {
            WritableByteChannel channel = Channels.newChannel(out);
            // ftyp is written before moov, with major brand "M4A ", minor version 0 and three
            // compatible brands.
            new FileTypeBox("M4A ", 0, Arrays.asList("M4A ", "mp42", "isom")).getBox(channel);
            moov.getBox(channel);
        }
        return file;
    }

    /** An Ogg Vorbis file: its three headers (identification, comments, setup). */
    public static File ogg(File dir, String name, int channels, int sampleRate, int bitrate) throws Exception {
        VorbisInfo info = new VorbisInfo();
        info.setChannels(channels);
        info.setRate(sampleRate);
        info.setBitrateNominal(bitrate);
        File file = new File(dir, name + ".ogg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // a setup header with one (empty) codebook; nothing here decodes audio
            byte[] header = Arrays.copyOf(new byte[]{5, 'v', 'o', 'r', 'b', 'i', 's', 0}, 24);
            VorbisSetup setup = new VorbisSetup(new OggPacket(header));
            // The VorbisFile is closed inside the try, so whatever it writes on close still
            // reaches the open stream.
            new VorbisFile(out, info, new VorbisComments(), setup).close();
        }
        return file;
    }

    /**
     * Overwrites file with data and returns the same File, so a builder can end with return
     * write(...).
     */
    public static File write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /**
     * Appends v low byte first; write(int) keeps only the low 8 bits of each shift, so 26 becomes
     * 1A 00 00 00.
     */
    private static void le32(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }
}
