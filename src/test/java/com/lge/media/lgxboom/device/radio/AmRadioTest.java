package com.lge.media.lgxboom.device.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

/** The AM radio screen, opened from the drawer with the speaker on AM. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class AmRadioTest {
    private StandInSpeaker speaker;

    @After
    public void endApp() {
        Launch.end();
    }

    @Test
    public void stepStoreTuneAndDeleteAnAmPreset() {
        // The same 11 passed as the feature row comes back as the screen's drawer item type.
        SubActivity radio = open(StandInSpeaker.SOURCE_AM, 11, "AM radio");
        assertEquals(11, radio.getIntent().getIntExtra("navigation_drawer_item_type", -1));
        View screen = radio.getWindow().getDecorView();
        Launch.waitFor("the tuned frequency", () -> Launch.texts(screen).contains("999"));

        // A short tap on next steps the speaker's tuner (82 05), which tells the new station
        tap(visible(screen, R.id.radio_next_button));
        // The frame is matched as an exact string, so spacing and upper-case hex must match what
        // Launch.frames records.
        awaitFrame("41 54 82 05 00 00");
        Launch.waitFor("the next station", () -> Launch.texts(screen).contains("1008"));

        // Store it: the speaker's store reply carries the kHz digits, listed as an AM preset
        radio.findViewById(R.id.radio_store_preset_button).performClick();
        awaitFrame("41 54 82 36 00 00");
        Launch.waitFor("the stored preset", () -> Launch.texts(screen).contains("1 preset"));
        assertTrue(Launch.texts(screen), Launch.texts(screen).contains("1008 KHz"));

        // A short tap on previous steps back (82 06); the preset tunes it again (82 38 [1])
        tap(visible(screen, R.id.radio_pre_button));
        awaitFrame("41 54 82 06 00 00");
        // Waits on the speaker's own frequency rather than the screen text.
        Launch.waitFor("the previous station", () -> speaker.getAmFrequency() == 999);
        ListView list = radio.findViewById(android.R.id.list);
        // A null view is enough for this item click: position 0 is the one stored preset.
        list.performItemClick(null, 0, 0);
        awaitFrame("41 54 82 38 01 01 FE");
        Launch.waitFor("preset 1 tuned", () -> speaker.getAmFrequency() == 1008);

        // Delete it from its row once confirmed: 82 40 [1]; the list empties
        list.getAdapter().getView(0, null, list).findViewById(R.id.device_preset_delete_button).performClick();
        // Idling lets the confirm dialog appear before it is looked up.
        Launch.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitFrame("41 54 82 40 01 01 FE");
        Launch.waitFor("no presets", () -> list.getAdapter().getCount() == 0);
        assertTrue(speaker.getAmPresets().isEmpty());
    }

    @Test
    public void anAmOnlySpeakerShowsTheStationItSteps() {
        speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        // Only Bluetooth and AM, so the test calls openOn directly; open would add FM and DAB.
        speaker.setSources(StandInSpeaker.SOURCE_BLUETOOTH, StandInSpeaker.SOURCE_AM);
        View screen = openOn(speaker, StandInSpeaker.SOURCE_AM, 11, "AM radio").getWindow().getDecorView();
        // visible returns only a shown view, so the frequency text found is the one on the
        // displayed page.
        TextView frequency = (TextView) visible(screen, R.id.radio_frequency_text);
        Launch.waitFor("the tuned frequency", () -> frequency.getText().toString().trim().equals("999"));

        // its one page is the AM page: the station a step tunes shows in its frequency panel
        tap(visible(screen, R.id.radio_next_button));
        awaitFrame("41 54 82 05 00 00");
        Launch.waitFor("the next station", () -> frequency.getText().toString().trim().equals("1008"));
    }

    /** The speaker on the given source, the app at home; the drawer's row opens the screen. */
    static SubActivity open(StandInSpeaker speaker, int source, int row, String label) {
        // Four sources, so the screen is reached from a speaker that has FM and DAB too.
        speaker.setSources(StandInSpeaker.SOURCE_BLUETOOTH, StandInSpeaker.SOURCE_FM, StandInSpeaker.SOURCE_AM,
                StandInSpeaker.SOURCE_DAB);
        return openOn(speaker, source, row, label);
    }

    /** As open, with the sources the speaker was given. */
    private static SubActivity openOn(StandInSpeaker speaker, int source, int row, String label) {
        // Set before connecting, so the speaker reports this source from the start.
        speaker.startOn(source);
        // the source's row of the feature grid: presets can be deleted (20)
        speaker.setFeature(row, 20);
        Launch.paired(speaker);
        Launch.saved(speaker);
        MainActivity main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        // The drawer is used only once the home screen shows the speaker's name.
        Launch.waitFor("the speaker on home", () -> Launch.texts(main.getWindow().getDecorView()).contains(speaker.getName()));
        ListView drawer = main.findViewById(R.id.listview_navigation_drawer);
        ViewGroup sources = (ViewGroup) drawer.getAdapter().getView(0, null, drawer);
        // The first drawer row holds the source entries. Clicking its first child opens them, and
        // the row is then rebuilt, because the view fetched before the click does not hold the new
        // rows.
        sources.getChildAt(0).performClick();
        sources = (ViewGroup) drawer.getAdapter().getView(0, null, drawer);
        row(sources, label).performClick();
        return Launch.next(main, SubActivity.class);
    }

    private SubActivity open(int source, int row, String label) {
        speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        return open(speaker, source, row, label);
    }

    /**
     * Down and up 50 ms apart make a short tap, which steps the tuner by one station.
     */
    static void tap(View button) {
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static List<String> frames(StandInSpeaker speaker) {
        return Launch.frames(speaker);
    }

    private void awaitFrame(String hex) {
        // Polls until the frame appears anywhere in the speaker's frame log.
        Launch.waitFor("frame " + hex, () -> frames(speaker).contains(hex));
    }

    /**
     * Depth-first, in child order. It returns the first view with the id whose isShown() is true,
     * meaning it and all its ancestors are visible, or null if there is none.
     */
    static View visible(View root, int id) {
        if (root.getId() == id && root.isShown())
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = visible(((ViewGroup) root).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static View row(ViewGroup rows, String text) {
        // Matches the first child whose texts contain the label as a substring. If none does, it
        // fails and lists every text of the group.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Launch.texts(rows.getChildAt(i)).contains(text))
                return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in\n" + Launch.texts(rows));
    }
}
