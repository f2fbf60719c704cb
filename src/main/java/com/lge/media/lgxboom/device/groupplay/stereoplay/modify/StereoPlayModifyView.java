/*
 * Callbacks the presenter posts to the stereo pairing screen on the main thread.
 */
package com.lge.media.lgxboom.device.groupplay.stereoplay.modify;

public interface StereoPlayModifyView {
    void refreshView();

    void onPadsChanged();

    void finishActivity();
}
