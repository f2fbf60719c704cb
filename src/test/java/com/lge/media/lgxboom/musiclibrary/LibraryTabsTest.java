/*
 * Checks each tab of the phone's library against MusicLibraryTestBase's five songs. A list's rows
 * are turned into text and compared as a whole, so both the order and the section letters are
 * checked. Then a row is tapped, and the tracks activity it opens is checked for which songs it
 * shows and which it leaves out. opened waits for a newly started activity to show a given text. A
 * last test denies storage access and checks the tabs show the permission view and ask for it.
 */
package com.lge.media.lgxboom.musiclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.albums.AlbumListFragment;
import com.lge.media.lgxboom.artists.ArtistListFragment;
import com.lge.media.lgxboom.folders.FoldersFragment;
import com.lge.media.lgxboom.genres.GenresFragment;
import com.lge.media.lgxboom.songs.BaseTracksFragment;
import com.lge.media.lgxboom.tracks.artists.ArtistTracksActivity;
import com.lge.media.lgxboom.tracks.folders.FolderTracksActivity;
import com.lge.media.lgxboom.tracks.genres.GenreTracksActivity;
import com.lge.media.lgxboom.tracks.tracks.TracksActivity;
import com.lge.media.lgxboom.util.PermissionUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


/** Each tab lists its items, a tap opens the item's tracks, the sections follow the sort. */
public class LibraryTabsTest extends MusicLibraryTestBase {

    /**
     * The texts of a list's rows, each row's texts on one line; in a sticky-header list a row
     * ends with the section letter where a new section starts.
     */
    private static String rows(ListView list) {
        // Each row is built fresh from the adapter, so rows off screen count too. Newlines become
        // '|', so each row takes one line and ends with '|', as in "Late Set|Coral Trio|2
        // songs|L|".
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.append(Launch.texts(row).replace('\n', '|')).append('\n');
        }
        return out.toString();
    }

    /**
     * Its list fills after it starts, so the activity is waited on until the given text shows. The
     * wait message names the class and that text.
     */
    private static <T extends Activity> T opened(Activity from, Class<T> type, String shows) {
        T activity = Launch.next(from, type);
        Launch.waitFor(type.getSimpleName() + " showing " + shows, () -> texts(activity).contains(shows));
        return activity;
    }

    @Test
    public void albumsByNameOpenTheAlbumsTracksInTrackOrder() {
        MusicLibraryActivity library = openLibrary();
        AlbumListFragment tab = tab(library, AlbumListFragment.class);
        ListView albums = list(tab, 3);
        // Albums are in name order, and each row shows its artist, its song count and the section
        // letter.
        assertEquals("Late Set|Coral Trio|2 songs|L|\nNorthern Lights|Blue Lake|2 songs|N|\nSand|Amber Fields|1 song|S|\n", rows(albums));
        // Position 1 is Northern Lights, whose songs are Anthem (track 1) and Beacon (track 2).
        tap(albums, 1);
        TracksActivity tracks = opened(library, TracksActivity.class, "Beacon");
        String shown = texts(tracks);
        // Anthem must come before Beacon, in track order, and Dune, from another album, must not
        // appear.
        assertTrue(shown, shown.indexOf("Anthem") < shown.indexOf("Beacon") && !shown.contains("Dune"));
    }

    @Test
    public void artistsByNameOpenTheArtistsTracks() {
        MusicLibraryActivity library = openLibrary();
        ArtistListFragment tab = tab(library, ArtistListFragment.class);
        ListView artists = list(tab, 3);
        assertEquals("Amber Fields|1 song|A|\nBlue Lake|2 songs|B|\nCoral Trio|2 songs|C|\n", rows(artists));
        // Position 2 is Coral Trio.
        tap(artists, 2);
        ArtistTracksActivity tracks = opened(library, ArtistTracksActivity.class, "Cellar Door");
        String shown = texts(tracks);
        assertTrue(shown, shown.contains("Candle") && !shown.contains("Anthem"));
    }

    @Test
    public void songsByTitleWithOneSectionPerInitial() {
        MusicLibraryActivity library = openLibrary();
        BaseTracksFragment tab = tab(library, BaseTracksFragment.class);
        ListView songs = list(tab, 5);
        // Candle and Cellar Door share the initial C, so only Candle, the first of them, carries
        // the section letter.
        assertEquals("Anthem|Blue Lake|00:01|A|\nBeacon|Blue Lake|00:02|B|\nCandle|Coral Trio|00:01|C|\n"
                + "Cellar Door|Coral Trio|00:01|\nDune|Amber Fields|00:01|D|\n", rows(songs));
    }

    @Test
    public void genresWithCountsAndTheUntaggedSongsUnderUnknownOpenTheirTracks() {
        MusicLibraryActivity library = openLibrary();
        GenresFragment tab = tab(library, GenresFragment.class);
        ListView genres = list(tab, 3);
        // Genres have no section letters. Dune was added with a null genre and is counted under
        // Unknown genre, listed last.
        assertEquals("Jazz|2 songs|\nRock|2 songs|\nUnknown genre|1 song|\n", rows(genres));
        // Position 1 is Rock.
        tap(genres, 1);
        GenreTracksActivity rock = opened(library, GenreTracksActivity.class, "Beacon");
        assertTrue(texts(rock).contains("Anthem"));
        // Rock's activity is finished and its result handed back to the library before position 2,
        // Unknown genre, is tapped.
        rock.finish();
        Launch.result(rock, library);
        tap(genres, 2);
        GenreTracksActivity unknown = opened(library, GenreTracksActivity.class, "Dune");
        assertTrue(!texts(unknown).contains("Anthem"));
    }

    @Test
    public void foldersWithCountsOpenTheSongsDirectlyInThem() throws Exception {
        // An extra song in Music/Rock/Live, a subfolder of Rock, adds a fourth folder.
        add("Music/Rock/Live", "01", "Encore", "Blue Lake", "Live", "Rock", 1, 2);
        MusicLibraryActivity library = openLibrary();
        FoldersFragment tab = tab(library, FoldersFragment.class);
        ListView folders = list(tab, 4);
        // Folders are named by their last path segment and sorted by it: Live comes between Jazz
        // and Rock.
        assertEquals("Download|1 song|D|\nJazz|2 songs|J|\nLive|1 song|L|\nRock|2 songs|R|\n", rows(folders));
        // Position 3 is Rock.
        tap(folders, 3);
        FolderTracksActivity rock = opened(library, FolderTracksActivity.class, "Beacon");
        String shown = texts(rock);
        // the song in the subfolder Live is not one of Rock's own
        assertTrue(shown, shown.contains("Anthem") && !shown.contains("Encore") && !shown.contains("Candle"));
    }

    @Test
    public void withoutTheStoragePermissionTheTabsPointToTheSettingsAndItIsAskedFor() {
        // Both the platform permission and PermissionUtils.storageGranted are set to not granted
        // before the library opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtils.storageGranted = false;
        MusicLibraryActivity library = openLibrary();
        View albums = tab(library, AlbumListFragment.class).getView();
        assertEquals(View.VISIBLE, albums.findViewById(R.id.permission_view).getVisibility());
        assertEquals(View.GONE, albums.findViewById(R.id.full_layout).getVisibility());
        // The first permission the library asked for is read external storage.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(library).getLastRequestedPermission().requestedPermissions[0]);
    }
}
