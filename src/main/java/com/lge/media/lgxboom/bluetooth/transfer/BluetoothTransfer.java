package com.lge.media.lgxboom.bluetooth.transfer;

/**
 * Handle of one file transfer to the speaker over Bluetooth. FileTransfer and UpdateState keep a
 * reference to it; nothing in the app calls into it.
 */
public class BluetoothTransfer {
}
