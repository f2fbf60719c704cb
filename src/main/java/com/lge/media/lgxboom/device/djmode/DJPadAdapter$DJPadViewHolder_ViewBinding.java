/*
 * Fills a DJPadViewHolder's button field from its row view when constructed, and unbind clears
 * that field and its own target reference; a second unbind throws because the target is already
 * null.
 */
package com.lge.media.lgxboom.device.djmode;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;

import com.lge.media.lgxboom.R;

public class DJPadAdapter$DJPadViewHolder_ViewBinding implements Unbinder {
  private DJPadAdapter.DJPadViewHolder target;

  public DJPadAdapter$DJPadViewHolder_ViewBinding(DJPadAdapter.DJPadViewHolder target, View source) {
    this.target = target;
    target.btnDJPad = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.item_dj_pro_pad, "field 'btnDJPad'", Button.class);
  }
  
  @Override
  public void unbind() {
    DJPadAdapter.DJPadViewHolder target = this.target;
    if (target != null) {
      this.target = null;
      target.btnDJPad = null;
      return;
    } 
    throw new IllegalStateException("Bindings already cleared.");
  }
}
