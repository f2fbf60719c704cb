/*
 * Identifies the codec inside an Ogg file from its first packet, then reads that codec's header
 * with the matching gagravarr reader. It stores rate, channels and, where available, bitrate or
 * bit depth. detect rewinds the file between the identification pass and the header pass, and
 * toString prints codec name, rate and bitrate. All the listed MIME types map to this one shared
 * instance.
 */
package com.lge.media.lgxboom.audioformat;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;

import org.gagravarr.ogg.OggStreamIdentifier;

public class OggFormat extends AudioFormat {
    private static final String[] mimeTypes = { "application/ogg", "audio/ogg",
            "audio/vorbis", "audio/opus", "audio/speex", "audio/x-oggpcm",
            "audio/x-oggflac" };

    public OggFormat() {
        super();
        codecName = "Ogg Vorbis";
        compression = CompressionType.LOSSY;
    }

    protected String readCodecId(org.gagravarr.ogg.OggFile file) throws IOException {
        // Only the first packet is read; its header bytes let OggStreamIdentifier name the stream
        // type, whose MIME string becomes the codec id. A file with no packet yields a null id.
        org.gagravarr.ogg.OggPacket codecInfo = file.getPacketReader().getNextPacket();
        if (codecInfo == null) {
            System.out.println("not OGG format file.");
            return null;
        }
        OggStreamIdentifier.OggStreamType info = OggStreamIdentifier.identifyType(codecInfo);
        return info.mimetype;
    }

    @Override
    public boolean detect(String uriString) {
        FileInputStream is = null;
        try {
            URI uri = new URI(URLEncoder.encode(uriString, "utf-8"))
                    .normalize();
            uriString = uri.toString();
            uriString = URLDecoder.decode(uriString, "utf-8");
            is = new FileInputStream(uriString);
            // The channel shares its file position with the stream, so setting it to 0 rewinds
            // what the OggFile reads.
            FileChannel channel = is.getChannel();
            org.gagravarr.ogg.OggFile file = new org.gagravarr.ogg.OggFile(is);
            String codecId = null;
            channel.position(0);
            codecId = readCodecId(file);
            if (codecId != null) {
                // Rewound again because reading the codec id consumed the first packet, which the
                // codec reader needs to see from the start.
                channel.position(0);
                // detect returns true whenever a codec id was found. The result of
                // parseStreamHeaders is not used, so an unrecognised stream keeps the earlier
                // field values.
                parseStreamHeaders(file, codecId);
                // Closing on both outcomes; on an exception the stream is closed in the finally
                // block.
                file.close();
                return true;
            }
            file.close();

        } catch (IOException | URISyntaxException e) {
            // A missing file is an IOException here, so it leads to false rather than a thrown
            // exception.
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Compares the id with the identifier's known MIME strings. Each branch sets codecName and
     * reads whatever info its format exposes, so Opus sets no bitrate and PCM sets neither rate
     * nor channels, leaving earlier values. Any other id returns false.
     */
    protected boolean parseStreamHeaders(org.gagravarr.ogg.OggFile file, String codecId)
            throws IOException {
        if (codecId.equals(OggStreamIdentifier.OGG_VORBIS.mimetype)) {
            codecName = "Vorbis";
            org.gagravarr.vorbis.VorbisFile vsc = new org.gagravarr.vorbis.VorbisFile(file);
            org.gagravarr.vorbis.VorbisInfo info = vsc.getInfo();
            sampleRate = info.getSampleRate();
            bitrate = info.getBitrateNominal();
            channels = info.getNumChannels();
        } else if (codecId.equals(OggStreamIdentifier.SPEEX_AUDIO.mimetype)) {
            codecName = "Speex";
            org.gagravarr.speex.SpeexFile sc = new org.gagravarr.speex.SpeexFile(file);
            org.gagravarr.speex.SpeexInfo info = sc.getInfo();
            sampleRate = info.getSampleRate();
            bitrate = info.getBitrate();
            channels = info.getNumChannels();
        } else if (codecId.equals(OggStreamIdentifier.OPUS_AUDIO.mimetype)) {
            codecName = "Opus";
            org.gagravarr.opus.OpusFile oc = new org.gagravarr.opus.OpusFile(file);
            org.gagravarr.opus.OpusInfo info = oc.getInfo();
            sampleRate = info.getSampleRate();
            channels = info.getNumChannels();
        } else if (codecId.equals(OggStreamIdentifier.OGG_FLAC.mimetype)) {
            codecName = "Flac";
            org.gagravarr.flac.FlacOggFile fsc = new org.gagravarr.flac.FlacOggFile(file);
            org.gagravarr.flac.FlacInfo info = fsc.getInfo();
            sampleRate = info.getSampleRate();
            bitsPerSample = info.getBitsPerSample();
            channels = info.getNumChannels();
        } else if (codecId.equals(OggStreamIdentifier.OGG_PCM.mimetype)) {
            codecName = "PCM";
            System.out.println("ogg_pcm");
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected String[] getMimeTypes() {
        return mimeTypes;
    }

    @Override
    public String toString() {
        // With bitrate still 0, as when only Opus or PCM streams have been read, the last line
        // reads 0 kbps. 44100 prints 44.1 kHz, and 48000 prints 48 kHz.
        StringBuilder builder = new StringBuilder();
        if (!codecName.isEmpty()) {
            builder.append(String.format("%s\n", codecName));
        }
        if ((sampleRate % 1000) > 0) {
            builder.append(String.format("%.1f kHz\n", sampleRate *0.001f));
        }
        else {
            builder.append(String.format("%.0f kHz\n", sampleRate *0.001f));
        }
        builder.append(String.format("%d kbps", bitrate));
        return builder.toString();
    }

}
