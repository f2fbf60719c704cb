/*
 * Gives this activity the same slide transitions as the other base activity, but inflates the
 * media-list menu. The edit action goes only to a list fragment in the container, which then
 * enters selection mode.
 */
package com.lge.media.lgxboom;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public abstract class BaseDrawerActivity extends LgxBoomBaseActivity {

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (inflateMenu(R.menu.ab_media_list, menu)) {
            updatePanelState();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cast assumes the container holds a BaseListFragment; with no fragment there, the
        // edit item falls through to the superclass.
        BaseListFragment fragment = (BaseListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container);

        if (fragment != null && item.getItemId() == R.id.edit_playlist) {
            fragment.enterSelectionMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
