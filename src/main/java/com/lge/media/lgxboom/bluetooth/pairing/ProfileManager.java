package com.lge.media.lgxboom.bluetooth.pairing;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * Watches the A2DP connection state while a speaker is connected (register at message 53,
 * unregister on disconnect) and tells the handler with message 90 when an A2DP connection
 * starts, the same message BTControllerService sends when it connects A2DP itself.
 */
public class ProfileManager {
    private final BluetoothAdapter adapter;
    private final Context context;
    private Handler handler;
    private BroadcastReceiver profileReceiver;

    public ProfileManager(BluetoothAdapter adapter, Context context) {
        this.adapter = adapter;
        this.context = context;
    }

    /**
     * A connection already starting when this is called is reported at once. A second register
     * replaces the handler and keeps the one receiver.
     */
    public void register(Handler handler) {
        this.handler = handler;
        if (this.adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTING) {
            handler.sendMessage(handler.obtainMessage(90));
        }
        if (this.profileReceiver != null) {
            return;
        }
        this.profileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                Handler target = ProfileManager.this.handler;
                if (state == BluetoothProfile.STATE_CONNECTING && target != null) {
                    target.sendMessage(target.obtainMessage(90));
                }
            }
        };
        this.context.registerReceiver(this.profileReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
    }

    public void unregister() {
        this.handler = null;
        if (this.profileReceiver != null) {
            // As elsewhere in the app, a receiver that is not registered (any more) is let go.
            try {
                this.context.unregisterReceiver(this.profileReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            this.profileReceiver = null;
        }
    }
}
