package com.lge.media.lgxboom.bluetooth.transfer;

import android.os.Handler;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.FileTransfer;
import com.lge.media.lgxboom.log.Logger;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Session of one file transfer to the speaker. The service starts it once the speaker is ready for
 * the file (message 91); it then streams the file over SPP, unframed, as FirmwareSender streams an
 * image, but without waiting for acknowledgements: group 0x0E only answers with the result. After
 * each chunk it stores the share sent as the transfer's progress and posts message 92, on which the
 * transfer dialog shows it. It stops when the transfer is no longer running (the speaker's result,
 * a disconnect) or the file is sent.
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
        if (service == null || service.getDeviceInfo() == null) {
            return;
        }
        FileTransfer transfer = service.getDeviceInfo();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(this.filePath);
            byte[] rawData = new byte[240];
            int sentSize = 0;
            int length;
            while (transfer.getState() == FileTransfer.TransferResult.OPP_TRANSFERRING && service.getConnectedDevice() != null
                    && (length = fileInputStream.read(rawData)) > 0) {
                service.sendSppBytes(rawData, length);
                sentSize += length;
                transfer.setProgress((int) (sentSize * 100L / transfer.getLength()));
                handler.sendEmptyMessage(92);
            }
        } catch (IOException e) {
            Logger.getInstance().logInfo(1, e.getMessage());
            transfer.setState(FileTransfer.TransferResult.OPP_FAILED);
            handler.sendEmptyMessage(92);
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
