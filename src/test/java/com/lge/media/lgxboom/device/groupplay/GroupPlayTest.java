/*
 * Tests of the group play chooser reached from home's party-link button. The slot flags given to
 * home() decide which mode rows the chooser shows: 43 with 44 shows both stereo and multi play,
 * and 44 alone shows only multi play. A speaker not on Bluetooth first gets a dialog asking to
 * switch; counts of the switch frame show it is sent only when the user agrees, and never when the
 * speaker is already on Bluetooth.
 */
package com.lge.media.lgxboom.device.groupplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.Test;

/** Home's party-link button: the group play chooser with the speaker's modes. */
public class GroupPlayTest extends PartyLinkTestBase {

    @Test
    public void speakerOnAnotherSourceIsSwitchedToBluetoothThenTheChooserOffersBothModes() {
        // Slot flags 43 and 44 give both stereo and multi play; the speaker starts on USB so the
        // switch dialog comes first.
        home(StandInSpeaker.SOURCE_USB, 43, 44);
        tapPartyLink();
        // The guide asks to switch first: 00 01 [07]; the speaker on Bluetooth, the chooser opens
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitFrame("41 54 00 01 01 07 F8");
        // The chooser opens only after the switch, so the test waits for MainActivity to have
        // started an activity before taking it.
        waitFor("the chooser", () -> shadowOf(main).peekNextStartedActivity() != null);
        GroupPlayActivity groupPlay = Launch.next(main, GroupPlayActivity.class);
        assertNotNull(groupPlay);
        assertEquals(View.VISIBLE, groupPlay.findViewById(R.id.stereo_play_select_layout).getVisibility());
        assertEquals(View.VISIBLE, groupPlay.findViewById(R.id.multi_play_select_layout).getVisibility());
    }

    @Test
    public void theChooserOffersOnlyTheModesTheSpeakerHasAndOpensOnBluetoothWithoutAsking() {
        home(StandInSpeaker.SOURCE_BLUETOOTH, 44);
        GroupPlayActivity groupPlay = openGroupPlay();
        // With only flag 44, the stereo row is INVISIBLE and the divider between the rows is GONE.
        assertEquals(View.INVISIBLE, groupPlay.findViewById(R.id.stereo_play_select_layout).getVisibility());
        assertEquals(View.VISIBLE, groupPlay.findViewById(R.id.multi_play_select_layout).getVisibility());
        assertEquals(View.GONE, groupPlay.findViewById(R.id.line_group_play).getVisibility());
        // On Bluetooth already, no switch frame is sent.
        assertEquals(0, count("41 54 00 01 01 07 F8"));
    }

    @Test
    public void declinedSwitchSendsNothingAndOpensNothing() {
        home(StandInSpeaker.SOURCE_USB, 43);
        tapPartyLink();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Three seconds of test time pass, so a delayed send or screen would have shown by now.
        pass(3000);
        assertEquals(0, count("41 54 00 01 01 07 F8"));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }
}
