/*
 * A single test opening the karaoke screen from MainActivity with navigateToItem(56). It writes
 * the phone id, 24-hour time and an off karaoke tutorial flag, then makes the speaker report slot
 * flag 49, the key changer and a plugged mic before pairing and launching. It waits until the
 * app's SpeakerDevice reports the mic and the default controls are visible, then checks that the
 * no-mic text is gone and the key changer shows.
 */
package com.lge.media.lgxboom.device.karaoke;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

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

/**
 * The karaoke screen of a speaker with a key changer (extended grid feature 4) and a mic
 * plugged in: the screen asks the mic state (0x0D/0x20) and shows the controls and the key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class KaraokeMicTest {

    @After
    public void end() {
        Launch.end();
    }

    @Test
    public void micAndKeyChangerShow() {
        Context app = RuntimeEnvironment.getApplication();
        // The settings and preference are written before Launch.main, so they are in place when
        // the app starts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6a7b");
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        app.getSharedPreferences("shared_prefs", 0).edit().putBoolean("tutorial_karaoke_on_off", false).commit();
        StandInSpeaker speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        // Slot flag 49 the link kind; extended grid row 0 feature 4 the key changer
        speaker.setSlotFlags(49);
        speaker.setGroupFeature(0, 4);
        speaker.setMicConnected(true);
        Launch.paired(speaker);
        Launch.saved(speaker);
        MainActivity main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        // Read after the connection; the waits below poll this device, not the speaker.
        SpeakerDevice device = LgxBoomBaseActivity.getBluetoothService().getConnectedDevice();

        main.navigateToItem(56);
        DeviceKaraokeActivity screen = Launch.next(main, DeviceKaraokeActivity.class);
        // The app's device must have the mic state before the screen's layout is checked.
        Launch.waitFor("the mic at the app", device::isMicConnected);
        Launch.waitFor("the controls shown", () -> {
            // Idling inside the poll runs UI updates posted after the mic state arrives, between
            // checks.
            Launch.idle();
            return screen.findViewById(R.id.karaoke_default_layout).getVisibility() == View.VISIBLE;
        });
        assertEquals(View.GONE, screen.findViewById(R.id.karaoke_no_mic_text).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.karaoke_keychanger_sub_layout).getVisibility());
    }
}
