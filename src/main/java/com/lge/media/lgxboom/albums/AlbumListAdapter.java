/*
 * Turns album or artist cursor rows into list rows and supplies the sticky section headers above
 * them. The constructor takes the column names, so one adapter serves both lists. swapCursor
 * rebuilds the section indexer, and getHeaderId and getHeaderView read it. bindView fills the
 * title, subtitle, count and cover of one row. Content-URI covers not yet resolved get a
 * background task, kept in the inherited pendingLoads under the cursor position. Before that,
 * tasks for rows outside the visible range are cancelled and dropped.
 */
package com.lge.media.lgxboom.albums;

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
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.util.ImageLoader;
import com.lge.media.lgxboom.widget.KoreanAlphabetIndexer;
import com.lge.media.lgxboom.widget.StickyHeaderListViewFix;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Rows of the album and artist lists: a title column, an optional subtitle column, a song count
 * column and the "album_art" column added by the loaders, with sticky section headers built from
 * the title.
 */
public class AlbumListAdapter extends AlbumArtCursorAdapter implements StickyListHeadersAdapter {

    /**
     * Stored as the header view's tag, so a recycled header reuses its title view without another
     * findViewById.
     */
    class HeaderHolder {
        TextView title;
    }

    private final String titleColumn;
    private final String subtitleColumn;
    private final String countColumn;
    private final StickyHeaderListViewFix listView;
    /**
     * Stays null until swapCursor receives a non-empty cursor; the header methods check for null
     * and then give id 0 and leave the title text alone.
     */
    private KoreanAlphabetIndexer sectionIndexer;

    /**
     * subtitleColumn may be null, which hides the subtitle. titleColumn, countColumn and
     * "album_art" are looked up with getColumnIndex on every bind, so the cursor must contain
     * them.
     */
    public AlbumListAdapter(Context context, Cursor c, BaseMusicFragment fragment, StickyHeaderListViewFix listView,
                            String titleColumn, String subtitleColumn, String countColumn) {
        super(context, c, fragment);
        this.listView = listView;
        this.titleColumn = titleColumn;
        this.subtitleColumn = subtitleColumn;
        this.countColumn = countColumn;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows in the same section return the same id, so the list draws one header per section.
        // With no indexer every row returns 0 and shares a single header.
        return sectionIndexer != null ? sectionIndexer.getSectionForPosition(position) : 0;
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

        // Without an indexer the title keeps whatever text the inflated or recycled view already
        // had.
        if (sectionIndexer != null) {
            int section = sectionIndexer.getSectionForPosition(position);
            holder.title.setText((CharSequence) sectionIndexer.getSections()[section]);
        }
        // Screen readers hear the section text followed by the indexer label, for example "B, "
        // plus that label.
        holder.title.setContentDescription(holder.title.getText() + ", " + context.getString(R.string.label_indexer));

        return convertView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView title = (TextView) view.findViewById(R.id.list_item_title);
        title.setSelected(true);
        // The "<unknown>" and null replacement below applies only when the title column is the
        // artist column. Album titles are shown as they come.
        String name = cursor.getString(cursor.getColumnIndex(titleColumn));
        // MediaStore reports a missing artist tag as "<unknown>".
        title.setText(titleColumn.equals(MediaStore.Audio.ArtistColumns.ARTIST)
                && (name == null || name.equals(MediaStore.UNKNOWN_STRING))
                ? context.getString(R.string.artist_unknown) : name);

        TextView subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
        // Only the album list passes a subtitle column (its artist). A null value and MediaStore's
        // unknown marker both become the unknown-artist label.
        if (subtitleColumn != null) {
            subtitle.setSelected(true);
            String artist = cursor.getString(cursor.getColumnIndex(subtitleColumn));
            subtitle.setText(artist == null || artist.equals(MediaStore.UNKNOWN_STRING)
                    ? context.getString(R.string.artist_unknown) : artist);
            subtitle.setVisibility(View.VISIBLE);
        } else {
            subtitle.setVisibility(View.GONE);
        }

        int count = cursor.getInt(cursor.getColumnIndex(countColumn));
        TextView desc = (TextView) view.findViewById(R.id.list_item_desc);
        // A count of 5 uses the plural string with 5. Counts of 1 and 0 both use the singular
        // string.
        desc.setText(count > 1 ? context.getString(R.string.other_songs, count)
                : context.getString(R.string.one_song, count));

        // Album and artist rows open their tracks on a tap and have no overflow menu.
        ImageButton overflow = (ImageButton) view.findViewById(R.id.list_item_overflow_menu);
        overflow.setVisibility(View.GONE);

        ImageView cover = (ImageView) view.findViewById(R.id.list_item_cover_art);
        // The loader adds "album_art". A null or empty value yields no URI, so the row gets no
        // cover image.
        String art = cursor.getString(cursor.getColumnIndex("album_art"));
        Uri imageUri = (art == null || art.isEmpty()) ? null : Uri.parse(art);
        // Content URIs are resolved on loader threads, as in the song list.
        if (imageUri != null && imageUri.toString().startsWith("content")) {
            // The visible range decides which pending loads are still worth keeping.
            int firstVisible = listView.getFirstVisiblePosition();
            int lastVisible = listView.getLastVisiblePosition();

            // Reads and writes of pendingLoads happen under the AlbumArtLoaderTask class lock,
            // shared with any other code that locks the same class object.
            synchronized (AlbumArtLoaderTask.class) {
            // Walks every cursor position. With rows 10 to 20 visible, a pending task for row 3 is
            // cancelled and removed.
            for (int i = 0, size = cursor.getCount(); i < size; i++) {
                if (pendingLoads.get(i, null) != null && (i < firstVisible || i > lastVisible)) {
                    pendingLoads.get(i).cancel();
                    pendingLoads.remove(i);
                }
            }

            // On a cache miss, at most one task per position is started. The row is drawn without
            // a cover for now, and the task receives the cover view and handler.
            if (ImageLoader.getResolvedUri(imageUri) == null) {
                if (pendingLoads.get(cursor.getPosition(), null) == null) {
                    AlbumArtLoaderTask task = new AlbumArtLoaderTask(this.context, cursor.getPosition(), imageUri, cover, handler);
                    pendingLoads.put(cursor.getPosition(), task);
                    task.start();
                }
                imageUri = null;
            } else {
                // A cached result replaces the content URI with its resolved form.
                imageUri = ImageLoader.getResolvedUri(imageUri);
            }
            }
        }

        // Runs for every row, with null when there is no art or it is still resolving.
        loadArtwork(context, cover, imageUri);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // The previous cursor is returned to the caller as it is.
        Cursor old = super.swapCursor(cursor);

        // moveToFirst positions the cursor at row 0 before the indexer is built. A null or empty
        // cursor leaves the previous indexer in place.
        if (cursor != null && cursor.moveToFirst()) {
            sectionIndexer = new KoreanAlphabetIndexer(cursor, cursor.getColumnIndex(titleColumn));
        }

        return old;
    }
}
