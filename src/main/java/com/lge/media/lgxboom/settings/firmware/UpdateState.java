/*
 * Holds the progress of one firmware update: the current status, the folder the firmware is stored
 * in, counters for download, transfer and flashing, a kind code fixed at construction, and a
 * paused flag. It only stores values. FirmwareUpdateDialog sets the status and path and reads
 * status, total, flashProgress, kind and paused to render itself.
 */
package com.lge.media.lgxboom.settings.firmware;

import com.lge.media.lgxboom.bluetooth.transfer.BluetoothTransfer;

public class UpdateState {
    /**
     * values()[0] is CDN_DOWNLOADING, the same value the constructor assigns.
     */
    private UpdateStatus status = UpdateStatus.values()[0];
    private String path;
    private int progress = 0;
    private int transferred = 0;
    private int flashProgress = 0;
    private int total = 0;
    private BluetoothTransfer transfer = null;
    private int kind = 0;
    private boolean paused = false;

    public enum UpdateStatus {
        CDN_DOWNLOADING,
        CDN_CANCELED,
        CDN_FAILED,
        BT_TRANSFERRING,
        BT_TRANSFER_FAILED,
        FLASHING,
        FLASHING_FAILED,
        UPDATED,
        FLASHING_AND_UPDATED,
        LOW_BATTERY
    }

    /**
     * A new update always starts in CDN_DOWNLOADING with no path. total and paused are not
     * assigned here and keep their initial 0 and false.
     */
    public UpdateState(int firmwareKind) {
        this.status = UpdateStatus.CDN_DOWNLOADING;
        this.path = null;
        this.progress = 0;
        this.transferred = 0;
        this.flashProgress = 0;
        this.transfer = null;
        this.kind = firmwareKind;
    }

    public UpdateStatus getStatus() {
        return this.status;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTransfer(BluetoothTransfer transfer) {
        this.transfer = transfer;
    }

    public void setStatus(UpdateStatus status) {
        this.status = status;
    }

    public void setPath(String filePath) {
        this.path = filePath;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String getPath() {
        return this.path;
    }

    public void setTransferred(int transferred) {
        this.transferred = transferred;
    }

    public int getProgress() {
        return this.progress;
    }

    public void setFlashProgress(int progress) {
        this.flashProgress = progress;
    }

    public int getTransferred() {
        return this.transferred;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public BluetoothTransfer getTransfer() {
        return this.transfer;
    }

    public int getFlashProgress() {
        return this.flashProgress;
    }

    public int getTotal() {
        return this.total;
    }

    public int getKind() {
        return this.kind;
    }

    public boolean isPaused() {
        return this.paused;
    }
}
