/*
 * Binds GroupPlayFragment's annotated view fields to views in its inflated layout and clears them
 * again on unbind. The constructor looks up each id with Utils.findRequiredView or
 * findRequiredViewAsType, which throw if a view is missing or of the wrong type. unbind nulls
 * every bound field, and a second call throws.
 */
package com.lge.media.lgxboom.device.groupplay;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lge.media.lgxboom.R;

public class GroupPlayFragment_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind. A null value marks bindings already released.
     */
    private GroupPlayFragment target;

    public GroupPlayFragment_ViewBinding(GroupPlayFragment target, View source) {
        this.target = target;

        target.layoutStereoPlaySelect = Utils.findRequiredViewAsType(source, R.id.stereo_play_select_layout, "field 'layoutStereoPlaySelect'", LinearLayout.class);
        target.layoutMultiPlaySelect = Utils.findRequiredViewAsType(source, R.id.multi_play_select_layout, "field 'layoutMultiPlaySelect'", LinearLayout.class);
        target.layoutGroupPlay = Utils.findRequiredViewAsType(source, R.id.layout_group_play, "field 'layoutGroupPlay'", LinearLayout.class);
        target.layoutPermissionError = Utils.findRequiredViewAsType(source, R.id.layout_permission_error, "field 'layoutPermissionError'", LinearLayout.class);
        target.txtViewGoToPermissionSetting = Utils.findRequiredViewAsType(source, R.id.txt_go_to_permission_settings, "field 'txtViewGoToPermissionSetting'", TextView.class);
        target.txtViewGoToLocationSetting = Utils.findRequiredViewAsType(source, R.id.txt_go_to_location_settings, "field 'txtViewGoToLocationSetting'", TextView.class);
        // The divider is bound as a plain View, so no type check applies to it.
        target.viewLineGroupPlay = Utils.findRequiredView(source, R.id.line_group_play, "field 'viewLineGroupPlay'");
    }

    @Override
    public void unbind() {
        GroupPlayFragment target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields are nulled, so a repeated unbind fails fast instead of running
        // twice.
        this.target = null;

        target.layoutStereoPlaySelect = null;
        target.layoutMultiPlaySelect = null;
        target.layoutGroupPlay = null;
        target.layoutPermissionError = null;
        target.txtViewGoToPermissionSetting = null;
        target.txtViewGoToLocationSetting = null;
        target.viewLineGroupPlay = null;
    }
}
