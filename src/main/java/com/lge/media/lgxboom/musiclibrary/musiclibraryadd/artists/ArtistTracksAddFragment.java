/*
 * Lists one artist's tracks for adding. The artist Playlist arrives through the fragment
 * arguments, and a cursor loader queries external audio by that artist id. Each row becomes a Song
 * whose album-name and album-art slots carry the artist's title and image. When loading finishes,
 * the adapter receives the new items, the now-playing marker and the empty view are updated, and
 * the action bar shows the artist name.
 */
package com.lge.media.lgxboom.musiclibrary.musiclibraryadd.artists;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Playlist;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.ParentTracksAddFragment;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.tracks.TrackListAdapter;
import com.lge.media.lgxboom.widget.albumcursor.MediaCursorLoader;

import java.util.List;

public class ArtistTracksAddFragment extends ParentTracksAddFragment {

	private Playlist artist;

	/**
	 * The artist is stored under "key_artist" and read back in onCreate, so it comes back whenever
	 * the fragment is re-created from its arguments.
	 */
	public static ArtistTracksAddFragment newInstance(Parcelable artist) {
		ArtistTracksAddFragment f = new ArtistTracksAddFragment();
		Bundle args = new Bundle();
		args.putParcelable("key_artist", artist);
		f.setArguments(args);
		return f;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		// Selects rows whose ARTIST_ID equals the artist's id, ordered by track number. The album
		// id column is passed to MediaCursorLoader as its last argument.
		return new MediaCursorLoader(getActivity(),
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				trackProjection,
				MediaStore.Audio.Media.ARTIST_ID + "=?",
				new String[] { Long.toString(artist.getId()) },
				MediaStore.Audio.Media.TRACK + " ASC",
				MediaStore.Audio.Media.ALBUM_ID
		);
	}

	@Override
	protected Song toMediaItem(Cursor cursor) {
		// Columns are looked up by name for every row. Any column missing from trackProjection
		// makes getColumnIndex return -1.
		final int columnId =            cursor.getColumnIndex(MediaStore.Audio.Media._ID);
		final int columnTitle =         cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
		final int columnArtistName =    cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
		final int columnDuration =      cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
		final int columnAlbumId =       cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
		final int columnDataPath =      cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
		final int columnSize =          cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
		final int columnMimeType =      cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);

		// The third and fourth arguments come from the artist, not the cursor, so every song of
		// this list shares its title and image there.
		return new Song(cursor.getLong(columnId),
				cursor.getString(columnTitle),
				artist.getTitle(),
				artist.getImageUri(),
				cursor.getString(columnArtistName),
				cursor.getLong(columnDuration),
				cursor.getLong(columnAlbumId),
				Uri.parse(cursor.getString(columnDataPath)),
				cursor.getLong(columnSize),
				cursor.getString(columnMimeType));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The base handler runs first, and then readItemsFromCursor builds the Song list the
		// adapter shows.
		super.onLoadFinished(loader, cursor);
		((TrackListAdapter) listAdapter).setItems(readItemsFromCursor());

		updateNowPlaying(BasePlaybackService.getCurrentIndex());

		// Runs after the items are set, so the empty view reflects the new list.
		updateEmptyView();
	}

	@Override
	public List<Song> getItems() {
		return ((TrackListAdapter) listAdapter).getItems();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final ActionBar actionBar = getActionBarCompat();
		if (actionBar != null) {
			// A null artist, or one whose title matches MediaStore's unknown marker ignoring case,
			// shows the localized unknown-artist string.
			if (artist == null || (artist.getTitle().equalsIgnoreCase(MediaStore.UNKNOWN_STRING))) {
				actionBar.setTitle(R.string.artist_unknown);
			} else
				actionBar.setTitle(artist.getTitle());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate, before onActivityCreated and toMediaItem use it.
		artist = (Playlist) getArguments().getParcelable("key_artist");
	}
}
