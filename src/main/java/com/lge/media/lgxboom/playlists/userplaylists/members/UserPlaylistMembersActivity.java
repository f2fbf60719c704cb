/*
 * Hosts the screen listing one user playlist's songs. It sets up the shared media layout, drawer
 * and sliding panel, then builds a UserPlaylistMembersFragment from the playlist id and name
 * carried in the launching intent's extras.
 */
package com.lge.media.lgxboom.playlists.userplaylists.members;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Window;

import com.lge.media.lgxboom.BaseActivity;
import com.lge.media.lgxboom.R;

/**
 * The Activity for showing the members of a playlist.
 */
public class UserPlaylistMembersActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate adds content; requesting them
        // later throws.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_media);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        initSlidingPanel();
        // With no extras, the container is left empty.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            // On recreation the fragment manager restores the earlier fragment, so building
            // another here would show a second copy.
            if (savedInstanceState == null) {
                this.getSupportFragmentManager().beginTransaction().replace(
                        R.id.container,
                        UserPlaylistMembersFragment.newInstance(args.getLong("_id"), args.getString("name"))
                ).commit();
            }
        }
    }

    @Override protected boolean isNavigationEnabled() { return false; }
}
