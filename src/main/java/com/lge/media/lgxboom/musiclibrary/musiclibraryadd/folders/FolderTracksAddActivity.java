/*
 * Shows one folder's tracks by placing a FolderTracksAddFragment built from the DIRNAME, FILEPATH,
 * SONGCOUNT and COVERART extras.
 */
package com.lge.media.lgxboom.musiclibrary.musiclibraryadd.folders;

import android.os.Bundle;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.MusicLibraryAddActivity2;

public class FolderTracksAddActivity extends MusicLibraryAddActivity2 {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle extras = getIntent().getExtras();
		// Runs only on first creation. After re-creation, the fragment manager brings back the
		// fragment that was already placed.
		if (extras != null && savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.container,
					FolderTracksAddFragment.newInstance(extras.getString("DIRNAME"),
							extras.getString("FILEPATH"),
							extras.getInt("SONGCOUNT"), extras.getString("COVERART"))).commit();
		}

	}
}
