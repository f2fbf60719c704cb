/*
 * Hosts the multi-play screen. On creation it sets up the base layout, the navigation drawer and
 * the sliding panel, then puts a MultiPlayFragment in the container. It closes itself on resume
 * when there is no controller service or no connected device. Its back handling picks one of
 * these: the default back action, collapsing the panel, closing the drawer, doing nothing, or
 * handleBackNavigation.
 */
package com.lge.media.lgxboom.device.groupplay.multiplay;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.playback.PlaybackFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class MultiPlayActivity extends LgxBoomBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slide transition is set right after super.onCreate, so it applies to this activity's
        // entry.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        initLayout(R.layout.activity_media);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        initSlidingPanel();

        MultiPlayFragment multiPlayFragment = MultiPlayFragment.newInstance();
        if (multiPlayFragment != null) {
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, multiPlayFragment)
                .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming without a bound service or a connected device finishes the activity, so this
        // screen is never left showing with no speaker behind it.
        if(btControllerService == null || btControllerService.getConnectedDevice() == null) finish();
    }

    @Override
    public void onBackPressed() {
        // The default back action runs only when the connected device reports connection status 0;
        // every other case goes through the chain below.
        if(btControllerService != null && btControllerService.getConnectedDevice() != null && btControllerService.getConnectedDevice().getConnectionStatus() == 0) {
            super.onBackPressed();
        } else {
            if(playbackFragment != null){
                // The playback fragment's state is saved through the static setInitialState on
                // every non-default back press, before any branch is chosen.
                PlaybackFragment.setInitialState(getSupportFragmentManager().saveFragmentInstanceState(playbackFragment));
            }
            // The order matters: an expanded panel is collapsed first, then an open drawer is
            // closed. If the SPP state is 2 or the device manager is running, the press is
            // consumed with no action. Only after all of these does back navigation happen.
            if(slidingPanel != null && slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)){
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }else if(navigationDrawer != null && navigationDrawer.isDrawerOpen()) {
                navigationDrawer.closeDrawer();
            }else if(btControllerService != null && btControllerService.getConnectedDevice() != null && (btControllerService.getSppState() == 2 || btControllerService.getDeviceManager().isRunning())) {
            }else {
                handleBackNavigation();
            }
        }
    }
}
