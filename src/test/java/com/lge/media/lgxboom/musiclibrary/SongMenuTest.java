/*
 * Drives the library's songs and genres tabs as a user would and checks the now playing queue that
 * the playback service keeps. songsTab opens the library, shows the songs tab and holds its list,
 * and it must run before tap or pick. After each action the test reads the service's static
 * playlist and current index. A row tap replaces the queue, while menu items insert into it or
 * append to it. The expected lists therefore show where each song lands, and that duplicates are
 * kept.
 */
package com.lge.media.lgxboom.musiclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.MediaListFragment;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.genres.GenresFragment;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.playlists.userplaylists.AddToPlaylistDialog;
import com.lge.media.lgxboom.songs.BaseTracksFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** A tap plays the list from that song; a song's menu queues it next or last, or offers it to a playlist. */
public class SongMenuTest extends MusicLibraryTestBase {

    private static List<String> queue() {
        List<String> titles = new ArrayList<>();
        // Iterates over a copy of the service's list, so a change to the live queue during the
        // loop cannot disturb the iteration.
        for (Song song : new ArrayList<>(BasePlaybackService.getPlaylist()))
            titles.add(song.getTitle());
        return titles;
    }

    /** Opens the menu of a row with its overflow button and picks an item of the menu shown. */
    private static void pick(Fragment fragment, ListView list, int position, int item) throws Exception {
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.list_item_overflow_menu).performClick();
        // getDeclaredField only sees fields declared on the named class, so the lookup names
        // MediaListFragment and not the fragment's subclass; the field holds the popup that the
        // overflow click just opened.
        Field field = MediaListFragment.class.getDeclaredField("popupMenu");
        field.setAccessible(true);
        PopupMenu menu = (PopupMenu) field.get(fragment);
        // Fires the item's action directly, as a tap on it would; idle lets the queue change and
        // any dialog settle before the caller asserts.
        menu.getMenu().performIdentifierAction(item, 0);
        Launch.idle();
    }

    private MusicLibraryActivity library;
    private BaseTracksFragment songs;
    private ListView list;

    private void songsTab() {
        library = openLibrary();
        songs = tab(library, BaseTracksFragment.class);
        list = list(songs, 5);
    }

    @Test
    public void aTapPlaysTheSongsFromTheOneTapped() {
        songsTab();
        // Row 2 is Candle: the whole list is queued in list order, and playback starts at that
        // song's index rather than at the top.
        tap(list, 2);
        assertEquals(List.of("Anthem", "Beacon", "Candle", "Cellar Door", "Dune"), queue());
        assertEquals(2, BasePlaybackService.getCurrentIndex());
    }

    @Test
    public void playNextPutsTheSongAfterTheCurrentOneAndAddToQueueAtTheEnd() throws Exception {
        songsTab();
        tap(list, 0);
        // With Anthem current at index 0, play next inserts Dune at index 1 and keeps the Dune
        // already at the end; adding to the now playing list then appends Beacon at index 6.
        pick(songs, list, 4, R.id.play_next);
        assertEquals(List.of("Anthem", "Dune", "Beacon", "Candle", "Cellar Door", "Dune"), queue());
        pick(songs, list, 1, R.id.add_to_now_playing_list);
        assertEquals(List.of("Anthem", "Dune", "Beacon", "Candle", "Cellar Door", "Dune", "Beacon"), queue());
    }

    @Test
    public void aFullQueueTakesNoMoreSongs() throws Exception {
        songsTab();
        tap(list, 0);
        List<Song> queue = BasePlaybackService.getPlaylist();
        // Padding the list returned by getPlaylist with copies of the first song brings the
        // service's queue to 500 without going through the menus.
        while (queue.size() < 500)
            queue.add(new Song(queue.get(0)));
        ShadowAlertDialog.reset();
        pick(songs, list, 1, R.id.play_next);
        pick(songs, list, 1, R.id.add_to_now_playing_list);
        assertEquals(500, BasePlaybackService.getPlaylist().size());
        assertTrue(Launch.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("The now playing list is full."));
        // A tap still works on a full queue, because it replaces the queue with the five listed
        // songs instead of adding to it.
        tap(list, 0);
        assertEquals(5, BasePlaybackService.getPlaylist().size());
    }

    @Test
    public void addToPlaylistOffersTheSongToThePlaylistDialog() throws Exception {
        songsTab();
        pick(songs, list, 3, R.id.add_to_playlist);
        AddToPlaylistDialog dialog = null;
        // The dialog is looked for among the child fragments of the songs tab's parent; row 3 is
        // Cellar Door, which the dialog receives under the track_key argument.
        for (Fragment f : songs.getParentFragment().getChildFragmentManager().getFragments())
            if (f instanceof AddToPlaylistDialog)
                dialog = (AddToPlaylistDialog) f;
        assertNotNull(dialog);
        assertEquals("Cellar Door", ((Song) dialog.getArguments().getParcelable("track_key")).getTitle());
    }

    @Test
    public void aGenresMenuPlaysItsSongs() throws Exception {
        library = openLibrary();
        GenresFragment genres = tab(library, GenresFragment.class);
        ListView rows = list(genres, 3);
        // Row 1's genre holds Anthem and Beacon; play replaces the queue with them and starts at
        // index 0.
        pick(genres, rows, 1, R.id.play);
        assertEquals(List.of("Anthem", "Beacon"), queue());
        assertEquals(0, BasePlaybackService.getCurrentIndex());
        // The unknown genre's songs are the ones without a genre
        pick(genres, rows, 2, R.id.play);
        assertEquals(List.of("Dune"), queue());
    }
}
