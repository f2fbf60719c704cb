package com.lge.media.lgxboom.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.SpeakerDevice;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivity;
import com.lge.media.lgxboom.standin.StandInSpeaker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * With the speaker connected, the panel's speaker controls send their commands to it,
 * and a track picked while the speaker plays another source asks it to switch first.
 */
public class SpeakerPanelTest extends PlaybackTestBase {
    private StandInSpeaker speaker;

    @Override
    protected void placeSpeaker() {
        speaker = Launch.speaker(SPEAKER, ADDRESS);
        Launch.paired(speaker);
        Launch.saved(speaker);
    }

    private SpeakerDevice connect() {
        Launch.waitFor("the speaker connected", Launch::connected);
        Launch.waitFor("the clock", () -> speaker.getClock() != null);
        return LgxBoomBaseActivity.getBluetoothService().getConnectedDevice();
    }

    /** The playback hand-over that a function report defers by 3 s reads the device; it goes first. */
    @After
    public void cancelTheHandOver() {
        // The timer is cancelled only when a Bluetooth service exists.
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null)
            service.cancelPendingTimer();
    }

    private List<String> frames() {
        return Launch.frames(speaker);
    }

    private void awaitFrame(String hex) {
        // The wait's message is built once, before the wait, so it lists the frames recorded up to
        // the call, not those at a timeout.
        Launch.waitFor("frame " + hex + " in " + frames(), () -> frames().contains(hex));
    }

    @Test
    public void thePanelsControlsSendTheirCommandsToTheSpeaker() {
        // on its USB source (row 4 of its features) the speaker takes transport, volume and modes
        speaker.setFeature(4, 0);
        // The feature values are set before connect(), so the device reads them as it connects.
        speaker.setFeature(4, 12);
        speaker.setFeature(4, 18);
        SpeakerDevice device = connect();
        assertEquals(StandInSpeaker.SOURCE_USB, device.getCodecType());
        // The next button turns enabled once the panel works for the speaker; no control is used
        // before that.
        Launch.waitFor("the panel on the speaker", () -> panelView(main, R.id.playback_next_button).isEnabled());

        // Each control is followed by the frame it is expected to send, so the checks keep the
        // order of the actions.
        panelView(main, R.id.playback_play_button).performClick();
        awaitFrame("41 54 40 0A 00 00");
        // The second press comes only after the device reports playing, so it acts from a known
        // playing state.
        Launch.waitFor("playing", device::isPlaying);
        panelView(main, R.id.playback_play_button).performClick();
        awaitFrame("41 54 40 0B 00 00");
        // The next, previous and volume buttons get a touch down and up through press instead of
        // performClick.
        press(panelView(main, R.id.playback_next_button));
        awaitFrame("41 54 40 05 00 00");
        press(panelView(main, R.id.playback_prev_button));
        awaitFrame("41 54 40 06 00 00");
        panelView(main, R.id.playback_repeat_button).performClick();
        awaitFrame("41 54 40 25 01 01 FE");
        panelView(main, R.id.playback_shuffle_button).performClick();
        awaitFrame("41 54 40 26 01 01 FE");

        panelView(main, R.id.playback_mute_button).performClick();
        awaitFrame("41 54 40 1D 01 01 FE");
        Launch.waitFor("muted", BasePlaybackService::isMuted);
        assertTrue(speaker.isMuted());
        Launch.waitFor("MUTE shown", () -> "MUTE".equals(volumeText()));
        // a step of the volume while muted only unmutes
        press(panelView(main, R.id.playback_volume_plus_button));
        awaitFrame("41 54 40 1D 01 00 FF");
        Launch.waitFor("unmuted", () -> !BasePlaybackService.isMuted());
        // The volume is read after unmuting, so the next step is checked as exactly one above it.
        int volume = speaker.getVolume();
        Launch.waitFor("the volume shown again", () -> ("VOL " + volume).equals(volumeText()));
        press(panelView(main, R.id.playback_volume_plus_button));
        Launch.waitFor("volume up", () -> speaker.getVolume() == volume + 1);
        Launch.waitFor("volume shown", () -> ("VOL " + (volume + 1)).equals(volumeText()));
        // the speaker turned down on its own
        speaker.setVolume(0);
        // A volume of 0 shows as VOL MIN rather than VOL 0.
        Launch.waitFor("VOL MIN shown", () -> "VOL MIN".equals(volumeText()));
        // nothing of this played on the phone
        assertFalse(player().isReallyPlaying());
    }

    @Test
    public void aHeldVolumeKeyStopsSteppingWhenThePanelPauses() {
        speaker.setFeature(4, 0);
        speaker.setFeature(4, 12);
        speaker.setFeature(4, 18);
        connect();
        Launch.waitFor("the panel on the speaker", () -> panelView(main, R.id.playback_next_button).isEnabled());
        // the volume up key held down: past the long-press time the volume goes up step by step
        int start = speaker.getVolume();
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent and no ACTION_UP follows, so the key stays held to the end of
        // the test.
        panelView(main, R.id.playback_volume_plus_button).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Two steps or more above the start show that the volume repeats its steps, not a single
        // press.
        Launch.waitFor("the volume going up", () -> speaker.getVolume() >= start + 2);
        // the user leaves for the home screen with the key still down: the steps end
        Launch.background(main);
        // Wall-clock time is waited here: 600 ms let any step already under way land before the
        // volume is read, then 1.5 s more must pass with no change.
        long settle = System.currentTimeMillis() + 600;
        Launch.waitFor("a moment", () -> System.currentTimeMillis() > settle);
        int paused = speaker.getVolume();
        long later = System.currentTimeMillis() + 1500;
        Launch.waitFor("a while", () -> System.currentTimeMillis() > later);
        // Any step after the panel paused would raise the volume above paused and fail here.
        assertEquals(paused, speaker.getVolume());
    }

    private String volumeText() {
        return ((TextView) panelView(main, R.id.playback_volume_text)).getText().toString();
    }

    @Test
    public void theOpenPanelsPlayButtonFollowsTheSpeakersPlayState() {
        speaker.setFeature(4, 0);
        speaker.setFeature(4, 12);
        SpeakerDevice device = connect();
        Launch.waitFor("the panel on the speaker", () -> panelView(main, R.id.playback_next_button).isEnabled());
        // the panel opened (the slide itself does not run without a real layout)
        ReflectionHelpers.setField(main.getSlidingPanel(), "mSlideState", SlidingUpPanelLayout.PanelState.EXPANDED);
        assertTrue(LgxBoomBaseActivity.isPanelExpanded());
        View play = panelView(main, R.id.playback_play_button);
        play.performClick();
        Launch.waitFor("playing", device::isPlaying);
        // The button's content description switches between Play and Pause as the device's play
        // state changes.
        Launch.waitFor("the pause button", () -> "Pause".contentEquals(play.getContentDescription()));
        play.performClick();
        Launch.waitFor("paused", () -> !device.isPlaying());
        Launch.waitFor("the play button", () -> "Play".contentEquals(play.getContentDescription()));
    }

    @Test
    public void aTrackPickedWhileTheSpeakerPlaysAnotherSourceAsksItToSwitchFirst() {
        SpeakerDevice device = connect();
        assertEquals(StandInSpeaker.SOURCE_USB, device.getCodecType());
        // Answering is turned off so the test can see the phone while it still waits; it is turned
        // on again before the switch.
        speaker.setAnswering(false);
        MusicLibraryActivity library = playFromLibrary(1);
        // This is the same frame the function picker test awaits after choosing Bluetooth.
        awaitFrame("41 54 00 01 01 07 F8");
        // until the speaker has switched, the phone waits with the songs picked
        assertEquals(State.IDLE, player().getState());
        // The picked songs are held aside: the saved index is the tapped row 1 and the pending
        // playlist has all three songs.
        assertTrue(LgxBoomBaseActivity.isPhonePlaybackPending());
        assertEquals(1, service().getSavedIndex());
        assertEquals(3, service().getPendingPlaylist().size());
        assertTrue(panelTexts(library).startsWith("Beacon\n"));

        speaker.setAnswering(true);
        speaker.setSource(StandInSpeaker.SOURCE_BLUETOOTH);
        Launch.waitFor("the speaker on Bluetooth", () -> device.getCodecType() == StandInSpeaker.SOURCE_BLUETOOTH);
        Launch.waitFor("the switch taken", () -> !LgxBoomBaseActivity.isPhonePlaybackPending());
        // then the tapped track plays on the phone, which the speaker now sounds
        Launch.waitFor("the tapped track playing", () -> player().getState() == State.STARTED);
        // 02.mp3 is Beacon, the tapped row 1, and the queue holds all three songs.
        assertEquals("02.mp3", playing());
        assertEquals(List.of("Anthem", "Beacon", "Comet"), queue());
    }

    @Test
    public void thePanelsFunctionPickerSwitchesTheSpeakersSource() {
        SpeakerDevice device = connect();
        panelView(main, R.id.playback_panel_function_select_layout).performClick();
        Launch.idle();
        FunctionSelectFragment picker = (FunctionSelectFragment) main.getSupportFragmentManager().findFragmentByTag("playback_function_select_dialog");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        ListView list = dialog.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        // Each row's title is read from a newly built row view.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_title)).getText().toString());
        // With no sources set by this test, the picker lists Bluetooth and USB.
        assertEquals(List.of("Bluetooth", "USB"), rows);
        list.performItemClick(null, rows.indexOf("Bluetooth"), 0);
        // The switch frame is awaited only after the positive button is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        awaitFrame("41 54 00 01 01 07 F8");
        Launch.waitFor("the speaker on Bluetooth", () -> device.getCodecType() == StandInSpeaker.SOURCE_BLUETOOTH);
    }

    @Test
    public void thePickerKeepsTheTvRowOfASpeakerWithTvSpeakers() {
        // source 0xB0: TV rear
        speaker.setSources(StandInSpeaker.SOURCE_BLUETOOTH, StandInSpeaker.SOURCE_USB, 0xB0);
        speaker.setTvSpeakers(true);
        SpeakerDevice device = connect();
        // The picker is opened only after the device reports the TV speakers, read through
        // isDjStarOn.
        Launch.waitFor("the TV speakers told", device::isDjStarOn);
        panelView(main, R.id.playback_panel_function_select_layout).performClick();
        Launch.idle();
        FunctionSelectFragment picker = (FunctionSelectFragment) main.getSupportFragmentManager().findFragmentByTag("playback_function_select_dialog");
        ListView list = ((AlertDialog) picker.getDialog()).findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_title)).getText().toString());
        // The row is matched by the app's own string, and the list of rows is the failure message.
        assertTrue(rows.toString(), rows.contains(main.getString(R.string.navigation_tv_rear)));
    }

    @Test
    public void recordingWithTwoUsbStoragesAsksWhichOneAndRecordsThere() {
        speaker.setSources(StandInSpeaker.SOURCE_BLUETOOTH, StandInSpeaker.SOURCE_USB, StandInSpeaker.SOURCE_USB2);
        SpeakerDevice device = connect();
        // The record button is pressed only once the device holds a value of 2 for the USB 2
        // source.
        Launch.waitFor("both storages ready", () -> device.getSourceValue((byte) StandInSpeaker.SOURCE_USB2) == 2);
        panelView(main, R.id.playback_rec_btn).performClick();
        Launch.idle();
        AlertDialog dialog = (AlertDialog) ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("record_storage_select_dialog")).getDialog();
        // The positive button starts disabled until a storage row is picked.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ListView list = dialog.findViewById(android.R.id.list);
        // One row for each USB storage.
        assertEquals(2, list.getAdapter().getCount());
        // The second row: record [start, current source, USB 2]
        list.performItemClick(null, 1, 1);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitFrame("41 54 00 10 03 01 40 41 7B");
    }

    @Test
    public void onTheBluetoothSourceThePanelShowsTheSpeakersVolumeFromTheStart() {
        speaker.startOn(StandInSpeaker.SOURCE_BLUETOOTH);
        connect();
        TextView volume = (TextView) panelView(main, R.id.playback_volume_text);
        // The volume shows as soon as the connection settles, with no volume key pressed first.
        Launch.waitFor("the speaker's volume shown", () -> "VOL 10".contentEquals(volume.getText()));
    }

    @Test
    public void thePanelsRecordShowsTheSpeakerRecordingUntilItStops() {
        connect();
        View function = main.findViewById(R.id.home_layout_function_btn);
        // The home screen's function button starts enabled, so dimming it below comes from the
        // recording.
        assertTrue(function.isEnabled());
        // record [start, current source, USB]: while the speaker records, no other source can be picked
        panelView(main, R.id.playback_rec_btn).performClick();
        awaitFrame("41 54 00 10 03 01 40 40 7C");
        Launch.waitFor("the function button dimmed", () -> !function.isEnabled());
        // the panel shows the recording and its time, in place of its play button
        View play = panelView(main, R.id.playback_panel_control_play);
        // Recording 00:0 matches any timer value under ten seconds, so the check does not depend
        // on exact time.
        Launch.waitFor("the recording shown", () -> Launch.texts(main.getWindow().getDecorView()).contains("Recording 00:0"));
        assertEquals(View.GONE, play.getVisibility());
        speaker.stopRecording();
        Launch.waitFor("the function button back", function::isEnabled);
        Launch.waitFor("the end shown", () -> Launch.texts(main.getWindow().getDecorView()).contains("Recording is complete."));
    }

    @Test
    public void thePanelShowsTheSpeakersTitleTimeModesAndSource() {
        speaker.setSources(StandInSpeaker.SOURCE_BLUETOOTH, StandInSpeaker.SOURCE_USB, StandInSpeaker.SOURCE_FM);
        connect();
        // send takes a source and a number, then the payload values; the title is given one
        // character at a time.
        speaker.send(StandInSpeaker.SOURCE_USB, 0x17, 0, 'D', 'u', 's', 't', ' ', 'D', 'e', 'v', 'i', 'l');
        speaker.send(StandInSpeaker.SOURCE_USB, 0x16, '0', '1', ':', '2', '3', 0);
        // The panel joins the source's name and the title with a dash.
        Launch.waitFor("the title and time", () -> panelTexts(main).contains("USB - Dust Devil") && panelTexts(main).contains("01:23"));
        View repeat = panelView(main, R.id.playback_repeat_button), shuffle = panelView(main, R.id.playback_shuffle_button);
        speaker.send(StandInSpeaker.SOURCE_USB, 0x25, 4);
        Launch.waitFor("repeat all", () -> "Repeat all".contentEquals(repeat.getContentDescription()));
        speaker.send(StandInSpeaker.SOURCE_USB, 0x26, 1);
        Launch.waitFor("shuffle on", () -> "Shuffle on".contentEquals(shuffle.getContentDescription()));
        // on FM: the source's name and the tuned frequency
        speaker.setSource(StandInSpeaker.SOURCE_FM);
        TextView source = (TextView) panelView(main, R.id.playback_panel_function_name);
        Launch.waitFor("FM shown", () -> "FM radio".contentEquals(source.getText()));
        // The frequency sent as digits shows with a decimal point and MHz after the source's name.
        speaker.send(StandInSpeaker.SOURCE_FM, 0x33, 0, 0, '0', '9', '9', '0', '0', 0);
        Launch.waitFor("the new frequency", () -> panelTexts(main).contains("FM radio - 99.00 MHz"));
    }

    @Test
    public void thePanelShowsTheSpeakersFileCopyUntilItEnds() {
        speaker.setFeature(4, 5);
        connect();
        // copy reports [state (1 copying, 255 done), percent, song, of songs]
        speaker.send(0x00, 0x11, 0, 0, 0, 1, 42, 0, 1, 0, 3);
        // Song 1 of 3 at 42 percent shows as 1/3 with Copying 42%.
        Launch.waitFor("the copy shown", () -> panelTexts(main).contains("1/3 Copying songs... Copying 42%"));
        // State 255 with 100 percent ends the copy, and the panel shows its completion text.
        speaker.send(0x00, 0x11, 0, 0, 0, 255, 100, 0, 3, 0, 3);
        Launch.waitFor("its end shown", () -> panelTexts(main).contains("Copying is complete."));
    }
}
