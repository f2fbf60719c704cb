package com.lge.media.lgxboom.bluetooth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.playback.PlaybackService;
import com.lge.media.lgxboom.Launch;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app as it starts with a speaker near: a bonded stand-in speaker that A2DP is connected to,
 * a screen in the foreground that starts and binds the services, and a screen's handler on top of
 * the service's handler stack that notes the numbered messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public abstract class SpeakerLinkTestBase {
    static final String NAME = "LG PARTY-9";
    static final String ADDRESS = "00:11:22:AA:BB:CC";

    protected Application app;
    protected BluetoothAdapter adapter;
    protected BluetoothA2dp a2dp;
    protected StandInSpeaker speaker;
    protected ActivityController<LgxBoomBaseActivity> screen;
    protected ServiceController<PlaybackService> playback;
    protected ServiceController<BTControllerService> controller;
    protected BTControllerService service;
    protected final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    /** A screen's handler: it notes each message and, as the app's screens do, hands it on. */
    private final Handler recorder = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
            screen.get().getHandler().sendMessage(Message.obtain(msg));
        }
    };

    @Before
    public void placeSpeaker() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        app.getSharedPreferences("shared_prefs", 0).edit().putBoolean("terms_of_use", true).commit();
        speaker = new StandInSpeaker(NAME, ADDRESS);
        SpeakerSocketShadow.place(speaker);
    }

    /**
     * A screen comes to the front; the two services it starts and binds are then created, as on
     * Android, and their binders reach it; a screen's handler goes on top of the handler stack.
     */
    protected void startApp() {
        Intent playbackIntent = new Intent(app, PlaybackService.class);
        playback = Robolectric.buildService(PlaybackService.class, playbackIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(playbackIntent,
                playbackIntent.getComponent(), playback.get().onBind(playbackIntent));
        Intent intent = new Intent(app, BTControllerService.class);
        controller = Robolectric.buildService(BTControllerService.class, intent);
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        screen = Robolectric.buildActivity(LgxBoomBaseActivity.class).create().start().postCreate(null).resume();
        playback.get().onCreate();
        service.onCreate();
        screen.visible();
        shadowOf(Looper.getMainLooper()).idle();
        LgxBoomBaseActivity.addHandler(recorder);
        service.setHandlerStack(LgxBoomBaseActivity.getHandlerStack());
    }

    /** Starts the app and waits until the speaker is connected (message 53) and its clock set. */
    protected void connect() {
        startApp();
        awaitMessage(53);
        waitFor("clock sync", () -> speaker.getClock() != null);
        messages.clear();
    }

    /** Runs the main looper in step with the real time the link's threads take, until cond. */
    protected void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle(10);
        }
    }

    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected Message awaitMessage(int what) {
        waitFor("message " + what, () -> find(what) != null);
        return find(what);
    }

    protected Message find(int what) {
        synchronized (messages) {
            for (Message m : messages) {
                if (m.what == what) {
                    return m;
                }
            }
        }
        return null;
    }

    /** The frames the speaker got, in hex, one string each. */
    protected List<String> framesAtSpeaker() {
        return Launch.frames(speaker);
    }

    protected void awaitFrameAtSpeaker(String hex) {
        waitFor("frame " + hex, () -> framesAtSpeaker().contains(hex));
    }

    @After
    public void stopApp() {
        SpeakerSocketShadow.clear();
        if (controller != null) {
            controller.destroy();
            // The link's threads see the closed socket and report it; that is let through here.
            idle(300);
        }
        LgxBoomBaseActivity.removeHandler(recorder);
        if (screen != null) {
            screen.pause().stop().destroy();
            playback.destroy();
        }
    }
}
