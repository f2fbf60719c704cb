/*
 * Connects SongsAddFragment's three view fields and two click handlers to views in its inflated
 * layout. The constructor finds each view by id with ButterKnife's required lookups and casts the
 * checkbox and text view to their types. It attaches DebouncingOnClickListeners that call
 * OnClickAllCheck and OnClickAddDone. unbind reverses all of this and may run only once.
 */
package com.lge.media.lgxboom.musiclibrary.musiclibraryadd.songs;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lge.media.lgxboom.R;

public class SongsAddFragment_ViewBinding implements Unbinder {
    private SongsAddFragment target;

    /**
     * Views that own the click listeners are kept so that unbind can detach the listeners.
     */
    private View checkAllView;
    private View doneView;

    public SongsAddFragment_ViewBinding(SongsAddFragment target, View source) {
        this.target = target;

        target.layoutMultiJukeBoxAdd = Utils.findRequiredView(source, R.id.layout_multi_jukebox_add, "field 'layoutMultiJukeBoxAdd'");
        View view;
        view = Utils.findRequiredView(source, R.id.check_all_item, "field 'checkAllItem' and method 'OnClickAllCheck'");
        target.checkAllItem = Utils.castView(view, R.id.check_all_item, "field 'checkAllItem'", CheckBox.class);
        checkAllView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.OnClickAllCheck();
            }
        });
        target.txtViewNumCheckItem = Utils.findRequiredViewAsType(source, R.id.txt_num_check_item, "field 'txtViewNumCheckItem'", TextView.class);
        // btn_done is held by no fragment field; only its click listener is bound.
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
        SongsAddFragment target = this.target;
        // A null target means unbind has already run, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // The fields are cleared so the fragment holds no views after its view is destroyed.
        target.layoutMultiJukeBoxAdd = null;
        target.checkAllItem = null;
        target.txtViewNumCheckItem = null;

        // Removing the listeners stops the views from calling the fragment after unbinding.
        checkAllView.setOnClickListener(null);
        checkAllView = null;
        doneView.setOnClickListener(null);
        doneView = null;
    }
}
