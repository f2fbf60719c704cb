package com.lge.media.lgxboom.device.multijukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.musiclibrary.SongFiles;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.MusicLibraryAddActivity;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.songs.SongsAddFragment;
import com.lge.media.lgxboom.standin.MediaStoreStandIn;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * The multi jukebox from the drawer: the phone joins the speaker's queue, adds songs of its
 * library, changes repeat and shuffle, removes songs and ends the jukebox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class MultiJukeboxTest {
    /**
     * Holds the generated mp3 files. JUnit creates a fresh folder for each test and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * These four are null until enter() sets them. The helpers read them.
     */
    private StandInSpeaker speaker;
    private MainActivity main;
    private MultiJukeBoxActivity jukebox;
    private MultiJukeBoxFragment fragment;

    @After
    public void end() {
        Launch.end();
    }

    /** A speaker with the jukebox (slot flag 17), a phone with three songs; the drawer's jukebox item. */
    private void enter() throws Exception {
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // The tests depend on picker rows 0, 1 and 2 showing Anthem, Beacon and Candle. add(0, 2)
        // yields Anthem and Candle, and add(1) yields Beacon.
        song(media, "Music", "01", "Anthem", "Blue Lake", "Northern Lights", "Rock", 1, 2);
        song(media, "Music", "02", "Beacon", "Blue Lake", "Northern Lights", "Rock", 2, 3);
        song(media, "Music", "03", "Candle", "Coral Trio", "Late Set", "Jazz", 1, 2);
        speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        speaker.setSlotFlags(17);
        // The phone appears in the speaker's jukebox user list under this adapter name, which is
        // what the wait at the end of enter() looks for.
        BluetoothAdapter.getDefaultAdapter().setName("Ann");
        // A fixed ANDROID_ID keeps the phone's identity the same on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0d15ea5");
        Launch.paired(speaker);
        Launch.saved(speaker);
        main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        main.navigateToItem(53);
        jukebox = Launch.next(main, MultiJukeBoxActivity.class);
        fragment = (MultiJukeBoxFragment) jukebox.getSupportFragmentManager().findFragmentByTag("MultiJukeBoxFragment");
        // The assertion below runs only after the join, so it checks the speaker's state once the
        // phone is in the jukebox.
        Launch.waitFor("the phone in the jukebox", () -> speaker.getJukeboxUsers().contains("Ann"));
        assertTrue(speaker.isJukeboxOn());
    }

    /** A song file in the media store, which the phone's player can also play. */
    private void song(MediaStoreStandIn media, String folder, String name, String title, String artist, String album,
                      String genre, int track, int seconds) throws Exception {
        // The last two arguments are the track number and the length in seconds.
        File file = SongFiles.mp3(dir.getRoot(), folder, name, title, artist, album, genre, track, seconds);
        media.addFile(file);
        // Registers this path with Robolectric's player: a duration of seconds * 1000 ms (2 s
        // gives 2000) and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    /** The texts of a row of the queue. */
    private String row(int position) {
        // A null convertView makes the adapter build a fresh row, so the texts reflect its current
        // data. For example, row 0 reads "Anthem\nBlue Lake - Northern Lights": the title, then
        // artist and album.
        return Launch.texts(queue().getAdapter().getView(position, null, queue()));
    }

    private ListView queue() {
        // The list is looked up again on each call rather than cached.
        return fragment.getView().findViewById(android.R.id.list);
    }

    /** The add button, then the songs picked in the track picker at the given rows. */
    private void add(int... rows) {
        fragment.getView().findViewById(R.id.mjb_header_addplaylist).performClick();
        // Waits until the jukebox has started the picker, before Launch.next picks it up.
        Launch.waitFor("the picker", () -> shadowOf(jukebox).peekNextStartedActivity() != null);
        MusicLibraryAddActivity picker = Launch.next(jukebox, MusicLibraryAddActivity.class);
        // The songs tab lives among the child fragments of the tagged fragment. If none is a
        // SongsAddFragment, songs stays null and the next line fails.
        Fragment tabs = picker.getSupportFragmentManager().findFragmentByTag("MusicLibrarySongAddFragment");
        SongsAddFragment songs = null;
        for (Fragment page : tabs.getChildFragmentManager().getFragments())
            if (page instanceof SongsAddFragment)
                songs = (SongsAddFragment) page;
        // The sticky-header view wraps a plain ListView. Each row it returns is a WrapperView,
        // whose getItem() is the row that takes the click.
        ListView list = ((StickyListHeadersListView) songs.getView().findViewById(android.R.id.list)).getWrappedList();
        // The adapter may still be null while the songs load, so the count of 3 is checked only
        // once it exists.
        Launch.waitFor("the phone's songs", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        for (int row : rows) {
            ((WrapperView) list.getAdapter().getView(row, null, list)).getItem().performClick();
            // Idles after each pick so one click settles before the next.
            Launch.idle();
        }
        songs.getView().findViewById(R.id.btn_done).performClick();
        // Idling after Done lets that click finish before the result is carried back to the
        // jukebox.
        Launch.idle();
        Launch.result(picker, jukebox);
    }

    @Test
    public void songsAddedFromThePhoneReachTheSpeakersQueueAndTheJukeboxEnds() throws Exception {
        enter();
        add(0, 2);
        // The speaker keeps the songs in the order they were picked.
        Launch.waitFor("the songs at the speaker", () -> speaker.getJukeboxTitles().equals(List.of("Anthem", "Candle")));
        Launch.waitFor("the queue shown", () -> queue().getAdapter().getCount() == 2);
        assertTrue(row(0), row(0).contains("Anthem\nBlue Lake - Northern Lights"));

        // Exit asks for confirmation. Only the dialog's positive button turns the speaker's
        // jukebox off and finishes the screen.
        jukebox.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
        Launch.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.waitFor("the jukebox off", () -> !speaker.isJukeboxOn());
        Launch.waitFor("the screen closed", jukebox::isFinishing);
    }

    @Test
    public void songsAddedASecondTimeJoinTheQueue() throws Exception {
        enterWithTwoSongs();
        add(1);
        // A second add appends to the queue, so Beacon comes after the two songs already there.
        Launch.waitFor("the third song at the speaker", () -> speaker.getJukeboxTitles().equals(List.of("Anthem", "Candle", "Beacon")));
        Launch.waitFor("the queue shown", () -> queue().getAdapter().getCount() == 3);
    }

    @Test
    public void theCoachMarksFollowTheTutorialSetting() throws Exception {
        enter();
        // The skip button is searched from the window's decor view rather than the fragment's
        // view.
        View skip = jukebox.getWindow().getDecorView().findViewById(R.id.coach_mark_skip_button);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        // stored under the flag the settings' tutorial toggle and the terms set
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", 0)
                .getBoolean("tutorial_mjukebox_on_off", true));
    }

    /** Two songs in the queue, as the speaker tells them back. */
    private void enterWithTwoSongs() throws Exception {
        enter();
        add(0, 2);
        Launch.waitFor("the queue shown", () -> queue().getAdapter().getCount() == 2);
        // Waits for the speaker to hold both titles while the screen is still open, so the tests
        // that follow start from a settled two-song queue.
        Launch.waitFor("the list settled", () -> !jukebox.isFinishing() && speaker.getJukeboxTitles().size() == 2);
    }

    @Test
    public void repeatShuffleAndATappedRowGoToTheSpeakerWhichTellsItsState() throws Exception {
        enterWithTwoSongs();
        // The repeat button cycles: the first tap gives the speaker 1 (repeat one), the second
        // gives 4 (repeat all). Each button's content description follows the state the speaker
        // reports back.
        fragment.getView().findViewById(R.id.playback_repeat_button).performClick();
        Launch.waitFor("repeat one at the speaker", () -> speaker.getJukeboxRepeat() == 1);
        Launch.waitFor("repeat one shown", () -> fragment.getView().findViewById(R.id.playback_repeat_button)
                .getContentDescription().equals(jukebox.getString(R.string.label_repeat_one)));
        fragment.getView().findViewById(R.id.playback_repeat_button).performClick();
        Launch.waitFor("repeat all at the speaker", () -> speaker.getJukeboxRepeat() == 4);
        fragment.getView().findViewById(R.id.playback_shuffle_button).performClick();
        Launch.waitFor("shuffle at the speaker", () -> speaker.getJukeboxShuffle() == 1);
        Launch.waitFor("shuffle shown", () -> fragment.getView().findViewById(R.id.playback_shuffle_button)
                .getContentDescription().equals(jukebox.getString(R.string.label_shuffle_on)));
        // Turning shuffle on leaves the repeat value where it was.
        assertEquals(4, speaker.getJukeboxRepeat());

        // Position 1 is the second row, Candle. The speaker's playing index is zero-based, so it
        // becomes 1.
        queue().performItemClick(null, 1, 1);
        Launch.waitFor("the second song playing", () -> speaker.getJukeboxPlaying() == 1);
    }

    @Test
    public void aRemovedSongLeavesTheSpeakersQueueUnlessTheSpeakerIsBusy() throws Exception {
        enterWithTwoSongs();
        // While the speaker is busy, the removal only shows the busy toast and leaves both titles
        // in place.
        speaker.setJukeboxBusy(true);
        // The same row view serves both removal attempts.
        View row = queue().getAdapter().getView(0, null, queue());
        row.findViewById(R.id.list_item_overflow_menu).performClick();
        // Calls the fragment's menu handler directly with a RoboMenuItem instead of going through
        // a popup menu.
        fragment.onMenuItemClick(new RoboMenuItem(R.id.remove_from_playlist));
        Launch.waitFor("the busy toast", () -> jukebox.getString(R.string.busy_state).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("Anthem", "Candle"), speaker.getJukeboxTitles());

        speaker.setJukeboxBusy(false);
        row.findViewById(R.id.list_item_overflow_menu).performClick();
        fragment.onMenuItemClick(new RoboMenuItem(R.id.remove_from_playlist));
        // Removing row 0 drops Anthem, leaving Candle alone on the speaker and in the list.
        Launch.waitFor("one song at the speaker", () -> speaker.getJukeboxTitles().equals(List.of("Candle")));
        Launch.waitFor("one song shown", () -> queue().getAdapter().getCount() == 1);
        assertTrue(row(0).contains("Candle"));
    }
}
