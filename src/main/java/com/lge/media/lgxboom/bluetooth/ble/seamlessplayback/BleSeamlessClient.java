/*
 * Keeps one shared connection to the scanning service for the whole process and fans its scan
 * results out to listeners. register binds the service with the listener's application context.
 * Once connected, the client registers its reply Messenger with the service and tells every
 * listener it is ready. Only then can sendStart and sendStop reach the service. Scan events come
 * back through ClientHandler into notifyClients, where an exclusive listener, while one is set,
 * receives every result in place of the shared list.
 */
package com.lge.media.lgxboom.bluetooth.ble.seamlessplayback;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Process-wide client for BleSeamlessService: binds on first registration, unbinds when the last
 * listener, shared or exclusive, leaves, and routes detections to listeners.
 */
public class BleSeamlessClient {
    private static final String TAG = "a";

    /**
     * Message codes shared with the service's handler; MSG_SCAN_EVENT travels the other way, from
     * the service back to this client.
     */
    static final int MSG_UNREGISTER = 0;
    static final int MSG_REGISTER = 1;
    static final int MSG_SCAN_START = 2;
    static final int MSG_SCAN_STOP = 3;
    static final int MSG_SCAN_UPDATE_TIMING = 4;
    static final int MSG_SCAN_EVENT = 5;

    /**
     * Created lazily by getInstance; the protected constructor keeps outside callers going through
     * it.
     */
    protected static BleSeamlessClient instance;
    private boolean connected = false;
    /**
     * Chooses between the two timing pairs below; it starts false, so scans use an interval of 850
     * ms and a window of 400 ms.
     */
    private boolean extendedTimeouts = false;
    private boolean enabled = true;
    private static boolean debugEnabled = false;
    /**
     * Holds at most one exclusive listener at a time; while it is set, it alone receives
     * detections, though shared listeners stay registered.
     */
    protected BleSeamlessClient.SeamlessListener exclusiveClient = null;
    protected final List<BleSeamlessClient.SeamlessListener> clients = new ArrayList();
    /**
     * Passed as replyTo on MSG_REGISTER so the service can post scan events back to ClientHandler.
     */
    final Messenger replyMessenger = new Messenger(new BleSeamlessClient.ClientHandler(this));
    private Messenger serviceMessenger = null;
    private BleSeamlessService service = null;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only when the service runs in this process, because LocalBinder is a
            // plain Binder subclass handed out by onBind.
            BleSeamlessService.LocalBinder serviceBinder = (BleSeamlessService.LocalBinder) service;
            BleSeamlessClient.this.service = serviceBinder.getService();
            BleSeamlessClient.this.serviceMessenger = new Messenger(serviceBinder.getServiceBinder());
            BleSeamlessClient.this.connected = true;

            // The reply Messenger is registered first so the service can deliver events; a failure
            // is only printed, and listeners are still told the service is ready.
            try {
                Message msg = Message.obtain(null, BleSeamlessClient.MSG_REGISTER);
                msg.replyTo = BleSeamlessClient.this.replyMessenger;
                BleSeamlessClient.this.serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (BleSeamlessClient.this.exclusiveClient != null) {
                BleSeamlessClient.this.exclusiveClient.onServiceReady();
            }

            synchronized (BleSeamlessClient.this.clients) {
                for (BleSeamlessClient.SeamlessListener client : BleSeamlessClient.this.clients) {
                    client.onServiceReady();
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the messenger makes sendStart and sendStop throw until the service connects
            // again.
            BleSeamlessClient.this.serviceMessenger = null;
            BleSeamlessClient.this.connected = false;
        }
    };

    public static BleSeamlessClient getInstance() {
        if (instance == null) {
            instance = new BleSeamlessClient();
        }

        return instance;
    }

    protected BleSeamlessClient() {
    }

    /**
     * Null or empty results are dropped. Example: with an exclusive listener set and two shared
     * ones registered, only the exclusive listener sees the devices.
     */
    private void notifyClients(Collection<SpeakerDevice> detectionResult) {
        if (detectionResult != null && detectionResult.size() != 0) {
            SeamlessListener exclusive = this.exclusiveClient;
            if (exclusive != null) {
                exclusive.onDetection(detectionResult);
            } else {
                synchronized (this.clients) {
                    for (SeamlessListener client : this.clients) {
                        client.onDetection(detectionResult);
                    }

                }
            }
        }
    }

    private long getScanInterval() {
        return this.extendedTimeouts ? 1500L : 850L;
    }

    private long getScanWindow() {
        return this.extendedTimeouts ? 5000L : 400L;
    }

    @TargetApi(18)
    public synchronized void unregister(BleSeamlessClient.SeamlessListener client) {
        if (Build.VERSION.SDK_INT < 18) {
            return;
        }

        if (client == null) {
            throw new NullPointerException();
        } else {
            // Clearing the exclusive slot lets shared listeners receive results again from the
            // next scan event.
            if (client == this.exclusiveClient) {
                this.exclusiveClient = null;
                if (debugEnabled) {
                    Log.i(TAG, "<<<<< Ble seamless service Exclusive mode: STOP");
                }
            }

            synchronized (this.clients) {
                if (this.clients.contains(client)) {
                    this.clients.remove(client);
                }

                // Checked even when the removed listener was the exclusive one; with no shared
                // and no exclusive listeners the service is unbound while the unregistering
                // client's context is used.
                if (this.clients.size() == 0 && this.exclusiveClient == null) {
                    Context context = client.getApplicationContext();
                    context.unbindService(this.connection);
                    // Reset here rather than in a callback, because unbinding does not trigger
                    // onServiceDisconnected; the next register then binds again.
                    this.serviceMessenger = null;
                    this.connected = false;
                }

            }
        }
    }

    @TargetApi(18)
    public synchronized void register(BleSeamlessClient.SeamlessListener client, int scanMode) {
        if (Build.VERSION.SDK_INT < 18) {
            return;
        }

        if (client == null) {
            throw new NullPointerException();
        } else {
            // Mode 1 claims the exclusive slot; any other value joins the shared list, where a
            // listener already present is not added twice.
            if (scanMode == 1) {
                if (this.exclusiveClient != null) {
                    throw new RuntimeException("Exclusive mode preoccupied. Release the former exclusive client.");
                }

                this.exclusiveClient = client;

                if (debugEnabled) {
                    Log.i(TAG, ">>>>> Ble seamless service Exclusive mode: START");
                }
            } else {
                synchronized (this.clients) {
                    if (!this.clients.contains(client)) {
                        this.clients.add(client);
                    }
                }
            }

            // onServiceConnected sets connected and calls onServiceReady, so a listener should
            // wait for that call before using sendStart.
            if (!this.connected) {
                Context context = client.getApplicationContext();
                Intent intent = new Intent(context, BleSeamlessService.class);
                context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
            }

        }
    }

    @TargetApi(18)
    public void sendStart() throws RemoteException {
        if (Build.VERSION.SDK_INT < 18) {
            return;
        }

        if (this.serviceMessenger != null) {
            Message msg = Message.obtain(null, MSG_SCAN_START, 0, 0);
            // The timing rides in msg.obj; with default timing the service gets interval 850 and
            // window 400, and starts scanning unless it already is.
            ScanTiming params = new ScanTiming(getScanInterval(), getScanWindow());
            msg.obj = params;
            this.serviceMessenger.send(msg);
        } else {
            throw new RemoteException(TAG + " is not bound.");
        }
    }

    @TargetApi(18)
    public void sendStop() throws RemoteException {
        if (Build.VERSION.SDK_INT < 18) {
            return;
        }

        if (this.serviceMessenger != null) {
            Message msg = Message.obtain(null, MSG_SCAN_STOP, 0, 0);
            // Stop carries the timing too, and the service applies it after stopping the scan.
            ScanTiming param = new ScanTiming(getScanInterval(), getScanWindow());
            msg.obj = param;
            this.serviceMessenger.send(msg);
        } else {
            throw new RemoteException(TAG + " is not bound.");
        }
    }

    /**
     * False until the first connection, since service is set only in onServiceConnected.
     */
    public boolean isDetecting() {
        return this.service != null && this.service.isRunning();
    }

    private static class ClientHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep the client reachable; messages that
         * arrive after it is collected are ignored.
         */
        private WeakReference<BleSeamlessClient> clientRef;

        public ClientHandler(BleSeamlessClient client) {
            this.clientRef = new WeakReference(client);
        }

        @Override
        public void handleMessage(Message msg) {
            BleSeamlessClient client = this.clientRef.get();
            if (client == null) {
                return;
            }

            if (msg.what == MSG_SCAN_EVENT) {
                // The service stores its DeviceList under this key; every other message code is
                // ignored here.
                DeviceList res = msg.getData().getParcelable("detectionResult");
                if (res != null) {
                    client.notifyClients(res.getDevices());
                }
            }

        }
    }

    /**
     * getApplicationContext supplies the context used to bind the service and later to unbind it.
     */
    public interface SeamlessListener {
        void onDetection(Collection<SpeakerDevice> devices);

        void onServiceReady();

        Context getApplicationContext();
    }
}
