/*
 * Hosts the lighting effect screen. onCreate builds the media layout, a locked navigation drawer
 * and a sliding panel with no shadow. On first launch only, it puts the fragment from
 * DeviceLightingEffectFragment.onPadsChanged() into R.id.container. Entry and exit use mirrored
 * slide animations, and navigateToItem passes every id except 51 to the base class.
 */
package com.lge.media.lgxboom.device.lightingeffect;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.device.lightingeffect.theme.DeviceLightingEffectFragment;

public class DeviceLightingEffectActivity extends LgxBoomBaseActivity {

    private void replaceFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
    }

    @Override
    public void navigateToItem(int itemId) {
        if (itemId != 51) {
            super.navigateToItem(itemId);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        initLayout(R.layout.activity_media);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        // The lock is applied only when initNavigationDrawer has left a drawer in the field.
        if (this.navigationDrawer != null) {
            this.navigationDrawer.setDrawerLocked(true);
        }
        initSlidingPanel();
        this.slidingPanel.setShadowHeight(0);
        // A restored state already holds the fragment.
        if (savedInstanceState == null) {
            replaceFragment(DeviceLightingEffectFragment.onPadsChanged(), DeviceLightingEffectFragment.TAG);
        }
    }
}
