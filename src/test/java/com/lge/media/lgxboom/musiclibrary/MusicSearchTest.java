/*
 * Drives search over the five-song library. openSearch opens the library and selects its search
 * menu item. submit finds the SearchView anywhere in the window and submits a query, and results
 * picks one result tab from the search fragment's children. suggestions queries the recent-search
 * provider with the typed text. openSearch must run first, since every other helper reads the
 * search activity it stores.
 */
package com.lge.media.lgxboom.musiclibrary;

import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.search.MusicSearchActivity;
import com.lge.media.lgxboom.search.SearchFragment;
import com.lge.media.lgxboom.search.results.AlbumSearchFragment;
import com.lge.media.lgxboom.search.results.ArtistSearchFragment;
import com.lge.media.lgxboom.search.results.TrackSearchFragment;
import com.lge.media.lgxboom.tracks.tracks.TracksActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** A query lists matching songs, artists and albums and is kept as a recent suggestion. */
public class MusicSearchTest extends MusicLibraryTestBase {
    /**
     * The provider's authority followed by the platform's path segment for suggestion queries.
     */
    private static final Uri SUGGESTIONS = Uri.parse("content://com.lge.media.lgxboom.search.RecentSearchSuggestionProvider/"
            + SearchManager.SUGGEST_URI_PATH_QUERY);

    /**
     * Set by openSearch and read by every other helper.
     */
    private MusicSearchActivity search;

    private void openSearch() {
        MusicLibraryActivity library = openLibrary();
        // the search button of the action bar, which the drawer fragment handles
        library.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.media_search_menu_item));
        search = Launch.next(library, MusicSearchActivity.class);
    }

    /**
     * Searches the view tree depth first and returns the first SearchView it meets, or null if
     * there is none.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView)
            return (SearchView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Types the query into the action bar's search field and submits it. */
    private void submit(String query) {
        // Passing true submits the query as well as typing it; idling then lets the results load.
        searchView(search.getWindow().getDecorView()).setQuery(query, true);
        Launch.idle();
    }

    /**
     * Throws instead of returning null, so a missing result tab fails with its class name.
     */
    private <T extends Fragment> T results(Class<T> type) {
        Fragment results = search.getSupportFragmentManager().findFragmentByTag(SearchFragment.FRAGMENT_TAG);
        for (Fragment fragment : results.getChildFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The recent queries the search field would suggest for what is typed. */
    private List<String> suggestions(String typed) {
        List<String> out = new ArrayList<>();
        // Idles first so a query that was just submitted has been saved before the provider is
        // read.
        Launch.idle();
        // The typed text is the only selection argument; each row's query column is collected, and
        // the try block closes the cursor.
        try (Cursor c = search.getContentResolver().query(SUGGESTIONS, null, " ?", new String[]{typed}, null)) {
            while (c.moveToNext())
                out.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
        return out;
    }

    @Test
    public void aQueryListsTheMatchingSongsArtistsAndAlbums() {
        openSearch();
        submit("lake");
        // "Blue Lake" is the artist of two songs and of the album they are on
        String songs = Launch.texts(list(results(TrackSearchFragment.class), 2));
        // Songs are in title order, so Anthem comes before Beacon.
        assertTrue(songs, songs.startsWith("Anthem\nBlue Lake") && songs.contains("Beacon\nBlue Lake"));
        // One artist matches: Blue Lake, with both its songs.
        assertTrue(Launch.texts(list(results(ArtistSearchFragment.class), 1)).startsWith("Blue Lake\n2 songs"));
        ListView albums = list(results(AlbumSearchFragment.class), 1);
        assertTrue(Launch.texts(albums).startsWith("Northern Lights\nBlue Lake"));
        // a found album opens its tracks
        tap(albums, 0);
        TracksActivity album = Launch.next(search, TracksActivity.class);
        Launch.waitFor("the album's tracks", () -> texts(album).contains("Beacon"));
        // Returns from the album to the search screen before the second query.
        Launch.result(album, search);
        // A second query on the same screen replaces the results with Coral Trio's two songs,
        // Candle first.
        submit("trio");
        String found = Launch.texts(list(results(TrackSearchFragment.class), 2));
        assertTrue(found, found.startsWith("Candle\nCoral Trio") && found.contains("Cellar Door"));
    }

    @Test
    public void theQueryIsKeptAsARecentSuggestionUntilTheSuggestionsAreCleared() {
        openSearch();
        submit("lake");
        // "la" is a prefix of the saved query, so "lake" is among its suggestions.
        Launch.waitFor("the saved query", () -> suggestions("la").contains("lake"));
        search.onOptionsItemSelected(new RoboMenuItem(R.id.search_clear_suggestions));
        // After clearing, even empty typed text yields no rows.
        Launch.waitFor("no saved queries", () -> suggestions("").isEmpty());
    }

    @Test
    public void aQueryMatchingNothingShowsEmptyResults() {
        openSearch();
        submit("xyz");
        // Each tab is waited on until it holds zero rows.
        list(results(TrackSearchFragment.class), 0);
        list(results(ArtistSearchFragment.class), 0);
        list(results(AlbumSearchFragment.class), 0);
        Launch.idle();
        // Each tab's heading shows first, then one No results line for each tab.
        assertTrue(texts(search).startsWith("Songs\nArtists\nAlbums\nNo results\nNo results\nNo results\n"));
    }
}
