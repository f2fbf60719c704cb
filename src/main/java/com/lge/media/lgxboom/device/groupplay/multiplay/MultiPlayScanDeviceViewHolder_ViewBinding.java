/*
 * Fills the row holder's three view fields from the row view and clears them again in unbind. A
 * missing or wrongly typed view fails in the constructor with a message naming the field.
 */
package com.lge.media.lgxboom.device.groupplay.multiplay;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lge.media.lgxboom.R;

public class MultiPlayScanDeviceViewHolder_ViewBinding implements Unbinder {
  private MultiPlayScanDeviceViewHolder target;

  public MultiPlayScanDeviceViewHolder_ViewBinding(MultiPlayScanDeviceViewHolder target,
      View source) {
    this.target = target;

    target.checkItem = Utils.findRequiredViewAsType(source, R.id.check_item, "field 'checkItem'", CheckBox.class);
    target.imgViewItem = Utils.findRequiredViewAsType(source, R.id.img_item, "field 'imgViewItem'", ImageView.class);
    target.txtViewItemName = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'txtViewItemName'", TextView.class);
  }

  @Override
  public void unbind() {
    MultiPlayScanDeviceViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before the fields are cleared makes any later unbind throw
    // IllegalStateException.
    this.target = null;

    target.checkItem = null;
    target.imgViewItem = null;
    target.txtViewItemName = null;
  }
}
