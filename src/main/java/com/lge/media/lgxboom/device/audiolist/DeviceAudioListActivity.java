/*
 * Hosts the device audio list fragment in the standard media layout, with a sliding panel and
 * navigation turned off. In onCreate it records the connected device's codec type. When a child
 * activity returns, it closes itself if that codec type has changed since, and then forwards the
 * result to the fragment it finds by tag.
 */
package com.lge.media.lgxboom.device.audiolist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;

public class DeviceAudioListActivity extends LgxBoomBaseActivity {
    /**
     * Codec type seen at creation. The initial 0x10 is replaced in onCreate and stays only when no
     * device is connected then.
     */
    private byte sourceType = 0x10;

    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        // A codec type that differs from the one recorded in onCreate ends this screen. The result
        // is still forwarded below.
        if(userData != null && userData.getConnectedDevice() != null && this.sourceType != userData.getConnectedDevice().getCodecType()){
            finish();
        }
        if (intent != null) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
        // Looked up by the tag passed to replace in onCreate, so both strings must stay identical.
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
        initLayout(R.layout.activity_media);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);
        initSlidingPanel();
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

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
    }
}
