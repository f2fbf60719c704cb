package com.lge.media.lgxboom.device.soundeffect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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
 * The sound effect screen opened with the home screen's EQ button, a speaker connected: picking
 * a preset, switching bands on and off and setting a user EQ in either dialog each send their
 * frame, and the speaker's replies land in the shown list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class SoundEffectTest {
    private StandInSpeaker speaker;
    private MainActivity main;
    private SpeakerDevice device;

    @After
    public void end() {
        Launch.end();
    }

    private DeviceSoundEffectActivity openFromHome() {
        Context app = RuntimeEnvironment.getApplication();
        // The phone's id, from which the app makes the id it gives a speaker with slot flags
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6a7b");
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        Launch.paired(speaker);
        Launch.saved(speaker);
        main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        device = LgxBoomBaseActivity.getBluetoothService().getConnectedDevice();
        main.findViewById(R.id.home_layout_eq_btn).performClick();
        return Launch.next(main, DeviceSoundEffectActivity.class);
    }

    private static SoundEffectFragment fragmentOf(DeviceSoundEffectActivity screen) {
        return (SoundEffectFragment) screen.getSupportFragmentManager().findFragmentByTag("DeviceSoundEffectFragment");
    }

    private static void drag(SeekBar bar, SeekBar.OnSeekBarChangeListener listener, int progress) {
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void presetPickAndThreeBandUserEq() {
        speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        // Natural, Bass blast, Standard and the user EQ (49); Natural on
        speaker.setEqPresets(0, 0, 1, 2, 8);
        DeviceSoundEffectActivity screen = openFromHome();
        SoundEffectFragment fragment = fragmentOf(screen);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Launch.waitFor("the speaker's presets", () -> {
            Launch.idle();
            return list.getAdapter().getCount() == 4;
        });

        // Bass blast: the speaker takes it and the list marks it
        list.performItemClick(null, 1, 1);
        Launch.waitFor("bass blast at the speaker", () -> speaker.getEqType() == 1);
        Launch.waitFor("bass blast at the app", () -> device.getSoundEffectIndex() == 1);
        Launch.idle();
        TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.list_item_title);
        assertEquals(ContextCompat.getColor(screen, R.color.playlist_title_highlight), title.getCurrentTextColor());

        // The user EQ, last in the list, opens its three-band dialog; the speaker takes the level
        list.performItemClick(null, 3, 3);
        Launch.waitFor("the user EQ on", () -> device.getSoundEffectIndex() == 49);
        Launch.idle();
        UserEqDialog dialog = (UserEqDialog) screen.getSupportFragmentManager().findFragmentByTag("usereq_dialog");
        assertTrue(dialog.isAdded());
        SeekBar bass = dialog.getDialog().findViewById(R.id.usereq_3rd_band_seekbar);
        drag(bass, dialog, 8);
        Launch.waitFor("the level at the speaker", () -> speaker.getEqLevels()[0] == 3);
        Launch.waitFor("the level at the app", () -> device.getEqValue(0) == 3);
        assertTrue(dialog.isAdded());
    }

    @Test
    public void bandsSwitchOnAndOff() {
        speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        // Slot flags: 49 the link kind, 41: the speaker's EQ is a set of bands, each on or off
        speaker.setSlotFlags(41, 49);
        DeviceSoundEffectActivity screen = openFromHome();
        ListView list = fragmentOf(screen).getView().findViewById(android.R.id.list);
        Launch.waitFor("the speaker's bands", () -> {
            Launch.idle();
            return list.getAdapter().getCount() == 3;
        });
        assertTrue(device.getSoundEffect(0).selected);

        // Bass blast on: the mask keeps Natural on
        list.getAdapter().getView(1, null, list).performClick();
        Launch.waitFor("the mask at the speaker", () -> speaker.getEqBandMask() == 3);
        Launch.waitFor("bass blast on at the app", () -> device.getSoundEffect(1).selected);
    }

    @Test
    public void customEqFromTheMenu() {
        speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        // Slot flags: 49 the link kind, 8 the custom EQ menu item; Natural and the multi-band user EQ (145), on
        speaker.setSlotFlags(8, 49);
        speaker.setEqPresets(145, 0, 10);
        DeviceSoundEffectActivity screen = openFromHome();
        Launch.waitFor("the speaker's bands", () -> device.getEqPreset() != null);

        shadowOf(screen).clickMenuItem(R.id.user_eq_menu_item);
        Launch.idle();
        DeviceMultiBandUserEqDialog dialog = (DeviceMultiBandUserEqDialog) screen.getSupportFragmentManager()
                .findFragmentByTag("multi_band_usereq_dialog");
        assertNotNull(dialog);
        // Three bands fill the last three rows; the middle one is 1000 Hz
        SeekBar mid = dialog.getDialog().findViewById(R.id.seekbar_band_5);
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.layout_band_5).getVisibility());
        drag(mid, dialog, 10);
        Launch.waitFor("the level at the speaker", () -> speaker.getEqBandLevels()[1] == 4);
        Launch.waitFor("the level at the app", () -> device.getEqPreset().getBands().get(1000).getValue() == 4);

        // Reset: the speaker's levels back to 0
        dialog.OnClickInitialize();
        Launch.waitFor("the reset at the app", () -> device.getEqPreset().getBands().get(1000).getValue() == 0);
        assertArrayEquals(new int[3], speaker.getEqBandLevels());
        assertTrue(dialog.isAdded());
    }
}
