package com.lge.media.lgxboom.bluetooth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.playback.PlaybackService;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
 * The app as it starts with a speaker nearby: a bonded, A2DP-connected stand-in speaker, a screen
 * in the foreground, and the controller service created and bound with a screen's handler on top
 * of its handler stack, which records the numbered messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerSocketShadow.class)
public abstract class SpeakerLinkTestBase {
    static final String NAME = "LG PARTY-9";
    static final String ADDRESS = "00:11:22:AA:BB:CC";

    protected Application app;
    protected BluetoothAdapter adapter;
    protected BluetoothDevice device;
    protected BluetoothA2dp a2dp;
    protected StandInSpeaker speaker;
    protected ActivityController<LgxBoomBaseActivity> screen;
    protected ServiceController<BTControllerService> controller;
    protected BTControllerService service;
    protected final List<Message> messages = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void placeSpeaker() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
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

    /** A screen comes to the front and the service starts; a screen registers its handler. */
    protected void startApp() {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PlaybackService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BTControllerService.class));
        screen = Robolectric.buildActivity(LgxBoomBaseActivity.class).setup();
        controller = Robolectric.buildService(BTControllerService.class).create().bind();
        service = controller.get();
        Handler recorder = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain(msg);
                messages.add(copy);
            }
        };
        LgxBoomBaseActivity.addHandler(recorder);
        service.setHandlerStack(LgxBoomBaseActivity.getHandlerStack());
    }

    /** Runs the main looper, in step with the real time the link's threads take, until cond. */
    protected void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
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

    @After
    public void stopApp() {
        if (controller != null) {
            controller.destroy();
        }
        SpeakerSocketShadow.clear();
    }
}
