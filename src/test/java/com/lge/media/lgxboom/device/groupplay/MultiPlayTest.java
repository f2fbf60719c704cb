/*
 * Multi play tests: scanned() goes from home, with slot flags 43 and 44, through the chooser into
 * MultiPlayActivity, turns multi play on, waits for the scan button, starts a scan and lets 10.5
 * seconds of test time pass. connectAll() then checks every result and connects them. kitchen and
 * garden are the two BLE speakers placed by the base class; getMode tells what each was last
 * written, count(ON) counts the mode-on frames, and the failure cases move the clock with pass()
 * until a dialog reports it.
 */
package com.lge.media.lgxboom.device.groupplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.device.groupplay.multiplay.MultiPlayActivity;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.Test;

/** Multi play from the chooser: the mode on the speaker, the BLE scan, the speakers linked in turn. */
public class MultiPlayTest extends PartyLinkTestBase {
    private static final String ON = "41 54 07 5E 01 02 FD";
    private static final String OFF = "41 54 07 5E 01 00 FF";

    /**
     * Null until scanned() or a test opens the screen; row() reads from a list on it and
     * connectAll() clicks on it.
     */
    private MultiPlayActivity multiPlay;

    /** The chooser's multi play row; multi play turned on (0x5E [2]); a scan of ten seconds. */
    private View scanned() {
        home(StandInSpeaker.SOURCE_BLUETOOTH, 43, 44);
        GroupPlayActivity groupPlay = openGroupPlay();
        groupPlay.findViewById(R.id.multi_play_select_layout).performClick();
        multiPlay = Launch.next(groupPlay, MultiPlayActivity.class);
        assertNotNull(multiPlay);
        // The returned decor view is the whole screen as it stood when multi play opened.
        View screen = multiPlay.getWindow().getDecorView();
        multiPlay.findViewById(R.id.layout_multi_play_on).performClick();
        awaitFrame(ON);
        waitFor("multi play on", () -> multiPlay.findViewById(R.id.btn_scan).getVisibility() == View.VISIBLE);
        multiPlay.findViewById(R.id.btn_scan).performClick();
        // 10.5 seconds, just past the ten-second scan, so the scan has ended when the list is
        // read.
        pass(10500);
        return screen;
    }

    /** The texts of the list's row at position, as the list shows it. */
    @SuppressWarnings("unchecked")
    private static String row(RecyclerView list, int position) {
        // The raw adapter is cast to ViewHolder type, hence the unchecked warning.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A fresh holder is bound so the row's texts are read whether or not the list has laid
        // that row out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return Launch.texts(holder.itemView);
    }

    private void connectAll() {
        // Launch.idle after each click lets the selection apply before Connect reads it.
        multiPlay.findViewById(R.id.check_all_item).performClick();
        Launch.idle();
        multiPlay.findViewById(R.id.btn_connect).performClick();
        Launch.idle();
    }

    @Test
    public void scanListsBothSpeakersByNameAndConnectsThemInTurn() {
        scanned();
        RecyclerView list = multiPlay.findViewById(R.id.list_scan_result);
        assertEquals(2, list.getAdapter().getItemCount());
        String texts = row(list, 0) + row(list, 1);
        // Each advertised name shows with its parenthesised part on a second line, so "(Kitchen)"
        // follows its speaker name after a newline.
        assertTrue(texts, texts.contains("LG PARTY-7\n(Kitchen)") && texts.contains("LG PARTY-8\n(Garden)"));

        connectAll();
        pass(1000);
        // Both speakers were written mode "A", which means each was linked.
        assertEquals("A", kitchen.getMode());
        assertEquals("A", garden.getMode());
        // The mode on again after each linked speaker
        assertEquals(3, count(ON));
        assertTrue(multiPlay.findViewById(R.id.btn_scan).getVisibility() == View.VISIBLE);

        // Off, once confirmed: 0x5E [0]
        multiPlay.findViewById(R.id.layout_multi_play_on).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitFrame(OFF);
        waitFor("multi play off", () -> speaker.getMultiPlayMode() == 0);
    }

    @Test
    public void aSpeakerThatDoesNotAnswerIsReportedAsFailedAfterThirtySeconds() {
        scanned();
        garden.setAnswering(false);
        connectAll();
        pass(1000);
        assertEquals("A", kitchen.getMode());
        // Kitchen reaches "A" while garden, not answering, stays at "8".
        assertEquals("8", garden.getMode());
        // Thirty more seconds of test time bring the dialog for the one speaker that failed.
        pass(30000);
        assertTrue(texts(dialog()).contains(multiPlay.getString(R.string.multi_play_connect_sub_fail_description)));
    }

    @Test
    public void whenNoSpeakerAnswersTheLinkFails() {
        scanned();
        kitchen.setAnswering(false);
        garden.setAnswering(false);
        connectAll();
        // 62 seconds is more than twice the thirty-second wait of the previous test, with the
        // speakers linked in turn.
        pass(62000);
        assertTrue(texts(dialog()).contains(multiPlay.getString(R.string.multi_play_connect_fail_description)));
    }

    @Test
    public void speakersNotOfferingMultiPlayAreNotListed() {
        home(StandInSpeaker.SOURCE_BLUETOOTH, 44);
        // Kitchen advertises only the 0x10 party flag and garden not at all, so neither qualifies
        // for multi play.
        kitchen.setParty(0, 0x10, 0);
        garden.setAdvertising(false);
        GroupPlayActivity groupPlay = openGroupPlay();
        groupPlay.findViewById(R.id.multi_play_select_layout).performClick();
        multiPlay = Launch.next(groupPlay, MultiPlayActivity.class);
        multiPlay.findViewById(R.id.layout_multi_play_on).performClick();
        // This test does not await the ON frame; it waits only for the scan button.
        waitFor("multi play on", () -> multiPlay.findViewById(R.id.btn_scan).getVisibility() == View.VISIBLE);
        multiPlay.findViewById(R.id.btn_scan).performClick();
        pass(10500);
        // No listed speaker leaves the scan's failure text on show.
        assertEquals(View.VISIBLE, multiPlay.findViewById(R.id.txt_scan_result_fail).getVisibility());
    }
}
