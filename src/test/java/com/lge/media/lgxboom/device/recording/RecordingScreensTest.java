/*
 * Opens the recording screens from the drawer with a connected speaker. The sampler screen records
 * made-up microphone samples to a WAV file, and the test finds that file through the path handed
 * to the media scanner, then checks its folder, name and size. The sampler screen's drawer
 * handling is checked by item number, and the sound capsule screen is checked for the speaker's
 * free space, which the speaker reports at connect. connect() builds a default speaker only when a
 * test has not already set one up.
 */
package com.lge.media.lgxboom.device.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.SubActivity;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.device.samplercreator.SamplerCreatorActivity;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

/** The recording screens from the drawer, with a speaker connected. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class RecordingScreensTest {
    /**
     * Null until a test or connect() creates it; soundCapsuleShowsTheSpeakersSpace sets it first
     * so its sources and space survive connect().
     */
    private StandInSpeaker speaker;

    @After
    public void endApp() {
        Launch.end();
        // The microphone source is cleared too, so recorders in later tests read nothing from it.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void samplerRecordsAWavFromTheMicrophoneAndScansIt() {
        MainActivity main = connect();
        // 55 is the drawer item of the sampler screen; 9 below is the sound capsule item.
        main.navigateToItem(55);
        SamplerCreatorActivity sampler = Launch.next(main, SamplerCreatorActivity.class);
        // 22050 made-up samples are fed, and the file size is checked against that count.
        int samples = 22050;
        MadeUpSamples microphone = new MadeUpSamples(samples);
        ShadowAudioRecord.setSource(microphone);

        View record = sampler.findViewById(R.id.recording_rec_button);
        // The first click starts recording and the second stops it; stopping waits until every
        // sample has been read.
        record.performClick();
        Launch.waitFor("the made-up samples read", microphone::allRead);
        record.performClick();
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "LG Audio bluetooth/recordings/samplercreator");
        // The file is found through the path handed to the media scanner, so this also checks that
        // the recording is scanned.
        Launch.waitFor("the recording scanned", () -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        File wav = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(dir, wav.getParentFile());
        // Six digits between the name and the take number, then take 1.
        assertTrue(wav.getName(), wav.getName().matches("File name_\\d{6}_1\\.wav"));
        // A 44-byte header plus two bytes per sample: 44 + 22050 * 2 = 44144 bytes.
        assertEquals(44 + samples * 2, wav.length());
    }

    @Test
    public void samplerScreenStandsForTheSamplerItem() {
        MainActivity main = connect();
        main.navigateToItem(55);
        SamplerCreatorActivity sampler = Launch.next(main, SamplerCreatorActivity.class);
        // its own drawer item keeps it; the sound capsule item leaves it for that screen
        sampler.navigateToItem(55);
        // Picking its own item again leaves the sampler screen open.
        assertFalse(sampler.isFinishing());
        sampler.navigateToItem(9);
        // Another item finishes the sampler screen, so the main screen can open that item.
        assertTrue(sampler.isFinishing());
    }

    @Test
    public void soundCapsuleShowsTheSpeakersSpace() {
        speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        speaker.setSources(StandInSpeaker.SOURCE_BLUETOOTH, StandInSpeaker.SOURCE_CAPSULE);
        // 200 * 1048576 + 600000 = 210315200 bytes, about 200.57 MB, shown below as 201 MB.
        speaker.setCapsuleSpace(200 * 1048576 + 600000);
        // The screen reads the space when it is made: the speaker on the capsule tells it at connect.
        speaker.startOn(StandInSpeaker.SOURCE_CAPSULE);
        MainActivity main = connect();
        // The capsule screen reads the space once, when it is made, so it is opened only after the
        // connected device reports a positive multi-slot value.
        Launch.waitFor("the space told", () -> LgxBoomBaseActivity.getBluetoothService().getConnectedDevice().getMultiSlot() > 0);
        main.navigateToItem(9);
        SubActivity capsule = Launch.next(main, SubActivity.class);
        Launch.waitFor("the space shown", () -> Launch.texts(capsule.getWindow().getDecorView())
                .contains("Sound capsule space: 201 MB"));
    }

    private MainActivity connect() {
        // Keeps a speaker a test has already set up, so its sources, space and start source are
        // not replaced.
        if (speaker == null)
            speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        Launch.paired(speaker);
        Launch.saved(speaker);
        MainActivity main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        return main;
    }
}
