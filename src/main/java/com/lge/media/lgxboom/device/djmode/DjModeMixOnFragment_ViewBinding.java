/*
 * Wires a DjModeMixOnFragment to its inflated layout: the constructor finds each required view in
 * source, assigns it to the fragment's fields with a type check, and attaches click listeners that
 * forward to the fragment's handler methods. Every view given a listener is also kept in a private
 * field here, because unbind needs it to remove that listener after the fragment's fields are
 * nulled. unbind works once per binding; a second call throws. Several buttons share one handler,
 * so those handlers learn which button was tapped only from the view they receive.
 */
package com.lge.media.lgxboom.device.djmode;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;

import com.lge.media.lgxboom.R;

public class DjModeMixOnFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind and used to detect a repeated unbind; the click listeners capture the
   * constructor's target parameter instead, so they are stopped by detaching them, not by clearing
   * this field.
   */
  private DjModeMixOnFragment target;
  
  /**
   * Each view field below holds a view that got a listener, including the left info layout and
   * close button, which fill no fragment field, so unbind can clear their listeners.
   */
  private View viewRightInfoLayout;
  
  private View viewCueSetLeft;
  
  private View viewCueMoveLeft;
  
  private View viewCueSetRight;
  
  private View viewCueMoveRight;
  
  private View viewRealDJ;
  
  private View viewSoundFx;
  
  private View viewFxPadSixPad1;
  
  private View viewFxPadSixPad2;
  
  private View viewFxPadSixPad3;
  
  private View viewFxPadSixPad4;
  
  private View viewFxPadSixPad5;
  
  private View viewFxPadSixPad6;
  
  private View viewLeftInfoLayout;
  
  private View viewCloseFxPad;

  /**
   * source must be the root of the fragment's inflated layout; a missing id makes findRequiredView
   * throw with the quoted field or method description in its message, and a view of the wrong
   * class makes castView throw.
   */
  public DjModeMixOnFragment_ViewBinding(DjModeMixOnFragment target, View source) {
    this.target = target;
    // layoutTop and layoutMiddle are typed as plain View, so no cast is needed.
    target.layoutTop = butterknife.internal.Utils.findRequiredView(source, R.id.layout_top, "field 'layoutTop'");
    target.layoutMiddle = butterknife.internal.Utils.findRequiredView(source, R.id.layout_middle, "field 'layoutMiddle'");
    // This view both fills layoutRightInfo and takes a click handler, so the one lookup names
    // both.
    View view = butterknife.internal.Utils.findRequiredView(source, R.id.dj_mix_on_right_info_layout, "field 'layoutRightInfo' and method 'onClickRightInfoLayout'");
    target.layoutRightInfo = view;
    this.viewRightInfoLayout = view;
    // ButterKnife's debouncing wrapper drops a tap that arrives while an earlier tap is still
    // being cleared, before doClick runs.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            // castParam checks that the tapped view is a ViewGroup and throws, naming
            // onClickRightInfoLayout, if it is not.
            target.onClickRightInfoLayout((ViewGroup) butterknife.internal.Utils.castParam(v, "doClick", 0, "onClickRightInfoLayout", 0, ViewGroup.class));
          }
        });
    target.layoutCue = butterknife.internal.Utils.findRequiredView(source, R.id.layout_cue, "field 'layoutCue'");
    // The left and right cue set buttons both go to onClickCueSet, which sees which one was tapped
    // only through its ImageButton argument.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_cue_set_left, "field 'btnCueSetLeft' and method 'onClickCueSet'");
    // castView reuses the view just found and adds only the ImageButton type check.
    target.btnCueSetLeft = butterknife.internal.Utils.castView(view, R.id.btn_cue_set_left, "field 'btnCueSetLeft'", ImageButton.class);
    this.viewCueSetLeft = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickCueSet((ImageButton) butterknife.internal.Utils.castParam(v, "doClick", 0, "onClickCueSet", 0, ImageButton.class));
          }
        });
    // The left and right cue move buttons likewise share onClickCueMove.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_cue_move_left, "field 'btnCueMoveLeft' and method 'onClickCueMove'");
    target.btnCueMoveLeft = butterknife.internal.Utils.castView(view, R.id.btn_cue_move_left, "field 'btnCueMoveLeft'", ImageButton.class);
    this.viewCueMoveLeft = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickCueMove((ImageButton) butterknife.internal.Utils.castParam(v, "doClick", 0, "onClickCueMove", 0, ImageButton.class));
          }
        });
    // Same shape as the left cue set binding, with the right-hand id and field.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_cue_set_right, "field 'btnCueSetRight' and method 'onClickCueSet'");
    target.btnCueSetRight = butterknife.internal.Utils.castView(view, R.id.btn_cue_set_right, "field 'btnCueSetRight'", ImageButton.class);
    this.viewCueSetRight = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickCueSet((ImageButton) butterknife.internal.Utils.castParam(v, "doClick", 0, "onClickCueSet", 0, ImageButton.class));
          }
        });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_cue_move_right, "field 'btnCueMoveRight' and method 'onClickCueMove'");
    target.btnCueMoveRight = butterknife.internal.Utils.castView(view, R.id.btn_cue_move_right, "field 'btnCueMoveRight'", ImageButton.class);
    this.viewCueMoveRight = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickCueMove((ImageButton) butterknife.internal.Utils.castParam(v, "doClick", 0, "onClickCueMove", 0, ImageButton.class));
          }
        });
    // btnRealDJ is both a fragment field and the source of onClickRealDJ taps.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_real_dj, "field 'btnRealDJ' and method 'onClickRealDJ'");
    target.btnRealDJ = butterknife.internal.Utils.castView(view, R.id.btn_real_dj, "field 'btnRealDJ'", Button.class);
    this.viewRealDJ = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickRealDJ((Button) butterknife.internal.Utils.castParam(v, "doClick", 0, "onClickRealDJ", 0, Button.class));
          }
        });
    // layoutSoundFxBtn gets no listener; taps reach onClickOpenFxPad only through btnSoundFx.
    target.layoutSoundFxBtn = butterknife.internal.Utils.findRequiredView(source, R.id.layout_sound_fx_btn, "field 'layoutSoundFxBtn'");
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_sound_fx, "field 'btnSoundFx' and method 'onClickOpenFxPad'");
    target.btnSoundFx = butterknife.internal.Utils.castView(view, R.id.btn_sound_fx, "field 'btnSoundFx'", Button.class);
    this.viewSoundFx = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickOpenFxPad((Button) butterknife.internal.Utils.castParam(v, "doClick", 0, "onClickOpenFxPad", 0, Button.class));
          }
        });
    // The title, name and value text views and the seek bar are fields only, with no listeners
    // attached by this binding.
    target.txtViewSoundFxTitle = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.txt_sound_fx_title, "field 'txtViewSoundFxTitle'", TextView.class);
    target.layoutSoundFx = butterknife.internal.Utils.findRequiredView(source, R.id.layout_sound_fx, "field 'layoutSoundFx'");
    target.txtViewSoundFxName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.txt_fx_name, "field 'txtViewSoundFxName'", TextView.class);
    target.seekBarSoundFx = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.seekbar_fx_pad, "field 'seekBarSoundFx'", SeekBar.class);
    target.txtViewSoundFxValue = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.txt_fx_value, "field 'txtViewSoundFxValue'", TextView.class);
    // All six fx pad buttons, numbered 1 to 6, call onClickFxPad with the tapped Button, and each
    // also fills its own numbered field.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_fx_pad_sixpad_1, "field 'btnFxPadSixPad1' and method 'onClickFxPad'");
    target.btnFxPadSixPad1 = butterknife.internal.Utils.castView(view, R.id.btn_fx_pad_sixpad_1, "field 'btnFxPadSixPad1'", Button.class);
    this.viewFxPadSixPad1 = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickFxPad((Button) butterknife.internal.Utils.castParam(v, "doClick", 0, "onClickFxPad", 0, Button.class));
          }
        });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_fx_pad_sixpad_2, "field 'btnFxPadSixPad2' and method 'onClickFxPad'");
    target.btnFxPadSixPad2 = butterknife.internal.Utils.castView(view, R.id.btn_fx_pad_sixpad_2, "field 'btnFxPadSixPad2'", Button.class);
    this.viewFxPadSixPad2 = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickFxPad((Button) butterknife.internal.Utils.castParam(v, "doClick", 0, "onClickFxPad", 0, Button.class));
          }
        });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_fx_pad_sixpad_3, "field 'btnFxPadSixPad3' and method 'onClickFxPad'");
    target.btnFxPadSixPad3 = butterknife.internal.Utils.castView(view, R.id.btn_fx_pad_sixpad_3, "field 'btnFxPadSixPad3'", Button.class);
    this.viewFxPadSixPad3 = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickFxPad((Button) butterknife.internal.Utils.castParam(v, "doClick", 0, "onClickFxPad", 0, Button.class));
          }
        });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_fx_pad_sixpad_4, "field 'btnFxPadSixPad4' and method 'onClickFxPad'");
    target.btnFxPadSixPad4 = butterknife.internal.Utils.castView(view, R.id.btn_fx_pad_sixpad_4, "field 'btnFxPadSixPad4'", Button.class);
    this.viewFxPadSixPad4 = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickFxPad((Button) butterknife.internal.Utils.castParam(v, "doClick", 0, "onClickFxPad", 0, Button.class));
          }
        });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_fx_pad_sixpad_5, "field 'btnFxPadSixPad5' and method 'onClickFxPad'");
    target.btnFxPadSixPad5 = butterknife.internal.Utils.castView(view, R.id.btn_fx_pad_sixpad_5, "field 'btnFxPadSixPad5'", Button.class);
    this.viewFxPadSixPad5 = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickFxPad((Button) butterknife.internal.Utils.castParam(v, "doClick", 0, "onClickFxPad", 0, Button.class));
          }
        });
    // The last pad binding; its view is kept in viewFxPadSixPad6, which unbind detaches.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_fx_pad_sixpad_6, "field 'btnFxPadSixPad6' and method 'onClickFxPad'");
    target.btnFxPadSixPad6 = butterknife.internal.Utils.castView(view, R.id.btn_fx_pad_sixpad_6, "field 'btnFxPadSixPad6'", Button.class);
    this.viewFxPadSixPad6 = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickFxPad((Button) butterknife.internal.Utils.castParam(v, "doClick", 0, "onClickFxPad", 0, Button.class));
          }
        });
    // layoutFxPadState is a field only.
    target.layoutFxPadState = butterknife.internal.Utils.findRequiredView(source, R.id.layout_fx_pad_state, "field 'layoutFxPadState'");
    // The left info layout binds only the onClickLeftInfoLayout method; the fragment gets no field
    // for it, so this binding's field is the only reference kept.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.dj_mix_on_left_info_layout, "method 'onClickLeftInfoLayout'");
    this.viewLeftInfoLayout = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickLeftInfoLayout((ViewGroup) butterknife.internal.Utils.castParam(v, "doClick", 0, "onClickLeftInfoLayout", 0, ViewGroup.class));
          }
        });
    // The close button is likewise method-only and is cast to ImageButton when tapped.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btn_close_fx_pad, "method 'onClickCloseFxPad'");
    this.viewCloseFxPad = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onClickCloseFxPad((ImageButton) butterknife.internal.Utils.castParam(v, "doClick", 0, "onClickCloseFxPad", 0, ImageButton.class));
          }
        });
  }
  
  /**
   * The first call clears the fragment's fields, then detaches and drops every stored listener
   * view; a second call finds target null and throws.
   */
  @Override
  public void unbind() {
    DjModeMixOnFragment target = this.target;
    if (target != null) {
      // Cleared first, so any later call falls through to the exception.
      this.target = null;
      // Nulls every fragment field the constructor set, so the fragment keeps no references to the
      // layout's views.
      target.layoutTop = null;
      target.layoutMiddle = null;
      target.layoutRightInfo = null;
      target.layoutCue = null;
      target.btnCueSetLeft = null;
      target.btnCueMoveLeft = null;
      target.btnCueSetRight = null;
      target.btnCueMoveRight = null;
      target.btnRealDJ = null;
      target.layoutSoundFxBtn = null;
      target.btnSoundFx = null;
      target.txtViewSoundFxTitle = null;
      target.layoutSoundFx = null;
      target.txtViewSoundFxName = null;
      target.seekBarSoundFx = null;
      target.txtViewSoundFxValue = null;
      target.btnFxPadSixPad1 = null;
      target.btnFxPadSixPad2 = null;
      target.btnFxPadSixPad3 = null;
      target.btnFxPadSixPad4 = null;
      target.btnFxPadSixPad5 = null;
      target.btnFxPadSixPad6 = null;
      target.layoutFxPadState = null;
      // Each listener is removed before its view reference is dropped, since the stored view
      // fields are this binding's only handles for that.
      this.viewRightInfoLayout.setOnClickListener(null);
      this.viewRightInfoLayout = null;
      this.viewCueSetLeft.setOnClickListener(null);
      this.viewCueSetLeft = null;
      this.viewCueMoveLeft.setOnClickListener(null);
      this.viewCueMoveLeft = null;
      this.viewCueSetRight.setOnClickListener(null);
      this.viewCueSetRight = null;
      this.viewCueMoveRight.setOnClickListener(null);
      this.viewCueMoveRight = null;
      this.viewRealDJ.setOnClickListener(null);
      this.viewRealDJ = null;
      this.viewSoundFx.setOnClickListener(null);
      this.viewSoundFx = null;
      this.viewFxPadSixPad1.setOnClickListener(null);
      this.viewFxPadSixPad1 = null;
      this.viewFxPadSixPad2.setOnClickListener(null);
      this.viewFxPadSixPad2 = null;
      this.viewFxPadSixPad3.setOnClickListener(null);
      this.viewFxPadSixPad3 = null;
      this.viewFxPadSixPad4.setOnClickListener(null);
      this.viewFxPadSixPad4 = null;
      this.viewFxPadSixPad5.setOnClickListener(null);
      this.viewFxPadSixPad5 = null;
      this.viewFxPadSixPad6.setOnClickListener(null);
      this.viewFxPadSixPad6 = null;
      // The method-only views are detached here too, even though the fragment never held them.
      this.viewLeftInfoLayout.setOnClickListener(null);
      this.viewLeftInfoLayout = null;
      this.viewCloseFxPad.setOnClickListener(null);
      this.viewCloseFxPad = null;
      return;
    } 
    // Reached only when an earlier unbind has already nulled target.
    throw new IllegalStateException("Bindings already cleared.");
  }
}
