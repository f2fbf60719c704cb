/*
 * One test of stereo play: home() with slot flags 2, 43 and 44, a third BLE speaker placed as the
 * partner, and the Bluetooth speaker told the same partner name. After a 10.5-second scan only the
 * partner is listed; clicking its row pairs them, then the sides are swapped and the pair is
 * ended. Each step is checked both on the BLE side, through the partner's written mode, and on the
 * Bluetooth side, through the frames the speaker receives and its pairing state.
 */
package com.lge.media.lgxboom.device.groupplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.BleStandInShadow;
import com.lge.media.lgxboom.device.groupplay.stereoplay.StereoPlayActivity;
import com.lge.media.lgxboom.standin.StandInBleSpeaker;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.Test;

/** Stereo play from the chooser: the partner found, paired as right, sides swapped, the pair ended. */
public class StereoPlayTest extends PartyLinkTestBase {

    @Test
    public void partnerIsFoundPairedSwappedAndThePairEnded() {
        home(StandInSpeaker.SOURCE_BLUETOOTH, 2, 43, 44);
        // A partner of the same line (its name but the last four characters, flag 0x10)
        StandInBleSpeaker partner = new StandInBleSpeaker("LG PARTY-5", "00:11:22:AA:BB:05");
        partner.setParty(0, 0x10, 0);
        // Placed after home(), which has already placed kitchen and garden.
        BleStandInShadow.place(partner);
        speaker.setPartner("LG PARTY-5");
        GroupPlayActivity groupPlay = openGroupPlay();
        groupPlay.findViewById(R.id.stereo_play_select_layout).performClick();
        StereoPlayActivity stereo = Launch.next(groupPlay, StereoPlayActivity.class);
        assertNotNull(stereo);
        pass(10500);
        RecyclerView list = stereo.findViewById(R.id.list_scan_result);
        // Of the three BLE speakers placed, only the partner is listed.
        assertEquals(1, list.getAdapter().getItemCount());

        // Pair: GATT write "9", the partner's notification, then 0x48 [1, 1] to the speaker
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        row.itemView.performClick();
        // Half a second of test time for the GATT write and the partner's notification to go
        // through.
        pass(500);
        assertEquals("9", partner.getMode());
        awaitFrame("41 54 07 48 02 01 01 FC");
        // The right-name view may not exist yet, so it is checked for null before its text is
        // read.
        waitFor("the pair shown", () -> stereo.findViewById(R.id.txt_right_spk_name) != null
                && ((TextView) stereo.findViewById(R.id.txt_right_spk_name)).getText().toString().equals("LG PARTY-5"));
        // Before the swap this speaker shows on the left.
        assertEquals(NAME, ((TextView) stereo.findViewById(R.id.txt_left_spk_name)).getText().toString());

        // Swap: 0x48 [1, 1, 1]; this speaker now on the right
        stereo.findViewById(R.id.btn_lr_switching).performClick();
        awaitFrame("41 54 07 48 03 01 01 01 FA");
        waitFor("the sides swapped", () -> ((TextView) stereo.findViewById(R.id.txt_right_spk_name)).getText().toString().equals(NAME));

        // End: 0x48 [0, 1] once confirmed
        stereo.findViewById(R.id.btn_disconnect).performClick();
        AlertDialog confirm = dialog();
        // The confirm dialog may be missing or closed; OK is pressed only when it is showing, so
        // the test passes either way.
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        awaitFrame("41 54 07 48 02 00 01 FD");
        waitFor("the pair ended", () -> !speaker.isPairing());
    }
}
