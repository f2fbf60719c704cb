/*
 * Checks that the queue, the current track, its position and the modes set through the panel
 * survive the end of the process. Each test plays from the songs tab and works the panel, then
 * restart() clears the service's static state and launches the main screen again. The assertions
 * then read what the service restored. A press of play then checks one of two outcomes: the
 * restored track starts from its saved place, or, if its file was deleted, the app shows an error
 * toast and the player stays idle.
 */
package com.lge.media.lgxboom.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.List;

/** The queue, the track, its position and the modes outlive the app's process. */
public class QueueRestoreTest extends PlaybackTestBase {

    /** The process ends and the app is started again from the launcher. */
    private void restart() {
        // newProcess runs before the launch, so everything the new main screen shows must come
        // from what the app saved, not from static fields left over from the first run.
        newProcess();
        main = Launch.main();
    }

    @Test
    public void theQueueAndPositionComeBackAfterARestartAndPlayOnFromThere() {
        // Row 1 is Beacon, so the queue holds all three songs with index 1 current.
        MusicLibraryActivity library = playFromLibrary(1);
        panelView(library, R.id.playback_shuffle_button).performClick();
        panelView(library, R.id.playback_repeat_button).performClick();
        // 1.6 s of looper time pass before the pause; the check after the restart accepts 1250 to
        // 1600 ms rather than exactly 1600.
        play(1600);
        // The play button pauses the started track here, before the restart.
        panelView(library, R.id.playback_play_button).performClick();
        Launch.idle();

        restart();
        assertEquals(List.of("Anthem", "Beacon", "Comet"), queue());
        assertEquals(1, BasePlaybackService.getCurrentIndex());
        assertEquals("Beacon", BasePlaybackService.getCurrentTrack().getTitle());
        long position = BasePlaybackService.getPosition();
        assertTrue("position " + position, position >= 1250 && position <= 1600);
        assertTrue(BasePlaybackService.isShuffle());
        assertEquals(BasePlaybackService.RepeatMode.ONE, BasePlaybackService.getRepeatMode());
        // The new main screen's panel already shows the restored title and the song's Blue Lake
        // text before anything plays.
        assertTrue(panelTexts(main), panelTexts(main).startsWith("Beacon\nBlue Lake\n"));

        panelView(main, R.id.playback_play_button).performClick();
        Launch.idle();
        assertEquals("02.mp3", playing());
        assertEquals(State.STARTED, player().getState());
        // Resuming must start at or past the saved position, not from zero.
        assertTrue(player().getCurrentPositionRaw() >= position);
    }

    @Test
    public void aSavedTrackWhoseFileIsGoneEndsInTheErrorMessage() {
        MusicLibraryActivity library = playFromLibrary(2);
        panelView(library, R.id.playback_play_button).performClick();
        Launch.idle();
        // Comet's file is deleted while its track stays saved as the current one.
        assertTrue(files[2].delete());

        restart();
        assertEquals("Comet", BasePlaybackService.getCurrentTrack().getTitle());
        panelView(main, R.id.playback_play_button).performClick();
        Launch.idle();
        assertEquals("The file could not be played.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // After the failed start the player is left idle.
        assertEquals(State.IDLE, player().getState());
    }
}
