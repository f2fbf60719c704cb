/*
 * Hosts the Stereo Play screen. It picks the modify or the create fragment from the connected
 * device's paired name. While a paired device is connected, back presses pass through panel,
 * drawer and busy-state checks. It finishes itself on resume once the service or the connected
 * device is gone.
 */
package com.lge.media.lgxboom.device.groupplay.stereoplay;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.device.groupplay.stereoplay.create.StereoPlayCreateFragment;
import com.lge.media.lgxboom.device.groupplay.stereoplay.modify.StereoPlayModifyFragment;
import com.lge.media.lgxboom.playback.PlaybackFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class StereoPlayActivity extends LgxBoomBaseActivity {

	@Override
	public void onBackPressed() {
		if (btControllerService != null && btControllerService.getConnectedDevice() != null && btControllerService.getConnectedDevice().isConnected() && btControllerService.getConnectedDevice().getPairedName() != null) {
			if (playbackFragment != null) {
				// This is saved before any branch below, so a back press that only collapses the
				// panel or is ignored still stores the playback fragment's state.
				PlaybackFragment.setInitialState(getSupportFragmentManager().saveFragmentInstanceState(playbackFragment));
			}
			if (slidingPanel != null && slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
				slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			} else if (navigationDrawer != null && navigationDrawer.isDrawerOpen()) {
				navigationDrawer.closeDrawer();
			} else if (btControllerService != null && btControllerService.getConnectedDevice() != null && (btControllerService.getSppState() == 2 || btControllerService.getDeviceManager().isRunning())) {
				// Back is ignored while the SPP state equals 2 or the device manager reports it is
				// running.
				return;
			} else {
				handleBackNavigation();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		initLayout(R.layout.activity_media);
		initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
		initSlidingPanel();

		// Without a service or connected device no fragment is added, and onResume then finishes
		// the activity.
		if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
			// With a paired name the modify fragment is shown; without one the create fragment is
			// shown.
			BaseMusicFragment fragment = btControllerService.getConnectedDevice().getPairedName() != null ? StereoPlayModifyFragment.newInstance() : StereoPlayCreateFragment.newInstance();
			if (fragment == null) {
				return;
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (btControllerService == null || btControllerService.getConnectedDevice() == null) {
			finish();
		}
	}
}
