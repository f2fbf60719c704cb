/*
 * Volume seek bar that, for some connected Bluetooth device types, turns a tap far from the thumb
 * into a single step up or down instead of a jump. The device type comes from the high nibble of
 * the connected device's codec type. A down event far from the thumb starts tracking, moves are
 * ignored while tracking, and the up event calls moveProgress, which applies one step and informs
 * the listener. Otherwise, and for all other devices, touches go to the standard seek bar.
 */
package com.lge.media.lgxboom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.SeekBar;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;

public class CustomVolumeSeekBar extends CustomSeekBar {

    /**
     * The tap counts as far when it lands more than this fraction of max away from the current
     * progress.
     */
    private static float touchThreshold = 0.1f;
    /**
     * Kept here so moveProgress can report step changes to the listener.
     */
    private SeekBar.OnSeekBarChangeListener listener;
    /**
     * True from a far-away down event until up or cancel, and shared across those touch events.
     */
    private boolean tracking;
    private int step = 1;

    public CustomVolumeSeekBar(Context context) {
        super(context);
    }

    public CustomVolumeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStep(int step) {
        this.step = step;
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // Selection events are not sent.
        if (eventType != AccessibilityEvent.TYPE_VIEW_SELECTED) {
            super.sendAccessibilityEvent(eventType);
        }
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        super.setOnSeekBarChangeListener(l);
        listener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // Stays -1 with no service or no connected device, which sends touches to the default
        // handling.
        int deviceType = -1;
        if (service != null && service.getConnectedDevice() != null) {
            deviceType = service.getConnectedDevice().getCodecType() & 0xf0;
        }

        // On these device types a tap far from the thumb moves the volume by one step.
        if (deviceType == 0x20 || deviceType == 0x30 || deviceType == 0x60) {

            int width = this.getWidth() - getPaddingLeft() - getPaddingRight();
            float progress = 0;
            // Converts the touch x, less left padding, into a value on the 0..max scale. For a 200
            // px content width and max 30, x = 100 gives 15.
            progress += ((float) (((int) event.getX()) - getPaddingLeft()) / width) * (this.getMax() - 0);

            // Worked out again on every event, so on up the direction comes from where the finger
            // lifts, not from where it went down.
            float forward = progress - getProgress();
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // For max 30 the limit is 3: a tap at 20 with progress 10 starts tracking,
                    // while a tap at 12 is passed to the standard seek bar.
                    if (Math.abs(progress - getProgress()) > touchThreshold * (this.getMax() - 0)) {
                        tracking = true;
                    } else {
                        return super.onTouchEvent(event);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // While tracking, moves are swallowed so the thumb does not follow the finger.
                    if (tracking || super.onTouchEvent(event)) {
                        // Ignore move event
                    } else {
                        return false;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (tracking) {
                        // Only one step is applied, whatever the distance of the tap.
                        moveProgress(forward);
                        tracking = false;
                    } else {
                        boolean value = super.onTouchEvent(event);
                        tracking = false;
                        return value;
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // A tracked gesture is cancelled without telling the base class and without
                    // moving the progress.
                    if (tracking || super.onTouchEvent(event)) {

                    } else {
                        tracking = false;
                        return false;
                    }
                    tracking = false;
                    break;
                default:
                    // Other actions, such as extra pointers, are not handled.
                    return false;
            }

            return true;

        } else {
            return super.onTouchEvent(event);
        }
    }

    private void moveProgress(float forward) {
        // A forward value of 0 counts as a decrease. setProgress clamps the result to the bar's
        // range.
        setProgress(getProgress() + (forward > 0 ? this.step : -this.step));

        if (this.listener != null) {

            // With step 0 the progress does not change, so no progress callback is sent, but step
            // listeners are still told.
            if (this.step != 0){
                listener.onProgressChanged(this, getProgress(), true);
            }

            // Listeners that also implement the step interface learn the direction, even when the
            // progress was already at a limit.
            if (listener instanceof StepChangeListener) {
                StepChangeListener changeListener = (StepChangeListener) listener;

                if (forward > 0) {
                    changeListener.onStepIncreased(this);
                } else {
                    changeListener.onStepDecreased(this);
                }
            }
        }
    }

    /**
     * Extends the standard change listener with direction callbacks, which are raised only for
     * tap-to-step changes.
     */
    public interface StepChangeListener extends SeekBar.OnSeekBarChangeListener {

        void onStepIncreased(CustomVolumeSeekBar seekBar);

        void onStepDecreased(CustomVolumeSeekBar seekBar);
    }
}
