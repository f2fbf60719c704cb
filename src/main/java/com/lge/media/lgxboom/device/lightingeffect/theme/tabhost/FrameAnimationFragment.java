/*
 * Serves as the shared base for the frame-animation lighting themes. It inflates the common frame
 * animation layout, wires the hidden touch-info button and an empty global layout listener, and
 * holds the state that subclasses drive from their frame callbacks. Subclasses call
 * super.onCreateView first, then create frameAnimator, give it one of the five 15-frame drawable
 * arrays, and use firstFrame and loopCount to pause playback. onDestroyView stops the animator and
 * rearms firstFrame, so a recreated view pauses on its first callback again.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme.tabhost;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.widget.LightingEffectAnimator;

public abstract class FrameAnimationFragment extends LightingEffectFragment {
    /**
     * Each array lists fifteen drawable ids in frame order 1 to 15; being static, they are shared
     * by every instance.
     */
    protected static final int[] partyImages = new int[]{R.drawable.bt_lighting_img_party_1, R.drawable.bt_lighting_img_party_2, R.drawable.bt_lighting_img_party_3, R.drawable.bt_lighting_img_party_4, R.drawable.bt_lighting_img_party_5, R.drawable.bt_lighting_img_party_6, R.drawable.bt_lighting_img_party_7, R.drawable.bt_lighting_img_party_8, R.drawable.bt_lighting_img_party_9, R.drawable.bt_lighting_img_party_10, R.drawable.bt_lighting_img_party_11, R.drawable.bt_lighting_img_party_12, R.drawable.bt_lighting_img_party_13, R.drawable.bt_lighting_img_party_14, R.drawable.bt_lighting_img_party_15};
    protected static final int[] fireworkImages = new int[]{R.drawable.bt_lighting_img_fireworks_1, R.drawable.bt_lighting_img_fireworks_2, R.drawable.bt_lighting_img_fireworks_3, R.drawable.bt_lighting_img_fireworks_4, R.drawable.bt_lighting_img_fireworks_5, R.drawable.bt_lighting_img_fireworks_6, R.drawable.bt_lighting_img_fireworks_7, R.drawable.bt_lighting_img_fireworks_8, R.drawable.bt_lighting_img_fireworks_9, R.drawable.bt_lighting_img_fireworks_10, R.drawable.bt_lighting_img_fireworks_11, R.drawable.bt_lighting_img_fireworks_12, R.drawable.bt_lighting_img_fireworks_13, R.drawable.bt_lighting_img_fireworks_14, R.drawable.bt_lighting_img_fireworks_15};
    protected static final int[] forestImages = new int[]{R.drawable.bt_lighting_img_forest_1, R.drawable.bt_lighting_img_forest_2, R.drawable.bt_lighting_img_forest_3, R.drawable.bt_lighting_img_forest_4, R.drawable.bt_lighting_img_forest_5, R.drawable.bt_lighting_img_forest_6, R.drawable.bt_lighting_img_forest_7, R.drawable.bt_lighting_img_forest_8, R.drawable.bt_lighting_img_forest_9, R.drawable.bt_lighting_img_forest_10, R.drawable.bt_lighting_img_forest_11, R.drawable.bt_lighting_img_forest_12, R.drawable.bt_lighting_img_forest_13, R.drawable.bt_lighting_img_forest_14, R.drawable.bt_lighting_img_forest_15};
    protected static final int[] spaceImages = new int[]{R.drawable.bt_lighting_img_space_1, R.drawable.bt_lighting_img_space_2, R.drawable.bt_lighting_img_space_3, R.drawable.bt_lighting_img_space_4, R.drawable.bt_lighting_img_space_5, R.drawable.bt_lighting_img_space_6, R.drawable.bt_lighting_img_space_7, R.drawable.bt_lighting_img_space_8, R.drawable.bt_lighting_img_space_9, R.drawable.bt_lighting_img_space_10, R.drawable.bt_lighting_img_space_11, R.drawable.bt_lighting_img_space_12, R.drawable.bt_lighting_img_space_13, R.drawable.bt_lighting_img_space_14, R.drawable.bt_lighting_img_space_15};
    protected static final int[] waterImages = new int[]{R.drawable.bt_lighting_img_water_1, R.drawable.bt_lighting_img_water_2, R.drawable.bt_lighting_img_water_3, R.drawable.bt_lighting_img_water_4, R.drawable.bt_lighting_img_water_5, R.drawable.bt_lighting_img_water_6, R.drawable.bt_lighting_img_water_7, R.drawable.bt_lighting_img_water_8, R.drawable.bt_lighting_img_water_9, R.drawable.bt_lighting_img_water_10, R.drawable.bt_lighting_img_water_11, R.drawable.bt_lighting_img_water_12, R.drawable.bt_lighting_img_water_13, R.drawable.bt_lighting_img_water_14, R.drawable.bt_lighting_img_water_15};
    /**
     * True until the first frame callback after a view is created; subclasses clear it and
     * onDestroyView sets it again.
     */
    protected boolean firstFrame = true;
    /**
     * Created by subclasses in their onCreateView and null before that, which is why the frame
     * callbacks and onDestroyView check it.
     */
    protected LightingEffectAnimator frameAnimator;
    /**
     * Counts passes of the frame sequence; subclasses pause once it exceeds 3 and zero it on a
     * touch-down. onDestroyView does not clear it.
     */
    protected int loopCount = 0;

    /**
     * Empty; nothing in these themes depends on pad changes.
     */
    @Override
    public void onPadsChanged() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflated without attaching to container, because onCreateView must return a view
            // that is not yet attached.
            rootView6 = inflater.inflate(R.layout.fragment_lighting_effect_frame_animation, container, false);
            AppUtils.setLayerType(rootView6, View.LAYER_TYPE_SOFTWARE);
            View touch_info_btn = rootView6.findViewById(R.id.touch_info_btn);
            // Hidden, but the click listener still shows description, read at click time so the
            // text a subclass sets after calling this method is used.
            AppUtils.setVisibilityCompat(touch_info_btn, false);
            touch_info_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTouchInfo(description);
                }
            });
            // An empty listener, kept in the inherited layoutListener field and registered on the
            // root view.
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                }
            };
            rootView6.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError during setup is logged and rootView6 is returned as it stands.
            Logger.getInstance().logInfo(1, e.toString());
        }
        return rootView6;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Rearmed so the animator created by the next onCreateView pauses on its first callback
        // again.
        firstFrame = true;
        if (frameAnimator != null) {
            // Stops playback for the destroyed view; the reference stays until a subclass creates
            // a new animator.
            frameAnimator.stop();
        }
    }
}
