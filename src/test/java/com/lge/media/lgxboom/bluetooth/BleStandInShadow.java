/*
 * A Robolectric shadow for BluetoothLeScanner that stands in for BLE speakers near the phone. The
 * speakers sit in a static map keyed by address, which place fills and clear empties; they stay
 * there across tests until clear runs. startScan starts a main-looper loop that reports each
 * advertising speaker to the scan callback. place also hooks GATT connections to the speaker's
 * address, so that connect can wrap the app's callback, offer the speaker's service and answer
 * writes with notifications.
 */
package com.lge.media.lgxboom.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lge.media.lgxboom.standin.StandInBleSpeaker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BLE stand-in speakers near the phone (give this shadow in the test's config): while the app
 * scans, each advertising speaker's record reaches its scan callback every 100 ms with the
 * speaker's RSSI; a GATT connection to a placed speaker comes up, finds its party service and
 * gets the speaker's notification after each write, all on the main looper as Android does.
 */
@Implements(BluetoothLeScanner.class)
public class BleStandInShadow extends ShadowBluetoothLeScanner {
    /**
     * The delay before the first report and between later reports.
     */
    private static final long ADVERTISING_INTERVAL_MS = 100;
    /**
     * Keyed by address, so placing a second speaker with the same address replaces the first.
     */
    private static final Map<String, StandInBleSpeaker> speakers = new ConcurrentHashMap<>();

    /** Places the speaker near the phone: it is seen when it advertises, and answers GATT. */
    public static void place(StandInBleSpeaker speaker) {
        speakers.put(speaker.getAddress(), speaker);
        // The name is set on the device's shadow, and the interceptor hands each GATT connection
        // to this address to connect.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(speaker.getAddress());
        shadowOf(device).setName(speaker.getName());
        shadowOf(device).setGattConnectionInterceptor(gatt -> connect(speaker, gatt));
    }

    public static void clear() {
        speakers.clear();
    }

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        // super registers the callback in getScanCallbacks(), which each tick below checks.
        super.startScan(filters, settings, callback);
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The repost chain ends on the first tick that finds the callback no longer
                // registered, so reports stop once the scan is stopped.
                if (!getScanCallbacks().contains(callback)) {
                    return;
                }
                // The map is read again on each tick, so a placed or cleared speaker, or a change
                // in advertising, shows at the next report.
                for (StandInBleSpeaker speaker : speakers.values()) {
                    if (speaker.isAdvertising()) {
                        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(speaker.getAddress());
                        // Each report parses the speaker's current advertising bytes and is
                        // stamped with the current elapsed-realtime clock.
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device,
                                ScanRecord.parseFromBytes(speaker.getAdvertisingData()), speaker.getRssi(),
                                SystemClock.elapsedRealtimeNanos()));
                    }
                }
                // Reposting keeps the reports coming every 100 ms until the check above ends the
                // chain.
                main.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        }, ADVERTISING_INTERVAL_MS);
    }

    /** The app's new GATT handle: the link comes up after connectGatt returns, and writes are answered. */
    private static void connect(StandInBleSpeaker speaker, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The service holds the characteristic the write replies below look up as NOTIFY.
        shadow.addDiscoverableService(speaker.newGattService());
        // The app's own callback is kept, and the shadow's callback is replaced with a wrapper
        // that forwards the events it overrides.
        BluetoothGattCallback app = shadow.getGattCallback();
        Handler main = new Handler(Looper.getMainLooper());
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                // The app's write callback runs first; the speaker's reply, if any, follows later
                // as a separate main-looper message.
                String reply = speaker.written(c.getUuid(), c.getValue());
                if (reply != null) {
                    main.post(() -> {
                        // The reply arrives on the NOTIFY characteristic of the same service, not
                        // on the characteristic that was written.
                        BluetoothGattCharacteristic notify = c.getService().getCharacteristic(StandInBleSpeaker.NOTIFY);
                        notify.setValue(reply);
                        // A GATT closed between the write and this message gets no notification.
                        if (!shadow.isClosed()) {
                            app.onCharacteristicChanged(g, notify);
                        }
                    });
                }
            }
        });
        // The connect call is posted rather than made here, so the link comes up only after
        // connectGatt has returned its handle, and never if the handle was closed first.
        main.post(() -> {
            if (!shadow.isClosed()) {
                gatt.connect();
            }
        });
    }
}
