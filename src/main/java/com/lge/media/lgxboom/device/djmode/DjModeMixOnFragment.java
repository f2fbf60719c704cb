/*
 * Runs the mix-on DJ screen for a connected speaker. Control gestures become SPP requests,
 * commands or data packets sent through BTControllerService. Controller messages in
 * dispatchMessage call refreshControls, refreshRecording, refreshSyncLayout and refreshTrackInfo
 * to redraw from device state, and each message is then passed to postMessage. Local playback
 * reaches the left deck through playbackListener. The knobs send scratch angles on RxJava
 * intervals, KnobSpinThread and KnobResetThread post animation frames to fragmentHandler, and a
 * two-step coach-mark tutorial appears only after the first global layout.
 */
package com.lge.media.lgxboom.device.djmode;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.view.MotionEvent;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.os.CountDownTimer;
import android.app.Activity;
import android.os.Message;
import android.view.ViewConfiguration;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

import butterknife.BindView;
import butterknife.Unbinder;
import butterknife.OnClick;
import butterknife.ButterKnife;

import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.MessageListener;
import com.lge.media.lgxboom.coachmark.CoachMarkOverlay;
import com.lge.media.lgxboom.coachmark.CoachMarkStep;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.playback.PlaybackListener;
import com.lge.media.lgxboom.widget.CustomCenterStartSeekBar;
import com.lge.media.lgxboom.widget.RotaryKnobView;
import com.lge.media.lgxboom.widget.VerticalSeekBar;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.coachmark.CoachMarkTarget;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.device.audiolist.DeviceAudioListActivityLandscape;
import com.lge.media.lgxboom.device.folderlist.DeviceFolderListActivityLandscape;
import com.lge.media.lgxboom.device.folderlist.DeviceUsb2FolderListActivity;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivityLandscape;
import com.lge.media.lgxboom.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Main Fragment for DJ Mode.
 *
 * Fragment for the mix-on DJ screen. Effect buttons act as turn knobs, and pad buttons pick pads.
 * Every change is sent to the connected device over SPP.
 *
 * Fragment for the DJ mix screen. It listens for controller messages in dispatchMessage and
 * redraws the deck, effect and sync controls from the state of the connected device.
 *
 * Mix-on DJ screen: two decks with tempo sliders, scratch knobs, loops, effects, pads, cross-fader
 * and recording, all sent to the connected device as SPP commands. Most views are set up only when
 * a device is connected at creation.
 */
public class DjModeMixOnFragment extends BaseMusicFragment implements MessageListener {

	public static final String TAG = "DjModeMixOnFragment";
    /**
     * Each effect has its own icon table. The tables are filled once in the static initializer.
     */
	// effect images
	private static final int[] flangerIconRes = new int[] {
			R.drawable.bt_mixon_btn_fx_drag_flanger_step_00,   // 0
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_01,   // 1
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_02,   // 2
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_03,   // 3
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_04,   // 4
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_05,   // 5
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_06,   // 6
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_07, // 7
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_08,   // 8
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_09,   // 9
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_10,   // 10
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_11,   // 11
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_12,   // 12
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_13,   // 13
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_14, // 14
	        R.drawable.bt_mixon_btn_fx_drag_flanger_step_15     // 15
	};

	/**
	 * Level icons for the second effect button. refreshControls indexes this table directly with
	 * the button's DjModeItem value, so that value must stay between 0 and 15. The touch handler
	 * clamps effectLevel to the same range and seekBarSoundFx uses the same maximum.
	 */
	private static final int[] phaserIconRes = new int[] {
			R.drawable.bt_mixon_btn_fx_drag_phaser_step_00,   // 0
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_01,   // 1
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_02,   // 2
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_03,   // 3
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_04,   // 4
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_05,   // 5
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_06,   // 6
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_07, // 7
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_08,   // 8
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_09,   // 9
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_10,   // 10
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_11,   // 11
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_12,   // 12
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_13,   // 13
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_14, // 14
	        R.drawable.bt_mixon_btn_fx_drag_phaser_step_15     // 15
	};

	/**
	 * Level icons for the third effect button, indexed by its DjModeItem value like the other
	 * tables, so the value must be 0 to 15.
	 */
	private static final int[] wahIconRes = new int[] {
			R.drawable.bt_mixon_btn_fx_drag_wah_step_00,   // 0
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_01,   // 1
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_02,   // 2
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_03,   // 3
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_04,   // 4
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_05,   // 5
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_06,   // 6
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_07, // 7
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_08,   // 8
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_09,   // 9
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_10,   // 10
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_11,   // 11
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_12,   // 12
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_13,   // 13
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_14, // 14
	        R.drawable.bt_mixon_btn_fx_drag_wah_step_15     // 15
	};
	/**
	 * Level icons for the fourth effect button; 16 entries, indexed 0 to 15 by the button's stored
	 * level.
	 */
	private static final int[] delayIconRes = new int[] {
			R.drawable.bt_mixon_btn_fx_drag_delay_step_00,   // 0
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_01,   // 1
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_02,   // 2
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_03,   // 3
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_04,   // 4
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_05,   // 5
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_06,   // 6
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_07, // 7
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_08,   // 8
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_09,   // 9
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_10,   // 10
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_11,   // 11
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_12,   // 12
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_13,   // 13
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_14, // 14
	        R.drawable.bt_mixon_btn_fx_drag_delay_step_15     // 15
	};

	/**
	 * Pad button ids laid out as [row][column]. onCreateView picks a button using an entry's mode
	 * as the row and its level as the column, so mode must be 0 to 2 and level below 6 for this
	 * table. Example: mode 1, level 3 selects dj_mix_pro_mode2_sixpad_button4.
	 */
	private static final int[][] sixPadButtonIds = new int[][] {
			{ R.id.dj_mix_pro_mode1_sixpad_button1, R.id.dj_mix_pro_mode1_sixpad_button2, R.id.dj_mix_pro_mode1_sixpad_button3,
					R.id.dj_mix_pro_mode1_sixpad_button4, R.id.dj_mix_pro_mode1_sixpad_button5, R.id.dj_mix_pro_mode1_sixpad_button6},
			{ R.id.dj_mix_pro_mode2_sixpad_button1, R.id.dj_mix_pro_mode2_sixpad_button2, R.id.dj_mix_pro_mode2_sixpad_button3,
					R.id.dj_mix_pro_mode2_sixpad_button4, R.id.dj_mix_pro_mode2_sixpad_button5, R.id.dj_mix_pro_mode2_sixpad_button6},
			{ R.id.dj_mix_pro_mode3_sixpad_button1, R.id.dj_mix_pro_mode3_sixpad_button2, R.id.dj_mix_pro_mode3_sixpad_button3,
					R.id.dj_mix_pro_mode3_sixpad_button4, R.id.dj_mix_pro_mode3_sixpad_button5, R.id.dj_mix_pro_mode3_sixpad_button6}
	};

	/**
	 * Four-pad ids, used when getLoadedPadSet() is 4; an entry's mode must be 0 to 2 and its level
	 * 0 to 3.
	 */
	private static final int[][] fourPadButtonIds = new int[][] {
			{ R.id.dj_mix_pro_mode1_fourpad_button1, R.id.dj_mix_pro_mode1_fourpad_button2, R.id.dj_mix_pro_mode1_fourpad_button3,
					R.id.dj_mix_pro_mode1_fourpad_button4 },
			{ R.id.dj_mix_pro_mode2_fourpad_button1, R.id.dj_mix_pro_mode2_fourpad_button2, R.id.dj_mix_pro_mode2_fourpad_button3,
					R.id.dj_mix_pro_mode2_fourpad_button4 },
			{ R.id.dj_mix_pro_mode3_fourpad_button1, R.id.dj_mix_pro_mode3_fourpad_button2, R.id.dj_mix_pro_mode3_fourpad_button3,
					R.id.dj_mix_pro_mode3_fourpad_button4 }
	};

	/**
	 * Eight-pad ids, used when getLoadedPadSet() is 7 or 8; an entry's level may run from 0 to 7.
	 */
	private static final int[][] eightPadButtonIds = new int[][] {
			{ R.id.dj_mix_pro_mode1_eightpad_button1, R.id.dj_mix_pro_mode1_eightpad_button2, R.id.dj_mix_pro_mode1_eightpad_button3,
					R.id.dj_mix_pro_mode1_eightpad_button4, R.id.dj_mix_pro_mode1_eightpad_button5, R.id.dj_mix_pro_mode1_eightpad_button6,
					R.id.dj_mix_pro_mode1_eightpad_button7, R.id.dj_mix_pro_mode1_eightpad_button8 },
			{ R.id.dj_mix_pro_mode2_eightpad_button1, R.id.dj_mix_pro_mode2_eightpad_button2, R.id.dj_mix_pro_mode2_eightpad_button3,
					R.id.dj_mix_pro_mode2_eightpad_button4, R.id.dj_mix_pro_mode2_eightpad_button5, R.id.dj_mix_pro_mode2_eightpad_button6,
					R.id.dj_mix_pro_mode2_eightpad_button7, R.id.dj_mix_pro_mode2_eightpad_button8 },
			{ R.id.dj_mix_pro_mode3_eightpad_button1, R.id.dj_mix_pro_mode3_eightpad_button2, R.id.dj_mix_pro_mode3_eightpad_button3,
					R.id.dj_mix_pro_mode3_eightpad_button4, R.id.dj_mix_pro_mode3_eightpad_button5, R.id.dj_mix_pro_mode3_eightpad_button6,
					R.id.dj_mix_pro_mode3_eightpad_button7, R.id.dj_mix_pro_mode3_eightpad_button8 }
	};

    /**
     * Held-loop command ids. LoopCommandTask repeats the one it is given with argument 1 and
     * closes with 0. onPause sends both with 0 as 0x56 and 0x5a, which equal 86 and 90.
     * updateEffectButtons receives the same two numbers as message arguments and uses them to pick
     * a loop button.
     */
    private static final int DJ_MODE_COMMAND_LEFT_LOOP = 86;
    private static final int DJ_MODE_COMMAND_RIGHT_LOOP = 90;

    /**
     * Request ids sent together with the codec type. DJ_MODE_REQUEST_CROSS_FADER is used both to
     * ask for the current fader value on resume and to send a new one. The sync and mix ids carry
     * 0 or 1, and the jog id carries a direction code from 1 to 4.
     */
    private static final int DJ_MODE_REQUEST_CROSS_FADER = 69;
    private static final int DJ_MODE_REQUEST_DJ_SYNC = 47;
    private static final int DJ_MODE_REQUEST_JOG_SPIN = 44;
    private static final int DJ_MODE_REQUEST_MIX_MODE = 68;
    private View leftDeckLayout;
    private View rightDeckLayout;
    private TextView leftVolumeText;
    private VerticalSeekBar leftVolumeSeekBar;
    private TextView rightVolumeText;
    private VerticalSeekBar rightVolumeSeekBar;
    private ImageButton leftPlayButton;
    private ImageButton rightPlayButton;
    private View leftKnobLayout;
    private View rightKnobLayout;
    private RotaryKnobView leftKnob;
    private RotaryKnobView rightKnob;
    private View fxLayout1;
    private ImageButton fxButton1;
    private TextView fxTitle1;
    private View fxLayout2;
    private ImageButton fxButton2;
    private TextView fxTitle2;
    private View fxLayout3;
    private ImageButton fxButton3;
    private TextView fxTitle3;
    private View fxLayout4;
    private ImageButton fxButton4;
    private TextView fxTitle4;
    private View padModeLayout1;
    private View padModeLayout2;
    private View padModeLayout3;
    private View padModeLayout4;
    /**
     * Level from 0 to 15 of the active effect. effectTouchListener raises or lowers it one step at
     * a time, and refreshControls overwrites it from the active button's DjModeItem value on every
     * redraw. When no button matches the active effect it keeps its previous value.
     */
    private int effectLevel;
    private int padMode;
    /**
     * Scaled system touch slop plus 200 pixels, computed once in onAttach from the activity's
     * ViewConfiguration.
     */
    private int touchSlop;
    private boolean isTutorialShown;
    private Thread knobThread;
    private View loadingLayout;
    private TextView loadingText;
    private View loadingContainer;
    private View loadingAnimationView;
    private AnimationDrawable loadingAnimation;
    private View tutorialLayout;
    private View tutorialContent;
    private View tutorialArrowView;
    private View tutorialSkipView;
    private View tutorialPrevView;
    private ImageButton tutorialPrevButton;
    private ImageButton tutorialNextButton;
    private View tutorialCloseLayout;
    private ImageButton tutorialCloseButton;
    private View tutorialTarget1;
    private View tutorialTarget2;
    private View tutorialTarget3;
    private View tutorialTarget4;
    private View tutorialTarget5;
    private View tutorialTarget6;
    private View tutorialTarget7;
    private View tutorialTarget8;
    private View tutorialTarget9;
    private View tutorialTarget10;
    private View tutorialTarget11;
    private View tutorialTarget12;
    /**
     * Global layout listener registered at the end of onCreateView and removed in onDestroyView.
     * It builds the coach marks once the root view has a real size, and shows a step again
     * whenever allTargetsPlaced was cleared.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Tutorial overlay. It is null whenever no tutorial is shown. updateCoachMark and onStop tear
     * it down and set it to null, and showCoachMarks builds a fresh one.
     */
    private CoachMarkOverlay coachMarkOverlay;
    /**
     * Index into steps of the coach-mark step being shown. Values of 2 or more mean the tutorial
     * was finished or skipped, so onStart and refreshCoachMarks leave it hidden. onStop resets any
     * smaller value to 0, so an unfinished tutorial restarts from the first step.
     */
    private int stepIndex;
    /**
     * The two CoachMarkStep objects created by showCoachMarks; each one positions its own labels
     * when shown.
     */
    private List<CoachMarkStep> steps;
    /**
     * Whether the tutorial should be on screen. It is recomputed from device presence and the
     * "tutorial_dj_mix_on_off" preference, and cleared once the last step is passed or skipped.
     */
    private boolean showTutorial;
    /**
     * Per-deck knob threads, index 0 for the left deck and 1 for the right. The spin thread turns
     * a knob after a scratch ends, with velocity that drops each frame. The reset thread keeps
     * turning it slowly or winds it back quickly. Code stops a thread by clearing its public
     * running flag and nulls the field at the same time, so a new thread is created next time.
     */
    private DjModeMixOnFragment.KnobSpinThread leftSpinThread;
    private DjModeMixOnFragment.KnobResetThread leftRepeatThread;
    private DjModeMixOnFragment.KnobSpinThread rightSpinThread;
    private DjModeMixOnFragment.KnobResetThread rightRepeatThread;
    /**
     * Text of the toast shown once a second while scratching. onScratchStart and message 59
     * rebuild it from the frame tag and the elapsed times of whichever decks have their flag set.
     */
    private String elapsedTimeMessage;
    @BindView(R.id.btn_cue_move_left)
    ImageButton btnCueMoveLeft;
    @BindView(R.id.btn_cue_move_right)
    ImageButton btnCueMoveRight;
    @BindView(R.id.btn_cue_set_left)
    ImageButton btnCueSetLeft;
    @BindView(R.id.btn_cue_set_right)
    ImageButton btnCueSetRight;
    @BindView(R.id.btn_fx_pad_sixpad_1)
    Button btnFxPadSixPad1;
    @BindView(R.id.btn_fx_pad_sixpad_2)
    Button btnFxPadSixPad2;
    @BindView(R.id.btn_fx_pad_sixpad_3)
    Button btnFxPadSixPad3;
    @BindView(R.id.btn_fx_pad_sixpad_4)
    Button btnFxPadSixPad4;
    @BindView(R.id.btn_fx_pad_sixpad_5)
    Button btnFxPadSixPad5;
    @BindView(R.id.btn_fx_pad_sixpad_6)
    Button btnFxPadSixPad6;
    @BindView(R.id.btn_real_dj)
    Button btnRealDJ;
    @BindView(R.id.btn_sound_fx)
    Button btnSoundFx;
    Unbinder unbinder;
    @BindView(R.id.layout_cue)
    View layoutCue;
    @BindView(R.id.layout_fx_pad_state)
    View layoutFxPadState;
    @BindView(R.id.layout_middle)
    View layoutMiddle;
    @BindView(R.id.dj_mix_on_right_info_layout)
    View layoutRightInfo;
    @BindView(R.id.layout_sound_fx)
    View layoutSoundFx;
    @BindView(R.id.layout_sound_fx_btn)
    View layoutSoundFxBtn;
    @BindView(R.id.layout_top)
    View layoutTop;
    @BindView(R.id.seekbar_fx_pad)
    SeekBar seekBarSoundFx;
    @BindView(R.id.txt_fx_name)
    TextView txtViewSoundFxName;
    @BindView(R.id.txt_sound_fx_title)
    TextView txtViewSoundFxTitle;
    @BindView(R.id.txt_fx_value)
    TextView txtViewSoundFxValue;
    private View trackInfoLayout;
    private TextView trackTitleText;
    private TextView trackArtistText;
    private TextView elapsedTimeText;
    private TextView totalTimeText;
    private View deckLayout;
    List<Button> fxButtons = new ArrayList<>();
    /**
     * Pad buttons found in onCreateView, added in the same order as padEntries, so index i in both
     * lists describes the same pad.
     */
    private List<Button> djPadButtons = new ArrayList<>();
    /**
     * Pad descriptions built once in onCreate from the connected device. The list stays empty when
     * no device was connected then, and onCreateView then shows no pads.
     */
    private List<DjModeEntry> padEntries = new ArrayList<>();
    /**
     * Weak link to the playback service last paused from a deck play button. A later tap resumes
     * only when the current service is that same object; otherwise the tap skips to the next
     * track.
     */
    private WeakReference<BasePlaybackService> lastPlaybackRef = null;
    /**
     * The single playback-error toast. It is cancelled before a new one is shown so error messages
     * do not queue up.
     */
    private Toast feedbackToast = null;
    private boolean isDeckOnePlaying = false;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on an effect button; knob steps are
     * sent only while it is set.
     */
    private boolean touchActive = false;
    /**
     * Position of the last ACTION_DOWN. Move events measure their distance from this point to
     * choose the step threshold.
     */
    private float lastTouchX = 0.0F;
    private float lastTouchY = 0.0F;
    /**
     * Hold flags for the left and right loop commands. LoopCommandTask keeps repeating while its
     * flag is true, and release handlers, message 57, updateEffectButtons and onPause clear them.
     */
    private boolean blinkingOne = false;
    private boolean blinkingTwo = false;
    /**
     * State of the tutorial's do-not-show-again check box, starting true. Finishing the tutorial
     * stores false under "tutorial_dj_mix_on_off" only while it is true, and afterwards it is set
     * back to true.
     */
    private boolean checkedFlag = true;
    private boolean leftScratching = false;
    private boolean rightScratching = false;
    /**
     * Holds the scratch-angle streams and the elapsed-time toast stream. Removing an entry
     * disposes it, and onDestroy clears and disposes the whole container.
     */
    CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Scratch-angle stream of each deck. A deck starts a new stream only when its previous one is
     * null or disposed, and sendAngle stops sending once it is disposed.
     */
    Disposable leftDisposable = null;
    Disposable rightDisposable = null;
    /**
     * Elapsed-time toast stream shared by both decks. The first deck to start scratching creates
     * it, and it is removed only when the other deck's flag is clear.
     */
    Disposable callback = null;
    /**
     * These flags record whether each deck's subscription has already been released.
     *
     * Each deck clears its own flag when its spin stops; the other deck's flag decides whether the
     * shared callback is disposed.
     */
    private boolean disposeOneDone = false;
    /**
     * The code sets a deck's flag to true when its scratch stream starts. It clears the flag when
     * that deck's spin ends, when its playback stops during a spin, and in onStop and onDestroy.
     * Message 59 and the toast text read both flags to decide which decks to mention.
     */
    private boolean disposeTwoDone = false;
    /**
     * Whether each deck was last drawn as playing. A stop starts the fast knob reset only when the
     * deck had been playing.
     */
    private boolean playingOne = false;
    private boolean playingTwo = false;
    private boolean busy = false;
    /**
     * Set once a knob step has been sent during the current touch, so ACTION_UP does not also
     * treat the gesture as a tap that toggles the effect.
     */
    private boolean valueSent = false;

    /*
     * Title and source label of the RIGHT deck.
     */
    private TextView infoText;
	private TextView labelOne;
	/**
	 * Subtitle of the right deck. It shows navigation_usb2 when mix is on and is cleared when the
	 * right deck is not in use.
	 */
	private TextView labelTwo;
	/**
	 * The six sound-FX pad buttons in order. refreshControls writes item i of the device's artist
	 * list into buttons.get(i), so the device may report at most six such items.
	 */
	List<Button> buttons = new ArrayList<>();

    /**
     * Root of the inflated layout. Every view lookup and all coach-mark positioning go through it.
     */
    private View rootView2;
    /**
     * Right deck info area. It gets accessibility focus after returning from a track list while
     * the device position is 5.
     */
    private View contentView2;
    /**
     * Record play/pause button. updateRecordingUi sets its image and description from the lock
     * state, and refreshPlaybackUi makes it visible again.
     */
    private ImageButton actionButton;
    private View mode2FourPadLayout;
    private View closeButton;
    private VerticalSeekBar leftTempoSeekBar;
    private TextView leftTempoText;
    private TextView rightTempoText;
    private RotaryKnobView knobTwo;
    /**
     * False until a layout pass has placed every coach-mark label. A step that finds a target
     * missing, or the screen not in landscape, clears it, and the next global layout then shows
     * that step again.
     */
    private boolean allTargetsPlaced = false;

    /**
     * Left deck info area. It opens the function dialog and gets accessibility focus after a track
     * list closes, unless the position is 5.
     */
    private View deckOneView;
    /**
     * Right tempo readout and slider; the slider's progress is the device pitch minus 50.
     */
    private TextView levelTextRight;
    private VerticalSeekBar levelSeekBarRight;
    /*
     * Play/pause buttons of the LEFT and RIGHT decks.
     */
    private ImageButton btnModeLeft;
    /**
     * Right deck play button. refreshControls enables it only in mix mode or at position 5.
     */
    private ImageButton btnModeRight;
    private RotaryKnobView knobOne;
    private TextView sideTitleText;
    /**
     * Function code chosen in SelectFunctionDialog. openTrackList waits until the device reports
     * this value as its codec type. It starts out as the device position in onCreate.
     */
    private int expectedMode;
    /**
     * The one thread running a LoopCommandTask. Both loop buttons share it, so pressing one
     * interrupts any loop still held on the other.
     */
    private Thread blinkThread;
    /**
     * Loop buttons of the left and right decks, driven by touch handlers rather than click
     * listeners.
     */
    private ImageButton effectButtonOne;
    private ImageButton effectButtonTwo;
    private View containerView;
    /*
     * Title and information of the track on the LEFT deck.
     */
    private TextView leftTitleText;
    /**
     * Left deck subtitle. It shows the artist, the frame tag, or "artist - tag", depending on
     * where the track comes from.
     */
    private TextView artistOne;
    /**
     * Local track shown on the left deck. It is read from the arguments in onCreate and replaced
     * whenever showTrack gets a non-null song.
     */
    private Song currentTrack = null; // Default no song state.
    /**
     * Set when a function change is requested and cleared when openTrackList opens the list or
     * gives up. While it is set, message 77 resends the mode change instead of requesting state.
     */
    private boolean modeChangePending = false;

    private View centerViewLeft;
    private View.OnTouchListener onTouchListener;
    private View.OnClickListener onClickListener;

    /**
     * Normal control bar. placeholderView takes its place while a recording is running or paused.
     */
    private View controlLayout;
    private View placeholderView;
    private TextView volText;
    /**
     * The record button. refreshPlaybackUi recomputes its enabled state and updateRecordingUi
     * disables it when a recording ends.
     */
    private View fxIndicator;
    private VerticalSeekBar tempoSeekBar;
    private View contentView;
    private ImageButton mixOnButton;
    private TextView titleLabel;
    private View fxPadView;
    private View loadingIndicator;
    /**
     * True from the end of onCreateView until the first global layout. onStart and
     * refreshCoachMarks leave the tutorial alone while it is set.
     */
    private boolean layoutPending = false;
    /**
     * Set when real DJ is switched on outside mix mode or away from position 4. The next message
     * 73 with argument 97 shows the guide toast once and clears the flag.
     */
    private boolean realDjGuidePending = false;

    private View contentSharingButton;
    /**
     * Left turntable background. refreshControls gives it the same default or DJ-mode image as
     * rightCenterLayout.
     */
    private View fxPadLayout;
    private View rightCenterLayout;
    /**
     * Container of the four effect buttons. It is hidden while the sound-FX pad mode is checked.
     */
    private View effectLayout;
    /**
     * The four effect buttons. Each carries as its tag the DjModeItem assigned in onCreateView,
     * and a button stays untagged when the device reports fewer than four effects.
     */
    private ImageButton btnFxFlanger;
    /**
     * Replaces the matching title while that effect is active and shows its current level.
     */
    private View effectOnLayout1;
    private TextView effectTitle1;
    private ImageButton btnFxPhaser;
    private View effectOnLayout2;
    private TextView effectTitle2;
    private ImageButton btnFxWah;
    private View effectOnLayout3;
    private TextView effectTitle3;
    private ImageButton btnFxDelay;
    private View effectOnLayout4;
    private TextView effectTitle4;
    private View volUpButton;
    private View volDownButton;
    /**
     * Opens padLayout over the top and middle areas. It is visible only if isRecordOn() was true
     * when the view was created.
     */
    private View padOpenButton;
    private View mode1SixPadLayout;
    private View layoutTransport;
    private View mode1SixPadLine2Layout;
    private View mode2SixPadLayout;
    private View mode2SixPadLine2Layout;
    private View mode1FourPadLayout;
    private View mode3FourPadLayout;
    private View mode3EightPadLayout;
    private View padCloseButton;
    /**
     * Cross fader with progress 0 to 10. User moves send progress + 1 to the device.
     */
    private CustomCenterStartSeekBar crossFaderSeekBar;
    private View containerView2;
    private View recStopButton;
    /**
     * Toggles auto sync. refreshControls enables it only while both decks play in mix mode, and
     * messages 70 and 71 enable it whenever neither lock is set.
     */
    private View btnAutoSync;
    private View btnMixOn;
    /**
     * Pad panel that consumes every touch, so the deck controls beneath it do not react while it
     * is open.
     */
    private View padLayout;

    private View layoutView;
    private TextView labelText;
    private View anchorView;

    /**
     * Left deck play button. It pauses playback when something plays. When nothing plays, it
     * resumes the service that was paused here, and it falls back to skipNext when there is no
     * such pause to resume.
     */
    private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BasePlaybackService playbackService = LgxBoomBaseActivity.getPlaybackService();
            if (playbackService.isPlaying()) {
                // The service is remembered only when pause reports success. A failed pause
                // leaves the earlier reference untouched.
                if (playbackService.pause()) {
                    DjModeMixOnFragment.this.lastPlaybackRef = new WeakReference<>(playbackService);
                }
            } else if (DjModeMixOnFragment.this.lastPlaybackRef != null && DjModeMixOnFragment.this.lastPlaybackRef.get() == playbackService) {
                playbackService.play();
            } else {
                playbackService.skipNext();
            }

        }
    };
    /**
     * Right deck play button. On codec type 65 it controls local playback exactly like the left
     * button. Otherwise it asks the device to stop or start the DJ deck and redraws the button at
     * once, without waiting for the device's reply.
     */
    private View.OnClickListener cueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
            if (btControllerService != null) {
                if (btControllerService.getConnectedDevice() != null) {
                    if (btControllerService.getConnectedDevice().getCodecType() == 65) {
                        BasePlaybackService playbackService = LgxBoomBaseActivity.getPlaybackService();
                        if (playbackService.isPlaying()) {
                            if (playbackService.pause()) {
                                DjModeMixOnFragment.this.lastPlaybackRef = new WeakReference<>(playbackService);
                            }
                        } else if (DjModeMixOnFragment.this.lastPlaybackRef != null && DjModeMixOnFragment.this.lastPlaybackRef.get() == playbackService) {
                            playbackService.play();
                        } else {
                            playbackService.skipNext();
                        }
                    } else {
                        if (btControllerService.getConnectedDevice().isDjStarted()) {
                            // Request 11 under codec 65 when the DJ deck runs, 10 when it does
                            // not. The button flips at once, and the next message 60 corrects it
                            // from isDjStarted() if the device disagrees.
                            btControllerService.sendSppRequest(65, 11);
                            DjModeMixOnFragment.this.setDeckTwoPlaying(false);
                        } else {
                            btControllerService.sendSppRequest(65, 10);
                            DjModeMixOnFragment.this.setDeckTwoPlaying(true);
                        }

                    }
                }
            }
        }
    };
    /**
     * Passes playback events on to the deck views. Each callback checks that the activity is still
     * referenced, then runs on the activity's UI thread before touching views. There it reads the
     * Bluetooth and playback services again rather than keeping earlier references.
     */
    public PlaybackListener playbackListener = new PlaybackListener() {
        @Override
        public void onPaused() {
            if (DjModeMixOnFragment.this.activityRef != null) {
                if (DjModeMixOnFragment.this.activityRef.get() != null) {
                    ((LgxBoomBaseActivity) DjModeMixOnFragment.this.activityRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
                            BasePlaybackService playbackService = LgxBoomBaseActivity.getPlaybackService();
                            if (btControllerService != null) {
                                if (btControllerService.getConnectedDevice() != null) {
                                    // Deck one follows local playback and deck two follows the
                                    // device's DJ start state; both are redrawn on every event.
                                    DjModeMixOnFragment.this.setDeckOnePlaying(playbackService.isPlaying());
                                    DjModeMixOnFragment.this.setDeckTwoPlaying(btControllerService.getConnectedDevice().isDjStarted());
                                    // On codec type 7 the paused state is also broadcast together
                                    // with the current track's details.
                                    if (btControllerService.getConnectedDevice().getCodecType() == 7) {
                                        DjModeMixOnFragment.this.broadcastTrackInfo("com.android.music.playstatechanged");
                                    }
                                }
                            }

                        }
                    });
                }
            }
        }

        @Override
        public void onPlaybackEnded(final int errorCode) {
            if (DjModeMixOnFragment.this.activityRef != null) {
                if (DjModeMixOnFragment.this.activityRef.get() != null) {
                    ((LgxBoomBaseActivity) DjModeMixOnFragment.this.activityRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
                            BasePlaybackService playbackService = LgxBoomBaseActivity.getPlaybackService();
                            if (btControllerService != null) {
                                if (btControllerService.getConnectedDevice() != null) {
                                    DjModeMixOnFragment.this.setDeckOnePlaying(playbackService.isPlaying());
                                    DjModeMixOnFragment.this.setDeckTwoPlaying(btControllerService.getConnectedDevice().isDjStarted());
                                }
                            }
                            if (errorCode == 7) {
                                Context applicationContext = ((LgxBoomBaseActivity) DjModeMixOnFragment.this.activityRef.get()).getApplicationContext();
                                String message = applicationContext.getResources().getString(com.lge.media.lgxboom.R.string.media_playback_error);
                                if (DjModeMixOnFragment.this.feedbackToast != null) {
                                    DjModeMixOnFragment.this.feedbackToast.cancel();
                                }

                                // Duration 0 is Toast.LENGTH_SHORT; any previous toast was
                                // cancelled just above.
                                DjModeMixOnFragment.this.feedbackToast = Toast.makeText(applicationContext, message, 0);
                                DjModeMixOnFragment.this.feedbackToast.show();
                            }

                        }
                    });
                }
            }
        }

        @Override
        public void onPlaying(long time) {
            if (DjModeMixOnFragment.this.activityRef != null) {
                if (DjModeMixOnFragment.this.activityRef.get() != null) {
                    ((LgxBoomBaseActivity) DjModeMixOnFragment.this.activityRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
                            BasePlaybackService playbackService = LgxBoomBaseActivity.getPlaybackService();
                            if (btControllerService != null) {
                                if (btControllerService.getConnectedDevice() != null) {
                                    DjModeMixOnFragment.this.setDeckOnePlaying(playbackService.isPlaying());
                                    DjModeMixOnFragment.this.setDeckTwoPlaying(btControllerService.getConnectedDevice().isDjStarted());
                                }
                            }

                        }
                    });
                }
            }
        }

        @Override
        public void onStateChanged(final Song song, int state, long position) {
            if (DjModeMixOnFragment.this.activityRef != null) {
                if (DjModeMixOnFragment.this.activityRef.get() != null) {
                    ((LgxBoomBaseActivity) DjModeMixOnFragment.this.activityRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DjModeMixOnFragment.this.showTrack(song);
                            BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
                            if (btControllerService != null) {
                                if (btControllerService.getConnectedDevice() != null) {
                                    if (btControllerService.getConnectedDevice().getCodecType() == 7) {
                                        DjModeMixOnFragment.this.broadcastTrackInfo("com.android.music.playstatechanged");
                                    }
                                }
                            }

                        }
                    });
                }
            }
        }

        @Override
        public void onMuteChanged() {
            if (DjModeMixOnFragment.this.activityRef != null) {
                if (DjModeMixOnFragment.this.activityRef.get() != null) {
                    ((LgxBoomBaseActivity) DjModeMixOnFragment.this.activityRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BasePlaybackService.isMuted();
                        }
                    });
                }
            }
        }
    };
    // Skips the remaining tutorial steps
    private View.OnClickListener nextTutorialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DjModeMixOnFragment fragment = DjModeMixOnFragment.this;
            // Jumping past the last step makes updateCoachMark remove the overlay, because
            // showTutorial is still true at that call. With two steps, stepIndex becomes 3, which
            // also stops onStart and refreshCoachMarks from reopening the tutorial.
            fragment.stepIndex = DjModeMixOnFragment.this.steps.size() + 1;
            DjModeMixOnFragment.this.updateCoachMark();
            if (DjModeMixOnFragment.this.stepIndex >= DjModeMixOnFragment.this.steps.size()) {
                // The preference is stored only while the check box stays checked; otherwise a
                // later fragment instance shows the tutorial again.
                if (DjModeMixOnFragment.this.checkedFlag) {
                    DjModeMixOnFragment.this.prefs.edit().putBoolean("tutorial_dj_mix_on_off", false).apply();
                }
                DjModeMixOnFragment.this.showTutorial = false;
                DjModeMixOnFragment.this.checkedFlag = true;
            }

        }
    };
    /**
     * Previous button of the tutorial. It stays on step 0 instead of going negative, then redraws
     * the step.
     */
    private View.OnClickListener decrementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (DjModeMixOnFragment.this.stepIndex > 0) {
                DjModeMixOnFragment.this.stepIndex--;
            }

            DjModeMixOnFragment.this.updateCoachMark();
        }
    };
	/**
	 * Click path for the effect buttons; it toggles the tagged effect through applyEffectTag.
	 * effectTouchListener consumes every touch, so this runs only when performClick is triggered
	 * another way, such as an accessibility click action.
	 */
	private View.OnClickListener effectClickListener = view -> applyEffectTag(view);

	/**
	 * Turns a circular drag on the active effect's button into level steps, and a tap on any
	 * effect button into an on/off or switch command. One instance serves all four buttons, so its
	 * angle and anchor state assume one touch at a time.
	 */
	private View.OnTouchListener effectTouchListener = new View.OnTouchListener() {
		// Angle of the previous event in degrees, 0 to 360. It is NaN after a touch exactly at the
		// view's centre.
		private float lastAngle;
		// Cumulative position where the last step was taken; 999 marks it as unset.
		private float anchorValue;
		// False until the first step of a touch has been queued. That first step uses the
		// direction recorded when the anchor was placed.
		private boolean anchorSet;
		// Running rotation in degrees, kept near 0 to 357 by wrapping at topBoundary and
		// bottomBoundary.
		private float cumulative;
		private float topBoundary;
		private float bottomBoundary;
		// Set to 1 or -1 when cumulative wraps past a boundary. That forces one step in the same
		// direction at the next threshold crossing, after which it goes back to 0.
		private int turnDirection;
		// Direction of the next step to send: 1 raises effectLevel and -1 lowers it.
		private int lastTurnDirection;
		// A step is ready to send; the same move event sends it and clears the flag.
		private boolean pendingDelivery;

		{
			this.lastAngle = 0.0f;
			this.anchorValue = 999.0f;
			this.anchorSet = false;
			this.cumulative = 0.0f;
			this.topBoundary = 357.0f;
			this.bottomBoundary = 0.0f;
			this.turnDirection = 0;
			this.lastTurnDirection = 1;
			this.pendingDelivery = false;
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			// Without a connected device, or on a button left without an effect, every touch is
			// swallowed (true is still returned) and nothing is sent.
			BTControllerService btController = LgxBoomBaseActivity.getBluetoothService();
			// The tag is required because its DjModeItem names the effect; an untagged button
			// ignores touches but still consumes them.
			if ((btController != null) && (btController.getConnectedDevice() != null) && (view.getTag() != null)) {
				int intent = motionEvent.getAction();

				DjModeItem djModeItem = (DjModeItem) (view.getTag());
				switch (intent) {
					case MotionEvent.ACTION_DOWN: {
						lastTouchX = motionEvent.getX();
						lastTouchY = motionEvent.getY();
						touchActive = true;
						valueSent = false;

						float touchX = motionEvent.getX();
						float touchY = motionEvent.getY();
						// Only the active effect turns like a knob. Other buttons just record the
						// touch so that a release can switch to them.
						if (djModeItem.id == btController.getConnectedDevice().getDjEffect()) {
							this.lastAngle = DjModeMixOnFragment.this.computeTouchAngle(view, view.getWidth(), view.getHeight(), touchX, touchY);
							// Stops the grandparent from taking over the drag, for example as a
							// scroll, while the knob turns.
							view.getParent().getParent().requestDisallowInterceptTouchEvent(true);
						}
						break;
					}
					// Release clears the anchor for the next touch and hands touch handling back
					// to the grandparent.
					case MotionEvent.ACTION_UP:
						// Reset tracking state on touch release
						this.anchorValue = 999.0f;
						this.anchorSet = false;
						view.getParent().getParent().requestDisallowInterceptTouchEvent(false);

					// No step was sent during this touch, so the gesture counts as a tap.
					if (!valueSent) {
						if (djModeItem.id == btController.getConnectedDevice().getDjEffect()) {
							// Active effect tapped: send 0xFF followed by the current pad values
							byte[] devicePadData = new byte[5];
							int padIdx;

							// 0xFF in the first byte with the stored levels behind it asks to turn
							// the active effect off, the same packet applyEffectTag sends.
							devicePadData[0] = (byte) 0xFF;

							// Up to four level bytes follow; with fewer crowd items the remaining
							// bytes stay 0.
							for(padIdx = 0; (padIdx < (devicePadData.length - 1)) && (padIdx < btController.getConnectedDevice().getDjCrowdItemCount()); ++padIdx) {
								DjModeItem item = btController.getConnectedDevice().getDjCrowdItem(padIdx);
								devicePadData[padIdx + 1] = (byte)item.value;
							}

							// Data command 42 with length 5, sent under the current codec type.
							// The drag steps and applyEffectTag use the same layout.
							btController.sendSppData(btController.getConnectedDevice().getCodecType(),
									42,
									5,
									devicePadData);

							// After switching off, the description is the bare name; after
							// switching on, it is the label_dj_mode_dj_effect_on template.
							String contentDescription = djModeItem.name;
							view.setContentDescription(contentDescription);
						} else {
							// Another effect tapped: send its group followed by the current pad values
							byte[] devicePadData = new byte[5];
							int padIdx;

							devicePadData[0] = (byte) djModeItem.id;

							for(padIdx = 0; (padIdx < (devicePadData.length - 1)) && (padIdx < btController.getConnectedDevice().getDjCrowdItemCount()); ++padIdx) {
								DjModeItem item = btController.getConnectedDevice().getDjCrowdItem(padIdx);
								devicePadData[padIdx + 1] = (byte)item.value;
							}

							btController.sendSppData(btController.getConnectedDevice().getCodecType(),
									42,
									5,
									devicePadData);


							String labelTemplate = getString(R.string.label_dj_mode_dj_effect_on, djModeItem.name);
							view.setContentDescription(labelTemplate);
						}
					} else {
						// After a drag the description uses the tag's stored value, which is the
						// device's copy, not effectLevel.
						String labelTemplate = getString(R.string.label_dj_mode_dj_effect_on_value, ((DjModeItem) (view.getTag())).name, Integer.valueOf(((DjModeItem) (view.getTag())).value));
						view.setContentDescription(labelTemplate);
					}

					touchActive = false;
					break;

					case MotionEvent.ACTION_MOVE: {
						float touchX = motionEvent.getX();
						float touchY = motionEvent.getY();
						// Straight-line distance in pixels from the down position; farther drags
						// lower the step threshold computed below.
						int distance = (int)Math.sqrt(Math.pow(touchX - lastTouchX, 2) + Math.pow(touchY - lastTouchY, 2));

						if (djModeItem.id == btController.getConnectedDevice().getDjEffect()) {
							float currentAngle = DjModeMixOnFragment.this.computeTouchAngle(view, view.getWidth(), view.getHeight(), touchX, touchY);
							// A NaN last angle comes from a touch at the exact centre, so the
							// whole current angle is used as the change.
							float angleChange = Float.isNaN(this.lastAngle) ? currentAngle :
									(currentAngle - this.lastAngle);
							float wrappedChange = angleChange;

							// Correct the change when the touch crosses the 0/360 degree boundary
							if ((angleChange > 300.0f) && (currentAngle > this.lastAngle)) {
								// Example: last 10, current 350 gives a change of 340. That
								// exceeds 300, so wrappedChange becomes 350 - 370 = -20.
								// moveDirection follows the wrapped change, which is negative
								// here.
								wrappedChange = currentAngle - (360.0f + this.lastAngle);
							} else if ((angleChange < -300.0f) && (currentAngle < this.lastAngle)) {
								// Example: last 350, current 10 gives a change of -340.
								// wrappedChange becomes (360 - 350) + 10 = 20, a forward move.
								wrappedChange = ((360.0f - this.lastAngle) + currentAngle);
							}

							this.lastAngle = currentAngle;
							// A change of exactly 0 counts as backward.
							int moveDirection = wrappedChange > 0.0f ? 1 : -1;

							// Past 357, a forward move restarts the count from the change and
							// records a forward carry. Backward moves keep subtracting from the
							// large value.
							if (cumulative > topBoundary) {
								if (moveDirection != -1) {
									this.cumulative = wrappedChange + 0.0f;
									this.turnDirection = 1;
								} else {
									this.cumulative = cumulative + wrappedChange;
								}
							} else if (cumulative < bottomBoundary && moveDirection != 1) {
								// Below 0, a backward move adds 360 and records a backward carry.
								// For example, cumulative -5 with a change of -3 becomes 357.
								cumulative = wrappedChange + 360f;
								this.turnDirection = -1;
							} else {
								cumulative += wrappedChange;
							}

							// Threshold in degrees. Distance 0 gives 22.5, truncated to 22 and
							// capped at 20. Distance 300 gives 15, distance 700 gives 5, and
							// anything beyond 700 is raised to 5. A step therefore needs between 5
							// and 20 degrees of turn.
							int dampenedSpeed = (int)((20 + ((100 - distance) * 0.025)));
							if (dampenedSpeed > 20) {
								dampenedSpeed = 20;
							} else if (dampenedSpeed < 5) {
								dampenedSpeed = 5;
							}

							// Initialize anchor value on first frame
							if (Float.compare(this.anchorValue, 999.0f) == 0) {
								// First move after the anchor was cleared: anchor here and take
								// this event's direction for the coming step.
								this.anchorValue = cumulative;
								this.lastTurnDirection = moveDirection;
							} else if (Math.abs(this.anchorValue - cumulative) > dampenedSpeed) {
								// The first crossing in a touch queues one step in the recorded
								// direction and clears the anchor, so the next event re-anchors at
								// the new position.
								if (!this.anchorSet) {
									this.anchorValue = 999.0f;
									this.lastTurnDirection = moveDirection;
									this.pendingDelivery = true;
									this.anchorSet = true;
								} else {
									// Handle boundary carry over for turn directions
									if (this.turnDirection != 0) {
										if (this.turnDirection == 1) {
											this.anchorValue = cumulative;
											this.lastTurnDirection = 1;
											this.pendingDelivery = true;
										} else {
											this.anchorValue = cumulative;
											this.lastTurnDirection = -1;
											this.pendingDelivery = true;
										}

										this.turnDirection = 0;
									}

									// Example: anchor 127, cumulative 150 and threshold 20 give
									// -23. The anchor moves to 150 and a raising step is queued.
									float valueDelta = this.anchorValue - cumulative;

									// Step once the rotation since the anchor exceeds the threshold
									if (valueDelta < -dampenedSpeed) {
										this.anchorValue = cumulative;
										this.lastTurnDirection = 1;
										this.pendingDelivery = true;
									} else if ((valueDelta) > dampenedSpeed) {
										this.anchorValue = cumulative;
										this.lastTurnDirection = -1;
										this.pendingDelivery = true;
									}
								}
							}

							// Execute hardware logic when tracking requirements are fulfilled
							if (touchActive && pendingDelivery) {
								// Increment
								if ((this.lastTurnDirection > 0) && (DjModeMixOnFragment.this.effectLevel < 15)) {
									// The level stays within 0 to 15. At a limit nothing is sent,
									// but the step still counts as sent, so releasing does not
									// toggle the effect.
									DjModeMixOnFragment.this.effectLevel++;
									byte[] devicePadData = new byte[5];
									// Packet: the active effect id, then the stored levels with
									// the new level in the slot whose item id matches. For
									// example, items [3, 5], effect 5 at new level 8 and item 3
									// stored at 2 give {5, 2, 8, 0, 0}.
									devicePadData[0] = (byte) btController.getConnectedDevice().getDjEffect();

									for(int i = 0; (i < (devicePadData.length - 1)) && (i < btController.getConnectedDevice().getDjCrowdItemCount()); ++i) {
										if(btController.getConnectedDevice().getDjEffect() == btController.getConnectedDevice().getDjCrowdItem(i).id) {
											devicePadData[i + 1] = (byte)(DjModeMixOnFragment.this.effectLevel);
										} else {
											devicePadData[i + 1] = (byte)btController.getConnectedDevice().getDjCrowdItem(i).value;
										}
									}
									btController.sendSppData(btController.getConnectedDevice().getCodecType(),
											42,
											5,
											devicePadData);
								}
								// Decrement
								else if ((this.lastTurnDirection < 0) && (DjModeMixOnFragment.this.effectLevel > 0)) {
									// Mirror of the raising branch, sent only while the level is
									// above 0.
									DjModeMixOnFragment.this.effectLevel--;
									byte[] devicePadData = new byte[5];
									devicePadData[0] = (byte) btController.getConnectedDevice().getDjEffect();

									for(int i = 0; (i < (devicePadData.length - 1)) && (i < btController.getConnectedDevice().getDjCrowdItemCount()); ++i) {
										if(btController.getConnectedDevice().getDjEffect() == btController.getConnectedDevice().getDjCrowdItem(i).id) {
											devicePadData[i + 1] = (byte)(DjModeMixOnFragment.this.effectLevel);
										} else {
											devicePadData[i + 1] = (byte)btController.getConnectedDevice().getDjCrowdItem(i).value;
										}
									}
									btController.sendSppData(btController.getConnectedDevice().getCodecType(),
											42,
											5,
											devicePadData);
								}

								// At most one step per move event, however far the finger moved.
								pendingDelivery = false;
								valueSent = true;
							}
						}
						break;
					}

					case MotionEvent.ACTION_CANCEL: {
						// 重置触摸跟踪
						this.anchorValue = 999.0f;
						// Cancel clears tracking the same way a release does but sends nothing.
						this.anchorSet = false;
						view.getParent().getParent().requestDisallowInterceptTouchEvent(false);
						touchActive = false;
						break;
					}

					default:
						break;
				}
			}
			// Returning true for every event keeps the button's own click and long-press handling
			// from running.
			return true;
		}
	};
	/**
	 * Pad tap. With the active pad set equal to the loaded one, empty pads are refused with a
	 * toast. A pad of the active effect, or with id 4, is selected inside its group. Any other pad
	 * is sent with 0 and its level is stored through setKaraokeSlot.
	 */
	private View.OnClickListener padClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			BTControllerService btController = LgxBoomBaseActivity.getBluetoothService();
			DjModeEntry padMapping = (DjModeEntry)view.getTag();

			if ((btController == null) || (btController.getConnectedDevice() == null) || (padMapping == null)) {return;}

			if (btController.getConnectedDevice().getActivePadSet() == btController.getConnectedDevice().getLoadedPadSet()) {
				// A level at or beyond the loaded set size, or one whose preset flag is clear, has
				// nothing to play.
				if((padMapping.level >= btController.getConnectedDevice().getLoadedPadSet()) ||
						!btController.getConnectedDevice().isPresetFlagSet(padMapping.id, padMapping.level) ) {
					showToast( getString(R.string.dj_pad_empty, padMapping.name) );
					return;
				}

				else if( ( padMapping.id == btController.getConnectedDevice().getDjEffect() ) || (padMapping.id == 4 )) {
					// bit pattern selecting the pad within its group
					byte[] devicePadData = new byte[] {(byte) padMapping.id, (byte) (1 << padMapping.level) };
					// Data command 43 with two bytes; the second is 1 shifted by the level, so
					// level 2 gives binary 100, which is 4.
					btController.sendSppData(btController.getConnectedDevice().getCodecType(),
							43,
							2,
							devicePadData);
					return;
				}

				else {
					// Other pads go out with 0 in the second byte, and the level is stored on the
					// device object.
					btController.sendSppData(btController.getConnectedDevice().getCodecType(),
							43,
							2,
							new byte[] {(byte) padMapping.id, 0} );
					btController.getConnectedDevice().setKaraokeSlot(padMapping.level);
					return;
				}
			}

			else {
				// When the pad sets differ there is no empty check and id 4 gets no special case.
				if((padMapping.id == btController.getConnectedDevice().getDjEffect())  ) {
					byte[] devicePadData = new byte[] {(byte) padMapping.id, (byte) (1 << padMapping.level) };
					btController.sendSppData( btController.getConnectedDevice().getCodecType(), 43, 2, devicePadData );
					return;
				}

				else {
					btController.sendSppData( btController.getConnectedDevice().getCodecType(), 43, 2,
							new byte[] {(byte) padMapping.id, 0 } );
					btController.getConnectedDevice().setKaraokeSlot(padMapping.level);
					return;
				}
			}
		}
	};

	/**
	 * Public no-argument constructor, which Android needs to recreate fragments; callers use
	 * newInstance to pass the track.
	 */
	public DjModeMixOnFragment() {
	}

    /**
     * Builds the tutorial overlay and its two steps. Each label view is inflated and added hidden,
     * and the steps later place the labels beside their targets using window coordinates. It must
     * run after layout, because it reads the sizes of rootView2.
     */
    private void showCoachMarks() {
        //CoachMark의 위치계산이 정상으로 수행될때까지 block
        if (rootView2.getWidth() < 1
                || rootView2.getWidth() < rootView2.getHeight()) {
            return;
        }

        // Fresh overlay; tapping anywhere on it advances like the next button.
        coachMarkOverlay = new CoachMarkOverlay.Builder(activityRef.get()).build();
        // Lets the next global layout show the current step once the overlay has been measured.
        allTargetsPlaced = false;
        coachMarkOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stepIndex++;
                updateCoachMark();

                if (stepIndex >= steps.size()) {
                    if (checkedFlag) prefs.edit().putBoolean("tutorial_dj_mix_on_off", false)
                            .apply();
                    showTutorial = false;
                    checkedFlag = true;
                }
            }
        });

        //단계1
        final View musicAddView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_musicadd, null);
        coachMarkOverlay.addHiddenView(musicAddView);

        //단계2
        final View tempoView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_tempo, null);
        coachMarkOverlay.addHiddenView(tempoView);

        //단계3
        final View autosyncView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_autosync, null);
        coachMarkOverlay.addHiddenView(autosyncView);

        //단계4
        final View crossfaderView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_crossfader, null);
        coachMarkOverlay.addHiddenView(crossfaderView);

        //단계5
        final View scratchView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_scratch, null);
        coachMarkOverlay.addHiddenView(scratchView);

        //단계6
        final View skipView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_skip_djmix, null);
        // When the root view is as wide as the screen and the navigation bar is visible, the
        // button bar is made getDefaultVolume() pixels narrower; otherwise it spans the whole root
        // width.
        if (!AppUtils.isViewNarrowerThanScreen(activityRef.get(), rootView2)
                && activityRef.get().isNavigationVisible()) {
            coachMarkOverlay.addSizedHiddenView(rootView2.getWidth() - LgxBoomBaseActivity.getDefaultVolume(),
                    getResources().getDimensionPixelSize(R.dimen.coach_mark_skip_bar_height), skipView);
        } else {
            coachMarkOverlay.addSizedHiddenView(rootView2.getWidth(),
                    getResources().getDimensionPixelSize(R.dimen.coach_mark_skip_bar_height), skipView);
        }

        final CheckBox skipCheckBox = (CheckBox) skipView.findViewById(R.id.coach_mark_skip_checkbox);
        skipCheckBox.setChecked(checkedFlag ? true : false);
        skipCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Keeps checkedFlag equal to the box, so finishing the tutorial knows whether to
                // store the preference.
                checkedFlag = checked ? true : false;
            }
        });
        View skipFrameLayout = skipView.findViewById(R.id.coach_mark_skip_layout);
        // Tapping the frame sets the box to the opposite of the flag; the change listener above
        // then updates the flag, so each tap toggles it.
        skipFrameLayout.setOnClickListener(view -> setCheckedFromFlag(skipCheckBox, view));
        // The frame's spoken description combines the label with the box's current checked or
        // unchecked state.
        skipFrameLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setContentDescription(getString(R.string.label_coach_mark_do_not_show_again) + ", "
                        + (skipCheckBox.isChecked() ? getString(R.string.label_checked) : getString(R.string.label_unchecked)));
            }
        });
        final Button skipButton = (Button) skipView.findViewById(R.id.coach_mark_skip_button);
        final Button prevButton = (Button) skipView.findViewById(R.id.coach_mark_prev_button);
        final Button nextButton = (Button) skipView.findViewById(R.id.coach_mark_next_button);
        // Skip jumps to the end, previous steps back and next advances; each path ends in
        // updateCoachMark.
        skipButton.setOnClickListener(nextTutorialClickListener);
        prevButton.setOnClickListener(decrementClickListener);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stepIndex++;
                updateCoachMark();

                if (stepIndex >= steps.size()) {
                    if (checkedFlag) prefs.edit().putBoolean("tutorial_dj_mix_on_off", false)
                            .apply();
                    showTutorial = false;
                    checkedFlag = true;
                }
            }
        });
        // Page indicator dots; each step marks its own dot as focused.
        final ImageView leftCue = (ImageView) skipView.findViewById(R.id.coach_mark_1st_cue);
        final ImageView rightCue = (ImageView) skipView.findViewById(R.id.coach_mark_2nd_cue);

        //STEP1
        steps = new ArrayList<>();
        // Step 1 labels the track area, the left tempo slider, the cross fader, the auto-sync
        // button and the right scratch knob.
        steps.add(new CoachMarkStep() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void show() {
                coachMarkOverlay.hideAll();

                final ArrayList<CoachMarkTarget> targets = new ArrayList<>();
                // Portrait or unmeasured sizes mean positions are not valid yet, so a later layout
                // pass must show this step again.
                if (rootView2.getWidth() < 1
                        || rootView2.getWidth() < rootView2.getHeight()
                        || coachMarkOverlay.getWidth() < coachMarkOverlay.getHeight())
                    allTargetsPlaced = false;

                View musicSearchLayout = rootView2.findViewById(R.id.dj_mix_on_left_info_layout);
                if (musicSearchLayout != null) {
                    int[] location = new int[2];
                    musicSearchLayout.getLocationInWindow(location);
                    // Placed at the target's right edge minus the label width and padding, just
                    // below the target.
                    coachMarkOverlay.setViewPosition(musicAddView,
                            location[0] + musicSearchLayout.getWidth() - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mode_small_desc_width) - (getResources().getDimensionPixelSize(R.dimen.coach_mark_grouping_text_view_padding_right)),
                            location[1] + musicSearchLayout.getHeight());
                    musicAddView.setVisibility(View.VISIBLE);
                } else {
                    musicAddView.setVisibility(View.INVISIBLE);
                    allTargetsPlaced = false;
                }

                View tempoSeekBarView = rootView2.findViewById(R.id.dj_mix_on_left_tempo_seekbar);
                if (tempoSeekBarView != null) {
                    int[] location = new int[2];
                    tempoSeekBarView.getLocationInWindow(location);
                    coachMarkOverlay.setViewPosition(tempoView,
                            location[0],
                            location[1] + getResources().getDimensionPixelSize(R.dimen.coach_mark_tempo_top_margin));
                    tempoView.setVisibility(View.VISIBLE);
                } else {
                    tempoView.setVisibility(View.INVISIBLE);
                    allTargetsPlaced = false;
                }

                View crossfadeSeekBarView = rootView2.findViewById(R.id.dj_mix_on_crossfade_seekbar);
                if (crossfadeSeekBarView != null) {
                    int[] location = new int[2];
                    crossfadeSeekBarView.getLocationInWindow(location);
                    coachMarkOverlay.setViewPosition(crossfaderView,
                            location[0] + (crossfadeSeekBarView.getWidth() / 3),
                            location[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_crossfader_height) + crossfadeSeekBarView.getHeight());
                    crossfaderView.setVisibility(View.VISIBLE);
                } else {
                    crossfaderView.setVisibility(View.INVISIBLE);
                    allTargetsPlaced = false;
                }

                View syncView = rootView2.findViewById(R.id.dj_mix_on_sync_button);
                if (syncView != null) {
                    int[] location = new int[2];
                    syncView.getLocationInWindow(location);
                    coachMarkOverlay.setViewPosition(autosyncView,
                            location[0] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mode_width) + syncView.getWidth() + getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_autosync_right_margin),
                            location[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_autosync_height) + syncView.getHeight());
                    autosyncView.setVisibility(View.VISIBLE);
                } else {
                    autosyncView.setVisibility(View.INVISIBLE);
                    allTargetsPlaced = false;
                }

                View knobTwoView = rootView2.findViewById(R.id.dj_mix_on_right_center);
                if (knobTwoView != null) {
                    View imageView = scratchView.findViewById(R.id.coarch_mark_scrach_image);
                    if (imageView != null) {
                        // The scratch illustration is resized to the right knob's current size
                        // before positioning.
                        setViewSize(imageView, knobTwo.getWidth(), knobTwo.getHeight());
                    }
                    int[] location = new int[2];
                    knobTwoView.getLocationInWindow(location);
                    coachMarkOverlay.setViewPosition(scratchView,
                            location[0] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mode_small_desc_width) + getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_scratch_left_margin),
                            location[1]);
                    scratchView.setVisibility(View.VISIBLE);
                } else {
                    scratchView.setVisibility(View.INVISIBLE);
                    allTargetsPlaced = false;
                }

                // The target list stays empty; only label positions are used.
                coachMarkOverlay.setTargets(targets);

                // First step: skip visible, previous hidden, next labelled coach_mark_next, left
                // dot focused.
                skipButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.GONE);
                if (nextButton != null) {
                    nextButton.setText(R.string.coach_mark_next);
                }
                if (leftCue != null) {
                    leftCue.setImageResource(R.drawable.bt_img_coachmark_navi_foc);
                }
                if (rightCue != null) {
                    rightCue.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                }
                // The button bar sits directly below the status bar.
                coachMarkOverlay.setViewPosition(skipView, 0, AppUtils.getStatusBarHeight(activityRef.get()));
                skipView.setVisibility(View.VISIBLE);
            }
        });

        //STEP2
        View djproView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_djpro_pad, null);
        coachMarkOverlay.addHiddenView(djproView);
        BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
        // Slot group flag 37 switches the pad label's title to coach_mark_dj_pad.
        if (controller != null && controller.getConnectedDevice() != null && controller.getConnectedDevice().isSlotGroupFlagSet(37)) {
            TextView addPadCoachMarkTitle = (TextView) djproView.findViewById(R.id.coach_mark_djpro_pad_title);
            addPadCoachMarkTitle.setText(R.string.coach_mark_dj_pad);
        }

        final View recView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_rec, null);
        coachMarkOverlay.addHiddenView(recView);

        final View sharingView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_djsharing, null);
        coachMarkOverlay.addHiddenView(sharingView);

        final View fxView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_fxsound, null);
        coachMarkOverlay.addHiddenView(fxView);
        // Step 2 labels the effect area or the sound-FX button, the pad button, the record button
        // and the content sharing button. Without a connected device it draws nothing, not even
        // the button bar.
        steps.add(new CoachMarkStep() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void show() {

                coachMarkOverlay.hideAll();

                ArrayList<CoachMarkTarget> targets = new ArrayList<>();
                BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
                if (controller != null && controller.getConnectedDevice() != null) {

                    View effectLayout = rootView2.findViewById(R.id.dj_mix_effect_layout);
                    View sound_fx_layout = rootView2.findViewById(R.id.layout_sound_fx_btn);
                    // The effect layout is labelled when visible, otherwise the sound-FX button
                    // when that is visible. With neither visible the label hides without asking
                    // for another layout pass.
                    if (effectLayout != null) {
                        if (effectLayout.getVisibility() == View.VISIBLE) {
                            int[] location = new int[2];
                            effectLayout.getLocationInWindow(location);
                            coachMarkOverlay.setViewPosition(fxView,
                                    location[0] - (getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mode_small_desc_width) - effectLayout.getWidth()) / 2,
                                    location[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_dj_effect_text_height) - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_dj_effect_text_height_diff));
                            fxView.setVisibility(View.VISIBLE);
                        } else if (sound_fx_layout != null && sound_fx_layout.getVisibility() == View.VISIBLE) {
                            int[] location = new int[2];
                            sound_fx_layout.getLocationInWindow(location);
                            coachMarkOverlay.setViewPosition(fxView,
                                    location[0] - (getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mode_small_desc_width) - sound_fx_layout.getWidth()) / 2,
                                    location[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_dj_effect_text_height));
                            fxView.setVisibility(View.VISIBLE);
                        } else {
                            fxView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        fxView.setVisibility(View.INVISIBLE);
                        allTargetsPlaced = false;
                    }

                    View openPadButton = rootView2.findViewById(R.id.dj_mix_on_pad_open_button);
                    // The pad label appears only while isRecordOn() is true, the same condition
                    // that made padOpenButton visible.
                    if (controller.getConnectedDevice().isRecordOn()) {
                        if (openPadButton != null) {
                            int[] location = new int[2];
                            openPadButton.getLocationInWindow(location);

                            coachMarkOverlay.setViewPosition(djproView,
                                    location[0] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_dj_pad_width) + openPadButton.getWidth(),
                                    location[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_dj_pad_height) + openPadButton.getHeight());
                            djproView.setVisibility(View.VISIBLE);
                        } else {
                            djproView.setVisibility(View.INVISIBLE);
                            allTargetsPlaced = false;
                        }
                    } else {
                        djproView.setVisibility(View.INVISIBLE);
                    }

                    View recButton = rootView2.findViewById(R.id.dj_mix_on_rec_button);
                    if (recButton != null) {
                        int[] location = new int[2];
                        recButton.getLocationInWindow(location);
                        coachMarkOverlay.setViewPosition(recView,
                                location[0] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_rec_left_margin),
                                location[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_rec_height) + recButton.getHeight());
                        recView.setVisibility(View.VISIBLE);
                    } else {
                        recView.setVisibility(View.INVISIBLE);
                        allTargetsPlaced = false;
                    }

                    View sharingButton = rootView2.findViewById(R.id.direct_contentsharing_button);
                    if (sharingButton != null) {
                        int[] location = new int[2];
                        sharingButton.getLocationInWindow(location);
                        coachMarkOverlay.setViewPosition(sharingView,
                                location[0],
                                location[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_dj_sharing_height) + sharingButton.getHeight());
                        sharingView.setVisibility(View.VISIBLE);
                    } else {
                        sharingView.setVisibility(View.INVISIBLE);
                        allTargetsPlaced = false;
                    }
                    coachMarkOverlay.setTargets(targets);

                    // Last step: skip hidden, previous visible, next labelled coach_mark_close,
                    // right dot focused.
                    skipButton.setVisibility(View.GONE);
                    prevButton.setVisibility(View.VISIBLE);
                    if (nextButton != null) {
                        nextButton.setText(R.string.coach_mark_close);
                    }
                    if (leftCue != null) {
                        leftCue.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                    }
                    if (rightCue != null) {
                        rightCue.setImageResource(R.drawable.bt_img_coachmark_navi_foc);
                    }
                    coachMarkOverlay.setViewPosition(skipView, 0, AppUtils.getStatusBarHeight(activityRef.get()));
                    skipView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows the current step or, past the last one, removes the overlay. It does nothing while
     * showTutorial is false, so code finishing the tutorial must call it before clearing that
     * flag.
     */
    private void updateCoachMark() {
        if (showTutorial) {
            if (steps.size() > stepIndex) {
                // While a step is shown, the activity's panel chrome is hidden; removing the
                // overlay restores it.
                steps.get(stepIndex).show();
                if (null != activityRef && null != activityRef.get())
                    activityRef.get().setPanelChromeVisible(false);
            } else {
                if (null != coachMarkOverlay) {
                    coachMarkOverlay.setVisibility(View.GONE);
                    if (null != activityRef && null != activityRef.get()) {
                        coachMarkOverlay.removeFromActivity(activityRef.get(), coachMarkOverlay);
                        activityRef.get().setPanelChromeVisible(true);
                    }
                    // Emptying and nulling the overlay lets showCoachMarks build a new one next
                    // time.
                    coachMarkOverlay.removeAllViews();
                    coachMarkOverlay = null;
                }
            }
        }
    }

    /* content sharing start */
    private void showContentSharingDialog() {
        // Ok hands the dialog to sendDjResetCommand and cancel to dismissDialog.
        createContentDialog(getString(R.string.contentsharing_title),
                getString(R.string.dj_mix_contentsharing_question),
                new DialogOption(R.string.ok, (dialog, id) -> sendDjResetCommand(dialog, id)),
                new DialogOption(R.string.cancel, (dialog, id) -> dismissDialog(dialog, id))).show();
    }

    /*
     * Once the requested mode is reached, opens the track list matching it.
     */
    private void openTrackList() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // Acts only while a function change is pending and the device already reports the
        // requested code as its codec type; messages 57 and 62 call it.
        if (service != null && service.getConnectedDevice() != null && modeChangePending &&
                expectedMode == service.getConnectedDevice().getCodecType()) {
            // Source value 2 or 4 means the list can open now, so the loading dialog is dismissed
            // first.
            if (isStateActive(service.getConnectedDevice().getCodecType())) {
                activityRef.get().dismissDialog();

                modeChangePending = false;
                byte mode = service.getConnectedDevice().getCodecType();
                Intent intent;
                // Mode 16 picks the list by file/folder index: index 0 opens the audio list,
                // any other index opens the folder list. Modes 64 and 65 always open the folder
                // list; any other mode returns without opening anything, though the loading dialog
                // is already hidden and the pending flag cleared.
                if (mode != 16) {
                    switch (mode) {
                        case 64:
                        case 65:
                            intent = new Intent(activityRef.get(), DeviceFolderListActivityLandscape.class);
                            break;
                        default:
                            return;
                    }
                } else {
                    intent = service.getConnectedDevice().getFileFolderIndex() == 0
                            ? new Intent(activityRef.get(), DeviceAudioListActivityLandscape.class)
                            : new Intent(activityRef.get(), DeviceFolderListActivityLandscape.class);
                }

                // Request code 15 returns to onActivityResult, which then moves accessibility
                // focus to a deck.
                activityRef.get().startActivityForResult(intent, 15);
            } else {
                // Source value 0 or 1 ends the wait without opening anything; any other value
                // keeps modeChangePending set for a later message.
                if (service.getConnectedDevice().getSourceValue(service.getConnectedDevice().getCodecType()) == 0 ||
                        service.getConnectedDevice().getSourceValue(service.getConnectedDevice().getCodecType()) == 1) {
                    activityRef.get().dismissDialog();
                    modeChangePending = false;
                }
            }

        }
    }

    /**
     * Sends a focus event so accessibility focus lands on the sound-FX title after the panel
     * opens.
     */
    private void announceSoundFxTitle() {
        txtViewSoundFxTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Same focus move for the left deck info area, used after a track list closes.
     */
    private void announceDeckOne() {
        deckOneView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Same focus move for the right deck info area.
     */
    private void announceDeckTwo() {
        contentView2.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Converts a touch to an angle in degrees around the view's centre, from 0 to 360. Screen y
     * grows downward, so 0 points right, 90 below and 270 above the centre, and angles grow
     * clockwise.
     */
    private float computeTouchAngle(View knob, int w, int h, float x, float y) {

        x = x - w / 2.0f;
        y = y - h / 2.0f;

        // Let the parent intercept touches that leave the knob's bounds.
        if (x > (w / 2) || x < -(w / 2) || y > (h / 2) || y < -(h / 2)) {
            knob.getParent().getParent().requestDisallowInterceptTouchEvent(false);
        }

        float touchRadius = (float) Math.sqrt(x * x + y * y);
        // 57.29578 is 180 divided by pi. Dividing by the radius leaves atan2's angle unchanged; at
        // the exact centre the radius is 0 and the result is NaN.
        float touchDegree = (float) Math.atan2(y / touchRadius, x / touchRadius) * 57.29578f;
        // atan2 gives -180 to 180, and negatives are shifted up, so -90 becomes 270.
        if (touchDegree < 0) touchDegree += 360;
        return touchDegree;
    }

    /*
     * Updates the visibility, enabled state and selection of the two effect buttons.
     * Message 86 concerns the first button and message 90 the second one.
     */
    private void updateEffectButtons(int messageId) {
        // For argument 86 or 90 it only selects or clears one loop button. Any other value
        // recomputes the visibility and enabled state of both buttons.
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            ImageButton selectedButton;
            if (messageId != 86) {
                if (messageId != 90) {
                    // The left loop button is visible when the device has a loop. It is enabled
                    // when channel 7 of the current position is set and the device plays;
                    // disabling it also stops any held loop.
                    if (service.getConnectedDevice().hasLoop()) {
                        effectButtonOne.setVisibility(View.VISIBLE);
                        if (service.getConnectedDevice().isGroupChannelSet(service.getConnectedDevice().getPosition(), 7)
                                && service.getConnectedDevice().isPlaying()) {
                            AppUtils.setViewEnabledAlpha(effectButtonOne, true);
                        } else {
                            effectButtonOne.setSelected(false);
                            AppUtils.setViewEnabledAlpha(effectButtonOne, false);
                            blinkingOne = false;
                            if (blinkThread != null) {
                                blinkThread.interrupt();
                                blinkThread = null;
                            }
                        }
                    } else {
                        effectButtonOne.setVisibility(View.INVISIBLE);
                    }
                    // The right loop button uses group 5, channel 9 and the DJ start state
                    // instead.
                    if (service.getConnectedDevice().hasEffectTwo()) {
                        effectButtonTwo.setVisibility(View.VISIBLE);
                        if (service.getConnectedDevice().isGroupChannelSet(5, 9)
                                && service.getConnectedDevice().isDjStarted()) {
                            AppUtils.setViewEnabledAlpha(effectButtonTwo, true);
                            // Returning here means the disabling steps below run only when the
                            // conditions fail.
                            return;
                        }
                        effectButtonTwo.setSelected(false);
                        AppUtils.setViewEnabledAlpha(effectButtonTwo, false);
                        blinkingTwo = false;
                        if (blinkThread != null) {
                            blinkThread.interrupt();
                            blinkThread = null;
                        }
                        return;
                    }
                    effectButtonTwo.setVisibility(View.INVISIBLE);
                    return;
                }
                // A 90 message selects the right button while isDjSynced() is true; otherwise the
                // button is cleared and its hold flag dropped.
                if (!service.getConnectedDevice().isDjSynced()) {
                    effectButtonTwo.setSelected(false);
                    blinkingTwo = false;
                    return;
                }
                selectedButton = effectButtonTwo;
            } else {
                // An 86 message selects the left button while isMicEcho() is true.
                if (!service.getConnectedDevice().isMicEcho()) {
                    effectButtonOne.setSelected(false);
                    blinkingOne = false;
                    return;
                }
                selectedButton = effectButtonOne;
            }
            selectedButton.setSelected(true);
        }
    }

    /**
     * Cancel action of the content sharing dialog; it only closes the dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /*
     * Toggles the effect stored in the view's tag; the first byte is the effect id,
     * or -1 to turn the current effect off, followed by the current effect parameters.
     */
    private void applyEffectTag(View v) {
        // The packet layout matches effectTouchListener: command 42 with five bytes, the effect id
        // or 0xFF first, then up to four stored levels from the device's extra items.
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            // Every effect button receives its tag in onCreateView when the device reports enough
            // effects.
            DjModeItem item = (DjModeItem) v.getTag();
            String desc;
            if (item.id != service.getConnectedDevice().getDjEffect()) {
                byte[] params = new byte[5];
                params[0] = (byte) item.id;
                for (int i = 0; i < params.length - 1 && i < service.getConnectedDevice().getDjExtraItemCount(); i++) {
                    params[i + 1] = (byte) service.getConnectedDevice().getDjExtraItem(i).value;
                }
                service.sendSppData(service.getConnectedDevice().getCodecType(), 42, 5, params);
                desc = getString(R.string.label_dj_mode_dj_effect_on, item.name);
            } else {
                // send off command
                byte[] params = new byte[5];
                params[0] = (byte) 0xFF;
                for (int i = 0; i < params.length - 1 && i < service.getConnectedDevice().getDjExtraItemCount(); i++) {
                    params[i + 1] = (byte) service.getConnectedDevice().getDjExtraItem(i).value;
                }
                service.sendSppData(service.getConnectedDevice().getCodecType(), 42, 5, params);
                desc = item.name;
            }
            // The description reflects the new state: the "on" template after switching on, the
            // bare name after switching off.
            v.setContentDescription(desc);
        }
    }

    /**
     * Sets the check box to the opposite of the current flag.
     */
    private void setCheckedFromFlag(final CheckBox view, View v) {
        // Setting the box fires its change listener, which then updates checkedFlag.
        view.setChecked(!checkedFlag);
    }

    /**
     * Redraws the left play button and title colour for a local playing state and drives the left
     * knob's animation. Playing with the grid flag starts a slow continuous turn unless a spin is
     * running. Stopping while the device still plays switches to a fast reset that ends by itself;
     * stopping while the device is idle ends the turn and freezes the drawn angle.
     */
    private void setDeckOnePlaying(boolean isPlaying) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            if (btnModeLeft != null) {
                if (isPlaying) {
                    btnModeLeft.setImageResource(R.drawable.bt_mixon_btn_turetable_pause);
                    btnModeLeft.setContentDescription(getString(R.string.label_pause));
                    leftTitleText.setTextColor(getResources().getColor(R.color.dj_mix_on_play_title_playing_text_color));
                    if (service.getConnectedDevice().isGridFlag()) {
                        // A live spin thread owns the knob, so the reset thread starts only once
                        // the spin is over.
                        if (leftSpinThread == null || !leftSpinThread.isAlive()) {
                            if (leftRepeatThread != null && leftRepeatThread.isAlive()) {
                                // An existing reset thread is switched back to the slow turn
                                // instead of starting a second one.
                                leftRepeatThread.fastReset = false;
                            } else {
                                leftRepeatThread = new KnobResetThread(0);
                                leftRepeatThread.start();
                            }
                        }
                    }

                    playingOne = true;
                } else {

                    btnModeLeft.setImageResource(R.drawable.bt_mixon_btn_turetable_play);
                    btnModeLeft.setContentDescription(getString(R.string.label_play));
                    leftTitleText.setTextColor(getResources().getColor(R.color.dj_mix_on_play_title_text_color));

                    if (service.getConnectedDevice().isPlaying()) {
                        // Only a change from playing to stopped triggers the fast reset.
                        if (service.getConnectedDevice().isGridFlag() && playingOne) {
                            if ((leftSpinThread != null) && (leftSpinThread.isAlive())) {
                                leftSpinThread.running = false;
                                leftSpinThread = null;
                                disposeOneDone = false;

                                // The shared toast stream is removed only when the right deck's
                                // flag is clear.
                                if (!disposeTwoDone) {
                                    if (callback != null) {
                                        disposables.remove(callback);
                                    }
                                }
                            }

                            if (leftRepeatThread != null && leftRepeatThread.isAlive()) {
                                leftRepeatThread.fastReset = true;
                            } else {
                                leftRepeatThread = new KnobResetThread(0, true);
                                leftRepeatThread.start();
                            }
                        }

                        playingOne = false;

                    } else {
                        if (leftRepeatThread != null) {
                            leftRepeatThread.running = false;
                            leftRepeatThread = null;
                        }
                        // Keeps the knob drawn at its current angle now that nothing turns it.
                        knobOne.setKeepDrawAngle(true);

                    }
                }
            }
        }

    }

    /**
     * Tests whether the given source reports an active state (2 or 4).
     *
     * @param stateID the source to query
     *
     * @return TRUE if the source state is active, otherwise FALSE
     */
    private boolean isStateActive(byte stateID) {
        // Without a connected device the result is false. Example: a source value of 4 gives true
        // and 3 gives false.
        boolean rValue = false;
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null)
            if (service.getConnectedDevice().getSourceValue(stateID) == 2 ||
                    service.getConnectedDevice().getSourceValue(stateID) == 4)
                rValue = true;

        return rValue;
    } // isStateActive()

    /*
     * Utility function to set the view's size on the fly.
     */
    private boolean setViewSize(View view , int width, int height) {
        boolean isChanged = false;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Writes new layout params only when a size differs, and returns whether it did.
        if (params.height != height || params.width != width) {
            params.height = height;
            params.width = width;
            view.setLayoutParams(params);
            isChanged = true;
        }

        return isChanged;
    }

    /**
     * Consumes every touch on the sound-FX panel so controls behind it do not receive them.
     */
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * OK action of the content sharing dialog: data command 70 with the bytes 0x00, 0xFF, 0xFF
     * under the current codec type.
     */
    private static void sendDjResetCommand(DialogInterface dialog, int which) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            service.sendSppData(service.getConnectedDevice().getCodecType(), 70, 3, new byte[]{0, -1, -1});
        }
    }

    /*
     * Broadcasts the current playback track with the given action.
     */
    private void broadcastTrackInfo(String action) {
        Intent intent = new Intent(action);
        BasePlaybackService playbackService = LgxBoomBaseActivity.getPlaybackService();
        // Nothing is sent without a current track or a live activity. The extras carry id, artist,
        // album, title as "track", the playing flag, duration and position.
        if (playbackService != null && BasePlaybackService.getCurrentTrack() != null
                && activityRef != null && activityRef.get() != null) {
            intent.putExtra("id", Long.valueOf(BasePlaybackService.getCurrentTrack().getId()));
            intent.putExtra("artist", BasePlaybackService.getCurrentTrack().getArtist());
            intent.putExtra("album", BasePlaybackService.getCurrentTrack().getAlbum());
            intent.putExtra("track", BasePlaybackService.getCurrentTrack().getTitle());
            intent.putExtra("playing", playbackService.isPlaying());
            intent.putExtra("duration", BasePlaybackService.getCurrentTrack().getDuration());
            intent.putExtra("position", BasePlaybackService.getPosition());
            activityRef.get().sendBroadcast(intent);
        }
    }

    /**
     * Right-deck counterpart of setDeckOnePlaying. It uses isDjStarted() instead of isPlaying(),
     * and knobTwo, the right threads and disposeTwoDone.
     */
    private void setDeckTwoPlaying(boolean isPlaying) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            if (btnModeRight != null) {
                if (isPlaying) {
                    btnModeRight.setImageResource(R.drawable.bt_mixon_btn_turetable_pause);
                    btnModeRight.setContentDescription(getString(R.string.label_pause));
                    infoText.setTextColor(getResources().getColor(R.color.dj_mix_on_play_title_playing_text_color));
                    if (service.getConnectedDevice().isGridFlag()) {
                        if (rightSpinThread == null || !rightSpinThread.isAlive()) {
                            if (rightRepeatThread != null && rightRepeatThread.isAlive()) {
                                rightRepeatThread.fastReset = false;
                            } else {
                                rightRepeatThread = new KnobResetThread(1);
                                rightRepeatThread.start();
                            }
                        }
                    }

                    playingTwo = true;
                } else {

                    btnModeRight.setImageResource(R.drawable.bt_mixon_btn_turetable_play);
                    btnModeRight.setContentDescription(getString(R.string.label_play));
                    infoText.setTextColor(getResources().getColor(R.color.dj_mix_on_play_title_text_color));

                    if (service.getConnectedDevice().isDjStarted()) {
                        if (service.getConnectedDevice().isGridFlag() && playingTwo) {
                            if ((rightSpinThread != null) && (rightSpinThread.isAlive())) {
                                rightSpinThread.running = false;
                                rightSpinThread = null;
                                disposeTwoDone = false;

                                if (!disposeOneDone) {
                                    if (callback != null) {
                                        disposables.remove(callback);
                                    }
                                }
                            }

                            if (rightRepeatThread != null && rightRepeatThread.isAlive()) {
                                rightRepeatThread.fastReset = true;
                            } else {
                                rightRepeatThread = new KnobResetThread(1, true);
                                rightRepeatThread.start();
                            }
                        }

                        playingTwo = false;

                    } else {
                        if (rightRepeatThread != null) {
                            rightRepeatThread.running = false;
                            rightRepeatThread = null;
                        }
                        knobTwo.setKeepDrawAngle(true);

                    }
                }
            }
        }

    }

    /**
     * Stores the track under "track_key", which onCreate reads back into currentTrack.
     */
    public static DjModeMixOnFragment newInstance(Song track) {
        DjModeMixOnFragment fragment = new DjModeMixOnFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("track_key", track);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Updates the left deck through updateByMode, which posts to the UI thread, and sets the right
     * deck labels directly when mix is on. The right labels therefore change before the posted
     * left-deck update runs.
     */
    private void refreshTrackInfo() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        updateByMode();
        if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().isMixOn()) {
            infoText.setText(service.getConnectedDevice().getSubName());
            labelTwo.setText(R.string.navigation_usb2);
        }
    }

    /*
     * Refreshes the track display on the UI thread according to the current mode.
     */
    private void updateByMode() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            if (activityRef != null && activityRef.get() != null) {
                // The device position decides how the left deck is described. Some values reset
                // it, some show only the source name, 7 shows the local track, and 16, 32, 48, 64
                // and 65 show the device track; any other value leaves it unchanged.
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (service.getConnectedDevice().getPosition()) {
                            case -127:
                            case -126:
                            case -125:
                                DjModeMixOnFragment.this.setDeckOnePlaying(false);
                                DjModeMixOnFragment.this.resetDeckOneTrack();
                                break;
                            case -112:
                            case -64:
                            case -63:
                            case -62:
                            case -61:
                            case -48:
                            case -47:
                            case -32:
                            case 9:
                            case 80:
                            case 81:
                            case 82:
                            case 96:
                                DjModeMixOnFragment.this.setDeckOnePlaying(false);
                                DjModeMixOnFragment.this.showSourceName();
                                break;
                            case 7:
                                {
                                    DjModeMixOnFragment fragment = DjModeMixOnFragment.this;
                                    fragment.showTrack(fragment.currentTrack);
                                    break;
                                }
                            case 16:
                            case 32:
                            case 48:
                            case 64:
                            case 65:
                                DjModeMixOnFragment.this.showDeviceTrack();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        } else {
            // Without a device, the remembered local track is shown directly.
            showTrack(currentTrack);
        }
    }

    /**
     * Shows a local song on the left deck and remembers it. A null song, or a fragment not yet
     * added, shows no_played_track and the frame tag instead when a device is connected. The left
     * play button is enabled in every case.
     */
    private void showTrack(Song track) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (track != null && isAdded()) {
            leftTitleText.setText(track.getTitle());
            artistOne.setText(track.getArtist());
            this.currentTrack = track;
        } else if (service != null && service.getConnectedDevice() != null) {
            leftTitleText.setText(R.string.no_played_track);
            artistOne.setText(service.getConnectedDevice().getFrameTag());
        }
        enablePlayOne();
    }

    private void enablePlayOne() {
        AppUtils.setViewEnabledAlpha(btnModeLeft, true);
    }

    /**
     * Device-sourced titles through onPadsChanged, then re-evaluates the left play button.
     */
    private void showDeviceTrack() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            onPadsChanged();
            updateDeckButtonEnabled();
        }
    }

    /**
     * Shows only the source name on the left deck, clears the subtitle, and re-evaluates the
     * button.
     */
    private void showSourceName() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            leftTitleText.setText(service.getConnectedDevice().getFrameTag());
            artistOne.setText("");
            updateDeckButtonEnabled();
        }
    }

    /**
     * Stops the left deck, shows the device title, and re-evaluates the button.
     */
    private void resetDeckOneTrack() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            setDeckOnePlaying(false);
            updateTrackTitle();
            updateDeckButtonEnabled();
        }
    }

    /*
     * The LEFT deck button is enabled only when feature 12 is supported and the
     * current function is not 10, 11 or 12.
     */
    private void updateDeckButtonEnabled() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            // Cell 12 of the current codec type must be set, and codec types 10, 11 and 12 always
            // disable the button.
            int function = service.getConnectedDevice().getCodecType();
            if (service.getConnectedDevice().isCellSet(function, 12) && function != 10 && function != 11 && function != 12) {
                AppUtils.setViewEnabledAlpha(btnModeLeft, true);
            } else {
                AppUtils.setViewEnabledAlpha(btnModeLeft, false);
            }
        }
    }

    /**
     * Redraws nearly every control from device state: effect buttons, pad brightness, cross fader,
     * both tempo sliders, auto sync, mix on, the mix button's record lock, and the real-DJ area
     * with its cue, sound-FX and turntable looks. Most device messages call it, as do onResume,
     * onActivityResult and the end of onCreateView.
     */
    private void refreshControls() {
	BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
	if (controllerService != null
		&& controllerService.getConnectedDevice() != null) {
	    // Views left unassigned because onCreateView returned early throw here; the catch prints
	    // the trace and the rest of the refresh is skipped.
	    try {
		// Group channels 21 and 22 of the current position control the effect buttons and the pad
		// brightness.
		boolean fxOn = controllerService.getConnectedDevice().isGroupChannelSet(
			controllerService.getConnectedDevice().getPosition(),
			21);
		boolean syncOn = controllerService.getConnectedDevice().isGroupChannelSet(
			controllerService.getConnectedDevice().getPosition(),
			22);

		// All four buttons first return to their inactive look; only the active one is switched on
		// below.
		btnFxFlanger.setVisibility(View.VISIBLE);
		btnFxFlanger
			.setImageResource(R.drawable.bt_mixon_btn_fx_drag_flanger_dis);
		effectTitle1.setVisibility(View.VISIBLE);
		effectOnLayout1.setVisibility(View.GONE);

		btnFxPhaser.setVisibility(View.VISIBLE);
		btnFxPhaser
			.setImageResource(R.drawable.bt_mixon_btn_fx_drag_phaser_dis);
		effectTitle2.setVisibility(View.VISIBLE);
		effectOnLayout2.setVisibility(View.GONE);

		btnFxWah.setVisibility(View.VISIBLE);
		btnFxWah
			.setImageResource(R.drawable.bt_mixon_btn_fx_drag_wah_dis);
		effectTitle3.setVisibility(View.VISIBLE);
		effectOnLayout3.setVisibility(View.GONE);

		btnFxDelay.setVisibility(View.VISIBLE);
		btnFxDelay
			.setImageResource(R.drawable.bt_mixon_btn_fx_drag_delay_dis);
		effectTitle4.setVisibility(View.VISIBLE);
		effectOnLayout4.setVisibility(View.GONE);

		if (fxOn) {
		    AppUtils.setViewEnabledAlpha(effectLayout, true);
		    // 0xFF marks that no effect is active; the buttons then just carry their titles as
		    // descriptions.
		    if (controllerService.getConnectedDevice()
			    .getDjEffect() != 0xFF) {
			if (controllerService.getConnectedDevice()
				.getDjEffect() == ((DjModeItem) btnFxFlanger
					.getTag()).id) {
			    effectTitle1.setVisibility(View.GONE);
			    effectOnLayout1.setVisibility(View.VISIBLE);
			    ((TextView) effectOnLayout1
				    .findViewById(R.id.txt_dj_effect_mode_bt1_on_value))
					    .setText(String
						    .valueOf(((DjModeItem) btnFxFlanger
							    .getTag()).value));
			    // The image index is the tag's level, so it must be 0 to 15 for the 16-entry
			    // table.
			    btnFxFlanger
				    .setImageResource(flangerIconRes[((DjModeItem) btnFxFlanger
					    .getTag()).value]);
			    // effectLevel follows the level of whichever pad is active; when no pad
			    // matches it keeps its previous value.
			    effectLevel = ((DjModeItem) btnFxFlanger
				    .getTag()).value;

			    // The inactive buttons are described by their plain titles.
			    btnFxPhaser
				    .setContentDescription(effectTitle2
					    .getText());
			    btnFxWah
				    .setContentDescription(effectTitle3
					    .getText());
			    btnFxDelay
				    .setContentDescription(effectTitle4
					    .getText());
			} else if (controllerService.getConnectedDevice()
				.getDjEffect() == ((DjModeItem) btnFxPhaser
					.getTag()).id) {
			    effectTitle2.setVisibility(View.GONE);
			    effectOnLayout2.setVisibility(View.VISIBLE);
			    ((TextView) effectOnLayout2
				    .findViewById(R.id.txt_dj_effect_mode_bt2_on_value))
					    .setText(String
						    .valueOf(((DjModeItem) btnFxPhaser
							    .getTag()).value));
			    // The second pad takes its image from phaserIconRes, indexed by level with the
			    // same bounds rule as the first pad.
			    btnFxPhaser
				    .setImageResource(phaserIconRes[((DjModeItem) btnFxPhaser
					    .getTag()).value]);
			    effectLevel = ((DjModeItem) btnFxPhaser
				    .getTag()).value;

			    btnFxFlanger
				    .setContentDescription(effectTitle1
					    .getText());
			    btnFxWah
				    .setContentDescription(effectTitle3
					    .getText());
			    btnFxDelay
				    .setContentDescription(effectTitle4
					    .getText());
			} else if (controllerService.getConnectedDevice()
				.getDjEffect() == ((DjModeItem) btnFxWah
					.getTag()).id) {
			    effectTitle3.setVisibility(View.GONE);
			    effectOnLayout3.setVisibility(View.VISIBLE);
			    ((TextView) effectOnLayout3
				    .findViewById(R.id.txt_dj_effect_mode_bt3_on_value))
					    .setText(
						    String.valueOf(
							    ((DjModeItem) btnFxWah
								    .getTag()).value));
			    // The third pad uses wahIconRes and the fourth uses delayIconRes; each table must have an
			    // entry for every level the device can report.
			    btnFxWah
				    .setImageResource(
					    wahIconRes[((DjModeItem) btnFxWah
						    .getTag()).value]);
			    effectLevel = ((DjModeItem) btnFxWah
				    .getTag()).value;

			    btnFxFlanger
				    .setContentDescription(effectTitle1
					    .getText());
			    btnFxPhaser
				    .setContentDescription(effectTitle2
					    .getText());
			    btnFxDelay
				    .setContentDescription(effectTitle4
					    .getText());
			} else if (controllerService.getConnectedDevice()
				.getDjEffect() == ((DjModeItem) btnFxDelay
					.getTag()).id) {
			    effectTitle4.setVisibility(View.GONE);
			    effectOnLayout4.setVisibility(View.VISIBLE);
			    ((TextView) effectOnLayout4
				    .findViewById(R.id.txt_dj_effect_mode_bt4_on_value))
					    .setText(String
						    .valueOf(((DjModeItem) btnFxDelay
							    .getTag()).value));
			    btnFxDelay.setImageResource(
				    delayIconRes[((DjModeItem) btnFxDelay
					    .getTag()).value]);
			    effectLevel = ((DjModeItem) btnFxDelay
				    .getTag()).value;

			    btnFxFlanger
				    .setContentDescription(effectTitle1
					    .getText());
			    btnFxPhaser
				    .setContentDescription(effectTitle2
					    .getText());
			    btnFxWah
				    .setContentDescription(effectTitle3
					    .getText());
			}
		    } else {
			btnFxFlanger.setContentDescription(effectTitle1
				.getText());
			btnFxPhaser.setContentDescription(effectTitle2
				.getText());
			btnFxWah
				.setContentDescription(effectTitle3
					.getText());
			btnFxDelay
				.setContentDescription(effectTitle4
					.getText());
		    }
		} else {
		    AppUtils.setViewEnabledAlpha(effectLayout, false);
		}

		// Pad brightness is recomputed only when channel 22 is set and the active and loaded pad
		// sets agree; otherwise the pads keep their previous look.
		if (syncOn && controllerService.getConnectedDevice()
			.getActivePadSet() == controllerService.getConnectedDevice()
				.getLoadedPadSet()) {
		    for (int i = 0; i < djPadButtons.size(); i++) {
			DjModeEntry song = (DjModeEntry) djPadButtons.get(i).getTag();
			if (song != null && controllerService.getConnectedDevice()
				.isPresetFlagSet(song.id, song.level)) {
			    djPadButtons.get(i).setAlpha(1.0f);
			    djPadButtons.get(i).setContentDescription(
				    getString(
					    R.string.label_dj_mode_dj_pad,
					    djPadButtons.get(i).getText()));
			} else {
			    // Empty pads are dimmed to 30 percent and described as disabled.
			    djPadButtons.get(i).setAlpha(0.3f);
			    djPadButtons.get(i).setContentDescription(
				    djPadButtons.get(i).getText() + ", "
					    + getString(
						    R.string.label_disabled));
			}
		    }
		}

		// Slot group flag 10 decides whether the cross fader is usable at all; even then it moves
		// only in mix mode.
		if (controllerService.getConnectedDevice()
			.isSlotGroupFlagSet(10)) {
		    if (controllerService.getConnectedDevice().isMixOn()) {
			AppUtils.setViewEnabledAlpha(crossFaderSeekBar, true);
		    } else {
			AppUtils.setViewEnabledAlpha(crossFaderSeekBar,
				false);
		    }
		    crossFaderSeekBar.setProgress(controllerService
			    .getConnectedDevice().getCrossFader());
		} else {
		    AppUtils.setViewEnabledAlpha(crossFaderSeekBar, false);
		}

		// Position 5 has no left tempo control; any other position also needs channel 1 set.
		if (controllerService.getConnectedDevice().getPosition() != 5
			&& controllerService.getConnectedDevice().isGroupChannelSet(
				controllerService.getConnectedDevice().getPosition(),
				1)) {
		    byte deckState = controllerService
			    .getConnectedDevice().getCodecType();
		    // For codec types 16, 48 and 64 the slider also needs an active source, playback
		    // running and auto sync off.
		    if (deckState != 16
			    && deckState != 48
			    && deckState != 64) {
			AppUtils.setViewEnabledAlpha((View) leftTempoText, true);
			AppUtils.setViewEnabledAlpha(leftTempoSeekBar, true);
		    } else {
			if (isStateActive(
				controllerService.getConnectedDevice().getCodecType())
				&& controllerService
					.getConnectedDevice().isPlaying()
				&& !controllerService.getConnectedDevice()
					.isAutoSyncOn()) {
			    AppUtils.setViewEnabledAlpha((View) leftTempoText, true);
			    AppUtils.setViewEnabledAlpha(leftTempoSeekBar, true);
			} else {
			    AppUtils.setViewEnabledAlpha((View) leftTempoText, false);
			    AppUtils.setViewEnabledAlpha(leftTempoSeekBar, false);
			}
		    }
		    leftTempoText.setText(String
			    .valueOf(controllerService
				    .getConnectedDevice().getDjTempo()));
		    // Progress is tempo minus 50, so tempo 100 sits at 50 of 100.
		    leftTempoSeekBar.setProgress(controllerService
			    .getConnectedDevice().getDjTempo() - 50);
		} else {
		    AppUtils.setViewEnabledAlpha((View) leftTempoText, false);
		    AppUtils.setViewEnabledAlpha(leftTempoSeekBar, false);
		    leftTempoText.setText(String.valueOf(100));
		    // A disabled slider shows the neutral value 100.
		    leftTempoSeekBar.setProgress(100 - 50);
		}
		if (controllerService.getConnectedDevice().isGroupChannelSet(
			5,
			1)) {
		    // 0x41 is 65, the codec type used by the right deck commands; its source must be
		    // active and the DJ deck started.
		    if (isStateActive((byte) 0x41)
			    && controllerService.getConnectedDevice().isDjStarted()) {
			AppUtils.setViewEnabledAlpha((View) levelTextRight, true);
			AppUtils.setViewEnabledAlpha(levelSeekBarRight, true);
		    } else {
			AppUtils.setViewEnabledAlpha((View) levelTextRight, false);
			AppUtils.setViewEnabledAlpha(levelSeekBarRight, false);
		    }
		    levelTextRight
			    .setText(String.valueOf(controllerService
				    .getConnectedDevice().getDjPitch()));
		    levelSeekBarRight.setProgress(controllerService
			    .getConnectedDevice().getDjPitch() - 50);
		} else {
		    AppUtils.setViewEnabledAlpha((View) levelTextRight, false);
		    AppUtils.setViewEnabledAlpha(levelSeekBarRight, false);
		    levelTextRight.setText(String.valueOf(100));
		    levelSeekBarRight.setProgress(100 - 50);
		}

		if (controllerService.getConnectedDevice().isAutoSyncOn()) {
		    btnAutoSync.setSelected(true);
		    btnAutoSync.setContentDescription(getString(R.string.label_dj_mix_auto_sync_on));
		} else {
		    btnAutoSync.setSelected(false);
		    btnAutoSync.setContentDescription(getString(R.string.label_dj_mix_auto_sync_off));
		}

		// Channel 2 of the position controls auto sync, which also needs both decks playing in mix
		// mode.
		if (controllerService.getConnectedDevice().isGroupChannelSet(
			controllerService.getConnectedDevice().getPosition(),
			2)) {
		    // auto sync
		    if (controllerService.getConnectedDevice()
			    .isPlaying()
			    && controllerService.getConnectedDevice()
				    .isDjStarted()
			    && controllerService.getConnectedDevice()
				    .isMixOn()) {
			AppUtils.setViewEnabledAlpha(btnAutoSync, true);
		    } else {
			AppUtils.setViewEnabledAlpha(btnAutoSync,
				false);
		    }
		} else {
		    AppUtils.setViewEnabledAlpha(btnAutoSync, false);
		}
		if (controllerService.getConnectedDevice().isMixOn()) {
		    btnMixOn.setSelected(true);
		    btnMixOn.setContentDescription(getString(R.string.label_dj_mix_off));
		    AppUtils.setViewEnabledAlpha(btnModeRight, true);
		} else {
		    btnMixOn.setSelected(false);
		    btnMixOn.setContentDescription(getString(R.string.label_dj_mix_on));
		    // Outside mix mode only one deck is usable. Position 5 keeps the right deck and blanks
		    // the left; any other position keeps the left and blanks the right.
		    if (controllerService.getConnectedDevice().getPosition() == 5) {
			AppUtils.setViewEnabledAlpha(btnModeRight, true);
			setDeckOnePlaying(false);
			leftTitleText.setText("");
			artistOne.setText("");
			AppUtils.setViewEnabledAlpha(btnModeLeft, false);
		    } else {
			setDeckTwoPlaying(false);
			infoText.setText("");
			labelTwo.setText("");
			AppUtils.setViewEnabledAlpha(btnModeRight, false);
		    }
		}
		// Mix mode cannot be toggled while a recording is active or playing.
		if (controllerService.getConnectedDevice().isRecordFlag()
			|| controllerService.getConnectedDevice().isRecordPlaying()) {
		    AppUtils.setViewEnabledAlpha(btnMixOn, false);
		} else {
		    AppUtils.setViewEnabledAlpha(btnMixOn, true);
		}
		// The real-DJ area exists only with lighting support; otherwise the button is hidden and
		// the rest is skipped.
		if (controllerService.getConnectedDevice().isLightingSupported()) {
		    btnRealDJ.setVisibility(View.VISIBLE);
		    // Unless channel 10 is set and real DJ is on, the screen returns to the plain
		    // turntable look and stops both knob reset threads. It then returns before the cue,
		    // sound-FX and turntable setup below.
		    if (controllerService.getConnectedDevice().isGroupChannelSet(controllerService.getConnectedDevice().getPosition(), 10)) {
			if (controllerService.getConnectedDevice().isRealDjOn()) {
			    btnRealDJ.setSelected(true);
			    btnRealDJ.setContentDescription(getString(R.string.label_dj_mix_dj_star_off));
			} else {
			    btnRealDJ.setSelected(false);
			    btnRealDJ.setContentDescription(getString(R.string.label_dj_mix_dj_star_on));
			    effectLayout.setVisibility(View.VISIBLE);
			    layoutSoundFxBtn.setVisibility(View.GONE);
			    layoutSoundFx.setVisibility(View.GONE);
			    layoutCue.setVisibility(View.GONE);
			    fxPadLayout.setBackgroundResource(R.drawable.bt_mixon_img_turetable_default_bg);
			    rightCenterLayout.setBackgroundResource(R.drawable.bt_mixon_img_turetable_default_bg);
			    knobOne.setImageResource(R.drawable.bt_mixon_img_turetable_default);
			    knobTwo.setImageResource(R.drawable.bt_mixon_img_turetable_default);
			    if (null != leftRepeatThread) {
				leftRepeatThread.running = false;
				leftRepeatThread = null;
			    }
			    if (null != rightRepeatThread) {
				rightRepeatThread.running = false;
				rightRepeatThread = null;
			    }
			    return;
			}
		    } else {
			btnRealDJ.setSelected(false);
			btnRealDJ.setContentDescription(getString(R.string.label_dj_mix_dj_star_on));
			effectLayout.setVisibility(View.VISIBLE);
			layoutSoundFxBtn.setVisibility(View.GONE);
			layoutSoundFx.setVisibility(View.GONE);
			layoutCue.setVisibility(View.GONE);
			fxPadLayout.setBackgroundResource(R.drawable.bt_mixon_img_turetable_default_bg);
			rightCenterLayout.setBackgroundResource(R.drawable.bt_mixon_img_turetable_default_bg);
			knobOne.setImageResource(R.drawable.bt_mixon_img_turetable_default);
			knobTwo.setImageResource(R.drawable.bt_mixon_img_turetable_default);
			if (null != leftRepeatThread) {
			    leftRepeatThread.running = false;
			    leftRepeatThread = null;
			}
			if (null != rightRepeatThread) {
			    rightRepeatThread.running = false;
			    rightRepeatThread = null;
			}
			return;
		    }

		    // Checked state 1 shows the cue buttons. Set is enabled when the source is active and
		    // the slot is not negative; move also needs a stored cue.
		    if (controllerService.getConnectedDevice().getCheckedState(1)) {
			layoutCue.setVisibility(View.VISIBLE);
			if (isStateActive(
				controllerService.getConnectedDevice().getCodecType())
				&& controllerService.getConnectedDevice().getPresetSlot() >= 0) {
			    AppUtils.setViewEnabledAlpha(btnCueSetLeft, true);
			    if (controllerService.getConnectedDevice().isLeftCueSet()) {
				AppUtils.setViewEnabledAlpha(btnCueMoveLeft, true);
			    } else {
				AppUtils.setViewEnabledAlpha(btnCueMoveLeft, false);
			    }
			} else {
			    AppUtils.setViewEnabledAlpha(btnCueSetLeft, false);
			    AppUtils.setViewEnabledAlpha(btnCueMoveLeft, false);
			}
			// The right cue pair checks source 65 and getPresetGroup() instead.
			if (isStateActive((byte) 0x41)
				&& controllerService.getConnectedDevice().getPresetGroup() >= 0) {
			    AppUtils.setViewEnabledAlpha(btnCueSetRight, true);
			    if (controllerService.getConnectedDevice().isRightCueSet()) {
				AppUtils.setViewEnabledAlpha(btnCueMoveRight, true);
			    } else {
				AppUtils.setViewEnabledAlpha(btnCueMoveRight, false);
			    }
			} else {
			    AppUtils.setViewEnabledAlpha(btnCueSetRight, false);
			    AppUtils.setViewEnabledAlpha(btnCueMoveRight, false);
			}
		    } else {
			layoutCue.setVisibility(View.GONE);
		    }

		    // Checked state 0 swaps the effect buttons for the sound-FX pads.
		    if (controllerService.getConnectedDevice().getCheckedState(0)) {
			effectLayout.setVisibility(View.GONE);
			layoutSoundFxBtn.setVisibility(View.VISIBLE);
			// Item i fills buttons.get(i) and stores its id as an Integer tag, which onClickFxPad
			// reads back.
			for (int i = 0; i < controllerService
				.getConnectedDevice().getDjArtistItemCount(); i++) {
			    buttons.get(i).setText(controllerService
				    .getConnectedDevice().getDjArtistItem(i).name);
			    buttons.get(i).setTag(controllerService
				    .getConnectedDevice().getDjArtistItem(i).id);
			    if (controllerService.getConnectedDevice()
				    .getDjArtistItem(i).id == controllerService
					    .getConnectedDevice().getDjLevel()) {
				layoutFxPadState.setVisibility(View.VISIBLE);
				if (!buttons.get(i).isSelected()) {
				    buttons.get(i).setSelected(true);
				}
				txtViewSoundFxName
					.setText(controllerService
						.getConnectedDevice()
						.getDjArtistItem(i).name);
				txtViewSoundFxValue
					.setText(String.valueOf(
						controllerService
							.getConnectedDevice()
							.getLevel(i)));
				seekBarSoundFx.setProgress(controllerService
					.getConnectedDevice().getLevel(i));
				btnSoundFx.setSelected(true);
			    } else {
				buttons.get(i).setSelected(false);
			    }
			}
			// 0xFF means no sound effect is selected, so the state strip and the button are
			// cleared.
			if (controllerService.getConnectedDevice()
				.getDjLevel() == 0xFF) {
			    layoutFxPadState.setVisibility(View.GONE);
			    btnSoundFx.setSelected(false);
			}
		    } else {
			effectLayout.setVisibility(View.VISIBLE);
			layoutSoundFxBtn.setVisibility(View.GONE);
			layoutSoundFx.setVisibility(View.GONE);
		    }

		    // Checked state 2 switches to the DJ-mode turntable look and starts the slow knob turn
		    // on each deck that is playing.
		    if (controllerService.getConnectedDevice()
			    .getCheckedState(2)) {
			fxPadLayout.setBackgroundResource(R.drawable.bt_mixon_img_turetable_djmode_bg);
			rightCenterLayout.setBackgroundResource(R.drawable.bt_mixon_img_turetable_djmode_bg);
			knobOne.setImageResource(R.drawable.bt_mixon_img_turetable_djmode);
			knobTwo.setImageResource(R.drawable.bt_mixon_img_turetable_djmode);

			if (controllerService.getConnectedDevice()
				.isRealDjOn()
				&& controllerService.getConnectedDevice()
					.isPlaying()) {
			    if (null != leftRepeatThread && leftRepeatThread.isAlive()) {
				leftRepeatThread.fastReset = false;
			    } else {
				leftRepeatThread = new KnobResetThread(0);
				leftRepeatThread.start();
			    }
			}

			if (controllerService.getConnectedDevice()
				.isRealDjOn()
				&& controllerService.getConnectedDevice()
					.isDjStarted()) {
			    if (null != rightRepeatThread
				    && rightRepeatThread.isAlive()) {
				rightRepeatThread.fastReset = false;
			    } else {
				rightRepeatThread = new KnobResetThread(1);
				rightRepeatThread.start();
			    }
			}
		    } else {
			fxPadLayout.setBackgroundResource(R.drawable.bt_mixon_img_turetable_default_bg);
			rightCenterLayout.setBackgroundResource(R.drawable.bt_mixon_img_turetable_default_bg);
			knobOne
				.setImageResource(R.drawable.bt_mixon_img_turetable_default);
			knobTwo
				.setImageResource(R.drawable.bt_mixon_img_turetable_default);
		    }

		} else {
		    btnRealDJ.setVisibility(View.INVISIBLE);
		}
	    } catch (NullPointerException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Shows the content sharing button only with slot group flag 11. It is enabled when the source
     * checked by isStateActive is active and nothing is recording or playing back a recording;
     * flag 38 selects source 0x42 instead of 0x40.
     */
    private void refreshSyncLayout() {
	BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
	if (controllerService != null
		&& controllerService.getConnectedDevice() != null) {
	    if (controllerService.getConnectedDevice()
		    .isSlotGroupFlagSet(11)) {
		contentSharingButton.setVisibility(View.VISIBLE);
		if (controllerService.getConnectedDevice()
			.isSlotGroupFlagSet(38)) {
		    if (!isStateActive((byte) 0x42)) {
			AppUtils.setViewEnabledAlpha(contentSharingButton, false);
		    } else {
			if (controllerService.getConnectedDevice().isRecordFlag()
				|| controllerService.getConnectedDevice().isRecordPlaying()) {
			    AppUtils.setViewEnabledAlpha(contentSharingButton, false);
			} else {
			    AppUtils.setViewEnabledAlpha(contentSharingButton, true);
			}
		    }
		} else {
		    if (!isStateActive((byte) 0x40)) {
			AppUtils.setViewEnabledAlpha(contentSharingButton, false);
		    } else {
			if (controllerService.getConnectedDevice().isRecordFlag()
				|| controllerService.getConnectedDevice().isRecordPlaying()) {
			    AppUtils.setViewEnabledAlpha(contentSharingButton, false);
			} else {
			    AppUtils.setViewEnabledAlpha(contentSharingButton, true);
			}
		    }
		}
	    } else {
		contentSharingButton.setVisibility(View.GONE);
	    }
	}
    }

    /**
     * Runs updateRecordingUi only with a connected device.
     */
    private void refreshRecording() {
	BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
	if (controllerService != null
		&& controllerService.getConnectedDevice() != null) {
            this.updateRecordingUi();
	}
    }

  /**
   * Redraws the record area from getLockState(). 1 and 254 hide the normal controls behind the
   * placeholder with a pause or play image. 255, 253 and 252 bring the controls back, disable the
   * record button and run refreshPlaybackUi after 2 seconds. 0 changes nothing, and any other
   * value restores at once.
   */
  private void updateRecordingUi() {
    BTControllerService btControllerService = null;
      btControllerService = LgxBoomBaseActivity.getBluetoothService();
      if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
          // Clears any running view animation on the record button first.
          this.fxIndicator.clearAnimation();
          int recordingState = btControllerService.getConnectedDevice().getLockState();
          switch (recordingState) {
	    case 0:
		break;
	    case 1:
		this.controlLayout.setVisibility(View.GONE);
		this.placeholderView.setVisibility(View.VISIBLE);
		this.actionButton.setImageResource(R.drawable.bt_mixon_btn_djmode_bottom_pause);
		this.actionButton.setContentDescription(getString(R.string.label_record_pause));
		this.loadingAnimation.start();
		// Outside mix mode the play/pause button is hidden while recording.
		if (!btControllerService.getConnectedDevice().isMixOn()) {
		    this.actionButton.setVisibility(View.INVISIBLE);
		}
		break;
	    case 254:
		this.controlLayout.setVisibility(View.GONE);
		this.placeholderView.setVisibility(View.VISIBLE);
		this.actionButton.setImageResource(R.drawable.bt_mixon_btn_djmode_bottom_play);
		this.actionButton.setContentDescription(getString(R.string.label_record_play));
		this.loadingAnimation.stop();
		// Frame 0, so the stopped blink shows its first image.
		this.loadingAnimation.selectDrawable(0);
		break;
	    case 255:
		this.controlLayout.setVisibility(View.VISIBLE);
		this.placeholderView.setVisibility(View.GONE);
		AppUtils.setViewEnabledAlpha(this.fxIndicator, false);
		this.loadingAnimation.stop();
		this.loadingAnimation.selectDrawable(0);
		// One-shot 2-second timer; onTick has nothing to do.
		new CountDownTimer(2000L, 2000L) {

		    @Override
		    public void onFinish() {
			if (activityRef != null && activityRef.get() != null ) {
			    ((LgxBoomBaseActivity) activityRef.get()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
				    refreshPlaybackUi();
				}
			    });
			}
		    }

		    @Override
		    public void onTick(long arg0) {
		    }
		}.start();
		// 255 shows mix_recording_complete, 253 shows rec_cancel_text, and 252 shows no toast.
		this.showToastResource(R.string.mix_recording_complete);
		break;
	    case 253:
		this.controlLayout.setVisibility(View.VISIBLE);
		this.placeholderView.setVisibility(View.GONE);
		AppUtils.setViewEnabledAlpha(this.fxIndicator, false);
		this.loadingAnimation.stop();
		this.loadingAnimation.selectDrawable(0);
		new CountDownTimer(2000L, 2000L) {

		    @Override
		    public void onFinish() {
			if (activityRef != null && activityRef.get() != null ) {
			    ((LgxBoomBaseActivity) activityRef.get()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
				    refreshPlaybackUi();
				}
			    });
			}
		    }

		    @Override
		    public void onTick(long arg0) {
		    }
		}.start();
		this.showToastResource(R.string.rec_cancel_text);
		break;
	    case 252:
		this.controlLayout.setVisibility(View.VISIBLE);
		this.placeholderView.setVisibility(View.GONE);
		AppUtils.setViewEnabledAlpha(this.fxIndicator, false);
		this.loadingAnimation.stop();
		this.loadingAnimation.selectDrawable(0);
		new CountDownTimer(2000L, 2000L) {

		    @Override
		    public void onFinish() {
			if (activityRef != null && activityRef.get() != null ) {
			    ((LgxBoomBaseActivity) activityRef.get()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
				    refreshPlaybackUi();
				}
			    });
			}
		    }

		    @Override
		    public void onTick(long arg0) {
		    }
		}.start();
		break;
	    default:
		refreshPlaybackUi();
		break;
	}
    }
}

    /**
     * Restores the normal control bar and decides whether the record button may be used. It also
     * sets the device's play progress to 100 and its time text to "00:00:00". The blink animation
     * is stopped at the end whether or not a device is connected.
     */
    private void refreshPlaybackUi() {
        actionButton.setVisibility(View.VISIBLE);
        controlLayout.setVisibility(View.VISIBLE);
        placeholderView.setVisibility(View.GONE);

        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        if (btService != null) {

            if (btService.getConnectedDevice() != null) {
                btService.getConnectedDevice().setPlayProgress(100);
                btService.getConnectedDevice().setTimeText("00:00:00");

                // isFxSupported() decides whether the record button is shown at all.
                if (btService.getConnectedDevice().isFxSupported()) {
                    fxIndicator.setVisibility(View.VISIBLE);
                    // In mix mode without slot group flag 48, recording needs the record source
                    // active (66 with flag 38, otherwise 64) and karaoke not busy.
                    if ((btService.getConnectedDevice().isMixOn()) && !btService.getConnectedDevice().isSlotGroupFlagSet(48)) {
                        if (btService.getConnectedDevice().isSlotGroupFlagSet(38)) {
                            if (isStateActive((byte) 66) && !btService.getConnectedDevice().isKaraokeBusy()) {
                                AppUtils.setViewEnabledAlpha(fxIndicator, true);
                            } else {
                                AppUtils.setViewEnabledAlpha(fxIndicator, false);
                            }
                        } else {
                            if (isStateActive((byte) 64) && !btService.getConnectedDevice().isKaraokeBusy()) {
                                AppUtils.setViewEnabledAlpha(fxIndicator, true);
                            } else {
                                AppUtils.setViewEnabledAlpha(fxIndicator, false);
                            }
                        }
                    } else {
                        // Otherwise channel 6 of the position selects rules per codec type.
                        // Without it, the button is enabled only when channel 8 is set, the deck
                        // at this position is stopped and the record source is active.
                        if (btService.getConnectedDevice().isGroupChannelSet(btService.getConnectedDevice().getPosition(), 6)) {
                            byte subState = btService.getConnectedDevice().getCodecType();

                            switch (subState) {
                                case 64:
                                case 65:
                                    if (btService.getConnectedDevice().isSlotGroupFlagSet(38)) {
                                        // Codec types 64 and 65 need the record source active, a
                                        // positive file or folder index, and either channel 8
                                        // clear or the deck at this position stopped.
                                        if (isStateActive((byte) 66)
                                                && btService.getConnectedDevice().getFileFolderIndex() > 0
                                                && (!btService.getConnectedDevice().isGroupChannelSet(
                                                        btService.getConnectedDevice().getPosition(), 8)
                                                || (btService.getConnectedDevice().getPosition() == 5
                                                        ? !btService.getConnectedDevice().isDjStarted()
                                                        : !btService.getConnectedDevice().isPlaying()))) {
                                            AppUtils.setViewEnabledAlpha(fxIndicator, true);
                                        } else {
                                            AppUtils.setViewEnabledAlpha(fxIndicator, false);
                                        }
                                    } else {
                                        // Without flag 38, both sources 64 and 65 must be active.
                                        if (isStateActive((byte) 64) && isStateActive((byte) 65)
                                                && btService.getConnectedDevice().getFileFolderIndex() > 0
                                                && (!btService.getConnectedDevice().isGroupChannelSet(
                                                        btService.getConnectedDevice().getPosition(), 8)
                                                || (btService.getConnectedDevice().getPosition() == 5
                                                        ? !btService.getConnectedDevice().isDjStarted()
                                                        : !btService.getConnectedDevice().isPlaying()))) {
                                            AppUtils.setViewEnabledAlpha(fxIndicator, true);
                                        } else {
                                            AppUtils.setViewEnabledAlpha(fxIndicator, false);
                                        }
                                    }
                                    break;
                                case 16:
                                    // For codec type 16 with an index that is not loaded, -1 and
                                    // -2 disable the button and any other index leaves it
                                    // unchanged.
                                    if (btService.getConnectedDevice().getFileFolderIndex() != 0
                                            && !btService.getConnectedDevice().isFolderLoaded()) {
                                        if (btService.getConnectedDevice().getFileFolderIndex() == -1
                                                || btService.getConnectedDevice().getFileFolderIndex() == -2) {
                                            AppUtils.setViewEnabledAlpha(fxIndicator, false);
                                        }
                                    } else {
                                        // Otherwise the record source must be active and either
                                        // the folder is loaded or the codec source is active with
                                        // a positive index.
                                        if ((btService.getConnectedDevice().isSlotGroupFlagSet(38) && isStateActive((byte) 66)
                                                && (btService.getConnectedDevice().isFolderLoaded() || (isStateActive(
                                                        btService.getConnectedDevice().getCodecType())
                                                        && btService.getConnectedDevice().getFileFolderIndex() > 0)))
                                                || (!btService.getConnectedDevice().isSlotGroupFlagSet(38) && isStateActive((byte) 64)
                                                && (btService.getConnectedDevice().isFolderLoaded()
                                                || (isStateActive(btService.getConnectedDevice().getCodecType())
                                                && btService.getConnectedDevice().getFileFolderIndex() > 0)))) {
                                            AppUtils.setViewEnabledAlpha(fxIndicator, true);
                                        } else {
                                            AppUtils.setViewEnabledAlpha(fxIndicator, false);
                                        }
                                    }
                                    break;
                                default:
                                    // Other codec types only need the record source active and
                                    // karaoke not busy.
                                    if (btService.getConnectedDevice().isSlotGroupFlagSet(38) && isStateActive((byte) 66)
                                            && !btService.getConnectedDevice().isKaraokeBusy()) {
                                        AppUtils.setViewEnabledAlpha(fxIndicator, true);
                                    } else if (!btService.getConnectedDevice().isSlotGroupFlagSet(38) && isStateActive((byte) 64)
                                            && !btService.getConnectedDevice().isKaraokeBusy()) {
                                        AppUtils.setViewEnabledAlpha(fxIndicator, true);
                                    } else {
                                        AppUtils.setViewEnabledAlpha(fxIndicator, false);
                                    }
                                    break;
                            }
                        } else {
                            if (btService.getConnectedDevice().isGroupChannelSet(
                                    btService.getConnectedDevice().getPosition(), 8)
                                    && !(btService.getConnectedDevice().getPosition() == 5
                                    ? btService.getConnectedDevice().isDjStarted()
                                    : btService.getConnectedDevice().isPlaying())
                                    && !(btService.getConnectedDevice().isSlotGroupFlagSet(38) ? !isStateActive((byte) 66)
                                    : !isStateActive((byte) 64))) {
                                AppUtils.setViewEnabledAlpha(fxIndicator, true);
                            } else {
                                AppUtils.setViewEnabledAlpha(fxIndicator, false);
                            }
                        }
                    }
                } else {
                    fxIndicator.setVisibility(View.INVISIBLE);
                }
            }
        }

        loadingAnimation.stop();
        loadingAnimation.selectDrawable(0);
    }

    /**
     * Removes layoutListener from the root view's observer. The removal method was renamed in API
     * 16, hence the version check.
     */
    private void removeLayoutListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView2.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            rootView2.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }

    /**
     * Re-evaluates the tutorial when called from outside. It does nothing before the first layout
     * or once the tutorial has been passed.
     */
    @Override
    public void refreshCoachMarks() {
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        if (layoutPending || stepIndex >= 2) {
            return;
        }

        showTutorial = btService != null && btService.getConnectedDevice() != null
                && prefs.getBoolean("tutorial_dj_mix_on_off", true);

        if (showTutorial && coachMarkOverlay == null) {
            showCoachMarks();
        }

        if (coachMarkOverlay != null) {
            updateCoachMark();
        }
    }

    /**
     * Reacts to controller messages by their what value, then forwards each one to postMessage. A
     * NullPointerException anywhere ends handling, and that message is not forwarded.
     */
    @Override
    public void dispatchMessage(final Message msg) {

        try {
            final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
            switch (msg.what) {
                // 51 dismisses any dialog, finishes the activity, and then forwards the message.
                case 51:
                    activityRef.get().dismissDialog();
                    activityRef.get().finish();
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                // 56 refreshes the volume number and its spoken description.
                case 56:
                    volText.setText(String.valueOf(btService.getConnectedDevice().getVolumeLevel()));
                    volText.setContentDescription(getString(R.string.label_volume_seekbar, btService.getConnectedDevice().getBluetoothName(), btService.getConnectedDevice().getMaxVolume(), btService.getConnectedDevice().getVolumeLevel()));

                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                case 57:

                    // This leaves the screen only on optical sources 21 or 22 unless DJ mode is allowed there.
                    // The activity finishes after one second with navigation item 101 as its
                    // result. The delayed runnable checks activityRef again because the fragment
                    // may already be detached when it runs.
                    if (btService != null && btService.getConnectedDevice() != null &&
                            (btService.getConnectedDevice().getPosition() == 21 ||
                            btService.getConnectedDevice().getPosition() == 22) &&
                            !btService.getConnectedDevice().isDjModeAllowedOnOptical() && getActivity() != null) {

                        fragmentHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activityRef != null && activityRef.get() != null) {
                                    Intent intent = ((LgxBoomBaseActivity) activityRef.get()).getIntent();
                                    intent.putExtra("navigation_drawer_item_type", 101);

                                    ((LgxBoomBaseActivity) activityRef.get()).setResult(Activity.RESULT_OK, intent);
                                    ((LgxBoomBaseActivity) activityRef.get()).finish();
                                }
                            }
                        }, 1000);
                    }

                    // Any held loop is released because the device state just changed.
                    blinkingOne = false;
                    blinkingTwo = false;

                    if (blinkThread != null) {
                        blinkThread.interrupt();
                        blinkThread = null;
                    }

                    // A pending function change is completed first, then everything is redrawn.
                    openTrackList();
                    refreshTrackInfo();
                    refreshControls();
                    refreshRecording();
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                // 59 refreshes the left deck titles. In real DJ mode it also rebuilds the scratch
                // toast text for whichever decks have their flag set.
                case 59:
                    onPadsChanged();

                    if (btService.getConnectedDevice().isRealDjOn()) {
                        if (disposeOneDone && disposeTwoDone) {
                            elapsedTimeMessage = btService.getConnectedDevice().getFrameTag() + " " + btService.getConnectedDevice().getTimeText() + ", "
                                    + getString(R.string.navigation_usb2)
                                    + " " + btService.getConnectedDevice().getBrowseTimeText();
                        } else if (disposeOneDone) {
                            elapsedTimeMessage = btService.getConnectedDevice().getFrameTag() + " " + btService.getConnectedDevice().getTimeText();
                        } else if (disposeTwoDone) {
                            elapsedTimeMessage = getString(R.string.navigation_usb2)
                                    + " " + btService.getConnectedDevice().getBrowseTimeText();
                        }
                    }

                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                // 60 covers right-deck and effect changes; arg1 tells updateEffectButtons which
                // loop button is affected.
                case 60:
                    setDeckTwoPlaying(btService.getConnectedDevice().isDjStarted());
                    refreshControls();
                    updateEffectButtons(msg.arg1);
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                case 61:
                    if (btService.getConnectedDevice() != null) {
                        updateTrackTitle();
                    }
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                // 62 redraws everything including content sharing, and may open a pending track
                // list.
                case 62:
                    openTrackList();
                    refreshControls();
                    refreshRecording();
                    refreshSyncLayout();
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                case 70:
                case 71:
                    refreshSyncLayout();
                    refreshRecording();

                    // Auto sync is enabled whenever neither karaoke nor record lock is set,
                    // overriding refreshControls' stricter rule until the next redraw.
                    if (!btService.getConnectedDevice().isKaraokeLocked()
                            && !btService.getConnectedDevice().isRecordLocked()) {
                        AppUtils.setViewEnabledAlpha(btnAutoSync, true);
                    } else {
                        AppUtils.setViewEnabledAlpha(btnAutoSync, false);
                    }
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                // 73 reports command results: arg1 97 matches the real-DJ command and 96 the cue
                // commands.
                case 73:
                    if (msg.arg1 == 97 &&
                            realDjGuidePending) {
                        showToastResource(R.string.real_dj_function_change_guide);
                        realDjGuidePending = false;
                    }

                    if (msg.arg1 == 96 &&
                            msg.obj != null) {

                        String str = "";
                        // arg2 0 reports a cue move and 1 a cue save; obj 0 names the left cue,
                        // any other value the right one.
                        int type = (int) msg.arg2;

                        switch (type) {
                            case 0:
                                str = getString(R.string.move_to_cue_point,
                                        ((Integer) msg.obj == 0x00 ? btService.getConnectedDevice().getLeftCueName()
                                                : btService.getConnectedDevice().getRightCueName()));
                                showToast(str);
                                break;
                            case 1:
                                str = getString(R.string.save_cue_point,
                                        ((Integer) msg.obj == 0x00 ? btService.getConnectedDevice().getLeftCueName()
                                                : btService.getConnectedDevice().getRightCueName()));
                                showToast(str);
                                break;
                            default:
                                break;
                        }
                    }

                    refreshControls();
                    updateEffectButtons(msg.arg1);
                    refreshRecording();
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                // 77 ends a connection check. If this fragment started it (loaded), a ready device
                // gets the pending mode change or state requests, and an unready one gets a
                // dialog. If not, a ready device just forwards the message. Every failure path
                // closes the screen after one second with navigation item 101, and the loaded
                // paths never forward.
                case 77:
                    LgxBoomBaseActivity.cancelStateTimer();
                    activityRef.get().dismissDialog();

                    if (loaded) {
                        loaded = false;

                        if (btService.getConnectedDevice().isReady()) {
                            if (modeChangePending) {
                                // Command 0x00, 0x01 carrying the requested code asks for the
                                // function change; openTrackList finishes it once the device
                                // reports the new mode.
                                btService.sendSppCommand(0x00, 0x01, expectedMode);
                                return;
                            }
                            // Same state requests as onResume: request 46 for the current codec
                            // type and for 65, plus the cross fader.
                            btService.sendSppRequest(btService.getConnectedDevice().getCodecType(), 46);
                            btService.sendSppRequest(65, 46);
                            btService.sendSppRequest(btService.getConnectedDevice().getCodecType(), DJ_MODE_REQUEST_CROSS_FADER);
                            return;
                        }

                        showNotPossibleDialog();
                    } else {
                        if (btService.getConnectedDevice().isReady()) {
                            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                            return;
                        }

                        showToastResource(R.string.convert_to_user_mode_guide_text);
                    }

                    fragmentHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activityRef != null && activityRef.get() != null) {
                                Intent intent = ((LgxBoomBaseActivity) activityRef.get()).getIntent();
                                intent.putExtra("navigation_drawer_item_type", 101);

                                ((LgxBoomBaseActivity) activityRef.get()).setResult(Activity.RESULT_OK, intent);
                                ((LgxBoomBaseActivity) activityRef.get()).finish();
                            }
                        }
                    }, 1000);

                    return;

                default:
                    break;
            }

            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
            return;

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings the decks in line after local playback changes. On codec type 7 it shows the current
     * local track. It passes the play state to updateEffectButtons, where any value other than 86
     * or 90 recomputes both loop buttons, then redraws the right deck and the titles.
     */
    public void onPlaybackChanged(BasePlaybackService playbackService) {
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        if (btService != null && btService.getConnectedDevice() != null) {
            try {
                if (btService.getConnectedDevice().getCodecType() == 7) {
                    if (BasePlaybackService.getCurrentTrack() != null && LgxBoomBaseActivity.getPlaybackService() != null) {
                        showTrack(BasePlaybackService.getCurrentTrack());
                    }
                }

                updateEffectButtons(playbackService.getPlayState());
                setDeckTwoPlaying(btService.getConnectedDevice().isDjStarted());
                refreshTrackInfo();

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the deck titles from device text. In mix mode, codec types 16, 48 and 64 show source
     * text and frame tag on the left, and 65 shows no_played_track. Outside mix mode the right
     * deck is blanked unless the codec type is 65, which blanks the left instead. Every path that
     * keeps the right deck gives it the sub name and navigation_usb2.
     */
    public void onPadsChanged() {
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        if (btService != null && btService.getConnectedDevice() != null) {
            if (btService.getConnectedDevice().isMixOn()) {
                if (btService.getConnectedDevice().getCodecType() == 16 || btService.getConnectedDevice().getCodecType()
                        == 48 || btService.getConnectedDevice().getCodecType() == 64) {
                    leftTitleText.setText(btService.getConnectedDevice().getSourceText());
                    artistOne.setText(btService.getConnectedDevice().getFrameTag());

                } else if (btService.getConnectedDevice().getCodecType() == 65) {
                    leftTitleText.setText(R.string.no_played_track);
                    artistOne.setText("");
                }
            } else {
                if (btService.getConnectedDevice().getCodecType() != 65) {
                    leftTitleText.setText(btService.getConnectedDevice().getSourceText());
                    artistOne.setText(btService.getConnectedDevice().getFrameTag());
                    infoText.setText("");
                    labelTwo.setText("");
                    return;
                }

                leftTitleText.setText("");
                artistOne.setText("");
            }

            infoText.setText(btService.getConnectedDevice().getSubName());
            labelTwo.setText(R.string.navigation_usb2);
        }
    }

    /**
     * Source text becomes the title. The subtitle is the frame tag alone, or "artist - tag" when
     * an artist name is present, e.g. "Artist - Tag".
     */
    public void updateTrackTitle() {
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        if (btService != null && btService.getConnectedDevice() != null) {
            leftTitleText.setText(btService.getConnectedDevice().getSourceText());

            if (btService.getConnectedDevice().getArtistName().isEmpty()) {
                artistOne.setText(btService.getConnectedDevice().getFrameTag());
            } else {
                artistOne.setText(btService.getConnectedDevice().getArtistName()
                        + " - " + btService.getConnectedDevice().getFrameTag());
            }
        }
    }

    /**
     * Handles results: 3 and 15 come back from track lists, 114 from SelectFunctionDialog.
     * Everything is redrawn at the end; a null data intent on 114 throws, and the catch skips the
     * redraw.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        if (btService != null && btService.getConnectedDevice() != null) {

            try {
                switch (requestCode) {
                    case 3:
                    case 15:
                        // A second after returning, accessibility focus moves to the right deck at
                        // position 5 and to the left deck otherwise.
                        fragmentHandler.postDelayed(
                                btService.getConnectedDevice().getPosition() == 5
                                        ? new Runnable() {
                                    @Override
                                    public void run() {
                                        announceDeckTwo();
                                    }
                                } : new Runnable() {

                                    @Override
                                    public void run() {
                                        announceDeckOne();
                                    }
                                }, 1000);
                        break;

                    case 114:
                        int returnMode = data.getIntExtra(
                                "select_function_key", -1);

                        // A different function starts a pending change. It is sent at once when
                        // the device is ready, or after the connection check ends with message 77.
                        if (returnMode != -1 && returnMode != btService.getConnectedDevice().getCodecType()) {
                            modeChangePending = true;
                            expectedMode = returnMode;

                            if (btService.getConnectedDevice().isReady()) {
                                btService.sendSppCommand(0x00, 0x01, returnMode);
                            } else {
                                startBluetoothConnectionCheck();
                                loaded = true;
                            }

                            switch (returnMode) {
                                case 16:
                                case 48:
                                case 64:
                                case 65:
                                    // The navigation drawer is disabled for codec types 16, 48, 64
                                    // and 65.
                                    activityRef.get().setDrawerEnabled(false);
                                    break;
                                default:
                                    break;
                            }
                        } else if (isStateActive(btService.getConnectedDevice().getCodecType())) {
                            // Choosing the current function again opens its list straight away
                            // when its source is active; codec 16 with index 0 opens the audio
                            // list instead of the folder list.
                            byte function = btService.getConnectedDevice().getCodecType();

                            switch (function) {
                                case 16:
                                    if (btService.getConnectedDevice().getFileFolderIndex() == 0) {
                                        activityRef.get().startActivityForResult(new Intent(activityRef.get(), DeviceAudioListActivityLandscape.class),
                                                15);
                                    } else {
                                        activityRef.get().startActivityForResult(new Intent(activityRef.get(), DeviceFolderListActivityLandscape.class),
                                                15);
                                    }
                                    break;

                                case 48:
                                case 64:
                                case 65:
                                    activityRef.get().startActivityForResult(new Intent(activityRef.get(), DeviceFolderListActivityLandscape.class),
                                            15);
                                    break;

                                default:
                                    break;
                            }
                        }

                        // Codec 7 opens the local music library with request 3.
                        if (returnMode == 7) {
                            Intent intent = new Intent(activityRef.get(), MusicLibraryActivityLandscape.class);
                            activityRef.get().startActivityForResult(intent, 3);
                        }
                        break;

                    default:
                        break;
                }

                refreshTrackInfo();
                refreshControls();
                refreshRecording();
                refreshSyncLayout();

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        final ViewConfiguration config = ViewConfiguration.get(activity);
        // Scaled touch slop plus 200 pixels; the activity is needed for the display metrics.
        touchSlop = config.getScaledTouchSlop() + 200;
    }

    /**
     * Hides the sound-FX panel, shows the top and middle areas again, and returns accessibility
     * focus to the button that opened it.
     */
    @OnClick(R.id.btn_close_fx_pad)
    public void onClickCloseFxPad(ImageButton button) {
        layoutSoundFx.setVisibility(View.GONE);
        AppUtils.setVisibilityCompat(layoutTop, true);
        AppUtils.setVisibilityCompat(layoutMiddle, true);

        btnSoundFx.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Cue move: data command 96 with {0, side}, where side is 0 for the left button and 1 for the
     * right, sent only in real DJ mode. Message 73 with arg1 96 later reports the result.
     */
    @OnClick({R.id.btn_cue_move_left, R.id.btn_cue_move_right})
    public void onClickCueMove(ImageButton button) {
        int value = 0x00;
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        switch (button.getId()) {
            case R.id.btn_cue_move_right:
                value = 0x01;
                break;
            default:
                break;
        }

        if (btService != null && btService.getConnectedDevice() != null) {
            if (btService.getConnectedDevice().isRealDjOn()) {
                // The first byte 0 marks a move; onClickCueSet sends 1 there.
                byte[] data = new byte[]{0x00, (byte) value};
                btService.sendSppData(btService.getConnectedDevice().getCodecType(), 96, 0x02, data);
            }
        }
    }

    /**
     * Cue set: same packet as the move with 1 in the first byte, also only in real DJ mode.
     */
    @OnClick({R.id.btn_cue_set_left, R.id.btn_cue_set_right})
    public void onClickCueSet(ImageButton button) {
        int value = 0x00;
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        switch (button.getId()) {
            case R.id.btn_cue_set_right:
                value = 0x01;
                break;
            default:
                break;
        }


        if (btService != null && btService.getConnectedDevice() != null) {
            if (btService.getConnectedDevice().isRealDjOn()) {
                byte[] data = new byte[]{0x01, (byte) value};
                btService.sendSppData(btService.getConnectedDevice().getCodecType(), 96, 0x02, data);
            }
        }
    }

    /**
     * Sound-FX pad: data command 99 with the chosen id, or -1 when the active one is tapped again,
     * followed by every item's stored level. Example: three items with levels 4, 0 and 7 and a new
     * pick of id 2 send {2, 4, 0, 7}.
     */
    @OnClick({R.id.btn_fx_pad_sixpad_1, R.id.btn_fx_pad_sixpad_2, R.id.btn_fx_pad_sixpad_3, R.id.btn_fx_pad_sixpad_4, R.id.btn_fx_pad_sixpad_5, R.id.btn_fx_pad_sixpad_6})
    public void onClickFxPad(Button button) {
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        if (btService != null && btService.getConnectedDevice() != null) {
            if (btService.getConnectedDevice().isRealDjOn() && button.getTag() != null) {
                byte[] fxIds = new byte[btService.getConnectedDevice().getDjArtistItemCount() + 1];
                // The tag is the Integer that refreshControls stored; untagged buttons were
                // skipped above.
                int id = (int) button.getTag();
                int effect = btService.getConnectedDevice().getDjLevel();

                // Tapping the active effect again clears it
                if (id == effect) {
                    fxIds[0] = -1;
                } else {
                    fxIds[0] = ((Integer) button.getTag()).byteValue();
                }

                for (int i = 0; i < btService.getConnectedDevice().getDjArtistItemCount(); i++) {
                    fxIds[i + 1] = (byte) btService.getConnectedDevice().getLevel(i);
                }

                btService.sendSppData(btService.getConnectedDevice().getCodecType(), 99, fxIds.length, fxIds);
            }
        }
    }

    /**
     * Opens SelectFunctionDialog with request 114, except at position 5 outside mix mode, where
     * the right info area opens it instead.
     */
    @OnClick(R.id.dj_mix_on_left_info_layout)
    public void onClickLeftInfoLayout(ViewGroup layout) {
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        if (btService != null && btService.getConnectedDevice() != null) {
            if (btService.getConnectedDevice().isMixOn() || btService.getConnectedDevice()
                    .getPosition() != 5) {
                SelectFunctionDialog dialog = SelectFunctionDialog.newInstance();
                dialog.setTargetFragment(this, 114);
                dialog.show(activityRef.get().getSupportFragmentManager(), "dj_mix_on_select_function_dialog");
            }
        }
    }

    /**
     * Shows the sound-FX panel over the top and middle areas; accessibility focus moves to its
     * title after 300 ms.
     */
    @OnClick(R.id.btn_sound_fx)
    public void onClickOpenFxPad(Button button) {
        layoutSoundFx.setVisibility(View.VISIBLE);
        AppUtils.setVisibilityCompat(layoutTop, false);
        AppUtils.setVisibilityCompat(layoutMiddle, false);

        fragmentHandler.postDelayed(() -> announceSoundFxTitle(), 300);
    }

    /**
     * Toggles real DJ with data command 97 and the bytes {0, 0} or {0, 1}. Switching on outside
     * mix mode or away from position 4 arms the guide toast that message 73 shows.
     */
    @OnClick(R.id.btn_real_dj)
    public void onClickRealDJ(Button button) {
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        if (btService != null && btService.getConnectedDevice() != null) {
            byte mode = 0X00;
            byte[] data = null;

            if (btService.getConnectedDevice().isRealDjOn()) {
                mode = btService.getConnectedDevice().getCodecType();
                data = new byte[]{0x00, 0x00};
            } else {
                if (!btService.getConnectedDevice().isMixOn() || btService.getConnectedDevice()
                        .getPosition() != 4) {
                    realDjGuidePending = true;
                }

                mode = btService.getConnectedDevice().getCodecType();
                data = new byte[]{0x00, 0x01};
            }

            btService.sendSppData(mode, 97, 0x02, data);
        }
    }

    /**
     * In mix mode opens DeviceUsb2FolderListActivity with request 15. At position 5 outside mix
     * mode it opens the function dialog instead; otherwise nothing happens.
     */
    @OnClick(R.id.dj_mix_on_right_info_layout)
    public void onClickRightInfoLayout(ViewGroup layout) {
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        if (btService != null && btService.getConnectedDevice() != null) {
            if (btService.getConnectedDevice().isMixOn()) {
                Intent intent = new Intent(activityRef.get(), DeviceUsb2FolderListActivity.class);
                activityRef.get().startActivityForResult(intent, 15);
            } else if (btService.getConnectedDevice().getPosition() == 5) {
                SelectFunctionDialog dialog = SelectFunctionDialog.newInstance();
                dialog.setTargetFragment(this, 114);
                dialog.show(activityRef.get().getSupportFragmentManager(), "dj_mix_on_select_function_dialog");
            }
        }
    }

    /**
     * Reads the start track and builds padEntries from the device once. Without a device the list
     * stays empty and onCreateView wires no pads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentTrack = getArguments().getParcelable("track_key");
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        if (btService != null && btService.getConnectedDevice() != null) {

            // expectedMode starts as the device position and is replaced when a function is
            // chosen.
            expectedMode = btService.getConnectedDevice().getPosition();

            // Grouped pads are expanded into getLoadedPadSet() entries per group, or 6 when the
            // count is not positive. Only group types 0 and 1 are used, and groupIndex counts only
            // the groups that were kept. For example, types [0, 2, 1] with 6 pads per group give
            // 12 entries, with group indices 0 and 1.
            if (btService.getConnectedDevice().hasGroupedPads()) {
                int numberPerGroup = btService.getConnectedDevice().getLoadedPadSet() > 0 ? btService
                        .getConnectedDevice().getLoadedPadSet() : 6;
                int groupIndex = 0;

                for (int padIndex = 0; padIndex < btService.getConnectedDevice().getDjCrowdItemCount(); padIndex++) {
                    if (btService.getConnectedDevice().getDjCrowdItem(padIndex).id == 0x00
                            || btService.getConnectedDevice()
                            .getDjCrowdItem(padIndex).id == 0x01) {
                        for (int index = 0; index < numberPerGroup; index++) {
                            padEntries.add(new DjModeEntry(btService.getConnectedDevice().getDjCrowdItem(padIndex).name,
                                    btService.getConnectedDevice()
                                            .getDjCrowdItem(padIndex).id, false, groupIndex, index));
                        }
                        groupIndex++;
                    }
                }
            } else {
                // Without groups, every enabled entry except id 4 is used as it is.
                for (int padIndex = 0; padIndex < btService.getConnectedDevice().getDjEntryCount(); padIndex++) {
                    if (btService.getConnectedDevice().isDjEntryOn(padIndex)) {
                        if (btService.getConnectedDevice().getDjEntry(padIndex).id != 0x04) {
                            padEntries.add(btService.getConnectedDevice().getDjEntry(padIndex));
                        }
                    }
                }
            }
        }
    }

    /**
     * The command id and argument are fixed per task by the constructor. The controller is read
     * once when the task is created, so a service obtained later is not seen by this task.
     */
    // Repeats a loop command every 3 seconds while a loop button is held
    class LoopCommandTask implements Runnable {
        final BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
        int commandId = 64;
        int commandArg = 86;

        public LoopCommandTask(int cmd, int arg) {
            commandId = cmd;
            commandArg = arg;
        }

        @Override
        public void run() {
            // The loop repeats while the blink flag of this task's loop command is set; the
            // interrupt from the button handlers only cuts short the 3 second sleep so the loop
            // re-checks the flag.
            while ((commandArg == DJ_MODE_COMMAND_LEFT_LOOP ? blinkingOne : blinkingTwo)) {
                // A lost device clears both flags, so the loop ends and the closing command is
                // skipped.
                if (controller == null || controller.getConnectedDevice() == null) {
                    blinkingOne = false;
                    blinkingTwo = false;
                    break;
                }
                try {
                    // Argument 1 keeps the loop held; the 0 sent after the loop releases it.
                    controller.sendSppCommand(commandId, commandArg, 1);
                    Thread.sleep(3000L);
                } catch (InterruptedException ignored) {
                }
            }
            // This closing 0 comes after the one the release handler already sent.
            if (controller != null && controller.getConnectedDevice() != null) {
                controller.sendSppCommand(commandId, commandArg, 0);
            }
        }
    }

    /**
     * Inflates and binds the layout. It wires every control only when a device is connected;
     * otherwise it returns the bare layout and the other fields stay null. At the end it registers
     * the layout listener for the tutorial and draws the initial state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView2 = inflater.inflate(R.layout.fragment_dj_mix_on, container, false);
        // Binding happens before the device check, so the @BindView fields are set even without a
        // device.
        unbinder = ButterKnife.bind(this, rootView2);
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            return rootView2;
        }
        deckOneView = rootView2.findViewById(R.id.dj_mix_on_left_info_layout);
        // Screen-reader order: left deck after the close button, right deck after the left deck.
        deckOneView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(closeButton);
            }
        });
        leftTitleText = (TextView) rootView2.findViewById(R.id.dj_mix_on_left_title);
        artistOne = (TextView) rootView2.findViewById(R.id.dj_mix_on_left_subtitle);
        infoText = (TextView) rootView2.findViewById(R.id.dj_mix_on_right_title);
        labelTwo = (TextView) rootView2.findViewById(R.id.dj_mix_on_right_subtitle);
        closeButton = rootView2.findViewById(R.id.dj_mix_on_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LgxBoomBaseActivity) activityRef.get()).finish();
            }
        });

        contentView2 = rootView2.findViewById(R.id.dj_mix_on_right_info_layout);
        contentView2.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(deckOneView);
            }
        });
        leftTempoText = (TextView) rootView2.findViewById(R.id.dj_mix_on_left_tempo_text);
        // Layer type 2 equals View.LAYER_TYPE_HARDWARE.
        AppUtils.setLayerType(leftTempoText, 2);
        leftTempoSeekBar = (VerticalSeekBar) rootView2.findViewById(R.id.dj_mix_on_left_tempo_seekbar);
        leftTempoSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                // The class name is cleared on the event and the node, so no widget type is
                // attached; the description carries the tempo value.
                event.setClassName(null);
            }

            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(null);
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    info.setContentDescription(getString(R.string.label_dj_mix_left_tempo, Integer.valueOf(leftTempoText.getText().toString())));
                }
            }
        });
        // Progress 0 to 100 stands for tempo 50 to 150.
        leftTempoSeekBar.setMax(100);
        leftTempoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setLeftTrackingTouch(seekBar, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setLeftTrackingTouch(seekBar, true);
                stopStatusTimer();
            }

            // On release, sends the final value once more with command 46. In mix mode or away
            // from position 5 it sends the left tempo and the device pitch under the codec type;
            // otherwise it sends the right deck's values under 65.
            private void setLeftTrackingTouch(SeekBar seekBar, boolean isTracking) {
                BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
                if (controller != null && controller.getConnectedDevice() != null) {
                    controller.getConnectedDevice().setAdjusting(isTracking);
                    if (isTracking) {
                        controller.getConnectedDevice().setAutoRefresh(false);
                        return;
                    }
                    byte[] args = new byte[2];
                    byte command;
                    if (controller.getConnectedDevice().isMixOn() || controller.getConnectedDevice().getPosition() != 5) {
                        // 255 means no value is stored, so the device tempo is sent instead.
                        if (controller.getConnectedDevice().getHighLevel() == 255) {
                            args[0] = (byte) controller.getConnectedDevice().getDjTempo();
                        } else {
                            args[0] = (byte) controller.getConnectedDevice().getHighLevel();
                        }
                        args[1] = (byte) controller.getConnectedDevice().getDjPitch();
                        command = controller.getConnectedDevice().getCodecType();
                    } else {
                        args[0] = (byte) controller.getConnectedDevice().getDjTempo();
                        if (controller.getConnectedDevice().getTopLevel() == 255) {
                            args[1] = (byte) controller.getConnectedDevice().getDjPitch();
                        } else {
                            args[1] = (byte) controller.getConnectedDevice().getTopLevel();
                        }
                        command = 65;
                    }
                    controller.sendSppData(command, 46, 2, args);
                    // Auto refresh and the status timer resume only after the final value has been
                    // sent.
                    controller.getConnectedDevice().setAutoRefresh(true);
                    startStatusTimer();
                    seekBar.setContentDescription(getString(R.string.label_dj_mix_left_tempo, Integer.valueOf(leftTempoText.getText().toString())));
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null && fromUser) {
                    byte[] args = new byte[2];
                    // Example: progress 30 becomes tempo 80.
                    int progressModifieredTemporary = progress + 50;

                    // At position 5 outside mix mode this slider drives the right deck and records
                    // topLevel; a value equal to the last one sent is dropped.
                    if (!service.getConnectedDevice().isMixOn() && service.getConnectedDevice().getPosition() == 5) {
                        if (service.getConnectedDevice().getTopLevel() == progressModifieredTemporary) {
                            return;
                        }
                        args[0] = (byte) service.getConnectedDevice().getDjTempo();
                        args[1] = (byte) progressModifieredTemporary;
                        service.sendSppData(65, 46, 2, args);
                        service.getConnectedDevice().setTopLevel(progressModifieredTemporary);
                    } else if (service.getConnectedDevice().getHighLevel() != progressModifieredTemporary) {
                        args[0] = (byte) progressModifieredTemporary;
                        args[1] = (byte) service.getConnectedDevice().getDjPitch();
                        service.sendSppData(service.getConnectedDevice().getCodecType(), 46, 2, args);
                        service.getConnectedDevice().setHighLevel(progressModifieredTemporary);
                    } else {
                        return;
                    }
                    // The readout changes only when a value was sent.
                    leftTempoText.setText(String.valueOf(progressModifieredTemporary));
                }
            }
        });

        levelTextRight = (TextView) rootView2.findViewById(R.id.dj_mix_on_right_tempo_text);
        AppUtils.setLayerType(levelTextRight, 2);
        levelSeekBarRight = (VerticalSeekBar) rootView2.findViewById(R.id.dj_mix_on_right_tempo_seekbar);
        levelSeekBarRight.setMax(100);
        levelSeekBarRight.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                event.setClassName(null);
            }

            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(null);
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    info.setContentDescription(getString(R.string.label_dj_mix_right_tempo, Integer.valueOf(levelTextRight.getText().toString())));
                }
            }
        });
        // Right tempo slider. It always sends codec type 65 with the tempo first and the new pitch
        // second, so progress 20 sends pitch 70.
        levelSeekBarRight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setRightTrackingTouch(seekBar, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                setRightTrackingTouch(seekBar, true);
                stopStatusTimer();
            }

            private void setRightTrackingTouch(SeekBar seekBar, boolean isTracking) {
                BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
                if (controller != null && controller.getConnectedDevice() != null) {
                    controller.getConnectedDevice().setAdjusting(isTracking);
                    if (isTracking) {
                        controller.getConnectedDevice().setAutoRefresh(false);
                        return;
                    }
                    byte[] args = new byte[2];
                    args[0] = (byte) controller.getConnectedDevice().getDjTempo();
                    // 255 means no pitch is stored, so the device's pitch is sent again.
                    if (controller.getConnectedDevice().getTopLevel() == 255) {
                        args[1] = (byte) controller.getConnectedDevice().getDjPitch();
                    } else {
                        args[1] = (byte) controller.getConnectedDevice().getTopLevel();
                    }
                    controller.sendSppData(65, 46, 2, args);
                    controller.getConnectedDevice().setAutoRefresh(true);
                    startStatusTimer();
                    seekBar.setContentDescription(getString(R.string.label_dj_mix_right_tempo, Integer.valueOf(levelTextRight.getText().toString())));
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null && fromUser) {
                    byte[] args = new byte[2];
                    progress += 50;
                    if (service.getConnectedDevice().getTopLevel() != progress) {
                        args[0] = (byte) service.getConnectedDevice().getDjTempo();
                        args[1] = (byte) progress;
                        service.sendSppData(65, 46, 2, args);
                        service.getConnectedDevice().setTopLevel(progress);
                        levelTextRight.setText(String.valueOf(progress));
                    }
                }
            }
        });

        btnModeLeft = (ImageButton) rootView2.findViewById(R.id.dj_mix_on_left_play_button);
        // The left play button uses playPauseClickListener; the right one below uses
        // cueClickListener.
        btnModeLeft.setOnClickListener(playPauseClickListener);
        btnModeLeft.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                // Only focus, focus-cleared and hover-enter events go through the default
                // initialisation; other event types are left as they arrive.
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                    super.onInitializeAccessibilityEvent(host, event);
                }
            }

            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(knobOne);
            }
        });

        btnModeRight = (ImageButton) rootView2.findViewById(R.id.dj_mix_on_right_play_button);
        btnModeRight.setOnClickListener(cueClickListener);
        btnModeRight.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                    super.onInitializeAccessibilityEvent(host, event);
                }
            }

            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(knobTwo);
            }
        });

        fxPadLayout = rootView2.findViewById(R.id.dj_mix_on_left_center_layout);
        rightCenterLayout = rootView2.findViewById(R.id.dj_mix_on_right_center_layout);

        knobOne = (RotaryKnobView) rootView2.findViewById(R.id.dj_mix_on_left_center);
        knobOne.setContentDescription(getString(R.string.label_dj_mix_side_a) + ", " + getString(R.string.label_dj_mode_scratch));
        knobOne.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(leftTempoSeekBar);
            }
        });
        // The knob's drawing size comes from its layout params.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) knobOne.getLayoutParams();
        knobOne.setViewSize(lp.width, lp.height);
        // Both knobs get the same 359 to 0 angle range.
        knobOne.setAngleRange(359.0f, 0.0f);
        knobOne.setKnobListener(new RotaryKnobView.KnobListener() {

            // Called every 15 ms while the stream lives. It sends data command 100 with {0, high
            // byte | 0x80, low byte} of the relative angle; for example, 300 (0x012C) gives {0,
            // 0x81, 0x2C}.
            private void sendAngle(BTControllerService service, Long aLong) {
                // A tick that arrives after the stream was disposed sends nothing.
                if (leftDisposable == null || leftDisposable.isDisposed()) {
                    return;
                }
                int angle = (int) knobOne.getRelativeAngle();

                byte[] args = new byte[3];

                args[0] = 0;
                args[1] = (byte) (((angle >> 8) & 0xFF) | 0x80);
                args[2] = (byte) (angle & 0xFF);

                service.sendSppData(service.getConnectedDevice().getCodecType(), 100, args.length, args);
                Logger.getInstance().logInfo(2, "send left angle : " + angle);
            }

            // Shows the latest elapsedTimeMessage as a toast, once a second.
            private void showElapsedTime(Long callbackValue) {
                showToast((CharSequence) elapsedTimeMessage);
                Logger.getInstance().logInfo(2, "elapsed time toast message : " + elapsedTimeMessage);
            }

            // In real DJ mode, unless karaoke-locked and not already streaming, it starts the
            // angle stream. In every case it stops any spin left from the previous release.
            @Override
            public void onScratchStart() {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().isRealDjOn()
                        && !service.getConnectedDevice().isKaraokeLocked()
                        && (leftDisposable == null || leftDisposable.isDisposed())) {
                    // Runs on the computation scheduler, so sendAngle reads the knob off the UI
                    // thread.
                    leftDisposable =
                            Observable.interval(15L, TimeUnit.MILLISECONDS, Schedulers.computation())
                                    .subscribe((Consumer<Long>) aLong -> sendAngle(service, aLong));
                    disposables.add(leftDisposable);
                    // Marks the left deck as scratching; the toast text also includes the right
                    // deck when its flag is set.
                    disposeOneDone = true;
                    elapsedTimeMessage = disposeTwoDone ?
                                    (service.getConnectedDevice().getFrameTag() + " " +
                                     service.getConnectedDevice().getLeftElapsedTime() + ", " +
                                        getString(R.string.navigation_usb2) + " " +
                                        service.getConnectedDevice().getRightElapsedTime())
                                    :
                                    (service.getConnectedDevice().getFrameTag() + " " +
                                     service.getConnectedDevice().getLeftElapsedTime());
                    // The toast stream is shared, and only the first deck to start scratching
                    // creates it.
                    if (callback == null || callback.isDisposed()) {
                        callback = Observable.interval(0L, 1000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Consumer<Long>) aLong -> showElapsedTime(aLong));
                        disposables.add(callback);
                    }

                    // The slow turn stops while the finger holds the knob.
                    if (leftRepeatThread != null) {
                        leftRepeatThread.running = false;
                        leftRepeatThread = null;
                    }
                }
                if (leftSpinThread != null && leftSpinThread.isAlive()) {
                    leftSpinThread.running = false;
                    leftSpinThread = null;
                }
            }

            // Outside real DJ mode the knob sends jog spin 1 for a positive direction and 2
            // otherwise, instead of angles.
            @Override
            public void onDirectionChanged(int direction) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    if (!service.getConnectedDevice().isRealDjOn()) {
                        if (direction > 0) {
                            service.sendSppCommand(service.getConnectedDevice().getCodecType(), DJ_MODE_REQUEST_JOG_SPIN, 1);
                        } else {
                            service.sendSppCommand(service.getConnectedDevice().getCodecType(), DJ_MODE_REQUEST_JOG_SPIN, 2);
                        }
                    }
                }
            }

            // After release the knob keeps turning using its direction count and angle
            // acceleration; see KnobSpinThread.
            @Override
            public void onScratchEnd() {
                if (leftSpinThread != null && leftSpinThread.isAlive()) {
                    leftSpinThread.running = false;
                    leftSpinThread = null;
                }
                leftSpinThread = new KnobSpinThread(0, knobOne.getDirection(), knobOne.getAngleAcceleration());
                leftSpinThread.start();
            }
        });

        knobTwo = (RotaryKnobView) rootView2.findViewById(R.id.dj_mix_on_right_center);
        knobTwo.setContentDescription(getString(R.string.label_dj_mix_side_b) + ", " + getString(R.string.label_dj_mode_scratch));
        knobTwo.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(volUpButton);
            }
        });
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) knobTwo.getLayoutParams();
        knobTwo.setViewSize(lp2.width, lp2.height);
        knobTwo.setAngleRange(359.0f, 0.0f);
        knobTwo.setKnobListener(new RotaryKnobView.KnobListener() {

            // Right-deck version, with 1 as the first byte.
            private void sendAngle(BTControllerService service, Long aLong) {
                if (rightDisposable == null || rightDisposable.isDisposed()) {
                    return;
                }
                int angle = (int) knobTwo.getRelativeAngle();

                byte[] args = new byte[3];

                args[0] = 1;
                args[1] = (byte) (((angle >> 8) & 0xFF) | 0x80);
                args[2] = (byte) (angle & 0xFF);

                service.sendSppData(service.getConnectedDevice().getCodecType(), 100, args.length, args);
                Logger.getInstance().logInfo(2, "send right angle : " + angle);
            }

            private void showElapsedTime(Long callbackValue) {
                showToast((CharSequence) elapsedTimeMessage);
                Logger.getInstance().logInfo(2, "elapsed time toast message : " + elapsedTimeMessage);
            }

            @Override
            public void onScratchStart() {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                // The right deck checks isRecordLocked() where the left checks isKaraokeLocked().
                if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().isRealDjOn()
                        && !service.getConnectedDevice().isRecordLocked()
                        && (rightDisposable == null || rightDisposable.isDisposed())) {
                    rightDisposable =
                        Observable.interval(15L, TimeUnit.MILLISECONDS, Schedulers.computation())
                            .subscribe((Consumer<Long>) aLong -> sendAngle(service, aLong));

                    disposables.add(rightDisposable);
                    disposeTwoDone = true;
                    elapsedTimeMessage = disposeOneDone ?
                                    (service.getConnectedDevice().getFrameTag() + " " +
                                     service.getConnectedDevice().getLeftElapsedTime() + ", " +
                                        getString(R.string.navigation_usb2) + " " +
                                        service.getConnectedDevice().getRightElapsedTime())
                                    :
                                    (getString(R.string.navigation_usb2) + " " +
                                     service.getConnectedDevice().getRightElapsedTime());

                    if (callback == null || callback.isDisposed()) {
                        callback = Observable.interval(0L, 1000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                            .subscribe((Consumer<Long>) aLong -> showElapsedTime(aLong));
                        disposables.add(callback);
                    }

                    if (rightRepeatThread != null) {
                        rightRepeatThread.running = false;
                        rightRepeatThread = null;
                    }
                }
                if (rightSpinThread != null && rightSpinThread.isAlive()) {
                    rightSpinThread.running = false;
                    rightSpinThread = null;
                }
            }

            @Override
            public void onDirectionChanged(int direction) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null && !service.getConnectedDevice().isRealDjOn()) {
                    // With isRecordLinked() the right knob sends jog spin 3 and 4 instead of 1 and
                    // 2.
                    if (service.getConnectedDevice().isRecordLinked()) {
                        if (direction > 0) {
                            service.sendSppCommand(service.getConnectedDevice().getCodecType(), DJ_MODE_REQUEST_JOG_SPIN, 3);
                        } else {
                            service.sendSppCommand(service.getConnectedDevice().getCodecType(), DJ_MODE_REQUEST_JOG_SPIN, 4);
                        }
                    } else if (direction > 0) {
                        service.sendSppCommand(service.getConnectedDevice().getCodecType(), DJ_MODE_REQUEST_JOG_SPIN, 1);
                    } else {
                        service.sendSppCommand(service.getConnectedDevice().getCodecType(), DJ_MODE_REQUEST_JOG_SPIN, 2);
                    }
                }
            }

            @Override
            public void onScratchEnd() {
                if (rightSpinThread != null && rightSpinThread.isAlive()) {
                    rightSpinThread.running = false;
                    rightSpinThread = null;
                }
                rightSpinThread = new KnobSpinThread(1, knobTwo.getDirection(), knobTwo.getAngleAcceleration());
                rightSpinThread.start();
            }
        });

        effectLayout = rootView2.findViewById(R.id.dj_mix_effect_layout);
        btnFxFlanger = (ImageButton) rootView2.findViewById(R.id.btn_dj_effect_mode_bt1);
        // Every effect button shares the same touch listener, click listener and kind of
        // accessibility delegate.
        btnFxFlanger.setOnTouchListener(effectTouchListener);
        btnFxFlanger.setOnClickListener(effectClickListener);
        btnFxFlanger.setAccessibilityDelegate(new PadAccessibilityDelegate(activityRef.get()));
        effectTitle1 = (TextView) rootView2.findViewById(R.id.txt_dj_effect_mode_bt1_off_title);
        AppUtils.setLayerType(effectTitle1, 2);
        effectOnLayout1 = rootView2.findViewById(R.id.layout_dj_effect_mode_bt1_on);
        AppUtils.setVisibilityCompat(effectOnLayout1,  false);
        btnFxPhaser = (ImageButton) rootView2.findViewById(R.id.btn_dj_effect_mode_bt2);
        btnFxPhaser.setOnTouchListener(effectTouchListener);
        btnFxPhaser.setOnClickListener(effectClickListener);
        btnFxPhaser.setAccessibilityDelegate(new PadAccessibilityDelegate(activityRef.get()));
        effectTitle2 = (TextView) rootView2.findViewById(R.id.txt_dj_effect_mode_bt2_off_title);
        AppUtils.setLayerType(effectTitle2, 2);
        effectOnLayout2 = rootView2.findViewById(R.id.layout_dj_effect_mode_bt2_on);
        AppUtils.setVisibilityCompat(effectOnLayout2, false);
        btnFxWah = (ImageButton) rootView2.findViewById(R.id.btn_dj_effect_mode_bt3);
        btnFxWah.setOnTouchListener(effectTouchListener);
        btnFxWah.setOnClickListener(effectClickListener);
        btnFxWah.setAccessibilityDelegate(new PadAccessibilityDelegate(activityRef.get()));
        effectTitle3 = (TextView) rootView2.findViewById(R.id.txt_dj_effect_mode_bt3_off_title);
        AppUtils.setLayerType(effectTitle3, 2);
        effectOnLayout3 = rootView2.findViewById(R.id.layout_dj_effect_mode_bt3_on);
        AppUtils.setVisibilityCompat(effectOnLayout3, false);
        btnFxDelay = (ImageButton) rootView2.findViewById(R.id.btn_dj_effect_mode_bt4);
        btnFxDelay.setOnTouchListener(effectTouchListener);
        btnFxDelay.setOnClickListener(effectClickListener);
        btnFxDelay.setAccessibilityDelegate(new PadAccessibilityDelegate(activityRef.get()));
        effectTitle4 = (TextView) rootView2.findViewById(R.id.txt_dj_effect_mode_bt4_off_title);
        AppUtils.setLayerType(effectTitle4, 2);
        effectOnLayout4 = rootView2.findViewById(R.id.layout_dj_effect_mode_bt4_on);
        AppUtils.setVisibilityCompat(effectOnLayout4, false);
        // Assign the device's effects to the first four free effect buttons
        for (int i = 0; i < service.getConnectedDevice().getDjExtraItemCount(); i++) {
            // Each extra item goes to the first button still without a tag, so items 0 to 3 fill
            // the buttons in order and any further items are skipped.
            if (btnFxFlanger.getTag() == null) {
                btnFxFlanger.setTag(service.getConnectedDevice().getDjExtraItem(i));
                effectTitle1.setText(service.getConnectedDevice().getDjExtraItem(i).name);
                ((TextView) effectOnLayout1.findViewById(R.id.txt_dj_effect_mode_bt1_on_title)).setText(service.getConnectedDevice().getDjExtraItem(i).name);
                // The description uses the "on" template when this item is the active effect.
                if (service.getConnectedDevice().getDjEffect() != service.getConnectedDevice().getDjExtraItem(i).id) {
                    btnFxFlanger.setContentDescription(service.getConnectedDevice().getDjExtraItem(i).name);
                } else {
                    btnFxFlanger.setContentDescription(getString(R.string.label_dj_mode_dj_effect_on, new Object[]{service.getConnectedDevice().getDjExtraItem(i).name}));
                }
            } else if (btnFxPhaser.getTag() == null) {
                btnFxPhaser.setTag(service.getConnectedDevice().getDjExtraItem(i));
                effectTitle2.setText(service.getConnectedDevice().getDjExtraItem(i).name);
                ((TextView) effectOnLayout2.findViewById(R.id.txt_dj_effect_mode_bt2_on_title)).setText(service.getConnectedDevice().getDjExtraItem(i).name);
                if (service.getConnectedDevice().getDjEffect() != service.getConnectedDevice().getDjExtraItem(i).id) {
                    btnFxPhaser.setContentDescription(service.getConnectedDevice().getDjExtraItem(i).name);
                } else {
                    btnFxPhaser.setContentDescription(getString(R.string.label_dj_mode_dj_effect_on, new Object[]{service.getConnectedDevice().getDjExtraItem(i).name}));
                }
            } else if (btnFxWah.getTag() == null) {
                btnFxWah.setTag(service.getConnectedDevice().getDjExtraItem(i));
                effectTitle3.setText(service.getConnectedDevice().getDjExtraItem(i).name);
                ((TextView) effectOnLayout3.findViewById(R.id.txt_dj_effect_mode_bt3_on_title)).setText(service.getConnectedDevice().getDjExtraItem(i).name);
                if (service.getConnectedDevice().getDjEffect() != service.getConnectedDevice().getDjExtraItem(i).id) {
                    btnFxWah.setContentDescription(service.getConnectedDevice().getDjExtraItem(i).name);
                } else {
                    btnFxWah.setContentDescription(getString(R.string.label_dj_mode_dj_effect_on, new Object[]{service.getConnectedDevice().getDjExtraItem(i).name}));
                }
            } else if (btnFxDelay.getTag() == null) {
                btnFxDelay.setTag(service.getConnectedDevice().getDjExtraItem(i));
                effectTitle4.setText(service.getConnectedDevice().getDjExtraItem(i).name);
                ((TextView) effectOnLayout4.findViewById(R.id.txt_dj_effect_mode_bt4_on_title)).setText(service.getConnectedDevice().getDjExtraItem(i).name);
                if (service.getConnectedDevice().getDjEffect() != service.getConnectedDevice().getDjExtraItem(i).id) {
                    btnFxDelay.setContentDescription(service.getConnectedDevice().getDjExtraItem(i).name);
                } else {
                    btnFxDelay.setContentDescription(getString(R.string.label_dj_mode_dj_effect_on, new Object[]{service.getConnectedDevice().getDjExtraItem(i).name}));
                }
            }
        }

        volUpButton = rootView2.findViewById(R.id.dj_mix_on_vol_up_button);
        volUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    // Auto refresh and the status timer pause before request 0 goes out; the real
                    // level arrives later with message 56.
                    service.getConnectedDevice().setAutoRefresh(false);
                    stopStatusTimer();
                    service.sendSppRequest(service.getConnectedDevice().getCodecType(), 0);
                    // The spoken feedback predicts the new level, capped at the device maximum, so
                    // 30 of 30 stays 30.
                    int volume = service.getConnectedDevice().getVolumeLevel() + 1;
                    if (volume > service.getConnectedDevice().getMaxVolume()) {
                        volume = service.getConnectedDevice().getMaxVolume();
                    }
                    v.setContentDescription(getString(R.string.label_volume_feedback, volume));
                }
            }
        });
        volUpButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                // Event type 1 is TYPE_VIEW_CLICKED. Any other event puts back the plain volume
                // label that a click replaced.
                if (event.getEventType() != 1) {
                    host.setContentDescription(getString(R.string.label_volume_plus));
                }
            }
        });
        volDownButton = rootView2.findViewById(R.id.dj_mix_on_vol_down_button);
        volDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    service.getConnectedDevice().setAutoRefresh(false);
                    stopStatusTimer();
                    service.sendSppRequest(service.getConnectedDevice().getCodecType(), 1);
                    int volume = service.getConnectedDevice().getVolumeLevel() - 1;
                    // The predicted level has a floor of 0.
                    if (volume < 0) {
                        volume = 0;
                    }
                    v.setContentDescription(getString(R.string.label_volume_feedback, volume));

                }
            }
        });
        volDownButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                if (event.getEventType() != 1) {
                    host.setContentDescription(getString(R.string.label_volume_minus));
                }
            }
        });
        volText = (TextView) rootView2.findViewById(R.id.dj_mix_on_vol_text);
        volText.setText(String.valueOf(service.getConnectedDevice().getVolumeLevel()));
        volText.setContentDescription(getString(R.string.label_volume_seekbar,
                service.getConnectedDevice().getBluetoothName(), service.getConnectedDevice().getMaxVolume(),
                service.getConnectedDevice().getVolumeLevel()));
        // Screen-reader chain: right info, left set, left move, right move, right set.
        btnCueSetLeft.setContentDescription(getString(R.string.label_dj_mix_side_a) + ", " + getString(R.string.label_dj_star_cue_point_set));
        btnCueSetLeft.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(layoutRightInfo);
            }
        });
        btnCueMoveLeft.setContentDescription(getString(R.string.label_dj_mix_side_a) + ", " + getString(R.string.label_dj_star_cue_point_move));
        btnCueMoveLeft.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(btnCueSetLeft);
            }
        });
        btnCueSetRight.setContentDescription(getString(R.string.label_dj_mix_side_b) + ", " + getString(R.string.label_dj_star_cue_point_set));
        btnCueSetRight.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(btnCueMoveRight);
            }
        });
        btnCueMoveRight.setContentDescription(getString(R.string.label_dj_mix_side_b) + ", " + getString(R.string.label_dj_star_cue_point_move));
        btnCueMoveRight.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(btnCueMoveLeft);
            }
        });
        controlLayout = rootView2.findViewById(R.id.dj_mix_not_record_group_layout);
        placeholderView = rootView2.findViewById(R.id.dj_mix_record_group_layout);
        // The blink image's drawable must be an AnimationDrawable; updateRecordingUi starts it,
        // stops it and resets it to frame 0.
        loadingAnimation = (AnimationDrawable) ((ImageView) rootView2.findViewById(R.id.dj_mix_on_rec_blink)).getDrawable();
        fxIndicator = rootView2.findViewById(R.id.dj_mix_on_rec_button);
        // Record start sends data command 16 with {1, codec type, record source}, the source being
        // 66 with slot group flag 38 and 64 otherwise. Stop uses 0 and play/pause uses 2, both
        // only while isRecordFlag() is set.
        fxIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    byte[] args = new byte[3];
                    args[0] = 1;
                    args[1] = service.getConnectedDevice().getCodecType();
                    if (service.getConnectedDevice().isSlotGroupFlagSet(38)) {
                        args[2] = 66;
                    } else {
                        args[2] = 64;
                    }
                    service.sendSppData(0, 16, 3, args);
                }
            }
        });
        recStopButton = rootView2.findViewById(R.id.dj_mix_on_rec_stop_button);
        recStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().isRecordFlag()) {
                    byte[] args = new byte[3];
                    args[0] = 0;
                    args[1] = service.getConnectedDevice().getCodecType();
                    if (service.getConnectedDevice().isSlotGroupFlagSet(38)) {
                        args[2] = 66;
                    } else {
                        args[2] = 64;
                    }
                    service.sendSppData(0, 16, 3, args);
                }
            }
        });
        actionButton = (ImageButton) rootView2.findViewById(R.id.dj_mix_on_rec_playpause_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().isRecordFlag()) {
                    byte[] args = new byte[3];
                    args[0] = 2;
                    args[1] = service.getConnectedDevice().getCodecType();
                    if (service.getConnectedDevice().isSlotGroupFlagSet(38)) {
                        args[2] = 66;
                    } else {
                        args[2] = 64;
                    }
                    service.sendSppData(0, 16, 3, args);
                }
            }
        });
        // Opens the confirmation dialog; its OK action runs sendDjResetCommand.
        contentSharingButton = rootView2.findViewById(R.id.direct_contentsharing_button);
        contentSharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContentSharingDialog();
            }
        });
        btnAutoSync = rootView2.findViewById(R.id.dj_mix_on_sync_button);
        btnAutoSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    byte command;
                    int arg;
                    // Sends DJ_MODE_REQUEST_DJ_SYNC under the current codec type, 0 when auto sync
                    // is on and 1 when it is off.
                    if (service.getConnectedDevice().isAutoSyncOn()) {
                        command = service.getConnectedDevice().getCodecType();
                        arg = 0;
                    } else {
                        command = service.getConnectedDevice().getCodecType();
                        arg = 1;
                    }
                    service.sendSppCommand(command, DJ_MODE_REQUEST_DJ_SYNC, arg);
                }
            }
        });
        btnAutoSync.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    super.onInitializeAccessibilityEvent(host, event);
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED ||
                            event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED ||
                            event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                        // On focus or hover the description is set from the current auto-sync
                        // state.
                        host.setContentDescription(service.getConnectedDevice().isAutoSyncOn() ?
                                getString(R.string.label_dj_mix_auto_sync_state_on) : getString(R.string.label_dj_mix_auto_sync_state_off));
                    }
                }
            }
        });
        btnMixOn = rootView2.findViewById(R.id.dj_mix_on_button);
        btnMixOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    byte command;
                    int arg;
                    if (service.getConnectedDevice().isMixOn()) {
                        command = service.getConnectedDevice().getCodecType();
                        arg = 0;
                    } else {
                        command = service.getConnectedDevice().getCodecType();
                        arg = 1;
                    }
                    // Same toggle for mix mode with DJ_MODE_REQUEST_MIX_MODE.
                    service.sendSppCommand(command, DJ_MODE_REQUEST_MIX_MODE, arg);
                }
            }
        });
        btnMixOn.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                    super.onInitializeAccessibilityEvent(host, event);
                }
            }
        });
        // Left loop button, driven by touch: a press starts a LoopCommandTask, and a release stops
        // it and sends 0.
        effectButtonOne = (ImageButton) rootView2.findViewById(R.id.dj_mix_on_left_loop_button);
        effectButtonOne.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    switch (event.getAction()) {
                        // 0 is ACTION_DOWN. With isDwFlag() or isDwOn() the press is ignored.
                        case 0:
                            if (service.getConnectedDevice().isDwFlag() || service.getConnectedDevice().isDwOn()) {
                                return true;
                            }
                            effectButtonOne.setSelected(true);
                            if (blinkThread != null) {
                                blinkThread.interrupt();
                                blinkThread = null;
                            }
                            // At position 5 outside mix mode this button drives the right loop
                            // (90) instead of the left one (86).
                            if (service.getConnectedDevice().isMixOn() || service.getConnectedDevice().getPosition() != 5) {
                                blinkingOne = true;
                                blinkThread = new Thread(new LoopCommandTask(service.getConnectedDevice().getCodecType(), DJ_MODE_COMMAND_LEFT_LOOP));
                            } else {
                                blinkingTwo = true;
                                blinkThread = new Thread(new LoopCommandTask(service.getConnectedDevice().getCodecType(), DJ_MODE_COMMAND_RIGHT_LOOP));
                            }
                            blinkThread.start();
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // The release checks the same condition as the press, so it clears the
                            // same flag and sends the same command.
                            if (service.getConnectedDevice().isMixOn() || service.getConnectedDevice().getPosition() != 5) {
                                if (blinkingOne) {
                                    effectButtonOne.setSelected(false);
                                    blinkingOne = false;
                                    if (blinkThread != null) {
                                        blinkThread.interrupt();
                                        blinkThread = null;
                                    }
                                    service.sendSppCommand(service.getConnectedDevice().getCodecType(), DJ_MODE_COMMAND_LEFT_LOOP, 0);
                                }
                            } else if (blinkingTwo) {
                                effectButtonOne.setSelected(false);
                                blinkingTwo = false;
                                if (blinkThread != null) {
                                    blinkThread.interrupt();
                                    blinkThread = null;
                                }
                                service.sendSppCommand(service.getConnectedDevice().getCodecType(), DJ_MODE_COMMAND_RIGHT_LOOP, 0);
                            }
                            return true;
                        default:
                            return true;
                    }
                }
                return true;
            }
        });
        effectButtonOne.setContentDescription(getString(R.string.label_dj_mix_side_a) + ", " +
                getString(R.string.label_dj_mode_dj_loop));
        effectButtonTwo = (ImageButton) rootView2.findViewById(R.id.dj_mix_on_right_loop_button);
        effectButtonTwo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    switch (event.getAction()) {
                        case 0:
                            if (service.getConnectedDevice().isDwFlag() || service.getConnectedDevice().isDwOn()) {
                                return true;
                            }
                            effectButtonTwo.setSelected(true);
                            blinkingTwo = true;
                            if (blinkThread != null) {
                                blinkThread.interrupt();
                                blinkThread = null;
                            }
                            // The right loop button always uses codec type 65 and command 90.
                            blinkThread = new Thread(new LoopCommandTask(65, DJ_MODE_COMMAND_RIGHT_LOOP));
                            blinkThread.start();
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (blinkingTwo) {
                                effectButtonTwo.setSelected(false);
                                blinkingTwo = false;
                                if (blinkThread != null) {
                                    blinkThread.interrupt();
                                    blinkThread = null;
                                }
                                service.sendSppCommand(65, DJ_MODE_COMMAND_RIGHT_LOOP, 0);
                            }
                            return true;
                        default:
                            return true;
                    }
                }
                return true;
            }
        });
        effectButtonTwo.setContentDescription(getString(R.string.label_dj_mix_side_b) + ", " +
                getString(R.string.label_dj_mode_dj_loop));
        padOpenButton = rootView2.findViewById(R.id.dj_mix_on_pad_open_button);
        padOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (padLayout.getVisibility() != View.VISIBLE) {
                    padLayout.setVisibility(View.VISIBLE);
                    AppUtils.setVisibilityCompat(layoutTop, false);
                    AppUtils.setVisibilityCompat(layoutMiddle, false);
                }
            }
        });
        // Pad access depends on isRecordOn() at creation time only.
        if (service.getConnectedDevice().isRecordOn()) {
            padOpenButton.setVisibility(View.VISIBLE);
        } else {
            padOpenButton.setVisibility(View.INVISIBLE);
        }
        padCloseButton = rootView2.findViewById(R.id.dj_mix_pro_close_button);
        padCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (padLayout.getVisibility() == View.VISIBLE) {
                    padLayout.setVisibility(View.GONE);
                    AppUtils.setVisibilityCompat(layoutTop, true);
                    AppUtils.setVisibilityCompat(layoutMiddle, true);
                }
            }
        });
        padLayout = rootView2.findViewById(R.id.dj_mix_pad_layout);
        padLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mode1SixPadLayout = rootView2.findViewById(R.id.dj_mix_pro_mode1_sixpad_layout);
        mode1SixPadLine2Layout = rootView2.findViewById(R.id.dj_mix_pro_mode1_sixpad_line2_layout);
        mode2SixPadLayout = rootView2.findViewById(R.id.dj_mix_pro_mode2_sixpad_layout);
        mode2SixPadLine2Layout = rootView2.findViewById(R.id.dj_mix_pro_mode2_sixpad_line2_layout);
        layoutTransport = rootView2.findViewById(R.id.dj_mix_pro_mode3_sixpad_layout);
        containerView = rootView2.findViewById(R.id.dj_mix_pro_mode3_sixpad_line2_layout);
        mode1FourPadLayout = rootView2.findViewById(R.id.dj_mix_pro_mode1_fourpad_layout);
        mode2FourPadLayout = rootView2.findViewById(R.id.dj_mix_pro_mode2_fourpad_layout);
        mode3FourPadLayout = rootView2.findViewById(R.id.dj_mix_pro_mode3_fourpad_layout);
        containerView2 = rootView2.findViewById(R.id.dj_mix_pro_mode1_eightpad_layout);
        fxPadView = rootView2.findViewById(R.id.dj_mix_pro_mode2_eightpad_layout);
        mode3EightPadLayout = rootView2.findViewById(R.id.dj_mix_pro_mode3_eightpad_layout);

        // Layout chosen by getLoadedPadSet(): 1 to 3 shows the six-pad rows with their second
        // lines hidden, 4 the four-pad rows, 7 and 8 the eight-pad rows, and any other value the
        // full six-pad rows.
        switch (service.getConnectedDevice().getLoadedPadSet()) {
            case 1:
            case 2:
            case 3:
                mode1SixPadLayout.setVisibility(View.VISIBLE);
                mode2SixPadLayout.setVisibility(View.VISIBLE);
                layoutTransport.setVisibility(View.VISIBLE);
                mode1SixPadLine2Layout.setVisibility(View.GONE);
                mode2SixPadLine2Layout.setVisibility(View.GONE);
                containerView.setVisibility(View.GONE);
                for (int padEntryIndex = 0; padEntryIndex < padEntries.size(); padEntryIndex++) {
                    // Each entry's mode and level pick its button, so djPadButtons gets the same
                    // length and order as padEntries.
                    djPadButtons.add((Button) rootView2.findViewById(sixPadButtonIds[padEntries.get(padEntryIndex).mode][padEntries.get(padEntryIndex).level]));
                }
                break;
            case 4:
                mode1FourPadLayout.setVisibility(View.VISIBLE);
                mode2FourPadLayout.setVisibility(View.VISIBLE);
                mode3FourPadLayout.setVisibility(View.VISIBLE);
                for (int padEntryIndex = 0; padEntryIndex < padEntries.size(); padEntryIndex++) {
                    djPadButtons.add((Button) rootView2.findViewById(fourPadButtonIds[padEntries.get(padEntryIndex).mode][padEntries.get(padEntryIndex).level]));
                }
                break;
            case 7:
            case 8:
                containerView2.setVisibility(View.VISIBLE);
                fxPadView.setVisibility(View.VISIBLE);
                mode3EightPadLayout.setVisibility(View.VISIBLE);
                for (int padEntryIndex = 0; padEntryIndex < padEntries.size(); padEntryIndex++) {
                    djPadButtons.add((Button) rootView2.findViewById(eightPadButtonIds[padEntries.get(padEntryIndex).mode][padEntries.get(padEntryIndex).level]));
                }
                break;
            default:
                mode1SixPadLayout.setVisibility(View.VISIBLE);
                mode2SixPadLayout.setVisibility(View.VISIBLE);
                layoutTransport.setVisibility(View.VISIBLE);
                for (int padEntryIndex = 0; padEntryIndex < padEntries.size(); padEntryIndex++) {
                    djPadButtons.add((Button) rootView2.findViewById(sixPadButtonIds[padEntries.get(padEntryIndex).mode][padEntries.get(padEntryIndex).level]));
                }
                break;
        }

        for (int i = 0; i < djPadButtons.size(); i++) {
            djPadButtons.get(i).setVisibility(View.VISIBLE);
            djPadButtons.get(i).setTag(padEntries.get(i));
            djPadButtons.get(i).setOnClickListener(padClickListener);
            // The label is the name plus the level counted from 1, e.g. level 0 of "Drum" shows
            // "Drum 1".
            djPadButtons.get(i).setText(padEntries.get(i).name +" "+ (padEntries.get(i).level + 1));
        }
        // The close button comes after the last pad for screen readers.
        padCloseButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (djPadButtons.size() > 0) {
                    AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(djPadButtons.get(djPadButtons.size() - 1));
                }
            }
        });
        TextView txt_dj_mix_pad_title = (TextView) rootView2.findViewById(R.id.txt_dj_mix_pad_title);
        if (service.getConnectedDevice().isSlotGroupFlagSet(37)) {
            txt_dj_mix_pad_title.setText(R.string.dj_mix_pad_title_dj_pad);
        }
        txt_dj_mix_pad_title.setContentDescription(txt_dj_mix_pad_title.getText() + ", " +
                getString(R.string.label_title));

        crossFaderSeekBar = (CustomCenterStartSeekBar) rootView2.findViewById(R.id.dj_mix_on_crossfade_seekbar);
        // Progress runs from 0 to 10, and the device value is shown directly as progress.
        crossFaderSeekBar.setMax(10);
        crossFaderSeekBar.setProgress(service.getConnectedDevice().getCrossFader());
        crossFaderSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    info.setContentDescription(getString(R.string.label_dj_mix_cross_fader,
                            Integer.valueOf(crossFaderSeekBar.getProgress()),
                            Integer.valueOf(crossFaderSeekBar.getMax() - crossFaderSeekBar.getProgress())));
                }
            }
        });
        crossFaderSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    service.getConnectedDevice().setAdjusting(false);
                    byte value;
                    // 255 means nothing pending, so the current device value is sent again.
                    if (service.getConnectedDevice().getPendingCrossFader() == 255) {
                        value = (byte) service.getConnectedDevice().getCrossFader();
                    } else {
                        value = (byte) service.getConnectedDevice().getPendingCrossFader();
                    }
                    service.sendSppCommand(service.getConnectedDevice().getCodecType(), DJ_MODE_REQUEST_CROSS_FADER, value);
                    service.getConnectedDevice().setAutoRefresh(true);
                    startStatusTimer();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    service.getConnectedDevice().setAdjusting(true);
                    service.getConnectedDevice().setAutoRefresh(false);
                }
                stopStatusTimer();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    if (fromUser) {
                        // Sends progress + 1, e.g. 5 sends 6, only when it differs from the
                        // pending value, which it then replaces.
                        byte value = (byte) (progress + 1);
                        if (value != service.getConnectedDevice().getPendingCrossFader()) {
                            service.sendSppCommand(service.getConnectedDevice().getCodecType(),
                                    DJ_MODE_REQUEST_CROSS_FADER, value);
                            service.getConnectedDevice().setPendingCrossFader(value);
                        }
                    }

                    // On API 16 and later, an accessibility focus event is sent on every progress
                    // change.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                    }
                }
            }
        });


        buttons.add(btnFxPadSixPad1);
        buttons.add(btnFxPadSixPad2);
        buttons.add(btnFxPadSixPad3);
        buttons.add(btnFxPadSixPad4);
        buttons.add(btnFxPadSixPad5);
        buttons.add(btnFxPadSixPad6);

        AppUtils.setLayerType(txtViewSoundFxName, 2);
        AppUtils.setLayerType(txtViewSoundFxValue, 2);
        // The sound-FX level ranges from 0 to 15.
        seekBarSoundFx.setMax(15);

        seekBarSoundFx.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service == null || service.getConnectedDevice() == null) {
                    return;
                }
                // Only user moves in real DJ mode are sent; a value equal to the stored output
                // level sends no packet.
                if (service.getConnectedDevice().isRealDjOn() && fromUser) {
                    txtViewSoundFxValue.setText(String.valueOf(progress));
                    if (progress == service.getConnectedDevice().getOutputLevel()) {
                        return;
                    }
                    service.getConnectedDevice().setOutputLevel(progress);
                    // Data 99: the selected id, then each item's level with the new value in the
                    // selected item's slot. Example: items [1, 2], id 2 selected at 9 and item 1
                    // stored at 3 give {2, 3, 9}.
                    byte[] param = new byte[((service.getConnectedDevice().getDjArtistItemCount()) + 1)];
                    param[0] = (byte) service.getConnectedDevice().getDjLevel();
                    for (int i = 0; i < service.getConnectedDevice().getDjArtistItemCount(); i++) {
                        if (service.getConnectedDevice().getDjArtistItem(i).id == service.getConnectedDevice().getDjLevel()) {
                            param[i + 1] = (byte) progress;
                        } else {
                            param[i + 1] = (byte) service.getConnectedDevice().getLevel(i);
                        }
                    }
                    service.sendSppData(service.getConnectedDevice().getCodecType(), 99, param.length, param);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    service.getConnectedDevice().setAdjusting(true);
                    stopStatusTimer();
                }
            }

            // On release the final level is sent once more; an output level of 255 falls back to
            // the stored level.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    service.getConnectedDevice().setAdjusting(false);
                    byte[] param = new byte[(service.getConnectedDevice().getDjArtistItemCount() + 1)];
                    param[0] = (byte) service.getConnectedDevice().getDjLevel();
                    for (int i = 0; i < service.getConnectedDevice().getDjArtistItemCount(); i++) {
                        if (service.getConnectedDevice().getDjArtistItem(i).id == service.getConnectedDevice().getDjLevel()) {
                            if (service.getConnectedDevice().getOutputLevel() == 255) {
                                param[i + 1] = (byte) service.getConnectedDevice().getLevel(i);
                            } else {
                                param[i + 1] = (byte) service.getConnectedDevice().getOutputLevel();
                            }
                        } else {
                            param[i + 1] = (byte) service.getConnectedDevice().getLevel(i);
                        }
                    }
                    service.sendSppData(service.getConnectedDevice().getCodecType(), 99, param.length, param);
                    service.getConnectedDevice().setAutoRefresh(true);
                    startStatusTimer();
                    seekBar.setContentDescription(getString(R.string.label_dj_mode_dj_effect_on_value, txtViewSoundFxName.getText(), Integer.valueOf(seekBar.getProgress())));
                }
            }
        });
        seekBarSoundFx.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                // Event type 4 is TYPE_VIEW_SELECTED and skips the default initialisation; every
                // event loses its class name.
                if (event.getEventType() != 4) {
                    super.onInitializeAccessibilityEvent(host, event);
                }
                event.setClassName(null);
            }

            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(null);
                info.setContentDescription(getString(R.string.label_dj_mode_dj_effect_on_value,
                        txtViewSoundFxName.getText(), Integer.valueOf(txtViewSoundFxValue.getText().toString())));
            }
        });
        btnRealDJ.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                    super.onInitializeAccessibilityEvent(host, event);
                }
            }
        });
        txtViewSoundFxTitle.setContentDescription(txtViewSoundFxTitle.getText() + ", " +
                getString(R.string.label_title));
        // Touches on the sound-FX panel are consumed so they do not fall through to the decks.
        layoutSoundFx.setOnTouchListener((v, event) -> consumeTouch(v, event));

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Every layout pass clears layoutPending, which allows onStart and
                // refreshCoachMarks to handle the tutorial.
                layoutPending = false;
                if (showTutorial) {
                    // Builds the overlay once the root has width; showCoachMarks itself still
                    // waits for landscape.
                    if (coachMarkOverlay == null && rootView2.getWidth() > 0) {
                        showCoachMarks();
                    }

                    // Shows the current step on the first pass where the overlay has height, and
                    // again after a step reported a missing target.
                    if (coachMarkOverlay != null && !allTargetsPlaced && coachMarkOverlay.getHeight() > 0) {
                        allTargetsPlaced = true;
                        updateCoachMark();
                    }
                }
            }
        };

        // The tutorial shows unless the preference was stored as false.
        showTutorial = (service.getConnectedDevice() != null) && prefs.getBoolean("tutorial_dj_mix_on_off", true);
        rootView2.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Set after registration, so onStart skips the tutorial and leaves the first showing to
        // the listener.
        layoutPending = true;
        refreshControls();
        refreshRecording();
        refreshSyncLayout();

        return rootView2;
    }

    /**
     * Unregisters from the activity, ends every Rx stream and asks all four knob threads to stop
     * before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().removeActivityListener(this);
        }

        disposables.clear();
        // After dispose(), the container disposes anything added later instead of keeping it.
        disposables.dispose();

        if (leftRepeatThread != null) {
            leftRepeatThread.running = false;
            leftRepeatThread = null;
        }
        if (rightRepeatThread != null) {
            rightRepeatThread.running = false;
            rightRepeatThread = null;
        }
        if (leftSpinThread != null) {
            leftSpinThread.running = false;
            leftSpinThread = null;
        }
        if (rightSpinThread != null) {
            rightSpinThread.running = false;
            rightSpinThread = null;
        }

        disposeOneDone = false;
        disposeTwoDone = false;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is removed while rootView2 is still set, before the binding is released.
        removeLayoutListener();
        unbinder.unbind();
    }

    /**
     * Releases held loops: both flags off, the loop thread interrupted, and both loop commands
     * sent with 0.
     */
    @Override
    public void onPause() {
        super.onPause();

        blinkingOne = false;
        blinkingTwo = false;
        if (blinkThread != null) {
            blinkThread.interrupt();
            blinkThread = null;
        }
        BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
        if (controller != null) {
            if (controller.getConnectedDevice() != null) {
                // 0x56 and 0x5a equal DJ_MODE_COMMAND_LEFT_LOOP and DJ_MODE_COMMAND_RIGHT_LOOP;
                // the right one always goes under codec 65.
                controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 0x56, 0x00);
                controller.sendSppCommand(65, 0x5a, 0x00);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
        if (controller != null) {
            BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();

            if (controller.getConnectedDevice() != null) {
                // A dropped link starts a connection check whose end arrives as message 77; loaded
                // tells that handler that this fragment started it.
                if (!controller.getConnectedDevice().isConnected())  {
                    loaded = true;
                    startBluetoothConnectionCheck();
                } else {
                    // A live link asks for tempo data (46) for the current codec type and for 65,
                    // and for the cross fader, so the sliders match the device.
                    controller.sendSppRequest(controller.getConnectedDevice().getCodecType(), 46);
                    controller.sendSppRequest(65, 46);
                    controller.sendSppRequest(controller.getConnectedDevice().getCodecType(), DJ_MODE_REQUEST_CROSS_FADER);
                }

                if (playback != null) {
                    refreshTrackInfo();
                }

                // Clears the device's pending flag and stops the status timer before redrawing.
                controller.getConnectedDevice().setPending(false);
                stopStatusTimer();
                refreshControls();
                refreshRecording();
            } else {
                // Without a device, message 51 is posted; dispatchMessage closes the screen when
                // it handles 51.
                Message msg = fragmentHandler.obtainMessage(51);
                fragmentHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Saves the playing track under "playback_fragment_current_track" when a playback service
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (LgxBoomBaseActivity.getPlaybackService() != null) {
            outState.putParcelable("playback_fragment_current_track", BasePlaybackService.getCurrentTrackFromList());
        }
        super.onSaveInstanceState(outState);

    }

    /**
     * Subscribes to state and playback events and brings the decks in line. It then resumes the
     * tutorial, unless the first layout is still pending or the tutorial was passed.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().addStateListener(this);
        }
        // The registration is keyed by this fragment; onStop removes it.
        BasePlaybackService.addListener(this, playbackListener);

        BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
        if (controller != null && controller.getConnectedDevice() != null) {
            // Initial sync so the decks match playback that changed while the fragment was
            // stopped.
            onPlaybackChanged(LgxBoomBaseActivity.getPlaybackService());
        }

        if (layoutPending) {
            return;
        }

        if (stepIndex < 2) {
            showTutorial = (controller != null && controller.getConnectedDevice() != null) && prefs.getBoolean("tutorial_dj_mix_on_off", true);
            if (showTutorial) {
                if (coachMarkOverlay == null) {
                    showCoachMarks();
                }
            }
            if (coachMarkOverlay != null) {
                updateCoachMark();
            }
        }

    }

    /**
     * Unsubscribes from playback and removes any overlay, restoring the panel chrome. It also
     * restarts an unfinished tutorial from step 0 and clears both scratch flags.
     */
    @Override
    public void onStop() {
        BasePlaybackService.removeListener(this);

        if (coachMarkOverlay != null) {
            coachMarkOverlay.setVisibility(android.view.View.GONE);
            if (activityRef != null && activityRef.get() != null) {
                coachMarkOverlay.removeFromActivity(activityRef.get(), coachMarkOverlay);
                activityRef.get().setPanelChromeVisible(true);
            }
            coachMarkOverlay.removeAllViews();
            coachMarkOverlay = null;
        }
        // A finished tutorial keeps its index, so it stays hidden.
        if (stepIndex < 2) {
            stepIndex = 0;
        }

        disposeOneDone = false;
        disposeTwoDone = false;

        super.onStop();
    }

    // Thread to rebase back the rotary knobs
    class KnobResetThread extends Thread {
        /**
         * Polled once per loop; clearing it ends the thread after at most one more posted frame.
         */
        public boolean running = true;
        public int knobIndex = 0;
        /**
         * Fast mode winds the knob back and ends the thread by itself; slow mode turns it until
         * stopped.
         */
        public boolean fastReset = false;
        /**
         * knob 0 is knobOne and 1 is knobTwo.
         */
        public KnobResetThread(int knob) {
            knobIndex = knob;
        }
        public KnobResetThread(int knob, boolean fast) {
            this(knob);
            fastReset = fast;
        }

        /**
         * Runs on fragmentHandler and checks running again, because the flag may have been cleared
         * after this frame was posted.
         */
        private void resetKnob() {
            switch(knobIndex) {
                case 0:
                    if (running == false) break;
                    if (fastReset) {
                        // Fast mode steps by 12 per frame and stops the thread once stepAngle
                        // returns true.
                        running = !knobOne.stepAngle(1, 12);
                    } else {
                        // Slow mode advances by 3 per frame for as long as the thread runs.
                        knobOne.advanceAngle(1, 3, false);
                    }
                    break;
                case 1:
                    if (running == false) break;
                    if (fastReset) {
                        running = !knobTwo.stepAngle(1, 12);
                    } else {
                        knobTwo.advanceAngle(1, 3, false);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override // Runnable
        public void run() {
            try {
                while (running) {
                    // Posts one frame about every 6 ms; the frame itself runs on fragmentHandler,
                    // not on this thread.
                    fragmentHandler.post(()->resetKnob());

                    // An interrupt ends the loop through the catch below and is logged.
                    sleep(6);
                }
            } catch (InterruptedException ex) {
                Logger.getInstance().logInfo(1, ex.toString());
            }
        }

    }

    // Thread to spin the rotary knobs
    class KnobSpinThread extends Thread {
        public boolean running = true;
        public int knobIndex = 0;
        /**
         * Step count from the knob's getDirection(), used for every frame.
         */
        public int step = 0;
        /**
         * Starting speed from getAngleAcceleration(); it drops by 0.5 each time the knob accepts a
         * frame.
         */
        public float angleVelocity = 0;

        public KnobSpinThread(int knob) {
            knobIndex = knob;
        }

        public KnobSpinThread(int knob, int count, float velocity) {
            this(knob);
            angleVelocity = velocity;
            step = count;
        }

        /**
         * One frame of the spin after release. While velocity is positive, the knob advances and
         * velocity drops by 0.5 per accepted frame, so 3.0 lasts six frames. At zero or below the
         * spin ends: both knobs reset, the deck's angle stream is removed, a zero-angle packet
         * goes out, and the slow turn may resume.
         */
        private void spin() {
            // A zero or negative starting acceleration ends the spin on the first frame.
            if (!(angleVelocity > 0)) {
                running = false;
                // The angles of both knobs are reset, not just the one that spun.
                knobOne.resetAngles();
                knobTwo.resetAngles();

                BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
                if ( controller != null && controller.getConnectedDevice() != null ) {
                    switch (knobIndex) {
                        case 0:
                            // Removing the stream disposes it. The zero packet {deck, 0, 0} uses
                            // command 0x64, which is 100, the same command sendAngle uses.
                            if (leftDisposable != null) {
                                disposables.remove(leftDisposable);
                                byte[] magicSpell2 = {0x00, 0x00, (byte) 0x00};
                                controller.sendSppData(controller.getConnectedDevice().getCodecType(), 0x64, magicSpell2.length, magicSpell2);
                            }
                            // Clears this deck's flag; the shared toast stream goes only when the
                            // other deck's flag is also clear.
                            disposeOneDone = false;
                            if (!disposeTwoDone && (callback != null)) {
                                disposables.remove(callback);
                            }
                            // The slow turn resumes when isAlarmOn() holds and, for the left deck,
                            // isEqFlagSet(), or for the right deck, isSelectedFlag().
                            if (controller.getConnectedDevice().isAlarmOn() && controller.getConnectedDevice().isEqFlagSet()) {
                                if (leftRepeatThread != null && leftRepeatThread.isAlive()) {
                                    leftRepeatThread.fastReset = false;
                                    return;
                                } else {
                                    leftRepeatThread = new KnobResetThread(0);
                                    leftRepeatThread.start();
                                }
                            }
                            return;
                        case 1:
                            if (rightDisposable != null) {
                                disposables.remove(rightDisposable);
                                byte[] magicSpell2 = {0x01, 0x00, (byte) 0x00};
                                controller.sendSppData(controller.getConnectedDevice().getCodecType(), 0x64, magicSpell2.length, magicSpell2);
                            }
                            disposeTwoDone = false;
                            if (!disposeOneDone && (callback != null)) {
                                disposables.remove(callback);
                            }
                            if (controller.getConnectedDevice().isAlarmOn() && controller.getConnectedDevice().isSelectedFlag()) {
                                if(rightRepeatThread != null && rightRepeatThread.isAlive()) {
                                    rightRepeatThread.fastReset = false;
                                    return;
                                } else {
                                    rightRepeatThread = new KnobResetThread(1);
                                    rightRepeatThread.start();
                                }
                            }
                            return;
                        default:
                            return;
                    }
                }
                return;
            }

            Logger.getInstance().logInfo(2, "angleVelocity : " + angleVelocity);
            switch (knobIndex) {
                case 0:
                    // Velocity decays only when the knob accepted the advance.
                    if (knobOne.advanceAngle(step, angleVelocity, true)) {
                        knobOne.adjustRelativeAngle(step, angleVelocity);
                        angleVelocity -= 0.5f;
                    }
                    return;
                case 1:
                    if (knobTwo.advanceAngle(step, angleVelocity, true)) {
                        knobTwo.adjustRelativeAngle(step, angleVelocity);
                        angleVelocity -= 0.5f;
                    }
                    return;
                default:
                    return;
            }
        }

        @Override // Runnable
        public void run() {
            try {
                while (running) {
                    // Same posting loop as KnobResetThread: one spin frame about every 6 ms until
                    // running is false.
                    fragmentHandler.post(()->spin());

                    sleep(6);
                }
            } catch (InterruptedException ex) {
                Logger.getInstance().logInfo(1, ex.toString());
            }
        }

    }
}
