/*
 * Binds one playlist row from a cursor whose columns follow MediaStore audio names plus an
 * album_art column: title, artist, duration, selection state and cover art. The row's layout
 * depends on the inherited selectionMode flag and on whether the owning PlaylistFragment enables
 * drag sorting. Cover art given as a content URI is resolved by an AlbumArtLoaderTask kept in
 * pendingLoads by cursor position. Until ImageLoader holds a resolved URI, loadArtwork is called
 * with null. On each such bind, loads for rows outside the list's visible range are cancelled.
 */
package com.lge.media.lgxboom.playlists;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.lgxboom.AlbumArtCursorAdapter;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.ImageLoader;

public class PlaylistCursorAdapter extends AlbumArtCursorAdapter {

	public PlaylistCursorAdapter(Context context, Cursor c, BaseMusicFragment fragment) {
		super(context, c, fragment);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Set the title, artist and duration for the list
		TextView titleView = (TextView) view.findViewById(R.id.list_item_title);
		titleView.setSelected(true);
		String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
		titleView.setText(title);
		TextView artistView = (TextView) view.findViewById(R.id.list_item_subtitle);
		artistView.setSelected(true);
		artistView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
		long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
		TextView durationView = (TextView) view.findViewById(R.id.list_item_desc);
		durationView.setText(AppUtils.formatDuration(duration));
		// Screen readers hear the localized duration, with the selected label appended only for
		// the row at selectedPosition, e.g. the row at position 4 when selectedPosition is 4.
		durationView.setContentDescription(AppUtils.formatDurationLocalized(context, duration) +
				(selectedPosition == cursor.getPosition() ? ", " + context.getString(R.string.label_selected) : ""));
		// Set the album art for the list
		ImageView coverArt = (ImageView) view.findViewById(R.id.list_item_cover_art);
		// Stays null when the album_art column is null, and then loadArtwork is called with null.
		Uri uri = null;
		String artUri = cursor.getString(cursor.getColumnIndex("album_art"));
		if (artUri != null) {
			uri = Uri.parse(artUri);
		}
		ImageButton itemMenu = (ImageButton) view.findViewById(R.id.list_item_overflow_menu);
		styleTitle(titleView, cursor.getPosition());
		int currPosition = cursor.getPosition();
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_item_check_box);
		View spaceLeft = view.findViewById(R.id.space_list_normal_left);
		View spaceRight = view.findViewById(R.id.space_list_normal_right);
		ImageView dragHandle = (ImageView) view.findViewById(R.id.list_item_drag_sort_handle);
		if (selectionMode) {
			checkBox.setVisibility(View.VISIBLE);
			// Casts clickListener to PlaylistFragment here and below, so this adapter only works
			// when its listener is a PlaylistFragment; any other type throws ClassCastException.
			checkBox.setChecked(((PlaylistFragment) clickListener).isSelected(currPosition));
			spaceLeft.setVisibility(View.GONE);
			itemMenu.setVisibility(View.GONE);
			if (((PlaylistFragment) clickListener).isDragSortEnabled()) {
				// INVISIBLE keeps the space the duration occupies in the layout, unlike GONE.
				durationView.setVisibility(View.INVISIBLE);
				dragHandle.setVisibility(View.VISIBLE);
			} else {
				spaceRight.setVisibility(View.VISIBLE);
			}
		} else {
			// Cursor adapters reuse row views, so normal mode resets each view that selection mode
			// changes, since a reused row may last have been bound in selection mode.
			checkBox.setVisibility(View.GONE);
			spaceLeft.setVisibility(View.VISIBLE);
			durationView.setVisibility(View.VISIBLE);
			dragHandle.setVisibility(View.GONE);
			bindButton(itemMenu, cursor.getPosition());
			itemMenu.setContentDescription(context.getString(R.string.label_list_overflow, title));
			spaceRight.setVisibility(View.GONE);
		}

		// Only content-scheme URIs go through the asynchronous loader; other non-null URIs go
		// straight to loadArtwork.
		if (uri != null && uri.toString().startsWith(ContentResolver.SCHEME_CONTENT)) {
			int firstPosition = ((PlaylistFragment) clickListener).listView.getFirstVisiblePosition();
			int lastPosition = ((PlaylistFragment) clickListener).listView.getLastVisiblePosition();
			// Cancel art loading for rows that scrolled out of view
			synchronized (AlbumArtLoaderTask.class) {
			// Scans every cursor position, not just pending keys: with first=3 and last=10, loads
			// pending at 1 and 12 are cancelled and removed, while one at 5 keeps running.
			for (int i = 0; i < cursor.getCount(); i++) {
				if (pendingLoads.get(i, null) != null && (i < firstPosition || i > lastPosition)) {
					pendingLoads.get(i).cancel();
					pendingLoads.remove(i);
				}
			}
			// When ImageLoader has no resolved URI yet, at most one task per position is started;
			// an existing pending task is left alone, so no duplicate load begins.
			if (ImageLoader.getResolvedUri(uri) == null) {
				if (pendingLoads.get(cursor.getPosition(), null) == null) {
					AlbumArtLoaderTask loaderTask = new AlbumArtLoaderTask(context, cursor.getPosition(), uri,
							coverArt, handler);
					pendingLoads.put(cursor.getPosition(), loaderTask);
					loaderTask.start();
				}
				// Clearing uri makes loadArtwork run without art for now; the task started above
				// was given coverArt and handler.
				uri = null;
			} else {
				uri = ImageLoader.getResolvedUri(uri);
			}
			}
		}
		loadArtwork(context, coverArt, uri);
	}
}
