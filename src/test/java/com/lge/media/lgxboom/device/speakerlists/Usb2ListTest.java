package com.lge.media.lgxboom.device.speakerlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.device.SpeakerDevice;
import com.lge.media.lgxboom.device.djmode.DjModeMixOnActivity;
import com.lge.media.lgxboom.device.djmode.DjModeMixOnTest;
import com.lge.media.lgxboom.device.filelist.DeviceUsb2FileListActivity;
import com.lge.media.lgxboom.device.filelist.UsbFileListFragment;
import com.lge.media.lgxboom.device.folderlist.DeviceUsb2FolderListActivity;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The second USB deck's folders, opened from the two-deck DJ screen with the mix on: its folders
 * come page by page, a folder's files are listed and a file plays on that deck.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class Usb2ListTest {
    @After
    public void end() {
        Launch.end();
    }

    @Test
    public void aFileOfTheSecondUsbPlaysFromTheDjScreen() {
        // A speaker with a second deck (USB2) and Mix-On (slot flag 9), as DjModeMixOnTest sets it up
        StandInSpeaker speaker = DjModeMixOnTest.mixOnSpeaker("00:11:22:AA:BB:CC");
        for (int i = 0; i < 11; i++)
            speaker.addFolder(String.format("Folder %02d", i), "a.mp3");
        speaker.addFolder("Party", "Track 0.mp3", "Track 1.mp3", "Track 2.mp3");
        DjModeMixOnActivity decks = DjModeMixOnTest.openDecks();
        SpeakerDevice device = LgxBoomBaseActivity.getBluetoothService().getConnectedDevice();
        decks.findViewById(R.id.dj_mix_on_button).performClick();
        Launch.waitFor("the mix on", device::isMixOn);

        // The right deck's panel opens the second USB's folders: 12, in two pages
        decks.findViewById(R.id.dj_mix_on_right_info_layout).performClick();
        DeviceUsb2FolderListActivity usb2 = Launch.next(decks, DeviceUsb2FolderListActivity.class);
        ListView folders = usb2.getSupportFragmentManager().findFragmentByTag("DeviceFolderListFragment")
                .getView().findViewById(android.R.id.list);
        Launch.waitFor("12 folders", () -> folders.getAdapter().getCount() == 12);

        folders.performItemClick(null, 11, 11);
        DeviceUsb2FileListActivity files = Launch.next(usb2, DeviceUsb2FileListActivity.class);
        UsbFileListFragment party = (UsbFileListFragment) files.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView rows = party.getView().findViewById(android.R.id.list);
        // the header, then the files
        Launch.waitFor("3 files", () -> rows.getAdapter().getCount() == 4);
        assertTrue(Launch.texts(party.getView()).contains("Party\n/Party\n3 songs"));

        rows.performItemClick(null, 3, 3);
        // the third file of the last folder, 11 files before it, on the second deck
        Launch.waitFor("the file playing", () -> speaker.getPlayingFile() == 13);
        Launch.waitFor("the second deck playing", device::isDjStarted);
        assertEquals(13, device.getPresetGroup());
    }
}
