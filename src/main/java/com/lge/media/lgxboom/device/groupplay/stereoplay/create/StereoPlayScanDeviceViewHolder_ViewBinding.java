/*
 * Assigns the row's name text and connect button to the holder's fields and clears them on unbind;
 * no click handling is attached here.
 */
package com.lge.media.lgxboom.device.groupplay.stereoplay.create;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lge.media.lgxboom.R;

public class StereoPlayScanDeviceViewHolder_ViewBinding implements Unbinder {
  private StereoPlayScanDeviceViewHolder target;

  public StereoPlayScanDeviceViewHolder_ViewBinding(StereoPlayScanDeviceViewHolder target,
      View source) {
    this.target = target;

    // Both lookups are required and typed, so binding throws if the row layout lacks either id or
    // holds the wrong view type.
    target.txtViewItemName = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'txtViewItemName'", TextView.class);
    target.btnConnect = Utils.findRequiredViewAsType(source, R.id.btn_connect, "field 'btnConnect'", Button.class);
  }

  @Override
  public void unbind() {
    StereoPlayScanDeviceViewHolder target = this.target;
    // Unbinding twice throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtViewItemName = null;
    target.btnConnect = null;
  }
}
