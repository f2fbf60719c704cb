/*
 * Binds MultiJukeBoxFragment's views and click handlers from an inflated layout and undoes the
 * binding in unbind. The constructor assigns four view fields on the target and attaches
 * debouncing listeners that call OnClickAllCheck, OnClickDelete and OnClickAddDone. The three
 * clickable views are kept here so unbind can detach their listeners. Every lookup is required, so
 * a layout lacking any of these ids fails while the binding is constructed.
 */
package com.lge.media.lgxboom.device.multijukebox;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lge.media.lgxboom.R;

public class MultiJukeBoxFragment_ViewBinding implements Unbinder {

	/**
	 * Set by the constructor and cleared by unbind; null means the bindings have already been
	 * released.
	 */
	private MultiJukeBoxFragment target;

	private View checkAllView;
	private View deleteButtonView;
	private View doneButtonView;

	public MultiJukeBoxFragment_ViewBinding(MultiJukeBoxFragment target, View source) {

		this.target = target;

		target.layoutMultiJukeBoxAdd =
				Utils.findRequiredView(source, R.id.layout_multi_jukebox_add, "field 'layoutMultiJukeBoxAdd'");

		// One view is both the checkAllItem field and a click target, so it is found once and then
		// cast to CheckBox.
		View temp = Utils.findRequiredView(source, R.id.check_all_item, "field 'checkAllItem' and method 'OnClickAllCheck'");

		target.checkAllItem = Utils.castView(temp, R.id.check_all_item, "field 'checkAllItem'", CheckBox.class);

		checkAllView = temp;

		// The debouncing listener suppresses rapid repeat taps, so OnClickAllCheck is not run
		// twice for a double tap.
		checkAllView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.OnClickAllCheck();
			}
		});

		target.txtViewNumCheckItem =
				Utils.findRequiredViewAsType(source, R.id.txt_num_check_item, "field 'txtViewNumCheckItem'", TextView.class);

		target.layoutMultiJukeBoxHead =
				Utils.findRequiredView(source, R.id.mjb_header_panel_layout, "field 'layoutMultiJukeBoxHead'");

		temp = Utils.findRequiredView(source, R.id.btn_delete, "method 'OnClickDelete'");

		deleteButtonView = temp;

		deleteButtonView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.OnClickDelete();
			}
		});

		temp = Utils.findRequiredView(source, R.id.btn_done, "method 'OnClickAddDone'");

		doneButtonView = temp;

		doneButtonView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.OnClickAddDone();
			}
		});

	}

	/**
	 * A second call throws IllegalStateException because target is already null. Nulling the
	 * fields and removing the listeners stops the views from calling into the fragment after
	 * unbinding.
	 */
	@Override
	public void unbind() {

		MultiJukeBoxFragment target = this.target;

		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		this.target = null;

		target.layoutMultiJukeBoxAdd = null;
		target.checkAllItem = null;
		target.txtViewNumCheckItem = null;
		target.layoutMultiJukeBoxHead = null;

		checkAllView.setOnClickListener(null);
		checkAllView = null;

		deleteButtonView.setOnClickListener(null);
		deleteButtonView = null;

		doneButtonView.setOnClickListener(null);
		doneButtonView = null;

	}

}
