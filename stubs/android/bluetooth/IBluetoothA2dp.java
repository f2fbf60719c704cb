/*
 * Stand-in for the hidden AOSP interface android.bluetooth.IBluetoothA2dp, reduced to the two
 * calls BTControllerService makes (the one-argument connect/disconnect of the older platform
 * AIDL). The app reaches the system's binder through this interface: it asks ServiceManager for
 * "bluetooth_a2dp" and wraps the binder with the Stub.asInterface of its own bundled copy, loaded
 * by reflection ("android.bluetooth.a").
 */
package android.bluetooth;

import android.os.RemoteException;

public interface IBluetoothA2dp {
    boolean connect(BluetoothDevice device) throws RemoteException;

    boolean disconnect(BluetoothDevice device) throws RemoteException;
}
