/*
 * Looks up the fragment's views by id in the inflated layout, stores them in its fields and
 * attaches click listeners that forward to the fragment's two handlers. ButterKnife.bind in
 * onCreateView returns this object as the Unbinder, and the fragment calls unbind on it in
 * onDestroyView. unbind nulls the fields and detaches the listeners, and it may run only once.
 */
package com.lge.media.lgxboom.device.groupplay.stereoplay.modify;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lge.media.lgxboom.R;

public class StereoPlayModifyFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a second unbind sees null and throws.
   */
  private StereoPlayModifyFragment target;

  /**
   * Kept only so unbind can remove this listener later.
   */
  private View lrSwitchingView;

  private View disconnectView;

  public StereoPlayModifyFragment_ViewBinding(final StereoPlayModifyFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing from the layout or the view has another type; the message text
    // names the field for that error.
    target.imgViewLeftSpk = Utils.findRequiredViewAsType(source, R.id.img_left_spk, "field 'imgViewLeftSpk'", ImageView.class);
    target.txtViewLeftSpkName = Utils.findRequiredViewAsType(source, R.id.txt_left_spk_name, "field 'txtViewLeftSpkName'", TextView.class);
    target.imgViewLeftSpkOutputStatus = Utils.findRequiredViewAsType(source, R.id.img_left_spk_output_status, "field 'imgViewLeftSpkOutputStatus'", ImageView.class);
    target.imgViewRightSpk = Utils.findRequiredViewAsType(source, R.id.img_right_spk, "field 'imgViewRightSpk'", ImageView.class);
    target.txtViewRightSpkName = Utils.findRequiredViewAsType(source, R.id.txt_right_spk_name, "field 'txtViewRightSpkName'", TextView.class);
    target.imgViewRightSpkOutputStatus = Utils.findRequiredViewAsType(source, R.id.img_right_spk_output_status, "field 'imgViewRightSpkOutputStatus'", ImageView.class);
    // One lookup serves both the field and the click listener.
    view = Utils.findRequiredView(source, R.id.btn_lr_switching, "field 'btnLRSwitching' and method 'OnClickLRSwitching'");
    target.btnLRSwitching = Utils.castView(view, R.id.btn_lr_switching, "field 'btnLRSwitching'", ImageButton.class);
    lrSwitchingView = view;
    // The debouncing listener drops repeated clicks that arrive in quick succession, so a fast
    // double tap sends one swap request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam checks that the clicked view is an ImageButton before calling the handler.
        target.OnClickLRSwitching((ImageButton) Utils.castParam(p0, "doClick", 0, "OnClickLRSwitching", 0, ImageButton.class));
      }
    });
    // The disconnect button gets a listener but no field.
    view = Utils.findRequiredView(source, R.id.btn_disconnect, "method 'OnClickStereoPlayDisconnect'");
    disconnectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClickStereoPlayDisconnect((Button) Utils.castParam(p0, "doClick", 0, "OnClickStereoPlayDisconnect", 0, Button.class));
      }
    });
  }

  @Override
  public void unbind() {
    StereoPlayModifyFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgViewLeftSpk = null;
    target.txtViewLeftSpkName = null;
    target.imgViewLeftSpkOutputStatus = null;
    target.imgViewRightSpk = null;
    target.txtViewRightSpkName = null;
    target.imgViewRightSpkOutputStatus = null;
    target.btnLRSwitching = null;

    // Removing the listeners stops the views from keeping a path back to the fragment's handlers.
    lrSwitchingView.setOnClickListener(null);
    lrSwitchingView = null;
    disconnectView.setOnClickListener(null);
    disconnectView = null;
  }
}
