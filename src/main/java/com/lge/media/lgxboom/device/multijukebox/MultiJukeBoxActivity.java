/*
 * Hosts the multi-jukebox screen. onCreate places a MultiJukeBoxFragment under the tag
 * "MultiJukeBoxFragment", and onActivityResult later looks it up by that tag to forward request
 * 28. The back key and the menu's exit item each open a confirmation dialog, but only while a
 * device is connected. Confirming sends a two-byte payload on command 62 to that device: {0, 2}
 * after back and {0, 0} after exit. It then releases playback and calls y.a on the host activity
 * once no usable connection remains. Entry and exit use mirrored slide animations.
 */
package com.lge.media.lgxboom.device.multijukebox;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;

public class MultiJukeBoxActivity extends LgxBoomBaseActivity {

    /**
     * Cancel handler for the back-key dialog; which is ignored and the dialog is only dismissed.
     */
    private static void closeDialog(DialogInterface dialog, int which) {

        dialog.dismiss();

    }

    /**
     * Cancel handler for the exit-menu dialog, identical to closeDialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {

        dialog.dismiss();

    }

    /**
     * Shows fragment in R.id.container under tag; onActivityResult finds the fragment again
     * through that same tag string.
     */
    private void showFragment(Fragment fragment, String tag) {

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Confirm handler for the exit-menu dialog. The payload goes out only if service still has a
     * connected device at click time, while dismissal and releasePlayback happen in every case.
     */
    private void endMultiJukeBox(BTControllerService service, DialogInterface dialog, int which) {

        if (service != null && service.getConnectedDevice() != null) {
            service.sendSppData(service.getConnectedDevice().getCodecType(), 62, 2, new byte[]{0, 0});
        }

        dialog.dismiss();
        releasePlayback();
        // leave the screen when no usable connection is left
        if (btControllerService == null || btControllerService.getConnectedDevice() == null
                || btControllerService.getSppState() != 3 && !btControllerService.getDeviceManager().isRunning()) {
            // Reached when btControllerService or its device is null, or when the SPP state is not
            // 3 (connected) and the device manager also reports no connection; && binds tighter than ||. The
            // check reads the btControllerService field, not the service argument.
            NavUtils.navigateUpFromSameTask(this);
        }

    }

    /**
     * Id 53 is swallowed, so choosing it does nothing on this screen; every other id goes to the
     * base class.
     */
    @Override
    public void navigateToItem(int itemId) {

        int position = itemId;

        if (position != 53) {
            super.navigateToItem(position);
        }

    }

    /**
     * Only sets the accessibility description of the action bar's home button to the exit label;
     * onCreateOptionsMenu calls it again after each successful inflation.
     */
    @Override
    protected void updatePanelState() {

        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setHomeActionContentDescription(R.string.label_multi_juke_box_exit);
        }
    }

    /**
     * The slide pair is the reverse of the one in onCreate. Playback is released here only when
     * isMultiJukeboxMode returns true.
     */
    @Override
    public void finish() {

        super.finish();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        if (isMultiJukeboxMode()) {
            releasePlayback();
        }

    }

    /**
     * Request 28 reaches only the fragment, and only while it is attached. If it is missing or
     * detached, the result is dropped and never passed to the base class.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {

        if (request == 28) {
            MultiJukeBoxFragment fragment = (MultiJukeBoxFragment) getSupportFragmentManager().findFragmentByTag("MultiJukeBoxFragment");
            if (fragment != null && fragment.isAdded()) {
                fragment.onActivityResult(request, result, data);
            }
        } else {
            super.onActivityResult(request, result, data);
        }

    }

    /**
     * Back never uses the default handling: it shows the quit dialog, and does nothing when no
     * device is connected.
     */
    @Override
    public void onBackPressed() {
        showQuitDialog();
    }

    /**
     * Window feature 10 is requested before super.onCreate because window features must be
     * requested before any content is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        supportRequestWindowFeature(10);
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        initLayout(R.layout.activity_media_no_player);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);

        if (navigationDrawer != null) {
            navigationDrawer.setDrawerLocked(true);
        }

        showFragment(MultiJukeBoxFragment.newInstance(), "MultiJukeBoxFragment");

    }

    /**
     * When inflateMenu succeeds, the home-button label is refreshed and true is returned;
     * otherwise the base class decides.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (inflateMenu(R.menu.ab_multijukebox, menu)) {
            updatePanelState();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The exit item only opens the end dialog; nothing reaches the device until the user confirms.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.exit) {
            showEndDialog();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The Quit handler captures the service fetched here and runs quitMultiJukeBox with it. No
     * dialog appears when the service is null or has no connected device.
     */
    private void showQuitDialog() {
        BTControllerService multiJukeBoxService = getBluetoothService();
        if (multiJukeBoxService != null && multiJukeBoxService.getConnectedDevice() != null) {
            DialogInterface.OnClickListener onOkClock = (dialog, which) -> {
                quitMultiJukeBox(multiJukeBoxService, dialog, which);
            };

            // Cancel
            DialogInterface.OnClickListener onCancelClock = (dialog, which) -> {
                closeDialog(dialog, which);
            };

            createDialog(null, getString(R.string.dialog_mjukebox_exit),
                    new DialogOption(R.string.quit, onOkClock),
                    new DialogOption(R.string.cancel, onCancelClock)).show();
        }
    }

    /**
     * Same guard as showQuitDialog; End runs endMultiJukeBox with the captured service,
     * and Cancel only dismisses.
     */
    private void showEndDialog() {
        BTControllerService multiJukeBoxService = getBluetoothService();
        if (multiJukeBoxService != null && multiJukeBoxService.getConnectedDevice() != null) {

            DialogInterface.OnClickListener onOkClock = (dialog, which) -> {
                endMultiJukeBox(multiJukeBoxService, dialog, which);
            };

            // Cancel
            DialogInterface.OnClickListener onCancelClock = (dialog, which) -> {
                dismissDialog(dialog, which);
            };

            createDialog(null, getResources().getString(R.string.dialog_mjukebox_finish),
                    new DialogOption(R.string.end, onOkClock),
                    new DialogOption(R.string.cancel, onCancelClock)).show();
        }
    }

    /**
     * Follows endMultiJukeBox step for step, except that the payload is {0, 2} instead of {0, 0}.
     */
    private void quitMultiJukeBox(BTControllerService service, DialogInterface dialog, int which) {
        if (service != null && service.getConnectedDevice() != null) {
            service.sendSppData(service.getConnectedDevice().getCodecType(), 62, 2, new byte[]{0, 2});
        }
        dialog.dismiss();
        releasePlayback();
        // leave the screen when no usable connection is left
        if (btControllerService == null || btControllerService.getConnectedDevice() == null
                || btControllerService.getSppState() != 3 && !btControllerService.getDeviceManager().isRunning()) {
            NavUtils.navigateUpFromSameTask(this);
        }
    }
}
