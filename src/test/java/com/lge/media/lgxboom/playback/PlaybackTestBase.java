package com.lge.media.lgxboom.playback;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivity;
import com.lge.media.lgxboom.musiclibrary.SongFiles;
import com.lge.media.lgxboom.songs.BaseTracksFragment;
import com.lge.media.lgxboom.standin.MediaStoreStandIn;
import com.lge.media.lgxboom.standin.StandInSpeaker;
import com.lge.media.lgxboom.util.PermissionUtils;

import org.junit.After;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The app started with a media store of three songs of one album (3, 4 and 5 seconds long), each
 * a real small MP3 file that the phone's player can play. The speaker saved from an earlier run
 * is out of reach, so the phone plays its own music.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public abstract class PlaybackTestBase {
    protected static final String SPEAKER = "LG PARTY-9";
    protected static final String ADDRESS = "00:11:22:AA:BB:CC";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    protected MediaStoreStandIn media;
    protected MainActivity main;
    protected final File[] files = new File[3];
    private int songCount;

    @Before
    public void startTheApp() throws Exception {
        newProcess();
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        files[0] = add("01", "Anthem", 3);
        files[1] = add("02", "Beacon", 4);
        files[2] = add("03", "Comet", 5);
        placeSpeaker();
        main = Launch.main();
    }

    /** The app ends; the tests that run next in this JVM find none of the player's state. */
    @After
    public void endTheApp() {
        Launch.end();
        newProcess();
    }

    /** Where the speaker is: saved from an earlier run, out of reach now. */
    protected void placeSpeaker() {
        Launch.saved(new StandInSpeaker(SPEAKER, ADDRESS));
    }

    /**
     * The app's state as a new process has it: the player's queue, modes and session are held in
     * static fields, which the tests of one run share.
     */
    protected static void newProcess() {
        for (String field : new String[]{"queueStore", "mediaSession", "notifier", "database"})
            ReflectionHelpers.setStaticField(BasePlaybackService.class, field, null);
        ReflectionHelpers.setStaticField(BasePlaybackService.class, "playlist", Collections.synchronizedList(new LinkedList<Song>()));
        BasePlaybackService.setCurrentIndex(-1);
        BasePlaybackService.setPosition(0);
        BasePlaybackService.setCurrentTrack(null);
        BasePlaybackService.setShuffle(false);
        BasePlaybackService.setRepeatMode(BasePlaybackService.RepeatMode.NONE);
        BasePlaybackService.setMuted(false);
        BasePlaybackService.setSavedVolume(-1);
        LgxBoomBaseActivity.resetPlaybackState();
        PermissionUtils.storageGranted = false;
    }

    /** A song file in the media store, which the phone's player can play for its length. */
    protected File add(String name, String title, int seconds) throws Exception {
        File file = SongFiles.mp3(dir.getRoot(), "Music", name, title, "Blue Lake", "Northern Lights", "Rock",
                Integer.parseInt(name), seconds);
        return add(file, seconds);
    }

    /** An audio file in the media store, which the phone's player plays for the given time. */
    protected File add(File file, int seconds) {
        media.addFile(file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        songCount++;
        return file;
    }

    /** "My phone" from the home screen's menu: its songs tab, once it lists every song. */
    protected BaseTracksFragment songsTab() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.home_myphone_menu_item));
        MusicLibraryActivity library = Launch.next(main, MusicLibraryActivity.class);
        Fragment tabs = library.getSupportFragmentManager().findFragmentByTag("MusicLibraryFragment");
        BaseTracksFragment songs = null;
        for (Fragment f : tabs.getChildFragmentManager().getFragments())
            if (f instanceof BaseTracksFragment)
                songs = (BaseTracksFragment) f;
        ListView list = songsList(songs);
        Launch.waitFor("the songs", () -> list.getAdapter() != null && list.getAdapter().getCount() == songCount);
        return songs;
    }

    protected static ListView songsList(BaseTracksFragment songs) {
        View view = songs.getView().findViewById(android.R.id.list);
        return view instanceof StickyListHeadersListView ? ((StickyListHeadersListView) view).getWrappedList() : (ListView) view;
    }

    /** A tap on a row of the songs tab. */
    protected MusicLibraryActivity playFromLibrary(int row) {
        BaseTracksFragment songs = songsTab();
        ListView list = songsList(songs);
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        Launch.idle();
        return (MusicLibraryActivity) songs.getActivity();
    }

    protected static PlaybackService service() {
        return LgxBoomBaseActivity.getPlaybackService();
    }

    /** The phone's player that the service plays with. */
    protected static ShadowMediaPlayer player() {
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(service(), "mediaPlayer");
        return shadowOf(mediaPlayer);
    }

    protected String playing() {
        DataSource source = player().getDataSource();
        for (File file : files)
            if (DataSource.toDataSource(file.getPath()).equals(source))
                return file.getName();
        return null;
    }

    protected static List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (Song song : new ArrayList<>(BasePlaybackService.getPlaylist()))
            titles.add(song.getTitle());
        return titles;
    }

    protected static PlaybackFragment panel(Activity activity) {
        return (PlaybackFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("playback_fragment");
    }

    protected static View panelView(Activity activity, int id) {
        return panel(activity).getView().findViewById(id);
    }

    /** The texts the panel shows, one a line. */
    protected static String panelTexts(Activity activity) {
        return Launch.texts(panel(activity).getView());
    }

    /** A short press, as the panel's buttons that also take a long press get it. */
    protected static void press(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        Launch.idle();
    }

    /** The time passes for the main looper, where the player and the panel run. */
    protected static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
