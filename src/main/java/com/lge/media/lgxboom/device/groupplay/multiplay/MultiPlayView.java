/*
 * Declares the screen updates for multi-play: scan progress and results or failure, the selected
 * count, the connect button's state and the on/off switch.
 */
package com.lge.media.lgxboom.device.groupplay.multiplay;

import java.util.List;

public interface MultiPlayView {
    void showScanning();

    void showSelectedCount(int count);

    void updateProgress(int progress, int max);

    void setMultiPlayOn(boolean on);

    void showScanResult(List<ScanDevice> devicesIn);

    void onPadsChanged();

    void setConnectEnabled(boolean enabled);

    void showScanFailed();
}
