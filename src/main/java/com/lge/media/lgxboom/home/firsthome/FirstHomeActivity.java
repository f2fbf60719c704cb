/*
 * Hosts the welcome screen shown with FirstHomeFragment and closes itself once the connection-help
 * flow returns with a device connected. When no device address has been saved, it asks for a
 * second back press before exiting.
 */
package com.lge.media.lgxboom.home.firsthome;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;

public class FirstHomeActivity extends LgxBoomBaseActivity {

    private boolean backPressedOnce = false;

    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // Request code 32 is the one FirstHomeFragment uses to start the connection-help
            // screen.
            case 32:
                if(btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    finish();
                }

                break;

            default: super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackPressed() {

        final String lastMac = preferences.getString("last_deviceaddress", "");

        // The first back press only shows a toast and arms the flag; the second finishes the
        // activity.
        if (lastMac.isEmpty()) {
            //exit in case of having no history
            if (backPressedOnce) {
                finish();
            } else {
                showToast(R.string.exit_welcome_page);
                backPressedOnce = true;
            }
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTheme(R.style.Theme_XBoom_Black);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_actionbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStatusBarDarkMode(this, false);
        }


        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, FirstHomeFragment.newInstance())
                .commit();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reset on every start so that a press from an earlier visit does not count toward
        // exiting.
        backPressedOnce = false;
    }
}
