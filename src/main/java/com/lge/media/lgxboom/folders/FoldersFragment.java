/*
 * Shows the device's music folders: a loader queries MediaStore for music rows, and onLoadFinished
 * folds them into FolderItem entries, counting rows with an equal path, which FolderAdapter then
 * displays. Tapping a row opens the folder's track screen; an overflow button opens a popup whose
 * actions load the folder's tracks with getTracksInFolder and pass them to the queue, playlist or
 * play methods inherited from BaseMusicFragment. An "action_update_all" local broadcast restarts
 * the loader. Without read-storage permission no loader starts, and a permission view with a link
 * to the app settings is shown instead. Tab 4 on each panel is checked in onResume while a loader
 * runs and is unchecked when loading ends or the fragment pauses.
 */
package com.lge.media.lgxboom.folders;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivityLandscape;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.folders.FolderTracksAddActivity;
import com.lge.media.lgxboom.tracks.folders.FolderTracksActivity;
import com.lge.media.lgxboom.tracks.folders.FolderTracksActivityLandscape;
import com.lge.media.lgxboom.util.PermissionUtils;
import com.lge.media.lgxboom.widget.StickyHeaderListViewFix;
import com.lge.media.lgxboom.widget.albumcursor.GroupedCursorLoader;

import java.util.ArrayList;
import java.util.List;

public class FoldersFragment extends BaseMusicFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    /**
     * onLoadFinished reads the file path as column 0, so DATA has to stay first.
     */
    static final String[] folderProjection = new String[] {
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DISPLAY_NAME
    };

    /**
     * Holds the columns cursorToTrack reads by name.
     */
    protected static final String[] trackProjection = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE
    };

    protected StickyHeaderListViewFix listView;
    protected FolderAdapter adapter = null;
    /**
     * Row index set by onClick from the overflow button's tag; -1 means no row, and
     * onMenuItemClick then falls through to the superclass.
     */
    protected int selectedPosition = -1;
    protected int menuResId = R.menu.item_media_list;

    /**
     * The same list object is handed to the adapter by setFolders, so clearing or filling it here
     * changes the adapter's data as well; it is reused across loads.
     */
    private ArrayList<FolderItem> folders = new ArrayList<>();
    private TextView emptyView;

    /* BroadcastReceiver listening for music library updates */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        public void onReceive( Context context, Intent intent ) {
            // Matched without regard to case; any other action is ignored.
            if( intent.getAction().equalsIgnoreCase( "action_update_all" ) ) {
                reloadFolders();
            }
        }

    };

    public static FoldersFragment newInstance() {
        return new FoldersFragment();
    }

    /**
     * Scans linearly and increments the first entry whose path equals the given one. For rows with
     * paths A, A, B this leaves A with 2 songs and B with 1; with n rows a whole load costs up to
     * n² comparisons.
     */
    private boolean incrementFolderIfExists( String path ) {
        if( !folders.isEmpty() )
            for( int i = 0; i < folders.size(); i++ ) {
                if( path.equals( folders.get( i ).getPath() ) ) {
                    folders.get( i ).incrementSongCount();
                    return true;
                }
            }

        return false;
    }

    /**
     * Runs the query on the calling thread and returns an empty list when the cursor is null or
     * has no rows.
     */
    private List<Song> getTracksInFolder( String folder ) {
        List<Song> tracks = new ArrayList<>();
        // The LIKE pattern has wildcards on both sides, so any path containing folder anywhere
        // matches and the loop below narrows the set; rows flagged IS_MUSIC 0 are excluded, and
        // results come sorted by path.
        Cursor cursor = activityRef.get().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                trackProjection,
                MediaStore.Audio.Media.IS_MUSIC + " <>? AND " + MediaStore.Audio.Media.DATA + " like ?",
                new String[] { "0", "%" + folder + "%" },
                MediaStore.Audio.Media.DATA + " ASC"
        );

        if( cursor != null ) {
            int dataColumn = cursor.getColumnIndex( MediaStore.Audio.Media.DATA );

            if( cursor.getCount() > 0 ) {
                cursor.moveToFirst();

                while( !cursor.isAfterLast() ) {
                    String path = cursor.getString( dataColumn );
                    // With folder "/m/rock/", the path "/m/rock/a.mp3" leaves "a.mp3" after the
                    // match and is kept, while "/m/rock/live/b.mp3" leaves "live/b.mp3" and is
                    // dropped.
                    int i = path.indexOf( folder );

                    // only files directly inside the folder, not in its subfolders
                    if( i != -1 && path.substring( i + folder.length() ).indexOf( "/" ) == -1 ) {
                        tracks.add( cursorToTrack( activityRef.get().getContentResolver(), cursor ) );
                    }

                    cursor.moveToNext();
                }
            }

            // Closed after the loop, once every row has been turned into a Song.
            cursor.close();
        }

        return tracks;
    }

    /**
     * Selects only rows not flagged IS_MUSIC 0, sorted by DATA, and passes ALBUM_ID as the
     * loader's final argument. onLoadFinished reads an "album_art" column that folderProjection
     * does not list, so it can only come from this loader's cursor.
     */
    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args ) {
        return new GroupedCursorLoader( activityRef.get(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                folderProjection,
                MediaStore.Audio.Media.IS_MUSIC + " <>?",
                new String[] { "0" },
                MediaStore.Audio.Media.DATA + " ASC",
                MediaStore.Audio.Media.ALBUM_ID );
    }

    /**
     * Reads the cursor's current row by column name, so the cursor must carry every
     * trackProjection column; the album art URI is resolved from the album id, and the file path
     * is wrapped with Uri.parse.
     */
    protected Song cursorToTrack( ContentResolver resolver, Cursor cursor ) {
        int idColumn = cursor.getColumnIndex( MediaStore.Audio.Media._ID );
        int titleColumn = cursor.getColumnIndex( MediaStore.Audio.Media.TITLE );
        int artistColumn = cursor.getColumnIndex( MediaStore.Audio.Media.ARTIST );
        int albumColumn = cursor.getColumnIndex( MediaStore.Audio.Media.ALBUM );
        int durationColumn = cursor.getColumnIndex( MediaStore.Audio.Media.DURATION );
        int albumIdColumn = cursor.getColumnIndex( MediaStore.Audio.Media.ALBUM_ID );
        int dataIdColumn = cursor.getColumnIndex( MediaStore.Audio.Media.DATA );
        int sizeColumn = cursor.getColumnIndex( MediaStore.Audio.Media.SIZE );
        int mimeTypeColumn = cursor.getColumnIndex( MediaStore.Audio.Media.MIME_TYPE );
        long albumId = cursor.getLong( albumIdColumn );
        Song track = new Song( cursor.getLong( idColumn ),
                cursor.getString( titleColumn ),
                cursor.getString( albumColumn ),
                Song.resolveAlbumArtUri( activityRef.get(), albumId ),
                cursor.getString( artistColumn ),
                cursor.getLong( durationColumn ),
                albumId,
                Uri.parse( cursor.getString( dataIdColumn ) ),
                cursor.getLong( sizeColumn ),
                cursor.getString( mimeTypeColumn )
        );
        return track;
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader ) {
        // Clears the shared list and rebinds so the adapter keeps no rows from the reset cursor.
        folders.clear();

        adapter.setFolders( folders );
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor data ) {
        // Shows the list layout and hides the permission view, the reverse of onPadsChanged.
        if( rootView != null && contentView != null ) {
            rootView.setVisibility( View.VISIBLE );
            contentView.setVisibility( View.GONE );
        }

        // Cleared first because the list is reused; otherwise each reload would add to the old
        // entries and their counts.
        folders.clear();

        if( data != null && data.getCount() > 0 ) {
            data.moveToFirst();

            while( !data.isAfterLast() ) {
                // Column 0 is DATA; a path already seen only raises that entry's count, while a
                // new one becomes an entry with its album id and art.
                if( !incrementFolderIfExists( data.getString( 0 ) ) ) {
                    folders.add(
                            new FolderItem(
                                    data.getString( 0 ),
                                    data.getLong( data.getColumnIndex( MediaStore.Audio.Media.ALBUM_ID ) ),
                                    data.getString( data.getColumnIndex( "album_art" ) ) ) );
                }

                data.moveToNext();
            }
        }

        // setFolders rebuilds the section indexer from the new content before the refresh, so
        // headers match the rows.
        adapter.setFolders( folders );
        adapter.notifyDataSetChanged();

        // Set only after a load, so the empty message cannot show before the first results arrive.
        listView.setEmptyView( emptyView );

        // Loading is over, so tab 4 is unchecked on whichever panels exist; onResume checks it
        // while a loader is running.
        if( activityRef != null && activityRef.get() != null ) {
            if( activityRef.get().getPrimaryPanel() != null ) {
                activityRef.get().getPrimaryPanel().setTabChecked( 4, false );
                activityRef.get().getPrimaryPanel().refreshTabState();
            }

            if( activityRef.get().getSecondaryPanel() != null ) {
                activityRef.get().getSecondaryPanel().setTabChecked( 4, false );
                activityRef.get().getSecondaryPanel().refreshTabState();
            }
        }
    }

    /**
     * Hides the list layout and shows the permission view.
     */
    public void onPadsChanged() {
        if( rootView != null && contentView != null ) {
            rootView.setVisibility( View.GONE );
            contentView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Restarting loader 0 drops its previous result and runs the query again, ending in
     * onLoadFinished.
     */
    protected void reloadFolders() {
        getLoaderManager().restartLoader( 0, null, this );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // On a fresh create, initLoader reuses loader 0 if it already exists; after a restore,
        // restartLoader forces a new query. Without permission nothing is loaded and the
        // permission view is shown.
        if( PermissionUtils.hasReadStoragePermission( getContext() ) ) {
            if( savedInstanceState == null ) {
                getLoaderManager().initLoader( 0, null, this );
            } else {
                getLoaderManager().restartLoader( 0, null, this );
            }
        } else {
            onPadsChanged();
        }
    }

    /**
     * Called for overflow buttons, since setupOverflowButton sets this fragment as their listener;
     * the chosen menu item comes back to onMenuItemClick.
     */
    @Override
    public void onClick( View v ) {
        PopupMenu popupMenu = new PopupMenu( getActivity(), v );
        popupMenu.setOnMenuItemClickListener( this );
        popupMenu.getMenuInflater().inflate( menuResId, popupMenu.getMenu() );
        Object tag = v.getTag( R.id.TAG_MEDIA_LIST_POSITION );
        // A missing tag leaves -1, which makes every menu action fall through to the superclass.
        selectedPosition = tag != null ? (int) tag : -1;
        popupMenu.show();
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The receiver is registered on every create, and onDestroy always unregisters it.
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction( "action_update_all" );
        // activityRef must already hold the activity here, as it must again in onDestroy for the
        // unregister call.
        LocalBroadcastManager.getInstance( activityRef.get() ).registerReceiver( updateReceiver, updateFilter );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.fragment_sticky_header_list, container, false );

        // A new adapter is made each time the view is created; it is also the list's scroll
        // listener so it can refresh when scrolling stops.
        adapter = new FolderAdapter( activityRef.get(), this );

        listView = view.findViewById( android.R.id.list );
        listView.setFastScrollEnabled( true );
        listView.setAdapter( adapter );
        listView.setOnItemClickListener( this );
        listView.setOnScrollListener( adapter );

        emptyView = (TextView) view.findViewById( R.id.empty_song_list_view );

        // rootView and contentView are inherited fields that onLoadFinished and onPadsChanged
        // switch between.
        rootView = view.findViewById( R.id.full_layout );
        contentView = view.findViewById( R.id.permission_view );
        TextView permissionText = view.findViewById( R.id.go_to_permission_settings_text );
        SpannableString descText = new SpannableString(
                getString( R.string.permission_setting ) );

        // The whole text is one link that opens this app's details page in system settings.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick( View widget ) {
                Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts( "package", getActivity().getPackageName(), null ) );
                startActivity( intent );
            }
        };
        descText.setSpan( clickableSpan, 0, descText.length(), 0 );
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                ContextCompat.getColor( getContext(), R.color.link_text_color ) );
        descText.setSpan( foregroundColorSpan, 0, descText.length(), 0 );
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        permissionText.setMovementMethod( LinkMovementMethod.getInstance() );
        permissionText.setText( descText, TextView.BufferType.SPANNABLE );


        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance( activityRef.get() ).unregisterReceiver( updateReceiver );
    }

    /**
     * Routes the same way as FolderAdapter.openFolder: add mode opens FolderTracksAddActivity with
     * request code 28, otherwise the landscape or portrait track screen with code 4, started from
     * the host activity so the result returns there.
     */
    @Override
    public void onItemClick( AdapterView<?> parent, View v, int position, long id ) {
        Intent openIntent;
        int activityId = 4;

        if( LgxBoomBaseActivity.readyFlags().libraryAddMode || LgxBoomBaseActivity.readyFlags().playlistAddMode ) {
            openIntent = new Intent( activityRef.get(), FolderTracksAddActivity.class );
            activityId = 28;
        } else {
            if( activityRef.get() instanceof MusicLibraryActivityLandscape ) {
                openIntent = new Intent( activityRef.get(), FolderTracksActivityLandscape.class );
            } else {
                openIntent = new Intent( activityRef.get(), FolderTracksActivity.class );
            }
        }
        openIntent.putExtra( "FILEPATH", ((FolderItem) adapter.getItem( position )).getPath() );
        openIntent.putExtra( "DIRNAME", ((FolderItem) adapter.getItem( position )).getName() );
        openIntent.putExtra( "SONGCOUNT", ((FolderItem) adapter.getItem( position )).getSongCount() );
        openIntent.putExtra( "COVERART", ((FolderItem) adapter.getItem( position )).getCoverArt() );
        activityRef.get().startActivityForResult( openIntent, activityId );
    }

    /**
     * Loads the selected folder's tracks when the click happens and maps the four menu ids to
     * play-next, append, playlist and play actions; no selection, no tracks or another id falls
     * through to the superclass.
     */
    @Override
    public boolean onMenuItemClick( MenuItem item ) {
        if( selectedPosition >= 0 ) {
            List<Song> tracks = getTracksInFolder( ((FolderItem) adapter.getItem( selectedPosition )).getPath() );

            if( tracks != null && !tracks.isEmpty() ) {
                switch( item.getItemId() ) {
                    case R.id.play_next:
                        addTracksToQueue( tracks );
                        return true;
                    case R.id.add_to_now_playing_list:
                        addTracksToQueueEnd( tracks );
                        return true;
                    case R.id.add_to_playlist:
                        showAddToPlaylistDialog( tracks );
                        return true;
                    case R.id.play:
                        playTracks( tracks );
                        return true;
                }
            }
        }

        return super.onMenuItemClick( item );
    }

    /**
     * Unchecks tab 4 on each panel that exists, as onLoadFinished does.
     */
    @Override
    public void onPause() {
        super.onPause();

        if( activityRef != null && activityRef.get() != null ) {
            if( activityRef.get().getPrimaryPanel() != null ) {
                activityRef.get().getPrimaryPanel().setTabChecked( 4, false );
                activityRef.get().getPrimaryPanel().refreshTabState();
            }

            if( activityRef.get().getSecondaryPanel() != null ) {
                activityRef.get().getSecondaryPanel().setTabChecked( 4, false );
                activityRef.get().getSecondaryPanel().refreshTabState();
            }
        }
    }

    /**
     * For each panel: a running loader checks tab 4 and sets the "FoldersFragment" flag; an
     * already set flag only unchecks the tab; otherwise the folders reload and the flag is set.
     */
    @Override
    public void onResume() {
        super.onResume();

        if( activityRef != null && activityRef.get() != null ) {
            if( activityRef.get().getPrimaryPanel() != null ) {
                if( getLoaderManager().hasRunningLoaders() ) {
                    activityRef.get().getPrimaryPanel().setTabChecked( 4, true );
                    LgxBoomBaseActivity.setFragmentFlag( "FoldersFragment", true );
                } else if( LgxBoomBaseActivity.getFragmentFlag( "FoldersFragment" ) ) {
                    activityRef.get().getPrimaryPanel().setTabChecked( 4, false );
                } else {
                    reloadFolders();
                    LgxBoomBaseActivity.setFragmentFlag( "FoldersFragment", true );
                }

                activityRef.get().getPrimaryPanel().refreshTabState();

                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }

            // When both panels exist, the primary branch has already set the flag, so this branch
            // cannot reload a second time.
            if( activityRef.get().getSecondaryPanel() != null ) {
                if( getLoaderManager().hasRunningLoaders() ) {
                    activityRef.get().getSecondaryPanel().setTabChecked( 4, true );
                    LgxBoomBaseActivity.setFragmentFlag( "FoldersFragment", true );
                } else if( LgxBoomBaseActivity.getFragmentFlag( "FoldersFragment" ) ) {
                    activityRef.get().getSecondaryPanel().setTabChecked( 4, false );
                } else {
                    reloadFolders();
                    LgxBoomBaseActivity.setFragmentFlag( "FoldersFragment", true );
                }

                activityRef.get().getSecondaryPanel().refreshTabState();

                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

}
