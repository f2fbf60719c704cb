/*
 * Binds and releases the five views of a VocalEffectViewHolder. The constructor looks each view up
 * by id in the inflated item and assigns it to the holder's fields, and unbind nulls those fields
 * along with its own target reference. findRequiredView and findRequiredViewAsType throw when an
 * id is missing or has the wrong type, and the message names the field.
 */
package com.lge.media.lgxboom.device.karaoke;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lge.media.lgxboom.R;

public class VocalEffectAdapter$VocalEffectViewHolder_ViewBinding implements Unbinder {
    private VocalEffectAdapter.VocalEffectViewHolder target;

    public VocalEffectAdapter$VocalEffectViewHolder_ViewBinding(
            VocalEffectAdapter.VocalEffectViewHolder target, View source) {
        this.target = target;
        target.selectMark = Utils.findRequiredView(source, R.id.vocal_effect_item_select_mark, "field 'selectMark'");
        target.unSelectMark = Utils.findRequiredView(source, R.id.vocal_effect_item_unselect_mark, "field 'unSelectMark'");
        target.layoutItem = Utils.findRequiredViewAsType(source, R.id.vocal_effect_item_layout, "field 'layoutItem'", LinearLayout.class);
        target.imgViewIcon = Utils.findRequiredViewAsType(source, R.id.vocal_effect_icon, "field 'imgViewIcon'", ImageView.class);
        target.txtViewName = Utils.findRequiredViewAsType(source, R.id.vocal_effect_name, "field 'txtViewName'", TextView.class);
    }

    @Override
    public void unbind() {
        VocalEffectAdapter.VocalEffectViewHolder target = this.target;
        // The first unbind clears target, so any repeat call ends here with an exception.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.selectMark = null;
        target.unSelectMark = null;
        target.layoutItem = null;
        target.imgViewIcon = null;
        target.txtViewName = null;
    }
}
