/*
 * Bonds the phone with one Bluetooth address and reports a single result. start registers a
 * receiver for bond-state broadcasts and then calls createBond. finish unregisters that receiver,
 * clears the callback and posts the result to the handler. Because finish and cancel both clear
 * the callback, at most one result is ever delivered. After cancel, none is delivered.
 */
package com.lge.media.lgxboom.bluetooth.pairing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.lge.media.lgxboom.log.Logger;

/**
 * Bonds the phone with the device at one address and reports the result once, through the
 * callback, on the handler's thread.
 */
public class PairingTask {
    /**
     * Registers and unregisters the bond receiver, so both calls use the same context.
     */
    private final Context context;
    private final String macAddress;
    private final Handler handler;
    /**
     * Null after finish or cancel; a null here means nothing more will be reported.
     */
    private PairingCallback callback;
    /**
     * Non-null only while a bond result is awaited.
     */
    private BroadcastReceiver bondReceiver;

    public PairingTask(Context context, String macAddress, Handler handler) {
        this.context = context;
        this.macAddress = macAddress;
        this.handler = handler;
    }

    /**
     * Starts bonding. Unless force is set, a device that is already bonded is reported as paired
     * right away.
     */
    public void start(PairingCallback callback, boolean force) {
        this.callback = callback;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.macAddress);
        // Without force, an already bonded device finishes at once, with no receiver registered.
        if (!force && device.getBondState() == BluetoothDevice.BOND_BONDED) {
            finish(true);
            return;
        }
        this.bondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond broadcasts for other devices are ignored, and addresses are compared
                // without regard to case.
                if (bondDevice == null || !PairingTask.this.macAddress.equalsIgnoreCase(bondDevice.getAddress())) {
                    return;
                }
                // BOND_BONDING and a missing extra (ERROR) are ignored, and the task keeps waiting
                // for a final state.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                if (state == BluetoothDevice.BOND_BONDED) {
                    finish(true);
                } else if (state == BluetoothDevice.BOND_NONE) {
                    finish(false);
                }
            }
        };
        // The receiver is registered before createBond, so a fast state change is not missed.
        this.context.registerReceiver(this.bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        Logger.getInstance().logInfo(1, "PairingTask : createBond " + this.macAddress);
        // An immediate refusal is reported as not paired, and the receiver is removed.
        if (!device.createBond()) {
            finish(false);
        }
    }

    /**
     * Stops waiting for the bond result; the callback is not called afterwards.
     */
    public void cancel() {
        this.callback = null;
        unregister();
    }

    private void unregister() {
        if (this.bondReceiver != null) {
            this.context.unregisterReceiver(this.bondReceiver);
            this.bondReceiver = null;
        }
    }

    private void finish(final boolean paired) {
        unregister();
        // The callback is taken and cleared together, so a later broadcast or a second finish
        // posts nothing.
        final PairingCallback target = this.callback;
        this.callback = null;
        if (target != null) {
            // The result is posted, so the callback runs on the handler's thread even when finish
            // is reached inside start.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onPairingFinished(PairingTask.this.macAddress, paired);
                }
            });
        }
    }
}
