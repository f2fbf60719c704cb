/*
 * GattManager reports every event number, with an optional Bundle, through this single callback.
 */
package com.lge.media.lgxboom.bluetooth.ble.core.gatt;

import android.os.Bundle;

public interface BleConnectionListener {
    void onEvent(int event, Bundle bundle);
}
