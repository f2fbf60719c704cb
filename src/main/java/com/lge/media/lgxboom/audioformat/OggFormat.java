package com.lge.media.lgxboom.audioformat;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;

import org.b.b.j;

public class OggFormat extends AudioFormat {
    private static final String[] mimeTypes = { "application/ogg", "audio/ogg",
            "audio/vorbis", "audio/opus", "audio/speex", "audio/x-oggpcm",
            "audio/x-oggflac" };

    public OggFormat() {
        super();
        codecName = "Ogg Vorbis";
        compression = CompressionType.LOSSY;
    }

    /**
     * Returns null when the first packet gives no codec info, which detect treats as not Ogg.
     */
    protected String readCodecId(org.b.b.d file) throws IOException {
        org.b.b.e codecInfo = file.b().a();
        if (codecInfo == null) {
            System.out.println("not OGG format file.");
            return null;
        }
        j info = j.a(codecInfo);
        return info.a;
    }

    @Override
    public boolean detect(String uriString) {
        try {
            URI uri = new URI(URLEncoder.encode(uriString, "utf-8"))
                    .normalize();
            uriString = uri.toString();
            uriString = URLDecoder.decode(uriString, "utf-8");
            FileInputStream is = new FileInputStream(uriString);
            FileChannel channel = is.getChannel();
            org.b.b.d file = new org.b.b.d(is);
            String codecId = null;
            // The stream is rewound before each pass, so header parsing starts again from the
            // first packet after the codec was identified.
            channel.position(0);
            codecId = readCodecId(file);
            if (codecId != null) {
                channel.position(0);
                parseStreamHeaders(file, codecId);
                // Closing on both outcomes; on an exception the stream is left to the caller's
                // catch without closing.
                file.a();
                return true;
            }
            file.a();

        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false for an unknown codec id, but detect ignores this and still reports success
     * with the constructor defaults.
     */
    protected boolean parseStreamHeaders(org.b.b.d file, String codecId)
            throws IOException {
        if (codecId.equals(j.e_3.a)) {
            codecName = "Vorbis";
            org.b.f.c vsc = new org.b.f.c(file);
            org.b.f.d info = vsc.a();
            sampleRate = info.c();
            bitrate = info.d();
            channels = info.a();
        } else if (codecId.equals(j.h.a)) {
            codecName = "Speex";
            org.b.e.b_2 sc = new org.b.e.b_2(file);
            org.b.e.c info = sc.a();
            sampleRate = info.a();
            bitrate = info.d();
            channels = info.c();
        } else if (codecId.equals(j.f_3.a)) {
            codecName = "Opus";
            org.b.c.b_2 oc = new org.b.c.b_2(file);
            org.b.c.c info = oc.a();
            sampleRate = info.c();
            channels = info.a();
        } else if (codecId.equals(j.l.a)) {
            codecName = "Flac";
            org.b.a.g fsc = new org.b.a.g(file);
            org.b.a.d info = fsc.a();
            sampleRate = info.a();
            bitsPerSample = info.c();
            channels = info.b();
        } else if (codecId.equals(j.j_3.a)) {
            // Only the name is set for PCM; rate, channels and bitrate keep earlier values.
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
        // Opus and PCM set no bitrate here, so the value printed may be zero or left over from an
        // earlier file.
        builder.append(String.format("%d kbps", bitrate));
        return builder.toString();
    }

}
