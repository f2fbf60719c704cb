/*
 * Wraps a collection of SpeakerDevice objects so the whole set can cross a Parcel. writeToParcel
 * flattens it into a Parcelable array, and the Parcel constructor, reached through CREATOR,
 * rebuilds it as an ArrayList in the same order.
 */
package com.lge.media.lgxboom.bluetooth.ble.seamlessplayback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;

public class DeviceList implements Parcelable {
    private static final String TAG = "d";
    public static final Parcelable.Creator<DeviceList> CREATOR = new Parcelable.Creator<DeviceList>() {
        @Override
        public DeviceList createFromParcel(Parcel in) {
            return new DeviceList(in);
        }

        @Override
        public DeviceList[] newArray(int size) {
            return new DeviceList[size];
        }
    };
    private Collection<SpeakerDevice> devices;

    private DeviceList(Parcel in) {
        // The class loader lets the parcel find SpeakerDevice's CREATOR while unpacking each
        // element, and each element is then cast back to SpeakerDevice.
        Parcelable[] parcels = in.readParcelableArray(this.getClass().getClassLoader());
        devices = new ArrayList<>(parcels.length);
        for (int i = 0; i < parcels.length; i++) {
            devices.add((SpeakerDevice) parcels[i]);
        }
    }

    public DeviceList(Collection<SpeakerDevice> deviceList) {
        synchronized (deviceList) {
            // Keeps the caller's collection itself, not a copy, so later changes to it show
            // through getDevices and writeToParcel.
            this.devices = deviceList;
        }
    }

    public Collection<SpeakerDevice> getDevices() {
        return devices;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelableArray(devices.toArray(new Parcelable[] {}), flags);
    }
}
