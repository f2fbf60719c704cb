/*
 * Hosts DeviceFolderListFragment in the media layout with the player panel, and ends itself when
 * the connected device's codec type differs from the one recorded at creation. onCreate stores
 * that codec type in currentMode, and onActivityResult compares against it before forwarding every
 * result to the fragment found by its tag.
 */
package com.lge.media.lgxboom.device.folderlist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;

public class DeviceFolderListActivity extends LgxBoomBaseActivity {
    /**
     * Codec type seen in onCreate; stays 64 when no device was connected then.
     */
    private byte currentMode = 64;

    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BTControllerService controllerService = getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null && this.currentMode != controllerService.getConnectedDevice().getCodecType()) {
            // The result is still forwarded below after finish() is requested.
            finish();
        }
        // The base class only gets results that carry an Intent, while the fragment gets every
        // result, including ones with null data.
        if (data != null) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // The tag must match the one given to replace() in onCreate, or no fragment is found and
        // the result is not forwarded.
        DeviceFolderListFragment fragment = (DeviceFolderListFragment) getSupportFragmentManager().findFragmentByTag("DeviceFolderListFragment");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        initLayout(R.layout.activity_media);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        initSlidingPanel();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, DeviceFolderListFragment.newInstance(), "DeviceFolderListFragment").commit();
        BTControllerService controllerService = getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            this.currentMode = controllerService.getConnectedDevice().getCodecType();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu creation is used to refresh the panel state; no items are added, and returning true
        // lets the menu show.
        updatePanelState();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
