/*
 * Abstract list screen for playlists stored in PlaylistDatabase. A loader fills listAdapter's
 * cursor, and each load or refresh rebuilds items, a list of Song objects whose indexes match
 * cursor positions and which carry the per-row selection flags. Selection flags survive rebuilds
 * by matching rows on the value read from _id, and takeSelectedRowIds turns them into database row
 * ids. Subclasses choose drag sorting through setupListView and supply the drop listener through
 * createDropListener. The database helper is obtained in onCreate and released in onDestroy.
 */
package com.lge.media.lgxboom.playlists;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lge.media.lgxboom.BaseListFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class PlaylistFragment extends BaseListFragment {

	// region Fields

	protected DragSortListView listView;

	protected TextView emptyView;

	private PlaylistDatabase dbHelper;

	private List<Song> items;

	/**
	 * Kept so refreshItems can dismiss an open item menu before the rows it refers to change.
	 */
	private PopupMenu itemMenu = null;

	// Bit 0 enables drag sorting
	private int dragSortFlags = 0;

	// endregion

	// region Properties

	protected DragSortListView.DropListener createDropListener() {
		// The default supplies no drop listener; subclasses that enable drag sorting override
		// this.
		return null;
	}

	public boolean isDragSortEnabled() {
		// Tests bit 0 only: flags 1 or 3 enable dragging, 2 does not.
		return (dragSortFlags & 1) > 0;
	}

	protected PlaylistDatabase getDbHelper() {
		return dbHelper;
	}

	// endregion

	// region Methods

	// Returns the row ids of the selected items and clears their selection
	protected List<Long> takeSelectedRowIds() {
		// Index i is used both for items and for the adapter, so items must match the cursor row
		// for row; each selected row's _id is collected and its flag cleared.
		List<Long> rowIds = new ArrayList<Long>();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).selected) {
				Cursor item = (Cursor) listAdapter.getItem(i);
				rowIds.add(item.getLong(item.getColumnIndex("_id")));
				items.get(i).selected = false;
			}
		}
		return rowIds;
	}

	protected void refreshItems() {
		// The open menu is tied to clickedPosition, which the requery below may make stale, so it
		// is dismissed first.
		if (itemMenu != null) {
			itemMenu.dismiss();
		}
		Cursor cursor = listAdapter.getCursor();
		if (cursor != null) {
			cursor.requery();
		}
		items = readItemsFromCursor();
		updateNowPlaying(BasePlaybackService.getCurrentIndex());
	}

	@Override
	protected Song toMediaItem(Cursor cursor) {
		int mediaIdIndex = cursor.getColumnIndex("media_id");
		int titleIndex = cursor.getColumnIndex("title");
		int artistIndex = cursor.getColumnIndex("artist");
		int albumIndex = cursor.getColumnIndex("album");
		int albumIdIndex = cursor.getColumnIndex("album_id");
		int durationIndex = cursor.getColumnIndex("duration");
		int albumArtIndex = cursor.getColumnIndex("album_art");
		int dataUriIndex = cursor.getColumnIndex("data");
		int sizeIndex = cursor.getColumnIndex("size");
		int mimeIndex = cursor.getColumnIndex("mime_type");
		// The _id column goes into the Song's last argument, and readItemsFromCursor matches
		// selections on getDateAdded.
		int dateAddedIndex = cursor.getColumnIndex("_id");
		// Null album art or data strings are replaced by an empty string before parsing, so
		// Uri.parse never receives null.
		return new Song(
				cursor.getLong(mediaIdIndex),
				cursor.getString(titleIndex),
				cursor.getString(albumIndex),
				Uri.parse(cursor.getString(albumArtIndex) != null ? cursor.getString(albumArtIndex) : ""),
				cursor.getString(artistIndex),
				cursor.getLong(durationIndex),
				cursor.getLong(albumIdIndex),
				Uri.parse(cursor.getString(dataUriIndex) != null ? cursor.getString(dataUriIndex) : ""),
				cursor.getLong(sizeIndex),
				cursor.getString(mimeIndex),
				cursor.getLong(dateAddedIndex)
		);
	}

	@Override
	public void refresh() {
		super.refresh();
		setActionBarTitle(getString(R.string.title_playlists));
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);
		items = readItemsFromCursor();
		updateNowPlaying(BasePlaybackService.getCurrentIndex());
		// The empty view, cleared in setupListView, is attached only after a load finishes, so no
		// empty message shows before the first results.
		if (listView != null && emptyView != null) {
			listView.setEmptyView(emptyView);
		}
	}

	protected void setupListView(View view, BaseAdapter adapter, int dragSortFlags) {
		// Requires the layout to contain a DragSortListView with id android.R.id.list; the flags
		// are stored before isDragSortEnabled reads them.
		listView = (DragSortListView) view.findViewById(android.R.id.list);
		this.dragSortFlags = dragSortFlags;
		if (this.isDragSortEnabled()) {
			DragSortController controller = new DragSortController(listView);
			controller.setDragHandleId(R.id.list_item_drag_sort_handle);
			controller.setSortEnabled(true);
			controller.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			listView.setFloatViewManager(controller);
			listView.setOnTouchListener(controller);
			listView.setDragEnabled(true);
			listView.setDropListener(createDropListener());
		} else {
			listView.setDragEnabled(false);
		}

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// Scroll events go to the inherited listAdapter rather than to the adapter argument.
		listView.setOnScrollListener(listAdapter);
		listView.setEmptyView(null);
	}

	@Override
	protected void onSelectionModeChanged(boolean enabled) {
		super.onSelectionModeChanged(enabled);
		if (listView != null) {
			// Long clicks are enabled only while selection mode is on.
			listView.setLongClickable(enabled);
		}
	}

	@Override
	public void enterSelectionMode() {
		super.enterSelectionMode();
		setActionBarTitle("");
	}

	@Override
	protected List<Song> getItems() {
		return items;
	}

	@Override
	public List<Song> readItemsFromCursor() {
		Cursor cursor = listAdapter.getCursor();
		// Capacity is preset to the adapter's count; rows are read from the first to the last,
		// leaving the list empty when the cursor is null or has no rows.
		List<Song> results = new ArrayList<Song>(listAdapter.getCount());

		if (cursor != null && cursor.moveToFirst()) {
			do {
				results.add(toMediaItem(cursor));
			} while (cursor.moveToNext());
		}

		// Carry the selection over to the rebuilt list
		for (Song i : items) {
			if (i.selected) {
				for (int j = 0; j < results.size(); j++) {
					// A nested scan: with 3 selected old items and 50 new rows, it makes up to 150
					// comparisons, stopping at the first match for each selected item.
					if (i.getDateAdded() == results.get(j).getDateAdded()) {
						results.get(j).selected = true;
						break;
					}
				}
			}
		}

		return results;
	}

	@Override
	public void onClick(View anchor) {
		itemMenu = new PopupMenu(getActivity(), anchor);
		itemMenu.setOnMenuItemClickListener(this);
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		String language = Locale.getDefault().getLanguage();
		// The sound capsule menu is offered only in Korean on devices that support feature 9
		int menuId = (btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().isSlotGroupFlagSet(9) &&
				language.equalsIgnoreCase(Locale.KOREAN.getLanguage()) && btService.getConnectedDevice().getCacheCount() > 0) ?
				R.menu.item_user_playlist_member_soundcapsule : R.menu.item_user_playlist_member;
		itemMenu.getMenuInflater().inflate(menuId, itemMenu.getMenu());
		Object tag = anchor.getTag(R.id.TAG_MEDIA_LIST_POSITION);
		// The row position comes from the anchor's TAG_MEDIA_LIST_POSITION tag; a missing tag
		// stores -1.
		this.clickedPosition = tag != null ? (int) tag : -1;
		itemMenu.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts empty so readItemsFromCursor can iterate it before the first load.
		items = new ArrayList<Song>();
		// Each getHelper here is paired with releaseHelper in onDestroy, since OpenHelperManager
		// counts its users.
		dbHelper = OpenHelperManager.getHelper(getActivity(), PlaylistDatabase.class);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			OpenHelperManager.releaseHelper();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_drag_sort_media_list, container, false);
		if (rootView != null) {
			emptyView = (TextView) rootView.findViewById(R.id.empty_song_list_view);
			this.rootView = rootView.findViewById(R.id.full_layout);
			contentView = rootView.findViewById(R.id.permission_view);
			TextView goToSettingsText = (TextView) rootView.findViewById(R.id.go_to_permission_settings_text);
			SpannableString goToSettings = new SpannableString(getString(R.string.permission_setting));
			// The span opens this app's system details page, where its permissions can be changed.
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					startActivity(new Intent(
							android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.fromParts("package", getActivity().getPackageName(), null)));
				}
			};
			goToSettings.setSpan(clickableSpan, 0, goToSettings.length(), 0);
			goToSettings.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.link_text_color)), 0, goToSettings.length(), 0);
			// LinkMovementMethod is needed for the ClickableSpan to receive taps.
			goToSettingsText.setMovementMethod(LinkMovementMethod.getInstance());
			goToSettingsText.setText(goToSettings, TextView.BufferType.SPANNABLE);
		}
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		if (!activityRef.get().isSelectionMode()) {
			super.onItemClick(adapter, view, position, id);
		} else {
			// In selection mode a tap only toggles this row's flag and redraws the list, so the
			// row's checkbox follows items.
			final Song itemInfo = items.get(position);
			if (itemInfo != null) {
				itemInfo.selected = !itemInfo.selected;
			}
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void startLoaders() {
		// restartLoader with id 0 drops any earlier loader and its data, so each call loads
		// afresh.
		getLoaderManager().restartLoader(0, null, this);
	}

	// endregion
}
