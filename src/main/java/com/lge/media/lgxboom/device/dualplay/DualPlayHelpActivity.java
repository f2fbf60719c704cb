/*
 * Shows the dual play guide on a plain screen with navigation disabled, adding
 * DualPlayGuideFragment only when a device is connected and showing no options menu.
 */
package com.lge.media.lgxboom.device.dualplay;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.device.dualplay.old.DualPlayGuideFragment;

public class DualPlayHelpActivity extends LgxBoomBaseActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    initLayout(R.layout.activity_media_no_player);
    initNavigationDrawer((DrawerLayout)findViewById(R.id.drawer_layout), false);
    if ((this.btControllerService != null) && (this.btControllerService.getConnectedDevice() != null))
    {
      DualPlayGuideFragment fragment = DualPlayGuideFragment.newInstance();
      if (fragment != null) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
      }
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The menu is cleared rather than inflated, which removes any items added earlier, so this
    // screen shows no action bar menu.
    menu.clear();
    return true;
  }
}
