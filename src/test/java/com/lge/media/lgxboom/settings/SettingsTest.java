/*
 * Robolectric tests that drive the app's settings list against a StandInSpeaker over the shadowed
 * speaker socket. Each test builds the speaker with placeSpeaker, may seed the speaker's own
 * state, and then opens the list with openSettings and clicks its rows. A click is checked in two
 * ways: by the exact hex frame the speaker received, built by frame() and waited for with
 * awaitFrame, and by the resulting state of the speaker and of the app's connected device. The two
 * helpers set speaker, main, root and list in that order, so placeSpeaker must run before
 * openSettings, and both must run before any text, checked or device call.
 */
package com.lge.media.lgxboom.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.device.SpeakerDevice;
import com.lge.media.lgxboom.settings.alarmnsleep.AlarmSettingFragment;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings list opened from the drawer (item 103) with a speaker that has the speaker
 * settings (slot flags: 1 beep, 3 battery saving, 4 DRC, 12 multi-pairing, 24 TV remote,
 * 28 auto power, 57 auto power-down; 49 the speaker type), an alarm and a sleep timer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class SettingsTest {
    private StandInSpeaker speaker;
    private MainActivity main;
    private SettingsRootActivity root;
    /**
     * Root view of the fragment tagged SettingFragment; text() and checked() search only inside
     * it, so views on the screens it opens must be read from those screens' own views.
     */
    private View list;

    @After
    public void end() {
        // Runs after every test, whether it passed or failed, so each test starts from a fresh app
        // and speaker.
        Launch.end();
    }

    private void placeSpeaker() {
        speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        // The flags are the ones listed in the class comment; tests that need more flags add them
        // after this call.
        speaker.setSlotFlags(1, 3, 4, 12, 24, 28, 49, 57);
        // The phone's ID, from which the app makes its own address for a speaker with settings
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6a7b");
    }

    /**
     * The order matters: the speaker is paired and saved before MainActivity starts, and the
     * drawer is used only once the connection is up, because the tests go on to read the connected
     * device through device().
     */
    private void openSettings() {
        Launch.paired(speaker);
        Launch.saved(speaker);
        main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        main.navigateToItem(103);
        root = Launch.next(main, SettingsRootActivity.class);
        list = root.getSupportFragmentManager().findFragmentByTag("SettingFragment").getView();
    }

    private SpeakerDevice device() {
        // Gives the app's record of the speaker, where the speaker's replies show up, as opposed
        // to the StandInSpeaker's own state.
        return LgxBoomBaseActivity.getBluetoothService().getConnectedDevice();
    }

    private String text(int id) {
        // The view is cast, so an id missing from the list gives a NullPointerException and a view
        // of another type gives a ClassCastException.
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((ToggleButton) list.findViewById(id)).isChecked();
    }

    /** A frame as the speaker gets it, in hex: 'A' 'T' group cmd len payload checksum. */
    private static String frame(int group, int cmd, int... payload) {
        // The length byte counts only the payload, and the checksum leaves out 'A', 'T', group and
        // cmd: it makes the length plus the payload bytes sum to zero modulo 256.
        StringBuilder sb = new StringBuilder(String.format("41 54 %02X %02X %02X", group, cmd, payload.length));
        int sum = payload.length;
        for (int b : payload) {
            sb.append(String.format(" %02X", b & 0xFF));
            sum += b;
        }
        // frame(0x0D, 0x06, 1): the sum is 1 + 1 = 2 and -2 & 0xFF = 0xFE, so the result is "41 54
        // 0D 06 01 01 FE".
        return sb.append(String.format(" %02X", -sum & 0xFF)).toString();
    }

    private void awaitFrame(String hex) {
        // contains compares whole strings, so a frame with an extra or changed payload byte, or
        // with another checksum, never matches.
        Launch.waitFor("frame " + hex, () -> frames().contains(hex));
    }

    private List<String> frames() {
        return Launch.frames(speaker);
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        // Idling runs what the click posted on the main looper before the next step.
        Launch.idle();
    }

    private AlertDialog latestDialog() {
        // Idles first so that a dialog shown by the last click exists before ShadowDialog is asked
        // for it; the cast fails if that dialog is not an AlertDialog.
        Launch.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void togglesSendTheirFramesAndMultiPairingStoresItsChoice() {
        placeSpeaker();
        openSettings();

        // Each row holds the layout to click, its toggle, and the group 0x0D cmd that the click
        // must send with payload 1; for example, the beep row expects "41 54 0D 06 01 01 FE".
        int[][] rows = {
                {R.id.setting_beep_sound_layout, R.id.setting_beep_sound_toggle, 0x06},
                {R.id.setting_battery_saving_layout, R.id.setting_battery_saving_toggle, 0x07},
                {R.id.setting_drc_layout, R.id.setting_drc_toggle, 0x09},
                {R.id.setting_tvremoconuse_layout, R.id.setting_tvremoconuse_toggle, 0x19},
                {R.id.setting_autopower_layout, R.id.setting_autopower_toggle, 0x1D},
                {R.id.setting_apd_layout, R.id.setting_apd_toggle, 0x2D}};
        for (int[] row : rows) {
            assertFalse(checked(row[1]));
            list.findViewById(row[0]).performClick();
            // The frame proves the app sent the switch; getSwitch then proves the speaker applied
            // it.
            awaitFrame(frame(0x0D, row[2], 1));
            Launch.waitFor("the speaker's switch " + row[2], () -> speaker.getSwitch(row[2]) == 1);
        }
        // The toggles are read again only after the device's flags agree, so they reflect the
        // speaker's replies and not just the click.
        Launch.waitFor("the speaker's replies in the app", () -> device().isCountFlag() && device().isBatterySavingOn()
                && device().isDrcOn() && device().isTvRemoconOn() && device().isAutoPowerOn() && device().isApdEnabled());
        Launch.idle();
        for (int[] row : rows) {
            assertTrue(checked(row[1]));
        }

        // Multi-pairing: the party choice goes to the speaker (0x47 on its source) and is kept
        assertEquals("Private mode", text(R.id.setting_multi_paring_content));
        list.findViewById(R.id.setting_multi_pairing_content_layout).performClick();
        SettingActivity pairing = Launch.next(root, SettingActivity.class);
        pairing.findViewById(R.id.party_layout).performClick();
        Launch.waitFor("party mode at the speaker", speaker::isPartyMode);
        Launch.waitFor("party mode in the app", device()::isPartyMode);
        // The choice is also kept in shared_prefs under is_party_mode; false is the default if the
        // key is absent.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", 0)
                .getBoolean("is_party_mode", false));
        // The list shows "Party mode" only after the pairing screen's result has been handed back
        // to root.
        Launch.result(pairing, root);
        assertEquals("Party mode", text(R.id.setting_multi_paring_content));
    }

    @Test
    public void alarmIsSetAndSwitchedAndTheSleepTimerSendsThePickedTime() {
        placeSpeaker();
        openSettings();
        assertEquals("AM 07:00", text(R.id.setting_alarm_content));
        assertFalse(checked(R.id.setting_alarm_toggle));

        // Set 08:01, the USB as the sound, volume 20
        list.findViewById(R.id.setting_alarm_layout).performClick();
        SettingActivity alarmScreen = Launch.next(root, SettingActivity.class);
        AlarmSettingFragment alarm = (AlarmSettingFragment) alarmScreen.getSupportFragmentManager()
                .findFragmentByTag(AlarmSettingFragment.TAG);
        View view = alarm.getView();
        // The screen's buttons take one click a frame (ButterKnife), hence the idling between
        click(view, R.id.btn_hour_after);
        click(view, R.id.btn_minute_after);
        click(view, R.id.sound_layout);
        AlertDialog sounds = latestDialog();
        ((ListView) sounds.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        sounds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertEquals("USB", ((TextView) view.findViewById(R.id.music_text)).getText().toString());
        SeekBar volume = view.findViewById(R.id.progressbar);
        volume.setProgress(20);
        // setProgress alone fires no tracking-touch callback, so the stop-tracking call is made by
        // hand, as a finished drag would make it.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        click(view, android.R.id.button2);

        // The sound byte is the device's codec type read as an unsigned byte in the range 0 to
        // 255, the same value frame() prints.
        int source = device().getCodecType() & 0xFF;
        // After the leading 1 the payload carries hour 8, minute 1, 0x40, the sound, volume 20 and
        // a closing 0x7F.
        awaitFrame(frame(0x0D, 0x0C, 1, 1, 8, 1, 0x40, source, 20, 0x7F));
        // One second later the follow-up with add 0 (and the minute sent plus one)
        awaitFrame(frame(0x0D, 0x0C, 0, 1, 8, 2, 0x40, source, 20, 0x7F));
        // getAlarm holds the first frame's payload without its leading byte or its trailing 0x7F;
        // the later checks read index 0 as on or off and index 5 as the volume.
        assertEquals(Arrays.toString(new int[]{1, 8, 1, 0x40, source, 20}), Arrays.toString(speaker.getAlarm()));
        Launch.result(alarmScreen, root);
        // The list is read only after the device has the speaker's alarm entry as enabled; before
        // that the list would still show the old time and an unchecked toggle.
        Launch.waitFor("the speaker's alarm entry", () -> device().getAlarmInfo().enabled);
        Launch.idle();
        assertEquals("AM 08:01", text(R.id.setting_alarm_content));
        assertTrue(checked(R.id.setting_alarm_toggle));

        // Switch it off from the list
        list.findViewById(R.id.layout_alarm_toggle).performClick();
        // getAlarm()[0] falls to 0 once the off state reaches the speaker, and the toggle is then
        // expected unchecked.
        Launch.waitFor("the alarm off at the speaker", () -> speaker.getAlarm()[0] == 0);
        assertFalse(checked(R.id.setting_alarm_toggle));

        // Sleep timer: OK stays off until a time is picked; 30 min goes out as [1, 30]
        list.findViewById(R.id.setting_sleep_layout).performClick();
        AlertDialog timer = latestDialog();
        assertFalse(timer.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((ListView) timer.findViewById(android.R.id.list)).performItemClick(null, 3, 3);
        assertTrue(timer.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Row 3 of the list is 30 min. frame(0x0D, 0x14, 1, 30) has length 2 and sum 2 + 1 + 30 =
        // 33, and -33 & 0xFF = 0xDF, giving "41 54 0D 14 02 01 1E DF".
        awaitFrame(frame(0x0D, 0x14, 1, 30));
        Launch.waitFor("the sleep timer shown", () -> {
            // Idling inside the condition lets posted UI updates run between polls, so the text
            // can change while the test waits.
            Launch.idle();
            return text(R.id.setting_sleep_content).equals("30 min");
        });
    }

    @Test
    public void theAlarmVolumeMovedWithoutADragIsTheOneSent() {
        placeSpeaker();
        openSettings();
        list.findViewById(R.id.setting_alarm_layout).performClick();
        SettingActivity alarmScreen = Launch.next(root, SettingActivity.class);
        View view = alarmScreen.getSupportFragmentManager().findFragmentByTag(AlarmSettingFragment.TAG).getView();
        // The bar moved as TalkBack or a key moves it: no drag, so no tracking-touch calls
        ((SeekBar) view.findViewById(R.id.progressbar)).setProgress(30);
        // Only setProgress has run, so the 30 the speaker stores can come only from the bar's
        // progress at save time, not from a tracking callback.
        click(view, android.R.id.button2);

        Launch.waitFor("the alarm at the speaker", () -> speaker.getAlarm()[0] == 1);
        // Index 5 of the speaker's alarm is the volume, where the previous test found 20.
        assertEquals(30, speaker.getAlarm()[5]);
    }

    @Test
    public void theUserGuideIsOnWhileTheKaraokeGuideOfAKaraokeSpeakerIsUnseen() {
        // Karaoke: slot flag 5 and column 21 of USB's row (4); the home guide seen
        placeSpeaker();
        speaker.setSlotFlags(5);
        speaker.setFeature(4, 21);
        // The home tutorial is marked off before the list opens; the user guide toggle is still
        // expected to be on.
        RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", 0).edit()
                .putBoolean("tutorial_home_on_off", false).commit();
        openSettings();
        assertTrue(checked(R.id.setting_user_guide_toggle));
        // and so again when the Bluetooth state is told
        LocalBroadcastManager.getInstance(root).sendBroadcast(new Intent("action_bt_state_changed"));
        // Idling lets the receiver run before the toggle is read again.
        Launch.idle();
        assertTrue(checked(R.id.setting_user_guide_toggle));
    }

    @Test
    public void openSourceNoticeShowsTheAssetAndTheVersionIsTheManifests() throws Exception {
        placeSpeaker();
        openSettings();
        // The version text is expected to match the app's version name, 1.0.0 here.
        assertEquals("Version 1.0.0", text(R.id.setting_app_version_option_text_first));

        list.findViewById(R.id.setting_open_source_layout).performClick();
        SettingActivity notice = Launch.next(root, SettingActivity.class);
        WebView web = notice.findViewById(R.id.web);
        // Only the URL given to the WebView can be checked, because the shadow renders nothing;
        // the asset is then opened directly to show that it exists and has its heading.
        assertEquals("file:///android_asset/open_source_license_notice.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream in = notice.getAssets().open("open_source_license_notice.html")) {
            // readAllBytes needs Java 9 or later, and try-with-resources closes the asset stream.
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("Open source licence notice"));
        }
    }

    @Test
    public void theSpeakersOwnStateShowsWhenTheListOpens() {
        // Battery saving on, an alarm at midnight past 5 that is on, the sleep timer at 60 min
        placeSpeaker();
        speaker.setSwitch(0x07, 1);
        // Hour 0 shows as AM 12 on the 12-hour display, so hour 0 and minute 5 are expected as "AM
        // 12:05" below.
        speaker.setAlarm(1, 0, 5, 0x81, 0x40, 10);
        speaker.setSleepTimer(1, 60);
        // The state is seeded before openSettings, so everything asserted next is what the list
        // reads when it opens.
        openSettings();

        assertTrue(checked(R.id.setting_battery_saving_toggle));
        assertFalse(checked(R.id.setting_beep_sound_toggle));
        assertEquals("AM 12:05", text(R.id.setting_alarm_content));
        assertTrue(checked(R.id.setting_alarm_toggle));
        assertEquals("60 min", text(R.id.setting_sleep_content));

        // Off in the timer list sends [0, 0]
        list.findViewById(R.id.setting_sleep_layout).performClick();
        AlertDialog timer = latestDialog();
        ((ListView) timer.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Row 0 is Off. frame(0x0D, 0x14, 0, 0) has length 2 and sum 2, so the checksum is 0xFE
        // and the frame is "41 54 0D 14 02 00 00 FE".
        awaitFrame(frame(0x0D, 0x14, 0, 0));
        Launch.waitFor("the sleep timer off", () -> {
            Launch.idle();
            return text(R.id.setting_sleep_content).equals("Off");
        });
    }
}
