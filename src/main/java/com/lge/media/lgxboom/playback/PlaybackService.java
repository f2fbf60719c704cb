/*
 * Plays the local queue through a MediaPlayer and, when a speaker is connected through the
 * Bluetooth controller service, sends play, pause, next and volume commands to that speaker over
 * SPP instead. Most public methods first look up the controller service and branch on it. With no
 * service, no connected device, or (in several methods) a device of codec type 7 outside
 * multi-jukebox mode, they drive the local MediaPlayer; otherwise they send packets. The
 * playbackState field tracks the local player and gates seeks, stops and repeated playIndex calls.
 * BLE detections, Bluetooth adapter broadcasts and local seamless broadcasts feed the seamless
 * switching path, which pauses playback, plays a feedback sound and passes the connection work to
 * the controller service. onCreate must run before playback because it creates the player and the
 * audio manager, and onDestroy releases them.
 */
package com.lge.media.lgxboom.playback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.media.MediaItemStatus;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MediaApplication;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.BleSeamlessClient;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.SpeakerDevice;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.SpeakerModel;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.util.SoundPlayer;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.util.SoundPlayer.SoundEffect;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class PlaybackService extends BasePlaybackService implements BleSeamlessClient.SeamlessListener {
    /**
     * Minimum RSSI in dBm that a detected speaker must reach to survive onDetection. It is static
     * so setRssiThreshold can change it without an instance, and onServiceReady loads it from
     * preferences with a default of -45. Example: with -45, a speaker at -60 is dropped and one at
     * -40 is kept.
     */
    private static int rssiThreshold;
    /**
     * Read by playConnectionFeedback to decide whether to vibrate for 70 ms. onServiceReady loads
     * it from the seamless_play.vibration preference, which defaults to true.
     */
    private static boolean vibrationEnabled;
    /**
     * Assigned in onCreate and used to request and abandon music-stream audio focus. playIndex,
     * skipNext, applyPlaybackState and stop use it directly, so they rely on onCreate having run.
     */
    private AudioManager audioManager2;
    /**
     * Localized playback error text, cached in onCreate so the error listener and the file checks
     * can show it without another resource lookup.
     */
    private String errorMessage;
    /**
     * The local player. initPlayer creates it, playIndex and applyPlaybackState recreate it when
     * it is null, and onDestroy releases it and sets it to null.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * 0 means idle or stopped, 1 means prepareAsync has been called and is pending, and 2 means
     * onPrepared has run and the player was started. seekTo, stop and finishDeferredStop only call
     * seek or stop on the MediaPlayer at 2, because those calls are invalid in the player's idle
     * state.
     */
    private int playbackState = 0;
    /**
     * At the end of a track in multi-jukebox mode, it zeroes the device's last-seen time, sends a
     * fixed six-byte SPP data frame and finishes the deferred stop, leaving the choice of next
     * track to the speaker. Otherwise it advances with skipTrack(false) and calls stop when that
     * returns false.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mediaPlayer) {
            // A completion is acted on only when the player had reached state 2.
            if (playbackState == 2) {
                if (LgxBoomBaseActivity.isMultiJukeboxMode()) {
                    BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                    if (!(service == null || service.getConnectedDevice() == null)) {
                        service.getConnectedDevice().setLastSeenTime(0);
                        // The length argument 6 matches the six-byte array. skipNext and pause
                        // send frames of the same shape that differ only in the third byte.
                        service.sendSppData(service.getConnectedDevice().getCodecType(), 62, 6, new byte[]{3, 1, 5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
                    }
                    // finishDeferredStop repeats the multi-jukebox check, which holds here, and
                    // additionally sends the speaker a zero-position frame.
                    finishDeferredStop();
                    return;
                }
                if (!PlaybackService.this.skipTrack(false)) {
                    stop();
                }
            }
        }
    };
    /**
     * updatePlaybackStatus(0) derives the status again from the player, so after a seek a prepared
     * player reports playing or paused with its new position.
     */
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public final void onSeekComplete(MediaPlayer mediaPlayer) {
            updatePlaybackStatus(0);
        }
    };
    /**
     * Returning false marks every info event as not handled.
     */
    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public final boolean onInfo(MediaPlayer mediaPlayer, int i, int i2) {
            return false;
        }
    };
    /**
     * It marks the player idle before skipping so the next playIndex is not rejected by the state
     * 1 guard. It returns true so that MediaPlayer does not also call the completion listener for
     * this error.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
            showToast(errorMessage);
            playbackState = 0;
            if (!PlaybackService.this.skipTrack(false)) {
                stop();
            }
            return true;
        }
    };
    /**
     * Set on a transient focus loss when playback was active and cleared when focus returns, so
     * onAudioFocusChange only resumes playback it paused itself. setPausedByFocus lets other code
     * set it.
     */
    private boolean pausedByFocus = false;
    private Vibrator vibrator;
    /**
     * Created while Android constructs the service on the main thread, so posted work runs on the
     * main looper. onDetection uses it to run speaker switching outside the detection callback.
     */
    private Handler handler = new Handler();
    /**
     * One receiver serves both the system Bluetooth state registration and the local seamless
     * registrations made in onCreate. Each branch handles exactly one action and returns.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                int previousState;
                int state;
                if (action.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // -1 is the default when an extra is missing, and it matches none of the
                    // states tested below.
                    previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                    state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // 13 and 10 are BluetoothAdapter.STATE_TURNING_OFF and STATE_OFF, so a pending
                    // stop is cleared as the adapter goes down.
                    if (state == 13 || state == 10) {
                        PlaybackService.resetPendingStop();
                        return;
                    } else if (state == 12 && previousState == 11) {
                        PlaybackService.scheduleSeamlessUpdate();
                        return;
                    } else {
                        return;
                    }
                } else if (action.equalsIgnoreCase("com.lge.media.musicflow.seamless.start")) {
                    PlaybackService.scheduleSeamlessUpdate();
                    return;
                } else if (action.equalsIgnoreCase("com.lge.media.musicflow.seamless.stop")) {
                    PlaybackService.resetPendingStop();
                    return;
                } else if (action.equalsIgnoreCase("com.lge.media.musicflow.seamless.handoff")) {
                    BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                    // A hand-off is only acted on when a device is connected and its status is 0.
                    if (service == null || service.getConnectedDevice() == null || service.getConnectedDevice().getStatus() != 0) {
                        return;
                    }
                    // With slot group flag 58 set, the device is put in mode 2 and sent SPP
                    // request 13/46, followed by a scheduled state reset. Without the flag,
                    // canTogglePlayback pauses and reinitialises the SPP link from the phone side.
                    if (service.getConnectedDevice().isSlotGroupFlagSet(58)) {
                        service.getConnectedDevice().setMode(2);
                        service.sendSppRequest(13, 46);
                        service.scheduleDeviceStateReset();
                        return;
                    }
                    PlaybackService.this.canTogglePlayback();
                    return;
                } else {
                    return;
                }
            }
            return;
        }
    };

    /**
     * Wake mode 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU running during playback.
     * The four listeners here are attached once per player, while the prepared listener is
     * replaced per track in playIndex and applyPlaybackState.
     */
    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(this, 1);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        mediaPlayer.setOnInfoListener(infoListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.getAudioSessionId();
    }

    /**
     * Plays the connection-success sound and, when vibrationEnabled is set, vibrates for 70 ms.
     * Each switching and hand-off path calls this once, after pausing local playback.
     */
    private void playConnectionFeedback() {
        SoundPlayer.getInstance(this).play(SoundEffect.CONNECTION_SUCCESS, 0);
        if (vibrationEnabled) {
            vibrator.vibrate(70);
        }
    }

    /**
     * Handles a detected speaker whose flags select A2DP only (16 in handleDetectedSpeakers). It
     * does nothing unless the controller service exists, its adapter is enabled, name and address
     * are present and the SPP state is not 2. There are three cases: an SPP device already
     * connected, no A2DP link at all, or an A2DP link to some other device. When the target is
     * already the connected device, it returns without action.
     */
    private void switchSpeakerBluetoothA2dp(String name, String address) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getBluetoothAdapter().isEnabled() && address != null && name != null && service.getSppState() != 2) {
            if (service.getConnectedDevice() != null) {
                // A different SPP speaker is released first: the packet is sent and the SPP client
                // is reinitialised. The shared tail below then schedules the new connection. The
                // same address returns without action.
                if (!address.equalsIgnoreCase(service.getConnectedDevice().getDeviceAddress())) {
                    if (LgxBoomBaseActivity.isPlaybackActive()) {
                        pause();
                    }
                    service.sendSppPacket(0, 255, 0);
                    service.getSppClient().init();
                } else {
                    return;
                }
            } else if (service.getA2dpProfile() == null || service.getA2dpProfile().getConnectedDevices().size() <= 0) {
                Logger.getInstance().logInfo(2, "PlaybackService, switchSpeaker_Bluetooth_A2DP");
                Logger.getInstance().logInfo(2, "Seamless ============== " + address);
                if (LgxBoomBaseActivity.isPlaybackActive()) {
                    pause();
                }
                resetPendingStop();
                playConnectionFeedback();
                if (service.getBluetoothAdapter().isDiscovering()) {
                    service.getBluetoothAdapter().cancelDiscovery();
                }
                service.connectA2dp(getApplicationContext(), service.getBluetoothAdapter().getRemoteDevice(address));
                LgxBoomBaseActivity.setSwitching(true);
                LgxBoomBaseActivity.setConnectedAddress(address);
                service.addBlockedDevice(address);
                return;
            } else if (!service.getA2dpProfile().getConnectedDevices().contains(service.getBluetoothAdapter().getRemoteDevice(address))) {
                if (LgxBoomBaseActivity.isPlaybackActive()) {
                    pause();
                }
                for (BluetoothDevice disconnectA2dp : service.getA2dpProfile().getConnectedDevices()) {
                    service.disconnectA2dp(getApplicationContext(), disconnectA2dp);
                }
                Logger.getInstance().logInfo(2, "PlaybackService, switchSpeaker_Bluetooth_A2DP");
                Logger.getInstance().logInfo(2, "Seamless ============== " + address);
            } else {
                return;
            }
            // Shared tail for the first and third cases. It clears any pending stop, gives
            // feedback, marks the switch and records the address, and hands the connection itself
            // to scheduleConnectToDevice instead of connecting here.
            resetPendingStop();
            playConnectionFeedback();
            LgxBoomBaseActivity.setSwitching(true);
            LgxBoomBaseActivity.setConnectedAddress(address);
            service.addBlockedDevice(address);
            service.scheduleConnectToDevice(address);
        }
    }

    /**
     * Handles a detected speaker whose flags include SPP (32 or 48), with the same preconditions
     * as the A2DP variant. With no SPP device connected, it connects to the new one, first
     * dropping any A2DP link to a different device. With a different status-0 device connected, it
     * either asks that device to switch (slot group flag 58) or resets the link and reconnects
     * through switchToDevice. The same address, or a connected device whose status is not 0,
     * leaves everything unchanged.
     */
    private void switchSpeakerBluetoothSpp(String name, String address) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getBluetoothAdapter().isEnabled() && address != null && name != null && service.getSppState() != 2) {
            if (service.getConnectedDevice() == null) {
                Logger.getInstance().logInfo(2, "PlaybackService, switchSpeaker_Bluetooth_SPP");
                Logger.getInstance().logInfo(2, "Seamless ============== " + address);
                if (LgxBoomBaseActivity.isPlaybackActive()) {
                    pause();
                }
                resetPendingStop();
                playConnectionFeedback();
                if (service.getBluetoothAdapter().isDiscovering()) {
                    service.getBluetoothAdapter().cancelDiscovery();
                }
                // The SPP client connects immediately when there is no A2DP link or the link is
                // already to this speaker. Otherwise all A2DP devices are disconnected and
                // connectAfterDelay defers the SPP connect. Example: streaming to speaker X while
                // Y is detected disconnects X, then connects Y after the delay.
                if (service.getA2dpProfile() == null || service.getA2dpProfile().getConnectedDevices().size() <= 0 || service.getA2dpProfile().getConnectedDevices().contains(service.getBluetoothAdapter().getRemoteDevice(address))) {
                    service.setDeviceAddress(address);
                    service.setDeviceName(name);
                    service.getSppClient().connect(name, address);
                } else {
                    for (BluetoothDevice disconnectA2dp : service.getA2dpProfile().getConnectedDevices()) {
                        service.disconnectA2dp(getApplicationContext(), disconnectA2dp);
                    }
                    service.connectAfterDelay(name, address);
                }
                LgxBoomBaseActivity.setSwitching(true);
            } else if (!address.equalsIgnoreCase(service.getConnectedDevice().getDeviceAddress()) && service.getConnectedDevice().getStatus() == 0) {
                // With flag 58 set, the connected speaker is put in mode 1, given the new name and
                // address through switchDevice, and then sent SPP request 13/46. This matches the
                // mode 2 hand-off in the receiver.
                if (service.getConnectedDevice().isSlotGroupFlagSet(58)) {
                    service.getConnectedDevice().setMode(1);
                    service.getConnectedDevice().switchDevice(name, address);
                    service.sendSppRequest(13, 46);
                    service.scheduleDeviceStateReset();
                    return;
                }
                switchToDevice(name, address);
            }
        }
    }

    // Switches to the first speaker in sorted order whose model code is 2.
    private void handleDetectedSpeakers(List<SpeakerDevice> list) {
        // Sorts the list in place by SpeakerDevice's natural ordering. The list is the private
        // copy that onDetection makes.
        Collections.sort(list);
        for (int i = 0; i < list.size(); i++) {
            SpeakerDevice speakerDevice = list.get(i);
            if (speakerDevice.getModelCode() == 2) {
                String name = speakerDevice.getName();
                String address = speakerDevice.getAddress();
                // For name type 2, the parsed name is used as the address, and the display name is
                // read from the adapter's remote device for that address. Without a service, the
                // advertised name and address are kept.
                if (speakerDevice.getNameType() == 2) {
                    BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                    if (service != null) {
                        name = service.getBluetoothAdapter().getRemoteDevice(speakerDevice.getParsedName()).getName();
                        address = speakerDevice.getParsedName();
                    }
                }
                // Flag 16 goes to the A2DP path, and 32 or 48 go to the SPP path. Any other value
                // is only logged. Every branch returns, so at most one speaker is handled per
                // detection, even when that speaker is rejected.
                switch (speakerDevice.getFlags()) {
                    case 16:
                        switchSpeakerBluetoothA2dp(name, address);
                        return;
                    case 32:
                    case 48:
                        switchSpeakerBluetoothSpp(name, address);
                        return;
                    default:
                        Logger log = Logger.getInstance();
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(speakerDevice.getName());
                        stringBuilder.append(", Seamless BT Profile not support.");
                        log.logInfo(1, stringBuilder.toString());
                        return;
                }
            }
        }
    }

    /**
     * Static so settings code can change these options without a service reference. onServiceReady
     * overwrites both values from preferences.
     */
    public static void setVibrationEnabled(boolean z) {
        vibrationEnabled = z;
    }

    public static void setRssiThreshold(int i) {
        rssiThreshold = i;
    }

    /**
     * Reports playback status and returns true only when the final status is 1
     * (MediaItemStatus.PLAYBACK_STATE_PLAYING). The local branch runs when no device is connected,
     * or when multi-jukebox mode is off and playback is active, a phone playback is pending or the
     * codec type is 7. That branch builds a MediaItemStatus from the player for updateFromStatus.
     * Otherwise the device owns the status: only its last-seen time is refreshed and
     * handleTrackEnd runs.
     */
    private boolean updatePlaybackStatus(int mediastatus) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        boolean isPlaying = true;
        if (service != null) {
            if (service.getConnectedDevice() == null || ((LgxBoomBaseActivity.isPlaybackActive() || LgxBoomBaseActivity.isPhonePlaybackPending() || service.getConnectedDevice().getCodecType() == 7) && !LgxBoomBaseActivity.isMultiJukeboxMode())) {
                Logger.getInstance().log(0, "***********************************************************************");
                Logger log = Logger.getInstance();
                StringBuilder stringBuilder = new StringBuilder("PlaybackService : updatePlaybackStatus, bluetooth");
                stringBuilder.append(mediastatus);
                log.log(0, stringBuilder.toString());
                Logger.getInstance().log(0, "***********************************************************************");
                // Duration 0 and position -1 are reported whenever the player is not in state 2.
                long duration = 0;
                long currentPosition = -1;
                if (!(this.mediaPlayer == null || this.playbackState != 2)) {
                    try {
                        duration = (long) this.mediaPlayer.getDuration();
                        currentPosition = (long) this.mediaPlayer.getCurrentPosition();
                        // Status 0 means the status should be derived: 1 (playing) when playback
                        // is active, 2 (paused) otherwise. Example: refreshPlayer passes 0 during
                        // local playback, the status becomes 1 and the method returns true. If the
                        // player is not in state 2, the status stays 0 and the result is false.
                        if (mediastatus == 0) {
                            mediastatus = LgxBoomBaseActivity.isPlaybackActive() ? 1 : 2;
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        mediastatus = 4;
                    }
                }
                updateFromStatus(new MediaItemStatus.Builder(mediastatus).setContentDuration(duration).setContentPosition(currentPosition).build());
            } else {
                Logger.getInstance().log(0, "***********************************************************************");
                Logger log2 = Logger.getInstance();
                StringBuilder stringBuilder2 = new StringBuilder("PlaybackService : updatePlaybackStatus, Device");
                stringBuilder2.append(mediastatus);
                log2.log(0, stringBuilder2.toString());
                Logger.getInstance().log(0, "***********************************************************************");
                // Stores the local position on the device record. pauseSeamless later reads it
                // back as the resume position for applyPlaybackState.
                if (isPlaying() && this.mediaPlayer != null && this.playbackState == 2) {
                    try {
                        service.getConnectedDevice().setLastSeenTime((long) this.mediaPlayer.getCurrentPosition());
                    } catch (IllegalStateException e2) {
                        e2.printStackTrace();
                    }
                }
                handleTrackEnd();
            }
        }
        // The result reflects the status after derivation, so a caller passing 2 or 4 always gets
        // false.
        if (mediastatus != 1) {
            isPlaying = false;
        }
        return isPlaying;
    }

    /**
     * Plays the playlist entry at index from position ms on the local player. Out-of-range
     * indexes, and calls made while a prepare is pending (state 1), are ignored. Music-stream
     * audio focus must be granted before anything is loaded, and the track's path must exist as a
     * file. Preparation is asynchronous: the per-call onPrepared starts playback, seeks, refreshes
     * status and may schedule a seamless update.
     */
    @Override
    public final void playIndex(int index, long position) {
        if (index >= 0 && index < this.playlist.size() && this.playbackState != 1) {
            if (this.mediaPlayer == null) {
                initPlayer();
            }
            // currentIndex moves before the focus and file checks, so a failed start still leaves
            // the queue pointing at the new index.
            this.currentIndex = index;
            Song song = getCurrentTrackFromList();
            // 3 is AudioManager.STREAM_MUSIC and 1 is AUDIOFOCUS_GAIN, and a result of 1 is
            // AUDIOFOCUS_REQUEST_GRANTED. A denied request returns silently, with no toast.
            int focusResult = this.audioManager2.requestAudioFocus(this, 3, 1);
            if (song != null && focusResult == 1) {
                try {
                    // The whole URI string is percent-encoded before parsing, so slashes become
                    // %2F and URI sees a single segment. normalize therefore has no dot segments
                    // to remove, and decoding returns the original text. Example: '/m/b c.mp3'
                    // encodes to '%2Fm%2Fb+c.mp3' and decodes back to '/m/b c.mp3'.
                    String finalPath = URLDecoder.decode(new URI(URLEncoder.encode(song.getDataUri().toString(), "utf-8")).normalize().toString(), "utf-8");
                    // A missing file shows the error toast and returns without touching the
                    // player.
                    if (new File(finalPath).exists()) {
                        try {
                            // State 1 is set before reset so that a second playIndex arriving
                            // during preparation is rejected by the guard at the top.
                            this.playbackState = 1;
                            this.mediaPlayer.reset();
                            this.mediaPlayer.setDataSource(finalPath);
                            this.mediaPlayer.setAudioStreamType(3);
                            // A new prepared listener is attached on each call so that it captures
                            // this call's position.
                            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public final void onPrepared(MediaPlayer mediaPlayer) {
                                    Logger.getInstance().log(0, "***********************************************************************");
                                    Logger.getInstance().log(0, "PlayerService : MediaPlayer / onPrepared()");
                                    Logger.getInstance().log(0, "***********************************************************************");
                                    playbackState = 2;
                                    LgxBoomBaseActivity.setPlaying(true);
                                    PlaybackService.this.mediaPlayer.start();
                                    // Here start comes before seekTo, whereas applyPlaybackState
                                    // seeks first and then starts.
                                    PlaybackService.this.mediaPlayer.seekTo((int) position);
                                    refreshPlayer();
                                    // The seamless update is scheduled only while the app is in
                                    // the foreground.
                                    if (MediaApplication.isForeground()) {
                                        BasePlaybackService.scheduleSeamlessUpdate();
                                    }
                                }
                            });
                            // setCurrentTrack runs synchronously. playTrack, which also takes the
                            // wake lock, is posted to the main looper and runs after this method
                            // returns.
                            final Song song2 = song;
                            final long position2 = position;
                            setCurrentTrack(song2);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public final void run() {
                                    PlaybackService.this.playTrack(song2, position2);
                                }
                            });
                            // prepareAsync returns immediately. onPrepared moves the state to 2,
                            // and a preparation failure reaches errorListener instead.
                            this.mediaPlayer.prepareAsync();
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On an I/O failure with a connected device that has firmware info,
                            // the state returns to 0 without a toast. Otherwise the toast is shown
                            // first.
                            BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                            if (service != null && service.getConnectedDevice() != null && service.getFirmwareInfo() != null) {
                                this.playbackState = 0;
                                return;
                            }
                            showToast(this.errorMessage);
                        } catch (IllegalStateException e2) {
                            e2.printStackTrace();
                        }
                        // The IOException toast path and the IllegalStateException path both end
                        // here, with the player marked idle.
                        this.playbackState = 0;
                        return;
                    }
                    showToast(this.errorMessage);
                } catch (URISyntaxException | UnsupportedEncodingException | NullPointerException e3) {
                    Logger log = Logger.getInstance();
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(e3.toString());
                    log.logInfo(1, stringBuilder.toString());
                    showToast(this.errorMessage);
                }
            }
        }
    }

    @Override
    protected final void playTrack(Song song, long j) {
        super.playTrack(song, j);
        acquireWakeLock();
    }

    /**
     * Drops the current SPP speaker and reconnects to another one. It pauses local playback, sends
     * the release packet, reinitialises the SPP client, clears any pending stop, plays feedback
     * and defers the new connection through connectAfterDelay. The controller service must exist;
     * switchSpeakerBluetoothSpp calls this only after checking that.
     */
    public final void switchToDevice(String name, String address) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (LgxBoomBaseActivity.isPlaybackActive()) {
            pause();
        }
        service.sendSppPacket(0, 255, 0);
        service.getSppClient().init();
        resetPendingStop();
        playConnectionFeedback();
        LgxBoomBaseActivity.setSwitching(true);
        service.connectAfterDelay(name, address);
    }

    /**
     * Acts only while playback is active and the seamless_play.enabled preference is on. Speakers
     * weaker than rssiThreshold are removed through the iterator, which modifies the caller's
     * collection itself. The survivors are copied to a new list and handled later on the handler's
     * thread. An empty result posts nothing.
     */
    @Override
    public final void onDetection(Collection<SpeakerDevice> collection) {
        if (LgxBoomBaseActivity.isPlaybackActive() && this.preferences.getBoolean("seamless_play.enabled", false)) {
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                if (((SpeakerDevice) it.next()).getRssiDbm() < rssiThreshold) {
                    it.remove();
                }
            }
            if (collection.size() > 0) {
                final List arrayList = new ArrayList(collection);
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        handleDetectedSpeakers(arrayList);
                    }
                });
            }
        }
    }

    /**
     * Returns false when there is no local player, and otherwise the app-wide playback-active
     * flag. removeTrack uses it to remember whether the current track should be added back.
     */
    public final boolean initMediaSession() {
        if (this.mediaPlayer != null) {
            try {
                return LgxBoomBaseActivity.isPlaybackActive();
            } catch (IllegalStateException unused) {
            }
        }
        return false;
    }

    /**
     * Forces a local pause when playback is active. It clears the playing flag, pauses the player
     * and stops progress updates. It reports status 2 (paused) only when no device is connected or
     * the connected device's position value is 0. A pending stop is reset in every case.
     */
    public final void releaseMediaSession() {
        Logger.getInstance().log(0, "***********************************************************************");
        Logger.getInstance().log(0, "PlaybackService : forceLocalPause()");
        Logger.getInstance().log(0, "***********************************************************************");
        if (LgxBoomBaseActivity.isPlaybackActive()) {
            LgxBoomBaseActivity.setPlaying(false);
            this.mediaPlayer.pause();
            stopProgressUpdates();
            BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
            if (service == null || service.getConnectedDevice() == null || service.getConnectedDevice().getPosition() == 0) {
                updatePlaybackStatus(2);
            }
        }
        resetPendingStop();
    }

    /**
     * In multi-jukebox mode with playback active, pauses the local player quietly. Unlike pause,
     * it reports no status, sends no SPP packet and leaves a pending stop as it is.
     */
    public final void handleSeamlessMessage() {
        if (LgxBoomBaseActivity.isMultiJukeboxMode() && LgxBoomBaseActivity.isPlaybackActive()) {
            LgxBoomBaseActivity.setPlaying(false);
            this.mediaPlayer.pause();
            stopProgressUpdates();
        }
    }

    /**
     * Restarts local playback at the connected device's jukebox index and its last-seen time,
     * which updatePlaybackStatus stores while the device owns status. It acts only in
     * multi-jukebox mode.
     */
    public final void pauseSeamless() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null && LgxBoomBaseActivity.isMultiJukeboxMode()) {
            applyPlaybackState(service.getConnectedDevice().getJukeIndex(), service.getConnectedDevice().getLastSeenTime());
        }
    }

    /**
     * Acts only in multi-jukebox mode. It stops a started player at position 0, marks it idle and
     * zeroes the device's last-seen time. It then sends the speaker a frame carrying the formatted
     * zero duration, and finally stops progress updates and releases the wake lock.
     */
    public final void finishDeferredStop() {
        if (LgxBoomBaseActivity.isMultiJukeboxMode()) {
            if (this.playbackState == 2) {
                LgxBoomBaseActivity.setPlaying(false);
                this.mediaPlayer.seekTo(0);
                this.mediaPlayer.stop();
            }
            this.playbackState = 0;
            BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
            if (!(service == null || service.getConnectedDevice() == null)) {
                service.getConnectedDevice().setLastSeenTime(0);
                byte[] bytes = AppUtils.formatDuration(0).getBytes();
                // The frame is two fixed header bytes followed by the text bytes, and the length
                // argument counts both. Example: a five-character duration string gives a
                // seven-byte array and a length of 7.
                byte[] bArr = new byte[(bytes.length + 2)];
                bArr[0] = (byte) 3;
                bArr[1] = (byte) 2;
                for (int i = 0; i < bytes.length; i++) {
                    bArr[i + 2] = bytes[i];
                }
                service.sendSppData(service.getConnectedDevice().getCodecType(), 62, bytes.length + 2, bArr);
            }
            stopProgressUpdates();
            releaseWakeLock();
        }
    }

    // Called when the Bluetooth controller goes down: the local seamless start/stop and hand-off
    // actions are no longer taken. The Bluetooth state registration is left to onDestroy, and a
    // second local unregister there does nothing.
    public final void releaseReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
    }

    /**
     * Hand-off path for a device without slot group flag 58. It pauses, sends the release packet,
     * reinitialises the SPP client, sets the hand-off flag and plays feedback. Unlike
     * switchToDevice, it starts no new connection and does not reset a pending stop. The
     * controller service must exist; the receiver checks this first.
     */
    public final void canTogglePlayback() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (LgxBoomBaseActivity.isPlaybackActive()) {
            pause();
        }
        service.sendSppPacket(0, 255, 0);
        service.getSppClient().init();
        LgxBoomBaseActivity.setHandoff(true);
        playConnectionFeedback();
    }

    @Override
    public final void setVolume(int i) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            ((AudioManager) getSystemService("audio")).setStreamVolume(3, i, 8);
            return;
        }
        byte[] bArr;
        if (service.getConnectedDevice().getPosition() == 16 || service.getConnectedDevice().getPosition() == 24) {
            bArr = new byte[]{service.getConnectedDevice().getCodecType(), (byte) 2, (byte) 3, (byte) service.getConnectedDevice().getVolumeFlags(), (byte) i, (byte) service.getConnectedDevice().getVolumeStep()};
        } else {
            bArr = new byte[]{service.getConnectedDevice().getCodecType(), (byte) 2, (byte) 2, (byte) service.getConnectedDevice().getVolumeFlags(), (byte) i};
        }
        service.sendRawPacket(bArr);
    }

    @Override
    public final void skipToIndex(int i, long j) {
        shuffleFrom(i);
        playIndex(i, j);
    }

    @Override
    public final boolean seekTo(long j) {
        if (this.playbackState == 2) {
            this.mediaPlayer.seekTo((int) j);
        }
        this.position = j;
        save_queue(false);
        return true;
    }

    @Override
    public final void onServiceReady() {
        setSeamlessActive(this.preferences.getBoolean("seamless_play.enabled", false));
        setRssiThreshold(this.preferences.getInt("seamless_play.rssi_threshold", -45));
        setVibrationEnabled(this.preferences.getBoolean("seamless_play.vibration", true));
        BasePlaybackService.scheduleSeamlessUpdate();
        Logger.getInstance().logInfo(2, "MediaRouteService bound BleSeamlessService.");
    }

    @Override
    public final void skipNext() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null && (service.getConnectedDevice().getCodecType() != 7 || LgxBoomBaseActivity.isMultiJukeboxMode())) {
            if (LgxBoomBaseActivity.isMultiJukeboxMode()) {
                this.audioManager2.requestAudioFocus(this, 3, 1);
                service.sendSppData(service.getConnectedDevice().getCodecType(), 62, 6, new byte[]{3, 1, 10, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
            } else {
                this.audioManager2.requestAudioFocus(this, 3, 1);
                service.sendSppRequest(service.getConnectedDevice().getCodecType(), 10);
            }
        } else {
            playIndex(getCurrentIndex(), getPosition());
        }
    }

    /**
     * The multi-jukebox counterpart of playIndex: it loads the track at the given jukebox index
     * from the connected device into a Song and plays it locally from position. It does nothing
     * without a connected device, outside multi-jukebox mode, or while a prepare is pending. If
     * the reload leaves the id at -1, it skips ahead when more jukebox tracks follow and pauses
     * otherwise, showing an error toast in both cases.
     */
    public final void applyPlaybackState(int index, final long position) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null && LgxBoomBaseActivity.isMultiJukeboxMode() && this.playbackState != 1) {
            final Song song = new Song(0L, null, null, null, null, 0L, 0L, null, 0L, null);
            song.reload(getApplicationContext(), service.getConnectedDevice().getJukeTrack(index).mediaId);
            if (song.getId() == -1) {
                // The check uses the device's current jukebox index, not the index argument.
                // Example: with 5 tracks and device index 3, 3+1 < 5 so skipTrack(true) runs; at
                // index 4 the check fails and pause runs.
                if (service.getConnectedDevice().getJukeIndex() + 1 < service.getConnectedDevice().getJukeTrackCount()) {
                    skipTrack(true);
                } else {
                    pause();
                }
                showToastResource(R.string.media_playback_error);
                return;
            }
            if (this.mediaPlayer == null) {
                initPlayer();
            }
            // A denied focus request returns without feedback, as in playIndex.
            if (this.audioManager2.requestAudioFocus(this, 3, 1) == 1) {
                try {
                    String decode = URLDecoder.decode(new URI(URLEncoder.encode(song.getDataUri().toString(), "utf-8")).normalize().toString(), "utf-8");
                    if (new File(decode).exists()) {
                        try {
                            this.playbackState = 1;
                            this.mediaPlayer.reset();
                            this.mediaPlayer.setDataSource(decode);
                            this.mediaPlayer.setAudioStreamType(3);
                            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public final void onPrepared(MediaPlayer mediaPlayer) {
                                    Logger.getInstance().log(0, "***********************************************************************");
                                    Logger.getInstance().log(0, "PlayerService : MediaPlayer / onPrepared()");
                                    Logger.getInstance().log(0, "***********************************************************************");
                                    playbackState = 2;
                                    LgxBoomBaseActivity.setPlaying(true);
                                    // Seeks before starting and takes the wake lock inside
                                    // onPrepared, because this path does not go through playTrack.
                                    PlaybackService.this.mediaPlayer.seekTo((int) position);
                                    PlaybackService.this.mediaPlayer.start();
                                    PlaybackService.this.acquireWakeLock();
                                    refreshPlayer();
                                }
                            });
                            this.mediaPlayer.prepareAsync();
                        } catch (IOException e) {
                            e.printStackTrace();
                            showToast(this.errorMessage);
                            this.playbackState = 0;
                        }
                    } else {
                        showToast(this.errorMessage);
                    }
                } catch (URISyntaxException | UnsupportedEncodingException e2) {
                    Logger log = Logger.getInstance();
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(e2.toString());
                    log.logInfo(1, stringBuilder.toString());
                    showToast(this.errorMessage);
                }
            }
        }
    }

    @Override
    public final void removeTracks(List<Integer> list) {
        boolean contains = list.contains(Integer.valueOf(this.currentIndex));
        if (contains) {
            stop();
        }
        super.removeTracks(list);
        if (contains && getCurrentTrackFromList() != null) {
            addTrack(getCurrentTrackFromList());
        }
    }

    @Override
    public final boolean pause() {
        Logger.getInstance().log(0, "***********************************************************************");
        Logger.getInstance().log(0, "PlayerService : pause()");
        Logger.getInstance().log(0, "***********************************************************************");
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null && (service.getConnectedDevice().getCodecType() != 7 || LgxBoomBaseActivity.isMultiJukeboxMode())) {
            if (LgxBoomBaseActivity.isMultiJukeboxMode()) {
                service.sendSppData(service.getConnectedDevice().getCodecType(), 62, 6, new byte[]{3, 1, 11, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
            } else {
                service.sendSppRequest(service.getConnectedDevice().getCodecType(), 11);
            }
        } else {
            LgxBoomBaseActivity.setPlaying(false);
            this.mediaPlayer.pause();
            stopProgressUpdates();
            updatePlaybackStatus(2);
        }
        resetPendingStop();
        return true;
    }

    @Override
    public final void removeTrack(int i) {
        // Whether playback was active is captured before stop clears it, so the current track is
        // only added back if it was playing.
        boolean isPlaying = false;
        if (i == this.currentIndex) {
            isPlaying = initMediaSession();
            stop();
        }
        super.removeTrack(i);
        if (isPlaying && getCurrentTrackFromList() != null) {
            addTrack(getCurrentTrackFromList());
        }
    }

    @Override
    public final boolean play() {
        Logger.getInstance().log(0, "***********************************************************************");
        Logger.getInstance().log(0, "PlayerService : resume()");
        Logger.getInstance().log(0, "***********************************************************************");
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null && (service.getConnectedDevice().getCodecType() != 7 || LgxBoomBaseActivity.isMultiJukeboxMode())) {
            skipNext();
        } else {
            if (isPlaying()) {
                LgxBoomBaseActivity.setPlaying(true);
                this.mediaPlayer.start();
                playTrack(getCurrentTrack(), this.position);
                refreshPlayer();
                if (MediaApplication.isForeground()) {
                    scheduleSeamlessUpdate();
                }
                return true;
            }
            playIndex(getCurrentIndex(), getPosition());
        }
        return false;
    }

    @Override
    public final void closeMedia() {
        Logger.getInstance().log(0, "***********************************************************************");
        Logger.getInstance().log(0, "PlaybackService : release()");
        Logger.getInstance().log(0, "***********************************************************************");
        stop();
        releaseResources();
        stopSelf();
    }

    @Override
    public final void stop() {
        Logger.getInstance().log(0, "***********************************************************************");
        Logger.getInstance().log(0, "PlaybackService : stop()");
        Logger.getInstance().log(0, "***********************************************************************");
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null || service.getConnectedDevice().getCodecType() == (byte) 7) {
            stopProgressUpdates();
            LgxBoomBaseActivity.setPlaying(false);
            if (this.playbackState == 2) {
                // seekTo(0) also stores position 0 and saves the queue, so a later play starts
                // from the beginning.
                seekTo(0);
                this.mediaPlayer.stop();
            }
            this.playbackState = 0;
        }
        resetPendingStop();
        if (MediaApplication.isForeground()) {
            updatePlaybackStatus(4);
            this.audioManager2.abandonAudioFocus(this);
            releaseWakeLock();
            stopForeground(true);
            return;
        }
        updatePlaybackStatus(2);
    }

    @Override
    public final void prepareNextTrack() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            setMuted(false);
            toggleMute();
            AudioManager audioManager = (AudioManager) getSystemService("audio");
            if (this.savedVolume < 0) {
                this.savedVolume = audioManager.getStreamVolume(3);
            }
            this.savedVolume = this.savedVolume + 1 > audioManager.getStreamMaxVolume(3) ? audioManager.getStreamMaxVolume(3) : this.savedVolume + 1;
            audioManager.setStreamVolume(3, this.savedVolume, 8);
        }
    }

    @Override
    public final void releasePlayer() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            int i = 0;
            setMuted(false);
            toggleMute();
            AudioManager audioManager = (AudioManager) getSystemService("audio");
            int streamVolume = audioManager.getStreamVolume(3);
            if (this.savedVolume < 0) {
                this.savedVolume = audioManager.getStreamVolume(3);
            }
            if (this.savedVolume - 1 >= 0) {
                i = this.savedVolume - 1;
            }
            this.savedVolume = i;
            audioManager.setStreamVolume(3, streamVolume - 1, 8);
        }
    }

    public final void setPausedByFocus(boolean z) {
        this.pausedByFocus = z;
    }

    @Override
    public final void refreshPlayer() {
        Logger.getInstance().log(0, "***********************************************************************");
        Logger.getInstance().log(0, "PlaybackService : poll()");
        Logger.getInstance().log(0, "***********************************************************************");
        updatePlaybackStatus(0);
        if (LgxBoomBaseActivity.isPlaybackActive() || isPlaying()) {
            startProgressUpdates();
        }
    }

    /**
     * Maps an incoming state code onto status reports after resetting the player; the logs name 1
     * as playing, 2 as paused and 4 as finished. Playing also refreshes metadata and leaves the
     * switch without calling reportStateCode. Paused and finished pass their code to
     * reportStateCode. Any other code only resets the player.
     */
    public final void applyPlaybackStateSimple(int i) {
        resetPlayer();
        switch (i) {
            case 1:
                Logger.getInstance().log(0, "***********************************************************************");
                Logger.getInstance().log(0, "PlaybackService : notifyMediaPlaybackStatus(), PLAYBACK_STATE_PLAYING");
                Logger.getInstance().log(0, "***********************************************************************");
                updateMediaMetadata();
                updatePlaybackStatus(1);
                break;
            case 2:
                Logger.getInstance().log(0, "***********************************************************************");
                Logger.getInstance().log(0, "PlaybackService : notifyMediaPlaybackStatus(), PLAYBACK_STATE_PAUSED");
                Logger.getInstance().log(0, "***********************************************************************");
                updatePlaybackStatus(2);
                reportStateCode(2);
                return;
            case 4:
                Logger.getInstance().log(0, "***********************************************************************");
                Logger.getInstance().log(0, "PlaybackService : notifyMediaPlaybackStatus(), PLAYBACK_STATE_FINISHED");
                Logger.getInstance().log(0, "***********************************************************************");
                updatePlaybackStatus(4);
                reportStateCode(4);
                return;
            default:
                return;
        }
    }

    @Override
    public final boolean isPlaying() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null && (service.getConnectedDevice().getCodecType() != (byte) 7 || LgxBoomBaseActivity.isMultiJukeboxMode())) {
            return service.getConnectedDevice().getPosition() == 5 ? service.getConnectedDevice().isDjStarted() : service.getConnectedDevice().isPlaying();
        } else {
            if (this.mediaPlayer == null) {
                return false;
            }
            try {
                return LgxBoomBaseActivity.isPlaybackActive();
            } catch (IllegalStateException unused) {
                return false;
            }
        }
    }

    @Override
    public final int getPlayState() {
        return this.playbackState;
    }

    @Override
    public final void onAudioFocusChange(int i) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null || service.getConnectedDevice().getCodecType() == (byte) 7) {
            switch (i) {
                case -2:
                    // The flag is overwritten on every transient loss, so a loss while already
                    // paused clears it and the later gain does not start playback.
                    this.pausedByFocus = isPlaying();
                    if (!this.pausedByFocus) {
                        return;
                    }
                    break;
                case -1:
                    if (!isPlaying()) {
                        return;
                    }
                    if (LgxBoomBaseActivity.isPhonePlaybackPending()) {
                        LgxBoomBaseActivity.setReconnectAttempts(0);
                        if (LgxBoomBaseActivity.areAllReady() && LgxBoomBaseActivity.getAutoOffTimer() != null) {
                            LgxBoomBaseActivity.setSwitching(false);
                            LgxBoomBaseActivity.getAutoOffTimer().cancel();
                            LgxBoomBaseActivity.setAutoOffTimer(null);
                            LgxBoomBaseActivity.resetReadyFlags();
                        }
                        return;
                    }
                    break;
                case 1:
                case 2:
                    if (!isPlaying() && this.pausedByFocus) {
                        this.pausedByFocus = false;
                        play();
                    }
                    return;
                default:
                    return;
            }
            pause();
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "PlaybackService : onCreate()");
        Logger.getInstance().logInfo(0, "***********************************************************************");
        initPlayer();
        this.audioManager2 = (AudioManager) getSystemService("audio");
        this.errorMessage = getResources().getString(R.string.media_playback_error);
        if (isSeamlessSupported()) {
            IntentFilter stateFilter = new IntentFilter();
            stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(this.receiver, stateFilter);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lge.media.musicflow.seamless.start");
            intentFilter.addAction("com.lge.media.musicflow.seamless.stop");
            intentFilter.addAction("com.lge.media.musicflow.seamless.handoff");
            LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, intentFilter);
            this.vibrator = (Vibrator) getSystemService("vibrator");
            SoundPlayer.getInstance(this);
            SpeakerModel.loadRssiCompensation(this);
            BleSeamlessClient.getInstance().register(this, 0);
            return;
        }
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("com.lge.media.musicflow.seamless.handoff");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, localFilter);
    }

    @Override
    public final void onDestroy() {
        Logger.getInstance().log(0, "***********************************************************************");
        Logger.getInstance().log(0, "PlaybackService : onDestroy()");
        Logger.getInstance().log(0, "***********************************************************************");
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.playbackState = 0;
        LgxBoomBaseActivity.resetPlaybackState();
        if (isSeamlessSupported()) {
            BleSeamlessClient.getInstance().unregister(this);
            unregisterReceiver(this.receiver);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        super.onDestroy();
    }
}
