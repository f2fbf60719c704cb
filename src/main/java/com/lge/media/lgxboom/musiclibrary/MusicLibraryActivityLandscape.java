package com.lge.media.lgxboom.musiclibrary;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

/**
 * Landscape music library without the player panel; the drawer is enabled.
 */
public class MusicLibraryActivityLandscape extends LgxBoomBaseActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // For these request codes the screen closes if no speaker is connected after the
            // returned activity.
            case 0:
            case 1:
            case 2:
            case 14:
                if (btControllerService == null
                        || btControllerService.getConnectedDevice() == null) {
                    finish();
                }
                break;

            default:
                break;
        }

        // Results reach the base class only while a device is still connected, including for
        // request codes not listed above.
        if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here; the panel and title are refreshed and true keeps an empty
        // options menu shown.
        updatePanelState();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        initLayout(R.layout.activity_media_no_player);

        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        if (navigationDrawer != null) {
            navigationDrawer.setDrawerLocked(true);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, MusicLibraryFragment.newInstance(), "MusicLibraryFragment")
                    .commit();
        }
    }
}
