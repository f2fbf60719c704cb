package com.lge.media.lgxboom;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.lge.media.lgxboom.device.audiolist.DeviceAudioListActivity;
import com.lge.media.lgxboom.device.djmode.DjModeActivity;
import com.lge.media.lgxboom.device.djmode.DjModeMixOnActivity;
import com.lge.media.lgxboom.device.folderlist.DeviceFolderListActivity;
import com.lge.media.lgxboom.device.karaoke.DeviceKaraokeActivity;
import com.lge.media.lgxboom.device.lightingeffect.DeviceLightingEffectActivity;
import com.lge.media.lgxboom.device.multijukebox.MultiJukeBoxActivity;
import com.lge.media.lgxboom.device.samplercreator.SamplerCreatorActivity;
import com.lge.media.lgxboom.device.soundcapsule.SoundCapsuleRecordingActivity;
import com.lge.media.lgxboom.device.soundeffect.DeviceSoundEffectActivity;
import com.lge.media.lgxboom.home.HomeFragment;
import com.lge.media.lgxboom.home.firsthome.FirstHomeActivity;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivity;
import com.lge.media.lgxboom.playlists.PlaylistsTabHostActivity;
import com.lge.media.lgxboom.playlists.nowplaying.NowPlayingListActivity;
import com.lge.media.lgxboom.settings.SettingsRootActivity;
import com.lge.media.lgxboom.setup.SetupWelcomeActivity;
import com.lge.media.lgxboom.util.ImageLoader;
import com.lge.media.lgxboom.util.PermissionUtils;

import java.util.concurrent.TimeUnit;

/**
 * Main activity class.<p> Hosts the home screen and the navigation drawer and
 * routes drawer selections to the matching screens.
 */
public class MainActivity extends LgxBoomBaseActivity {

    /**
     * Stop checking the connection status and hide the loading dialog.
     *
     * @param aLong the timer value sent by the subscription.
     */
    private void dismissLoadingDialog(Long aLong) {
        // The timer value is ignored. This runs on the main thread, 60 seconds after
        // navigateToItem started the wait for index 1 in mode -1, and it ends that wait by
        // clearing checking together with the dialog.
        dismissDialog();
        checking = false;
    }

    @Override
    protected boolean isNavigationEnabled() {
        // Hands false to the base-class hook. The drawer itself is still set up in onCreate
        // through initNavigationDrawer, so this value does not stop the drawer from existing.
        return false;
    }

    // On requested navigation item selected
    @Override
    public void navigateToItem(int aIndex) {
        // Stays null unless a branch chooses to rebuild the home screen. Only a non-null value
        // reaches the fragment transaction at the end, so branches that only send a command or
        // start an activity leave the current fragment in place.
        HomeFragment fragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag has to match the "HomeFragment" lookup in onActivityResult, which uses
        // findFragmentByTag to reach the fragment and reset its coach marks.
        String fragmentTag = "";

        // Indices 0 to 28 are device items, and each is gated by the connected device's flag at
        // the same index. The exceptions are 28, which checks slot group flag 30, and 16 and 24,
        // which also need jukebox support. Indices 50 to 56 open dedicated screens, and 101 to 103
        // are home, the sub list and settings. Any other index reaches default and changes
        // nothing.
        switch (aIndex) {
            case 0: {
                // When there is no service or no connected device, the item does nothing: no
                // fragment swap, no flag change and no command.
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(0)) {
                        // This rebuilds home only after a sub-screen launch left ignoreOrientation
                        // true and homeVisible false. For example, choosing 3 opens SubActivity
                        // and sets false/true, and a later choice of 0 then replaces the fragment.
                        // Clearing ignoreOrientation afterwards means a second choice of 0 skips
                        // the rebuild.
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        // The command goes out whether or not the fragment was rebuilt, as long as
                        // flag 0 is set.
                        sendCommand((byte) 0x07);
                    }
                }
                break;
            }
            case 1: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(1)) {
                        // The cell at (1, 15) chooses between the mode-dependent sub-screen path
                        // and simply returning to home.
                        if (btControllerService.getConnectedDevice().isCellSet(1, 15)) {
                            int btMode = btControllerService.getConnectedDevice().getModeIndex();
                            // Modes 0 and 1 open the sub-screen, and mode -1 starts a timed wait.
                            // Any other mode matches no case, but the flag updates and the command
                            // after this switch still run.
                            switch (btMode) {
                                case 0:
                                case 1: {
                                    Intent intent = null;

                                    intent = new Intent(MainActivity.this, SubActivity.class);
                                    intent.putExtra("navigation_drawer_item_type", aIndex);
                                    startActivityForResult(intent, 9);
                                    break;
                                }
                                case -1: {
                                    // When position is 1 and the source value for 0x10 is 0, this
                                    // break only leaves the inner mode switch. homeVisible,
                                    // ignoreOrientation and sendCommand(0x10) below still execute,
                                    // and only the loading dialog and its timer are skipped.
                                    int aRefPlay =  btControllerService.getConnectedDevice().getPosition();
                                    if (aRefPlay == 1 && btControllerService.getConnectedDevice().getSourceValue((byte) 0x10) == 0)
                                        break;

                                    // Wait for the connection and hide the loading dialog after a minute
                                    checking = true;
                                    // The dialog opens before the timer is created, so the
                                    // 60-second dismissal always has a dialog to close unless
                                    // something else closes it first.
                                    showLoadingDialog(false);
                                    // The previous timeout is dropped from disposables before the
                                    // new one is created. Repeated selections therefore keep only
                                    // the newest 60-second timer tracked, and the wait restarts
                                    // from zero.
                                    if (loadingTimeoutDisposable != null)
                                        disposables.remove(loadingTimeoutDisposable);
                                    // Observable.timer emits once after 60000 ms, which is one
                                    // minute. observeOn moves delivery to the Android main thread
                                    // because dismissDialog touches the UI.
                                    loadingTimeoutDisposable = io.reactivex.Observable
                                            .timer(60000L, TimeUnit.MILLISECONDS)
                                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                            .subscribe((io.reactivex.functions.Consumer<Long>) aLong -> dismissLoadingDialog(aLong));
                                    // Keeping the subscription in disposables lets the base
                                    // activity manage it, and the reference lets the next
                                    // selection find and replace it.
                                    disposables.add(loadingTimeoutDisposable);
                                    break;
                                }
                            }
                            // This is set for every mode, including the early break and unmatched
                            // modes. As a result, a later in-place item rebuilds the home fragment
                            // even if no sub-screen actually opened.
                            homeVisible = false;
                            ignoreOrientation = true;
                        } else {
                            // Without cell (1, 15), the item returns to home through
                            // showHomeScreen instead of a fragment swap, but only when the last
                            // navigation left a sub-screen open.
                            if (ignoreOrientation && !homeVisible) {
                                showHomeScreen();
                            }
                            ignoreOrientation = false;
                        }
                        // This is sent for both branches once flag 1 is set, so the device hears
                        // about the selection whether the sub-screen or home was shown.
                        sendCommand((byte) 0x10);
                    }
                }
                break;
            }
            case 2: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(2)) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        // Unlike indices 0, 6, 7 and the other in-place items, index 2 also clears
                        // homeVisible. That keeps the home-rebuild condition true for a later
                        // in-place choice only if ignoreOrientation is set again.
                        homeVisible = false;
                        ignoreOrientation = false;
                        sendCommand((byte) 0x20);
                    }
                }
                break;
            }
            case 3: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(3)) {
                        Intent intent = null;

                        // Indices 3, 4, 5, 9, 10, 11 and 12 share this shape. SubActivity receives
                        // its own index as the extra and uses request code 9, which falls in the 0
                        // to 21 range that onActivityResult handles. Setting ignoreOrientation
                        // makes the next in-place item rebuild home.
                        intent = new Intent(MainActivity.this, SubActivity.class);
                        intent.putExtra("navigation_drawer_item_type", aIndex);
                        startActivityForResult(intent, 9);
                        homeVisible = false;
                        ignoreOrientation = true;
                        sendCommand((byte) 0x30);
                    }
                }
                break;
            }
            case 4: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(4)) {
                        Intent intent = null;

                        intent = new Intent(MainActivity.this, SubActivity.class);
                        intent.putExtra("navigation_drawer_item_type", aIndex);
                        startActivityForResult(intent, 9);
                        homeVisible = false;
                        ignoreOrientation = true;
                        sendCommand((byte) 0x40);
                    }
                }
                break;
            }
            case 5: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(5)) {
                        Intent intent = null;

                        intent = new Intent(MainActivity.this, SubActivity.class);
                        intent.putExtra("navigation_drawer_item_type", aIndex);
                        startActivityForResult(intent, 9);
                        homeVisible = false;
                        ignoreOrientation = true;
                        sendCommand((byte) 0x41);
                    }
                }
                break;
            }
            case 6: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(6)) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0x50);
                    }
                }
                break;
            }
            case 7: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(7)) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0x51);
                    }
                }
                break;
            }
            case 8: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(8)) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0x60);
                    }
                }
                break;
            }
            case 9: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(9)) {
                        Intent intent = null;

                        intent = new Intent(MainActivity.this, SubActivity.class);
                        intent.putExtra("navigation_drawer_item_type", aIndex);
                        startActivityForResult(intent, 9);
                        homeVisible = false;
                        ignoreOrientation = true;
                        sendCommand((byte) 0x0A);
                    }
                }
                break;
            }
            case 10: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(10)) {
                        Intent intent = null;

                        intent = new Intent(MainActivity.this, SubActivity.class);
                        intent.putExtra("navigation_drawer_item_type", aIndex);
                        startActivityForResult(intent, 9);
                        homeVisible = false;
                        ignoreOrientation = true;
                        sendCommand((byte) 0x81);
                    }
                }
                break;
            }
            case 11: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(11)) {
                        Intent intent = null;

                        intent = new Intent(MainActivity.this, SubActivity.class);
                        intent.putExtra("navigation_drawer_item_type", aIndex);
                        startActivityForResult(intent, 9);
                        homeVisible = false;
                        ignoreOrientation = true;
                        sendCommand((byte) 0x82);
                    }
                }
                break;
            }
            case 12: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(12)) {
                        Intent intent = null;

                        intent = new Intent(MainActivity.this, SubActivity.class);
                        intent.putExtra("navigation_drawer_item_type", aIndex);
                        startActivityForResult(intent, 9);
                        homeVisible = false;
                        ignoreOrientation = true;
                        sendCommand((byte) 0x83);
                    }
                }
                break;
            }
            case 13: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(13)) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0x90);
                    }
                }
                break;
            }
            // Index 14 has no case and drops to default.
            case 15: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(15)) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0xA0);
                    }
                }
                break;
            }
            case 16: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    // Index 16, and index 24 below, need both the drawer flag and
                    // isJukeboxSupported. With either one false, the selection does nothing.
                    if (btControllerService.getConnectedDevice().isFlagAt(16)
                            && btControllerService.getConnectedDevice().isJukeboxSupported()) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0xB0);
                    }
                }
                break;
            }
            case 17: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(17)) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0x52);
                    }
                }
                break;
            }
            case 18: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(18)) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0xC0);
                    }
                }
                break;
            }
            case 19: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(19)) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0xC1);
                    }
                }
                break;
            }
            case 20: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(20)) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0xC2);
                    }
                }
                break;
            }
            case 21: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(21)) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0xD0);
                    }
                }
                break;
            }
            case 22: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(22)) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0xD1);
                    }
                }
                break;
            }
            case 23: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(23)) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0xE0);
                    }
                }
                break;
            }
            case 24: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(24)
                            && btControllerService.getConnectedDevice().isJukeboxSupported()) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0xB1);
                    }
                }
                break;
            }
            case 25: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isFlagAt(25)) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0x09);
                    }
                }
                break;
            }
            case 28: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    // Index 28 is gated by slot group flag 30 rather than isFlagAt(28).
                    if (btControllerService.getConnectedDevice().isSlotGroupFlagSet(30)) {
                        if (ignoreOrientation && !homeVisible) {
                            fragment = HomeFragment.onPadsChanged();
                            fragmentTag = "HomeFragment";
                        }
                        ignoreOrientation = false;
                        sendCommand((byte) 0xDF);
                    }
                }
                break;
            }
            case 50: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    // The cell is read at the device's current position, column 20. This launch
                    // clears ignoreOrientation instead of setting it, so a following in-place item
                    // does not rebuild home.
                    if (btControllerService.getConnectedDevice().isCellSet(
                            btControllerService.getConnectedDevice().getPosition(), 20)) {
                        Intent intent = null;

                        intent = new Intent(MainActivity.this, SubActivity.class);
                        intent.putExtra("navigation_drawer_item_type", aIndex);
                        startActivityForResult(intent, 9);
                        homeVisible = false;
                        ignoreOrientation = false;
                    }
                }
                break;
            }
            case 51: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    // The two checks are independent. When slot flags 14 and 20 are both set, two
                    // activities start, with request codes 9 and 18. The flags below change even
                    // when neither check is true.
                    if (btControllerService.getConnectedDevice().isSlotGroupFlagSet(14)) {
                        Intent intent = new Intent(MainActivity.this, SubActivity.class);
                        intent.putExtra("navigation_drawer_item_type", aIndex);
                        startActivityForResult(intent, 9);
                    }
                    if (btControllerService.getConnectedDevice().isSlotGroupFlagSet(20)) {
                        Intent intent = new Intent(MainActivity.this, DeviceLightingEffectActivity.class);
                        startActivityForResult(intent, 18);
                    }
                    homeVisible = false;
                    ignoreOrientation = false;
                }
                break;
            }
            case 52: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    // Any one of four columns at the current position enables DJ mode. Slot flag 9
                    // then picks the mix-on screen with request code 21; otherwise the plain
                    // screen opens with 20.
                    if (btControllerService.getConnectedDevice().isCellSet(btControllerService.getConnectedDevice().getPosition(), 21)
                            || btControllerService.getConnectedDevice().isCellSet(btControllerService.getConnectedDevice().getPosition(), 23)
                            || btControllerService.getConnectedDevice().isCellSet(btControllerService.getConnectedDevice().getPosition(), 22)
                            || btControllerService.getConnectedDevice().isCellSet(btControllerService.getConnectedDevice().getPosition(), 0x00)) {
                        Intent intent = null;

                        if (btControllerService.getConnectedDevice().isSlotGroupFlagSet(9)) {
                            intent = new Intent(MainActivity.this, DjModeMixOnActivity.class);
                            startActivityForResult(intent, 21);
                            homeVisible = false;
                        } else {
                            intent = new Intent(MainActivity.this, DjModeActivity.class);
                            startActivityForResult(intent, 20);
                            homeVisible = false;
                        }
                        ignoreOrientation = false;
                    }
                }
                break;
            }
            case 53: {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().isSlotGroupFlagSet(17)) {
                        Intent intent = null;

                        intent = new Intent(MainActivity.this, MultiJukeBoxActivity.class);
                        startActivityForResult(intent, 17);
                        homeVisible = false;
                        ignoreOrientation = false;
                        // The command is sent unless getCodecType() returns 7. The screen opens
                        // either way.
                        if (btControllerService.getConnectedDevice().getCodecType() != 7)
                            sendCommand((byte) 0x07);
                    }
                }
                break;
            }
            case 54: {
                // Indices 54 and 55 open their screens without checking for a service or a
                // connected device. Both use request code 16.
                Intent intent = null;

                intent = new Intent(MainActivity.this, SoundCapsuleRecordingActivity.class);
                startActivityForResult(intent, 16);
                homeVisible = false;
                ignoreOrientation = false;
                break;
            }
            case 55: {
                Intent intent = null;

                intent = new Intent(MainActivity.this, SamplerCreatorActivity.class);
                startActivityForResult(intent, 16);
                homeVisible = false;
                ignoreOrientation = false;
                break;
            }
            case 56: {
                // Karaoke needs a connected device but checks no capability flag.
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    Intent intent = null;

                    intent = new Intent(MainActivity.this, DeviceKaraokeActivity.class);
                    startActivityForResult(intent, 19);
                    homeVisible = false;
                    ignoreOrientation = false;
                }
                break;
            }
            case 101: {
                // This is the only branch that swaps in a new HomeFragment without a precondition,
                // and it marks home as visible.
                fragment = HomeFragment.onPadsChanged();
                fragmentTag = "HomeFragment";
                homeVisible = true;
                ignoreOrientation = false;
                break;
            }
            case 102: {
                Intent intent = new Intent(MainActivity.this, SubActivity.class);
                intent.putExtra("navigation_drawer_item_type", aIndex);
                startActivityForResult(intent, 9);
                // Indices 102 and 103 leave homeVisible true while opening a screen. After
                // returning from them, an in-place item does not rebuild home, because the rebuild
                // requires !homeVisible.
                homeVisible = true;
                ignoreOrientation = false;
                break;
            }
            case 103: {
                Intent intent = new Intent(MainActivity.this, SettingsRootActivity.class);
                startActivityForResult(intent, 5);
                homeVisible = true;
                ignoreOrientation = false;
                break;
            }
            default:
                break;
        }

        // commitAllowingStateLoss is needed because navigateToItem also runs from
        // onActivityResult, which can come before state restore finishes. A plain commit after
        // onSaveInstanceState throws IllegalStateException.
        if (fragment != null) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.container, fragment, fragmentTag)
                    .commitAllowingStateLoss();
            isStopped = false;
        }
    }

    // On activity returned
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent aData) {
        // Codes 0 to 21 cover every request this class sends from navigateToItem, the menu and the
        // follow-up screens (4, 5, 8, 9, 12, 14, 16 to 21). Codes 26 and 31 belong to the
        // first-use flow below.
        if (requestCode >= 0 && requestCode <= 21) {
            if (aData != null) {
                if (resultCode == RESULT_OK) {
                    // When the child sends no index, 101 is used, which goes back to home.
                    int preventPosition = aData.getIntExtra("navigation_drawer_item_type", 101);

                    // Indices below 50 are drawer device items. isHome is read before
                    // navigateToItem runs, so updateSelection gets the home state from before the
                    // switch.
                    if (preventPosition < 50) {
                        boolean isHome = isHomeShown();

                        navigateToItem(preventPosition);
                        if (navigationDrawer != null)
                            navigationDrawer.updateSelection(preventPosition, isHome);
                    } else {
                        // Dedicated screens and the 10x items get only a highlight. Index 101 also
                        // resets the drawer position so no device item stays selected.
                        navigateToItem(preventPosition);
                        if (navigationDrawer != null) {
                            navigationDrawer.highlightItem(preventPosition);
                            if (preventPosition == 101)
                                navigationDrawer.resetPosition();
                        }
                    }
                } else {
                    // When the child returned data but not RESULT_OK, codes 10 to 13 open a
                    // follow-up screen and highlight home. Those requests (12, 8, 14) are also in
                    // the 0 to 21 range, so their own results come back through this method.
                    switch (resultCode) {
                        case 10: {
                            Intent intent = new Intent(MainActivity.this, DeviceSoundEffectActivity.class);
                            startActivityForResult(intent, 12);
                            if (navigationDrawer != null)
                                navigationDrawer.highlightItem(101);
                            break;
                        }
                        case 11: {
                            Intent intent = new Intent(MainActivity.this, NowPlayingListActivity.class);
                            startActivityForResult(intent, 8);
                            if (navigationDrawer != null)
                                navigationDrawer.highlightItem(101);
                            break;
                        }
                        case 12: {
                            Intent intent = new Intent(MainActivity.this, DeviceAudioListActivity.class);
                            startActivityForResult(intent, 14);
                            if (navigationDrawer != null)
                                navigationDrawer.highlightItem(101);
                            break;
                        }
                        case 13: {
                            Intent intent = new Intent(MainActivity.this, DeviceFolderListActivity.class);
                            startActivityForResult(intent, 14);
                            if (navigationDrawer != null)
                                navigationDrawer.highlightItem(101);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }  else {
                // The child finished without result data, so the drawer falls back to home: its
                // position is cleared and 101 is highlighted.
                if (navigationDrawer != null) {
                    navigationDrawer.resetPosition();
                    navigationDrawer.highlightItem(101);
                }
            }
        } else if (requestCode == 26) {
            // This is the return from the welcome screen started in onCreate. If terms are still
            // not accepted, or the screen returned 99, the activity sets isBusy and finishes.
            if (!preferences.getBoolean("terms_of_use", false) || resultCode == 99) {
                isBusy = true;
                finish();
            } else if (!preferences.getString("last_deviceaddress", "").isEmpty()) {
                // With a saved device address, the coach marks are reset 500 ms later. The isAdded
                // check skips a fragment that has been found by tag but is not attached.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("HomeFragment");
                        if (fragment != null && fragment.isAdded())
                            fragment.resetCoachMarks();
                    }
                }, 500L);
            }
        } else if (requestCode == 31) {
            // This is the return from device setup started in onResume. If setup left no device
            // address, the activity finishes.
            if (preferences.getString("last_deviceaddress", "").isEmpty()) {
                isBusy = true;
                finish();
            } else if (btControllerService != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("HomeFragment");
                        if (fragment != null && fragment.isAdded())
                            fragment.resetCoachMarks();
                    }
                }, 500L);
            }
        } else {
            // Request codes outside the ones handled above go to the base class unchanged.
            super.onActivityResult(requestCode, resultCode, aData);
        }

        // This runs after every request code, including the branches that just called finish(), so
        // the drawer, playback panel and menu always reflect the state after the result.
        refreshNavigationDrawer();
        if (playbackFragment != null) {
            playbackFragment.refreshAll();
            playbackFragment.bindCurrentTrack();
        }
        supportInvalidateOptionsMenu();
    }

    // On launch
    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        // This catches a launcher intent arriving while the app's task already has a root
        // activity. The extra instance closes at once, and return skips all setup below.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            Logger.getInstance().logInfo(2, "MainActivity : OnCreate(), finish()");
            finish();
            return;
        }

        homeVisible = true;
        ignoreOrientation = false;
        // The field is set here and cleared in onDestroy.
        mainActivity = MainActivity.this;
        // Song gets the application context, not the activity, before any layout or drawer work.
        Song.setAppContext(getApplicationContext());

        initLayout(R.layout.activity_media);
        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), true);
        initSlidingPanel();

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // On first use, the welcome screen opens with request code 26. showHomeScreen still runs
        // below, so home is already built behind it when the screen returns.
        if (!preferences.getBoolean("terms_of_use", false)) {
            startActivityForResult(new Intent(MainActivity.this, SetupWelcomeActivity.class), 26);
        }

        showHomeScreen();
    }

    // Create the optionsmenu
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
        // When the base class inflates the menu, the title logo is refreshed at the same time.
        // Otherwise the default menu handling decides.
        if (inflateMenu(R.menu.ab_home, aMenu)) {
            updatePanelState();
            return true;
        }
        return super.onCreateOptionsMenu(aMenu);
    }

    @Override
    public void onDestroy() {
        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "MainActivity : onDestroy()");
        Logger.getInstance().logInfo(0, "***********************************************************************");

        // isFinishing separates a real exit from a configuration change. Only a real exit releases
        // the Bluetooth connections, the receivers and the cached image and permission state.
        if (this.isFinishing()) {
            this.handlerStack.clear();

            if (btControllerService != null) {
                btControllerService.releaseConnections();
            }

            if (connectionReceiver != null) {
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered. The catch keeps teardown going, although the field then
                    // stays non-null.
                    unregisterReceiver(connectionReceiver);
                    connectionReceiver = null;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            if (btControllerService != null) {
                btControllerService.unregisterA2dpReceiver();
            }

            isReady = false;

            ImageLoader.clearResolvedUris();
            PermissionUtils.storageGranted = false;
        }

        // The Bluetooth state receiver is removed on every destroy, not only when finishing.
        if (btStateReceiver != null) {
            try {
                unregisterReceiver(btStateReceiver);
                btStateReceiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Clearing the reference here pairs with the assignment in onCreate.
        mainActivity = null;
        fileUriMap.clear();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aMenuItem) {
        Intent intent = null;

        // Both menu items open with request code 4, which lands in the 0 to 21 branch of
        // onActivityResult. The playlists screen is told to open on tab 1.
        switch (aMenuItem.getItemId()) {
            case R.id.home_myphone_menu_item:
                intent = new Intent(MainActivity.this, MusicLibraryActivity.class);
                break;
            case R.id.home_playlist_menu_item:
                intent = new Intent(MainActivity.this, PlaylistsTabHostActivity.class);
                intent.putExtra("key_tab_position", 1);
                break;
            default:
                return super.onOptionsItemSelected(aMenuItem);
        }

        startActivityForResult(intent, 4);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This does nothing until terms are accepted. After that, a missing device address starts
        // setup with request code 31; otherwise the drawer menu is rebuilt for the current device.
        if (preferences.getBoolean("terms_of_use", false)) {
            if (preferences.getString("last_deviceaddress", "").isEmpty()) {
                startActivityForResult(new Intent(MainActivity.this, FirstHomeActivity.class), 31);
            } else if (navigationDrawer != null) {
                navigationDrawer.rebuildMenu();
            }
        }
    }

    @Override
    protected void updatePanelState() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A fresh title view is inflated on every call and replaces the previous custom view.
            View titleLayout = getLayoutInflater().inflate(R.layout.actionbar_title_image_custom, null);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(titleLayout);

            ImageView imgTitle = (ImageView) titleLayout.findViewById(R.id.img_title);
            if (imgTitle != null) {
                boolean enable;

                // The logo follows slot group flag 50 of the connected device. With no device, a
                // stored boolean preference chooses it.
                if (btControllerService != null && btControllerService.getConnectedDevice() != null)
                    enable = btControllerService.getConnectedDevice().isSlotGroupFlagSet(50);
                else
                    enable = preferences.getBoolean("lg_xboom_go", false);

                imgTitle.setImageResource(enable
                        ?  R.drawable.bt_img_title_logo_xboomgo
                        : R.drawable.bt_img_title_logo_xboom);
            }
        }

        super.updatePanelState();
    }

    @Override
    public void updateActionBarTitle(int aRefPlay) {
        super.updateActionBarTitle(aRefPlay);

        // After the base class sets a title, updatePanelState hides it and puts the logo view
        // back. This is skipped while the drawer is open.
        if (navigationDrawer != null && !navigationDrawer.isDrawerOpen())
            updatePanelState();
    }

    // On start
    @Override
    public void onStart() {
        super.onStart();

        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "MainActivity : onStart()");
        Logger.getInstance().logInfo(0, "***********************************************************************");

        // The receiver registered in onStop is removed on return to the foreground, so it listens
        // only while the activity is stopped.
        if (connectionReceiver != null) {
            try {
                unregisterReceiver(connectionReceiver);
                connectionReceiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    // On stop
    @Override
    public void onStop() {
        super.onStop();

        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "MainActivity : onStop()");
        Logger.getInstance().logInfo(0, "***********************************************************************");

        // Any receiver left from an earlier onStop is removed first, so only one instance is ever
        // registered.
        if (connectionReceiver != null) {
            try {
                unregisterReceiver(connectionReceiver);
                connectionReceiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (connectionReceiver == null) {
            connectionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Events are ignored while the application reports itself in the foreground.
                    if (MediaApplication.isForeground())
                        return;

                    String action = intent.getAction();
                    // The A2DP connection-state action is only handled on Honeycomb or later,
                    // matching the filter set up below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                            && BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                        if (btControllerService == null)
                            return;

                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // A missing state extra gives -1, which matches no case and is ignored.
                        int newState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);

                        switch (newState) {
                            case BluetoothA2dp.STATE_DISCONNECTED:
                                Logger.getInstance().logInfo(2,
                                        "mBtDiscoveryBackgroundReceiver / a2dp disconnected device name : "
                                                + (device != null ? device.getName() : ""));

                                // After 100 ms the code rechecks the current service state rather
                                // than trusting the broadcast. Only a disconnect of the remembered
                                // device address, under all of the listed conditions, sends the
                                // packet and re-initialises the SPP client.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The conditions are these: a device is still recorded;
                                        // the A2DP profile reports that address as not connected;
                                        // the max mic volume is 0, or -1 with position other than
                                        // 25; position is 0 or the device is inactive; there is no
                                        // firmware info; slot flag 7 is clear or position is 0;
                                        // and there is no active connection.
                                        if (btControllerService != null
                                                && btControllerService.getConnectedDevice() != null
                                                && btControllerService.getA2dpProfile() != null
                                                && btControllerService.getA2dpProfile().getConnectionState(
                                                        btControllerService.getBluetoothAdapter().getRemoteDevice(
                                                                btControllerService.getConnectedDevice().getDeviceAddress())) != BluetoothA2dp.STATE_CONNECTED
                                                && (btControllerService.getConnectedDevice().getMaxMicVolume() == 0
                                                        || (btControllerService.getConnectedDevice().getMaxMicVolume() == -1
                                                        && btControllerService.getConnectedDevice().getPosition() != 25))
                                                && (btControllerService.getConnectedDevice().getPosition() == 0 || !btControllerService.getConnectedDevice().isActive())
                                                && btControllerService.getFirmwareInfo() == null
                                                && ((!btControllerService.getConnectedDevice().isSlotGroupFlagSet(7)) || (btControllerService.getConnectedDevice().isSlotGroupFlagSet(7)
                                                && btControllerService.getConnectedDevice().getPosition() == 0))
                                                && btControllerService.hasActiveConnection() == false) {
                                            // The arguments 0, 255, 0 go unchanged to
                                            // sendSppPacket (the disconnect frame). The SPP reset runs only
                                            // after that frame is sent.
                                            btControllerService.sendSppPacket(0, 255, 0);
                                            btControllerService.getSppClient().init();
                                        }
                                    }
                                }, 100L);

                                break;
                        }

                    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        // A missing state extra gives -1 and is ignored. Only STATE_OFF is
                        // handled.
                        int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                        switch (newState) {
                            case BluetoothAdapter.STATE_OFF: {
                                // When the adapter turns off, the packet and SPP reset run 100 ms
                                // later whenever a device is still recorded, without the extra
                                // A2DP checks.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                                            btControllerService.sendSppPacket(0, 255, 0);
                                            btControllerService.getSppClient().init();
                                        }
                                    }
                                }, 100L);
                                break;
                            }
                        }
                    }
                }
            };

            // The filter covers bond-state changes, A2DP connection changes on Honeycomb or later,
            // and adapter on/off changes.
            IntentFilter mIntentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mIntentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            registerReceiver(connectionReceiver, mIntentFilter);

            // The service registers its own Bluetooth receiver alongside this one, but only when
            // the service is bound.
            if (btControllerService != null)
                btControllerService.registerBluetoothReceiver();
        }
    }
}
