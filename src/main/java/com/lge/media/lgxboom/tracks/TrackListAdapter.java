/*
 * Binds MediaStore track rows to list items and loads album art for the rows on screen. bindView
 * reads columns by name from the cursor and toggles the checkbox and overflow button by selection
 * mode and the busy and locked ready flags. For art it either uses a Uri already resolved by
 * ImageLoader or queues an AlbumArtLoaderTask in pendingLoads, keyed by cursor position. Tasks for
 * rows outside the visible range are cancelled. items is a separate list of song models, filled by
 * the owning fragment after each load.
 */
package com.lge.media.lgxboom.tracks;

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
import com.lge.media.lgxboom.BaseListFragment;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TrackListAdapter extends AlbumArtCursorAdapter {
	/**
	 * setItems refills this same list in place, so a reference taken earlier from getItems sees
	 * the new songs.
	 */
	private List<Song> items = new ArrayList<Song>();

	public TrackListAdapter(final Context context, final Cursor c, final BaseMusicFragment fragment) {
		super(context, c, fragment);
	}

	/**
	 * Set the currently displayed items.
	 * 
	 * @param data
	 *            the new items
	 */
	public void setItems(final List<Song> data) {
		// Clearing comes first, so passing this very list as data would leave it empty. A null
		// data throws from addAll.
		this.items.clear();
		this.items.addAll(data);
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		/**
		 * We want to show/hide the check box
		 */
		final CheckBox cb_check = ((CheckBox) view.findViewById(R.id.list_item_check_box));
		final View space_left = view.findViewById(R.id.space_list_normal_left);
		final View space_right = view.findViewById(R.id.space_list_normal_right);
		// In selection mode the checkbox shows the fragment's selection state for this row, and
		// the left spacer is removed. clickListener must be a BaseListFragment for the cast.
		if(selectionMode){
			cb_check.setVisibility(View.VISIBLE);
			cb_check.setChecked(((BaseListFragment)clickListener).isSelected(cursor.getPosition()));
			space_left.setVisibility(View.GONE);
		} else {
			cb_check.setVisibility(View.GONE);
			space_left.setVisibility(View.VISIBLE);
		}


		/**
		 * Title of the row
		 */
		final TextView title = (TextView) view.findViewById(R.id.list_item_title);
		// A TextView scrolls as a marquee only while selected, if its layout uses marquee
		// ellipsizing.
		title.setSelected(true);
		title.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)));

		/**
		 * Subtitle for the row
		 */
		final TextView subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
		subtitle.setSelected(true);
		final String artistString = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
		// MediaStore reports a missing artist as the literal "<unknown>". Both that value and null
		// show the localized unknown-artist label.
		subtitle.setText(artistString == null || artistString.equals("<unknown>") ? context.getResources()
				.getString(R.string.artist_unknown) : artistString);

		/**
		 * Duration of the track
		 */
		final long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
		final TextView desc = (TextView) view.findViewById(R.id.list_item_desc);
		desc.setText(AppUtils.formatDuration(duration));
		// Screen readers hear the localized duration, followed by ", " and the selected label when
		// this row equals selectedPosition.
		desc.setContentDescription(new StringBuilder().append(
				AppUtils.formatDurationLocalized(context, duration)).append(
				this.selectedPosition == cursor.getPosition() ? ", " + context.getString(R.string.label_selected) : "")
				.toString());

		/**
		 * Cover-art
		 */
		final ImageView cover_art = (ImageView) view.findViewById(R.id.list_item_cover_art);
		final ImageButton overflow = (ImageButton) view.findViewById(R.id.list_item_overflow_menu);
		// The overflow button is bound only outside selection mode and while the app is neither
		// busy nor locked. Otherwise it is hidden and the right spacer takes its place.
		if(!this.selectionMode && !LgxBoomBaseActivity.readyFlags().busy && !LgxBoomBaseActivity.readyFlags().locked ) {
			bindButton(overflow, cursor.getPosition());

			overflow.setContentDescription(this.context.getString(R.string.label_list_overflow, cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.TITLE))));
			space_right.setVisibility(View.GONE);
		} else {
			overflow.setVisibility(View.GONE);
			space_right.setVisibility(View.VISIBLE);
		}


		styleTitle(title, cursor.getPosition());

		// "album_art" is read by name but is not in trackProjection, so the cursor has to carry
		// that column from its loader.
		final String album_art_str = cursor.getString(cursor.getColumnIndex("album_art"));
		Uri album_art_uri = album_art_str != null ? Uri.parse(album_art_str) : null;
		// Only content Uris go through the resolve-or-load path. Any other non-null Uri goes to
		// loadArtwork unchanged, and null means no art.
		if (album_art_uri != null && album_art_uri.toString().startsWith("content")) {
			// cancel the load tasks of rows that are not visible
			final int headerCount = ((BaseTrackListFragment) clickListener).listView.getHeaderViewsCount();
			final int firstItem = ((BaseTrackListFragment) clickListener).listView.getFirstVisiblePosition() - headerCount;
			final int lastItem = ((BaseTrackListFragment) clickListener).listView.getLastVisiblePosition() - headerCount;
			// The scan and the insertion below both hold the AlbumArtLoaderTask class lock, so
			// other code locking that class never sees pendingLoads half-changed.
			synchronized (AlbumArtLoaderTask.class) {
			// The loop checks every cursor position, so each bind costs time in proportion to the
			// total track count.
			for (int i = 0; i < cursor.getCount(); i++) {
				if (pendingLoads.get(i, null) != null
						&& (i < firstItem || i > lastItem)) {
					pendingLoads.get(i).cancel();
					pendingLoads.remove(i);
				}
			}

			// check if the album art uri is resolved already
			if (ImageLoader.getResolvedUri(album_art_uri) == null) {
				// no, so start a new task to load the album art
				if (pendingLoads.get(cursor.getPosition(), null) == null) {
					// A task starts only if none is pending for this position, so rebinding the
					// same row does not start duplicates. The task gets the ImageView and the
					// handler so it can deliver its result.
					final AlbumArtLoaderTask loadTask = new AlbumArtLoaderTask(
							this.context, cursor.getPosition(), album_art_uri,
							cover_art, handler);
					pendingLoads.put(cursor.getPosition(), loadTask);
					loadTask.start();
				}
				// Until the Uri is resolved the row is bound with no art. A later bind picks up
				// the resolved Uri through getResolvedUri.
				album_art_uri = null;
			} else {
				album_art_uri = ImageLoader.getResolvedUri(album_art_uri);
			}
			}
		}
		// loadArtwork, inherited from AlbumArtCursorAdapter, receives null, the resolved Uri, or a
		// non-content Uri.
		loadArtwork(context, cover_art, album_art_uri);

	}

	public List<Song> getItems() {
		return items;
	}
}
