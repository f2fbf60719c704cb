/*
 * Connects the fragment's annotated view fields to views in an inflated layout. The constructor
 * looks each one up by id in the source view and casts it to the field's type, and unbind clears
 * them all. The fragment receives this object as its Unbinder from ButterKnife.bind and calls
 * unbind in onDestroyView.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lge.media.lgxboom.R;

public class DeviceLightingEffectFragment_ViewBinding implements Unbinder {

    private DeviceLightingEffectFragment target;

    public DeviceLightingEffectFragment_ViewBinding(DeviceLightingEffectFragment target, View source) {
        this.target = target;
        // Each lookup throws an exception naming the field if the id is missing from the layout or
        // the view has another type.
        target.recyclerViewLightingEffect = Utils.findRequiredViewAsType(source, R.id.recycler_view_lighting_effect, "field 'recyclerViewLightingEffect'", RecyclerView.class);
        target.layoutLightingEffect = Utils.findRequiredViewAsType(source, R.id.container_lighting_effect, "field 'layoutLightingEffect'", FrameLayout.class);
        target.layoutFlashlightSyncSupport = Utils.findRequiredViewAsType(source, R.id.layout_flashlight_sync_support, "field 'layoutFlashlightSyncSupport'", LinearLayout.class);
        target.layoutFlashlightSync = Utils.findRequiredViewAsType(source, R.id.layout_flashlight_sync, "field 'layoutFlashlightSync'", LinearLayout.class);
        target.toggleFlashlightSync = Utils.findRequiredViewAsType(source, R.id.toggle_flashlight_sync, "field 'toggleFlashlightSync'", ToggleButton.class);
    }

    @Override
    public void unbind() {
        DeviceLightingEffectFragment target = this.target;
        // A second unbind throws instead of passing silently, because the first call clears
        // target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerViewLightingEffect = null;
        target.layoutLightingEffect = null;
        target.layoutFlashlightSyncSupport = null;
        target.layoutFlashlightSync = null;
        target.toggleFlashlightSync = null;
    }
}
