/*
 * Opens a RecordingFragment built with argument 0 inside a drawer layout without a player, tagged
 * "Mp3RecordingFragment". Results for request code 28 are passed to that fragment by tag, and
 * slide transitions run when the activity opens and finishes.
 */
package com.lge.media.lgxboom.device.soundcapsule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.device.recording.RecordingFragment;

public class SoundCapsuleRecordingActivity extends LgxBoomBaseActivity {
    private void showFragment(Fragment fragment, String tag) {
        // Replaces the container content without pushing it on the back stack, so Back finishes
        // the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
    }

    /**
     * Navigation item 55 does nothing here; any other id goes to the base activity.
     */
    @Override
    public void navigateToItem(int itemId) {
        if (itemId != 55) {
            super.navigateToItem(itemId);
        }
    }

    /**
     * The reverse slide must be set right after finish() so it applies to this exit.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 28 never reaches the base handler. It is forwarded to the tagged fragment
        // only when that fragment exists and is added, and is dropped otherwise.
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
            // The tag passed here is the key onActivityResult uses to find the fragment, so both
            // strings must stay equal.
            showFragment(RecordingFragment.newInstance(0), "Mp3RecordingFragment");
        }
    }
}
