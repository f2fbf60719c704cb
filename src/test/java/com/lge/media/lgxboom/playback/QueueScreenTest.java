/*
 * Drives the queue screen that the panel's playlist button opens, and checks the service's queue
 * and current index after each action. openQueue plays a row of the songs tab and keeps the opened
 * screen and its list in fields, so each test calls it first. rows() builds each adapter row to
 * read its title, and pick() opens a row's overflow menu and fires one item of the fragment's
 * popup. Moves to another track are checked through the file the player holds, and where the queue
 * should go on by itself, by letting looper time run past a track's length.
 */
package com.lge.media.lgxboom.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivity;
import com.lge.media.lgxboom.playlists.nowplaying.NowPlayingFragment;
import com.lge.media.lgxboom.playlists.nowplaying.NowPlayingListActivity;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The queue screen, opened from the panel: reorder by drag, remove, jump, play next. */
public class QueueScreenTest extends PlaybackTestBase {
    /**
     * Both fields are set by openQueue; rows() and pick() read them, so they work only after it.
     */
    private NowPlayingListActivity screen;
    private ListView list;

    private void openQueue(int playingRow) {
        MusicLibraryActivity library = playFromLibrary(playingRow);
        panelView(library, R.id.playback_panel_goto_playlist).performClick();
        screen = Launch.next(library, NowPlayingListActivity.class);
        assertNotNull(screen);
        list = screen.findViewById(android.R.id.list);
    }

    /** The titles of the rows the screen shows. */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter build a new row, so the title is the one bound
            // now, not a recycled view's.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.list_item_title)).getText().toString());
        }
        return titles;
    }

    /** Picks an item of a row's menu, opened with its overflow button. */
    private void pick(int row, int item) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.list_item_overflow_menu).performClick();
        NowPlayingFragment fragment = (NowPlayingFragment) screen.getSupportFragmentManager().findFragmentById(R.id.container);
        // The popup the overflow click opened is read from the fragment's popupMenu field, and its
        // item is performed directly without showing the menu.
        PopupMenu menu = ReflectionHelpers.getField(fragment, "popupMenu");
        menu.getMenu().performIdentifierAction(item, 0);
        Launch.idle();
    }

    @Test
    public void aDropMovesTheTrackAndTheCurrentTrackStaysCurrent() {
        openQueue(1);
        assertEquals(List.of("Anthem", "Beacon", "Comet"), rows());
        // The drop listener is taken from the list and called directly as the end of a drag;
        // drop(from, to) moves one row.
        DragSortListView.DropListener drop = ReflectionHelpers.getField(list, "mDropListener");
        // Moving Anthem from row 0 to row 2 shifts the playing Beacon from index 1 to 0.
        drop.drop(0, 2);
        Launch.idle();
        assertEquals(List.of("Beacon", "Comet", "Anthem"), queue());
        assertEquals(List.of("Beacon", "Comet", "Anthem"), rows());
        assertEquals(0, BasePlaybackService.getCurrentIndex());
        // Moving Beacon from 0 to 1 puts Comet first, and the current index follows Beacon to 1.
        drop.drop(0, 1);
        assertEquals(List.of("Comet", "Beacon", "Anthem"), queue());
        assertEquals(1, BasePlaybackService.getCurrentIndex());
        // the next track is the one now after it
        play(4100);
        assertEquals("01.mp3", playing());
    }

    @Test
    public void removingATrackTakesItOutAndRemovingThePlayingOnePlaysTheNext() {
        openQueue(1);
        // Removing Anthem, which sits before the playing Beacon, lowers the current index from 1
        // to 0 while Beacon keeps playing.
        pick(0, R.id.remove_from_playlist);
        assertEquals(List.of("Beacon", "Comet"), queue());
        assertEquals(List.of("Beacon", "Comet"), rows());
        assertEquals(0, BasePlaybackService.getCurrentIndex());
        assertEquals("02.mp3", playing());

        // Row 0 is now the playing Beacon; removing it moves on to Comet and starts it.
        pick(0, R.id.remove_from_playlist);
        assertEquals(List.of("Comet"), queue());
        assertEquals("03.mp3", playing());
        assertEquals(State.STARTED, player().getState());
    }

    @Test
    public void aTapPlaysTheTrackAndPlayNextPutsOneAfterTheCurrent() {
        openQueue(0);
        // The row position 2 picks Comet; the id passed is 0.
        list.performItemClick(null, 2, 0);
        Launch.idle();
        assertEquals("03.mp3", playing());
        assertEquals(2, BasePlaybackService.getCurrentIndex());

        // Play next on Anthem adds a second copy after the current Comet, at index 3, and leaves
        // the first in place.
        pick(0, R.id.play_next);
        assertEquals(List.of("Anthem", "Beacon", "Comet", "Anthem"), queue());
        assertEquals(List.of("Anthem", "Beacon", "Comet", "Anthem"), rows());
        // Comet lasts 5 s, so 5.1 s ends it and the copy at index 3 plays.
        play(5100);
        assertEquals("01.mp3", playing());
        assertEquals(3, BasePlaybackService.getCurrentIndex());
    }
}
