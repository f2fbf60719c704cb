/*
 * Portrait host for one folder's track list: when launched with intent extras and not being
 * restored, it puts a FolderTracksFragment built from the DIRNAME, FILEPATH, SONGCOUNT and
 * COVERART extras into R.id.container.
 */
package com.lge.media.lgxboom.tracks.folders;

import android.os.Bundle;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.tracks.MediaListActivity;

public class FolderTracksActivity extends MediaListActivity
{

    // ============================================================================================
    // Base overrides
    // ============================================================================================

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            // On a restore nothing is added, so no second fragment is stacked over the one the
            // fragment manager brings back; with no extras nothing is added either.
            if ( savedInstanceState == null ) {
                getSupportFragmentManager().beginTransaction()
                        .replace( R.id.container,
                                FolderTracksFragment.newInstance( extras.getString( "DIRNAME" ),
                                        extras.getString(
                                                "FILEPATH" ), extras.getInt( "SONGCOUNT" ),
                                        extras.getString( "COVERART" ) ) )
                        .commit();
            }
        }
    }
}
