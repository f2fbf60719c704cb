/*
 * Base fragment for the music screens of a LgxBoomBaseActivity. onAttach captures the host weakly,
 * together with its shared preferences and handler, and creates a FragmentHandler that feeds
 * incoming messages into dispatchMessage; dispatchMessage relays them to an activity handler
 * through postMessage. While the fragment is resumed, that handler sits on the activity's handler
 * stack, which is also passed to the Bluetooth service, and onDetach removes it again. The class
 * also supplies shared helpers: adding songs to the now-playing queue under a 500-track cap,
 * styled dialogs and toasts, runtime permission requests and their results, and a timer-driven
 * Bluetooth connection probe. Many helpers dereference activityRef, so they are meant for the
 * window between onAttach and onDetach.
 */
package com.lge.media.lgxboom;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.media.lgxboom.util.PermissionUtils;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.LightingEffectFragment;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivityLandscape;
import com.lge.media.lgxboom.navigationdrawer.NavigationDrawerFragment;
import com.lge.media.lgxboom.dialog.PermissionWarningDialog;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.playback.PlaybackFragment;
import com.lge.media.lgxboom.playlists.userplaylists.AddToPlaylistDialog;
import com.lge.media.lgxboom.tracks.tracks.TracksActivityLandscape;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BaseMusicFragment extends Fragment
        implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, MessageCallback {

    private static final String TAG = "k";

    protected AlbumArtCursorAdapter listAdapter;
    protected View rootView;
    protected View contentView;
    protected WeakReference<LgxBoomBaseActivity> activityRef;
    /**
     * Created in onAttach around this fragment, added to the activity's handler stack in onResume
     * and removed in onDetach.
     */
    protected Handler fragmentHandler;
    /**
     * The host activity's handler, captured at attach. postMessage prefers it while that activity
     * is the current one.
     */
    protected Handler activityHandler;

    protected SharedPreferences prefs = null;

    /**
     * Set by startStatusTimer and reset to null by stopStatusTimer.
     */
    protected Timer statusTimer = null;

    protected boolean loaded = false;

    protected int selectedIndex = -1;

    /**
     * Read through isReady; this class never sets it, so it stays false unless a subclass changes
     * it.
     */
    protected boolean ready = false;

    protected int counter = 0;

    /**
     * Picks the destination handler. If the fragment's own host is alive and either no current
     * activity is recorded or the host is the current one, the message goes to activityHandler.
     * Otherwise it goes to the current activity's handler, and with no current activity it is
     * dropped. For example, if this fragment's activity sits behind another LgxBoomBaseActivity,
     * the message reaches the one in front.
     */
    protected void postMessage(int what, int arg1, int arg2, Object obj, Bundle bundle) {
        Message m;
        Handler tempHandler;
        if(activityHandler != null && activityRef != null && activityRef.get() != null && (LgxBoomBaseActivity.getCurrentActivity() == null || LgxBoomBaseActivity.getCurrentActivity() == activityRef.get())) {
            m = activityHandler.obtainMessage(what, arg1, arg2, obj);
            if(bundle != null) {
                m.setData(bundle);
            }
            tempHandler = activityHandler;
        } else {
            if (LgxBoomBaseActivity.getCurrentActivity() == null) return;
            m = LgxBoomBaseActivity.getCurrentActivity().getHandler().obtainMessage(what, arg1, arg2, obj);
            if(bundle != null) {
                m.setData(bundle);
            }
            tempHandler = LgxBoomBaseActivity.getCurrentActivity().getHandler();
        }
        tempHandler.sendMessage(m);
    }

    /**
     * Request code 120 is the target code set by showAddToPlaylistDialog and onPadUnavailable, so
     * this handles the add-to-playlist dialog's outcome. The two extras are checked independently,
     * so a result carrying both runs both branches.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 120
                && data != null && data.getExtras() != null) {
            if(data.getExtras().getBoolean("result_add_to_playlist", false)) {
                activityRef.get().dismissDialog();
                // If this fragment has a loader with id 0, forcing it to reload refreshes data
                // affected by the playlist change.
                Loader<?> loader = getLoaderManager().getLoader(0);
                if(loader != null) {
                    loader.onContentChanged();
                }

                sendLocalBroadcast("action_update_user_playlists");
                sendLocalBroadcast("action_update_all");

                // Posting defers the toast to a later pass of the handler's looper, after this
                // callback has returned.
                fragmentHandler.post(this::onPadsChanged);
            }

            if(data.getExtras().getBoolean("limit_add_to_playlist", false)) {
                activityRef.get().dismissDialog();

                fragmentHandler.post(this::showUserPlaylistLimitDialog);
            }
        }
    }

    /**
     * Shrinks long titles to fit. More than 25 characters are drawn at 80% size, 21 to 25 at 90%,
     * and 20 or fewer unchanged; for example, a 23-character title gets the 0.9 span over its
     * whole length. Nothing happens when the activity has no support action bar.
     */
    protected void setActionBarTitle(CharSequence title) {

        ActionBar actionBar = getActionBarCompat();

        if (actionBar != null) {
            SpannableStringBuilder ssb;
            if (title.length() > 25) {
                ssb = new SpannableStringBuilder(title);
                ssb.setSpan(new RelativeSizeSpan(0.8f), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(ssb);
            } else if (title.length() > 20){
                ssb = new SpannableStringBuilder(title);
                ssb.setSpan(new RelativeSizeSpan(0.9f), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(ssb);
            } else {
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * Stays inside this app's process through LocalBroadcastManager and carries only the action,
     * no extras.
     */
    protected void sendLocalBroadcast(String action) {
        Intent i = new Intent(action);

        LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(i);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // Only a LgxBoomBaseActivity host initialises activityRef, prefs and both handlers; other
        // hosts leave them null.
        if (activity instanceof LgxBoomBaseActivity) {
            activityRef = new WeakReference<LgxBoomBaseActivity>((LgxBoomBaseActivity) activity);
            prefs = activityRef.get().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);

            // The handler holds this fragment weakly, so queued messages do not keep a detached
            // fragment alive.
            fragmentHandler = new FragmentHandler(this);
            activityHandler = activityRef.get().getHandler();
        }
    }

    /**
     * Static click targets for the OK buttons of the limit and not-possible dialogs; each one only
     * closes its dialog.
     */
    private static void dismissUserPlaylistLimitDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private static void dismissNowPlayingLimitDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private static void dismissNotPossibleDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Receives messages sent to fragmentHandler and passes them on through postMessage. Any
     * message other than 77 is handed over unchanged, provided activityHandler was captured at
     * attach.
     */
    @Override
    public void dispatchMessage(Message message) {

        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        try {
            int what = message.what;
            int arg1 = message.arg1;
            int arg2 = message.arg2;
            Object obj = message.obj;
            Bundle args = message.getData();

            if (message.what != 77) {
                if(activityHandler == null) return;

                what = message.what;
                arg1 = message.arg1;
                arg2 = message.arg2;
                obj = message.obj;
                args = message.getData();
            } else {
                // Message 77 gets special handling only when the host is
                // MusicLibraryActivityLandscape or TracksActivityLandscape. The activity-wide
                // state timer, the one startBluetoothConnectionCheck schedules, is cancelled and
                // the activity's dialog is dismissed.
                if ((activityRef != null) && (activityRef.get() != null) &&
                        ((activityRef.get() instanceof MusicLibraryActivityLandscape) || (activityRef.get() instanceof TracksActivityLandscape))) {
                    LgxBoomBaseActivity.cancelStateTimer();

                    activityRef.get().dismissDialog();

                    // If the connected device reports it is not connected, the message is
                    // swallowed. A guide toast is shown, and user mode is requested one second
                    // later; the delayed task re-checks activityRef in case it has been cleared by
                    // then.
                    if(!btService.getConnectedDevice().isConnected()) {
                        showToastResource(R.string.convert_to_user_mode_guide_text);

                        fragmentHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(activityRef != null && activityRef.get() != null) {
                                    activityRef.get().requestUserMode();
                                }
                            }
                        }, 1000);

                        return;
                    }

                    what = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    obj = message.obj;
                    args = message.getData();
                } else{

                    what = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    obj = message.obj;
                    args = message.getData();
                }
            }
            postMessage(
                    what, arg1, arg2, obj, args
            );
        } catch (NullPointerException e) {
            // A NullPointerException in the 77 path does not lose the message, for example when
            // getBluetoothService() returned null or there is no connected device. The message is
            // relayed with its original fields.
            e.printStackTrace();

            postMessage(
                    message.what, message.arg1, message.arg2, message.obj, message.getData()
            );
        }
    }
    /**
     * Shown when the add-to-playlist result reports the user playlist limit.
     */
    protected void showUserPlaylistLimitDialog() {
        AlertDialog dialog = createContentDialog(
                getString(R.string.user_playlist_limit_popup_title),
                getString(R.string.user_playlist_limit_popup_description),
                new DialogOption(R.string.ok, (dialog1, id) -> dismissUserPlaylistLimitDialog(dialog1, id)),
                null);

        dialog.show();
    }

    /**
     * Posted from onActivityResult once tracks have been added to a playlist.
     */
    private void onPadsChanged() {
        showToastResource(R.string.added_to_playlist);
    }

    /**
     * Inserts songs into the playback service's queue through insertTracks, keeping the queue at
     * no more than 500 entries. With 490 already queued and 15 songs passed, availableCount is 10:
     * the first 10 are inserted and the limit dialog is shown as well. With 500 queued, only the
     * dialog appears. The success toast is shown even when the batch was cut.
     */
    protected void addTracksToQueue(List<Song> songs) {

        if (songs == null || songs.isEmpty()) {
            return;
        }

        int availableCount = 500 - BasePlaybackService.getPlaylist().size();

        if (availableCount <= 0) {
            showNowPlayingLimitDialog();
            return;
        }

        List<Song> tracksToAdd = songs;

        if (songs.size() > availableCount) {
            // Copied into a new list, so the queued tracks are not a subList view backed by the
            // caller's list.
            tracksToAdd = new ArrayList<>(songs.subList(0, availableCount));
            showNowPlayingLimitDialog();
        }

        LgxBoomBaseActivity.getPlaybackService()
                .insertTracks(tracksToAdd);
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();

        // An index of -1 means no track is selected yet, so the index is pointed at the first
        // entry. Playback is refreshed locally only when there is no Bluetooth service or
        // connected device, or that device reports position 0.
        if (BasePlaybackService.getCurrentIndex() == -1) {
            BasePlaybackService.setCurrentIndex(0);

            if (btControllerService == null || btControllerService.getConnectedDevice() == null || btControllerService.getConnectedDevice().getPosition() == 0) {
                activityRef.get().refreshPlayback();
            }
        }

        showToastResource(R.string.added_to_queue);
    }

    /**
     * Same capping and first-track selection as addTracksToQueue, but the songs go to the end of
     * the queue through appendTracks.
     */
    public void addTracksToQueueEnd(List<Song> songs) {

        if (songs == null || songs.isEmpty()) {
            return;
        }

        int availableCountEnd = 500 - BasePlaybackService.getPlaylist().size();

        if (availableCountEnd <= 0) {
            showNowPlayingLimitDialog();
            return;
        }

        List<Song> tracksToAdd = songs;
        if (songs.size() > availableCountEnd) {
            tracksToAdd = new ArrayList<>(songs.subList(0, availableCountEnd));
            showNowPlayingLimitDialog();
        }

        LgxBoomBaseActivity.getPlaybackService()
                .appendTracks(tracksToAdd);
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        if(BasePlaybackService.getCurrentIndex() == -1) {
            BasePlaybackService.setCurrentIndex(0);
            if(btControllerService == null || btControllerService.getConnectedDevice() == null || btControllerService.getConnectedDevice().getPosition() == 0) {
                activityRef.get().refreshPlayback();
            }
        }

        showToastResource(R.string.added_to_queue);
    }

    /**
     * Called by the four add-to-queue helpers when the 500-track cap is reached or would be
     * exceeded.
     */
    protected void showNowPlayingLimitDialog() {
        AlertDialog dialog = createContentDialog(
                getString(R.string.now_playing_list_limit_popup_title),
                getString(R.string.now_playing_list_limit_popup_description),
                new DialogOption(R.string.ok, (dialog1, id) -> dismissNowPlayingLimitDialog(dialog1, id)),
                null);

        dialog.show();
    }

    /**
     * Builds a cancelable message dialog. With a title, the message goes into
     * dialog_common_content under a custom dialog_common_title header. Without one, it goes into
     * dialog_common_content_no_title and the window title feature is turned off. A null option
     * omits that button. The dialog is returned unshown, so callers must call show().
     */
    public AlertDialog createContentDialog(String title, String message,
                                      DialogOption positiveOption, DialogOption negativeOption) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get(), R.style.Dialog_BTApp);

        final View partitionedContentView = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_common_content_no_title, null);
        final View contentView;

        if (title == null || title.isEmpty()) {
            contentView = partitionedContentView;
        } else {
            View partitionedTitleView = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_common_title, null);
            ((TextView) partitionedTitleView.findViewById(R.id.txt_title)).setText(title);

            contentView = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_common_content, null);

            builder.setCustomTitle(partitionedTitleView);
        }

        ((TextView) contentView.findViewById(R.id.txt_content)).setText(message);

        builder.setView(contentView).setCancelable(true);
        if (positiveOption != null) {
            builder.setPositiveButton(positiveOption.labelResId, positiveOption.clickListener);
        }
        if (negativeOption != null) {
            builder.setNegativeButton(negativeOption.labelResId, negativeOption.clickListener);
        }
        AlertDialog alertDialog = builder.create();

        // Requested before show(), because window features must be set before the dialog installs
        // its content.
        if (title == null || title.isEmpty()) {
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return alertDialog;
    }

    /**
     * Does nothing without a live host. Otherwise it cancels the toast currently stored in
     * LgxBoomBaseActivity, so a new toast replaces the old one rather than queuing behind it. It
     * then shows whatever getToast() returns after styleToast has handled the new toast.
     */
    protected void showToast(CharSequence text) {

        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        if (LgxBoomBaseActivity.getToast() != null) {
            LgxBoomBaseActivity.getToast().cancel();
        }

        LgxBoomBaseActivity.styleToast(Toast
                .makeText(activityRef.get(), text, Toast.LENGTH_SHORT), activityRef.get());

        LgxBoomBaseActivity.getToast().show();
    }

    /**
     * Same as showToast, but the text comes from a string resource.
     */
    protected void showToastResource(int resourceId) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        if (LgxBoomBaseActivity.getToast() != null) {
            LgxBoomBaseActivity.getToast().cancel();
        }

        LgxBoomBaseActivity.styleToast(Toast
                .makeText(activityRef.get(), resourceId, Toast.LENGTH_SHORT), activityRef.get());

        LgxBoomBaseActivity.getToast().show();
    }

    /**
     * Replaces the queue with the given songs through the host activity, starting at index 0. Null
     * or empty input is ignored.
     */
    protected void playTracks(List<Song> songs) {

        if (songs == null || songs.isEmpty()) {
            return;
        }

        activityRef.get().setPlaybackQueue(songs, 0);
    }

    /**
     * Single-track version of addTracksToQueue. With the queue already at 500, size + 1 exceeds
     * the cap and only the limit dialog is shown.
     */
    protected void addTrackToQueue(Song track) {
        if (track == null) {
            return;
        }

        if (BasePlaybackService.getPlaylist().size() + 1 > 500) {
            showNowPlayingLimitDialog();
            return;
        }

        LgxBoomBaseActivity.getPlaybackService()
                .insertTrack(track);
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        if (BasePlaybackService.getCurrentIndex() == -1) {
            BasePlaybackService.setCurrentIndex(0);

            if (btControllerService == null || btControllerService.getConnectedDevice() == null || btControllerService.getConnectedDevice().getPosition() == 0) {
                activityRef.get().refreshPlayback();
            }
        }

        showToastResource(R.string.added_to_queue);
    }

    /**
     * Like addTrackToQueue, but the track is appended at the end of the queue.
     */
    protected void addTrackToQueueEnd(Song track) {
        if (track == null) {
            return;
        }

        if (BasePlaybackService.getPlaylist().size() + 1 > 500) {
            showNowPlayingLimitDialog();
            return;
        }

        LgxBoomBaseActivity.getPlaybackService()
                .appendTrack(track);
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        if (BasePlaybackService.getCurrentIndex() == -1) {
            BasePlaybackService.setCurrentIndex(0);

            if (btControllerService == null || btControllerService.getConnectedDevice() == null || btControllerService.getConnectedDevice().getPosition() == 0) {
                activityRef.get().refreshPlayback();
            }
        }

        showToastResource(R.string.added_to_queue);
    }

    /**
     * Synchronized on this fragment, so concurrent callers toggle the activity's progress bar one
     * at a time.
     */
    protected synchronized void setProgressVisible(boolean visible) {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().setProgressBarVisible(visible);
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Undoes the registration made in onResume. The handler leaves the activity's handler stack,
     * and its queued messages and posted runnables, such as the delayed user-mode request, are
     * discarded. The Bluetooth service then receives the updated stack without this handler. The
     * activity reference is cleared last.
     */
    @Override
    public void onDetach() {

        LgxBoomBaseActivity.removeHandler(fragmentHandler);
        fragmentHandler.removeCallbacksAndMessages(null);

        if (LgxBoomBaseActivity.getBluetoothService() != null) {
            LgxBoomBaseActivity.getBluetoothService().setHandlerStack(LgxBoomBaseActivity.getHandlerStack());
        }

        activityRef.clear();
        super.onDetach();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    /**
     * Resets storageGranted, the flag raised by requestPermissionsWithFlag, so a later
     * requestRequiredPermissions call may ask again. Only request code 5 is processed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean showMessage = false;
        PermissionUtils.storageGranted = false;

        switch (requestCode) {
            case 5: {
                boolean isGranted = true;

                // isGranted ends false if any permission was denied. A denied
                // READ_EXTERNAL_STORAGE sets permissionsEnabled to true, and a granted one sets it
                // to false.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        isGranted = false;
                    }

                    switch (permissions[i]) {
                        case "android.permission.READ_EXTERNAL_STORAGE":
                            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                PermissionUtils.permissionsEnabled = true;
                            } else {
                                PermissionUtils.permissionsEnabled = false;
                            }
                            break;

                        case "android.permission.ACCESS_COARSE_LOCATION":
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                break;
                            }
                            break;

                        case "android.permission.RECORD_AUDIO":
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                break;
                            }
                            break;
                    }

                    // shouldShowRequestPermissionRationale is true for a permission the user
                    // denied without choosing not to be asked again. One such permission is enough
                    // to show the warning dialog, which takes precedence over onPermissionDenied.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i])) {
                        showMessage = true;
                    }
                }

                if (showMessage) {
                    showPermissionWarningDialog(permissions, requestCode);
                } else if (!isGranted) {
                    onPermissionDenied();
                }
            }
        }
    }

    /**
     * Except for PlaybackFragment and LightingEffectFragment, which never join here, the fragment
     * adds fragmentHandler to the activity's handler stack and passes that stack to the Bluetooth
     * service. It then hides the progress bar and sets the activity's option flags from the saved
     * drawer position.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        if (!(this instanceof PlaybackFragment) && !(this instanceof LightingEffectFragment)) {
            LgxBoomBaseActivity.addHandler(fragmentHandler);

            if (LgxBoomBaseActivity.getBluetoothService() != null) {
                LgxBoomBaseActivity.getBluetoothService().setHandlerStack(LgxBoomBaseActivity.getHandlerStack());
            }
        }

        setProgressVisible(false);

        // Toggle the activity's option flags according to the selected drawer position
        switch (NavigationDrawerFragment.getSavedPosition()) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 9:
            case 10:
            case 11:
            case 12:
                LgxBoomBaseActivity.setLibraryOptionsEnabled(true);
                LgxBoomBaseActivity.setDeviceOptionsEnabled(false);
                break;

            case 2:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
                LgxBoomBaseActivity.setLibraryOptionsEnabled(false);
                LgxBoomBaseActivity.setDeviceOptionsEnabled(false);
                break;

            case 101:
            case 102:
            case 103:
                LgxBoomBaseActivity.setLibraryOptionsEnabled(false);
                LgxBoomBaseActivity.setDeviceOptionsEnabled(true);
                break;
            // Any other saved position turns library options off but leaves the device-options
            // flag as it was.
            default:

                LgxBoomBaseActivity.setLibraryOptionsEnabled(false);
                break;


        }
    }

    /**
     * Requests permissions while the terms_of_use preference is still false. If seamless play is
     * enabled, it is switched off with a toast in three cases: Bluetooth is off, coarse location
     * is not granted, or GPS is off on Android 8.0 (API 26) and later. The checks run in that
     * order and the first failure wins.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        if(!prefs.getBoolean("terms_of_use", false)) {
            requestRequiredPermissions();
        }

        if (prefs.getBoolean("seamless_play.enabled", false)) {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                showToastResource(R.string.auto_music_play_is_stopped);
                prefs.edit().putBoolean("seamless_play.enabled", false).apply();
            } else if(!PermissionUtils.hasCoarseLocationPermission(activityRef.get())) {
                showToastResource(R.string.auto_music_play_is_stopped);
                prefs.edit().putBoolean("seamless_play.enabled", false).apply();
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(!activityRef.get().isGpsEnabled()) {
                    showToastResource(R.string.auto_music_play_is_stopped);
                    prefs.edit().putBoolean("seamless_play.enabled", false).apply();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs only when the whole app has left the foreground, not on every fragment stop.
        if (!MediaApplication.isForeground()) {
            LgxBoomBaseActivity.canUpdateView = true;
        }
    }

    /**
     * Precondition: the fragment must be attached, since activityRef.get() is dereferenced without
     * a check.
     */
    protected ActionBar getActionBarCompat() {

        return activityRef.get().getSupportActionBar();
    }

    /**
     * Selects the given navigation item in the host and collapses the sliding panel if it is
     * expanded.
     */
    public void setServiceMode(int serviceMode) {

        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        activityRef.get().selectNavigationItem(serviceMode);

        if (activityRef.get().isPanelExpanded()) {
            activityRef.get().collapsePanel();
        }
    }

    /**
     * After 500 ms, on the Timer's own background thread, clears the connected device's pending
     * flag. stopStatusTimer cancels it if called sooner.
     */
    protected void startStatusTimer() {

        statusTimer = new Timer();
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if ((LgxBoomBaseActivity.getBluetoothService() != null) && (LgxBoomBaseActivity.getBluetoothService().getConnectedDevice() != null)) {
                    LgxBoomBaseActivity.getBluetoothService().getConnectedDevice().setPending(false);
                }
            }
        }, 500);
    }

    protected void stopStatusTimer() {

        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
    }

    /**
     * Shows a loading dialog and polls once per second, starting at once, on a fresh activity-wide
     * state timer. Each tick that finds a connected device with a virtual address of at least 17
     * characters sends that address over SPP. After five such sends, the sixth qualifying tick
     * gives up: it cancels the timer, logs the lack of a response, resets the SPP client and sends
     * message 52 to the activity handler with the last device name and address. Polling continues
     * until cancelStateTimer runs, here on giving up or in dispatchMessage for message 77.
     */
    protected void startBluetoothConnectionCheck() {
        activityRef.get().showLoadingDialog(false);

        TimerTask stateTask = new TimerTask() {

            // Counts sends across ticks of this task; ticks without a qualifying device leave it
            // unchanged.
            int attempts = 0;

            @Override
            public void run() {

                BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

                if (btService != null) {

                    if((btService.getConnectedDevice() != null) &&
                            (btService.getConnectedDevice().getVirtualAddress() != null)) {

                        // Seventeen characters is the length of a colon-separated six-byte
                        // address. It also keeps the reads at dataIndex and dataIndex + 1 in
                        // range, since the last pair sits at indices 15 and 16.
                        if((btService.getConnectedDevice().getVirtualAddress().length() >= 17)) {

                            if(attempts > 4) {

                                LgxBoomBaseActivity.cancelStateTimer();

                                Logger.getInstance().logInfo(1, "App Connect Info : NO RESPONSE");

                                btService.sendSppPacket(0, 255, 0);
                                btService.getSppClient().init();

                                Message message = activityHandler.obtainMessage(52);
                                Bundle bundle = new Bundle();
                                bundle.putString("last_devicename", btService.getDeviceName());
                                bundle.putString("last_deviceaddress", btService.getDeviceAddress());
                                message.setData(bundle);
                                activityHandler.sendMessage(message);

                            } else {

                                attempts++;

                                // Convert the "XX:XX:XX:XX:XX:XX" address into six bytes after the leading flag byte
                                byte[] sppByteData = new byte[7];
                                sppByteData[0] = 0x01;
                                int dataIndex = 0;
                                // Each pair of hex digits becomes one byte: the first digit fills
                                // the high nibble and the second is added as the low nibble.
                                // Digits are converted by subtracting '0', and letters by
                                // subtracting 'A' and adding 10. For "A1", the high nibble gives
                                // 10 << 4 = 0xA0 and adding 1 gives 0xA1. dataIndex then advances
                                // by 3 to skip the colon.
                                for (int i = 0; i < 6; i++) {
                                    if (btService.getConnectedDevice().getVirtualAddress().charAt(dataIndex) >= 0x30 &&
                                            btService.getConnectedDevice().getVirtualAddress().charAt(dataIndex) <= 0x39) {
                                        sppByteData[i + 1] = (byte) ((byte) (btService.getConnectedDevice().getVirtualAddress().charAt(dataIndex) - 0x30) << 4);
                                    } else {
                                        sppByteData[i + 1] = (byte) ((byte) (btService.getConnectedDevice().getVirtualAddress().charAt(dataIndex) - 0x41 + 10) << 4);
                                    }
                                    if (btService.getConnectedDevice().getVirtualAddress().charAt(dataIndex + 1) >= 0x30 &&
                                            btService.getConnectedDevice().getVirtualAddress().charAt(dataIndex + 1) <= 0x39) {
                                        sppByteData[i + 1] += (byte) (btService.getConnectedDevice().getVirtualAddress().charAt(dataIndex + 1) - 0x30);
                                    } else {
                                        sppByteData[i + 1] += (byte) (btService.getConnectedDevice().getVirtualAddress().charAt(dataIndex + 1) - 0x41 + 10);
                                    }
                                    dataIndex += 3;
                                }
                                // The length argument 7 matches sppByteData: the leading byte plus
                                // six address bytes.
                                btService.sendSppData(0, 20, 7, sppByteData);

                            }
                        }
                    }
                }
            }
        };


        // Any earlier state timer is cancelled before the new one is installed, so repeated calls
        // do not leave two probes polling.
        LgxBoomBaseActivity.cancelStateTimer();
        LgxBoomBaseActivity.setStateTimer(new Timer());
        LgxBoomBaseActivity.getStateTimer()
                .schedule(stateTask, 0, 1000);
    }

    /**
     * An untitled message dialog, so createContentDialog uses the no-title layout and removes the
     * window title.
     */
    protected void showNotPossibleDialog() {

        AlertDialog dialog = createContentDialog(
                null,
                getString(R.string.not_possible_mainapp), new DialogOption(R.string.ok, (dialog1, id) -> dismissNotPossibleDialog(dialog1, id)),
                null);

        dialog.show();
    }

    /**
     * Counts only mobile and Wi-Fi networks as connected; a detached fragment reports false.
     */
    protected boolean isNetworkConnected() {

        if (activityRef == null || activityRef.get() == null) {
            return false;
        }

        ConnectivityManager connMgr =
                (ConnectivityManager) activityRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isMobileConnected = false;
        boolean isWifiConnected = false;

        NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileInfo != null) {
            isMobileConnected = mobileInfo.isConnected();
        }

        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            isWifiConnected = wifiInfo.isConnected();
        }

        return (isMobileConnected || isWifiConnected);
    }

    /**
     * PlaybackFragment never requests here. If storage permission is already held,
     * permissionsEnabled is reset to false. When storage or coarse location is missing and no
     * request is pending (storageGranted is false), both display_check preferences are set and the
     * first three entries of PermissionUtils.requiredPermissions are requested together.
     * requestPermissionsWithFlag then raises storageGranted, so repeated calls, such as one from
     * each onStart, do not stack requests until onRequestPermissionsResult clears it.
     */
    public void requestRequiredPermissions() {
        if(activityRef == null || activityRef.get() == null) return;

        if((PermissionUtils.hasReadStoragePermission(activityRef.get())) && !(this instanceof PlaybackFragment)) {
            PermissionUtils.permissionsEnabled = false;
        }

        if(!(this instanceof PlaybackFragment)) {
            if(!PermissionUtils.hasReadStoragePermission(activityRef.get()) || !PermissionUtils.hasCoarseLocationPermission(activityRef.get())) {
                List<String> leftPermissions = new ArrayList<>();
                if(!PermissionUtils.storageGranted) {
                    prefs.edit().putBoolean("display_check_request_permission_for_external_storage", true).apply();
                    prefs.edit().putBoolean("display_check_request_permission_for_access_coarse_location", true).apply();

                    leftPermissions.add(PermissionUtils.requiredPermissions[0]);
                    leftPermissions.add(PermissionUtils.requiredPermissions[1]);
                    leftPermissions.add(PermissionUtils.requiredPermissions[2]);

                    requestPermissionsWithFlag(leftPermissions.toArray(new String[leftPermissions.size()]), PermissionUtils.getPermissionId("All"), true);
                }
            }
        }
    }

    /**
     * The flag is stored before the request goes out. A null or empty array is ignored and leaves
     * storageGranted unchanged.
     */
    protected void requestPermissionsWithFlag(String[] permissions, int requestCode, boolean flag) {

        if(permissions != null && permissions.length > 0) {
            PermissionUtils.storageGranted = flag;
            requestPermissions(permissions, requestCode);
        }
    }

    public void onPermissionDenied() {
        if(activityRef == null || activityRef.get() == null) return;

        activityRef.get().showPermissionDialog();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Passes on the permissions and request code from onRequestPermissionsResult. The dialog is
     * shown in the activity's fragment manager rather than a parent's child manager.
     */
    public void showPermissionWarningDialog(String[] permissions, int requestCode) {

        PermissionWarningDialog permissionWarningDialog = PermissionWarningDialog.newInstance(permissions, requestCode);
        permissionWarningDialog.setTargetFragment(this, 100);
        permissionWarningDialog.show(getActivity().getSupportFragmentManager(), "permission_warning_dialog");
    }

    /**
     * Target code 120 routes the dialog's result to onActivityResult. When this fragment is
     * nested, the dialog goes into the parent's child fragment manager, which also holds this
     * fragment, so the dialog and its target share one manager. Otherwise the activity's manager
     * is used.
     */
    public void showAddToPlaylistDialog(List<Song> songs) {
        AddToPlaylistDialog dialog = AddToPlaylistDialog.newInstanceWithTracks(songs);
        dialog.setTargetFragment(this, 120);

        FragmentManager fm = this.getParentFragment() != null ?
                this.getParentFragment().getChildFragmentManager():
                activityRef.get().getSupportFragmentManager();

        dialog.show(fm, "");
    }

    /**
     * Same as showAddToPlaylistDialog, for a single track.
     */
    public void onPadUnavailable(Song track) {
        AddToPlaylistDialog dialog = AddToPlaylistDialog.newInstanceWithTrack(track);
        dialog.setTargetFragment(this, 120);

        FragmentManager fm = this.getParentFragment() != null ?
                this.getParentFragment().getChildFragmentManager():
                activityRef.get().getSupportFragmentManager();

        dialog.show(fm, "");
    }
}
