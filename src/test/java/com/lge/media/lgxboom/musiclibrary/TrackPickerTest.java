/*
 * Walks the track picker that a new playlist opens. openPicker goes from the main screen to the
 * playlists screen, creates a playlist and lands on MusicLibraryAddActivity. It leaves the
 * playlists activity and its user playlists fragment in fields that later steps read. Songs are
 * checked either on the picker's songs tab or on the detail screens that its album, artist, genre
 * and folder tabs open. done finishes a screen with RESULT_OK and leaves its picks in the static
 * pending tracks, and Launch.result hands them back to the screen below.
 */
package com.lge.media.lgxboom.musiclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.albums.AlbumListFragment;
import com.lge.media.lgxboom.artists.ArtistListFragment;
import com.lge.media.lgxboom.folders.FoldersFragment;
import com.lge.media.lgxboom.genres.GenresFragment;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.MusicLibraryAddActivity;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.artists.ArtistsTracksAddActivity;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.folders.FolderTracksAddActivity;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.genres.GenreTracksAddActivity;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.songs.SongsAddFragment;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.tracks.TracksAddActivity;
import com.lge.media.lgxboom.playlists.PlaylistsTabHostActivity;
import com.lge.media.lgxboom.playlists.userplaylists.UserPlaylistsFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * The track picker that a new playlist opens: songs are picked within its limit of 500,
 * and the playlists screen receives them.
 */
public class TrackPickerTest extends MusicLibraryTestBase {
    /**
     * Set by openPicker; the picker's result is delivered to playlists, and the new playlist row
     * is read from mine's view.
     */
    private PlaylistsTabHostActivity playlists;
    private UserPlaylistsFragment mine;

    /** Playlists, then "new playlist" and OK on the name dialog: the picker opens. */
    private MusicLibraryAddActivity openPicker() {
        // Stands in for a tap on the main screen's playlists menu item; Launch.next then takes the
        // activity that the tap started.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.home_playlist_menu_item));
        playlists = Launch.next(main, PlaylistsTabHostActivity.class);
        Fragment tabs = playlists.getSupportFragmentManager().findFragmentById(R.id.container);
        // The user playlists page is one child of the tab host fragment in R.id.container; if no
        // child matches, mine stays unset and the click below fails.
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments())
            if (fragment instanceof UserPlaylistsFragment)
                mine = (UserPlaylistsFragment) fragment;
        mine.getView().findViewById(R.id.layout_create_new_playlist).performClick();
        Launch.idle();
        // Confirms the name dialog as it stands; the playlist later shows as New playlist #1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        return Launch.next(playlists, MusicLibraryAddActivity.class);
    }

    private static <T extends Fragment> T page(MusicLibraryAddActivity picker, Class<T> type) {
        // The picker's tabs live under the fragment tagged MusicLibrarySongAddFragment, and each
        // tab is found by its class among that fragment's children.
        Fragment tabs = picker.getSupportFragmentManager().findFragmentByTag("MusicLibrarySongAddFragment");
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Taps a song's row in the picker's songs tab (the row takes its own taps). */
    private static void pick(ListView list, int position) {
        ((WrapperView) list.getAdapter().getView(position, null, list)).getItem().performClick();
        // Idles so that the check count and any limit dialog are updated before the caller reads
        // them.
        Launch.idle();
    }

    private static void done(Fragment page) {
        page.getView().findViewById(R.id.btn_done).performClick();
        Launch.idle();
    }

    private static List<String> titles(List<Song> songs) {
        List<String> out = new ArrayList<>();
        for (Song song : songs)
            out.add(song.getTitle());
        return out;
    }

    @Test
    public void theSongsPickedReachThePlaylistsScreen() {
        MusicLibraryAddActivity picker = openPicker();
        SongsAddFragment songs = page(picker, SongsAddFragment.class);
        ListView list = list(songs, 5);
        assertEquals(View.VISIBLE, songs.getView().findViewById(R.id.layout_multi_jukebox_add).getVisibility());
        // Rows 0 and 3 are Anthem and Cellar Door; row 4 is tapped twice and the second tap
        // unchecks it, so the counter reads 2 and only those two songs are pending.
        pick(list, 0);
        pick(list, 3);
        pick(list, 4);
        pick(list, 4);
        assertEquals("2", ((TextView) songs.getView().findViewById(R.id.txt_num_check_item)).getText().toString());
        done(songs);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The pending tracks are static, so they can be read after the picker has finished and
        // before its result is delivered.
        assertEquals(List.of("Anthem", "Cellar Door"), titles(LgxBoomBaseActivity.getPendingTracks()));
        Launch.result(picker, playlists);
        // The new playlist row is polled for instead of asserted at once, since it appears only
        // after the result reaches the playlists screen.
        Launch.waitFor("the new playlist", () -> Launch.texts(mine.getView()).contains("New playlist #1\n2 songs"));
    }

    /** Picks one song of an album, artist, genre or folder in its own picker, opened from its tab. */
    private static void pickFrom(MusicLibraryAddActivity picker, Class<? extends Fragment> tab, int row,
                                 Class<? extends Activity> opens, int songs, int song, String picked) {
        tap(list(page(picker, tab), 3), row);
        // The tapped row opens its own track screen, whose list sits in that screen's
        // R.id.container fragment.
        Activity tracks = Launch.next(picker, opens);
        Fragment page = ((FragmentActivity) tracks).getSupportFragmentManager().findFragmentById(R.id.container);
        tap(list(page, songs), song);
        done(page);
        assertTrue(tracks.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tracks).getResultCode());
        // The pending list holds exactly the one song picked on this screen, not the picks of
        // earlier screens.
        assertEquals(List.of(picked), titles(LgxBoomBaseActivity.getPendingTracks()));
        // Hands the finished screen's result back to the picker, as a return to it would.
        Launch.result(tracks, picker);
    }

    @Test
    public void albumsArtistsGenresAndFoldersArePickedFromOnTheirOwnScreens() {
        MusicLibraryAddActivity picker = openPicker();
        // Album row 0's second song is Candle, artist row 1's first is Anthem, genre row 2 holds
        // only Dune, and folder row 1's second song is Candle again.
        pickFrom(picker, AlbumListFragment.class, 0, TracksAddActivity.class, 2, 1, "Candle");
        pickFrom(picker, ArtistListFragment.class, 1, ArtistsTracksAddActivity.class, 2, 0, "Anthem");
        pickFrom(picker, GenresFragment.class, 2, GenreTracksAddActivity.class, 1, 0, "Dune");
        pickFrom(picker, FoldersFragment.class, 1, FolderTracksAddActivity.class, 2, 1, "Candle");
        // leaving the picker ends its mode
        picker.finish();
        // Finishing the picker is enough to set the shared ready flags' request type back to 0.
        assertEquals(0, LgxBoomBaseActivity.readyFlags().getRequestType());
    }

    @Test
    public void atMost500SongsArePicked() throws Exception {
        // Adds songs titled Z000 to Z495, 496 in all; with the five songs named in the other tests
        // they make the 501 rows that the list is checked for, one more than the limit.
        for (int i = 0; i < 496; i++)
            add("Many", String.format("%03d", i), String.format("Z%03d", i), "Zed", "Zed", null, 1, 0);
        MusicLibraryAddActivity picker = openPicker();
        SongsAddFragment songs = page(picker, SongsAddFragment.class);
        ListView list = list(songs, 501);
        songs.getView().findViewById(R.id.check_all_item).performClick();
        Launch.idle();
        // select all stops at the limit, which it tells
        assertTrue(Launch.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("500 songs"));
        assertEquals("500", ((TextView) songs.getView().findViewById(R.id.txt_num_check_item)).getText().toString());
        // the last song stays out
        ShadowAlertDialog.reset();
        // Row 500 is the 501st row, Z495 in title order; tapping it brings up a dialog again and
        // leaves the count at 500.
        pick(list, 500);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        done(songs);
        assertEquals(500, LgxBoomBaseActivity.getPendingTracks().size());
        // In title order the five named songs come first, so the 500 picked end at the 495th Z
        // song: 5 + 495 = 500, and index 499 holds Z494.
        assertEquals("Z494", LgxBoomBaseActivity.getPendingTracks().get(499).getTitle());
    }
}
