/*
 * Shows DjModeMixOnFragment for the current playback track in a layout without an action bar, and
 * passes selected activity results on to it.
 */
package com.lge.media.lgxboom.device.djmode;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.playback.BasePlaybackService;

public class DjModeMixOnActivity extends LgxBoomBaseActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for requests 3 and 15 are forwarded, and only to the fragment found by
        // TAG; the base class still sees every result.
        if (requestCode == 3 || requestCode == 15) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(DjModeMixOnFragment.TAG);
            if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the theme is in force when the window is created.
        if (Build.VERSION.SDK_INT >= 23) {
            this.setTheme(R.style.Theme_XBoom_Black);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_actionbar);

        if (Build.VERSION.SDK_INT >= 23) {
            setStatusBarDarkMode(this, false);
        }

        // Runs on every creation, restores included, so a new fragment built from the track
        // current at that moment replaces any restored one; the TAG is what onActivityResult uses
        // to find it.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, DjModeMixOnFragment.newInstance(BasePlaybackService.getCurrentTrackFromList()), DjModeMixOnFragment.TAG)
                .commit();
    }
}
