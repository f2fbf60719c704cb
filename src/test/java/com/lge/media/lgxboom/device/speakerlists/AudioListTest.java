/*
 * Drives the app through a CD on a speaker. A StandInSpeaker gets two folders of two files each
 * and is paired and saved, and then the main screen starts. Once the app is connected and the
 * device reports its browse mode, drawer item 1 opens the audio list. That list's third row opens
 * the second folder's files, and that list's third row starts playback. Each step waits for state
 * that comes back over the speaker link, so later lookups depend on the earlier screens and the
 * device being there.
 */
package com.lge.media.lgxboom.device.speakerlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.SubActivity;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.device.SpeakerDevice;
import com.lge.media.lgxboom.device.audiolist.DeviceAudioListFragment;
import com.lge.media.lgxboom.device.filelist.DeviceFileListActivity;
import com.lge.media.lgxboom.device.filelist.DeviceFileListFragment;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A CD of folders on the speaker, browsed from the drawer's CD item, and one of its files played. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class AudioListTest {

    /**
     * JUnit runs this after every test, whether it passed or failed, so Launch.end is reached even
     * when a waitFor or an assert throws.
     */
    @After
    public void end() {
        Launch.end();
    }

    @Test
    public void aCdsFoldersOpenOnTheirFilesAndOnePlays() {
        // The speaker is fully set up before Launch.paired, Launch.saved and Launch.main, so it
        // does not change once the app is talking to it.
        StandInSpeaker speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        speaker.setSources(StandInSpeaker.SOURCE_BLUETOOTH, StandInSpeaker.SOURCE_CD);
        speaker.startOn(StandInSpeaker.SOURCE_CD);
        speaker.setCdLayout(1);
        speaker.setFeature(1, 15);
        // Files count 0-based across folders in the order they are added: One 0, Two 1, Three 2,
        // Four 3.
        speaker.addFolder("Side A", "One.mp3", "Two.mp3");
        speaker.addFolder("Side B", "Three.mp3", "Four.mp3");
        Launch.paired(speaker);
        Launch.saved(speaker);
        MainActivity main = Launch.main();
        // The home screen and the connected device are read only after the connection is seen.
        Launch.waitFor("the speaker connected", Launch::connected);
        Launch.waitFor("the speaker on home", () -> Launch.texts(main.getWindow().getDecorView()).contains("LG PARTY-9"));
        SpeakerDevice device = LgxBoomBaseActivity.getBluetoothService().getConnectedDevice();
        // Waits until the device reports browse mode 1, the same value given to setCdLayout,
        // before the drawer is used.
        Launch.waitFor("the CD's layout", () -> device.getBrowseMode() == 1);

        main.navigateToItem(1);
        SubActivity cd = Launch.next(main, SubActivity.class);
        DeviceAudioListFragment audio = (DeviceAudioListFragment) cd.getSupportFragmentManager()
                .findFragmentByTag("DeviceAudioListFragment");
        ListView list = audio.getView().findViewById(android.R.id.list);
        // the (hidden) header, then the folders
        Launch.waitFor("2 folders", () -> list.getAdapter().getCount() == 3);

        // Position 0 is the hidden header, so position 2 is the second folder, Side B. Only the
        // position and id matter, so the view is null.
        list.performItemClick(null, 2, 2);
        DeviceFileListActivity open = Launch.next(cd, DeviceFileListActivity.class);
        DeviceFileListFragment sideB = (DeviceFileListFragment) open.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        ListView rows = sideB.getView().findViewById(android.R.id.list);
        // The count is 3: the header plus Side B's two files.
        Launch.waitFor("its 2 files", () -> rows.getAdapter().getCount() == 3);
        // The header shows the folder's name and then its path, one per line.
        assertTrue(Launch.texts(sideB.getView()).contains("Side B\n/Side B"));

        // Position 2 is Side B's second file, Four.mp3. It is file 3 in the 0-based count, which
        // is what the speaker must report playing.
        rows.performItemClick(null, 2, 2);
        Launch.waitFor("playing", device::isPlaying);
        assertEquals(3, speaker.getPlayingFile());
    }
}
