package com.lge.media.lgxboom.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.lge.media.lgxboom.util.PermissionUtils;

import org.junit.Test;

/** The bye frame when Bluetooth goes off behind the app, and a link that is lost. */
public class SpeakerDisconnectTest extends SpeakerLinkTestBase {

    @Test
    public void bluetoothGoingOffInTheBackgroundSaysByeAndEndsTheLink() {
        connect();
        PermissionUtils.storageGranted = false; // no permission request keeps the app in front
        screen.pause().stop();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        awaitFrameAtSpeaker("41 54 00 0D 09 00 FF 00 11 22 AA BB CC 00 94");
        awaitMessage(51);
        assertNull(service.getConnectedDevice());
        waitFor("link closed", () -> !speaker.isLinked());
    }

    @Test
    public void releasedConnectionsStayStopped() {
        connect();
        service.releaseConnections();
        awaitMessage(51);
        idle(200);
        assertEquals(0, service.getSppState()); // not listening again
    }

    @Test
    public void aLostLinkEndsInMessage51() {
        connect();
        speaker.drop();
        awaitMessage(51);
        assertNull(service.getConnectedDevice());
        assertEquals(1, service.getSppState()); // listening again
    }
}
