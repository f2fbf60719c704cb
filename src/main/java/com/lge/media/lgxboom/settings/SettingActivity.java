/*
 * Hosts a single settings screen chosen by the integer "type" extra of the launching intent.
 * onCreate sets up the shared layout and navigation drawer, builds the matching fragment and shows
 * it in the container under a tag. onActivityResult later finds that fragment again by the same
 * literal tag, so the tag used when showing it and the tag used when looking it up must stay
 * identical.
 */
package com.lge.media.lgxboom.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.settings.alarmnsleep.AlarmInfo;
import com.lge.media.lgxboom.settings.alarmnsleep.AlarmSettingFragment;
import com.lge.media.lgxboom.settings.automusicplay.AutoMusicPlayFragment;
import com.lge.media.lgxboom.settings.automusicplaydistance.AutoMusicPlayDistanceFragment;
import com.lge.media.lgxboom.settings.multipairing.MultiPairingFragment;
import com.lge.media.lgxboom.settings.opensource.OpenSourceFragment;

public class SettingActivity extends LgxBoomBaseActivity {


    private void showFragment(Fragment fragment, String tag) {
        // The transaction is kept off the back stack, so the back key closes the screen; the
        // tag passed here is what findFragmentByTag relies on later.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        switch (reqCode) {
            case 33: {
                // Request code 33 clears the shared bluetoothEnableRequested flag whatever the
                // result, so a cancelled request does not leave it set.
                bluetoothEnableRequested = false;

                if(resultCode == Activity.RESULT_OK) {
                    AutoMusicPlayFragment fragment = (AutoMusicPlayFragment) getSupportFragmentManager().findFragmentByTag("AutoMusicPlayFragment");
                    // The fragment may already be gone or detached when the result arrives, and in
                    // that case enabling seamless playback is skipped.
                    if(fragment != null && fragment.isAdded()) {
                        fragment.enableSeamlessPlayback();
                    }
                }
                break;
            }

            default:
                super.onActivityResult(reqCode, resultCode, data);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        initLayout(R.layout.activity_media_no_player);
        initNavigationDrawer((DrawerLayout)findViewById(R.id.drawer_layout), false);

        Intent intent = getIntent();
        // A missing extra yields -1, which falls to the default branch.
        int typeId = intent.getIntExtra("type", -1);

        BaseMusicFragment f = null;
        String tag = null;
        switch(typeId) {
            case 13: {
                f = OpenSourceFragment.newInstance();
                tag = OpenSourceFragment.TAG;
                break;
            }

            case 6: {
                f = MultiPairingFragment.newInstance();
                tag = MultiPairingFragment.TAG;
                break;
            }

            case 16: {
                f = AutoMusicPlayDistanceFragment.newInstance();
                tag = AutoMusicPlayDistanceFragment.TAG;
                break;
            }

            case 15: {
                f = AutoMusicPlayFragment.newInstance();
                // A literal is used here instead of a constant; it must match the lookup string in
                // onActivityResult.
                tag = "AutoMusicPlayFragment";
                break;
            }

            case 9:
                // getSerializableExtra returns null when the extra is absent, and that null is
                // passed straight to the fragment.
                AlarmInfo alarmInfo = (AlarmInfo)intent.getSerializableExtra("alarm_info");
                f = AlarmSettingFragment.newInstance(alarmInfo);
                tag = AlarmSettingFragment.TAG;
                break;

            default:
                // Unknown types return before showFragment, which leaves the layout and drawer
                // with an empty container.
                return;
        }

        showFragment(f, tag);
    }

}
