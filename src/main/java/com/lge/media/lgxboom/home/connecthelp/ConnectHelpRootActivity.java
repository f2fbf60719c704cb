/*
 * Entry activity for connect help. It always shows ConnectHelpRootFragment and reacts to the two
 * results that fragment starts from this activity: 32 for ConnectHelpActivity and 33 for the
 * Bluetooth-enable request.
 */
package com.lge.media.lgxboom.home.connecthelp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

public class ConnectHelpRootActivity extends LgxBoomBaseActivity {

	@Override
	protected boolean isNavigationEnabled() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 32:
				// Any result code is accepted; the help flow ends only once a device is connected.
				if(btControllerService != null && btControllerService.getConnectedDevice() != null) {
					finish();
				}
				break;
			case 33:
				bluetoothEnableRequested = false;

				// On success the fragment re-runs its checks; on refusal the screen simply stays.
				if (resultCode == Activity.RESULT_OK) {
					ConnectHelpRootFragment fragment = (ConnectHelpRootFragment) getSupportFragmentManager().findFragmentByTag(ConnectHelpRootFragment.TAG);
					if (fragment != null && fragment.isAdded()) {
						fragment.onPadsChanged();
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Finishing directly skips popping the back-stack entry added in onCreate, which would
		// otherwise leave an empty container.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		initLayout(R.layout.activity_media_no_player);
		initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
		if (this.navigationDrawer != null) {
			this.navigationDrawer.setDrawerLocked(true);
		}
		getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, ConnectHelpRootFragment.newInstance(), ConnectHelpRootFragment.TAG)
				.addToBackStack(null)
                .commit();
	}
}
