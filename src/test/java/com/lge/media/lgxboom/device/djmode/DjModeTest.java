/*
 * Robolectric tests that connect a speaker from Launch, optionally reporting DJ features, open the
 * DJ screen from the navigation drawer and check what DjModeActivity shows and which frames reach
 * the speaker. connect() prepares the speaker, pairs and saves it, writes the phone id and the DJ
 * tutorial preference, and only then starts MainActivity and waits for the connection. Tests then
 * find drawer rows by item type through drawerTypes and openDrawerItem, and read the speaker's
 * received frames through frames(). The speaker field is shared between a test and connect(), so a
 * test can build the speaker with its own pads before connecting.
 */
package com.lge.media.lgxboom.device.djmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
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

import java.util.ArrayList;
import java.util.List;

/** The DJ screens as the drawer opens them, with a stand-in speaker reporting its DJ features. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public class DjModeTest {
    /**
     * Every test creates its speaker under this address, whether connect() builds it or the test
     * builds it first to set pads.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    /** The speaker's USB source is row 4 of the feature grid and row 1 of the extended grid. */
    private static final int USB_ROW = 4;

    /**
     * Null at the start of each test; set either by the test itself or by connect(), which keeps
     * one that already exists.
     */
    private StandInSpeaker speaker;

    @After
    public void end() {
        Launch.end();
    }

    /** A speaker on USB; with DJ, it reports DJ mode (feature 20) and its DJ effects. */
    private MainActivity connect(boolean dj) {
        // A speaker made earlier in the test is kept, so pad settings made at 125 or 143 survive
        // into the connection.
        if (speaker == null)
            speaker = Launch.speaker("LG PARTY-9", ADDRESS);
        if (dj) {
            // Both DJ features go on USB_ROW, the USB row of the feature grid, because the speaker
            // is on USB.
            speaker.setFeature(USB_ROW, 20);
            speaker.setFeature(USB_ROW, 0);
            speaker.setDjEffects(true);
            speaker.setSlotFlags(49);
            // Row 1 of the extended grid is the USB row, as USB_ROW's comment says, so both
            // extended features land on USB.
            speaker.setGroupFeature(1, 21);
            // the loop (column 7) on USB
            speaker.setGroupFeature(1, 7);
        }
        // Pairing and saving come before Launch.main, so the speaker is already known when
        // MainActivity starts.
        Launch.paired(speaker);
        Launch.saved(speaker);
        // The phone's id, from which the app makes its id for a speaker with extended information
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // commit writes synchronously, so the flag is stored before MainActivity is launched two
        // lines below.
        RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", 0).edit()
                .putBoolean("tutorial_dj_on_off", false).commit();
        MainActivity main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        // After the connection, Launch.idle runs pending main-looper work so the drawer holds the
        // speaker's items before a test reads it.
        Launch.idle();
        return main;
    }

    /**
     * Item types in adapter order, so a type's index here is its adapter position; openDrawerItem
     * relies on that.
     */
    private static List<Integer> drawerTypes(MainActivity main) {
        ListView list = main.findViewById(R.id.listview_navigation_drawer);
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            types.add(((NavigationDrawerItem) list.getAdapter().getItem(i)).getType());
        }
        return types;
    }

    /**
     * The type must be in the drawer, since indexOf gives -1 otherwise; getChildAt uses the
     * adapter position as the child index, which holds only while the list's first row is on
     * screen.
     */
    private static void openDrawerItem(MainActivity main, int type) {
        ListView list = main.findViewById(R.id.listview_navigation_drawer);
        int position = drawerTypes(main).indexOf(type);
        list.performItemClick(list.getChildAt(position), position, position);
        Launch.idle();
    }

    /**
     * Each call re-reads the frames, so polling lambdas see frames that arrive while they wait.
     */
    private List<String> frames() {
        return Launch.frames(speaker);
    }

    @Test
    public void djModeSendsTheEffectAndShowsTheOneTheSpeakerTurnedOn() {
        MainActivity main = connect(true);
        // Item type 52 is the DJ screen; the last test checks it is absent when the speaker lacks
        // the DJ feature.
        openDrawerItem(main, 52);
        DjModeActivity dj = Launch.next(main, DjModeActivity.class);
        assertNotNull(dj);

        // The second effect button (bt2) is effect index 1 at the speaker, as the final assertion
        // checks.
        dj.findViewById(R.id.btn_dj_effect_mode_bt2).performClick();
        Launch.waitFor("the effect frame", () -> frames().contains("41 54 40 2A 05 01 00 00 00 00 FA"));
        Launch.waitFor("phaser shown on", () -> dj.findViewById(R.id.layout_dj_effect_mode_bt2_on).getVisibility() == View.VISIBLE);
        // Only one effect shows as on: turning on bt2 leaves bt1's on layout gone.
        assertEquals(View.GONE, dj.findViewById(R.id.layout_dj_effect_mode_bt1_on).getVisibility());
        assertEquals(1, speaker.getDjEffect());
    }

    @Test
    public void theLoopOfASpeakerWithOneShowsAndIsUsableWhileItPlays() {
        MainActivity main = connect(true);
        openDrawerItem(main, 52);
        DjModeActivity dj = Launch.next(main, DjModeActivity.class);
        assertEquals(View.VISIBLE, dj.findViewById(R.id.dj_mode_loop_layout).getVisibility());
        View loop = dj.findViewById(R.id.btn_dj_mode_loop);
        // The loop is shown dimmed to 0.3 alpha while nothing plays; play state 1 at 117 brings it
        // to full alpha.
        assertEquals(0.3f, loop.getAlpha(), 0.01f);

        speaker.setPlayState(1);
        Launch.waitFor("the loop usable", () -> loop.getAlpha() == 1f);
    }

    @Test
    public void theDjScreenShowsThePadsAndEffectsOfTheSpeakerByName() {
        // the first sound group's six pads hold sounds, the third's first two
        speaker = Launch.speaker("LG PARTY-9", ADDRESS);
        // Each mask bit is a pad holding a sound: 0x3F sets the low six bits, six pads, and 0x03
        // the first two.
        speaker.setPads(0, 0x3F);
        speaker.setPads(2, 0x03);
        MainActivity main = connect(true);
        openDrawerItem(main, 52);
        DjModeActivity dj = Launch.next(main, DjModeActivity.class);
        RecyclerView grid = dj.findViewById(R.id.dj_mode_pad_grid_view);
        // Two groups of six pads give 12 cells; the drum group starts at position 6, so cell 6 is
        // Drum 1, while with four-pad groups in the next test it starts at 4 and cell 5 is Drum 2.
        assertEquals(12, grid.getAdapter().getItemCount());
        // Creating and binding a holder by hand reads cell 6 whether or not the RecyclerView has
        // laid it out.
        RecyclerView.ViewHolder pad = grid.getAdapter().createViewHolder(grid, grid.getAdapter().getItemViewType(6));
        grid.getAdapter().bindViewHolder(pad, 6);
        assertEquals("Drum 1", Launch.texts(pad.itemView).trim());
        // The third effect button's title comes from the speaker's DJ effects.
        assertEquals("Chorus", ((TextView) dj.findViewById(R.id.txt_dj_effect_mode_bt3_off_title)).getText().toString());
    }

    @Test
    public void djModeShowsFourPadsAGroupAndADrumPadPlaysAfterTheSwitch() {
        // sound groups of four pads: the first group's four hold sounds, the drums' (group 2) first two
        speaker = Launch.speaker("LG PARTY-9", ADDRESS);
        speaker.setPadType(4);
        speaker.setPads(0, 0x0F);
        speaker.setPads(2, 0x03);
        MainActivity main = connect(true);
        openDrawerItem(main, 52);
        DjModeActivity dj = Launch.next(main, DjModeActivity.class);
        RecyclerView grid = dj.findViewById(R.id.dj_mode_pad_grid_view);
        // Pad type 4 gives four pads a group: two groups, 8 cells.
        assertEquals(8, grid.getAdapter().getItemCount());
        RecyclerView.ViewHolder pad = grid.getAdapter().createViewHolder(grid, grid.getAdapter().getItemViewType(5));
        grid.getAdapter().bindViewHolder(pad, 5);
        Button drum2 = pad.itemView.findViewById(R.id.item_dj_pro_pad);
        assertEquals("Drum 2", drum2.getText().toString());
        drum2.performClick();
        // Both frames are constants from DjModeMixOnPadsTest; each is awaited on its own, so their
        // order is not checked.
        Launch.waitFor("the drums taken", () -> frames().contains(DjModeMixOnPadsTest.TAKE_DRUMS));
        Launch.waitFor("drum 2 played", () -> frames().contains(DjModeMixOnPadsTest.DRUM_2));
    }

    @Test
    public void thePadsOfASpeakerWithoutAVoiceCancellerShow() {
        // The pads come with the DJ effects (features byte 1); extended column 5 is not set
        MainActivity main = connect(true);
        openDrawerItem(main, 52);
        DjModeActivity dj = Launch.next(main, DjModeActivity.class);
        assertEquals(View.VISIBLE, dj.findViewById(R.id.dj_mode_pad_grid_view).getVisibility());
    }

    @Test
    public void backOnTheDjScreenClosesIt() {
        MainActivity main = connect(true);
        openDrawerItem(main, 52);
        DjModeActivity dj = Launch.next(main, DjModeActivity.class);
        dj.onBackPressed();
        Launch.idle();
        // isFinishing is read after Launch.idle lets the back press run.
        assertTrue(dj.isFinishing());
    }

    @Test
    public void withoutTheDjFeatureTheDrawerHasNoDjItem() {
        MainActivity main = connect(false);
        // The speaker's sources are in the drawer, beyond its two fixed rows (100, 103)
        assertTrue(drawerTypes(main).size() > 2);
        assertFalse(drawerTypes(main).contains(52));
    }
}
