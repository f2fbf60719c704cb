package com.lge.media.lgxboom.device.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.device.SpeakerDevice;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The karaoke screen opened from the drawer with a speaker connected: each control sends its
 * command on the speaker's current source, and the speaker's replies land in the app's state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class KaraokeTest {

    @After
    public void end() {
        Launch.end();
    }

    @Test
    public void controlsSendTheirCommandsAndTheSpeakersStateComesBack() {
        StandInSpeaker speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        Launch.paired(speaker);
        Launch.saved(speaker);
        MainActivity main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);

        main.navigateToItem(56);
        DeviceKaraokeActivity screen = Launch.next(main, DeviceKaraokeActivity.class);
        KaraokeFragment fragment = (KaraokeFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(KaraokeFragment.TAG11);
        SpeakerDevice device = LgxBoomBaseActivity.getBluetoothService().getConnectedDevice();

        // Echo cycles off -> low
        fragment.getView().findViewById(R.id.karaoke_echomode_btn).performClick();
        Launch.waitFor("echo at the app", () -> device.getEchoMode() == 1);
        assertEquals(1, speaker.getEcho());

        // Voice canceller on
        fragment.getView().findViewById(R.id.karaoke_voicecanceler_btn).performClick();
        Launch.waitFor("voice canceller at the app", device::isVoiceCanceller);

        // Key: dragging to +2 sends it; the speaker's reply confirms the pending key
        SeekBar key = fragment.getView().findViewById(R.id.karaoke_keychanger_seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(key).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(key);
        key.setProgress(6);
        drag.onProgressChanged(key, 6, true);
        drag.onStopTrackingTouch(key);
        Launch.waitFor("key at the speaker", () -> speaker.getKey() == 2);
        Launch.waitFor("key at the app", () -> device.getDjIndex() == 2);
        assertEquals(-4, device.getDjMin());
        assertEquals(4, device.getDjMax());
        assertEquals(0xFF, device.getDjVolume());
        assertTrue(!device.isActive());
    }
}
