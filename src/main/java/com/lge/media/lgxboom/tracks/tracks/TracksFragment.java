/*
 * Lists the songs of one album from the device media store under a header that shows the album's
 * title, artist, song count and blurred cover. newInstance packs the album into the arguments,
 * onCreate unpacks it, onCreateView builds the header and adapter, and onCreateLoader queries
 * audio rows for that album id. When loading finishes, the rows become Song objects through
 * toMediaItem and are stored on the album, which getItems then serves. The album object is the
 * shared state that ties these steps together.
 */
package com.lge.media.lgxboom.tracks.tracks;

import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.util.ImageLoader;
import com.lge.media.lgxboom.model.Album;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.tracks.BaseTrackListFragment;
import com.lge.media.lgxboom.tracks.TrackListAdapter;
import com.lge.media.lgxboom.widget.albumcursor.MediaCursorLoader;

import java.util.List;

public class TracksFragment extends BaseTrackListFragment {

    private Album media;

    /**
     * The album travels as a parcelable argument, so the fragment can be rebuilt from its
     * arguments after recreation.
     */
    public static TracksFragment newInstance(final Parcelable media) {
        final TracksFragment fragment = new TracksFragment();
        final Bundle args = new Bundle();
        args.putParcelable("key_media", media);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query keeps only external audio rows whose album id matches, sorted by track number
        // in ascending order. The id is passed as a selection argument rather than joined into the
        // selection text.
        return new MediaCursorLoader(getActivity(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                trackProjection,
                AudioColumns.ALBUM_ID + "=?",
                new String[]{Long.toString(media.getId())},
                AudioColumns.TRACK + " ASC",
                AudioColumns.ALBUM_ID);
    }

    @Override
    protected Song toMediaItem(Cursor cursor) {
        // Column indices are looked up by name for each row, so any column order in the projection
        // works.
        final int id = cursor.getColumnIndex(AudioColumns._ID);
        final int title = cursor.getColumnIndex(AudioColumns.TITLE);
        final int artist = cursor.getColumnIndex(AudioColumns.ARTIST);
        final int duration = cursor.getColumnIndex(AudioColumns.DURATION);
        final int albumId = cursor.getColumnIndex(AudioColumns.ALBUM_ID);
        final int path = cursor.getColumnIndex(AudioColumns.DATA);
        final int size = cursor.getColumnIndex(AudioColumns.SIZE);
        final int mimeType = cursor.getColumnIndex(AudioColumns.MIME_TYPE);

        // The album title and cover come from the held album, not the cursor, so every song shares
        // them. The data column's file path is stored as a parsed Uri.
        return new Song(cursor.getLong(id),
                cursor.getString(title),
                media.getTitle(),
                media.getCoverArt(),
                cursor.getString(artist),
                cursor.getLong(duration),
                cursor.getLong(albumId),
                Uri.parse(cursor.getString(path)),
                cursor.getLong(size),
                cursor.getString(mimeType));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // super runs first, because readItemsFromCursor reads the cursor that the base class has
        // just received.
        super.onLoadFinished(loader, data);
        media.setItems(readItemsFromCursor());
        // The now-playing mark is set only after the new items are in place, so the index is
        // matched against the fresh list.
        updateNowPlaying(BasePlaybackService.getCurrentIndex());
        updateEmptyView();
    }

    @Override
    public List<Song> getItems() {
        return media.getItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arg = getArguments();
        // getArguments must not be null here, which holds when the fragment is built through
        // newInstance.
        media = arg.getParcelable("key_media");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            final View header = inflater.inflate(R.layout.header_media_list, null, false);
            final ImageView backgroundImage =
                    (ImageView) header.findViewById(R.id.header_background);
            final ImageView squareImage = (ImageView) header.findViewById(R.id.header_image);

            // The header is added before setAdapter, because older ListView versions reject
            // headers added after an adapter is set.
            listView.addHeaderView(header);
            // The adapter starts with no cursor and gets its data once the loader delivers.
            listAdapter = new TrackListAdapter(getActivity(), null, this);
            listView.setAdapter(listAdapter);

            final TextView title = (TextView) header.findViewById(R.id.track_header_title);
            title.setText(media.getTitle());
            final TextView subTitle = (TextView) header.findViewById(R.id.track_header_sub_title);
            subTitle.setText(media.getArtist());
            final TextView songs = (TextView) header.findViewById(R.id.track_header_desc);
            final Resources resources = getResources();
            // The count is the one given when the album was built, not the number of rows loaded.
            // Above 1 the plural string is used; 1 and 0 both use the singular string.
            final String songsTitle = media.getCount() > 1 ?
                    resources.getString(R.string.other_songs, media.getCount()) :
                    resources.getString(R.string.one_song, media.getCount());
            songs.setText(songsTitle);

            ImageLoader.loadBlurredImage(getActivity(), squareImage, backgroundImage, media.getCoverArt());
        }

        return view;
    }
}
