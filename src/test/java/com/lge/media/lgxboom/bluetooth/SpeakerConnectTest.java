package com.lge.media.lgxboom.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Message;
import android.provider.Settings;

import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.SpeakerDevice;
import com.lge.media.lgxboom.standin.StandInSpeaker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;
import java.util.List;

/** Connect and handshake, the clock set at its end, and the speakers the app keeps away from. */
public class SpeakerConnectTest extends SpeakerLinkTestBase {

    @Test
    public void theA2dpSpeakerIsConnectedAndKnownAfterTheHandshake() {
        // The 24-hour setting is made before connecting, because the clock is sent at the end of
        // the handshake.
        Settings.System.putInt(app.getContentResolver(), "time_12_24", 24);
        // Feature cell 4 is set to 0x15 before connecting; the device then reports both that cell
        // and karaoke support.
        speaker.setFeature(4, 0x15);
        connect();

        SpeakerDevice device = service.getConnectedDevice();
        assertEquals(StandInSpeaker.SOURCE_USB, device.getCodecType());
        assertTrue(device.isFlagAt(0) && device.isFlagAt(4));
        assertFalse(device.isFlagAt(1));
        assertTrue(device.isCellSet(4, 0x15) && device.isKaraokeSupported());
        assertEquals(10, device.getVolumeLevel());
        assertEquals(50, device.getMaxVolume());
        SharedPreferences prefs = app.getSharedPreferences("shared_prefs", 0);
        assertEquals(ADDRESS, prefs.getString("last_deviceaddress", null));
        assertEquals(NAME, prefs.getString("last_devicename", null));

        int[] clock = speaker.getClock();
        Calendar now = Calendar.getInstance();
        // Seconds from the speaker's clock to now, with + 86400 and % 86400 so that midnight does
        // not break it: now 00:00:03 and clock 23:59:58 give (3 − 86398 + 86400) % 86400 = 5.
        int secondsApart = (now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60
                + now.get(Calendar.SECOND) - clock[0] * 3600 - clock[1] * 60 - clock[2] + 86400) % 86400;
        assertTrue(secondsApart < 10);
        assertEquals(2, clock[3]);
    }

    @Test
    public void theSavedSpeakerIsConnectedWhenA2dpHasNone() {
        // With A2DP reporting no device, only the saved address and name can lead the app to the
        // speaker.
        shadowOf(a2dp).removeDevice(adapter.getRemoteDevice(ADDRESS));
        app.getSharedPreferences("shared_prefs", 0).edit()
                .putString("last_deviceaddress", ADDRESS).putString("last_devicename", NAME).commit();
        connect();
        assertEquals(ADDRESS, service.getConnectedDevice().getDeviceAddress());
    }

    @Test
    public void aSpeakerThatNeverAnswersEndsInMessage52AfterTheRetries() {
        speaker.setAnswering(false);
        startApp();
        Message failed = awaitMessage(52);
        assertEquals(ADDRESS, failed.getData().getString("last_deviceaddress"));
        List<String> frames = framesAtSpeaker();
        // The same six-byte request is sent three times, and the last frame carries the speaker's
        // address bytes 00 11 22 AA BB CC.
        assertEquals(3, frames.stream().filter("41 54 00 0B 00 00"::equals).count());
        assertTrue(frames.get(frames.size() - 1).startsWith("41 54 00 0D 09 00 FF 00 11 22 AA BB CC 00"));
        awaitMessage(51);
        assertNull(service.getConnectedDevice());
    }

    @Test
    public void aBlockedSpeakerIsNotConnected() {
        // A separate service instance adds the block and is then destroyed, so the started service
        // must read a block list that outlived it; the lowercase lookup shows that addresses match
        // regardless of case.
        ServiceController<BTControllerService> before = Robolectric.buildService(BTControllerService.class).create();
        before.get().addBlockedDevice(ADDRESS);
        assertTrue(before.get().isBlockedDevice(ADDRESS.toLowerCase()));
        before.destroy();

        startApp();
        assertTrue(service.isBlockedDevice(ADDRESS));
        // Gives the app time to try a connection if it were going to.
        idle(500);
        assertFalse(speaker.isLinked());
        assertNull(find(75));
    }
}
