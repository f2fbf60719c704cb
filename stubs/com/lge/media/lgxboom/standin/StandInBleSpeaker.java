/*
 * Stand-in for a party speaker near the phone as Bluetooth LE shows it: while it advertises, its
 * advertising record carries its name and the manufacturer-specific block of company 0x00C4
 * (bytes C4 00, then a header byte whose high nibble counts the fields and whose low nibble is
 * the frame type 1, then the model, the flag/type byte and the group id), zero-padded to the 31
 * bytes of an advertising packet. As a GATT peer it has the party service B02077C0 with the write
 * characteristic B02077E5 and the notify characteristic B02077E6 (with its client configuration
 * descriptor); a mode written there ("8" normal, "9" stereo right, "A" multi play) is taken and
 * told back on the notify characteristic. Set not answering, it takes writes and tells nothing.
 */
package com.lge.media.lgxboom.standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StandInBleSpeaker {
    public static final UUID SERVICE = UUID.fromString("B02077C0-13BE-11E5-BA08-0002A5D5C51B");
    public static final UUID WRITE = UUID.fromString("B02077E5-13BE-11E5-BA08-0002A5D5C51B");
    public static final UUID NOTIFY = UUID.fromString("B02077E6-13BE-11E5-BA08-0002A5D5C51B");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Flag bits of the flag/type byte: 0x20 multi play, 0x40 multi play of one type, 0x80 stereo group, 0x10 stereo by name. */
    public static final int MULTI_PLAY = 0x20;
    public static final int STEREO_GROUP = 0x80;

    private final String name;
    private final String address;
    private int rssi = -50;
    private boolean advertising = true;
    private boolean answering = true;
    private int model = 0;
    private int flags = MULTI_PLAY;
    private int groupId = 0;
    private String mode = "8";
    private final List<String> writes = new ArrayList<>();

    public StandInBleSpeaker(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public synchronized int getRssi() {
        return rssi;
    }

    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public synchronized boolean isAdvertising() {
        return advertising;
    }

    public synchronized void setAdvertising(boolean advertising) {
        this.advertising = advertising;
    }

    public synchronized void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** What the manufacturer block tells: the model, the flag bits (high nibble) with the type (low nibble), the group id. */
    public synchronized void setParty(int model, int flags, int groupId) {
        this.model = model;
        this.flags = flags;
        this.groupId = groupId;
    }

    /** The advertising record: flags, complete local name, manufacturer data, zero padding. */
    public synchronized byte[] getAdvertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        int nameLength = Math.min(nameBytes.length, 14);
        out.write(nameLength + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameLength);
        byte[] block = {(byte) 0xC4, 0x00, 0x51, 0x00, (byte) model, 0x00, (byte) flags, (byte) groupId};
        return endRecord(out, block);
    }

    /** Ends an advertising record: the manufacturer-specific block, then zero padding to 31 bytes. */
    protected static byte[] endRecord(ByteArrayOutputStream out, byte[] block) {
        out.write(block.length + 1);
        out.write(0xFF);
        out.write(block, 0, block.length);
        while (out.size() < 31) {
            out.write(0);
        }
        return out.toByteArray();
    }

    /** The party service as discovery finds it. */
    public BluetoothGattService newGattService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    /** A value written to a characteristic: a mode written to the write characteristic is taken; returns the notification, or null. */
    public synchronized String written(UUID characteristic, byte[] value) {
        String text = new String(value, StandardCharsets.UTF_8);
        writes.add(text);
        if (!WRITE.equals(characteristic) || !answering) {
            return null;
        }
        if (text.equals("8") || text.equals("9") || text.equals("A")) {
            mode = text;
        }
        return mode;
    }

    public synchronized String getMode() {
        return mode;
    }

    public synchronized List<String> getWrites() {
        return new ArrayList<>(writes);
    }
}
