/*
 * Landscape host for a genre's track list inside the navigation-drawer layout without a player. It
 * reads the genre Folder and optional member ids from intent extras, or from saved state after a
 * restore, the same way the portrait activity does. It adds a GenreTracksFragment when a genre is
 * known and enables the action bar's up button. onSaveInstanceState stores both values so a
 * restore can rebuild the fragment.
 */
package com.lge.media.lgxboom.tracks.genres;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Window;

import com.lge.media.lgxboom.BaseDrawerActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Folder;

import java.util.ArrayList;

public class GenreTracksActivityLandscape extends BaseDrawerActivity
{

    // ============================================================================================
    // Members
    // ============================================================================================
    private Folder genre;
    private ArrayList<String> memberIds;


    // ============================================================================================
    // Base overrides
    // ============================================================================================

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Requested before super.onCreate, since window features must be set before the content.
        this.supportRequestWindowFeature( Window.FEATURE_ACTION_MODE_OVERLAY );

        super.onCreate( savedInstanceState );
        initLayout( R.layout.activity_media_no_player );
        initNavigationDrawer( (DrawerLayout) findViewById(
                R.id.drawer_layout ), false );

        // Extras give the genre as separate fields; saved state gives the whole Folder under
        // genre_key.
        if ( savedInstanceState == null ) {
            Bundle args = getIntent().getExtras();
            if ( args != null ) {
                genre = new Folder( args.getLong( "key_id" ),
                        args.getString( "key_name" ),
                        (Uri) args.getParcelable( "genre_image" ),
                        args.getInt( "genre_number_of_songs" ) );
                if ( args.containsKey( "genre_members" ) ) {
                    memberIds = args.getStringArrayList( "genre_members" );
                }
            }
        }
        else {
            genre = savedInstanceState.getParcelable( "genre_key" );
            memberIds = savedInstanceState.getStringArrayList( "genre_members" );
        }

        // Skipped when no genre is known, but the action bar below is still set up. When a genre
        // is known, the fragment is replaced on every creation, restore included.
        if ( genre != null ) {
            getSupportFragmentManager().beginTransaction()
                    .replace( R.id.container, GenreTracksFragment.newInstance( genre, memberIds ) ).commit();
        }

        if ( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeButtonEnabled( true );
        }
    }

    @Override protected boolean showsPlayer()
    {
        return false;
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        // Both keys match those read in the restore branch of onCreate.
        outState.putParcelable( "genre_key", genre );
        outState.putStringArrayList( "genre_members", memberIds );

        super.onSaveInstanceState( outState );
    }
}
