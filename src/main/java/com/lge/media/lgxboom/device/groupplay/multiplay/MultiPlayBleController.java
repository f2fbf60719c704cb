/*
 * Runs a multi-speaker pass over Bluetooth LE. A scan is filtered into candidate devices for the
 * view; then the chosen targets are connected one at a time, each is sent a write of "A" on the
 * GATT write characteristic, and its notifications and disconnect decide whether to move on, retry
 * or fail. GATT callbacks arrive through onEvent, which moves one shared ConnectionState, a retry
 * counter, the target index and a running success count. View updates are posted to the Android
 * main thread through a CompositeDisposable, and SPP commands go to the phone-connected speaker
 * through BTControllerService. A pass starts with setTargets, cancelConnection ends it early, and
 * reset tears everything down.
 */
package com.lge.media.lgxboom.device.groupplay.multiplay;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.ble.core.gatt.BleConnectionListener;
import com.lge.media.lgxboom.bluetooth.ble.core.gatt.GattManager;
import com.lge.media.lgxboom.bluetooth.ble.core.scan.BleScanCache;
import com.lge.media.lgxboom.bluetooth.ble.core.scan.BleScanListener;
import com.lge.media.lgxboom.bluetooth.ble.core.scan.BleScanResult;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.M)
public class MultiPlayBleController implements BleConnectionListener, BleScanListener {
    /**
     * Constant order matters: cancelConnection treats every state from GATT_CONNECTED onward
     * (GATT_CONNECTED, WRITE_CHARACTERISTIC_OTHER_ON, CANCELLING, FAIL) as having a live link, so
     * reordering the constants changes which cancel path runs.
     */
    public enum ConnectionState {
        READY,
        GATT_CONNECTING,
        GATT_CONNECTED,
        WRITE_CHARACTERISTIC_OTHER_ON,
        CANCELLING,
        FAIL
    }

    private MultiPlayView view;

    private CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Pending 30-second write timeout, kept apart so it can be removed from subscriptions, which
     * in RxJava 2 also disposes it and cancels the timer.
     */
    private Disposable timeoutSubscription;

    // BLE
    private BleScanCache scanner;
    private GattManager bleController;
    /**
     * Filtered results of the latest scan, rebuilt on each onScanFinished and handed to the view.
     */
    private List<ScanDevice> scanDevices = new ArrayList<>();
    /**
     * Devices of the current pass; index points at the one being connected, and reaching
     * targets.size() ends the pass.
     */
    private List<ScanDevice> targets = new ArrayList<>();
    private int index = 0;

    // BLE Gatt
    private ConnectionState state = ConnectionState.READY;
    /**
     * Shared by the reconnect path of event 0 and the rewrite path of event 53; resetState sets it
     * back to 0.
     */
    private int retryCount = 0;

    // BT Controller
    private BTControllerService btService;

    /**
     * Incremented by advanceAfterFailure; at the end of a pass multi-play is reported on only when
     * it lies strictly between 0 and targets.size().
     */
    private int successCount = 0;

    /**
     * GattManager.create gets this controller as its listener, so GATT events come back through
     * onEvent; btService may be null, and each method using it checks first.
     */
    MultiPlayBleController(Context context, MultiPlayView view) {
        this.view = view;
        this.scanner = new BleScanCache();
        this.bleController = GattManager.create(context, this);
        btService = LgxBoomBaseActivity.getBluetoothService();
    }

    /**
     * Device numbers not listed fall back to the generic Bluetooth image; 0 and 2 share one image,
     * as do 80 and 81.
     */
    int getMultiIllustRes(int deviceNumber) {
        switch (deviceNumber) {
            case 0:
            case 2:
                return R.drawable.bt_img_multi_illust_mini;
            case 80:
            case 81:
                return R.drawable.bt_img_multi_illust_loud;
            case 18:
                return R.drawable.bt_img_multi_illust_pl6;
            case 1:
                return R.drawable.bt_img_multi_illust_onebody;
        }
        return R.drawable.bt_img_multi_illust_bluetooth;
    }

    /**
     * After dispose, RxJava disposes anything later added to the composite at once, so no further
     * view update, delayed write or timeout from this controller can run.
     */
    synchronized void reset() {
        resetState();

        index = 0;

        subscriptions.clear();
        subscriptions.dispose();
        scanner.release();
        if (bleController != null)
            bleController.release();
    }

    @Override
    public synchronized void onEvent(int what, Bundle data) {
        switch (what) {
            case 1: // GATT connected
                state = ConnectionState.GATT_CONNECTED;
                break;
            case 2: // GATT services discovered
                if (bleController != null && bleController.getGatt() != null) {
                    Logger.getInstance().logInfo(2, "MESSAGE_GATT_SERVICE_DISCOVERED, :" + bleController.getGatt().getDevice().getName());
                    Logger.getInstance().logInfo(0, bleController.getGatt().getDevice().getName() + " is bonded : " + BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(bleController.getGatt().getDevice()));
                    // The write runs in retryWriteCharacteristic after a 100 ms timer on RxJava's
                    // default timer scheduler.
                    scheduleWriteOtherMode();
                } else {
                    // Without a GATT handle the current target is counted and skipped.
                    advanceAfterFailure();
                }
                break;
            case 3: // GATT write OK
                Logger.getInstance().logInfo(2, "MESSAGE_GATT_WRITE_OK, :" + bleController.getGatt().getDevice().getName());
                // Value 2 marks the other-mode write and 0 a cancel; any other value, including
                // the -1 default for a missing key, leaves state unchanged but still restarts the
                // timeout.
                int value = data.getInt("data_key_notify_write_ok", -1);
                if (value == 2) {
                    state = ConnectionState.WRITE_CHARACTERISTIC_OTHER_ON;
                } else if (value == 0) {
                    state = ConnectionState.CANCELLING;
                    Logger.getInstance().logInfo(2, "MESSAGE_GATT_WRITE_OK, CANCELLING");
                }

                // Removing the old timer disposes it, so only one 30-second timeout is pending.
                if (timeoutSubscription != null)
                    subscriptions.remove(timeoutSubscription);

                // If no mode notification arrives within 30 s, onGattTimeout fails this target on
                // the main thread.
                timeoutSubscription = Observable.timer(30000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(time -> {
                    onGattTimeout(time);
                });
                subscriptions.add(timeoutSubscription);
                break;
            case 52: // notify: other mode on
                Logger.getInstance().logInfo(2, "MESSAGE_NOTIFY_OTHER_MODE_ON, : " + bleController.getGatt().getDevice().getName());
                if (timeoutSubscription != null)
                    subscriptions.remove(timeoutSubscription);

                // With state WRITE_CHARACTERISTIC_OTHER_ON, the resulting event 0 moves on to the
                // next target.
                disconnect();
                break;
            case 50: // notify: normal mode
                Logger.getInstance().logInfo(2, "MESSAGE_NOTIFY_NORMAL_MODE");
                if (timeoutSubscription != null)
                    subscriptions.remove(timeoutSubscription);

                // A normal-mode reply after the other-mode write fails the target; in any other
                // state only the timeout is cancelled.
                switch (state) {
                    case WRITE_CHARACTERISTIC_OTHER_ON:
                        failConnection();
                        break;
                }
                break;
            case 0: // GATT disconnected
                Logger.getInstance().logInfo(2, "MESSAGE_GATT_DISCONNECTED, connectionState : " + state);
                // The handle is closed before any branch runs, including the reconnect.
                bleController.closeGatt();

                switch (state) {
                    case GATT_CONNECTING:
                        // One reconnect per target: retryCount goes 0 to 1, and a second drop
                        // while connecting, or a connect call that does not start, falls through
                        // to failure.
                        if (retryCount < 1) {
                            retryCount++;
                            if (connectDevice(targets.get(index).address)) {
                                return;
                            }
                        }
                        // fall through
                    case GATT_CONNECTED:
                        // No break: FAIL continues into advanceAfterFailure.
                        state = ConnectionState.FAIL;
                    case FAIL:
                        advanceAfterFailure();
                        break;
                    case CANCELLING:
                        // After a cancel write, the speaker gets the same SPP command as
                        // sendModeOn and index returns to 0 without starting another connection.
                        sendModeOn();
                        index = 0;
                        break;
                    case WRITE_CHARACTERISTIC_OTHER_ON:
                        // Success path: counters reset and the next target starts; successCount is
                        // not incremented here.
                        state = ConnectionState.READY;
                        retryCount = 0;
                        connectNextDevice();
                        break;
                    default:
                        state = ConnectionState.READY;
                        retryCount = 0;
                        break;
                }
                break;
            case 4: // GATT write failed
                Logger.getInstance().logInfo(2, "MESSAGE_GATT_WRITE_NG");
                failConnection();
                break;
            case 53: // retry writing the characteristic
                // Allows two rewrites: at retryCount 0 and 1 it writes again, at 2 it fails; since
                // the counter is shared with the reconnect path, a target that already reconnected
                // gets only one.
                if (retryCount > 1)
                    failConnection();
                else {
                    retryCount++;
                    if (bleController != null) {
                        if (!bleController.writeCharacteristic2(
                                GattManager.SERVICE_UUID,
                                GattManager.WRITE_CHARACTERISTIC_UUID,
                                "A"
                        ))
                            failConnection();
                    } else {
                        advanceAfterFailure();
                    }
                }
                break;
        }
    }

    /**
     * Synchronized so the main-thread timer cannot interleave with onEvent.
     */
    private synchronized void onGattTimeout(Long time) {
        failConnection();
    }

    /**
     * Does nothing when there is no service or no connected speaker.
     */
    private void sendModeOn() {
        if (btService != null && btService.getConnectedDevice() != null) {
            btService.sendSppCommand(btService.getConnectedDevice().getCodecType(), 0x5E, 0x02);
        }
    }

    /**
     * Starts a pass over a copy of the list from index 0; the list must not be empty, as
     * targets.get(0) throws otherwise. If the first connect does not start, advanceAfterFailure
     * skips ahead, and reportCount gets the argument, which shadows the scanDevices field.
     */
    synchronized void setTargets(List<ScanDevice> scanDevices) {
        targets.clear();
        targets.addAll(scanDevices);
        index = 0;

        if (connectDevice(targets.get(index).address)) {
            subscriptions.add(Observable.just(view).observeOn(AndroidSchedulers.mainThread()).subscribe(view -> reportCount(scanDevices, view)));
        } else {
            advanceAfterFailure();
        }
    }

    @Override
    public void onScanFinished(Map<String, BleScanResult> map) {
        scanDevices.clear();
        subscriptions.add(Observable.fromIterable(map.values())
                .subscribe(
                        this::addScanResult,
                        Throwable::printStackTrace,
                        this::publishScanResults));
    }

    /**
     * Command 0x5E with 0x02 for on and 0x00 for off; no-op without a connected speaker.
     */
    void sendModeFlag(boolean on) {
        if (btService != null && btService.getConnectedDevice() != null) {
            if (on) {
                btService.sendSppCommand(btService.getConnectedDevice().getCodecType(), 0x5E, 0x02);
            } else {
                btService.sendSppCommand(btService.getConnectedDevice().getCodecType(), 0x5E, 0x00);
            }
        }
    }

    /**
     * Moves to GATT_CONNECTING only when GattManager accepts the request; false leaves state
     * untouched so callers can skip the target.
     */
    public boolean connectDevice(String address) {
        if (bleController != null) {
            if (bleController.connect(address)) {
                state = ConnectionState.GATT_CONNECTING;
                return true;
            }
        }

        return false;
    }

    /**
     * Passes 4 to incrementConnections or decrementConnections; no-op without a connected speaker.
     */
    void setLinkMode(boolean on) {
        if (btService != null && btService.getConnectedDevice() != null) {
            if (on) {
                btService.incrementConnections(4);
            } else {
                btService.decrementConnections(4);
            }
        }
    }

    /**
     * The listener is set before starting so onScanFinished receives the results.
     */
    boolean startScan() {
        scanner.setScanFinishedListener(this);
        return scanner.startScan();
    }

    void stopScan() {
        scanner.stopScan();
        scanner.clearScanFinishedListener();
    }

    public void disconnect() {
        if (bleController != null) {
            bleController.disconnect();
        }
    }

    /**
     * Setting index to targets.size() makes any later advance end the pass instead of connecting
     * another device. With a live link, failConnection disconnects and the following event 0 in
     * FAIL finishes through advanceAfterFailure; otherwise the GATT is dropped and closed here and
     * the pass ends at once. A repeat call does nothing.
     */
    public synchronized void cancelConnection() {
        if (index < targets.size()) {
            index = targets.size();

            if (state.ordinal() >= ConnectionState.GATT_CONNECTED.ordinal()) {
                failConnection();
            } else {
                if (bleController != null) {
                    bleController.disconnect();
                    bleController.closeGatt();
                }
                advanceAfterFailure();
            }
        }
    }

    /**
     * Sync mode 0 disables the connect control on the main thread; any other value enables it.
     */
    public void applyModeSettings() {
        if (btService != null && btService.getConnectedDevice() != null) {
            if (btService.getConnectedDevice().getSyncMode() == 0) {
                subscriptions.add(Observable.just(view).observeOn(AndroidSchedulers.mainThread()).subscribe(this::showModeOff));
            } else {
                subscriptions.add(Observable.just(view).observeOn(AndroidSchedulers.mainThread()).subscribe(this::showModeOn));
            }
        }
    }

    private void reportModeChange(boolean isOn) {
        subscriptions.add(Observable.just(view).observeOn(AndroidSchedulers.mainThread()).subscribe(view -> reportFlag(isOn, view)));
    }

    boolean isMultiPlay() {
        return (btService != null && btService.getConnectedDevice() != null) && (btService.getConnectedDevice().getSyncMode() != 0);
    }

    /**
     * Same model grouping as getMultiIllustRes, choosing the _none variant when sync mode is 0.
     */
    int getModeIllustRes() {
        if (btService == null || btService.getConnectedDevice() == null) {
            return R.drawable.bt_img_mode_illust_bluetooth;
        }

        int illustId = btService.getConnectedDevice().getModelCode();
        boolean isEnabled = btService.getConnectedDevice().getSyncMode() != 0;
        switch (illustId) {
            case 0:
            case 2:
                return isEnabled ? R.drawable.bt_img_mode_illust_mini : R.drawable.bt_img_mode_illust_mini_none;
            case 80:
            case 81:
                return isEnabled ? R.drawable.bt_img_mode_illust_loud : R.drawable.bt_img_mode_illust_loud_none;
            case 18:
                return isEnabled ? R.drawable.bt_img_mode_illust_pl6 : R.drawable.bt_img_mode_illust_pl6_none;
            case 1:
                return isEnabled ? R.drawable.bt_img_mode_illust_onebody : R.drawable.bt_img_mode_illust_onebody_none;
        }

        return isEnabled? R.drawable.bt_img_mode_illust_bluetooth : R.drawable.bt_img_mode_illust_bluetooth_none;
    }

    /**
     * Empty string when no speaker is connected.
     */
    String getConnectedDeviceId() {
        if (btService != null && btService.getConnectedDevice() != null) {
            return btService.getConnectedDevice().getDeviceAddress();
        }
        return "";
    }

    /**
     * Mode settings are reapplied only when connection status is 0 and the sound flag is off;
     * otherwise the view is told the pads changed.
     */
    void refreshMode() {
        if (btService != null && btService.getConnectedDevice() != null) {
            if (btService.getConnectedDevice().getConnectionStatus() == 0 && !btService.getConnectedDevice().isSoundFlag()) {
                applyModeSettings();
            } else {
                subscriptions.add(Observable.just(view).observeOn(AndroidSchedulers.mainThread()).subscribe(MultiPlayView::onPadsChanged));
            }
        }
    }

    private void showModeOn(MultiPlayView view) {
        view.setConnectEnabled(true);
    }

    private void showModeOff(MultiPlayView view) {
        view.setConnectEnabled(false);
    }

    private void reportFlag(boolean isOn, MultiPlayView view) {
        view.setMultiPlayOn(isOn);
    }

    private void reportProgress(MultiPlayView view) {
        view.updateProgress(index, targets.size());
    }

    /**
     * Same on/off rule as advanceAfterFailure, then clears the pass counters.
     */
    private synchronized void reportResult(MultiPlayView view) {
        view.setMultiPlayOn(successCount > 0 && successCount < targets.size());
        resetState();
        successCount = 0;
    }

    private static void reportCount(List list, MultiPlayView view) {
        view.showSelectedCount(list.size());
    }

    private void scheduleWriteOtherMode() {
        Logger.getInstance().logInfo(0, "writeCharacteristicOtherMode()");
        subscriptions.add(Observable.timer(100, TimeUnit.MILLISECONDS).subscribe(this::retryWriteCharacteristic));
    }

    /**
     * Runs on the timer thread; a false return from the write fails the target at once.
     */
    private synchronized void retryWriteCharacteristic(Long time) {
        if (!bleController.writeCharacteristic2(
                GattManager.SERVICE_UUID,
                GattManager.WRITE_CHARACTERISTIC_UUID,
                "A"
        ))
            failConnection();
    }

    /**
     * Only marks FAIL and disconnects; the advance happens when the disconnect arrives as event 0.
     */
    private void failConnection() {
        state = ConnectionState.FAIL;
        disconnect();
    }

    /**
     * Clears per-target state and counts the target, then either moves on or, at the last target,
     * reports the pass result.
     */
    private void advanceAfterFailure() {
        resetState();
        successCount++;

        // index + 1 because connectNextDevice increments before connecting.
        if (index + 1 < targets.size()) {
            connectNextDevice();
        } else {
            // With 3 targets, a count of 1 or 2 reports true and 3 reports false; 0 cannot occur
            // here after the increment.
            reportModeChange(successCount > 0 && successCount < targets.size());
            successCount = 0;
        }
    }

    private void connectNextDevice() {
        index++;
        // The SPP command goes out before every advance, including the one past the last target.
        sendModeOn();

        if (index < targets.size()) {
            if (connectDevice(targets.get(index).address)) {
                subscriptions.add(Observable.just(view)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::reportProgress));
            } else {
                advanceAfterFailure();
            }
        } else {
            // Past the end: the result is posted only if something was counted, and the view then
            // returns to scanning.
            if (successCount > 0)
                subscriptions.add(Observable.just(view)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::reportResult));

            subscriptions.add(Observable.just(view)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showScanningOnFinish));
        }
    }

    private synchronized void showScanningOnFinish(MultiPlayView view) {
        view.showScanning();
        resetState();
        successCount = 0;
    }

    /**
     * Removing the timeout also disposes it, so a pending timer cannot fail the next target.
     */
    private void resetState() {
        state = ConnectionState.READY;
        retryCount = 0;
        if (timeoutSubscription != null)
            subscriptions.remove(timeoutSubscription);
    }

    private void publishScanResults() {
        view.showScanResult(scanDevices);
    }

    /**
     * contains relies on ScanDevice equality to skip duplicates within one scan.
     */
    private void addScanResult(BleScanResult scanResult) {
        if (isTargetDevice(scanResult)) {
            ScanDevice device = new ScanDevice(scanResult.getExtraValue(), scanResult.getName(), scanResult.getAddress());
            if (!scanDevices.contains(device)) {
                scanDevices.add(device);
            }
        }
    }

    /**
     * Needs a connected speaker and a different address. Bit 0x40 of the primary value requires
     * the secondary value to equal the connected codec type; otherwise bit 0x20 alone accepts. For
     * example, primary 0x60 has 0x40 set, so the codec check decides and 0x20 is never consulted.
     */
    private boolean isTargetDevice(BleScanResult scanResult) {
        if (btService != null && btService.getConnectedDevice() != null) {
            String address = btService.getConnectedDevice().getDeviceAddress();
            // 이미 연결했던 장치 제외
            if (!address.equalsIgnoreCase(scanResult.getAddress())) {
                if ((scanResult.getPrimaryValue() & 0x40) > 0) {
                    if (btService.getConnectedDevice().getCodecType() == scanResult.getSecondaryValue()) {
                        return true;
                    }
                }
                else if ((scanResult.getPrimaryValue() & 0x20) > 0){
                    return true;
                }
            }
        }
        return false;
    }
}
