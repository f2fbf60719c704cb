/*
 * Covers the sampler creator's list of recordings and its send to a pad of the connected speaker.
 * A media content provider is registered under the "media" authority before each test, so the
 * screen's list comes from the rows the tests add, and each test opens the sampler from the main
 * screen. The send tests record a short take, register it, choose a pad and confirm, then read the
 * sending dialog's progress and result while the speaker holds or refuses the file. One test
 * checks that a row whose file is gone is removed from the store and left out of the list, and one
 * checks the pads layout the speaker's pad type picks.
 */
package com.lge.media.lgxboom.device.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.device.samplercreator.SamplerCreatorActivity;
import com.lge.media.lgxboom.standin.MediaStoreStandIn;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;

/** A recording of the sampler creator, listed from the media store (a file gone is dropped) and sent to a pad of the speaker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class RecordingSendTest {
    private StandInSpeaker speaker;
    /**
     * Set up fresh for each test; rows added through it are what the sampler screen lists.
     */
    private MediaStoreStandIn media;

    @Before
    public void speakerAndMedia() {
        // Registers the provider under the "media" authority, so the screen's media queries and
        // deletes reach it.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
    }

    @After
    public void endApp() {
        // Lets any held file answer go before the app ends, so a test that held it does not leave
        // the transfer waiting.
        speaker.letFileAnswer();
        Launch.end();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordingIsListedAndSentToAPadWithItsProgress() throws Exception {
        // With the answer held, the progress can reach 100 while the result is not yet shown, so
        // the two are seen one after the other.
        speaker.holdFileAnswer();
        Dialog sending = recordAndSend();
        ProgressBar progress = sending.findViewById(R.id.soundcapsule_progress);
        Launch.waitFor("the whole file's progress shown", () -> progress.getProgress() == 100);
        // Releasing the answer lets the speaker's result replace the progress.
        speaker.letFileAnswer();
        Launch.waitFor("the speaker's result shown", () -> Launch.texts(sending.getWindow().getDecorView()).contains("Party starter is done."));
        assertEquals(1, speaker.getFiles().size());
        // The speaker received exactly the bytes of the file that was recorded.
        assertArrayEquals(Files.readAllBytes(recording.toPath()), speaker.getFiles().get(0));
        // After the result, the dialog shows its negative button.
        assertTrue(((AlertDialog) sending).getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void aFileTheSpeakerRefusesShowsTheFailure() throws Exception {
        // The speaker refuses the file, so none is stored and the dialog shows the failure text.
        speaker.setFileRefused(true);
        Dialog sending = recordAndSend();
        Launch.waitFor("the failure shown", () -> Launch.texts(sending.getWindow().getDecorView()).contains("This file type is not supported."));
        assertTrue(speaker.getFiles().isEmpty());
    }

    @Test
    public void aRecordingWhoseFileIsGoneIsDroppedFromTheList() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "LG Audio bluetooth/recordings/samplercreator");
        dir.mkdirs();
        File kept = new File(dir, "File name_261218_1.wav");
        File gone = new File(dir, "File name_261218_2.wav");
        // Both files are 44 bytes, the size of an empty WAV header, and both get a media row.
        Files.write(kept.toPath(), new byte[44]);
        Files.write(gone.toPath(), new byte[44]);
        media.addFile(kept);
        // The row id of the file about to be deleted is kept, so the test can query that row
        // afterwards.
        Uri goneRow = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.addFile(gone));
        // Only the file is deleted; its media row stays until the screen finds the file missing.
        gone.delete();

        // The screen deletes the media row of the file that is gone and lists the other
        RecyclerView list = openSampler().findViewById(android.R.id.list);
        // One row listed means the row whose file is gone was left out.
        Launch.waitFor("one recording listed", () -> list.getAdapter().getItemCount() == 1);
        // The gone file's row returns no rows, so the screen deleted it from the store and did not
        // just hide it.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(goneRow, null, null, null, null)) {
            assertEquals(0, row.getCount());
        }
    }

    @Test
    public void thePadsDialogShowsTheSpeakersFourPads() throws Exception {
        // The speaker's pads (asked with its DJ effects) are four a group
        speaker.setDjEffects(true);
        // Pad type 4 selects the four-pad layout; the six-pad layout stays hidden.
        speaker.setPadType(4);
        File dir = new File(Environment.getExternalStorageDirectory(), "LG Audio bluetooth/recordings/samplercreator");
        dir.mkdirs();
        File wav = new File(dir, "File name_261218_1.wav");
        Files.write(wav.toPath(), new byte[44]);
        media.addFile(wav);
        AlertDialog pads = padDialog(openSampler(), "File name_261218_1");
        assertTrue(pads.findViewById(R.id.sampler_creator_pad_four_button_layout).isShown());
        assertFalse(pads.findViewById(R.id.sampler_creator_pad_six_button_layout).isShown());
    }

    private SamplerCreatorActivity openSampler() {
        Launch.paired(speaker);
        Launch.saved(speaker);
        MainActivity main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        // 55 is the sampler creator's drawer item.
        main.navigateToItem(55);
        return Launch.next(main, SamplerCreatorActivity.class);
    }

    /**
     * Set by recordAndSend and compared with the bytes the speaker received.
     */
    private File recording;

    /** The pads dialog of the one recording listed, titled title, from its menu's send to the speaker. */
    private static AlertDialog padDialog(SamplerCreatorActivity sampler, String title) {
        // Expects exactly one listed recording and uses row 0.
        RecyclerView list = sampler.findViewById(android.R.id.list);
        Launch.waitFor("the recording listed", () -> list.getAdapter().getItemCount() == 1);
        // Creates and binds a holder for row 0 by hand, so its title can be read and its menu
        // clicked.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        assertTrue(Launch.texts(row.itemView).contains(title));
        row.itemView.findViewById(R.id.list_item_overflow_menu).performClick();
        // The tag reads "Mp3RecordingFragment" even on the sampler screen; the test looks the
        // fragment up by that tag.
        RecordingFragment fragment = (RecordingFragment) sampler.getSupportFragmentManager().findFragmentByTag("Mp3RecordingFragment");
        // Calls the menu handler directly with the send item, the same handler the overflow menu
        // would call.
        fragment.onMenuItemClick(new RoboMenuItem(R.id.send_sampler_creator_file_to_speaker));
        // The send item opens the pads dialog, which is then the latest alert dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Records on the sampler creator screen, lists the file as the phone's scanner does and sends it to the party starter pad. */
    private Dialog recordAndSend() throws Exception {
        SamplerCreatorActivity sampler = openSampler();
        // 4410 made-up samples keep the take short.
        MadeUpSamples microphone = new MadeUpSamples(4410);
        ShadowAudioRecord.setSource(microphone);
        sampler.findViewById(R.id.recording_rec_button).performClick();
        Launch.waitFor("the made-up samples read", microphone::allRead);
        sampler.findViewById(R.id.recording_rec_button).performClick();
        Launch.waitFor("the recording scanned", () -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        // The dialog shown once the recording stops is dismissed, so the next latest alert dialog
        // is the pads dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        recording = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        // Registers the recording in the media store as the phone's scanner would, so the screen
        // lists it.
        media.call("scan_file", recording.getPath(), null);

        // The listed title is the file name without its four-character ".wav".
        AlertDialog pads = padDialog(sampler, recording.getName().substring(0, recording.getName().length() - 4));
        pads.findViewById(R.id.sampler_creator_pad_wake_up_party).performClick();
        // Confirms the chosen pad, which opens one more confirmation, accepted below once the
        // looper has run.
        pads.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        // The sending dialog belongs to the fragment tagged "device_helper_dialog" and shows the
        // progress and the speaker's result.
        return ((DialogFragment) sampler.getSupportFragmentManager().findFragmentByTag("device_helper_dialog")).getDialog();
    }
}
