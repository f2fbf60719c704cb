/*
 * Lists the audio files that sit directly inside one folder, under a header with the folder name,
 * path, song count and blurred cover art. onCreate reads the arguments from newInstance into
 * fields, and onCreateView builds the header and a TrackAdapter over the shared tracks list. The
 * loader asks MediaStore for music whose path contains the folder path; onLoadFinished refills the
 * list in place, drops files in subfolders, then notifies the adapter. Menu actions work on a new
 * Song built from the clicked entry, and onMediaChanged removes entries whose files are gone.
 */
package com.lge.media.lgxboom.tracks.folders;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.SelectionListener;
import com.lge.media.lgxboom.ListUpdateListener;
import com.lge.media.lgxboom.TrackAdapter;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.tracks.BaseTrackListFragment;
import com.lge.media.lgxboom.util.ImageLoader;
import com.lge.media.lgxboom.widget.albumcursor.MediaCursorLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderTracksFragment extends BaseTrackListFragment
{
    // ============================================================================================
    // Members
    // ============================================================================================
    protected static final String[] PROJECTION =
            new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.MIME_TYPE };

    /**
     * These are set once in onCreate from the arguments. dirName and filePath fill the header
     * title and subtitle, filePath also drives the query and the subfolder filter, songCount gives
     * the count text, and coverArt is the artwork Uri string, which may be null.
     */
    private String dirName;
    private String filePath;
    private String coverArt;
    private int songCount;

    /**
     * Created in onCreateView over the tracks list; it is null until a view has been made.
     */
    private TrackAdapter adapter = null;
    /**
     * Created empty in onCreate and never replaced, so the adapter built on it sees every change
     * made by onLoadFinished and onMediaChanged.
     */
    private List<Song> tracks;


    // ============================================================================================
    // Constructors
    // ============================================================================================
    public static FolderTracksFragment newInstance( String dirName, String filePath, int songcount,
                                                    String coverArt )
    {
        // Values go into the arguments Bundle under the same keys the activities read from their
        // extras, so they survive fragment recreation.
        FolderTracksFragment fragment = new FolderTracksFragment();

        Bundle args = new Bundle();
        args.putString( "DIRNAME", dirName );
        args.putString( "FILEPATH", filePath );
        args.putInt( "SONGCOUNT", songcount );
        args.putString( "COVERART", coverArt );
        fragment.setArguments( args );

        return fragment;
    }


    // ============================================================================================
    // Callbacks
    // ============================================================================================

    /**
     * Safely retrieve a copy of a track from the folder's track listing.
     *
     * @param position Position of the track in the list.
     * @return A Song copy or null.
     */
    private Song getTrack( int position )
    {
        // Only the upper bound is checked; onMenuItemClick checks clickedPosition >= 0 before
        // calling. A new Song is built from the listed one so the caller gets its own instance.
        if ( tracks != null && position < tracks.size() ) {
            return new Song( tracks.get( position ) );
        }
        else {
            return null;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args )
    {
        // Selects rows where IS_MUSIC is not 0 and DATA contains filePath anywhere, sorted by path
        // ascending. Files in subfolders also come back and are dropped in onLoadFinished. For
        // filePath /sdcard/Music/ the second argument becomes %/sdcard/Music/%.
        return new MediaCursorLoader( activityRef.get(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                MediaStore.Audio.Media.IS_MUSIC + " <>?" + " AND " +
                        MediaStore.Audio.Media.DATA + " like ?",
                new String[] { "0", "%" + filePath + "%" },
                MediaStore.Audio.Media.DATA + " ASC", MediaStore.Audio.Media.ALBUM_ID );
    }

    @Override
    protected Song toMediaItem( Cursor cursor )
    {
        int _ID = cursor.getColumnIndex( MediaStore.Audio.Media._ID );
        int idxTitle = cursor.getColumnIndex( MediaStore.Audio.Media.TITLE );
        int idxArtist = cursor.getColumnIndex( MediaStore.Audio.Media.ARTIST );
        int idxAlbum = cursor.getColumnIndex( MediaStore.Audio.Media.ALBUM );
        int idxDuration = cursor.getColumnIndex( MediaStore.Audio.Media.DURATION );
        int idxAlbumId = cursor.getColumnIndex( MediaStore.Audio.Media.ALBUM_ID );
        int idxPath = cursor.getColumnIndex( MediaStore.Audio.Media.DATA );
        int idxSize = cursor.getColumnIndex( MediaStore.Audio.Media.SIZE );
        int idxMime = cursor.getColumnIndex( MediaStore.Audio.Media.MIME_TYPE );
        int idxArt = cursor.getColumnIndex( MediaStore.Audio.Albums.ALBUM_ART );

        // Arguments follow the Song constructor order: id, title, album, art Uri, artist,
        // duration, album id, path Uri, size, MIME type. The art string is parsed only when it is
        // non-null; otherwise the Song gets null art.
        return new Song( cursor.getLong( _ID ), cursor.getString( idxTitle ),
                cursor.getString( idxAlbum ),
                cursor.getString( idxArt ) != null ? Uri.parse( cursor.getString( idxArt ) ) : null,
                cursor.getString( idxArtist ),
                cursor.getLong( idxDuration ),
                cursor.getLong( idxAlbumId ), Uri.parse( cursor.getString( idxPath ) ),
                cursor.getLong( idxSize ),
                cursor.getString( idxMime ) );
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader )
    {
        // it would occur when UI is destroyed.
        // so we don't have to do anything here.
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor data )
    {
        if ( rootView != null && contentView != null ) {
            rootView.setVisibility( View.VISIBLE );
            contentView.setVisibility( View.GONE );
        }

        if ( data != null ) {
            int idxPath = data.getColumnIndex( MediaStore.Audio.Media.DATA );
            // The list is cleared for any returned cursor, even an empty one; a null cursor leaves
            // the previous tracks in place.
            tracks.clear();

            // Rows are walked from the first until isAfterLast, so tracks keep the query's
            // ascending path order.
            if ( data.getCount() > 0 ) {

                data.moveToFirst();
                while ( !data.isAfterLast() ) {
                    String path = data.getString( idxPath );
                    // Only files directly inside the folder, not in its subfolders.
                    String subPath = path.substring( path.indexOf( filePath ) + filePath.length() );
                    // subPath is whatever follows the first occurrence of filePath, and a slash in
                    // it means a subfolder. With filePath /sdcard/Music/, the file
                    // /sdcard/Music/a.mp3 gives a.mp3 and is kept, while /sdcard/Music/Live/b.mp3
                    // gives Live/b.mp3 and is skipped. Direct files are kept only when filePath
                    // ends with a slash, since otherwise every remainder starts with one.
                    if ( subPath.indexOf( "/" ) == -1 ) {
                        tracks.add( toMediaItem( data ) );
                    }
                    data.moveToNext();
                }

            }
        }

        // Runs even for a null cursor, so the progress indicator and empty view are updated after
        // every load. The adapter must already exist from onCreateView.
        adapter.notifyDataSetChanged();
        setProgressVisible( false );
        updateEmptyView();
    }


    // ============================================================================================
    // BaseTrackListFragment overrides
    // ============================================================================================

    @Override
    protected ListUpdateListener onPadsChanged()
    {
        // The same TrackAdapter serves as the pad-change listener, the selection listener and the
        // list adapter.
        return adapter;
    }

    @Override
    public List<Song> getItems()
    {
        // Returns the live list, not a copy, so callers see later reloads and removals.
        return tracks;
    }

    @Override
    protected SelectionListener getCursorAdapter()
    {
        return adapter;
    }


    // ============================================================================================
    // Base overrides
    // ============================================================================================

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Bundle args = getArguments();
        dirName = args.getString( "DIRNAME" );
        filePath = args.getString( "FILEPATH" );
        songCount = args.getInt( "SONGCOUNT" );
        coverArt = args.getString( "COVERART" );

        // The list must exist before onCreateView, which hands it to the adapter.
        tracks = new ArrayList<Song>();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState )
    {
        View view = super.onCreateView( inflater, container, savedInstanceState );

        // When the base class returns no view, the header and adapter are not set up and adapter
        // stays null.
        if ( view == null ) {
            return null;
        }

        // Add header to list.
        View header = inflater.inflate( R.layout.header_media_list, null, false );

        ImageView img_bg = (ImageView) header.findViewById( R.id.header_background );
        ImageView img_iv = (ImageView) header.findViewById( R.id.header_image );

        adapter = new TrackAdapter( activityRef.get(), tracks, this );
        // addHeaderView comes before setAdapter, the order ListView requires on older platform
        // versions.
        listView.addHeaderView( header );
        listView.setAdapter( adapter );

        ( (TextView) header.findViewById( R.id.track_header_title ) ).setText( dirName );
        ( (TextView) header.findViewById( R.id.track_header_sub_title ) ).setText( filePath );

        String songCountString;
        // Counts above 1 use the plural string, while 0 and 1 both use the singular one; for
        // example 5 gives other_songs and 1 gives one_song.
        if ( songCount > 1 ) {
            songCountString = getResources().getString( R.string.other_songs, songCount );
        }
        else {
            songCountString = getResources().getString( R.string.one_song, songCount );
        }

        ( (TextView) header.findViewById( R.id.track_header_desc ) ).setText( songCountString );

        // Load artwork into the header.
        ImageLoader.loadBlurredImage( this.getActivity(), img_iv,
                img_bg, coverArt != null ? Uri.parse( coverArt ) : null );

        return view;
    }

    @Override
    public boolean onMenuItemClick( MenuItem item )
    {
        // A negative clickedPosition, or a position past the end of the list, falls through to the
        // base handler.
        if ( clickedPosition >= 0 ) {
            Song track = getTrack( clickedPosition );

            if ( track != null ) {
                switch ( item.getItemId() ) {
                    case R.id.play_next:
                        addTrackToQueue( track );
                        return true;

                    case R.id.add_to_now_playing_list:
                        addTrackToQueueEnd( track );
                        return true;

                    case R.id.add_to_playlist:
                        onPadUnavailable( track );
                        return true;

                    case R.id.send_file_to_speaker:
                        // Passes the track's file path to the activity's confirmation dialog.
                        activityRef.get().showFileConfirmDialog( track.getDataPath(), 0 );
                        return true;
                }
            }
        }

        // Item ids not handled above, and clicks with no valid track, go to the base class.
        return super.onMenuItemClick( item );
    }

    @Override
    public void onStop()
    {
        // The cover cache is dropped each time the fragment stops, before the base onStop runs;
        // adapter is null if no view was made.
        if ( adapter != null ) {
            adapter.clearCoverCache();
        }
        super.onStop();
    }

    @Override
    protected void onMediaChanged()
    {
        // Drops tracks whose file is no longer on disk, and i-- keeps the index on the element
        // that slid into the removed slot. For files A, B, C with B deleted, i=1 removes B, i
        // drops to 0, then the loop moves it to 1 and checks C.
        for ( int i = 0; i < tracks.size(); i++ ) {
            if ( !new File( tracks.get( i ).getDataPath() ).exists() ) {
                tracks.remove( i );
                i--;
            }
        }
        // The now-playing marker is refreshed from the playback service's current index before the
        // adapter redraws.
        updateNowPlaying( BasePlaybackService.getCurrentIndex() );
        adapter.notifyDataSetChanged();
    }
}
