/*
 * Binds each row of the merged genre cursor (id, name, "_count", "album_art") to a list item: a
 * title with a fallback name, a song-count subtitle, an overflow menu button and a cover image.
 * Cover URIs starting with "content" that ImageLoader has not yet resolved are handed to one
 * AlbumArtLoaderTask per position, kept in pendingLoads. Tasks for rows scrolled outside the
 * fragment list's visible window are cancelled. Until a task finishes, loadArtwork is called with
 * a null URI; once resolved, the resolved URI is passed instead.
 */
package com.lge.media.lgxboom.genres;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.lgxboom.AlbumArtCursorAdapter;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.util.ImageLoader;

public class GenresAdapter extends AlbumArtCursorAdapter {

    public GenresAdapter(Context context, Cursor c, BaseMusicFragment fragment) {
        super(context, c, fragment);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView titleView = (TextView) view.findViewById(R.id.list_item_title);
        // A null or empty name falls back to the genre_unknown string, and that final title is
        // also used in the menu button's content description below.
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));

        if (title == null || title.isEmpty()) {
            title = context.getResources().getString(R.string.genre_unknown);
        }

        titleView.setSelected(true);
        titleView.setText(title);

        TextView subTitleView = (TextView) view.findViewById(R.id.list_item_subtitle);

        subTitleView.setSelected(true);

        int nSongs = cursor.getInt(cursor.getColumnIndex("_count"));
        String subTitle;
        // Only counts above one take the plural string. For example, 7 gives other_songs with 7,
        // while 1, and also 0, give one_song.
        if (nSongs > 1) {
            subTitle = context.getResources().getString(R.string.other_songs, nSongs);
        } else {
            subTitle = context.getResources().getString(R.string.one_song, nSongs);
        }
        subTitleView.setText(subTitle);

        ImageButton menuButton = (ImageButton) view.findViewById(R.id.list_item_overflow_menu);

        // The cursor position is passed so the overflow menu acts on this row;
        // GenresFragment.onMenuItemClick reads the row back by position.
        bindButton(menuButton, cursor.getPosition());

        menuButton.setContentDescription(this.context.getString(
            R.string.label_list_overflow, title));

        // In either add mode, rows act only as pickers, so the overflow menu is hidden.
        if (LgxBoomBaseActivity.readyFlags().playlistAddMode || LgxBoomBaseActivity.readyFlags().libraryAddMode) {
            menuButton.setVisibility(View.GONE);
        }

        ImageView albumArt = (ImageView) view.findViewById(R.id.list_item_cover_art);
        String albumArtUriStr = cursor.getString(cursor.getColumnIndex("album_art"));
        Uri albumArtUri = null;

        if (albumArtUriStr != null) {
            albumArtUri = Uri.parse(albumArtUriStr);
        }

        // Only content URIs go through the async path. Any other non-null URI, such as a plain
        // file path, is passed straight to loadArtwork.
        if (albumArtUri != null && albumArtUri.toString().startsWith("content")) {
            // clickListener is cast to GenresFragment to read the visible range of its list, which
            // the sweep below needs.
            int firstVisibleIndex = ((GenresFragment) clickListener).listView.getFirstVisiblePosition();
            int lastVisibleIndex = ((GenresFragment) clickListener).listView.getLastVisiblePosition();

            // Locks on the AlbumArtLoaderTask class object, so this sweep and registration cannot
            // interleave with other code holding the same lock.
            synchronized (AlbumArtLoaderTask.class) {
            // Every position is checked, not just this row. For example, with rows 10..20 visible,
            // a pending task at 3 or 25 is cancelled and removed, while one at 15 is kept.
            for (int i = 0; i < cursor.getCount(); i++) {
                if (pendingLoads.get(i, null) != null
                    && (i < firstVisibleIndex || i > lastVisibleIndex)) {
                    pendingLoads.get(i).cancel();
                    pendingLoads.remove(i);
                }
            }

            if (ImageLoader.getResolvedUri(albumArtUri) == null) {
                // At most one task per position: a row rebound while its load is pending does not
                // start a second task.
                if (pendingLoads.get(cursor.getPosition(), null) == null) {
                    AlbumArtLoaderTask task = new AlbumArtLoaderTask(this.context, cursor.getPosition(),
                            albumArtUri, albumArt, handler);

                    pendingLoads.put(cursor.getPosition(), task);
                    task.start();
                }
                // Not resolved yet: the background thread fills in the cover art later
                albumArtUri = null;
            } else {
                albumArtUri = ImageLoader.getResolvedUri(albumArtUri);
            }
            }
        }

        loadArtwork(context, albumArt, albumArtUri);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // The superclass inflates the row. Its description view is made INVISIBLE, so it keeps its
        // space in the layout, unlike GONE.
        View view = super.newView(context, cursor, viewGroup);
        View desc = view.findViewById(R.id.list_item_desc);

        desc.setVisibility(View.INVISIBLE);
        return view;
    }
}
