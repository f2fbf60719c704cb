/*
 * Hosts the dual play screens in one container, with navigation disabled. On creation it shows
 * DualPlayModeFragment when the connected device already has a dual play peer, and
 * DualPlayConnectFragment otherwise. The options menu opens DualPlayHelpActivity with request code
 * 30. When that activity returns, onActivityResult chooses the fragment again, this time requiring
 * isDualPlayOn as well as a peer. A result that arrives with no connected device, or with dual
 * play unavailable, finishes this activity.
 */
package com.lge.media.lgxboom.device.dualplay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.device.dualplay.old.DualPlayModeSelectFragment;

public class DualPlayActivity extends LgxBoomBaseActivity
{
	
	@Override
	protected boolean isNavigationEnabled()
	{
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	  // finish() only schedules closing, so the code below still runs; the switch has its own
	  // guard against a missing device.
	  if (this.btControllerService == null || this.btControllerService.getConnectedDevice() == null || this.btControllerService.getConnectedDevice().isGroupPlayUnavailable()) {
	    finish();
	  }
	  if ((this.btControllerService != null) && (this.btControllerService.getConnectedDevice() != null)) {
	    switch (requestCode)
	    {
	    // 30 is the request code passed to startActivityForResult in onOptionsItemSelected.
	    case 30: 
	      if ((this.btControllerService.getConnectedDevice().isSoundFlag()) && (this.btControllerService.getConnectedDevice().getPairedName() != null))
	      {
	        BaseMusicFragment fragment = DualPlayModeSelectFragment.newInstance(true);
	        if (fragment != null)
	        {
	          FragmentManager fm = this.getSupportFragmentManager();
	          fm.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
	        }
	      } else {
	        BaseMusicFragment fragment = DualPlayConnectFragment.newInstance();
	        if (fragment != null)
	        {
	          FragmentManager fm = getSupportFragmentManager();
	          fm.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
	        }
	      }
	      break;
	    }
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
	    BaseMusicFragment fragment;
	    if (this.btControllerService.getConnectedDevice().getPairedName() != null) {
	      fragment = DualPlayModeSelectFragment.newInstance(true);
	      if (fragment == null) {
	        return;
	      }
	    } else {
	      fragment = DualPlayConnectFragment.newInstance();
	      if (fragment == null) {
	        return;
	      }
	    }
	    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	  }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // When the menu inflates, the panel state is refreshed and true is returned so the menu
	    // shows; otherwise the base class decides.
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
