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

import butterknife.BindView;
import butterknife.Unbinder;

import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.MediaActivity;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Main Fragment for DJ Mode.
 */
public class DjModeMixOnFragment extends BaseMusicFragment implements MessageListener {

    // Assigned in the static initializer
    public static final String TAG;
    /**
     * Each effect has its own icon table. The tables are filled once in the static initializer.
     */
    private static final int[] delayIconRes;
    private static final int[] flangerIconRes;
    private static final int[] phaserIconRes;
    private static final int[] wahIconRes;
    /**
     * Each pad layout has a two-dimensional table of button ids, one per pad count. They are
     * filled once in the static initializer.
     */
    private static final int[][] sixPadButtonIds;
    private static final int[][] fourPadButtonIds;
    private static final int[][] eightPadButtonIds;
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
    private CustomCenterStartSeekBar crossfaderSeekBar;
    private int effectLevel;
    private int padMode;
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
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private CoachMarkOverlay coachMarkOverlay;
    /**
     * This is the index into steps for the coach mark being shown. It can go past the end when the
     * tutorial is skipped.
     */
    private int stepIndex;
    private List<CoachMarkStep> steps;
    private boolean showTutorial;
    private DjModeMixOnFragment.KnobSpinThread leftSpinThread;
    private DjModeMixOnFragment.KnobResetThread leftRepeatThread;
    private DjModeMixOnFragment.KnobSpinThread rightSpinThread;
    private DjModeMixOnFragment.KnobResetThread rightRepeatThread;
    private String elapsedTimeMessage;
    /**
     * ButterKnife fills the annotated fields when the view is bound. They must not be used before
     * binding or after unbinder releases them.
     */
    @BindView
    ImageButton btnCueMoveLeft;
    @BindView
    ImageButton btnCueMoveRight;
    @BindView
    ImageButton btnCueSetLeft;
    @BindView
    ImageButton btnCueSetRight;
    @BindView
    Button btnFxPadSixPad1;
    @BindView
    Button btnFxPadSixPad2;
    @BindView
    Button btnFxPadSixPad3;
    @BindView
    Button btnFxPadSixPad4;
    @BindView
    Button btnFxPadSixPad5;
    @BindView
    Button btnFxPadSixPad6;
    @BindView
    Button btnRealDJ;
    @BindView
    Button btnSoundFx;
    /**
     * This holds the binding created for the annotated views. Unbinding it clears those fields.
     */
    Unbinder unbinder;
    @BindView
    View layoutCue;
    @BindView
    View layoutFxPadState;
    @BindView
    View layoutMiddle;
    @BindView
    View layoutRightInfo;
    @BindView
    View layoutSoundFx;
    @BindView
    View layoutSoundFxBtn;
    @BindView
    View layoutTop;
    @BindView
    SeekBar seekBarSoundFx;
    @BindView
    TextView txtViewSoundFxName;
    @BindView
    TextView txtViewSoundFxTitle;
    @BindView
    TextView txtViewSoundFxValue;
    /**
     * These fields are not annotated, so ButterKnife does not fill them. They are assigned
     * separately.
     */
    private View trackInfoLayout;
    private TextView trackTitleText;
    private TextView trackArtistText;
    private TextView elapsedTimeText;
    private TextView totalTimeText;
    private View deckLayout;
    /**
     * This list has package access, unlike the other button lists, so code in the same package can
     * reach it.
     */
    List<Button> fxButtons = new ArrayList<>();
    private List<Button> djPadButtons = new ArrayList<>();
    private List<DjModeEntry> padEntries = new ArrayList<>();
    /**
     * This stays null until the first successful pause from either button. A null value means the
     * next press on a stopped player skips to the next track.
     */
    private WeakReference<BasePlaybackService> lastPlaybackRef = null;
    private Song currentSong = null;
    private Toast feedbackToast = null;
    /**
     * These flags mirror the two decks' play state. They are kept up to date by the playback
     * callbacks and the cue button.
     */
    private boolean isDeckOnePlaying = false;
    private boolean touchActive = false;
    private float lastTouchX = 0.0F;
    private float lastTouchY = 0.0F;
    private boolean blinkingOne = false;
    private boolean blinkingTwo = false;
    /**
     * This defaults to true, so leaving the tutorial writes the "do not show again" preference
     * unless it is cleared first.
     */
    private boolean checkedFlag = true;
    private boolean leftScratching = false;
    private boolean rightScratching = false;
    a.a.b.a_2 disposables = new a.a.b.a_2();
    a.a.b.b_2 leftDisposable = null;
    a.a.b.b_2 rightDisposable = null;
    a.a.b.b_2 callback = null;
    /**
     * These flags record whether each deck's subscription has already been released.
     */
    private boolean disposeOneDone = false;
    private boolean disposeTwoDone = false;
    private boolean playingOne = false;
    private boolean playingTwo = false;
    private boolean busy = false;
    private boolean valueSent = false;
    private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BasePlaybackService playbackService = MediaActivity.getPlaybackService();
            if (playbackService.isPlaying()) {
                // The service is remembered only when pause2 reports success. A failed pause
                // leaves the earlier reference untouched.
                if (playbackService.pause2()) {
                    // A WeakReference keeps this fragment from holding the playback service alive.
                    // If the service is collected, the comparison below fails and playback falls
                    // through to skipNext.
                    DjModeMixOnFragment.this.lastPlaybackRef = new WeakReference<>(playbackService);
                }
            } else if (DjModeMixOnFragment.this.lastPlaybackRef != null && DjModeMixOnFragment.this.lastPlaybackRef.get() == playbackService) {
                playbackService.play();
            } else {
                playbackService.skipNext();
            }

        }
    };
    private View.OnClickListener cueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BTControllerService btControllerService = MediaActivity.getControllerService();
            if (btControllerService != null) {
                if (btControllerService.getConnectedDevice() != null) {
                    // With function 65 the cue button behaves exactly like the play/pause button
                    // on the phone's own playback. For any other function, the command goes to the
                    // connected device instead.
                    if (btControllerService.getConnectedDevice().getFunction() == 65) {
                        BasePlaybackService playbackService = MediaActivity.getPlaybackService();
                        if (playbackService.isPlaying()) {
                            if (playbackService.pause2()) {
                                DjModeMixOnFragment.this.lastPlaybackRef = new WeakReference<>(playbackService);
                            }
                        } else if (DjModeMixOnFragment.this.lastPlaybackRef != null && DjModeMixOnFragment.this.lastPlaybackRef.get() == playbackService) {
                            playbackService.play();
                        } else {
                            playbackService.skipNext();
                        }
                    } else {
                        // The value sent depends on whether deck two is currently active. The
                        // local deck-two flag is set to match, so the UI changes before the device
                        // sends any update.
                        if (btControllerService.getConnectedDevice().isDeckTwoActive()) {
                            btControllerService.sendSppCommand2(65, 11);
                            DjModeMixOnFragment.this.setDeckTwoPlaying(true);
                        } else {
                            btControllerService.sendSppCommand2(65, 10);
                            DjModeMixOnFragment.this.setDeckTwoPlaying(false);
                        }

                    }
                }
            }
        }
    };
    /**
     * The callbacks may arrive off the main thread, so each one posts its view work through
     * runOnUiThread. When the activity reference is missing or already cleared, the event is
     * dropped without touching any views.
     */
    public PlaybackListener playbackListener = new PlaybackListener() {
        @Override
        public void onStart() {
            if (DjModeMixOnFragment.this.activityRef != null) {
                if (DjModeMixOnFragment.this.activityRef.get() != null) {
                    ((MediaActivity) DjModeMixOnFragment.this.activityRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BTControllerService btControllerService = MediaActivity.getControllerService();
                            BasePlaybackService playbackService = MediaActivity.getPlaybackService();
                            if (btControllerService != null) {
                                if (btControllerService.getConnectedDevice() != null) {
                                    // Deck one follows the local playback service, and deck two
                                    // follows the state reported by the connected device. Both are
                                    // refreshed on every callback so the two buttons stay in step.
                                    DjModeMixOnFragment.this.setDeckOnePlaying(playbackService.isPlaying());
                                    DjModeMixOnFragment.this.setDeckTwoPlaying(btControllerService.getConnectedDevice().isDeckTwoActive());
                                    // The play-state broadcast goes out only while the connected
                                    // device reports function 7. It is sent here and again on
                                    // every state change.
                                    if (btControllerService.getConnectedDevice().getFunction() == 7) {
                                        DjModeMixOnFragment.this.broadcastPlaybackState("com.android.music.playstatechanged");
                                    }
                                }
                            }

                        }
                    });
                }
            }
        }

        @Override
        public void onIndexChanged(final int errorCode) {
            if (DjModeMixOnFragment.this.activityRef != null) {
                if (DjModeMixOnFragment.this.activityRef.get() != null) {
                    ((MediaActivity) DjModeMixOnFragment.this.activityRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BTControllerService btControllerService = MediaActivity.getControllerService();
                            BasePlaybackService playbackService = MediaActivity.getPlaybackService();
                            if (btControllerService != null) {
                                if (btControllerService.getConnectedDevice() != null) {
                                    DjModeMixOnFragment.this.setDeckOnePlaying(playbackService.isPlaying());
                                    DjModeMixOnFragment.this.setDeckTwoPlaying(btControllerService.getConnectedDevice().isDeckTwoActive());
                                }
                            }
                            // Error code 7 is the only index-change code that is shown to the
                            // user.
                            if (errorCode == 7) {
                                Context applicationContext = ((MediaActivity) DjModeMixOnFragment.this.activityRef.get()).getApplicationContext();
                                String message = applicationContext.getResources().getString(com.lge.media.lgxboom.R.string.media_playback_error);
                                // Any toast still on screen is cancelled first, so repeated errors
                                // replace each other instead of queueing up.
                                if (DjModeMixOnFragment.this.feedbackToast != null) {
                                    DjModeMixOnFragment.this.feedbackToast.cancel();
                                }

                                // A duration of 0 is Toast.LENGTH_SHORT. The application context
                                // is used so the toast does not hold on to the activity.
                                DjModeMixOnFragment.this.feedbackToast = Toast.makeText(applicationContext, message, 0);
                                DjModeMixOnFragment.this.feedbackToast.show();
                            }

                        }
                    });
                }
            }
        }

        @Override
        public void onTimeChanged(long time) {
            if (DjModeMixOnFragment.this.activityRef != null) {
                if (DjModeMixOnFragment.this.activityRef.get() != null) {
                    ((MediaActivity) DjModeMixOnFragment.this.activityRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BTControllerService btControllerService = MediaActivity.getControllerService();
                            BasePlaybackService playbackService = MediaActivity.getPlaybackService();
                            if (btControllerService != null) {
                                if (btControllerService.getConnectedDevice() != null) {
                                    DjModeMixOnFragment.this.setDeckOnePlaying(playbackService.isPlaying());
                                    DjModeMixOnFragment.this.setDeckTwoPlaying(btControllerService.getConnectedDevice().isDeckTwoActive());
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
                    ((MediaActivity) DjModeMixOnFragment.this.activityRef.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The track info is refreshed on every state change, even when no
                            // device is connected.
                            DjModeMixOnFragment.this.showTrack(song);
                            BTControllerService btControllerService = MediaActivity.getControllerService();
                            if (btControllerService != null) {
                                if (btControllerService.getConnectedDevice() != null) {
                                    if (btControllerService.getConnectedDevice().getFunction() == 7) {
                                        DjModeMixOnFragment.this.broadcastPlaybackState("com.android.music.playstatechanged");
                                    }
                                }
                            }

                        }
                    });
                }
            }
        }

        @Override
        public void onStop() {
            if (DjModeMixOnFragment.this.activityRef != null) {
                if (DjModeMixOnFragment.this.activityRef.get() != null) {
                    ((MediaActivity) DjModeMixOnFragment.this.activityRef.get()).runOnUiThread(new Runnable() {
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
            // Places the index past the last step so the check below always holds and the
            // remaining steps are skipped in one tap. updateCoachMark runs first, so it already
            // sees the out-of-range index.
            fragment.stepIndex = DjModeMixOnFragment.this.steps.size() + 1;
            DjModeMixOnFragment.this.updateCoachMark();
            // With the index set above, this branch is always taken. Any later steps are treated
            // as finished.
            if (DjModeMixOnFragment.this.stepIndex >= DjModeMixOnFragment.this.steps.size()) {
                if (DjModeMixOnFragment.this.checkedFlag) {
                    // The "do not show again" preference is written only while checkedFlag is set.
                    // checkedFlag is then restored to true, so the next tutorial session starts
                    // from the default again.
                    DjModeMixOnFragment.this.prefs.edit().putBoolean("tutorial_dj_mix_on_off", false).apply();
                }
                DjModeMixOnFragment.this.showTutorial = false;
                DjModeMixOnFragment.this.checkedFlag = true;
            }

        }
    };
    private View.OnClickListener decrementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Going back is clamped at the first step. The coach mark is redrawn even when the
            // index did not change.
            if (DjModeMixOnFragment.this.stepIndex > 0) {
                DjModeMixOnFragment.this.stepIndex--;
            }

            DjModeMixOnFragment.this.updateCoachMark();
        }
    };
    private View.OnClickListener effectClickListener;
    private View.OnTouchListener effectTouchListener;
    private View.OnClickListener padClickListener;
}
