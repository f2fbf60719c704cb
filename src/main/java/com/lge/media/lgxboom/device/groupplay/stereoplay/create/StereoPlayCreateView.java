package com.lge.media.lgxboom.device.groupplay.stereoplay.create;

import com.lge.media.lgxboom.device.groupplay.stereoplay.StereoPlayDevice;

import java.util.List;

/**
 * The View interface for the StereoPlay Create screen.
 */

public interface StereoPlayCreateView {

	/**
	 * Show the connecting progress dialog.
	 */
	void showConnecting();

	/**
	 * Show the list of device scan results.
     */
	void showScanResults(List<StereoPlayDevice> devices);

	/**
	 * Post about the connect failed event.
	 */
	void onConnectFailed();

	/**
	 * Tell the UI that we are finishing.
     */
	void onFinishRequested();

	/**
	 * Notification to the UI that one or more PADs have changed.
	 */
	void onPadsChanged();
}
