/*
 * Shows the now-playing queue in a screen without navigation, hosting a NowPlayingFragment in its
 * container and sliding in from the right.
 */
package com.lge.media.lgxboom.playlists.nowplaying;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

import com.lge.media.lgxboom.BaseActivity;
import com.lge.media.lgxboom.R;

public class NowPlayingListActivity extends BaseActivity {

    /**
     * Returning false tells BaseActivity that navigation is off for this screen.
     */
    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(10);
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        initLayout(R.layout.activity_media);
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        initNavigationDrawer(mDrawerLayout, false);
        initSlidingPanel();

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, NowPlayingFragment.newInstance()).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Repeats the slide animation when an existing instance is brought forward by a new
        // intent.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

}
