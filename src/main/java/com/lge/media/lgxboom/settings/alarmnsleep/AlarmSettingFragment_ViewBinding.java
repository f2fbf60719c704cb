/*
 * Wires an AlarmSettingFragment to its inflated layout. The constructor looks up each required
 * view under source, stores the layouts and text views in the fragment's fields, and attaches
 * listeners that forward touches and clicks to the fragment's handler methods. The binding keeps
 * its own reference to every view that got a listener, so unbind can detach them later. It is
 * built once after the layout exists and unbound exactly once; a second unbind throws because the
 * first one clears target.
 */
package com.lge.media.lgxboom.settings.alarmnsleep;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lge.media.lgxboom.R;

public class AlarmSettingFragment_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the views and callbacks. The constructor sets it and unbind clears it,
   * and unbind uses null here to detect a repeated call.
   */
  private AlarmSettingFragment target;

  /**
   * Views held only so unbind can remove the listeners set on them: the three picker layouts carry
   * touch listeners and the rest carry click listeners.
   */
  private View layoutAmPmView;

  private View layoutHourView;

  private View layoutMinuteView;

  private View soundLayoutView;

  private View amPmBeforeButton;

  private View amPmAfterButton;

  private View hourBeforeButton;

  private View hourAfterButton;

  private View minuteBeforeButton;

  private View minuteAfterButton;

  private View cancelButton;

  private View okButton;

  /**
   * Each lookup below fails with an exception built from its description string if the id is not
   * under source, so the layout must contain every id used here. The lint warning is suppressed
   * because touch listeners are attached without performClick handling.
   */
  @SuppressLint("ClickableViewAccessibility")
  public AlarmSettingFragment_ViewBinding(final AlarmSettingFragment target, View source) {
    this.target = target;

    // One local is reused for each view that both fills a field and gets a listener.
    View view;
    view = Utils.findRequiredView(source, R.id.layout_am_pm, "field 'layoutAMPM' and method 'onTouchAmPm'");
    target.layoutAMPM = view;
    layoutAmPmView = view;
    // The fragment's return value is passed straight back, so onTouchAmPm decides whether the
    // layout consumes the gesture and receives its later events.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onTouchAmPm(v, event);
      }
    });
    // Plain text views are only assigned; they get no listener, so the binding keeps no reference
    // to them.
    target.txtViewBeforeAMPM = Utils.findRequiredViewAsType(source, R.id.txt_before_am_pm, "field 'txtViewBeforeAMPM'", TextView.class);
    target.txtViewAfterAMPM = Utils.findRequiredViewAsType(source, R.id.txt_after_am_pm, "field 'txtViewAfterAMPM'", TextView.class);
    target.txtViewSelectedAMPM = Utils.findRequiredViewAsType(source, R.id.txt_selected_am_pm, "field 'txtViewSelectedAMPM'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_hour, "field 'layoutHour' and method 'onTouchHour'");
    target.layoutHour = view;
    layoutHourView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onTouchHour(v, event);
      }
    });
    target.txtViewBeforeHour = Utils.findRequiredViewAsType(source, R.id.txt_before_hour, "field 'txtViewBeforeHour'", TextView.class);
    target.txtViewAfterHour = Utils.findRequiredViewAsType(source, R.id.txt_after_hour, "field 'txtViewAfterHour'", TextView.class);
    target.txtViewSelectedHour = Utils.findRequiredViewAsType(source, R.id.txt_selected_hour, "field 'txtViewSelectedHour'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_minute, "field 'layoutMinute' and method 'onTouchMinute'");
    target.layoutMinute = view;
    layoutMinuteView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onTouchMinute(v, event);
      }
    });
    target.txtViewBeforeMinute = Utils.findRequiredViewAsType(source, R.id.txt_before_minute, "field 'txtViewBeforeMinute'", TextView.class);
    target.txtViewAfterMinute = Utils.findRequiredViewAsType(source, R.id.txt_after_minute, "field 'txtViewAfterMinute'", TextView.class);
    target.txtViewSelectedMinute = Utils.findRequiredViewAsType(source, R.id.txt_selected_minute, "field 'txtViewSelectedMinute'", TextView.class);
    // volumeSeekBar is bound from R.id.progressbar and gets no listener here, so any change
    // handling has to be set up by the fragment itself.
    target.volumeSeekBar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'volumeSeekBar'", SeekBar.class);
    target.txtViewSoundSelect = Utils.findRequiredViewAsType(source, R.id.music_text, "field 'txtViewSoundSelect'", TextView.class);
    view = Utils.findRequiredView(source, R.id.sound_layout, "field 'layoutSoundSelect' and method 'onClickMusicSelect'");
    target.layoutSoundSelect = view;
    soundLayoutView = view;
    // The debouncing listener collapses rapid repeat taps, so one burst of taps calls
    // onClickMusicSelect only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMusicSelect();
      }
    });
    // The step buttons are bound only for their click methods and no fragment field holds them, so
    // the binding-side reference is the only one unbind can use.
    view = Utils.findRequiredView(source, R.id.btn_am_pm_before, "method 'onClickAMPMBefore'");
    amPmBeforeButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAMPMBefore();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_am_pm_after, "method 'onClickAMPMAfter'");
    amPmAfterButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAMPMAfter();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_hour_before, "method 'onClickHourBefore'");
    hourBeforeButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickHourBefore();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_hour_after, "method 'onClickHourAfter'");
    hourAfterButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickHourAfter();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_minute_before, "method 'onClickMinuteBefore'");
    minuteBeforeButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMinuteBefore();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_minute_after, "method 'onClickMinuteAfter'");
    minuteAfterButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMinuteAfter();
      }
    });
    // Platform id button1 routes to onClickCancel and button2 routes to onClickOK, so the layout
    // must place cancel and OK under those ids respectively.
    view = Utils.findRequiredView(source, android.R.id.button1, "method 'onClickCancel'");
    cancelButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCancel();
      }
    });
    view = Utils.findRequiredView(source, android.R.id.button2, "method 'onClickOK'");
    okButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickOK();
      }
    });
  }

  @Override
  public void unbind() {
    // Read into a local before the field is cleared, so the fragment's fields can still be nulled
    // below.
    AlarmSettingFragment target = this.target;
    // A second unbind fails here because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fragment's view fields lets the view tree be collected while the fragment lives
    // on; fragment code must not use these fields after unbind.
    target.layoutAMPM = null;
    target.txtViewBeforeAMPM = null;
    target.txtViewAfterAMPM = null;
    target.txtViewSelectedAMPM = null;
    target.layoutHour = null;
    target.txtViewBeforeHour = null;
    target.txtViewAfterHour = null;
    target.txtViewSelectedHour = null;
    target.layoutMinute = null;
    target.txtViewBeforeMinute = null;
    target.txtViewAfterMinute = null;
    target.txtViewSelectedMinute = null;
    target.volumeSeekBar = null;
    target.txtViewSoundSelect = null;
    target.layoutSoundSelect = null;

    // Each listener is detached before its reference is dropped, because the anonymous listeners
    // capture the fragment and would otherwise keep it reachable from the views.
    layoutAmPmView.setOnTouchListener(null);
    layoutAmPmView = null;
    layoutHourView.setOnTouchListener(null);
    layoutHourView = null;
    layoutMinuteView.setOnTouchListener(null);
    layoutMinuteView = null;
    soundLayoutView.setOnClickListener(null);
    soundLayoutView = null;
    amPmBeforeButton.setOnClickListener(null);
    amPmBeforeButton = null;
    amPmAfterButton.setOnClickListener(null);
    amPmAfterButton = null;
    hourBeforeButton.setOnClickListener(null);
    hourBeforeButton = null;
    hourAfterButton.setOnClickListener(null);
    hourAfterButton = null;
    minuteBeforeButton.setOnClickListener(null);
    minuteBeforeButton = null;
    minuteAfterButton.setOnClickListener(null);
    minuteAfterButton = null;
    cancelButton.setOnClickListener(null);
    cancelButton = null;
    okButton.setOnClickListener(null);
    okButton = null;
  }
}
