/*
 * Checks the Favourites page against the heart button in the playback panel. mark plays library
 * songs and presses the heart for each one, then the tests read the Favourites rows on the
 * playlists screen, reorder them by dragging, and remove one through a row's menu.
 */
package com.lge.media.lgxboom.playlists;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivity;
import com.lge.media.lgxboom.playlists.favorites.FavoritesFragment;
import com.lge.media.lgxboom.songs.BaseTracksFragment;

import org.junit.Test;

import java.util.List;

/** The panel's heart marks the song playing; Favourites lists the marked songs. */
public class FavoritesTest extends PlaylistsTestBase {

    /** Plays the songs of the given rows, marking each in the panel. */
    private void mark(int... songs) {
        MusicLibraryActivity library = openLibrary();
        ListView list = list(tab(library, BaseTracksFragment.class), 5);
        // Library rows are Anthem, Beacon, Candle, Cellar Door and Dune, so mark(1, 4, 0) marks
        // Beacon, then Dune, then Anthem.
        for (int song : songs) {
            tap(list, song);
            // The heart acts on the song now playing, so it must come after the tap that starts
            // that song.
            library.findViewById(R.id.playback_favorite_btn).performClick();
        }
        library.finish();
        Launch.result(library, main);
    }

    @Test
    public void aSongMarkedInThePanelIsInFavouritesUntilUnmarked() {
        mark(1);
        PlaylistsTabHostActivity host = openPlaylists();
        FavoritesFragment favourites = page(host, FavoritesFragment.class);
        assertEquals(List.of("Beacon"), titles(rows(favourites, 1)));

        // Beacon is still the song playing, so this press unmarks it, and rows then waits for the
        // list to hold no rows.
        host.findViewById(R.id.playback_favorite_btn).performClick();
        Launch.idle();
        rows(favourites, 0);
    }

    @Test
    public void theLastMarkedComesFirstAndRowsMoveAndGo() {
        mark(1, 4, 0);
        FavoritesFragment favourites = page(openPlaylists(), FavoritesFragment.class);
        ListView list = rows(favourites, 3);
        // The songs were marked Beacon, Dune, Anthem, so the newest mark comes first.
        assertEquals(List.of("Anthem", "Dune", "Beacon"), titles(list));

        // Moving row 2 (Beacon) to row 0 pushes the others down, and removing row 1 (Anthem) then
        // leaves Beacon and Dune.
        drop(list, 2, 0);
        assertEquals(List.of("Beacon", "Anthem", "Dune"), titles(list));

        menu(favourites, list, 1, R.id.remove_from_playlist);
        assertEquals(List.of("Beacon", "Dune"), titles(rows(favourites, 2)));
    }
}
