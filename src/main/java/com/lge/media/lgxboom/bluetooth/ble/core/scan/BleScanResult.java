/*
 * Holds one scanned device's address, name, RSSI and the values decoded from its advertising data.
 * The constructor and updateAdvertisement both run parseAdvertisingData. That method walks the
 * length-type records and decodes only a manufacturer-specific record whose first two payload
 * bytes are 0xC4 and 0x00. A later packet overwrites the values it contains, while values it lacks
 * keep their previous contents. Parcelable support comes from the Parcel constructor and
 * writeToParcel, which must read and write fields in the same order.
 */
package com.lge.media.lgxboom.bluetooth.ble.core.scan;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.lge.media.lgxboom.log.Logger;

/**
 * The BleScanResult class encapsulates the representation of a BLE scan result
 * record
 *
 */
public class BleScanResult implements Parcelable {
    public static final String TAG = "f";

    /**
     * These defaults, and extraValue's -1, remain when no matching manufacturer record has been
     * seen.
     */
    private int dataType = 0x00;
    private int primaryValue = 0x00;
    private int secondaryValue = 0x00;
    private int tertiaryValue = 0x00;
    private String address;
    private String name;
    private Integer rssi;

    private int extraValue = -1;

    public BleScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] advertisingData) {
        super();
        this.address = bluetoothDevice.getAddress();
        this.name = bluetoothDevice.getName();
        this.rssi = rssi;

        if (advertisingData != null) {
            parseAdvertisingData(advertisingData);
        }

    }

    /**
     * Parses the advertising data and reads the values of the manufacturer
     * specific data block.
     */
    private void parseAdvertisingData(byte[] srcData) {

        try {
            int index = 0;

            // Stops once fewer than three bytes remain, enough for no further length-type pair
            // plus a payload byte.
            while (index < srcData.length - 2) {
                // Each record begins with a length byte that counts the type byte plus the
                // payload, so a length of 5 means a type byte followed by 4 payload bytes.
                int length = 0xFF & srcData[index++];
                int type = 0xFF & srcData[index++];

                // A zero length marks padding, and parsing ends there.
                if (length == 0) break;

                switch (type) {
                    // Manufacturer specific data
                    case 0xFF: {
                        if (length >= 3) {
                            byte[] oemData = new byte[length - 1];
                            for (int i = 0; i < length - 1; i++) {
                                oemData[i] = srcData[index++];
                            }
                            if ((0xFF & oemData[0]) == 0xC4 && (0xFF & oemData[1]) == 0x00) {
                                // The high nibble of the third byte is a count and the low nibble
                                // is the type. For example, 0x41 gives count 4 and dataType 1, so
                                // extraValue, primaryValue and secondaryValue are set, but
                                // tertiaryValue is not.
                                int count = (oemData[2] & 0xF0) >> 4;
                                dataType = (oemData[2] & 0x0F);
                                switch (dataType) {
                                    case 1:
                                        if(count >= 2){
                                            // extraValue takes the byte as signed, so values of
                                            // 0x80 and above come out negative.
                                            extraValue = oemData[4];
                                            if(count >= 4){
                                                Logger.getInstance().logInfo(2, "name : " + name + ", address : " + address
                                                + ", data : " + oemData[6]);
                                                // The high nibble is kept in place rather than
                                                // shifted, so a byte of 0x35 gives primaryValue 0x30
                                                // (48) and secondaryValue 5.
                                                primaryValue = oemData[6] & 0xF0;
                                                secondaryValue = oemData[6] & 0x0F;

                                                if(count >= 5){
                                                    tertiaryValue = oemData[7] & 0x0F;
                                                }
                                            }
                                        }
                                        // Any other dataType changes only dataType itself.
                                        break;
                                }

                            }
                        } else
                            index += length - 1;
                    }
                    break;
                    default:
                        // Skip the payload of other data types
                        index += length - 1;
                        // Moves the index past the payload, which is the length minus the type
                        // byte already read.
                        break;
                }
            }
        }catch (Exception e){
            // A record shorter than its indices require throws here, and parsing stops with
            // whatever values were decoded before that point.
            e.printStackTrace();
        }
    }

    /**
     * The fields must be read in exactly the order writeToParcel writes them; changing one side
     * without the other corrupts every later field.
     */
    protected BleScanResult(Parcel in) {
        address = in.readString();
        name = in.readString();
        rssi = in.readInt();
        dataType = in.readInt();

        primaryValue = in.readInt();
        secondaryValue = in.readInt();
        tertiaryValue = in.readInt();
        extraValue = in.readInt();
    }

    /**
     * Android needs this static CREATOR to rebuild the object from a Parcel.
     */
    public static final Creator<BleScanResult> CREATOR = new Creator<BleScanResult>() {
        @Override
        public BleScanResult createFromParcel(Parcel in) {
            return new BleScanResult(in);
        }

        @Override
        public BleScanResult[] newArray(int size) {
            return new BleScanResult[size];
        }
    };

    public String getAddress() {
        return address;
    }
    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }
    public void updateAdvertisement(byte[] advData) {
        // A null record is ignored, so the previously decoded values are kept.
        if (advData != null) {
            parseAdvertisingData(advData);
        }
    }

    public String getName() {
        return name;
    }

    public int getPrimaryValue() {
        return primaryValue;
    }

    public int getSecondaryValue() {
        return secondaryValue;
    }

    @Override
    public int describeContents() {
        // The object holds no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(name);
        dest.writeInt(rssi);
        dest.writeInt(dataType);

        dest.writeInt(primaryValue);
        dest.writeInt(secondaryValue);
        dest.writeInt(tertiaryValue);
        dest.writeInt(extraValue);
    }

    public int getTertiaryValue() {
        return tertiaryValue;
    }

    public int getExtraValue() {
        return extraValue;
    }
}
