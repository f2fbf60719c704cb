/*
 * Landscape counterpart of the folder list screen: hosts DeviceFolderListFragment in the layout
 * without a player, with the navigation drawer locked. It ends itself once the connected device's
 * codec type differs from the one recorded in onCreate. Results are forwarded to the fragment by
 * tag so its request-code checks run.
 */
package com.lge.media.lgxboom.device.folderlist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;

public class DeviceFolderListActivityLandscape extends LgxBoomBaseActivity {
    /**
     * Codec type captured in onCreate; keeps 64 if no device was connected at that point.
     */
    private byte currentMode = 64;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BTControllerService controllerService = getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null && this.currentMode != controllerService.getConnectedDevice().getCodecType()) {
            finish();
        }
        // Base handling is skipped for results without data, but the fragment still receives them.
        if (data != null) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        DeviceFolderListFragment fragment = (DeviceFolderListFragment) getSupportFragmentManager().findFragmentByTag("DeviceFolderListFragment");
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
        // The drawer field can be null after initNavigationDrawer, so it is only locked when set.
        if (this.navigationDrawer != null) {
            this.navigationDrawer.setDrawerLocked(true);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, DeviceFolderListFragment.newInstance(), "DeviceFolderListFragment").commit();
        BTControllerService controllerService = getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            this.currentMode = controllerService.getConnectedDevice().getCodecType();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        updatePanelState();
        return true;
    }
}
