/*
 * Lists the tracks of one album for picking. newInstance stores the album as an argument, onCreate
 * reads it into media, and onCreateLoader uses it to query MediaStore, so onCreate must run before
 * the loader is created. When the cursor arrives, onLoadFinished fills the shared
 * TrackListAdapter, marks the playing track and refreshes the empty view.
 */
package com.lge.media.lgxboom.musiclibrary.musiclibraryadd.tracks;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;

import com.lge.media.lgxboom.model.Album;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.ParentTracksAddFragment;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.tracks.TrackListAdapter;
import com.lge.media.lgxboom.widget.albumcursor.MediaCursorLoader;

import java.util.List;

/**
 * Picks tracks of one album, ordered by track number.
 */
public class TracksAddFragment extends ParentTracksAddFragment {

	private Album media;

	/**
	 * Any Parcelable is accepted, but onCreate assigns it to an Album field, so callers must pass
	 * an Album.
	 */
	public static TracksAddFragment newInstance(Parcelable media) {
		TracksAddFragment f = new TracksAddFragment();
		Bundle args = new Bundle();
		args.putParcelable("key_media", media);
		f.setArguments(args);
		return f;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		// The album id is bound as a selection argument, so album 42 gives "album_id=?" with
		// {"42"}, and rows come back in ascending track number. This throws if media is null.
		return new MediaCursorLoader(getActivity(),
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				trackProjection,
				MediaStore.Audio.Media.ALBUM_ID + "=?",
				new String[] { Long.toString(media.getId()) },
				MediaStore.Audio.Media.TRACK + " ASC",
				MediaStore.Audio.Media.ALBUM_ID);
	}

	@Override
	protected Song toMediaItem(Cursor cursor) {
		final int columnId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
		final int columnTitle = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
		final int columnArtistName = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
		final int columnDuration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
		final int columnAlbumId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
		final int columnDataPath = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
		final int columnSize = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
		final int columnMimeType = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);

		// The album title and cover come from the album, as in TracksFragment.
		return new Song(cursor.getLong(columnId),
				cursor.getString(columnTitle),
				media.getTitle(),
				media.getCoverArt(),
				cursor.getString(columnArtistName),
				cursor.getLong(columnDuration),
				cursor.getLong(columnAlbumId),
				Uri.parse(cursor.getString(columnDataPath)),
				cursor.getLong(columnSize),
				cursor.getString(columnMimeType));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The parent's handling runs first. The adapter's items are then replaced before the
		// now-playing index is applied, so the mark lands on the new list.
		super.onLoadFinished(loader, cursor);
		((TrackListAdapter) listAdapter).setItems(readItemsFromCursor());
		updateNowPlaying(BasePlaybackService.getCurrentIndex());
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
		// media is null only when no argument was stored; the title is then left as it is.
		if (actionBar != null && media != null) {
			actionBar.setTitle(media.getTitle());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		media = getArguments().getParcelable("key_media");
	}
}
