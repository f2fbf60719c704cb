/*
 * Base activity for the library-add screens. It asks for an overlaid action mode, uses a layout
 * without the player, locks the navigation drawer and leaves the options menu empty.
 */
package com.lge.media.lgxboom.musiclibrary.musiclibraryadd;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.Window;

import com.lge.media.lgxboom.BaseDrawerActivity;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

public class MusicLibraryAddActivity2 extends BaseDrawerActivity {

	@Override
	protected boolean showsPlayer() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate, because window features must be set before any content
		// is added.
		supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		super.onCreate(savedInstanceState);
		initLayout(R.layout.activity_media_no_player);
		initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
		if (navigationDrawer != null)
			navigationDrawer.setDrawerLocked(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		updatePanelState();
		return true;
	}

	@Override
	public void dispatchMessage(Message msg) {
		// In multi-jukebox mode, message 102 with arg1 zero finishes the activity, and 102 with a
		// non-zero arg1 is consumed without effect. Every other message, and 102 outside that
		// mode, goes to the base handler.
		if (LgxBoomBaseActivity.isMultiJukeboxMode() && msg.what == 102) {
			final boolean isPlaying = msg.arg1 != 0;
			if (!isPlaying) {
				finish();
			}
		} else {
			super.dispatchMessage(msg);
		}
	}

}
