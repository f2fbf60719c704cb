/*
 * Identifies an AAC stream from its first ADTS frame header and fills the shared codec name,
 * sample rate and channel count from it. detect opens the path and reads eight bytes. It then
 * checks the sync bits and decodes the version bit, the sample-rate index and the channel
 * configuration. toString prints the codec name and rate, and only the first frame's header is
 * examined.
 */
package com.lge.media.lgxboom.audioformat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import com.lge.media.lgxboom.log.Logger;

public class AacFormat extends AudioFormat {
    private static final String[] mimeTypes = { "audio/aac",  };

    public AacFormat() {
        super();
        codecName = "Advanced Audio";
        compression = CompressionType.LOSSY;

    }

    /**
     * Checks the 12-bit ADTS sync word: all eight bits of the first byte and the top four bits of
     * the second must be set. A buffer starting 0xFF 0xF1 passes, and one starting 0xFF 0xE0 does
     * not.
     */
    private boolean isAdtsHeader(byte[] buff) {
        return (buff[0] & 0xff) == 0xff
        && (buff[1] & 0xf0) == 0xf0;

    }

    /**
     * Indexed by the 4-bit sampling-frequency index of the ADTS header, so index 3 gives 48000 and
     * index 4 gives 44100; every 4-bit value lands inside the 16 entries.
     */
    private static final int[] sampleRates = {
        96000,
        88200,
        64000,
        48000,
        44100,
        32000,
        24000,
        22050,
        16000,
        12000,
        11025,
        8000,
        7350,
        0,
        0,
        -1
    };

    @Override
    public boolean detect(String uriString) throws FileNotFoundException {
        boolean identified = false;
        try {
            // The path is URL-encoded, wrapped in a URI and normalized, then decoded back to a
            // plain string before it is opened. A failure in this step is only logged, and detect
            // returns false.
            URI uri = new URI(URLEncoder.encode(uriString, "utf-8")).normalize();
            uriString = uri.toString();
            uriString = URLDecoder.decode(uriString, "utf-8");

            // Opened outside the inner try, so a missing file surfaces to the caller as
            // FileNotFoundException rather than as a false result.
            InputStream fis = new FileInputStream(new File(uriString));
            try {
                byte[] buf = new byte[8];
                fis.read(buf);
                if (isAdtsHeader(buf)) {
                    identified = true;
                    // Bit 3 of the second byte is the ADTS ID bit: 0 means MPEG-4, 1
                    // means MPEG-2.
                    switch ((buf[1] >> 3) & 1) {
                        case 0: //MPEG-4
                            codecName = "MPEG-4 AAC";
                            break;

                        case 1: //MPEG-2
                            codecName = "MPEG-2 AAC";
                            break;
                    }
                    // The index sits in bits 5 to 2 of the third byte. For 0x50, 0x50 & 0x3f is
                    // 0x10 and shifting right by 2 gives 4, so sampleRate becomes 44100.
                    sampleRate = sampleRates[(buf[2] & 0x3f) >> 2];
                    // The 3-bit channel configuration spans the lowest bit of the third byte and
                    // the top two bits of the fourth. With a low bit of 0 and a fourth byte of
                    // 0x80, channels is 0 | 2 = 2.
                    int x = (buf[2] & 1) << 2;
                    channels = x | (buf[3] & 0xc0) >> 6;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                try { fis.close(); } catch(IOException e) { }
            }
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            Logger.getInstance().logInfo(1, e.toString());
        }
        return identified;
    }

    @Override
    protected String[] getMimeTypes() {
        return mimeTypes;
    }

    @Override
    public String getLyrics() {
        return null;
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
        return builder.toString();
    }

}
