/*
 * Drives a karaoke control screen for a connected Bluetooth speaker. It reads the device model
 * through LgxBoomBaseActivity.getBluetoothService(), shows or hides the mic volume, echo mode,
 * voice canceller, vocal effect and key changer controls in updateViews, and sends user changes to
 * the device with sendSppCommand. Device messages arrive in dispatchMessage, which tracks mic
 * connect and disconnect, redraws the views and forwards messages through postMessage. The mic
 * volume dial is a touch listener that turns finger rotation around the button into single volume
 * steps. A one-step coach mark overlay is built in showCoachMarks and shown or ended by
 * advanceCoachMarks; the layout listener, onStart, refreshCoachMarks and the mic-connect path all
 * resume or rebuild it, and they share coachMarkIndex, coachMarkActive and the
 * tutorial_karaoke_on_off preference.
 */
package com.lge.media.lgxboom.device.karaoke;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MessageListener;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.coachmark.CoachMarkOverlay;
import com.lge.media.lgxboom.coachmark.CoachMarkStep;
import com.lge.media.lgxboom.coachmark.CoachMarkTarget;
import com.lge.media.lgxboom.coachmark.RecyclerViewTarget;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.EdgeSpacingDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every view field below is assigned only when a device is connected during onCreateView, so they
 * all stay null when the fragment starts without a device.
 */
public class KaraokeFragment extends BaseMusicFragment implements MessageListener {

    public static final String TAG = "a";

    /**
     * Ring images for the dial, indexed directly by mic volume, so only volumes 0 to 15 have an
     * image; updateViews checks that range before indexing.
     */
    private static final int[] VOLUME_ICONS = {
            R.drawable.bt_karaoke_btn_bg_vol_00,
            R.drawable.bt_karaoke_btn_bg_vol_01,
            R.drawable.bt_karaoke_btn_bg_vol_02,
            R.drawable.bt_karaoke_btn_bg_vol_03,
            R.drawable.bt_karaoke_btn_bg_vol_04,
            R.drawable.bt_karaoke_btn_bg_vol_05,
            R.drawable.bt_karaoke_btn_bg_vol_06,
            R.drawable.bt_karaoke_btn_bg_vol_07,
            R.drawable.bt_karaoke_btn_bg_vol_08,
            R.drawable.bt_karaoke_btn_bg_vol_09,
            R.drawable.bt_karaoke_btn_bg_vol_10,
            R.drawable.bt_karaoke_btn_bg_vol_11,
            R.drawable.bt_karaoke_btn_bg_vol_12,
            R.drawable.bt_karaoke_btn_bg_vol_13,
            R.drawable.bt_karaoke_btn_bg_vol_14,
            R.drawable.bt_karaoke_btn_bg_vol_15,
    };

    /**
     * Karaoke effect indexes 7 to 12; in updateViews they get the same echo background as echo
     * mode 1.
     */
    private static final List<Integer> ECHO_LOW_IDS =
            Collections.unmodifiableList(new ArrayList<Integer>() {{
                add(7);
                add(8);
                add(9);
                add(10);
                add(11);
                add(12);
            }});

    /**
     * Karaoke effect indexes 13 to 18; in updateViews they get the same echo background as echo
     * mode 2.
     */
    private static final List<Integer> ECHO_HIGH_IDS =
            Collections.unmodifiableList(new ArrayList<Integer>() {{
                add(13);
                add(14);
                add(15);
                add(16);
                add(17);
                add(18);
            }});
    /**
     * Root of the inflated layout, kept so onDestroyView can remove the layout listener and the
     * coach mark step can look up the bottom layout.
     */
    private View rootView4;

    private View defaultLayout;
    private View noMicText;
    private ImageView echoBackground;
    private View micVolLayout;
    private ImageButton micVolButton;
    private View micVolOnLayout;
    private View echoModeLayout;
    private View echoModeButton;
    private View voiceCancelerLayout;
    private View voiceCancelerButton;
    private View keyChangerLayout;
    private SeekBar keyChangerSeekBar;
    private View keyChangerSubLayout;
    private SeekBar keyChangerSubSeekBar;

    /**
     * Karaoke index last drawn by updateViews; starting at -1 makes the first call refresh the
     * effects strip.
     */
    private int lastEffectId = -1;
    private RecyclerView effectsGrid;
    /**
     * Effects the device reported as on during onCreate, in id order; the adapter is built from
     * this list and findCurrentEffectIndex searches it.
     */
    private List<VocalEffect> effects = new ArrayList<>();
    private VocalEffectAdapter effectAdapter;

    /**
     * Working copy of the mic volume for one dial drag: reloaded from the device on ACTION_DOWN,
     * then stepped and sent by ACTION_MOVE.
     */
    private int micVolume;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; while it is true, updateViews shows
     * the numbered ring image instead of the on or off image.
     */
    private boolean micVolTouching = false;

    private int touchSlop;
    /**
     * Point where the finger went down on the dial; the distance from it sets the angle threshold
     * in ACTION_MOVE.
     */
    private float touchDownX = 0f;
    private float touchDownY = 0f;

    /**
     * Held in a field so onDestroyView removes the same instance that was added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * Null whenever no tutorial is on screen; each teardown path sets it back to null, so the next
     * show builds a fresh overlay.
     */
    private CoachMarkOverlay coachMarkOverlay;
    /**
     * Index of the step to show; a value at or past coachMarkSteps.size() means the tutorial is
     * over, and the skip button sets it to size plus one.
     */
    private int coachMarkIndex;
    private List<CoachMarkStep> coachMarkSteps;
    /**
     * Whether the tutorial should run; recomputed from the mic state and the
     * tutorial_karaoke_on_off preference, and cleared once the last step is passed.
     */
    private boolean coachMarkActive;

    /**
     * Mirrors the skip checkbox. If it is true when the tutorial ends, the preference is switched
     * off; it is reset to true after each run.
     */
    private boolean doNotShowAgain = true;
    /**
     * Set once a layout pass has shown the current step, so later layout passes do not call
     * advanceCoachMarks again; showCoachMarks and a step with a missing button clear it.
     */
    private boolean coachMarkBlocked = false;
    /**
     * True from the end of onCreateView until the first layout pass; while it is true, onStart and
     * refreshCoachMarks leave the tutorial to the layout listener, which can wait for a measured
     * overlay.
     */
    private boolean coachMarkCount = false;
    /**
     * Number of tutorial steps; showCoachMarks adds exactly one, so only coachMarkIndex 0 counts
     * as an unfinished tutorial.
     */
    private int coachMarkCountValue = 1;

    /**
     * Creates a fragment with no arguments; all of its state comes from the Bluetooth service
     * during onCreate and onCreateView.
     */
    public static KaraokeFragment onPadsChanged() {
        return new KaraokeFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        LgxBoomBaseActivity mActivity = (LgxBoomBaseActivity) getActivity();

        mActivity.updateActionBarTitle(56);

        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop() + 200;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a service or a connected device, the effects list stays empty and micVolume
        // stays 0.
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if (btService != null && btService.getConnectedDevice() != null) {
            // Walks effect ids from 0 to getVocalEffectCount() - 1 and keeps only those reported
            // as on, so list positions differ from effect ids once any effect is off;
            // findCurrentEffectIndex maps between the two.
            for (int id = 0; id < btService.getConnectedDevice().getVocalEffectCount(); id++) {
                if (btService.getConnectedDevice().isVocalEffectOn(id)) {
                    effects.add(btService.getConnectedDevice().getVocalEffect(id));
                }
            }
            micVolume = btService.getConnectedDevice().getMicVolume();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated even without a device, so the fragment always has a view; the
        // early return below leaves every control unbound and registers no layout listener.
        rootView4 = inflater.inflate(R.layout.fragment_karaoke, container, false);
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if (btService == null || btService.getConnectedDevice() == null) {
            return rootView4;
        }
        if (rootView4 != null) {
            defaultLayout = rootView4.findViewById(R.id.karaoke_default_layout);
            noMicText = rootView4.findViewById(R.id.karaoke_no_mic_text);

            echoBackground = (ImageView) rootView4.findViewById(R.id.img_karaoke_echo_bg);

            micVolLayout = rootView4.findViewById(R.id.layout_karaoke_mic_vol);
            micVolButton = (ImageButton) rootView4.findViewById(R.id.btn_karaoke_mic_vol);
            // The mic volume is changed by rotating a finger around the button
            micVolButton.setOnTouchListener(volumeTouchListener);

            // Refreshes the spoken label when accessibility focus arrives or leaves, so a screen
            // reader reads the current mic volume rather than the value from the last updateViews.
            // It uses the service instance captured when the view was created.
            micVolButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                    super.onInitializeAccessibilityEvent(host, event);
                    if (btService == null || btService.getConnectedDevice() == null) {
                        return;
                    }
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED ||
                            event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
                        host.setContentDescription(getString(R.string.label_karaoke_mic_volume, btService.getConnectedDevice().getMicVolume()));
                    }
                }
            });

            micVolOnLayout = rootView4.findViewById(R.id.layout_karaoke_mic_vol_on);
            // The on-value overlay starts hidden; updateViews only writes its text.
            AppUtils.setVisibilityCompat(micVolOnLayout, false);

            echoModeLayout = rootView4.findViewById(R.id.karaoke_echomode_btn_layout);
            echoModeButton = rootView4.findViewById(R.id.karaoke_echomode_btn);
            echoModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if(btService != null && btService.getConnectedDevice() != null) {
                        // Cycles the echo mode 0, 1, 2 and back to 0: from 2, (2 + 1) % 3 gives 0.
                        // Only command 88 is sent here; the button's look changes when updateViews
                        // later runs on the echo mode the device reports.
                        int value = (btService.getConnectedDevice().getEchoMode() + 1) % 3;
                        btService.sendSppCommand(
                                btService.getConnectedDevice().getCodecType(),
                                88, value);
                    }
                }
            });

            View echoModeContent = rootView4.findViewById(R.id.layout_echomode_content);
            AppUtils.setVisibilityCompat(echoModeContent, false);

            voiceCancelerLayout = rootView4.findViewById(R.id.karaoke_voicecanceler_btn_layout);
            voiceCancelerButton = rootView4.findViewById(R.id.karaoke_voicecanceler_btn);
            voiceCancelerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if(btService != null && btService.getConnectedDevice() != null) {
                        // Sends command 81 with the opposite of the current voice canceller state,
                        // 0 when it is on and 1 when it is off; the button image follows the
                        // device state in updateViews.
                        if (btService.getConnectedDevice().isVoiceCanceller()) {
                            btService.sendSppCommand(btService.getConnectedDevice().getCodecType(), 81, 0);
                        } else {
                            btService.sendSppCommand(btService.getConnectedDevice().getCodecType(), 81, 1);
                        }
                    }
                }
            });

            keyChangerLayout = rootView4.findViewById(R.id.karaoke_keychanger_layout);
            keyChangerSeekBar = (SeekBar) rootView4.findViewById(R.id.karaoke_keychanger_seekbar);
            // Describes the bar by its key value, getDjMin() plus progress, rather than by the raw
            // progress.
            keyChangerSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if (btService == null || btService.getConnectedDevice() == null) {
                        return;
                    }
                    info.setContentDescription(getString(R.string.label_karaoke_key_changer_seekbar,
                            btService.getConnectedDevice().getDjMin() + keyChangerSeekBar.getProgress()));
                }
            });
            // Seek bar progress is an offset from getDjMin(): with a minimum of -5 and progress 3,
            // the key value is -2. updateViews applies the same mapping in the other direction
            // when it sets the bar.
            keyChangerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if (btService == null || btService.getConnectedDevice() == null) {
                        return;
                    }
                    if (fromUser) {
                        // Only user drags send. Comparing with the cached dj volume skips a resend
                        // when the callback repeats a value, and setDjVolume updates that cache
                        // before the command goes out.
                        int value = btService.getConnectedDevice().getDjMin() + progress;
                        if (value != btService.getConnectedDevice().getDjVolume()) {
                            btService.getConnectedDevice().setDjVolume(value);
                            btService.sendSppCommand(btService.getConnectedDevice().getCodecType(),
                                    78, value);
                        }
                    }
                    // Re-announces the bar after every change on API 16 and up, so the new key
                    // value is spoken.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if (btService == null || btService.getConnectedDevice() == null) {
                        return;
                    }
                    // Marks the device as being adjusted and stops the base class status timer for
                    // the length of the drag.
                    btService.getConnectedDevice().setAdjusting(true);
                    stopStatusTimer();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if (btService == null || btService.getConnectedDevice() == null) {
                        return;
                    }
                    // On release the value is sent once more. When getDjVolume reports 0xFF, the
                    // dj index is sent in its place. The device is then marked active and the
                    // status timer restarted, pairing with onStartTrackingTouch.
                    btService.getConnectedDevice().setAdjusting(false);
                    if (btService.getConnectedDevice().getDjVolume() == 0xFF) {
                        btService.sendSppCommand(btService.getConnectedDevice().getCodecType(),
                                78,
                                btService.getConnectedDevice().getDjIndex());
                    } else {
                        btService.sendSppCommand(btService.getConnectedDevice().getCodecType(),
                                78,
                                btService.getConnectedDevice().getDjVolume());
                    }
                    btService.getConnectedDevice().setActive(true);
                    startStatusTimer();
                }
            });

            // Second key changer bar, which updateViews uses when slot group flag 34 is clear; its
            // delegate and listener repeat the main bar's behaviour.
            keyChangerSubLayout = rootView4.findViewById(R.id.karaoke_keychanger_sub_layout);
            keyChangerSubSeekBar = (SeekBar) rootView4.findViewById(R.id.karaoke_keychanger_sub_seekbar);
            keyChangerSubSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if (btService == null || btService.getConnectedDevice() == null) {
                        return;
                    }
                    info.setContentDescription(getString(R.string.label_karaoke_key_changer_seekbar,
                            btService.getConnectedDevice().getDjMin() + keyChangerSubSeekBar.getProgress()));
                }
            });
            // Same offset mapping, resend check and release handling as the main bar's listener.
            keyChangerSubSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if (btService == null || btService.getConnectedDevice() == null) {
                        return;
                    }
                    if (fromUser) {
                        int value = btService.getConnectedDevice().getDjMin() + progress;
                        if (value != btService.getConnectedDevice().getDjVolume()) {
                            btService.getConnectedDevice().setDjVolume(value);
                            btService.sendSppCommand(btService.getConnectedDevice().getCodecType(),
                                    78, value);
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if (btService == null || btService.getConnectedDevice() == null) {
                        return;
                    }
                    btService.getConnectedDevice().setAdjusting(true);
                    stopStatusTimer();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if (btService == null || btService.getConnectedDevice() == null) {
                        return;
                    }
                    btService.getConnectedDevice().setAdjusting(false);
                    if (btService.getConnectedDevice().getDjVolume() == 0xFF) {
                        btService.sendSppCommand(btService.getConnectedDevice().getCodecType(),
                                78,
                                btService.getConnectedDevice().getDjIndex());
                    } else {
                        btService.sendSppCommand(btService.getConnectedDevice().getCodecType(),
                                78,
                                btService.getConnectedDevice().getDjVolume());
                    }
                    btService.getConnectedDevice().setActive(true);
                    startStatusTimer();
                }
            });

            // Horizontal strip of effect tiles, with no spacing added at its edges.
            effectsGrid = (RecyclerView) rootView4.findViewById(R.id.karaoke_vocal_effects_grid_view);
            LinearLayoutManager lm = new LinearLayoutManager(getActivity());
            lm.setOrientation(LinearLayoutManager.HORIZONTAL);
            effectsGrid.setLayoutManager(lm);
            effectsGrid.addItemDecoration(new EdgeSpacingDecoration(0, 0));
            // Removing the item animator makes notifyDataSetChanged redraw without change
            // animations.
            effectsGrid.setItemAnimator(null);
            effectAdapter = new VocalEffectAdapter(activityRef.get(), effects);
            // Stable ids let RecyclerView keep views matched to items across the full refreshes
            // done in updateViews.
            effectAdapter.setHasStableIds(true);
            effectsGrid.setAdapter(effectAdapter);

            // Request to the device with fixed arguments, made only after the controls are wired
            // and only when a device is connected.
            btService.sendSppRequest(0x0D, 0x20);

            // Runs on every layout pass of the root view. With the panel expanded, the overlay is
            // removed and the panel chrome restored. Otherwise an active tutorial gets an overlay,
            // and the current step is shown only once the overlay has a height, because the step
            // places its hints from measured window positions.
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Clearing this on the first layout pass hands later tutorial handling to
                    // onStart and refreshCoachMarks.
                    coachMarkCount = false;

                    if (activityRef != null && activityRef.get() != null) {
                        if (activityRef.get().isPanelExpanded()) {
                            // hide coachmarks
                            if (coachMarkOverlay != null) {
                                coachMarkOverlay.setVisibility(View.GONE);
                                if (activityRef != null && activityRef.get() != null) {
                                    coachMarkOverlay.removeFromActivity((Activity) activityRef.get(), coachMarkOverlay);
                                    activityRef.get().setPanelChromeVisible(true);
                                }
                                coachMarkOverlay.removeAllViews();
                                coachMarkOverlay = null;
                            }
                            return;
                        }
                    }

                    // show coachmarks
                    if (coachMarkActive) {
                        if (coachMarkOverlay == null) {
                            showCoachMarks();
                        }
                        // coachMarkBlocked is set before advanceCoachMarks because the step may
                        // clear it again when a button is missing, which lets the next layout pass
                        // retry.
                        if (coachMarkOverlay != null && !coachMarkBlocked) {
                            if (coachMarkOverlay.getHeight() > 0) {
                                coachMarkBlocked = true;
                                advanceCoachMarks();
                            }
                        }
                    }
                }
            };
            rootView4.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);


            // Computed after the listener is added, but the listener runs only on a later layout
            // pass, so it sees this value. The preference defaults to true, so the tutorial shows
            // until it is switched off.
            coachMarkActive = btService.getConnectedDevice() != null &&
                    btService.getConnectedDevice().isMicConnected() &&
                    prefs.getBoolean("tutorial_karaoke_on_off", true);
            coachMarkCount = true;

            setActionBarTitle((CharSequence) getString(R.string.navigation_karaoke));
        }
        return rootView4;
    }

    @Override
    public void onDestroy() {
        if (activityRef != null && activityRef.get() != null) {
            // Removes this fragment from the activity's listeners before the base class teardown.
            activityRef.get().removeActivityListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The layout listener is an inner class and so refers to this fragment; removing it here
        // ends its callbacks once the view is gone.
        unregisterLayoutListener();
    }

    /**
     * Resumes the tutorial on a later start. It does nothing right after onCreateView, while
     * coachMarkCount is still true, and nothing once coachMarkIndex has reached
     * coachMarkCountValue. Otherwise an expanded panel hides the overlay, and a collapsed one
     * recomputes coachMarkActive, builds the overlay if needed and shows the current step.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().addStateListener(this);
        }

        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if (!coachMarkCount && coachMarkIndex < coachMarkCountValue) {
            if (activityRef != null && activityRef.get() != null && activityRef.get().isPanelExpanded()) {
                // hide coachmarks
                if (coachMarkOverlay != null) {
                    coachMarkOverlay.setVisibility(View.GONE);
                    if (activityRef != null && activityRef.get() != null) {
                        coachMarkOverlay.removeFromActivity(activityRef.get(), coachMarkOverlay);
                        activityRef.get().setPanelChromeVisible(true);
                    }
                    coachMarkOverlay.removeAllViews();
                    coachMarkOverlay = null;
                }
            } else {
                // Unlike refreshCoachMarks, this check does not consult the app lock.
                coachMarkActive = btService != null &&
                        btService.getConnectedDevice() != null &&
                        btService.getConnectedDevice().isMicConnected() &&
                        prefs.getBoolean("tutorial_karaoke_on_off", true);
                if (coachMarkActive && coachMarkOverlay == null) {
                    showCoachMarks();
                }
                advanceCoachMarks();
            }
        }
    }

    @Override
    public void onStop() {

        // The overlay is removed from the activity on every stop, and the panel chrome is restored
        // with it.
        if (coachMarkOverlay != null) { // hide coachmarks
            coachMarkOverlay.setVisibility(View.GONE);
            if (activityRef != null && activityRef.get() != null) {
                coachMarkOverlay.removeFromActivity(activityRef.get(), coachMarkOverlay);
                activityRef.get().setPanelChromeVisible(true);
            }
            coachMarkOverlay.removeAllViews();
            coachMarkOverlay = null;
        }
        // A finished index goes back to 0, so a later start can run the tutorial again; it shows
        // only if the preference still allows it.
        if (coachMarkIndex >= coachMarkCountValue) {
            coachMarkIndex = 0;
        }
        super.onStop();
    }

    /**
     * Uses removeOnGlobalLayoutListener on API 16 and up, and the older
     * removeGlobalOnLayoutListener below that.
     */
    private void unregisterLayoutListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView4.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        } else {
            rootView4.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        }
    }

    /**
     * Sets the checkbox to the opposite of doNotShowAgain, and its change listener copies the new
     * state back. Starting from true, one tap unchecks it and sets doNotShowAgain to false; the
     * next tap sets both to true again.
     */
    private void syncSkipCheckbox(CheckBox skipCheckbox, View skipLayout) {
        skipCheckbox.setChecked(!doNotShowAgain);
    }

    /**
     * Builds a new overlay with its hint views, skip bar and step list, but shows nothing itself;
     * advanceCoachMarks does that. Every caller runs it only when coachMarkOverlay is null or
     * right after removing the old overlay.
     */
    private void showCoachMarks() {
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        coachMarkOverlay = new CoachMarkOverlay.Builder(getActivity())
                .build();

        coachMarkBlocked = false;

        // Setup on click listener
        coachMarkOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap moves to the next step. advanceCoachMarks runs before coachMarkActive is
                // cleared because it acts only while the tutorial is active. With one step, the
                // first tap makes the index 1, which removes the overlay, and the preference is
                // switched off if doNotShowAgain is set.
                coachMarkIndex++;
                advanceCoachMarks();

                if (coachMarkIndex >= coachMarkSteps.size()) {
                    if (doNotShowAgain) {
                        prefs.edit().putBoolean("tutorial_karaoke_on_off", false).apply();
                    }
                    coachMarkActive = false;
                    doNotShowAgain = true;
                }
            }
        });

        // Each hint view is added hidden; the step later positions it and sets its visibility.
        View micVolView = getActivity().getLayoutInflater().inflate(R.layout.coach_mark_mic_vol, null);
        coachMarkOverlay.addHiddenView(micVolView);
        View echoView = getActivity().getLayoutInflater().inflate(R.layout.coach_mark_echo, null);
        coachMarkOverlay.addHiddenView(echoView);
        View voiceCancelerView = getActivity().getLayoutInflater().inflate(R.layout.coach_mark_voicecanceler, null);
        coachMarkOverlay.addHiddenView(voiceCancelerView);
        View vocalEffectsView = getActivity().getLayoutInflater().inflate(R.layout.coach_mark_vocal_effects, null);
        coachMarkOverlay.addHiddenView(vocalEffectsView);

        View skipCenterView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_skip_center, null);
        // The skip bar gets -1 as its width and a fixed height from the dimension resource.
        coachMarkOverlay.addSizedHiddenView(-1, getResources().getDimensionPixelSize(R.dimen.coach_mark_skip_bar_height), skipCenterView);

        final CheckBox skipCheckbox = (CheckBox) skipCenterView.findViewById(R.id.coach_mark_skip_checkbox);
        // The checkbox starts from doNotShowAgain, which defaults to true, so finishing the
        // tutorial without touching it switches the preference off.
        skipCheckbox.setChecked(doNotShowAgain);
        skipCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                doNotShowAgain = isChecked ? true : false;
            }
        });

        final View skipLayout = skipCenterView.findViewById(R.id.coach_mark_skip_layout);
        // Tapping anywhere on the skip row toggles the checkbox through syncSkipCheckbox.
        skipLayout.setOnClickListener(v -> KaraokeFragment.this.syncSkipCheckbox(skipCheckbox, v));
        // Reads the row as the do-not-show-again label followed by checked or unchecked.
        skipLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setContentDescription(getString(R.string.label_coach_mark_do_not_show_again) + ", "
                        + (skipCheckbox.isChecked() ? getString(R.string.label_checked) : getString(R.string.label_unchecked)));
            }
        });

        final Button skipButton = (Button) skipCenterView.findViewById(R.id.coach_mark_skip_button);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps past the last step, which ends the tutorial with the same handling as
                // tapping through it.
                coachMarkIndex = coachMarkSteps.size() + 1;
                advanceCoachMarks();

                if (coachMarkIndex >= coachMarkSteps.size()) {
                    if (doNotShowAgain) {
                        prefs.edit().putBoolean("tutorial_karaoke_on_off", false).apply();
                    }
                    coachMarkActive = false;
                    doNotShowAgain = true;
                }
            }
        });

        // The only step: one screen that places every hint at once.
        coachMarkSteps = new ArrayList<CoachMarkStep>();

        coachMarkSteps.add(new CoachMarkStep() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void show() {
                // Positions come from getLocationInWindow, so they are valid only after the
                // controls are laid out; the layout listener waits for a measured overlay before
                // calling this.
                coachMarkOverlay.hideAll();
                List<CoachMarkTarget> targets = new ArrayList<CoachMarkTarget>();

                if (micVolButton != null) {

                    int pos[] = new int[2];
                    micVolButton.getLocationInWindow(pos);
                    // The mic hint starts one side margin left of the button and is clamped at 0:
                    // a button at x 10 with a margin of 24 gives -14, so the hint sits at x 0.
                    coachMarkOverlay.setViewPosition(micVolView,
                            pos[0] - getResources().getDimensionPixelSize(R.dimen.coach_mark_karaoke_mic_btn_side_margin) < 0 ? 0 :
                                    pos[0] - getResources().getDimensionPixelSize(R.dimen.coach_mark_karaoke_mic_btn_side_margin),
                            pos[1]);

                    // Each hint shows only when the device offers its control: flag 32 for the mic
                    // dial, flag 33 for echo, hasDjPad for the voice canceller and flag 34 for
                    // effects, the same checks updateViews uses.
                    if (btService.getConnectedDevice() != null && btService.getConnectedDevice().isSlotGroupFlagSet(32)) {
                        micVolView.setVisibility(View.VISIBLE);
                    } else {
                        micVolView.setVisibility(View.INVISIBLE);
                    }

                } else {
                    // A missing button clears coachMarkBlocked, so the next layout pass calls the
                    // step again.
                    micVolView.setVisibility(View.INVISIBLE);
                    coachMarkBlocked = false;
                }

                if (echoModeButton != null) {

                    int pos[] = new int[2];
                    echoModeButton.getLocationInWindow(pos);
                    // Centres the wide hint over the button: with the button at x 300, 120 wide,
                    // and a hint 200 wide, x is 300 + (120 - 200) / 2 = 260.
                    coachMarkOverlay.setViewPosition(echoView,
                            pos[0] + (echoModeButton.getWidth() - getResources()
                            .getDimensionPixelSize(R.dimen.coach_mark_karaoke_wide_width)) / 2,
                            pos[1]);

                    if (btService.getConnectedDevice() != null && btService.getConnectedDevice().isSlotGroupFlagSet(33)) {
                        echoView.setVisibility(View.VISIBLE);
                    } else {
                        echoView.setVisibility(View.INVISIBLE);
                    }

                } else {
                    echoView.setVisibility(View.INVISIBLE);
                    coachMarkBlocked = false;
                }

                if (voiceCancelerButton != null) {

                    int pos[] = new int[2];
                    voiceCancelerButton.getLocationInWindow(pos);
                    // The voice canceller hint is shifted left by two dimensions, its side margin
                    // plus an adjustment.
                    coachMarkOverlay.setViewPosition(voiceCancelerView,
                            pos[0] - getResources().getDimensionPixelSize(R.dimen.coach_mark_karaoke_voice_canceller_btn_side_margin) -
                                    getResources().getDimensionPixelSize(R.dimen.coach_mark_karaoke_voice_canceller_adjust_side), pos[1]);

                    if (btService.getConnectedDevice() != null && btService.getConnectedDevice().hasDjPad()) {
                        voiceCancelerView.setVisibility(View.VISIBLE);
                    } else {
                        voiceCancelerView.setVisibility(View.INVISIBLE);
                    }

                } else {
                    voiceCancelerView.setVisibility(View.INVISIBLE);
                    coachMarkBlocked = false;
                }

                if (btService.getConnectedDevice().isSlotGroupFlagSet(34)) {
                    if (effectsGrid != null) {
                        // The effects strip is the only highlight target; the other controls get
                        // hint views only.
                        targets.add(new RecyclerViewTarget(effectsGrid));

                        int pos[] = new int[2];
                        effectsGrid.getLocationInWindow(pos);
                        // The hint sits above the strip by its own height. Before the hint is laid
                        // out, getHeight() is 0, so on that pass its top meets the strip's top.
                        coachMarkOverlay.setViewPosition(vocalEffectsView,
                                pos[0] + (effectsGrid.getWidth() - getResources()
                                        .getDimensionPixelSize(R.dimen.coach_mark_karaoke_vocal_effect_width)) / 2,
                                pos[1] - vocalEffectsView.getHeight());

                        vocalEffectsView.setVisibility(View.VISIBLE);
                    } else {
                        vocalEffectsView.setVisibility(View.GONE);
                        coachMarkBlocked = false;
                    }
                } else {
                    vocalEffectsView.setVisibility(View.GONE);
                }

                // Replaces the targets, with an empty list when the device lacks flag 34.
                coachMarkOverlay.setTargets(targets);

                if (skipButton != null) {
                    // With a single step, the skip button reads as close.
                    skipButton.setText(R.string.coach_mark_close);
                }

                View bottomLayout = rootView4.findViewById(R.id.karaoke_bottom_layout);

                if (bottomLayout != null) {
                    int pos[] = new int[2];
                    bottomLayout.getLocationInWindow(pos);
                    // The skip bar starts at the left edge, just below the bottom edge of the
                    // bottom layout.
                    coachMarkOverlay.setViewPosition(skipCenterView, 0,
                            pos[1] + bottomLayout.getHeight());
                    skipCenterView.setVisibility(View.VISIBLE);
                } else {
                    skipCenterView.setVisibility(View.INVISIBLE);
                }

                // Restores the checkbox from doNotShowAgain each time the step is shown.
                if (doNotShowAgain) {
                    skipCheckbox.setChecked(true);
                } else {
                    skipCheckbox.setChecked(false);
                }
            }
        });
    }

    /**
     * Shows the step at coachMarkIndex and hides the panel chrome while it is up. Once the index
     * is past the last step, it removes the overlay and restores the chrome. With coachMarkActive
     * false it does nothing, so callers that end the tutorial clear the flag only after calling
     * it.
     */
    private void advanceCoachMarks() {
        if (coachMarkActive) {
            if (coachMarkSteps.size() > coachMarkIndex) {
                coachMarkSteps.get(coachMarkIndex).show();
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().setPanelChromeVisible(false);
                }
            } else { // end coachmarks
                if (coachMarkOverlay != null) {
                    coachMarkOverlay.setVisibility(View.GONE);
                    if (activityRef != null && activityRef.get() != null) {
                        coachMarkOverlay.removeFromActivity(activityRef.get(), coachMarkOverlay);
                        activityRef.get().setPanelChromeVisible(true);
                    }
                    coachMarkOverlay.removeAllViews();
                    coachMarkOverlay = null;
                }
            }
        }
    }

    /**
     * Angle in degrees, 0 to 360, of the touch around the middle of the view; the second and third
     * arguments receive the view's width and height and are halved. Screen y grows downward, so
     * angles run clockwise: on a 100 by 100 button, (100, 50) gives 0, (50, 100) gives 90, (0, 50)
     * gives 180 and (50, 0) gives 270. A touch outside the button's box lets the grandparent
     * intercept again, and a touch at the exact middle divides 0 by 0 and returns NaN.
     */
    private float touchAngle(View v, int centerX, int centerY, float x, float y) {
        float deltaX = x - centerX / 2f;
        float deltaY = y - centerY / 2f;
        if (deltaX > centerX / 2f || deltaX < -centerX / 2f || deltaY > centerY / 2f || deltaY < -centerY / 2f) {
            v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
        }
        float normalize = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        // The factor converts radians to degrees; atan2 gives -180 to 180, and negative results
        // are moved up by 360.
        float angle = (float) Math.atan2(deltaY / normalize, deltaX / normalize) * 57.29578f;
        if (angle < 0) {
            angle += 360f;
        }
        return angle;
    }

    /**
     * Turns circular finger motion into whole volume steps. rotatedAngle accumulates signed
     * rotation, angleSnap marks where the last step happened, and each time the finger turns more
     * than deltaAdjust degrees past it, one step of 1 is sent.
     */
    private View.OnTouchListener volumeTouchListener = new View.OnTouchListener() {

        // Last angle from touchAngle; NaN after a touch at the exact middle, which ACTION_MOVE
        // treats as a fresh start.
        private float lastAngle = 0f;
        // 999 means no snap point is set; ACTION_MOVE sets one on its next event, and ACTION_UP
        // and ACTION_CANCEL restore 999.
        private float angleSnap = 999f;
        // False until the first step of a gesture; that first step also clears angleSnap, so the
        // next move sets a new one.
        private boolean angleSnapTouched = false;
        // Accumulated signed rotation, kept near 0 to 360 by the wrap rules at topAngle and
        // bottomAngle.
        private float rotatedAngle = 0f;
        // Wrap limits for rotatedAngle: above 357, a forward move restarts it from the step; below
        // 0, a backward move restarts it at 360 plus the step.
        private float topAngle = 360 - 3f;
        private float bottomAngle = 0f;
        // 1 or -1 right after rotatedAngle wraps, otherwise 0. The next step then uses this
        // direction and moves angleSnap to the wrapped value, so the jump of about 360 degrees is
        // not read as many steps.
        private int lastDirection = 0;
        // Direction of the pending volume step, 1 up and -1 down.
        private int currentDirection = 1;
        // Set when a step is due and consumed by the send block at the end of ACTION_MOVE.
        private boolean adjustVolume = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    float curX = event.getX();
                    float curY = event.getY();

                    touchDownX = event.getX();
                    touchDownY = event.getY();

                    micVolTouching = true;
                    // Each gesture starts from the device's current volume, so steps are counted
                    // from what the speaker last reported.
                    micVolume = btService.getConnectedDevice().getMicVolume();

                    lastAngle = touchAngle(v, v.getWidth(), v.getHeight(), curX, curY);
                    // Keeps the enclosing container from taking over the gesture while the finger
                    // circles the button.
                    v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                    micVolButton.setImageResource(VOLUME_ICONS[btService.getConnectedDevice().getMicVolume()]);

                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    float currX = event.getX();
                    float currY = event.getY();
                    // Straight-line distance in pixels from the touch-down point, truncated to an
                    // int; it only feeds deltaAdjust.
                    int deltaTouch = (int) Math.sqrt(Math.pow(currX - touchDownX, 2) + Math.pow(currY - touchDownY, 2));
                    float currAngle = touchAngle(v, v.getWidth(), v.getHeight(), currX, currY);
                    float deltaAngle = currAngle - lastAngle;
                    // After a NaN angle the delta would also be NaN, so the current angle alone is
                    // used as the step.
                    if (Float.isNaN(lastAngle)) {
                        deltaAngle = currAngle;
                    }
                    // Rotation step with the jump across 0/360 degrees taken out
                    float rotation = deltaAngle;
                    // When the angle crosses 0/360, the raw delta jumps by about 360. For example,
                    // going from 10 to 350 gives a delta of 340, and the rotation is reduced to 350
                    // - 360 - 10 = -20.
                    if (deltaAngle > 300f && currAngle > lastAngle) {
                        rotation = currAngle - 360f - lastAngle;
                    } else if (deltaAngle < -300f && currAngle < lastAngle) {
                        // The opposite crossing: going from 350 to 10 gives a raw delta of -340,
                        // and the rotation becomes 360 - 350 + 10 = 20.
                        rotation = 360f - lastAngle + currAngle;
                    }
                    lastAngle = currAngle;
                    // A rotation of exactly 0 counts as direction -1.
                    int direction = rotation > 0 ? 1 : -1;
                    // For example, rotatedAngle 358 with a forward step of 4 restarts at 4 and
                    // records lastDirection 1; rotatedAngle -2 with a step of -3 becomes 357 and
                    // records -1.
                    if (rotatedAngle > topAngle) {
                        if (direction != -1) {
                            rotatedAngle = rotation;
                            lastDirection = 1;
                        } else {
                            rotatedAngle += rotation;
                        }
                    } else if (rotatedAngle < bottomAngle && direction != 1) {
                        rotatedAngle = 360f + rotation;
                        lastDirection = -1;
                    } else {
                        rotatedAngle += rotation;
                    }

                    // Karaoke mic volume step size changes with the touch distance
                    int deltaAdjust = (int) ((100 - deltaTouch) * 0.025 + 20);
                    // The threshold shrinks as the finger moves away from where it went down: up
                    // to 100 pixels gives 20 after the cap, 300 gives 15, 700 gives 5, and
                    // anything farther is held at 5.
                    deltaAdjust = (deltaAdjust > 20) ? 20 : deltaAdjust;
                    deltaAdjust = (deltaAdjust < 5) ? 5 : deltaAdjust;

                    // With no snap point, the current angle becomes one and no step is taken.
                    if (Float.compare(angleSnap, 999f) == 0) {
                        angleSnap = rotatedAngle;
                        currentDirection = direction;
                    } else if (Math.abs(angleSnap - rotatedAngle) > deltaAdjust) {
                        // The first crossing of a gesture always steps in the current move's
                        // direction and clears the snap point; later crossings compare against the
                        // snap point.
                        if (angleSnapTouched) {
                            if (lastDirection != 0) {
                                if (lastDirection == 1) {
                                    angleSnap = rotatedAngle;
                                    currentDirection = 1;
                                } else {
                                    angleSnap = rotatedAngle;
                                    currentDirection = -1;
                                }
                                adjustVolume = true;
                                lastDirection = 0;
                            }

                            // Rotation past the snap by more than the threshold steps up, and
                            // falling short of it by more steps down: snap 100, threshold 20 and
                            // rotatedAngle 125 give -25, so one step up. After a wrap handled just
                            // above, angleSnap equals rotatedAngle and neither branch fires.
                            if (angleSnap - rotatedAngle < -deltaAdjust) {
                                angleSnap = rotatedAngle;
                                currentDirection = 1;
                                adjustVolume = true;
                            } else if (angleSnap - rotatedAngle > deltaAdjust) {
                                angleSnap = rotatedAngle;
                                currentDirection = -1;
                                adjustVolume = true;
                            }

                        } else {
                            angleSnap = 999f;
                            currentDirection = direction;
                            adjustVolume = true;
                            angleSnapTouched = true;
                        }
                    }
                    // Each due step changes the working volume by one, kept within 0 and
                    // getMaxMicVolume(), and sends it with command 87. At a limit nothing is sent,
                    // and the pending step is dropped either way.
                    if (micVolTouching && adjustVolume) {
                        if (currentDirection > 0 && micVolume < btService.getConnectedDevice().getMaxMicVolume()) {
                            ++micVolume;
                            btService.sendSppCommand(btService.getConnectedDevice().getCodecType(),
                                    87, micVolume);
                        } else if (currentDirection < 0 && micVolume > 0){
                            --micVolume;
                            btService.sendSppCommand(btService.getConnectedDevice().getCodecType(),
                                    87, micVolume);
                        }
                        adjustVolume = false;
                    }

                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    // Clears the snap state for the next gesture, lets the grandparent intercept
                    // again, and swaps the ring image for the off or on image depending on whether
                    // the device volume is 0.
                    angleSnap = 999f;
                    angleSnapTouched = false;
                    v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                    micVolTouching = false;
                    micVolButton.setImageResource(btService.getConnectedDevice().getMicVolume() == 0 ?
                            R.drawable.bt_karaoke_btn_off : R.drawable.bt_karaoke_btn_on);
                    return true;
                }
                case MotionEvent.ACTION_CANCEL: {
                    // Same reset as ACTION_UP, but the button image is left to the next
                    // updateViews.
                    angleSnap = 999f;
                    angleSnapTouched = false;
                    v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                    micVolTouching = false;
                    return true;
                }
            }
            // Any other action is also consumed.
            return true;
        }
    };

    /**
     * Redraws every control from the device state. Each section shows its control only when the
     * device offers it: the mic dial on slot group flag 32, echo on 33, the voice canceller on
     * hasDjPad, effects and the main key changer on 34, and the sub key changer when 34 is clear.
     * dispatchMessage calls it after each message it handles itself.
     */
    public void updateViews() {
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if (btService == null || btService.getConnectedDevice() == null) {
            return;
        }

        // MIC connection
        if (btService.getConnectedDevice().isMicConnected()) {
            // Without a mic, the control area is replaced by the no-mic text; the sections below
            // still update the hidden views.
            defaultLayout.setVisibility(View.VISIBLE);
            noMicText.setVisibility(View.GONE);

        } else {
            defaultLayout.setVisibility(View.GONE);
            noMicText.setVisibility(View.VISIBLE);
        }

        // Mic volume
        if (btService.getConnectedDevice().isSlotGroupFlagSet(32)) {
            micVolLayout.setVisibility(View.VISIBLE);
            // Volumes outside 0 to 15 have no ring image, so the image and label keep their last
            // values.
            if (btService.getConnectedDevice().getMicVolume() > -1 &&
                    btService.getConnectedDevice().getMicVolume() < VOLUME_ICONS.length) {
                if (micVolTouching) {
                    // While the dial is dragged, it shows the ring image and a bare number; the
                    // full label is set once the finger is up.
                    micVolButton.setImageResource(VOLUME_ICONS[btService.getConnectedDevice().getMicVolume()]);
                    micVolButton.setContentDescription(String.valueOf(btService.getConnectedDevice().getMicVolume()));
                } else {
                    micVolButton.setImageResource(btService.getConnectedDevice().getMicVolume() == 0 ?
                            R.drawable.bt_karaoke_btn_off : R.drawable.bt_karaoke_btn_on);
                    micVolButton.setContentDescription(getString(R.string.label_karaoke_mic_volume, btService.getConnectedDevice().getMicVolume()));
                }
            }
            ((TextView) micVolOnLayout.findViewById(R.id.txt_karaoke_mic_vol_btn_on_value)).setText(String.valueOf(
                    btService.getConnectedDevice().getMicVolume()));

            if (btService.getConnectedDevice().isLocked()) {
                AppUtils.setViewEnabledAlpha(micVolLayout, false);
            } else {
                AppUtils.setViewEnabledAlpha(micVolLayout, true);
            }
        } else {
            micVolLayout.setVisibility(View.GONE);
        }

        // Echo-mode
        if (btService.getConnectedDevice().isSlotGroupFlagSet(33)) {
            // Echo mode is hidden while a vocal effect is active
            if (btService.getConnectedDevice().isSlotGroupFlagSet(34) &&
                btService.getConnectedDevice().getKaraokeIndex() != 0) {
                // INVISIBLE rather than GONE keeps the echo button's space in the row.
                echoModeLayout.setVisibility(View.INVISIBLE);
            } else {
                echoModeLayout.setVisibility(View.VISIBLE);
                // Mode 0 shows the off face, and modes 1 and 2 show the low or high icon with the
                // mode number in the label; any other value leaves the button as it was.
                switch(btService.getConnectedDevice().getEchoMode()) {
                    case 0: { // Echo mode off
                        echoModeButton.setBackgroundResource(R.drawable.bt_karaoke_btn_off);
                        echoModeLayout.findViewById(R.id.karaoke_echomode_btn_off).setVisibility(View.VISIBLE);
                        echoModeLayout.findViewById(R.id.karaoke_echomode_btn_value).setVisibility(View.GONE);
                        echoModeButton.setContentDescription(
                                getString(R.string.label_karaoke_echo_mode,
                                        getString(R.string.karaoke_echo_btn_off)));
                        break;
                    }
                    case 1: {
                        echoModeButton.setBackgroundResource(R.drawable.bt_karaoke_btn_echo_low);
                        echoModeLayout.findViewById(R.id.karaoke_echomode_btn_off).setVisibility(View.GONE);
                        echoModeLayout.findViewById(R.id.karaoke_echomode_btn_value).setVisibility(View.VISIBLE);
                        ((ImageView)echoModeLayout.findViewById(R.id.karaoke_echomode_btn_value))
                                .setImageResource(R.drawable.bt_karaoke_btn_ic_echo_low);
                        echoModeButton.setContentDescription(getString(
                                R.string.label_karaoke_echo_mode,
                                String.valueOf(btService.getConnectedDevice().getEchoMode())));
                        break;
                    }
                    case 2: {
                        echoModeButton.setBackgroundResource(R.drawable.bt_karaoke_btn_echo_high);
                        echoModeLayout.findViewById(R.id.karaoke_echomode_btn_off).setVisibility(View.GONE);
                        echoModeLayout.findViewById(R.id.karaoke_echomode_btn_value).setVisibility(View.VISIBLE);
                        ((ImageView)echoModeLayout.findViewById(R.id.karaoke_echomode_btn_value))
                                .setImageResource(R.drawable.bt_karaoke_btn_ic_echo_high);
                        echoModeButton.setContentDescription(getString(
                                R.string.label_karaoke_echo_mode,
                                String.valueOf(btService.getConnectedDevice().getEchoMode())));
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            echoModeLayout.setVisibility(View.GONE);
        }

        // Voice canceler
        if (btService.getConnectedDevice().hasDjPad()) {
            voiceCancelerLayout.setVisibility(View.VISIBLE);

            // The voice canceller is enabled only when cell 5 of the current position is set, the
            // device is unlocked, no timer is present and the connection status is 0.
            if ((btService.getConnectedDevice().isCellSet(btService.getConnectedDevice().getPosition(), 5)) &&
                    !btService.getConnectedDevice().isLocked() && !btService.getConnectedDevice().isLocked() &&
                    !btService.getConnectedDevice().isLocked() &&
                    btService.getConnectedDevice().getTimer() == null &&
                    btService.getConnectedDevice().getConnectionStatus() == 0) {
                AppUtils.setViewEnabledAlpha(voiceCancelerLayout, true);
            } else {
                AppUtils.setViewEnabledAlpha(voiceCancelerLayout, false);
            }

            if (btService.getConnectedDevice().isVoiceCanceller()) {
                voiceCancelerButton.setBackgroundResource(R.drawable.bt_karaoke_btn_on);
                ((ImageView)voiceCancelerLayout.findViewById(R.id.karaoke_voicecanceler_btn_value))
                        .setImageResource(R.drawable.bt_karaoke_ic_voice_on);
                voiceCancelerButton.setContentDescription(getString(R.string.label_karaoke_voice_canceller_on));
            } else {
                voiceCancelerButton.setBackgroundResource(R.drawable.bt_karaoke_btn_off);
                ((ImageView)voiceCancelerLayout.findViewById(R.id.karaoke_voicecanceler_btn_value))
                        .setImageResource(R.drawable.bt_karaoke_ic_voice_off);
                voiceCancelerButton.setContentDescription(getString(R.string.label_karaoke_voice_canceller_off));
            }
        } else {
            voiceCancelerLayout.setVisibility(View.GONE);
        }

        // Vocal effects and key changer
        if (btService.getConnectedDevice().isSlotGroupFlagSet(34)) {
            keyChangerSubLayout.setVisibility(View.GONE);
            effectsGrid.setVisibility(View.VISIBLE);

            // The strip is refreshed only when the karaoke index has changed since the last call.
            if (lastEffectId != btService.getConnectedDevice().getKaraokeIndex()) {
                final int currentEffect = findCurrentEffectIndex();
                // If the selected tile is not fully visible, the strip scrolls to it first and the
                // refresh is posted to the fragment handler to run after this call; otherwise the
                // refresh happens at once.
                if (((LinearLayoutManager) effectsGrid.getLayoutManager()).findFirstCompletelyVisibleItemPosition() > currentEffect
                        || ((LinearLayoutManager) effectsGrid.getLayoutManager()).findLastCompletelyVisibleItemPosition() < currentEffect) {
                    effectsGrid.smoothScrollToPosition(currentEffect);
                    fragmentHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            effectAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    effectAdapter.notifyDataSetChanged();
                }
                lastEffectId = btService.getConnectedDevice().getKaraokeIndex();
            }

            // Background by karaoke index: 7 to 12 use the first echo background, 13 to 18 the
            // second, index 0 follows the echo mode, and any other index uses the off background.
            // For example, index 9 gives the first echo background whatever the echo mode is.
            if (ECHO_LOW_IDS.contains(btService.getConnectedDevice().getKaraokeIndex())) {
                echoBackground.setImageResource(R.drawable.bt_karaoke_bg_echo_1);
            } else if (ECHO_HIGH_IDS.contains(btService.getConnectedDevice().getKaraokeIndex())) {
                echoBackground.setImageResource(R.drawable.bt_karaoke_bg_echo_2);
            } else if (btService.getConnectedDevice().getKaraokeIndex() == 0) {
                switch (btService.getConnectedDevice().getEchoMode()) {
                    case 0:
                        echoBackground.setImageResource(R.drawable.bt_karaoke_bg_echo_off);
                        break;
                    case 1:
                        echoBackground.setImageResource(R.drawable.bt_karaoke_bg_echo_1);
                        break;
                    case 2:
                        echoBackground.setImageResource(R.drawable.bt_karaoke_bg_echo_2);
                        break;
                    default:
                        break;
                }
            } else {
                echoBackground.setImageResource(R.drawable.bt_karaoke_bg_echo_off);
            }

            if (btService.getConnectedDevice().isLocked()) {
                AppUtils.setViewEnabledAlpha(effectsGrid, false);
            } else {
                AppUtils.setViewEnabledAlpha(effectsGrid, true);
            }

            if (btService.getConnectedDevice().isKeyChanger()) {
                // The bar's range is shifted to start at 0: with getDjMin() -6, getDjMax() 6 and
                // getDjIndex() 2, the max is 12 and the progress 8. The label adds the minimum
                // back and reads 2.
                keyChangerSeekBar.setMax(btService.getConnectedDevice().getDjMax() - btService.getConnectedDevice().getDjMin());
                keyChangerSeekBar.setProgress(btService.getConnectedDevice().getDjIndex() - btService.getConnectedDevice().getDjMin());
                keyChangerSeekBar.setContentDescription(getString(R.string.label_karaoke_key_changer_seekbar,
                        keyChangerSeekBar.getProgress() + btService.getConnectedDevice().getDjMin()));

                if ((btService.getConnectedDevice().isCellSet(btService.getConnectedDevice().getPosition(), 4)
                        || btService.getConnectedDevice().isKeyChanger()) &&
                        !btService.getConnectedDevice().isLocked() && !btService.getConnectedDevice().isLocked()
                        && !btService.getConnectedDevice().isLocked()
                        && btService.getConnectedDevice().getConnectionStatus() == 0) {
                    AppUtils.setViewEnabledAlpha(keyChangerLayout, true);
                } else {
                    AppUtils.setViewEnabledAlpha(keyChangerLayout, false);
                }

                // The main key changer shows only at karaoke index 0, the same index at which the
                // echo button is shown and the echo background follows the echo mode.
                if (btService.getConnectedDevice().getKaraokeIndex() == 0) {
                    keyChangerLayout.setVisibility(View.VISIBLE);
                } else {
                    keyChangerLayout.setVisibility(View.GONE);
                }
            } else {
                keyChangerLayout.setVisibility(View.GONE);
            }
        } else {
            keyChangerLayout.setVisibility(View.GONE);
            effectsGrid.setVisibility(View.GONE);
            // Without flag 34, the key changer moves to the sub bar, which uses the same range
            // mapping; its enable check leaves out the connection status.
            if (btService.getConnectedDevice().isKeyChanger()) {
                keyChangerSubLayout.setVisibility(View.VISIBLE);
                keyChangerSubSeekBar.setMax(btService.getConnectedDevice().getDjMax() - btService.getConnectedDevice().getDjMin());
                keyChangerSubSeekBar.setProgress(btService.getConnectedDevice().getDjIndex() - btService.getConnectedDevice().getDjMin());
                keyChangerSubSeekBar.setContentDescription(getString(R.string.label_karaoke_key_changer_seekbar,
                        keyChangerSubSeekBar.getProgress() + btService.getConnectedDevice().getDjMin()));

                if ((btService.getConnectedDevice().isCellSet(btService.getConnectedDevice().getPosition(), 4)
                        || btService.getConnectedDevice().isKeyChanger()) &&
                        !btService.getConnectedDevice().isLocked() && !btService.getConnectedDevice().isLocked()
                        && !btService.getConnectedDevice().isLocked()) {
                    AppUtils.setViewEnabledAlpha(keyChangerSubLayout, true);
                } else {
                    AppUtils.setViewEnabledAlpha(keyChangerSubLayout, false);
                }
            } else {
                keyChangerSubLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the device's karaoke index to a position in effects, which holds only the effects that
     * were on in onCreate: with effect ids 0, 3 and 7 in the list, index 7 gives position 2. It
     * returns 0 when no effect matches or no device is connected, so the strip then scrolls to the
     * first tile.
     */
    public int findCurrentEffectIndex() {
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if(btService == null || btService.getConnectedDevice() == null) {
            return 0;
        }
        for (int i = 0; i < effects.size(); ++i) {
            if(effects.get(i).id == btService.getConnectedDevice().getKaraokeIndex()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Code 51 finishes the activity and forwards the message. Codes 57, 70 to 73 and 105 run the
     * mic connection check and updateViews, then forward. Any other code is forwarded at once with
     * no redraw. A NullPointerException anywhere is printed and ends handling, and that message is
     * then not forwarded.
     */
    @Override
    public void dispatchMessage(Message msg) {
        try {
            BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
            switch (msg.what) {
                case 51: {
                    activityRef.get().finish();
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;
                }
                case 57: {
                    // The confirmation is shown only on sources 21 and 22 (optical), and only if the
                    // speaker does not allow karaoke there.
                    if (btService != null && btService.getConnectedDevice() != null &&
                            (btService.getConnectedDevice().getPosition() == 21 ||
                                    btService.getConnectedDevice().getPosition() == 22) &&
                            !btService.getConnectedDevice().isKaraokeAllowedOnOptical()) {
                        LgxBoomBaseActivity mActivity = (LgxBoomBaseActivity) getActivity();
                        if (mActivity != null) {
                            mActivity.showConfirmation();
                        }
                    }
                    // break rather than return, so 57 also reaches the mic check and the redraw
                    // below.
                    break;
                }
                // These codes need no handling of their own and only reach the shared part below.
                case 70:
                case 71:
                case 72:
                case 73:
                case 105:
                    break;
                default: {
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;
                }
            }
            if (btService != null && btService.getConnectedDevice() != null) {
                // Reacts only to a change between the device's current and stored mic state, and
                // stores the new state first so the same change is not handled twice.
                if (btService.getConnectedDevice().isMicConnected() && !btService.getConnectedDevice().isLastMicConnected()) {
                    btService.getConnectedDevice().setLastMicConnected(btService.getConnectedDevice().isMicConnected());

                    // Playback controls show only at position 0.
                    if (btService.getConnectedDevice().getPosition() == 0) {
                        activityRef.get().setPlaybackVisible(true);
                    } else {
                        activityRef.get().setPlaybackVisible(false);
                    }

                    // A finished index is reset so the tutorial can start again on mic connect;
                    // here, whether it runs depends only on the preference, since the mic is known
                    // to be connected.
                    if (coachMarkIndex >= coachMarkCountValue) {
                        coachMarkIndex = 0;
                    }

                    coachMarkActive = prefs.getBoolean("tutorial_karaoke_on_off", true);
                    if (coachMarkActive && coachMarkOverlay == null) {
                        showCoachMarks();
                    }
                    advanceCoachMarks();
                } else if (!btService.getConnectedDevice().isMicConnected() && btService.getConnectedDevice().isLastMicConnected()) {
                    btService.getConnectedDevice().setLastMicConnected(btService.getConnectedDevice().isMicConnected());
                    activityRef.get().setPlaybackVisible(false);

                    // On mic removal, an unfinished tutorial is ended as if skipped, but the
                    // preference is not written, so the tutorial returns on the next connect.
                    if (coachMarkSteps != null && coachMarkIndex < coachMarkCountValue) {
                        coachMarkIndex = coachMarkSteps.size() + 1;
                        advanceCoachMarks();

                        if (coachMarkIndex >= coachMarkSteps.size()) {
                            coachMarkActive = false;
                            doNotShowAgain = true;
                        }
                    }
                }
            }

            // Redraws after every message that reaches this point, whether or not the mic state
            // changed.
            updateViews();
            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same gates as onStart and also keeps the tutorial off while the app is locked. When
     * the tutorial should show, any existing overlay is removed and a new one is built, so the
     * hints are placed against the controls' current positions; advanceCoachMarks then shows or
     * ends it.
     */
    @Override
    public void refreshCoachMarks() {
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if (!coachMarkCount &&
                coachMarkIndex < coachMarkCountValue &&
                activityRef != null && activityRef.get() != null) {
            if (activityRef.get().isPanelExpanded()) {
                // hide coachmarks
                if (coachMarkOverlay != null) {
                    coachMarkOverlay.setVisibility(View.GONE);
                    if (activityRef != null && activityRef.get() != null) {
                        coachMarkOverlay.removeFromActivity(activityRef.get(), coachMarkOverlay);
                    }
                    coachMarkOverlay.removeAllViews();
                    coachMarkOverlay = null;
                    activityRef.get().setPanelChromeVisible(true);
                }
            } else {
                coachMarkActive = btService != null &&
                        btService.getConnectedDevice() != null &&
                        !LgxBoomBaseActivity.isAppLocked() &&
                        btService.getConnectedDevice().isMicConnected() &&
                        prefs.getBoolean("tutorial_karaoke_on_off", true);
                if (coachMarkActive) {
                    if (coachMarkOverlay != null) {
                        coachMarkOverlay.setVisibility(View.GONE);
                        if (activityRef != null && activityRef.get() != null) {
                            coachMarkOverlay.removeFromActivity(activityRef.get(), coachMarkOverlay);
                        }
                        coachMarkOverlay.removeAllViews();
                        coachMarkOverlay = null;
                        activityRef.get().setPanelChromeVisible(true);
                    }
                    showCoachMarks();
                }
                advanceCoachMarks();
            }
        }
    }
}
