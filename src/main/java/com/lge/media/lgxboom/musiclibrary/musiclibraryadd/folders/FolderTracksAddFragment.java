/*
 * Lists the music files that sit directly inside one folder, for adding. The arguments give the
 * folder name, used as the action-bar title, and its path. The loader fetches every row with a
 * non-zero IS_MUSIC whose DATA contains the path, and onLoadFinished keeps only files with no
 * further slash after the path. The tracks list is rebuilt in place and also backs the
 * TrackAdapter made in onCreateView, which serves as both the update listener and the selection
 * listener. onMediaChanged drops entries whose file no longer exists.
 */
package com.lge.media.lgxboom.musiclibrary.musiclibraryadd.folders;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.lgxboom.ListUpdateListener;
import com.lge.media.lgxboom.SelectionListener;
import com.lge.media.lgxboom.TrackAdapter;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.ParentTracksAddFragment;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.widget.albumcursor.MediaCursorLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderTracksAddFragment extends ParentTracksAddFragment {

	private String directoryName;
	private String filePath;
	private String coverArtPath;

	/**
	 * The position notes are only for reading; toMediaItem looks columns up by name.
	 */
	protected static final String[] projection = {
			/* 0 */
			MediaStore.Audio.Media._ID,
			/* 1 */
			MediaStore.Audio.Media.TITLE,
			/* 2 */
			MediaStore.Audio.Media.ARTIST,
			/* 3 */
			MediaStore.Audio.Media.DURATION,
			/* 4 */
			MediaStore.Audio.Media.ALBUM,
			/* 5 */
			MediaStore.Audio.Media.ALBUM_ID,
			/* 6 */
			MediaStore.Audio.Media.DATA,
			/* 7 */
			MediaStore.Audio.Media.SIZE,
			/* 8 */
			MediaStore.Audio.Media.MIME_TYPE
	};

	/**
	 * Created in onCreate and handed to the adapter. It is cleared and refilled rather than
	 * replaced.
	 */
	private List<Song> tracks;
	private TrackAdapter adapter = null;

	public static FolderTracksAddFragment newInstance(String dirName, String path, int songs, String coverPath) {
		FolderTracksAddFragment f = new FolderTracksAddFragment();
		Bundle args = new Bundle();
		args.putString("DIRNAME", dirName);
		args.putString("FILEPATH", path);
		args.putInt("SONGCOUNT", songs);
		args.putString("COVERART", coverPath);
		f.setArguments(args);
		return f;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		// The LIKE pattern wraps filePath in %, so it matches the path anywhere in DATA,
		// subfolders included. Those are filtered in onLoadFinished. Rows sort by full path.
		return new MediaCursorLoader(activityRef.get(),
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				projection,
				MediaStore.Audio.Media.IS_MUSIC + " <>? AND " + MediaStore.Audio.Media.DATA + " like ?",
				new String[] { "0", "%" + filePath + "%" },
				MediaStore.Audio.Media.DATA + " ASC",
				MediaStore.Audio.Media.ALBUM_ID
		);
	}

	@Override
	protected Song toMediaItem(Cursor cursor) {
		final int columnId =            cursor.getColumnIndex(MediaStore.Audio.Media._ID);
		final int columnTitle =         cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
		final int columnArtistName =    cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
		final int columnAlbumName =     cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
		final int columnDuration =      cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
		final int columnAlbumId =       cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
		final int columnDataPath =      cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
		final int columnSize =          cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
		final int columnMimeType =      cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
		final int columnAlbumArtPath =  cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);

		return new Song(cursor.getLong(columnId),
				cursor.getString(columnTitle),
				cursor.getString(columnAlbumName),
				Uri.parse(cursor.getString(columnAlbumArtPath)),
				cursor.getString(columnArtistName),
				cursor.getLong(columnDuration),
				cursor.getLong(columnAlbumId),
				Uri.parse(cursor.getString(columnDataPath)),
				cursor.getLong(columnSize),
				cursor.getString(columnMimeType));
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	public void onLoaderReset(Loader<Cursor> loader) { }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Shows rootView and hides contentView, only when both views exist.
		if (rootView != null && contentView != null) {
			rootView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		}
		if (cursor != null) {
			final int columnDataPath =      cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			// The list is cleared for any returned cursor, even an empty one.
			tracks.clear();
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String dataPath = cursor.getString(columnDataPath);
					// Keep only files directly inside the folder, not in its subfolders
					String subPath = dataPath.substring(dataPath.indexOf(filePath) + filePath.length());
					// A row is kept only when no slash follows the folder path. For example, with
					// filePath "/music/rock/", "/music/rock/a.mp3" leaves "a.mp3" and is kept,
					// while "/music/rock/live/b.mp3" leaves "live/b.mp3" and is skipped.
					int nInd = subPath.indexOf("/");
					if(nInd == -1)
						tracks.add(toMediaItem(cursor));
					cursor.moveToNext();
				}
			}
		}
		// Also runs for a null cursor, which leaves the previous tracks untouched.
		adapter.notifyDataSetChanged();
		setProgressVisible(false);

		updateEmptyView();
	}

	/**
	 * The same TrackAdapter is returned here and from getCursorAdapter; it is null until
	 * onCreateView has run.
	 */
	@Override
	protected ListUpdateListener onPadsChanged() {
		return adapter;
	}

	@Override
	public List<Song> getItems() {
		return tracks;
	}

	@Override
	protected SelectionListener getCursorAdapter() {
		return adapter;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final ActionBar actionBar = getActionBarCompat();
		if (actionBar != null) {
			actionBar.setTitle(directoryName);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		directoryName = args.getString("DIRNAME");
		filePath = args.getString("FILEPATH");
		coverArtPath = args.getString("COVERART");

		tracks = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		if (v != null) {
			// Built only when the base class returned a view. The adapter gets the tracks list and
			// this fragment.
			adapter = new TrackAdapter(activityRef.get(), tracks, this);

			listView.setAdapter(adapter);
		}
		return v;
	}

	@Override
	public void onStop() {
		// Clears the adapter's cover cache on stop, provided the adapter was created.
		if (adapter != null) {
			adapter.clearCoverCache();
		}
		super.onStop();
	}

	@Override
	protected void onMediaChanged() {
		// Removing at i shifts later entries left, so i steps back to check the entry now at i.
		// With three tracks and the first one missing, index 0 is removed and then checked again.
		for (int i = 0; i < tracks.size(); i++) {
			File file = new File(tracks.get(i).getDataPath());
			if (!file.exists()) {
				tracks.remove(i);
				i--;
			}
		}
		// The now-playing marker is updated before the adapter redraws the pruned list.
		updateNowPlaying(BasePlaybackService.getCurrentIndex());
		adapter.notifyDataSetChanged();
	}
}
