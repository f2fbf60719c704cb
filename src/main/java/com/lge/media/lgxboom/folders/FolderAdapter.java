/*
 * Backs a sticky-header list of FolderItem rows: setFolders stores the list and builds an
 * ItemSectionIndexer, which getHeaderView and getHeaderId use to label and group rows. getView
 * binds each row's name, song count and overflow button, and a row click opens the folder's track
 * screen through openFolder. The owning FoldersFragment receives overflow clicks and shares its
 * folder list object with the adapter. As the list's scroll listener, the adapter clears scrolling
 * and refreshes the rows when a fling ends, unless addMode is set or the app is in the background.
 */
package com.lge.media.lgxboom.folders;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MediaApplication;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivityLandscape;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.folders.FolderTracksAddActivity;
import com.lge.media.lgxboom.tracks.folders.FolderTracksActivity;
import com.lge.media.lgxboom.tracks.folders.FolderTracksActivityLandscape;
import com.lge.media.lgxboom.widget.ItemSectionIndexer;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FolderAdapter extends BaseAdapter implements AbsListView.OnScrollListener, StickyListHeadersAdapter {
    private ArrayList<FolderItem> folders;
    private Activity activity;
    private ItemSectionIndexer sectionIndexer;
    private FoldersFragment fragment;
    /**
     * True only between a fling and the next touch-scroll or idle state, as set by
     * onScrollStateChanged.
     */
    protected boolean scrolling = false;
    /**
     * When true, onScrollStateChanged skips its refresh.
     */
    protected boolean addMode = false;

    public FolderAdapter( Activity activity, FoldersFragment _fr ) {
        this.activity = activity;
        this.fragment = _fr;
    }

    /**
     * In library or playlist add mode this opens FolderTracksAddActivity with request code 28;
     * otherwise it opens the landscape or portrait track screen, matching the host activity type,
     * with code 4. The extras are read from folders at position, so position must be in range.
     */
    private void openFolder( final int position, View view ) {
        Intent openIntent;
        int activityId = 4;

        if( LgxBoomBaseActivity.readyFlags().libraryAddMode || LgxBoomBaseActivity.readyFlags().playlistAddMode ) {
            openIntent = new Intent( fragment.getActivity(), FolderTracksAddActivity.class );
            activityId = 28;
        } else {
            if( fragment.getActivity() instanceof MusicLibraryActivityLandscape ) {
                openIntent = new Intent( fragment.getActivity(), FolderTracksActivityLandscape.class );
            } else {
                openIntent = new Intent( fragment.getActivity(), FolderTracksActivity.class );
            }
        }
        openIntent.putExtra( "FILEPATH", folders.get( position ).getPath() );
        openIntent.putExtra( "DIRNAME", folders.get( position ).getName() );
        openIntent.putExtra( "SONGCOUNT", folders.get( position ).getSongCount() );
        openIntent.putExtra( "COVERART", folders.get( position ).getCoverArt() );
        fragment.getActivity().startActivityForResult( openIntent, activityId );
    }

    /**
     * The position tag is what FoldersFragment.onClick reads into selectedPosition before its menu
     * acts. Making the button non-focusable keeps a focusable child from taking focus and clicks
     * away from the list row.
     */
    private void setupOverflowButton( ImageButton overflow, int position ) {
        overflow.setVisibility( View.VISIBLE );
        overflow.setFocusable( false );
        overflow.setTag( R.id.TAG_MEDIA_LIST_POSITION, position );

        if( fragment != null ) {
            overflow.setOnClickListener( fragment );
        }
    }

    /**
     * Reuses a recycled header through its HeaderHolder tag; sectionIndexer must exist, so
     * setFolders has to run before the list asks for headers.
     */
    public View getHeaderView( int position, View view, ViewGroup parent ) {
        HeaderHolder holder;

        if( view == null ) {
            holder = new HeaderHolder();
            view = LayoutInflater.from( activity ).inflate( R.layout.header_sticky_header_list, parent, false );
            holder.label = view.findViewById( android.R.id.text1 );
            view.setTag( holder );
        } else {
            holder = (HeaderHolder) view.getTag();
        }

        holder.label.setText( (CharSequence) sectionIndexer.getSections()[sectionIndexer.getSectionForPosition( position )] );
        holder.label.setContentDescription( holder.label.getText() + ", " + activity.getString( R.string.label_indexer ) );

        return view;
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to it show up here
     * after notifyDataSetChanged.
     */
    public void setFolders( ArrayList<FolderItem> folders ) {
        this.folders = folders;
        sectionIndexer = new ItemSectionIndexer( folders );
    }

    /**
     * Rows in the same section return the same id, which is how they share one header.
     */
    public long getHeaderId( int position ) {
        return sectionIndexer.getSectionForPosition( position );
    }

    /**
     * Returns 0 while folders is still null, before setFolders runs.
     */
    public int getCount() {
        try {
            return folders.size();
        } catch( NullPointerException e ) {
            return 0;
        }
    }

    public Object getItem( int position ) {
        return folders.get( position );
    }

    public long getItemId( int position ) {
        return position;
    }

    public View getView( final int position, View view, ViewGroup parent ) {
        if( view == null ) {
            view = LayoutInflater.from( activity ).inflate( R.layout.item_media_folder_list, parent, false );
        }

        // The listener is reattached on every bind so a recycled row opens the folder at its
        // current position, not the one it first showed.
        view.setOnClickListener( v -> openFolder( position, v ) );

        TextView tv = view.findViewById( R.id.list_item_title );
        tv.setSelected( true );
        tv.setText( folders.get( position ).getName() );

        TextView tvSC = view.findViewById( R.id.list_item_count );
        // A count above 1 uses the plural string; a count of 1 uses the singular one.
        if( folders.get( position ).getSongCount() > 1 ) {
            tvSC.setText( activity.getResources().getString( R.string.other_songs, folders.get( position ).getSongCount() ) );
        } else {
            tvSC.setText( activity.getResources().getString( R.string.one_song, folders.get( position ).getSongCount() ) );
        }

        ImageButton overflowButton = (ImageButton) view.findViewById( R.id.list_item_overflow_menu );
        setupOverflowButton( overflowButton, position );
        overflowButton.setContentDescription( activity.getString( R.string.label_list_overflow, folders.get( position ).getName() ) );

        // Runs after setupOverflowButton made the button visible, so in add mode it ends hidden,
        // and a recycled row is made visible again on its next bind outside add mode.
        if( LgxBoomBaseActivity.readyFlags().libraryAddMode || LgxBoomBaseActivity.readyFlags().playlistAddMode ) {
            overflowButton.setVisibility( View.GONE );
        }

        return view;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // The null check covers calls before setFolders; otherwise the indexer is given the
        // current list so headers match the rows.
        if( sectionIndexer != null ) {
            sectionIndexer.setItems( folders );
        }
    }

    public void onScrollStateChanged( AbsListView absListView, int state ) {
        switch( state ) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                scrolling = true;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                scrolling = false;

                // A refresh runs only when scrolling stops or a drag starts, and only outside
                // addMode while the app is in the foreground.
                if( !addMode && MediaApplication.isForeground() ) {
                    notifyDataSetChanged();
                }

                break;
        }
    }

    public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {}

    /**
     * Caches the header label so recycled header views skip findViewById.
     */
    class HeaderHolder {
        TextView label;
    }

}
