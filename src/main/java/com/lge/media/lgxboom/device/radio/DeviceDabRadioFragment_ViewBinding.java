/*
 * Connects DeviceDabRadioFragment to its inflated layout. The constructor finds each view by id in
 * `source` and writes it straight into the fragment's package-private fields, which is why those
 * fields are not private. It also wires four buttons to the fragment's click methods. unbind
 * undoes both steps and may run only once.
 */
package com.lge.media.lgxboom.device.radio;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lge.media.lgxboom.R;

public class DeviceDabRadioFragment_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind. unbind uses it as the guard against being called
     * twice.
     */
    private DeviceDabRadioFragment target;

    /**
     * Holds the clickable views so that unbind can remove their listeners. Prev and next are bound
     * only for clicks and have no fragment field.
     */
    private View viewClearPreset;
    private View viewStorePreset;
    private View viewPrevChannel;
    private View viewNextChannel;

    public DeviceDabRadioFragment_ViewBinding(final DeviceDabRadioFragment target, View source) {
        this.target = target;

        View view;
        target.layoutDabScan = Utils.findRequiredViewAsType(source, R.id.layout_dab_scan, "field 'layoutDabScan'", LinearLayout.class);
        target.layoutDabNormal = Utils.findRequiredViewAsType(source, R.id.layout_dab_normal, "field 'layoutDabNormal'", LinearLayout.class);
        target.txtViewScanProgress = Utils.findRequiredViewAsType(source, R.id.txt_dab_scan_progress, "field 'txtViewScanProgress'", TextView.class);
        target.txtViewScanResult = Utils.findRequiredViewAsType(source, R.id.txt_dab_scan_result, "field 'txtViewScanResult'", TextView.class);
        target.progressBarDabScan = Utils.findRequiredViewAsType(source, R.id.progress_dab_scan, "field 'progressBarDabScan'", ProgressBar.class);
        target.txtViewTotalPreset = Utils.findRequiredViewAsType(source, R.id.txt_total_preset, "field 'txtViewTotalPreset'", TextView.class);
        target.txtViewNoPreset = Utils.findRequiredViewAsType(source, R.id.txt_no_preset, "field 'txtViewNoPreset'", TextView.class);
        // The clear-preset button is both a field and a click target, so the same view is stored
        // in the fragment, kept in viewClearPreset, and given a listener.
        view = Utils.findRequiredView(source, R.id.btn_clear_preset, "field 'btnPresetClear' and method 'onClickClearPreset'");
        target.btnPresetClear = Utils.castView(view, R.id.btn_clear_preset, "field 'btnPresetClear'", Button.class);
        viewClearPreset = view;
        // DebouncingOnClickListener ignores a click that follows another one too quickly, so a
        // fast double tap does not open two confirmation dialogs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickClearPreset();
            }
        });
        target.listViewPreset = Utils.findRequiredViewAsType(source, R.id.list_preset, "field 'listViewPreset'", ListView.class);
        target.txtViewServiceName = Utils.findRequiredViewAsType(source, R.id.txt_service_name, "field 'txtViewServiceName'", TextView.class);
        target.txtViewPtyName = Utils.findRequiredViewAsType(source, R.id.txt_pty_name, "field 'txtViewPtyName'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_store_preset, "field 'btnStorePreset' and method 'onClickStorePreset'");
        target.btnStorePreset = Utils.castView(view, R.id.btn_store_preset, "field 'btnStorePreset'", Button.class);
        viewStorePreset = view;
        // Each tap on the store button reaches onClickStorePreset, which sends command 54 once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickStorePreset();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_prev_channel, "method 'onClickPrevChannel'");
        viewPrevChannel = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickPrevChannel();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_next_channel, "method 'onClickNextChannel'");
        viewNextChannel = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickNextChannel();
            }
        });
    }

    @Override
    public void unbind() {
        DeviceDabRadioFragment target = this.target;
        // A second unbind finds `target` already null and throws. The fragment calls unbind only
        // in onDestroyView, after a null check on its unbinder.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        // After these assignments the fragment's view fields are null until the next onCreateView
        // binds them again.
        target.layoutDabScan = null;
        target.layoutDabNormal = null;
        target.txtViewScanProgress = null;
        target.txtViewScanResult = null;
        target.progressBarDabScan = null;
        target.txtViewTotalPreset = null;
        target.txtViewNoPreset = null;
        target.btnPresetClear = null;
        target.listViewPreset = null;
        target.txtViewServiceName = null;
        target.txtViewPtyName = null;
        target.btnStorePreset = null;

        // Listeners are removed before the references are dropped, so the views no longer point
        // back at the fragment.
        viewClearPreset.setOnClickListener(null);
        viewClearPreset = null;
        viewStorePreset.setOnClickListener(null);
        viewStorePreset = null;
        viewPrevChannel.setOnClickListener(null);
        viewPrevChannel = null;
        viewNextChannel.setOnClickListener(null);
        viewNextChannel = null;
    }
}
