/*
 * Drives the DAB screen against a speaker set to broadcast three stations, two of them with
 * programme types, and opened through the drawer by AmRadioTest.open. It scans, selects and
 * deletes in that order, and the order is needed: selecting and deleting work on the rows the scan
 * produced. At each step the test checks the frame the app sent to the speaker, then what the
 * screen, the list and the speaker show in reply.
 */
package com.lge.media.lgxboom.device.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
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

/** The DAB screen, opened from the drawer with the speaker on DAB. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class DabRadioTest {
    /**
     * Set by the test itself, so the frame helpers and the scan's end can reach the same speaker.
     */
    private StandInSpeaker speaker;

    @After
    public void endApp() {
        // JUnit runs this after every test, failing ones included, so the app one test launched is
        // ended before the next begins.
        Launch.end();
    }

    @Test
    public void scanSelectAndDeleteAStation() {
        speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        // News 24 gets no programme type; only the first two stations are selected later, so only
        // their types are checked.
        speaker.setDabOnAir("Radio Eins", "Jazz FM", "News 24");
        speaker.setDabType("Radio Eins", "Pop Music");
        speaker.setDabType("Jazz FM", "Jazz Music");
        // 12 is the drawer item type the screen is opened with; the next line checks that the
        // intent carries it.
        SubActivity dab = AmRadioTest.open(speaker, StandInSpeaker.SOURCE_DAB, 12, "DAB+");
        assertEquals(12, dab.getIntent().getIntExtra("navigation_drawer_item_type", -1));
        View screen = dab.getWindow().getDecorView();
        ListView list = dab.findViewById(R.id.list_preset);
        // The scan menu is used only once the normal layout is shown, so the menu click reaches a
        // fully built screen.
        Launch.waitFor("the normal view", () -> dab.findViewById(R.id.layout_dab_normal).isShown());

        // Scan from the menu, confirmed: 83 3A [1, 1]; the progress, then the result shows
        assertTrue(org.robolectric.Shadows.shadowOf(dab).clickMenuItem(R.id.dab_scan_menu_item));
        // Lets the main looper run so the confirmation dialog exists before it is fetched as the
        // latest dialog.
        Launch.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The scan stays at this progress until endDabScan below, so the progress text can be seen
        // before the result replaces it.
        Launch.waitFor("the scan progress", () -> Launch.texts(screen).contains("Scanning... 50 percent"));
        assertTrue(AmRadioTest.frames(speaker).contains("41 54 83 3A 02 01 01 FC"));
        speaker.endDabScan();
        Launch.waitFor("the scan result", () -> Launch.texts(screen).contains("3 stations found"));
        // the found stations are asked for and listed
        Launch.waitFor("the stations listed", () -> list.getAdapter().getCount() == 3);
        // The count text is checked after the list has three rows, so it reflects the listed
        // stations and not an earlier state.
        Launch.waitFor("the normal view again", () -> Launch.texts(screen).contains("3 presets"));
        // Rows are numbered from 1 while adapter positions start at 0, so position 1 reads "Preset
        // 2".
        assertTrue(Launch.texts(list.getAdapter().getView(1, null, list)).contains("Preset 2"));

        // Select the second, then the first: 83 38 [slot]; each station's name and programme type show
        list.performItemClick(null, 1, 1);
        // Position 1 is sent as slot 2: the frame's last payload byte before the final byte is 02.
        Launch.waitFor("select frame", () -> AmRadioTest.frames(speaker).contains("41 54 83 38 01 02 FD"));
        Launch.waitFor("the service name", () -> Launch.texts(screen).contains("Jazz FM\nJazz Music"));
        // Selecting the first station afterwards shows that the name line follows each selection
        // rather than keeping the first one shown.
        list.performItemClick(null, 0, 0);
        Launch.waitFor("the first station", () -> Launch.texts(screen).contains("Radio Eins\nPop Music"));

        // Delete the last from its row once confirmed: 83 40 [3]; the list follows the speaker
        list.getAdapter().getView(2, null, list).findViewById(R.id.device_preset_delete_button).performClick();
        // Runs the looper so the delete confirmation is shown before its positive button is
        // clicked.
        Launch.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Position 2 is sent as slot 3, the same one-based shift as the select frame.
        Launch.waitFor("delete frame", () -> AmRadioTest.frames(speaker).contains("41 54 83 40 01 03 FC"));
        // The screen is checked only after the speaker holds two stations, because the list
        // follows the speaker's answer and not the click.
        Launch.waitFor("deleted at the speaker", () -> speaker.getDabStations().size() == 2);
        Launch.waitFor("two rows left", () -> list.getAdapter().getCount() == 2 && Launch.texts(screen).contains("2 presets"));
        assertEquals("Preset 3 deleted", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
