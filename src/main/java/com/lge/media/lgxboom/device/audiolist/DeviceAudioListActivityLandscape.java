/*
 * Landscape host for the device audio list fragment. It uses a layout without the player, locks
 * the navigation drawer and sets up no sliding panel. Like the portrait host, it records the
 * connected device's codec type in onCreate and forwards activity results to the tagged fragment.
 * It also closes itself when the device reports no browse folders.
 */
package com.lge.media.lgxboom.device.audiolist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;

public class DeviceAudioListActivityLandscape extends LgxBoomBaseActivity {
    /**
     * Replaced in onCreate by the connected device's codec type. 0x40 remains only when no device
     * is connected then.
     */
    private byte sourceType = 0x40;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        // Finishes when the codec type changed since onCreate or the device no longer has browse
        // folders. Both checks apply only with a connected device.
        if(userData != null && userData.getConnectedDevice() != null && (this.sourceType != userData.getConnectedDevice().getCodecType() || !userData.getConnectedDevice().hasBrowseFolders())){
            finish();
        }
        if (intent != null) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
        DeviceAudioListFragment df = (DeviceAudioListFragment) getSupportFragmentManager()
                .findFragmentByTag("DeviceAudioListFragment");
        if (df != null) {
            df.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
        initLayout(R.layout.activity_media_no_player);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        // The lock is skipped when no drawer was set up by the call above.
        if(navigationDrawer != null) {
            navigationDrawer.setDrawerLocked(true);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, DeviceAudioListFragment.newInstance(), "DeviceAudioListFragment")
                .commit();
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        if(userData != null && userData.getConnectedDevice() != null){
            this.sourceType = userData.getConnectedDevice().getCodecType();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        updatePanelState();
        return true;
    }
}
