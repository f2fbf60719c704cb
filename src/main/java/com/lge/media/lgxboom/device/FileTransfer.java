/*
 * Mutable record of one file transfer. It holds an id, the items to send, an offset and a length,
 * optional indices, and counters and a state that the sender updates through setters. DeviceHelper
 * reads the state, id, progress, length and first index to fill in its dialog.
 */
package com.lge.media.lgxboom.device;

import com.lge.media.lgxboom.bluetooth.transfer.BluetoothTransfer;

/**
 * Holds the data required for a file transfer.
 */
public class FileTransfer {
    /**
     * OPP_TRANSFERRING is the starting state; each of the other three ends a transfer and switches
     * the dialog to an OK button.
     */
    public enum TransferResult {
        OPP_TRANSFERRING,
        OPP_FAILED,
        OPP_FAILED_NOT_SUPPORT_FORMAT,
        COMPLETE
    }

    private TransferResult state = TransferResult.OPP_TRANSFERRING;

    /**
     * -1 means no id; both constructors overwrite it.
     */
    private int id = -1;
    private int sent = 0;
    private int completed = 0;
    private int progress = 0;

    private BluetoothTransfer session = null;
    private SendItem[] items;

    /**
     * Stays null unless the five-argument constructor receives a non-empty array.
     */
    private int[] indices;
    private int offset = 0;
    private int length = 0;

    /**
     * Constructor.
     *
     * @param id     ID that defines the File Transfer
     * @param items  Items that need to be sent
     * @param offset Offset to the data
     * @param length length of the data
     */
    public FileTransfer(int id, SendItem[] items, int offset, int length) {
        this.id = id;
        this.items = items;
        this.offset = offset;
        this.length = length;
        // Counters and state are reset again here, to the same values as the field initialisers.
        state = TransferResult.OPP_TRANSFERRING;
        sent = 0;
        completed = 0;
        progress = 0;
        session = null;
    }

    /**
     * Constructor.
     *
     * @param id      ID that defines the File Transfer
     * @param items   Items that need to be sent
     * @param offset  Offset to the data
     * @param length  Length of the data
     * @param indices Indices of the items to send
     */
    public FileTransfer(int id, SendItem[] items, int offset, int length, int[] indices) {
        this.id = id;
        this.items = items;
        this.offset = offset;
        this.length = length;
        state = TransferResult.OPP_TRANSFERRING;
        sent = 0;
        completed = 0;
        progress = 0;
        session = null;

        // Copied so later changes to the caller's array do not alter this transfer. Null or empty
        // input leaves indices null.
        if (null != indices && indices.length > 0) {
            this.indices = new int[indices.length];
            System.arraycopy(indices, 0, this.indices, 0, indices.length);
        }
    }

    public int getId() {
        return id;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public void setState(TransferResult state) {
        this.state = state;
    }

    public TransferResult getState() {
        return state;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public int getSent() {
        return sent;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getCompleted() {
        return completed;
    }

    public SendItem getItem(int index) {
        SendItem item = null;

        // An out-of-range index returns null instead of throwing.
        if (index >= 0 && index < items.length) {
            item = items[index];
        }

        return item;
    }

    public int getIndex(int index) {
        int value = 0;
        // An out-of-range index returns 0, which looks the same as a stored 0.
        if (null != indices && index >= 0 && index < indices.length) {
            value = indices[index];
        }

        return value;
    }

    public BluetoothTransfer getSession() {
        return session;
    }

    public void setSession(BluetoothTransfer session) {
        this.session = session;
    }

    public int getProgress() {
        return progress;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }
}
