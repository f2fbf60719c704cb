/*
 * Landscape counterpart of ArtistTracksActivity. It extends BaseDrawerActivity directly, uses
 * activity_media_no_player without setting up a sliding panel, and locks the navigation drawer
 * after placing the artist fragment. The artist Playlist is restored or built from the same keys
 * and saved under key_artist.
 */
package com.lge.media.lgxboom.tracks.artists;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Window;

import com.lge.media.lgxboom.BaseDrawerActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Playlist;

public class ArtistTracksActivityLandscape extends BaseDrawerActivity {
    protected Playlist artist;

    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Window features must be requested before any content view is set, so this call comes
        // before super.onCreate and initLayout.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        super.onCreate(savedInstanceState);

        initLayout(R.layout.activity_media_no_player);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);

        // Restores exactly as ArtistTracksActivity does. key_artist comes from saved state;
        // otherwise key_id, key_name, key_image and key_number_of_songs come from the intent.
        if (savedInstanceState != null) {
            this.artist = savedInstanceState.getParcelable("key_artist");
            isPendingResume = savedInstanceState.getBoolean("key_search_result", false);
        } else {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                artist = new Playlist(extras.getLong("key_id"),
                        extras.getString("key_name"),
                        (Uri) extras.getParcelable("key_image"),
                        extras.getInt("key_number_of_songs"));
                isPendingResume = extras.getBoolean("key_search_result", false);
            }
        }
        // Runs on recreation too, replacing any restored fragment with a new one for the same
        // artist.
        if (this.artist != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, ArtistTracksFragment.newInstance(this.artist))
                    .commit();
        }
        // lock the navigation drawer and the sliding panel
        if (navigationDrawer != null) {
            // navigationDrawer is set by initNavigationDrawer above. Both the locked flag and the
            // lock mode are applied so the drawer stays shut here.
            navigationDrawer.setDrawerLocked(true);
            navigationDrawer.applyDrawerLockMode(true);
        }
    }




    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putParcelable("key_artist", artist);
        super.onSaveInstanceState(outState);
    }

}
