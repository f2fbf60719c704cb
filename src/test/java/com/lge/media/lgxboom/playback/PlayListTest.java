/*
 * Plays the library's three-song list from a row and drives the playback service through the
 * panel's buttons, its seek bar and the repeat and shuffle modes. play advances the shadow
 * player's time between steps. The last tests give the player a deleted file and a file that
 * errors, and check the error toast.
 */
package com.lge.media.lgxboom.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.PopupMenu;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivity;
import com.lge.media.lgxboom.songs.BaseTracksFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A list played from the library, the panel's transport, and the end of the queue. */
public class PlayListTest extends PlaybackTestBase {

    @Test
    public void aTappedListIsQueuedItsTrackPlaysAndThePanelShowsItsTitleArtistAndTime() {
        MusicLibraryActivity library = playFromLibrary(0);
        assertEquals(List.of("Anthem", "Beacon", "Comet"), queue());
        assertEquals("01.mp3", playing());
        assertEquals(State.STARTED, player().getState());
        String shown = panelTexts(library);
        assertTrue(shown, shown.contains("Anthem\nBlue Lake\n"));
        // The line holds artist and album, then elapsed time and duration: 00:00 of 00:02 at the
        // start.
        assertTrue(shown, shown.contains("Blue Lake - Northern Lights\n00:00\n00:02"));
        play(1200);
        // At 1.2 s the elapsed time shows 00:01, in whole seconds.
        assertTrue(panelTexts(library).contains("Northern Lights\n00:01\n"));
    }

    @Test
    public void nextPreviousSeekPauseAndResumeActOnThePlayer() {
        MusicLibraryActivity library = playFromLibrary(0);
        press(panelView(library, R.id.playback_next_button));
        assertEquals("02.mp3", playing());
        assertTrue(panelTexts(library).startsWith("Beacon\n"));

        // within its first 3 seconds, previous goes back a track; later it starts the track again
        play(500);
        press(panelView(library, R.id.playback_prev_button));
        assertEquals("01.mp3", playing());
        press(panelView(library, R.id.playback_next_button));
        // At 3.2 s into Beacon it is past the 3 second mark, so previous keeps index 1 and seeks
        // to the start, a position under 100 ms.
        play(3200);
        assertEquals(1, BasePlaybackService.getCurrentIndex());
        press(panelView(library, R.id.playback_prev_button));
        assertEquals(1, BasePlaybackService.getCurrentIndex());
        assertTrue(player().getCurrentPositionRaw() < 100);

        SeekBar bar = (SeekBar) panelView(library, R.id.playback_playtime_seekbar);
        // setProgress alone does not seek; the panel's seekBarListener, read by reflection, seeks
        // when the touch stops, taking the bar's progress in milliseconds.
        bar.setProgress(2000);
        SeekBar.OnSeekBarChangeListener seekListener = ReflectionHelpers.getField(panel(library), "seekBarListener");
        seekListener.onStopTrackingTouch(bar);
        Launch.idle();
        int seekedTo = player().getCurrentPositionRaw();
        // 100 ms of slack allows for the time the player runs after the seek.
        assertTrue("seeked to " + seekedTo, seekedTo >= 2000 && seekedTo < 2100);
        assertTrue(panelTexts(library).contains("\n00:02\n00:03"));

        panelView(library, R.id.playback_play_button).performClick();
        Launch.idle();
        assertEquals(State.PAUSED, player().getState());
        // A second passing while paused must not move the position, which is why the resume point
        // still falls between 2000 and 2100.
        play(1000);
        panelView(library, R.id.playback_play_button).performClick();
        Launch.idle();
        assertEquals(State.STARTED, player().getState());
        assertEquals("02.mp3", playing());
        int resumedAt = player().getCurrentPositionRaw();
        assertTrue("resumed at " + resumedAt, resumedAt >= 2000 && resumedAt < 2100);
    }

    @Test
    public void atTheEndOfTheQueueNoRepeatStopsRepeatAllStartsAgainAndRepeatOnePlaysTheTrackAgain() {
        MusicLibraryActivity library = playFromLibrary(2);
        // Comet is the last track; 5.1 s runs past its end, and with repeat off the player stops
        // with the index left on it.
        play(5100);
        assertEquals(State.STOPPED, player().getState());
        assertEquals(2, BasePlaybackService.getCurrentIndex());

        // the repeat button goes off, one, all
        panelView(library, R.id.playback_repeat_button).performClick();
        assertEquals(BasePlaybackService.RepeatMode.ONE, BasePlaybackService.getRepeatMode());
        panelView(library, R.id.playback_repeat_button).performClick();
        assertEquals(BasePlaybackService.RepeatMode.ALL, BasePlaybackService.getRepeatMode());
        // With repeat all, resuming and reaching the end of the last track wraps the queue round
        // to 01.mp3.
        panelView(library, R.id.playback_play_button).performClick();
        Launch.idle();
        play(5100);
        assertEquals("01.mp3", playing());
        assertEquals(State.STARTED, player().getState());

        panelView(library, R.id.playback_repeat_button).performClick();
        assertEquals(BasePlaybackService.RepeatMode.NONE, BasePlaybackService.getRepeatMode());
        // From all, the button goes to off and then to one again, so at the end of 01.mp3 the
        // track plays again from the start.
        panelView(library, R.id.playback_repeat_button).performClick();
        play(3100);
        assertEquals("01.mp3", playing());
        assertEquals(State.STARTED, player().getState());
        assertTrue(player().getCurrentPositionRaw() < 200);
    }

    @Test
    public void shufflePlaysEachTrackOnceThenStopsWithoutRepeat() {
        MusicLibraryActivity library = playFromLibrary(0);
        panelView(library, R.id.playback_shuffle_button).performClick();
        assertTrue(BasePlaybackService.isShuffle());
        Set<String> played = new HashSet<>();
        played.add(playing());
        for (int i = 0; i < 2; i++) {
            String before = playing();
            // Runs to 5.1 s into the current track, then steps 100 ms at a time until the file
            // changes or playback stops, so the switch is caught whatever each track's length.
            play(5100 - player().getCurrentPositionRaw());
            while (playing().equals(before) && player().getState() == State.STARTED)
                play(100);
            assertEquals(State.STARTED, player().getState());
            // add returns false for a title already played, so each switch must reach a new track.
            assertTrue(played.add(playing()));
        }
        play(5100);
        // After three distinct tracks, with repeat off, the queue ends.
        assertEquals(State.STOPPED, player().getState());
        assertEquals(3, played.size());
    }

    @Test
    public void withShuffleOnASongAddedToTheEmptyQueueIsQueued() {
        // Nothing has played yet, so the queue is empty when the song is added.
        BaseTracksFragment songs = songsTab();
        panelView(songs.getActivity(), R.id.playback_shuffle_button).performClick();
        assertTrue(BasePlaybackService.isShuffle());
        ListView list = songsList(songs);
        list.getAdapter().getView(1, null, list).findViewById(R.id.list_item_overflow_menu).performClick();
        PopupMenu menu = ReflectionHelpers.getField(songs, "popupMenu");
        // The overflow popup is read from the songs fragment's popupMenu field, and its item is
        // fired directly.
        menu.getMenu().performIdentifierAction(R.id.add_to_now_playing_list, 0);
        Launch.idle();
        assertEquals(List.of("Beacon"), queue());
    }

    @Test
    public void aMissingFileEndsInTheErrorMessageAndNothingPlays() {
        // Row 1's file is deleted before that row is played.
        assertTrue(files[1].delete());
        MusicLibraryActivity library = playFromLibrary(1);
        assertEquals("The file could not be played.", ShadowToast.getTextOfLatestToast());
        assertNotEquals(State.STARTED, player().getState());
        assertFalse(service().isPlaying());
    }

    @Test
    public void aFileThePlayerCannotDecodeEndsInTheErrorMessageAndTheNextTrackPlays() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(4000, 0);
        // The error is set 100 ms into a 4000 ms file with the codes given; play(300) below runs
        // past it.
        broken.scheduleErrorAtOffset(100, 1, -1007);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[1].getPath()), broken);
        playFromLibrary(1);
        assertEquals("02.mp3", playing());
        play(300);
        assertEquals("The file could not be played.", ShadowToast.getTextOfLatestToast());
        // After the error the service moves on to 03.mp3 and starts it.
        assertEquals("03.mp3", playing());
        assertEquals(State.STARTED, player().getState());
    }
}
