/*
 * Hosts the auto music play help page: after the base setup it applies a slide-from-right
 * transition, installs the activity_media_no_player layout and the navigation drawer, and places
 * AutoMusicPlayHelpFragment in the container.
 */
package com.lge.media.lgxboom.settings.automusicplay.help;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

public class AutoMusicPlayHelpActivity extends LgxBoomBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        initLayout(R.layout.activity_media_no_player);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);

        AutoMusicPlayHelpFragment fragment = AutoMusicPlayHelpFragment.newInstance();
        if (null != fragment) {
            // replace removes any fragment already in the container.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
