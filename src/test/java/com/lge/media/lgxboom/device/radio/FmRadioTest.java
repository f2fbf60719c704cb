/*
 * Opens the FM radio screen from the home screen's drawer with a speaker started on FM, then walks
 * through stepping, seeking, storing, tuning, deleting and clearing presets. Each step is checked
 * first as the exact frame the app sent, then as the text the screen shows, the speaker's own
 * state or the latest toast. The steps share one speaker and one preset list, so their order
 * matters: two presets must exist before one is deleted, and the clear is checked against the
 * single preset that is left. The last step sends an unprompted refusal from the speaker and shows
 * that it produces no toast.
 */
package com.lge.media.lgxboom.device.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.SubActivity;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The FM radio screen, opened from the drawer with the speaker on FM. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class FmRadioTest {
    /**
     * The name and address the speaker is created with; the name is also what the home screen must
     * show before the drawer is used.
     */
    private static final String NAME = "LG PARTY-9";
    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    /**
     * Created in openFm and read by the frame helpers and the speaker-side checks.
     */
    private StandInSpeaker speaker;

    @After
    public void endApp() {
        // Runs after every test, a failing one included, so the launched app is ended.
        Launch.end();
    }

    @Test
    public void stepSeekStoreDeleteAndClearPresets() {
        SubActivity radio = openFm();
        View screen = radio.getWindow().getDecorView();
        // 98.50 is the starting frequency that the next and previous taps move away from and back
        // to.
        Launch.waitFor("the tuned frequency", () -> Launch.texts(screen).contains("98.50"));

        // A short tap on next steps the tuner 50 kHz (81 05), one on previous steps back (81 06)
        AmRadioTest.tap(visible(screen, R.id.radio_next_button));
        // One 50 kHz step up moves 98.50 to 98.55.
        awaitFrame("41 54 81 05 00 00");
        Launch.waitFor("the next frequency", () -> Launch.texts(screen).contains("98.55"));
        AmRadioTest.tap(visible(screen, R.id.radio_pre_button));
        awaitFrame("41 54 81 06 00 00");
        Launch.waitFor("the previous frequency", () -> Launch.texts(screen).contains("98.50"));

        // Store the tuned station: 81 36, the speaker stores it in slot 1 and the list shows it
        radio.findViewById(R.id.radio_store_preset_button).performClick();
        // A store carries no slot; the speaker picks slot 1, and the screen and toast report it.
        awaitFrame("41 54 81 36 00 00");
        Launch.waitFor("the stored preset", () -> Launch.texts(screen).contains("1 preset"));
        assertTrue(Launch.texts(screen).contains("98.50 MHz"));
        awaitToast("Saved to preset 1");

        // Seek up: a long press on next sends 81 0F, letting go 81 10; the new station shows
        View next = visible(screen, R.id.radio_next_button);
        // The DOWN and UP events share this down time, so they form one gesture whose length is
        // the time between them.
        long down = SystemClock.uptimeMillis();
        next.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The seek start is awaited while the finger is still down; that proves it comes from the
        // long press and not from the release.
        Launch.waitFor("the seek start", () -> frames().contains("41 54 81 0F 00 00"));
        // Letting go ends the seek; the station the speaker then reports (99.50) is stored as the
        // second preset.
        next.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        awaitFrame("41 54 81 10 00 00");
        Launch.waitFor("the station found", () -> Launch.texts(screen).contains("99.50"));
        radio.findViewById(R.id.radio_store_preset_button).performClick();
        Launch.waitFor("two presets", () -> Launch.texts(screen).contains("2 presets"));

        // Tune preset 1: 81 38 [1]; the speaker's frequency frame shows 98.50 again
        ListView list = radio.findViewById(android.R.id.list);
        // Position 0 is preset 1, sent as slot 01 in the tune frame.
        list.performItemClick(null, 0, 0);
        awaitFrame("41 54 81 38 01 01 FE");
        // The speaker's frequency 9850 matches the 98.50 MHz shown and stored as preset 1.
        Launch.waitFor("preset 1 tuned", () -> speaker.getRadioFrequency() == 9850);

        // Delete preset 2 from its row: 81 40 [2] once confirmed
        list.getAdapter().getView(1, null, list).findViewById(R.id.device_preset_delete_button).performClick();
        // Runs the looper so the delete confirmation is shown before its positive button is
        // fetched.
        Launch.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Row position 1 is sent as preset 2.
        awaitFrame("41 54 81 40 01 02 FD");
        Launch.waitFor("one preset left", () -> Launch.texts(screen).contains("1 preset"));
        // The speaker itself holds only one preset, not just the screen.
        assertEquals(1, speaker.getRadioPresets().size());
        awaitToast("Preset 2 deleted");

        // Clear presets: 81 37 once confirmed; the list empties
        radio.findViewById(R.id.radio_preset_clear_button).performClick();
        // Runs the looper so the clear confirmation is shown before it is confirmed.
        Launch.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitFrame("41 54 81 37 00 00");
        // The list is checked empty only after the clear frame has gone out, and the speaker's
        // list is checked empty too.
        Launch.waitFor("no presets", () -> list.getAdapter().getCount() == 0);
        assertTrue(speaker.getRadioPresets().isEmpty());
        awaitToast("All presets cleared");

        // A delete that the speaker refuses (81 40 [1, 3]) shows no earlier result; the step after it shows
        int toasts = ShadowToast.shownToastCount();
        // The speaker sends the refused-delete reply on its own; the toast count taken just before
        // is the baseline.
        speaker.send(0x81, 0x40, 1, 3);
        AmRadioTest.tap(visible(screen, R.id.radio_next_button));
        // Waiting for the step's frequency gives the refusal time to be handled before the toast
        // count is compared.
        Launch.waitFor("the next frequency", () -> Launch.texts(screen).contains("98.55"));
        // An unchanged count shows that the refusal raised no toast, so no earlier result was
        // shown again.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** The speaker's answer to a preset's store, delete or clear, shown as a toast. */
    private static void awaitToast(String text) {
        // Compares only the latest toast, so an earlier toast with the same text would also
        // satisfy it.
        Launch.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The speaker on FM, the app at home; the drawer's FM row opens the radio screen. */
    private SubActivity openFm() {
        speaker = Launch.speaker(NAME, ADDRESS);
        // Bluetooth and USB are also offered, so the FM row has to be found by its text rather
        // than by its position.
        speaker.setSources(StandInSpeaker.SOURCE_BLUETOOTH, StandInSpeaker.SOURCE_USB, StandInSpeaker.SOURCE_FM);
        speaker.startOn(StandInSpeaker.SOURCE_FM);
        // FM row of the feature grid: presets can be deleted (20)
        speaker.setFeature(10, 20);
        // The speaker is both paired and saved before the main screen starts, so the app can
        // connect to it without any taps.
        Launch.paired(speaker);
        Launch.saved(speaker);
        MainActivity main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        // The drawer is used only once the speaker's name is on the home screen.
        Launch.waitFor("the speaker on home", () -> Launch.texts(main.getWindow().getDecorView()).contains(NAME));
        ListView drawer = main.findViewById(R.id.listview_navigation_drawer);
        // Drawer row 0 holds the sources; its first child is clicked to reach the source rows.
        ViewGroup sources = (ViewGroup) drawer.getAdapter().getView(0, null, drawer);
        sources.getChildAt(0).performClick();
        // The row view is fetched again after the click, so the FM row is looked for in a view
        // built from the state the click left.
        sources = (ViewGroup) drawer.getAdapter().getView(0, null, drawer);
        row(sources, "FM radio").performClick();
        SubActivity radio = Launch.next(main, SubActivity.class);
        assertNotNull(radio);
        // 10 is the drawer item type for FM, the same number the feature grid row uses above.
        assertEquals(10, radio.getIntent().getIntExtra("navigation_drawer_item_type", -1));
        return radio;
    }

    private List<String> frames() {
        // Every frame the speaker has received so far, as spaced hex strings.
        return Launch.frames(speaker);
    }

    private void awaitFrame(String hex) {
        // The whole hex string must appear as one received frame, so a prefix of a longer frame
        // does not match.
        Launch.waitFor("frame " + hex, () -> frames().contains(hex));
    }

    /**
     * Searches depth first and returns the first view with this id that is shown, so a hidden view
     * with the same id is skipped.
     */
    private static View visible(View root, int id) {
        if (root.getId() == id && root.isShown())
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = visible(((ViewGroup) root).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        }
        // Returns null when no shown view has the id; callers pass the result straight to a tap or
        // a touch dispatch.
        return null;
    }

    private static View row(ViewGroup rows, String text) {
        // Takes the first child whose texts contain the given text, so the text must be unique
        // among the rows.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Launch.texts(rows.getChildAt(i)).contains(text))
                return rows.getChildAt(i);
        }
        // Fails with every text of the row group, so a missing row shows what was there instead.
        throw new AssertionError("no row " + text + " in\n" + Launch.texts(rows));
    }
}
