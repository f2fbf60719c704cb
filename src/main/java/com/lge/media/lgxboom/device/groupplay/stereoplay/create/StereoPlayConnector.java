/*
 * Drives the pairing of the connected speaker with a second speaker found by BLE scan. Scan
 * results are filtered into partner candidates and handed to the view. connect() then opens GATT
 * to the chosen address, and onEvent moves a ConnectState machine forward as GATT, write and mode
 * events arrive, sending SPP data through the controller service at set points. Each waiting step
 * is bounded by a timer held in one CompositeDisposable. Failures while GATT is up go through
 * failConnection, which only disconnects; the disconnect event that follows finds FAIL and reports
 * to the view on the main thread.
 */
package com.lge.media.lgxboom.device.groupplay.stereoplay.create;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.ble.core.gatt.BleConnectionListener;
import com.lge.media.lgxboom.bluetooth.ble.core.gatt.GattManager;
import com.lge.media.lgxboom.bluetooth.ble.core.scan.BleScanCache;
import com.lge.media.lgxboom.bluetooth.ble.core.scan.BleScanListener;
import com.lge.media.lgxboom.bluetooth.ble.core.scan.BleScanResult;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.groupplay.stereoplay.StereoPlayDevice;
import com.lge.media.lgxboom.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@TargetApi(23)
public class StereoPlayConnector implements BleConnectionListener, BleScanListener {
    /**
     * Steps of an attempt in the order they occur. cancelConnect compares ordinals, so every
     * constant after READY counts as an attempt in progress, and reordering the constants changes
     * that check.
     */
    public enum ConnectState {
        READY,
        GATT_CONNECTING,
        GATT_CONNECTED,
        WRITE_CHARACTERISTIC_RIGHT_ON,
        STEREO_PLAY_CONNECTING,
        CANCELLING,
        FAIL
    }

    /**
     * Owns every timer and main-thread dispatch; remove() on it also disposes, which is how a
     * pending timeout is cancelled when it is replaced.
     */
    private CompositeDisposable subscriptions;

    private StereoPlayCreateView view;
    private BleScanCache scanner;
    /**
     * Partner candidates from the latest scan, rebuilt on each onScanFinished and passed to the
     * view as the same list instance.
     */
    private List<StereoPlayDevice> scanResults;
    private GattManager gattManager;
    private BTControllerService btService;
    private ConnectState state;
    /**
     * Address of the current attempt, kept so that a GATT drop while connecting can reconnect
     * once.
     */
    private String connectAddress;
    /**
     * Shared by the single GATT reconnect in event 0 and the write retries in event 53; reset by
     * event 51 and by resetState.
     */
    private int retryCount;

    /**
     * At most one timeout is pending: each new one replaces and disposes the previous.
     */
    private Disposable timeoutSubscription;

    StereoPlayConnector(Context context, StereoPlayCreateView view) {
        this.subscriptions = new CompositeDisposable();

        this.scanResults = new ArrayList<>();
        this.state = ConnectState.READY;
        this.retryCount = 0;
        this.view = view;
        scanner = new BleScanCache();
        gattManager = GattManager.create(context, this);
        btService = LgxBoomBaseActivity.getBluetoothService();
    }

    @Override
    public void onEvent(int what, Bundle data) {
        switch (what) {
            case 51:
                Logger.getInstance().logInfo(2, "MESSAGE_NOTIFY_RIGHT_MODE_ON");
                if (timeoutSubscription != null) {
                    subscriptions.remove(timeoutSubscription);
                }
                // Replaces any pending timeout with a 60 second limit; onRightModeTimeout handles
                // expiry.
                timeoutSubscription = Observable.timer(60000, TimeUnit.MILLISECONDS)
                        .subscribe(timeout -> onRightModeTimeout(timeout));
                subscriptions.add(timeoutSubscription);
                // Gives this phase a fresh write-retry budget.
                retryCount = 0;
                if (btService != null && btService.getConnectedDevice() != null) {
                    byte[] condition = {0x01, 0x01};
                    btService.sendSppData(btService.getConnectedDevice().getCodecType(),
                            72,
                            2, condition);
                    // State only advances when a device is connected to send to; otherwise it
                    // stays as it was and the 60 second timer decides the outcome.
                    state = ConnectState.STEREO_PLAY_CONNECTING;
                }
                break;
            case 50: {
                Logger.getInstance().logInfo(2, "MESSAGE_NOTIFY_NORMAL_MODE");
                if (timeoutSubscription != null) {
                    subscriptions.remove(timeoutSubscription);
                }

                // In any other state this event only cancels the pending timeout.
                switch (state) {
                    case WRITE_CHARACTERISTIC_RIGHT_ON:
                        // Normal mode arriving while right mode is awaited is treated as a
                        // failure.
                        failConnection();
                        break;

                    // Also reached from cancelConnect, which passes null data; this branch never
                    // reads it.
                    case CANCELLING:
                        disconnectGatt();
                        if (btService != null && btService.getConnectedDevice() != null) {
                            byte[] condition = {0x00, 0x00};
                            // The second byte follows the connected device's alarm value, and the
                            // first byte is always zero.
                            if (btService.getConnectedDevice().isAlarmValue()) {
                                condition[1] = 0x00;
                            } else {
                                condition[1] = 0x01;
                            }
                            btService.sendSppData(btService.getConnectedDevice().getCodecType(),
                                    72,
                                    2, condition);
                        }
                        break;
                }
            }
            break;

            case 1:
                Logger.getInstance().logInfo(2, "MESSAGE_GATT_CONNECTED");
                state = ConnectState.GATT_CONNECTED;
                break;

            case 0:
                Logger.getInstance().logInfo(2, "MESSAGE_GATT_DISCONNECTED");
                gattManager.closeGatt();
                switch (state) {
                    case GATT_CONNECTING:
                        // Trace: on the first drop retryCount is 0, so it becomes 1 and connect
                        // runs again with the saved address. A second drop reports failure. READY
                        // and CANCELLING fall through with no report.
                        if (retryCount >= 1)
                            reportResult();
                        else {
                            retryCount++;
                            connect(connectAddress);
                        }
                        break;

                    // A drop after GATT came up ends the attempt as FAIL.
                    case GATT_CONNECTED:
                    case WRITE_CHARACTERISTIC_RIGHT_ON:
                    case STEREO_PLAY_CONNECTING:
                        state = ConnectState.FAIL;
                        reportResult();
                        break;
                    // FAIL is set by failConnection before it disconnects, so this is where those
                    // failures reach the view.
                    case FAIL:
                        reportResult();
                        break;
                }
                break;

            case 2:
                Logger.getInstance().logInfo(2, "MESSAGE_GATT_SERVICE_DISCOVERED");
                // Without a live GATT handle there is nothing to write to, so the attempt fails at
                // once.
                if ((gattManager == null) || gattManager.getGatt() == null ) {
                    reportResult();
                    return;
                } else {
                    Logger.getInstance().logInfo(0,
                            gattManager.getGatt().getDevice().getName() + " is bonded : "
                                    + BluetoothAdapter.getDefaultAdapter().
                                    getBondedDevices().contains(gattManager.getGatt().getDevice()));
                    // The write runs 100 ms later in checkGattRetry rather than inside this
                    // callback.
                    scheduleRightModeWrite();

                }
                break;

            case 3:
                Logger.getInstance().logInfo(2, "MESSAGE_GATT_WRITE_OK");
                // Requires a non-null bundle. With -1 (key absent) or any value other than 0 or 1,
                // state stays unchanged, but the timer below still starts.
                int condition = data.getInt("data_key_notify_write_ok",-1);
                if (condition == 1) {
                    state = ConnectState.WRITE_CHARACTERISTIC_RIGHT_ON;
                } else if (condition == 0){
                    state = ConnectState.CANCELLING;
                }
                if(timeoutSubscription != null){
                    subscriptions.remove(timeoutSubscription);
                }
                // Allows 30 seconds for event 51 or 50, each of which cancels this timer, before
                // onWriteTimeout fails the attempt.
                timeoutSubscription = Observable.timer(30000, TimeUnit.MILLISECONDS)
                        .subscribe(timeout -> onWriteTimeout(timeout));
                subscriptions.add(timeoutSubscription);
                break;

            case 4:
                Logger.getInstance().logInfo(2, "MESSAGE_GATT_WRITE_NG");
                failConnection();
                break;

            case 53:
                // retry the right mode write, giving up after two retries
                if(retryCount > 1){
                    failConnection();
                    return;
                }
                retryCount++;
                if(gattManager != null){
                    if(!gattManager.writeCharacteristic2(GattManager.SERVICE_UUID,
                            GattManager.WRITE_CHARACTERISTIC_UUID, "9")){
                        failConnection();
                    }
                } else {
                    reportResult();
                }
                break;
        }
    }

    /**
     * Runs on the timer's scheduler. It is reached only through scheduleRightModeWrite, after
     * event 2 confirmed a GATT handle. A false return means the write could not start, so the
     * attempt fails.
     */
    private void checkGattRetry(Long timeout) {
        if(!gattManager.writeCharacteristic2(GattManager.SERVICE_UUID,
                GattManager.WRITE_CHARACTERISTIC_UUID, "9")) {
            failConnection();
        }
    }

    @Override
    public void onScanFinished(final Map<String, BleScanResult> results) {
        scanResults.clear();
        subscriptions.add(Observable.fromIterable(results.values())
                .subscribe(result -> addStereoPartner(result),
                        Throwable::printStackTrace,
                        () -> notifyScanComplete()
                )
        );
    }

    /**
     * Rejects a result when no device is connected, when its name has four characters or fewer, or
     * when it equals the connected device's own name ignoring case. Otherwise both names are
     * compared without their last four characters: "SPEAKER_1A2B" and "speaker_9F00" both reduce
     * to a match.
     */
    private boolean isStereoPartner(BleScanResult currentResult) {
        if (btService == null || btService.getConnectedDevice() == null)
            return false;
        if (currentResult.getName().isEmpty() ||
                currentResult.getName().length() <= 4)
            return false;
        if (btService.getConnectedDevice().getBluetoothName().equalsIgnoreCase(currentResult.getName()))
            return false;

        // Assumes the connected device's own name has at least four characters.
        final String myDeviceId = btService.getConnectedDevice().getBluetoothName().
                substring(0, btService.getConnectedDevice().getBluetoothName().length() - 4);
        final String otherDeviceId = currentResult.getName().
                substring(0, currentResult.getName().length() - 4);
        // With bit 0x80 of the primary value set, only the group id matching the tertiary value
        // counts, and the name prefix is ignored. Otherwise the prefixes must match and bit 0x10
        // must be set.
        if ((currentResult.getPrimaryValue() & 0x80) > 0) {
            return btService.getConnectedDevice().getGroupId() == currentResult.getTertiaryValue();
        } else if (myDeviceId.equalsIgnoreCase(otherDeviceId) &&
                (currentResult.getPrimaryValue() & 0x10) > 0) {
            return true;
        }
        return false;
    }

    private void addStereoPartner(BleScanResult currentResult) {
        if (isStereoPartner(currentResult)) {
            StereoPlayDevice device = new StereoPlayDevice(currentResult.getExtraValue(),
                    currentResult.getName(),
                    currentResult.getAddress());
            // Duplicates are dropped by StereoPlayDevice equality, so a device reported twice is
            // listed once.
            if (!scanResults.contains(device)) {
                scanResults.add(device);
            }
        }
    }

    /**
     * If there is no manager, or connect returns false, failure is reported at once. Otherwise the
     * view shows progress on the main thread and later GATT events drive the rest.
     */
    public void connect(String address) {
        connectAddress = address;
        if (gattManager == null || !gattManager.connect(address)) {
            reportResult();
            return;
        }
        state = ConnectState.GATT_CONNECTING;
        subscriptions.add(Observable.just(view)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(StereoPlayCreateView::showConnecting));
    }

    /**
     * If GATT is still up, disconnecting lets the disconnect event report under FAIL. Otherwise no
     * event will follow, so it reports directly.
     */
    private void onRightModeTimeout(Long timeout) {
        if (gattManager != null && gattManager.isConnected()) {
            failConnection();
        } else {
            reportResult();
        }
    }

    private void onWriteTimeout(Long timeout) {
        failConnection();
    }

    /**
     * Does not notify the view itself; the GATT disconnect event that follows sees FAIL and calls
     * reportResult.
     */
    private void failConnection() {
        state = ConnectState.FAIL;
        disconnectGatt();
    }

    /**
     * Always signals failure to the view on the main thread and returns the connector to READY for
     * another attempt.
     */
    private void reportResult() {
        subscriptions.add(Observable.just(view)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(StereoPlayCreateView::onConnectFailed));
        resetState();
    }

    public void disconnectGatt() {
        if (gattManager != null) {
            gattManager.disconnect();
        }
    }

    /**
     * Does nothing in READY. During STEREO_PLAY_CONNECTING with a connected device, it writes "8"
     * to the same characteristic. In any other active state it sets CANCELLING and runs the event
     * 50 path directly, which disconnects GATT and sends the SPP message.
     */
    public void cancelConnect() {
        if (state.ordinal() >= ConnectState.GATT_CONNECTING.ordinal()) {
            if (btService != null && btService.getConnectedDevice() != null &&
                    state.ordinal() == ConnectState.STEREO_PLAY_CONNECTING.ordinal()) {
                if(!gattManager.writeCharacteristic2(GattManager.SERVICE_UUID,
                        GattManager.WRITE_CHARACTERISTIC_UUID, "8")){
                    failConnection();
                }
            } else {
                state = ConnectState.CANCELLING;
                onEvent(50, null);
            }
        }
    }

    /**
     * Only the timeout is disposed; other subscriptions keep running.
     */
    private void resetState() {
        state = ConnectState.READY;
        retryCount = 0;
        connectAddress = null;
        if (timeoutSubscription != null) {
            subscriptions.remove(timeoutSubscription);
        }
    }

    private void scheduleRightModeWrite() {
        Logger.getInstance().logInfo(0, "writeCharacteristicRightMode()");
        subscriptions.add(Observable.timer(100, TimeUnit.MILLISECONDS)
                .subscribe((Consumer<? super Long>) timeout -> checkGattRetry(timeout)));
    }

    /**
     * Called from the scan pipeline, and not posted to the main thread like the other view calls.
     */
    private void notifyScanComplete(){
        view.showScanResults(scanResults);
    }

    /**
     * Raises the controller service's connection count with argument 2 for right mode and lowers
     * it otherwise; does nothing without a connected device.
     */
    void setRightMode(boolean isRight) {
        if (btService != null && btService.getConnectedDevice() != null) {
            if (isRight)
                btService.incrementConnections(2);
            else
                btService.decrementConnections(2);
        }
    }

    /**
     * The listener is set before scanning starts so that onScanFinished reaches this object;
     * returns whatever the scanner reports about starting.
     */
    boolean startScan() {
        scanner.setScanFinishedListener(this);
        return scanner.startScan();
    }

    void stopScan() {
        scanner.stopScan();
        scanner.clearScanFinishedListener();
    }

    /**
     * Final teardown. After dispose(), the composite disposes anything added later straight away,
     * so the connector cannot run further attempts.
     */
    void release() {
        resetState();
        subscriptions.clear();
        subscriptions.dispose();
        scanner.release();
        if (gattManager != null)
            gattManager.release();
    }

    /**
     * Picks the illustration by the connected device's model code. It falls back to the generic
     * Bluetooth image when nothing is connected or the code is not listed.
     */
    int getModeIconRes() {
        if (btService == null || btService.getConnectedDevice() == null) {
            return R.drawable.bt_img_mode_illust_bluetooth;
        } else {
            switch (btService.getConnectedDevice().getModelCode()) {
                case 0:
                case 2:
                    return R.drawable.bt_img_mode_illust_mini;
                case 1:
                    return R.drawable.bt_img_mode_illust_onebody;
                case 18:
                    return R.drawable.bt_img_mode_illust_pl6;
                case 80:
                case 81:
                    return R.drawable.bt_img_mode_illust_loud;
                default:
                    return R.drawable.bt_img_mode_illust_bluetooth;
            }
        }
    }

    /**
     * Returns the connected device's Bluetooth name, or an empty string when none is connected.
     */
    String getConnectAddress(){
        if (btService == null || btService.getConnectedDevice() == null) {
            return "";
        }
        return btService.getConnectedDevice().getBluetoothName();
    }

    /**
     * Re-evaluates the attempt from the connected device's status. A nonzero connection status, or
     * group play being unavailable, asks the view to finish; past that first check the status is
     * always zero.
     */
    void refreshConnectionState() {
        if (btService != null && btService.getConnectedDevice() != null) {
            if ((btService.getConnectedDevice().getConnectionStatus() != 0) ||
                    btService.getConnectedDevice().isGroupPlayUnavailable()){
                subscriptions.add(Observable.just(view)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(StereoPlayCreateView::onFinishRequested));
            } else if (btService.getConnectedDevice().getConnectionStatus() == 0) {
                // With the sound flag set and a paired name present, the attempt is reset, GATT is
                // dropped and onPadsChanged is posted to the view.
                if (btService.getConnectedDevice().isSoundFlag()
                        && btService.getConnectedDevice().getPairedName() != null) {
                    resetState();
                    disconnectGatt();
                    subscriptions.add(Observable.just(view)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(StereoPlayCreateView::onPadsChanged));
                } else if (!btService.getConnectedDevice().isSoundFlag()
                        && state == ConnectState.STEREO_PLAY_CONNECTING) {
                    // A cleared sound flag while STEREO_PLAY_CONNECTING fails the attempt, through
                    // the disconnect event when GATT is still up.
                    if (gattManager != null && gattManager.isConnected()) {
                        failConnection();
                    } else {
                        reportResult();
                    }
                }
            }
        }
    }
}
