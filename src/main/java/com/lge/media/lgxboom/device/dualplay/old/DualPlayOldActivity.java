/*
 * Dual Play screen for the older speakers (feature 13), with navigation disabled. With the two
 * speakers linked it shows DualPlayModeSelectFragment, otherwise DualPlayGuideFragment, which
 * explains how to link them. The options menu opens DualPlayHelpActivity with request code 30,
 * and its return chooses the fragment again. A result that arrives with no connected device
 * finishes this activity.
 */
package com.lge.media.lgxboom.device.dualplay.old;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.device.dualplay.DualPlayHelpActivity;

public class DualPlayOldActivity extends LgxBoomBaseActivity
{
	@Override
	protected boolean isNavigationEnabled()
	{
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	  if (this.btControllerService == null || this.btControllerService.getConnectedDevice() == null) {
	    finish();
	  } else if (requestCode == 30) {
	    getSupportFragmentManager().beginTransaction().replace(R.id.container, createFragment()).commitAllowingStateLoss();
	  }
	  super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	  super.onCreate(savedInstanceState);
	  overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	  initLayout(R.layout.activity_media_no_player);
	  initNavigationDrawer((DrawerLayout)findViewById(R.id.drawer_layout), false);
	  // With no connected device, nothing is added and the container stays empty.
	  if ((this.btControllerService != null) && (this.btControllerService.getConnectedDevice() != null))
	  {
	    getSupportFragmentManager().beginTransaction().replace(R.id.container, createFragment()).commit();
	  }
	}

	private BaseMusicFragment createFragment()
	{
	  if (this.btControllerService.getConnectedDevice().isEnabledState()) {
	    return DualPlayModeSelectFragment.newInstance(true);
	  }
	  return DualPlayGuideFragment.newInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    if (inflateMenu(R.menu.ab_dual_play, menu)) {
	        updatePanelState();
	        return true;
	    }
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	  switch (item.getItemId())
	  {
	    case R.id.dual_play_info:
	      Intent i = new Intent(this, DualPlayHelpActivity.class);
	      startActivityForResult(i, 30);
	      break;
	    default:
	      return super.onOptionsItemSelected(item);
	  }
	  return true;
	}
}
