/*
 * Reads a native FLAC file's stream info and Vorbis comments through the gagravarr FLAC reader. It
 * copies sample rate, channel count, bit depth and lyrics into the shared fields. Any parse error
 * is printed, and detect returns false.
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
import java.util.List;

import com.lge.media.lgxboom.log.Logger;

public class FlacFormat extends AudioFormat {
    private static final String[] mimeTypes = {"audio/flac", "audio/x-flac"};
    public FlacFormat() {
        super();
        codecName = "FLAC";
        compression = CompressionType.LOSSLESS;
    }

    public boolean detect(String uriString) throws FileNotFoundException {
        boolean bRet = false;;
        try {
            URI uri = new URI(URLEncoder.encode(uriString, "utf-8")).normalize();
            uriString = uri.toString();
            uriString = URLDecoder.decode(uriString, "utf-8");

            // Opened outside the inner try, so a missing file reaches the caller as
            // FileNotFoundException.
            InputStream fis = new FileInputStream(new File(uriString));
            try {
                org.gagravarr.flac.FlacNativeFile flacReader = new org.gagravarr.flac.FlacNativeFile(fis);
                org.gagravarr.flac.FlacInfo info = flacReader.getInfo();
                sampleRate = info.getSampleRate();
                channels = info.getNumChannels();
                bitsPerSample = info.getBitsPerSample();
                // Cleared before the tags are read, so a file without a lyrics comment reports
                // none; getLyrics turns the null into an empty string.
                lyrics = null;
                org.gagravarr.flac.FlacTags hmeta = flacReader.getTags();
                if (hmeta != null) {
                    final List<String> list = hmeta.getComments("lyrics");
                    if (list != null && !list.isEmpty()) {
                        // Only the first lyrics comment is used, and every carriage return in it
                        // becomes a newline, so a CR LF pair turns into two newlines.
                        lyrics = list.get(0).replaceAll("\r", "\n");
                    }
                }
                bRet = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try { fis.close(); } catch(IOException e) { }
            }
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            Logger.getInstance().logInfo(1, e.toString());
        }

        return bRet;

    }

    @Override
    protected String[] getMimeTypes() {
        return mimeTypes;
    }
}
