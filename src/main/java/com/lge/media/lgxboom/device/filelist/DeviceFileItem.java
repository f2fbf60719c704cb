/*
 * Holds one device file entry: an id and a display name, defaulting to -1 and "". setDeviceName
 * trims the name at its first NUL byte. equals and hashCode both use the id and the name together.
 */
package com.lge.media.lgxboom.device.filelist;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Objects;

import com.lge.media.lgxboom.log.Logger;

public class DeviceFileItem {
    private int     deviceId    = -1;
    private String  deviceName  = "";

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * A null name makes getBytes throw a NullPointerException, which the catch below does not
     * handle.
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;

        // Cut the name at the first NUL byte
        try {
            // In UTF-8 the zero byte appears only for a NUL character, so cutting at that byte
            // index never splits a multi-byte character.
            byte[] nameByte = this.deviceName.getBytes(Charset.forName("UTF-8"));
            int    nullIndex = -1;
            for (int i = 0; i < nameByte.length; ++i) {
                if (nameByte[i] == 0x00) {
                    nullIndex = i;
                    break;
                }
            }
            // A NUL at index 0 yields an empty name, so an empty zero-padded name becomes "". For
            // example, "ab\0\0" becomes "ab".
            if (nullIndex >= 0) {
                this.deviceName = new String(nameByte, 0, nullIndex, Charset.forName("UTF-8"));
            }
        } catch (UnsupportedCharsetException e) {
            // If the charset lookup fails, the name is kept as passed, NULs included.
            Logger.getInstance().logInfo(1, e.toString());
        }
    }

    public String getDeviceName() {
        return deviceName;
    }


    @Override
    public boolean equals(Object obj) {
        if( this == obj ) {
            return true;
        }

        if( !(obj instanceof DeviceFileItem) ) {
            return false;
        }

        DeviceFileItem that = (DeviceFileItem) obj;
        return Objects.equals(this.deviceId, that.deviceId) && Objects.equals(this.deviceName, that.deviceName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceId, deviceName);
    }
}
