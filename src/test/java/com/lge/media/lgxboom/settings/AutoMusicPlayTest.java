/*
 * Drives auto music play end to end. The settings screens store the on switch and the distance
 * threshold in shared preferences, and local music plays. An advertising device is then placed
 * through BleStandInShadow with a chosen signal strength, and the app either connects to the
 * speaker at the classic address it advertises or leaves it alone. placeSpeaker builds and binds
 * the scan service before each test, and forgetTheScanner destroys it and resets the static
 * scanner state afterwards. Two tests call startSeamless and stopSeamless directly and inspect the
 * LE scanner's registered callbacks.
 */
package com.lge.media.lgxboom.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.SeekBar;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.BleStandInShadow;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.BleSeamlessClient;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.BleSeamlessService;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.DetectionTracker;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.scanner.BaseScanner;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.util.SoundPlayer;
import com.lge.media.lgxboom.playback.PlaybackService;
import com.lge.media.lgxboom.playback.PlaybackTestBase;
import com.lge.media.lgxboom.standin.StandInSeamlessSpeaker;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Auto music play: the phone plays its own music (three songs in its media store), a speaker that
 * offers auto music play (SPP stand-in "LG PARTY-9", not connected) comes near and advertises on
 * Bluetooth LE with its classic address; the phone supports LE, location is on.
 */
@Config(shadows = BleStandInShadow.class)
public class AutoMusicPlayTest extends PlaybackTestBase {
    /**
     * The classic speaker the app should connect to; isLinked reports whether it did.
     */
    private StandInSpeaker speaker;
    /**
     * The advertising device, with its own LE address, the classic ADDRESS it carries, and a
     * signal strength that each test sets.
     */
    private StandInSeamlessSpeaker near;
    /**
     * Kept so that forgetTheScanner destroys the same service instance the tests call.
     */
    private ServiceController<BleSeamlessService> seamless;

    /**
     * Read in placeSpeaker, which runs before the test method, to choose setup for one particular
     * test.
     */
    @Rule
    public TestName test = new TestName();

    @Override
    protected void placeSpeaker() {
        Context app = RuntimeEnvironment.getApplication();
        // Another speaker saved earlier, besides the one that advertises.
        Launch.saved(new StandInSpeaker("LG PARTY-5", "00:11:22:AA:BB:05"));
        // Only the below-distance test skips the settings screens, so it needs the switch and the
        // threshold stored beforehand.
        if (test.getMethodName().startsWith("aSpeakerBelow")) {
            // Switched on and the distance set in an earlier run
            prefs().edit().putBoolean("seamless_play.enabled", true).putInt("seamless_play.rssi_threshold", -51).commit();
        }
        speaker = Launch.speaker(SPEAKER, ADDRESS);
        near = new StandInSeamlessSpeaker(SPEAKER, "5A:11:22:AA:BB:CC", ADDRESS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The scan service the playback service binds, as Android creates it on the bind
        Intent intent = new Intent(app, BleSeamlessService.class);
        // Created once here, so the binder handed out on a bind and seamless.get() belong to the
        // same service.
        seamless = Robolectric.buildService(BleSeamlessService.class, intent).create();
        // A bindService with this intent is connected to this binder and component rather than to
        // a newly created service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), seamless.get().onBind(intent));
    }

    @After
    public void forgetTheScanner() {
        // Static fields survive from one test to the next in the same JVM, so the singletons and
        // scanner settings are put back by hand once the service is gone.
        seamless.destroy();
        BleStandInShadow.clear();
        ReflectionHelpers.setStaticField(BleSeamlessClient.class, "instance", null);
        ReflectionHelpers.setStaticField(SoundPlayer.class, "instance", null);
        ReflectionHelpers.setStaticField(BaseScanner.class, "adapter", null);
        ReflectionHelpers.setStaticField(BaseScanner.class, "dispatcher", new DetectionTracker());
        // The scan timing the client sent and the scanners' shared connector, as a new process has them
        ReflectionHelpers.setStaticField(BaseScanner.class, "scanWindowMs", 850L);
        ReflectionHelpers.setStaticField(BaseScanner.class, "scanPauseMs", 400L);
        ReflectionHelpers.setStaticField(BaseScanner.class, "connector", null);
        // The playback service holds these flags statically; its threshold goes back to -45.
        PlaybackService.setSeamlessActive(false);
        PlaybackService.setRssiThreshold(-45);
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The settings screens write the keys that the tests read from
        // this file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", 0);
    }

    private void playLocalMusic() {
        // Plays library row 0 and waits until playback is active, before any device is placed.
        playFromLibrary(0);
        Launch.waitFor("local music playing", () -> LgxBoomBaseActivity.isPlaybackActive());
    }

    /** Settings, Auto music play, On: the switch is kept; returns the settings screen. */
    private SettingsRootActivity switchOn() {
        // This navigation item leads to SettingsRootActivity, whose settings list is the fragment
        // tagged SettingFragment.
        main.navigateToItem(103);
        SettingsRootActivity root = Launch.next(main, SettingsRootActivity.class);
        View list = root.getSupportFragmentManager().findFragmentByTag("SettingFragment").getView();
        list.findViewById(R.id.setting_auto_music_play_layout).performClick();
        SettingActivity onOff = Launch.next(root, SettingActivity.class);
        onOff.findViewById(R.id.automusicplay_on_layout).performClick();
        // The choice is already in the preferences before the screen returns its result.
        assertTrue(prefs().getBoolean("seamless_play.enabled", false));
        Launch.result(onOff, root);
        // Returned so that the caller can open the distance screen from the same list.
        return root;
    }

    @Test
    public void switchedOnWithADistanceANearSpeakerTakesOverTheMusic() {
        SettingsRootActivity root = switchOn();
        View list = root.getSupportFragmentManager().findFragmentByTag("SettingFragment").getView();

        list.findViewById(R.id.setting_auto_music_play_distance_set_layout).performClick();
        SettingActivity distance = Launch.next(root, SettingActivity.class);
        ((SeekBar) distance.findViewById(R.id.sensitivity)).setProgress(8);
        // Progress 8 on the sensitivity bar is stored as a threshold of -51.
        assertEquals(-51, prefs().getInt("seamless_play.rssi_threshold", 0));
        Launch.result(distance, root);

        playLocalMusic();
        // A signal of -40 is stronger than -51, so the speaker counts as near.
        near.setRssi(-40);
        BleStandInShadow.place(near);
        Launch.waitFor("the switch to the near speaker", Launch::connected);
        // The app connects to the classic address carried in the advertisement, not to the LE
        // address it was sent from.
        assertEquals(ADDRESS, LgxBoomBaseActivity.getBluetoothService().getConnectedDevice().getDeviceAddress());
        // The phone's music paused for the hand-over, told with the feedback tone and a short buzz
        assertFalse(player().isReallyPlaying());
        // The buzz lasts 70 ms.
        assertEquals(70, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void theDistanceScreenClosesAfterTwoIdleMinutesWhileASpeakerIsDetected() {
        SettingsRootActivity root = switchOn();
        View list = root.getSupportFragmentManager().findFragmentByTag("SettingFragment").getView();

        list.findViewById(R.id.setting_auto_music_play_distance_set_layout).performClick();
        SettingActivity distance = Launch.next(root, SettingActivity.class);
        near.setRssi(-40);
        BleStandInShadow.place(near);
        // The open distance screen shows the detected speaker.
        Launch.waitFor("the near speaker shown", () -> !distance.isFinishing()
                && distance.findViewById(R.id.detected_speaker).getVisibility() == View.VISIBLE);
        // Advances the main looper by 121 seconds with no input, one second past two minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(distance.isFinishing());
    }

    @Test
    public void aSpeakerBelowTheDistanceIsNotSwitchedToUntilItComesNear() {
        // The switch and the -51 threshold come from the preferences placeSpeaker stored.
        playLocalMusic();
        near.setRssi(-60);
        BleStandInShadow.place(near);
        long end = System.currentTimeMillis() + 6000;
        // At -60 the device is weaker than -51. Six seconds of wall-clock time pass while it stays
        // in range.
        Launch.waitFor("scan windows with the far speaker", () -> System.currentTimeMillis() > end);
        assertTrue(LgxBoomBaseActivity.isPlaybackActive());
        // Music keeps playing on the phone and no link is made.
        assertFalse(speaker.isLinked());

        // Raising the same device to -48, stronger than -51, is enough without placing it again.
        near.setRssi(-48);
        Launch.waitFor("the switch to the speaker come near", Launch::connected);
    }

    private static ShadowBluetoothLeScanner radio() {
        // The LE scanner's shadow lists the callbacks of scans still registered, so an empty list
        // means no scan is running.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    @Test
    public void aScanStoppedRightAfterItsStartEndsStopped() {
        // A stop right after the start must win: a second later no scan callback remains and the
        // service reports that it is not running.
        seamless.get().startSeamless();
        seamless.get().stopSeamless();
        long end = System.currentTimeMillis() + 1000;
        Launch.waitFor("the scan thread", () -> System.currentTimeMillis() > end);
        assertTrue(radio().getScanCallbacks().isEmpty());
        assertFalse(seamless.get().isRunning());
    }

    @Test
    public void anAdvertisementWithoutAScanRecordIsPassedOver() {
        seamless.get().startSeamless();
        // The callback appears once the scan has started.
        Launch.waitFor("the scan", () -> !radio().getScanCallbacks().isEmpty());
        ScanCallback callback = radio().getScanCallbacks().iterator().next();
        // A result from an unknown device with a null scan record and a signal of -50. The service
        // keeps running instead of stopping on it.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("5A:11:22:AA:BB:DD"), null, -50, 0));
        Launch.idle();
        assertTrue(seamless.get().isRunning());
    }
}
