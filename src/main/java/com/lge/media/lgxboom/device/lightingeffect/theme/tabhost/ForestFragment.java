/*
 * Shows the Forest theme by playing the fifteen forestImages frames on img_anim and sends press
 * and release commands to the connected device. It relies on FrameAnimationFragment for the
 * layout, the hidden info button and the shared firstFrame, loopCount and frameAnimator state. The
 * animator reports each frame to onFrameChanged, which pauses it on the first callback and again
 * after four loops. A touch-down zeroes loopCount and restarts playback.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme.tabhost;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.widget.LightingEffectAnimator;

public class ForestFragment extends FrameAnimationFragment implements LightingEffectAnimator.FrameListener {
    public static final String EMPTY = "";

    public static ForestFragment newInstance() {
        return new ForestFragment();
    }

    // Pauses after the first frame, and again once more than three loops have played
    @Override
    public void onFrameChanged(int currentFrame, int lastFrame) {
        if (frameAnimator != null) {
            if (firstFrame) {
                // Only the first callback after the view is created pauses here, because the flag
                // is cleared immediately; onDestroyView rearms it.
                firstFrame = false;
                frameAnimator.pause();
            }

            // Counted whenever the frame reported is lastFrame - 1. Example: the fourth such frame
            // makes loopCount 4, and from then on every callback pauses the animator.
            if (currentFrame == lastFrame - 1) {
                loopCount++;
            }

            if (loopCount > 3) {
                frameAnimator.pause();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView6 = super.onCreateView(inflater, container, savedInstanceState);
            rootView6.setContentDescription(getString(R.string.forest) + ", " + getString(R.string.lighting_effect_touch_general_text));
            description = getString(R.string.lighting_effect_touch_general_text);
            // Captured once at view creation and reused by every touch event below.
            final BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
            ImageView gifImageView = rootView6.findViewById(R.id.img_anim);
            frameAnimator = new LightingEffectAnimator(gifImageView, 67L);
            frameAnimator.setImageResIds(forestImages);
            frameAnimator.setFrameListener(this);
            // Playback starts now, but the first frame callback pauses it until the user touches
            // the image.
            frameAnimator.start();
            gifImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (controller != null && controller.getConnectedDevice() != null) {
                                // Press command: command 73 with the two bytes {3, 1}; release
                                // sends {3, 0}.
                                controller.sendSppData(controller.getConnectedDevice().getCodecType(), 73, 2, new byte[]{3, 1});

                                // Restart: pause, clear the loop counter so the limit in
                                // onFrameChanged no longer applies, then start.
                                if (frameAnimator != null) {
                                    frameAnimator.pause();
                                    loopCount = 0;
                                    frameAnimator.start();
                                }
                            }
                            // The event is consumed whether or not a device is connected, so up
                            // and cancel still arrive here.
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            if (controller != null && controller.getConnectedDevice() != null) {
                                controller.sendSppData(controller.getConnectedDevice().getCodecType(), 73, 2, new byte[]{3, 0});
                            }
                            return true;
                    }
                    return false;
                }
            });
        } catch (OutOfMemoryError e) {
            // Logged only; the method still returns rootView6, which may lack the animator setup.
            Logger.getInstance().logInfo(1, e.toString());
        }
        return rootView6;
    }
}
