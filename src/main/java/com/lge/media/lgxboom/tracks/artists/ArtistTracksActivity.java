/*
 * Shows one artist's tracks. It rebuilds the artist Playlist from saved state, or from the intent
 * extras (id, name, image Uri, song count), and places an ArtistTracksFragment for it.
 * onSaveInstanceState stores the artist under key_artist so recreation can find it.
 */
package com.lge.media.lgxboom.tracks.artists;

import android.net.Uri;
import android.os.Bundle;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Playlist;
import com.lge.media.lgxboom.tracks.MediaListActivity;

public class ArtistTracksActivity extends MediaListActivity {
    protected Playlist artist;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
        // With neither extras nor saved state the container stays empty. This also runs after
        // recreation, so a new fragment replaces the restored one.
        if (this.artist != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, ArtistTracksFragment.newInstance(this.artist))
                    .commit();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Stores the Playlist under the same key that onCreate reads back; the value may be null.
        outState.putParcelable("key_artist", artist);
        super.onSaveInstanceState(outState);
    }

}
