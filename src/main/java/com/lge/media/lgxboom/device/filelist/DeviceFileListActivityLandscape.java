/*
 * Shows the device file list in the layout without a player, with the navigation drawer locked and
 * no sliding panel. DeviceFileListFragment is added to the container only when a connected device
 * has a selected folder index other than -1 and a folder at that index. Otherwise the container
 * stays empty.
 */
package com.lge.media.lgxboom.device.filelist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

public class DeviceFileListActivityLandscape extends LgxBoomBaseActivity {

    private boolean fromDeviceFolder;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        initLayout(R.layout.activity_media_no_player);

        Intent intent = getIntent();
        // Defaults to false when the extra is missing.
        fromDeviceFolder = intent.getBooleanExtra("is_from_device_folder_activity_key", false);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        // The drawer is locked only when initNavigationDrawer left one in place.
        if (navigationDrawer != null) {
            navigationDrawer.setDrawerLocked(true);
        }

        if (btControllerService != null) {
            if (btControllerService.getConnectedDevice() != null &&
                    btControllerService.getConnectedDevice().getSelectedFolderIndex() != -1 &&
                    btControllerService.getConnectedDevice().getFolder(
                            btControllerService.getConnectedDevice().getSelectedFolderIndex()) != null) {
                // replace swaps out any fragment already in the container, for example one
                // restored after recreation.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, DeviceFileListFragment.newInstance()).commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates no menu items; it only refreshes the panel state.
        updatePanelState();
        return true;
    }
}
