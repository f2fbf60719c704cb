package com.lge.media.lgxboom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.media.lgxboom.bluetooth.SpeakerSocketShadow;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.playback.PlaybackService;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app as Android runs it, under Robolectric, for the tests and the start command (StartApp):
 * the launcher with the services its screens bind, the screens it starts in turn and their
 * results, the stand-in speaker near the phone, and the app's end.
 */
public final class Launch {
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
    private static final List<Service> services = new ArrayList<>();
    private static BluetoothA2dp a2dp;

    private Launch() {
    }

    /**
     * Starts the launcher as the home screen does. As on Android, the services that its onCreate
     * starts and binds are created once it is in front, and their binders reach it after.
     */
    public static MainActivity main() {
        controllers.clear();
        services.clear();
        // A new process: the screens' static stacks start empty.
        LgxBoomBaseActivity.handlerStack.clear();
        ((List<?>) ReflectionHelpers.getStaticField(LgxBoomBaseActivity.class, "activityStack")).clear();
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's permissions, as the user granted them.
        shadowOf(app).grantPermissions(
                "android.permission.BLUETOOTH",
                "android.permission.BLUETOOTH_ADMIN",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.RECORD_AUDIO",
                "android.permission.CAMERA");
        // As on Android, a screen that unbinds is not told the service is gone.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The activity's bindService calls (in its onCreate) take the binders registered at
        // that time; the services are created after it is in front, as on Android, and the
        // binders reach it when the main looper runs next.
        Intent playback = new Intent(app, PlaybackService.class);
        PlaybackService ps = Robolectric.buildService(PlaybackService.class, playback).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(playback, playback.getComponent(), ps.onBind(playback));
        Intent bt = new Intent(app, BTControllerService.class);
        BTControllerService bs = Robolectric.buildService(BTControllerService.class, bt).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bt, bt.getComponent(), bs.onBind(bt));

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent)
                .create().start().postCreate(null).resume();
        controllers.put(controller.get(), controller);

        // onCreate is called straight, not through service controllers, which would run the
        // main looper between the two.
        ps.onCreate();
        ps.onStartCommand(playback, 0, 1);
        bs.onCreate();
        bs.onStartCommand(bt, 0, 1);
        services.add(ps);
        services.add(bs);

        controller.visible();
        idle();
        return controller.get();
    }

    /**
     * Builds the next activity that {@code from} started, of the class expected; {@code from}
     * null: one started from outside a screen (a receiver, the app context).
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent;
        do {
            intent = from != null ? shadowOf(from).getNextStartedActivity()
                    : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(type.getName())));
        if (intent == null)
            return null;
        ActivityController<? extends Activity> under = from != null ? controllers.get(from) : null;
        if (under != null && !from.isFinishing())
            under.pause();
        T activity = start(type, intent);
        if (under != null && !from.isFinishing())
            under.stop();
        idle();
        return activity;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }



    /** The user leaves the app for the phone's home screen: {@code activity} is paused and stopped. */
    public static void background(Activity activity) {
        controllers.get(activity).pause().stop();
        idle();
    }

    /** The system makes {@code activity} anew from its saved state, as on a turn of the phone; returns the new one. */
    public static Activity recreate(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.remove(activity).recreate();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Hands the result of the finished {@code child} back to the activity that started it. */
    public static void result(Activity child, Activity parent) {
        controllers.get(child).close();
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
        if (!parent.isFinishing()) {
            controllers.get(parent).restart().start().resume();
            idle();
        }
    }

    /**
     * A stand-in speaker near the phone, Bluetooth on: it answers on the SPP link (the test's
     * config needs the socket shadow SpeakerSocketShadow), not paired yet. Call before
     * {@link #main()}.
     */
    public static StandInSpeaker speaker(String name, String address) {
        a2dp = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(address)).setName(name);
        StandInSpeaker speaker = new StandInSpeaker(name, address);
        SpeakerSocketShadow.place(speaker);
        return speaker;
    }

    /** The speaker paired in the phone's settings, its A2DP (music) link up. */
    public static void paired(StandInSpeaker speaker) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(speaker.getAddress());
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(a2dp()).addDevice(device, BluetoothProfile.STATE_CONNECTED);
    }

    /** The phone's A2DP profile, as the app's profile proxy gets it. */
    public static BluetoothA2dp a2dp() {
        if (a2dp == null) {
            a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        }
        return a2dp;
    }

    /** The terms accepted earlier, and the speaker saved as the last one the app connected. */
    public static void saved(StandInSpeaker speaker) {
        RuntimeEnvironment.getApplication().getSharedPreferences("shared_prefs", 0).edit()
                .putBoolean("terms_of_use", true)
                .putString("last_deviceaddress", speaker.getAddress())
                .putString("last_devicename", speaker.getName()).commit();
    }

    /**
     * The app's SPP link to a speaker is up and the handshake done: the app has saved the
     * speaker as its last one, and its screen has taken the service's "connected" message
     * (its ready flag set, its drawer rebuilt for the speaker). The address alone does not
     * tell, when the test saved it before; nor does the clock the app sets, which it sends
     * before it posts that message.
     */
    public static boolean connected() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        return service != null && service.getConnectedDevice() != null
                && service.getConnectedDevice().getDeviceAddress().equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences("shared_prefs", 0).getString("last_deviceaddress", null))
                && LgxBoomBaseActivity.areAllReady();
    }

    /**
     * Ends the app as its close action does (the media close key): every screen finishes, the
     * services stop; then the screens and services are destroyed as Android does after. Call at
     * the end of each test, so that the next one starts a clean app.
     */
    public static void end() {
        Application app = RuntimeEnvironment.getApplication();
        KeyEvent close = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_CLOSE);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, close));
        idle();
        List<ActivityController<? extends Activity>> screens = new ArrayList<>(controllers.values());
        Collections.reverse(screens);
        for (ActivityController<? extends Activity> screen : screens)
            screen.close();
        for (Service service : services)
            service.onDestroy();
        controllers.clear();
        services.clear();
        a2dp = null;
        SpeakerSocketShadow.clear();
        idle();
    }

    /** Runs the main looper in step with the real time the speaker link's threads take, until cond. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The frames the speaker got, in hex, one string each. */
    public static List<String> frames(StandInSpeaker speaker) {
        List<String> out = new ArrayList<>();
        for (byte[] frame : speaker.getFrames()) {
            StringBuilder sb = new StringBuilder();
            for (byte b : frame)
                sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b));
            out.add(sb.toString());
        }
        return out;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown text views, in tree order, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out);
        }
    }
}
