/*
 * Gives this activity slide transitions on open and close and inflates the playlist-members action
 * bar menu. The edit item is routed to whatever fragment sits in the container: a list fragment
 * enters selection mode and the now-playing fragment enters edit mode.
 */
package com.lge.media.lgxboom;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lge.media.lgxboom.playlists.nowplaying.NowPlayingFragment;

public class BaseActivity extends LgxBoomBaseActivity {

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the reverse slide replaces the default exit animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (inflateMenu(R.menu.ab_playlist_members, menu)) {
            updatePanelState();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.edit_playlist) {
            BaseMusicFragment fragment = (BaseMusicFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            // Any other fragment type is ignored, but the edit item is still reported as handled.
            if (fragment instanceof BaseListFragment) {
                ((BaseListFragment) fragment).enterSelectionMode();
            } else if (fragment instanceof NowPlayingFragment) {
                ((NowPlayingFragment) fragment).enterEditMode();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
