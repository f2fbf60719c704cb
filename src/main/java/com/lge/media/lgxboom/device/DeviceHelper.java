/*
 * Dialog fragment that reports a file transfer to a connected device, driven by the Bluetooth
 * service's current FileTransfer. buildDialog picks a title from the transfer id and inflates the
 * progress layout. onStart then captures the negative button, and updateState, run on every
 * resume, rewrites the title, message, progress and button for the transfer state. Id 0 and ids 1
 * to 4 get different texts, and the cancel button deletes the temporary crop folder and closes the
 * session.
 */
package com.lge.media.lgxboom.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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

import java.io.File;

/**
 * Dialog for sending data to a Device.
 */
public class DeviceHelper extends BaseDialogFragment implements DialogInterface.OnClickListener {

    /**
     * The view fields are filled in buildDialog and the button in onStart. updateState uses them
     * without null checks, so it must run after both.
     */
    private TextView mainText = null;
    private TextView sizeText = null;
    private TextView fullSizeText = null;
    private View progressLayout = null;
    private View progressTextLayout = null;
    private ProgressBar progressBar = null;
    private Button button = null;

    /**
     * Creates and returns a new instance.
     *
     * @return new instance
     */
    public static DeviceHelper newInstance() {
        return new DeviceHelper();
    }

    @Override
    protected AlertDialog buildDialog() {
        // Stays null, which gives an untitled dialog, when there is no service, no transfer, or an
        // id outside 0 to 4.
        String title = null;

        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (null != service && null != service.getDeviceInfo()) {
            switch (service.getDeviceInfo().getId()) {
                case 0:
                    title = getString(R.string.soundcapsule_item_menu_text);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    // Falls through to default, which only breaks, so ids 1 to 4 share this title.
                    title = getString(R.string.sampler_creator_send);
                default:
                    break;
            }
        }

        // Inflated without a parent because the view becomes the dialog's content.
        View mView = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_file_send, null);

        if (null != mView) {
            mainText = (TextView) mView.findViewById(R.id.file_send_main_text);
            progressLayout = mView.findViewById(R.id.file_send_progress_layout);
            progressTextLayout = mView.findViewById(R.id.layout_file_send_progress_text);
            fullSizeText = (TextView) mView.findViewById(R.id.file_send_progress_full_size);
            sizeText = (TextView) mView.findViewById(R.id.file_send_progress_size);
            progressBar = (ProgressBar) mView.findViewById(R.id.soundcapsule_progress);
            progressBar.setProgress(0);
        }

        // A single cancel option with this fragment as listener; onStart later fetches it as the
        // negative button.
        return createDialog(title, mView, false, null, new DialogOption(R.string.cancel, this));
    }

    public void updateState() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // Null before the dialog exists, so title changes are guarded while the text views are
        // updated regardless.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (null != service && null != service.getDeviceInfo()) {
            switch (service.getDeviceInfo().getState()) {
                case OPP_TRANSFERRING:
                    // While a transfer runs the button is disabled and hidden, so the user cannot
                    // cancel mid-send.
                    button.setText(R.string.cancel);
                    button.setEnabled(false);
                    button.setVisibility(View.GONE);

                    progressLayout.setVisibility(View.VISIBLE);
                    progressBar.setProgress(service.getDeviceInfo().getProgress());

                    if (null != alertDialog) {
                        switch (service.getDeviceInfo().getId()) {
                            case 0:
                                alertDialog.setTitle(R.string.soundcapsule_saving);
                                // Turns percent into bytes sent, then into MB: 50 percent of
                                // 10485760 bytes is 50 / 100.0 * 10485760 / 1048576 = 5.0, shown
                                // as 5.0MB.
                                double sentSize = service.getDeviceInfo().getProgress() / 100.0
                                        * service.getDeviceInfo().getLength() / (1024 * 1024);
                                sizeText.setText(String.format("%.1f", sentSize) + "MB");
                                // The 1024.0 divisors keep the fraction, so 15728640 bytes shows
                                // as /15.0MB.
                                double fullSize = service.getDeviceInfo().getLength() / (1024.0 * 1024.0);
                                fullSizeText.setText("/" + String.format("%.1f", fullSize) + "MB");
                                progressTextLayout.setVisibility(View.VISIBLE);
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                alertDialog.setTitle(R.string.soundcapsule_saving);
                                // Ids 1 to 4 show only the bar, without the size text.
                                progressTextLayout.setVisibility(View.GONE);
                            default:
                                break;
                        }
                    }
                    break;
                case OPP_FAILED:
                    // Each failure branch calls closeCamera on the service before showing
                    // the error.
                    service.closeCamera();
                    switch (service.getDeviceInfo().getId()) {
                        case 0:
                            if (null != alertDialog) {
                                alertDialog.setTitle(R.string.soundcapsule_saving_failed_title);
                            }
                            mainText.setText(R.string.soundcapsule_saving_failed);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (null != alertDialog) {
                                alertDialog.setTitle(R.string.sampler_creator_send_failed_title);
                            }
                            mainText.setText(R.string.sampler_creator_send_failed);
                        default:
                            break;
                    }
                    // After a failure the button comes back as an enabled OK; pressing it still
                    // runs the cleanup in onClick.
                    button.setText(R.string.ok);
                    button.setEnabled(true);
                    button.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    progressLayout.setVisibility(View.GONE);
                    break;
                // Same handling as OPP_FAILED, but the message names an unsupported file for every
                // id.
                case OPP_FAILED_NOT_SUPPORT_FORMAT:
                    service.closeCamera();
                    switch (service.getDeviceInfo().getId()) {
                        case 0:
                            if (null != alertDialog) {
                                alertDialog.setTitle(R.string.soundcapsule_saving_failed_title);
                            }
                            mainText.setText(R.string.not_supported_file);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (null != alertDialog) {
                                alertDialog.setTitle(R.string.sampler_creator_send_failed_title);
                            }
                            mainText.setText(R.string.not_supported_file);
                        default:
                            break;
                    }
                    button.setText(R.string.ok);
                    button.setEnabled(true);
                    button.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    progressLayout.setVisibility(View.GONE);
                    break;
                case COMPLETE:
                    switch (service.getDeviceInfo().getId()) {
                        case 0:
                            if (null != alertDialog) {
                                alertDialog.setTitle(R.string.soundcapsule_item_menu_text);
                            }
                            mainText.setText(R.string.soundcapsule_saving_complete);
                            break;
                        case 1:
                            if (null != alertDialog) {
                                alertDialog.setTitle(R.string.send_complete);
                            }

                            // Picks the dj_pad or dj_pro_pad message from the connected device's
                            // isEnabledAt(37) result. The first stored index is shown one-based,
                            // so index 0 reads as 1.
                            if (null != service.getConnectedDevice() &&
                                    service.getConnectedDevice().isSlotGroupFlagSet(37)) {
                                mainText.setText(getResources().getString(R.string.dj_pad_complete,
                                        service.getDeviceInfo().getIndex(0) + 1));
                            } else {
                                mainText.setText(getResources().getString(R.string.dj_pro_pad_complete,
                                        service.getDeviceInfo().getIndex(0) + 1));
                            }
                            break;
                        case 2:
                            if (null != alertDialog) {
                                alertDialog.setTitle(R.string.send_complete);
                            }
                            mainText.setText(R.string.party_starter_complete);
                            break;
                        case 3:
                        case 4:
                            if (null != alertDialog) {
                                alertDialog.setTitle(R.string.send_complete);
                            }
                            mainText.setText(R.string.party_accelerator_complete);
                        default:
                            break;
                    }
                    // Unlike the failure branches, this one leaves the progress bar at its last
                    // value while it is hidden.
                    button.setText(R.string.ok);
                    button.setEnabled(true);
                    button.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                // COMPLETE falls through here; any other state leaves the dialog as it is.
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (null != service) {
                    // Builds the croptemp folder path under the app's private files directory; the
                    // folder goes along with everything in it.
                    String tmpPath = activityRef.get().getFilesDir().getAbsolutePath().concat("/croptemp/");
                    deleteRecursively(tmpPath);
                    // The cast selects the setDeviceInfo overload that takes a FileTransfer
                    // and passes null to it.
                    service.setDeviceInfo(null);
                }
                // cancel rather than dismiss, so the dialog's cancel handling runs before it
                // closes.
                dialog.cancel();
                break;
            default:
                break;
        }
    }

    /**
     * Depth-first: files and subfolders go before the folder itself, because File.delete only
     * removes an empty directory. A missing path is ignored, and delete results are not checked.
     */
    private void deleteRecursively(String path) {
        final File directory = new File(path);
        if (!directory.exists()) {
            return;
        }

        final File[] files = directory.listFiles();
        if (files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file.getAbsolutePath());
                } else {
                    file.delete();
                }
            }
        }

        directory.delete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance and its fields survive configuration changes instead of being
        // created again.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the views each time the dialog comes back to the foreground, so a state change
        // made while it was hidden is shown.
        updateState();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (null != alertDialog) {
            // Not cancelable, so neither back nor an outside tap can close it; only the button
            // can.
            alertDialog.setCancelable(false);
            // Read after super.onStart, which shows the dialog, because AlertDialog buttons do not
            // exist before that.
            button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        }
    }
}
