/*
 * Lists stereo partner candidates in a RecyclerView, one row per StereoPlayDevice showing its
 * display name. Tapping a row passes that device's address to the connector's connect method. The
 * list is kept by reference, not copied, so changes the caller makes show once the adapter is
 * notified.
 */
package com.lge.media.lgxboom.device.groupplay.stereoplay.create;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.device.groupplay.stereoplay.StereoPlayDevice;

import java.util.List;

public class StereoPlayScanAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<StereoPlayDevice> items;
    /**
     * May be null, in which case taps do nothing.
     */
    private StereoPlayConnector listener;

    public StereoPlayScanAdapter(Context context, List<StereoPlayDevice> items,
                                 StereoPlayConnector listener) {

        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Position is the one captured at bind time; the bounds and null checks keep a tap on a stale
     * row from throwing.
     */
    private void onItemClick(int position, View view) {
        if (listener != null && items.size() > position && items.get(position) != null) {
            listener.connect(items.get(position).address);
        }
    }

    public StereoPlayScanDeviceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_stereo_play_scan_result, parent, false);
        return new StereoPlayScanDeviceViewHolder(itemView);
    }

    public void bindViewHolder(StereoPlayScanDeviceViewHolder holder, int position) {
        // Auto-sizes the connect button text from 9 to 11 in steps of 1, reapplied on every bind.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.btnConnect, 9, 11, 1, 1);

        // With an out-of-range or null item, the holder keeps the text and click listener from an
        // earlier bind.
        if (items.size() > position && items.get(position) != null) {
            holder.txtViewItemName.setText(items.get(position).displayName);

            holder.itemView.setOnClickListener(v -> onItemClick(position, v));
            holder.itemView.setContentDescription(
                    context.getString(R.string.label_stereo_play_connect_speaker,
                            items.get(position).displayName));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from onCreateViewHolder through
        // inflateViewHolder.
        bindViewHolder((StereoPlayScanDeviceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
