/*
 * Keeps the app's link to one Bluetooth speaker. It finds a speaker connected over A2DP, opens an
 * SPP connection to it, and runs every message posted to mainHandler through dispatchMessage. That
 * method updates the shared device, playback and firmware-update state, then forwards the message
 * to the output handler a bound client set. Most connection state is static, so onCreate first
 * tears down what an earlier instance left (initController), then builds the handler, SPP client
 * and packet handler. It also sends firmware images, pulses the camera torch on speaker events,
 * keeps blocked addresses in preferences and purges playlist entries whose files vanished.
 */
package com.lge.media.lgxboom.bluetooth.controller;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lge.media.lgxboom.FragmentHandler;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MediaApplication;
import com.lge.media.lgxboom.MessageCallback;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.pairing.PairingCallback;
import com.lge.media.lgxboom.bluetooth.pairing.PairingTask;
import com.lge.media.lgxboom.bluetooth.pairing.ProfileManager;
import com.lge.media.lgxboom.bluetooth.protocol.BtPacketHandler;
import com.lge.media.lgxboom.bluetooth.protocol.FirmwareSender;
import com.lge.media.lgxboom.bluetooth.protocol.SppConnection;
import com.lge.media.lgxboom.bluetooth.transfer.BluetoothTransfer;
import com.lge.media.lgxboom.device.FileTransfer;
import com.lge.media.lgxboom.device.SpeakerDevice;
import com.lge.media.lgxboom.device.djmode.DjModeItem;
import com.lge.media.lgxboom.device.karaoke.VocalEffect;
import com.lge.media.lgxboom.device.lightingeffect.pattern.LedPatternItem;
import com.lge.media.lgxboom.device.soundeffect.SoundEffectItem;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.playback.PlaybackService;
import com.lge.media.lgxboom.playlists.PlaylistDatabase;
import com.lge.media.lgxboom.playlists.favorites.FavoriteEntry;
import com.lge.media.lgxboom.playlists.mostplayed.MostPlayedItem;
import com.lge.media.lgxboom.playlists.timeline.TimelineItem;
import com.lge.media.lgxboom.playlists.userplaylists.UserPlaylist;
import com.lge.media.lgxboom.playlists.userplaylists.members.UserPlaylistMember;
import com.lge.media.lgxboom.settings.firmware.FirmwareDownloadThread;
import com.lge.media.lgxboom.settings.firmware.CdnCheckThread;
import com.lge.media.lgxboom.settings.firmware.UpdateState;
import com.lge.media.lgxboom.util.CursorObserver;
import com.lge.media.lgxboom.util.PermissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Bound clients reach the instance through ServiceBinder. mainHandler is a FragmentHandler built
 * with this service, and dispatchMessage is where the messages it carries are handled. As a
 * CursorObserver listener, onChanged runs on storage mounts and on media-store changes.
 */
public final class BTControllerService extends Service implements CursorObserver.ChangeListener, MessageCallback {
    /**
     * The 60 s SPP connect timeout from startSppConnectTimeout. It is also held in disposables,
     * and removing it from there disposes it, which is how cancelSppTimeout stops it.
     */
    private Disposable sppTimeoutDisposable;
    private BroadcastReceiver a2dpReceiver;
    /**
     * Static so a later instance's onCreate can unregister a receiver an earlier instance left
     * registered before it registers its own.
     */
    private static BroadcastReceiver mountReceiver;
    /**
     * Started lazily by the first onChanged call and stopped in onDestroy and initController.
     * While it is set, media-store changes keep calling onChanged.
     */
    private static CursorObserver mediaLoader;
    /**
     * The 10 s timer from scheduleDeviceStateReset. cancelDeviceStateReset disposes it but leaves
     * the field set, so the isDisposed check is what tells a live timer from a finished one.
     */
    Disposable deviceStateResetDisposable;
    /**
     * Static so a recreated service can interrupt and stop a download thread that an earlier
     * instance started.
     */
    private static FirmwareDownloadThread settingsThread;
    /**
     * At most one image sender runs at a time: cases 95, 96, 51 and 203 cancel the current one
     * before replacing it or dropping it.
     */
    protected static FirmwareSender firmwareTransfer;
    /**
     * Partial wake lock from createWakeLock, not reference-counted, so one release drops it
     * however many acquire calls came before. It is held from a connect (case 50) until a
     * disconnect or teardown.
     */
    private PowerManager.WakeLock wakeLock = null;
    private SharedPreferences prefs = null;
    /**
     * Name and address of the last A2DP-connected speaker the profile listener accepted. They stay
     * set when that speaker is blocked or an SPP link already exists, and are cleared once a
     * connect has started.
     */
    private String pendingAddress = null;
    private String pendingName = null;
    /**
     * True until the first mode message (57) after a connect. While it is true, the playback
     * shutdown for a listed mode is deferred 3 s on pendingTimer instead of done at once. Case 51
     * sets it back to true.
     */
    private boolean firstStateChange = true;
    /**
     * Address given to setPendingDevice; autoConnect and the profile listener each read it once
     * and then clear it.
     */
    private String pendingDeviceAddr = null;
    /**
     * Target of the latest connect attempt. Case 52 reconnects to deviceName and deviceAddress,
     * and case 50 sets them to the device that actually connected.
     */
    private String deviceName;
    private String deviceAddress;
    /**
     * The deferred shutdown timer from case 57. cancelPendingTimer stops it on the next mode
     * message, on disconnect and in releaseConnections.
     */
    private Timer pendingTimer = null;
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * The single A2DP proxy kept from connectA2dpProfile, closed and cleared in onDestroy and
     * initController. It is static so listeners and static helpers share it.
     */
    private static BluetoothA2dp a2dpProfile;
    private static SppConnection sppClient;
    private static BtPacketHandler deviceManager;
    /**
     * Set by case 50 and cleared by case 51 and releaseConnections. The send methods treat null as
     * no speaker and drop their packets.
     */
    private static SpeakerDevice connectedDevice;
    /**
     * 60 s timer of connectAfterDelay; sppConnectTimer below is the 60 s timer of
     * scheduleConnectToDevice. Each start cancels its own previous timer first.
     */
    private Timer a2dpTimer;
    private Timer sppConnectTimer;
    /**
     * Kept by incrementConnections and decrementConnections with no bounds. Any positive value
     * makes hasActiveConnection true, which stops the background receiver and checkA2dpForSpp from
     * dropping the SPP link.
     */
    private int connectionCount = 0;
    /**
     * Created in onCreate, registered when a speaker is ready (case 53) and unregistered on
     * disconnect and in releaseConnections.
     */
    private static ProfileManager profileManager;
    private ServiceBinder binder = new ServiceBinder(this);
    /**
     * Set by setPendingDevice and setWaitingForConnect, and cleared by messages 51, 52 and 53.
     * While it is set and a speaker is connected, autoConnect drops the current SPP link.
     */
    private boolean waitingForConnect = false;
    /**
     * CleanupJob states: a job starts at stateIdle and moves to stateRunning when its timer task
     * begins. processCleanupJobs decides what to do from these two values.
     */
    protected static int stateIdle = 0;
    protected static int stateRunning = 1;
    /**
     * Where dispatchMessage forwards messages. It stays null until resetHandler or a non-empty
     * setHandlerStack, and while it is null every forward is dropped without notice.
     */
    private Handler outHandler = null;
    /**
     * The handler every component receives in onCreate: SPP client, packet handler, pairing and
     * firmware senders. It is static so static helpers and timer tasks can post to it.
     */
    private static Handler mainHandler;
    /**
     * Only one pairing task exists at a time: startPairingTask does nothing while this is set.
     * Messages 202 and 203 clear it, and releasePairingTask cancels it while cdnBusy is set.
     */
    private static PairingTask pairingTask;
    private Stack<Handler> handlerStack = new Stack<>();
    /**
     * Holds the SPP timeout, the device-state reset timer and the camera tasks; onDestroy disposes
     * them all at once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set by message 201 and cleared by 202, 203 and releasePairingTask. releasePairingTask
     * cancels the pairing task only while this is true.
     */
    private static boolean cdnBusy;

    private static PlaybackService playbackService;
    /**
     * Timer of the current 120 ms torch pulse (case 86). It is non-null while a pulse runs, which
     * keeps an off event from cutting that pulse short.
     */
    private Timer flashSyncTimer = null;

    /**
     * Set by setDeviceInfo. Case 91 starts its session, case 51 marks an unfinished transfer
     * failed, and onDestroy deletes the crop folder when it is set.
     */
    private FileTransfer deviceInfo;

    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private SurfaceTexture surfaceTexture;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder captureRequestBuilder;
    private Surface previewSurface;
    /**
     * True from openCamera until the first CameraStateCallback event. It keeps turnOnFlash from
     * opening the camera a second time while an open is under way.
     */
    private boolean cameraOpening = false;
    /**
     * Static lock guarding cameraDevice, captureSession and captureRequestBuilder across the io
     * threads that run open, flash and close work and the callbacks that arrive on mainHandler.
     */
    private static final Object cameraLock = new Object();
    /**
     * Non-null while a firmware update is in progress. Many message cases act only while it is
     * set, and the background receiver will not drop the SPP link then.
     */
    private UpdateState firmwareInfo;
    /**
     * Created during construction on the service's main thread; resetHandler makes it the output
     * handler.
     */
    private Handler defaultHandler = new Handler();
    /**
     * Never longer than two through onChanged: index 0 is the job scheduled or running, and index
     * 1 is the one waiting for it to finish.
     */
    protected List<CleanupJob> cleanupJobs = new ArrayList<>();
    /**
     * At most 10 entries, newest first after each add. The list is persisted with saveBlockedList
     * and reloaded in onCreate.
     */
    protected List<BlockedDevice> blockedDevices = new ArrayList<>();
    private static boolean a2dpConnecting = false;

    // Newest entries first
    private Comparator<BlockedDevice> blockedDeviceComparator = new Comparator<BlockedDevice>() {
        @Override
        public int compare(BlockedDevice blockedDevice, BlockedDevice blockedDevice2) {
            // Returns -1 when the first entry is newer or either entry is null, 1 when the first
            // is older and 0 when they are equal. Collections.sort therefore puts larger
            // timestamps first: entries stamped 100 and 200 sort as 200, 100.
            if (blockedDevice != null && blockedDevice2 != null && blockedDevice.timestamp <= blockedDevice2.timestamp) {
                return blockedDevice.timestamp < blockedDevice2.timestamp ? 1 : 0;
            } else {
                return -1;
            }
        }
    };

    /**
     * Registered in onCreate for file-scheme mount broadcasts. A mount calls onChanged, which
     * starts the media observer and queues a cleanup job; an unmount is only logged.
     */
    class MediaMountReceiver extends BroadcastReceiver {
        MediaMountReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("android.intent.action.MEDIA_MOUNTED")) {
                Logger.getInstance().logInfo(1, "ACTION_MEDIA_MOUNTED");
                BTControllerService.this.onChanged();
            } else if (action.equalsIgnoreCase("android.intent.action.MEDIA_UNMOUNTED")) {
                Logger.getInstance().logInfo(1, "ACTION_MEDIA_UNMOUNTED");
            }
        }
    }

    /**
     * The callbacks run on mainHandler, which openCamera passes to CameraManager. Each one clears
     * cameraOpening so a later turnOnFlash can try again.
     */
    class CameraStateCallback extends CameraDevice.StateCallback {
        CameraStateCallback() {
        }

        @Override
        public void onOpened(CameraDevice camera) {
            Logger.getInstance().logInfo(2, "Camera - onOpened()");
            BTControllerService.this.cameraDevice = camera;
            BTControllerService.this.cameraOpening = false;
            try {
                // Template 1 is the preview template, with auto-exposure on and FLASH_MODE off.
                // The repeating request keeps the torch dark until setFlashMode changes FLASH_MODE
                // on this same builder.
                BTControllerService.this.captureRequestBuilder = camera.createCaptureRequest(1);
                BTControllerService.this.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, Integer.valueOf(1));
                BTControllerService.this.captureRequestBuilder.set(CaptureRequest.FLASH_MODE, Integer.valueOf(0));
                List<Surface> list = new ArrayList<>();
                // A texture left by an earlier open is released before a new one replaces it.
                if (BTControllerService.this.surfaceTexture != null) {
                    BTControllerService.this.surfaceTexture.release();
                }
                BTControllerService.this.surfaceTexture = new SurfaceTexture(1);
                // getPreviewSize returns null on any failure, which leaves the texture at its
                // default buffer size.
                Size previewSize = BTControllerService.this.getPreviewSize(BTControllerService.this.cameraDevice.getId());
                if (previewSize != null) {
                    BTControllerService.this.surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                }
                BTControllerService.this.previewSurface = new Surface(BTControllerService.this.surfaceTexture);
                list.add(BTControllerService.this.previewSurface);
                BTControllerService.this.captureRequestBuilder.addTarget(BTControllerService.this.previewSurface);
                camera.createCaptureSession(list, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        // The device may already be closed when configuration finishes. onClosed
                        // has then cleared cameraDevice, and the session is not kept.
                        if (BTControllerService.this.cameraDevice != null) {
                            try {
                                // Setting the session and its first repeating request under
                                // cameraLock keeps setFlashMode and closeCameraSession from seeing
                                // a session that has no request yet.
                                synchronized (BTControllerService.cameraLock) {
                                    BTControllerService.this.captureSession = session;
                                    session.setRepeatingRequest(BTControllerService.this.captureRequestBuilder.build(), null, null);
                                }
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                    }
                }, null);
            } catch (CameraAccessException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Closing goes through closeCamera, which queues the close on an io thread; onClosed
            // then clears the fields.
            BTControllerService.this.closeCamera();
            BTControllerService.this.cameraOpening = false;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            BTControllerService.this.closeCamera();
            BTControllerService.this.cameraOpening = false;
        }

        @Override
        public void onClosed(CameraDevice camera) {
            // Clearing both fields under the lock means setFlashMode and closeCameraSession see
            // either both of them or neither.
            synchronized (BTControllerService.cameraLock) {
                Logger.getInstance().logInfo(2, "Camera - onClosed()");
                BTControllerService.this.cameraDevice = null;
                BTControllerService.this.captureSession = null;
            }
            BTControllerService.this.cameraOpening = false;
        }
    }

    /**
     * A one-shot cleanup run on its own Timer. Its state goes from idle to running when the task
     * starts; after cancel the timer is gone, so schedule does nothing.
     */
    protected class CleanupJob {
        private int state = BTControllerService.stateIdle;
        private Timer timer = new Timer();

        public CleanupJob() {
        }

        /**
         * Runs 500 ms later on a timer thread. It waits while LgxBoomBaseActivity.isSyncing() is
         * true, then marks the app as syncing and does the database work on the main handler.
         */
        public void schedule() {
            Timer timer = this.timer;
            if (timer != null) {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The job is marked running before it waits on the sync flag, so
                        // processCleanupJobs already treats it as started while it is still
                        // blocked.
                        CleanupJob.this.state = BTControllerService.stateRunning;
                        // Polls the shared flag every 100 ms on the timer thread; an interrupt is
                        // printed and the wait goes on.
                        while (LgxBoomBaseActivity.isSyncing()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // The app-wide flag is cleared below only when there is no output handler;
                        // otherwise message 93 goes to the output handler instead.
                        LgxBoomBaseActivity.setSyncing(true);
                        BTControllerService.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The helper obtained here is released after the four table
                                // passes. Each pass catches its own SQLException, so one failing
                                // table does not stop the others.
                                PlaylistDatabase helper = OpenHelperManager.getHelper(BTControllerService.this.getApplicationContext(), PlaylistDatabase.class);
                                // Removes the first favorite whose file no longer exists
                                try {
                                    QueryBuilder<FavoriteEntry, Long> qb = helper.getFavoriteDao().queryBuilder();
                                    // The query sorts descending, so "first" means the favorite
                                    // with the highest order value; with the break below, each run
                                    // removes at most one favorite.
                                    qb.orderBy("order", false);
                                    Iterator<FavoriteEntry> iterator = qb.query().iterator();
                                    while (iterator.hasNext()) {
                                        FavoriteEntry entry = iterator.next();
                                        if (!new File(entry.toMediaInfo().getDataPath()).exists()) {
                                            helper.getFavoriteDao().delete(entry);
                                            break;
                                        }
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                // Removes the first most-played item whose file no longer exists
                                try {
                                    QueryBuilder<MostPlayedItem, Long> qb = helper.getMostPlayedDao().queryBuilder();
                                    // Sorted by play count descending, so the entry removed is the
                                    // most-played one whose file is gone, and at most one per run.
                                    qb.orderBy("play_count", false);
                                    Iterator<MostPlayedItem> iterator = qb.query().iterator();
                                    while (iterator.hasNext()) {
                                        MostPlayedItem item = iterator.next();
                                        if (!new File(item.toMediaInfo().getDataPath()).exists()) {
                                            helper.getMostPlayedDao().delete(item);
                                            break;
                                        }
                                    }
                                } catch (SQLException e2) {
                                    e2.printStackTrace();
                                }
                                // Unlike the two passes above, this deletes every timeline entry
                                // whose file is missing, not just the first. Entries are read
                                // newest play time first.
                                try {
                                    QueryBuilder<TimelineItem, Long> qb = helper.getTimelineDao().queryBuilder();
                                    qb.orderBy("play_time", false);
                                    for (TimelineItem t : qb.query()) {
                                        if (!new File(t.toMediaInfo().getDataPath()).exists()) {
                                            helper.getTimelineDao().delete(t);
                                        }
                                    }
                                } catch (SQLException e22) {
                                    e22.printStackTrace();
                                }
                                try {
                                    // For each user playlist, its members are loaded by
                                    // playlist_id in ascending order, and every member whose file
                                    // is missing is deleted. The playlists themselves stay, even
                                    // when emptied.
                                    QueryBuilder<UserPlaylist, Long> qb2 = helper.getUserPlaylistDao().queryBuilder();
                                    qb2.orderBy("order", false);
                                    for (UserPlaylist list : qb2.query()) {
                                        QueryBuilder<UserPlaylistMember, Long> playlistQuery = helper.getUserPlaylistMemberDao().queryBuilder();
                                        playlistQuery.where().eq("playlist_id", list.getRowId());
                                        playlistQuery.orderBy("order", true);
                                        for (UserPlaylistMember member : playlistQuery.query()) {
                                            if (!new File(member.toMediaInfo().getDataPath()).exists()) {
                                                helper.getUserPlaylistMemberDao().delete(member);
                                            }
                                        }
                                    }
                                } catch (SQLException e222) {
                                    e222.printStackTrace();
                                }
                                OpenHelperManager.releaseHelper();
                                // The current track is read before the in-memory queue is pruned,
                                // so its new index can be found afterwards.
                                Song s = BasePlaybackService.getCurrentTrackFromList();
                                // Stepping i back after a removal checks the element that shifted
                                // into slot i. With [a, gone, c], removing index 1 moves c there,
                                // and c is checked next.
                                for (int i = 0; i < BasePlaybackService.getPlaylist().size(); i++) {
                                    if (!new File(((Song) BasePlaybackService.getPlaylist().get(i)).getDataPath()).exists()) {
                                        BasePlaybackService.getPlaylist().remove(i);
                                        i--;
                                    }
                                }
                                // A vanished current track stops playback and resets the index to
                                // 0. Otherwise the index follows the track to its new position in
                                // the pruned list.
                                if (s != null) {
                                    if (!new File(s.getDataPath()).exists()) {
                                        BTControllerService.this.getPlaybackService().stop();
                                        BasePlaybackService.setCurrentIndex(0);
                                    } else {
                                        BasePlaybackService.setCurrentIndex(BasePlaybackService.getPlaylist().indexOf(s));
                                    }
                                }
                                // In multi-jukebox mode, the speaker's current jukebox track is
                                // reloaded by media id. If its id is -1 after the reload while
                                // playing, playback skips when another track follows the speaker's
                                // position, else pauses, and the playback error toast shows.
                                if (BTControllerService.connectedDevice != null && LgxBoomBaseActivity.isMultiJukeboxMode() && BTControllerService.connectedDevice.getCurrentJukeTrack() != null) {
                                    Song jukeSong = new Song(0L, null, null, null, null, 0L, 0L, null, 0L, null);
                                    jukeSong.reload(BTControllerService.this.getApplicationContext(), BTControllerService.connectedDevice.getCurrentJukeTrack().mediaId);
                                    if (jukeSong.getId() == -1L) {
                                        BasePlaybackService controller = LgxBoomBaseActivity.getPlaybackService();
                                        if (controller != null && controller.isPlaying()) {
                                            if (BTControllerService.connectedDevice.getPosition() + 1 < BTControllerService.connectedDevice.getJukeTrackCount()) {
                                                controller.skipTrack(true);
                                            } else {
                                                controller.pause();
                                            }
                                            BTControllerService.this.showToast(R.string.media_playback_error);
                                        }
                                    }
                                }
                                // Message 93 hands the end of the run to the output handler.
                                // Without one, the sync flag is released and the queue is advanced
                                // here.
                                if (BTControllerService.this.outHandler != null) {
                                    Message msg = BTControllerService.this.outHandler.obtainMessage(93);
                                    BTControllerService.this.outHandler.sendMessage(msg);
                                } else {
                                    LgxBoomBaseActivity.setSyncing(false);
                                    BTControllerService.this.processCleanupJobs();
                                }
                            }
                        });
                    }
                }, 500L);
            }
        }

        /**
         * Timer.cancel does not stop a task that is already running, so a job cancelled mid-run
         * still finishes its database work.
         */
        public void cancel() {
            Timer timer = this.timer;
            if (timer != null) {
                timer.cancel();
                this.timer = null;
            }
        }

        public int getState() {
            return this.state;
        }
    }

    /**
     * A blocked address with the time it was added; saveBlockedList stores both under indexed
     * preference keys.
     */
    public class BlockedDevice {
        public long timestamp;
        public String address;

        public BlockedDevice(long t, String a) {
            this.timestamp = t;
            this.address = a;
        }
    }

    /**
     * onBind returns this binder, and getService gives bound clients the running instance.
     */
    public class ServiceBinder extends Binder {
        private BTControllerService service;

        public ServiceBinder(BTControllerService s) {
            this.service = s;
        }

        public BTControllerService getService() {
            return this.service;
        }
    }

    /**
     * Sending depends on a connected speaker, not on SPP state; with no speaker the request is
     * dropped without notice.
     */
    public void sendSppRequest(int type, int data) {
        if (connectedDevice != null) {
            sppClient.sendMessage(type, data);
        }
    }

    public void sendSppCommand(int type, int data, int position) {
        if (connectedDevice != null) {
            sppClient.sendMessage(type, data, position);
        }
    }

    /**
     * Builds a 9-byte payload: packet, data, the six address bytes and, for packet 0 only, the
     * byte count. It is sent as type 13 with length 9. Callers here pass (0, 255, 0) just before
     * sppClient.init.
     */
    public void sendSppPacket(int packet, int data, int bytes) {
        byte[] dataMessage = new byte[9];
        dataMessage[0] = (byte) packet;
        dataMessage[1] = (byte) data;
        int macPos = 0;
        int hexPos = 0;
        try {
            // Packs the "XX:XX:XX:XX:XX:XX" device address into six bytes
            for (; macPos < 6; macPos++) {
                // Hex digits are parsed by hand. A digit has 48 subtracted; any other character is
                // taken as an upper-case letter, minus 65 plus 10. For "0A" the high nibble is 0
                // << 4 and the low one 10, giving 0x0A. The address must use upper-case hex.
                if (connectedDevice.getDeviceAddress().charAt(hexPos) >= '0' && connectedDevice.getDeviceAddress().charAt(hexPos) <= '9') {
                    dataMessage[macPos + 2] = (byte) (connectedDevice.getDeviceAddress().charAt(hexPos) - 48 << 4);
                } else {
                    dataMessage[macPos + 2] = (byte) (connectedDevice.getDeviceAddress().charAt(hexPos) - 65 + 10 << 4);
                }
                int lowPos = hexPos + 1;
                if (connectedDevice.getDeviceAddress().charAt(lowPos) >= '0' && connectedDevice.getDeviceAddress().charAt(lowPos) <= '9') {
                    dataMessage[macPos + 2] += (byte) (connectedDevice.getDeviceAddress().charAt(lowPos) - 48);
                } else {
                    dataMessage[macPos + 2] += (byte) (connectedDevice.getDeviceAddress().charAt(lowPos) - 65 + 10);
                }
                // Steps over the two digits and the colon to the next pair: positions 0, 3, 6, 9,
                // 12 and 15.
                hexPos += 3;
            }
            if (packet == 0) {
                dataMessage[8] = (byte) bytes;
            }
            // Always sent as packet 0 whatever the packet argument was; that value travels in the
            // first payload byte.
            sendSppData(0, 13, 9, dataMessage);
        } catch (NullPointerException ex) {
            // A null connected device throws NullPointerException above. It is printed and nothing
            // is sent, but the log below still runs.
            ex.printStackTrace();
        }
        // Logs with a fresh Exception so that each call records its call stack.
        Logger.getInstance().logWithThrowable(1, "send spp disconnect", new Exception());
    }

    public void sendSppData(int packet, int type, int length, byte[] data) {
        if (connectedDevice != null) {
            sppClient.sendMessage(packet, type, length, data);
        }
    }

    /**
     * Bytes [0] and [1] become the first two arguments, and [2] picks the form. 0 sends a plain
     * request; 1 sends a command with its position from [3]; any other n copies n payload bytes
     * from index 3. {12, 2, 3, 2, 5, 0} sends data (12, 2, 3, {2, 5, 0}). Bytes are signed, so n
     * must be 2 to 127 and the array must hold 3 + n bytes.
     */
    public void sendRawPacket(byte[] packet) {
        switch (packet[2]) {
            case 0:
                sendSppRequest(packet[0], packet[1]);
                break;
            case 1:
                sendSppCommand(packet[0], packet[1], packet[3]);
                break;
            default: {
                byte[] payload = new byte[packet[2]];
                for (int i = 0; i < payload.length; i++) {
                    payload[i] = packet[i + 3];
                }
                sendSppData(packet[0], packet[1], packet[2], payload);
                break;
            }
        }
    }

    /**
     * A timeout of 0 holds the lock until it is released. If the lock is already held nothing
     * changes, so a new timeout neither extends nor shortens the current one.
     */
    protected void acquireWakeLock(long timeout) {
        if (this.wakeLock != null && !this.wakeLock.isHeld()) {
            if (timeout == 0L) {
                this.wakeLock.acquire();
            } else {
                this.wakeLock.acquire(timeout);
            }
        }
    }

    protected void releaseWakeLock() {
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    /**
     * The field is cleared only when unregistering succeeds. An IllegalArgumentException for a
     * receiver that was not registered is printed, and the field is kept.
     */
    public void unregisterA2dpReceiver() {
        if (this.a2dpReceiver != null) {
            try {
                unregisterReceiver(this.a2dpReceiver);
                this.a2dpReceiver = null;
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Any earlier receiver is dropped first, so repeated calls never leave two of them registered.
     */
    public void registerBluetoothReceiver() {
        if (this.a2dpReceiver != null) {
            try {
                unregisterReceiver(this.a2dpReceiver);
                this.a2dpReceiver = null;
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        if (this.a2dpReceiver == null) {
            this.a2dpReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Acts only while the app is in the background; in the foreground these
                    // broadcasts are ignored here.
                    if (!MediaApplication.isForeground()) {
                        String action = intent.getAction();
                        if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                            // 0 is BluetoothProfile.STATE_DISCONNECTED. The link is re-checked
                            // after a 100 ms delay.
                            if (intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1) == 0) {
                                BTControllerService.mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The link is dropped only if all of these hold: a speaker
                                        // and proxy exist, and the speaker is no longer
                                        // A2DP-connected (2 is STATE_CONNECTED); mic volume is 0,
                                        // or -1 away from position 25; position is 0 or the LED is
                                        // off; no firmware update runs; slot-group flag 7 is clear
                                        // or position is 0; and the connection count is not
                                        // positive.
                                        if (connectedDevice != null && a2dpProfile != null
                                                && a2dpProfile.getConnectionState(bluetoothAdapter.getRemoteDevice(connectedDevice.getDeviceAddress())) != 2
                                                && (connectedDevice.getMaxMicVolume() == 0
                                                || connectedDevice.getMaxMicVolume() == -1 && connectedDevice.getPosition() != 25)
                                                && (connectedDevice.getPosition() == 0 || !connectedDevice.isLedOn())
                                                && BTControllerService.this.firmwareInfo == null && (!connectedDevice.isSlotGroupFlagSet(7)
                                                || connectedDevice.isSlotGroupFlagSet(7) && connectedDevice.getPosition() == 0)
                                                && !BTControllerService.this.hasActiveConnection()) {
                                            // Sends the packet sendSppPacket builds for (0, 255,
                                            // 0), then resets the SPP client.
                                            BTControllerService.this.sendSppPacket(0, 255, 0);
                                            BTControllerService.sppClient.init();
                                        }
                                    }
                                }, 100L);
                            }
                        } else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action) && intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1) == 10) {
                            // Adapter STATE_OFF (10): with a speaker connected, the link is
                            // dropped after 100 ms without the other checks.
                            BTControllerService.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (connectedDevice != null) {
                                        BTControllerService.this.sendSppPacket(0, 255, 0);
                                        BTControllerService.sppClient.init();
                                    }
                                }
                            }, 100L);
                        }
                    }
                }
            };
            // Bond-state broadcasts are delivered too, but they match neither branch above.
            IntentFilter filter = new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED");
            filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            registerReceiver(this.a2dpReceiver, filter);
        }
    }

    /**
     * Only one toast shows at a time. The previous shared toast is cancelled, and the one shown is
     * whatever getToast returns after styling; length 0 is LENGTH_SHORT.
     */
    protected void showToast(int msg) {
        if (LgxBoomBaseActivity.getToast() != null) {
            LgxBoomBaseActivity.getToast().cancel();
        }
        LgxBoomBaseActivity.styleToast(Toast.makeText(getApplicationContext(), msg, 0), getApplicationContext());
        LgxBoomBaseActivity.getToast().show();
    }

    /**
     * Advances the cleanup queue. With two jobs, a running head has finished: it is cancelled and
     * dropped, and the next job is scheduled if still idle; an idle head leaves everything as it
     * is. With one job, an idle job is scheduled and a running one dropped. An empty list does
     * nothing.
     */
    public void processCleanupJobs() {
        int size = this.cleanupJobs.size();
        int delIndex = 2;
        // onChanged never makes the list longer than two, so this trim matters only for a list
        // that was grown elsewhere.
        if (size > 2) {
            for (; delIndex < this.cleanupJobs.size(); delIndex++) {
                this.cleanupJobs.get(delIndex).cancel();
                this.cleanupJobs.remove(delIndex);
            }
        }
        if (this.cleanupJobs.size() > 1) {
            // An idle head is still waiting for its timer, so the second job must wait behind it.
            if (this.cleanupJobs.get(0).getState() != stateRunning) {
                return;
            }
            this.cleanupJobs.get(0).cancel();
            this.cleanupJobs.remove(0);
            if (this.cleanupJobs.get(0).getState() != stateIdle) {
                return;
            }
        } else {
            if (this.cleanupJobs.size() != 1) {
                return;
            }
            if (this.cleanupJobs.get(0).getState() != stateIdle) {
                this.cleanupJobs.get(0).cancel();
                this.cleanupJobs.remove(0);
                return;
            }
        }
        this.cleanupJobs.get(0).schedule();
    }

    /**
     * Each entry i writes two keys with separate apply calls; slots past the current size are not
     * cleared.
     */
    public void saveBlockedList() {
        for (int i = 0; i < this.blockedDevices.size(); i++) {
            this.prefs.edit().putLong("key_sppblock_list_item_time" + i, this.blockedDevices.get(i).timestamp).apply();
            this.prefs.edit().putString("key_sppblock_list_item_addr" + i, this.blockedDevices.get(i).address).apply();
        }
    }

    /**
     * Reads slots 0 to 9 and skips any slot without an address; a missing time reads as 0.
     */
    public void loadBlockedList() {
        this.blockedDevices.clear();
        for (int i = 0; i < 10; i++) {
            if (this.prefs.getString("key_sppblock_list_item_addr" + i, null) != null) {
                this.blockedDevices.add(new BlockedDevice(this.prefs.getLong("key_sppblock_list_item_time" + i, 0L), this.prefs.getString("key_sppblock_list_item_addr" + i, null)));
            }
        }
    }

    /**
     * Without a proxy, it asks the adapter for the A2DP proxy (profile 2) and decides in
     * onServiceConnected. With a proxy already held, it goes straight to autoConnect.
     */
    public void connectA2dpProfile() {
        if (a2dpProfile == null) {
            BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
                @Override
                @TargetApi(11)
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // Only the first proxy is kept, and only while the app is in the foreground;
                    // any other A2DP proxy is closed in the branch below.
                    if (BTControllerService.a2dpProfile == null && profile == 2 && MediaApplication.isForeground()) {
                        BTControllerService.a2dpProfile = (BluetoothA2dp) proxy;
                        Logger.getInstance().logInfo(1, "a2dp check start");
                        List<BluetoothDevice> connectedDevices = BTControllerService.a2dpProfile.getConnectedDevices();
                        if (connectedDevices.size() > 0) {
                            // The last entry of the connected list is the speaker to follow.
                            BluetoothDevice targetDevice = connectedDevices.get(connectedDevices.size() - 1);
                            if (BTControllerService.a2dpProfile.getConnectionState(targetDevice) == 2) {
                                // Only names starting with one of the two three-character prefixes
                                // checked here qualify; any other name clears the pending name and
                                // address.
                                if (targetDevice.getName() != null && targetDevice.getName().length() >= 3 && (targetDevice.getName().substring(0, 3).equals("LG ") || targetDevice.getName().substring(0, 3).equals("LG-"))) {
                                    BTControllerService.this.pendingAddress = targetDevice.getAddress();
                                    BTControllerService.this.pendingName = targetDevice.getName();
                                    // An existing speaker, or an SPP client in state 2, leaves the
                                    // pending pair set without connecting; a blocked address does
                                    // the same.
                                    if (BTControllerService.connectedDevice == null && BTControllerService.sppClient.getState() != 2) {
                                        if (!BTControllerService.this.isBlockedDevice(BTControllerService.this.pendingAddress)) {
                                            BTControllerService.this.deviceAddress = BTControllerService.this.pendingAddress;
                                            BTControllerService.this.deviceName = BTControllerService.this.pendingName;
                                            if (BTControllerService.bluetoothAdapter.isDiscovering()) {
                                                BTControllerService.bluetoothAdapter.cancelDiscovery();
                                            }
                                            BTControllerService.sppClient.connect(BTControllerService.this.deviceName, BTControllerService.this.deviceAddress);
                                            Logger.getInstance().logInfo(1, "a2dp connect");
                                            // Cleared once the connect has started, so a later
                                            // callback does not reuse them.
                                            BTControllerService.this.pendingAddress = null;
                                            BTControllerService.this.pendingName = null;
                                        }
                                    }
                                } else {
                                    BTControllerService.this.pendingAddress = null;
                                    BTControllerService.this.pendingName = null;
                                }
                            }
                            // Any connected A2DP device consumes the address from
                            // setPendingDevice, even when no connect was started.
                            BTControllerService.this.pendingDeviceAddr = null;
                        } else {
                            // With nothing connected over A2DP, autoConnect falls back to the
                            // pending or last saved speaker.
                            BTControllerService.this.autoConnect();
                        }
                    } else if (profile == 2 && proxy != BTControllerService.a2dpProfile) {
                        // Extra proxies are closed so that only one A2DP proxy is held.
                        BTControllerService.bluetoothAdapter.closeProfileProxy(2, proxy);
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    if (profile == 2) {
                        BTControllerService.this.pendingAddress = null;
                    }
                }
            };
            bluetoothAdapter.getProfileProxy(this, listener, 2);
        } else {
            autoConnect();
        }
    }

    /**
     * The target is the address from setPendingDevice, named by the adapter or by the address
     * itself when unnamed; failing that, the last speaker saved in preferences. The last
     * A2DP-connected device then overrides both. The pending address is used once and cleared.
     */
    protected void autoConnect() {
        String targetAddress = this.pendingDeviceAddr;
        String targetName;
        if (targetAddress != null) {
            targetName = bluetoothAdapter.getRemoteDevice(targetAddress).getName();
            if (targetName == null) {
                targetName = targetAddress;
            }
        } else {
            targetAddress = this.prefs.getString("last_deviceaddress", null);
            targetName = this.prefs.getString("last_devicename", null);
        }
        this.pendingDeviceAddr = null;
        // With no speaker and the SPP client not in state 2, a connect starts. If any
        // A2DP-connected device is blocked, the method returns without connecting at all.
        if (connectedDevice == null && getSppState() != 2) {
            if (a2dpProfile != null && a2dpProfile.getConnectedDevices().size() > 0) {
                for (BluetoothDevice device : a2dpProfile.getConnectedDevices()) {
                    if (isBlockedDevice(device.getAddress())) {
                        return;
                    }
                }
                targetAddress = a2dpProfile.getConnectedDevices().get(a2dpProfile.getConnectedDevices().size() - 1).getAddress();
                targetName = a2dpProfile.getConnectedDevices().get(a2dpProfile.getConnectedDevices().size() - 1).getName();
            }
            // Preferences may not hold a speaker yet; both name and address must be known before a
            // connect.
            if (targetAddress != null && targetName != null) {
                this.deviceName = targetName;
                this.deviceAddress = targetAddress;
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                sppClient.connect(this.deviceName, this.deviceAddress);
            }
        } else if (connectedDevice != null && this.waitingForConnect) {
            // A speaker is connected and setPendingDevice asked for another. The current link is
            // dropped, and this call starts no new connect.
            sendSppPacket(0, 255, 0);
            sppClient.init();
        } else if (connectedDevice != null && a2dpProfile.getConnectedDevices().size() > 0
                && a2dpProfile.getConnectedDevices().get(a2dpProfile.getConnectedDevices().size() - 1) != null
                && !a2dpProfile.getConnectedDevices().get(a2dpProfile.getConnectedDevices().size() - 1).getAddress().equals(connectedDevice.getDeviceAddress())) {
            // A speaker is connected but the newest A2DP device differs. The SPP client is reset,
            // and 100 ms later a connect to that device starts and it becomes the recorded target.
            final BluetoothDevice targetDevice = a2dpProfile.getConnectedDevices().get(a2dpProfile.getConnectedDevices().size() - 1);
            sppClient.init();
            new CountDownTimer(100L, 100L) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    BTControllerService.this.deviceName = targetDevice.getName();
                    BTControllerService.this.deviceAddress = targetDevice.getAddress();
                    if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    }
                    BTControllerService.sppClient.connect(targetDevice.getName(), targetDevice.getAddress());
                }
            }.start();
        }
    }

    /**
     * Acts only with an A2DP proxy and the SPP client not in state 2. With devices connected it
     * follows the last one; with none it may drop the SPP link after 100 ms, and only when noCheck
     * is true.
     */
    public void checkA2dpForSpp(final boolean noCheck) {
        if (a2dpProfile != null) {
            Logger.getInstance().logInfo(1, "checkA2DPConnectForSPPConnect(), a2dp check start");
            Logger.getInstance().logInfo(1, "checkA2DPConnectForSPPConnect(), sppClient.getState() : " + sppClient.getState());
            final List<BluetoothDevice> connectedDevices = a2dpProfile.getConnectedDevices();
            if (sppClient.getState() != 2) {
                if (connectedDevices.size() > 0) {
                    final BluetoothDevice targetDevice = connectedDevices.get(connectedDevices.size() - 1);
                    // The last device must be A2DP-connected, carry one of the two name prefixes
                    // and not be blocked; otherwise nothing happens.
                    if (targetDevice != null && a2dpProfile.getConnectionState(targetDevice) == 2 && targetDevice.getName() != null && targetDevice.getName().length() >= 3 && (targetDevice.getName().substring(0, 3).equals("LG ") || targetDevice.getName().substring(0, 3).equals("LG-")) && !isBlockedDevice(targetDevice.getAddress())) {
                        // Nothing is done when the SPP speaker already is this device; addresses
                        // are compared without case.
                        if (connectedDevice == null || !connectedDevice.getDeviceAddress().equalsIgnoreCase(targetDevice.getAddress())) {
                            if (connectedDevice != null && !connectedDevice.getDeviceAddress().equalsIgnoreCase(targetDevice.getAddress())) {
                                Logger.getInstance().logInfo(1, "checkA2DPConnectForSPPConnect(), spp disconnect, not equal a2dp");
                                sendSppPacket(0, 255, 0);
                                sppClient.init();
                            }
                            // The connect waits 5000 ms on three device models matched by name and
                            // 100 ms on any other.
                            int connectTime = Build.MODEL.contains("N8000") || Build.MODEL.contains("N8010") || Build.MODEL.contains("SHW-M480") ? 5000 : 100;
                            new CountDownTimer((long) connectTime, (long) connectTime) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    Logger.getInstance().logInfo(1, "checkA2DPConnectForSPPConnect(), spp connect");
                                    BTControllerService.this.deviceAddress = targetDevice.getAddress();
                                    BTControllerService.this.deviceName = targetDevice.getName();
                                    if (BTControllerService.bluetoothAdapter.isDiscovering()) {
                                        BTControllerService.bluetoothAdapter.cancelDiscovery();
                                    }
                                    BTControllerService.sppClient.connect(targetDevice.getName(), targetDevice.getAddress());
                                }
                            }.start();
                        }
                    }
                } else {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The same drop conditions as the background receiver, plus noCheck.
                            if (connectedDevice != null && a2dpProfile != null
                                    && a2dpProfile.getConnectionState(bluetoothAdapter.getRemoteDevice(connectedDevice.getDeviceAddress())) != 2
                                    && (connectedDevice.getMaxMicVolume() == 0
                                    || connectedDevice.getMaxMicVolume() == -1 && connectedDevice.getPosition() != 25)
                                    && (connectedDevice.getPosition() == 0 || !connectedDevice.isLedOn())
                                    && BTControllerService.this.firmwareInfo == null && (!connectedDevice.isSlotGroupFlagSet(7)
                                    || connectedDevice.isSlotGroupFlagSet(7) && connectedDevice.getPosition() == 0)
                                    && !BTControllerService.this.hasActiveConnection() && noCheck) {
                                Logger.getInstance().logInfo(1, "checkA2DPConnectForSPPConnect(), spp disconnect, a2dp disconnect");
                                BTControllerService.this.sendSppPacket(0, 255, 0);
                                BTControllerService.sppClient.init();
                            }
                        }
                    }, 100L);
                }
            }
        }
    }

    /**
     * Looks up a system binder named "bluetooth_a2dp" through ServiceManager by reflection.
     * Without one, it calls connect on the held A2DP proxy by reflection. With one, it wraps the
     * binder through asInterface of the first nested class of a class loaded by name, then calls
     * connect. Any exception is printed and skips the flag and message below.
     */
    public void connectA2dp(Context context, BluetoothDevice device) {
        try {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            IBinder btA2dpBinder = (IBinder) serviceManager.getDeclaredMethod("getService", String.class).invoke(serviceManager.newInstance(), "bluetooth_a2dp");
            if (btA2dpBinder == null) {
                if (a2dpProfile != null) {
                    try {
                        a2dpProfile.getClass().getMethod("connect", BluetoothDevice.class).invoke(a2dpProfile, device);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                Method stub = Class.forName("android.bluetooth.a").getDeclaredClasses()[0].getDeclaredMethod("asInterface", IBinder.class);
                stub.setAccessible(true);
                ((IBluetoothA2dp) stub.invoke(null, btA2dpBinder)).connect(device);
            }
            // On success the connect is marked in progress, and message 90 goes straight to the
            // output handler without passing through dispatchMessage.
            a2dpConnecting = true;
            sendHandlerMessage(90, 0, 0, null);
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Same lookup as connectA2dp, calling disconnect instead; it sets no flag and sends no
     * message.
     */
    public void disconnectA2dp(Context context, BluetoothDevice device) {
        try {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            IBinder btA2dpBinder = (IBinder) serviceManager.getDeclaredMethod("getService", String.class).invoke(serviceManager.newInstance(), "bluetooth_a2dp");
            if (btA2dpBinder == null) {
                if (a2dpProfile != null) {
                    try {
                        a2dpProfile.getClass().getMethod("disconnect", BluetoothDevice.class).invoke(a2dpProfile, device);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                Method stub = Class.forName("android.bluetooth.a").getDeclaredClasses()[0].getDeclaredMethod("asInterface", IBinder.class);
                stub.setAccessible(true);
                ((IBluetoothA2dp) stub.invoke(null, btA2dpBinder)).disconnect(device);
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Runs on a new thread. The pairing task is cancelled and dropped only while cdnBusy is set;
     * otherwise it stays.
     */
    public void releasePairingTask() {
        new Thread() {
            @Override
            public void run() {
                if (BTControllerService.pairingTask != null && BTControllerService.cdnBusy) {
                    BTControllerService.pairingTask.cancel();
                    BTControllerService.pairingTask = null;
                    BTControllerService.cdnBusy = false;
                }
            }
        }.start();
    }

    public void stopService() {
        stopSelf();
    }

    /**
     * Called on the RxJava timer's thread after 60 s without a connect. The SPP client is reset,
     * and message 52 is posted to mainHandler with the device as obj and its name and address in
     * the data, so case 52 may retry on the main thread.
     */
    private static void onSppConnectTimeout(BluetoothDevice d, Long step) {
        sppClient.init();
        Message msg = mainHandler.obtainMessage(52);
        msg.obj = d;
        Bundle bd = new Bundle();
        bd.putString("last_devicename", d.getName());
        bd.putString("last_deviceaddress", d.getAddress());
        msg.setData(bd);
        mainHandler.sendMessage(msg);
    }

    /**
     * Static because the timer calls it. It reaches the running service through
     * LgxBoomBaseActivity and clears the same two values that case 110 clears.
     */
    private static void resetDeviceState(Long l) {
        BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
        if (controller != null && controller.getConnectedDevice() != null) {
            controller.getConnectedDevice().setTrackValidity(0);
            controller.getConnectedDevice().clearVersions();
        }
    }

    public void decrementConnections(int count) {
        this.connectionCount -= count;
    }

    public void incrementConnections(int count) {
        this.connectionCount += count;
    }

    public boolean hasActiveConnection() {
        return this.connectionCount > 0;
    }

    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    public void setDeviceAddress(String address) {
        this.deviceAddress = address;
    }

    public static Handler getOutputHandler() {
        return mainHandler;
    }

    public void setWaitingForConnect(boolean wait) {
        this.waitingForConnect = wait;
    }

    /**
     * Returns 0 when no SPP client exists yet.
     */
    public int getSppState() {
        if (sppClient != null) {
            return sppClient.getState();
        }
        return 0;
    }

    public FileTransfer getDeviceInfo() {
        return this.deviceInfo;
    }

    public void setDeviceInfo(FileTransfer info) {
        this.deviceInfo = info;
    }

    public FirmwareDownloadThread getSettingsThread() {
        return settingsThread;
    }

    public void setSettingsThread(FirmwareDownloadThread thread) {
        settingsThread = thread;
    }

    /**
     * A linear scan comparing without case; a null address never matches.
     */
    public boolean isBlockedDevice(String address) {
        if (address != null) {
            for (int i = 0; i < this.blockedDevices.size(); i++) {
                if (this.blockedDevices.get(i).address.equalsIgnoreCase(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ignores null and duplicate addresses, compared without case. At 10 entries it overwrites
     * the last (oldest) slot instead of growing, then re-sorts newest first and persists the list.
     */
    public void addBlockedDevice(String address) {
        if (address != null && !isBlockedDevice(address)) {
            if (this.blockedDevices.size() >= 10) {
                this.blockedDevices.set(this.blockedDevices.size() - 1, new BlockedDevice(System.currentTimeMillis(), address));
            } else {
                this.blockedDevices.add(new BlockedDevice(System.currentTimeMillis(), address));
            }
            Collections.sort(this.blockedDevices, this.blockedDeviceComparator);
            saveBlockedList();
        }
    }

    /**
     * Any earlier timer is cancelled first. After 60 s, connectA2dp runs on the timer thread for
     * the given address.
     */
    public void scheduleConnectToDevice(final String targetAddress) {
        stopSppConnectTimer();
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        this.sppConnectTimer = new Timer();
        this.sppConnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BTControllerService.this.connectA2dp(BTControllerService.this.getApplicationContext(), BTControllerService.bluetoothAdapter.getRemoteDevice(targetAddress));
            }
        }, 60000L);
    }

    /**
     * Needs both a camera of any facing and a flash; case 53 checks this before it creates the
     * camera manager.
     */
    public boolean hasFlashCamera() {
        PackageManager manager = getPackageManager();
        return manager.hasSystemFeature("android.hardware.camera.any") && manager.hasSystemFeature("android.hardware.camera.flash");
    }

    public boolean isFlashSyncEnabled() {
        return this.prefs.getBoolean("flash_sync_enable", false);
    }

    public void setFlashSyncEnabled(boolean enable) {
        this.prefs.edit().putBoolean("flash_sync_enable", enable).apply();
    }

    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * Null or empty addresses are ignored. Otherwise the address waits for autoConnect or the
     * profile listener, and the waiting flag is set.
     */
    public void setPendingDevice(String pending) {
        if (pending != null && !pending.isEmpty()) {
            this.pendingDeviceAddr = pending;
            this.waitingForConnect = true;
        }
    }

    /**
     * A call while a task exists is ignored, so the callback passed with it is never used.
     */
    public void startPairingTask(PairingCallback pairingCallback, String macAddress) {
        if (pairingTask == null) {
            pairingTask = new PairingTask(getApplicationContext(), macAddress, mainHandler);
            pairingTask.start(pairingCallback, false);
        }
    }

    /**
     * Called when a speaker is ready (case 53); stopProfileScan runs on disconnect.
     */
    public void startProfileScan() {
        profileManager.register(mainHandler);
    }

    public void stopProfileScan() {
        profileManager.unregister();
    }

    /**
     * The playback service is cached statically, so this must run again after the activity's
     * service changes.
     */
    public void refreshPlayback() {
        playbackService = LgxBoomBaseActivity.getPlaybackService();
    }

    public PlaybackService getPlaybackService() {
        return playbackService;
    }

    public SpeakerDevice getConnectedDevice() {
        return connectedDevice;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getDeviceAddress() {
        return this.deviceAddress;
    }

    public BtPacketHandler getDeviceManager() {
        return deviceManager;
    }

    public SppConnection getSppClient() {
        return sppClient;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public BluetoothA2dp getA2dpProfile() {
        return a2dpProfile;
    }

    public Timer getA2dpTimer() {
        return this.a2dpTimer;
    }

    public Timer getSppConnectTimer() {
        return this.sppConnectTimer;
    }

    public void setA2dpConnecting(boolean status) {
        a2dpConnecting = status;
    }

    /**
     * Dropped when no output handler is set; the bundle is attached only when one is given.
     */
    private void sendHandlerMessage(int messageCode, int param1, int param2, Bundle data) {
        if (this.outHandler != null) {
            Message msg = this.outHandler.obtainMessage(messageCode, param1, param2);
            if (data != null) {
                msg.setData(data);
            }
            this.outHandler.sendMessage(msg);
        }
    }

    /**
     * Same as sendHandlerMessage, but also carries obj, which the forwarding cases use to pass
     * message.obj through unchanged.
     */
    private void sendHandlerMessageWithObject(int messageCode, int param1, int param2, Object obj, Bundle data) {
        if (this.outHandler != null) {
            Message msg = this.outHandler.obtainMessage(messageCode, param1, param2, obj);
            if (data != null) {
                msg.setData(data);
            }
            this.outHandler.sendMessage(msg);
        }
    }

    /**
     * Empties the stack and routes output to the handler created with the service.
     */
    public void resetHandler() {
        this.handlerStack.clear();
        this.outHandler = this.defaultHandler;
    }

    /**
     * The stack is copied, and its top (last element) becomes the output handler. An empty stack
     * leaves the current output handler in place.
     */
    public void setHandlerStack(Stack<Handler> stack) {
        this.handlerStack.clear();
        for (Handler handler : stack) {
            this.handlerStack.add(handler);
        }
        if (this.handlerStack.size() > 0) {
            this.outHandler = this.handlerStack.lastElement();
            Logger.getInstance().logDebug(1, "BTController set handler : " + this.outHandler.toString());
        }
    }

    /**
     * Stops the SPP client and packet handler, forgets the speaker, cancels the deferred mode
     * timer and releases pairing and profile scanning; the output handler is not told.
     */
    public void releaseConnections() {
        if (sppClient != null) {
            sppClient.stop();
        }
        if (deviceManager != null) {
            deviceManager.stop();
        }
        connectedDevice = null;
        // As on a disconnect: the deferred playback shutdown would find no device.
        cancelPendingTimer();
        releasePairingTask();
        if (profileManager != null) {
            profileManager.unregister();
        }
    }

    /**
     * Restarting replaces any timer still pending. The callback runs on RxJava's computation
     * scheduler, and onSppConnectTimeout posts to mainHandler to return to the main thread.
     */
    public void startSppConnectTimeout(final BluetoothDevice targetDevice) {
        if (this.sppTimeoutDisposable != null) {
            this.disposables.remove(this.sppTimeoutDisposable);
            Logger.getInstance().logInfo(2, "SPP Connect Timeout disposable is disposed");
        }
        Logger.getInstance().logInfo(2, "SPP Connect Timeout is start");
        this.sppTimeoutDisposable = Observable.timer(60000L, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                BTControllerService.onSppConnectTimeout(targetDevice, aLong);
            }
        });
        this.disposables.add(this.sppTimeoutDisposable);
    }

    /**
     * The 10 s timer runs resetDeviceState. Case 110 cancels it.
     */
    public void scheduleDeviceStateReset() {
        cancelDeviceStateReset();
        this.deviceStateResetDisposable = Observable.timer(10000L, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                BTControllerService.resetDeviceState(aLong);
            }
        });
        this.disposables.add(this.deviceStateResetDisposable);
    }

    /**
     * Removing it from the composite disposes the timer; the field stays set.
     */
    public void cancelDeviceStateReset() {
        if (this.deviceStateResetDisposable != null && !this.deviceStateResetDisposable.isDisposed()) {
            this.disposables.remove(this.deviceStateResetDisposable);
        }
    }

    /**
     * Does nothing but log when no timeout was started.
     */
    public void cancelSppTimeout() {
        Logger.getInstance().logInfo(2, "SPP Connect Timeout is stopped");
        if (this.sppTimeoutDisposable != null) {
            this.disposables.remove(this.sppTimeoutDisposable);
            Logger.getInstance().logInfo(2, "SPP Connect Timeout disposable is disposed");
        }
    }

    /**
     * Created only when the speaker sets flag 52 of its slot group and the phone has a flash (case
     * 53); until then, case 86 skips the torch.
     */
    public void initCameraManager() {
        if (this.cameraManager == null) {
            this.cameraManager = (CameraManager) getContext().getSystemService("camera");
        }
    }

    /**
     * Type 1 is PowerManager.PARTIAL_WAKE_LOCK.
     */
    private void createWakeLock() {
        this.wakeLock = ((PowerManager) getSystemService("power")).newWakeLock(1, BTControllerService.class.getName());
        this.wakeLock.setReferenceCounted(false);
    }

    /**
     * The open runs on an io thread, and the subscription sits in disposables so onDestroy cancels
     * it if it is still pending.
     */
    @SuppressLint("MissingPermission")
    public void turnOnFlash() {
        this.disposables.add(Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                BTControllerService.this.openCamera(emitter);
            }
        }).subscribeOn(Schedulers.io()).subscribe());
    }

    private void openCamera(ObservableEmitter<Object> emitter) {
        synchronized (cameraLock) {
            try {
                // Without the camera manager or camera permission, nothing is opened.
                if (this.cameraManager != null && PermissionUtils.hasCameraPermission(getContext())) {
                    String selectedCameraId = "";
                    // The first camera that reports a flash is chosen. With none, flash sync is
                    // switched off in preferences.
                    for (String cameraId : this.cameraManager.getCameraIdList()) {
                        Boolean flashAvailable = this.cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        if (flashAvailable != null && flashAvailable) {
                            selectedCameraId = cameraId;
                            break;
                        }
                    }
                    if (!selectedCameraId.isEmpty()) {
                        // A camera that is open or still opening is reused, so repeated events
                        // open it only once.
                        if (this.cameraDevice != null || this.cameraOpening) {
                            emitter.onComplete();
                            return;
                        }
                        Logger.getInstance().logInfo(2, "Camera - openCamera()");
                        // Callbacks arrive on mainHandler, and cameraOpening holds until the first
                        // one.
                        this.cameraManager.openCamera(selectedCameraId, new CameraStateCallback(), mainHandler);
                        this.cameraOpening = true;
                    } else {
                        setFlashSyncEnabled(false);
                    }
                }
            } catch (CameraAccessException ignored) {
            }
        }
        // A CameraAccessException is dropped without a trace; either way, the stream completes.
        emitter.onComplete();
    }

    /**
     * Each torch change runs as its own io task and takes cameraLock before touching the session.
     */
    private void flashSync(final boolean on) {
        this.disposables.add(Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                BTControllerService.this.setFlashMode(on, emitter);
            }
        }).subscribeOn(Schedulers.io()).subscribe());
    }

    /**
     * FLASH_MODE 2 is TORCH and 0 is OFF. The change needs a configured session, so calls made
     * before the camera is ready do nothing.
     */
    private void setFlashMode(boolean on, ObservableEmitter<Object> emitter) {
        synchronized (cameraLock) {
            try {
                if (this.captureRequestBuilder != null && this.captureSession != null) {
                    this.captureRequestBuilder.set(CaptureRequest.FLASH_MODE, Integer.valueOf(on ? 2 : 0));
                    this.captureSession.setRepeatingRequest(this.captureRequestBuilder.build(), null, null);
                }
            } catch (CameraAccessException ex) {
                ex.printStackTrace();
            } catch (IllegalStateException ex2) {
                ex2.printStackTrace();
            }
        }
        emitter.onComplete();
    }

    /**
     * The close work runs on an io thread through the same pattern as turnOnFlash.
     */
    public void closeCamera() {
        this.disposables.add(Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                BTControllerService.this.closeCameraSession(emitter);
            }
        }).subscribeOn(Schedulers.io()).subscribe());
    }

    /**
     * The session and the device are each closed when present. onClosed clears the fields
     * afterwards under the same lock.
     */
    private void closeCameraSession(ObservableEmitter<Object> emitter) {
        synchronized (cameraLock) {
            if (this.cameraDevice == null && this.captureSession == null) {
                emitter.onComplete();
                return;
            }
            if (this.captureSession != null) {
                this.captureSession.close();
            }
            if (this.cameraDevice != null) {
                this.cameraDevice.close();
            }
        }
        emitter.onComplete();
    }

    /**
     * Any failure, including a camera with no output sizes, is printed and returns null.
     */
    private Size getPreviewSize(String cameraId) {
        try {
            StreamConfigurationMap streamConfigs = this.cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamConfigs != null) {
                Size[] outputSizes = streamConfigs.getOutputSizes(SurfaceTexture.class);
                if (outputSizes == null || outputSizes.length == 0) {
                    throw new IllegalStateException("Camera " + cameraId + "doesn't support any outputSize.");
                }
                // Smallest available output size
                Size chosenSize = outputSizes[0];
                // A size replaces the choice only when it is no larger in both width and height.
                // For 1920x1080, 640x480 and 320x240, the result is 320x240.
                for (Size s : outputSizes) {
                    if (chosenSize.getWidth() >= s.getWidth() && chosenSize.getHeight() >= s.getHeight()) {
                        chosenSize = s;
                    }
                }
                return chosenSize;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Needs a speaker and an update in progress; the image is the selected one at the current
     * progress index. A missing file sends 203 to the output handler.
     */
    protected void sendCdnFile() {
        if (connectedDevice != null && this.firmwareInfo != null) {
            File cdnFile = new File(connectedDevice.getSelectedAlarm(this.firmwareInfo.getProgress()).filePath);
            if (cdnFile.exists()) {
                byte[] crc8 = new byte[4];
                byte crc = 0;
                boolean failed;
                FileInputStream input = null;
                try {
                    input = new FileInputStream(cdnFile);
                    // Reads in 2 MiB chunks. The sum covers every byte, while the four trailing
                    // bytes come from the final chunk, still in the buffer when read returns -1.
                    byte[] buffer = new byte[2097152];
                    int lastRead = 0;
                    while (true) {
                        int bytesRead = input.read(buffer);
                        if (bytesRead <= 0) {
                            // Negated byte sum, followed by the last four bytes of the file
                            crc = (byte) (~crc + 1);
                            for (int i = 0; i < crc8.length; i++) {
                                crc8[i] = buffer[lastRead - crc8.length + i];
                            }
                            break;
                        }
                        for (int i = 0; i < bytesRead; i++) {
                            // Byte addition wraps modulo 256. For a file holding bytes 1 and 2 the
                            // sum is 3, and the negation gives 0xFD, so sum plus check byte is 0.
                            crc += buffer[i];
                        }
                        lastRead = bytesRead;
                    }
                    failed = false;
                } catch (IOException e) {
                    // A read failure reports 203 to the output handler, and nothing is sent to the
                    // speaker.
                    failed = true;
                    Logger.getInstance().logInfo(1, e.getMessage());
                    sendHandlerMessage(203, 0, 0, null);
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e4) {
                            Logger.getInstance().logInfo(1, e4.getMessage());
                        }
                    }
                }
                if (failed) {
                    return;
                }
                // The 12 bytes are: 2, image id, 0, the file length as four big-endian bytes, the
                // check byte, then the last four bytes. The length is cast to int first; a
                // 70000-byte file gives 0x00 0x01 0x11 0x70.
                sendSppData(12, 2, 12, new byte[]{2, (byte) connectedDevice.getSelectedAlarm(this.firmwareInfo.getProgress()).id, 0,
                        (byte) ((int) cdnFile.length() >> 24), (byte) ((int) cdnFile.length() >> 16),
                        (byte) ((int) cdnFile.length() >> 8), (byte) ((int) cdnFile.length() & 0xff), crc, crc8[0],
                        crc8[1], crc8[2], crc8[3]});
            } else {
                Logger.getInstance().logInfo(1, "CDN download file not found..");
                sendHandlerMessage(203, 0, 0, null);
            }
        }
    }

    /**
     * Raw firmware bytes go through sendFirmware, again only while a speaker is connected.
     */
    public void sendSppBytes(byte[] data, int length) {
        if (connectedDevice != null) {
            sppClient.sendFirmware(data, length);
        }
    }

    public FirmwareSender getFirmwareTransfer() {
        return firmwareTransfer;
    }

    public UpdateState getFirmwareInfo() {
        return this.firmwareInfo;
    }

    public void setFirmwareInfo(UpdateState info) {
        this.firmwareInfo = info;
    }

    /**
     * Handles each message on mainHandler, updating state, and most cases forward the message
     * unchanged. 91, 96 and 110 never forward; 98 forwards only under its condition; 68 returns
     * early without a speaker. 89 is forwarded as 59, and 80 falls into the default. A
     * NullPointerException is printed, and the original message is forwarded anyway.
     */
    @Override
    public void dispatchMessage(Message message) {
        try {
            int msgForward;
            int arg1;
            int arg2;
            Object objForward;
            Bundle dataForward;
            switch (message.what) {
                case 50: {
                    String targetDevice = message.getData().getString("connect_device_name");
                    String deviceAddress = message.getData().getString("connect_device_addr");
                    // Reconnects when the SPP device is not the one named in the message, or when
                    // several A2DP devices are connected and the newest is not it. The SPP client
                    // is reset and connects 100 ms later to the newest A2DP device; this path does
                    // not forward.
                    if (a2dpProfile.getConnectedDevices().size() > 1
                            && a2dpProfile.getConnectedDevices().get(a2dpProfile.getConnectedDevices().size() - 1) != null
                            && !a2dpProfile.getConnectedDevices().get(a2dpProfile.getConnectedDevices().size() - 1).getAddress().equals(deviceAddress)
                            || !sppClient.getDevice().getAddress().equals(deviceAddress)) {
                        final BluetoothDevice bluetoothDevice = a2dpProfile.getConnectedDevices().get(a2dpProfile.getConnectedDevices().size() - 1);
                        sppClient.init();
                        new CountDownTimer(100L, 100L) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                BTControllerService.this.deviceName = bluetoothDevice.getName();
                                BTControllerService.this.deviceAddress = bluetoothDevice.getAddress();
                                if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                                }
                                BTControllerService.sppClient.connect(bluetoothDevice.getName(), bluetoothDevice.getAddress());
                            }
                        }.start();
                        return;
                    }
                    if (deviceAddress != null && targetDevice != null) {
                        // The speaker model wraps the SPP client's device. Each item list below is
                        // filled only when its names array and index array have equal lengths,
                        // pairing entries by position.
                        connectedDevice = new SpeakerDevice(sppClient.getDevice());
                        String[] effectList = getApplicationContext().getResources().getStringArray(R.array.soundeffect_list);
                        int[] effectValues = getApplicationContext().getResources().getIntArray(R.array.soundeffect_indexlist);
                        if (effectList.length == effectValues.length) {
                            for (int i = 0; i < effectList.length; i++) {
                                connectedDevice.addSoundEffect(new SoundEffectItem(effectList[i], effectValues[i]));
                            }
                        }
                        String[] alarmList = getApplicationContext().getResources().getStringArray(R.array.ledpattern_list);
                        int[] alarmValues = getApplicationContext().getResources().getIntArray(R.array.ledpattern_indexlist);
                        if (alarmList.length == alarmValues.length) {
                            for (int j = 0; j < alarmList.length; j++) {
                                connectedDevice.addLedPattern(new LedPatternItem(alarmList[j], alarmValues[j]));
                            }
                        }
                        String[] djPatternList = getApplicationContext().getResources().getStringArray(R.array.dj_effect_name_list);
                        int[] djPatternValues = getApplicationContext().getResources().getIntArray(R.array.dj_effect_index_list);
                        if (djPatternList.length == djPatternValues.length) {
                            for (int k = 0; k < djPatternList.length; k++) {
                                connectedDevice.addDjItem(new DjModeItem(djPatternList[k], djPatternValues[k]));
                            }
                        }
                        String[] djpList = getApplicationContext().getResources().getStringArray(R.array.dj_pro_mode_name_list);
                        int[] djpListValues = getApplicationContext().getResources().getIntArray(R.array.dj_pro_mode_index_list);
                        if (djpList.length == djpListValues.length) {
                            for (int m = 0; m < djpList.length; m++) {
                                connectedDevice.addDjReactionItem(new DjModeItem(djpList[m], djpListValues[m]));
                            }
                        }
                        String[] karaokeList = getApplicationContext().getResources().getStringArray(R.array.vocal_effects_list);
                        int[] karaokeValues = getApplicationContext().getResources().getIntArray(R.array.vocal_effects_indexlist);
                        if (karaokeList.length == karaokeValues.length) {
                            for (int n = 0; n < karaokeList.length; n++) {
                                connectedDevice.addKaraokeItem(new VocalEffect(karaokeList[n], karaokeValues[n]));
                            }
                        }
                    }
                    // Started even when name or address was missing and no speaker model was made.
                    deviceManager.start();
                    deviceManager.setActive(true);
                    // Without a response timer, the first queries go out: request 21 at once, then
                    // after 50 ms request 22, command 23 at position 15 and a response timer.
                    if (deviceManager.getTimer() == null) {
                        sendSppRequest(0, 21);
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BTControllerService.this.sendSppRequest(0, 22);
                                BTControllerService.this.sendSppCommand(0, 23, 15);
                                BTControllerService.deviceManager.startResponseTimer((byte) 0, (byte) 11);
                            }
                        }, 50L);
                    }
                    // A timeout of 0 keeps the wake lock until disconnect or teardown.
                    acquireWakeLock(0L);
                    if (connectedDevice != null) {
                        setDeviceAddress(connectedDevice.getBluetoothDevice().getAddress());
                        setDeviceName(connectedDevice.getBluetoothDevice().getName());
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    dataForward = message.getData();
                    sendHandlerMessage(msgForward, arg1, arg2, dataForward);
                    return;
                }
                // Disconnect, as logged. The speaker model and its timer go, and pairing, profile
                // scan, wake lock and pending timers are released. firstStateChange resets so the
                // next connect defers its mode handling again.
                case 51:
                    Logger.getInstance().logInfo(0, "***********************************************************************");
                    Logger.getInstance().logInfo(0, "BTControllerService : Handler, MESSAGE_DEVICE_DISCONNECTED");
                    Logger.getInstance().logInfo(0, "***********************************************************************");
                    if (connectedDevice != null && connectedDevice.getTimer() != null) {
                        connectedDevice.getTimer().cancel();
                        connectedDevice.setTimer(null);
                    }
                    deviceManager.stop();
                    connectedDevice = null;
                    releasePairingTask();
                    stopProfileScan();
                    releaseWakeLock();
                    this.waitingForConnect = false;
                    this.firstStateChange = true;
                    cancelPendingTimer();
                    cancelSppTimeout();
                    // Playback is paused, or set to state 2 when already stopped, only while the
                    // bluetooth service exists and the player panel is not collapsed.
                    if (LgxBoomBaseActivity.getBluetoothService() != null && playbackService != null && !LgxBoomBaseActivity.isPanelCollapsed()) {
                        if (playbackService.isPlaying()) {
                            playbackService.pause();
                        } else {
                            playbackService.applyPlaybackStateSimple(2);
                        }
                    }
                    if (this.firmwareInfo != null) {
                        // An update that already finished keeps its status. Otherwise it is marked
                        // failed, its sender is cancelled, and the update is paused.
                        if (this.firmwareInfo.getStatus() != UpdateState.UpdateStatus.UPDATED && this.firmwareInfo.getStatus() != UpdateState.UpdateStatus.FLASHING_AND_UPDATED) {
                            this.firmwareInfo.setStatus(UpdateState.UpdateStatus.BT_TRANSFER_FAILED);
                        }
                        if (firmwareTransfer != null) {
                            firmwareTransfer.cancel();
                            firmwareTransfer = null;
                        }
                        this.firmwareInfo.setPaused(true);
                    }
                    // A file transfer left incomplete is marked OPP_FAILED.
                    if (this.deviceInfo != null && this.deviceInfo.getState() != FileTransfer.TransferResult.COMPLETE) {
                        this.deviceInfo.setState(FileTransfer.TransferResult.OPP_FAILED);
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    dataForward = message.getData();
                    sendHandlerMessage(msgForward, arg1, arg2, dataForward);
                    return;
                // onSppConnectTimeout posts this after 60 s without a connect. The recorded target
                // is retried only while the panel is expanded, reconnect attempts are under the
                // activity's maximum, and the target is a bonded device.
                case 52: {
                    this.waitingForConnect = false;
                    Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                    if (LgxBoomBaseActivity.isPanelExpanded() && LgxBoomBaseActivity.getReconnectAttempts() < LgxBoomBaseActivity.maxReconnectAttempts && devices.size() > 0
                            && devices.contains(bluetoothAdapter.getRemoteDevice(this.deviceAddress))) {
                        if (bluetoothAdapter.isDiscovering()) {
                            bluetoothAdapter.cancelDiscovery();
                        }
                        sppClient.connect(this.deviceName, this.deviceAddress);
                    }
                    cancelSppTimeout();
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    dataForward = message.getData();
                    sendHandlerMessage(msgForward, arg1, arg2, dataForward);
                    return;
                }
                case 53:
                    // For a ready speaker, its name and address become the last device autoConnect
                    // falls back to, and stream 3 (STREAM_MUSIC) is unmuted.
                    this.prefs.edit().putString("last_devicename", connectedDevice.getBluetoothName()).apply();
                    this.prefs.edit().putString("last_deviceaddress", connectedDevice.getDeviceAddress()).apply();
                    startProfileScan();
                    ((AudioManager) getApplicationContext().getSystemService("audio")).setStreamMute(3, false);
                    this.waitingForConnect = false;
                    // A model code of -1 keeps channels off until updateModelCode runs.
                    if (connectedDevice != null && connectedDevice.getModelCode() == -1) {
                        connectedDevice.setChannelsEnabled(false);
                        connectedDevice.updateModelCode();
                    }
                    cancelSppTimeout();
                    // The camera manager, which case 86 needs for the torch, is created only for
                    // speakers with flag 52 and phones with a flash.
                    if (connectedDevice.isSlotGroupFlagSet(52) && hasFlashCamera()) {
                        initCameraManager();
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    dataForward = message.getData();
                    sendHandlerMessage(msgForward, arg1, arg2, dataForward);
                    return;
                // Copies the speaker's mute flag into the playback service.
                case 56:
                    if (connectedDevice != null) {
                        BasePlaybackService.setMuted(connectedDevice.isMutedFlag());
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    dataForward = message.getData();
                    sendHandlerMessage(msgForward, arg1, arg2, dataForward);
                    return;
                case 57:
                    Logger.getInstance().logInfo(0, "***********************************************************************");
                    Logger.getInstance().logInfo(0, "BTControllerService : Handler, MESSAGE_RECEIVED_CURRENT_MODE");
                    Logger.getInstance().logInfo(0, "***********************************************************************");
                    if (playbackService != null) {
                        // Mode change, as logged. The first group's codec values, and 8 outside
                        // multi-jukebox mode, end phone playback. After a connect this waits 3 s
                        // on pendingTimer, so a quick mode change can cancel it; later it happens
                        // at once, keeping radio for speakers with browse folders.
                        switch (connectedDevice.getCodecType()) {
                            case -127:
                            case -126:
                            case -125:
                            case -112:
                            case -80:
                            case -79:
                            case -64:
                            case -63:
                            case -62:
                            case -61:
                            case -48:
                            case -47:
                            case -32:
                            case 9:
                            case 32:
                            case 80:
                            case 81:
                            case 82:
                            case 96:
                                // The deferred task posts back to mainHandler, because a TimerTask
                                // runs on the timer's own thread.
                                if (this.firstStateChange) {
                                    this.pendingTimer = new Timer();
                                    this.pendingTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            BTControllerService.mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    BTControllerService.playbackService.releaseMediaSession();
                                                    BTControllerService.connectedDevice.setPlaybackEnabled(false);
                                                    BTControllerService.connectedDevice.setRadioEnabled(false);
                                                    BTControllerService.playbackService.applyPlaybackStateSimple(2);
                                                }
                                            });
                                        }
                                    }, 3000L);
                                    this.firstStateChange = false;
                                } else {
                                    cancelPendingTimer();
                                    playbackService.releaseMediaSession();
                                    connectedDevice.setPlaybackEnabled(false);
                                    if (!connectedDevice.hasBrowseFolders()) {
                                        connectedDevice.setRadioEnabled(false);
                                    }
                                    playbackService.applyPlaybackStateSimple(2);
                                }
                                playbackService.updateMediaMetadata();
                                break;
                            // Codec 7 drops any deferral and clears firstStateChange. With no
                            // local playback active or pending, the player is reset. Otherwise a
                            // pending playlist with a saved index is loaded at that index from
                            // position 0 when flag 7 is set and no phone playback is pending; if
                            // not, it is played and the pending state cleared.
                            case 7:
                                this.firstStateChange = false;
                                cancelPendingTimer();
                                if (!LgxBoomBaseActivity.isMultiJukeboxMode()) {
                                    connectedDevice.setPlaybackEnabled(false);
                                }
                                if (!LgxBoomBaseActivity.isPlaybackActive() && !LgxBoomBaseActivity.isPhonePlaybackPending()) {
                                    playbackService.releaseMediaSession();
                                    playbackService.refreshPlayer();
                                    playbackService.applyPlaybackStateSimple(2);
                                } else if (playbackService.getPendingPlaylist() != null && playbackService.getSavedIndex() != -1) {
                                    if (getConnectedDevice().isSlotGroupFlagSet(7) && !LgxBoomBaseActivity.isPhonePlaybackPending()) {
                                        playbackService.setPlaylist(playbackService.getPendingPlaylist());
                                        BasePlaybackService.setCurrentIndex(playbackService.getSavedIndex());
                                        BasePlaybackService.setPosition(0L);
                                    } else {
                                        playbackService.playTracks(playbackService.getPendingPlaylist(), playbackService.getSavedIndex());
                                        playbackService.setSavedIndex(-1);
                                        playbackService.setPendingPlaylist(null);
                                    }
                                }
                                playbackService.updateMetadata(PlaybackService.getCurrentTrackFromList());
                                break;
                            // Same handling as the first group, but only outside multi-jukebox
                            // mode.
                            case 8:
                                if (!LgxBoomBaseActivity.isMultiJukeboxMode()) {
                                    if (this.firstStateChange) {
                                        this.pendingTimer = new Timer();
                                        this.pendingTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                BTControllerService.mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        BTControllerService.playbackService.releaseMediaSession();
                                                        BTControllerService.connectedDevice.setPlaybackEnabled(false);
                                                        BTControllerService.connectedDevice.setRadioEnabled(false);
                                                        BTControllerService.playbackService.applyPlaybackStateSimple(2);
                                                    }
                                                });
                                            }
                                        }, 3000L);
                                        this.firstStateChange = false;
                                    } else {
                                        cancelPendingTimer();
                                        playbackService.releaseMediaSession();
                                        connectedDevice.setPlaybackEnabled(false);
                                        if (!connectedDevice.hasBrowseFolders()) {
                                            connectedDevice.setRadioEnabled(false);
                                        }
                                        playbackService.applyPlaybackStateSimple(2);
                                    }
                                    playbackService.updateMediaMetadata();
                                }
                                break;
                            // For these modes, the deferred task disables playback and radio only
                            // when flags 11 and 10 are both clear, and sets no state. Done at
                            // once, it disables only radio, and only for speakers without browse
                            // folders.
                            case 10:
                            case 16:
                            case 48:
                            case 64:
                                if (this.firstStateChange) {
                                    this.pendingTimer = new Timer();
                                    this.pendingTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            BTControllerService.mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    BTControllerService.playbackService.releaseMediaSession();
                                                    if (BTControllerService.connectedDevice != null && !BTControllerService.connectedDevice.isFlagAt(11) && !BTControllerService.connectedDevice.isFlagAt(10)) {
                                                        BTControllerService.connectedDevice.setPlaybackEnabled(false);
                                                        BTControllerService.connectedDevice.setRadioEnabled(false);
                                                    }
                                                }
                                            });
                                        }
                                    }, 3000L);
                                    this.firstStateChange = false;
                                } else {
                                    cancelPendingTimer();
                                    playbackService.releaseMediaSession();
                                    if (!connectedDevice.hasBrowseFolders()) {
                                        connectedDevice.setRadioEnabled(false);
                                    }
                                }
                                playbackService.updateMediaMetadata();
                                break;
                            // Deferred, both playback and radio are disabled. Done at once,
                            // playback is disabled only for speakers without browse folders.
                            case 65:
                                if (this.firstStateChange) {
                                    this.pendingTimer = new Timer();
                                    this.pendingTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            BTControllerService.mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    BTControllerService.playbackService.releaseMediaSession();
                                                    BTControllerService.connectedDevice.setPlaybackEnabled(false);
                                                    BTControllerService.connectedDevice.setRadioEnabled(false);
                                                }
                                            });
                                        }
                                    }, 3000L);
                                    this.firstStateChange = false;
                                } else {
                                    cancelPendingTimer();
                                    playbackService.releaseMediaSession();
                                    if (!connectedDevice.hasBrowseFolders()) {
                                        connectedDevice.setPlaybackEnabled(false);
                                    }
                                }
                                playbackService.updateMediaMetadata();
                                break;
                            default:
                                break;
                        }
                        // Every mode marks the playback service inactive, including values no case
                        // lists.
                        playbackService.setActive(false);
                    }
                    // Runs even without a playback service. Codecs -127 and -126 reset times and
                    // ask for 50 and 49; codec -125 asks for 59 and 60.
                    if (connectedDevice.getCodecType() == -127 || connectedDevice.getCodecType() == -126) {
                        connectedDevice.resetTimes();
                        sendSppCommand(connectedDevice.getCodecType(), 50, 1);
                        sendSppRequest(connectedDevice.getCodecType(), 49);
                    }
                    if (connectedDevice.getCodecType() == -125) {
                        sendSppRequest(connectedDevice.getCodecType(), 59);
                        sendSppRequest(connectedDevice.getCodecType(), 60);
                    }
                    connectedDevice.setRepeatFlag(false);
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                case 59:
                    // For codecs 16, 48, 64, 65 and 10, the playback state follows the speaker: at
                    // position 5 by whether DJ is started, elsewhere by the play flag. It is state
                    // 1 when true and 2 otherwise.
                    if (connectedDevice != null && playbackService != null
                            && (connectedDevice.getCodecType() == 16 || connectedDevice.getCodecType() == 48 || connectedDevice.getCodecType() == 64 || connectedDevice.getCodecType() == 65 || connectedDevice.getCodecType() == 10)) {
                        if (connectedDevice.getPosition() == 5 ? connectedDevice.isDjStarted() : connectedDevice.isPlayFlag()) {
                            playbackService.applyPlaybackStateSimple(1);
                        } else {
                            playbackService.applyPlaybackStateSimple(2);
                        }
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                case 60:
                case 109:
                    // Same as case 59, but skipped while local playback is active or phone
                    // playback is pending.
                    if (connectedDevice != null && playbackService != null && !LgxBoomBaseActivity.isPlaybackActive() && !LgxBoomBaseActivity.isPhonePlaybackPending()
                            && (connectedDevice.getCodecType() == 16 || connectedDevice.getCodecType() == 48 || connectedDevice.getCodecType() == 64 || connectedDevice.getCodecType() == 65 || connectedDevice.getCodecType() == 10)) {
                        if (connectedDevice.getPosition() == 5 ? connectedDevice.isDjStarted() : connectedDevice.isPlayFlag()) {
                            playbackService.applyPlaybackStateSimple(1);
                        } else {
                            playbackService.applyPlaybackStateSimple(2);
                        }
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                case 61:
                    // For codecs -127, -126 and -125 with arg1 1, and no local playback active or
                    // pending, the playback state is set to 2.
                    if (connectedDevice != null && playbackService != null
                            && (connectedDevice.getCodecType() == -127 || connectedDevice.getCodecType() == -126 || connectedDevice.getCodecType() == -125)
                            && !LgxBoomBaseActivity.isPlaybackActive() && !LgxBoomBaseActivity.isPhonePlaybackPending() && message.arg1 == 1) {
                        playbackService.applyPlaybackStateSimple(2);
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                case 62:
                    // Codec 16 with disc type 0 triggers request 35.
                    if (connectedDevice != null && connectedDevice.getCodecType() == 16 && connectedDevice.getDiscType() == 0) {
                        sendSppRequest(16, 35);
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                case 68:
                    if (connectedDevice == null) {
                        return;
                    }
                    // The alarm hour value carries the download result: 2 means complete, 4
                    // cancelled, and any other value failed.
                    switch (connectedDevice.getAlarmHourValue()) {
                        case 2:
                            Logger.getInstance().logInfo(0, "cdn download complete");
                            this.firmwareInfo.setStatus(UpdateState.UpdateStatus.BT_TRANSFERRING);
                            this.firmwareInfo.setProgress(0);
                            this.firmwareInfo.setTransferred(0);
                            if (connectedDevice.getTimer() != null) {
                                connectedDevice.getTimer().cancel();
                                connectedDevice.setTimer(null);
                            }
                            // Kinds 0, 1 and 3 send the 3-byte header and wait for message 78 to
                            // start the BluetoothTransfer. Kinds 2 and 4 send the full header with
                            // length and check bytes through sendCdnFile. Other kinds send
                            // nothing.
                            switch (this.firmwareInfo.getKind()) {
                                case 0:
                                case 1:
                                case 3:
                                    sendSppData(12, 2, 3, new byte[]{2, (byte) connectedDevice.getSelectedAlarm(this.firmwareInfo.getProgress()).id, 0});
                                    break;
                                case 2:
                                case 4:
                                    sendCdnFile();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            Logger.getInstance().logInfo(0, "cdn download cancel");
                            // Cancel and failure both delete the downloaded files, set the status
                            // and send request (12, 3) to the speaker.
                            if (this.firmwareInfo != null) {
                                deleteRecursively(this.firmwareInfo.getPath());
                                this.firmwareInfo.setStatus(UpdateState.UpdateStatus.CDN_CANCELED);
                            }
                            if (connectedDevice.getTimer() != null) {
                                connectedDevice.getTimer().cancel();
                                connectedDevice.setTimer(null);
                            }
                            sendSppRequest(12, 3);
                            break;
                        default:
                            Logger.getInstance().logInfo(0, "cdn download fail");
                            if (this.firmwareInfo != null) {
                                deleteRecursively(this.firmwareInfo.getPath());
                                this.firmwareInfo.setStatus(UpdateState.UpdateStatus.CDN_FAILED);
                            }
                            if (connectedDevice.getTimer() != null) {
                                connectedDevice.getTimer().cancel();
                                connectedDevice.setTimer(null);
                            }
                            sendSppRequest(12, 3);
                            break;
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    dataForward = message.getData();
                    sendHandlerMessage(msgForward, arg1, arg2, dataForward);
                    return;
                case 73:
                    // Without browse folders, position 5 loses playback, and any other position
                    // loses radio.
                    if (connectedDevice != null && !connectedDevice.hasBrowseFolders()) {
                        if (connectedDevice.getPosition() == 5) {
                            connectedDevice.setPlaybackEnabled(false);
                        } else {
                            connectedDevice.setRadioEnabled(false);
                        }
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                case 75:
                case 90:
                    // Either code clears the playback service's pending stop before forwarding.
                    BasePlaybackService.resetPendingStop();
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    dataForward = message.getData();
                    sendHandlerMessage(msgForward, arg1, arg2, dataForward);
                    return;
                case 76:
                    // arg1 0 enables the effect and 1 disables it; other values change nothing.
                    switch (message.arg1) {
                        case 0:
                            connectedDevice.setEffectEnabled(true);
                            break;
                        case 1:
                            connectedDevice.setEffectEnabled(false);
                            break;
                        default:
                            break;
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                case 83:
                    // Only stops the SPP connect timeout before forwarding.
                    cancelSppTimeout();
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    dataForward = message.getData();
                    sendHandlerMessage(msgForward, arg1, arg2, dataForward);
                    return;
                case 84:
                    Logger.getInstance().log(0, "***********************************************************************");
                    Logger.getInstance().log(0, "BTControllerService : handler, MESSAGE_BLUETOOTH_PLAYBACK_CONTROL");
                    Logger.getInstance().log(0, "***********************************************************************");
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                case 86:
                    // Torch events need arg1 2, a speaker, flash sync on in preferences and a
                    // camera manager. arg2 1 lights the torch for 120 ms, restarting any pulse
                    // already running. Any other arg2 turns it off only when no pulse runs, so it
                    // cannot cut one short.
                    if (connectedDevice != null && message.arg1 == 2 && this.prefs.getBoolean("flash_sync_enable", false) && this.cameraManager != null) {
                        turnOnFlash();
                        if (message.arg2 == 1) {
                            if (this.flashSyncTimer != null) {
                                this.flashSyncTimer.cancel();
                                this.flashSyncTimer = null;
                            }
                            flashSync(true);
                            final Timer syncTimer = new Timer();
                            this.flashSyncTimer = syncTimer;
                            syncTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the timer thread; flashSync queues the off request
                                    // on an io thread.
                                    BTControllerService.this.flashSync(false);
                                    BTControllerService.this.flashSyncTimer = null;
                                    syncTimer.cancel();
                                }
                            }, 120L);
                        } else if (this.flashSyncTimer == null) {
                            flashSync(false);
                        }
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                case 87:
                    // arg1 2 stops the settings download thread and drops it.
                    if (message.arg1 == 2 && settingsThread != null) {
                        settingsThread.setRunning(false);
                        settingsThread.interrupt();
                        settingsThread = null;
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    dataForward = message.getData();
                    sendHandlerMessage(msgForward, arg1, arg2, dataForward);
                    return;
                case 89:
                    // Forwarded as 59 without running case 59's playback logic.
                    msgForward = 59;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                case 91:
                    // The speaker is ready for the file: the transfer's session sends it.
                    if (this.deviceInfo != null && this.deviceInfo.getSession() != null) {
                        this.deviceInfo.getSession().start();
                    }
                    return;
                case 95:
                    // Only an answer for the current image id counts. Playback pauses before the
                    // first image, and any running sender is replaced by a FirmwareSender for this
                    // image.
                    if (connectedDevice != null && this.firmwareInfo != null && message.arg1 == connectedDevice.getSelectedAlarm(this.firmwareInfo.getProgress()).id) {
                        if (this.firmwareInfo.getProgress() == 0 && playbackService.isPlaying()) {
                            playbackService.pause();
                        }
                        if (firmwareTransfer != null) {
                            firmwareTransfer.cancel();
                            firmwareTransfer = null;
                        }
                        firmwareTransfer = new FirmwareSender(connectedDevice.getSelectedAlarm(this.firmwareInfo.getProgress()).filePath, mainHandler);
                        firmwareTransfer.start();
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                case 96:
                    if (connectedDevice != null && this.firmwareInfo != null) {
                        // The sender is cancelled whether or not the id matches; a mismatched id
                        // reports 203 to the output handler. Message 96 itself is never forwarded.
                        if (firmwareTransfer != null) {
                            firmwareTransfer.cancel();
                            firmwareTransfer = null;
                        }
                        if (message.arg1 == connectedDevice.getSelectedAlarm(this.firmwareInfo.getProgress()).id) {
                            // The finished image's size string is added to the transferred total,
                            // and progress moves on. With images of "1000", "2000" and "500", the
                            // first answer leaves transferred at 1000 and progress at 1.
                            this.firmwareInfo.setTransferred(this.firmwareInfo.getTransferred() + Integer.parseInt(connectedDevice.getSelectedAlarm(this.firmwareInfo.getProgress()).size));
                            this.firmwareInfo.setProgress(this.firmwareInfo.getProgress() + 1);
                            // After the last image, command (12, 2, 3) goes to the speaker.
                            if (this.firmwareInfo.getProgress() == connectedDevice.getSelectedAlarmCount()) {
                                sendSppCommand(12, 2, 3);
                                return;
                            }
                            if (this.firmwareInfo.getTransfer() != null) {
                                // The next image of a transfer (kinds 0, 1 and 3) is announced by its short header, as message 68 announces the first.
                                sendSppData(12, 2, 3, new byte[]{2, (byte) connectedDevice.getSelectedAlarm(this.firmwareInfo.getProgress()).id, 0});
                                return;
                            }
                            sendCdnFile();
                            return;
                        }
                        sendHandlerMessage(203, 0, 0, null);
                    }
                    return;
                case 98:
                    // In multi-jukebox mode while playing, the current track survives only if a
                    // queued track matches its media id, address (without case) and duplicate
                    // index. Otherwise the deferred stop is finished and the current track
                    // cleared. Outside this condition, the message is not forwarded.
                    if (connectedDevice != null && playbackService != null && LgxBoomBaseActivity.isMultiJukeboxMode()) {
                        if (connectedDevice.isPlayFlag()) {
                            boolean keepPlaying = false;
                            for (int lastIndex = 0; lastIndex < connectedDevice.getJukeTrackCount(); lastIndex++) {
                                if (connectedDevice.getCurrentJukeTrack().mediaId == connectedDevice.getJukeTrack(lastIndex).mediaId && connectedDevice.getCurrentJukeTrack().address.equalsIgnoreCase(connectedDevice.getJukeTrack(lastIndex).address) && connectedDevice.getCurrentJukeTrack().duplicateIndex == connectedDevice.getJukeTrack(lastIndex).duplicateIndex) {
                                    keepPlaying = true;
                                    break;
                                }
                            }
                            if (!keepPlaying) {
                                playbackService.finishDeferredStop();
                                connectedDevice.setCurrentJukeTrack(null);
                            }
                        }
                        msgForward = message.what;
                        arg1 = message.arg1;
                        arg2 = message.arg2;
                        objForward = message.obj;
                        dataForward = message.getData();
                        sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                        return;
                    }
                    return;
                case 99:
                    if (connectedDevice != null && playbackService != null && LgxBoomBaseActivity.isMultiJukeboxMode()) {
                        if (connectedDevice.isPlayFlag()) {
                            // With the play flag set: if the jukebox slot is empty, or holds the
                            // current track with the same media id, address and duplicate index
                            // and arg1 is not 1, playback pauses unless active. Otherwise
                            // last-seen time resets and a slot track at this phone's virtual
                            // address becomes current; else the current track is cleared and a
                            // seamless message handled.
                            if (connectedDevice.getCurrentJukeTrack() != null
                                    && (connectedDevice.getJukeTrack(connectedDevice.getJukeIndex()) == null
                                    || connectedDevice.getCurrentJukeTrack().mediaId == connectedDevice.getJukeTrack(connectedDevice.getJukeIndex()).mediaId
                                    && connectedDevice.getCurrentJukeTrack().address.equalsIgnoreCase(connectedDevice.getJukeTrack(connectedDevice.getJukeIndex()).address)
                                    && message.arg1 != 1
                                    && (connectedDevice.getCurrentJukeTrack().mediaId != connectedDevice.getJukeTrack(connectedDevice.getJukeIndex()).mediaId
                                    || !connectedDevice.getCurrentJukeTrack().address.equalsIgnoreCase(connectedDevice.getJukeTrack(connectedDevice.getJukeIndex()).address)
                                    || connectedDevice.getCurrentJukeTrack().duplicateIndex == connectedDevice.getJukeTrack(connectedDevice.getJukeIndex()).duplicateIndex))) {
                                if (!LgxBoomBaseActivity.isPlaybackActive()) {
                                    playbackService.pauseSeamless();
                                }
                            } else {
                                connectedDevice.setLastSeenTime(0L);
                                if (connectedDevice.getJukeTrack(connectedDevice.getJukeIndex()) != null && connectedDevice.getJukeTrack(connectedDevice.getJukeIndex()).address.equalsIgnoreCase(connectedDevice.getVirtualAddress())) {
                                    playbackService.pauseSeamless();
                                    connectedDevice.setCurrentJukeTrack(connectedDevice.getJukeTrack(connectedDevice.getJukeIndex()));
                                } else {
                                    connectedDevice.setCurrentJukeTrack(null);
                                    if (LgxBoomBaseActivity.isPlaybackActive()) {
                                        playbackService.handleSeamlessMessage();
                                    }
                                }
                            }
                            playbackService.applyPlaybackStateSimple(1);
                        } else {
                            if (connectedDevice.isPlayFlag()) {
                                playbackService.finishDeferredStop();
                            } else if (LgxBoomBaseActivity.isPlaybackActive()) {
                                playbackService.handleSeamlessMessage();
                            }
                            playbackService.applyPlaybackStateSimple(2);
                        }
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                case 110:
                    if (connectedDevice != null && playbackService != null) {
                        // Track validity 3 switches playback to the handover device, and 4 toggles
                        // playback. Either way the 10 s reset is cancelled and the same values
                        // cleared at once; the message is not forwarded.
                        if (connectedDevice.getTrackValidity() == 3) {
                            playbackService.switchToDevice(connectedDevice.getHandoverName(), connectedDevice.getHandoverAddress());
                        } else if (connectedDevice.getTrackValidity() == 4) {
                            playbackService.canTogglePlayback();
                        }
                        cancelDeviceStateReset();
                        connectedDevice.setTrackValidity(0);
                        connectedDevice.clearVersions();
                    }
                    return;
                // Transferred 3000, arg1 1000 and total 8000 give (3000 + 1000) * 100 / 8000 = 50;
                // the long keeps the multiplication from overflowing.
                case 200:
                    // Bytes of the current image sent so far: the share of all images sent shows as the transfer progress.
                    this.firmwareInfo.setFlashProgress((int) ((this.firmwareInfo.getTransferred() + message.arg1) * 100L / connectedDevice.getSelectedTotalSize()));
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    dataForward = message.getData();
                    sendHandlerMessage(msgForward, arg1, arg2, dataForward);
                    return;
                case 201:
                    // Marks the download busy, which lets releasePairingTask cancel the pairing
                    // task; 202 and 203 clear it again.
                    cdnBusy = true;
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    dataForward = message.getData();
                    sendHandlerMessage(msgForward, arg1, arg2, dataForward);
                    return;
                case 202:
                    cdnBusy = false;
                    pairingTask = null;
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                case 203:
                    pairingTask = null;
                    cdnBusy = false;
                    // A failure here marks a running update BT_TRANSFER_FAILED and stops its
                    // sender.
                    if (this.firmwareInfo != null) {
                        this.firmwareInfo.setStatus(UpdateState.UpdateStatus.BT_TRANSFER_FAILED);
                    }
                    if (firmwareTransfer != null) {
                        firmwareTransfer.cancel();
                        firmwareTransfer = null;
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    dataForward = message.getData();
                    sendHandlerMessage(msgForward, arg1, arg2, dataForward);
                    return;
                case 204: {
                    Logger.getInstance().logWarning(0, "position : " + message.arg1);
                    Logger.getInstance().logWarning(0, "total : " + message.arg2);
                    // Float division: position 50 of 200 gives 25. A total of 0 gives Infinity,
                    // stored as Integer.MAX_VALUE, or NaN, stored as 0, when the position is also
                    // 0.
                    int dwProgress = (int) ((float) message.arg1 / message.arg2 * 100.0f);
                    connectedDevice.setDownloadTotal(message.arg2);
                    connectedDevice.setDownloadProgress(dwProgress);
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                }
                case 205:
                    // Both end states clear the effect flag and progress. 206 with arg1 494 also
                    // stores arg2 as the error code.
                    connectedDevice.setEffectEnabled(false);
                    connectedDevice.setDownloadProgress(0);
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                case 206:
                    connectedDevice.setEffectEnabled(false);
                    connectedDevice.setDownloadProgress(0);
                    if (message.arg1 == 494) {
                        connectedDevice.setDownloadErrorCode(message.arg2);
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
                case 66:
                    // The speaker's firmware modules are known: the update check asks the firmware server for newer images.
                    new CdnCheckThread(this).start();
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    dataForward = message.getData();
                    sendHandlerMessage(msgForward, arg1, arg2, dataForward);
                    return;
                case 78:
                    // The speaker took the short header of the image (kinds 0, 1 and 3): its transfer starts and the update keeps it.
                    if (connectedDevice != null && this.firmwareInfo != null && message.arg1 == connectedDevice.getSelectedAlarm(this.firmwareInfo.getProgress()).id) {
                        this.firmwareInfo.setTransfer(new BluetoothTransfer(connectedDevice.getSelectedAlarm(this.firmwareInfo.getProgress()).filePath, mainHandler));
                        this.firmwareInfo.getTransfer().start();
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    dataForward = message.getData();
                    sendHandlerMessage(msgForward, arg1, arg2, dataForward);
                    return;
                case 79:
                    // The speaker has taken every image and writes them (kinds 3 and 4: the speaker finishes on its own).
                    if (this.firmwareInfo != null) {
                        this.firmwareInfo.setStatus(this.firmwareInfo.getKind() < 3 ? UpdateState.UpdateStatus.FLASHING : UpdateState.UpdateStatus.FLASHING_AND_UPDATED);
                    }
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    dataForward = message.getData();
                    sendHandlerMessage(msgForward, arg1, arg2, dataForward);
                    return;
                case 80:
                    // The speaker has written the images (kinds 0 to 2): 0 updated, else failed; then forwarded.
                    if (this.firmwareInfo != null && this.firmwareInfo.getStatus() == UpdateState.UpdateStatus.FLASHING) {
                        this.firmwareInfo.setStatus(message.arg1 == 0 ? UpdateState.UpdateStatus.UPDATED : UpdateState.UpdateStatus.FLASHING_FAILED);
                    }
                default:
                    msgForward = message.what;
                    arg1 = message.arg1;
                    arg2 = message.arg2;
                    objForward = message.obj;
                    dataForward = message.getData();
                    sendHandlerMessageWithObject(msgForward, arg1, arg2, objForward, dataForward);
                    return;
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            sendHandlerMessageWithObject(message.what, message.arg1, message.arg2, message.obj, message.getData());
        }
    }

    /**
     * A Timer cannot be rescheduled after cancel, so each stop drops the timer, and each starter
     * creates a new one.
     */
    public void stopA2dpTimer() {
        if (this.a2dpTimer != null) {
            this.a2dpTimer.cancel();
            this.a2dpTimer = null;
        }
    }

    public void stopSppConnectTimer() {
        if (this.sppConnectTimer != null) {
            this.sppConnectTimer.cancel();
            this.sppConnectTimer = null;
        }
    }

    public void cancelPendingTimer() {
        if (this.pendingTimer != null) {
            this.pendingTimer.cancel();
            this.pendingTimer = null;
        }
    }

    /**
     * Name and address are recorded at once, while the connect itself runs 60 s later on the timer
     * thread; each call replaces the previous timer.
     */
    public void connectAfterDelay(final String targetName, final String targetAddress) {
        stopA2dpTimer();
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        this.deviceName = targetName;
        this.deviceAddress = targetAddress;
        this.a2dpTimer = new Timer();
        this.a2dpTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BTControllerService.sppClient.connect(targetName, targetAddress);
            }
        }, 60000L);
    }

    /**
     * initController first tears down what an earlier instance left in static fields, and only
     * then are they rebuilt. Receivers are re-registered and the blocked list loaded. A connect is
     * attempted only once the terms of use are accepted.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "BTControllerService : onCreate()");
        Logger.getInstance().logInfo(0, "***********************************************************************");
        createWakeLock();
        // Runs against the earlier instance's static handler and clients, before mainHandler and
        // the SPP client are replaced below.
        initController();
        this.prefs = getApplicationContext().getSharedPreferences("shared_prefs", 0);
        mainHandler = new FragmentHandler(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        sppClient = new SppConnection(mainHandler, this);
        // init resets the new client before any connect.
        sppClient.init();
        deviceManager = new BtPacketHandler(mainHandler, this);
        profileManager = new ProfileManager(bluetoothAdapter, getApplicationContext());
        playbackService = LgxBoomBaseActivity.getPlaybackService();
        // Statics outlive the service, so a mount receiver from an earlier instance is
        // unregistered first.
        if (mountReceiver != null) {
            try {
                unregisterReceiver(mountReceiver);
                mountReceiver = null;
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        if (mountReceiver == null) {
            mountReceiver = new MediaMountReceiver();
            IntentFilter filter = new IntentFilter("android.intent.action.MEDIA_MOUNTED");
            filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            filter.addDataScheme("file");
            registerReceiver(mountReceiver, filter);
        }
        registerBluetoothReceiver();
        loadBlockedList();
        stopA2dpTimer();
        stopSppConnectTimer();
        cancelDeviceStateReset();
        // The last speaker from preferences becomes the connect target before the A2DP lookup.
        if (this.prefs.getBoolean("terms_of_use", false)) {
            this.deviceName = this.prefs.getString("last_devicename", null);
            this.deviceAddress = this.prefs.getString("last_deviceaddress", null);
            connectA2dpProfile();
        }
        // Clears the shared sync flag so that cleanup jobs do not wait on a value left from
        // before.
        LgxBoomBaseActivity.setSyncing(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // 2 is START_NOT_STICKY: the system does not recreate the service after killing it.
        return 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Teardown mirrors initController, and also unregisters the mount receiver, closes the camera
     * and disposes all timers.
     */
    @Override
    public void onDestroy() {
        Logger.getInstance().log(0, "***********************************************************************");
        Logger.getInstance().log(0, "BTControllerService : onDestory()");
        Logger.getInstance().log(0, "***********************************************************************");
        unregisterA2dpReceiver();
        LgxBoomBaseActivity.resetConnectionState();
        releaseWakeLock();
        releaseConnections();
        // Removes a pending disconnect (51) so it is not handled after teardown.
        if (mainHandler.hasMessages(51)) {
            mainHandler.removeMessages(51);
        }
        // Files of the current update are deleted. The firmware and croptemp folders under the
        // app's files directory are removed further down in any case.
        if (this.firmwareInfo != null) {
            deleteRecursively(this.firmwareInfo.getPath());
        }
        if (this.deviceInfo != null) {
            deleteRecursively(getFilesDir().getAbsolutePath().concat("/croptemp/"));
        }
        LgxBoomBaseActivity.setBluetoothReady(false);
        if (mediaLoader != null) {
            mediaLoader.stopObserving();
            mediaLoader = null;
        }
        if (mountReceiver != null) {
            try {
                unregisterReceiver(mountReceiver);
                mountReceiver = null;
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        if (settingsThread != null) {
            settingsThread.interrupt();
            settingsThread.setRunning(false);
            settingsThread = null;
        }
        if (firmwareTransfer != null) {
            firmwareTransfer.cancel();
            firmwareTransfer = null;
        }
        deleteRecursively(getFilesDir().getAbsolutePath().concat("/firmware/"));
        deleteRecursively(getFilesDir().getAbsolutePath().concat("/croptemp/"));
        if (a2dpProfile != null) {
            bluetoothAdapter.closeProfileProxy(2, a2dpProfile);
            a2dpProfile = null;
        }
        stopA2dpTimer();
        stopSppConnectTimer();
        cancelDeviceStateReset();
        if (playbackService != null) {
            playbackService.releaseReceiver();
        }
        closeCamera();
        // Disposing the composite cancels the timers and camera tasks still pending, including the
        // closeCamera task just queued, so the camera is closed here directly.
        this.disposables.dispose();
        synchronized (cameraLock) {
            if (this.captureSession != null) {
                this.captureSession.close();
            }
            if (this.cameraDevice != null) {
                this.cameraDevice.close();
            }
        }
        super.onDestroy();
    }

    /**
     * Clears what an earlier instance could have left in static fields: receivers, wake lock,
     * observer, download and sender threads, temporary folders, the A2DP proxy, timers and
     * connections. bluetoothAdapter and mainHandler may still be null on the first creation, hence
     * their checks.
     */
    private void initController() {
        Logger.getInstance().log(0, "***********************************************************************");
        Logger.getInstance().log(0, "BTControllerService : initBtControllerService()");
        Logger.getInstance().log(0, "***********************************************************************");
        unregisterA2dpReceiver();
        LgxBoomBaseActivity.resetConnectionState();
        releaseWakeLock();
        if (mediaLoader != null) {
            mediaLoader.stopObserving();
            mediaLoader = null;
        }
        if (settingsThread != null) {
            settingsThread.interrupt();
            settingsThread.setRunning(false);
            settingsThread = null;
        }
        if (firmwareTransfer != null) {
            firmwareTransfer.cancel();
            firmwareTransfer = null;
        }
        deleteRecursively(getFilesDir().getAbsolutePath().concat("/firmware/"));
        deleteRecursively(getFilesDir().getAbsolutePath().concat("/croptemp/"));
        if (bluetoothAdapter != null && a2dpProfile != null) {
            bluetoothAdapter.closeProfileProxy(2, a2dpProfile);
            a2dpProfile = null;
        }
        stopA2dpTimer();
        stopSppConnectTimer();
        cancelDeviceStateReset();
        if (playbackService != null) {
            playbackService.releaseReceiver();
        }
        releaseConnections();
        // mainHandler is still null on the first creation.
        if (mainHandler != null && mainHandler.hasMessages(51)) {
            mainHandler.removeMessages(51);
        }
        LgxBoomBaseActivity.setBluetoothReady(false);
    }

    /**
     * Children are deleted before their directory, because File.delete fails on a non-empty
     * directory; failed deletes are ignored.
     */
    private void deleteRecursively(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files.length > 0) {
                for (File ch : files) {
                    if (ch.isDirectory()) {
                        deleteRecursively(ch.getAbsolutePath());
                    } else {
                        ch.delete();
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * Runs on mounts and media-store changes, and the first call starts the observer. The queue
     * keeps at most two jobs. An empty queue gets one. A single job is replaced (cancelled first
     * only if still idle, since a running one finishes alone), then the queue advances. With two
     * jobs, the waiting second is replaced and left for the first to advance.
     */
    @Override
    public void onChanged() {
        if (mediaLoader == null) {
            mediaLoader = CursorObserver.startObserving(getContentResolver(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this);
        }
        if (this.cleanupJobs.size() == 0) {
            this.cleanupJobs.add(new CleanupJob());
        } else if (this.cleanupJobs.size() == 1) {
            if (this.cleanupJobs.get(0).getState() == stateIdle) {
                this.cleanupJobs.get(0).cancel();
            }
            this.cleanupJobs.set(0, new CleanupJob());
        } else {
            if (this.cleanupJobs.get(1).getState() == stateIdle) {
                this.cleanupJobs.get(1).cancel();
            }
            this.cleanupJobs.set(1, new CleanupJob());
            return;
        }
        processCleanupJobs();
    }
}
