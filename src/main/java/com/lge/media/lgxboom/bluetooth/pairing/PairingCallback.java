package com.lge.media.lgxboom.bluetooth.pairing;

/**
 * Receives the outcome of a PairingTask on the handler's thread.
 */
public interface PairingCallback {
    void onPairingFinished(String macAddress, boolean paired);
}
