package com.lge.media.lgxboom.musiclibrary;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Small real MP3 files for the media store stand-in: silent MPEG-1 layer III frames (128 kbps,
 * 44.1 kHz) with an ID3v2 tag written by mp3agic.
 */
public final class SongFiles {
    private static final int FRAME_LENGTH = 417;

    private SongFiles() {
    }

    /** Writes dir/folder/name.mp3, about seconds long (0: one frame), tagged as given (a null genre is left out). */
    public static File mp3(File dir, String folder, String name, String title, String artist, String album,
                           String genre, int track, int seconds) throws Exception {
        File parent = new File(dir, folder);
        parent.mkdirs();
        File raw = new File(parent, name + ".raw");
        try (OutputStream out = new FileOutputStream(raw)) {
            byte[] frame = new byte[FRAME_LENGTH];
            frame[0] = (byte) 0xff;
            frame[1] = (byte) 0xfb;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x44;
            for (int i = 0; i < Math.max(1, seconds * 44100 / 1152); i++)
                out.write(frame);
        }
        Mp3File mp3 = new Mp3File(raw);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        if (genre != null)
            tag.setGenreDescription(genre);
        tag.setTrack(String.valueOf(track));
        tag.setYear("2019");
        mp3.setId3v2Tag(tag);
        File file = new File(parent, name + ".mp3");
        mp3.save(file.getPath());
        if (!raw.delete())
            throw new IOException("cannot remove " + raw);
        return file;
    }
}
