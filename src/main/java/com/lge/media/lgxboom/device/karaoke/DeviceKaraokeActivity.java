/*
 * Hosts the karaoke screen. onCreate applies a black theme on API 23 and up and requests window
 * feature 10 before super.onCreate. It then builds the layout, drawer and sliding panel, and on
 * first launch only puts the fragment from KaraokeFragment.onPadsChanged() into R.id.container.
 * Entry and exit play mirrored slide animations, and navigateToItem ignores item 56 while passing
 * every other id to the base class.
 */
package com.lge.media.lgxboom.device.karaoke;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

public class DeviceKaraokeActivity extends LgxBoomBaseActivity {

    private void replaceFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
    }

    @Override
    public void navigateToItem(int itemId) {
        if (itemId != 56) {
            super.navigateToItem(itemId);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the exit slides the opposite way to the entry animation set
        // in onCreate.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= 23) {
            setTheme(R.style.Theme_XBoom_Black);
        }
        // Window features have to be requested before any content is added, so this comes before
        // super.onCreate and initLayout.
        supportRequestWindowFeature(10);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        initLayout(R.layout.activity_media_black);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        initSlidingPanel();
        if (Build.VERSION.SDK_INT >= 23) {
            setStatusBarDarkMode(this, false);
        }
        // The transaction is not added to the back stack; on recreation the fragment is restored.
        if (savedInstanceState == null) {
            replaceFragment(KaraokeFragment.onPadsChanged(), KaraokeFragment.TAG);
        }
    }
}
