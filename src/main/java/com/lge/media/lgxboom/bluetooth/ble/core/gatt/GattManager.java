/*
 * Manages one GATT connection to a remote BLE device and turns everything that happens on it into
 * numbered events for a BleConnectionListener. create() builds the object and returns null unless
 * initialize() finds a BluetoothAdapter. connect() either reuses the open BluetoothGatt for the
 * same address or opens a new LE connection. From there the single gattCallback drives the rest:
 * it starts service discovery once connected, then turns on notifications for every notifying
 * characteristic. Values read or notified on NOTIFY_CHARACTERISTIC_UUID are mapped to events. The
 * public methods and the callback share bluetoothGatt and connectedAddress, and closeGatt() or
 * release() ends the session.
 */
package com.lge.media.lgxboom.bluetooth.ble.core.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;

import io.reactivex.disposables.CompositeDisposable;

import com.lge.media.lgxboom.log.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * The GattManager class controls connection, disconnection and
 * data communication with Gatt server
 *
 */

@TargetApi(23)
public class GattManager {
    /**
     * Of these three UUIDs, only NOTIFY_CHARACTERISTIC_UUID is read inside this class, by
     * dispatchCharacteristic; writeCharacteristic2 takes its service and characteristic UUIDs from
     * the caller.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("B02077C0-13BE-11E5-BA08-0002A5D5C51B");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("B02077E5-13BE-11E5-BA08-0002A5D5C51B");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("B02077E6-13BE-11E5-BA08-0002A5D5C51B");

    /**
     * This is the standard Client Characteristic Configuration descriptor; onServicesDiscovered
     * writes ENABLE_NOTIFICATION_VALUE to it so that the remote side actually sends notifications.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connect and cleared only by closeGatt; every method that uses it returns early while
     * it is null.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Recorded as soon as a connection is started and cleared by the disconnect callback; connect
     * compares it to choose between reusing the handle and creating a new one.
     */
    private String connectedAddress;
    private CompositeDisposable disposables = new CompositeDisposable();
    private final Queue<BluetoothGattDescriptor> pendingDescriptors = new LinkedList<>();
    private Context context;
    private BleConnectionListener eventListener;

    /**
     * Private, so every instance comes from create() and has already passed initialize().
     */
    private GattManager(Context context, BleConnectionListener eventListener) {
        this.context = context;
        this.eventListener = eventListener;
    }

    /**
     * Creates a GattManager object.
     * @param context
     * @return GattManager object, or null if Bluetooth could not be initialized
     */
    public static GattManager create(Context context, BleConnectionListener eventListener) {
        GattManager manager = new GattManager(context, eventListener);
        // A failed initialize() means no adapter, and the caller gets null instead of a manager
        // that can never connect.
        if (manager.initialize())
            return manager;
        else
            return null;
    }

    /**
     * Closes the GATT connection and disposes rx subscriptions
     */
    public void release() {
        // closeGatt also nulls bluetoothGatt, so later setNotification, writeCharacteristic2 and
        // disconnect calls return early instead of using a closed handle.
        closeGatt();
        disposables.clear();
        disposables.dispose();
    }

    /**
     * Enables or disables notification on a give characteristic
     *
     * @param characteristic Characteristic to act on
     * @param enabled        If true, enable notification. False otherwise
     */
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // setCharacteristicNotification only registers locally; the remote device starts sending
        // only after the descriptor write in onServicesDiscovered.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.getInstance().logInfo(2, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        if (bluetoothAdapter == null || address == null) {
            Logger.getInstance().logInfo(2, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device. Try to reconnect.
        if (connectedAddress != null && address.equals(connectedAddress) && bluetoothGatt != null) {
            Logger.getInstance().logInfo(2, "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect())
                return true;
            else
                return false;
        }

        // An address not in valid form makes getRemoteDevice throw rather than return null, so
        // this null check covers only the null-return case.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.getInstance().logInfo(2, "Device not found.  Unable to connect.");
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // Returning true means only that the attempt started; the outcome arrives in
        // onConnectionStateChange as event 1 or event 0.
        Logger.getInstance().logInfo(2, "Trying to create a new connection. : " + device.getName());
        // The address is stored before the connection is confirmed, so a second connect with the
        // same address before the callback takes the reuse branch.
        connectedAddress = address;
        return true;


    }

    /**
     * BluetoothGatt write characteristic
     * @param serviceUuid
     * @param charUuid
     * @param data
     */
    public boolean writeCharacteristic2(UUID serviceUuid, UUID charUuid, String data) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.getInstance().logInfo(2, "BluetoothAdapter not initialized");
            return false;
        }

        // A null or empty string is refused before any GATT lookup is done.
        if (data == null || data.isEmpty()) {
            Logger.getInstance().logInfo(2, "Data is empty");
            return false;
        }

        // Service and characteristic must both be among the discovered services, so writes only
        // succeed after onServicesDiscovered; before that, this returns false with "incorrect
        // UUID".
        if (bluetoothGatt.getService(serviceUuid) != null && bluetoothGatt.getService(serviceUuid).getCharacteristic(charUuid) != null) {
            BluetoothGattCharacteristic writeCharacteristic = bluetoothGatt.getService(serviceUuid).getCharacteristic(charUuid);
            // setValue(String) stores the string's bytes, so the characteristic carries the text
            // as given, for example the single character "9".
            writeCharacteristic.setValue(data);

            // A true result means the write was queued; a remote failure shows up later in
            // onCharacteristicWrite as event 4.
            if (bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
                Logger.getInstance().logInfo(0, "GattConnectionManager, writeCharacteristic(), " + serviceUuid.toString() + ", " + charUuid.toString() + ", " + data);

                Bundle bundle = new Bundle();
                // getStringValue(0) reads back the value just set, so the switch effectively
                // matches the data argument: "8" gives 0, "9" gives 1, "A" gives 2. Any other
                // string leaves the bundle empty, but event 3 is still sent.
                switch (writeCharacteristic.getStringValue(0)) {
                    case "8":
                        bundle.putInt("data_key_notify_write_ok", 0);
                        break;
                    case "9":
                        bundle.putInt("data_key_notify_write_ok", 1);
                        break;
                    case "A":
                        bundle.putInt("data_key_notify_write_ok", 2);
                        break;
                }
                // Event 3 goes out right after queuing, before the device confirms the write.
                eventListener.onEvent(3, bundle);
                return true;
            } else {
                Logger.getInstance().logInfo(2, "write NG");
                return false;
            }
        } else {
            Logger.getInstance().logInfo(2, "incorrect UUID");
            return false;
        }
    }


    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result is
     * reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.getInstance().logInfo(2, "BluetoothAdapter not initialized");
            return;
        }
        // The handle stays open after disconnect; closeGatt is still needed to release it.
        bluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void closeGatt() {
        // Repeat calls do nothing, which lets release() call this whether or not a connection
        // exists.
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Returns the BluetoothGatt object created in this class
     *
     * @return the current BluetoothGatt, or null
     */
    public BluetoothGatt getGatt() {
        return bluetoothGatt;
    }

    private void writeNextDescriptor(BluetoothGatt gatt) {
        BluetoothGattDescriptor next = pendingDescriptors.poll();
        if (next != null) {
            gatt.writeDescriptor(next);
        }
    }

    private void dispatchCharacteristic(BluetoothGattCharacteristic characteristic) {

        // Only the notify characteristic is handled; its bytes are decoded with new String and
        // matched as "8"→50, "9"→51, "A"→52, "B"→53. Other values, or other characteristics,
        // produce no event; for example a notified "B" gives event 53.
        if (NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            switch (new String(characteristic.getValue())) {
                case "8":
                    eventListener.onEvent(50, null);
                    break;
                case "9":
                    eventListener.onEvent(51, null);
                    break;
                case "A":
                    eventListener.onEvent(52, null);
                    break;
                case "B":
                    eventListener.onEvent(53, null);
                    break;
            }
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery is started on the handle that reported the connection, and event 1 is sent before discovery
            // completes. A writeCharacteristic2 call made between event 1 and event 2 therefore
            // fails its UUID lookup.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.getInstance().logInfo(0, "Connected to GATT server. : " + gatt.getDevice().getName());
                gatt.discoverServices();
                eventListener.onEvent(1, null);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing connectedAddress forces the next connect to build a new BluetoothGatt,
                // but the old handle is not closed here. The status argument is ignored, and
                // connecting or disconnecting states send no event.
                Logger.getInstance().logInfo(0, "Disconnected from GATT server. : " + connectedAddress);
                connectedAddress = null;
                eventListener.onEvent(0, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            List<BluetoothGattService> gattServices = gatt.getServices();

            boolean isFoundNotificationChar = false;
            pendingDescriptors.clear();
            // When discovery fails, no event is sent at all, so the listener never receives event
            // 2.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService gattService : gattServices) {
                    if (gattService != null) {
                        Logger.getInstance().logInfo(0, "Service UUID found: " + gattService.getUuid().toString());
                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            Logger.getInstance().logInfo(0, "Characteristic UUID found: " + gattCharacteristic.getUuid().toString() + ", Properties : " + gattCharacteristic.getProperties());
                            // Characteristics with the notify bit get local and remote enabling;
                            // all others have local notification turned off.
                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                setNotification(gattCharacteristic, true);
                                // Enable notifications on the remote side through the client configuration descriptor.
                                BluetoothGattDescriptor gattDescriptor = gattCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
                                if (gattDescriptor != null) {
                                    gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    // Descriptors are written one at a time from the queue; each
                                    // successful descriptor write is answered in
                                    // onDescriptorWrite, which sends event 2, so the listener gets
                                    // event 2 once for each successful write.
                                    pendingDescriptors.add(gattDescriptor);
                                    isFoundNotificationChar = true;
                                }
                            } else {
                                setNotification(gattCharacteristic, false);
                            }
                        }
                    }
                }
                writeNextDescriptor(gatt);
                // When no notify descriptor was written, onDescriptorWrite will never run, so
                // event 2 is sent here instead; setup finishing is always signalled by event 2
                // either way.
                if (!isFoundNotificationChar) {
                    eventListener.onEvent(2, null);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Only failures are reported, as event 4; success stays silent because
            // writeCharacteristic2 has already sent event 3.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                eventListener.onEvent(4, null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Successful reads go through the same mapping as notifications, and failed reads are
            // dropped.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dispatchCharacteristic(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dispatchCharacteristic(characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A failed descriptor write gives event 4 and a successful one gives event 2, the
                // same event used when there is nothing to enable.
                eventListener.onEvent(4, null);
            } else {
                eventListener.onEvent(2, null);
            }
            writeNextDescriptor(gatt);
        }
    };


    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */

    private boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            // getSystemService can return null here, for example if the service is unavailable;
            // that fails create().
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.getInstance().logInfo(1, "Unable to initialize BluetoothManager");
                return false;
            }
        }

        // getAdapter returns null on hardware without Bluetooth, which also makes create() return
        // null.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.getInstance().logInfo(1, "Unable to obtain a BluetoothAdapter");
            return false;
        }

        return true;
    }

    public boolean isConnected() {
        // This asks the system for devices connected over GATT, so it does not check
        // connectedAddress or bluetoothGatt and can be true for a device this manager never
        // connected to.
        BluetoothManager bluetoothManager
                = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null
                && bluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size() > 0;
    }
}
