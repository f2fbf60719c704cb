/*
 * Runs the DJ screen for the connected device: four effect buttons, a hold-to-loop button, a
 * scratch knob and a horizontal pad list. The effect, loop and knob controls send commands through
 * the Bluetooth service. Device state from that service decides which pads onCreate builds and how
 * updateEffectButtons draws the buttons, and incoming messages re-run it. Two worker threads
 * animate the loop button and keep the scratch knob coasting, posting view work through
 * fragmentHandler, while a Timer puts the default backdrop back 500 ms after the last activity. A
 * one-step coach-mark overlay is built after the first layout while the tutorial preference allows
 * it.
 */
package com.lge.media.lgxboom.device.djmode;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MessageListener;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.coachmark.ButtonCoachMarkTarget;
import com.lge.media.lgxboom.coachmark.CoachMarkOverlay;
import com.lge.media.lgxboom.coachmark.CoachMarkStep;
import com.lge.media.lgxboom.coachmark.CoachMarkTarget;
import com.lge.media.lgxboom.coachmark.RecyclerViewTarget;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.EdgeSpacingDecoration;
import com.lge.media.lgxboom.widget.RotaryKnobView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the pad adapter's callbacks (onPadUnavailable, onPadsChanged) and MessageListener's
 * dispatchMessage. Many methods fetch the Bluetooth service fresh and return early when it or its
 * connected device is null, so the controls do nothing without a device.
 */
public class DjModeFragment extends BaseMusicFragment implements DJPadAdapter.PadActionListener, MessageListener {
    public static final String logTag = "b";
    private RecyclerView padGrid;
    private DJPadAdapter padAdapter;
    /**
     * Filled in onCreate from the connected device and handed to DJPadAdapter in onCreateView, so
     * onCreate must run first or the adapter gets an empty list.
     */
    private List<DjModeEntry> pads = new ArrayList<>();
    /**
     * Sixteen frames for effect button 1, indexed directly by that item's level, so a level must
     * stay within 0..15. updateEffectButtons picks the frame, and the rotary gesture keeps
     * effectLevel inside the same range.
     */
    private static final int[] flangerIcons = {
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_00,
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_01,
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_02,
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_03,
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_04,
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_05,
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_06,
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_07,
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_08,
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_09,
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_10,
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_11,
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_12,
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_13,
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_14,
        R.drawable.bt_djmode_btn_fx_drag_flanger_step_15
    };
    /**
     * Sixteen frames for effect button 2, indexed by level 0..15 in the same way.
     */
    private static final int[] phaserIcons = {
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_00,
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_01,
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_02,
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_03,
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_04,
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_05,
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_06,
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_07,
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_08,
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_09,
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_10,
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_11,
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_12,
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_13,
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_14,
        R.drawable.bt_djmode_btn_fx_drag_phaser_step_15
    };
    /**
     * Sixteen frames for effect button 3, indexed by level 0..15.
     */
    private static final int[] wahIcons = {
        R.drawable.bt_djmode_btn_fx_drag_wah_step_00,
        R.drawable.bt_djmode_btn_fx_drag_wah_step_01,
        R.drawable.bt_djmode_btn_fx_drag_wah_step_02,
        R.drawable.bt_djmode_btn_fx_drag_wah_step_03,
        R.drawable.bt_djmode_btn_fx_drag_wah_step_04,
        R.drawable.bt_djmode_btn_fx_drag_wah_step_05,
        R.drawable.bt_djmode_btn_fx_drag_wah_step_06,
        R.drawable.bt_djmode_btn_fx_drag_wah_step_07,
        R.drawable.bt_djmode_btn_fx_drag_wah_step_08,
        R.drawable.bt_djmode_btn_fx_drag_wah_step_09,
        R.drawable.bt_djmode_btn_fx_drag_wah_step_10,
        R.drawable.bt_djmode_btn_fx_drag_wah_step_11,
        R.drawable.bt_djmode_btn_fx_drag_wah_step_12,
        R.drawable.bt_djmode_btn_fx_drag_wah_step_13,
        R.drawable.bt_djmode_btn_fx_drag_wah_step_14,
        R.drawable.bt_djmode_btn_fx_drag_wah_step_15
    };
    /**
     * Sixteen frames for effect button 4, indexed by level 0..15.
     */
    private static final int[] delayIcons = {
        R.drawable.bt_djmode_btn_fx_drag_delay_step_00,
        R.drawable.bt_djmode_btn_fx_drag_delay_step_01,
        R.drawable.bt_djmode_btn_fx_drag_delay_step_02,
        R.drawable.bt_djmode_btn_fx_drag_delay_step_03,
        R.drawable.bt_djmode_btn_fx_drag_delay_step_04,
        R.drawable.bt_djmode_btn_fx_drag_delay_step_05,
        R.drawable.bt_djmode_btn_fx_drag_delay_step_06,
        R.drawable.bt_djmode_btn_fx_drag_delay_step_07,
        R.drawable.bt_djmode_btn_fx_drag_delay_step_08,
        R.drawable.bt_djmode_btn_fx_drag_delay_step_09,
        R.drawable.bt_djmode_btn_fx_drag_delay_step_10,
        R.drawable.bt_djmode_btn_fx_drag_delay_step_11,
        R.drawable.bt_djmode_btn_fx_drag_delay_step_12,
        R.drawable.bt_djmode_btn_fx_drag_delay_step_13,
        R.drawable.bt_djmode_btn_fx_drag_delay_step_14,
        R.drawable.bt_djmode_btn_fx_drag_delay_step_15
    };
    /**
     * Cycled by the loop thread with frameIndex modulo 3, so frames 0, 1, 2, 3 show step_01,
     * step_02, step_03, step_01.
     */
    private static final int[] loopIcons = {
        R.drawable.bt_djmode_btn_fx_drag_loop_step_01,
        R.drawable.bt_djmode_btn_fx_drag_loop_step_02,
        R.drawable.bt_djmode_btn_fx_drag_loop_step_03
    };
    /**
     * True while the loop is held or echo is reported on. LoopAnimationThread keeps running only
     * while this stays set. startLoopAnimation, stopLoopAnimation, onPause and message 57 change
     * it.
     */
    private boolean loopActive = false;
    /**
     * Level of the selected effect. updateEffectButtons copies it from the button's tag, and the
     * rotary gesture moves it one step at a time within 0..15.
     */
    private int effectLevel;
    /**
     * Set on effect-button down and cleared on up or cancel; level steps are sent only while it is
     * true.
     */
    private boolean touching = false;
    /**
     * Current loop animation thread, replaced by startLoopAnimation and interrupted and cleared on
     * every stop path.
     */
    private LoopAnimationThread loopThread;
    /**
     * Current coasting thread for the knob, stopped through its running flag rather than by
     * interrupt.
     */
    private ScratchSpinThread scratchThread;
    private float touchDownX = 0.0f;
    private float touchDownY = 0.0f;
    private int touchSlop;
    /**
     * Becomes true once a rotation step is processed during the current touch, so ACTION_UP
     * announces the level instead of toggling the effect.
     */
    private boolean dragged = false;
    /**
     * Pending reset of the backdrop image. Every new touch cancels it so the highlight stays while
     * the finger is down.
     */
    private Timer resetTimer;
    // Tapping toggles an effect; rotating around the selected effect's button changes its level
    private View.OnTouchListener effectTouchListener = new View.OnTouchListener() {
        // Angle of the previous sample around the button centre. It is NaN when the finger sat
        // exactly on the centre, and the move handler checks for that.
        private float lastAngle = 0.0f;
        // 999 marks that no anchor is set yet, and the next move stores the current accumulated
        // angle as the anchor. Up, cancel and the first threshold crossing put the sentinel back.
        private float anchorAngle = 999.0f;
        // False until the first step of a gesture. The first threshold crossing only arms the
        // gesture: it queues one step and clears the anchor. Later crossings re-anchor in place.
        private boolean anchored = false;
        // Rotation summed over the gesture. The move handler wraps it to stay near 0..357, and
        // each wrap also sets wrapDirection.
        private float accumulatedAngle = 0.0f;
        // Bounds where accumulatedAngle wraps. Above 357 while turning forward it restarts from
        // the latest delta. Below 0 while turning backward it restarts from delta + 360.
        private float upperThreshold = 357.0f;
        private float lowerThreshold = 0.0f;
        // 1 or -1 right after a wrap of accumulatedAngle, otherwise 0. The next anchored step
        // check uses it to re-anchor and step in that direction, then sets it back to 0.
        private int wrapDirection = 0;
        // Direction of the queued step: positive raises effectLevel, negative lowers it.
        private int lastDirection = 1;
        // Set when a threshold crossing asks for one level step and cleared once the move handler
        // has handled that step.
        private boolean stepPending = false;

        // One listener serves all four effect buttons and tells them apart by the DjModeItem in
        // each view's tag. Rotation is accepted only on the button of the device's current effect.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
            // The event is still consumed when the service, device or tag is missing, so the
            // button neither clicks nor passes the touch on. Untagged buttons are those left over
            // when the device has fewer than four extra items.
            if (btService == null || btService.getConnectedDevice() == null || v.getTag() == null) {
                return true;
            }
            // Reference distance in pixels for the sensitivity formula: at exactly this distance
            // from the touch-down point a step needs 20 degrees.
            int maxHotspot = 100;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    float touchX = event.getX();
                    float touchY = event.getY();
                    // The touch-down point is kept in fields so later moves can measure how far
                    // the finger has travelled.
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    touching = true;
                    dragged = false;
                    // On the selected effect's button the starting angle is recorded, and the
                    // ancestors are asked not to intercept, so a scrolling parent cannot take over
                    // the circular drag.
                    if (((DjModeItem) v.getTag()).id == btService.getConnectedDevice().getDjEffect()) {
                        lastAngle = computeTouchAngle(v, v.getWidth(), v.getHeight(), touchX, touchY);
                        v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // Cancelling the pending reset keeps the effects backdrop for the whole touch;
                    // ACTION_UP schedules a fresh reset.
                    if (resetTimer != null) {
                        resetTimer.cancel();
                        resetTimer = null;
                    }
                    effectBackground.setImageResource(R.drawable.bt_djmode_bg_fxsound);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float moveX = event.getX();
                    float moveY = event.getY();
                    // Straight-line distance from touch-down, truncated to int. For example, a
                    // move from (0,0) to (30,40) gives 50.
                    int moveDistance = (int) Math.sqrt(Math.pow(moveX - touchDownX, 2.0) + Math.pow(moveY - touchDownY, 2.0));
                    if (((DjModeItem) v.getTag()).id == btService.getConnectedDevice().getDjEffect()) {
                        float currentAngle = computeTouchAngle(v, v.getWidth(), v.getHeight(), moveX, moveY);
                        // A NaN previous angle, from a finger on the exact centre, makes the raw
                        // delta equal the whole current angle.
                        float rawDelta = Float.isNaN(lastAngle) ? currentAngle : currentAngle - lastAngle;
                        float deltaAngle = rawDelta;
                        // Adjust the step when the finger crosses the 0/360 degree boundary
                        if (rawDelta > 300.0f && currentAngle > lastAngle) {
                            // For example, lastAngle 10 and currentAngle 350 give a raw +340,
                            // which becomes 350 - 10 - 360 = -20, a small backward turn.
                            deltaAngle = currentAngle - lastAngle - 360.0f;
                        } else if (rawDelta < -300.0f && currentAngle < lastAngle) {
                            // For example, lastAngle 350 and currentAngle 10 give a raw -340,
                            // which becomes 360 - 350 + 10 = +20.
                            deltaAngle = 360.0f - lastAngle + currentAngle;
                        }
                        lastAngle = currentAngle;
                        // A zero delta counts as -1, the decreasing direction.
                        int movingDirection = deltaAngle > 0.0f ? 1 : -1;
                        // Once the sum passes 357, a further forward turn restarts it from this
                        // delta and flags a forward wrap. A backward turn just adds the negative
                        // delta, which brings the sum back under the bound.
                        if (accumulatedAngle > upperThreshold) {
                            if (movingDirection != -1) {
                                accumulatedAngle = 0.0f + deltaAngle;
                                wrapDirection = 1;
                            } else {
                                accumulatedAngle += deltaAngle;
                            }
                        } else if (accumulatedAngle < lowerThreshold && movingDirection != 1) {
                            accumulatedAngle = deltaAngle + 360.0f;
                            wrapDirection = -1;
                        } else {
                            accumulatedAngle += deltaAngle;
                        }
                        // Degrees of rotation needed for one level step, smaller the further the finger moved
                        int stepSensitivity = (int) (20.0 + (maxHotspot - moveDistance) * 0.025d);
                        // Worked values before clamping: distance 0 gives 22, clamped to 20; 300
                        // gives 15; 700 gives 5; 900 gives 0, clamped to 5. A level step therefore
                        // needs between 5 and 20 degrees of turning.
                        if (stepSensitivity > 20) {
                            stepSensitivity = 20;
                        } else if (stepSensitivity < 5) {
                            stepSensitivity = 5;
                        }
                        // The first sample after a reset only stores the anchor and direction, so
                        // no step can fire on it.
                        if (Float.compare(anchorAngle, 999.0f) == 0) {
                            anchorAngle = accumulatedAngle;
                            lastDirection = movingDirection;
                        } else if (Math.abs(anchorAngle - accumulatedAngle) > stepSensitivity) {
                            if (anchored) {
                                // A wrap makes the sum jump by roughly 360 degrees, far beyond the
                                // 5..20 sensitivity, so it lands here. The anchor moves to the
                                // wrapped sum and one step is queued in the wrap direction. With
                                // anchor and sum now equal, the two checks below cannot queue a
                                // second step for the same sample.
                                if (wrapDirection != 0) {
                                    if (wrapDirection == 1) {
                                        anchorAngle = accumulatedAngle;
                                        lastDirection = 1;
                                        stepPending = true;
                                    } else {
                                        anchorAngle = accumulatedAngle;
                                        lastDirection = -1;
                                        stepPending = true;
                                    }
                                    wrapDirection = 0;
                                }
                                // A sum ahead of the anchor by more than the sensitivity gives a
                                // forward step, and a sum behind it gives a backward step. The
                                // anchor follows the sum, so each further step needs another full
                                // sensitivity of turning.
                                if (anchorAngle - accumulatedAngle < -stepSensitivity) {
                                    anchorAngle = accumulatedAngle;
                                    lastDirection = 1;
                                    stepPending = true;
                                } else if (anchorAngle - accumulatedAngle > stepSensitivity) {
                                    anchorAngle = accumulatedAngle;
                                    lastDirection = -1;
                                    stepPending = true;
                                }
                            } else {
                                // First crossing of a gesture: one step in the current moving
                                // direction. The anchor returns to the sentinel so the next sample
                                // re-anchors from scratch.
                                anchorAngle = 999.0f;
                                lastDirection = movingDirection;
                                stepPending = true;
                                anchored = true;
                            }
                        }
                        // Each queued step changes the level by exactly one and sends the whole
                        // five-byte state. At 0 or 15 nothing is sent, but the step is still used
                        // up and the touch still counts as dragged.
                        if (touching && stepPending) {
                            byte[] rgbValues;
                            int effectIndex;
                            if (lastDirection > 0 && effectLevel < 15) {
                                effectLevel++;
                                effectIndex = btService.getConnectedDevice().getDjEffect();
                                // Payload: byte 0 is the selected effect id, and bytes 1..4 hold
                                // the levels of the device's extra items in order, with the
                                // selected item's slot carrying the new level. Slots beyond the
                                // item count stay 0, and at most four items are copied.
                                rgbValues = new byte[5];
                                rgbValues[0] = (byte) effectIndex;
                                for (int i = 0; i < rgbValues.length - 1 && i < btService.getConnectedDevice().getDjExtraItemCount(); i++) {
                                    if (btService.getConnectedDevice().getDjEffect() == btService.getConnectedDevice().getDjExtraItem(i).id) {
                                        rgbValues[i + 1] = (byte) effectLevel;
                                    } else {
                                        rgbValues[i + 1] = (byte) btService.getConnectedDevice().getDjExtraItem(i).value;
                                    }
                                }
                                // Command 42 with argument 5 and the payload, sent with the
                                // device's codec type. The button's icon and value text are not
                                // changed here; only updateEffectButtons redraws them.
                                btService.sendSppData(btService.getConnectedDevice().getCodecType(), 42, 5, rgbValues);
                            } else if (lastDirection < 0 && effectLevel > 0) {
                                effectLevel--;
                                effectIndex = btService.getConnectedDevice().getDjEffect();
                                // Same payload layout as the raise branch, carrying the lowered
                                // level.
                                rgbValues = new byte[5];
                                rgbValues[0] = (byte) effectIndex;
                                for (int i = 0; i < rgbValues.length - 1 && i < btService.getConnectedDevice().getDjExtraItemCount(); i++) {
                                    if (btService.getConnectedDevice().getDjEffect() == btService.getConnectedDevice().getDjExtraItem(i).id) {
                                        rgbValues[i + 1] = (byte) effectLevel;
                                    } else {
                                        rgbValues[i + 1] = (byte) btService.getConnectedDevice().getDjExtraItem(i).value;
                                    }
                                }
                                btService.sendSppData(btService.getConnectedDevice().getCodecType(), 42, 5, rgbValues);
                            }
                            // dragged stays true even when the level was already at a limit, so
                            // releasing after any step never toggles the effect.
                            stepPending = false;
                            dragged = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Cancel resets the gesture like up but sends nothing and schedules no reset,
                    // so the effects backdrop stays until another action schedules one.
                    anchorAngle = 999.0f;
                    anchored = false;
                    v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                    touching = false;
                    break;
                case MotionEvent.ACTION_UP:
                    // Release clears the anchor state so the next gesture starts fresh. It then
                    // toggles the effect after a tap, or only updates the spoken label after a
                    // drag.
                    anchorAngle = 999.0f;
                    anchored = false;
                    v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                    // A release with no rotation step is a tap. Tapping the selected effect
                    // deselects it and tapping another selects it, and every item's stored level
                    // is kept in bytes 1..4.
                    if (!dragged) {
                        if (((DjModeItem) v.getTag()).id == btService.getConnectedDevice().getDjEffect()) {
                            // First byte selects the effect (-1 turns it off), the rest carry each effect's level
                            byte[] downValues = new byte[5];
                            downValues[0] = (byte) -1;
                            for (int i = 0; i < downValues.length - 1 && i < btService.getConnectedDevice().getDjExtraItemCount(); i++) {
                                downValues[i + 1] = (byte) btService.getConnectedDevice().getDjExtraItem(i).value;
                            }
                            btService.sendSppData(btService.getConnectedDevice().getCodecType(), 42, 5, downValues);
                            // The spoken label drops the on wording straight away, without waiting
                            // for updateEffectButtons.
                            v.setContentDescription(((DjModeItem) v.getTag()).name);
                        } else {
                            byte[] upValues = new byte[5];
                            upValues[0] = (byte) ((DjModeItem) v.getTag()).id;
                            for (int i = 0; i < upValues.length - 1 && i < btService.getConnectedDevice().getDjExtraItemCount(); i++) {
                                upValues[i + 1] = (byte) btService.getConnectedDevice().getDjExtraItem(i).value;
                            }
                            btService.sendSppData(btService.getConnectedDevice().getCodecType(), 42, 5, upValues);
                            v.setContentDescription(getString(R.string.label_dj_mode_dj_effect_on, ((DjModeItem) v.getTag()).name));
                        }
                    } else {
                        // After a drag the label uses the tag's value, the level last stored on
                        // the item, not the local effectLevel.
                        v.setContentDescription(getString(R.string.label_dj_mode_dj_effect_on_value, ((DjModeItem) v.getTag()).name, Integer.valueOf(((DjModeItem) v.getTag()).value)));
                    }
                    touching = false;
                    // Starts the 500 ms countdown back to the default backdrop.
                    scheduleBackgroundReset();
                    break;
                default:
                    break;
            }
            // Every event is consumed, so View.onTouchEvent never runs for these buttons and
            // finger taps never reach the click listener.
            return true;
        }
    };
    /**
     * Backdrop image that shows which control was used last (effects, scratch or pads);
     * scheduleBackgroundReset puts the default back.
     */
    private ImageView effectBackground;
    /**
     * Each of the four effect slots has an image button, an on layout with title and value, and an
     * off title; updateEffectButtons shows one layout or the other.
     */
    private ImageButton effectButton1;
    private View effectOnLayout1;
    private TextView effectTitle1;
    private ImageButton effectButton2;
    private View effectOnLayout2;
    private TextView effectTitle2;
    private ImageButton effectButton3;
    private View effectOnLayout3;
    private TextView effectTitle3;
    private ImageButton effectButton4;
    private View effectOnLayout4;
    private TextView effectTitle4;
    /**
     * Runs for clicks raised without a finger touch, such as performClick from an accessibility
     * action, because the touch listener consumes all touch events. It toggles the same way a tap
     * does.
     */
    private View.OnClickListener effectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
            if (btService == null || btService.getConnectedDevice() == null) {
                return;
            }
            DjModeItem effect = (DjModeItem) v.getTag();
            String labelString;
            int i;
            // Selecting another effect sends every stored level in bytes 1..4, so switching
            // effects does not reset their levels.
            if (effect.id != btService.getConnectedDevice().getDjEffect()) {
                byte[] clickValues = new byte[5];
                clickValues[0] = (byte) effect.id;
                for (i = 0; i < clickValues.length - 1 && i < btService.getConnectedDevice().getDjExtraItemCount(); i++) {
                    clickValues[i + 1] = (byte) btService.getConnectedDevice().getDjExtraItem(i).value;
                }
                btService.sendSppData(btService.getConnectedDevice().getCodecType(), 42, 5, clickValues);
                labelString = getString(R.string.label_dj_mode_dj_effect_on, effect.name);
            } else {
                byte[] offValues = new byte[5];
                offValues[0] = (byte) -1;
                for (i = 0; i < offValues.length - 1 && i < btService.getConnectedDevice().getDjExtraItemCount(); i++) {
                    offValues[i + 1] = (byte) btService.getConnectedDevice().getDjExtraItem(i).value;
                }
                btService.sendSppData(btService.getConnectedDevice().getCodecType(), 42, 5, offValues);
                labelString = effect.name;
            }
            // Only the spoken label changes here; the icon and on/off layouts change in
            // updateEffectButtons.
            v.setContentDescription(labelString);
        }
    };
    /**
     * The knob reports scratch start, direction changes and release through the listener set in
     * onCreateView.
     */
    private RotaryKnobView scratchKnob;
    private ImageButton loopButton;
    private TextView loopOnTitle;
    private TextView loopOffTitle;
    private View effectLayout;
    private View loopLayout;
    /**
     * Watches the layouts of rootView to start the coach marks and is removed in onDestroyView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private CoachMarkOverlay coachMarkOverlay;
    /**
     * Index of the coach-mark step on screen. Reaching the step count ends the tutorial, and
     * onStop resets it to 0 once it has finished.
     */
    private int coachMarkStep;
    private List<CoachMarkStep> coachMarkSteps;
    /**
     * Whether the tutorial is active. It comes from the tutorial_dj_on_off preference (default
     * true) and is cleared when the last step is passed.
     */
    private boolean coachMarkShowing;
    /**
     * Mirrors the skip checkbox. If it is true when the tutorial ends, the preference is stored as
     * false so the tutorial is not shown again. It goes back to true after each finish.
     */
    private boolean doNotShowAgain = true;
    /**
     * True from onCreateView until the first global layout. onStart and refreshCoachMarks leave
     * the coach marks alone while it is set, because nothing has been measured yet.
     */
    private boolean layoutPending = false;
    /**
     * Makes the layout listener advance the coach mark only once per overlay. showCoachMarks and a
     * step with a missing view clear it, so a later layout can retry.
     */
    private boolean coachMarkDelayed = false;
    /**
     * Number of coach-mark steps, matching the single step showCoachMarks adds.
     */
    private int coachMarkCount = 1;
    private View rootView;

    // Animates the loop button while the loop is held and keeps the loop command alive
    class LoopAnimationThread extends Thread {
        /**
         * Service captured once when the thread object is created; the later null checks use this
         * reference, not a fresh lookup.
         */
        final BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        int frameIndex = 0;
        /**
         * Starts at 0, so the first pass sends the keep-alive at once; after that it repeats
         * whenever more than 3000 ms have passed.
         */
        long lastPingTime = 0L;
        /**
         * When false the thread only animates and sends no commands.
         */
        boolean pinging = false;

        public LoopAnimationThread(boolean enable) {
            this.pinging = enable;
        }

        @Override
        public void run() {
            // loopActive is checked every 100 ms, so clearing it ends the thread within one sleep
            // even without an interrupt.
            while (loopActive) {
                if (service == null) {
                    loopActive = false;
                    break;
                } else if (service.getConnectedDevice() == null) {
                    loopActive = false;
                    break;
                } else {
                    try {
                        // Command 86 with value 1 is resent every 3 s while the loop runs; value 0
                        // is sent on interrupt and after the loop exits.
                        if (System.currentTimeMillis() - lastPingTime > 3000) {
                            lastPingTime = System.currentTimeMillis();
                            if (pinging) {
                                service.sendSppCommand(service.getConnectedDevice().getCodecType(), 86, 1);
                            }
                        }
                        // View changes are posted to fragmentHandler rather than made on this
                        // worker thread. The frame advances only while loopLayout is enabled and a
                        // device is connected.
                        fragmentHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (LoopAnimationThread.this.service != null && LoopAnimationThread.this.service.getConnectedDevice() != null && loopLayout.isEnabled()) {
                                    loopButton.setImageResource(loopIcons[frameIndex % loopIcons.length]);
                                    frameIndex++;
                                }
                            }
                        });
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        loopActive = false;
                        if (pinging) {
                            service.sendSppCommand(service.getConnectedDevice().getCodecType(), 86, 0);
                        }
                    }
                }
            }
            // Sends value 0 when the loop ends for any reason while a device is still connected.
            if (service != null && service.getConnectedDevice() != null && pinging) {
                service.sendSppCommand(service.getConnectedDevice().getCodecType(), 86, 0);
            }
        }
    }

    // Keeps the scratch knob spinning after release, slowing down until it stops
    class ScratchSpinThread extends Thread {
        /**
         * Cleared by onScratchStart, by onScratchEnd before a new spin and by onDestroy. The
         * posted frame also clears it once velocity runs out.
         */
        public boolean running = true;
        /**
         * Spin direction the knob reported when the finger lifted.
         */
        public int direction = 0;
        /**
         * Degrees per frame, taken from the knob's angle acceleration at release and reduced by
         * 0.5 on each frame the knob accepts.
         */
        public float velocity = 0.0f;

        public ScratchSpinThread(int dir, float scratchAngle) {
            this.velocity = scratchAngle;
            this.direction = dir;
        }

        @Override
        public void run() {
            try {
                // Posts one frame every 6 ms. For example, a starting velocity of 3 needs six
                // accepted frames (3, 2.5, 2, 1.5, 1, 0.5) to reach 0.
                while (running) {
                    fragmentHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (velocity > 0.0f) {
                                // velocity drops only on frames where advanceAngle returns true,
                                // so a frame the knob rejects keeps the current speed.
                                if (scratchKnob.advanceAngle(direction, velocity, true)) {
                                    scratchKnob.adjustRelativeAngle(direction, velocity);
                                    velocity -= 0.5f;
                                }
                                return;
                            }

                            // Out of speed: this loop stops and the knob resets its tracked
                            // angles.
                            running = false;
                            scratchKnob.resetAngles();
                        }
                    });
                    Thread.sleep(6);
                }
            } catch (InterruptedException iex) {
                // An interrupt ends the spin without resetting the knob's angles.
                Logger.getInstance().logInfo(1, iex.toString());
            }
        }
    }

    // Angle in degrees (0..360) of the touch point around the view's centre
    private float computeTouchAngle(View v, int width, int height, float x, float y) {
        // Offsets from the view centre. In a 200x200 view, a touch at (200,100) gives (100,0),
        // angle 0. A touch at (100,200) gives (0,100), angle 90, since screen y grows downward. A
        // touch at (100,0) gives -90, returned as 270.
        float touchX = x - width / 2.0f;
        float touchY = y - height / 2.0f;
        // A touch outside the view's bounds (compared with integer half sizes) lifts the
        // ancestors' intercept block, so dragging off the button lets the parent take the gesture
        // back.
        if (touchX > width / 2 || touchX < -width / 2 || touchY > height / 2 || touchY < -height / 2) {
            v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
        }
        // A touch on the exact centre gives a magnitude of 0 and a NaN result; the move handler
        // checks the previous angle for NaN.
        float magnitude = (float) Math.sqrt(touchX * touchX + touchY * touchY);
        // 57.29578 converts radians to degrees.
        float angle = (float) Math.atan2(touchY / magnitude, touchX / magnitude) * 57.29578f;
        return angle < 0.0f ? angle + 360.0f : angle;
    }

    /**
     * Takes no arguments, since all state comes from the Bluetooth service when the fragment is
     * created.
     */
    public static DjModeFragment newInstance() {
    	DjModeFragment fragment = new DjModeFragment();
        return fragment;
    }

    private void toggleDoNotShowAgain(CheckBox cb, View view) {
        // The checkbox is set to the opposite of doNotShowAgain, and its change listener then
        // writes the new value back into doNotShowAgain.
        cb.setChecked(!doNotShowAgain);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((LgxBoomBaseActivity) getActivity()).updateActionBarTitle(52);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop() + 200;
    }

    /**
     * Builds the pad list once per fragment instance, before any view exists. With no service or
     * device the list stays empty, and setHasOptionsMenu is still called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if (btService != null && btService.getConnectedDevice() != null) {
            // Grouped devices get padsPerGroup entries for each crowd item whose id is 0 or 1,
            // each with a group index that counts only matching items and a slot index. Two
            // matching items and no loaded set give 12 entries: groups 0 and 1, slots 0..5.
            if (btService.getConnectedDevice().hasGroupedPads()) {
                int padsPerGroup;
                if (btService.getConnectedDevice().getLoadedPadSet() > 0) {
                    padsPerGroup = btService.getConnectedDevice().getLoadedPadSet();
                } else {
                    // 6 is the group size used when the device reports no loaded pad set (0 or
                    // less).
                    padsPerGroup = 6;
                }
                int padIndex = 0;
                for (int i = 0; i < btService.getConnectedDevice().getDjCrowdItemCount(); i++) {
                    if (btService.getConnectedDevice().getDjCrowdItem(i).id == 0 || btService.getConnectedDevice().getDjCrowdItem(i).id == 1) {
                        for (int j = 0; j < padsPerGroup; j++) {
                            pads.add(new DjModeEntry(btService.getConnectedDevice().getDjCrowdItem(i).name, btService.getConnectedDevice().getDjCrowdItem(i).id, false, padIndex, j));
                        }
                        padIndex++;
                    }
                }
            } else {
                // Ungrouped devices list only entries flagged on, in device order, except that
                // each entry with id 4 is inserted at the front; with several, the last one found
                // ends up first.
                for (int i = 0; i < btService.getConnectedDevice().getDjEntryCount(); i++) {
                    if (btService.getConnectedDevice().isDjEntryOn(i)) {
                        if (btService.getConnectedDevice().getDjEntry(i).id == 4) {
                            pads.add(0, btService.getConnectedDevice().getDjEntry(i));
                        } else {
                            pads.add(btService.getConnectedDevice().getDjEntry(i));
                        }
                    }
                }
            }
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu leaves the action bar with no items from this screen.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are wired only when a device is connected. Otherwise the bare layout is returned
        // and the view fields stay null.
        rootView = inflater.inflate(R.layout.fragment_dj_mode, container, false);
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if (btService != null && btService.getConnectedDevice() != null) {
            effectLayout = rootView.findViewById(R.id.dj_effect_layout);
            loopLayout = rootView.findViewById(R.id.dj_mode_loop_layout);
            effectBackground = (ImageView) rootView.findViewById(R.id.dj_mode_effect_bg);
            effectButton1 = (ImageButton) rootView.findViewById(R.id.btn_dj_effect_mode_bt1);
            // All four effect buttons share one touch listener and one click listener, which tell
            // them apart by the DjModeItem in the view tag.
            effectButton1.setOnTouchListener(effectTouchListener);
            effectButton1.setOnClickListener(effectClickListener);
            effectTitle1 = (TextView) rootView.findViewById(R.id.txt_dj_effect_mode_bt1_off_title);
            AppUtils.setLayerType(effectTitle1, 2);
            effectOnLayout1 = rootView.findViewById(R.id.layout_dj_effect_mode_bt1_on);
            AppUtils.setVisibilityCompat(effectOnLayout1, false);
            effectButton2 = (ImageButton) rootView.findViewById(R.id.btn_dj_effect_mode_bt2);
            effectButton2.setOnTouchListener(effectTouchListener);
            effectButton2.setOnClickListener(effectClickListener);
            // Each effect button's accessibility delegate is built with the button before it:
            // button 2 with 1, 3 with 2 and 4 with 3. Button 1 gets one built with the scratch
            // knob further down.
            effectButton2.setAccessibilityDelegate(new PadAccessibilityDelegate(this.activityRef.get(), effectButton1));
            effectTitle2 = (TextView) rootView.findViewById(R.id.txt_dj_effect_mode_bt2_off_title);
            AppUtils.setLayerType(effectTitle2, 2);
            effectOnLayout2 = rootView.findViewById(R.id.layout_dj_effect_mode_bt2_on);
            AppUtils.setVisibilityCompat(effectOnLayout2, false);
            effectButton3 = (ImageButton) rootView.findViewById(R.id.btn_dj_effect_mode_bt3);
            effectButton3.setOnTouchListener(effectTouchListener);
            effectButton3.setOnClickListener(effectClickListener);
            effectButton3.setAccessibilityDelegate(new PadAccessibilityDelegate(this.activityRef.get(), effectButton2));
            effectTitle3 = (TextView) rootView.findViewById(R.id.txt_dj_effect_mode_bt3_off_title);
            AppUtils.setLayerType(effectTitle3, 2);
            effectOnLayout3 = rootView.findViewById(R.id.layout_dj_effect_mode_bt3_on);
            AppUtils.setVisibilityCompat(effectOnLayout3, false);
            effectButton4 = (ImageButton) rootView.findViewById(R.id.btn_dj_effect_mode_bt4);
            effectButton4.setOnTouchListener(effectTouchListener);
            effectButton4.setOnClickListener(effectClickListener);
            effectButton4.setAccessibilityDelegate(new PadAccessibilityDelegate(this.activityRef.get(), effectButton3));
            effectTitle4 = (TextView) rootView.findViewById(R.id.txt_dj_effect_mode_bt4_off_title);
            AppUtils.setLayerType(effectTitle4, 2);
            effectOnLayout4 = rootView.findViewById(R.id.layout_dj_effect_mode_bt4_on);
            AppUtils.setVisibilityCompat(effectOnLayout4, false);
            // Extra items go to buttons 1 to 4 in order, each into the first button whose tag is
            // still null. A fifth item finds no free button and is ignored, and with fewer than
            // four items the last buttons stay untagged. This depends on the freshly inflated
            // buttons starting with no tag.
            for (int i = 0; i < btService.getConnectedDevice().getDjExtraItemCount(); i++) {
                if (effectButton1.getTag() == null) {
                    effectButton1.setTag(btService.getConnectedDevice().getDjExtraItem(i));
                    effectTitle1.setText(btService.getConnectedDevice().getDjExtraItem(i).name);
                    ((TextView) effectOnLayout1.findViewById(R.id.txt_dj_effect_mode_bt1_on_title)).setText(btService.getConnectedDevice().getDjExtraItem(i).name);
                    String effectLabel;
                    // The spoken label says on only for the item matching the device's current
                    // effect.
                    if (btService.getConnectedDevice().getDjEffect() != btService.getConnectedDevice().getDjExtraItem(i).id) {
                        effectLabel = btService.getConnectedDevice().getDjExtraItem(i).name;
                    } else {
                        effectLabel = getString(R.string.label_dj_mode_dj_effect_on, btService.getConnectedDevice().getDjExtraItem(i).name);
                    }
                    effectButton1.setContentDescription(effectLabel);
                } else if (effectButton2.getTag() == null) {
                    effectButton2.setTag(btService.getConnectedDevice().getDjExtraItem(i));
                    effectTitle2.setText(btService.getConnectedDevice().getDjExtraItem(i).name);
                    ((TextView) effectOnLayout2.findViewById(R.id.txt_dj_effect_mode_bt2_on_title)).setText(btService.getConnectedDevice().getDjExtraItem(i).name);
                    String effectLabel;
                    if (btService.getConnectedDevice().getDjEffect() != btService.getConnectedDevice().getDjExtraItem(i).id) {
                        effectLabel = btService.getConnectedDevice().getDjExtraItem(i).name;
                    } else {
                        effectLabel = getString(R.string.label_dj_mode_dj_effect_on, btService.getConnectedDevice().getDjExtraItem(i).name);
                    }
                    effectButton2.setContentDescription(effectLabel);
                } else if (effectButton3.getTag() == null) {
                    effectButton3.setTag(btService.getConnectedDevice().getDjExtraItem(i));
                    effectTitle3.setText(btService.getConnectedDevice().getDjExtraItem(i).name);
                    ((TextView) effectOnLayout3.findViewById(R.id.txt_dj_effect_mode_bt3_on_title)).setText(btService.getConnectedDevice().getDjExtraItem(i).name);
                    String effectLabel;
                    if (btService.getConnectedDevice().getDjEffect() != btService.getConnectedDevice().getDjExtraItem(i).id) {
                        effectLabel = btService.getConnectedDevice().getDjExtraItem(i).name;
                    } else {
                        effectLabel = getString(R.string.label_dj_mode_dj_effect_on, btService.getConnectedDevice().getDjExtraItem(i).name);
                    }
                    effectButton3.setContentDescription(effectLabel);
                } else if (effectButton4.getTag() == null) {
                    effectButton4.setTag(btService.getConnectedDevice().getDjExtraItem(i));
                    effectTitle4.setText(btService.getConnectedDevice().getDjExtraItem(i).name);
                    ((TextView) effectOnLayout4.findViewById(R.id.txt_dj_effect_mode_bt4_on_title)).setText(btService.getConnectedDevice().getDjExtraItem(i).name);
                    String effectLabel;
                    if (btService.getConnectedDevice().getDjEffect() != btService.getConnectedDevice().getDjExtraItem(i).id) {
                        effectLabel = btService.getConnectedDevice().getDjExtraItem(i).name;
                    } else {
                        effectLabel = getString(R.string.label_dj_mode_dj_effect_on, btService.getConnectedDevice().getDjExtraItem(i).name);
                    }
                    effectButton4.setContentDescription(effectLabel);
                }
            }
            // Built after the effect buttons; the first button's delegate is set once the knob
            // is found.
            scratchKnob = (RotaryKnobView) rootView.findViewById(R.id.dj_mode_scratch);
            // Button 1's delegate is created here, after the knob lookup, because it needs the
            // knob reference.
            effectButton1.setAccessibilityDelegate(new PadAccessibilityDelegate(this.activityRef.get(), scratchKnob));
            RelativeLayout.LayoutParams scratchLp = (RelativeLayout.LayoutParams) scratchKnob.getLayoutParams();
            scratchKnob.setViewSize(scratchLp.width, scratchLp.height);
            scratchKnob.setAngleRange(359.0f, 0.0f);
            scratchKnob.setKnobListener(new RotaryKnobView.KnobListener() {
                @Override
                public void onScratchStart() {
                    // A new scratch stops any coasting spin by clearing its flag; the old thread
                    // exits after its current sleep.
                    if (scratchThread != null && scratchThread.isAlive()) {
                        scratchThread.running = false;
                        scratchThread = null;
                    }
                }

                @Override
                public void onDirectionChanged(int direction) {
                    if (btService != null && btService.getConnectedDevice() != null) {
                        // Command 44 is sent with value 1 for a positive direction and 2
                        // otherwise, on every direction change. The backdrop shows the scratch
                        // image until 500 ms after the last change.
                        if (direction > 0) {
                            btService.sendSppCommand(btService.getConnectedDevice().getCodecType(), 44, 1);
                        } else {
                            btService.sendSppCommand(btService.getConnectedDevice().getCodecType(), 44, 2);
                        }
                        effectBackground.setImageResource(R.drawable.bt_djmode_bg_scratch);
                        scheduleBackgroundReset();
                    }
                }

                @Override
                public void onScratchEnd() {
                    if (scratchThread != null && scratchThread.isAlive()) {
                        scratchThread.running = false;
                        scratchThread = null;
                    }
                    // On release a new coasting thread starts from the knob's last direction and
                    // angle acceleration, replacing any thread still running.
                    scratchThread = new ScratchSpinThread(scratchKnob.getDirection(), scratchKnob.getAngleAcceleration());
                    scratchThread.start();
                }
            });
            padGrid = (RecyclerView) rootView.findViewById(R.id.dj_mode_pad_grid_view);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            // 0 is the horizontal orientation, so the pads scroll sideways.
            llm.setOrientation(0);
            padGrid.setLayoutManager(llm);
            padGrid.addItemDecoration(new EdgeSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.dj_mode_pro_pad_side_padding), getResources().getDimensionPixelSize(R.dimen.dj_mode_pro_pad_horizontal_spacing)));
            // No item animator, so pad updates redraw without change animations.
            padGrid.setItemAnimator(null);
            padAdapter = new DJPadAdapter(this.activityRef.get(), pads, this);
            // Stable ids let the RecyclerView keep pad views matched to items across data changes,
            // which requires the adapter to return a distinct id for each item.
            padAdapter.setHasStableIds(true);
            padGrid.setAdapter(padAdapter);
            // Pads show only while recording is on. Otherwise the grid is invisible (4) but keeps
            // its space in the layout.
            if (btService.getConnectedDevice().isRecordOn()) {
                padGrid.setVisibility(0);
            } else {
                padGrid.setVisibility(4);
            }
            loopButton = (ImageButton) rootView.findViewById(R.id.btn_dj_mode_loop);
            loopOffTitle = (TextView) rootView.findViewById(R.id.txt_dj_mode_loop_off_title);
            AppUtils.setLayerType(loopOffTitle, 2);
            loopOnTitle = (TextView) rootView.findViewById(R.id.txt_dj_mode_loop_on_title);
            AppUtils.setLayerType(loopOnTitle, 2);
            loopButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (btService == null || btService.getConnectedDevice() == null) {
                        return true;
                    }
                    // Hold to loop: down starts the animation thread with keep-alive commands and
                    // shows the effects backdrop. Up or cancel stops the thread and also sends
                    // command 86 with value 0 directly.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startLoopAnimation();
                            if (resetTimer != null) {
                                resetTimer.cancel();
                                resetTimer = null;
                            }
                            effectBackground.setImageResource(R.drawable.bt_djmode_bg_fxsound);
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Only a thread created with pinging set is stopped here;
                            // stopLoopAnimation also clears loopActive.
                            if (loopThread != null && loopThread.pinging) {
                                stopLoopAnimation();
                            }
                            scheduleBackgroundReset();
                            btService.sendSppCommand(btService.getConnectedDevice().getCodecType(), 86, 0);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
            // Accessibility traversal places the loop button after effect button 4.
            loopButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(v, info);
                    android.support.v4.view.accessibility.AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(effectButton4);
                }
            });
            // Applies the device's current effect and loop state before the first frame is drawn.
            updateEffectButtons();
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The first layout ends the pending state, which lets onStart and
                    // refreshCoachMarks handle the coach marks.
                    layoutPending = false;
                    // While the activity's panel is expanded, any overlay is removed and the panel
                    // chrome restored. coachMarkShowing is left unchanged so the tutorial can come
                    // back later.
                    if (activityRef != null && activityRef.get() != null && ((LgxBoomBaseActivity) activityRef.get()).isPanelExpanded()) {
                        if (coachMarkOverlay != null) {
                            coachMarkOverlay.setVisibility(8);
                            if (activityRef != null && activityRef.get() != null) {
                                coachMarkOverlay.removeFromActivity(activityRef.get(), coachMarkOverlay);
                                ((LgxBoomBaseActivity) activityRef.get()).setPanelChromeVisible(true);
                            }
                            coachMarkOverlay.removeAllViews();
                            coachMarkOverlay = null;
                        }
                    } else if (coachMarkShowing) {
                        if (coachMarkOverlay == null) {
                            showCoachMarks();
                        }
                        // The step is shown once the overlay has been measured (height above 0);
                        // coachMarkDelayed stops it from being shown again on every later layout
                        // pass.
                        if (coachMarkOverlay != null && !coachMarkDelayed && coachMarkOverlay.getHeight() > 0) {
                            coachMarkDelayed = true;
                            advanceCoachMark();
                        }
                    }
                }
            };
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            // The preference defaults to true, so the tutorial shows until the user finishes it
            // with the do-not-show box checked.
            coachMarkShowing = btService.getConnectedDevice() != null && prefs.getBoolean("tutorial_dj_on_off", true);
            layoutPending = true;
            setActionBarTitle((CharSequence) getString(R.string.navigation_dj_mode));
        }
        return rootView;
    }

    private void removeLayoutListener() {
        // removeOnGlobalLayoutListener exists from API 16; older releases only have the deprecated
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= 16) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }

    /**
     * Builds a fresh overlay with four hidden child views (effects, pads and scratch hints plus a
     * skip bar) and one step that places them around the live controls. Nothing is shown here;
     * advanceCoachMark shows the step.
     */
    private void showCoachMarks() {
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if (btService == null || btService.getConnectedDevice() == null) {
            return;
        }
        coachMarkOverlay = new CoachMarkOverlay.Builder(getActivity()).build();
        coachMarkDelayed = false;
        coachMarkOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the overlay moves to the next step, so with one step the first
                // tap ends the tutorial. advanceCoachMark must run while coachMarkShowing is still
                // true, or it would leave the overlay in place.
                coachMarkStep++;
                advanceCoachMark();
                if (coachMarkStep >= coachMarkSteps.size()) {
                    if (doNotShowAgain) {
                        prefs.edit().putBoolean("tutorial_dj_on_off", false).apply();
                    }
                    coachMarkShowing = false;
                    doNotShowAgain = true;
                }
            }
        });
        final View fxSoundCoachView = getActivity().getLayoutInflater().inflate(R.layout.coach_mark_fxsound_potrait, null);
        coachMarkOverlay.addHiddenView(fxSoundCoachView);
        View djProCoachView = getActivity().getLayoutInflater().inflate(R.layout.coach_mark_djpro_portrait, null);
        coachMarkOverlay.addHiddenView(djProCoachView);
        // When slot group flag 37 is set on the device, the pads hint uses the DJ pad title
        // instead of the layout's own text.
        if (btService.getConnectedDevice().isSlotGroupFlagSet(37)) {
            ((TextView) djProCoachView.findViewById(R.id.coach_mark_djpro_port_title)).setText(R.string.coach_mark_dj_pad);
        }
        View scratchCoachView = getActivity().getLayoutInflater().inflate(R.layout.coach_mark_scratch_port, null);
        coachMarkOverlay.addHiddenView(scratchCoachView);
        final View skipView = this.activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_skip, null);
        // -1 is the match-parent width; the bar's height comes from a dimension resource.
        coachMarkOverlay.addSizedHiddenView(-1, getResources().getDimensionPixelSize(R.dimen.coach_mark_skip_bar_height), skipView);
        final CheckBox skipCheckBox = (CheckBox) skipView.findViewById(R.id.coach_mark_skip_checkbox);
        // The checkbox starts from doNotShowAgain, which is true unless the user unticked it
        // before a finish reset it.
        if (doNotShowAgain) {
            skipCheckBox.setChecked(true);
        } else {
            skipCheckBox.setChecked(false);
        }
        skipCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                doNotShowAgain = isChecked;
            }
        });
        View skipLayout = skipView.findViewById(R.id.coach_mark_skip_layout);
        // Tapping the row around the checkbox flips the box as well.
        skipLayout.setOnClickListener(v -> {
            DjModeFragment.this.toggleDoNotShowAgain(skipCheckBox, v);
        });
        skipLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(v, info);
                // The row announces the do-not-show label followed by the checked or unchecked
                // label for the box's current state.
                String doNotShow = getString(R.string.label_coach_mark_do_not_show_again) + ", " + (skipCheckBox.isChecked() ? getString(R.string.label_checked) : getString(R.string.label_unchecked));
                info.setContentDescription(doNotShow);
            }
        });
        final Button skipButton = (Button) skipView.findViewById(R.id.coach_mark_skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumping past the last index makes advanceCoachMark take its teardown branch at
                // once.
                coachMarkStep = coachMarkSteps.size() + 1;
                advanceCoachMark();
                if (coachMarkStep >= coachMarkSteps.size()) {
                    if (doNotShowAgain) {
                        prefs.edit().putBoolean("tutorial_dj_on_off", false).apply();
                    }
                    coachMarkShowing = false;
                    doNotShowAgain = true;
                }
            }
        });
        // Exactly one step is added, matching coachMarkCount.
        this.coachMarkSteps = new ArrayList();
        coachMarkSteps.add(new CoachMarkStep() {
            @TargetApi(11)
            @Override
            public void show() {
                // Every position is recomputed from current window locations each time the step is
                // shown, so layout changes between shows are picked up.
                coachMarkOverlay.hideAll();
                List<CoachMarkTarget> targets = new ArrayList();
                BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                if (btService != null && btService.getConnectedDevice() != null) {
                    View effectLayout = rootView.findViewById(R.id.dj_effect_layout);
                    // The effects hint appears only when the device has extra items and the views
                    // exist. A missing view clears coachMarkDelayed so a later layout pass
                    // retries.
                    if (btService.getConnectedDevice().getDjExtraItemCount() > 0) {
                        if (effectLayout == null || effectButton1 == null) {
                            fxSoundCoachView.setVisibility(8);
                            coachMarkDelayed = false;
                        } else {
                            // Half the button size is passed to each target; the integer division
                            // happens before the float conversion.
                            float halfBtnSize = getResources().getDimensionPixelSize(R.dimen.dj_mode_dj_effect_btn_size) / 2;
                            ButtonCoachMarkTarget bt1 = new ButtonCoachMarkTarget(effectButton1, halfBtnSize);
                            targets.add(bt1);
                            // effectBtnBottom ends as the bottom of the last target added (the
                            // loop button when present), so the hint stretches down over the whole
                            // column.
                            int effectBtnBottom = bt1.getBottomY();
                            if (effectButton2 != null) {
                                ButtonCoachMarkTarget bt2 = new ButtonCoachMarkTarget(effectButton2, halfBtnSize);
                                targets.add(bt2);
                                effectBtnBottom = bt2.getBottomY();
                            }
                            if (effectButton3 != null) {
                                ButtonCoachMarkTarget bt3 = new ButtonCoachMarkTarget(effectButton3, halfBtnSize);
                                targets.add(bt3);
                                effectBtnBottom = bt3.getBottomY();
                            }
                            if (effectButton4 != null) {
                                ButtonCoachMarkTarget bt4 = new ButtonCoachMarkTarget(effectButton4, halfBtnSize);
                                targets.add(bt4);
                                effectBtnBottom = bt4.getBottomY();
                            }
                            if (btService.getConnectedDevice().hasLoop() && loopButton != null) {
                                ButtonCoachMarkTarget bloop = new ButtonCoachMarkTarget(loopButton, halfBtnSize);
                                targets.add(bloop);
                                effectBtnBottom = bloop.getBottomY();
                            }
                            int[] eLoc = new int[2];
                            int[] buLoc = new int[2];
                            effectLayout.getLocationInWindow(eLoc);
                            effectButton1.getLocationInWindow(buLoc);
                            // x centres the hint over the effects column and moves it left by a
                            // margin, and y puts its bottom near button 1's top. For example, a
                            // column at x 100 and width 300, a hint width of 400 and a margin of
                            // 10 give x = 100 - 50 - 10 = 40.
                            coachMarkOverlay.setViewPosition(fxSoundCoachView, eLoc[0] - (getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mode_fxsound_width) - effectLayout.getWidth()) / 2 - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mode_fxsound_right_margin), buLoc[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mode_fxsound_height) + getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mode_fxsound_bottom_minus_margin));
                            // The height runs from the hint's current top to the last button's
                            // bottom.
                            int height = effectBtnBottom - fxSoundCoachView.getTop();
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fxSoundCoachView.getLayoutParams();
                            lp.height = height;
                            fxSoundCoachView.setLayoutParams(lp);
                            fxSoundCoachView.setVisibility(0);
                        }
                    } else {
                        fxSoundCoachView.setVisibility(8);
                    }
                    View scratchView = rootView.findViewById(R.id.dj_mode_scratch);
                    if (scratchView != null) {
                        int[] scratchLoc = new int[2];
                        scratchView.getLocationInWindow(scratchLoc);
                        // The scratch hint sits above and to the left of the knob, offset by the
                        // scratch margin and the hint text height.
                        coachMarkOverlay.setViewPosition(scratchCoachView, scratchLoc[0] - getResources().getDimensionPixelSize(R.dimen.dj_mode_scratch_left_margin), scratchLoc[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_djmode_scratch_text_height));
                        scratchCoachView.setVisibility(0);
                    } else {
                        scratchCoachView.setVisibility(8);
                        coachMarkDelayed = false;
                    }
                    // The pads target is a placeholder view in the layout, used only while
                    // recording shows the pads.
                    View recyclerViewTarget = rootView.findViewById(R.id.dj_mode_coach_mark_dummy);
                    if (btService.getConnectedDevice().isRecordOn()) {
                        if (recyclerViewTarget != null) {
                            RecyclerViewTarget rt = new RecyclerViewTarget(recyclerViewTarget);
                            targets.add(rt);
                            int[] padLoc = new int[2];
                            recyclerViewTarget.getLocationInWindow(padLoc);
                            coachMarkOverlay.setViewPosition(djProCoachView, padLoc[0], padLoc[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_djpro_port_height));
                            djProCoachView.setVisibility(0);
                        } else {
                            djProCoachView.setVisibility(8);
                            coachMarkDelayed = false;
                        }
                    } else {
                        djProCoachView.setVisibility(8);
                    }
                    // Targets are the areas the overlay highlights: the effect and loop buttons,
                    // plus the pad placeholder when present.
                    coachMarkOverlay.setTargets(targets);
                    if (skipButton != null) {
                        // With one step, the skip button always reads close.
                        skipButton.setText(R.string.coach_mark_close);
                    }
                    // The skip bar sits below the pad grid while pads show. Otherwise it sits at
                    // the overlay's bottom, raised by the navigation bar height when the overlay
                    // reaches under a visible navigation bar.
                    if (btService.getConnectedDevice().isRecordOn()) {
                        if (padGrid == null) {
                            skipView.setVisibility(4);
                            coachMarkDelayed = false;
                        } else {
                            int[] padLoc = new int[2];
                            padGrid.getLocationInWindow(padLoc);
                            coachMarkOverlay.setViewPosition(skipView, 0, padLoc[1] + padGrid.getHeight());
                            skipView.setVisibility(0);
                        }
                    } else if (!AppUtils.isViewAboveNavigationBar((Activity) activityRef.get(), coachMarkOverlay) && ((LgxBoomBaseActivity) activityRef.get()).isNavigationVisible()) {
                        coachMarkOverlay.setViewPosition(skipView, 0, coachMarkOverlay.getHeight() - skipView.getHeight() - AppUtils.getNavigationBarHeight((Activity) activityRef.get()));
                        skipView.setVisibility(0);
                    } else {
                        coachMarkOverlay.setViewPosition(skipView, 0, coachMarkOverlay.getHeight() - skipView.getHeight());
                        skipView.setVisibility(0);
                    }
                    // Re-syncs the checkbox with doNotShowAgain, since this step can be shown
                    // again after the overlay is rebuilt.
                    if (doNotShowAgain) {
                        skipCheckBox.setChecked(true);
                    } else {
                        skipCheckBox.setChecked(false);
                    }
                }
            }
        });
    }

    /**
     * Shows the current step, or tears the overlay down once the index is past the end. It does
     * nothing while the tutorial is off, so callers that end the tutorial must call it before
     * clearing coachMarkShowing.
     */
    private void advanceCoachMark() {
        if (coachMarkShowing) {
            if (coachMarkSteps.size() > coachMarkStep) {
                coachMarkSteps.get(coachMarkStep).show();
                if (!(activityRef == null || activityRef.get() == null)) {
                    // The panel chrome is hidden while a step is on screen and restored when the
                    // overlay is torn down.
                    activityRef.get().setPanelChromeVisible(false);
                }
            } else if (coachMarkOverlay != null) {
                coachMarkOverlay.setVisibility(8);
                if (!(activityRef == null || activityRef.get() == null)) {
                    coachMarkOverlay.removeFromActivity(activityRef.get(), coachMarkOverlay);
                    activityRef.get().setPanelChromeVisible(true);
                }
                coachMarkOverlay.removeAllViews();
                coachMarkOverlay = null;
            }
        }
    }

    /**
     * Restarts the 500 ms countdown to the default backdrop, so a burst of activity keeps the
     * highlight until 500 ms after the last event. A Timer runs on its own thread, so the image
     * change is posted through fragmentHandler.
     */
    private void scheduleBackgroundReset() {
        if (resetTimer != null) {
            resetTimer.cancel();
            resetTimer = null;
        }
        resetTimer = new Timer();
        resetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                fragmentHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        effectBackground.setImageResource(R.drawable.bt_djmode_bg_default);
                    }
                });
            }
        }, 500);
    }

    /**
     * Does nothing if the loop is already active, so repeated down events or echo reports start no
     * extra threads. A stale thread is interrupted before a new pinging one starts.
     */
    private void startLoopAnimation() {
        if (!loopActive) {
            loopOffTitle.setVisibility(8);
            loopOnTitle.setVisibility(0);
            loopActive = true;
            if (loopThread != null) {
                loopThread.interrupt();
                loopThread = null;
            }
            loopThread = new LoopAnimationThread(true);
            loopThread.start();
        }
    }

    /**
     * Safe to call repeatedly: it shows the off title, clears loopActive, interrupts any thread
     * and sets the disabled loop icon, whether or not a loop was running.
     */
    private void stopLoopAnimation() {
        loopOffTitle.setVisibility(0);
        loopOnTitle.setVisibility(8);
        loopActive = false;
        if (loopThread != null) {
            loopThread.interrupt();
            loopThread = null;
        }
        loopButton.setImageResource(R.drawable.bt_djmode_btn_fx_drag_loop_dis);
    }

    /**
     * Re-checks the tutorial after an outside change. It does nothing before the first layout or
     * after the tutorial has finished. An expanded panel removes the overlay; otherwise any old
     * overlay is dropped and a new one built, so positions match the current layout.
     */
    @Override
    public void refreshCoachMarks() {
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if (!layoutPending && coachMarkStep < coachMarkCount && activityRef != null && activityRef.get() != null) {
            if (activityRef.get().isPanelExpanded()) {
                if (coachMarkOverlay != null) {
                    coachMarkOverlay.setVisibility(8);
                    if (!(activityRef == null || activityRef.get() == null)) {
                        coachMarkOverlay.removeFromActivity(activityRef.get(), coachMarkOverlay);
                    }
                    coachMarkOverlay.removeAllViews();
                    coachMarkOverlay = null;
                    activityRef.get().setPanelChromeVisible(true);
                }
            } else {
                boolean z;
                // The tutorial stays off during a mode change or once the preference has been
                // stored as false.
                if (btService == null || btService.getConnectedDevice() == null || LgxBoomBaseActivity.isModeChanging() || !prefs.getBoolean("tutorial_dj_on_off", true)) {
                    z = false;
                } else {
                    z = true;
                }
                coachMarkShowing = z;
                if (coachMarkShowing) {
                    if (coachMarkOverlay != null) {
                        coachMarkOverlay.setVisibility(8);
                        if (!(activityRef == null || activityRef.get() == null)) {
                            coachMarkOverlay.removeFromActivity(activityRef.get(), coachMarkOverlay);
                        }
                        coachMarkOverlay.removeAllViews();
                        coachMarkOverlay = null;
                        activityRef.get().setPanelChromeVisible(true);
                    }
                    showCoachMarks();
                }
                // Runs even when the tutorial is off, in which case advanceCoachMark does nothing.
                advanceCoachMark();
            }
        }
    }

    /**
     * Handles device events, then passes each one on with postMessage. A message is not forwarded
     * only after the early returns under message 77 or a NullPointerException, which is printed
     * and swallowed.
     */
    @Override
    public void dispatchMessage(Message msg) {
        try {
            int type;
            int sub;
            int arg2;
            Object extra;
            Bundle data;
            BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
            switch (msg.what) {
                case 51:
                    // Message 51 is also posted by onResume when the service has no device; it
                    // hides the overlay without removing it.
                    if (coachMarkOverlay != null) {
                        coachMarkOverlay.setVisibility(8);
                    }
                    type = msg.what;
                    sub = msg.arg1;
                    arg2 = msg.arg2;
                    extra = msg.obj;
                    data = msg.getData();
                    break;
                default:
                    switch (msg.what) {
                        case 57:
                            if (!(btService == null || btService.getConnectedDevice() == null)) {
                                // Returns to the main screen only when the device position is 21
                                // or 22, the device is not playing and an activity is attached.
                                // The loop animation is stopped either way.
                                if (!(btService.getConnectedDevice().getPosition() != 21 && btService.getConnectedDevice().getPosition() != 22 || btService.getConnectedDevice().isPlaying() || getActivity() == null)) {
                                    ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                                }
                            }
                            loopActive = false;
                            if (loopThread != null) {
                                loopThread.interrupt();
                                loopThread = null;
                            }
                            loopButton.setImageResource(R.drawable.bt_djmode_btn_fx_drag_loop_dis);
                            break;
                        case 60:
                        case 62:
                        case 73:
                        case 109:
                            updateEffectButtons();
                            break;
                        // Message 77 follows a connection check; onResume sets loaded when the
                        // device was not connected. With the flag set, it is cleared and the
                        // message is not forwarded, and a still-disconnected device gets a dialog
                        // and a return to main. Without the flag, a disconnected device gets a
                        // toast and a return to main.
                        case 77:
                            LgxBoomBaseActivity.cancelStateTimer();
                            ((LgxBoomBaseActivity) getActivity()).dismissDialog();
                            if (loaded) {
                                loaded = false;
                                if (!btService.getConnectedDevice().isConnected()) {
                                    showNotPossibleDialog();
                                    ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                                    return;
                                } else {
                                    return;
                                }
                            } else if (!btService.getConnectedDevice().isConnected()) {
                                showToastResource(R.string.convert_to_user_mode_guide_text);
                                ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                                return;
                            }
                            break;
                    }
                    type = msg.what;
                    sub = msg.arg1;
                    arg2 = msg.arg2;
                    extra = msg.obj;
                    data = msg.getData();
                    break;
            }
            postMessage(type, sub, arg2, extra, data);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    @Override
    public void onPadUnavailable(DjModeEntry entry) {
        // The toast is built from the dj_pad_empty string with the entry's name; a null entry
        // shows nothing.
        if (entry != null) {
            showToast(getString(R.string.dj_pad_empty, entry.name));
        }
    }

    @Override
    public void onPadsChanged() {
        // The pads backdrop stays until 500 ms after the last pad change.
        effectBackground.setImageResource(R.drawable.bt_djmode_bg_djpropad);
        scheduleBackgroundReset();
    }

    /**
     * Redraws the effect and loop controls from device state. Every effect slot is first reset to
     * its disabled icon and off title, then only the selected one switches to its on layout.
     * Called from onCreateView and on messages 60, 62, 73 and 109; a NullPointerException is
     * printed and ignored.
     */
    public void updateEffectButtons() {
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if (btService != null && btService.getConnectedDevice() != null) {
            try {
                boolean isEnabled;
                if (btService.getConnectedDevice().getDjExtraItemCount() > 0) {
                    effectLayout.setVisibility(0);
                    // Effects are usable only when the device has group channel 21 set for its
                    // current position; otherwise the column is drawn with the disabled alpha.
                    isEnabled = btService.getConnectedDevice().isGroupChannelSet(btService.getConnectedDevice().getPosition(), 21);
                    effectButton1.setImageResource(R.drawable.bt_djmode_btn_fx_drag_flanger_dis);
                    effectTitle1.setVisibility(0);
                    effectOnLayout1.setVisibility(8);
                    effectButton2.setImageResource(R.drawable.bt_djmode_btn_fx_drag_phaser_dis);
                    effectTitle2.setVisibility(0);
                    effectOnLayout2.setVisibility(8);
                    effectButton3.setImageResource(R.drawable.bt_djmode_btn_fx_drag_wah_dis);
                    effectTitle3.setVisibility(0);
                    effectOnLayout3.setVisibility(8);
                    effectButton4.setImageResource(R.drawable.bt_djmode_btn_fx_drag_delay_dis);
                    effectTitle4.setVisibility(0);
                    effectOnLayout4.setVisibility(8);
                    if (isEnabled) {
                        AppUtils.setViewEnabledAlpha(effectLayout, true);
                        // 255 means no effect is selected
                        if (btService.getConnectedDevice().getDjEffect() == 255) {
                            effectButton1.setContentDescription(effectTitle1.getText());
                            effectButton2.setContentDescription(effectTitle2.getText());
                            effectButton3.setContentDescription(effectTitle3.getText());
                            effectButton4.setContentDescription(effectTitle4.getText());
                        } else if (btService.getConnectedDevice().getDjEffect() == ((DjModeItem) effectButton1.getTag()).id) {
                            effectTitle1.setVisibility(8);
                            effectOnLayout1.setVisibility(0);
                            ((TextView) effectOnLayout1.findViewById(R.id.txt_dj_effect_mode_bt1_on_value)).setText(String.valueOf(((DjModeItem) effectButton1.getTag()).value));
                            // The frame array follows button position, not item id. The item's
                            // value picks the frame and seeds effectLevel, so the next rotation
                            // steps from the device's level; the value must be within 0..15.
                            effectButton1.setImageResource(flangerIcons[((DjModeItem) effectButton1.getTag()).value]);
                            effectLevel = ((DjModeItem) effectButton1.getTag()).value;
                            effectButton2.setContentDescription(effectTitle2.getText());
                            effectButton3.setContentDescription(effectTitle3.getText());
                            effectButton4.setContentDescription(effectTitle4.getText());
                        } else if (btService.getConnectedDevice().getDjEffect() == ((DjModeItem) effectButton2.getTag()).id) {
                            effectTitle2.setVisibility(8);
                            effectOnLayout2.setVisibility(0);
                            ((TextView) effectOnLayout2.findViewById(R.id.txt_dj_effect_mode_bt2_on_value)).setText(String.valueOf(((DjModeItem) effectButton2.getTag()).value));
                            effectButton2.setImageResource(phaserIcons[((DjModeItem) effectButton2.getTag()).value]);
                            effectLevel = ((DjModeItem) effectButton2.getTag()).value;
                            effectButton1.setContentDescription(effectTitle1.getText());
                            effectButton3.setContentDescription(effectTitle3.getText());
                            effectButton4.setContentDescription(effectTitle4.getText());
                        } else if (btService.getConnectedDevice().getDjEffect() == ((DjModeItem) effectButton3.getTag()).id) {
                            effectTitle3.setVisibility(8);
                            effectOnLayout3.setVisibility(0);
                            ((TextView) effectOnLayout3.findViewById(R.id.txt_dj_effect_mode_bt3_on_value)).setText(String.valueOf(((DjModeItem) effectButton3.getTag()).value));
                            effectButton3.setImageResource(wahIcons[((DjModeItem) effectButton3.getTag()).value]);
                            effectLevel = ((DjModeItem) effectButton3.getTag()).value;
                            effectButton1.setContentDescription(effectTitle1.getText());
                            effectButton2.setContentDescription(effectTitle2.getText());
                            effectButton4.setContentDescription(effectTitle4.getText());
                        } else if (btService.getConnectedDevice().getDjEffect() == ((DjModeItem) effectButton4.getTag()).id) {
                            effectTitle4.setVisibility(8);
                            effectOnLayout4.setVisibility(0);
                            ((TextView) effectOnLayout4.findViewById(R.id.txt_dj_effect_mode_bt4_on_value)).setText(String.valueOf(((DjModeItem) effectButton4.getTag()).value));
                            effectButton4.setImageResource(delayIcons[((DjModeItem) effectButton4.getTag()).value]);
                            effectLevel = ((DjModeItem) effectButton4.getTag()).value;
                            effectButton1.setContentDescription(effectTitle1.getText());
                            effectButton2.setContentDescription(effectTitle2.getText());
                            effectButton3.setContentDescription(effectTitle3.getText());
                        }
                    } else {
                        AppUtils.setViewEnabledAlpha(effectLayout, false);
                    }
                } else {
                    effectLayout.setVisibility(8);
                }
                if (btService.getConnectedDevice().hasLoop()) {
                    loopLayout.setVisibility(0);
                    // The loop needs group channel 7 set for the current position, and on top of
                    // that the play state checked below.
                    if (btService.getConnectedDevice().isGroupChannelSet(btService.getConnectedDevice().getPosition(), 7)) {
                        // In mode 5 the loop availability follows the DJ deck playing; in other modes it
                        // follows the play state.
                        isEnabled = btService.getConnectedDevice().getPosition() == 5 ? btService.getConnectedDevice().isDjStarted() : btService.getConnectedDevice().isPlaying();
                        if (isEnabled) {
                            AppUtils.setViewEnabledAlpha(loopLayout, true);
                            // While the loop is enabled, the device's mic-echo flag decides
                            // whether the animation thread runs.
                            if (btService.getConnectedDevice().isMicEcho()) {
                                startLoopAnimation();
                            } else {
                                stopLoopAnimation();
                                scheduleBackgroundReset();
                            }
                        } else {
                            stopLoopAnimation();
                            scheduleBackgroundReset();
                            AppUtils.setViewEnabledAlpha(loopLayout, false);
                        }
                    } else {
                        stopLoopAnimation();
                        scheduleBackgroundReset();
                        AppUtils.setViewEnabledAlpha(loopLayout, false);
                    }
                } else {
                    loopLayout.setVisibility(8);
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
    }

    /**
     * Registers for media events, then handles the tutorial as refreshCoachMarks does, except that
     * an existing overlay is kept rather than rebuilt.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().addMediaListener(this);
        } 
        
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        
        // Before the first layout the global layout listener handles the tutorial instead; after
        // it has finished, nothing is shown.
        if (layoutPending || coachMarkStep >= coachMarkCount)
            return;

        if (activityRef != null && activityRef.get() != null && activityRef.get().isPanelExpanded()) {
            if (coachMarkOverlay != null) {
                coachMarkOverlay.setVisibility(View.GONE);
                if (activityRef != null && activityRef.get() != null) {
                    coachMarkOverlay.removeFromActivity((Activity) activityRef.get(), coachMarkOverlay);
                    activityRef.get().setPanelChromeVisible(true);
                }
                coachMarkOverlay.removeAllViews();
                coachMarkOverlay = null;
            }
        } else {
            coachMarkShowing = btService != null && btService.getConnectedDevice() != null
                               && prefs.getBoolean("tutorial_dj_on_off", true);
            if (coachMarkShowing) {
                if (coachMarkOverlay == null) {
                    showCoachMarks();
                }
            }

            advanceCoachMark();
        }
    }

    /**
     * A known but disconnected device starts a connection check, with loaded telling message 77
     * that it answers this check. No device at all posts message 51 to the fragment handler.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        
        if (btService != null) {
            if (btService.getConnectedDevice() != null) {
                if (!btService.getConnectedDevice().isConnected()) {
                    loaded = true;
                    startBluetoothConnectionCheck();
                } 
            } else {
                Message message = fragmentHandler.obtainMessage(51);
                fragmentHandler.sendMessage(message);
            }
        }
    }

    /**
     * Stops the loop thread and resets the loop icon, cancels the reset timer and restores the
     * default backdrop, then sends command 86 with value 0, the value the loop button sends on
     * release.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        
        if (getActivity() != null) {
            ((LgxBoomBaseActivity) getActivity()).dismissDialog();
        }
        
        loopActive = false;
        
        if (loopThread != null) {
            loopThread.interrupt();
            loopThread = null;
        }
        
        if (loopButton != null) {
            loopButton.setImageResource(R.drawable.bt_djmode_btn_fx_drag_loop_dis);
        }
        
        if (resetTimer != null) {
            resetTimer.cancel();
            resetTimer = null;
        }
        
        if (effectBackground != null) {
            effectBackground.setImageResource(R.drawable.bt_djmode_bg_default);
        }
        
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if (btService != null && btService.getConnectedDevice() != null) {
            btService.sendSppCommand(btService.getConnectedDevice().getCodecType(), 86, 0);
        }
        
    }

    /**
     * Removes the overlay and restores the panel chrome. Once the tutorial has run through, the
     * step index goes back to 0 so onStart can show it again if the preference still allows it.
     */
    @Override
    public void onStop() {
        if (coachMarkOverlay != null) {
            coachMarkOverlay.setVisibility(View.GONE);
            if (activityRef != null && activityRef.get() != null) {
                coachMarkOverlay.removeFromActivity((Activity) activityRef.get(), coachMarkOverlay);
                activityRef.get().setPanelChromeVisible(true);
            }
            coachMarkOverlay.removeAllViews();
            coachMarkOverlay = null;
        }
        if (coachMarkStep >= coachMarkCount) {
            coachMarkStep = 0;
        }
        super.onStop();
    }

    /**
     * Unregisters the panel listener and stops a coasting spin through its flag; the thread ends
     * after its current 6 ms sleep.
     */
    @Override
    public void onDestroy()
    {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().removePanelListener(this);
        }
        if (this.scratchThread != null) {
            this.scratchThread.running = false;
            this.scratchThread = null;
        }
        super.onDestroy();
    }

    /**
     * Drops the layout listener from rootView's observer so it no longer reacts to layouts of a
     * view being torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeLayoutListener();
    }
}
