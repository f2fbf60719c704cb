package com.lge.media.lgxboom.playlists;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivity;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryTestBase;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.MusicLibraryAddActivity;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.songs.SongsAddFragment;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.playlists.userplaylists.UserPlaylistsFragment;
import com.lge.media.lgxboom.songs.BaseTracksFragment;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * The app started as in the music library tests: the songs tab lists Anthem, Beacon, Candle,
 * Cellar Door and Dune, and the home screen's menu opens the playlists.
 */
public abstract class PlaylistsTestBase extends MusicLibraryTestBase {

    /**
     * Starts the app as a new process would: the tests share one class loader, so the queue and
     * the playlist database that the static fields hold are dropped first.
     */
    @Before
    @Override
    public void startTheApp() throws Exception {
        BasePlaybackService.clearPlaybackQueue();
        OpenHelperManager.setHelper(null);
        ReflectionHelpers.setStaticField(BasePlaybackService.class, "database", null);
        super.startTheApp();
    }

    /** "Playlists" in the home screen's menu: the tab host opens on "My playlists". */
    protected PlaylistsTabHostActivity openPlaylists() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.home_playlist_menu_item));
        return Launch.next(main, PlaylistsTabHostActivity.class);
    }

    /** The playlists page of the given class. */
    protected static <T extends Fragment> T page(PlaylistsTabHostActivity host, Class<T> type) {
        Fragment tabs = host.getSupportFragmentManager().findFragmentByTag("PlaylistTabHostFragment");
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment))
                return type.cast(fragment);
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The list of a playlist screen, waited for until it holds the given number of rows. */
    protected static ListView rows(Fragment fragment, int count) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Launch.waitFor(fragment.getClass().getSimpleName() + " with " + count + " rows",
                () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /** The texts of each row, on one line. */
    protected static List<String> shown(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(Launch.texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' '));
        return rows;
    }

    /** The title of each row. */
    protected static List<String> titles(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.list_item_title)).getText().toString());
        }
        return rows;
    }

    /** Opens a row's overflow menu and picks an item of it (the fragment is the menu's listener). */
    protected static void menu(BaseMusicFragment fragment, ListView list, int position, int item) {
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.list_item_overflow_menu).performClick();
        fragment.onMenuItemClick(new RoboMenuItem(item));
        Launch.idle();
    }

    /** Drags a row of a drag-sort list and drops it at another position. */
    protected static void drop(ListView list, int from, int to) {
        DragSortListView.DropListener listener = ReflectionHelpers.getField(list, "mDropListener");
        listener.drop(from, to);
        Launch.idle();
    }

    /** Plays songs of the library's songs tab one after another, each a tap on its row. */
    protected void play(int... positions) {
        MusicLibraryActivity library = openLibrary();
        ListView list = list(tab(library, BaseTracksFragment.class), 5);
        for (int position : positions) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            tap(list, position);
            Launch.waitFor("playing", () -> BasePlaybackService.getCurrentIndex() == position);
        }
        library.finish();
        Launch.result(library, main);
    }

    /** The titles of the playback queue. */
    protected static List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (Song song : new ArrayList<>(BasePlaybackService.getPlaylist()))
            titles.add(song.getTitle());
        return titles;
    }

    /** The dialog the "New playlist" row opens, and its name field. */
    protected static AlertDialog newPlaylistDialog(View row) {
        row.performClick();
        Launch.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static EditText name(AlertDialog dialog) {
        return dialog.findViewById(R.id.new_playlist_name);
    }

    /**
     * Makes a playlist as the user does: "New playlist" on the playlists page, a name, then the
     * songs of the given rows picked in the songs tab of the library picker.
     */
    protected static void create(PlaylistsTabHostActivity host, String playlist, int... songs) {
        UserPlaylistsFragment page = page(host, UserPlaylistsFragment.class);
        int count = page.getView().<ListView>findViewById(android.R.id.list).getAdapter().getCount();
        AlertDialog dialog = newPlaylistDialog(page.getView().findViewById(R.id.layout_create_new_playlist));
        name(dialog).setText(playlist);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        MusicLibraryAddActivity picker = Launch.next(host, MusicLibraryAddActivity.class);
        pick(picker, songs);
        picker.findViewById(R.id.btn_done).performClick();
        Launch.idle();
        Launch.result(picker, host);
        rows(page, count + 1);
    }

    /** Picks songs in the picker's songs tab, which opens in selection mode: a tap on each row. */
    protected static void pick(MusicLibraryAddActivity picker, int... songs) {
        Fragment tabs = picker.getSupportFragmentManager().findFragmentByTag("MusicLibrarySongAddFragment");
        SongsAddFragment tab = null;
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (fragment instanceof SongsAddFragment)
                tab = (SongsAddFragment) fragment;
        }
        ListView list = list(tab, 5);
        for (int song : songs)
            ((WrapperView) list.getAdapter().getView(song, null, list)).getItem().performClick();
        Launch.idle();
    }
}
