/*
 * Holds one row's views for the lighting-effect list; the constructor binds the two selection
 * marks, the icon and the name, so code holding the holder reads them directly.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lge.media.lgxboom.R;

public class DeviceLightingEffectViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.item_select_mark)
    View selectMark;
    @BindView(R.id.item_unselect_mark)
    View unSelectMark;
    @BindView(R.id.lighting_effect_icon)
    ImageView imgViewIcon;
    @BindView(R.id.lighting_effect_name)
    TextView txtViewName;

    /**
     * Binding runs once per holder, so recycled rows reuse the views already found.
     */
    public DeviceLightingEffectViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
