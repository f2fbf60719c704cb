/*
 * Covers the speaker's USB folder list. openLastFolder builds a speaker with twelve one-file
 * folders plus a thirteen-file Party folder, connects the app, opens drawer item 4 and then
 * Party's file list. It leaves the speaker, the connected device and the file-list activity in
 * fields for the tests. One test taps a file and checks that the speaker, the app and the row's
 * accessibility label agree on what plays. The other starts content sharing from a row's menu,
 * confirms it, and then cancels it from the sharing dialog.
 */
package com.lge.media.lgxboom.device.speakerlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.SubActivity;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.device.SpeakerDevice;
import com.lge.media.lgxboom.device.filelist.DeviceFileListActivity;
import com.lge.media.lgxboom.device.filelist.DeviceFileListFragment;
import com.lge.media.lgxboom.device.folderlist.DeviceFolderListFragment;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The speaker's USB folders, opened from the drawer: its folders and a folder's files come page
 * by page, a file plays, and a file's content is shared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class FolderListTest {
    /**
     * This field and the next two are set only by openLastFolder, so every test must call it
     * before reading them.
     */
    private StandInSpeaker speaker;
    private SpeakerDevice device;
    /**
     * The activity opened on Party; the tests look up its fragments, dialogs and strings here.
     */
    private DeviceFileListActivity files;

    @After
    public void end() {
        Launch.end();
    }

    /** USB from the drawer, then the last of 13 folders (two pages), then its 13 files (two pages). */
    private DeviceFileListFragment openLastFolder(int... slotFlags) {
        speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        // the phone's id, from which the app makes the address it tells the speaker
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0d15ea5");
        // With no arguments, the speaker's slot flags are left as they are.
        if (slotFlags.length > 0)
            speaker.setSlotFlags(slotFlags);
        speaker.setFeature(4, 15);
        // Twelve folders of one file each come first, so Party's files start at overall index 12,
        // counting from 0.
        for (int i = 0; i < 12; i++)
            speaker.addFolder(String.format("Folder %02d", i), "a.mp3");
        String[] tracks = new String[13];
        for (int i = 0; i < tracks.length; i++)
            tracks[i] = String.format("Track %02d.mp3", i);
        // Party is added last, so it is row 12 of the folder list.
        speaker.addFolder("Party", tracks);
        Launch.paired(speaker);
        Launch.saved(speaker);
        MainActivity main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        Launch.waitFor("the speaker on home", () -> Launch.texts(main.getWindow().getDecorView()).contains("LG PARTY-9"));
        device = LgxBoomBaseActivity.getBluetoothService().getConnectedDevice();
        // Drawer item 4 is used only once the device reports flag 4.
        Launch.waitFor("the speaker's sources", () -> device.isFlagAt(4));

        main.navigateToItem(4);
        SubActivity usb = Launch.next(main, SubActivity.class);
        DeviceFolderListFragment folders = (DeviceFolderListFragment) usb.getSupportFragmentManager()
                .findFragmentByTag("DeviceFolderListFragment");
        ListView list = folders.getView().findViewById(android.R.id.list);
        // There is one row per folder and no header here, unlike the file list below.
        Launch.waitFor("13 folders", () -> list.getAdapter().getCount() == 13);

        // Position 12 is Party, the last folder.
        list.performItemClick(null, 12, 12);
        files = Launch.next(usb, DeviceFileListActivity.class);
        DeviceFileListFragment party = (DeviceFileListFragment) files.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        ListView rows = party.getView().findViewById(android.R.id.list);
        // the header, then the files
        Launch.waitFor("13 files", () -> rows.getAdapter().getCount() == 14);
        // the folder's own count, not the index its files start at
        assertTrue(Launch.texts(party.getView()).contains("Party\n/Party\n13 songs"));
        return party;
    }

    /**
     * Builds the row fresh from the adapter for the given position, so it works whether or not
     * that row is laid out and reflects the adapter's current data.
     */
    private static View row(DeviceFileListFragment fragment, int position) {
        ListView rows = fragment.getView().findViewById(android.R.id.list);
        return rows.getAdapter().getView(position, null, rows);
    }

    @Test
    public void aFileOfAFolderPlaysAndIsMarked() {
        DeviceFileListFragment party = openLastFolder();
        ListView rows = party.getView().findViewById(android.R.id.list);
        // Position 0 is the header, so position 3 is Party's third file, Track 02.
        rows.performItemClick(null, 3, 3);
        Launch.waitFor("playing", device::isPlaying);
        // the third file of the last folder: 12 files come before it
        assertEquals(14, speaker.getPlayingFile());
        // The app's own song index agrees with the speaker: 12 earlier files plus position 2 in
        // Party gives 14.
        assertEquals(14, device.getSongIndex());
        // The tapped row's content description ends with the selected label, which is how the
        // playing file is marked.
        assertTrue(row(party, 3).findViewById(R.id.device_file_name).getContentDescription().toString()
                .endsWith(files.getString(R.string.label_selected)));
    }

    @Test
    public void aFilesContentIsSharedFromItsMenuAndCancelled() {
        // the speaker offers content sharing (slot flag 11)
        DeviceFileListFragment party = openLastFolder(11);
        // Opens the row's overflow menu, then hands the sharing item straight to the fragment's
        // menu listener.
        row(party, 3).findViewById(R.id.list_item_overflow_menu).performClick();
        party.onMenuItemClick(new RoboMenuItem(R.id.contentsharing));
        // Lets the confirmation dialog appear before it is read.
        Launch.idle();
        // Confirming makes the speaker report file 14, Party's third file, as the one being
        // shared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.waitFor("sharing at the speaker", () -> speaker.getSharingFile() == 14);
        Launch.waitFor("the sharing dialog", () -> files.getSupportFragmentManager().findFragmentByTag("content_sharing_dialog") != null);

        // Cancelling from the sharing dialog's negative button makes the speaker report -1, and
        // the dialog fragment is removed.
        DialogFragment sharing = (DialogFragment) files.getSupportFragmentManager().findFragmentByTag("content_sharing_dialog");
        ((AlertDialog) sharing.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Launch.waitFor("sharing cancelled at the speaker", () -> speaker.getSharingFile() == -1);
        Launch.waitFor("the dialog closed", () -> files.getSupportFragmentManager().findFragmentByTag("content_sharing_dialog") == null);
    }
}
