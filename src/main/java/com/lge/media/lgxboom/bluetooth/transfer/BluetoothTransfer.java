package com.lge.media.lgxboom.bluetooth.transfer;

import android.os.Handler;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.FileTransfer;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.settings.firmware.UpdateState;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Session of one file transfer to the speaker. The service starts it once the speaker is ready for
 * the file (message 91); it then streams the file over SPP, unframed, as FirmwareSender streams an
 * image, but without waiting for acknowledgements: group 0x0E only answers with the result. After
 * each chunk it stores the share sent as the transfer's progress and posts message 92, on which the
 * transfer dialog shows it. It stops when the transfer is no longer running (the speaker's result,
 * a disconnect) or the file is sent.
 * A firmware update of kind 0, 1 or 3 keeps its image's session in its UpdateState (message 78, the
 * speaker took the short header): that session posts the bytes sent as message 200, as
 * FirmwareSender does, and once the whole image is sent message 96 with the image's module, on
 * which the update moves on.
 */
public class BluetoothTransfer extends Thread {
    private String filePath;
    private Handler handler;

    public BluetoothTransfer(String path, Handler handler) {
        this.filePath = path;
        this.handler = handler;
    }

    public void run() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null) {
            return;
        }
        UpdateState update = service.getFirmwareInfo() != null && service.getFirmwareInfo().getTransfer() == this ? service.getFirmwareInfo() : null;
        FileTransfer transfer = service.getDeviceInfo();
        if (update == null && transfer == null) {
            return;
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(this.filePath);
            byte[] rawData = new byte[240];
            int sentSize = 0;
            int length = 0;
            while ((update != null ? update.getStatus() == UpdateState.UpdateStatus.BT_TRANSFERRING
                    : transfer.getState() == FileTransfer.TransferResult.OPP_TRANSFERRING) && service.getConnectedDevice() != null
                    && (length = fileInputStream.read(rawData)) > 0) {
                service.sendSppBytes(rawData, length);
                sentSize += length;
                if (update != null) {
                    handler.obtainMessage(200, sentSize, 0).sendToTarget();
                } else {
                    transfer.setProgress((int) (sentSize * 100L / transfer.getLength()));
                    handler.sendEmptyMessage(92);
                }
            }
            // The image ran out while the update still runs (not one stopped before its first read)
            if (update != null && length <= 0 && update.getStatus() == UpdateState.UpdateStatus.BT_TRANSFERRING
                    && service.getConnectedDevice() != null) {
                handler.obtainMessage(96, service.getConnectedDevice().getSelectedAlarm(update.getProgress()).id, 0).sendToTarget();
            }
        } catch (IOException e) {
            Logger.getInstance().logInfo(1, e.getMessage());
            if (update != null) {
                handler.sendEmptyMessage(203);
            } else {
                transfer.setState(FileTransfer.TransferResult.OPP_FAILED);
                handler.sendEmptyMessage(92);
            }
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Logger.getInstance().logInfo(1, e.getMessage());
                }
            }
        }
    }
}
