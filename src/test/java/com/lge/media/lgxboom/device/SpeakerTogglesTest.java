/*
 * Checks that sound-effect, FM and settings controls follow the state a StandInSpeaker reports,
 * with the socket shadow linking the app to that speaker at a fixed address. Each test first sets
 * the speaker's state (slot flags, switches, sources, features or modules), then connects through
 * the app and opens the screen under test. Because replies arrive asynchronously, checks wait
 * until both the speaker's recorded value and the on-screen control match. Launch.end runs after
 * every test.
 */
package com.lge.media.lgxboom.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.SubActivity;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.device.soundeffect.DeviceSoundEffectActivity;
import com.lge.media.lgxboom.settings.SettingsRootActivity;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Controls that follow the speaker's answer to their own command: each starts as the speaker is
 * and turns the speaker off and on again; the firmware Info button is usable once the speaker
 * has reported its modules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class SpeakerTogglesTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with a fresh speaker.
     */
    private final StandInSpeaker speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");

    @After
    public void end() {
        Launch.end();
    }

    /**
     * Every test sets the speaker's state before calling this. It pairs and saves the speaker
     * before the main screen starts, and returns only once Launch.connected holds.
     */
    private MainActivity connect() {
        // The phone's id, from which the app makes the id it gives a speaker with slot flags
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6a7b");
        Launch.paired(speaker);
        Launch.saved(speaker);
        MainActivity main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        return main;
    }

    /**
     * The EQ button on the home screen opens DeviceSoundEffectActivity; the decor view is returned
     * so callers can find that screen's views.
     */
    private View soundEffects() {
        MainActivity main = connect();
        main.findViewById(R.id.home_layout_eq_btn).performClick();
        return Launch.next(main, DeviceSoundEffectActivity.class).getWindow().getDecorView();
    }

    @Test
    public void improvedOutputStartsOnAndTurnsOffAndOn() {
        // Slot flags: 41 bands on/off, 49 the link kind, 51 improved output; Natural and Enhanced bass (8)
        speaker.setSlotFlags(41, 49, 51);
        speaker.setEqBands(0, 8);
        // Switch 0x28 is the value the loop reads back for improved output; starting it at 1 makes
        // the first expected state on.
        speaker.setSwitch(0x28, 1);
        ListView list = soundEffects().findViewById(android.R.id.list);
        // Each pass waits for the expected state, then taps the row and confirms the dialog, so
        // the next pass expects the opposite value.
        for (int on : new int[]{1, 0, 1}) {
            Launch.waitFor("improved output " + on, () -> {
                // Idling inside the wait lets queued UI work rebuild the list between checks.
                Launch.idle();
                // The count check comes first, so the list has row 1 before getView(1, …) is
                // called on it.
                return list.getAdapter().getCount() == 2 && speaker.getSwitch(0x28) == on
                        && ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.list_item_check_box_improved_output)).isChecked() == (on == 1);
            });
            list.getAdapter().getView(1, null, list).findViewById(R.id.layout_improved_output).performClick();
            // Idle so the confirmation dialog is showing before getLatestDialog fetches it.
            Launch.idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void nightModeStartsOnAndTurnsOffAndOn() {
        // Slot flags: 15 night mode, 49 the link kind
        speaker.setSlotFlags(15, 49);
        // Night mode starts on at the speaker, so the first pass expects the toggle checked and
        // the device's LED flag set.
        speaker.setSwitch(0x4A, 1);
        View screen = soundEffects();
        ToggleButton toggle = screen.findViewById(R.id.night_on_off_button);
        // Read once after connecting; the wait below checks this device's isLedOn on every pass.
        SpeakerDevice device = LgxBoomBaseActivity.getBluetoothService().getConnectedDevice();
        for (int on : new int[]{1, 0, 1}) {
            // The tap sets the toggle at once: the app's state tells that the reply came
            Launch.waitFor("night mode " + on, () -> speaker.getSwitch(0x4A) == on && device.isLedOn() == (on == 1) && toggle.isChecked() == (on == 1));
            screen.findViewById(R.id.night_on_off_layout).performClick();
        }
    }

    @Test
    public void fmStereoMonoStartsAsTheSpeakerAndSwitches() {
        speaker.setSources(StandInSpeaker.SOURCE_BLUETOOTH, StandInSpeaker.SOURCE_FM);
        // The speaker reports FM as its current source when the app connects.
        speaker.startOn(StandInSpeaker.SOURCE_FM);
        // FM row of the feature grid: stereo/mono (21)
        speaker.setFeature(10, 21);
        MainActivity main = connect();
        // Item 10 opens the radio SubActivity, whose menu holds the FM signal setting.
        main.navigateToItem(10);
        SubActivity radio = Launch.next(main, SubActivity.class);
        // clickMenuItem returns false when no item handled the click, so the assert shows the menu
        // entry exists.
        assertTrue(shadowOf(radio).clickMenuItem(R.id.fm_signal_setting));
        Launch.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioButton stereo = dialog.findViewById(R.id.btn_fm_stereo);
        // The speaker's FM mono value starts at 0, which the dialog shows as stereo.
        assertTrue(stereo.isChecked());
        dialog.findViewById(R.id.layout_fm_mono).performClick();
        Launch.waitFor("mono", () -> speaker.getFmMono() == 1 && ((RadioButton) dialog.findViewById(R.id.btn_fm_mono)).isChecked());
        dialog.findViewById(R.id.layout_fm_stereo).performClick();
        Launch.waitFor("stereo", () -> speaker.getFmMono() == 0 && stereo.isChecked());
    }

    @Test
    public void firmwareInfoIsUsableForASpeakerWithModules() {
        speaker.addModule(7, "M1", "SPK1", "MAIN", "1.02", "D7", "KR");
        MainActivity main = connect();
        // A connected device count above zero is what this test takes as a sign that the modules
        // have arrived.
        Launch.waitFor("the modules", () -> LgxBoomBaseActivity.getBluetoothService().getConnectedDevice().getAlarmItemCount() > 0);
        // Item 103 opens SettingsRootActivity.
        main.navigateToItem(103);
        SettingsRootActivity root = Launch.next(main, SettingsRootActivity.class);
        assertTrue(root.getSupportFragmentManager().findFragmentByTag("SettingFragment").getView()
                .findViewById(R.id.setting_firmware_version_option_info_button).isEnabled());
    }
}
