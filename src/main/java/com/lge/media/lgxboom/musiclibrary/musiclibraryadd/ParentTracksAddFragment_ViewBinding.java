package com.lge.media.lgxboom.musiclibrary.musiclibraryadd;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lge.media.lgxboom.R;

/**
 * Wires the fragment's views and click handlers, and clears them on unbind.
 */
public class ParentTracksAddFragment_ViewBinding implements Unbinder {
    private ParentTracksAddFragment target;

    private View checkAllView;

    private View doneView;

    public ParentTracksAddFragment_ViewBinding(final ParentTracksAddFragment target, View source) {
        this.target = target;

        target.layoutMultiJukeBoxAdd = Utils.findRequiredView(source, R.id.layout_multi_jukebox_add, "field 'layoutMultiJukeBoxAdd'");
        // One view supplies both the checkbox field and its click handler.
        View view = Utils.findRequiredView(source, R.id.check_all_item, "field 'checkAllItem' and method 'OnClickAllCheck'");
        target.checkAllItem = Utils.castView(view, R.id.check_all_item, "field 'checkAllItem'", CheckBox.class);
        checkAllView = view;
        // Debouncing drops rapid repeat taps so check-all does not run twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.OnClickAllCheck();
            }
        });
        target.txtViewNumCheckItem = Utils.findRequiredViewAsType(source, R.id.txt_num_check_item, "field 'txtViewNumCheckItem'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_done, "method 'OnClickAddDone'");
        doneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.OnClickAddDone();
            }
        });
    }

    @Override
    public void unbind() {
        ParentTracksAddFragment target = this.target;
        // A second unbind is an error, so the state must be cleared only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.layoutMultiJukeBoxAdd = null;
        target.checkAllItem = null;
        target.txtViewNumCheckItem = null;

        // Listeners are removed so the views no longer call into the fragment.
        checkAllView.setOnClickListener(null);
        checkAllView = null;
        doneView.setOnClickListener(null);
        doneView = null;
    }
}
