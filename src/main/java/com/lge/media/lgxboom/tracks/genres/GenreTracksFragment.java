/*
 * Lists the tracks of one genre under a header with the genre title, song count and blurred
 * artwork. The loader takes one of two paths: with member ids in the arguments it queries the
 * media table for exactly those numeric ids; otherwise it queries the genre's member table for
 * music rows. Both paths sort by title without regard to case. onLoadFinished passes the cursor to
 * the base class, sets the TrackListAdapter's items from it and refreshes the now-playing marker.
 */
package com.lge.media.lgxboom.tracks.genres;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Folder;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.tracks.BaseTrackListFragment;
import com.lge.media.lgxboom.tracks.TrackListAdapter;
import com.lge.media.lgxboom.util.ImageLoader;
import com.lge.media.lgxboom.widget.albumcursor.MediaCursorLoader;

import java.util.ArrayList;
import java.util.List;

public class GenreTracksFragment extends BaseTrackListFragment
{

    /**
     * Columns for the genre-members query; they have the same names and order as trackColumns, so
     * toMediaItem can read either cursor.
     */
    private final static String[] genreMemberColumns = { MediaStore.Audio.Genres.Members._ID,
            MediaStore.Audio.Genres.Members.TITLE,
            MediaStore.Audio.Genres.Members.ARTIST,
            MediaStore.Audio.Genres.Members.ALBUM_ID,
            MediaStore.Audio.Genres.Members.ALBUM,
            MediaStore.Audio.Genres.Members.DURATION,
            MediaStore.Audio.Genres.Members.DATA,
            MediaStore.Audio.Genres.Members.SIZE,
            MediaStore.Audio.Genres.Members.MIME_TYPE };

    /**
     * Columns for the id-list query against the media table.
     */
    private final static String[] trackColumns = { MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE };

    /**
     * Null unless the arguments held genre_members; when set, the id-list query is used.
     */
    private List<String> memberIds = null;

    private Folder genre;


    // ============================================================================================
    // Constructors
    // ============================================================================================

    public static GenreTracksFragment newInstance( Parcelable genre, ArrayList<String> memberIds )
    {
        // Both values go into the arguments Bundle; a null memberIds selects the genre-members
        // query.
        GenreTracksFragment fragment = new GenreTracksFragment();

        Bundle args = new Bundle();
        args.putParcelable( "genre_key", genre );
        args.putStringArrayList( "genre_members", memberIds );
        fragment.setArguments( args );

        return fragment;
    }


    // ============================================================================================
    // Callbacks
    // ============================================================================================


    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args )
    {
        if ( memberIds != null ) {
            // Only numeric ids go into the selection.
            List<String> safeIds = new ArrayList<String>();
            for ( String memberId : memberIds ) {
                try {
                    // Each id is parsed as a long and turned back into text, so only digits reach
                    // the IN clause and non-numeric entries are dropped. For example, 12, x and
                    // 007 become _id IN (12, 7).
                    safeIds.add( String.valueOf( Long.parseLong( memberId ) ) );
                }
                catch ( NumberFormatException ignored ) {
                }
            }
            // The ids are inlined, so no selection args are passed. UPPER(title) with the UNICODE
            // collation sorts titles without regard to case.
            return new MediaCursorLoader( getActivity(),
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackColumns,
                    MediaStore.MediaColumns._ID + " IN (" + TextUtils.join
                            (
                                    ", ", safeIds ) + ")", null,
                    "UPPER(title) COLLATE UNICODE ASC",
                    MediaStore.Audio.Media.ALBUM_ID );
        }
        // Member rows with IS_MUSIC other than 0, taken from the external volume's genre-members
        // Uri for genre.getId().
        return new MediaCursorLoader( getActivity(),
                MediaStore.Audio.Genres.Members.getContentUri( "external", genre.getId() ),
                genreMemberColumns, MediaStore.Audio.Genres.Members.IS_MUSIC + " <>?",
                new String[] { "0" },
                "UPPER(title) COLLATE UNICODE ASC",
                MediaStore.Audio.Genres.Members.ALBUM_ID );
    }

    @Override
    protected Song toMediaItem( Cursor cursor )
    {
        // Media column names are used for both queries; the genre-members cursor has the same
        // audio column names.
        int _ID = cursor.getColumnIndex( MediaStore.Audio.Media._ID );
        int idxTitle = cursor.getColumnIndex( MediaStore.Audio.Media.TITLE );
        int idxArtist = cursor.getColumnIndex( MediaStore.Audio.Media.ARTIST );
        int idxAlbum = cursor.getColumnIndex( MediaStore.Audio.Media.ALBUM );
        int idxAlbumId = cursor.getColumnIndex( MediaStore.Audio.Media.ALBUM_ID );
        int idxDuration = cursor.getColumnIndex( MediaStore.Audio.Media.DURATION );
        int idxPath = cursor.getColumnIndex( MediaStore.Audio.Media.DATA );
        int idxSize = cursor.getColumnIndex( MediaStore.Audio.Media.SIZE );
        int idxMime = cursor.getColumnIndex( MediaStore.Audio.Media.MIME_TYPE );
        int idxArt = cursor.getColumnIndex( MediaStore.Audio.Albums.ALBUM_ART );

        // Arguments follow the Song constructor order: id, title, album, art Uri, artist,
        // duration, album id, path Uri, size, MIME type.
        return new Song( cursor.getLong( _ID ), cursor.getString( idxTitle ),
                cursor.getString( idxAlbum ),
                Uri.parse( cursor.getString( idxArt ) ), cursor.getString( idxArtist ),
                cursor.getLong( idxDuration ),
                cursor.getLong( idxAlbumId ), Uri.parse( cursor.getString( idxPath ) ),
                cursor.getLong( idxSize ),
                cursor.getString( idxMime ) );
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor data )
    {
        // The base class handles the cursor first; the adapter's items are then replaced with what
        // readItemsFromCursor builds.
        super.onLoadFinished( loader, data );

        ( (TrackListAdapter) listAdapter ).setItems( readItemsFromCursor() );
        // Reapplied after every load, because the new items replace the adapter's earlier list.
        updateNowPlaying( BasePlaybackService.getCurrentIndex() );
    }

    // ============================================================================================
    // BaseTrackListFragment overrides
    // ============================================================================================

    @Override
    public List<Song> getItems()
    {
        // Returns the adapter's list, so it reflects the latest load; listAdapter is set only once
        // onCreateView has run.
        List<Song> tracks = ( (TrackListAdapter) listAdapter ).getItems();
        return tracks;
    }


    // ============================================================================================
    // Base overrides
    // ============================================================================================

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // genre is used without null checks by the header and by the genre-members query.
        Bundle args = getArguments();
        genre = args.getParcelable( "genre_key" );
        memberIds = args.getStringArrayList( "genre_members" );

    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState )
    {
        View view = super.onCreateView( inflater, container, savedInstanceState );

        // Null check.
        if ( view == null ) {
            return null;
        }

        // Add header to list.
        View header = inflater.inflate( R.layout.header_media_list, null, false );

        ImageView img_bg = (ImageView) header.findViewById( R.id.header_background );
        ImageView img_iv = (ImageView) header.findViewById( R.id.header_image );

        // The header goes in before setAdapter, the order ListView requires on older platform
        // versions.
        listView.addHeaderView( header );

        // The adapter starts with no items; onLoadFinished fills it.
        listAdapter = new TrackListAdapter( getActivity(), null, this );
        listView.setAdapter( listAdapter );

        ( (TextView) header.findViewById( R.id.track_header_title ) ).setText( genre.getTitle() );
        String songCountString;
        // getRank() is shown as the song count: above 1 picks the plural string, 0 or 1 the
        // singular; for example 12 gives other_songs.
        if ( genre.getRank() > 1 ) {
            songCountString = getResources().getString( R.string.other_songs, genre.getRank() );
        }
        else {
            songCountString = getResources().getString( R.string.one_song, genre.getRank() );
        }
        // A genre has no path to show, so the subtitle row is hidden.
        header.findViewById( R.id.track_header_sub_title ).setVisibility( View.GONE );
        ( (TextView) header.findViewById( R.id.track_header_desc ) ).setText( songCountString );

        // Load artwork into the header.
        ImageLoader.loadBlurredImage( getActivity(), img_iv,
                img_bg, genre.getImageUri() );

        return view;
    }
}
