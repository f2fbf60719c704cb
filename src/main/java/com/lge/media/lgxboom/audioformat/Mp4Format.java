/*
 * Inspects an MP4 container with mp4parser and reads the first sample entry of the first track to
 * tell AAC from ALAC. For an mp4a entry, the fields come from the parsed AudioSampleEntry. For an
 * alac entry, readAlacConfig reopens the file and reads the raw entry bytes at the box offset. The
 * constructor's Apple Lossless defaults stay in place unless one of those paths runs.
 */
package com.lge.media.lgxboom.audioformat;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.util.Path;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

public class Mp4Format extends AudioFormat {
    private static final String[] mimeTypes =  { "audio/mp4",  };

    public Mp4Format() {
        super();
        codecName = "Apple Lossless";
        compression = CompressionType.LOSSLESS;
    }

    public boolean detect(String uriString) {
        IsoFile isoFile = null;
        try {
            URI uri = new URI(URLEncoder.encode(uriString, "utf-8")).normalize();
            uriString = uri.toString();
            uriString = URLDecoder.decode(uriString, "utf-8");
            isoFile = new IsoFile(uriString);
            // Walks moov, trak, mdia, minf and stbl to the sample description box of the first
            // track only; other tracks are not examined.
            SampleDescriptionBox sdBox = (SampleDescriptionBox)(Path.getPath(isoFile, "/moov[0]/trak[0]/mdia[0]/minf[0]/stbl[0]/stsd[0]"));
            if (sdBox != null) {
                List<Box> subBoxes = sdBox.getBoxes();
                // An empty sample description or a missing box falls through to return false.
                if (subBoxes.size() > 0) {
                    Box sb = subBoxes.get(0);
                    if (sb.getType().equals("mp4a")) {
                        AudioSampleEntry asBox = (AudioSampleEntry) sb;
                        channels =  asBox.getChannelCount();
                        sampleRate = asBox.getSampleRate();
                        bitsPerSample = asBox.getSampleSize();
                        codecName = "AAC";
                        compression = CompressionType.LOSSY;
                    }
                    else if (sb.getType().equals("alac")) {
                        // readAlacConfig reports failure when the file cannot be reread, and
                        // detect then returns false.
                        if (!readAlacConfig(uriString, sb.getOffset())) {
                            isoFile.close();
                            return false;
                        }
                    }
                    // Any other entry type still returns true, leaving codecName and the other
                    // fields as they were before the call.
                    isoFile.close();
                    return true;
                }
            }
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }
        finally {
            if (isoFile != null) {
                try {
                    isoFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;

    }

    /**
     * Reads the first 36 bytes of the alac sample entry, counting from its box header at offset,
     * and decodes them as big-endian fields.
     */
    protected boolean readAlacConfig(String path, long offset) {
        InputStream fis = null;
        BufferedInputStream bis = null;
        byte[] buf = new byte[36];
        try {
            URI uri = new URI(URLEncoder.encode(path, "utf-8")).normalize();
            path = uri.toString();
            path = URLDecoder.decode(path, "utf-8");
            fis = new FileInputStream(path);
            bis = new BufferedInputStream(fis);
            bis.skip(offset);
            bis.read(buf, 0, 36);
            codecName = "ALAC";
            compression = CompressionType.LOSSLESS;
            // channel count, sample size and 16.16 sample rate of the ALAC sample entry
            channels = ((buf[24] & 0xff)<<8) | (buf[25] & 0xff);
            bitsPerSample = ((buf[26] & 0xff)<<8) | (buf[27] & 0xff);
            // The rate is a 16.16 fixed-point value, so the unsigned shift keeps its integer part.
            // Bytes AC 44 00 00 form 0xAC440000, and >>> 16 gives 0xAC44 = 44100. For 48000 (BB 80
            // 00 00) the int is negative, yet >>> still yields 48000.
            sampleRate = (((buf[32] & 0xff)<<24) | ((buf[33] & 0xff)<<16) | ((buf[34] & 0xff)<<8) | (buf[35] & 0xff)) >>> 16;
            bis.close();
            fis.close();
            return true;
        } catch (URISyntaxException | IOException e) {
            e.printStackTrace();
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    protected String[] getMimeTypes() {
        return mimeTypes;
    }

}
