/*
 * Lists one artist's tracks under a header showing the artist name, song count and blurred image.
 * The artist Playlist arrives as the key_artist argument and is read in onCreate. onCreateView
 * adds the header and a TrackListAdapter, and onCreateLoader queries MediaStore audio for that
 * artist sorted by track number. onLoadFinished then turns the cursor into Song models on the
 * adapter, marks the playing track and refreshes the empty view. The header sits at position 0,
 * which the base class skips on clicks.
 */
package com.lge.media.lgxboom.tracks.artists;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Playlist;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.tracks.BaseTrackListFragment;
import com.lge.media.lgxboom.tracks.TrackListAdapter;
import com.lge.media.lgxboom.util.ImageLoader;
import com.lge.media.lgxboom.widget.albumcursor.MediaCursorLoader;

import java.util.List;

public class ArtistTracksFragment extends BaseTrackListFragment {

    private Playlist artist;


    /**
     * Accepts any Parcelable, but onCreate casts the argument to Playlist, so only a Playlist
     * works.
     */
    public static ArtistTracksFragment newInstance(final Parcelable artist) {
        final ArtistTracksFragment fragment = new ArtistTracksFragment();
        final Bundle args = new Bundle();
        args.putParcelable("key_artist", artist);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The artist id is bound to the ARTIST_ID = ? placeholder rather than concatenated into
        // the query, and rows are sorted by TRACK ascending.
        return new MediaCursorLoader(getActivity(), Media.EXTERNAL_CONTENT_URI, trackProjection,
                Media.ARTIST_ID + "=?", new String[] {Long.toString(artist.getId()) },
                Media.TRACK + " ASC", Media.ALBUM_ID);
    }

    @Override
    protected Song toMediaItem(final Cursor cursor) {
        final int id = cursor.getColumnIndex(Media._ID);
        final int title = cursor.getColumnIndex(Media.TITLE);
        final int artistString = cursor.getColumnIndex(Media.ARTIST);
        final int duration = cursor.getColumnIndex(Media.DURATION);
        final int albumId = cursor.getColumnIndex(Media.ALBUM_ID);
        final int data = cursor.getColumnIndex(Media.DATA);
        final int size = cursor.getColumnIndex(Media.SIZE);
        final int type = cursor.getColumnIndex(Media.MIME_TYPE);
        final int album_colum_idx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
        // "album_art" is not in trackProjection, so it must come from the loader's cursor.
        // Uri.parse throws on null, so every row needs non-null album_art and DATA values.
        final int album_art_colum_idx = cursor.getColumnIndex("album_art");

        // Arguments follow Song's constructor order: id, title, album, art Uri, artist, duration,
        // album id, file Uri, size and MIME type.
        return new Song(cursor.getLong(id), cursor.getString(title), cursor.getString(album_colum_idx),
                Uri.parse(cursor.getString(album_art_colum_idx)), cursor.getString(artistString),
                cursor.getLong(duration), cursor.getLong(albumId), Uri.parse(cursor.getString(data)),
                cursor.getLong(size), cursor.getString(type));
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // The base class handles the cursor first; the item list is then rebuilt from it.
        super.onLoadFinished(loader, cursor);

        // Update the adapter with the new list from this cursor
        ((TrackListAdapter) listAdapter).setItems(readItemsFromCursor());
        // Now-playing is marked from the playback service's current index, after the items are
        // replaced.
        updateNowPlaying(BasePlaybackService.getCurrentIndex());
        updateEmptyView();
    }

    @Override
    public List<Song> getItems() {
        // Valid only after onCreateView has created listAdapter; before that, this call throws.
        return ((TrackListAdapter) this.listAdapter).getItems();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must come from newInstance. Otherwise getArguments returns null and this line
        // throws.
        artist = (Playlist) getArguments().getParcelable("key_artist");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            // Use a custom layout for this header that also has an album art view
            final View header = inflater.inflate(R.layout.header_media_list, null, false);
            final ImageView background = (ImageView) header.findViewById(R.id.header_background);
            final ImageView image = (ImageView) header.findViewById(R.id.header_image);

            // The header is added before setAdapter so the ListView wraps the adapter with it. It
            // takes position 0.
            listView.addHeaderView(header);

            // The adapter starts with no cursor; rows appear once the loader delivers one.
            this.listAdapter = new TrackListAdapter(getActivity(), null, this);

            listView.setAdapter(listAdapter);

            if (artist != null) {
                // An artist named with the literal "<unknown>" shows the localized unknown-artist
                // label instead.
                if(artist.getTitle().equals("<unknown>")){
                    ((TextView) header.findViewById(R.id.track_header_title)).setText(R.string.artist_unknown);
                }else {
                    ((TextView) header.findViewById(R.id.track_header_title)).setText(artist.getTitle());
                }
                // Ranks above 1 use the plural string, so 3 gives other_songs with 3, while 1, and
                // also 0, use one_song.
                final String numSongs = artist.getRank() > 1 ? getResources().getString(R.string.other_songs,
                        artist.getRank()) : getResources().getString(R.string.one_song, artist.getRank());
                // The header shows only the title and song count; the subtitle row is hidden.
                header.findViewById(R.id.track_header_sub_title).setVisibility(View.GONE);
                ((TextView) header.findViewById(R.id.track_header_desc)).setText(numSongs);
                // Load the artist image into the header views
                ImageLoader.loadBlurredImage(getActivity(), image, background, artist.getImageUri());
            }
        }
        return view;
    }

}
