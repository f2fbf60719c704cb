package com.lge.media.lgxboom.musiclibrary;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.standin.MediaStoreStandIn;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The app started with a saved speaker near and a media store holding five songs: two albums of
 * two artists in Music/Rock and Music/Jazz, and one untagged-genre song in Download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public abstract class MusicLibraryTestBase {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    protected MediaStoreStandIn media;
    protected MainActivity main;
    protected File root;

    @Before
    public void startTheApp() throws Exception {
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        root = dir.getRoot();
        add("Music/Rock", "01", "Anthem", "Blue Lake", "Northern Lights", "Rock", 1, 2);
        add("Music/Rock", "02", "Beacon", "Blue Lake", "Northern Lights", "Rock", 2, 3);
        add("Music/Jazz", "01", "Cellar Door", "Coral Trio", "Late Set", "Jazz", 1, 2);
        add("Music/Jazz", "02", "Candle", "Coral Trio", "Late Set", "Jazz", 2, 2);
        add("Download", "dune", "Dune", "Amber Fields", "Sand", null, 1, 2);
        // a speaker saved from an earlier run, out of reach now: the phone plays its own music
        Launch.saved(new StandInSpeaker("LG PARTY-9", "00:11:22:AA:BB:CC"));
        main = Launch.main();
    }

    /** A song file in the media store, which the phone's player can also play. */
    protected void add(String folder, String name, String title, String artist, String album, String genre,
                       int track, int seconds) throws Exception {
        File file = SongFiles.mp3(root, folder, name, title, artist, album, genre, track, seconds);
        media.addFile(file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    /** "My phone" in the home screen's menu. */
    protected MusicLibraryActivity openLibrary() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.home_myphone_menu_item));
        return Launch.next(main, MusicLibraryActivity.class);
    }

    /** The library tab of the given class, once the pager has made it. */
    protected static <T extends Fragment> T tab(FragmentActivity activity, Class<T> type) {
        Fragment library = activity.getSupportFragmentManager().findFragmentByTag("MusicLibraryFragment");
        for (Fragment fragment : library.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment))
                return type.cast(fragment);
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** The list of a fragment's view (a sticky-header list or a plain one), waited for until it holds rows. */
    protected static ListView list(Fragment fragment, int rows) {
        View view = fragment.getView().findViewById(android.R.id.list);
        ListView list = view instanceof StickyListHeadersListView
                ? ((StickyListHeadersListView) view).getWrappedList() : (ListView) view;
        Launch.waitFor(fragment.getClass().getSimpleName() + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** Taps a row as the list does. */
    protected static void tap(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(null, position, adapter.getItemId(position));
        Launch.idle();
    }

    /** The texts shown in an activity, one a line. */
    protected static String texts(Activity activity) {
        return Launch.texts(activity.getWindow().getDecorView());
    }
}
