/*
 * Dual play tests on PartyLinkTestBase: home() brings up the app with the speaker on Bluetooth and
 * the given slot flags, tapPartyLink opens the screen the flags select, and frames the speaker
 * receives are awaited as hex strings. Slot flag 42 leads to DualPlayActivity and 13 to
 * DualPlayOldActivity. The beforeConnect override lets a test make the speaker linked to a partner
 * before the app connects, switched on by the linkedBeforeConnect field, which must be set before
 * home() is called.
 */
package com.lge.media.lgxboom.device.dualplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.device.dualplay.old.DualPlayGuideFragment;
import com.lge.media.lgxboom.device.dualplay.old.DualPlayModeSelectFragment;
import com.lge.media.lgxboom.device.dualplay.old.DualPlayOldActivity;
import com.lge.media.lgxboom.device.groupplay.PartyLinkTestBase;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.Test;
import org.robolectric.Shadows;

/** Dual play from home's party-link button: linking a second speaker, and the old speakers' modes. */
public class DualPlayTest extends PartyLinkTestBase {

    @Test
    public void nextLinksThePartnerCancelStopsAndHelpShowsTheGuide() {
        home(StandInSpeaker.SOURCE_BLUETOOTH, 42);
        tapPartyLink();
        DualPlayActivity dual = Launch.next(main, DualPlayActivity.class);
        // Next asks the speaker to link [1, 1]; no partner comes, the dialog's cancel ends it [0, 0]
        dual.findViewById(R.id.btn_next).performClick();
        // awaitFrame polls the speaker's frames in real time until this exact string appears.
        awaitFrame("41 54 07 48 02 01 01 FC");
        // The connecting dialog is read after Next, as the latest dialog the shadow recorded.
        AlertDialog connecting = dialog();
        assertTrue(texts(connecting).contains(dual.getString(R.string.dual_play_connecting)));
        connecting.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitFrame("41 54 07 48 02 00 00 FE");
        // The end frame alone is not enough; the test also waits until the speaker itself reports
        // no pairing.
        waitFor("the link ended", () -> !speaker.isPairing());

        // With a partner near, Next links it and the mode screen follows
        speaker.setPartner("LG PARTY-5");
        dual.findViewById(R.id.btn_next).performClick();
        DualPlayActivity screen = dual;
        waitFor("the modes shown", () -> fragment(screen, DualPlayModeSelectFragment.class) != null);
        assertTrue(speaker.isPairing());

        // The help screen shows the guide; back from it, the linked pair's modes with disconnect
        Shadows.shadowOf(dual).clickMenuItem(R.id.dual_play_info);
        DualPlayHelpActivity help = Launch.next(dual, DualPlayHelpActivity.class);
        assertNotNull(fragment(help, DualPlayGuideFragment.class));
        help.finish();
        // Help is finished and handed to Launch.result with dual before the mode list is read
        // again.
        Launch.result(help, dual);
        ListView modes = fragment(dual, DualPlayModeSelectFragment.class).getView().findViewById(R.id.list_mode);
        // Three rows, as the old-speaker test uses them: twin at position 0, stereo at 1,
        // disconnect at 2.
        assertEquals(3, modes.getAdapter().getCount());
    }

    @Test
    public void theConnectScreensCancelClosesIt() {
        home(StandInSpeaker.SOURCE_BLUETOOTH, 42);
        tapPartyLink();
        DualPlayActivity dual = Launch.next(main, DualPlayActivity.class);
        assertNotNull(fragment(dual, DualPlayConnectFragment.class));
        dual.findViewById(R.id.btn_cancel).performClick();
        assertTrue(dual.isFinishing());
    }

    @Test
    public void anOldSpeakerLinkedToItsPartnerSwitchesTwinAndStereoAndDisconnects() {
        // Set before home(), because home() calls beforeConnect before the app connects.
        linkedBeforeConnect = true;
        home(StandInSpeaker.SOURCE_BLUETOOTH, 13);
        tapPartyLink();
        DualPlayOldActivity dual = Launch.next(main, DualPlayOldActivity.class);
        DualPlayModeSelectFragment select = fragment(dual, DualPlayModeSelectFragment.class);
        assertNotNull(select);
        ListView modes = select.getView().findViewById(R.id.list_mode);
        assertEquals(3, modes.getAdapter().getCount());

        // Stereo [1, 1], twin [1, 0]
        modes.performItemClick(null, 1, 1);
        awaitFrame("41 54 07 48 02 01 01 FC");
        modes.performItemClick(null, 0, 0);
        awaitFrame("41 54 07 48 02 01 00 FD");
        // Exactly one twin frame, with the screen still open, shows the speaker's reply was
        // handled without a resend or a close.
        waitFor("the reply read", () -> count("41 54 07 48 02 01 00 FD") == 1 && !dual.isFinishing());

        // Disconnect is picked, then sent on OK [0, twin 0]; the screen closes
        modes.performItemClick(null, 2, 2);
        // Picking disconnect alone sends nothing: the two link frames from stereo and twin are
        // still the only ones with the 01 state.
        assertEquals(2, frames().stream().filter(f -> f.startsWith("41 54 07 48 02 01")).count());
        select.getView().findViewById(R.id.btn_ok).performClick();
        awaitFrame("41 54 07 48 02 00 00 FE");
        waitFor("the link ended", () -> !speaker.isPairing());
        assertTrue(dual.isFinishing());
    }

    /**
     * False unless a test sets it, so the other tests start with an unlinked speaker.
     */
    private boolean linkedBeforeConnect;

    /** Linked on the speakers themselves; the partner tells that the pair plays (feature bit 2). */
    @Override
    protected void beforeConnect() {
        if (linkedBeforeConnect) {
            speaker.setPartner("LG PARTY-5");
            // 0x04 sets only bit 2, the bit that tells the pair plays.
            speaker.setPartnerFeatures(0x04);
            speaker.setPairing(true);
        }
    }
}
