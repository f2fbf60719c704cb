/*
 * Runs scanning for clients that bind in the same process and talks to them through Messengers.
 * onCreate picks a scan controller by device model and stores the command Messenger's binder in
 * LocalBinder, which onBind hands out. Clients read both the service and that binder from it.
 * Commands arrive on IncomingHandler, which registers reply Messengers and starts, stops or
 * retimes the controller. The controller reports results to onScanEvent, which forwards them to
 * every registered reply Messenger.
 */
package com.lge.media.lgxboom.bluetooth.ble.seamlessplayback;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BleSeamlessService extends Service implements
		com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.scanner.BaseScanner.ScanResultListener {
    private static final String TAG = "BleSeamlessService";

    private com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.scanner.ScanController controller;

    private BleSeamlessService.LocalBinder binder = new BleSeamlessService.LocalBinder(
            this);
    private ArrayList<Messenger> clients = new ArrayList<Messenger>();
    final Messenger messenger = new Messenger(new BleSeamlessService.IncomingHandler(
            this));

    // Nexus 7 devices use the throttled scanner
    private int resolveDeviceType() {
        // Returns 2 for models whose name contains the given string and 1 otherwise; onCreate
        // turns 1 into the periodic scanner and anything else into the throttled one.
        if (Build.MODEL.contains("Nexus 7"))
            return 2;
        return 1;
    }

    public List<Messenger> getClients() {
        return clients;
    }

    /**
     * Values arrive from the client's ScanTiming as interval then window, so default timing sets a
     * duration of 850 ms and a pause of 400 ms.
     */
    public void applyTiming(long durationMs, long pauseMs) {
        controller.setDurations(durationMs, pauseMs);
    }

    @Override
    public void onScanEvent(DeviceList detection) {
        // A copy of one Message is sent to every client in turn.
        Bundle data = new Bundle();
        data.putParcelable("detectionResult", detection);

        // Code 5 is MSG_SCAN_EVENT, the only code ClientHandler acts on.
        Message msg = Message.obtain(null, 5);
        msg.setData(data);

        Iterator<Messenger> iterator = clients.iterator();
        while (iterator.hasNext()) {
            Messenger messenger = iterator.next();
            try {
                // Message.obtain(msg) makes a fresh copy for each recipient, since a Message that
                // has been sent belongs to the receiving queue. A client whose send fails is
                // removed through the iterator, which avoids a concurrent modification error
                // during the loop.
                messenger.send(Message.obtain(msg));
            } catch (RemoteException e) {
                iterator.remove();
                e.printStackTrace();
            }
        }
    }

    /**
     * The isScanning checks mean a repeated start or stop command neither restarts nor
     * double-stops the controller.
     */
    public void startSeamless() {
        if (!controller.isScanning())
            controller.startScan();
    }

    public void stopSeamless() {
        if (controller.isScanning())
            controller.stopScan();
    }

    public boolean isRunning() {
        return controller.isScanning();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        int deviceType = resolveDeviceType();

        if (deviceType == 1) {
            controller = new com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.scanner.PeriodicScanner(this,
                    this);
        } else {
            controller = new com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.scanner.ThrottledScanner(this,
                    this);
        }
        // onCreate runs before onBind, so the binder already carries the command Messenger when
        // the first client receives it.
        binder.setServiceBinder(messenger.getBinder());
    }

    @Override
    public void onDestroy() {
        // Ends any scan still in progress before the service goes away.
        controller.stopIfScanning();
        super.onDestroy();
    }

    static class IncomingHandler extends Handler {
        /**
         * A weak reference, so pending messages do not keep the service reachable.
         */
        private final WeakReference<BleSeamlessService> serviceRef;

        IncomingHandler(BleSeamlessService service) {
            serviceRef = new WeakReference<BleSeamlessService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            BleSeamlessService service = serviceRef.get();
            // Read before the null check and for every code; register messages carry no obj, and
            // casting null simply yields null.
            ScanTiming timing = (ScanTiming) msg.obj;

            if (service == null) {
                return;
            }
            switch (msg.what) {
                case BleSeamlessClient.MSG_REGISTER:
                    service.getClients().add(msg.replyTo);
                    break;
                // Start falls through into the timing case, so a start message both starts
                // scanning and applies its timing.
                case BleSeamlessClient.MSG_SCAN_START:
                    service.startSeamless();
                case BleSeamlessClient.MSG_SCAN_UPDATE_TIMING:
                    service.applyTiming(timing.getInterval(), timing.getWindow());
                    break;
                // Applying the carried timing after stopping leaves it in place for the next
                // startScan.
                case BleSeamlessClient.MSG_SCAN_STOP:
                    service.stopSeamless();
                    service.applyTiming(timing.getInterval(), timing.getWindow());
                    break;
                case BleSeamlessClient.MSG_UNREGISTER:
                    service.getClients().remove(msg.replyTo);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returned from onBind; because it holds the service object directly, it is usable only by
     * clients in the same process.
     */
    public class LocalBinder extends Binder {
        private BleSeamlessService service;
        private IBinder serviceBinder;

        public LocalBinder(BleSeamlessService service) {
            this.service = service;
        }

        public BleSeamlessService getService() {
            return service;
        }

        public void setServiceBinder(IBinder binder) {
            serviceBinder = binder;
        }

        public IBinder getServiceBinder() {
            return serviceBinder;
        }
    }
}
