/*
 * Shows the vocal effects in a RecyclerView grid and sends the tapped effect to the connected
 * speaker. onCreateViewHolder and onBindViewHolder delegate to createVocalEffectViewHolder and
 * bindVocalEffectViewHolder. Binding compares each effect's id with the connected device's karaoke
 * index to choose the selected or unselected look. Binding and clicks both use the Bluetooth
 * service from LgxBoomBaseActivity, and they skip all device work while no device is connected.
 * The constructor stores the caller's list as given, without copying it.
 */
package com.lge.media.lgxboom.device.karaoke;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class VocalEffectAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The constructor replaces this initial list with the one it is given.
     */
    private List<VocalEffect> effects = new ArrayList<>();

    public class VocalEffectViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.vocal_effect_icon)
        ImageView imgViewIcon;
        @BindView(R.id.vocal_effect_item_layout)
        LinearLayout layoutItem;
        @BindView(R.id.vocal_effect_item_select_mark)
        View selectMark;
        @BindView(R.id.vocal_effect_name)
        TextView txtViewName;
        @BindView(R.id.vocal_effect_item_unselect_mark)
        View unSelectMark;

        public VocalEffectViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    public VocalEffectAdapter(Context context, List<VocalEffect> effects) {
        this.context = context;
        this.effects = effects;
    }

    /**
     * Sends the two bytes {0, effect id} with the numbers 89 and 2 through sendSppData, tagged
     * with the connected device's codec type. For example, effect id 4 sends the bytes 0 and 4.
     * Ids 0 to 18 fit unchanged in the byte cast.
     */
    private static void sendEffectCommand(BTControllerService service, VocalEffect effect, View view) {
        if (service != null && service.getConnectedDevice() != null && effect != null) {
            service.sendSppData(
                    service.getConnectedDevice().getCodecType(),
                    89,
                    2,
                    new byte[]{(byte) 0, (byte) effect.id});
        }
    }

    public void bindVocalEffectViewHolder(VocalEffectViewHolder holder, int position) {
        // A position past the end or a null entry leaves the holder untouched, so a recycled view
        // keeps its earlier contents.
        if (this.effects.size() > position && this.effects.get(position) != null) {
            VocalEffect effect = this.effects.get(position);
            holder.txtViewName.setText(effect.name);
            BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
            // With no connected device, no selection styling is applied and no icon is set.
            if (!(service == null || service.getConnectedDevice() == null)) {
                String contentDescription;
                // An effect counts as selected when its id equals the device's current karaoke
                // index. For example, index 2 highlights every effect whose id is 2.
                if (effect.id == service.getConnectedDevice().getKaraokeIndex()) {
                    // 0 is View.VISIBLE and 8 is View.GONE.
                    holder.selectMark.setVisibility(0);
                    holder.unSelectMark.setVisibility(8);
                    AppUtils.setBoldTypeface(holder.txtViewName, true);
                    holder.txtViewName.setTextColor(this.context.getResources().getColor(R.color.xboom_highlight));
                    contentDescription = this.context.getString(R.string.label_karaoke_vocal_effect, effect.name);
                    // Screen readers hear the selected label after a comma.
                    holder.txtViewName.setContentDescription(contentDescription + ", " + this.context.getResources().getString(R.string.label_selected));
                    // -1 marks an id with no icon in VocalEffect, and in that case the image from
                    // the previous binding stays.
                    if (effect.focusedIconRes != -1) {
                        holder.imgViewIcon.setImageResource(effect.focusedIconRes);
                    }
                } else {
                    holder.selectMark.setVisibility(8);
                    holder.unSelectMark.setVisibility(0);
                    AppUtils.setBoldTypeface(holder.txtViewName, false);
                    holder.txtViewName.setTextColor(this.context.getResources().getColor(R.color.xboom_secondary_text));
                    contentDescription = this.context.getString(R.string.label_karaoke_vocal_effect, effect.name);
                    holder.txtViewName.setContentDescription(contentDescription);
                    if (effect.normalIconRes != -1) {
                        holder.imgViewIcon.setImageResource(effect.normalIconRes);
                    }
                }
            }
            // The listener keeps the service found at bind time. If that service was null, a tap
            // does nothing until the row is bound again.
            holder.layoutItem.setOnClickListener(view -> sendEffectCommand(service, effect, view));
        }
    }

    @Override
    public int getItemCount() {
        return this.effects.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay stable only while the list order is unchanged.
        return position;
    }

    public VocalEffectViewHolder createVocalEffectViewHolder(ViewGroup parent, int viewType) {
        return new VocalEffectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vocal_effects_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVocalEffectViewHolder((VocalEffectViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVocalEffectViewHolder(parent, viewType);
    }
}
