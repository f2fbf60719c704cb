/*
 * Space touch tab: plays spaceImages through a frame animator whose frame callbacks come back to
 * onFrameChanged here. The animation pauses on its first frame. A press on the image sends one SPP
 * message to the connected device and restarts the animation, which pauses again after its fourth
 * pass, and the release sends a second message.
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

public class LightingEffectTouchFragment extends FrameAnimationFragment implements LightingEffectAnimator.FrameListener {

    public static final String DEFAULT_TEXT = "";
    public static LightingEffectTouchFragment newInstance() {
        return new LightingEffectTouchFragment();
    }

    @Override
    public void onFrameChanged(int step, int maxStep) {
        if (this.frameAnimator != null) {
            // firstFrame is cleared on the first callback, so this pause happens once per fragment
            // and leaves the image still until the first press.
            if (this.firstFrame) {
                this.firstFrame = false;
                this.frameAnimator.pause();
            }
            // A loop is counted each time the last frame shows: after a press resets loopCount to
            // 0, the fourth pass takes it to 4, which meets the > 3 test in the same call and
            // pauses.
            if (step == maxStep - 1) {
                this.loopCount++;
            }
            if (this.loopCount > 3) {
                this.frameAnimator.pause();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The view comes from FrameAnimationFragment.onCreateView; the steps below add the
            // text, the animation and the touch handler.
            this.rootView6 = super.onCreateView(inflater, container, savedInstanceState);
            this.rootView6.setContentDescription(getString(R.string.space) + ", " + getString(R.string.lighting_effect_touch_general_text));
            this.description = getString(R.string.lighting_effect_touch_general_text);
            final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
            ImageView imageView = (ImageView) this.rootView6.findViewById(R.id.img_anim);
            this.frameAnimator = new LightingEffectAnimator(imageView, 67);
            this.frameAnimator.setImageResIds(spaceImages);
            this.frameAnimator.setFrameListener(this);
            this.frameAnimator.start();
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Action 0 is ACTION_DOWN; returning true keeps the later events of the
                    // gesture coming to this listener.
                    switch (event.getAction()) {
                        case 0:
                            // The animation restarts only with a device connected; without one the
                            // press is consumed and nothing happens.
                            if (!(btService == null || btService.getConnectedDevice() == null)) {
                                btService.sendSppData(btService.getConnectedDevice().getCodecType(), 73, 2, new byte[]{3, 1});
                                if (frameAnimator != null) {
                                    frameAnimator.pause();
                                    loopCount = 0;
                                    frameAnimator.start();
                                }
                            }
                            return true;
                        // ACTION_UP, ACTION_CANCEL and ACTION_OUTSIDE send the second payload,
                        // while the animation keeps running toward its loop limit.
                        case 1:
                        case 3:
                        case 4:
                            if (!(btService == null || btService.getConnectedDevice() == null)) {
                                btService.sendSppData(btService.getConnectedDevice().getCodecType(), 73, 2, new byte[]{3, 0});
                            }
                            return true;
                        default:
                            return false;
                    }
                }
            });
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError while loading frames is only logged, and rootView6 is returned
            // as far as setup got, possibly null.
            Logger.getInstance().logInfo(1, e.toString());
        }
        return this.rootView6;
    }
}
