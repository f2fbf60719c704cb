package com.lge.media.lgxboom.device.djmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.navigationdrawer.NavigationDrawerItem;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The two-deck DJ screen, as the drawer opens it for a speaker with the Mix-On capability. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class DjModeMixOnTest {
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    /** USB is row 4 of the feature grid; in the extended grid USB is row 1 and USB2 row 2. */
    private static final int USB_ROW = 4;

    private StandInSpeaker speaker;

    @After
    public void end() {
        Launch.end();
    }

    /**
     * A speaker on USB with a second deck (USB2), the DJ effects, Mix-On (slot flag 9) and the
     * cross-fader (slot flag 10), the tempo (feature 1) on both decks; the drawer's DJ item opens
     * the screen.
     */
    private DjModeMixOnActivity open() {
        speaker = mixOnSpeaker(ADDRESS);
        DjModeMixOnActivity dj = openDecks();
        // The screen asks both decks' tempos as it comes up
        waitFrame("41 54 41 2E 00 00");
        return dj;
    }

    /** The speaker described above, paired with the phone and saved as its last one. */
    public static StandInSpeaker mixOnSpeaker(String address) {
        StandInSpeaker speaker = Launch.speaker("LG PARTY-9", address);
        speaker.setSources(StandInSpeaker.SOURCE_BLUETOOTH, StandInSpeaker.SOURCE_USB, StandInSpeaker.SOURCE_USB2);
        speaker.setFeature(USB_ROW, 20);
        speaker.setFeature(USB_ROW, 0);
        speaker.setDjEffects(true);
        speaker.setSlotFlags(9, 10, 49);
        speaker.setReady(true);
        speaker.setGroupFeature(1, 21);
        speaker.setGroupFeature(1, 1);
        speaker.setGroupFeature(2, 1);
        // the two decks' loops (columns 7 and 9) on USB
        speaker.setGroupFeature(1, 7);
        speaker.setGroupFeature(1, 9);
        Launch.paired(speaker);
        Launch.saved(speaker);
        return speaker;
    }

    /** Starts the app, waits for the speaker and opens the two-deck screen from the drawer (its tutorial off). */
    public static DjModeMixOnActivity openDecks() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", 0).edit()
                .putBoolean("tutorial_dj_mix_on_off", false).commit();
        MainActivity main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        Launch.idle();
        ListView list = main.findViewById(R.id.listview_navigation_drawer);
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            types.add(((NavigationDrawerItem) list.getAdapter().getItem(i)).getType());
        }
        int position = types.indexOf(52);
        list.performItemClick(list.getChildAt(position), position, position);
        Launch.idle();
        return Launch.next(main, DjModeMixOnActivity.class);
    }

    private List<String> frames() {
        return Launch.frames(speaker);
    }

    private void waitFrame(String hex) {
        Launch.waitFor("frame " + hex, () -> frames().contains(hex));
    }

    private static String text(DjModeMixOnActivity dj, int id) {
        return ((TextView) dj.findViewById(id)).getText().toString();
    }

    /** A user puts a finger on the slider, moves it to progress and lets go. */
    private static void drag(SeekBar bar, int progress) {
        long now = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        bar.setProgress(progress);
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        Launch.idle();
    }

    @Test
    public void theDecksSendTheirFramesAndShowTheSpeakersState() {
        DjModeMixOnActivity dj = open();

        dj.findViewById(R.id.dj_mix_on_button).performClick();
        waitFrame("41 54 40 44 01 01 FE");
        Launch.waitFor("mix shown on", () -> dj.findViewById(R.id.dj_mix_on_button).isSelected());

        // The cross-fader shows the speaker's 1-based position (6) 0-based; a move to 2 goes out as 3
        SeekBar fader = dj.findViewById(R.id.dj_mix_on_crossfade_seekbar);
        Launch.waitFor("cross-fader shown at 5", () -> fader.getProgress() == 5);
        SeekBar.OnSeekBarChangeListener faderListener = shadowOf(fader).getOnSeekBarChangeListener();
        faderListener.onStartTrackingTouch(fader);
        fader.setProgress(2);
        faderListener.onProgressChanged(fader, 2, true);
        faderListener.onStopTrackingTouch(fader);
        waitFrame("41 54 40 45 01 03 FC");
        speaker.send(StandInSpeaker.SOURCE_USB, 0x45, 9);
        Launch.waitFor("cross-fader shown at 8", () -> fader.getProgress() == 8);

        dj.findViewById(R.id.dj_mix_on_right_play_button).performClick();
        waitFrame("41 54 41 0A 00 00");
        Launch.waitFor("deck 2 shown playing", () -> dj.getString(R.string.label_pause)
                .equals(dj.findViewById(R.id.dj_mix_on_right_play_button).getContentDescription()));
        Launch.waitFor("deck 2's tempo on, as the speaker reports it playing",
                () -> dj.findViewById(R.id.dj_mix_on_right_tempo_seekbar).isEnabled());

        // Right tempo 80 (progress 30), sent with the left one (100)
        drag(dj.findViewById(R.id.dj_mix_on_right_tempo_seekbar), 30);
        waitFrame("41 54 41 2E 02 64 50 4A");
        assertEquals(80, speaker.getTempo(1));
        speaker.setTempo(0, 120);
        Launch.waitFor("left tempo 120 shown", () -> text(dj, R.id.dj_mix_on_left_tempo_text).equals("120"));
        assertEquals("80", text(dj, R.id.dj_mix_on_right_tempo_text));

        dj.findViewById(R.id.btn_dj_effect_mode_bt2).performClick();
        waitFrame("41 54 40 2A 05 01 00 00 00 00 FA");
        Launch.waitFor("phaser shown on", () -> dj.findViewById(R.id.layout_dj_effect_mode_bt2_on).getVisibility() == View.VISIBLE);

        // Pausing deck 2 shows it paused at once, before the speaker answers
        dj.findViewById(R.id.dj_mix_on_right_play_button).performClick();
        assertEquals(dj.getString(R.string.label_play), dj.findViewById(R.id.dj_mix_on_right_play_button).getContentDescription());
        waitFrame("41 54 41 0B 00 00");

        // The left deck's source: Bluetooth, from the source dialog
        dj.findViewById(R.id.dj_mix_on_left_info_layout).performClick();
        Launch.idle();
        DialogFragment dialog = (DialogFragment) dj.getSupportFragmentManager().findFragmentByTag("dj_mix_on_select_function_dialog");
        ListView rows = dialog.getDialog().findViewById(android.R.id.list);
        int bt = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (dj.getString(R.string.navigation_bluetooth).equals(rows.getAdapter().getItem(i))) {
                bt = i;
            }
        }
        assertTrue(bt >= 0);
        rows.performItemClick(rows.getChildAt(bt), bt, bt);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFrame("41 54 00 01 01 07 F8");
        Launch.waitFor("speaker on Bluetooth", () -> speaker.getSource() == StandInSpeaker.SOURCE_BLUETOOTH);
    }

    // ---- The speaker's replies, each read into its own state ----

    @Test
    public void autoSyncSendsTheOppositeOfWhatTheSpeakerLastReported() {
        DjModeMixOnActivity dj = open();
        View sync = dj.findViewById(R.id.dj_mix_on_sync_button);
        sync.performClick();
        waitFrame("41 54 40 2F 01 01 FE");
        Launch.waitFor("sync shown on", sync::isSelected);
        sync.performClick();
        waitFrame("41 54 40 2F 01 00 FF");
        Launch.waitFor("sync shown off", () -> !sync.isSelected());
    }

    @Test
    public void theLoopReportsLightTheirDeckLoopAndLeaveMixAlone() {
        DjModeMixOnActivity dj = open();
        View left = dj.findViewById(R.id.dj_mix_on_left_loop_button);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, dj.findViewById(R.id.dj_mix_on_right_loop_button).getVisibility());
        // the left deck's loop is usable while it plays
        speaker.setPlayState(1);
        Launch.waitFor("the left loop usable", () -> left.getAlpha() == 1f);
        speaker.send(StandInSpeaker.SOURCE_USB, 0x56, 1);
        Launch.waitFor("left loop shown on", () -> dj.findViewById(R.id.dj_mix_on_left_loop_button).isSelected());
        speaker.send(StandInSpeaker.SOURCE_USB, 0x5A, 1);
        Launch.waitFor("right loop shown on", () -> dj.findViewById(R.id.dj_mix_on_right_loop_button).isSelected());
        assertFalse(dj.findViewById(R.id.dj_mix_on_button).isSelected());
        speaker.send(StandInSpeaker.SOURCE_USB, 0x56, 0);
        Launch.waitFor("left loop shown off", () -> !dj.findViewById(R.id.dj_mix_on_left_loop_button).isSelected());
        assertTrue(dj.findViewById(R.id.dj_mix_on_right_loop_button).isSelected());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A quarter turn on a knob: from its right edge down to its bottom edge. */
    private static void scratch(View knob) {
        int w = knob.getLayoutParams().width;
        int h = knob.getLayoutParams().height;
        touch(knob, MotionEvent.ACTION_DOWN, w, h / 2f);
        touch(knob, MotionEvent.ACTION_MOVE, w / 2f, h);
        touch(knob, MotionEvent.ACTION_UP, w / 2f, h);
    }

    private static boolean realDj() {
        return LgxBoomBaseActivity.getBluetoothService().getConnectedDevice().isRealDjOn();
    }

    @Test
    public void theDeckControlsSendTheirFrames() {
        speaker = mixOnSpeaker(ADDRESS);
        speaker.addFolder("Party", "Intro.mp3");
        DjModeMixOnActivity dj = openDecks();
        // Real DJ from its button [0, on]: the speaker turns it on and tells so
        dj.findViewById(R.id.btn_real_dj).performClick();
        waitFrame("41 54 40 61 02 00 01 FD");
        Launch.waitFor("Real DJ on", DjModeMixOnTest::realDj);
        Launch.waitFor("the guide", () -> "The function changed to DJ mode.".equals(ShadowToast.getTextOfLatestToast()));
        // In Real DJ each knob streams its deck and angle [deck, 0x80|hi, lo] and ends with [deck, 0, 0]
        View left = dj.findViewById(R.id.dj_mix_on_left_center);
        touch(left, MotionEvent.ACTION_DOWN, left.getLayoutParams().width, left.getLayoutParams().height / 2f);
        waitFrame("41 54 40 64 03 00 80 00 7D");
        touch(left, MotionEvent.ACTION_UP, left.getLayoutParams().width, left.getLayoutParams().height / 2f);
        waitFrame("41 54 40 64 03 00 00 00 FD");
        View right = dj.findViewById(R.id.dj_mix_on_right_center);
        touch(right, MotionEvent.ACTION_DOWN, right.getLayoutParams().width, right.getLayoutParams().height / 2f);
        waitFrame("41 54 40 64 03 01 80 00 7C");
        touch(right, MotionEvent.ACTION_UP, right.getLayoutParams().width, right.getLayoutParams().height / 2f);
        waitFrame("41 54 40 64 03 01 00 00 FC");

        // Cue set, then move, on the left deck [action, deck]: the speaker names it by the file playing
        LgxBoomBaseActivity.getBluetoothService().sendSppData(0x40, 0x0A, 2, new byte[]{0, 0});
        dj.findViewById(R.id.btn_cue_set_left).performClick();
        waitFrame("41 54 40 60 02 01 00 FD");
        Launch.waitFor("cue saved", () -> "Saved cue point Intro.mp3".equals(ShadowToast.getTextOfLatestToast()));
        dj.findViewById(R.id.btn_cue_move_left).performClick();
        waitFrame("41 54 40 60 02 00 00 FE");
        Launch.waitFor("cue moved", () -> "Moved to cue point Intro.mp3".equals(ShadowToast.getTextOfLatestToast()));

        // Record: [start, current source, USB target]
        dj.findViewById(R.id.dj_mix_on_rec_button).performClick();
        waitFrame("41 54 00 10 03 01 40 40 7C");

        // The held left loop sends on, and off when let go (usable while its deck plays)
        View loop = dj.findViewById(R.id.dj_mix_on_left_loop_button);
        speaker.setPlayState(1);
        Launch.waitFor("the left loop usable", () -> loop.getAlpha() == 1f);
        touch(loop, MotionEvent.ACTION_DOWN, 1, 1);
        waitFrame("41 54 40 56 01 01 FE");
        touch(loop, MotionEvent.ACTION_UP, 1, 1);
        waitFrame("41 54 40 56 01 00 FF");

        // Outside Real DJ the knob steps the jog (a counter-clockwise turn is 2)
        dj.findViewById(R.id.btn_real_dj).performClick();
        Launch.waitFor("Real DJ off", () -> !realDj());
        scratch(dj.findViewById(R.id.dj_mix_on_left_center));
        waitFrame("41 54 40 2C 01 02 FD");
    }
}
