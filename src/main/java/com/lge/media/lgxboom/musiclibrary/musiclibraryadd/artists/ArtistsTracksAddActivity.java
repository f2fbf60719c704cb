/*
 * Hosts ArtistTracksAddFragment for one artist. The artist is built from intent extras on first
 * launch or restored from saved state, and it is saved so that a re-created activity can rebuild
 * the fragment.
 */
package com.lge.media.lgxboom.musiclibrary.musiclibraryadd.artists;

import android.net.Uri;
import android.os.Bundle;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Playlist;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.MusicLibraryAddActivity2;

public class ArtistsTracksAddActivity extends MusicLibraryAddActivity2 {

	protected Playlist artist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			artist = savedInstanceState.getParcelable("key_artist");
		} else {
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// A missing key_number_of_songs extra reads as 0 through Bundle.getInt.
				artist = new Playlist(extras.getLong("key_id"),
						extras.getString("key_name"),
						(Uri) extras.getParcelable("key_image"),
						extras.getInt("key_number_of_songs"));
			}
		}

		// Without an artist no fragment is placed. On restore, a fresh fragment replaces whatever
		// was in the container.
		if (artist != null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, ArtistTracksAddFragment.newInstance(artist)).commit();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("key_artist", artist);
		super.onSaveInstanceState(outState);
	}
}
