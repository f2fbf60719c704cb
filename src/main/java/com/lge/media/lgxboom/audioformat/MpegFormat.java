package com.lge.media.lgxboom.audioformat;

import com.c.a.n;
import com.c.a.o;
import com.c.a.p;
import com.c.a.s;
import com.c.a.t;
import com.c.a.x;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

public class MpegFormat extends AudioFormat {
    private static final String[] mimeTypes =  { "audio/mpeg",  };


    public MpegFormat() {
        super();
        // Fixed at 16 bits; the decoded MP3 output is not read for sample size.
        bitsPerSample = 16;
        compression = CompressionType.LOSSY;
    }

    @Override
    public boolean detect(String uriString) {
        try {
            URI uri = new URI(URLEncoder.encode(uriString, "utf-8")).normalize();
            uriString = uri.toString();
            uriString = URLDecoder.decode(uriString, "utf-8");
            t mp3file = new t(uriString);
            codecName = "Mpeg " + mp3file.d();
            bitrate = mp3file.b();
            sampleRate = mp3file.c();
            // read unsynchronised lyrics (USLT) text.
            lyrics = null;
            if (mp3file.g()) {
                p frameV24 = (p) mp3file.h().a().get("USLT");
                if (frameV24 != null) {
                    List<o> list = frameV24.b();
                    for (o frm : list) {

                        if (frm.b().equals("USLT")) {
                            n frmV23 = new n(true, frm.d());
                            lyrics = frmV23.a().toString();
                            break;
                        }
                    }
                }
            }
            return true;
        } catch (IOException | x | s | URISyntaxException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected String[] getMimeTypes() {
        return mimeTypes;
    }

    @Override
    public String toString() {

        // Uses a double here, so 22050 Hz prints as "22.1 kHz" and 48000 Hz as "48 kHz".
        if ((sampleRate % 1000) != 0) {
            return String.format("Layer %s\n%d kbps\n%.1f kHz", codecName, bitrate, sampleRate *0.001);
        }
        else {
            return String.format("Layer %s\n%d kbps\n%d kHz", codecName, bitrate, (int)(sampleRate *0.001));
        }
    }
}
