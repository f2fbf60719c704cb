/*
 * Shows scan results as RecyclerView rows of checkable speakers, each with the model image chosen
 * by MultiPlayBleController and its name, and flips a device's selected flag on tap. The item list
 * is stored by reference, so toggling changes the same ScanDevice objects passed to the
 * constructor.
 */
package com.lge.media.lgxboom.device.groupplay.multiplay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.List;

public class MultiPlayScanAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<ScanDevice> items;

    private MultiPlayBleController controller;
    private MultiPlayView view;

    public MultiPlayScanAdapter(Context context, List<ScanDevice> items, MultiPlayBleController controller, MultiPlayView view) {
        this.context = context;
        this.items = items;

        this.controller = controller;
        this.view = view;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
        // Every row is created as MultiPlayScanDeviceViewHolder, so the cast holds.
        bindItem((MultiPlayScanDeviceViewHolder)holder, position);
    }

    @Override
    public int getItemCount () {
        return items.size();
    }

    public MultiPlayScanDeviceViewHolder createItemViewHolder (ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext()).inflate(R.layout.item_multi_play_scan_result, parent, false);
        return new MultiPlayScanDeviceViewHolder(v);
    }

    public void bindItem (MultiPlayScanDeviceViewHolder holder, int position) {
        // Out-of-range or null positions are left unbound.
        if (items.size() <= position || items.get(position) == null) {
            return;
        }

        // The description is built each time accessibility asks, so it reflects the checkbox then:
        // the name and a comma, plus the selected label when checked.
        holder.itemView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                StringBuilder string = new StringBuilder();
                string.append(context.getString(R.string.label_group_play_searched_speaker, items.get(position).displayName)).append(", "); // 스피커 이름
                if (holder.checkItem.isChecked()) {
                    string.append(context.getString(R.string.label_selected)); // 선택
                }

                info.setContentDescription(string.toString());
            }
        });

        holder.checkItem.setChecked(items.get(position).selected);

        holder.imgViewItem.setImageResource(controller.getMultiIllustRes(items.get(position).deviceNumber));
        holder.txtViewItemName.setText(items.get(position).displayName);
        AppUtils.setLayerType(holder.txtViewItemName, View.LAYER_TYPE_HARDWARE);

        // position is captured at bind time and checked again in onItemClick.
        holder.itemView.setOnClickListener((View v) -> {
            onItemClick(position, holder, v);
        });
    }

    private void onItemClick(int position, MultiPlayScanDeviceViewHolder holder, View v) {
        if (items.size() <= position || items.get(position) == null) {
            return;
        }

        ScanDevice item = items.get(position);

        // XOR with true flips the flag.
        item.selected ^= true;

        if (holder.checkItem != null) {
            holder.checkItem.setChecked(item.selected);
        }

        view.showScanFailed();
    }
}
