/*
 * Shows the root connect-help menu with two entries. The intro entry opens ConnectHelpActivity
 * with type 0. The troubleshooting entry runs onPadsChanged, a chain of checks that opens
 * ConnectHelpActivity with type 1 only once Bluetooth is on, location services are on where
 * required, and coarse location permission is held. Each failing check starts its own fix, and the
 * outcome of that fix re-enters onPadsChanged. The Bluetooth result comes back through the host
 * activity; the permission result comes back through onRequestPermissionsResult.
 */
package com.lge.media.lgxboom.home.connecthelp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.PermissionUtils;

public class ConnectHelpRootFragment extends BaseMusicFragment {
	public static final String TAG = "b";
	private AlertDialog locationDialog;

	public static ConnectHelpRootFragment newInstance() {
		return new ConnectHelpRootFragment();
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void openLocationSettings(DialogInterface dialog, int which) {
		startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
		dialog.dismiss();
	}

	private String getConnectionFailTitle() {
		return getString(R.string.connection_fail_dialog_title);
	}

	private void showLocationDialog() {
		// Reuses a dialog that is still showing, so repeated taps never stack several copies.
		if (this.locationDialog == null || !this.locationDialog.isShowing()) {
			this.locationDialog = createContentDialog(null, getString(R.string.location_setting_dialog_content),
					new DialogOption(R.string.settings, (dialog, which) -> openLocationSettings(dialog, which)),
					new DialogOption(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which)));
			this.locationDialog.show();
		}
	}

	public void onPadsChanged() {
		BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
		// Does nothing once the fragment has lost its activity, since every branch needs it.
		if (this.activityRef != null && this.activityRef.get() != null) {
			// Checks run in order: Bluetooth first, then location services, then permission. For
			// example, on SDK 29 with Bluetooth on and location services off, the location dialog
			// is shown. On SDK 28 the same device goes straight to the permission check.
			if (controllerService == null || !controllerService.getBluetoothAdapter().isEnabled()) {
				// The pending flag keeps a second tap from launching another enable request before
				// the first one returns.
				if (!((LgxBoomBaseActivity) this.activityRef.get()).isBluetoothEnablePending()) {
					Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
					// Started on the activity rather than the fragment, so code 33 reaches the
					// host's onActivityResult unchanged.
					this.activityRef.get().startActivityForResult(intent, 33);
					((LgxBoomBaseActivity) this.activityRef.get()).setBluetoothEnablePending(true);
				}
			} else if (Build.VERSION.SDK_INT <= 28 || ((LgxBoomBaseActivity) this.activityRef.get()).isGpsEnabled()) {
				if (PermissionUtils.hasCoarseLocationPermission(this.activityRef.get())) {
					openDeviceHelp();
				} else {
					requestLocationPermission();
				}
			} else {
				// Above API 28 the location service has to be switched on first
				showLocationDialog();
			}
		}
	}

	public void requestLocationPermission() {
		if (!PermissionUtils.hasCoarseLocationPermission(this.activityRef.get())) {
			String[] permissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION"};
			// Uses request code 5; the answer comes back through onRequestPermissionsResult below.
			requestPermissionsWithFlag(permissions, 5, true);
		}
	}


	public void openDeviceHelp() {
		Intent intent = new Intent(this.activityRef.get(), ConnectHelpActivity.class);
		intent.putExtra("connect_help_type", 1);
		// Code 32 lets ConnectHelpRootActivity close itself once a device is connected.
		this.activityRef.get().startActivityForResult(intent, 32);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_connect_help_root, container, false);
		if (rootView != null) {
			rootView.findViewById(R.id.connect_help_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent((Context) ConnectHelpRootFragment.this.activityRef.get(), ConnectHelpActivity.class);
					intent.putExtra("connect_help_type", 0);
					((LgxBoomBaseActivity) ConnectHelpRootFragment.this.activityRef.get()).startActivityForResult(intent, 32);
				}
			});
			rootView.findViewById(R.id.connect_trouble_shooting_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ConnectHelpRootFragment.this.onPadsChanged();
				}
			});
			setActionBarTitle(getConnectionFailTitle());
		}
		return rootView;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean granted = false;
		int i = 0;
		// Any coarse location entry whose grant result is 0, PackageManager.PERMISSION_GRANTED,
		// counts; other permissions in the arrays are ignored.
		while (i < grantResults.length) {
			String str = permissions[i];
			int i2 = -1;
			if (str.hashCode() == -63024214 && str.equals("android.permission.ACCESS_COARSE_LOCATION")) {
				i2 = 0;
			}
			if (i2 == 0 && grantResults[i] == 0) {
				granted = true;
			}
			i++;
		}
		// Only a grant resumes the flow; a denial leaves the menu as it is.
		if (granted) {
			onPadsChanged();
		}
	}
}
