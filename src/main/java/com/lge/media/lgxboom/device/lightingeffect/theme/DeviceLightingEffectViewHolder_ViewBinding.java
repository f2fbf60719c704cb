/*
 * Fills and clears the row holder's four view fields. The constructor finds each one by id in the
 * row view, the marks as plain views and the icon and name checked against their types, and unbind
 * nulls them.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lge.media.lgxboom.R;

public class DeviceLightingEffectViewHolder_ViewBinding implements Unbinder {

    private DeviceLightingEffectViewHolder target;

    public DeviceLightingEffectViewHolder_ViewBinding(DeviceLightingEffectViewHolder target, View source) {
        this.target = target;
        // A missing id throws with the field name, so a layout without these views fails when the
        // row is created.
        target.selectMark = Utils.findRequiredView(source, R.id.item_select_mark, "field 'selectMark'");
        target.unSelectMark = Utils.findRequiredView(source, R.id.item_unselect_mark, "field 'unSelectMark'");
        target.imgViewIcon = Utils.findRequiredViewAsType(source, R.id.lighting_effect_icon, "field 'imgViewIcon'", ImageView.class);
        target.txtViewName = Utils.findRequiredViewAsType(source, R.id.lighting_effect_name, "field 'txtViewName'", TextView.class);
    }

    @Override
    public void unbind() {
        DeviceLightingEffectViewHolder target = this.target;
        // Unbinding twice throws, since the first call clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.selectMark = null;
        target.unSelectMark = null;
        target.imgViewIcon = null;
        target.txtViewName = null;
    }
}
