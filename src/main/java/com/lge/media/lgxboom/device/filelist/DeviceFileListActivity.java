/*
 * Opens the device file list with the player layout, a navigation drawer and the sliding panel.
 * onCreate shows DeviceFileListFragment in the container only when the controller service has a
 * connected device with a selected folder index other than -1 and a folder at that index.
 * Otherwise the container stays empty.
 */
package com.lge.media.lgxboom.device.filelist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

public class DeviceFileListActivity extends LgxBoomBaseActivity {

    private boolean fromDeviceFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        initLayout(R.layout.activity_media);

        Intent intent = getIntent();
        // Defaults to false when the extra is missing.
        fromDeviceFolder = intent.getBooleanExtra("is_from_device_folder_activity_key", false);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        initSlidingPanel();

        if(btControllerService != null) {
            if (btControllerService.getConnectedDevice() != null &&
                    btControllerService.getConnectedDevice().getSelectedFolderIndex() != -1 &&
                    btControllerService.getConnectedDevice().getFolder(
                            btControllerService.getConnectedDevice().getSelectedFolderIndex()) != null) {
                // replace, not add, so a fragment restored after recreation is swapped out rather
                // than stacked under a new one.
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

    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }
}
