/*
 * Hosts DeviceUsb2FolderListFragment in the no-player layout with the navigation drawer locked,
 * and hands every activity result to that fragment. Unlike the other folder list activities it
 * keeps no codec type and never finishes itself on a result.
 */
package com.lge.media.lgxboom.device.folderlist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

public class DeviceUsb2FolderListActivity extends LgxBoomBaseActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onCreate registers the fragment under the tag "DeviceFolderListFragment", so the lookup
        // uses that same tag.
        DeviceUsb2FolderListFragment fragment = (DeviceUsb2FolderListFragment) getSupportFragmentManager().findFragmentByTag("DeviceFolderListFragment");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        initLayout(R.layout.activity_media_no_player);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        // Locking happens only when the base class set up a drawer.
        if (this.navigationDrawer != null) {
            this.navigationDrawer.setDrawerLocked(true);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, DeviceUsb2FolderListFragment.newInstance(), "DeviceFolderListFragment").commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        updatePanelState();
        return true;
    }
}
