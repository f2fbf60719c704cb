/*
 * Hosts the sound effect screen. onCreate plays a slide transition, sets up the media layout, a
 * drawer with navigation disabled and the sliding panel, then puts a SoundEffectFragment into the
 * container under the tag "DeviceSoundEffectFragment". The options menu shows the user EQ item
 * when a device is connected with slot group flag 8 set. Picking that item finds the fragment by
 * the same tag, so both places must use one tag.
 */
package com.lge.media.lgxboom.device.soundeffect;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

public class DeviceSoundEffectActivity extends LgxBoomBaseActivity {

    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        initLayout(R.layout.activity_media);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        initSlidingPanel();

        // replace removes any fragment already in the container, so a recreated activity ends up
        // with a single list fragment under the tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, SoundEffectFragment.newInstance(), "DeviceSoundEffectFragment").commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (inflateMenu(R.menu.ab_soundeffect, menu)) {
            updatePanelState();

            if(menu != null){
                MenuItem menuItem = menu.findItem(R.id.user_eq_menu_item);
                // The item is only ever made visible here; with no service, no device or the flag
                // clear, it keeps the visibility the menu resource gives it.
                if (btControllerService != null && btControllerService.getConnectedDevice() != null && btControllerService.getConnectedDevice().isSlotGroupFlagSet(8) && menuItem != null) {
                    menuItem.setVisible(true);
                }
            }
            return true;
        }

        // Reached only when inflateMenu reports false.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The user EQ menu item opens the multi-band user EQ of the hosted list.
        if (item.getItemId() == R.id.user_eq_menu_item) {
            ((SoundEffectFragment) getSupportFragmentManager().findFragmentByTag("DeviceSoundEffectFragment")).showMultiBandDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Repeats the entry animation when an existing instance is brought forward with a new
        // intent.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

}
