/*
 * Binds media-store cursor rows to song rows with sticky alphabetical section headers, selection
 * checkboxes, overflow buttons and album art. Clicks and long clicks go back to the owning
 * BaseTracksFragment by cursor position, so row positions must line up with the fragment's song
 * list. swapCursor rebuilds the KoreanAlphabetIndexer from the title column, and getHeaderId and
 * getHeaderView depend on it. bindView starts background album-art tasks for unresolved content
 * URIs, cancels tasks for rows outside the visible range, and tracks them in the inherited
 * pendingLoads map.
 */
package com.lge.media.lgxboom.songs;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.lgxboom.AlbumArtCursorAdapter;
import com.lge.media.lgxboom.BaseListFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.ImageLoader;
import com.lge.media.lgxboom.widget.KoreanAlphabetIndexer;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SongsAdapter extends AlbumArtCursorAdapter implements StickyListHeadersAdapter {

    /**
     * Caches the title view so findViewById runs only when a header view is first inflated.
     */
    class HeaderHolder {
        TextView title;
    }

    /**
     * Starts true; BaseTracksFragment sets it from the selection-mode state.
     */
    private boolean longClickable = true;
    private BaseTracksFragment fragment;
    /**
     * Null until a cursor with at least one row is swapped in; header lookups need it to be set.
     */
    private KoreanAlphabetIndexer sectionIndexer;

    public SongsAdapter(Context context, Cursor c, BaseTracksFragment fragment) {
        super(context, c, fragment);
        this.fragment = fragment;
    }

    private void onItemClick(int position, View view) {
        fragment.playAt(position);
    }

    /**
     * Marks the pressed song as selected, then switches the fragment into selection mode. Returns
     * false while songs are still unloaded, leaving the long click unconsumed.
     */
    private boolean onItemLongClick(int position, View view) {
        List<Song> songList = this.fragment.getItems();
        if (songList != null) {
            Song targetSong = songList.get(position);
            if (targetSong != null) targetSong.selected = true;
            fragment.enterSelectionMode();
            return true;
        }
        return false;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows in the same section share a header id, so the sticky list draws one header per
        // section.
        return sectionIndexer.getSectionForPosition(position);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;

        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = inflater.inflate(R.layout.header_sticky_header_list, parent, false);

            holder.title = (TextView) convertView.findViewById(android.R.id.text1);

            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        int section = sectionIndexer.getSectionForPosition(position);
        // The section number indexes the indexer's labels; the content description adds an indexer
        // label for screen readers.
        holder.title.setText((CharSequence) sectionIndexer.getSections()[section]);
        holder.title.setContentDescription(holder.title.getText() + ", " + context.getString(R.string.label_indexer));

        return convertView;
    }

    public void setLongClickable(boolean longClickable) {
        this.longClickable = longClickable;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Captured as a local value because the cursor moves on after binding, so each lambda
        // keeps the position of its own row.
        int position = cursor.getPosition(); //record position
        view.setFocusable(true);
        view.setClickable(true);
        view.setOnClickListener(v -> onItemClick(position, v));
        view.setOnLongClickListener(v -> onItemLongClick(position, v));
        // Set on every bind because recycled row views keep the setting from their previous row.
        view.setLongClickable(longClickable);

        CheckBox chk = (CheckBox) view.findViewById(R.id.list_item_check_box);
        View space_left = view.findViewById(R.id.space_list_normal_left);
        View space_right = view.findViewById(R.id.space_list_normal_right);
        //if editting mode
        if (selectionMode) {
            chk.setVisibility(View.VISIBLE);
            // The checkbox state comes from the fragment's selection, looked up by cursor
            // position.
            chk.setChecked(((BaseListFragment) fragment).isSelected(cursor.getPosition()));
            space_left.setVisibility(View.GONE);
        } else {
            chk.setVisibility(View.GONE);
            space_left.setVisibility(View.VISIBLE);
        }

        TextView title = (TextView) view.findViewById(R.id.list_item_title);
        title.setSelected(true);
        String _title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        title.setText(_title);

        TextView subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
        subtitle.setSelected(true);
        String _artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        // A null artist, or the media store's unknown marker, is shown as the localized
        // unknown-artist text.
        subtitle.setText((_artist == null || _artist.equals(MediaStore.UNKNOWN_STRING)) ? context.getResources().getString(R.string.artist_unknown) : _artist);

        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
        TextView desc = (TextView) view.findViewById(R.id.list_item_desc);
        desc.setText(AppUtils.formatDuration(duration));
        // The spoken duration gets a "selected" suffix only when this row is the adapter's
        // selectedPosition.
        desc.setContentDescription(AppUtils.formatDurationLocalized(context, duration) + ((selectedPosition == position) ? ", " + context.getString(R.string.label_selected) : ""));

        ImageView cover = (ImageView) view.findViewById(R.id.list_item_cover_art);
        ImageButton overflowMenu = (ImageButton) view.findViewById(R.id.list_item_overflow_menu);
        // The overflow button is bound only outside selection mode and while the activity is
        // neither editing nor selecting; otherwise it is hidden and the right spacer fills its
        // place.
        if (!selectionMode && !LgxBoomBaseActivity.readyFlags().isEditing && !LgxBoomBaseActivity.readyFlags().isSelecting) {
            bindButton(overflowMenu, cursor.getPosition());
            overflowMenu.setContentDescription(context.getString(R.string.label_list_overflow, _title));
            space_right.setVisibility(View.GONE);
        } else {
            overflowMenu.setVisibility(View.GONE);
            space_right.setVisibility(View.VISIBLE);
        }

        styleTitle(title, cursor.getPosition());

        String album_art = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
        Uri imageUri = (album_art == null) ? null : Uri.parse(album_art);
        // Only content URIs go through the asynchronous path; other non-null values go straight to
        // loadArtwork.
        if (imageUri != null && imageUri.toString().startsWith("content")) {
            int firstVisible = ((BaseTracksFragment) fragment).listView.getFirstVisiblePosition();
            int lastVisible = ((BaseTracksFragment) fragment).listView.getLastVisiblePosition();

            // Cancel tasks of rows outside the visible range
            synchronized (AlbumArtLoaderTask.class) {
            // The scan covers every cursor position, not just visible rows. For example, with rows
            // 10..20 visible, a pending task for row 3 is cancelled and removed.
            for (int i = 0, size = cursor.getCount(); i < size; i++) {
                if (pendingLoads.get(i, null) != null) {
                    if (i < firstVisible || i > lastVisible) {
                        pendingLoads.get(i).cancel();
                        pendingLoads.remove(i);
                    }
                }

            }

            // With no resolved URI yet, one task is started per row, and only if the row has none
            // pending. The row shows no art for now because imageUri is set to null; once
            // resolved, the cached result is used directly.
            if (ImageLoader.getResolvedUri(imageUri) == null) {
                if (pendingLoads.get(cursor.getPosition(), null) == null) {
                    AlbumArtLoaderTask task = new AlbumArtLoaderTask(context, cursor.getPosition(), imageUri, cover, handler);
                    pendingLoads.put(cursor.getPosition(), task);
                    task.start();
                }
                imageUri = null;
            } else {
                imageUri = ImageLoader.getResolvedUri(imageUri);
            }
            }
        }

        // A null imageUri here means the row has no art or its art is still loading.
        loadArtwork(context, cover, imageUri);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The base swap returns the previous cursor, which is handed back to the caller unchanged.
        Cursor c = super.swapCursor(cursor);

        if (cursor != null) {
            // The indexer is rebuilt only for a cursor with at least one row; a null or empty
            // cursor leaves the previous indexer in place.
            if (cursor.moveToFirst()) {
                sectionIndexer = new KoreanAlphabetIndexer(cursor, cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            }
        }

        return c;
    }
}
