/*
 * Top-level settings activity that always shows the settings list fragment under the tag
 * "SettingFragment" and relays results into it. It slides in from the right on creation and plays
 * the reverse slide in finish. It also ignores drawer item 103, so picking it does nothing. A
 * result for request 5 may end the activity through finishIfTypeChanged2, then refreshes the
 * drawer, the playback fragment and the options menu. A result for request 23 ends a
 * Bluetooth-enable flow by handing the pending device to the controller service and connecting.
 */
package com.lge.media.lgxboom.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

public class SettingsRootActivity extends LgxBoomBaseActivity {
    private boolean keepScreenOn = false;


    private void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
    }

    @Override
    public void navigateToItem(int navDrawerItemType) {
        switch(navDrawerItemType) {
            case 103:
                break;

            default:
                super.navigateToItem(navDrawerItemType);
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish(), so the reverse slide replaces the default exit
        // animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        switch (reqCode) {
            case 5: {

                if(data != null && resultCode == Activity.RESULT_OK) {
                    // Defaults to 101 when the extra is missing.
                    int navDrawerItemType = data.getIntExtra("navigation_drawer_item_type", 101);

                    finishIfTypeChanged2(navDrawerItemType, true);
                }

                // The result is forwarded to the list fragment by hand; the null check covers the
                // case where the fragment is not in the manager.
                SettingListFragment f = (SettingListFragment) getSupportFragmentManager().findFragmentByTag("SettingFragment");
                if(f != null) {
                    f.onActivityResult(reqCode, resultCode, data);
                }

                refreshNavigationDrawer();

                // playbackFragment may be null, so clear and then refresh only run when it exists.
                if (playbackFragment != null){
                    playbackFragment.resetRecordingState();
                    playbackFragment.refreshAll();
                }
                supportInvalidateOptionsMenu();
                break;
            }

            case 23: {
                bluetoothEnableRequested = false;

                if(resultCode == Activity.RESULT_OK) {
                    SettingListFragment f = (SettingListFragment) getSupportFragmentManager().findFragmentByTag("SettingFragment");
                    if(f != null) {
                        f.refreshTutorialState();
                    }

                    if(btControllerService != null) {
                        // currentScreenTag is handed to the service as the pending device and then
                        // cleared, so it is used once before connectA2dpProfile runs.
                        btControllerService.setPendingDevice(currentScreenTag);
                        currentScreenTag = null;
                        btControllerService.connectA2dpProfile();
                    }
                }

                // Pending dialogs are shown after a 200 ms delay whatever the result, and they are
                // skipped if a restart became pending in the meantime.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(! isPendingRestart) {
                            showPendingDialogs();
                        }

                    }
                }, 200);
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

        showFragment(SettingListFragment.newInstance(), "SettingFragment");
    }

}
