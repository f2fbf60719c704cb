package com.lge.media.lgxboom.device.lightingeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.SubActivity;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.device.SpeakerDevice;
import com.lge.media.lgxboom.device.lightingeffect.pattern.LedPatternItem;
import com.lge.media.lgxboom.device.lightingeffect.theme.DeviceLightingEffectFragment;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Arrays;

/**
 * The lighting screen opened from the drawer with a speaker that has lighting themes and beat
 * reports: picking a theme and tapping its picture reach the speaker, the speaker's theme shows,
 * and with flash sync on the phone's torch flashes on the speaker's beat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SpeakerSocketShadow.class, TorchShadow.class, CameraShadow.class})
public class LightingTest {

    @After
    public void end() {
        Launch.end();
        TorchShadow.clear();
    }

    /** The speaker connects and has told the app its lighting themes. */
    private static MainActivity connect(StandInSpeaker speaker) {
        Launch.paired(speaker);
        Launch.saved(speaker);
        MainActivity main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        SpeakerDevice device = LgxBoomBaseActivity.getBluetoothService().getConnectedDevice();
        Launch.waitFor("the speaker's themes", () -> device.getLightingSelectionCount() == 10);
        return main;
    }

    @Test
    public void themeTapAndFlashSyncReachTheSpeakerAndTheTorch() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", flash);
        app.getSharedPreferences("shared_prefs", 0).edit().putBoolean("tutorial_lighting_on_off", false).commit();
        // The phone's id, from which the app makes the id it gives the speaker
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6a7b");
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");

        StandInSpeaker speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        // Slot flags: 20 lighting themes, 49 the link kind, 52 beat reports
        speaker.setSlotFlags(20, 49, 52);
        MainActivity main = connect(speaker);
        SpeakerDevice device = LgxBoomBaseActivity.getBluetoothService().getConnectedDevice();

        main.navigateToItem(51);
        DeviceLightingEffectActivity screen = Launch.next(main, DeviceLightingEffectActivity.class);
        DeviceLightingEffectFragment fragment = (DeviceLightingEffectFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(DeviceLightingEffectFragment.TAG);
        RecyclerView themes = fragment.getView().findViewById(R.id.recycler_view_lighting_effect);
        assertEquals(10, themes.getAdapter().getItemCount());

        // Party, the second theme: the speaker takes it and the list marks it
        themes.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        themes.layout(0, 0, 2000, 300);
        themes.findViewHolderForAdapterPosition(1).itemView.performClick();
        Launch.waitFor("party at the speaker", () -> speaker.getTheme() == 16);
        Launch.waitFor("party at the app", () -> device.getGroupId() == 16);
        Launch.waitFor("party marked", () -> {
            Launch.idle();
            return themes.findViewHolderForAdapterPosition(1).itemView.isSelected();
        });

        // Touching the party picture
        View picture = screen.findViewById(R.id.img_anim);
        long now = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Launch.waitFor("the touch at the speaker", () -> speaker.getTouch() == 1);
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Launch.waitFor("the release at the speaker", () -> speaker.getTouch() == 0);

        // Flash sync on: the torch flashes on the speaker's beat and goes off after
        View sync = fragment.getView().findViewById(R.id.layout_flashlight_sync);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.layout_flashlight_sync_support).getVisibility());
        sync.performClick();
        Launch.waitFor("the camera ready", () -> !TorchShadow.modes().isEmpty());
        speaker.beat(true);
        Launch.waitFor("the torch on and off", () -> TorchShadow.modes().lastIndexOf(2) > 0
                && TorchShadow.modes().lastIndexOf(0) > TorchShadow.modes().lastIndexOf(2));
        assertTrue(LgxBoomBaseActivity.getBluetoothService().isFlashSyncEnabled());
        assertEquals(Arrays.asList(0, 2, 0), TorchShadow.modes());
    }

    @Test
    public void theLedPatternsOpenWhenPatternSixIsTheFirstOneOn() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6a7b");
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        StandInSpeaker speaker = Launch.speaker("LG PARTY-9", "00:11:22:AA:BB:CC");
        // Slot flags: 14 LED patterns, 49 the link kind
        speaker.setSlotFlags(14, 49);
        MainActivity main = connect(speaker);
        SpeakerDevice device = LgxBoomBaseActivity.getBluetoothService().getConnectedDevice();
        // A speaker with no order of its own whose pattern report has patterns 6 and 16 on, none
        // of 0 to 5, as the app keeps it
        device.clearBrowse();
        device.setLedPatternChecked(6, true);
        device.setLedPatternChecked(8, true);

        main.navigateToItem(51);
        SubActivity screen = Launch.next(main, SubActivity.class);
        ListView patterns = screen.findViewById(android.R.id.list);
        assertEquals(2, patterns.getAdapter().getCount());
        assertEquals(6, ((LedPatternItem) patterns.getAdapter().getItem(0)).id);
    }
}
