/*
 * Binds the multi-play fragment's layout views to its fields and sends clicks on five of them to
 * the fragment's handler methods, then undoes both in unbind. The constructor looks up each
 * required view in the source view and casts it to the field's type, so a missing or wrongly typed
 * view fails at construction with a message naming the field. The five clickable views are also
 * kept in this class's own fields, which lets unbind detach their listeners after the fragment's
 * fields are cleared. unbind may run only once, since it sets target to null and a second call
 * throws.
 */
package com.lge.media.lgxboom.device.groupplay.multiplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lge.media.lgxboom.R;

public class MultiPlayFragment_ViewBinding implements Unbinder {
  /**
   * The bound fragment; it stays set until unbind, and null afterwards marks the bindings as
   * cleared.
   */
  private MultiPlayFragment target;

  /**
   * The five clickable views are held here so unbind can remove their listeners without reading
   * the fragment fields it has just nulled.
   */
  private View checkAllView;
  private View reScanView;
  private View connectView;
  private View scanView;
  private View multiPlayOnView;

  public MultiPlayFragment_ViewBinding(final MultiPlayFragment target, View source) {
    this.target = target;

    target.imgViewMainSpk = Utils.findRequiredViewAsType(source, R.id.img_main_spk, "field 'imgViewMainSpk'", ImageView.class);
    target.imgViewMainSpkBg = Utils.findRequiredViewAsType(source, R.id.img_main_spk_bg, "field 'imgViewMainSpkBg'", ImageView.class);
    target.txtViewMainSpkName = Utils.findRequiredViewAsType(source, R.id.txt_main_spk_name, "field 'txtViewMainSpkName'", TextView.class);
    target.txtViewScanResultFail = Utils.findRequiredViewAsType(source, R.id.txt_scan_result_fail, "field 'txtViewScanResultFail'", TextView.class);
    target.txtViewMultiPlayOffDescription = Utils.findRequiredViewAsType(source, R.id.txt_multi_play_off_description, "field 'txtViewMultiPlayOffDescription'", TextView.class);
    target.layoutScanResult = Utils.findRequiredViewAsType(source, R.id.layout_scan_result, "field 'layoutScanResult'", LinearLayout.class);
    target.txtViewScanResult = Utils.findRequiredViewAsType(source, R.id.txt_scan_result, "field 'txtViewScanResult'", TextView.class);
    View view;
    // The description names both the field and the method, so a missing view's error points to
    // both uses of this id.
    view = Utils.findRequiredView(source, R.id.check_all_item, "field 'checkSelectAll' and method 'onClickAllChecked'");
    target.checkSelectAll = Utils.castView(view, R.id.check_all_item, "field 'checkSelectAll'", CheckBox.class);
    checkAllView = view;
    // The debouncing listener filters out rapid repeat clicks before it calls the fragment's
    // handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onClickAllChecked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_re_scan, "field 'btnReScan' and method 'onClickReScan'");
    target.btnReScan = Utils.castView(view, R.id.btn_re_scan, "field 'btnReScan'", ImageButton.class);
    reScanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onClickReScan();
      }
    });
    target.listViewScanResult = Utils.findRequiredViewAsType(source, R.id.list_scan_result, "field 'listViewScanResult'", RecyclerView.class);
    target.layoutScanningProgress = Utils.findRequiredViewAsType(source, R.id.layout_scan_progress, "field 'layoutScanningProgress'", LinearLayout.class);
    target.layoutSelectSpk = Utils.findRequiredViewAsType(source, R.id.layout_select_spk, "field 'layoutSelectSpk'", LinearLayout.class);
    target.txtViewNumSelectSpk = Utils.findRequiredViewAsType(source, R.id.txt_num_select_spk, "field 'txtViewNumSelectSpk'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_connect, "field 'btnConnect' and method 'onClickMultiPlayConnect'");
    target.btnConnect = Utils.castView(view, R.id.btn_connect, "field 'btnConnect'", Button.class);
    connectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onClickMultiPlayConnect();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_scan, "field 'btnScan' and method 'onClickMultiPlayScan'");
    target.btnScan = Utils.castView(view, R.id.btn_scan, "field 'btnScan'", Button.class);
    scanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onClickMultiPlayScan();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_multi_play_on, "field 'layoutMultiPlayOn' and method 'onClickMultiPlayOnOff'");
    // This field is a plain View, so the found view is assigned without a cast.
    target.layoutMultiPlayOn = view;
    multiPlayOnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.onClickMultiPlayOnOff();
      }
    });
    target.txtViewMultiPlayOn = Utils.findRequiredViewAsType(source, R.id.txt_multi_play_on, "field 'txtViewMultiPlayOn'", TextView.class);
    target.toggleMultiPlayOn = Utils.findRequiredViewAsType(source, R.id.toggle_multi_play_on, "field 'toggleMultiPlayOn'", ToggleButton.class);
  }

  @Override
  public void unbind() {
    // A local copy is taken so target can be nulled first and a repeated call hits the check
    // below.
    MultiPlayFragment target = this.target;
    // A second unbind lands here because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgViewMainSpk = null;
    target.imgViewMainSpkBg = null;
    target.txtViewMainSpkName = null;
    target.txtViewScanResultFail = null;
    target.txtViewMultiPlayOffDescription = null;
    target.layoutScanResult = null;
    target.txtViewScanResult = null;
    target.checkSelectAll = null;
    target.btnReScan = null;
    target.listViewScanResult = null;
    target.layoutScanningProgress = null;
    target.layoutSelectSpk = null;
    target.txtViewNumSelectSpk = null;
    target.btnConnect = null;
    target.btnScan = null;
    target.layoutMultiPlayOn = null;
    target.txtViewMultiPlayOn = null;
    target.toggleMultiPlayOn = null;

    // Removing each listener stops the views from keeping a reference to the fragment through the
    // anonymous listener classes.
    checkAllView.setOnClickListener(null);
    checkAllView = null;
    reScanView.setOnClickListener(null);
    reScanView = null;
    connectView.setOnClickListener(null);
    connectView = null;
    scanView.setOnClickListener(null);
    scanView = null;
    multiPlayOnView.setOnClickListener(null);
    multiPlayOnView = null;
  }
}
