/*
 * Base for the party-link tests. home() builds the Bluetooth speaker with its slot flags and
 * starting source, calls the beforeConnect hook, places the kitchen and garden BLE speakers for
 * BleStandInShadow, turns on location, writes the phone id, pairs and saves the speaker, launches
 * MainActivity, waits for the connection, and only then routes RxJava's computation scheduler to
 * clock. From then on pass() moves clock and the main looper together in 100 ms steps, while
 * waitFor polls in real time and fires only actions already due on the unmoved clock. endApp ends
 * the app, clears the placed BLE speakers and removes the scheduler hook after each test.
 */
package com.lge.media.lgxboom.device.groupplay;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.BleStandInShadow;
import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.standin.StandInBleSpeaker;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * The app at home with the SPP stand-in speaker on Bluetooth, two BLE stand-in speakers near the
 * phone, location on; the screens' timers (RxJava's computation scheduler) run on a clock the
 * test moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SpeakerSocketShadow.class, BleStandInShadow.class})
public abstract class PartyLinkTestBase {
    // Also the name StereoPlayTest expects for this speaker on the left.
    protected static final String NAME = "LG PARTY-9";
    protected StandInSpeaker speaker;
    protected StandInBleSpeaker kitchen;
    protected StandInBleSpeaker garden;
    protected MainActivity main;
    // A TestScheduler's time moves only through advanceTimeBy, so timers on it wait for pass().
    private final TestScheduler clock = new TestScheduler();

    @After
    public void endApp() {
        Launch.end();
        BleStandInShadow.clear();
        // Reset removes the scheduler handler, so it does not reach the next test.
        RxJavaPlugins.reset();
    }

    /** The speaker with the given slot flags (43 stereo play, 44 multi play ...), on source; the app at home. */
    protected void home(int source, int... slotFlags) {
        // A new speaker every call, under one fixed address.
        speaker = Launch.speaker(NAME, "00:11:22:AA:BB:CC");
        speaker.setSlotFlags(slotFlags);
        speaker.startOn(source);
        // Runs after the slot flags and source are set and before the app is started, so an
        // override's state is in place when the app connects.
        beforeConnect();
        kitchen = new StandInBleSpeaker("LG PARTY-7 (Kitchen)", "00:11:22:AA:BB:07");
        garden = new StandInBleSpeaker("LG PARTY-8 (Garden)", "00:11:22:AA:BB:08");
        // Both BLE speakers are placed fresh each call; endApp clears them again.
        BleStandInShadow.place(kitchen);
        BleStandInShadow.place(garden);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both the location switch and the GPS provider are turned on.
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0d15ea5");
        Launch.paired(speaker);
        Launch.saved(speaker);
        main = Launch.main();
        Launch.waitFor("the speaker connected", Launch::connected);
        // Calls to Schedulers.computation() made after this line get clock; anything scheduled
        // during connection keeps the real scheduler.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    /** The speaker's own state before the app connects to it. */
    protected void beforeConnect() {
    }

    /** Home's party-link button. */
    protected void tapPartyLink() {
        View button = main.findViewById(R.id.home_layout_wireless_party_link_btn);
        Launch.waitFor("the party-link button", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        Launch.idle();
    }

    /** Home's party-link button opens the group play chooser. */
    protected GroupPlayActivity openGroupPlay() {
        tapPartyLink();
        GroupPlayActivity groupPlay = Launch.next(main, GroupPlayActivity.class);
        assertNotNull(groupPlay);
        return groupPlay;
    }

    /** Time passes: the screens' timers, the main looper and the link's threads. */
    protected void pass(long millis) {
        // Time moves in whole 100 ms steps, rounding up: pass(10500) takes 105 steps and pass(150)
        // takes two.
        for (long t = 0; t < millis; t += 100) {
            try {
                // Each step sleeps 2 ms of real time, so the link's threads get to run between
                // steps; pass(10500) sleeps about 210 ms.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test.
                throw new AssertionError(e);
            }
            // The clock moves before the looper, so anything its due actions post to the main
            // looper is idled in the same step.
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits in the link's real time, the clock standing, until cond. */
    protected void waitFor(String what, java.util.function.BooleanSupplier cond) {
        Launch.waitFor(what, () -> {
            // triggerActions runs only actions due at the clock's current time; it never moves the
            // clock.
            clock.triggerActions();
            return cond.getAsBoolean();
        });
    }

    // The first attached fragment of the type, or null when there is none; activity must be an
    // AppCompatActivity.
    protected static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        Launch.idle();
        for (Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    protected static AlertDialog dialog() {
        Launch.idle();
        // The latest dialog shown, which may be null or already dismissed; StereoPlayTest checks
        // both.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String texts(AlertDialog dialog) {
        // An empty string when the dialog is not showing; dialog must not be null.
        return dialog.isShowing() ? Launch.texts(dialog.getWindow().getDecorView()) : "";
    }

    protected List<String> frames() {
        return Launch.frames(speaker);
    }

    protected long count(String frame) {
        // Counts exact matches only, so a frame that merely starts with hex is not counted.
        return frames().stream().filter(frame::equals).count();
    }

    protected void awaitFrame(String hex) {
        // Polls through waitFor, so due timers on clock fire while waiting but the clock never
        // moves.
        waitFor("frame " + hex, () -> frames().contains(hex));
    }
}
