/*
 * Hosts DjModeFragment under the black theme, with the navigation drawer and sliding panel from
 * LgxBoomBaseActivity, sliding in from the right when opened and back out to the right on finish.
 */
package com.lge.media.lgxboom.device.djmode;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Window;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

public class DjModeActivity extends LgxBoomBaseActivity {

    /**
     * Replaces the container's content without adding the change to the back stack.
     */
    private void showFragment(Fragment fragment, String logTag) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, logTag)
                .commit();
    }

    @Override
    public void navigateToItem(int itemId) {
        // Item 52 is ignored here; every other id is handled by the base class.
        if (itemId != 52) {
            super.navigateToItem(itemId);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the closing slide runs in the reverse direction of the
        // opening one set in onCreate.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window is built.
        if (Build.VERSION.SDK_INT >= 23) {
            this.setTheme(R.style.Theme_XBoom_Black);
        }

        // Window features must be requested before any content is added, so this comes before
        // initLayout.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        initLayout(R.layout.activity_media_black);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        initSlidingPanel();
        slidingPanel.setShadowHeight(0);

        if (Build.VERSION.SDK_INT >= 23) {
            setStatusBarDarkMode(this, false);
        }

        // Because this transaction is not on the back stack, Back closes the activity directly.
        // A restored state already holds the fragment.
        if (savedInstanceState == null) {
            showFragment(DjModeFragment.newInstance(), DjModeFragment.logTag);
        }
    }
}
