/*
 * Reads an MP3 file through mp3agic to get its version, bitrate and sample rate, and pulls lyrics
 * from the first ID3v2 USLT frame. Bit depth is fixed at 16 by the constructor. toString prints
 * the version, bitrate and rate on three lines.
 */
package com.lge.media.lgxboom.audioformat;

import com.mpatric.mp3agic.ID3v2CommentFrameData;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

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
        bitsPerSample = 16;
        compression = CompressionType.LOSSY;
    }

    @Override
    public boolean detect(String uriString) {
        try {
            URI uri = new URI(URLEncoder.encode(uriString, "utf-8")).normalize();
            uriString = uri.toString();
            uriString = URLDecoder.decode(uriString, "utf-8");
            // Any read or tag error, including a missing file, is caught below, so detect returns
            // false instead of throwing.
            Mp3File mp3file = new Mp3File(uriString);
            codecName = "Mpeg " + mp3file.getVersion();
            bitrate = mp3file.getBitrate();
            sampleRate = mp3file.getSampleRate();
            // read unsynchronised lyrics (USLT) text.
            lyrics = null;
            if (mp3file.hasId3v2Tag()) {
                // Frame sets are keyed by frame id; if there is no USLT set, lyrics stays null.
                ID3v2FrameSet frameV24 = (ID3v2FrameSet) mp3file.getId3v2Tag().getFrameSets().get("USLT");
                if (frameV24 != null) {
                    List<ID3v2Frame> list = frameV24.getFrames();
                    for (ID3v2Frame frm : list) {

                        if (frm.getId().equals("USLT")) {
                            // A USLT frame has the same encoding, language, description and text
                            // layout as a comment frame, so the comment parser extracts the lyric
                            // text.
                            ID3v2CommentFrameData frmV23 = new ID3v2CommentFrameData(true, frm.getData());
                            lyrics = frmV23.getComment().toString();
                            break;
                        }
                    }
                }
            }
            return true;
        } catch (IOException | UnsupportedTagException | InvalidDataException | URISyntaxException e) {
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

        // 44100 leaves a remainder and prints 44.1 kHz with one decimal; 48000 divides evenly and
        // prints 48 kHz as an integer.
        if ((sampleRate % 1000) != 0) {
            return String.format("Layer %s\n%d kbps\n%.1f kHz", codecName, bitrate, sampleRate *0.001);
        }
        else {
            return String.format("Layer %s\n%d kbps\n%d kHz", codecName, bitrate, (int)(sampleRate *0.001));
        }
    }
}
