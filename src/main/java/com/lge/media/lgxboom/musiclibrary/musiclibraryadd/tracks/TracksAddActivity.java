/*
 * Takes the album from the saved state or, on first start, builds it from the intent's extras,
 * then shows its tracks in a TracksAddFragment. The album is saved with the state for the next
 * restore.
 */
package com.lge.media.lgxboom.musiclibrary.musiclibraryadd.tracks;

import android.net.Uri;
import android.os.Bundle;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Album;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.MusicLibraryAddActivity2;

import java.util.ArrayList;

/**
 * Track picker for one album: the album's tracks in a TracksAddFragment.
 */
public class TracksAddActivity extends MusicLibraryAddActivity2 {

	protected Album media;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored activity uses the saved album instead of rebuilding it from the extras.
		if (savedInstanceState != null) {
			media = savedInstanceState.getParcelable("key_media");
		} else {
			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				media = new Album(extras.getLong("key_id"),
						extras.getString("key_title"),
						extras.getString("album_key_artist"),
						new ArrayList<>(),
						extras.<Uri>getParcelable("album_key_uri"),
						extras.getInt("album_key_number_of_songs"));
			}
		}

		// With no saved album and no extras, no fragment is added and the container stays empty.
		if (media != null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, TracksAddFragment.newInstance(media)).commit();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("key_media", media);
		super.onSaveInstanceState(outState);
	}
}
