/*
 * Models one speaker seen in a BLE scan. It keeps the raw scan RSSI, a compensated RSSI derived
 * from the model or the advertised transmit power, and a smoothed rssiDbm set from outside.
 * Construction decodes the manufacturer advertisement once into frame type, flags, transmit power
 * and a parsed name. setModel, setBaseRssi and setModelCode then recompute the compensated value.
 * Instances parcel a subset of their fields and sort by rssiDbm, strongest first.
 */
package com.lge.media.lgxboom.bluetooth.ble.seamlessplayback;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.lge.media.lgxboom.log.Logger;

import java.util.Arrays;
import java.util.Locale;

public class SpeakerDevice implements Parcelable, Comparable {

    public static final Parcelable.Creator<SpeakerDevice> CREATOR = new Parcelable.Creator<SpeakerDevice>() {
        @Override
        public SpeakerDevice createFromParcel(Parcel in) {
            return new SpeakerDevice(in);
        }

        @Override
        public SpeakerDevice[] newArray(int size) {
            return new SpeakerDevice[size];
        }
    };

    private String address;

    private String name;

    /**
     * Raw RSSI from the scan, before any compensation is added.
     */
    private Integer baseRssi;

    /**
     * Compensated RSSI: baseRssi plus either the model's compensation or txPower, depending on
     * which setter ran last.
     */
    private Integer rssi;

    /**
     * Smoothed estimate written through setRssiDbm, and the value that compareByRssi and toString
     * use.
     */
    private double rssiDbm;

    private int frameType = 0;
    private int flags = 0;
    private int extraFlags = 0;
    /**
     * Signed byte taken from the advertisement, used as the RSSI offset when no model is set.
     */
    private int txPower = 0;

    private int nameType = 0;
    private String parsedName = "";
    private SpeakerModel model;
    private int modelCode;

    public SpeakerDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] advertiseData) {
        address = bluetoothDevice.getAddress();
        name = bluetoothDevice.getName();
        baseRssi = rssi;
        this.rssi = rssi;
        model = null;
        parseManufacturerData(advertiseData);
    }

    public String getName() {
        return name;
    }

    public int getFlags() {
        return flags;
    }

    public int getNameType() {
        return nameType;
    }

    public String getParsedName() {
        return parsedName;
    }

    public Integer getAdjustedRssi() {
        return rssi;
    }

    public int getModelCode() {
        return modelCode;
    }

    public SpeakerModel getModel() {
        return model;
    }

    public double getRssiDbm() {
        return rssiDbm;
    }

    public String getAddress() {
        return address;
    }

    public void setModel(SpeakerModel newModel) {
        if (newModel != null) {
            model = newModel;
            // A null model is ignored, leaving model, rssi and modelCode unchanged. Otherwise, for
            // example, a base of -70 with a 6 dB model gives -64.
            rssi = baseRssi + model.getRssiCompensation();
            modelCode = model.getModelCode();
        }
    }

    public void setBaseRssi(int baseRssi) {
        this.baseRssi = baseRssi;
        // The offset comes from the model when one is set and from txPower otherwise. For example,
        // a base of -70 with no model and txPower -4 gives -74.
        this.rssi = baseRssi + (model != null ? model.getRssiCompensation() : txPower);
    }

    public void setModelCode(int modelCode) {
        this.modelCode = modelCode;
        // Adds txPower even when a model is set, replacing any model compensation in rssi.
        this.rssi = baseRssi + this.txPower;
    }

    public void setRssiDbm(double avgRssi) {
        this.rssiDbm = avgRssi;
    }

    public void copyFrom(SpeakerDevice other) {
        // Only fields decoded from the advertisement are copied; address, name and all RSSI values
        // stay as they were.
        this.frameType = other.frameType;
        this.flags = other.flags;
        this.nameType = other.nameType;
        this.parsedName = other.parsedName;
    }

    /**
     * The arguments are swapped so stronger signals sort first. Comparing a -50 device with a -70
     * one computes Double.compare(-70, -50), which is negative, so the -50 device comes earlier.
     */
    public int compareByRssi(SpeakerDevice other) { return Double.compare(other.rssiDbm, rssiDbm);}

    @Override
    public int compareTo(Object o) {
        return compareByRssi((SpeakerDevice) o);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s [%s], RSSI %.1f dBm", name, address, rssiDbm);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // extraFlags, txPower, model and modelCode are not written, so an instance read back has
        // them at 0 or null.
        parcel.writeString(address);
        parcel.writeString(name);
        parcel.writeInt(baseRssi);
        parcel.writeInt(rssi);
        parcel.writeDouble(rssiDbm);
        parcel.writeInt(frameType);
        parcel.writeInt(this.flags);
        parcel.writeInt(nameType);
        parcel.writeString(parsedName);
    }

    protected SpeakerDevice(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them, so a change on one side
        // needs the same change on the other.
        address = in.readString();
        name = in.readString();
        baseRssi = in.readInt();
        rssi = in.readInt();
        rssiDbm = in.readDouble();
        frameType = in.readInt();
        flags = in.readInt();
        nameType = in.readInt();
        parsedName = in.readString();
    }

    private void parseManufacturerData(byte[] source) {
        int i = 0;

        try {
            int fieldSize, fieldTypeId;
            byte[] manufacturerData = Arrays.copyOf(source, source.length);
            byte[] data;

            // Walks advertising records laid out as a length byte, a type byte and length-1
            // payload bytes, and a zero length ends the walk. Bytes are masked with 0xff so they
            // are read as unsigned values.
            while (i < (manufacturerData.length - 2)) {
                boolean valid = true;
                fieldSize = (int) manufacturerData[i++] & 0xff;

                if (fieldSize == 0) {
                    return;
                }

                fieldTypeId = (int) manufacturerData[i++] & 0xff;

                // Type 255 is Manufacturer Specific Data. Any other record is skipped by moving
                // past its payload.
                if (fieldTypeId != 255) {
                    i += (fieldSize - 1);
                    continue;
                }

                // A record shorter than 3 bytes cannot hold the type byte plus a two-byte company
                // identifier, so it is skipped.
                if (fieldSize < 3) {
                    Logger.getInstance().logInfo(1, "Manufacturer Specific Data length is too short.");
                    i += (fieldSize - 1);
                    continue;
                }

                // Copies this record's payload (fieldSize - 1 bytes), so i ends at the next
                // record's length byte.
                data = new byte[fieldSize - 1];
                int dataIndex = 0;
                for (int j = 0; j < fieldSize - 1; j++) {
                    data[dataIndex++] = manufacturerData[i++];
                }

                // Accepts only company identifier 0x00C4, stored low byte first. A record with
                // another identifier is skipped, because its payload was already consumed. When
                // several matching records occur, later ones overwrite fields set by earlier ones.
                if ((data[0] & 0xff) != 196 || (data[1] & 0xff) != 0) {
                    Logger.getInstance().logInfo(1, "Manufacturer ID is wrong. ID1 : " + data[0] + ", ID2 : " + data[1]);
                    valid = false;
                }

                if (valid)  {
                    int valueIndex, modelInfoIndex, modelInfoTypeId;

                    // The header byte holds, in its high nibble, the count of data bytes that
                    // follow and, in its low nibble, the frame type. Only bits 4 and 5 of the
                    // first data byte are kept as flags. extraFlags and txPower are read from the
                    // second and third data bytes, but only when at least three data bytes are
                    // declared.
                    int dataLength = (data[2] & 0xf0) >> 4;
                    frameType = data[2] & 0xf;
                    if (dataLength > 0) {
                        flags = data[3] & 0x30;
                        if (dataLength > 2) {
                            extraFlags = data[4];
                            txPower = data[5];
                        }
                    }

                    switch (frameType) {
                        case 1:
                            if (fieldSize >= 4) {
                                // The model-info byte follows the two ID bytes, the header byte
                                // and dataLength data bytes, so with dataLength 3 it is data[6].
                                // Its high nibble must be 6, and its low nibble selects the form
                                // of the name.
                                modelInfoIndex = dataLength +2 +1;
                                modelInfoTypeId = (data[modelInfoIndex] & 0xf0) >> 4;
                                nameType = data[modelInfoIndex] & 0xf;
                                if (modelInfoTypeId == 6) {
                                    switch (nameType) {
                                        case 1:
                                            // Name type 1 uses the scanned device address as the
                                            // name.
                                            parsedName = address;
                                            break;
                                        case 2:
                                            StringBuilder sb = new StringBuilder();
                                            // modelInfoTypeId is reused as the start index of six
                                            // bytes, which are printed as colon-separated
                                            // upper-case hex, e.g. 00:1A:2B:3C:4D:5E.
                                            modelInfoTypeId = modelInfoIndex + 1;
                                            for (valueIndex = modelInfoTypeId; valueIndex < modelInfoTypeId + 6; ++valueIndex) {
                                                sb.append(String.format("%02X", data[valueIndex] & 0xff));
                                                if (valueIndex < modelInfoTypeId + 6 - 1) {
                                                    sb.append(":");
                                                }
                                            }
                                            parsedName = sb.toString();
                                            break;
                                        case 0:
                                            parsedName = "";
                                            break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            // An index past the end of a record, such as a payload too short for the header byte
            // or the six name bytes, throws and lands here. A null source does the same. Either
            // way the parse ends and the fields set so far are kept.
            ex.printStackTrace();
        }
    }
}
