/*
 * Portrait host for a genre's track list. On first creation it builds the genre Folder and the
 * optional member-id list from intent extras; after a restore it reads them from saved state. It
 * then puts a GenreTracksFragment for them into R.id.container, and onSaveInstanceState writes
 * both back under the keys the restore reads.
 */
package com.lge.media.lgxboom.tracks.genres;

import android.net.Uri;
import android.os.Bundle;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.model.Folder;
import com.lge.media.lgxboom.tracks.MediaListActivity;

import java.util.ArrayList;

public class GenreTracksActivity extends MediaListActivity
{

    // ============================================================================================
    // Members
    // ============================================================================================
    private Folder genre;
    /**
     * Optional; when present, the fragment lists exactly these media ids instead of querying the
     * genre.
     */
    private ArrayList<String> memberIds;


    // ============================================================================================
    // Base overrides
    // ============================================================================================

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The extras carry the genre's parts under separate keys, while the saved state holds the
        // whole Folder under genre_key.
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

        // null check!
        if ( genre == null ) {
            // Without a genre no fragment is added and the container stays empty.
            return;
        }

        // Runs on every creation, restore included, so a new fragment replaces whatever the
        // fragment manager restored.
        getSupportFragmentManager().beginTransaction()
                .replace( R.id.container, GenreTracksFragment.newInstance( genre, memberIds ) ).commit();
    }

    @Override
    protected boolean showsPlayer()
    {
        return false;
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        outState.putParcelable( "genre_key", genre );
        outState.putStringArrayList( "genre_members", memberIds );

        super.onSaveInstanceState( outState );
    }
}
