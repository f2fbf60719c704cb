package com.lge.media.lgxboom.device.djmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The two-deck DJ screen showing the controls of the speaker's states. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class DjModeMixOnStatesTest {

    @After
    public void end() {
        Launch.end();
    }

    @Test
    public void padsAndRealDjShowAndTheScreenStaysOnOpticalWhereAllowed() {
        StandInSpeaker speaker = DjModeMixOnTest.mixOnSpeaker("00:11:22:AA:BB:CC");
        speaker.setSources(StandInSpeaker.SOURCE_BLUETOOTH, StandInSpeaker.SOURCE_USB, StandInSpeaker.SOURCE_USB2, 0xD0);
        // Real DJ (feature 0x16) and its options (extended column 10) on USB; DJ mode allowed on
        // optical (row 21, feature 0x19). The pads come with the DJ effects; no voice canceller.
        speaker.setFeature(4, 0x16);
        speaker.setGroupFeature(1, 10);
        speaker.setFeature(21, 0x19);
        DjModeMixOnActivity dj = DjModeMixOnTest.openDecks();
        assertEquals(View.VISIBLE, dj.findViewById(R.id.dj_mix_on_pad_open_button).getVisibility());
        View realDj = dj.findViewById(R.id.btn_real_dj);
        assertEquals(View.VISIBLE, realDj.getVisibility());
        realDj.performClick();
        Launch.waitFor("Real DJ lit", realDj::isSelected);

        speaker.setSource(0xD0);
        // Optical has no Real DJ options: the screen redrawn there, it stays
        Launch.waitFor("the screen on optical", () -> !realDj.isSelected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dj.isFinishing());
    }
}
