/*
 * Holds the name label and connect button of one scan-result row, bound by ButterKnife when the
 * holder is built from the row view.
 */
package com.lge.media.lgxboom.device.groupplay.stereoplay.create;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lge.media.lgxboom.R;

public class StereoPlayScanDeviceViewHolder extends RecyclerView.ViewHolder {

	@BindView(R.id.txt_name)
	TextView txtViewItemName;

	@BindView(R.id.btn_connect)
	Button btnConnect;

	/**
	 * Constructor that binds the item views.
     */
	public StereoPlayScanDeviceViewHolder(View itemView) {
		super(itemView);
		ButterKnife.bind(this, itemView);
	}
}
