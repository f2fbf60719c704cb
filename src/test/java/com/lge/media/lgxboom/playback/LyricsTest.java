/*
 * Adds three files after the library's own songs: an MP3 and a FLAC that carry lyrics, and an OGG
 * without any. The test plays from the first of them and steps through the rest with next. lyrics
 * reads the panel's lyrics text, and lyricsShown taps the cover and returns the visibility of the
 * lyrics layout.
 */
package com.lge.media.lgxboom.playback;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.audioformat.AudioFiles;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivity;

import org.junit.Test;

/**
 * The panel reads the playing track's file by its type and shows its lyrics (MP3 USLT,
 * FLAC Vorbis comment) on a tap of the cover; a track without lyrics shows none.
 */
public class LyricsTest extends PlaybackTestBase {

    private static String lyrics(MusicLibraryActivity library) {
        return ((TextView) panelView(library, R.id.playback_lyrics)).getText().toString();
    }

    private static int lyricsShown(MusicLibraryActivity library) {
        panelView(library, R.id.layout_playback_cover_art).performClick();
        return panelView(library, R.id.playback_lyrics_layout).getVisibility();
    }

    @Test
    public void theLyricsOfThePlayingMp3AndFlacAreShownAndATrackWithoutNone() throws Exception {
        add(AudioFiles.mp3(dir.getRoot(), "dawn", "Dawn", "Morning comes\nslowly"), 2);
        add(AudioFiles.flac(dir.getRoot(), "Echo", "TITLE=Echo", "LYRICS=Call and answer"), 2);
        add(AudioFiles.ogg(dir.getRoot(), "Fern", 2, 44100, 128000), 2);
        // Row 3 is Dawn, the MP3 added first, as the next assertion checks.
        MusicLibraryActivity library = playFromLibrary(3);
        assertEquals("Dawn", BasePlaybackService.getCurrentTrack().getTitle());
        // The lyrics arrive after the track starts, so the text is polled for before its exact
        // value is checked.
        Launch.waitFor("the lyrics", () -> !lyrics(library).isEmpty());
        assertEquals("Morning comes\nslowly", lyrics(library));
        assertEquals(View.VISIBLE, lyricsShown(library));

        press(panelView(library, R.id.playback_next_button));
        assertEquals("Echo", BasePlaybackService.getCurrentTrack().getTitle());
        Launch.waitFor("the lyrics", () -> lyrics(library).equals("Call and answer"));

        press(panelView(library, R.id.playback_next_button));
        assertEquals("Fern", BasePlaybackService.getCurrentTrack().getTitle());
        // Plays half a second before checking, so the empty text is not just the panel still
        // catching up after the track change.
        play(500);
        assertEquals("", lyrics(library));
        assertEquals(View.INVISIBLE, lyricsShown(library));
    }
}
