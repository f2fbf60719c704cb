/*
 * Base activity for media lists. It lays out activity_media with a navigation drawer and a sliding
 * panel, while reporting navigation as disabled. Subclasses such as ArtistTracksActivity call
 * super.onCreate first and then place their fragment in the container.
 */
package com.lge.media.lgxboom.tracks;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Window;

import com.lge.media.lgxboom.BaseDrawerActivity;
import com.lge.media.lgxboom.R;

public abstract class MediaListActivity extends BaseDrawerActivity {
    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FEATURE_ACTION_MODE_OVERLAY makes the action-mode bar draw over the content instead of
        // pushing it down.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        initLayout(R.layout.activity_media);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        initSlidingPanel();
    }
}
