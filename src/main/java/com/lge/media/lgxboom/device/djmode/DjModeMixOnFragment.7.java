package com.lge.media.lgxboom.device.djmode;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MessageListener;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.tutorial.CoachMarkOverlay;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.widget.CustomCenterStartSeekBar;
import com.lge.media.lgxboom.widget.RotaryKnobView;
import com.lge.media.lgxboom.widget.VerticalSeekBar;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Mix-on DJ screen: two decks with tempo sliders, scratch knobs, loops, effects, pads, cross-fader
 * and recording, all sent to the connected device as SPP commands. Most views are set up only when
 * a device is connected at creation.
 */
public class DjModeMixOnFragment extends BaseMusicFragment implements MessageListener {

    private static final int DJ_MODE_COMMAND_LEFT_LOOP = 86;
    private static final int DJ_MODE_COMMAND_RIGHT_LOOP = 90;

    private static final int DJ_MODE_REQUEST_CROSS_FADER = 69;
    private static final int DJ_MODE_REQUEST_DJ_SYNC = 47;
    private static final int DJ_MODE_REQUEST_JOG_SPIN = 44;
    private static final int DJ_MODE_REQUEST_MIX_MODE = 68;

    private static final int[][] sixPadButtonIds;
    private static final int[][] fourPadButtonIds;
    private static final int[][] eightPadButtonIds;

    private View rootView2;
    private View placeholderView;
    private View contentSharingButton;
    private AnimationDrawable loadingAnimation;
    private TextView leftTitleText;
    private TextView leftTempoText;
    private TextView artistOne;
    private TextView levelTextRight;
    private VerticalSeekBar leftTempoSeekBar;
    private VerticalSeekBar levelSeekBarRight;
    private View contentView2;
    private View deckOneView;
    private View closeButton;
    private TextView infoText;
    private TextView labelTwo;
    private ImageButton btnModeLeft;
    private ImageButton btnModeRight;
    private View fxPadLayout;
    private View rightCenterLayout;
    private RotaryKnobView knobOne;
    private RotaryKnobView knobTwo;
    private View effectLayout;
    private ImageButton btnFxFlanger;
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
    private TextView volText;
    private ImageButton effectButtonOne;
    private ImageButton effectButtonTwo;
    private View padOpenButton;
    private View mode1SixPadLayout;
    private View layoutTransport;
    private View mode1SixPadLine2Layout;
    private View mode2SixPadLayout;
    private View mode2SixPadLine2Layout;
    private View mode1FourPadLayout;
    private View mode2FourPadLayout;
    private View mode3FourPadLayout;
    private View containerView;
    private View fxPadView;
    private View mode3EightPadLayout;
    private View padCloseButton;
    private CustomCenterStartSeekBar crossFaderSeekBar;
    private Thread blinkThread;
    private View controlLayout;
    private View containerView2;
    private View fxIndicator;
    private View recStopButton;
    private ImageButton actionButton;
    private View btnAutoSync;
    private View btnMixOn;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    Unbinder unbinder;

    @BindView
    TextView txtViewSoundFxTitle;
    @BindView
    TextView txtViewSoundFxName;
    @BindView
    TextView txtViewSoundFxValue;
    @BindView
    SeekBar seekBarSoundFx;

    @BindView
    View layoutTop;
    @BindView
    View layoutMiddle;
    private View padLayout;
    @BindView
    View layoutSoundFx;
    @BindView
    View layoutRightInfo;

    @BindView
    ImageButton btnCueSetLeft;
    @BindView
    ImageButton btnCueMoveLeft;
    @BindView
    ImageButton btnCueSetRight;
    @BindView
    ImageButton btnCueMoveRight;

    List<Button> buttons = new ArrayList<>();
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

    private CoachMarkOverlay coachMarkOverlay;
    private boolean showTutorial;
    private String elapsedTimeMessage;
    private List<Button> djPadButtons = new ArrayList<>();

    private boolean blinkingOne = false;
    private boolean blinkingTwo = false;

    private List<Song> padEntries = new ArrayList<>();
    private boolean layoutPending = false;

    private KnobResetThread leftRepeatThread;
    private KnobSpinThread leftSpinThread;
    private KnobResetThread rightRepeatThread;
    private KnobSpinThread rightSpinThread;
    private boolean allTargetsPlaced = false;
    a.a.b.a_2 disposables = new a.a.b.a_2();
    a.a.b.b_2 leftDisposable = null;
    a.a.b.b_2 rightDisposable = null;
    a.a.b.b_2 callback = null;
    private boolean disposeOneDone = false;
    private boolean disposeTwoDone = false;

    private boolean busy = false;
    private View.OnClickListener decrementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stepping back stops at 0, so the first coach mark is the lowest step reached.
            if (stepIndex > 0) {
                stepIndex--;
            }
            updateCoachMark();
        }
    };

    private View.OnClickListener effectClickListener;

    private View.OnTouchListener effectTouchListener;

    private View.OnClickListener padClickListener;

    // Repeats a loop command every 3 seconds while a loop button is held
    class LoopCommandTask implements Runnable {
        final BTControllerService controller = LgxBoomBaseActivity.getBtControllerService();
        int commandId = 64;
        int commandArg = 86;

        public LoopCommandTask(int cmd, int arg) {
            commandId = cmd;
            commandArg = arg;
        }

        @Override
        public void run() {
            // The loop repeats while either blink flag is set; the interrupt from the button
            // handlers only cuts short the 3 second sleep so the loop re-checks the flags.
            while ((blinkingOne || blinkingTwo)) {
                // If the device disconnects mid-hold both flags are cleared so neither button
                // keeps looping.
                if (controller == null || controller.getConnectedDevice() == null) {
                    blinkingOne = false;
                    blinkingTwo = false;
                    break;
                }
                try {
                    // Argument 1 re-sends "loop on" every 3 seconds while the button is held.
                    controller.sendSppCommand(commandId, commandArg, 1);
                    Thread.sleep(3000L);
                } catch (InterruptedException ignored) {
                }
            }
            // On exit "loop off" (argument 0) is sent if a device is still connected, so the
            // device never stays looping after release.
            if (controller != null && controller.getConnectedDevice() != null) {
                controller.sendSppCommand(commandId, commandArg, 0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView2 = inflater.inflate(R.layout.fragment_dj_mix_on, container, false);
        unbinder = ButterKnife.bind(this, rootView2);
        BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
        if (service == null || service.getConnectedDevice() == null) {
            // Without a connected device only the bound views exist; the remaining fields stay
            // null.
            return rootView2;
        }
        deckOneView = rootView2.findViewById(R.id.dj_mix_on_left_info_layout);
        deckOneView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // The accessibility traversal order is set by hand with each view's successor,
                // since the visual layout does not match the reading order.
                android.support.v4.view.a.c.a(info).e(closeButton);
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
                android.support.v4.view.a.c.a(info).e(deckOneView);
            }
        });
        leftTempoText = (TextView) rootView2.findViewById(R.id.dj_mix_on_left_tempo_text);
        AppUtils.setLayerType(leftTempoText, 2);
        leftTempoSeekBar = (VerticalSeekBar) rootView2.findViewById(R.id.dj_mix_on_left_tempo_seekbar);
        leftTempoSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                event.setClassName(null);
            }

            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(null);
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    // The description parses the tempo text as an integer, so the text must always
                    // hold a plain number such as "100".
                    info.setContentDescription(getString(R.string.label_dj_mix_left_tempo, Integer.valueOf(leftTempoText.getText().toString())));
                }
            }
        });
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

            private void setLeftTrackingTouch(SeekBar seekBar, boolean isTracking) {
                BTControllerService controller = LgxBoomBaseActivity.getBtControllerService();
                if (controller != null && controller.getConnectedDevice() != null) {
                    controller.getConnectedDevice().setTracking(isTracking);
                    // While the finger is down, auto refresh is turned off so device status
                    // updates don't pull the slider back under the user's finger.
                    if (isTracking) {
                        controller.getConnectedDevice().setAutoRefresh(false);
                        return;
                    }
                    // On release, the last pending tempo is resent so the device ends on the value
                    // the user let go at, even if an intermediate packet was dropped.
                    byte[] args = new byte[2];
                    byte command;
                    if (controller.getConnectedDevice().isMixOn() || controller.getConnectedDevice().getFunctionMode() != 5) {
                        // 255 marks "no pending value", so the last confirmed tempo is sent
                        // instead.
                        if (controller.getConnectedDevice().getPendingLeftTempo() == 255) {
                            args[0] = (byte) controller.getConnectedDevice().getLeftTempo();
                        } else {
                            args[0] = (byte) controller.getConnectedDevice().getPendingLeftTempo();
                        }
                        args[1] = (byte) controller.getConnectedDevice().getRightTempo();
                        command = controller.getConnectedDevice().getDeviceId();
                    } else {
                        args[0] = (byte) controller.getConnectedDevice().getLeftTempo();
                        if (controller.getConnectedDevice().getPendingRightTempo() == 255) {
                            args[1] = (byte) controller.getConnectedDevice().getRightTempo();
                        } else {
                            args[1] = (byte) controller.getConnectedDevice().getPendingRightTempo();
                        }
                        command = 65;
                    }
                    controller.sendSppData(command, 46, 2, args);
                    // Auto refresh and the status timer are restarted only after the final value
                    // has been sent, so the next status read reflects the released position.
                    controller.getConnectedDevice().setAutoRefresh(true);
                    startStatusTimer();
                    seekBar.setContentDescription(getString(R.string.label_dj_mix_left_tempo, Integer.valueOf(leftTempoText.getText().toString())));
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null && fromUser) {
                    byte[] args = new byte[2];
                    // Seekbar range is 0..100 (setMax(100)), so the sent tempo spans 50..150; e.g.
                    // progress 0 gives 50, progress 100 gives 150, progress 50 gives 100.
                    int progressModifieredTemporary = progress + 50;

                    // When mix is off and function mode is 5, the left slider drives the right
                    // deck's tempo, sent with command 65 and recorded as the pending right tempo;
                    // otherwise it drives the left deck with the device id.
                    if (!service.getConnectedDevice().isMixOn() && service.getConnectedDevice().getFunctionMode() == 5) {
                        // Skipping a value equal to the pending one keeps repeated progress
                        // callbacks at the same position from resending the same tempo packet.
                        if (service.getConnectedDevice().getPendingRightTempo() == progressModifieredTemporary) {
                            return;
                        }
                        // Both tempos always travel together in one two-byte payload, so the deck
                        // not being changed is resent with its current value.
                        args[0] = (byte) service.getConnectedDevice().getLeftTempo();
                        args[1] = (byte) progressModifieredTemporary;
                        service.sendSppData(65, 46, 2, args);
                        service.getConnectedDevice().setPendingRightTempo(progressModifieredTemporary);
                    } else if (service.getConnectedDevice().getPendingLeftTempo() != progressModifieredTemporary) {
                        args[0] = (byte) progressModifieredTemporary;
                        args[1] = (byte) service.getConnectedDevice().getRightTempo();
                        service.sendSppData(service.getConnectedDevice().getDeviceId(), 46, 2, args);
                        service.getConnectedDevice().setPendingLeftTempo(progressModifieredTemporary);
                    } else {
                        return;
                    }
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
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    info.setContentDescription(getString(R.string.label_dj_mix_right_tempo, Integer.valueOf(levelTextRight.getText().toString())));
                }
            }
        });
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
                BTControllerService controller = LgxBoomBaseActivity.getBtControllerService();
                if (controller != null && controller.getConnectedDevice() != null) {
                    controller.getConnectedDevice().setTracking(isTracking);
                    if (isTracking) {
                        controller.getConnectedDevice().setAutoRefresh(false);
                        return;
                    }
                    byte[] args = new byte[2];
                    args[0] = (byte) controller.getConnectedDevice().getLeftTempo();
                    if (controller.getConnectedDevice().getPendingRightTempo() == 255) {
                        args[1] = (byte) controller.getConnectedDevice().getRightTempo();
                    } else {
                        args[1] = (byte) controller.getConnectedDevice().getPendingRightTempo();
                    }
                    controller.sendSppData(65, 46, 2, args);
                    controller.getConnectedDevice().setAutoRefresh(true);
                    startStatusTimer();
                    seekBar.setContentDescription(getString(R.string.label_dj_mix_right_tempo, Integer.valueOf(levelTextRight.getText().toString())));
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null && fromUser) {
                    byte[] args = new byte[2];
                    // Same 50..150 mapping as the left slider: progress 30 is sent as tempo 80.
                    progress += 50;
                    // The right slider always addresses the right deck with command 65, unlike the
                    // left slider whose target depends on mix and function mode.
                    if (service.getConnectedDevice().getPendingRightTempo() != progress) {
                        args[0] = (byte) service.getConnectedDevice().getLeftTempo();
                        args[1] = (byte) progress;
                        service.sendSppData(65, 46, 2, args);
                        service.getConnectedDevice().setPendingRightTempo(progress);
                        levelTextRight.setText(String.valueOf(progress));
                    }
                }
            }
        });

        btnModeLeft = (ImageButton) rootView2.findViewById(R.id.dj_mix_on_left_play_button);
        btnModeLeft.setOnClickListener(playPauseClickListener);
        btnModeLeft.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                // Only focus, focus-cleared and hover-enter events get default handling, so state
                // changes on these buttons do not trigger extra announcements.
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                    super.onInitializeAccessibilityEvent(host, event);
                }
            }

            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                android.support.v4.view.a.c.a(info).e(knobOne);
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
                android.support.v4.view.a.c.a(info).e(knobTwo);
            }
        });

        fxPadLayout = rootView2.findViewById(R.id.dj_mix_on_left_center_layout);
        rightCenterLayout = rootView2.findViewById(R.id.dj_mix_on_right_center_layout);

        knobOne = (RotaryKnobView) rootView2.findViewById(R.id.dj_mix_on_left_center);
        knobOne.setContentDescription(getString(R.string.label_dj_mix_side_a) + ", " + getString(R.string.label_dj_mode_scratch));
        knobOne.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                android.support.v4.view.a.c.a(info).e(leftTempoSeekBar);
            }
        });
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) knobOne.getLayoutParams();
        knobOne.setViewSize(lp.width, lp.height);
        knobOne.setAngleRange(359.0f, 0.0f);
        knobOne.setKnobListener(new RotaryKnobView.KnobListener() {

            private void sendAngle(BTControllerService service, Long aLong) {
                // The tick can still fire after the subscription was disposed; checking the
                // disposable first stops angle packets once scratching has been cancelled.
                if (leftDisposable == null || leftDisposable.b()) {
                    return;
                }
                int angle = (int) knobOne.getRelativeAngle();

                byte[] args = new byte[3];

                args[0] = 0;
                // The angle goes out as a two-byte big-endian value with the top bit of the high
                // byte set; e.g. angle 300 (0x012C) is sent as 0x81, 0x2C. The first byte selects
                // the deck, 0 for left.
                args[1] = (byte) (((angle >> 8) & 0xFF) | 0x80);
                args[2] = (byte) (angle & 0xFF);

                service.sendSppData(service.getConnectedDevice().getDeviceId(), 100, args.length, args);
                Logger.getInstance().logInfo(2, "send left angle : " + angle);
            }

            private void showElapsedTime(Long callbackValue) {
                showToast((CharSequence) elapsedTimeMessage);
                Logger.getInstance().logInfo(2, "elapsed time toast message : " + elapsedTimeMessage);
            }

            @Override
            public void onScratchStart() {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                // A new 15 ms angle stream starts only in real DJ mode, while the left deck is
                // unlocked, and when no live left stream exists, so repeated scratch starts never
                // stack subscriptions.
                if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().isRealDjMode()
                        && !service.getConnectedDevice().isLeftDeckLocked()
                        && (leftDisposable == null || leftDisposable.b())) {
                    // Ticks arrive every 15 ms on a background scheduler, so the knob's relative
                    // angle is sampled and sent about 66 times per second.
                    leftDisposable =
                            a.a.c_2.a(15L, TimeUnit.MILLISECONDS, a.a.h.a_2.a())
                                    .a((a.a.d.d<Long>) aLong -> sendAngle(service, aLong));
                    disposables.a(leftDisposable);
                    // This flag records that the left deck has scratched, so a later right scratch
                    // builds a message naming both decks.
                    disposeOneDone = true;
                    // If the right deck has already scratched, the toast shows both decks' elapsed
                    // times; otherwise only the left source and its time.
                    elapsedTimeMessage = disposeTwoDone ?
                                    (service.getConnectedDevice().getLeftSourceName() + " " +
                                     service.getConnectedDevice().getLeftElapsedTime() + ", " +
                                        getString(R.string.navigation_usb2) + " " +
                                        service.getConnectedDevice().getRightElapsedTime())
                                    :
                                    (service.getConnectedDevice().getLeftSourceName() + " " +
                                     service.getConnectedDevice().getLeftElapsedTime());
                    // One shared toast timer serves both decks; it is created only if none is
                    // running, so scratching the second deck does not start a second one.
                    if (callback == null || callback.b()) {
                        // The toast timer fires at once and then every second, delivered on the
                        // main thread, because the toast is shown from UI code.
                        callback = a.a.c_2.a(0L, 1000L, TimeUnit.MILLISECONDS).a(a.a.a.b.a_2.a())
                            .a((a.a.d.d<Long>) aLong -> showElapsedTime(aLong));
                        disposables.a(callback);
                    }

                    // A pending knob reset for this deck is stopped so it cannot move the knob
                    // while the user is scratching.
                    if (leftRepeatThread != null) {
                        leftRepeatThread.running = false;
                        leftRepeatThread = null;
                    }
                }
                // A spin still running from the previous release is stopped whether or not a new
                // stream was started, so the knob follows the finger again.
                if (leftSpinThread != null && leftSpinThread.isAlive()) {
                    leftSpinThread.running = false;
                    leftSpinThread = null;
                }
            }

            @Override
            public void onDirectionChanged(int direction) {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    // Outside real DJ mode the knob sends only a direction step instead of a
                    // continuous angle; argument 1 is one direction and 2 the other.
                    if (!service.getConnectedDevice().isRealDjMode()) {
                        if (direction > 0) {
                            service.sendSppCommand(service.getConnectedDevice().getDeviceId(), DJ_MODE_REQUEST_JOG_SPIN, 1);
                        } else {
                            service.sendSppCommand(service.getConnectedDevice().getDeviceId(), DJ_MODE_REQUEST_JOG_SPIN, 2);
                        }
                    }
                }
            }

            @Override
            public void onScratchEnd() {
                // Any earlier spin is stopped first so two threads never drive the same knob.
                if (leftSpinThread != null && leftSpinThread.isAlive()) {
                    leftSpinThread.running = false;
                    leftSpinThread = null;
                }
                // After release a spin thread carries on the knob's motion using its last
                // direction and acceleration; deck index 0 is left.
                leftSpinThread = new KnobSpinThread(0, knobOne.getDirection(), knobOne.getAngleAcceleration());
                leftSpinThread.start();
            }
        });

        knobTwo = (RotaryKnobView) rootView2.findViewById(R.id.dj_mix_on_right_center);
        knobTwo.setContentDescription(getString(R.string.label_dj_mix_side_b) + ", " + getString(R.string.label_dj_mode_scratch));
        knobTwo.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                android.support.v4.view.a.c.a(info).e(volUpButton);
            }
        });
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) knobTwo.getLayoutParams();
        knobTwo.setViewSize(lp2.width, lp2.height);
        knobTwo.setAngleRange(359.0f, 0.0f);
        knobTwo.setKnobListener(new RotaryKnobView.KnobListener() {

            private void sendAngle(BTControllerService service, Long aLong) {
                if (rightDisposable == null || rightDisposable.b()) {
                    return;
                }
                int angle = (int) knobTwo.getRelativeAngle();

                byte[] args = new byte[3];

                // Deck byte 1 marks the right deck; the angle encoding is the same as on the left,
                // e.g. 300 goes out as 0x81, 0x2C.
                args[0] = 1;
                args[1] = (byte) (((angle >> 8) & 0xFF) | 0x80);
                args[2] = (byte) (angle & 0xFF);

                service.sendSppData(service.getConnectedDevice().getDeviceId(), 100, args.length, args);
                Logger.getInstance().logInfo(2, "send right angle : " + angle);
            }

            private void showElapsedTime(Long callbackValue) {
                showToast((CharSequence) elapsedTimeMessage);
                Logger.getInstance().logInfo(2, "elapsed time toast message : " + elapsedTimeMessage);
            }

            @Override
            public void onScratchStart() {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().isRealDjMode()
                        && !service.getConnectedDevice().isRightDeckLocked()
                        && (rightDisposable == null || rightDisposable.b())) {
                    rightDisposable =
                        a.a.c_2.a(15L, TimeUnit.MILLISECONDS, a.a.h.a_2.a())
                            .a((a.a.d.d<Long>) aLong -> sendAngle(service, aLong));

                    disposables.a(rightDisposable);
                    disposeTwoDone = true;
                    // The combined message is used only when the left deck has also scratched;
                    // otherwise only the right deck's time is shown.
                    elapsedTimeMessage = disposeOneDone ?
                                    (service.getConnectedDevice().getLeftSourceName() + " " +
                                     service.getConnectedDevice().getLeftElapsedTime() + ", " +
                                        getString(R.string.navigation_usb2) + " " +
                                        service.getConnectedDevice().getRightElapsedTime())
                                    :
                                    (getString(R.string.navigation_usb2) + " " +
                                     service.getConnectedDevice().getRightElapsedTime());

                    if (callback == null || callback.b()) {
                        callback = a.a.c_2.a(0L, 1000L, TimeUnit.MILLISECONDS).a(a.a.a.b.a_2.a())
                            .a((a.a.d.d<Long>) aLong -> showElapsedTime(aLong));
                        disposables.a(callback);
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
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null && !service.getConnectedDevice().isRealDjMode()) {
                    // Devices with their own right-jog commands get arguments 3 and 4; the rest
                    // reuse the left deck's 1 and 2.
                    if (service.getConnectedDevice().hasRightJogCommands()) {
                        if (direction > 0) {
                            service.sendSppCommand(service.getConnectedDevice().getDeviceId(), DJ_MODE_REQUEST_JOG_SPIN, 3);
                        } else {
                            service.sendSppCommand(service.getConnectedDevice().getDeviceId(), DJ_MODE_REQUEST_JOG_SPIN, 4);
                        }
                    } else if (direction > 0) {
                        service.sendSppCommand(service.getConnectedDevice().getDeviceId(), DJ_MODE_REQUEST_JOG_SPIN, 1);
                    } else {
                        service.sendSppCommand(service.getConnectedDevice().getDeviceId(), DJ_MODE_REQUEST_JOG_SPIN, 2);
                    }
                }
            }

            @Override
            public void onScratchEnd() {
                if (rightSpinThread != null && rightSpinThread.isAlive()) {
                    rightSpinThread.running = false;
                    rightSpinThread = null;
                }
                // Deck index 1 marks the right knob for the spin thread.
                rightSpinThread = new KnobSpinThread(1, knobTwo.getDirection(), knobTwo.getAngleAcceleration());
                rightSpinThread.start();
            }
        });

        effectLayout = rootView2.findViewById(R.id.dj_mix_effect_layout);
        btnFxFlanger = (ImageButton) rootView2.findViewById(R.id.btn_dj_effect_mode_bt1);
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
        for (int i = 0; i < service.getConnectedDevice().getDjEffectCount(); i++) {
            if (btnFxFlanger.getTag() == null) {
                btnFxFlanger.setTag(service.getConnectedDevice().getDjEffect(i));
                effectTitle1.setText(service.getConnectedDevice().getDjEffect(i).name);
                ((TextView) effectOnLayout1.findViewById(R.id.txt_dj_effect_mode_bt1_on_title)).setText(service.getConnectedDevice().getDjEffect(i).name);
                // The active effect gets the "effect on" description so accessibility reads its
                // state, not just its name.
                if (service.getConnectedDevice().getCurrentDjEffectId() != service.getConnectedDevice().getDjEffect(i).id) {
                    btnFxFlanger.setContentDescription(service.getConnectedDevice().getDjEffect(i).name);
                } else {
                    btnFxFlanger.setContentDescription(getString(R.string.label_dj_mode_dj_effect_on, new Object[]{service.getConnectedDevice().getDjEffect(i).name}));
                }
            } else if (btnFxPhaser.getTag() == null) {
                btnFxPhaser.setTag(service.getConnectedDevice().getDjEffect(i));
                effectTitle2.setText(service.getConnectedDevice().getDjEffect(i).name);
                ((TextView) effectOnLayout2.findViewById(R.id.txt_dj_effect_mode_bt2_on_title)).setText(service.getConnectedDevice().getDjEffect(i).name);
                if (service.getConnectedDevice().getCurrentDjEffectId() != service.getConnectedDevice().getDjEffect(i).id) {
                    btnFxPhaser.setContentDescription(service.getConnectedDevice().getDjEffect(i).name);
                } else {
                    btnFxPhaser.setContentDescription(getString(R.string.label_dj_mode_dj_effect_on, new Object[]{service.getConnectedDevice().getDjEffect(i).name}));
                }
            } else if (btnFxWah.getTag() == null) {
                btnFxWah.setTag(service.getConnectedDevice().getDjEffect(i));
                effectTitle3.setText(service.getConnectedDevice().getDjEffect(i).name);
                ((TextView) effectOnLayout3.findViewById(R.id.txt_dj_effect_mode_bt3_on_title)).setText(service.getConnectedDevice().getDjEffect(i).name);
                if (service.getConnectedDevice().getCurrentDjEffectId() != service.getConnectedDevice().getDjEffect(i).id) {
                    btnFxWah.setContentDescription(service.getConnectedDevice().getDjEffect(i).name);
                } else {
                    btnFxWah.setContentDescription(getString(R.string.label_dj_mode_dj_effect_on, new Object[]{service.getConnectedDevice().getDjEffect(i).name}));
                }
            } else if (btnFxDelay.getTag() == null) {
                btnFxDelay.setTag(service.getConnectedDevice().getDjEffect(i));
                effectTitle4.setText(service.getConnectedDevice().getDjEffect(i).name);
                ((TextView) effectOnLayout4.findViewById(R.id.txt_dj_effect_mode_bt4_on_title)).setText(service.getConnectedDevice().getDjEffect(i).name);
                if (service.getConnectedDevice().getCurrentDjEffectId() != service.getConnectedDevice().getDjEffect(i).id) {
                    btnFxDelay.setContentDescription(service.getConnectedDevice().getDjEffect(i).name);
                } else {
                    btnFxDelay.setContentDescription(getString(R.string.label_dj_mode_dj_effect_on, new Object[]{service.getConnectedDevice().getDjEffect(i).name}));
                }
            }
        }

        volUpButton = rootView2.findViewById(R.id.dj_mix_on_vol_up_button);
        volUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    service.getConnectedDevice().setAutoRefresh(false);
                    stopStatusTimer();
                    // Volume is changed on the device by a step command, and the spoken value is
                    // only the expected result: current plus one, capped at the maximum.
                    service.sendSppCommand2(service.getConnectedDevice().getDeviceId(), 0);
                    int volume = service.getConnectedDevice().getVolume() + 1;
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
                // For every event type except 1 the description is reset to the plain label, so
                // the volume feedback set on click is heard only once.
                if (event.getEventType() != 1) {
                    host.setContentDescription(getString(R.string.label_volume_plus));
                }
            }
        });
        volDownButton = rootView2.findViewById(R.id.dj_mix_on_vol_down_button);
        volDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    service.getConnectedDevice().setAutoRefresh(false);
                    stopStatusTimer();
                    service.sendSppCommand2(service.getConnectedDevice().getDeviceId(), 1);
                    // The expected new volume is floored at 0 for the spoken feedback; the device
                    // applies the real change.
                    int volume = service.getConnectedDevice().getVolume() - 1;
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
        volText.setText(String.valueOf(service.getConnectedDevice().getVolume()));
        volText.setContentDescription(getString(R.string.label_volume_seekbar,
                service.getConnectedDevice().getDeviceName(), service.getConnectedDevice().getMaxVolume(),
                service.getConnectedDevice().getVolume()));
        btnCueSetLeft.setContentDescription(getString(R.string.label_dj_mix_side_a) + ", " + getString(R.string.label_dj_star_cue_point_set));
        btnCueSetLeft.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                android.support.v4.view.a.c.a(info).e(layoutRightInfo);
            }
        });
        btnCueMoveLeft.setContentDescription(getString(R.string.label_dj_mix_side_a) + ", " + getString(R.string.label_dj_star_cue_point_move));
        btnCueMoveLeft.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                android.support.v4.view.a.c.a(info).e(btnCueSetLeft);
            }
        });
        btnCueSetRight.setContentDescription(getString(R.string.label_dj_mix_side_b) + ", " + getString(R.string.label_dj_star_cue_point_set));
        btnCueSetRight.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                android.support.v4.view.a.c.a(info).e(btnCueMoveRight);
            }
        });
        btnCueMoveRight.setContentDescription(getString(R.string.label_dj_mix_side_b) + ", " + getString(R.string.label_dj_star_cue_point_move));
        btnCueMoveRight.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                android.support.v4.view.a.c.a(info).e(btnCueMoveLeft);
            }
        });
        controlLayout = rootView2.findViewById(R.id.dj_mix_not_record_group_layout);
        placeholderView = rootView2.findViewById(R.id.dj_mix_record_group_layout);
        loadingAnimation = (AnimationDrawable) ((ImageView) rootView2.findViewById(R.id.dj_mix_on_rec_blink)).getDrawable();
        fxIndicator = rootView2.findViewById(R.id.dj_mix_on_rec_button);
        fxIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    byte[] args = new byte[3];
                    args[0] = 1;
                    args[1] = service.getConnectedDevice().getDeviceId();
                    // The record packet is an action (1 start, 0 stop, 2 play/pause), the device
                    // id and a target byte chosen by feature 38: 66 if supported, else 64.
                    if (service.getConnectedDevice().supportsFeature(38)) {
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
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                // Stop and play/pause are sent only while the device reports recording, so a tap
                // when idle sends nothing.
                if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().isRecording()) {
                    byte[] args = new byte[3];
                    args[0] = 0;
                    args[1] = service.getConnectedDevice().getDeviceId();
                    if (service.getConnectedDevice().supportsFeature(38)) {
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
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().isRecording()) {
                    byte[] args = new byte[3];
                    args[0] = 2;
                    args[1] = service.getConnectedDevice().getDeviceId();
                    if (service.getConnectedDevice().supportsFeature(38)) {
                        args[2] = 66;
                    } else {
                        args[2] = 64;
                    }
                    service.sendSppData(0, 16, 3, args);
                }
            }
        });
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
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    byte command;
                    int arg;
                    // The sync command sends the opposite of the current state: 0 turns auto sync
                    // off, 1 turns it on.
                    if (service.getConnectedDevice().isAutoSyncOn()) {
                        command = service.getConnectedDevice().getDeviceId();
                        arg = 0;
                    } else {
                        command = service.getConnectedDevice().getDeviceId();
                        arg = 1;
                    }
                    service.sendSppCommand(command, DJ_MODE_REQUEST_DJ_SYNC, arg);
                }
            }
        });
        btnAutoSync.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    super.onInitializeAccessibilityEvent(host, event);
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED ||
                            event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED ||
                            event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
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
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    byte command;
                    int arg;
                    // Mix mode toggles the same way, 0 to turn off and 1 to turn on, based on the
                    // device's reported state.
                    if (service.getConnectedDevice().isMixOn()) {
                        command = service.getConnectedDevice().getDeviceId();
                        arg = 0;
                    } else {
                        command = service.getConnectedDevice().getDeviceId();
                        arg = 1;
                    }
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
        effectButtonOne = (ImageButton) rootView2.findViewById(R.id.dj_mix_on_left_loop_button);
        effectButtonOne.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    switch (event.getAction()) {
                        case 0:
                            // While a cue point is being set or moved the loop press is ignored
                            // but still consumed.
                            if (service.getConnectedDevice().isCuePointSetting() || service.getConnectedDevice().isCuePointMoving()) {
                                return true;
                            }
                            effectButtonOne.setSelected(true);
                            // Only one loop thread exists for both loop buttons, so any running
                            // one is interrupted before a new one starts.
                            if (blinkThread != null) {
                                blinkThread.interrupt();
                                blinkThread = null;
                            }
                            // As with tempo, in function mode 5 with mix off the left loop button
                            // acts on the right deck's loop.
                            if (service.getConnectedDevice().isMixOn() || service.getConnectedDevice().getFunctionMode() != 5) {
                                blinkingOne = true;
                                blinkThread = new Thread(new LoopCommandTask(service.getConnectedDevice().getDeviceId(), DJ_MODE_COMMAND_LEFT_LOOP));
                            } else {
                                blinkingTwo = true;
                                blinkThread = new Thread(new LoopCommandTask(service.getConnectedDevice().getDeviceId(), DJ_MODE_COMMAND_RIGHT_LOOP));
                            }
                            blinkThread.start();
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // The release branch re-reads mix and function mode; if they changed
                            // during the hold, the matching flag may already be false and no stop
                            // is sent here, though the loop thread still ends when its flags
                            // clear.
                            if (service.getConnectedDevice().isMixOn() || service.getConnectedDevice().getFunctionMode() != 5) {
                                if (blinkingOne) {
                                    effectButtonOne.setSelected(false);
                                    blinkingOne = false;
                                    if (blinkThread != null) {
                                        blinkThread.interrupt();
                                        blinkThread = null;
                                    }
                                    // A stop with argument 0 is sent right away; the interrupted
                                    // thread also sends one on exit, so the device can get the
                                    // stop twice.
                                    service.sendSppCommand(service.getConnectedDevice().getDeviceId(), DJ_MODE_COMMAND_LEFT_LOOP, 0);
                                }
                            } else if (blinkingTwo) {
                                effectButtonOne.setSelected(false);
                                blinkingTwo = false;
                                if (blinkThread != null) {
                                    blinkThread.interrupt();
                                    blinkThread = null;
                                }
                                service.sendSppCommand(service.getConnectedDevice().getDeviceId(), DJ_MODE_COMMAND_RIGHT_LOOP, 0);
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
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    switch (event.getAction()) {
                        case 0:
                            if (service.getConnectedDevice().isCuePointSetting() || service.getConnectedDevice().isCuePointMoving()) {
                                return true;
                            }
                            effectButtonTwo.setSelected(true);
                            blinkingTwo = true;
                            if (blinkThread != null) {
                                blinkThread.interrupt();
                                blinkThread = null;
                            }
                            // The right loop button always uses command 65, not the device id.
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
                // Opening the pad hides the top and middle layouts; closing restores them, so only
                // one of the two areas is shown at a time.
                if (padLayout.getVisibility() != View.VISIBLE) {
                    padLayout.setVisibility(View.VISIBLE);
                    AppUtils.setVisibilityCompat(layoutTop, false);
                    AppUtils.setVisibilityCompat(layoutMiddle, false);
                }
            }
        });
        if (service.getConnectedDevice().supportsDjPad()) {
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
        // The pad layout consumes every touch so taps don't fall through to the deck controls
        // beneath it.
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

        // Pad type picks the button id table: 1–3 use the six-pad table with the second rows
        // hidden, 4 the four-pad table, 7–8 the eight-pad table, and anything else the six-pad
        // table with the second rows left as set in the layout.
        switch (service.getConnectedDevice().getPadType()) {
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
                    // Each entry's padSet and padIndex index the table, so they must lie within
                    // its bounds or this throws.
                    djPadButtons.add((Button) rootView2.findViewById(sixPadButtonIds[padEntries.get(padEntryIndex).padSet][padEntries.get(padEntryIndex).padIndex]));
                }
                break;
            case 4:
                mode1FourPadLayout.setVisibility(View.VISIBLE);
                mode2FourPadLayout.setVisibility(View.VISIBLE);
                mode3FourPadLayout.setVisibility(View.VISIBLE);
                for (int padEntryIndex = 0; padEntryIndex < padEntries.size(); padEntryIndex++) {
                    djPadButtons.add((Button) rootView2.findViewById(fourPadButtonIds[padEntries.get(padEntryIndex).padSet][padEntries.get(padEntryIndex).padIndex]));
                }
                break;
            case 7:
            case 8:
                containerView2.setVisibility(View.VISIBLE);
                fxPadView.setVisibility(View.VISIBLE);
                mode3EightPadLayout.setVisibility(View.VISIBLE);
                for (int padEntryIndex = 0; padEntryIndex < padEntries.size(); padEntryIndex++) {
                    djPadButtons.add((Button) rootView2.findViewById(eightPadButtonIds[padEntries.get(padEntryIndex).padSet][padEntries.get(padEntryIndex).padIndex]));
                }
                break;
            default:
                mode1SixPadLayout.setVisibility(View.VISIBLE);
                mode2SixPadLayout.setVisibility(View.VISIBLE);
                layoutTransport.setVisibility(View.VISIBLE);
                for (int padEntryIndex = 0; padEntryIndex < padEntries.size(); padEntryIndex++) {
                    djPadButtons.add((Button) rootView2.findViewById(sixPadButtonIds[padEntries.get(padEntryIndex).padSet][padEntries.get(padEntryIndex).padIndex]));
                }
                break;
        }

        // Buttons and entries share indexes, so each button is tagged with the entry it was built
        // from.
        for (int i = 0; i < djPadButtons.size(); i++) {
            djPadButtons.get(i).setVisibility(View.VISIBLE);
            djPadButtons.get(i).setTag(padEntries.get(i));
            djPadButtons.get(i).setOnClickListener(padClickListener);
            // Labels are one-based: padIndex 0 reads as the entry name followed by 1.
            djPadButtons.get(i).setText(padEntries.get(i).name +" "+ (padEntries.get(i).padIndex + 1));
        }
        padCloseButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                if (djPadButtons.size() > 0) {
                    // The close button's successor is the last pad button, and it is set only if
                    // any pads exist.
                    android.support.v4.view.a.c.a(info).e(djPadButtons.get(djPadButtons.size() - 1));
                }
            }
        });
        TextView txt_dj_mix_pad_title = (TextView) rootView2.findViewById(R.id.txt_dj_mix_pad_title);
        if (service.getConnectedDevice().supportsFeature(37)) {
            txt_dj_mix_pad_title.setText(R.string.dj_mix_pad_title_dj_pad);
        }
        txt_dj_mix_pad_title.setContentDescription(txt_dj_mix_pad_title.getText() + ", " +
                getString(R.string.label_title));

        crossFaderSeekBar = (CustomCenterStartSeekBar) rootView2.findViewById(R.id.dj_mix_on_crossfade_seekbar);
        crossFaderSeekBar.setMax(10);
        crossFaderSeekBar.setProgress(service.getConnectedDevice().getCrossFader());
        crossFaderSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    // The description gives both sides of the fader: progress and max minus
                    // progress, e.g. progress 3 of 10 reads as 3 and 7.
                    info.setContentDescription(getString(R.string.label_dj_mix_cross_fader,
                            Integer.valueOf(crossFaderSeekBar.getProgress()),
                            Integer.valueOf(crossFaderSeekBar.getMax() - crossFaderSeekBar.getProgress())));
                }
            }
        });
        crossFaderSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    service.getConnectedDevice().setTracking(false);
                    byte value;
                    // 255 means no pending cross-fader value; the last confirmed value is sent
                    // instead.
                    if (service.getConnectedDevice().getPendingCrossFader() == 255) {
                        value = (byte) service.getConnectedDevice().getCrossFader();
                    } else {
                        value = (byte) service.getConnectedDevice().getPendingCrossFader();
                    }
                    service.sendSppCommand(service.getConnectedDevice().getDeviceId(), DJ_MODE_REQUEST_CROSS_FADER, value);
                    service.getConnectedDevice().setAutoRefresh(true);
                    startStatusTimer();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    service.getConnectedDevice().setTracking(true);
                    service.getConnectedDevice().setAutoRefresh(false);
                }
                stopStatusTimer();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    if (fromUser) {
                        // The progress range 0..10 is sent shifted by one, so the device gets
                        // 1..11; e.g. progress 5, the centre, is sent as 6.
                        byte value = (byte) (progress + 1);
                        // The comparison is against the pending value in the same shifted 1..11
                        // scale, so an unchanged position sends nothing.
                        if (value != service.getConnectedDevice().getPendingCrossFader()) {
                            service.sendSppCommand(service.getConnectedDevice().getDeviceId(),
                                    DJ_MODE_REQUEST_CROSS_FADER, value);
                            service.getConnectedDevice().setPendingCrossFader(value);
                        }
                    }

                    // Announcing focus on each change makes accessibility services re-read the
                    // updated left/right split while the slider moves.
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
        seekBarSoundFx.setMax(15);

        seekBarSoundFx.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service == null || service.getConnectedDevice() == null) {
                    return;
                }
                // Outside real DJ mode the slider moves without sending anything to the device.
                if (service.getConnectedDevice().isRealDjMode() && fromUser) {
                    txtViewSoundFxValue.setText(String.valueOf(progress));
                    // The value text updates on every move, but a packet is sent only when the
                    // value differs from the pending one.
                    if (progress == service.getConnectedDevice().getPendingSoundFxValue()) {
                        return;
                    }
                    service.getConnectedDevice().setPendingSoundFxValue(progress);
                    // The payload is the current effect id followed by one value byte per sound
                    // effect, so the device gets every effect's level at once; with 3 effects it
                    // is 4 bytes.
                    byte[] param = new byte[((service.getConnectedDevice().getSoundFxCount()) + 1)];
                    param[0] = (byte) service.getConnectedDevice().getCurrentSoundFxId();
                    for (int i = 0; i < service.getConnectedDevice().getSoundFxCount(); i++) {
                        // Only the effect whose id matches the current one gets the new slider
                        // value; every other slot keeps its stored value.
                        if (service.getConnectedDevice().getSoundFx(i).id == service.getConnectedDevice().getCurrentSoundFxId()) {
                            param[i + 1] = (byte) progress;
                        } else {
                            param[i + 1] = (byte) service.getConnectedDevice().getSoundFxValue(i);
                        }
                    }
                    service.sendSppData(service.getConnectedDevice().getDeviceId(), 99, param.length, param);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    service.getConnectedDevice().setTracking(true);
                    stopStatusTimer();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
                if (service != null && service.getConnectedDevice() != null) {
                    service.getConnectedDevice().setTracking(false);
                    byte[] param = new byte[(service.getConnectedDevice().getSoundFxCount() + 1)];
                    param[0] = (byte) service.getConnectedDevice().getCurrentSoundFxId();
                    for (int i = 0; i < service.getConnectedDevice().getSoundFxCount(); i++) {
                        if (service.getConnectedDevice().getSoundFx(i).id == service.getConnectedDevice().getCurrentSoundFxId()) {
                            // 255 means no pending value, so the stored value for the current
                            // effect is resent unchanged.
                            if (service.getConnectedDevice().getPendingSoundFxValue() == 255) {
                                param[i + 1] = (byte) service.getConnectedDevice().getSoundFxValue(i);
                            } else {
                                param[i + 1] = (byte) service.getConnectedDevice().getPendingSoundFxValue();
                            }
                        } else {
                            param[i + 1] = (byte) service.getConnectedDevice().getSoundFxValue(i);
                        }
                    }
                    service.sendSppData(service.getConnectedDevice().getDeviceId(), 99, param.length, param);
                    service.getConnectedDevice().setAutoRefresh(true);
                    startStatusTimer();
                    seekBar.setContentDescription(getString(R.string.label_dj_mode_dj_effect_on_value, txtViewSoundFxName.getText(), Integer.valueOf(seekBar.getProgress())));
                }
            }
        });
        seekBarSoundFx.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                // Event type 4 is passed over so the default announcement for it is not produced;
                // the class name is cleared for every event so the control is not read as a
                // generic seek bar.
                if (event.getEventType() != 4) {
                    super.onInitializeAccessibilityEvent(host, event);
                }
                event.setClassName(null);
            }

            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(null);
                // This parses the value text as an integer, so the text view must always hold a
                // plain number.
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
        layoutSoundFx.setOnTouchListener((v, event) -> consumeTouch(v, event));

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This runs on every layout pass; the coach marks are built once the root has a
                // width, then placed once the overlay has a height.
                layoutPending = false;
                if (showTutorial) {
                    if (coachMarkOverlay == null && rootView2.getWidth() > 0) {
                        showCoachMarks();
                    }

                    // allTargetsPlaced makes the placement step run only once, even though the
                    // listener stays registered.
                    if (coachMarkOverlay != null && !allTargetsPlaced && coachMarkOverlay.getHeight() > 0) {
                        allTargetsPlaced = true;
                        updateCoachMark();
                    }
                }
            }
        };

        // The tutorial shows only for a connected device and while the preference is unset or
        // true.
        showTutorial = (service.getConnectedDevice() != null) && prefs.getBoolean("tutorial_dj_mix_on_off", true);
        rootView2.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // The pending flag is set right after registering the listener and cleared by its first
        // layout pass.
        layoutPending = true;
        refreshControls();
        refreshRecording();
        refreshSyncLayout();

        return rootView2;
    }
}
