package com.lge.media.lgxboom.device.djmode;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import butterknife.Unbinder;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MessageListener;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.coachmark.CoachMarkOverlay;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.widget.RotaryKnobView;
import java.util.ArrayList;
import java.util.List;

public class DjModeMixOnFragment extends BaseMusicFragment implements MessageListener {

    private View layoutView;
    private TextView labelText;
    private RotaryKnobView knobOne;
    private RotaryKnobView knobTwo;
    private View anchorView;

    private CoachMarkOverlay coachMarkOverlay;

    private int stepIndex;
    private boolean showTutorial;
    Unbinder unbinder;
    List<Button> buttons = new ArrayList<>();
    private boolean blinkingOne = false;
    private boolean blinkingTwo = false;
    private Thread blinkThread;
    private boolean layoutPending = false;
    a.a.b.a_2 disposables = new a.a.b.a_2();
    a.a.b.b_2 leftDisposable = null;
    a.a.b.b_2 rightDisposable = null;
    a.a.b.b_2 callback = null;
    private boolean disposeOneDone = false;
    private boolean disposeTwoDone = false;

    private KnobSpinThread leftSpinThread;
    private KnobSpinThread rightSpinThread;
    private KnobResetThread leftRepeatThread;
    private KnobResetThread rightRepeatThread;

    private boolean busy = false;

    @Override
    public void onDestroy() {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().removeActivityListener(this);
        }

        // The disposables are cleared before the knob threads are stopped. The threads are only
        // told to stop by clearing running; they are not joined, so a pass already queued on the
        // handler may still run.
        disposables.c();
        disposables.a();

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
        // The layout listener is removed before the ButterKnife bindings are released.
        removeLayoutListener();
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing both flags ends the LoopCommandTask loop. Interrupting the blink thread cuts
        // short its current sleep so the loop sees the change sooner.
        blinkingOne = false;
        blinkingTwo = false;
        if (blinkThread != null) {
            blinkThread.interrupt();
            blinkThread = null;
        }
        BTControllerService controller = LgxBoomBaseActivity.getControllerService();
        if (controller != null) {
            if (controller.getConnectedDevice() != null) {
                // These device commands are sent only while a device is connected. They are sent
                // with value 0x00 when the fragment is paused.
                controller.sendSppCommand(controller.getConnectedDevice().getDeviceId(), 0x56, 0x00);
                controller.sendSppCommand(65, 0x5a, 0x00);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        BTControllerService controller = LgxBoomBaseActivity.getControllerService();
        if (controller != null) {
            BasePlaybackService playback = LgxBoomBaseActivity.getPlaybackService();

            if (controller.getConnectedDevice() != null) {
                // If the device is not yet initialized, the connection check starts and the three
                // status requests are skipped.
                if (!controller.getConnectedDevice().isInitialized())  {
                    loaded = true;
                    startBluetoothConnectionCheck();
                } else {
                    controller.sendSppCommand2(controller.getConnectedDevice().getDeviceId(), 46);
                    controller.sendSppCommand2(65, 46);
                    controller.sendSppCommand2(controller.getConnectedDevice().getDeviceId(), 69);
                }

                if (playback != null) {
                    refreshUsbLabel();
                }

                controller.getConnectedDevice().setRequestPending(false);
                stopStatusTimer();
                refreshControls();
                refreshRecording();
            } else {
                // With a controller but no connected device, message 51 is posted to the fragment
                // handler.
                Message msg = fragmentHandler.obtainMessage(51);
                fragmentHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (LgxBoomBaseActivity.getPlaybackService() != null) {
            outState.putParcelable("playback_fragment_current_track", BasePlaybackService.getCurrentTrackFromList());
        }
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onStart() {
        super.onStart();

        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().addStateListener(this);
        }
        BasePlaybackService.addListener(this, playbackListener);

        BTControllerService controller = LgxBoomBaseActivity.getControllerService();
        if (controller != null && controller.getConnectedDevice() != null) {
            onPlaybackChanged(LgxBoomBaseActivity.getPlaybackService());
        }

        // While layoutPending is set, onStart returns before the tutorial logic runs. The
        // listeners above are still registered.
        if (layoutPending) {
            return;
        }

        // The tutorial is only shown while fewer than two steps have been passed, a device is
        // connected, and the preference is still true (it defaults to true).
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

    @Override
    public void onStop() {
        BasePlaybackService.removeListener(this);

        if (coachMarkOverlay != null) {
            coachMarkOverlay.setVisibility(android.view.View.GONE);
            if (activityRef != null && activityRef.get() != null) {
                // The overlay is taken off the activity and the panel chrome is made visible again
                // before the reference is dropped.
                coachMarkOverlay.detach(activityRef.get(), coachMarkOverlay);
                activityRef.get().setPanelChromeVisible(true);
            }
            coachMarkOverlay.removeAllViews();
            coachMarkOverlay = null;
        }
        // A tutorial left before step 2 starts again from step 0 the next time it is shown. A
        // tutorial that has reached step 2 or more keeps its step.
        if (stepIndex < 2) {
            stepIndex = 0;
        }

        disposeOneDone = false;
        disposeTwoDone = false;

        super.onStop();
    }

    // Thread to rebase back the rotary knobs
    class KnobResetThread extends Thread {
        public boolean running = true;
        public int knobIndex = 0;
        public boolean fastReset = false;
        public KnobResetThread(int knob) {
            knobIndex = knob;
        }
        public KnobResetThread(int knob, boolean fast) {
            this(knob);
            fastReset = fast;
        }

        private void resetKnob() {
            switch(knobIndex) {
                case 0:
                    if (running == false) break;
                    if (fastReset) {
                        // In the fast reset, stepAngle's result ends the loop. A true result
                        // clears running, and the thread then stops after this pass.
                        running = !knobOne.stepAngle(1, 12);
                    } else {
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
                    // The knob views are changed on the handler's thread, not on this worker. The
                    // running flag is read here without synchronization, so a cleared flag may
                    // allow one more queued pass.
                    fragmentHandler.post(()->resetKnob());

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
        public int step = 0;
        public float angleVelocity = 0;

        public KnobSpinThread(int knob) {
            knobIndex = knob;
        }

        public KnobSpinThread(int knob, int count, float velocity) {
            this(knob);
            angleVelocity = velocity;
            step = count;
        }

        private void spin() {
            // A velocity at or below zero means the spin has run out. Each step that the knob
            // accepts takes 0.5 off the velocity, so a start value of 3.0 stops after six accepted
            // steps.
            if (!(angleVelocity > 0)) {
                running = false;
                knobOne.resetAngles();
                knobTwo.resetAngles();

                BTControllerService controller = LgxBoomBaseActivity.getControllerService();
                if ( controller != null && controller.getConnectedDevice() != null ) {
                    switch (knobIndex) {
                        case 0:
                            if (leftDisposable != null) {
                                disposables.b(leftDisposable);
                                byte[] magicSpell2 = {0x00, 0x00, (byte) 0x00};
                                controller.sendSppData(controller.getConnectedDevice().getDeviceId(), 0x64, magicSpell2.length, magicSpell2);
                            }
                            disposeOneDone = false;
                            // The shared callback is removed from the disposables only while the
                            // other knob has no dispose still marked as pending.
                            if (!disposeTwoDone && (callback != null)) {
                                disposables.b(callback);
                            }
                            // Only knobs with return enabled on the device get a reset thread. If
                            // one is already running, it is switched to the slow reset and no
                            // second thread is started.
                            if (controller.getConnectedDevice().supportsKnobReturn() && controller.getConnectedDevice().isLeftKnobReturnEnabled()) {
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
                                disposables.b(rightDisposable);
                                byte[] magicSpell2 = {0x01, 0x00, (byte) 0x00};
                                controller.sendSppData(controller.getConnectedDevice().getDeviceId(), 0x64, magicSpell2.length, magicSpell2);
                            }
                            disposeTwoDone = false;
                            if (!disposeOneDone && (callback != null)) {
                                disposables.b(callback);
                            }
                            if (controller.getConnectedDevice().supportsKnobReturn() && controller.getConnectedDevice().isRightKnobReturnEnabled()) {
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
                    // The same posting pattern as the reset thread, with a pass about every 6 ms.
                    // spin() clears running once the velocity runs out.
                    fragmentHandler.post(()->spin());

                    sleep(6);
                }
            } catch (InterruptedException ex) {
                Logger.getInstance().logInfo(1, ex.toString());
            }
        }

    }

    // Repeats a command while blinking is active, then sends it once more with the off value
    class LoopCommandTask implements Runnable {

        final BTControllerService controller;
        int commandId = 64;
        int commandArg = 0x56;

        public LoopCommandTask(int type, int arg) {
            controller = LgxBoomBaseActivity.getControllerService();
            commandId = type;
            commandArg = arg;
        }

        @Override
        public void run() {
            // Runs on its own thread and polls the blink flags, which onPause clears. An
            // InterruptedException only ends the current 3 second sleep, so the loop exits only
            // once both flags are false or the device is gone.
            while(blinkingOne || blinkingTwo) {
                if ( controller == null || controller.getConnectedDevice() == null ) {
                    blinkingOne = false;
                    blinkingTwo = false;
                    break;
                }

                try {
                    controller.sendSppCommand(commandId, commandArg, 1);
                    Thread.sleep(3000);
                } catch (InterruptedException ignore) {
                }
            }

            // After the loop ends, the same command is sent once more with value 0, so the device
            // leaves the state it was given with value 1 in each loop pass.
            if ( controller != null && controller.getConnectedDevice() != null ) {
                controller.sendSppCommand(commandId, commandArg, 0);
            }

        }

    }

}
