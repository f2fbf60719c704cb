package com.lge.media.lgxboom.musiclibrary.musiclibraryadd;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

/**
 * Single-screen picker for adding songs to a new playlist; the navigation drawer is disabled.
 */
public class MusicLibraryAddActivity extends LgxBoomBaseActivity {
    private void replaceFragment(Fragment fragment, String tag) {

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .commit();

    }

    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        // Selection flags are cleared on every exit so the next picker does not inherit single or
        // multi select.
        readyFlags().reset();
    }

    @Override
    public void dispatchMessage(Message msg) {
        // While navigating, message 102 with arg1 0 closes the picker; other messages and states
        // go to the base class.
        if (isMultiJukeboxMode()) {
            switch (msg.what) {
                case 102:
                    if (msg.arg1 == 0) {
                        finish();
                    }
                    break;

                default:
                    super.dispatchMessage(msg);
                    break;
            }
        } else {
            super.dispatchMessage(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        initLayout(R.layout.activity_media_no_player);

        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        if (navigationDrawer != null) {
            navigationDrawer.setDrawerLocked(true);
        }

        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();

            View customView = getLayoutInflater().inflate(R.layout.actionbar_title_text_custom, null);

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(customView);
            TextView txtViewSetupTitleTop;
            String title = getString(R.string.new_playlist);
            // Same sizing rule as the library title: over 25 characters 80%, 21 to 25 90%.
            if (title.length() > 25) {
                SpannableStringBuilder actionBarTitleSsb = new SpannableStringBuilder(title);
                actionBarTitleSsb.setSpan(new RelativeSizeSpan(0.8f), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtViewSetupTitleTop = (TextView) findViewById(R.id.setup_title);
                txtViewSetupTitleTop.setText(actionBarTitleSsb);
            } else if (title.length() > 20) {
                SpannableStringBuilder actionBarTitleSsb = new SpannableStringBuilder(title);
                actionBarTitleSsb.setSpan(new RelativeSizeSpan(0.9f), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtViewSetupTitleTop = (TextView) findViewById(R.id.setup_title);
                txtViewSetupTitleTop.setText(actionBarTitleSsb);
            } else {
                txtViewSetupTitleTop = (TextView) findViewById(R.id.setup_title);
                txtViewSetupTitleTop.setText(title);
            }

            // The title lives in the custom view; the built-in title is cleared so it does not
            // show twice.
            getSupportActionBar().setTitle("");
        }
        replaceFragment(MusicLibraryAddTabsFragment.newInstance2(), "MusicLibrarySongAddFragment");

    }
}
