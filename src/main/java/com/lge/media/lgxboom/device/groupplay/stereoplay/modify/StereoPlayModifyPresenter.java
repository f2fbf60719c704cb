/*
 * Answers the fragment's questions from the Bluetooth service's connected device: which speaker
 * sits on each side, which icon each gets, and whether swapping and twin mode apply. It also sends
 * the swap and disconnect commands as SPP data. requestState picks one of three view callbacks and
 * delivers it on the main thread through RxJava, keeping the subscription in a composite that
 * release clears. Each method falls back when the service or connected device is null: null
 * speakers, the plain Bluetooth icon, swappable true, twin mode false, or no action.
 */
package com.lge.media.lgxboom.device.groupplay.stereoplay.modify;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.groupplay.stereoplay.StereoPlayDevice;

public class StereoPlayModifyPresenter {
    private StereoPlayModifyView view;
    /**
     * Holds only the subscriptions created by requestState, despite its name.
     */
    private io.reactivex.disposables.CompositeDisposable stateSubject = new io.reactivex.disposables.CompositeDisposable();
    private BTControllerService controllerService;

    StereoPlayModifyPresenter(StereoPlayModifyView view) {
        this.view = view;
        // Fetched once. If it is null now, every method keeps using its fallback even if the
        // service appears later.
        controllerService = LgxBoomBaseActivity.getBluetoothService();
    }

    /** Drops the callbacks still posted, so none reaches the views once they are unbound. */
    void release() {
        // clear, unlike dispose, leaves the composite usable, so a recreated view can still
        // receive requestState callbacks.
        stateSubject.clear();
    }

    /**
     * The model code picks an icon family, and the address picks between the "_foc" and "_nor"
     * variants. For example, a speaker built with a null address never matches, because
     * equalsIgnoreCase(null) is false, so it gets the "_nor" icon.
     */
    int getSpeakerIconRes(int speakerId, String address) {
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            switch (speakerId) {
                case 80:
                case 81:
                    return controllerService.getConnectedDevice().getDeviceAddress().equalsIgnoreCase(address)
                            ? R.drawable.bt_img_exchange_speaker_loud_foc
                            : R.drawable.bt_img_exchange_speaker_loud_nor;
                case 1:
                    return controllerService.getConnectedDevice().getDeviceAddress().equalsIgnoreCase(address)
                            ? R.drawable.bt_img_exchange_speaker_onebody_foc
                            : R.drawable.bt_img_exchange_speaker_onebody_nor;
                case 0:
                case 2:
                    return controllerService.getConnectedDevice().getDeviceAddress().equalsIgnoreCase(address)
                            ? R.drawable.bt_img_exchange_speaker_mini_foc
                            : R.drawable.bt_img_exchange_speaker_mini_nor;
                case 18:
                    return controllerService.getConnectedDevice().getDeviceAddress().equalsIgnoreCase(address)
                            ? R.drawable.bt_img_exchange_speaker_pl6_foc
                            : R.drawable.bt_img_exchange_speaker_pl6_nor;

                // Unlisted model codes get the generic Bluetooth icons.
                default:
                    if (controllerService.getConnectedDevice().getDeviceAddress().equalsIgnoreCase(address)) {
                        return R.drawable.bt_img_exchange_speaker_bluetooth_foc;
                    } else {
                        return R.drawable.bt_img_exchange_speaker_bluetooth_nor;
                    }
            }
        }

        // Default icon resource selector
        return R.drawable.bt_img_exchange_speaker_bluetooth_nor;
    }

    /**
     * Both sides describe the same connected device and differ by isAlarmValue. When it is true,
     * the left speaker gets the Bluetooth name and address and the right gets the paired name with
     * a null address. When it is false, the two are swapped. Both use one model code, so both
     * icons come from the same family. The paired name must be non-null even on the side that
     * doesn't display it.
     */
    StereoPlayDevice getLeftSpeaker() {
        if (controllerService != null && controllerService.getConnectedDevice() != null
                && controllerService.getConnectedDevice().getPairedName() != null) {
            if (controllerService.getConnectedDevice().isAlarmValue()) {
                return new StereoPlayDevice(controllerService.getConnectedDevice().getModelCode(),
                        controllerService.getConnectedDevice().getBluetoothName(),
                        controllerService.getConnectedDevice().getDeviceAddress());
            } else {
                return new StereoPlayDevice(controllerService.getConnectedDevice().getModelCode(),
                        controllerService.getConnectedDevice().getPairedName(),
                        null);
            }
        }

        return null;
    }

    /**
     * Mirror of getLeftSpeaker: the side holding the address, and so eligible for the focused
     * icon, flips with isAlarmValue.
     */
    StereoPlayDevice getRightSpeaker() {
        if (controllerService != null && controllerService.getConnectedDevice() != null
                && controllerService.getConnectedDevice().getPairedName() != null) {
            if (controllerService.getConnectedDevice().isAlarmValue()) {
                return new StereoPlayDevice(controllerService.getConnectedDevice().getModelCode(),
                        controllerService.getConnectedDevice().getPairedName(),
                        null);
            } else {
                return new StereoPlayDevice(controllerService.getConnectedDevice().getModelCode(),
                        controllerService.getConnectedDevice().getBluetoothName(),
                        controllerService.getConnectedDevice().getDeviceAddress());
            }
        }

        return null;
    }

    boolean isLrSwitchable() {
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            // Reads slot group flag 2 of the connected device.
            return controllerService.getConnectedDevice().isSlotGroupFlagSet(2);

        }

        // With no device the swap button stays enabled.
        return true;
    }

    boolean isTwinMode() {
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            return controllerService.getConnectedDevice().isTwinMode();

        }

        return false;
    }

    /**
     * Checks run in order. A nonzero connection status or unavailable group play queues
     * finishActivity. Otherwise, a set sound flag with a paired name queues refreshView, and
     * anything else queues onPadsChanged. With no device, nothing is queued. observeOn moves each
     * callback to the main thread whatever thread calls this.
     */
    void requestState() {
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            if (controllerService.getConnectedDevice().getConnectionStatus() != 0
                    || controllerService.getConnectedDevice().isGroupPlayUnavailable()) {
                stateSubject.add(Observable.just(view)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe((Consumer<StereoPlayModifyView>) StereoPlayModifyView::finishActivity));
            } else if (controllerService.getConnectedDevice().isSoundFlag()
                    && (null != controllerService.getConnectedDevice().getPairedName())) {
                stateSubject.add(Observable.just(view)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe((Consumer<StereoPlayModifyView>) StereoPlayModifyView::refreshView));
            } else {
                stateSubject.add(Observable.just(view)
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe((Consumer<StereoPlayModifyView>) StereoPlayModifyView::onPadsChanged));
            }
        }
    }

    void toggleLrSwitch() {
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            // Only the last byte varies: isAlarmValue true sends {1,1,1} and false sends {1,1,0}.
            // The length argument 3 matches the array.
            byte[] LR_switching_args = new byte[3];

            if (controllerService.getConnectedDevice().isAlarmValue()) {
                LR_switching_args[0] = 1;
                LR_switching_args[1] = 1;
                LR_switching_args[2] = 1;
            } else {
                LR_switching_args[0] = 1;
                LR_switching_args[1] = 1;
                LR_switching_args[2] = 0;
            }

            // Request swap
            controllerService.sendSppData(
                    controllerService.getConnectedDevice().getCodecType(),
                    72,
                    3,
                    LR_switching_args);
        }
    }

    void disconnect() {
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            // Sends {0,1} with length 2 under the same command code 72 as the swap.
            byte[] delete_tws_mode_args = new byte[2];
            delete_tws_mode_args[0] = 0;
            delete_tws_mode_args[1] = 1;

            controllerService.sendSppData(
                    controllerService.getConnectedDevice().getCodecType(),
                    72,
                    2,
                    delete_tws_mode_args);
        }
    }
}
