/*
 * Hosts GroupPlayFragment in the shared media layout with a navigation drawer and sliding panel.
 * On every resume it closes itself unless a connected device can still use group play.
 */
package com.lge.media.lgxboom.device.groupplay;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

public class GroupPlayActivity extends LgxBoomBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        // The layout must be set before findViewById, so the drawer and the fragment container
        // exist when they are looked up.
        initLayout(R.layout.activity_media);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        initNavigationDrawer(drawerLayout, false);

        initSlidingPanel();

        GroupPlayFragment fragment = GroupPlayFragment.newInstance();
        if (fragment != null) {
            // Added under GroupPlayFragment.TAG so the fragment can be found by tag later.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, GroupPlayFragment.TAG).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Finishes unless a service and device exist, the connection status is 0 and the device
        // does not flag group play as unavailable.
        if(btControllerService == null || btControllerService.getConnectedDevice() == null
                || btControllerService.getConnectedDevice().getConnectionStatus() != 0
                || btControllerService.getConnectedDevice().isGroupPlayUnavailable()) {
            finish();
        }
    }
}
