/*
 * Hosts one RecordingFragment, created with argument 1 and tagged "Mp3RecordingFragment", in a
 * drawer layout with no player. Slide animations play on entry and on finish, and results for
 * request code 28 go to that fragment by its tag.
 */
package com.lge.media.lgxboom.device.samplercreator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.device.recording.RecordingFragment;

public class SamplerCreatorActivity extends LgxBoomBaseActivity {
    private void showFragment(Fragment fragment, String tag) {
        // Replaces whatever is in the container without adding the change to the back stack, so
        // Back finishes the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
    }

    /**
     * Item 55 is ignored here; every other id goes to the base activity's navigation.
     */
    @Override
    public void navigateToItem(int itemId) {
        if (itemId != 55) {
            super.navigateToItem(itemId);
        }
    }

    /**
     * overridePendingTransition has to come right after finish() to replace the exit animation, so
     * these two calls keep this order.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 28 bypasses the base handler. If the tagged fragment is missing or not added,
        // that result is dropped.
        if (requestCode != 28) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        RecordingFragment fragment = (RecordingFragment) getSupportFragmentManager().findFragmentByTag("Mp3RecordingFragment");
        if (fragment != null && fragment.isAdded()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        initLayout(R.layout.activity_media_no_player);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        // A restored state already holds the fragment.
        if (savedInstanceState == null) {
            // This tag must match the one looked up in onActivityResult, or results for code 28
            // never reach the fragment.
            showFragment(RecordingFragment.newInstance(1), "Mp3RecordingFragment");
        }
    }
}
