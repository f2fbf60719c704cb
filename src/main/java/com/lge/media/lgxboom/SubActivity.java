/*
 * Hosts device and library screens behind the navigation drawer. navigateToItem turns each drawer
 * item type into a byte command for the connected device, a fragment swapped into the container,
 * or a child activity started for a result. onCreate, onNewIntent, drawer clicks and the result
 * handler all feed it a type read from the "navigation_drawer_item_type" extra, defaulting to 102.
 * The fields homeVisible and ignoreOrientation carry state between calls: they decide whether a
 * later item first calls returnToMainActivity and whether search is hidden. Panel updates also
 * shrink long action bar titles.
 */
package com.lge.media.lgxboom;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.lge.media.lgxboom.device.audiolist.DeviceAudioListActivity;
import com.lge.media.lgxboom.device.audiolist.DeviceAudioListFragment;
import com.lge.media.lgxboom.device.djmode.DjModeActivity;
import com.lge.media.lgxboom.device.djmode.DjModeMixOnActivity;
import com.lge.media.lgxboom.device.folderlist.DeviceFolderListActivity;
import com.lge.media.lgxboom.device.folderlist.DeviceFolderListFragment;
import com.lge.media.lgxboom.device.karaoke.DeviceKaraokeActivity;
import com.lge.media.lgxboom.device.lightingeffect.DeviceLightingEffectActivity;
import com.lge.media.lgxboom.device.lightingeffect.pattern.LedPatternFragment;
import com.lge.media.lgxboom.device.multijukebox.MultiJukeBoxActivity;
import com.lge.media.lgxboom.device.radio.DeviceDabRadioFragment;
import com.lge.media.lgxboom.device.radio.DeviceRadioFragment;
import com.lge.media.lgxboom.device.samplercreator.SamplerCreatorActivity;
import com.lge.media.lgxboom.device.soundcapsule.SoundCapsuleRecordingActivity;
import com.lge.media.lgxboom.device.soundcapsule.SoundCapsuleFragment;
import com.lge.media.lgxboom.device.soundeffect.DeviceSoundEffectActivity;
import com.lge.media.lgxboom.device.soundeffect.SoundEffectFragment;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryFragment;
import com.lge.media.lgxboom.navigationdrawer.NavigationDrawerFragment;
import com.lge.media.lgxboom.playlists.nowplaying.NowPlayingListActivity;
import com.lge.media.lgxboom.settings.SettingsRootActivity;

import java.util.concurrent.TimeUnit;

public class SubActivity extends LgxBoomBaseActivity {
    
    //**********************************************************************************************
    // ActionBar
    //**********************************************************************************************
    @Override
    protected void updatePanelState() {
        // Title size depends on length: more than 25 characters render at 80% size, 21 to 25 at
        // 90%, anything shorter unchanged. For example a 22-character title fails the first test,
        // passes the second and gets the 0.9 span over its whole length.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            CharSequence title;
            if (actionBarTitle.length() > 25) {
                SpannableStringBuilder span = new SpannableStringBuilder(actionBarTitle);
                span.setSpan(new RelativeSizeSpan(0.8f), 0, actionBarTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title = span;
            } else if (actionBarTitle.length() > 20) {
                SpannableStringBuilder span = new SpannableStringBuilder(actionBarTitle);
                span.setSpan(new RelativeSizeSpan(0.9f), 0, actionBarTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title = span;
            } else {
                title = actionBarTitle;
            }
            ab.setTitle(title);
            ab.setDisplayShowTitleEnabled(true);
        }
        
        // The base-class panel update runs even when there is no action bar, so only the title
        // step is skipped in that case.
        super.updatePanelState();
    }

    @Override
    public void updateActionBarTitle(int titleRes) {
        // The base class handles the resource first; the title is then re-rendered through the
        // size rule in updatePanelState.
        super.updateActionBarTitle(titleRes);
        
        updatePanelState();
    }

    //**********************************************************************************************
    // Handle Drawer Item Click
    //**********************************************************************************************
    
    @Override
    public void navigateToItem(int drawerItemType) {
        // Stays null for items that only send a command or start an activity; the replacement at
        // the end needs both a fragment and a non-empty tag.
        BaseMusicFragment fragmentToShow = null;
        String fragmentTag = "";
        FragmentManager fm = getSupportFragmentManager();

        // Byte sent to the device for the chosen item; negative literals are bytes with the high
        // bit set.
        byte cmd;
        switch (drawerItemType) {
        case 0:
            // Each numbered source item first needs a bound service, a connected device and
            // isFlagAt for the same index; if any is missing the switch exits with no fragment, so
            // nothing else happens.
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(0)) {
                break;
            }

            // returnToMainActivity is called only when an in-place device screen was last shown
            // here, which the code marks with ignoreOrientation set and homeVisible cleared.
            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            // Cleared because this item shows nothing in place, so a following item will not
            // return to the main activity again.
            ignoreOrientation = false;

            cmd = 7;
            sendCommand(cmd);
            break;
        case 1:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(1)) {
                break;
            }

            // isCellSet(1, 15) decides between showing a list in place and a plain source switch
            // with no screen of its own.
            if (btControllerService.getConnectedDevice().isCellSet(1, 15)) {
                switch (btControllerService.getConnectedDevice().getBrowseMode()) {
                // Browse mode -1 shows a loading dialog and leaves the fragment null, except when
                // getPosition is 1 and getSourceValue(16) is 0, in which case nothing is shown at
                // all.
                case -1:
                    if (btControllerService.getConnectedDevice().getPosition() == 1
                            && btControllerService.getConnectedDevice().getSourceValue((byte) 16) == 0) {
                        break;
                    }
                    // checking stays true until dismissLoadingDialog runs from the timer below.
                    checking = true;
                    showLoadingDialog(false);
                    // The earlier timer is taken out of disposables before the reference is
                    // replaced, so a repeat tap restarts the 60-second countdown rather than
                    // stacking a second one.
                    if (loadingTimeoutDisposable != null) {
                        disposables.remove(loadingTimeoutDisposable);
                    }
                    // Hide the loading dialog if the device has not answered within a minute
                    loadingTimeoutDisposable = io.reactivex.Observable.timer(60000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Consumer<Long>) this::dismissLoadingDialog);
                    // Tracked with the activity's other subscriptions in disposables.
                    disposables.add(loadingTimeoutDisposable);
                    break;
                case 0:
                case 1:
                    // Modes 0 and 1 show the same audio list fragment; any other mode leaves
                    // fragmentToShow null.
                    fragmentToShow = DeviceAudioListFragment.newInstance();
                    fragmentTag = "DeviceAudioListFragment";
                    break;
                default:
                    break;
                }

                // Set even in mode -1 and unknown modes where no fragment is placed, so the next
                // plain source item will still call returnToMainActivity.
                homeVisible = false;
                ignoreOrientation = true;
            } else {
                if (ignoreOrientation && !homeVisible) {
                    returnToMainActivity();
                }
                ignoreOrientation = false;
            }

            // Command 16 is sent on every path past the flag check, including the loading-dialog
            // path and the no-list branch.
            cmd = 16;
            sendCommand(cmd);
            break;

        case 2:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(2)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            // Unlike the other plain source items, this one also clears homeVisible before the
            // command is sent.
            homeVisible = false;
            ignoreOrientation = false;

            cmd = 32;
            sendCommand(cmd);
            break;

        case 3:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(3)) {
                break;
            }

            // Items 3, 4 and 5 follow one pattern: with cell 15 set at their own index the folder
            // list fragment is placed under the same tag; otherwise they behave like a plain
            // source item. Only the command byte differs.
            if (btControllerService.getConnectedDevice().isCellSet(3, 15)) {
                fragmentToShow = DeviceFolderListFragment.newInstance();
                fragmentTag = "DeviceFolderListFragment";
                
                homeVisible = false;
                ignoreOrientation = true;
            } else {
                if (ignoreOrientation && !homeVisible) {
                    returnToMainActivity();
                }
                ignoreOrientation = false;
            }

            cmd = 48;
            sendCommand(cmd);
            break;


        case 4:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(4)) {
                break;
            }

            if (btControllerService.getConnectedDevice().isCellSet(4, 15)) {
                fragmentToShow = DeviceFolderListFragment.newInstance();
                fragmentTag = "DeviceFolderListFragment";
                
                homeVisible = false;
                ignoreOrientation = true;
            } else {
                if (ignoreOrientation && !homeVisible) {
                    returnToMainActivity();
                }
                ignoreOrientation = false;
            }

            cmd = 64;
            sendCommand(cmd);
            break;


        case 5:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(5)) {
                break;
            }

            if (btControllerService.getConnectedDevice().isCellSet(5, 15)) {
                fragmentToShow = DeviceFolderListFragment.newInstance();
                fragmentTag = "DeviceFolderListFragment";
                
                homeVisible = false;
                ignoreOrientation = true;
            } else {
                if (ignoreOrientation && !homeVisible) {
                    returnToMainActivity();
                }
                ignoreOrientation = false;
            }

            cmd = 65;
            sendCommand(cmd);
            break;

        case 6:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(6)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = 80;
            sendCommand(cmd);
            break;

        case 7:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(7)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = 81;
            sendCommand(cmd);
            break;

        case 8:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(8)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = 96;
            sendCommand(cmd);
            break;


        case 9:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(9)) {
                break;
            }

            // Once the flag passes, the sound capsule fragment is always shown; there is no cell
            // check for this item.
            fragmentToShow = SoundCapsuleFragment.newInstance();
            fragmentTag = SoundCapsuleFragment.TAG;
            
            homeVisible = false;
            ignoreOrientation = true;

            cmd = 10;
            sendCommand(cmd);
            break;

        case 10:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(10)) {
                break;
            }

            // The radio fragment receives the item type, so items 10 and 11 share one fragment
            // class and tag and differ only in that argument and the command byte.
            fragmentToShow = DeviceRadioFragment.newInstance(drawerItemType);
            fragmentTag = "DeviceRadioFragment";

            homeVisible = false;
            ignoreOrientation = true;

            cmd = -127;
            sendCommand(cmd);
            break;

        case 11:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(11)) {
                break;
            }

            fragmentToShow = DeviceRadioFragment.newInstance(drawerItemType);
            fragmentTag = "DeviceRadioFragment";

            homeVisible = false;
            ignoreOrientation = true;

            cmd = -126;
            sendCommand(cmd);
            break;

        case 12:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(12)) {
                break;
            }

            // DAB radio uses the fragment's own TAG constant, unlike the string literal tags used
            // for most other fragments.
            fragmentToShow = DeviceDabRadioFragment.newInstance();
            fragmentTag = DeviceDabRadioFragment.TAG;

            homeVisible = false;
            ignoreOrientation = true;

            cmd = -125;
            sendCommand(cmd);
            break;

        case 13:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(13)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = -112;
            sendCommand(cmd);
            break;

        case 15:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(15)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = -96;
            sendCommand(cmd);
            break;

        case 16:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(16)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = -80;
            sendCommand(cmd);
            break;

        case 17:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(17)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = 82;
            sendCommand(cmd);
            break;

        case 18:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(18)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = -64;
            sendCommand(cmd);
            break;

        case 19:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(19)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = -63;
            sendCommand(cmd);
            break;

        case 20:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(20)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = -62;
            sendCommand(cmd);
            break;

        case 21:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(21)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = -48;
            sendCommand(cmd);
            break;

        case 22:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(22)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = -47;
            sendCommand(cmd);
            break;

        case 23:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(23)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = -32;
            sendCommand(cmd);
            break;

        case 24:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(24)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = -79;
            sendCommand(cmd);
            break;

        case 25:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isFlagAt(25)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = 9;
            sendCommand(cmd);
            break;

        case 28:
            // Item 28 is gated by isSlotGroupFlagSet(30), not by isFlagAt with its own index as
            // the items above are.
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isSlotGroupFlagSet(30)) {
                break;
            }

            if (ignoreOrientation && !homeVisible) {
                returnToMainActivity();
            }
            ignoreOrientation = false;

            cmd = -33;
            sendCommand(cmd);
            break;

        case 50:
            // Item 50 checks cell 20 at the device's current getPosition and sends no command; it
            // only swaps in the sound effect fragment.
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isCellSet(btControllerService.getConnectedDevice().getPosition(), 20)) {
                break;
            }
            fragmentToShow = SoundEffectFragment.newInstance();
            fragmentTag = "DeviceSoundEffectFragment";

            homeVisible = false;
            ignoreOrientation = false;

            break;

        case 51:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null) {
                break;
            }
            
            // The two checks are independent: both flags set places the LED pattern fragment and
            // also starts the lighting effect activity with request code 18; neither set changes
            // only the two state fields.
            if (btControllerService.getConnectedDevice().isSlotGroupFlagSet(14)) {
                fragmentToShow = LedPatternFragment.newInstance();
                fragmentTag = "DeviceLedPatternFragment";
            }
            
            if (btControllerService.getConnectedDevice().isSlotGroupFlagSet(20)) {
                Intent intent = new Intent(this, DeviceLightingEffectActivity.class); 
                startActivityForResult(intent, 18);
            }
            
            homeVisible = false;
            ignoreOrientation = false;
            break;

        case 52:
            // The item proceeds when any one of cells 21, 23, 22 or 0 is set at the current
            // position.
            if (btControllerService == null || btControllerService.getConnectedDevice() == null ||
                    (!btControllerService.getConnectedDevice().isCellSet(btControllerService.getConnectedDevice().getPosition(), 21) &&
                     !btControllerService.getConnectedDevice().isCellSet(btControllerService.getConnectedDevice().getPosition(), 23)  &&
                     !btControllerService.getConnectedDevice().isCellSet(btControllerService.getConnectedDevice().getPosition(), 22)    &&
                     !btControllerService.getConnectedDevice().isCellSet(btControllerService.getConnectedDevice().getPosition(), 0))) {
                break;
            }

            // Slot-group flag 9 picks the mix-on screen with request code 21, which
            // onActivityResult handles here; request code 20 from the other screen goes to the
            // base class.
            if (btControllerService.getConnectedDevice().isSlotGroupFlagSet(9)) {
                Intent intent = new Intent(this, DjModeMixOnActivity.class);
                startActivityForResult(intent, 21);
                homeVisible = false;
            } else {
                Intent intent = new Intent(this, DjModeActivity.class);
                startActivityForResult(intent, 20);
                homeVisible = false;
            }
            ignoreOrientation = false;

            break;

        case 53:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null || !btControllerService.getConnectedDevice().isSlotGroupFlagSet(17)) {
                break;
            }

            // This intent variable is declared inside the switch block, so later cases can use it
            // without redeclaring it.
            Intent intent = new Intent(this, MultiJukeBoxActivity.class);
            startActivityForResult(intent, 17);
            homeVisible = false;
            ignoreOrientation = false;
            break;

        case 54:
            // The variable declared under case 53 is in scope here but not assigned on this path,
            // so it must be assigned before use.
            intent = new Intent(this, SoundCapsuleRecordingActivity.class);
            // Items 54 and 55 both use request code 16, whose result is passed on to the base
            // class.
            startActivityForResult(intent, 16);
            homeVisible = false;
            ignoreOrientation = false;
            break;

        case 55:
            intent = new Intent(this, SamplerCreatorActivity.class);
            startActivityForResult(intent, 16);
            homeVisible = false;
            ignoreOrientation = false;
            break;

        case 56:
            if (btControllerService == null || btControllerService.getConnectedDevice() == null) {
                break;
            }

            intent = new Intent(this, DeviceKaraokeActivity.class);
            startActivityForResult(intent, 19);
            homeVisible = false;
            ignoreOrientation = false;
            break;

        case 101:
            // Returns at once, so the fragment step and state changes below never run for this
            // item.
            returnToMainActivity();
            return;

        case 102:
            fragmentToShow = MusicLibraryFragment.newInstance();
            fragmentTag = "MusicLibraryFragment";

            // homeVisible true keeps the search item from being hidden by the in-place-screen
            // check in onCreateOptionsMenu.
            homeVisible = true;
            ignoreOrientation = false;

            break;

        case 103:
            Intent settingIntent = new Intent(this, SettingsRootActivity.class);
            // Request code 5 is handled in onActivityResult, which can navigate again to the item
            // type the settings screen sends back.
            startActivityForResult(settingIntent, 5);
            homeVisible = true;
            ignoreOrientation = false;
            break;

        default:
            // Unlisted types, such as 14 or 26, return without touching homeVisible,
            // ignoreOrientation or the fragment container.
            return;
        }

        if (fragmentToShow != null && !fragmentTag.isEmpty()) {
            // commitAllowingStateLoss lets the replace run even after the activity state has been
            // saved, at the cost of this change possibly being lost if the activity is later
            // restored.
            fm.beginTransaction().replace(R.id.container, fragmentToShow, fragmentTag).commitAllowingStateLoss();
            // Records the type so the newest appFragmentRef entry matches the fragment now in the
            // container.
            setLastIntentItemType(drawerItemType);

            if (navigationDrawer != null) {
                navigationDrawer.highlightItem(drawerItemType);
            }
            // Drawer refresh only happens when a fragment was swapped in; commands and activity
            // launches leave the drawer as it was.
            refreshNavigationDrawer();
        }
    }

    @Override
    public void onDrawerItemSelected(int drawerItemType) {
        navigateToItem(drawerItemType);
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the exit slide after super.finish, the reverse of the entry slide set in
        // onCreate.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    //**********************************************************************************************
    // Activity Result
    //**********************************************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings results carry the item type to open; a missing extra falls back to 102.
        if (requestCode == 5) {
            if (data != null && resultCode == RESULT_OK) {
                int drawerItemType = data.getIntExtra("navigation_drawer_item_type", 102);
                // Types below 50 are drawer source items and update the drawer selection with the
                // panel state read before navigating; types of 50 and above are only highlighted.
                if (drawerItemType < 50) {
                    boolean collapsed = isPanelExpanded();
                    navigateToItem(drawerItemType);
                    if (navigationDrawer != null) {
                        navigationDrawer.updateSelection(drawerItemType, collapsed);
                    }
                } else {
                    navigateToItem(drawerItemType);
                    if (navigationDrawer != null) {
                        navigationDrawer.highlightItem(drawerItemType);
                    }
                }
            }
            // The drawer and playback refresh run for every settings result, including cancelled
            // ones or ones without data.
            refreshNavigationDrawer();
            if (playbackFragment != null) {
                playbackFragment.refreshAll();
                playbackFragment.updateShuffleRepeatIcons();
            }
        } else if (requestCode == 14 ||
                requestCode == 21) {
            // Request 14 comes from the audio list and folder list activities started below; its
            // result is passed to the folder list fragment if one is attached under its tag.
            if (requestCode == 14) {
                if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                    DeviceFolderListFragment folderListFragment = (DeviceFolderListFragment) getSupportFragmentManager().findFragmentByTag("DeviceFolderListFragment");
                    if (folderListFragment != null) {
                        folderListFragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            } else if (requestCode == 21) {
                // For request 21 playback is refreshed when the service or device is gone, or when
                // getCodecType returns 7.
                if (btControllerService == null ||
                        btControllerService.getConnectedDevice() == null ||
                        btControllerService.getConnectedDevice().getCodecType() == 7) {
                    refreshPlayback();
                }
            }
            if (data != null) {
                if (resultCode == RESULT_OK) {
                    int drawerItemType = data.getIntExtra("navigation_drawer_item_type", 102);
                    if (drawerItemType < 50) {
                        boolean collapsed = isPanelExpanded();
                        navigateToItem(drawerItemType);
                        if (navigationDrawer != null) {
                            navigationDrawer.updateSelection(drawerItemType, collapsed);
                        }
                    } else {
                        navigateToItem(drawerItemType);
                        if (navigationDrawer != null) {
                            navigationDrawer.highlightItem(drawerItemType);
                        }
                    }
                } else {
                    // A non-OK result code asks for another screen: 10 opens sound effects with
                    // request 12, 11 the now playing list with request 8, 12 the audio list and 13
                    // the folder list, both with request 14. Any other code does nothing.
                    Intent intent;
                    switch (resultCode) {
                    case 10:
                        intent = new Intent(this, DeviceSoundEffectActivity.class);
                        startActivityForResult(intent, 12);
                        break;
                    case 11:
                        intent = new Intent(this, NowPlayingListActivity.class);
                        startActivityForResult(intent, 8);
                        break;

                    case 12:
                        intent = new Intent(this, DeviceAudioListActivity.class);
                        startActivityForResult(intent, 14);
                        break;

                    case 13:
                        intent = new Intent(this, DeviceFolderListActivity.class);
                        startActivityForResult(intent, 14);
                        break;
                    }
                }
            }
            // As with settings, the refresh runs whatever the result code was.
            refreshNavigationDrawer();
            if (playbackFragment != null) {
                playbackFragment.refreshAll();
                playbackFragment.updateShuffleRepeatIcons();
            }
        } else {
            // Any other request code is left to the base class and returns early, so the options
            // menu is not rebuilt for it.
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Rebuilds the options menu so the search item visibility follows the new homeVisible and
        // ignoreOrientation values.
        supportInvalidateOptionsMenu();
    }

    //**********************************************************************************************
    // Lifecycle
    //**********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and initLayout, because window features must be set
        // before content is added.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);

        // Entry slide; finish plays the matching reverse slide.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        initLayout(R.layout.activity_media);

        initNavigationDrawer((DrawerLayout) findViewById(R.id.drawer_layout), false);

        initSlidingPanel();

        // Navigates only on a fresh start with the service already bound; a restored activity
        // relies on the fragment manager to bring back its fragments.
        if (savedInstanceState == null && btControllerService != null) {
            int drawerItemType = getIntent().getIntExtra("navigation_drawer_item_type", 102);
            navigateToItem(drawerItemType);

            isFirstResume = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (inflateMenu(R.menu.ab_global, menu)) {
            updatePanelState();

            if (menu != null) {
                MenuItem searchMenuItem = menu.findItem(R.id.media_search_menu_item);
                // Search is shown only when the drawer's selected position is 102, and is hidden
                // again while an in-place device screen is active.
                if (NavigationDrawerFragment.getSelectedPosition() != 102) {
                    if (searchMenuItem != null) {
                        searchMenuItem.setVisible(false);
                    }
                } else {
                    if (searchMenuItem != null) {
                        searchMenuItem.setVisible(true);
                    }
                }

                if (ignoreOrientation && !homeVisible) {
                    if (searchMenuItem != null) {
                        searchMenuItem.setVisible(false);
                    }
                }
            }
            return true;
        }
        // Reached only when inflateMenu returns false.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent is routed the same way as in onCreate, again only once the service is
        // bound, using that intent's extra rather than getIntent.
        if (btControllerService != null) {
            int drawerItemType = intent.getIntExtra("navigation_drawer_item_type", 102);
            navigateToItem(drawerItemType);

            isFirstResume = false;
        }
    }

    //**********************************************************************************************
    // Intent Item Type
    //**********************************************************************************************
    protected void setLastIntentItemType(int itemType) {
        // Writes the type into the extra of the last appFragmentRef element; does nothing when the
        // list is null or empty.
        if (appFragmentRef != null && appFragmentRef.size() > 0) {
            appFragmentRef.get(appFragmentRef.size()-1).putExtra("navigation_drawer_item_type", itemType);
        }
    }
    
    private void dismissLoadingDialog(Long time){
        // Timer callback: its Long argument is ignored; the dialog is dismissed and checking is
        // cleared so the browse-mode -1 path can start again.
        dismissDialog();
        checking = false;
    }
}
