/*
 * Holds the checkbox, icon and name views of one scanned-device row in the result list. The
 * constructor passes the row view to ButterKnife, which fills the three annotated fields.
 */
package com.lge.media.lgxboom.device.groupplay.multiplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lge.media.lgxboom.R;

public class MultiPlayScanDeviceViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.check_item)
    CheckBox checkItem;

    @BindView(R.id.img_item)
    ImageView imgViewItem;

    @BindView(R.id.txt_name)
    TextView txtViewItemName;

    public MultiPlayScanDeviceViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
