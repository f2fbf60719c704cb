/*
 * Lists the tracks of one genre as Song items for the add-to-library flow. newInstance packs the
 * genre and an optional list of track ids into the arguments, and onCreate copies them into
 * fields. onCreateLoader then chooses one of two queries: tracks whose ids are in that list, or
 * the genre's member table filtered to music. Both queries sort by upper-cased title. toMediaItem
 * maps one cursor row to a Song, and onLoadFinished refills the adapter and marks the track that
 * is now playing.
 */
package com.lge.media.lgxboom.musiclibrary.musiclibraryadd.genres;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Folder;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.ParentTracksAddFragment;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.tracks.TrackListAdapter;
import com.lge.media.lgxboom.widget.albumcursor.MediaCursorLoader;

import java.util.ArrayList;
import java.util.List;

public class GenreTracksFragment extends ParentTracksAddFragment {
    /**
     * Columns for the genre-members query; memberProjection holds the same columns for the id-list
     * query.
     */
    private static final String[] trackProjection2 = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE
    };

    private Folder genre;
    /**
     * Stays null when no explicit id list was passed, which makes onCreateLoader query the genre's
     * member URI instead.
     */
    private List<String> memberIds = null;

    private static final String[] memberProjection = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE
    };

    /**
     * The genre is accepted as any Parcelable and read back in onCreate under the same
     * "genre_key"; a null member list is stored as null and read back as null.
     */
    public static GenreTracksFragment newInstance(Parcelable genre, ArrayList<String> genreMembers) {
        GenreTracksFragment f = new GenreTracksFragment();
        Bundle arg = new Bundle();
        arg.putParcelable("genre_key", genre);
        arg.putStringArrayList("genre_members", genreMembers);
        f.setArguments(arg);
        return f;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // With ids such as ["12", "40"], the selection becomes "_id IN (12, 40)". The id strings
        // are joined straight into the SQL text and no selection arguments are passed.
        if (memberIds != null) {

            return new MediaCursorLoader(getActivity(),
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    memberProjection,
                    MediaStore.Audio.Media._ID + " IN " + "(" + TextUtils.join(", ", memberIds) + ")",
                    null,
                    "UPPER(title) COLLATE UNICODE ASC",
                    "album_id");
        }

        // Without ids, the genre's members URI is queried and rows whose is_music equals "0" are
        // left out. genre must be non-null here because its id is read.
        return new MediaCursorLoader(getActivity(),
                MediaStore.Audio.Genres.Members.getContentUri("external", genre.getId()),
                trackProjection2,
                MediaStore.Audio.Media.IS_MUSIC + " <>?",
                new String[]{"0"},
                "UPPER(title) COLLATE UNICODE ASC",
                "album_id");

    }

    @Override
    protected Song toMediaItem(Cursor c) {
        // Columns are looked up by name, so the order of entries in either projection does not
        // affect this mapping.
        int idColIndex = c.getColumnIndex(BaseColumns._ID);
        int trackTitleColIndex = c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
        int artistColIndex = c.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
        int albumNameColIndex = c.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
        int albumIdColIndex = c.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
        int durationColIndex = c.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
        int trackPathColIndex = c.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
        int sizeColIndex = c.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
        int trackMIMETypeIndex = c.getColumnIndex(MediaStore.Audio.AudioColumns.MIME_TYPE);
        int albumArtColIndex = c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);
        // The argument order is id, title, album, art URI, artist, duration, album id, path URI,
        // size and MIME type. Title, album and artist are all strings, so swapping two of them
        // would still compile.
        return new Song(c.getLong(idColIndex),
                c.getString(trackTitleColIndex),
                c.getString(albumNameColIndex),
                Uri.parse(c.getString(albumArtColIndex)),
                c.getString(artistColIndex),
                c.getLong(durationColIndex),
                c.getLong(albumIdColIndex),
                Uri.parse(c.getString(trackPathColIndex)),
                c.getLong(sizeColIndex),
                c.getString(trackMIMETypeIndex));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // After the parent handles the cursor, the adapter's items are replaced with newly built
        // Songs and its loading flag follows multiSelectMode. The now-playing row is then marked
        // from the playback service's current index.
        super.onLoadFinished(loader, cursor);
        ((TrackListAdapter) listAdapter).setItems(readItemsFromCursor());

        ((TrackListAdapter) listAdapter).setLoading(multiSelectMode);

        updateNowPlaying(BasePlaybackService.getCurrentIndex());
    }

    @Override
    public List<Song> getItems() {
        // Returns the adapter's list, that is, whatever onLoadFinished last set.
        return ((TrackListAdapter) listAdapter).getItems();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar ab = getActionBarCompat();
        if (ab != null) {
            // Falls back to the genre_unknown string when genre is missing or its title is null or
            // empty.
            if (genre != null && !TextUtils.isEmpty(genre.getTitle())) {
                ab.setTitle(genre.getTitle());
            } else {
                ab.setTitle(R.string.genre_unknown);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Relies on the arguments set by newInstance; getArguments() returns null for a fragment
        // created without them.
        genre = args.getParcelable("genre_key");
        memberIds = args.getStringArrayList("genre_members");
    }
}
