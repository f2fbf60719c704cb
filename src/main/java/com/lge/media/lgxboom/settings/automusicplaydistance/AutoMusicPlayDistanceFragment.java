/*
 * Runs the distance-sensitivity screen for auto music play. A seek bar from 0 to 12 sets a
 * signal-strength threshold, which is stored as "seamless_play.rssi_threshold" and passed to
 * PlaybackService. onStart registers a Bluetooth state receiver and this fragment as a
 * BleSeamlessClient listener, then calls sendStart; onStop reverses those registrations and calls
 * the BasePlaybackService reset methods. onDetection compares each reported speaker with the
 * threshold and posts messages to DistanceStatusHandler, which updates the detected-speaker text
 * and schedules its own clearing. The screen closes when Bluetooth turns off, when a prerequisite
 * is missing at start, or after two minutes without interaction.
 */
package com.lge.media.lgxboom.settings.automusicplaydistance;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.BleSeamlessClient;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.SpeakerDevice;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.util.SoundPlayer;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.playback.PlaybackService;
import com.lge.media.lgxboom.settings.automusicplaydistance.help.AutoMusicPlayDistanceHelpActivity;
import com.lge.media.lgxboom.util.PermissionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AutoMusicPlayDistanceFragment extends BaseMusicFragment implements AdapterView.OnItemClickListener,
        BleSeamlessClient.SeamlessListener {
    public static final String TAG = "a";


    private ImageView distanceIcon1;
    private ImageView distanceIcon2;
    private ImageView distanceIcon3;
    private ImageView distanceIcon4;
    private ImageView distanceIcon5;
    private ImageView phoneIcon;

    private TextView detectedSpeakerText = null;

    private TextView thresholdText = null;
    private TextView detectResultText = null;
    private SeekBar sensitivitySeekBar;
    private int rssiThreshold;

    private BleSeamlessClient seamlessService = null;

    /**
     * resetTimeout posts this as an inactivity timer; when it fires, it leaves the screen with a
     * back press.
     */
    private Runnable backPressRunnable = new Runnable() {
        @Override
        public void run() {
            getActivity().onBackPressed();
        }
    };

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // If the extra is missing, the default of -1 matches neither state, so the
                // broadcast is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_TURNING_OFF
                        || state == BluetoothAdapter.STATE_OFF) {
                    // Bluetooth disabled. Leave the screen.
                    getActivity().onBackPressed();
                }
            }
        }
    };

    /**
     * Holds the fragment weakly so queued or delayed messages do not keep it alive; a message that
     * arrives after the fragment is collected is dropped.
     */
    private static class DistanceStatusHandler extends Handler {
        private WeakReference<AutoMusicPlayDistanceFragment> activityRef;

        public DistanceStatusHandler(AutoMusicPlayDistanceFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AutoMusicPlayDistanceFragment fragment = activityRef.get();
            if (fragment == null) {
                return;
            }

            // Message 3 shows a detected speaker's name, 4 shows the not-detected result, and 2
            // clears the name; 1 is scheduled but falls to default and does nothing here.
            switch (msg.what) {
                case 2:
                    fragment.detectedSpeakerText.setText("");
                    fragment.detectedSpeakerText.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    long messageDelay = 625L;

                    // arg1 carries the speaker's model code. Model code 2 shows the name in blue
                    // and keeps it for 1350 ms; any other code shows it in light gray and clears
                    // it after 625 ms.
                    if (msg.arg1 != 2) {
                        fragment.detectedSpeakerText.setTextColor(Color.LTGRAY);
                        sendEmptyMessageDelayed(2, messageDelay);
                    } else {
                        fragment.detectedSpeakerText.setTextColor(Color.BLUE);
                        sendEmptyMessageDelayed(2, 1350L);
                    }
                    sendEmptyMessageDelayed(1, messageDelay);

                    fragment.detectedSpeakerText.setText((String) msg.obj);
                    fragment.detectedSpeakerText.setVisibility(View.VISIBLE);
                    // The detected result text stays after message 2 clears the name; only message
                    // 4 replaces it.
                    fragment.detectResultText.setText(fragment.getString(R.string.auto_music_play_distance_set_text01_y));

                    break;
                case 4:
                    fragment.detectedSpeakerText.setText("");
                    fragment.detectedSpeakerText.setVisibility(View.INVISIBLE);
                    fragment.detectResultText.setText(fragment.getString(R.string.auto_music_play_distance_set_text01_n));

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Created with the fragment, so the handler uses the looper of the thread that constructed it.
     */
    private DistanceStatusHandler handler = new DistanceStatusHandler(this);

    /**
     * Maps progress 0 to 12 linearly onto -27 to -63 dBm, 3 dB per step, so a higher progress
     * accepts a weaker signal. Example: progress 6 gives -27 - 18 = -45, the stored default.
     */
    private int progressToRssi(int progress) {
        return -27 - (progress * 3);
    }

    private int rssiToProgress(int rssi) {
        // Reverses progressToRssi with integer division toward zero, then clamps to 0 to 12. For
        // example, -45 gives 18/3 = 6, -40 gives 13/3 = 4 (read back as -39), -20 gives -7/3 = -2
        // and is clamped to 0, and -80 gives 17 and is clamped to 12.
        int convertRssi = (-27 - rssi) / 3;
        if (convertRssi < 0) {
            return 0;
        } else if (convertRssi > 12) {
            return 12;
        }
        return convertRssi;
    }

    public static AutoMusicPlayDistanceFragment newInstance() {
        return new AutoMusicPlayDistanceFragment();
    }

    /**
     * Removing before posting keeps at most one timeout pending, so every interaction restarts the
     * full delay.
     */
    private void resetTimeout(long delay) {
        handler.removeCallbacks(backPressRunnable);
        handler.postDelayed(backPressRunnable, delay);
    }

    private void updateSignalIcon(int strength) {
        // Maps the 0-12 progress onto one of five distance icons.
        switch ((strength * 4 + 6) / 12) {
            // The integer division rounds strength/3, giving these bands: progress 0 to 1 shows
            // icon 1, 2 to 4 shows icon 2, 5 to 7 icon 3, 8 to 10 icon 4, and 11 to 12 icon 5; for
            // example, 6 gives 30/12 = 2. Only case 0 changes phoneIcon.
            case 0:
                distanceIcon1.setVisibility(View.VISIBLE);

                distanceIcon2.setVisibility(View.INVISIBLE);
                distanceIcon3.setVisibility(View.INVISIBLE);
                distanceIcon4.setVisibility(View.INVISIBLE);
                distanceIcon5.setVisibility(View.INVISIBLE);
                phoneIcon.setVisibility(View.VISIBLE);
                break;
            case 1:
                distanceIcon2.setVisibility(View.VISIBLE);

                distanceIcon1.setVisibility(View.INVISIBLE);
                distanceIcon3.setVisibility(View.INVISIBLE);
                distanceIcon4.setVisibility(View.INVISIBLE);
                distanceIcon5.setVisibility(View.INVISIBLE);
                break;
            case 2:
                distanceIcon3.setVisibility(View.VISIBLE);

                distanceIcon1.setVisibility(View.INVISIBLE);
                distanceIcon2.setVisibility(View.INVISIBLE);
                distanceIcon4.setVisibility(View.INVISIBLE);
                distanceIcon5.setVisibility(View.INVISIBLE);
                break;
            case 3:
                distanceIcon4.setVisibility(View.VISIBLE);

                distanceIcon1.setVisibility(View.INVISIBLE);
                distanceIcon2.setVisibility(View.INVISIBLE);
                distanceIcon3.setVisibility(View.INVISIBLE);
                distanceIcon5.setVisibility(View.INVISIBLE);
                break;
            case 4:
                distanceIcon5.setVisibility(View.VISIBLE);

                distanceIcon1.setVisibility(View.INVISIBLE);
                distanceIcon2.setVisibility(View.INVISIBLE);
                distanceIcon3.setVisibility(View.INVISIBLE);
                distanceIcon4.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is registered with this client in onStart and unregistered in onStop.
        seamlessService = BleSeamlessClient.getInstance();

        // The default of -45 dBm maps to progress 6.
        rssiThreshold = prefs.getInt("seamless_play.rssi_threshold", -45);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ab_automusicplay_distance_info, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_automusicplay_distance, container, false);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any tap on the background restarts the 120000 ms (two-minute) inactivity timer.
                resetTimeout(120000L);
            }
        });

        distanceIcon1 = (ImageView) rootView.findViewById(R.id.distance_1);
        distanceIcon2 = (ImageView) rootView.findViewById(R.id.distance_2);
        distanceIcon3 = (ImageView) rootView.findViewById(R.id.distance_3);
        distanceIcon4 = (ImageView) rootView.findViewById(R.id.distance_4);
        distanceIcon5 = (ImageView) rootView.findViewById(R.id.distance_5);
        phoneIcon = (ImageView) rootView.findViewById(R.id.phone_1);

        detectedSpeakerText = (TextView) rootView.findViewById(R.id.detected_speaker);

        thresholdText = (TextView) rootView.findViewById(R.id.threshold);
        detectResultText = (TextView) rootView.findViewById(R.id.detect_result_text);

        sensitivitySeekBar = (SeekBar) rootView.findViewById(R.id.sensitivity);
        // A maximum of 12 matches the clamp in rssiToProgress and the 13 steps from -27 to -63
        // dBm.
        sensitivitySeekBar.setMax(12);

        final int progress = rssiToProgress(rssiThreshold);

        updateSignalIcon(progress);

        // Progress is set before the listener is attached, so this first value does not write the
        // preference or call PlaybackService.
        sensitivitySeekBar.setProgress(progress);
        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                resetTimeout(120000L);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancels the timeout while the thumb is being dragged; onStopTrackingTouch
                // restarts it, so the screen never closes mid-drag.
                handler.removeCallbacks(backPressRunnable);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, from the user or not, at once updates the field onDetection
                // compares against, the playback service and the stored preference, so the next
                // detection uses the new threshold.
                rssiThreshold = progressToRssi(progress);
                PlaybackService.setRssiThreshold(rssiThreshold);
                prefs.edit().putInt("seamless_play.rssi_threshold", rssiThreshold).apply();
                updateSignalIcon(progress);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Announces the seek bar again so accessibility services read the description
                    // from the delegate below with the new progress.
                    seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                }
            }
        });

        sensitivitySeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // The description is rebuilt from the current maximum and progress each time node
                // info is requested.
                info.setContentDescription(getString(R.string.label_auto_music_play_distance_seekbar,
                        sensitivitySeekBar.getMax(), sensitivitySeekBar.getProgress()));
            }
        });

        setActionBarTitle(getActivity().getResources().getString(R.string.auto_music_play_distance_set));
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_info) {
            Intent intent = new Intent(getActivity(), AutoMusicPlayDistanceHelpActivity.class);
            // Started from the activity with request code 27, the same code the on/off screen uses
            // for its help page.
            getActivity().startActivityForResult(intent, 27);
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Leave the screen when auto music play, Bluetooth or the location permission is not available.
        if (!prefs.getBoolean("seamless_play.enabled", false)
                || !BluetoothAdapter.getDefaultAdapter().isEnabled()
                || !PermissionUtils.hasCoarseLocationPermission(getActivity())) {
            // onBackPressed does not return from onStart, so the receiver, listener and sendStart
            // below still run; onStop undoes them.
            getActivity().onBackPressed();
        }

        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered here and unregistered in onStop; the two calls must stay paired across the
        // start/stop lifecycle.
        getActivity().registerReceiver(bluetoothStateReceiver, filter);
        // The listener is registered before sendStart, so it is in place when detections begin.
        seamlessService.register(this, 0);
        try {
            seamlessService.sendStart();
            // Set only when sendStart does not throw; after a RemoteException the flag stays unset
            // and the screen backs out.
            BasePlaybackService.setBluetoothRequired(true);
        } catch (RemoteException e) {
            Log.w(TAG, "BleSeamlessService not bound.");
            getActivity().onBackPressed();
        }
        // Starts the two-minute inactivity timer.
        resetTimeout(120000L);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears the flag set in onStart. removeCallbacksAndMessages(null) also drops the pending
        // back-press runnable and any delayed text updates, so none of them fire after the screen
        // stops.
        BasePlaybackService.setBluetoothRequired(false);
        handler.removeCallbacksAndMessages(null);
        BasePlaybackService.resetPendingStop();
        BasePlaybackService.scheduleSeamlessUpdate();
        // Removes the listener and receiver registered in onStart.
        seamlessService.unregister(this);
        getActivity().unregisterReceiver(bluetoothStateReceiver);
    }

    @Override
    public void onDetection(Collection<SpeakerDevice> activeSpeakers) {
        // Speakers with model code -1 are skipped; the others qualify only when their signal is
        // strictly stronger than the threshold. With a threshold of -45, a speaker at -40 dBm is
        // kept, while speakers at -45 or -50 are dropped.
        List<SpeakerDevice> sensitiveSpeakers = new ArrayList<>();
        boolean detected = false;

        for (SpeakerDevice speaker : activeSpeakers) {
            if (speaker.getModelCode() == -1) {
                continue;
            }
            if (speaker.getRssiDbm() > rssiThreshold) {
                sensitiveSpeakers.add(speaker);
            }
        }

        if (sensitiveSpeakers.size() > 0) {
            detected = true;

            // Sorted with SpeakerDevice's natural ordering; the first element after sorting is the
            // one shown.
            Collections.sort(sensitiveSpeakers);

            final SpeakerDevice bestSpeaker = sensitiveSpeakers.get(0);
            final String msg = bestSpeaker.getName();

            // Show the closest speaker above the threshold
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(3);
            handler.removeMessages(4);
            // Pending messages 1 to 4 are removed first so a delayed clear from an earlier
            // detection cannot hide this name early. The model code travels in arg1 and the name
            // in obj.
            handler.obtainMessage(3, bestSpeaker.getModelCode(), 0, msg).sendToTarget();

            // The sound plays on every detection that has a qualifying speaker, not only when the
            // shown speaker changes.
            SoundPlayer.getInstance(getActivity()).play(SoundPlayer.SoundEffect.TAG, 1);
        }

        // Also reached when activeSpeakers is empty or when every speaker was filtered out.
        if (!detected) {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(3);
            handler.removeMessages(4);
            handler.obtainMessage(4).sendToTarget();
        }
    }

    @Override
    public void onServiceReady() {
        // Empty
    }

    @Override
    public Context getApplicationContext() {
        // Supplies the context that the seamless client asks its listener for.
        return getActivity().getApplicationContext();
    }
}
