/*
 * Connects StereoPlayCreateFragment's annotated fields to views in the inflated layout and routes
 * re-scan button clicks to onClickReScan. unbind reverses this once, when the fragment's view is
 * destroyed.
 */
package com.lge.media.lgxboom.device.groupplay.stereoplay.create;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lge.media.lgxboom.R;

public class StereoPlayCreateFragment_ViewBinding implements Unbinder {
  private StereoPlayCreateFragment target;

  private View viewBtnReScan;

  public StereoPlayCreateFragment_ViewBinding(final StereoPlayCreateFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup is required, so a missing id or a wrong view type throws at bind time and names
    // the field in the message.
    target.imgViewMainSpk = Utils.findRequiredViewAsType(source, R.id.img_main_spk, "field 'imgViewMainSpk'", ImageView.class);
    target.txtViewMainSpkName = Utils.findRequiredViewAsType(source, R.id.txt_main_spk_name, "field 'txtViewMainSpkName'", TextView.class);
    target.txtViewScanResultFail = Utils.findRequiredViewAsType(source, R.id.txt_scan_result_fail, "field 'txtViewScanResultFail'", TextView.class);
    target.layoutScanResult = Utils.findRequiredViewAsType(source, R.id.layout_scan_result, "field 'layoutScanResult'", LinearLayout.class);
    target.txtViewScanResult = Utils.findRequiredViewAsType(source, R.id.txt_scan_result, "field 'txtViewScanResult'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_re_scan, "field 'btnReScan' and method 'onClickReScan'");
    target.btnReScan = Utils.castView(view, R.id.btn_re_scan, "field 'btnReScan'", Button.class);
    // The button is kept separately so unbind can remove its click listener after the target
    // fields are nulled.
    viewBtnReScan = view;
    // The debouncing listener drops a repeat click that arrives before the previous one is reset,
    // so one tap starts one scan.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // castParam casts the clicked view to Button to match onClickReScan's parameter.
        target.onClickReScan(Utils.castParam(v, "doClick", 0, "onClickReScan", 0, Button.class));
      }
    });
    target.listViewScanResult = Utils.findRequiredViewAsType(source, R.id.list_scan_result, "field 'listViewScanResult'", RecyclerView.class);
    target.layoutScanningProgress = Utils.findRequiredViewAsType(source, R.id.layout_scan_progress, "field 'layoutScanningProgress'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    StereoPlayCreateFragment target = this.target;
    // A second unbind throws, because target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgViewMainSpk = null;
    target.txtViewMainSpkName = null;
    target.txtViewScanResultFail = null;
    target.layoutScanResult = null;
    target.txtViewScanResult = null;
    target.btnReScan = null;
    target.listViewScanResult = null;
    target.layoutScanningProgress = null;

    // Removing the listener stops a late click from reaching the fragment after its views were
    // released.
    viewBtnReScan.setOnClickListener(null);
    viewBtnReScan = null;
  }
}
