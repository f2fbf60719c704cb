/*
 * openOutput builds and configures the encoder and then opens the file. writeSamples converts each
 * chunk, encodes it and appends the bytes. closeOutput writes out the frames the encoder still
 * holds before closing the encoder and the file. The sample and output buffers are kept between
 * chunks and only grow.
 */
package com.lge.media.lgxboom.device.recording.recorder;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the microphone as a mono MP3 file, 128 kbps constant bitrate, encoded with the Java port
 * of the LAME encoder (jump3r).
 */
public class Mp3Recorder extends AudioRecorder {
    private static final int BITRATE_KBPS = 128;
    private static final int QUALITY = 5;

    private Lame lame;
    private LameGlobalFlags flags;
    private FileOutputStream out;
    /**
     * Grows to the largest chunk seen; only the first count entries are read.
     */
    private int[] pcm = new int[0];
    private byte[] mp3 = new byte[7200];

    public Mp3Recorder(String path, int sampleRate) {
        super(path, sampleRate);
    }

    @Override
    protected void openOutput() throws IOException {
        initEncoder();
        out = new FileOutputStream(path);
    }

    @Override
    protected void writeSamples(short[] samples, int count) throws IOException {
        if (pcm.length < count) {
            pcm = new int[count];
        }
        // The int entry point takes samples scaled to 32 bits.
        for (int i = 0; i < count; i++) {
            // The shift keeps the sign: 1000 becomes 65536000 and -1 becomes -65536.
            pcm[i] = samples[i] << 16;
        }
        // Output room for one chunk: 3584 samples need (int) (1.25 * 3584) + 7200 = 11680 bytes.
        int needed = (int) (1.25 * count) + 7200;
        if (mp3.length < needed) {
            mp3 = new byte[needed];
        }
        // The same array is passed for both channel arguments since the stream is mono. The result
        // is the number of MP3 bytes placed in mp3.
        int size = lame.lame_encode_buffer_int(flags, pcm, pcm, count, mp3, 0, mp3.length);
        // A negative result is an encoder error; the IOException makes the read loop stop with
        // message 7.
        if (size < 0) {
            throw new IOException("MP3 encoding failed: " + size);
        }
        out.write(mp3, 0, size);
    }

    @Override
    protected void closeOutput() throws IOException {
        if (out == null) {
            return;
        }
        try {
            // Writes out what the encoder still buffers into the same array, which always holds at
            // least 7200 bytes.
            int size = lame.lame_encode_flush(flags, mp3, 0, mp3.length);
            if (size > 0) {
                out.write(mp3, 0, size);
            }
        } finally {
            // In finally so the encoder and file are closed even when the flush or write throws.
            // The exception still reaches record as message 8, and clearing out makes a second
            // close do nothing.
            lame.lame_close(flags);
            out.close();
            out = null;
        }
    }

    /**
     * Wires the encoder modules together the way the library's own encoder wrapper does, without
     * its javax.sound format classes.
     */
    private void initEncoder() throws IOException {
        lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();

        // Every module is created before any is wired, since they refer to each other.
        lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        // The flags object returned here is passed to every later encoder call.
        flags = lame.lame_init();
        flags.num_channels = 1;
        flags.in_samplerate = sampleRate;
        flags.mode = MPEGMode.MONO;
        flags.brate = BITRATE_KBPS;
        flags.quality = QUALITY;
        // A plain CBR stream: no Xing/Info frame, no ID3 tag, no ReplayGain analysis.
        flags.bWriteVbrTag = false;
        id3.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        flags.findReplayGain = false;
        // A negative result from checking the settings becomes an IOException, which record
        // reports as message 800.
        int result = lame.lame_init_params(flags);
        if (result < 0) {
            throw new IOException("MP3 encoder rejected its parameters: " + result);
        }
    }
}
