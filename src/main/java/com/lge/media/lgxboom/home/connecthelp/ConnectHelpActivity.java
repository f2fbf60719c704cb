/*
 * Hosts one connect-help screen, chosen by the launching intent. The "connect_help_type" extra
 * selects the intro fragment (0) or the troubleshooting fragment (1), which is placed in
 * R.id.container. Connection-failure dialogs go to the troubleshooting fragment when it is
 * attached, found by its TAG. The Bluetooth-enable result (request code 33) also reaches that
 * fragment when it is attached. Otherwise the base activity handles them.
 */
package com.lge.media.lgxboom.home.connecthelp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

public class ConnectHelpActivity extends LgxBoomBaseActivity {

    /**
     * Replaces whatever is in the container without recording the transaction on the back stack, so
     * Back closes the activity itself.
     */
    private void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, tag)
                .commit();
    }

    @Override
    protected void showConnectionFailDialog(String deviceName, String deviceType) {
        // The lookup by TAG returns null while the intro screen is showing, so in that case the
        // base class shows its own dialog.
        ConnectTroubleshootingFragment fragment = (ConnectTroubleshootingFragment) getSupportFragmentManager().findFragmentByTag(ConnectTroubleshootingFragment.TAG);
        if (fragment != null && fragment.isAdded()) {
            fragment.showConnectionFailDialog(deviceName, deviceType);
            return;
        }
        super.showConnectionFailDialog(deviceName, deviceType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 33) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        
        // Clears the pending flag that was set when the enable request was launched, so a later
        // attempt can ask again.
        bluetoothEnableRequested = false;

        if (resultCode == Activity.RESULT_OK) {
            ConnectTroubleshootingFragment fragment = (ConnectTroubleshootingFragment) getSupportFragmentManager().findFragmentByTag(ConnectTroubleshootingFragment.TAG);
            if (fragment != null && fragment.isAdded()) {
                fragment.onPadsChanged();
            }
        } else {
            // Declining to turn Bluetooth on closes this screen.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        initLayout(R.layout.activity_media_no_player);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        if (navigationDrawer != null) {
            navigationDrawer.setDrawerLocked(true);
        }
        
        BaseMusicFragment fragment = null;
        String tag = "";

        // A missing extra yields -1, which like any other unmatched value leaves the container
        // empty.
        switch (getIntent().getIntExtra("connect_help_type", -1)) {
            case 0:
                fragment = ConnectHelpIntroFragment.newInstance();
                tag = ConnectHelpIntroFragment.TAG;
                break;
            case 1:
                fragment = ConnectTroubleshootingFragment.newInstance();
                tag = ConnectTroubleshootingFragment.TAG;
                break;
            default:
        }
        
        if (fragment != null && savedInstanceState == null) {
            showFragment(fragment, tag);
        }
    }

}
