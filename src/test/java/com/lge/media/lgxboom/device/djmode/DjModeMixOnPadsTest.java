package com.lge.media.lgxboom.device.djmode;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * DJ Mix-On's recording, and DJ Mix-On's pads for a speaker whose sound groups have
 * four pads: the first group's four hold sounds, the drums' (group 2) first two.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class DjModeMixOnPadsTest {
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    /** [drums, no pad] takes the drums; told so, the app plays [drums, pad 2]. */
    static final String TAKE_DRUMS = "41 54 40 2B 02 02 00 FC";
    static final String DRUM_2 = "41 54 40 2B 02 02 02 FA";

    /**
     * Set by each test before the screen opens; waitFrame reads this speaker's frames.
     */
    private StandInSpeaker speaker;

    @After
    public void end() {
        Launch.end();
    }

    /**
     * Must run after mixOnSpeaker and before openDecks, so the app learns these pads as it
     * connects. Mask 0x0F is binary 1111, four pads; 0x03 is 0011, the first two.
     */
    private void pads() {
        speaker.setPadType(4);
        speaker.setPads(0, 0x0F);
        speaker.setPads(2, 0x03);
    }

    private void waitFrame(String hex) {
        // Passes once the hex string appears anywhere in the frames recorded so far.
        Launch.waitFor("frame " + hex, () -> Launch.frames(speaker).contains(hex));
    }

    @Test
    public void mixOnShowsTheRecordingWhileTheSpeakerRecords() {
        speaker = DjModeMixOnTest.mixOnSpeaker(ADDRESS);
        DjModeMixOnActivity dj = DjModeMixOnTest.openDecks();
        dj.findViewById(R.id.dj_mix_on_rec_button).performClick();
        Launch.waitFor("the recording shown", () -> dj.findViewById(R.id.dj_mix_record_group_layout).getVisibility() == View.VISIBLE);
        // Once recording shows, the not-recording layout is gone.
        assertEquals(View.GONE, dj.findViewById(R.id.dj_mix_not_record_group_layout).getVisibility());
    }

    @Test
    public void mixOnShowsFourPadsAndADrumPadPlaysAfterTheSwitch() {
        speaker = DjModeMixOnTest.mixOnSpeaker(ADDRESS);
        pads();
        DjModeMixOnActivity dj = DjModeMixOnTest.openDecks();
        dj.findViewById(R.id.dj_mix_on_pad_open_button).performClick();
        Button drum2 = dj.findViewById(R.id.dj_mix_pro_mode2_fourpad_button2);
        assertEquals("Drum 2", drum2.getText().toString());
        drum2.performClick();
        waitFrame(TAKE_DRUMS);
        // Tapping the drum pad first takes the drums, then plays pad 2 of that group.
        waitFrame(DRUM_2);
    }
}
