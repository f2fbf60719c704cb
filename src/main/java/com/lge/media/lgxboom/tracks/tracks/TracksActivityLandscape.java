/*
 * Landscape variant of the album track screen, hosted in a drawer activity that uses the
 * player-less layout. It sets up layout and drawer first, then restores the album from saved state
 * or intent extras, shows a TracksFragment for it, and locks the navigation drawer. showsPlayer
 * reports false so the base activity treats this screen as having no player.
 */
package com.lge.media.lgxboom.tracks.tracks;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Window;

import com.lge.media.lgxboom.BaseDrawerActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Album;

import java.util.ArrayList;

public class TracksActivityLandscape extends BaseDrawerActivity {

    protected Album media;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and before any content is set,
        // or the request fails.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        super.onCreate(savedInstanceState);
        initLayout(R.layout.activity_media_no_player);
        // The drawer must exist before the lock at the end of onCreate, which is skipped when
        // navigationDrawer stays null.
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);

        // Saved state takes priority over the intent so that the album survives recreation.
        if (savedInstanceState != null) {
            media = savedInstanceState.getParcelable("key_media");
            isPendingResume = savedInstanceState.getBoolean("key_search_result", false);
        } else {
            final Bundle arg = getIntent().getExtras();
            if (arg != null) {
                // Only the declared song count is known here; the fragment's loader fills the
                // empty track list.
                media = new Album(arg.getLong("key_id"),
                        arg.getString("key_title"),
                        arg.getString("album_key_artist"),
                        new ArrayList<>(),
                        arg.<Uri>getParcelable("album_key_uri"),
                        arg.getInt("album_key_number_of_songs"));
                isPendingResume = arg.getBoolean("key_search_result", false);
            }
        }

        if (media != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, TracksFragment.newInstance(media)).commit();
        }

        // Both calls pass true, which keeps the drawer fixed on this screen.
        if (navigationDrawer != null) {
            navigationDrawer.setDrawerLocked(true);
            navigationDrawer.applyDrawerLockMode(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before super, under the key that onCreate reads back.
        outState.putParcelable("key_media", media);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean showsPlayer() {
        return false;
    }
}
