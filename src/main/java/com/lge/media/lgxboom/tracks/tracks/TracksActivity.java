/*
 * Shows one album's track list by restoring the album from saved state or building it from intent
 * extras, then placing a TracksFragment for it in the container. The album's item list starts
 * empty and is filled later by the fragment's loader. The album is written back to saved state so
 * that a recreated activity rebuilds the same fragment.
 */
package com.lge.media.lgxboom.tracks.tracks;

import android.net.Uri;
import android.os.Bundle;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Album;
import com.lge.media.lgxboom.tracks.MediaListActivity;

import java.util.ArrayList;

public class TracksActivity extends MediaListActivity {

    protected Album media;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the intent, so the album survives recreation even when the extras
        // are gone.
        if (savedInstanceState != null) {
            media = savedInstanceState.getParcelable("key_media");
            isPendingResume = savedInstanceState.getBoolean("key_search_result", false);
        } else {
            final Bundle arg = getIntent().getExtras();
            if (arg != null) {
                // The track list starts empty and only the declared song count is known here.
                media = new Album(arg.getLong("key_id"),
                        arg.getString("key_title"),
                        arg.getString("album_key_artist"),
                        new ArrayList<>(),
                        arg.<Uri>getParcelable("album_key_uri"),
                        arg.getInt("album_key_number_of_songs"));
                isPendingResume = arg.getBoolean("key_search_result", false);
            }
        }

        // With no extras and no saved state nothing is shown. On recreation this replaces any
        // restored fragment with a fresh one built from the same album.
        if (media != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, TracksFragment.newInstance(media)).commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The album is stored before super runs, and onCreate reads it back under the same key.
        outState.putParcelable("key_media", media);
        super.onSaveInstanceState(outState);
    }
}
