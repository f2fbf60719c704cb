/*
 * Reports whether the device declares the Bluetooth Low Energy system feature, using the package
 * manager.
 */
package com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class BleSupport {
    // Helper Functions
    public static boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
