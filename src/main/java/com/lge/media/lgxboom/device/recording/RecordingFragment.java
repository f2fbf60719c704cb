/*
 * Records audio from the device to MP3 or WAV files, lists the saved recordings for the chosen
 * type, and lets the user play, rename, delete or send them to a connected speaker. Pressing the
 * record button builds a recorder that reports its progress through RecordingHandler into
 * handleRecorderMessage. That method starts and stops the elapsed-time thread, sets the
 * keep-screen-on flag and triggers a media scan, which removes stale MediaStore rows and restarts
 * the cursor loader. onLoadFinished then rebuilds items, and the adapter reads items back through
 * this fragment. Playback state is shared by the play, pause, stop and clear methods: currentItem,
 * position, prepared and playRequested. A 250 ms progress loop keeps the mini player current, the
 * player is created in onResume and released in onPause, and recordType must come from the
 * arguments before onCreate builds directories or queries.
 */
package com.lge.media.lgxboom.device.recording;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.recording.recorder.Mp3Recorder;
import com.lge.media.lgxboom.device.recording.recorder.WavRecorder;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordingFragment extends BaseMusicFragment implements
        AudioManager.OnAudioFocusChangeListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Delivers recorder messages on the thread that created it, which is the main thread in
     * onAttach. It holds the fragment only weakly, so a pending message never keeps a destroyed
     * fragment alive; messages that arrive after the fragment is collected are dropped.
     */
    static class RecordingHandler extends Handler {
        WeakReference<RecordingFragment> fragment;

        RecordingHandler(RecordingFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment has been garbage collected, in which case the message is
            // ignored.
            RecordingFragment srf = this.fragment.get();
            if (srf != null) {
                srf.handleRecorderMessage(msg);
            }
        }
    }

    /**
     * Background thread that wakes every 250 ms and posts the elapsed recording time to the main
     * thread, where updateRecordUi redraws the time text and seek bar. startTime is taken when the
     * object is constructed, so a new timer must be built for each recording rather than
     * restarted.
     */
    class RecordingTimer extends Thread {
        private boolean running = true;
        private long startTime = System.currentTimeMillis();

        /**
         * Ends the loop after at most one more 250 ms sleep, then resets elapsed to zero on the
         * main thread so the idle UI shows 00:00:00.
         */
        public void stopTimer() {
            this.running = false;
            fragmentHandler.post(new Runnable() {
                @Override
                public void run() {
                    RecordingFragment.this.elapsed = 0L;
                    updateRecordUi();
                }
            });
        }

        @Override
        public void run() {
            // Each pass computes elapsed on the UI thread, not here, so elapsed is only written by
            // posted runnables. An interrupt during sleep is printed and the loop simply continues
            // while running stays true.
            while (this.running) {
                try {
                    fragmentHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            RecordingFragment.this.elapsed = System.currentTimeMillis() - RecordingTimer.this.startTime;
                            updateRecordUi();
                        }
                    });
                    sleep(250L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Projection for the recordings cursor. createItem finds each column by name, so the order
     * here does not matter, but every column it reads must be listed.
     */
    protected static final String[] mediaColumns = new String[]{
            "_id",
            "title",
            "artist",
            "duration",
            "album",
            "album_id",
            "_data",
            "_size",
            "mime_type"
    };
    /**
     * recordType values, read from the "REC_TYPE" argument. They choose the directory, the file
     * extension (.mp3 or .wav), the recorder class and the navigation entry.
     */
    private static final int REC_TYPE_MP3 = 0;
    private static final int REC_TYPE_WAV = 1;
    /**
     * Static, so the flag is shared by every instance of this fragment; it is only set and cleared
     * under both lock and its own monitor.
     */
    protected static final AtomicBoolean progressRunning = new AtomicBoolean(
            false);
    private AlertDialog nameDialog;
    private AlertDialog padDialog;
    private Song currentItem;
    /**
     * Playback position in milliseconds. onPrepared seeks to it, so a seek made before the player
     * is prepared still takes effect when playback starts.
     */
    private long position;
    private AudioManager audioManager;
    private View fullLayout;
    private View permissionView;
    private ImageButton miniPlayButton;
    private SeekBar miniSeekBar;
    private TextView miniTimeView;
    private MediaPlayer player;
    private Handler handler;
    /**
     * Popup menu resource inflated for each list row in onClick; items are then removed or
     * disabled there according to the connected device.
     */
    private int menuId = R.menu.item_rec;
    private int recordType;
    private View rootView7;
    private ImageButton recordButton;
    private TextView timeView;
    private List<Song> items;
    private RecordingAdapter adapter = null;
    private RecyclerView recyclerView;
    private String recordDir;
    /**
     * Path of the file being recorded, or the most recent one. It stays set after recording so
     * that handleRecorderMessage can scan it and offer the rename dialog.
     */
    private String recordingPath = "";
    private Mp3Recorder mp3Recorder;
    private WavRecorder wavRecorder;
    private RecordingTimer timer;
    /**
     * Milliseconds since recording started. It is written only on the main thread by
     * RecordingTimer's posted runnables and reset to zero by stopTimer.
     */
    private long elapsed = 0;
    /**
     * True only between onPrepared and a stop, clear or onPause. seekTo, stop and pause check it
     * because calling those on an unprepared MediaPlayer is not allowed.
     */
    private boolean prepared = false;
    private SeekBar recordSeekBar;
    private TextView descriptionView;
    /**
     * Whether the user wants audio playing. isUiPlaying needs both this and MediaPlayer.isPlaying,
     * so the play button stays in the play state while a pause is settling.
     */
    private boolean playRequested;
    /**
     * Tag of the pad chosen in the sampler pad dialog, or -1 when nothing is chosen. The dialog's
     * dismiss listener resets it to -1.
     */
    private int selectedPad = -1;

    /**
     * Outer monitor for starting and stopping progress updates, taken before the shared
     * progressRunning monitor so both paths always lock in the same order.
     */
    private final Object lock = new Object();

    /**
     * Stores the recording type in the arguments so that onAttach and onCreate can read it back,
     * including after the fragment is re-created.
     */
    public static RecordingFragment newInstance(int recType) {
        RecordingFragment fragment = new RecordingFragment();
        Bundle args = new Bundle();
        args.putInt("REC_TYPE", recType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * At the end of a track, playback stops and the position returns to zero, but only if the user
     * had asked to play and the player was prepared. The item stays selected.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            if (RecordingFragment.this.prepared && RecordingFragment.this.playRequested) {
                RecordingFragment.this.stopPlayback();
            }
        }
    };

    /**
     * Sets the navigation entry from recordType, which is read from the arguments first.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The arguments are read here as well as in onCreate because the navigation item has to be
        // chosen before onCreate runs; missing arguments leave the default of 0 (MP3).
        Bundle attachArgs = getArguments();
        if (attachArgs != null) {
            this.recordType = attachArgs.getInt("REC_TYPE", 0);
        }
        // Type 0 selects navigation entry 9 and type 1 selects entry 55. Any other value leaves
        // the navigation untouched.
        switch (this.recordType) {
            case REC_TYPE_MP3:
                ((LgxBoomBaseActivity) getActivity()).setNavigationItem(9);
                break;
            case REC_TYPE_WAV:
                ((LgxBoomBaseActivity) getActivity()).setNavigationItem(55);
                break;
        }
        // Built on attach so that recorders created in the record button listener always have a
        // handler to report through.
        handler = new RecordingHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below depends on a live activity reference; without it no receiver is
        // registered and items stays null.
        if (activityRef != null && activityRef.get() != null) {
            File dir;
            // The broadcast receiver is registered on every creation, and onDestroy always
            // unregisters it.
            Bundle args = getArguments();
            if (args != null) {
                this.recordType = args.getInt("REC_TYPE", 0);
            } else {
                this.recordType = REC_TYPE_MP3;
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_update_all");
            LocalBroadcastManager.getInstance(activityRef.get())
                    .registerReceiver(updateReceiver, filter);
            setHasOptionsMenu(true);
            items = new ArrayList<>();
            BTControllerService ctrl = LgxBoomBaseActivity.getBluetoothService();
            // Directories are resolved and created only while a speaker is connected. Without a
            // connection recordDir stays unset until updateForRecordType assigns it.
            if (ctrl != null && ctrl.getConnectedDevice() != null) {
                switch (this.recordType) {
                    case REC_TYPE_MP3:
                        recordDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/LG Audio bluetooth/recordings/soundcapsule/";
                        dir = new File(recordDir);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        break;
                    case REC_TYPE_WAV:
                        recordDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/LG Audio bluetooth/recordings/samplercreator/";
                        dir = new File(
                                Environment.getExternalStorageDirectory().getAbsolutePath() + "/LG Audio bluetooth/recordings/samplercreator/");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        break;
                }
            }
            // The audio manager is used for audio focus in startPlayback, stopPlayback and
            // clearSelection, so those methods need onCreate to have run with a live activity.
            audioManager = (AudioManager) activityRef.get().getSystemService(Context.AUDIO_SERVICE);
            // Removes MediaStore rows for deleted files before the first list load; it does
            // nothing unless both storage-read and record-audio permissions are granted.
            cleanMissingFiles();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView7 = inflater.inflate(R.layout.fragment_recording, container, false);
        if (rootView7 != null) {
            // Touching empty space stops playback and clears the selection. ACTION_DOWN is always
            // consumed, even when nothing is selected, so the rest of the gesture is not passed
            // on.
            rootView7.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (RecordingFragment.this.currentItem != null) {
                                RecordingFragment.this.clearSelection();
                            }
                            return true;
                    }
                    return false;
                }
            });
            if (activityRef != null && activityRef.get() != null) {
                // The adapter shares the items list by reference. onLoadFinished fills that list
                // in place and calls refresh, so the list must never be replaced.
                this.adapter = new RecordingAdapter(activityRef.get(), this.items, this);
                this.adapter.setHasStableIds(true);
                RecyclerView recyclerView = (RecyclerView) this.rootView7.findViewById(android.R.id.list);
                this.recyclerView = recyclerView;
                LinearLayoutManager layoutManager = new LinearLayoutManager(activityRef.get());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activityRef.get(), LinearLayoutManager.VERTICAL);
                dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.common_list_line_divider));
                this.recyclerView.addItemDecoration(dividerItemDecoration);
                // Item animations are turned off because the adapter is refreshed every 250 ms
                // while recording or playing.
                this.recyclerView.setItemAnimator(null);
                this.recyclerView.setAdapter(this.adapter);
                this.fullLayout = this.rootView7.findViewById(R.id.full_layout);
                this.permissionView = this.rootView7.findViewById(R.id.permission_view);
                TextView permissionText = (TextView) this.rootView7.findViewById(R.id.go_to_permission_settings_text);
                SpannableString permissionTextString = new SpannableString(getString(R.string.permission_setting));
                // Makes the whole permission text one link that opens this app's system settings
                // page, where the user can grant the denied permissions.
                permissionTextString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        RecordingFragment.this.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", RecordingFragment.this.getActivity().getPackageName(), null)));
                    }
                }, 0, permissionTextString.length(), 0);
                permissionTextString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.link_text_color)), 0, permissionTextString.length(), 0);
                permissionText.setMovementMethod(LinkMovementMethod.getInstance());
                permissionText.setText(permissionTextString, TextView.BufferType.SPANNABLE);
                timeView = (TextView) rootView7.findViewById(R.id.recording_rec_time);
                recordButton = (ImageButton) rootView7.findViewById(R.id.recording_rec_button);
                // The same button starts and stops recording. Which file type is recorded depends
                // only on recordType at the moment of the click.
                recordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When a recording is running, the click only stops the recorder that
                        // matches recordType and drops the reference. The recorder then reports
                        // its end through the handler, and that message does the UI cleanup.
                        if ((RecordingFragment.this.mp3Recorder != null && RecordingFragment.this.mp3Recorder.isRecording())
                                || (RecordingFragment.this.wavRecorder != null && RecordingFragment.this.wavRecorder.isRecording())) {
                            switch (RecordingFragment.this.recordType) {
                                case REC_TYPE_MP3:
                                    if (RecordingFragment.this.mp3Recorder != null && RecordingFragment.this.mp3Recorder.isRecording()) {
                                        RecordingFragment.this.mp3Recorder.stop();
                                        RecordingFragment.this.mp3Recorder = null;
                                        return;
                                    }
                                    return;
                                case REC_TYPE_WAV:
                                    if (RecordingFragment.this.wavRecorder != null && RecordingFragment.this.wavRecorder.isRecording()) {
                                        RecordingFragment.this.wavRecorder.stop();
                                        RecordingFragment.this.wavRecorder = null;
                                        return;
                                    }
                                    return;
                                default:
                                    return;
                            }
                        }
                        File file;
                        Date curDate;
                        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
                        int num = 0;
                        switch (RecordingFragment.this.recordType) {
                            case REC_TYPE_MP3:
                                // Guard against a second start; if a WAV recording is active it is
                                // stopped first, so only one recorder records at a time.
                                if (RecordingFragment.this.mp3Recorder != null && RecordingFragment.this.mp3Recorder.isRecording()) {
                                    return;
                                }
                                if (RecordingFragment.this.wavRecorder != null && RecordingFragment.this.wavRecorder.isRecording()) {
                                    RecordingFragment.this.wavRecorder.stop();
                                    RecordingFragment.this.wavRecorder = null;
                                }
                                // Stops any playback and releases audio focus so that recording
                                // does not capture or compete with local playback.
                                RecordingFragment.this.clearSelection();
                                curDate = new Date(System.currentTimeMillis());
                                formatter = new SimpleDateFormat("yyMMdd");
                                // Picks the first free file name, counting up from 1. If
                                // "<name>_<yyMMdd>_1.mp3" and "_2.mp3" exist in recordDir, num
                                // ends at 3 and the recording becomes "_3.mp3".
                                do {
                                    num++;
                                    RecordingFragment.this.recordingPath =
                                            RecordingFragment.this.recordDir + RecordingFragment.this.getString(R.string.navigation_soundcapsule) + "_" +
                                                    formatter
                                                            .format(curDate) + "_" + num + ".mp3";
                                    file = new File(RecordingFragment.this.recordingPath);
                                } while (file.exists());
                                // The recorder is built with a 44100 Hz sample rate and needs the
                                // handler before start so that its start message reaches
                                // handleRecorderMessage.
                                RecordingFragment.this.mp3Recorder = new Mp3Recorder(RecordingFragment.this.recordingPath, 44100);
                                RecordingFragment.this.mp3Recorder.setHandler(RecordingFragment.this.handler);
                                RecordingFragment.this.mp3Recorder.start();
                                return;
                            case REC_TYPE_WAV:
                                if (RecordingFragment.this.wavRecorder != null && RecordingFragment.this.wavRecorder.isRecording()) {
                                    return;
                                }
                                if (RecordingFragment.this.mp3Recorder != null && RecordingFragment.this.mp3Recorder.isRecording()) {
                                    RecordingFragment.this.mp3Recorder.stop();
                                    RecordingFragment.this.mp3Recorder = null;
                                }
                                RecordingFragment.this.clearSelection();
                                curDate = new Date(System.currentTimeMillis());
                                formatter = new SimpleDateFormat("yyMMdd");
                                // Same free-name search as the MP3 branch, but with the sampler
                                // file name prefix and a .wav extension.
                                do {
                                    num++;
                                    RecordingFragment.this.recordingPath =
                                            RecordingFragment.this.recordDir + RecordingFragment.this.getString(R.string.sampler_creator_filename) +
                                                    "_" +
                                                    formatter
                                                            .format(curDate) + "_" + num + ".wav";
                                    file = new File(RecordingFragment.this.recordingPath);
                                } while (file.exists());
                                RecordingFragment.this.wavRecorder = new WavRecorder(RecordingFragment.this.recordingPath, 44100);
                                RecordingFragment.this.wavRecorder.setHandler(RecordingFragment.this.handler);
                                RecordingFragment.this.wavRecorder.start();
                                return;
                            default:
                                return;
                        }
                    }
                });
                // Event type 2048 is swallowed for the record button, so accessibility services
                // are not told about it; all other event types are initialized as usual.
                recordButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                        if (event.getEventType() == 2048) {
                            return;
                        }
                        super.onInitializeAccessibilityEvent(host, event);
                    }
                });
                recordSeekBar = (SeekBar) rootView7.findViewById(R.id.recording_time_seekbar);
                // The recording progress bar starts hidden. Its maximum is set in
                // updateForRecordType and its progress in updateRecordUi.
                AppUtils.setVisibilityCompat(recordSeekBar, false);
                descriptionView = (TextView) rootView7.findViewById(R.id.record_description);
            }
        }
        // Runs even when the view failed to inflate. It only touches descriptionView and
        // recordSeekBar when a device is connected, and those views exist only if the block above
        // ran.
        updateForRecordType();
        setActionBarTitle((CharSequence) getTitleText());
        return rootView7;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Empties any menu contributed by the activity or other fragments, so this screen shows no
        // options menu items.
        menu.clear();
    }

    /**
     * Each call replaces the player without releasing the old one. onPause releases the previous
     * player and sets it to null before onResume calls this again.
     */
    private void initPlayer() {
        this.player = new MediaPlayer();
        this.player.setOnCompletionListener(completionListener);
    }

    /**
     * Called from the timer every 250 ms and from the recorder messages. The button icon and
     * content description follow whichever recorder is active. Progress is elapsed in
     * milliseconds, matching the seek bar maximum of maxLen * 1000.
     */
    private void updateRecordUi() {
        if ((this.mp3Recorder != null && this.mp3Recorder.isRecording()) || (this.wavRecorder != null && this.wavRecorder.isRecording())) {
            recordButton.setImageResource(R.drawable.bt_btn_drawer_stop);
            recordButton.setContentDescription(getString(R.string.label_record_stop));
            timeView.setText(formatTime(this.elapsed));
            recordSeekBar.setProgress((int) this.elapsed);
        } else {
            recordButton.setImageResource(R.drawable.bt_btn_drawer_record);
            recordButton.setContentDescription(getString(R.string.label_player_rec_btn));
            timeView.setText("00:00:00");
            recordSeekBar.setProgress(0);
        }
        if (this.adapter != null) {
            this.adapter.refresh();
        }
        updateMiniPlayer();
    }

    /**
     * Plays currentItem with the local MediaPlayer. Nothing happens when there is no current item
     * or audio focus is refused; a media error toast appears only when the file is missing or the
     * data source fails.
     */
    private void startPlayback() {
        if (this.player == null) {
            initPlayer();
        }
        int result = this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (this.currentItem != null && result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // The item's data URI holds a plain file path, because createItem builds it from the
            // _data column, so it can be checked with File and passed to setDataSource directly.
            String path = this.currentItem.getDataUri().toString();
            if (new File(path).exists()) {
                try {
                    // prepared is cleared before reset so that seekTo, pause and stop calls made
                    // during the asynchronous prepare do not reach the player.
                    this.prepared = false;
                    this.player.reset();
                    this.player.setDataSource(path);
                    this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // After preparing, playback resumes from the stored position: zero for a newly
                    // selected item, or the last seek or pause point. updatePosition then starts
                    // the progress loop.
                    this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            RecordingFragment.this.prepared = true;
                            RecordingFragment.this.player.seekTo((int) RecordingFragment.this.position);
                            RecordingFragment.this.player.start();
                            RecordingFragment.this.playRequested = true;
                            RecordingFragment.this.notifyPlayStarted();
                            RecordingFragment.this.updatePosition();
                        }
                    });
                    this.player.prepareAsync();
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // Reached after an IOException or when the file no longer exists; the earlier return
            // skips it on success.
            showToastResource(R.string.media_playback_error);
        }
    }

    /**
     * Finds MediaStore rows whose path contains recordDir and deletes those whose file is gone,
     * then queues a list reload. It does nothing at all, not even a reload, unless both
     * permissions are granted.
     */
    private void cleanMissingFiles() {
        if (PermissionUtils.hasReadStoragePermission(getContext()) && PermissionUtils.hasRecordAudioPermission(getContext())) {
            // The selection keeps rows where is_music is not 0 and _data contains recordDir
            // anywhere, matching the loader's query in onCreateLoader.
            Cursor cursor = activityRef.get().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                    "_id", "_data"}, "is_music <>? AND _data like ?", new String[]{"0", "%" + recordDir + "%"}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        try {
                            int id = cursor.getInt(0);
                            String url = cursor.getString(1);
                            // The stored path is URL-encoded so that the URI constructor accepts
                            // any characters, normalized, then decoded back to a file path. A row
                            // whose path cannot be handled is logged and left in MediaStore.
                            URI uri = new URI(URLEncoder.encode(url, "utf-8"));
                            uri = uri.normalize();
                            File file = new File(URLDecoder.decode(uri.toString(), "utf-8"));
                            if (!file.exists()) {
                                Uri uri2 = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (long) id);
                                activityRef.get().getContentResolver().delete(uri2, null, null);
                            }
                        } catch (URISyntaxException | UnsupportedEncodingException e) {
                            Logger.getInstance().logInfo(1, e.toString());
                        }
                    }
                }
                cursor.close();
            }
            // Posted rather than called directly because this method also runs from media scanner
            // callbacks, which are not on the main thread, and the loader has to be restarted on
            // the main thread.
            this.fragmentHandler.post(new Runnable() {
                @Override
                public void run() {
                    RecordingFragment.this.reloadRecordings();
                }
            });
        }
    }

    /**
     * Each mini player view is optional and updated only if it has been attached. clearSelection
     * detaches all three, so updates stop until the adapter attaches new ones.
     */
    private void updateMiniPlayer() {
        if (this.miniTimeView != null) {
            this.miniTimeView.setText(AppUtils.formatDuration(this.position));
        }
        if (this.miniSeekBar != null) {
            this.miniSeekBar.setProgress((int) this.position);
        }
        // isAdded is checked because getString needs the fragment to be attached to its activity.
        if (this.miniPlayButton != null && isAdded()) {
            if (isUiPlaying()) {
                this.miniPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_pause);
                this.miniPlayButton.setContentDescription(getString(R.string.label_pause));
                return;
            }
            this.miniPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_play);
            this.miniPlayButton.setContentDescription(getString(R.string.label_play));
        }
    }

    /**
     * Updates the description, the recording length limit and the list for the current type, but
     * only while a speaker is connected. Without a connection nothing changes, and the list is not
     * even reloaded.
     */
    private void updateForRecordType() {
        int maxLen;
        BTControllerService ctrl = LgxBoomBaseActivity.getBluetoothService();
        if (ctrl != null && ctrl.getConnectedDevice() != null) {
            switch (recordType) {
                case REC_TYPE_MP3:
                    recordDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/LG Audio bluetooth/recordings/soundcapsule/";
                    // The maximum length in whole seconds comes from the device value by integer
                    // division. For example, a multi-slot value of 1228800 gives 1228800 * 8 /
                    // 32768 = 300 seconds, so the bar maximum is 300000 ms.
                    maxLen = ctrl.getConnectedDevice().getMultiSlot() * 8 / 32768;
                    this.descriptionView.setText(getString(R.string.record_descripton, AppUtils.formatMinutesSeconds(activityRef.get(), maxLen)));
                    this.recordSeekBar.setMax(maxLen * 1000);
                    this.recordSeekBar.setProgress(0);
                    break;
                case REC_TYPE_WAV:
                    recordDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/LG Audio bluetooth/recordings/samplercreator/";
                    // For WAV the cache index is divided by 705600 instead. For example, 5292000 *
                    // 8 / 705600 = 60 seconds, giving a bar maximum of 60000 ms.
                    maxLen = ctrl.getConnectedDevice().getCacheIndex() * 8 / 705600;
                    this.descriptionView.setText(getString(R.string.record_descripton, AppUtils.formatMinutesSeconds(activityRef.get(), maxLen)));
                    this.recordSeekBar.setMax(maxLen * 1000);
                    this.recordSeekBar.setProgress(0);
                    break;
            }
            // The loader is only restarted when it can read storage; otherwise the permission view
            // from onPadsChanged stays visible.
            if (PermissionUtils.hasReadStoragePermission(getContext()) && PermissionUtils.hasRecordAudioPermission(getContext())) {
                reloadRecordings();
            }
            // Switching type must drop the selection, because the selected item belongs to the
            // other type's directory.
            clearSelection();
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Any "action_update_all" local broadcast reloads the list; the action is compared without
     * regard to case.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("action_update_all")) {
                RecordingFragment.this.reloadRecordings();
            }
        }
    };
    /**
     * Negative-button handler of the sampler pad dialog.
     */
    private static void dismissUserPlaylistLimitDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Maps the chosen pad to the activity's send dialog. Tag 253 uses mode 4, 254 uses mode 3 and
     * 255 uses mode 2; any other tag (pad indices 0 to 7) uses mode 1 with that single index. With
     * -1 nothing is sent and the dialog is not dismissed here.
     */
    private void sendFileToPad(String filePath, DialogInterface dialog, int which) {
        if (this.selectedPad != -1) {
            switch (this.selectedPad) {
                case 253:
                    activityRef.get().showSamplerSendDialog(filePath, 4, null);
                    break;
                case 254:
                    activityRef.get().showSamplerSendDialog(filePath, 3, null);
                    break;
                case 255:
                    activityRef.get().showSamplerSendDialog(filePath, 2, null);
                    break;
                default:
                    activityRef.get().showSamplerSendDialog(filePath, 1, new int[]{this.selectedPad});
                    break;
            }
            dialog.dismiss();
        }
    }

    /**
     * List position of the row whose popup menu was last opened, or -1. onMenuItemClick uses it to
     * find the song.
     */
    private int selectedPosition = -1;

    /**
     * Returns a new Song built from the list entry, or null when the position is past the end.
     * Callers must pass a non-negative position; onMenuItemClick checks this before calling.
     */
    private Song getItem(int position) {
        if (this.items != null && position < this.items.size()) {
            return new Song(this.items.get(position));
        }
        return null;
    }

    private static void dismissNowPlayingLimitDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Asks before deleting. Only "yes" runs deleteRecording, which removes the file and then
     * cleans the MediaStore.
     */
    private void confirmDelete(final String filePath) {
        DialogOption positiveOption =
                new DialogOption(R.string.yes, (dialog, which) -> deleteRecording(filePath, dialog, which));
        DialogOption negativeOption =
                new DialogOption(R.string.no, (dialog, which) -> dismissNowPlayingLimitDialog(dialog, which));

        AlertDialog confirmDialog =
                createContentDialog(getString(R.string.recording_list_title), getString(R.string.recording_delete_dialog_text), positiveOption,
                        negativeOption);

        confirmDialog.show();
    }

    /**
     * An empty or null path skips the deletion but still dismisses the dialog. Playback is paused
     * first so the player is not reading a file that is about to be removed.
     */
    private void deleteRecording(String filePath, DialogInterface dialog, int which) {
        if (filePath != null && !filePath.isEmpty()) {
            pausePlayback();
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            if (activityRef != null && activityRef.get() != null) {
                // Removes the MediaStore row of the deleted file and, through its posted reload,
                // the row in the list.
                cleanMissingFiles();
            }
        }
        dialog.dismiss();
    }

    /**
     * Shown right after a recording finishes so the user can keep the generated name, rename it or
     * delete the file. Only one instance exists at a time: the dismiss listener clears nameDialog,
     * and onResume closes any copy still showing.
     */
    private void showRenameDialog(final String name) {
        if (this.nameDialog == null || !this.nameDialog.isShowing()) {
            this.nameDialog = new AlertDialog.Builder(activityRef
                    .get(), R.style.Dialog_BTApp).create();
            final View view2 = LayoutInflater.from(activityRef.get())
                    .inflate(R.layout.dialog_new_rec_file, null);
            final EditText nameInput = (EditText) view2.findViewById(R.id.new_recfile_name);
            nameInput.addTextChangedListener(new TextWatcher() {
                // Runs after each edit and enables Save only for acceptable names. For example, if
                // the original name is "A" and "B.mp3" already exists, typing "B" disables Save,
                // while typing "a" is accepted because the name is compared without regard to
                // case.
                private void validateName(CharSequence s) {
                    if (s.length() != 0) {
                        String path = RecordingFragment.this.recordDir + s + ".mp3";
                        switch (RecordingFragment.this.recordType) {
                            case REC_TYPE_MP3:
                                path = RecordingFragment.this.recordDir + s + ".mp3";
                                break;
                            case REC_TYPE_WAV:
                                path = RecordingFragment.this.recordDir + s + ".wav";
                                break;
                        }
                        File file = new File(path);
                        boolean valid = true;
                        // Accepted when the text equals the original name, ignoring case, or when
                        // no file with that name and the type's extension exists in recordDir.
                        if (!(name.equalsIgnoreCase(s.toString()) || !file.exists())) {
                            valid = false;
                        }
                        // Rejects names containing < > : " / \ | ? * or a single quote, and below
                        // that names starting with a dot.
                        if (s.toString().contains("<") || s.toString().contains(">") || s.toString().contains(":") ||
                                s.toString().contains("\"") || s.toString().contains("/") || s.toString().contains("\\") || s.toString().contains("|") ||
                                s.toString().contains("?") || s.toString().contains("*") || s.toString().contains("'")) {
                            valid = false;
                        }
                        if (s.charAt(0) == '.') {
                            valid = false;
                        }
                        // getButton returns null until the dialog has been shown, so the first
                        // text change, made by setText before show, cannot disable anything.
                        if (RecordingFragment.this.nameDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                            RecordingFragment.this.nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);
                            return;
                        }
                        return;
                    } else if (RecordingFragment.this.nameDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                        RecordingFragment.this.nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    validateName(s);
                }
            });
            // Save renames the file only when the new path differs from the old one ignoring case.
            // It then scans the new path, and the scan callback cleans MediaStore and reloads the
            // list. An empty name leaves the dialog open.
            this.nameDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.save),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newName = nameInput.getText()
                                    .toString();
                            if (newName != null && !newName.isEmpty()) {
                                String oldFile = RecordingFragment.this.recordDir + name + ".mp3";
                                String newFile = RecordingFragment.this.recordDir + newName + ".mp3";
                                switch (RecordingFragment.this.recordType) {
                                    case REC_TYPE_MP3:
                                        oldFile = RecordingFragment.this.recordDir + name + ".mp3";
                                        newFile = RecordingFragment.this.recordDir + newName + ".mp3";
                                        break;
                                    case REC_TYPE_WAV:
                                        oldFile = RecordingFragment.this.recordDir + name + ".wav";
                                        newFile = RecordingFragment.this.recordDir + newName + ".wav";
                                        break;
                                }
                                if (!oldFile.equalsIgnoreCase(newFile)) {
                                    try {
                                        // The new path goes through the same encode, normalize and
                                        // decode round trip as in cleanMissingFiles before it is
                                        // used as the target file.
                                        URI nfUri = new URI(URLEncoder.encode(newFile, "utf-8"));
                                        nfUri = nfUri.normalize();
                                        newFile = URLDecoder.decode(nfUri.toString(), "utf-8");
                                        File of = new File(oldFile);
                                        File nf = new File(newFile);
                                        if (of.exists()) {
                                            of.renameTo(nf);
                                        }
                                        if (!(activityRef == null || activityRef.get() == null)) {
                                            MediaScannerConnection.scanFile(activityRef.get()
                                                            .getApplicationContext(),
                                                    new String[]{newFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                                        @Override
                                                        public void onScanCompleted(String path, Uri uri) {
                                                            Logger.getInstance().logInfo(0, String.format("Scanned path %s -> URI = %s", path,
                                                                    uri.toString()));
                                                            RecordingFragment.this.cleanMissingFiles();
                                                        }
                                                    });
                                        }
                                    } catch (URISyntaxException | UnsupportedEncodingException e) {
                                        Logger.getInstance().logInfo(1, e.toString());
                                    }
                                }
                                dialog.dismiss();
                            }
                        }
                    });
            // The negative button on this dialog deletes the just-recorded file, not just the
            // dialog, then removes its MediaStore entry through cleanMissingFiles.
            this.nameDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.delete),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String path = RecordingFragment.this.recordDir + name + ".mp3";
                            switch (RecordingFragment.this.recordType) {
                                case REC_TYPE_MP3:
                                    path = RecordingFragment.this.recordDir + name + ".mp3";
                                    break;
                                case REC_TYPE_WAV:
                                    path = RecordingFragment.this.recordDir + name + ".wav";
                                    break;
                            }
                            File file = new File(path);
                            if (file.exists()) {
                                file.delete();
                            }
                            if (!(activityRef == null || activityRef.get() == null)) {
                                cleanMissingFiles();
                            }
                            dialog.cancel();
                        }
                    });
            // Prefills the current name with the cursor at the end. This fires validateName before
            // the dialog is shown.
            nameInput.setText(name);
            nameInput.setSelection(nameInput.length());
            View customTitle = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_common_title, null);
            ((TextView) customTitle.findViewById(R.id.txt_title)).setText(R.string.recording_list_title);
            this.nameDialog.setCustomTitle(customTitle);
            this.nameDialog.setView(view2);
            // Clearing the reference on dismiss lets the next finished recording open a new
            // dialog.
            this.nameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    RecordingFragment.this.nameDialog = null;
                }
            });
            this.nameDialog.show();
        }
    }

    /**
     * Rename dialog for an existing list entry, opened from the row popup menu. Unlike
     * showRenameDialog, its negative button only cancels, and it is not tracked in a field, so
     * several can be open.
     */
    private void showNameDialog(final String name) {
        final AlertDialog dialog = new AlertDialog.Builder(
                activityRef.get(),
                R.style.Dialog_BTApp)
                .create();
        final View view2 = LayoutInflater.from(activityRef.get())
                .inflate(R.layout.dialog_new_rec_file, null);
        final EditText nameInput = (EditText) view2.findViewById(R.id.new_recfile_name);
        nameInput.addTextChangedListener(new TextWatcher() {
            private void validateName(CharSequence s) {
                if (s.length() != 0) {
                    String path = RecordingFragment.this.recordDir + s + ".mp3";
                    switch (RecordingFragment.this.recordType) {
                        case REC_TYPE_MP3:
                            path = RecordingFragment.this.recordDir + s + ".mp3";
                            break;
                        case REC_TYPE_WAV:
                            path = RecordingFragment.this.recordDir + s + ".wav";
                            break;
                    }
                    File file = new File(path);
                    boolean valid = true;
                    // Same name rule as in showRenameDialog: the original name, ignoring case, or
                    // a name whose file does not yet exist.
                    if (!(name.equalsIgnoreCase(s.toString()) || !file.exists())) {
                        valid = false;
                    }
                    if (s.toString().contains("<") || s.toString().contains(">") || s.toString().contains(":") ||
                            s.toString().contains("\"") || s.toString().contains("/") || s.toString().contains("\\") || s.toString().contains("|") ||
                            s.toString().contains("?") || s.toString().contains("*") || s.toString().contains("'")) {
                        valid = false;
                    }
                    if (s.charAt(0) == '.') {
                        valid = false;
                    }
                    if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);
                        return;
                    }
                    return;
                } else if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateName(s);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = nameInput.getText()
                                .toString();
                        if (newName != null && !newName.isEmpty()) {
                            // Playback is paused before renaming so that the player does not hold
                            // the file being moved.
                            RecordingFragment.this.pausePlayback();
                            String oldFile = RecordingFragment.this.recordDir + name + ".mp3";
                            String newFile = RecordingFragment.this.recordDir + newName + ".mp3";
                            switch (RecordingFragment.this.recordType) {
                                case REC_TYPE_MP3:
                                    oldFile = RecordingFragment.this.recordDir + name + ".mp3";
                                    newFile = RecordingFragment.this.recordDir + newName + ".mp3";
                                    break;
                                case REC_TYPE_WAV:
                                    oldFile = RecordingFragment.this.recordDir + name + ".wav";
                                    newFile = RecordingFragment.this.recordDir + newName + ".wav";
                                    break;
                            }
                            if (!oldFile.equalsIgnoreCase(newFile)) {
                                try {
                                    URI nfUri = new URI(URLEncoder.encode(newFile, "utf-8"));
                                    nfUri = nfUri.normalize();
                                    newFile = URLDecoder.decode(nfUri.toString(), "utf-8");
                                    File of = new File(oldFile);
                                    File nf = new File(newFile);
                                    // A rename that fails is only logged; the scan still runs on
                                    // the new path, and cleanMissingFiles then removes any stale
                                    // row.
                                    if (of.exists() && !of.renameTo(nf)) {
                                        Logger.getInstance().logInfo(1, "rename file error");
                                    }
                                    if (RecordingFragment.this.activityRef != null && RecordingFragment.this.activityRef.get() != null) {
                                        MediaScannerConnection.scanFile(activityRef.get()
                                                        .getApplicationContext(),
                                                new String[]{newFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                                    @Override
                                                    public void onScanCompleted(String path, Uri uri) {
                                                        Logger.getInstance().logInfo(0, String.format("Scanned path %s -> URI = %s", path,
                                                                uri.toString()));
                                                        RecordingFragment.this.cleanMissingFiles();
                                                    }
                                                });
                                    }
                                } catch (URISyntaxException | UnsupportedEncodingException e) {
                                    Logger.getInstance().logInfo(1, e.toString());
                                }
                            }
                            dialog.dismiss();
                        }
                    }
                });
        // Cancel closes the dialog without touching any file.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        nameInput.setText(name);
        nameInput.setSelection(nameInput.length());
        View customTitle = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_common_title, null);
        ((TextView) customTitle.findViewById(R.id.txt_title)).setText(R.string.recording_list_title);
        dialog.setCustomTitle(customTitle);
        dialog.setView(view2);
        dialog.show();
    }

    /**
     * Sends a system-wide broadcast describing currentItem and the current player state. Nothing
     * is sent when no item is selected or the activity is gone.
     */
    private void sendPlayStateBroadcast(String action) {
        Intent msgIntent = new Intent(action);
        if (!(this.currentItem == null || activityRef == null || activityRef.get() == null)) {
            msgIntent.putExtra("id", Long.valueOf(this.currentItem.getId()));
            msgIntent.putExtra("artist", this.currentItem.getArtist());
            msgIntent.putExtra("album", this.currentItem.getAlbum());
            msgIntent.putExtra("track", this.currentItem.getTitle());
            msgIntent.putExtra("playing", isPlayerPlaying());
            msgIntent.putExtra("duration", this.currentItem.getDuration());
            msgIntent.putExtra("position", this.position);
            activityRef.get().sendBroadcast(msgIntent);
        }
    }


    /**
     * Lets the user choose a pad on the speaker for a WAV file, then sendFileToPad opens the send
     * dialog. The layout and the pads shown depend on the device's loaded pad set, and Next stays
     * disabled until a pad is tapped.
     */
    private void showSamplerPadDialog(final String filePath) {
        // Only one pad dialog is shown at a time; its dismiss listener clears padDialog and resets
        // selectedPad.
        if (this.padDialog == null || !this.padDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activityRef.get(),
                    R.style.Dialog_BTApp);
            View customTitle = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_common_title, null);
            ((TextView) customTitle.findViewById(R.id.txt_title)).setText(R.string.sampler_creator_select_pad);
            View view = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_samplercreator_pad_select, null);
            builder.setCustomTitle(customTitle)
                    .setView(view)
                    .setPositiveButton(R.string.next, (dialog, which) -> sendFileToPad(filePath, dialog, which))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dismissUserPlaylistLimitDialog(dialog, which));
            this.padDialog = builder.create();
            this.padDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    RecordingFragment.this.padDialog = null;
                    RecordingFragment.this.selectedPad = -1;
                }
            });
            if (view != null) {
                final List<Button> buttons = new ArrayList<>();
                // The three special buttons are always added, tagged 255, 254 and 253, which
                // sendFileToPad turns into send modes 2, 3 and 4. Numbered pads get tags 0 and up.
                Button broadcast = (Button) view.findViewById(R.id.sampler_creator_pad_wake_up_party);
                broadcast.setTag(Integer.valueOf(255));
                buttons.add(broadcast);
                Button acceleration = (Button) view.findViewById(R.id.sampler_creator_pad_party_accelerator);
                acceleration.setTag(Integer.valueOf(254));
                buttons.add(acceleration);
                Button climax = (Button) view.findViewById(R.id.sampler_creator_pad_party_accelerator_climax);
                climax.setTag(Integer.valueOf(253));
                buttons.add(climax);
                // Without a connected device no pad layout is chosen and no click listener is set,
                // so no pad can be selected and Next stays disabled.
                BTControllerService ctrl = LgxBoomBaseActivity.getBluetoothService();
                if (ctrl != null && ctrl.getConnectedDevice() != null) {
                    Button temp;
                    View sixControlLayout = view.findViewById(R.id.sampler_creator_pad_six_button_layout);
                    View fourControlLayout = view.findViewById(R.id.sampler_creator_pad_four_button_layout);
                    View threeControlLayout = view.findViewById(R.id.sampler_creator_pad_three_button_layout);
                    View eightControlLayout = view.findViewById(R.id.sampler_creator_pad_eight_button_layout);
                    // Pad sets 1 to 3 use the three-pad layout, 4 the four-pad layout, 7 and 8 the
                    // eight-pad layout, and any other value the six-pad layout.
                    switch (ctrl.getConnectedDevice().getLoadedPadSet()) {
                        case 1:
                        case 2:
                        case 3:
                            sixControlLayout.setVisibility(View.GONE);
                            fourControlLayout.setVisibility(View.GONE);
                            threeControlLayout.setVisibility(View.VISIBLE);
                            eightControlLayout.setVisibility(View.GONE);
                            Button three1 = (Button) view.findViewById(R.id.sampler_creator_three_pad1);
                            three1.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(1)));
                            three1.setTag(Integer.valueOf(0));
                            buttons.add(three1);
                            Button three2 = (Button) view.findViewById(R.id.sampler_creator_three_pad2);
                            three2.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(2)));
                            three2.setTag(Integer.valueOf(1));
                            buttons.add(three2);
                            Button three3 = (Button) view.findViewById(R.id.sampler_creator_three_pad3);
                            three3.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(3)));
                            three3.setTag(Integer.valueOf(2));
                            buttons.add(three3);
                            // Pad type 1 hides pads 2 and 3, pad type 2 hides pad 3
                            switch (ctrl.getConnectedDevice().getLoadedPadSet()) {
                                case 1:
                                    three2.setVisibility(View.GONE);
                                case 2:
                                    three3.setVisibility(View.GONE);
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            sixControlLayout.setVisibility(View.GONE);
                            fourControlLayout.setVisibility(View.VISIBLE);
                            threeControlLayout.setVisibility(View.GONE);
                            eightControlLayout.setVisibility(View.GONE);
                            Button four1 = (Button) view.findViewById(R.id.sampler_creator_four_pad1);
                            four1.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(1)));
                            four1.setTag(Integer.valueOf(0));
                            buttons.add(four1);
                            Button four2 = (Button) view.findViewById(R.id.sampler_creator_four_pad2);
                            four2.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(2)));
                            four2.setTag(Integer.valueOf(1));
                            buttons.add(four2);
                            Button four3 = (Button) view.findViewById(R.id.sampler_creator_four_pad3);
                            four3.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(3)));
                            four3.setTag(Integer.valueOf(2));
                            buttons.add(four3);
                            Button four4 = (Button) view.findViewById(R.id.sampler_creator_four_pad4);
                            four4.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(4)));
                            four4.setTag(Integer.valueOf(3));
                            buttons.add(four4);
                            break;
                        case 7:
                        case 8:
                            sixControlLayout.setVisibility(View.GONE);
                            fourControlLayout.setVisibility(View.GONE);
                            threeControlLayout.setVisibility(View.GONE);
                            eightControlLayout.setVisibility(View.VISIBLE);
                            Button eight1 = (Button) view.findViewById(R.id.sampler_creator_eight_pad1);
                            eight1.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(1)));
                            eight1.setTag(Integer.valueOf(0));
                            buttons.add(eight1);
                            Button eight2 = (Button) view.findViewById(R.id.sampler_creator_eight_pad2);
                            eight2.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(2)));
                            eight2.setTag(Integer.valueOf(1));
                            buttons.add(eight2);
                            Button eight3 = (Button) view.findViewById(R.id.sampler_creator_eight_pad3);
                            eight3.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(3)));
                            eight3.setTag(Integer.valueOf(2));
                            buttons.add(eight3);
                            Button eight4 = (Button) view.findViewById(R.id.sampler_creator_eight_pad4);
                            eight4.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(4)));
                            eight4.setTag(Integer.valueOf(3));
                            buttons.add(eight4);
                            Button eight5 = (Button) view.findViewById(R.id.sampler_creator_eight_pad5);
                            eight5.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(5)));
                            eight5.setTag(Integer.valueOf(4));
                            buttons.add(eight5);
                            Button eight6 = (Button) view.findViewById(R.id.sampler_creator_eight_pad6);
                            eight6.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(6)));
                            eight6.setTag(Integer.valueOf(5));
                            buttons.add(eight6);
                            Button eight7 = (Button) view.findViewById(R.id.sampler_creator_eight_pad7);
                            eight7.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(7)));
                            eight7.setTag(Integer.valueOf(6));
                            buttons.add(eight7);
                            temp = (Button) view.findViewById(R.id.sampler_creator_eight_pad8);
                            temp.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(8)));
                            temp.setTag(Integer.valueOf(7));
                            buttons.add(temp);
                            // Pad set 7 hides the eighth pad; pad set 8 shows all eight.
                            switch (ctrl.getConnectedDevice().getLoadedPadSet()) {
                                case 7:
                                    temp.setVisibility(View.GONE);
                                default:
                                    break;
                            }
                            break;
                        default:
                            sixControlLayout.setVisibility(View.VISIBLE);
                            fourControlLayout.setVisibility(View.GONE);
                            threeControlLayout.setVisibility(View.GONE);
                            eightControlLayout.setVisibility(View.GONE);
                            Button six1 = (Button) view.findViewById(R.id.sampler_creator_six_pad1);
                            six1.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(1)));
                            six1.setTag(Integer.valueOf(0));
                            buttons.add(six1);
                            Button six2 = (Button) view.findViewById(R.id.sampler_creator_six_pad2);
                            six2.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(2)));
                            six2.setTag(Integer.valueOf(1));
                            buttons.add(six2);
                            Button six3 = (Button) view.findViewById(R.id.sampler_creator_six_pad3);
                            six3.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(3)));
                            six3.setTag(Integer.valueOf(2));
                            buttons.add(six3);
                            Button six4 = (Button) view.findViewById(R.id.sampler_creator_six_pad4);
                            six4.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(4)));
                            six4.setTag(Integer.valueOf(3));
                            buttons.add(six4);
                            Button six5 = (Button) view.findViewById(R.id.sampler_creator_six_pad5);
                            six5.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(5)));
                            six5.setTag(Integer.valueOf(4));
                            buttons.add(six5);
                            temp = (Button) view.findViewById(R.id.sampler_creator_six_pad6);
                            temp.setText(getString(R.string.dj_mode_user_num, Integer.valueOf(6)));
                            temp.setTag(Integer.valueOf(5));
                            buttons.add(temp);
                            // The default layout hides its sixth pad only for pad set 5.
                            switch (ctrl.getConnectedDevice().getLoadedPadSet()) {
                                case 5:
                                    temp.setVisibility(View.GONE);
                                default:
                                    break;
                            }
                    }
                    // The special buttons are hidden unless the device reports the matching slot
                    // group flag; flag 36 governs two buttons together.
                    if (!ctrl.getConnectedDevice().isSlotGroupFlagSet(23)) {
                        broadcast.setVisibility(View.GONE);
                    }
                    if (!ctrl.getConnectedDevice().isSlotGroupFlagSet(36)) {
                        acceleration.setVisibility(View.GONE);
                        climax.setVisibility(View.GONE);
                    }
                    // Selecting a pad highlights only the button whose tag equals the tapped one
                    // and stores that tag. Tags are never -1, so any tap enables Next.
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (Button button : buttons) {
                                if (v.getTag()
                                        .equals(button.getTag())) {
                                    button.setSelected(true);
                                } else {
                                    button.setSelected(false);
                                }
                            }
                            RecordingFragment.this.selectedPad = (int) v.getTag();
                            if (RecordingFragment.this.padDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                                if (RecordingFragment.this.selectedPad != -1) {
                                    RecordingFragment.this.padDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                } else {
                                    RecordingFragment.this.padDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                }
                            }
                        }
                    };
                    for (Button button : buttons) {
                        button.setOnClickListener(onClickListener);
                    }
                }
            }
            // The positive button is disabled only after show, because getButton returns null
            // before the dialog is shown.
            this.padDialog.show();
            if (this.padDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                this.padDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        }
    }

    public SeekBar getMiniSeekBar() {
        return this.miniSeekBar;
    }

    /**
     * Reports that local playback started. The broadcast and the SPP request with argument 10 are
     * sent only when no device is connected or its codec type is 7, and the request itself also
     * needs a connected device. The work is posted to the UI thread.
     */
    public void notifyPlayStarted() {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BTControllerService ctrl = LgxBoomBaseActivity.getBluetoothService();
                    if (ctrl == null || ctrl.getConnectedDevice() == null || ctrl.getConnectedDevice().getCodecType() == 7) {
                        RecordingFragment.this.sendPlayStateBroadcast("com.android.music.playstatechanged");
                        if (!(ctrl == null || ctrl.getConnectedDevice() == null)) {
                            ctrl.sendSppRequest(7, 10);
                        }
                    }
                }
            });
        }
    }

    /**
     * Counterpart of notifyPlayStarted for pauses; it sends the same broadcast and an SPP request
     * with argument 11 under the same conditions.
     */
    public void notifyPlayStopped() {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BTControllerService ctrl = LgxBoomBaseActivity.getBluetoothService();
                    if (ctrl == null || ctrl.getConnectedDevice() == null || ctrl.getConnectedDevice().getCodecType() == 7) {
                        RecordingFragment.this.sendPlayStateBroadcast("com.android.music.playstatechanged");
                        if (!(ctrl == null || ctrl.getConnectedDevice() == null)) {
                            ctrl.sendSppRequest(7, 11);
                        }
                    }
                }
            });
        }
    }

    /**
     * Query for the list: non-zero is_music rows whose path contains recordDir, newest first by
     * date_added. recordDir must already be set, because the pattern is built when the loader is
     * created.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(activityRef.get(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaColumns, "is_music <>? AND _data like ?", new String[]{
                "0", "%" + this.recordDir + "%"}, "date_added DESC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> e) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> e, Cursor c) {
        // A finished load means storage is readable, so the list replaces the permission prompt
        // that onPadsChanged may have shown.
        if (this.fullLayout != null && this.permissionView != null) {
            this.fullLayout.setVisibility(View.VISIBLE);
            this.permissionView.setVisibility(View.GONE);
        }
        if (c != null) {
            int m = c.getColumnIndex("_data");
            // The shared list is cleared in place, so the adapter keeps the same reference.
            this.items.clear();
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String srcFileName = this.recordDir;
                    String ugName = c.getString(m);
                    // Keeps only the part of the path after recordDir. For example,
                    // ".../soundcapsule/old/a.mp3" becomes "old/a.mp3" and is skipped because of
                    // the slash, while ".../soundcapsule/a.mp3" becomes "a.mp3" and is kept for
                    // MP3.
                    ugName = ugName.substring(ugName.indexOf((srcFileName)) + srcFileName.length());
                    switch (this.recordType) {
                        case REC_TYPE_MP3:
                            // Files in subfolders and files without this type's extension are left
                            // out, so each screen lists only its own type.
                            if (ugName.indexOf("/") != -1 || !ugName.contains(".mp3")) {
                                break;
                            }
                            this.items.add(createItem(c));
                            break;
                        case REC_TYPE_WAV:
                            if (ugName.indexOf("/") != -1 || !ugName.contains(".wav")) {
                                break;
                            }
                            this.items.add(createItem(c));
                            break;
                    }
                    c.moveToNext();
                }
            }
        }
        // Runs even when the cursor is null, so the adapter always reflects the cleared or rebuilt
        // list. The adapter must exist, which onCreateView ensures when the activity is present.
        this.adapter.refresh();
    }

    /**
     * Builds a Song from the current cursor row, looking up each column by name from mediaColumns.
     * The data path is stored as a parsed URI and is read back as a plain path by startPlayback.
     */
    protected Song createItem(Cursor c) {
        int i = c.getColumnIndex("_id");
        int j = c.getColumnIndex("title");
        int k = c.getColumnIndex("artist");
        int l = c.getColumnIndex("album");
        int m = c.getColumnIndex("duration");
        int n = c.getColumnIndex("album_id");
        int p = c.getColumnIndex("_data");
        int q = c.getColumnIndex("_size");
        int r =
                c.getColumnIndex("mime_type");
        return new Song(c.getLong(i),
                c.getString(j),
                c.getString(l),
                null,
                c.getString(k),
                c.getLong(m),
                c.getLong(n),
                Uri.parse(c.getString(p)),
                c.getLong(q),
                c.getString(r));
    }

    /**
     * MP3 shows the recording title; WAV and any unknown type show the sampler title.
     */
    protected String getTitleText() {
        switch (this.recordType) {
            case REC_TYPE_MP3:
                return getString(R.string.navigation_recording);
            case REC_TYPE_WAV:
                return getString(R.string.sampler_creator);
            default:
                return getString(R.string.sampler_creator);
        }
    }

    /**
     * Attached by the adapter for the row being played. It sets the icon from the current state
     * and handles clicks. Accessibility events are initialized only for types 32768, 65536 and
     * 128; others are left bare.
     */
    public void setMiniPlayButton(ImageButton button) {
        this.miniPlayButton = button;
        if (this.miniPlayButton != null) {
            this.miniPlayButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                    if (event.getEventType() == 32768 || event.getEventType() == 65536 || event.getEventType
                            () == 128) {
                        super.onInitializeAccessibilityEvent(host, event);
                    }
                }
            });
            if (isUiPlaying()) {
                this.miniPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_pause);
                this.miniPlayButton.setContentDescription(getString(R.string.label_pause));
            } else {
                this.miniPlayButton.setImageResource(R.drawable.bt_btn_miniplayer_play);
                this.miniPlayButton.setContentDescription(getString(R.string.label_play));
            }
            this.miniPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is switched right away for quick feedback; the pause or play that
                    // follows then redraws the mini player from the real state.
                    if (RecordingFragment.this.isUiPlaying()) {
                        if (v instanceof ImageButton) {
                            ((ImageButton) v).setImageResource(R.drawable.bt_btn_miniplayer_play);
                        }
                        RecordingFragment.this.pausePlayback();
                        return;
                    }
                    if (v instanceof ImageButton) {
                        ((ImageButton) v).setImageResource(R.drawable.bt_btn_miniplayer_pause);
                    }
                    RecordingFragment.this.togglePlayback();
                }
            });
        }
    }

    /**
     * Requires currentItem to be non-null, because the bar's maximum is the item's duration in
     * milliseconds. Only the user's release of the thumb seeks, through seekListener.
     */
    public void setMiniSeekBar(SeekBar seekBar) {
        this.miniSeekBar = seekBar;
        if (this.miniSeekBar != null) {
            this.miniSeekBar.setMax((int) this.currentItem.getDuration());
            this.miniSeekBar.setProgress((int) this.position);
            this.miniSeekBar.setOnSeekBarChangeListener(this.seekListener);
            this.miniSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                    super.onInitializeAccessibilityEvent(host, event);
                    // The class name is cleared on both events and node info, so accessibility
                    // services announce the custom time description rather than a generic seek
                    // bar.
                    event.setClassName(null);
                }

                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(null);
                    info.setContentDescription(RecordingFragment.this.getString(R.string.label_player_time,
                            AppUtils.formatDurationLocalized(RecordingFragment.this.activityRef
                                    .get(), (long) RecordingFragment.this.miniSeekBar.getMax()),
                            AppUtils.formatDurationLocalized(RecordingFragment.this.activityRef
                                    .get(), (long) RecordingFragment.this.miniSeekBar.getProgress())));
                }
            });
        }
    }

    /**
     * Shows the stored position at once, so a paused item displays its resume point.
     */
    public void setMiniTimeView(TextView timeView) {
        this.miniTimeView = timeView;
        if (this.miniTimeView != null) {
            this.miniTimeView.setText(AppUtils.formatDuration(this.position));
        }
    }

    /**
     * Swaps the list for the permission prompt. onActivityCreated calls it when permissions are
     * missing, and onLoadFinished swaps back.
     */
    public void onPadsChanged() {
        if (this.fullLayout != null && this.permissionView != null) {
            this.fullLayout.setVisibility(View.GONE);
            this.permissionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before prepare completes only position is stored; onPrepared then seeks to it. After that,
     * the player seeks immediately.
     */
    public void seekTo(long pos) {
        if (this.prepared) {
            this.player.seekTo((int) pos);
        }
        this.position = pos;
    }

    /**
     * Schedules one progressRunnable after progressInterval ms. removeCallbacks first ensures at
     * most one update is pending, even if this is called repeatedly.
     */
    protected void startProgressUpdates() {
        synchronized (this.lock) {
            synchronized (progressRunning) {
                progressRunning.set(true);
                this.progressHandler.removeCallbacks(this.progressRunnable);
                this.progressHandler.postDelayed(this.progressRunnable,
                        (long) this.progressInterval);
            }
        }
    }

    /**
     * Cancels the pending update. Because updatePosition reschedules itself, the loop ends here or
     * when the player stops playing.
     */
    protected void stopProgressUpdates() {
        synchronized (this.lock) {
            synchronized (progressRunning) {
                progressRunning.set(false);
                this.progressHandler.removeCallbacks(this.progressRunnable);
            }
        }
    }

    /**
     * Reacts to recorder messages by their what code. 0 means recording started, 1 means it
     * finished normally, 3 to 8 are errors, 9 is insufficient storage and 800 is a file open
     * error. Each ending resets the timer, restores the UI and the screen flag, and scans the file
     * where there is one.
     */
    public void handleRecorderMessage(Message msg) {
        Context as;
        String[] paths;
        MediaScannerConnection.OnScanCompletedListener listener;
        switch (msg.what) {
            case 0:
                // Any old timer is stopped before a new one starts, so only one thread updates
                // elapsed at a time.
                if (this.timer != null) {
                    this.timer.stopTimer();
                    this.timer = null;
                }
                this.timer = new RecordingTimer();
                this.timer.start();
                if (this.adapter != null) {
                    this.adapter.setRecording(true);
                }
                updateRecordUi();
                if (!(activityRef == null || activityRef.get() == null)) {
                    // 128 is the window flag that keeps the screen on while recording. It is
                    // cleared again when recording finishes or stops with an error.
                    activityRef.get().getWindow().addFlags(128);
                    return;
                }
                return;
            // Normal finish: the file is scanned into MediaStore, and the scan callback cleans
            // stale rows and reloads the list.
            case 1:
                if (this.timer != null) {
                    this.timer.stopTimer();
                    this.timer = null;
                }
                updateRecordUi();
                if (!(activityRef == null || activityRef.get() == null)) {
                    activityRef.get().getWindow().clearFlags(128);
                }
                if (!(activityRef == null || activityRef.get() == null)) {
                    MediaScannerConnection.scanFile(activityRef.get().getApplicationContext(), new String[]{this.recordingPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Logger.getInstance().logInfo(0, String.format("Scanned path %s -> URI = %s", path, uri.toString()));
                            RecordingFragment.this.cleanMissingFiles();
                        }
                    });
                }
                // The rename prompt appears only when this fragment's activity is the one in
                // front, so a recording that ends in the background does not open a dialog.
                if (LgxBoomBaseActivity.getCurrentActivity() != null && LgxBoomBaseActivity.getCurrentActivity() == getActivity()) {
                    // Takes the file name without the folder and without its 4-character
                    // extension. For example, "/x/rec_1.mp3" gives "rec_1".
                    String filename = this.recordingPath.substring(this.recordingPath.lastIndexOf("/") + 1, this.recordingPath.length() - 4);
                    showRenameDialog(filename);
                    return;
                }
                return;
            // Error codes show an error toast. A partial file, if one was written, is still
            // scanned so that it shows up in the list.
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                showToastResource(R.string.recording_error);
                if (this.timer != null) {
                    this.timer.stopTimer();
                    this.timer = null;
                }
                updateRecordUi();
                if (!(activityRef == null || activityRef.get() == null)) {
                    activityRef.get().getWindow().clearFlags(128);
                    if (!(this.recordingPath == null || this.recordingPath.isEmpty())) {
                        File f = new File(this.recordingPath);
                        if (f.exists()) {
                            as = activityRef.get().getApplicationContext();
                            paths = new String[]{this.recordingPath};
                            listener =
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            Logger.getInstance().logInfo(0, String.format("Scanned path %s -> URI = %s", path,
                                                    uri.toString()));
                                            RecordingFragment.this.cleanMissingFiles();
                                        }
                                    };
                            MediaScannerConnection.scanFile(as, paths, null, listener);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            // Same cleanup as the error codes, but with a toast about insufficient storage;
            // whatever was recorded so far is scanned and kept.
            case 9:
                showToastResource(R.string.recording_complete_insufficient_storage);
                if (this.timer != null) {
                    this.timer.stopTimer();
                    this.timer = null;
                }
                updateRecordUi();
                if (!(activityRef == null || activityRef.get() == null)) {
                    activityRef.get().getWindow().clearFlags(128);
                    if (!(this.recordingPath == null || this.recordingPath.isEmpty())) {
                        File f = new File(this.recordingPath);
                        if (f.exists()) {
                            as = activityRef.get().getApplicationContext();
                            paths = new String[]{this.recordingPath};
                            listener =
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            Logger.getInstance().logInfo(0, String.format("Scanned path %s -> URI = %s", path,
                                                    uri.toString()));
                                            RecordingFragment.this.cleanMissingFiles();
                                        }
                                    };
                            MediaScannerConnection.scanFile(as, paths, null, listener);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            // Only a toast is shown for code 800; the timer, UI and screen flag are left as they
            // are.
            case 800:
                showToastResource(R.string.file_open_error);
                return;
            default:
                return;
        }
    }

    /**
     * restartLoader drops the old query, so a changed recordDir or a rescanned file takes effect
     * at once.
     */
    protected void reloadRecordings() {
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Ignored while recording. Tapping the selected item again clears the selection and stops it;
     * tapping another item selects it from position zero and starts playback.
     */
    public void selectItem(Song item) {
        if ((this.mp3Recorder == null || !this.mp3Recorder.isRecording()) &&
                (this.wavRecorder == null || !this.wavRecorder.isRecording())) {
            if (this.currentItem == null || this.currentItem.compareTo(item) != 0) {
                this.currentItem = item;
                this.position = 0;
                togglePlayback();
                if (this.adapter != null) {
                    this.adapter.refresh();
                    return;
                }
                return;
            }
            clearSelection();
        }
    }

    /**
     * Where playback happens depends on the connection. Without a device, or with codec type 7,
     * the file plays locally. Otherwise the speaker is commanded: if its recording is done, an SPP
     * command is sent, plus request 84 when slot group flag 7 is set; if not, the activity
     * switches function and starts the status timer.
     */
    public void togglePlayback() {
        BTControllerService ctrl = LgxBoomBaseActivity.getBluetoothService();
        if (this.currentItem != null) {
            if (ctrl == null || ctrl.getConnectedDevice() == null || ctrl.getConnectedDevice().getCodecType() == 7) {
                LgxBoomBaseActivity.setSpeakerPlayback(false);
                startPlayback();
            } else {
                if (ctrl.getConnectedDevice().isRecordDone()) {
                    ctrl.sendSppCommand(0, 1, 7);
                    if (ctrl.getConnectedDevice().isSlotGroupFlagSet(7)) {
                        ctrl.sendSppRequest(ctrl.getConnectedDevice().getCodecType(), 84);
                    }
                } else {
                    activityRef.get().setFunctionChangeState(2);
                    activityRef.get().sendCommand((byte) 7);
                    startStatusTimer();
                }
                LgxBoomBaseActivity.setSpeakerPlayback(true);
            }
        }
    }

    /**
     * Stops playback but keeps the item selected, rewinding both the player and the stored
     * position to zero.
     */
    public void stopPlayback() {
        stopProgressUpdates();
        LgxBoomBaseActivity.setSpeakerPlayback(false);
        if (this.prepared) {
            this.player.seekTo(0);
            this.player.stop();
            this.playRequested = false;
            this.prepared = false;
        }
        this.audioManager.abandonAudioFocus(this);
        if (this.adapter != null) {
            this.adapter.refresh();
        }
        this.position = 0;
        updateMiniPlayer();
    }

    /**
     * Like stopPlayback, and it also drops currentItem and detaches all mini player views. Later
     * updateMiniPlayer calls do nothing until the adapter attaches new views.
     */
    public void clearSelection() {
        stopProgressUpdates();
        LgxBoomBaseActivity.setSpeakerPlayback(false);
        if (this.prepared) {
            this.player.seekTo(0);
            this.player.stop();
            this.playRequested = false;
            this.prepared = false;
        }
        this.audioManager.abandonAudioFocus(this);
        this.currentItem = null;
        this.position = 0;
        // These views belong to the previously selected row, so they must not be driven after the
        // selection changes.
        this.miniPlayButton = null;
        this.miniSeekBar = null;
        this.miniTimeView = null;
        if (this.adapter != null) {
            this.adapter.refresh();
        }
    }

    /**
     * Pauses only when prepared. playRequested is cleared in every case, so a pause during prepare
     * is kept in the UI state, though onPrepared still starts playback. It always returns true.
     */
    public boolean pausePlayback() {
        if (!(this.player == null || !this.prepared)) {
            this.player.pause();
            stopProgressUpdates();
            notifyPlayStopped();
        }
        this.playRequested = false;
        LgxBoomBaseActivity.setSpeakerPlayback(false);
        if (this.adapter != null) {
            this.adapter.refresh();
        }
        updateMiniPlayer();
        return true;
    }

    public Song getCurrentItem() {
        return this.currentItem;
    }

    /**
     * True only when the player is actually playing and the user asked for it; this drives both
     * play button icons.
     */
    public boolean isUiPlaying() {
        return isPlayerPlaying() && this.playRequested;
    }

    /**
     * Only permanent or transient loss of focus pauses playback. Regaining focus does not resume
     * it, and ducking is ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pausePlayback();
                return;
            default:
                return;
        }
    }

    /**
     * Body of the progress loop: while the player plays it copies the current position into
     * position and the mini player, then reschedules itself. Once the player stops, no further
     * update is scheduled.
     */
    public void updatePosition() {
        if (this.player != null && this.player.isPlaying()) {
            if (this.playRequested) {
                this.position = (long) this.player.getCurrentPosition();
                updateMiniPlayer();
            }
            startProgressUpdates();
        }
    }

    /**
     * Runs on progressHandler, which is created with the thread that builds the fragment, the main
     * thread.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            RecordingFragment.this.updatePosition();
        }
    };
    protected int progressInterval = 250;
    private Handler progressHandler = new Handler();
    /**
     * Only releasing the thumb seeks. While dragging the player keeps its position, and the loop
     * may move the bar back until the thumb is released.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            long sbPos = (long) seekBar.getProgress();
            RecordingFragment.this.seekTo(sbPos);
            RecordingFragment.this.updateMiniPlayer();
            seekBar.setContentDescription(RecordingFragment.this.getString(R.string.label_player_time,
                    AppUtils.formatDurationLocalized(RecordingFragment.this.activityRef
                            .get(), (long) seekBar.getMax()),
                    AppUtils.formatDurationLocalized(RecordingFragment.this.activityRef
                            .get(), (long) seekBar.getProgress())));
        }
    };

    /**
     * False when no player exists, for example between onPause and onResume.
     */
    public boolean isPlayerPlaying() {
        if (this.player != null) {
            return this.player.isPlaying();
        }
        return false;
    }

    /**
     * True while either recorder reports that it is recording.
     */
    public boolean isRecording() {
        return (this.mp3Recorder != null && this.mp3Recorder.isRecording()) || (this.wavRecorder != null && this.wavRecorder.isRecording());
    }

    /**
     * Formats milliseconds as HH:MM:SS, with each field padded to two digits. For example, 3725000
     * ms gives 3725 seconds, so h = 1, m = 125 / 60 = 2 and s = 3725 % 60 = 5, producing
     * "01:02:05". Hours above 99 are printed in full.
     */
    public String formatTime(long time) {
        int time1 = (int) (time / 1000);
        int h = time1 / 3600;
        int time2 = time1 % 3600;
        int m = time2 / 60;
        int s = time1 % 60;
        StringBuilder sb = new StringBuilder();
        if (h < 10) {
            sb.append("0");
        }
        sb.append(h);
        sb.append(":");
        if (m < 10) {
            sb.append("0");
        }
        sb.append(m);
        sb.append(":");
        if (s < 10) {
            sb.append("0");
        }
        sb.append(s);
        return sb.toString();
    }

    /**
     * Every message is passed on through postMessage. Message 51 first returns to the main
     * activity when the home screen is visible, and if that step throws, the message is still
     * posted once from the catch block.
     */
    @Override
    public void dispatchMessage(Message msg) {
        try {
            if (msg.what != 51) {
                postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
            } else {
                if (LgxBoomBaseActivity.isHomeVisible() && getActivity() != null) {
                    ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                }
                postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
            }
        } catch (Exception e) {
            e.printStackTrace();
            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
        }
    }

    public ImageButton getMiniPlayButton() {
        return miniPlayButton;
    }

    /**
     * With both permissions the list loader is started, or restarted after a configuration change
     * so it uses the current recordDir. Without them the permission prompt is shown.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (PermissionUtils.hasReadStoragePermission(getContext()) && PermissionUtils.hasRecordAudioPermission(getContext())) {
            if (savedInstanceState == null) {
                getLoaderManager().initLoader(0, null, this);
            } else {
                getLoaderManager().restartLoader(0, null, this);
            }
        } else {
            onPadsChanged();
        }
    }

    /**
     * Opens the row popup menu and removes or disables the speaker actions for this device and
     * type. The row position is taken from the view tag so that onMenuItemClick can find the song.
     */
    @Override
    public void onClick(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.getMenuInflater().inflate(menuId, popupMenu.getMenu());
        BTControllerService ctrl = LgxBoomBaseActivity.getBluetoothService();
        String lang = Locale.getDefault().getLanguage();
        if (ctrl == null || ctrl.getConnectedDevice() == null) {
            popupMenu.getMenu().removeItem(R.id.send_file_to_speaker);
            popupMenu.getMenu().removeItem(R.id.send_sampler_creator_file_to_speaker);
        } else {
            // Sending to the speaker stays only for MP3 recordings, on a device with slot group
            // flag 9, and when the default language is Korean.
            if (!ctrl.getConnectedDevice().isSlotGroupFlagSet(9) || !lang.equalsIgnoreCase(Locale.KOREAN.getLanguage()) || this.recordType != REC_TYPE_MP3) {
                popupMenu.getMenu().removeItem(R.id.send_file_to_speaker);
            }
            // The sampler send entry needs flag 18 and the WAV type. It stays visible but disabled
            // while party mode or mix is on, or while source value 48, 64 or 65 equals 6.
            if (!ctrl.getConnectedDevice().isSlotGroupFlagSet(18) || this.recordType != REC_TYPE_WAV) {
                popupMenu.getMenu().removeItem(R.id.send_sampler_creator_file_to_speaker);
            } else if (ctrl.getConnectedDevice().isPartyMode() || ctrl.getConnectedDevice().isMixOn() || ctrl.getConnectedDevice().getSourceValue((byte) 48) == 6 || ctrl.getConnectedDevice().getSourceValue((byte) 64) == 6 || ctrl
                    .getConnectedDevice().getSourceValue((byte) 65) == 6) {
                popupMenu.getMenu().findItem(R.id.send_sampler_creator_file_to_speaker).setEnabled(false);
            }
        }
        // A row without a position tag leaves selectedPosition at -1, so every menu choice falls
        // through to the base class.
        Object holder = v.getTag(R.id.TAG_MEDIA_LIST_POSITION);
        if (holder != null) {
            this.selectedPosition = (int) holder;
        } else {
            this.selectedPosition = -1;
        }
        popupMenu.show();
    }

    /**
     * Handles the row actions for the song at selectedPosition. Rename strips the 4-character
     * extension from the path before showing it; unknown items or a missing song go to the base
     * class.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (this.selectedPosition >= 0) {
            Song selectedSong = getItem(this.selectedPosition);
            if (selectedSong != null) {
                switch (item.getItemId()) {
                    case R.id.change_name:
                        showNameDialog(selectedSong.getDataPath()
                                .substring(selectedSong.getDataPath()
                                        .lastIndexOf("/") + 1, selectedSong.getDataPath()
                                        .length() - 4));
                        return true;
                    case R.id.delete:
                        confirmDelete(selectedSong.getDataPath());
                        return true;
                    case R.id.send_file_to_speaker:
                        activityRef.get().showFileConfirmDialog(selectedSong.getDataPath(), 0);
                        return true;
                    case R.id.send_sampler_creator_file_to_speaker:
                        showSamplerPadDialog(selectedSong.getDataPath());
                        return true;
                }
            }
        }
        return super.onMenuItemClick(item);
    }

    /**
     * Leaving the screen stops any recording and its timer and releases the player. Recording and
     * playback do not continue in the background, and onResume builds a new player.
     */
    @Override
    public void onPause() {
        super.onPause();
        if ((this.mp3Recorder != null && this.mp3Recorder.isRecording()) || (this.wavRecorder != null && this.wavRecorder.isRecording())) {
            if (this.mp3Recorder != null && this.mp3Recorder.isRecording()) {
                this.mp3Recorder.stop();
                this.mp3Recorder = null;
            }
            if (this.wavRecorder != null && this.wavRecorder.isRecording()) {
                this.wavRecorder.stop();
                this.wavRecorder = null;
            }
            if (this.timer != null) {
                this.timer.stopTimer();
                this.timer = null;
            }
        }
        // Flags are cleared before the release, so no later call treats the released player as
        // prepared.
        this.prepared = false;
        this.playRequested = false;
        if (this.player != null) {
            this.player.stop();
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Reloads the list once both storage-read and record-audio are granted, counting grants from
     * this result (0 is PackageManager.PERMISSION_GRANTED) as well as those already held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int rd = 0;
        int ra = 0;
        int len = grantResults.length;
        for (int i = 0; i < len; i++) {
            switch (permissions[i]) {
                case "android.permission.READ_EXTERNAL_STORAGE":
                    if (grantResults[i] == 0) {
                        rd = 1;
                        break;
                    }
                    break;
                case "android.permission.RECORD_AUDIO":
                    if (grantResults[i] == 0) {
                        ra = 1;
                        break;
                    }
                    break;
            }
        }
        if (activityRef != null && activityRef.get() != null && (PermissionUtils.hasReadStoragePermission(activityRef.get()) || rd != 0) && (PermissionUtils.hasRecordAudioPermission(activityRef.get()) || ra != 0)) {
            reloadRecordings();
        }
    }

    /**
     * An MP3-type screen closes itself, returning to the main activity, when the default language
     * is not Korean. The rename dialog left open from before the pause is dismissed, and a new
     * player is created.
     */
    @Override
    public void onResume() {
        super.onResume();
        String lang = Locale.getDefault().getLanguage();
        if (!(activityRef == null || activityRef.get() == null || this.recordType != 0 || lang.equalsIgnoreCase(Locale.KOREAN.getLanguage()))) {
            activityRef.get().returnToMainActivity();
        }
        if (this.nameDialog != null && this.nameDialog.isShowing()) {
            this.nameDialog.dismiss();
        }
        initPlayer();
        updateRecordUi();
    }

    /**
     * Asks for storage and record-audio permissions when either is missing and
     * PermissionUtils.storageGranted is false. The first time, both groups are always requested.
     * After that, a group is requested again only if the system says a rationale should be shown;
     * when neither qualifies, the activity's permission dialog is shown.
     */
    @Override
    public void onStart() {
        if (activityRef != null && activityRef.get() != null) {
            if (!PermissionUtils.hasReadStoragePermission(activityRef.get()) || !PermissionUtils.hasRecordAudioPermission(activityRef.get())) {
                if (!PermissionUtils.storageGranted) {
                    List<String> needRequest = new ArrayList<String>();
                    boolean rd = true;
                    boolean ra = true;
                    // The stored flag records that this permission was requested before, so later
                    // starts use shouldShowRequestPermissionRationale instead of asking without
                    // limit.
                    if (prefs.getBoolean("display_check_request_permission_for_external_storage", false)) {
                        rd = ActivityCompat.shouldShowRequestPermissionRationale(activityRef.get(), PermissionUtils.requiredPermissions[0]);
                    }
                    if (prefs.getBoolean("display_check_request_permission_for_record_audio", false)) {
                        ra = ActivityCompat.shouldShowRequestPermissionRationale(activityRef.get(), PermissionUtils.requiredPermissions[3]);
                    }
                    // Storage adds requiredPermissions entries 0 and 1 and record-audio adds entry
                    // 3; the request goes out with request code 5.
                    if (rd) {
                        needRequest.add(PermissionUtils.requiredPermissions[0]);
                        needRequest.add(PermissionUtils.requiredPermissions[1]);
                        prefs.edit().putBoolean("display_check_request_permission_for_external_storage", true).apply();
                    }
                    if (ra) {
                        needRequest.add(PermissionUtils.requiredPermissions[3]);
                        prefs.edit().putBoolean("display_check_request_permission_for_record_audio", true).apply();
                    }
                    if (needRequest.size() > 0) {
                        requestPermissionsWithFlag(needRequest.toArray(new String[needRequest.size()]), 5, true);
                    } else {
                        activityRef.get().showPermissionDialog();
                    }
                }
            } else if (PermissionUtils.permissionsEnabled) {
                // When everything is already granted, the list is reloaded on each start only if
                // PermissionUtils.permissionsEnabled is set.
                reloadRecordings();
            }
        }
        super.onStart();
    }

    /**
     * Balances the receiver registration from onCreate; this needs a live activity reference at
     * destroy time.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activityRef.get())
                .unregisterReceiver(this.updateReceiver);
    }

    public TextView getMiniTimeView() {
        return miniTimeView;
    }
}
