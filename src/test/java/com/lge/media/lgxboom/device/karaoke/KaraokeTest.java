/*
 * Three tests that open the karaoke screen through open(), which pairs and saves the speaker,
 * starts MainActivity, waits for the connection and navigates to item 56. Each control is checked
 * at both ends: the StandInSpeaker's getters show what the speaker received, and the SpeakerDevice
 * from the Bluetooth service shows what the app took from its replies. The knob test drives the
 * rotary mic control with hand-made touch events and reads the level frames sent, and the last
 * test checks that the voice canceller shows and dims when the source becomes optical, with no
 * alert dialog.
 */
package com.lge.media.lgxboom.device.karaoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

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

    /** The speaker connects and the karaoke screen opens from the drawer. */
    private static DeviceKaraokeActivity open(StandInSpeaker speaker) {
        // Static, so each test makes and configures its speaker first and passes it in.
        Launch.paired(speaker);
        Launch.saved(speaker);
        MainActivity main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        // Item 56 is the karaoke screen, as in KaraokeMicTest.
        main.navigateToItem(56);
        return Launch.next(main, DeviceKaraokeActivity.class);
    }

    @Test
    public void controlsSendTheirCommandsAndTheSpeakersStateComesBack() {
        StandInSpeaker speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        DeviceKaraokeActivity screen = open(speaker);
        // The fragment is found by KaraokeFragment.TAG and must be attached for the casts and
        // views below.
        KaraokeFragment fragment = (KaraokeFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(KaraokeFragment.TAG);
        SpeakerDevice device = LgxBoomBaseActivity.getBluetoothService().getConnectedDevice();

        // Echo cycles off -> low
        fragment.getView().findViewById(R.id.karaoke_echomode_btn).performClick();
        Launch.waitFor("echo at the app", () -> device.getEchoMode() == 1);
        // The app and the speaker both hold echo 1.
        assertEquals(1, speaker.getEcho());

        // Voice canceller on
        fragment.getView().findViewById(R.id.karaoke_voicecanceler_btn).performClick();
        Launch.waitFor("voice canceller at the app", device::isVoiceCanceller);

        // Key: dragging to +2 sends it; the speaker's reply confirms the pending key
        SeekBar key = fragment.getView().findViewById(R.id.karaoke_keychanger_seekbar);
        // The listener is called by hand in start, change, stop order, as a drag would, since
        // setProgress alone does not count as a user change.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(key).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(key);
        // Progress counts from the minimum key: with a minimum of -4, progress 6 is key 6 - 4 =
        // +2.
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

    @Test
    public void turningTheMicKnobBackAcrossTheTopLowersTheSpeakersLevel() {
        StandInSpeaker speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        DeviceKaraokeActivity screen = open(speaker);
        SpeakerDevice device = LgxBoomBaseActivity.getBluetoothService().getConnectedDevice();
        // The speaker tells its mic level after the screen opened: 5 of 15
        speaker.send(speaker.getSource(), 0x57, 5, 15);
        Launch.waitFor("the level at the app", () -> device.getMicVolume() == 5);

        // The finger turns the knob backwards in steps of 25 degrees, from 45 degrees across 0
        View knob = screen.findViewById(R.id.btn_karaoke_mic_vol);
        // A third of the smaller side keeps every touch point well inside the knob.
        float r = Math.min(knob.getWidth(), knob.getHeight()) / 3f;
        long now = SystemClock.uptimeMillis();
        // Eleven points, 20 ms apart: a down at 45 degrees, then moves at 20, -5, and so on down
        // to -205.
        for (int i = 0; i <= 10; i++) {
            double a = Math.toRadians(45 - 25 * i);
            knob.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    knob.getWidth() / 2f + r * (float) Math.cos(a), knob.getHeight() / 2f + r * (float) Math.sin(a), 0));
        }
        // The up event ends the gesture; its position is not used by the checks below.
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, 0, 0, 0));
        Launch.waitFor("a lower level at the speaker", () -> speaker.getMicVolume() < 5);
        // Each level sent is one step down from the speaker's 5: 4, 3, ...
        List<String> levels = Launch.frames(speaker).stream().filter(f -> f.matches("41 54 .. 57 01 .. ..")).collect(Collectors.toList());
        // The wait above proves at least one level was sent, so this loop checks at least one
        // frame.
        for (int i = 0; i < levels.size(); i++)
            assertEquals(String.format("%02X", 4 - i), levels.get(i).split(" ")[5]);
    }

    @Test
    public void theVoiceCancellerShowsAndKaraokeStaysOnOpticalWhereTheSpeakerAllowsIt() {
        StandInSpeaker speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        // Three sources: Bluetooth, USB and 0xD0, the optical source the test switches to at 875.
        speaker.setSources(StandInSpeaker.SOURCE_BLUETOOTH, StandInSpeaker.SOURCE_USB, 0xD0);
        // Extended grid column 5: the voice canceller, usable on USB (row 4, feature 5); feature
        // 0x1A of the optical row (21): karaoke allowed there
        speaker.setSlotFlags(49);
        speaker.setGroupFeature(0, 5);
        speaker.setFeature(4, 5);
        speaker.setFeature(21, 0x1A);
        // The phone id is written before open() starts the app.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6a7b");
        DeviceKaraokeActivity screen = open(speaker);
        View canceller = screen.findViewById(R.id.karaoke_voicecanceler_btn_layout);
        assertEquals(View.VISIBLE, canceller.getVisibility());
        screen.findViewById(R.id.karaoke_voicecanceler_btn).performClick();
        Launch.waitFor("voice canceller on", speaker::isVoiceCanceller);

        speaker.setSource(0xD0);
        // A dimmed canceller button shows the screen has taken the optical source.
        Launch.waitFor("the screen on optical", () -> screen.findViewById(R.id.karaoke_voicecanceler_btn).getAlpha() < 1f);
        // No alert dialog means karaoke stays open on optical.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
