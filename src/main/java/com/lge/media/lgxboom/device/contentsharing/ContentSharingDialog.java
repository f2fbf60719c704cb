/*
 * Shows a non-cancelable dialog with a progress bar and the transferred and total sizes of the
 * connected device's download. buildDialog inflates the view with placeholder sizes.
 * updateProgress refreshes the bar and both sizes from the device's download progress and total.
 * The Cancel option sends a fixed three-byte SPP message to the device before dismissing. The
 * fragment instance is retained across configuration changes.
 */
package com.lge.media.lgxboom.device.contentsharing;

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

public class ContentSharingDialog extends BaseDialogFragment {
    private Button cancelButton = null;
    private TextView messageText = null;
    private ProgressBar progressBar = null;

    private TextView fullSizeText;

    private TextView sizeText;

    public static ContentSharingDialog newInstance() {
        ContentSharingDialog dialog = new ContentSharingDialog();
        return dialog;
    }

    /**
     * Sends the message whichever button triggered it. The dialog is dismissed even when no device
     * is connected.
     */
    private static void cancelSharing(BTControllerService userData, DialogInterface dialog, int which) {
        if (userData != null && userData.getConnectedDevice() != null) {
            userData.sendSppData(userData.getConnectedDevice().getCodecType(), 70, 3, new byte[]{1, 0, 0});
        }
        dialog.dismiss();
    }

    @Override
    protected AlertDialog buildDialog() {
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        LayoutInflater li = LayoutInflater.from(activityRef.get());
        View v = li.inflate(R.layout.dialog_contentsharing, null);
        if (v != null && userData != null && userData.getConnectedDevice() != null) {
            messageText = (TextView) v.findViewById(R.id.contentsharing_text);
            messageText.setText(R.string.contentsharing_text);

            fullSizeText = (TextView) v.findViewById(R.id.content_sharing_progress_full_size);
            fullSizeText.setText("-.-MB");
            sizeText = (TextView) v.findViewById(R.id.content_sharing_progress_size);
            sizeText.setText("-.-MB");

            progressBar = (ProgressBar) v.findViewById(R.id.contentsharing_progressbar);
            // The view fields are bound only when the layout inflated and a device was connected
            // at build time.
            progressBar.setProgress(userData.getConnectedDevice().getDownloadProgress());
        }
        return createDialog(getString(R.string.contentsharing_title), v, false, null, new DialogOption(R.string.cancel,(dialog, which)->{
            cancelSharing(userData, dialog, which);
        }));
    }

    public void updateProgress() {
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        if (userData != null && userData.getConnectedDevice() != null) {
            progressBar.setProgress(userData.getConnectedDevice().getDownloadProgress());
            // sizes are shown in MiB
            sizeText.setText(String.format("%.1f", userData.getConnectedDevice().getDownloadProgress()/100.0 * userData.getConnectedDevice().getDownloadTotal() / 1048576.0) + "MB");
            fullSizeText.setText("/"+String.format("%.1f", userData.getConnectedDevice().getDownloadTotal() / 1048576.0) + "MB");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment object and its view fields across
        // configuration changes of the host.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            // Back presses and outside touches are ignored, so closing the dialog needs the Cancel
            // option.
            d.setCancelable(false);
            cancelButton = d.getButton(DialogInterface.BUTTON_NEGATIVE);
        }
    }
}
