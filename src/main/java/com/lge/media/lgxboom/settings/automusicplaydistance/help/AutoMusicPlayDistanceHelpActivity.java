/*
 * Opens the auto music play distance help screen. It builds the base layout without a player, sets
 * up the navigation drawer, then puts a new AutoMusicPlayDistanceHelpFragment into the container
 * view.
 */
package com.lge.media.lgxboom.settings.automusicplaydistance.help;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

public class AutoMusicPlayDistanceHelpActivity extends LgxBoomBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set right after super.onCreate, so this screen slides in from the right as the previous
        // one slides out to the left.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        initLayout(R.layout.activity_media_no_player);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);

        AutoMusicPlayDistanceHelpFragment autoMusicPlayDistanceHelpFragment = AutoMusicPlayDistanceHelpFragment.newInstance();

        if (autoMusicPlayDistanceHelpFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, autoMusicPlayDistanceHelpFragment)
                    .commit();
        }

    }
}
