package com.lge.media.lgxboom.musiclibrary;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.Window;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

/**
 * Music library screen with a sliding player panel and navigation drawer, opened over the previous
 * screen with a slide transition.
 */
public class MusicLibraryActivity extends LgxBoomBaseActivity {
    @Override
    protected void updatePanelState() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            CharSequence actionBarTitleSsb;
            // Long titles are shrunk to fit: over 25 characters render at 80% size, 21 to 25 at
            // 90%, shorter ones unchanged.
            if (actionBarTitle.length() > 25) {
                actionBarTitleSsb = new SpannableStringBuilder(actionBarTitle);
                RelativeSizeSpan res = new RelativeSizeSpan(0.8f);
                ((SpannableStringBuilder) actionBarTitleSsb).setSpan(res, 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (actionBarTitle.length() > 20) {
                actionBarTitleSsb = new SpannableStringBuilder(actionBarTitle);
                RelativeSizeSpan res = new RelativeSizeSpan(0.9f);
                ((SpannableStringBuilder) actionBarTitleSsb).setSpan(res, 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                actionBarTitleSsb = actionBarTitle;
            }
            ab.setTitle(actionBarTitleSsb);
            ab.setDisplayShowTitleEnabled(true);
        }
        // The title is set before the base class updates the panel, so the base sees the resized
        // title.
        super.updatePanelState();
    }

    @Override
    public void updateActionBarTitle(int res) {
        super.updateActionBarTitle(res);
        // Refresh only while the drawer is closed; with the drawer open the title shown belongs to
        // the drawer.
        if (navigationDrawer != null && !navigationDrawer.isDrawerOpen()) {
            updatePanelState();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Must run after super.finish() so the reverse slide replaces the default close animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate() builds the window, or the
        // request fails.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        initLayout(R.layout.activity_media);

        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        initSlidingPanel();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, MusicLibraryFragment.newInstance(), "MusicLibraryFragment")
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title refresh happens only when the menu was inflated here; otherwise the base class
        // handles the menu.
        if (inflateMenu(R.menu.ab_myphone, menu)) {
            updatePanelState();
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }
}
