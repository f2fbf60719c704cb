/*
 * Landscape host for the same folder track list, shown inside the navigation-drawer layout without
 * a player. It sets up the layout and drawer, then, on first creation only, adds a
 * FolderTracksFragment built from the same four extras. It also turns on the action bar's up
 * button.
 */
package com.lge.media.lgxboom.tracks.folders;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Window;

import com.lge.media.lgxboom.BaseDrawerActivity;
import com.lge.media.lgxboom.R;

public class FolderTracksActivityLandscape extends BaseDrawerActivity
{

    // ============================================================================================
    // Base overrides
    // ============================================================================================

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Window features must be requested before super.onCreate sets the content, so this call
        // comes first.
        this.supportRequestWindowFeature( Window.FEATURE_ACTION_MODE_OVERLAY );

        super.onCreate( savedInstanceState );
        initLayout( R.layout.activity_media_no_player );
        initNavigationDrawer( (DrawerLayout) findViewById(
                R.id.drawer_layout ), false );

        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            // This runs only on first creation; after a restore the fragment manager brings back
            // the existing fragment.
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

        if ( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeButtonEnabled( true );
        }
    }

    /**
     * Returns false, in line with the activity_media_no_player layout used above.
     */
    @Override protected boolean showsPlayer()
    {
        return false;
    }
}
