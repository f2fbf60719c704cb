/*
 * Describes one device found by a scan, with a selected flag that starts false. Equality and
 * hashCode both use only the address, null included, so hash sets and maps treat two devices with
 * the same address as one entry.
 */
package com.lge.media.lgxboom.device.groupplay.multiplay;

import java.util.Objects;

public class ScanDevice {
    public int deviceNumber;
    public String displayName;
    public String address;

    public boolean selected;

    public ScanDevice(int deviceNumber, String displayName, String address) {
        this.deviceNumber = deviceNumber;

        // move the parenthesised part of the name onto its own line
        this.displayName = displayName.replace(displayName.contains(" (") ? " (" : "(", "\n(");
        this.address = address;

        selected = false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ScanDevice))
            return false;

        ScanDevice diffObj = (ScanDevice) obj;

        return Objects.equals(this.address, diffObj.address);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(address);
    }
}
