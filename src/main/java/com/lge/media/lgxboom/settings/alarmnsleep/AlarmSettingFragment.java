/*
 * Lets the user pick an alarm time, volume and sound source, then sends the choice to the
 * connected speaker as a raw 11-byte packet. The time is held in hour (0–23), minute and isAm.
 * Every button, tap and drag changes these fields and then calls updateTimeViews, which redraws
 * the hour, minute and AM/PM wheels and their spoken labels. Starting values come from an
 * AlarmInfo argument read in onCreate, or else from the clock in onCreateView. The sound picker
 * dialog reports back through onActivityResult with request code 104, and OK sends the packet and
 * closes the host activity.
 */
package com.lge.media.lgxboom.settings.alarmnsleep;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.bluetooth.controller.BluetoothConstants;

import java.util.Calendar;
import java.util.Locale;

public class AlarmSettingFragment extends BaseMusicFragment {

    public static final String TAG = "AlarmSettingFragment";

    private Unbinder unbinder;

    @BindView(R.id.txt_view_before_minute)
    TextView txtViewBeforeMinute;
    @BindView(R.id.txt_view_selected_minute)
    TextView txtViewSelectedMinute;
    @BindView(R.id.txt_view_after_minute)
    TextView txtViewAfterMinute;
    @BindView(R.id.txt_view_before_hour)
    TextView txtViewBeforeHour;
    @BindView(R.id.txt_view_selected_hour)
    TextView txtViewSelectedHour;
    @BindView(R.id.txt_view_after_hour)
    TextView txtViewAfterHour;
    @BindView(R.id.txt_view_before_ampm)
    TextView txtViewBeforeAMPM;
    @BindView(R.id.txt_view_selected_ampm)
    TextView txtViewSelectedAMPM;
    @BindView(R.id.txt_view_after_ampm)
    TextView txtViewAfterAMPM;

    @BindView(R.id.txt_view_sound_select)
    TextView txtViewSoundSelect;

    @BindView(R.id.layout_sound_select)
    View layoutSoundSelect;
    @BindView(R.id.layout_minute)
    View layoutMinute;
    @BindView(R.id.layout_ampm)
    View layoutAMPM;
    @BindView(R.id.layout_hour)
    View layoutHour;
    @BindView(R.id.volume_level_seek_bar)
    SeekBar volumeSeekBar;

    /**
     * True exactly when hour is below 12. Every handler that changes hour sets it again, either as
     * hour / 12 < 1 or together with a ±12 shift of hour.
     */
    private boolean isAm = false;
    /**
     * Kept in 24-hour form from 0 to 23; updateTimeViews turns it into the 12-hour text.
     */
    private int hour = 0;
    private int minute = 0;
    /**
     * Volume is shown on a seek bar with max 40; the value follows every progress change of the
     * bar.
     */
    private int volume = 10;
    /**
     * Becomes null when onCreate gets no name from getSourceName; onCreateView treats null and ""
     * alike and picks a default.
     */
    private String soundName = "";
    /**
     * A device source id. Its low byte is looked up in getSourceName and it is sent as payload[7].
     */
    private int soundType = 0;
    /**
     * -1 until onCreate runs, then 0 when no AlarmInfo was passed (onCreateView seeds the time
     * from the clock) or 1 when one was or once the time has been seeded (the held values are kept).
     */
    private int hasAlarmArgs = -1;

    /**
     * The touch start point and tap flag are shared by the hour, minute and AM/PM touch handlers.
     * Each ACTION_DOWN resets both, so only the latest gesture counts.
     */
    private float touchStartY = 0f;
    private boolean tapValid = true;
    private AlarmInfo alarmInfo;

    /**
     * The "alarm_info" key must match the one read in onCreate. A null alarmInfo is allowed and
     * makes onCreateView start from the current clock time.
     */
    public static AlarmSettingFragment newInstance(AlarmInfo alarmInfo) {
        Bundle args = new Bundle();
        args.putSerializable("alarm_info", alarmInfo);
        AlarmSettingFragment mSettingFragment = new AlarmSettingFragment();
        mSettingFragment.setArguments(args);
        return mSettingFragment;
    }

    /**
     * Maps a device source id to a display label, or null when no service is bound, no device is
     * connected or the id is unknown. Labels with a numbered variant (USB1/USB2, AUX1/AUX2) fall back to the plain label
     * when the device lacks the sibling source.
     */
    private String getSourceName(int source) {
        BTControllerService appService = LgxBoomBaseActivity.getBluetoothService();
        if (appService == null || appService.getConnectedDevice() == null) {
            return null;
        }

        int resId = 0;
        // Masking takes the unsigned low byte, so negative ids still match. For example, -127 &
        // 0xFF = 129, which gives the tuner label.
        switch (source & 0xFF) {
            case 129:
            case 130:
                // 129 and 130 return a label at once, with no check of which sources the device
                // has.
                return getString(R.string.navigation_tuner);
            case 131:
                resId = R.string.navigation_dab;
                break;
            case 16:
                resId = appService.getConnectedDevice().isDvdSupported() ?
                        R.string.navigation_dvd_cd :
                        R.string.navigation_cd;
                break;
            case 64:
                if (appService.getConnectedDevice().isYPresent(5)) {
                    resId = R.string.navigation_usb1;
                } else {
                    return getString(R.string.navigation_usb);
                }
                break;
            case 65:
                if (appService.getConnectedDevice().isYPresent(4)) {
                    resId = R.string.navigation_usb2;
                } else {
                    return getString(R.string.navigation_usb);
                }
                break;
            case 48:
                resId = R.string.navigation_sd;
                break;
            case 81:
                resId = R.string.navigation_aux_mic;
                break;
            case 80:
                if (appService.getConnectedDevice().isYPresent(17)) {
                    resId = R.string.navigation_aux1;
                } else {
                    return getString(R.string.navigation_aux);
                }
                break;
            case 82:
                if (appService.getConnectedDevice().isYPresent(6)) {
                    resId = R.string.navigation_aux2;
                } else {
                    return getString(R.string.navigation_aux);
                }
                break;
            case 96:
                resId = R.string.navigation_portable;
                break;
            default:
                return null;
        }
        // Each case that reaches here has set resId, so getString always gets a real resource.
        return getString(resId);
    }

    /**
     * Redraws every wheel from hour, minute and isAm, with each neighbour row showing the value
     * one step away and wrapping at the ends. It also refreshes the content descriptions that
     * screen readers speak. It reads only fields and changes none, so callers update the fields
     * first and call this last.
     */
    private void updateTimeViews() {
        this.txtViewSelectedAMPM.setText((isAm ? getString(R.string.am) : getString(R.string.pm)));

        // This local shadows the field and holds the 1–12 value used for the neighbour rows and
        // the spoken hour label.
        int hour = 0;
        if (isAm) {
            this.txtViewBeforeAMPM.setText(" ");
            this.txtViewAfterAMPM.setText(getString(R.string.pm));
            // Hour 0 shows as 12, so midnight reads "12 AM"; hour 9 shows as 09.
            int h = (this.hour == 0) ? 12 : this.hour % 12;
            this.txtViewSelectedHour.setText(getString(R.string.alarm_hour, (this.hour == 0 ? "12" : String.format(Locale.getDefault(), "%02d", this.hour % 12))));
            hour = h;
        } else {
            this.txtViewBeforeAMPM.setText(getString(R.string.am));
            this.txtViewAfterAMPM.setText(" ");
            // Noon (12) stays 12, and any other afternoon hour drops by 12, so 15 becomes 3.
            hour = (this.hour == 12 || this.hour == 24) ? 12 : this.hour % 12;
            this.txtViewSelectedHour.setText(getString(R.string.alarm_hour, ((this.hour == 12 || this.hour == 24) ? "12" : String.format(Locale.getDefault(), "%02d", this.hour % 12))));
        }
        // With a shown hour of 1, the row before is "12" and the row after is "02". With a shown
        // hour of 12, the rows are "11" and "01".
        this.txtViewBeforeHour.setText((hour - 1) == 0 ? "12" : String.format(Locale.getDefault(), "%02d", (hour - 1)));
        this.txtViewAfterHour.setText((hour + 1) == 13 ? "01" : String.format(Locale.getDefault(), "%02d", (hour + 1)));

        this.txtViewSelectedMinute.setText(getString(R.string.alarm_minute, String.format(Locale.getDefault(), "%02d", minute)));
        // Minute 0 shows 59 before it and 01 after it; minute 59 shows 58 and 00.
        this.txtViewBeforeMinute.setText(String.format(Locale.getDefault(), "%02d", ((minute - 1) < 0) ? 59 : (minute - 1)));
        this.txtViewAfterMinute.setText(String.format(Locale.getDefault(), "%02d", ((minute + 1) >= 60) ? 0 : (minute + 1)));

        this.layoutAMPM.setContentDescription(getString(R.string.label_alarm_am_pm, this.txtViewSelectedAMPM.getText()));
        this.layoutHour.setContentDescription(getString(R.string.label_alarm_hour, String.valueOf(hour)));
        // Minute zero is spoken through the first digit label string instead of the numeral "0".
        this.layoutMinute.setContentDescription(getString(R.string.label_alarm_minute, (minute == 0) ? getString(BluetoothConstants.digitLabels[0]) : String.valueOf(minute)));
    }

    /**
     * Does nothing when no service or device is connected. Otherwise it fills the 11 bytes: add
     * type in [3], enabled flag in [4], hour in [5], minute in [6], sound type in [7], device
     * codec in [8], volume in [9] and a fixed 0x7F in [10].
     */
    private void sendAlarmSetting(AlarmInfo alarmInfo, int addType) {
        BTControllerService appService = LgxBoomBaseActivity.getBluetoothService();
        if (appService != null && appService.getConnectedDevice() != null) {
            byte[] payload = new byte[11];
            // packet header: category, request, alarm setting
            payload[0] = 13;
            payload[1] = 12;
            payload[2] = 8;

            payload[10] = (byte) 0x7F;
            switch (addType) {
                // Type 0 writes the minute plus one, so an alarm of 7:30 goes out as hour 7 and
                // minute 31.
                case 0:
                    payload[3] = 0x00;
                    payload[5] = (byte) (alarmInfo.hour);
                    payload[6] = (byte) (alarmInfo.minute + 1);
                    break;
                case 1:
                    // Type 1 sends the exact time now. It keeps alarmInfo in the field so that the
                    // one-second timer can send it again as type 0, so one OK press gives two
                    // packets about a second apart.
                    payload[3] = 0x01;
                    payload[5] = (byte) (alarmInfo.hour);
                    payload[6] = (byte) (alarmInfo.minute);
                    this.alarmInfo = alarmInfo;
                    // The timer is started before this packet is sent below, but its onFinish runs
                    // only after one second.
                    new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            sendAlarmSetting(AlarmSettingFragment.this.alarmInfo, 0);
                        }
                    }.start();
                    break;
                default:
                    break;
            }
            if (alarmInfo.enabled) {
                payload[4] = 0x01;
            } else {
                payload[4] = 0x00;
            }
            // The byte cast keeps the low 8 bits, so the tuner default of -127 goes out as 0x81.
            payload[7] = (byte) alarmInfo.soundType;
            payload[8] = (byte) appService.getConnectedDevice().getCodecType();
            // The volume range from the seek bar, 0 to 40, fits in a byte without wrapping.
            payload[9] = (byte) alarmInfo.volume;

            appService.sendRawPacket(payload);

        }
    }

    /**
     * Moves accessibility focus back to the sound row after the picker dialog closes. It is
     * skipped if the views have already been unbound.
     */
    private void onPadsChanged() {
        if (null != layoutSoundSelect) {
            layoutSoundSelect.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Message 51 closes the host activity and then posts the same what, arg1, arg2 and obj
        // again. Every other message goes to the base class.
        if (msg.what != 51) {
            super.dispatchMessage(msg);
        } else {
            // close this screen, then pass the message on
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().finish();
            }
            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 104 matches setTargetFragment in onClickMusicSelect. A null intent means the dialog
        // returned nothing.
        if (requestCode == 104 && data != null) {
            int type = data.getIntExtra("alarm_type", -1);
            String typeName = data.getStringExtra("alarm_type_name");
            // The -1 default means no type came back, and then the sound fields stay unchanged.
            if (type != -1) {
                this.soundType = type;
                this.soundName = typeName;
                this.txtViewSoundSelect.setText(this.soundName);
                this.txtViewSoundSelect.setContentDescription(txtViewSoundSelect.getText() + ", " + getString(R.string.label_alarm_sound_description));
            }
            // The focus event is posted after 1000 ms whether or not a new sound was chosen.
            activityRef.get().getHandler().postDelayed(this::onPadsChanged, 1000);
        }
    }

    @OnClick(R.id.layout_hour_after)
    public void onClickHourAfter() {
        // Wraps from 23 to 0. Because isAm is recomputed, stepping from 11 to 12 turns the AM/PM
        // wheel to PM.
        hour = hour + 1 >= 24 ? 0 : hour + 1;
        isAm = (hour / 12) < 1;
        updateTimeViews();
    }

    @OnClick(R.id.layout_hour_before)
    public void onClickHourBefore() {
        // Wraps from 0 to 23, so stepping back from midnight turns the wheel to PM.
        hour = hour - 1 < 0 ? 23 : hour - 1;
        isAm = (hour / 12) < 1;
        updateTimeViews();
    }

    @OnClick(R.id.layout_minute_after)
    public void onClickMinuteAfter() {
        // A minute step past 59 carries into the hour, so 23:59 becomes 00:00 AM.
        if (minute + 1 >= 60) {
            hour = hour + 1 >= 24 ? 0 : hour + 1;
            isAm = (hour / 12) < 1;
            minute = 0;
        } else {
            minute = minute + 1;
        }
        updateTimeViews();
    }

    @OnClick(R.id.layout_minute_before)
    public void onClickMinuteBefore() {
        // Borrowing from the hour takes 00:00 to 23:59.
        if (minute - 1 < 0) {
            hour = hour - 1 < 0 ? 23 : hour - 1;
            isAm = (hour / 12) < 1;
            minute = 59;
        } else {
            minute = minute - 1;
        }
        updateTimeViews();
    }

    @OnClick(R.id.layout_ampm_after)
    public void onClickAMPMAfter() {
        // Moving from AM to PM adds 12, so 9 becomes 21. If the time is already PM, nothing
        // changes, but the wheel is still redrawn.
        if (isAm) {
            isAm = false;
            hour = hour + 12;
        }
        updateTimeViews();
    }

    @OnClick(R.id.layout_ampm_before)
    public void onClickAMPMBefore() {
        // Moving from PM to AM takes 12 away, so noon (12) becomes midnight (0).
        if (!isAm) {
            isAm = true;
            hour = hour - 12;
        }
        updateTimeViews();
    }

    @OnClick(R.id.layout_music_select)
    public void onClickMusicSelect() {
        // The current type is passed so the dialog can show the selection; the choice comes back
        // through onActivityResult with 104.
        AlarmSoundFragment alarmSoundFragment = AlarmSoundFragment.newInstance(this.soundType);
        alarmSoundFragment.setTargetFragment(this, 104);
        alarmSoundFragment.show(getActivity().getSupportFragmentManager(), "alarm_sound_dialog");
    }

    @OnClick(R.id.btn_alarm_ok)
    public void onClickOK() {
        // An alarm confirmed here is always sent as enabled, using the time, volume and sound held
        // now.
        AlarmInfo alarmInfo = new AlarmInfo(hour, minute, volume, true, soundType);
        sendAlarmSetting(alarmInfo, 1);
        // The activity closes right after the first packet; the second packet is left to the
        // timer.
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().finish();
        }

    }

    @OnClick(R.id.btn_alarm_cancel)
    public void onClickCancel() {
        // Cancel closes the screen without sending anything.
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle is the one set in newInstance, read under the same "alarm_info"
        // key.
        AlarmInfo alarmInfo = (AlarmInfo) getArguments().getSerializable("alarm_info");
        this.hasAlarmArgs = 0;

        if (alarmInfo != null) {
            this.hasAlarmArgs = 1;
            // An hour of 14 gives false here, and hour 0 gives true.
            this.isAm = (alarmInfo.hour / 12) < 1 ? true : false;
            this.hour = alarmInfo.hour;
            this.minute = alarmInfo.minute;
            this.volume = alarmInfo.volume;
            this.soundType = alarmInfo.soundType;
            // This can give null when no device is connected or the id is not known. onCreateView
            // then picks a default sound and also replaces soundType.
            this.soundName = getSourceName(this.soundType);
        }
        // A retained fragment does not run onCreate again on a configuration change, so the held
        // time, volume and sound carry over to the rebuilt view.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alarm_setting, container, false);

        if (rootView != null) {
            unbinder = ButterKnife.bind(this, rootView);
            // The clock is read only once. Setting the flag to 1 afterwards means a later view
            // rebuild keeps the user's edits.
            if (this.hasAlarmArgs == 0) {
                Calendar rightNow = Calendar.getInstance();
                this.hour = rightNow.get(Calendar.HOUR_OF_DAY);
                this.minute = rightNow.get(Calendar.MINUTE);
                this.isAm = (this.hour / 12) < 1 ? true : false;
                this.hasAlarmArgs = 1;
            }

            updateTimeViews();

            BTControllerService appService = LgxBoomBaseActivity.getBluetoothService();
            if (appService != null && appService.getConnectedDevice() != null) {
                // A non-empty name from the arguments or from the picker takes priority; otherwise
                // the default depends on the device's reported sources.
                if (this.soundName != null && !this.soundName.equals("")) {
                    this.txtViewSoundSelect.setText(this.soundName);
                } else {
                    // default alarm sound depends on which tuner sources the device has
                    if (!appService.getConnectedDevice().isYPresent(10)) {
                        // The ids -126, -127 and -125 mask to 130, 129 and 131 in getSourceName,
                        // which give the same tuner, tuner and DAB labels set here.
                        if (appService.getConnectedDevice().isYPresent(11)) {
                            this.txtViewSoundSelect.setText(R.string.navigation_tuner);
                            this.soundName = getResources().getString(R.string.navigation_tuner);
                            this.soundType = -126;
                        } else if (!appService.getConnectedDevice().isYPresent(12)) {
                            this.txtViewSoundSelect.setText(R.string.navigation_tuner);
                            this.soundName = getResources().getString(R.string.navigation_tuner);
                            this.soundType = -127;
                        } else {
                            this.txtViewSoundSelect.setText(R.string.navigation_dab);
                            this.soundName = getResources().getString(R.string.navigation_dab);
                            this.soundType = -125;
                        }
                    } else {
                        this.txtViewSoundSelect.setText(R.string.navigation_tuner);
                        this.soundName = getResources().getString(R.string.navigation_tuner);
                        this.soundType = -127;
                    }
                }
                this.txtViewSoundSelect.setContentDescription(txtViewSoundSelect.getText() + ", " + getString(R.string.label_alarm_sound_description));

                // The max and progress are set only when a device is connected. Without one,
                // volume keeps 10 or the value from the argument, and the bar shows its layout
                // default.
                this.volumeSeekBar.setMax(40);
                this.volumeSeekBar.setProgress(this.volume);
                // Each time a screen reader builds the node, the service is checked again and the
                // bar's current max and progress are read, so the spoken level stays current.
                this.volumeSeekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        BTControllerService appService = LgxBoomBaseActivity.getBluetoothService();
                        if (appService != null && appService.getConnectedDevice() != null) {
                            info.setContentDescription(getString(R.string.label_alarm_volume_seekbar, volumeSeekBar.getMax(), volumeSeekBar.getProgress()));
                        }
                    }
                });
            }

            // The listener is attached even with no device connected, so volume always follows the
            // bar from here on.
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    volume = progress;
                    // The API level check guards the use of the accessibility-focused event type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // When a drag ends, the final progress is read again from the bar.
                    volume = seekBar.getProgress();
                }
            });
        }

        setActionBarTitle(getString(R.string.set_alarm));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The unbinder is set only when inflation returned a view.
        unbinder.unbind();
        super.onDestroyView();
    }

    /**
     * A vertical drag steps one hour each time it passes 100 px, and the start point resets after
     * every step. A tap with no drag steps up if the touch began below the view's middle and down
     * otherwise. middleY and the touch Y are both in view coordinates.
     */
    @OnTouch(R.id.layout_hour)
    public boolean onTouchHour(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getY();
                tapValid = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Pulling up makes touchStartY larger than the current Y, which steps the hour
                // forward; pulling down steps it back.
                if (Math.abs(touchStartY - event.getY()) > 100) {
                    if ((touchStartY - event.getY()) > 0) {
                        hour = hour + 1 >= 24 ? 0 : hour + 1;
                        isAm = (hour / 12) < 1;
                    } else {
                        hour = hour - 1 >= 0 ? hour - 1 : 23;
                        isAm = (hour / 12) < 1;
                    }
                    // Because the start point resets, a long drag steps several times; for
                    // example, pulling up 250 px in fine moves steps two hours.
                    touchStartY = event.getY();
                    tapValid = false;
                    // The break goes on to the redraw below. A smaller move returns without a
                    // redraw.
                    break;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tapValid) {
                    // The height is halved as an int before becoming a float, so a height of 121
                    // gives a middle of 60.
                    float middleY = view.getHeight() / 2;
                    if ((touchStartY - middleY) > 0) {
                        hour = hour + 1 >= 24 ? 0 : hour + 1;
                        isAm = (hour / 12) < 1;
                    } else {
                        hour = hour - 1 >= 0 ? hour - 1 : 23;
                        isAm = (hour / 12) < 1;
                    }
                } else {
                    // A gesture that has already stepped during a drag ends without an extra step
                    // on release.
                    return true;
                }
                break;
            default:
                // Any other action is consumed with no change, and tapValid keeps its value until
                // the next ACTION_DOWN.
                return true;
        }
        updateTimeViews();
        return true;
    }

    @OnTouch(R.id.layout_minute)
    public boolean onTouchMinute(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getY();
                tapValid = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(touchStartY - event.getY()) > 50) {
                    if ((touchStartY - event.getY()) > 0) {
                        if (minute + 1 >= 60) {
                            hour = hour + 1 >= 24 ? 0 : hour + 1;
                            isAm = (hour / 12) < 1;
                            minute = 0;
                        } else {
                            minute = minute + 1;
                        }
                    } else {
                        if (minute - 1 < 0) {
                            hour = hour - 1 < 0 ? 23 : hour - 1;
                            isAm = (hour / 12) < 1;
                            minute = 59;
                        } else {
                            minute = minute - 1;
                        }
                    }
                    touchStartY = event.getY();
                    tapValid = false;
                    break;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tapValid) {
                    float middleY = view.getHeight() / 2;
                    if ((touchStartY - middleY) > 0) {
                        if (minute + 1 >= 60) {
                            hour = hour + 1 >= 24 ? 0 : hour + 1;
                            isAm = (hour / 12) < 1;
                            minute = 0;
                        } else {
                            minute = minute + 1;
                        }
                    } else {
                        if (minute - 1 < 0) {
                            hour = hour - 1 < 0 ? 23 : hour - 1;
                            isAm = (hour / 12) < 1;
                            minute = 59;
                        } else {
                            minute = minute - 1;
                        }
                    }
                } else {
                    return true;
                }
                break;
            default:
                return true;
        }
        updateTimeViews();
        return true;
    }


    @OnTouch(R.id.layout_ampm)
    public boolean onTouchAmPm(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = event.getY();
                tapValid = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(touchStartY - event.getY()) > 50) {
                    if ((touchStartY - event.getY()) > 0) {
                        if (isAm) {
                            isAm = false;
                            // Adding 12 keeps hour within 0–23, since it is below 12 while isAm is
                            // true.
                            hour = hour + 12;
                        }
                    } else {
                        if (!isAm) {
                            isAm = true;
                            hour = hour - 12;
                        }
                    }
                    touchStartY = event.getY();
                    tapValid = false;
                    break;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tapValid) {
                    float middleY = view.getHeight() / 2;
                    if ((touchStartY - middleY) > 0) {
                        if (isAm) {
                            isAm = false;
                            hour = hour + 12;
                        }
                    } else {
                        if (!isAm) {
                            isAm = true;
                            hour = hour - 12;
                        }
                    }
                } else {
                    return true;
                }
                break;
            default:
                return true;
        }
        updateTimeViews();
        return true;
    }
}
