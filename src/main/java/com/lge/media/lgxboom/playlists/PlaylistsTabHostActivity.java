/*
 * Activity that hosts a PlaylistsFragment in its container, opening at the tab index passed as
 * key_tab_position, 0 by default. It slides in from the right when created and out to the right
 * when finished. Results for request code 28 are forwarded to the fragment's current tab, and all
 * others go to the base activity.
 */
package com.lge.media.lgxboom.playlists;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Window;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.playlists.userplaylists.UserPlaylistsFragment;

public class PlaylistsTabHostActivity extends LgxBoomBaseActivity {

	@Override
	public void finish() {
		super.finish();
		// Reverses the opening transition, so the screen slides back out to the right.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Results for request code 28 are handed to the user playlists tab
			case 28: {
				PlaylistsFragment fragment = (PlaylistsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
				if (fragment != null) {
					// Assumes the current tab is a UserPlaylistsFragment; any other tab type
					// throws ClassCastException here.
					UserPlaylistsFragment userPlaylistsFragment = (UserPlaylistsFragment) fragment.getCurrentFragment();
					if (userPlaylistsFragment != null && userPlaylistsFragment.isAdded()) {
						userPlaylistsFragment.onActivityResult(requestCode, resultCode, data);
					}
				}
				break;
			}
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate, which sets up the window.
		supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		initLayout(R.layout.activity_media);
		initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
		initSlidingPanel();
		int selectedTabIndex = getIntent().getIntExtra("key_tab_position", 0);
		// After recreation the fragment manager restores the existing fragment, so adding it again
		// would create a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container, PlaylistsFragment.newInstance(selectedTabIndex), "PlaylistTabHostFragment")
					.commit();
		}
	}
}
