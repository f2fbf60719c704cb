/*
 * Shows a non-cancelable firmware update dialog whose views follow the status in the Bluetooth
 * service's UpdateState, and controls the download thread behind it. onCreate starts a
 * FirmwareDownloadThread when the service has none, prepares the firmware folder and holds a
 * partial wake lock until onDestroy. buildDialog binds the views, onStart binds the action button,
 * and onResume calls updateViews to render the current status. During CDN download the action
 * button pauses the thread and asks for confirmation; in any other status it deletes the firmware
 * folder, clears the firmware info, stops the thread and closes the dialog.
 */
package com.lge.media.lgxboom.settings.firmware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseDialogFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.playback.PlaybackService;

import java.io.File;

public class FirmwareUpdateDialog extends BaseDialogFragment {
    /**
     * onStart enables the action button exactly when this flag is false, which is its initial
     * value.
     */
    private boolean buttonsReady = false;
    private Button positiveButton = null;
    /**
     * The dialog's negative button, first labelled Cancel and relabelled OK by some statuses; it
     * is fetched in onStart and updateViews dereferences it, so updateViews must run after
     * onStart.
     */
    private Button actionButton = null;

    private TextView titleText = null;
    private TextView captionText = null;
    private ProgressBar progressBar = null;
    /**
     * Shown only for FLASHING; every other handled status hides it at the end of updateViews.
     */
    private ProgressBar circleProgressBar = null;
    private View downloadingLayout;
    private TextView downloadingText;

    /**
     * Cancel-confirmation prompt; at most one is shown at a time, and its dismiss listener resets
     * this to null.
     */
    private Dialog confirmDialog = null;
    /**
     * Created only in onCreate when a device is connected, so it can stay null; acquire and
     * release both check for null.
     */
    private PowerManager.WakeLock wakeLock = null;

    public static FirmwareUpdateDialog newInstance() {
        return new FirmwareUpdateDialog();
    }

    /**
     * Requires activityRef to still point to a live activity.
     */
    private void createWakeLock() {
        PowerManager powerManager = (PowerManager) this.activityRef.get()
                .getSystemService(Context.POWER_SERVICE);
        // 1 = partial wake lock, keeps the CPU running during the update
        this.wakeLock = powerManager.newWakeLock(1, PlaybackService.class.getName());
        // Not reference-counted, so a single release in onDestroy frees it however many acquire
        // calls came before.
        this.wakeLock.setReferenceCounted(false);
    }

    /**
     * Acquires with no timeout, and the isHeld check makes repeated calls a no-op. With
     * setRetainInstance(true) the fragment is not destroyed on configuration changes, so the lock
     * stays held across them until onDestroy.
     */
    protected void acquireWakeLock() {
        if (this.wakeLock != null) {
            if (this.wakeLock.isHeld()) {
                return;
            }
            this.wakeLock.acquire();
        }
    }

    /**
     * Depth-first delete: each child directory is emptied before its own delete, because
     * File.delete fails on a non-empty directory, and the folder itself goes last. A missing path
     * returns at once. The results of delete are not checked, so a file that cannot be removed
     * also leaves its parent folders in place.
     */
    private void deleteRecursively(String folderPath) {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            return;
        }
        File files[] = folder.listFiles();
        if (files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file.getAbsolutePath());
                } else {
                    file.delete();
                }
            }
        }
        folder.delete();
    }

    /**
     * Inflates the update layout, keeps references to its title, caption, progress and downloading
     * views, and starts the bar at 0. The only button option is a Cancel DialogOption with a null
     * handler; onCreateDialog attaches the real click behaviour once the dialog is shown.
     */
    @Override
    protected AlertDialog buildDialog() {
        View contentView = LayoutInflater.from(this.activityRef
                .get()).inflate(
                R.layout.dialog_update_list, null);
        if (contentView != null) {
            this.titleText = (TextView) contentView.findViewById(R.id.update_title);
            this.captionText = (TextView) contentView.findViewById(R.id.update_caution);
            this.progressBar = (ProgressBar) contentView.findViewById(R.id.update_progress);
            this.progressBar.setProgress(0);
            this.circleProgressBar = (ProgressBar) contentView.findViewById(R.id.update_circle_progress);
            this.downloadingLayout = contentView.findViewById(R.id.layout_downloading);
            this.downloadingText = (TextView) contentView.findViewById(R.id.txt_downloading);
        }
        return createDialog(getString(R.string.update), contentView, false,
                null, new DialogOption(R.string.cancel, null));
    }

    /**
     * Does nothing when no lock was created or it is not held, so onDestroy can call it
     * unconditionally.
     */
    protected void releaseWakeLock() {
        if (this.wakeLock != null) {
            if (!this.wakeLock.isHeld()) {
                return;
            }
            this.wakeLock.release();
        }
    }

    /**
     * Reads the service's UpdateState and rewrites the title, caption, action button and progress
     * for its status. It does nothing when there is no service or no firmware info.
     */
    public void updateViews() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getFirmwareInfo() != null) {
            switch (service.getFirmwareInfo().getStatus()) {
                case CDN_DOWNLOADING:
                    this.titleText.setVisibility(View.GONE);
                    this.actionButton.setText(R.string.cancel);
                    this.actionButton.setEnabled(true);
                    this.captionText.setText(R.string.update_caution);
                    this.downloadingLayout.setVisibility(View.VISIBLE);
                    // While downloading, both the label and the bar are driven by getTotal;
                    // BT_TRANSFERRING uses getFlashProgress instead.
                    this.downloadingText.setText(getString(R.string.cdn_downloading, service.getFirmwareInfo().getTotal()));
                    this.progressBar.setProgress(service.getFirmwareInfo().getTotal());
                    break;
                case CDN_CANCELED:
                    this.titleText.setText(R.string.update_cancel);
                    this.titleText.setVisibility(View.VISIBLE);
                    this.actionButton.setText(R.string.ok);
                    this.actionButton.setEnabled(true);
                    this.captionText.setText(R.string.update_cancel_text);
                    this.progressBar.setProgress(0);
                    this.downloadingLayout.setVisibility(View.GONE);
                    break;
                case CDN_FAILED:
                    // A network failure closes any open cancel prompt before showing the network
                    // message.
                    if (this.confirmDialog != null && this.confirmDialog.isShowing()) {
                        this.confirmDialog.dismiss();
                        this.confirmDialog = null;
                    }
                    this.titleText.setText(R.string.network_check);
                    this.titleText.setVisibility(View.VISIBLE);
                    this.actionButton.setText(R.string.ok);
                    this.actionButton.setEnabled(true);
                    this.captionText.setText(R.string.network_disconnected);
                    this.progressBar.setProgress(0);
                    this.downloadingLayout.setVisibility(View.GONE);
                    break;
                case BT_TRANSFERRING:
                    this.titleText.setVisibility(View.GONE);
                    this.actionButton.setText(R.string.cancel);
                    // Cancel stays visible but disabled while the file is sent to the speaker, so
                    // the transfer cannot be stopped from this dialog.
                    this.actionButton.setEnabled(false);
                    this.captionText.setText(R.string.update_caution);
                    this.downloadingLayout.setVisibility(View.VISIBLE);
                    this.downloadingText.setText(getString(R.string.opp_transferring, service.getFirmwareInfo().getFlashProgress()));
                    this.progressBar.setProgress(service.getFirmwareInfo().getFlashProgress());
                    break;
                case FLASHING_FAILED:
                case BT_TRANSFER_FAILED:
                    service.closeCamera();
                    if (this.confirmDialog != null && this.confirmDialog.isShowing()) {
                        this.confirmDialog.dismiss();
                        this.confirmDialog = null;
                    }
                    this.titleText.setText(R.string.update_failed);
                    this.titleText.setVisibility(View.VISIBLE);
                    this.actionButton.setText(R.string.ok);
                    this.actionButton.setEnabled(true);
                    this.captionText.setText(R.string.update_failed_text);
                    this.progressBar.setProgress(0);
                    this.downloadingLayout.setVisibility(View.GONE);
                    break;
                case FLASHING:
                    service.closeCamera();
                    this.titleText.setText(R.string.speaker_updating);
                    this.titleText.setVisibility(View.VISIBLE);
                    this.actionButton.setText(R.string.cancel);
                    this.actionButton.setEnabled(false);
                    this.captionText.setText(R.string.update_caution);
                    this.downloadingLayout.setVisibility(View.GONE);
                    // Returning instead of breaking skips the final hide, so the spinner stays
                    // visible while flashing and the linear bar keeps its last value.
                    this.circleProgressBar.setVisibility(View.VISIBLE);
                    return;
                case LOW_BATTERY:
                    this.titleText.setText(R.string.battery_low_alert_dialog_title);
                    this.titleText.setVisibility(View.VISIBLE);
                    this.actionButton.setText(R.string.ok);
                    this.actionButton.setEnabled(true);
                    this.captionText.setText(R.string.battery_low_alert_dialog_text);
                    this.progressBar.setProgress(0);
                    this.downloadingLayout.setVisibility(View.GONE);
                    break;
                case UPDATED:
                    this.titleText.setText(R.string.updated);
                    this.titleText.setVisibility(View.VISIBLE);
                    this.actionButton.setText(R.string.ok);
                    this.actionButton.setEnabled(true);
                    // The caption depends on the firmware kind: 0 clears it, 1 and 2 pick
                    // different completion texts, and any other kind leaves the caption from the
                    // previous status.
                    switch (service.getFirmwareInfo().getKind()) {
                        case 0:
                            this.captionText.setText("");
                            break;
                        case 1:
                            this.captionText.setText(R.string.update_complete_text);
                            break;
                        case 2:
                            this.captionText.setText(R.string.update_portable_complete_text);
                            break;
                    }
                    this.downloadingLayout.setVisibility(View.GONE);
                    break;
                case FLASHING_AND_UPDATED:
                    // Only kinds 3 and 4 set a title here; for other kinds the title keeps
                    // whatever text it already had.
                    switch (service.getFirmwareInfo().getKind()) {
                        case 3:
                            this.titleText.setText(R.string.flashing_and_updated_no_use_battery);
                            break;
                        case 4:
                            this.titleText.setText(R.string.flashing_and_updated);
                            break;
                    }
                    this.titleText.setVisibility(View.VISIBLE);
                    this.actionButton.setText(R.string.ok);
                    // OK is enabled only once the firmware info reports paused.
                    if (service.getFirmwareInfo().isPaused()) {
                        this.actionButton.setEnabled(true);
                    } else {
                        this.actionButton.setEnabled(false);
                    }
                    this.captionText.setText("");
                    this.downloadingLayout.setVisibility(View.GONE);
                    break;
                // Unhandled statuses change nothing, including the
                // circle progress.
                default:
                    return;
            }
            this.circleProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds and shows the cancel-download confirmation unless one is already showing. The service
     * is read once here and captured by every listener. Both buttons recheck that the status is
     * still CDN_DOWNLOADING and a device is connected, so a prompt left open after the download
     * has moved on only closes.
     */
    protected void showCancelDialog() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (this.confirmDialog == null || !this.confirmDialog.isShowing()) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.activityRef.get(), R.style.Dialog_BTApp);
            View titleView = LayoutInflater.from(this.activityRef.get()).inflate(R.layout.dialog_common_title, null);
            ((TextView) titleView.findViewById(R.id.txt_title)).setText(R.string.update_cancel);
            View contentView = LayoutInflater.from(this.activityRef.get()).inflate(R.layout.dialog_common_content, null);
            ((TextView) contentView.findViewById(R.id.txt_content)).setText(R.string.update_cancel_question_text);
            builder.setCustomTitle(titleView).setView(contentView)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming stops the download thread: running off, failed on,
                            // interrupt, then unregister it, so a later onCreate starts a fresh
                            // one.
                            if (service != null && service.getFirmwareInfo() != null && service.getConnectedDevice() != null && service.getFirmwareInfo().getStatus() == UpdateState.UpdateStatus.CDN_DOWNLOADING) {
                                confirmDialog.dismiss();
                                if (service.getSettingsThread() != null) {
                                    service.getSettingsThread().setRunning(false);
                                    service.getSettingsThread().setFailed(true);
                                    service.getSettingsThread().interrupt();
                                    service.setSettingsThread(null);
                                }
                                service.getFirmwareInfo().setStatus(UpdateState.UpdateStatus.CDN_CANCELED);
                                updateViews();
                                // Only for devices with the echo flag does the code also send an
                                // SPP packet, reset the SPP client and close the update dialog;
                                // otherwise the dialog stays open on the canceled view.
                                if (service.getConnectedDevice().isEchoFlag()) {
                                    service.sendSppPacket(0, 255, 0);
                                    service.getSppClient().init();
                                    getDialog().dismiss();
                                }
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining resumes the thread that the action button paused.
                    if (service != null && service.getFirmwareInfo() != null && service.getConnectedDevice() != null && service.getFirmwareInfo().getStatus() == UpdateState.UpdateStatus.CDN_DOWNLOADING) {
                        if (service.getSettingsThread() != null) {
                            service.getSettingsThread().setPaused(false);
                        }
                    }
                    confirmDialog.dismiss();
                }
            });
            this.confirmDialog = builder.create();
            // Outside touches are ignored, but back still cancels the prompt, which resumes the
            // download through onDialogCancel.
            this.confirmDialog.setCanceledOnTouchOutside(false);
            this.confirmDialog.setOnCancelListener((dialog) -> onDialogCancel(service, dialog));
            this.confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the reference lets showCancelDialog and onResume build a new prompt
                    // next time.
                    confirmDialog = null;
                }
            });
            this.confirmDialog.show();
        }
    }

    /**
     * Applies the same resume logic as the Cancel button when the prompt is closed with back.
     */
    private static void onDialogCancel(BTControllerService service, DialogInterface dialog) {
        if (service != null && service.getFirmwareInfo() != null && service.getConnectedDevice() != null && service.getFirmwareInfo().getStatus() == UpdateState.UpdateStatus.CDN_DOWNLOADING) {
            if (service.getSettingsThread() != null) {
                service.getSettingsThread().setPaused(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that onDestroy, and with it the wake lock release, runs only when the
        // fragment is really removed.
        setRetainInstance(true);
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            // An already registered thread is reused rather than a second one being started.
            if (service.getSettingsThread() == null) {
                FirmwareDownloadThread firmwareThread = new FirmwareDownloadThread(this.activityRef.get());
                firmwareThread.start();
                service.setSettingsThread(firmwareThread);
            }
            // Firmware goes in the app's files directory under firmware/. mkdir creates only that
            // last folder and leaves an existing one as is. This is the path the action button
            // later deletes.
            String firmwarePath = service.getContext().getFilesDir().getAbsolutePath();
            service.getFirmwareInfo().setPath(firmwarePath + "/firmware/");
            (new File(service.getFirmwareInfo().getPath())).mkdir();
            createWakeLock();
            acquireWakeLock();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        Dialog dialog = buildDialog();
        final Dialog dialog2 = dialog;
        // The listener is set in onShow, once the dialog's buttons exist. Replacing the button's
        // OnClickListener also removes AlertDialog's automatic dismiss, so the code dismisses
        // dialog2 itself.
        dialog2.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                actionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // While downloading, the button pauses the thread and asks for
                        // confirmation instead of stopping at once.
                        if (service.getFirmwareInfo().getStatus() == UpdateState.UpdateStatus.CDN_DOWNLOADING) {
                            if (service.getSettingsThread() != null) {
                                service.getSettingsThread().setPaused(true);
                            }
                            showCancelDialog();
                            return;
                        }
                        // For any other status the button ends the flow: the downloaded files are
                        // removed, the firmware info is cleared, and the thread is stopped and
                        // unregistered before the dialog closes.
                        deleteRecursively(service.getFirmwareInfo().getPath());
                        service.setFirmwareInfo(null);
                        if (service.getSettingsThread() != null) {
                            service.getSettingsThread().setRunning(false);
                            service.getSettingsThread().setFailed(true);
                            service.getSettingsThread().interrupt();
                            service.setSettingsThread(null);
                        }
                        dialog2.dismiss();
                    }
                });
            }
        });
        return dialog2;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closes the confirmation too, so it does not outlive the dialog it belongs to.
        if (this.confirmDialog != null && this.confirmDialog.isShowing()) {
            this.confirmDialog.dismiss();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the views, then shows the confirmation again if the thread is still paused
        // mid-download and no prompt is showing.
        updateViews();
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getFirmwareInfo() != null && service.getConnectedDevice() != null && service.getFirmwareInfo().getStatus() == UpdateState.UpdateStatus.CDN_DOWNLOADING && service.getSettingsThread().isPaused() && (this.confirmDialog == null || !this.confirmDialog.isShowing())) {
            showCancelDialog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart has already shown the dialog, so getButton returns the real button here.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            boolean z = false;
            // Back cannot close the update dialog. It closes only through the action button or the
            // echo-flag cancel path.
            dialog.setCancelable(false);
            // -2 is DialogInterface.BUTTON_NEGATIVE, the Cancel option given in buildDialog.
            this.actionButton = dialog.getButton(-2);
            Button button = this.actionButton;
            // Enabled is the inverse of buttonsReady. With its initial false the button starts
            // enabled, and updateViews in onResume then sets the state the status requires.
            if (!this.buttonsReady) {
                z = true;
            }
            button.setEnabled(z);
        }
    }
}
