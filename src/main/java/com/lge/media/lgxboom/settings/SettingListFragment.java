/*
 * Builds and drives a settings screen for a connected Bluetooth speaker. It shows rows for device
 * options, app options and version information, and sends changes to the device through the shared
 * BTControllerService. Every refresh path ends in refreshTutorialState, which recomputes the
 * user-guide flag and then calls refreshViews to redraw from the device's current state; those
 * paths are onResume, the local state broadcast, activity results and several messages in
 * dispatchMessage. Toggle rows send one sendSppCommand call and set their toggle at once. Alarm
 * edits go out as raw packets, and the sleep choice returns through onActivityResult. A firmware
 * update first passes network, storage and battery checks; then an UpdateState is stored on the
 * service, a 30-second polling timer starts and FirmwareUpdateDialog opens.
 */
package com.lge.media.lgxboom.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.ble.seamlessplayback.util.BleSupport;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.bluetooth.controller.BluetoothConstants;
import com.lge.media.lgxboom.settings.alarmnsleep.AlarmInfo;
import com.lge.media.lgxboom.settings.alarmnsleep.TimerFragment;
import com.lge.media.lgxboom.settings.firmware.FirmwareUpdateDialog;
import com.lge.media.lgxboom.settings.firmware.FirmwareVersionDialog;
import com.lge.media.lgxboom.settings.firmware.UpdateState;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.PermissionUtils;
import com.lge.media.lgxboom.util.StorageUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Several members used here are not declared in this class, including prefs, activityRef, loaded,
 * postMessage, createContentDialog, showToast, isNetworkConnected and showNotPossibleDialog, so
 * they come from BaseMusicFragment or above. The host must be an LgxBoomBaseActivity, because
 * several calls cast getActivity() to that type.
 */
public class SettingListFragment extends BaseMusicFragment {

    //view reference
    private View rootView13 = null;

    private LinearLayout multiPairingLayout;
    private View multiPairingContentLayout;
    private TextView multiPairingContent;

    private LinearLayout userGuideLayout;
    private ToggleButton userGuideToggle;

    private RelativeLayout speakerHeaderLayout;
    private LinearLayout beepSoundLayout;
    private ToggleButton beepSoundToggle;

    private LinearLayout batterySavingLayout;
    private ToggleButton batterySavingToggle;

    private LinearLayout tvRemoconUseLayout;
    private LinearLayout tvRemoconUseContentLayout;
    private ToggleButton tvRemoconUseToggle;
    private TextView tvRemoconUseSubtitle;

    private LinearLayout drcLayout;
    private LinearLayout drcContentLayout;
    private ToggleButton drcToggle;
    private TextView drcSubtitle;

    private LinearLayout autoPowerLayout;
    private ToggleButton autoPowerToggle;

    private LinearLayout alarmLayout;
    private TextView alarmContent;
    private View alarmToggleLayout;
    private ToggleButton alarmToggle;

    private LinearLayout sleepLayout;
    private TextView sleepContent;

    private LinearLayout apdLayout;
    private ToggleButton apdToggle;

    private RelativeLayout advSettingHeaderLayout;
    private LinearLayout autoMusicPlayLayout;
    private TextView autoMusicPlayContent;
    private LinearLayout autoMusicPlayDistanceLayout;
    private LinearLayout autoMusicPlayGestureLayout;
    private ToggleButton autoMusicPlayGestureToggle;

    private RelativeLayout versionHeaderLayout;
    private LinearLayout appVersionLayout;
    private TextView appVersionText;
    private Button appVersionUpdateButton;

    private LinearLayout firmwareVersionLayout;
    private TextView firmwareVersionText;
    private Button firmwareVersionInfoButton;
    private Button firmwareVersionUpdateButton;

    private LinearLayout openSourceLayout;

    /**
     * Divider views under each speaker row. refreshViews hides the divider of the last visible row
     * and shows the dividers of the rows above it.
     */
    private View beepSoundBottomLine;
    private View alarmBottomLine;
    private View sleepBottomLine;
    private View batterySavingBottomLine;
    private View tvRemoconUseBottomLine;
    private View drcBottomLine;
    private View autoPowerBottomLine;
    private View apdBottomLine;

    /**
     * Sleep presets in minutes. Only the static sleepMinuteValues initializer reads them.
     */
    private static int sleepOff = 0;
    private static int sleep10 = 10;
    private static int sleep20 = 20;
    private static int sleep30 = 30;
    private static int sleep40 = 40;
    private static int sleep50 = 50;
    private static int sleep60 = 60;
    private static int sleep70 = 70;
    private static int sleep80 = 80;
    private static int sleep90 = 90;
    private static int sleep120 = 120;
    private static int sleep150 = 150;
    private static int sleep180 = 180;

    /**
     * Parallel to sleepMinuteLabels: index i pairs a minute value with its label. onActivityResult
     * treats channel_result as an index into this array, and the switch in updateSleepIndex maps
     * values back to these same indexes, so adding or reordering a preset means changing the
     * array, the labels and that switch together.
     */
    private static int sleepMinuteValues[] = {sleepOff, sleep10, sleep20, sleep30, sleep40, sleep50, sleep60, sleep70, sleep80, sleep90, sleep120, sleep150, sleep180};
    /**
     * String resources for each preset, in the same order as sleepMinuteValues; both arrays have
     * 13 entries.
     */
    private static int sleepMinuteLabels[] = {
            R.string.off,
            R.string.min_10,
            R.string.min_20,
            R.string.min_30,
            R.string.min_40,
            R.string.min_50,
            R.string.min_60,
            R.string.min_70,
            R.string.min_80,
            R.string.min_90,
            R.string.min_120,
            R.string.min_150,
            R.string.min_180,
    };

    /* local variables */
    private int selectedSleepMinutes = 0;
    /**
     * Index into sleepMinuteValues for the current sleep setting. updateSleepIndex sets it from
     * the device value and onActivityResult sets it from the dialog choice.
     */
    private int sleepIndex = 0;

    /**
     * True when at least one tutorial preference that applies to the connected device is on. It is
     * computed in onCreate and in refreshTutorialState, and refreshViews copies it into the
     * user-guide toggle.
     */
    private boolean tutorialOn = false;
    /**
     * Alarm settings last stored by loadAlarmInfo. It stays null until the device reports an
     * alarm; while it is null, refreshViews dims the alarm row and the toggle click does nothing.
     */
    private AlarmInfo alarmInfo;
    /**
     * Alarm to send again one second after an op-1 alarm command. The field is shared, so if a
     * second op-1 call comes within that second, both pending timers send the newer alarm.
     */
    private AlarmInfo pendingAlarmInfo;

    /**
     * The update-ready dialog while it is open, null otherwise, so showUpdateReadyDialog never
     * stacks a second one. Its dismiss listener and message 51 both clear it.
     */
    private AlertDialog updateDialog;

    public static SettingListFragment newInstance() {
        SettingListFragment frag = new SettingListFragment();
        return frag;
    }

    /**
     * Passes 103 to the host's updateActionBarTitle. The cast throws ClassCastException if the
     * host is not an LgxBoomBaseActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((LgxBoomBaseActivity) getActivity()).updateActionBarTitle(103);
    }

    /**
     * Registered only between onStart and onStop. On the local action_bt_state_changed broadcast
     * it recomputes the tutorial flag and redraws the whole screen.
     */
    private BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("action_bt_state_changed")) {
                refreshTutorialState();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_bt_state_changed");
        // Uses the local broadcast manager, so only broadcasts sent inside this app reach the
        // receiver. onStop unregisters the same instance.
        LocalBroadcastManager.getInstance((activityRef.get())).registerReceiver(btStateReceiver, filter);
    }

    /**
     * Seeds tutorialOn before any view exists. It starts from the home tutorial key, then ORs in
     * the key of each feature the connected device reports. Each key defaults to true, so a key
     * that was never written counts as on and keeps the guide toggle checked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        tutorialOn = prefs.getBoolean("tutorial_home_on_off", true);

        // Without a service or connected device only the home key counts, which on a first run is
        // true by default.
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if (btService != null && btService.getConnectedDevice() != null) {
            if (btService.getConnectedDevice().isSlotGroupFlagSet(9)) {
                tutorialOn |= prefs.getBoolean("tutorial_dj_mix_on_off", true);
            }
            if (btService.getConnectedDevice().isDjModeSupported()) {
                tutorialOn |= prefs.getBoolean("tutorial_dj_on_off", true);
            }

            if (btService.getConnectedDevice().isSlotGroupFlagSet(17)) {
                tutorialOn |= prefs.getBoolean("tutorial_mjukebox_on_off", true);
            }

            if (btService.getConnectedDevice().isSlotGroupFlagSet(20)) {
                tutorialOn |= prefs.getBoolean("tutorial_lighting_on_off", true);
            }

            // The karaoke key counts only with flag 5 together with at least one karaoke check or
            // one of flags 32, 33 and 34.
            if (btService.getConnectedDevice().isSlotGroupFlagSet(5)
                    && (btService.getConnectedDevice().isKaraokeSupported()
                    || btService.getConnectedDevice().isKaraokeReady()
                    || btService.getConnectedDevice().isSlotGroupFlagSet(32)
                    || btService.getConnectedDevice().isSlotGroupFlagSet(33)
                    || btService.getConnectedDevice().isSlotGroupFlagSet(34))) {
                tutorialOn |= prefs.getBoolean("tutorial_karaoke_on_off", true);
            }
        }
    }

    /**
     * Inflates the layout without attaching it, caches each row, toggle and divider, and wires
     * every click and accessibility handler. Visibility and checked states are left to
     * refreshViews, which first runs from onResume after this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView13 = inflater.inflate(R.layout.fragment_setting_list, container, false);
        if (rootView13 != null) {
            multiPairingLayout = (LinearLayout) rootView13.findViewById(R.id.setting_multi_paring_layout);
            multiPairingContentLayout = rootView13.findViewById(R.id.setting_multi_pairing_content_layout);
            multiPairingContent = (TextView) rootView13.findViewById(R.id.setting_multi_paring_content);

            userGuideLayout = (LinearLayout) rootView13.findViewById(R.id.setting_user_guide_layout);
            userGuideToggle = (ToggleButton) rootView13.findViewById(R.id.setting_user_guide_toggle);

            speakerHeaderLayout = (RelativeLayout) rootView13.findViewById(R.id.setting_header_speaker_layout);

            beepSoundLayout = (LinearLayout) rootView13.findViewById(R.id.setting_beep_sound_layout);
            beepSoundToggle = (ToggleButton) rootView13.findViewById(R.id.setting_beep_sound_toggle);

            batterySavingLayout = (LinearLayout) rootView13.findViewById(R.id.setting_battery_saving_layout);
            batterySavingToggle = (ToggleButton) rootView13.findViewById(R.id.setting_battery_saving_toggle);

            tvRemoconUseLayout = (LinearLayout) rootView13.findViewById(R.id.setting_tvremoconuse_layout);
            tvRemoconUseContentLayout = (LinearLayout) rootView13.findViewById(R.id.setting_tvremoconuse_content_layout);
            tvRemoconUseToggle = (ToggleButton) rootView13.findViewById(R.id.setting_tvremoconuse_toggle);
            tvRemoconUseSubtitle = (TextView) rootView13.findViewById(R.id.setting_tvremoconuse_subtitle);

            drcLayout = (LinearLayout) rootView13.findViewById(R.id.setting_drc_layout);
            drcContentLayout = (LinearLayout) rootView13.findViewById(R.id.setting_drc_content_layout);
            drcToggle = (ToggleButton) rootView13.findViewById(R.id.setting_drc_toggle);
            drcSubtitle = (TextView) rootView13.findViewById(R.id.setting_drc_subtitle);

            autoPowerLayout = (LinearLayout) rootView13.findViewById(R.id.setting_autopower_layout);
            autoPowerToggle = (ToggleButton) rootView13.findViewById(R.id.setting_autopower_toggle);

            alarmLayout = (LinearLayout) rootView13.findViewById(R.id.setting_alarm_layout);
            alarmContent = (TextView) rootView13.findViewById(R.id.setting_alarm_content);
            alarmToggleLayout = rootView13.findViewById(R.id.layout_alarm_toggle);
            alarmToggle = (ToggleButton) rootView13.findViewById(R.id.setting_alarm_toggle);

            sleepLayout = (LinearLayout) rootView13.findViewById(R.id.setting_sleep_layout);
            sleepContent = (TextView) rootView13.findViewById(R.id.setting_sleep_content);

            apdLayout = (LinearLayout) rootView13.findViewById(R.id.setting_apd_layout);
            apdToggle = (ToggleButton) rootView13.findViewById(R.id.setting_apd_toggle);

            advSettingHeaderLayout = (RelativeLayout) rootView13.findViewById(R.id.setting_header_adv_setting_layout);
            autoMusicPlayLayout = (LinearLayout) rootView13.findViewById(R.id.setting_auto_music_play_layout);
            autoMusicPlayContent = (TextView) rootView13.findViewById(R.id.setting_auto_music_play_content);
            autoMusicPlayDistanceLayout = (LinearLayout) rootView13.findViewById(R.id.setting_auto_music_play_distance_set_layout);
            autoMusicPlayGestureLayout = (LinearLayout) rootView13.findViewById(R.id.setting_auto_music_play_gesture_layout);
            autoMusicPlayGestureToggle = (ToggleButton) rootView13.findViewById(R.id.setting_auto_music_play_gesture_toggle);

            versionHeaderLayout = (RelativeLayout) rootView13.findViewById(R.id.setting_header_version_layout);
            appVersionLayout = (LinearLayout) rootView13.findViewById(R.id.setting_app_version_layout);
            appVersionText = (TextView) rootView13.findViewById(R.id.setting_app_version_option_text_first);
            appVersionUpdateButton = (Button) rootView13.findViewById(R.id.setting_app_version_option_update_button);

            firmwareVersionLayout = (LinearLayout) rootView13.findViewById(R.id.setting_firmware_version_layout);

            firmwareVersionText = (TextView) rootView13.findViewById(R.id.setting_firmware_version_option_text_first);
            firmwareVersionInfoButton = (Button) rootView13.findViewById(R.id.setting_firmware_version_option_info_button);
            firmwareVersionUpdateButton = (Button) rootView13.findViewById(R.id.setting_firmware_version_option_update_button);

            openSourceLayout = (LinearLayout) rootView13.findViewById(R.id.setting_open_source_layout);

            beepSoundBottomLine = rootView13.findViewById(R.id.setting_beep_sound_bottom_line);
            alarmBottomLine = rootView13.findViewById(R.id.setting_alarm_bottom_line);
            sleepBottomLine = rootView13.findViewById(R.id.setting_sleep_bottom_line);
            batterySavingBottomLine = rootView13.findViewById(R.id.setting_battery_saving_bottom_line);
            tvRemoconUseBottomLine = rootView13.findViewById(R.id.setting_tvremoconuse_bottom_line);
            drcBottomLine = rootView13.findViewById(R.id.setting_drc_bottom_line);
            autoPowerBottomLine = rootView13.findViewById(R.id.setting_autopower_bottom_line);
            apdBottomLine = rootView13.findViewById(R.id.setting_apd_bottom_line);

            TextView generalTitle = (TextView) rootView13.findViewById(R.id.setting_header_general);
            // Each section header reads to screen readers as its own text followed by a comma and
            // the title label, so users hear it as a heading.
            generalTitle.setContentDescription(generalTitle.getText() + ", " + getString(R.string.label_title));
            TextView speakerTitle = (TextView) rootView13.findViewById(R.id.setting_header_speaker);
            speakerTitle.setContentDescription(speakerTitle.getText() + ", " + getString(R.string.label_title));
            TextView advSettingTitle = (TextView) rootView13.findViewById(R.id.setting_header_adv_setting);
            advSettingTitle.setContentDescription(advSettingTitle.getText() + ", " + getString(R.string.label_title));
            TextView versionTitle = (TextView) rootView13.findViewById(R.id.setting_header_version);
            versionTitle.setContentDescription(versionTitle.getText() + ", " + getString(R.string.label_title));

            // Opens SettingActivity with type 6, but only while a device is connected. It starts
            // through the activity, so the result of request 5 reaches the activity's
            // onActivityResult, not this fragment's.
            multiPairingContentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if ((btService != null) && (btService.getConnectedDevice() != null)) {
                        Intent intent = new Intent(getActivity(), SettingActivity.class);
                        intent.putExtra("type", 6);
                        getActivity().startActivityForResult(intent, 5);
                    }
                }
            });

            userGuideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the flag and writes the same value to all six tutorial keys. That way
                    // the OR in refreshTutorialState gives it back: after turning the guide off
                    // every key is false, so the OR stays false even for a device with all
                    // features.
                    tutorialOn = !tutorialOn;

                    if (tutorialOn) {
                        userGuideToggle.setChecked(true);
                    } else {
                        userGuideToggle.setChecked(false);
                    }

                    prefs.edit().putBoolean("tutorial_home_on_off", tutorialOn).apply();
                    prefs.edit().putBoolean("tutorial_dj_mix_on_off", tutorialOn).apply();
                    prefs.edit().putBoolean("tutorial_dj_on_off", tutorialOn).apply();
                    prefs.edit().putBoolean("tutorial_mjukebox_on_off", tutorialOn).apply();
                    prefs.edit().putBoolean("tutorial_lighting_on_off", tutorialOn).apply();
                    prefs.edit().putBoolean("tutorial_karaoke_on_off", tutorialOn).apply();
                }
            });

            // Screen-reader behaviour of the row comes from ToggleAccessibilityHelper, built
            // around the row's toggle. The same wiring repeats for the other toggle rows below.
            userGuideLayout.setAccessibilityDelegate(new ToggleAccessibilityHelper(this.activityRef.get(), userGuideToggle).createAccessibilityDelegate());

            beepSoundLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if ((btService != null) && (btService.getConnectedDevice() != null)) {
                        // Sends the opposite of the device's current state: 1 when isCountFlag()
                        // is false, 0 when it is true. The toggle is set at once without waiting
                        // for the device. The next refreshViews reads isCountFlag() again and
                        // shows whatever the device then reports.
                        int value = 1;
                        if (btService.getConnectedDevice().isCountFlag()) {
                            value = 0;
                        }

                        // Group 13, key 6. The other toggle rows use the same group with their own
                        // key.
                        btService.sendSppCommand(13, 6, value);
                        beepSoundToggle.setChecked(value != 0);
                    }
                }
            });

            beepSoundLayout.setAccessibilityDelegate(new ToggleAccessibilityHelper(this.activityRef.get(), beepSoundToggle).createAccessibilityDelegate());

            batterySavingLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if ((btService != null) && (btService.getConnectedDevice() != null)) {
                        // Same pattern as the beep row, driven by isBatterySavingOn() and sent
                        // with key 7.
                        int value = 1;
                        if (btService.getConnectedDevice().isBatterySavingOn()) {
                            value = 0;
                        }

                        btService.sendSppCommand(13, 7, value);
                        batterySavingToggle.setChecked(value != 0);
                    }
                }
            });

            batterySavingLayout.setAccessibilityDelegate(new ToggleAccessibilityHelper(this.activityRef.get(), batterySavingToggle).createAccessibilityDelegate());

            tvRemoconUseLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if ((btService != null) && (btService.getConnectedDevice() != null)) {
                        // Same pattern with isTvRemoconOn() and key 25. refreshViews turns off
                        // clickability of this row when neither flag 24 nor position 21 or 22
                        // holds.
                        int value = 1;
                        if (btService.getConnectedDevice().isTvRemoconOn()) {
                            value = 0;
                        }

                        btService.sendSppCommand(13, 25, value);
                        tvRemoconUseToggle.setChecked(value != 0);
                    }
                }
            });

            tvRemoconUseLayout.setAccessibilityDelegate(new ToggleAccessibilityHelper(this.activityRef.get(), tvRemoconUseToggle).createAccessibilityDelegate());

            drcLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if ((btService != null) && (btService.getConnectedDevice() != null)) {
                        // Same pattern with isDrcOn() and key 9. refreshViews turns off
                        // clickability of this row under the same condition as the TV row.
                        int value = 1;
                        if (btService.getConnectedDevice().isDrcOn()) {
                            value = 0;
                        }

                        btService.sendSppCommand(13, 9, value);
                        drcToggle.setChecked(value != 0);
                    }
                }
            });

            drcLayout.setAccessibilityDelegate(new ToggleAccessibilityHelper(this.activityRef.get(), drcToggle).createAccessibilityDelegate());

            autoPowerLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if ((btService != null) && (btService.getConnectedDevice() != null)) {
                        // Same pattern with isAutoPowerOn() and key 29.
                        int value = 1;
                        if (btService.getConnectedDevice().isAutoPowerOn()) {
                            value = 0;
                        }

                        btService.sendSppCommand(13, 29, value);
                        autoPowerToggle.setChecked(value != 0);
                    }
                }
            });

            autoPowerLayout.setAccessibilityDelegate(new ToggleAccessibilityHelper(this.activityRef.get(), autoPowerToggle).createAccessibilityDelegate());

            alarmLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    // Nothing happens without a connected device, or when the device does not
                    // report alarm support.
                    if ((btService == null) || (btService.getConnectedDevice() == null)) {
                        return;
                    }

                    if (btService.getConnectedDevice().isAlarmSupported()) {
                        Intent intent = new Intent(getActivity(), SettingActivity.class);
                        intent.putExtra("type", 9);
                        // Passes the current alarmInfo along as an extra, which may still be null.
                        // Request 5 returns to the activity, not to this fragment.
                        intent.putExtra("alarm_info", alarmInfo);

                        getActivity().startActivityForResult(intent, 5);
                    }
                }
            });

            alarmLayout.setAccessibilityDelegate(new ToggleAccessibilityHelper(this.activityRef.get(), alarmToggle).createAccessibilityDelegate());

            alarmToggleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips enabled on the held alarmInfo, updates the toggle and sends the alarm
                    // with op 1, which also schedules the op-0 send one second later. A click with
                    // no alarm loaded is ignored.
                    if (alarmInfo != null) {
                        if (alarmInfo.enabled) {
                            alarmInfo.enabled = false;
                            alarmToggle.setChecked(false);
                        } else {
                            alarmInfo.enabled = true;
                            alarmToggle.setChecked(true);
                        }

                        sendAlarmCommand(alarmInfo, 1);
                    }
                }
            });

            alarmToggleLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Reads alarmToggle at the moment the node is built, so the spoken on or off
                    // follows the last toggle state.
                    info.setContentDescription(getString(R.string.label_short_alarm_setting) + ", " +
                            (alarmToggle.isChecked() ? getString(R.string.label_on) : getString(R.string.label_off)));
                }
            });

            sleepLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if ((btService == null) || (btService.getConnectedDevice() == null)) {
                        return;
                    }

                    // Shows TimerFragment with this fragment as target and request 106. The
                    // onActivityResult branch for 106 then sends the chosen preset to the device.
                    if (btService.getConnectedDevice().isSleepSupported()) {
                        TimerFragment dialog = TimerFragment.newInstance();
                        dialog.setTargetFragment(SettingListFragment.this, 106);
                        dialog.show(getActivity().getSupportFragmentManager(), "timer_setting_dialog");
                    }
                }
            });

            apdLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // onApdToggleClicked follows the same send-then-set pattern as the other
                    // toggle rows.
                    onApdToggleClicked(v);
                }
            });

            apdLayout.setAccessibilityDelegate(new ToggleAccessibilityHelper(this.activityRef.get(), apdToggle).createAccessibilityDelegate());

            autoMusicPlayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses activityRef and checks it for null before starting SettingActivity with
                    // type 15; the other launchers call getActivity() directly.
                    if (activityRef != null && activityRef.get() != null) {
                        Intent intent = new Intent(activityRef.get(), SettingActivity.class);
                        intent.putExtra("type", 15);
                        activityRef.get().startActivityForResult(intent, 5);
                    }
                }
            });

            autoMusicPlayGestureLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shake_phone_enabled pref is the stored state. The click writes its
                    // opposite, tells LgxBoomBaseActivity and sets the toggle, and refreshViews
                    // later reads the same pref back.
                    if (prefs.getBoolean("shake_phone_enabled", false)) {
                        LgxBoomBaseActivity.setShakePlayEnabled(false);
                        autoMusicPlayGestureToggle.setChecked(false);
                        prefs.edit().putBoolean("shake_phone_enabled", false).apply();
                    } else {
                        LgxBoomBaseActivity.setShakePlayEnabled(true);
                        autoMusicPlayGestureToggle.setChecked(true);
                        prefs.edit().putBoolean("shake_phone_enabled", true).apply();
                    }
                }
            });

            autoMusicPlayGestureLayout.setAccessibilityDelegate(new ToggleAccessibilityHelper(this.activityRef.get(), autoMusicPlayGestureToggle).createAccessibilityDelegate());

            appVersionUpdateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the store details page for this app's package through an ACTION_VIEW
                    // intent with a market URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lge.media.lgxboom"));
                    startActivity(intent);
                }
            });

            firmwareVersionInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if ((btService == null) || (btService.getConnectedDevice() == null)) {
                        return;
                    }

                    // Shown under the tag firmware_version_info_dialog. dispatchMessage looks up
                    // that tag on message 67 to refresh the dialog's list.
                    FirmwareVersionDialog dialog = FirmwareVersionDialog.newInstance();
                    dialog.setTargetFragment(SettingListFragment.this, 0);
                    dialog.show(getActivity().getSupportFragmentManager(), "firmware_version_info_dialog");
                }
            });

            firmwareVersionUpdateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                    if ((btService == null) || (btService.getConnectedDevice() == null)) {
                        return;
                    }

                    // The same test refreshViews uses for the need-to-update text. refreshViews
                    // only dims this button through AppUtils.setViewEnabledAlpha, and this handler
                    // repeats the test itself, showing a toast when it fails.
                    if ((btService.getConnectedDevice().getAlarmHourValue() == 2) && (btService.getConnectedDevice().getSelectedCount() >= 1)) {
                        if (!isNetworkConnected()) {
                            showNetworkErrorDialog();
                        } else {
                            // 20971520 bytes is 20 × 1024 × 1024, that is 20 MiB. Unmounted
                            // external storage fails the check as well.
                            if ((StorageUtils.isExternalStorageMounted() == false) || (StorageUtils.getAvailableStorageBytes() < 20971520L)) {
                                showMemoryCheckDialog();
                            } else {
                                // Battery percent is level × 100 / max. For example, level 3 of
                                // max 20 gives 15, which is below 20, so the low-battery dialog
                                // shows. A level of -1 or a charging device skips the check. With
                                // a max of 0 the quotient is infinite or NaN, and neither compares
                                // below 20.
                                if ((btService.getConnectedDevice().getBatteryLevel() != -1) && (!btService.getConnectedDevice().isCharging()) && ((float) (btService.getConnectedDevice().getBatteryLevel() * 100.0 / (float) btService.getConnectedDevice().getBatteryMax()) < 20.0f)) {
                                    showBatteryLowDialog();
                                } else {
                                    // Every check passed: the confirmation dialog opens, and its
                                    // OK button runs onUpdateConfirmed.
                                    showUpdateReadyDialog();
                                }
                            }
                        }
                    } else {
                        showToast("There are no speakers to update");
                    }
                }
            });

            openSourceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens SettingActivity with type 13 without any device check.
                    Intent intent = new Intent(getActivity(), SettingActivity.class);
                    intent.putExtra("type", 13);
                    getActivity().startActivityForResult(intent, 5);
                }
            });
        }

        // onPadsChanged supplies the localized settings string as the title. This line runs even
        // when inflation returned null.
        setActionBarTitle((CharSequence) this.onPadsChanged());

        return rootView13;
    }

    /**
     * Kept as a field so refreshViews can attach it to the distance row while auto music play is
     * on and remove it otherwise. It opens SettingActivity with type 16.
     */
    private View.OnClickListener autoMusicDistanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), SettingActivity.class);
            intent.putExtra("type", 16);
            getActivity().startActivityForResult(intent, 5);
        }
    };

    /**
     * OK handler of the update-ready dialog. It repeats the network, storage and battery checks
     * against the state at the moment OK is pressed. When getSelectedAlarmCount() is above 0 it
     * starts the update itself. Otherwise it sets loaded and calls startBluetoothConnectionCheck,
     * and dispatchMessage case 77 then finishes that path.
     */
    private void onUpdateConfirmed(DialogInterface dialog, int which) {
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if ((btService != null) && (btService.getConnectedDevice() != null)) {
            // check network connection
            if (!isNetworkConnected()) {
                showNetworkErrorDialog();
            } else {
                // check memory size
                if ((StorageUtils.isExternalStorageMounted() == false) || (StorageUtils.getAvailableStorageBytes() < 20971520L)) {
                    showMemoryCheckDialog();
                } else {
                    // check battery level
                    if ((btService.getConnectedDevice().getBatteryLevel() != -1) && (!btService.getConnectedDevice().isCharging()) && ((float) (btService.getConnectedDevice().getBatteryLevel() * 100.0 / (float) btService.getConnectedDevice().getBatteryMax()) < 20.0f)) {
                        showBatteryLowDialog();
                    } else {
                        if (btService.getConnectedDevice().getSelectedAlarmCount() > 0) {
                            // updateIndex picks the UpdateState variant. It is 3 when the device
                            // is not powered on, getAlarmHourValue() is 2 or 4 and the battery
                            // level is -1, and 4 in that same case with a known level. Otherwise
                            // it is 2 with a known level and 1 without. For example, a powered-on
                            // device reporting level 10 gets 2.
                            int updateIndex = 1;
                            if ((!btService.getConnectedDevice().isPowerOn()) && ((btService.getConnectedDevice().getAlarmHourValue() == 2) || (btService.getConnectedDevice().getAlarmHourValue() == 4))) {
                                if (btService.getConnectedDevice().getBatteryLevel() == -1) {
                                    updateIndex = 3;
                                } else {
                                    updateIndex = 4;
                                }
                            } else {
                                if (btService.getConnectedDevice().getBatteryLevel() != -1) {
                                    updateIndex = 2;
                                }
                            }
                            // The UpdateState stored on the service is the state
                            // FirmwareUpdateDialog and the polling task read from then on.
                            btService.setFirmwareInfo(new UpdateState(updateIndex));

                            // Any earlier polling timer on the device is cancelled and dropped
                            // first, so at most one timer stays tied to the device.
                            if (btService.getConnectedDevice().getTimer() != null) {
                                btService.getConnectedDevice().getTimer().cancel();
                                btService.getConnectedDevice().setTimer(null);
                            }

                            btService.getConnectedDevice().setTimer(new Timer());
                            // Runs at once and then every 30000 ms on the Timer's own background
                            // thread. While the service's UpdateState status is CDN_DOWNLOADING it
                            // sends command 12, 2, 0; otherwise the tick does nothing. The timer
                            // keeps firing until something cancels it.
                            btService.getConnectedDevice().getTimer().schedule(new TimerTask() {
                                public void run() {
                                    BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                                    if ((btService != null) && (btService.getConnectedDevice() != null) && (btService.getFirmwareInfo() != null)) {
                                        if (btService.getFirmwareInfo().getStatus() == UpdateState.UpdateStatus.CDN_DOWNLOADING) {
                                            btService.sendSppCommand(12, 2, 0);
                                        }
                                    }
                                }
                            }, 0, 30000);

                            // Uses request 111 and the tag update_dialog; dispatchMessage finds
                            // the dialog by that tag and calls updateViews.
                            FirmwareUpdateDialog firmwareDialog = FirmwareUpdateDialog.newInstance();
                            firmwareDialog.setTargetFragment(SettingListFragment.this, 111);
                            firmwareDialog.show(activityRef.get().getSupportFragmentManager(), "update_dialog");
                        } else {
                            // loaded is the inherited flag that dispatchMessage case 77 checks and
                            // clears to carry this path forward.
                            loaded = true;
                            startBluetoothConnectionCheck();
                        }
                    }
                }
            }
        }

        // Runs on every path, including when the service or device is gone, so the confirmation
        // dialog always closes.
        dialog.dismiss();
    }

    /**
     * Cancel button: it only closes the dialog, and the dismiss listener then clears updateDialog.
     */
    private static void dismissUpdateCancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Dismiss listener of the update-ready dialog. Clearing the field lets showUpdateReadyDialog
     * open a new one later.
     */
    private void onUpdateDialogDismissed(DialogInterface dialog) {
        updateDialog = null;
    }

    /**
     * OK button of the memory-check dialog; it only closes it.
     */
    private static void dismissNowPlayingLimitDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * OK button of the network-error dialog; it only closes it.
     */
    private static void dismissNotPossibleDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * OK button of the low-battery dialog; it only closes it.
     */
    private static void dismissUserPlaylistLimitDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onApdToggleClicked(View v) {
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if ((btService == null) || (btService.getConnectedDevice() == null)) {
            return;
        }

        // Sends key 45 with the opposite of isApdEnabled() and sets apdToggle to match, without
        // waiting for the device.
        int value = 1;
        if (btService.getConnectedDevice().isApdEnabled()) {
            value = 0;
        }

        btService.sendSppCommand(13, 45, value);
        apdToggle.setChecked(value != 0);
    }

    /**
     * Stores the device's getAlarmInfo() result only when it is non-null. A missing service,
     * device or alarm therefore keeps the previous alarmInfo instead of clearing it.
     */
    private void loadAlarmInfo() {
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if ((btService != null) && (btService.getConnectedDevice() != null) && (btService.getConnectedDevice().getAlarmInfo() != null)) {
            alarmInfo = btService.getConnectedDevice().getAlarmInfo();
        }
    }

    /**
     * Maps the device's getTrackIndex() minutes to the index of the closest preset in
     * sleepMinuteValues. The loop keeps the smallest distance, with ties going to the earlier
     * preset. Subtracting that offset from the minutes gives the preset, which the switch turns
     * into its index. For example, 33 is 3 away from 30, giving preset 30 and index 3; 105 is 15
     * away from both 90 and 120 and resolves to 90, index 9.
     */
    private void updateSleepIndex() {
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if ((btService == null) || (btService.getConnectedDevice() == null)) {
            return;
        }

        int minutes = btService.getConnectedDevice().getTrackIndex();
        int tenMinutes = 0;
        int index = 0;
        // 255 is the starting best distance. A value 255 or more from every preset, such as 500
        // (320 from 180), never beats it, so the offset stays 0, the switch reaches default and
        // sleepIndex is left unchanged.
        int delta1 = 255;

        // offset of the reported minutes from the nearest preset value
        while (index < sleepMinuteValues.length) {
            int delta2 = Math.abs(minutes - sleepMinuteValues[index]);
            if (delta1 > delta2) {
                delta1 = delta2;
                tenMinutes = minutes - sleepMinuteValues[index];
            }

            index++;
        }

        // When the loop found a closest preset, minutes minus the offset equals that preset
        // exactly, so only the no-match path falls through to default.
        switch (minutes - tenMinutes) {
            case 0:
                index = 0;
                break;
            case 10:
                index = 1;
                break;
            case 20:
                index = 2;
                break;
            case 30:
                index = 3;
                break;
            case 40:
                index = 4;
                break;
            case 50:
                index = 5;
                break;
            case 60:
                index = 6;
                break;
            case 70:
                index = 7;
                break;
            case 80:
                index = 8;
                break;
            case 90:
                index = 9;
                break;
            case 120:
                index = 10;
                break;
            case 150:
                index = 11;
                break;
            case 180:
                index = 12;
                break;
            default:
                return;
        }

        // The loop left index at 13, so this line relies on the switch having reassigned it.
        sleepIndex = index;
    }

    /**
     * Builds an 11-byte alarm packet. Bytes 0 and 1 are 13 and 12, byte 2 holds 8, bytes 3 to 9
     * carry the fields and byte 10 is the 0x7F terminator. Op 1 sends the hour and minute as
     * stored, and one second later sends the pending alarm again with op 0, which puts minute + 1
     * in byte 6. For example, an alarm at 7:30 goes out first as 7 and 30, then as 7 and 31.
     */
    private void sendAlarmCommand(AlarmInfo info, int op) {
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if ((btService == null) || (btService.getConnectedDevice() == null)) {
            return;
        }

        byte[] packet = new byte[1 + 1 + 1 + 8];
        packet[0] = 13;
        packet[1] = 12;
        packet[2] = (byte) (packet.length - 3);    // payload size
        packet[packet.length - 1] = (byte) 0x7F;    // terminator

        // Any op other than 0 or 1 leaves bytes 3, 5 and 6 at zero.
        switch (op) {
            case 0:
                packet[3] = 0;
                packet[5] = (byte) info.hour;
                packet[6] = (byte) (info.minute + 1);
                break;
            case 1:
                packet[3] = 1;
                packet[5] = (byte) info.hour;
                packet[6] = (byte) info.minute;

                // Saved before the timer starts so onFinish can reach it; the timer does not
                // capture info itself.
                pendingAlarmInfo = info;

                // follow up with the on/off command after one second
                new CountDownTimer(1000, 1000) {
                    // CountDownTimer posts onFinish to the looper of the thread that created it,
                    // here the main thread, after 1000 ms. It sends whatever pendingAlarmInfo
                    // holds at that moment.
                    public void onFinish() {
                        sendAlarmCommand(pendingAlarmInfo, 0);
                    }

                    public void onTick(long millisUntilFinished) {
                    }
                }.start();
                break;
        }
        // Every op fills the enabled flag, sound type, alarm source and volume. Byte 8 comes from
        // the device's getAlarmSource(), not from info.
        packet[4] = info.enabled ? (byte) 1 : (byte) 0;
        packet[7] = (byte) info.soundType;
        packet[8] = (byte) btService.getConnectedDevice().getAlarmSource();
        packet[9] = (byte) info.volume;

        // The packet is passed to sendRawPacket rather than built through sendSppCommand,
        // because the payload here is longer than one value.
        btService.sendRawPacket(packet);
    }

    private void showUpdateReadyDialog() {
        // Builds and shows a new dialog only when none is tracked or the tracked one has closed.
        if ((updateDialog == null) || !updateDialog.isShowing()) {
            String msgText = getString(R.string.update_ready_text1) + "\n\n"
                    + getString(R.string.update_ready_text2) + "\n\n"
                    + getString(R.string.update_ready_text3) + "\n\n"
                    + getString(R.string.update_ready_text5) + "\n\n"
                    + getString(R.string.update_ready_text4);

            // The text joins five update_ready strings with blank lines between them. OK runs
            // onUpdateConfirmed and Cancel only closes the dialog.
            updateDialog = createContentDialog(getString(R.string.update), msgText,
                    new DialogOption(R.string.ok, (dialog, which) -> onUpdateConfirmed(dialog, which)),
                    new DialogOption(R.string.cancel, (dialog, which) -> dismissUpdateCancelDialog(dialog, which)));

            updateDialog.show();
            // The dismiss listener is attached after show. It clears updateDialog whichever way
            // the dialog closes.
            updateDialog.setOnDismissListener(dialog -> onUpdateDialogDismissed(dialog));
        }
    }

    /**
     * Each of these one-button dialogs is created with only an OK option and shown at once. None
     * of them is tracked in a field.
     */
    private void showNetworkErrorDialog() {
        String title = getString(R.string.setup_network_connection_error);
        String message = getString(R.string.setup_network_connection_error_description);
        createContentDialog(title, message, new DialogOption(R.string.ok, (dialog, which) -> dismissNotPossibleDialog(dialog, which)), null).show();
    }

    private void showMemoryCheckDialog() {
        String title = getString(R.string.memory_check_dialog_title);
        String message = getString(R.string.memory_check_dialog_content) + "\n\n" + getString(R.string.memory_check_dialog_space);
        createContentDialog(title, message, new DialogOption(R.string.ok, (dialog, which) -> dismissNowPlayingLimitDialog(dialog, which)), null).show();
    }

    private void showBatteryLowDialog() {
        String title = getString(R.string.battery_low_alert_dialog_title);
        String message = getString(R.string.battery_low_alert_dialog_text);
        createContentDialog(title, message, new DialogOption(R.string.ok, (dialog, which) -> dismissUserPlaylistLimitDialog(dialog, which)), null).show();
    }

    /**
     * Handles service messages by their what code, then forwards every message through postMessage
     * unless a case returns early. The whole body sits inside a NullPointerException catch. A
     * missing activity, service or device therefore stops handling with a printed stack trace, and
     * postMessage is skipped for that message.
     */
    @Override
    public void dispatchMessage(Message msg) {
        try {
            BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

            switch (msg.what) {
                case 51:
                    // Message 51 closes an open update-ready dialog and clears the field, so a
                    // later showUpdateReadyDialog can open a fresh one.
                    if ((updateDialog != null) && (updateDialog.isShowing())) {
                        updateDialog.dismiss();
                        updateDialog = null;
                    }
                    break;
                case 57:
                case 102:
                    // Messages 57 and 102 only recompute the tutorial flag and redraw.
                    refreshTutorialState();
                    break;
                case 67:
                    refreshTutorialState();

                    // update firmware version info
                    FirmwareVersionDialog dialog = (FirmwareVersionDialog) (getActivity().getSupportFragmentManager().findFragmentByTag("firmware_version_info_dialog"));
                    if (dialog != null) {
                        dialog.refreshList();
                    }
                    break;
                case 68:
                case 79:
                case 80:
                case 87:
                case 200:
                case 203:
                    // A step of the firmware update (download end, writing, written, error, bytes sent, failed send): the update dialog shows the state the service keeps.
                    FirmwareUpdateDialog firmwareDialog = (FirmwareUpdateDialog) getActivity().getSupportFragmentManager().findFragmentByTag("update_dialog");
                    // Only refreshes the update dialog if it was shown under the update_dialog tag
                    // by onUpdateConfirmed or startFirmwareUpdate.
                    if (firmwareDialog != null) {
                        firmwareDialog.updateViews();
                    }
                    break;
                case 69:
                    // Alarm info and the sleep index are loaded before refreshTutorialState,
                    // because refreshViews reads alarmInfo at its end.
                    loadAlarmInfo();
                    updateSleepIndex();
                    refreshTutorialState();
                    break;
                case 77:
                    // Every message 77 cancels the state timer, and also dismisses the host's
                    // dialog when media is not ready.
                    LgxBoomBaseActivity.cancelStateTimer();
                    if (!LgxBoomBaseActivity.isMediaReady()) {
                        ((LgxBoomBaseActivity) getActivity()).dismissDialog();
                    }

                    // loaded is set by onUpdateConfirmed just before
                    // startBluetoothConnectionCheck, so here it ends that path. The flag is
                    // cleared, then the update starts when getSelectedAlarmCount() is above 0, and
                    // showNotPossibleDialog runs otherwise. Both branches return before
                    // postMessage.
                    if (loaded) {
                        loaded = false;
                        LgxBoomBaseActivity.cancelStateTimer();
                        ((LgxBoomBaseActivity) getActivity()).dismissDialog();

                        if (btService.getConnectedDevice().getSelectedAlarmCount() > 0) {
                            startFirmwareUpdate();
                            return;
                        }
                        showNotPossibleDialog();
                        return;
                    }
                    break;
                default:
                    break;
            }

            // Every message not consumed above is passed on, including those handled by a case
            // that breaks.
            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the localized settings title. It needs an attached activity, or getActivity() is
     * null.
     */
    protected String onPadsChanged() {
        return getActivity().getResources().getString(R.string.settings);
    }

    /**
     * Rebuilds each row's visibility, enabled look and checked state from the connected device,
     * the preferences and the package info. The app rows (auto music play, gesture, user guide and
     * app version) are drawn even without a device. The alarm, sleep, beep, battery-saving and
     * firmware-button states are set only after the early return for a missing device.
     */
    public void refreshViews() {
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        // Bluetooth MultiPairing
        if ((btService != null) && (btService.getConnectedDevice() != null) && (btService.getConnectedDevice().isSlotGroupFlagSet(12))) {
            // Multi-pairing shows only with flag 12. Its text follows isPartyMode(), and a locked
            // device dims the content and makes it unclickable.
            multiPairingLayout.setVisibility(View.VISIBLE);

            if (btService.getConnectedDevice().isPartyMode()) {
                multiPairingContent.setText(R.string.party_mode);
            } else {
                multiPairingContent.setText(R.string.private_mode);
            }

            if (btService.getConnectedDevice().isLocked()) {
                AppUtils.setViewEnabledAlpha(multiPairingContentLayout, false);
                multiPairingContentLayout.setClickable(false);
            } else {
                AppUtils.setViewEnabledAlpha(multiPairingContentLayout, true);
                multiPairingContentLayout.setClickable(true);
            }
        } else {
            multiPairingLayout.setVisibility(View.GONE);
        }

        if ((btService != null) && (btService.getConnectedDevice() != null)) {
            // The speaker header starts hidden and every visible row below turns it on again, so
            // it shows only when at least one speaker row does.
            speakerHeaderLayout.setVisibility(View.GONE);

            // Beep Sound
            if (btService.getConnectedDevice().isSlotGroupFlagSet(1)) {
                speakerHeaderLayout.setVisibility(View.VISIBLE);
                beepSoundLayout.setVisibility(View.VISIBLE);
                // Dividers work like this: each visible row hides its own line and turns on the
                // lines of every row checked before it, so only the last visible row has none. For
                // example, with only beep and alarm shown, alarm hides alarmBottomLine and shows
                // beepBottomLine, leaving a line under beep alone.
                beepSoundBottomLine.setVisibility(View.GONE);
            } else {
                beepSoundLayout.setVisibility(View.GONE);
            }

            // Battery Saving Mode
            if (btService.getConnectedDevice().isSlotGroupFlagSet(3)) {
                speakerHeaderLayout.setVisibility(View.VISIBLE);
                batterySavingLayout.setVisibility(View.VISIBLE);
                batterySavingBottomLine.setVisibility(View.GONE);
                beepSoundBottomLine.setVisibility(View.VISIBLE);
            } else {
                batterySavingLayout.setVisibility(View.GONE);
            }

            // Alarm
            if (btService.getConnectedDevice().isAlarmSupported()) {
                speakerHeaderLayout.setVisibility(View.VISIBLE);
                alarmLayout.setVisibility(View.VISIBLE);
                alarmBottomLine.setVisibility(View.GONE);
                beepSoundBottomLine.setVisibility(View.VISIBLE);
                batterySavingBottomLine.setVisibility(View.VISIBLE);
            } else {
                alarmLayout.setVisibility(View.GONE);
            }

            // Sleep
            if (btService.getConnectedDevice().isSleepSupported()) {
                speakerHeaderLayout.setVisibility(View.VISIBLE);
                sleepLayout.setVisibility(View.VISIBLE);
                sleepBottomLine.setVisibility(View.GONE);
                beepSoundBottomLine.setVisibility(View.VISIBLE);
                batterySavingBottomLine.setVisibility(View.VISIBLE);
                alarmBottomLine.setVisibility(View.VISIBLE);
            } else {
                sleepLayout.setVisibility(View.GONE);
            }

            // TV Remote Control
            if ((!btService.getConnectedDevice().isSlotGroupFlagSet(24))
                    && (!btService.getConnectedDevice().isOpticalInputSupported())) {
                // The row shows with flag 24 or optical input support. It can be changed only with
                // flag 24 or position 21 or 22; otherwise it is dimmed, unclickable and its
                // subtitle becomes use_optical_to_change_the_setting.
                tvRemoconUseLayout.setVisibility(View.GONE);
            } else {
                speakerHeaderLayout.setVisibility(View.VISIBLE);
                tvRemoconUseLayout.setVisibility(View.VISIBLE);
                tvRemoconUseBottomLine.setVisibility(View.GONE);
                beepSoundBottomLine.setVisibility(View.VISIBLE);
                batterySavingBottomLine.setVisibility(View.VISIBLE);
                alarmBottomLine.setVisibility(View.VISIBLE);
                sleepBottomLine.setVisibility(View.VISIBLE);
                if (btService.getConnectedDevice().isTvRemoconOn()) {
                    tvRemoconUseToggle.setChecked(true);
                } else {
                    tvRemoconUseToggle.setChecked(false);
                }
                if ((btService.getConnectedDevice().isSlotGroupFlagSet(24))
                        || (btService.getConnectedDevice().getPosition() == 21)
                        || (btService.getConnectedDevice().getPosition() == 22)) {
                    AppUtils.setViewEnabledAlpha(tvRemoconUseContentLayout, true);
                    tvRemoconUseLayout.setClickable(true);
                    tvRemoconUseSubtitle.setText(R.string.tv_remocon_use_description_2);
                } else {
                    AppUtils.setViewEnabledAlpha(tvRemoconUseContentLayout, false);
                    tvRemoconUseLayout.setClickable(false);
                    tvRemoconUseSubtitle.setText(R.string.use_optical_to_change_the_setting);
                }
            }

            // Dynamic Range Control (DRC)
            if ((!btService.getConnectedDevice().isSlotGroupFlagSet(4))
                    && (!btService.getConnectedDevice().isEqSupported())) {
                // Shown with flag 4 or EQ support. It is editable under the same rule as the TV
                // row, flag 4 or position 21 or 22, written below in negated form.
                drcLayout.setVisibility(View.GONE);
            } else {
                speakerHeaderLayout.setVisibility(View.VISIBLE);
                drcLayout.setVisibility(View.VISIBLE);
                drcBottomLine.setVisibility(View.GONE);
                beepSoundBottomLine.setVisibility(View.VISIBLE);
                batterySavingBottomLine.setVisibility(View.VISIBLE);
                alarmBottomLine.setVisibility(View.VISIBLE);
                sleepBottomLine.setVisibility(View.VISIBLE);
                tvRemoconUseBottomLine.setVisibility(View.VISIBLE);
                if (btService.getConnectedDevice().isDrcOn()) {
                    drcToggle.setChecked(true);
                } else {
                    drcToggle.setChecked(false);
                }
                if ((!btService.getConnectedDevice().isSlotGroupFlagSet(4))
                        && (btService.getConnectedDevice().getPosition() != 21)
                        && (btService.getConnectedDevice().getPosition() != 22)) {
                    AppUtils.setViewEnabledAlpha(drcContentLayout, false);
                    drcLayout.setClickable(false);
                    drcSubtitle.setText(R.string.use_optical_to_change_the_setting);
                } else {
                    AppUtils.setViewEnabledAlpha(drcContentLayout, true);
                    drcLayout.setClickable(true);
                    drcSubtitle.setText(R.string.drc_control_description);
                }
            }

            // Auto Power On
            if (btService.getConnectedDevice().isSlotGroupFlagSet(28)) {
                // Auto power shows only with flag 28, and its toggle mirrors isAutoPowerOn().
                speakerHeaderLayout.setVisibility(View.VISIBLE);
                autoPowerLayout.setVisibility(View.VISIBLE);
                autoPowerBottomLine.setVisibility(View.GONE);
                beepSoundBottomLine.setVisibility(View.VISIBLE);
                batterySavingBottomLine.setVisibility(View.VISIBLE);
                alarmBottomLine.setVisibility(View.VISIBLE);
                sleepBottomLine.setVisibility(View.VISIBLE);
                tvRemoconUseBottomLine.setVisibility(View.VISIBLE);
                drcBottomLine.setVisibility(View.VISIBLE);
                if (btService.getConnectedDevice().isAutoPowerOn()) {
                    autoPowerToggle.setChecked(true);
                } else {
                    autoPowerToggle.setChecked(false);
                }
            } else {
                autoPowerLayout.setVisibility(View.GONE);
            }

            // Auto Power Disconnect (APD)
            if (btService.getConnectedDevice().isSlotGroupFlagSet(57)) {
                // APD shows only with flag 57, and is checked last, so when visible it is the row
                // without a divider.
                speakerHeaderLayout.setVisibility(View.VISIBLE);
                apdLayout.setVisibility(View.VISIBLE);
                apdBottomLine.setVisibility(View.GONE);
                beepSoundBottomLine.setVisibility(View.VISIBLE);
                batterySavingBottomLine.setVisibility(View.VISIBLE);
                alarmBottomLine.setVisibility(View.VISIBLE);
                sleepBottomLine.setVisibility(View.VISIBLE);
                tvRemoconUseBottomLine.setVisibility(View.VISIBLE);
                drcBottomLine.setVisibility(View.VISIBLE);
                autoPowerBottomLine.setVisibility(View.VISIBLE);
                if (btService.getConnectedDevice().isApdEnabled()) {
                    apdToggle.setChecked(true);
                } else {
                    apdToggle.setChecked(false);
                }
            } else {
                apdLayout.setVisibility(View.GONE);
            }
        } else {
            // Without a device, every speaker row and the header are hidden. The multi-pairing row
            // was already hidden above.
            speakerHeaderLayout.setVisibility(View.GONE);
            beepSoundLayout.setVisibility(View.GONE);
            batterySavingLayout.setVisibility(View.GONE);
            tvRemoconUseLayout.setVisibility(View.GONE);
            drcLayout.setVisibility(View.GONE);
            autoPowerLayout.setVisibility(View.GONE);
            alarmLayout.setVisibility(View.GONE);
            sleepLayout.setVisibility(View.GONE);
            apdLayout.setVisibility(View.GONE);
        }

        //adv settings
        advSettingHeaderLayout.setVisibility(View.GONE);
        // The advanced header starts hidden and shows only when BleSupport.isBleSupported returns
        // true for the activity.
        if (BleSupport.isBleSupported(activityRef.get())) {
            advSettingHeaderLayout.setVisibility(View.VISIBLE);
            autoMusicPlayLayout.setVisibility(View.VISIBLE);

            autoMusicPlayDistanceLayout.setVisibility(View.VISIBLE);
            autoMusicPlayDistanceLayout.setContentDescription(getString(R.string.auto_music_play_distance_set) + ", " + getString(R.string.auto_music_play_distance_set_subtext));


            // Auto music play counts as on only when all four hold: the service exists, its
            // Bluetooth adapter is enabled, the seamless_play.enabled pref is true and coarse
            // location permission is granted. Only then is the distance row bright, clickable and
            // given the click listener.
            if (btService != null
                    && btService.getBluetoothAdapter().isEnabled()
                    && prefs.getBoolean("seamless_play.enabled", false)
                    && PermissionUtils.hasCoarseLocationPermission(getContext())) {

                autoMusicPlayContent.setText(getString(R.string.auto_music_play_on));
                autoMusicPlayLayout.setContentDescription(getString(R.string.auto_music_play) + ", " + getString(R.string.auto_music_play_subtext)
                        + getString(R.string.auto_music_play_on));

                AppUtils.setViewEnabledAlpha(autoMusicPlayDistanceLayout, true);
                autoMusicPlayDistanceLayout.setOnClickListener(autoMusicDistanceClickListener);
                autoMusicPlayDistanceLayout.setClickable(true);
            } else {
                autoMusicPlayContent.setText(getString(R.string.auto_music_play_off));
                autoMusicPlayLayout.setContentDescription(getString(R.string.auto_music_play) + ", " + getString(R.string.auto_music_play_subtext)
                        + getString(R.string.auto_music_play_off));

                AppUtils.setViewEnabledAlpha(autoMusicPlayDistanceLayout, false);
                // Removing the listener as well as clearing clickability keeps a dimmed distance
                // row from opening its settings.
                autoMusicPlayDistanceLayout.setOnClickListener(null);
                autoMusicPlayDistanceLayout.setClickable(false);
            }

        } else {
            autoMusicPlayLayout.setVisibility(View.GONE);
            autoMusicPlayDistanceLayout.setVisibility(View.GONE);
        }

        // The gesture toggle mirrors the shake_phone_enabled pref that its click handler writes,
        // even when the auto music play rows are hidden.
        if (prefs.getBoolean("shake_phone_enabled", false)) {
            autoMusicPlayGestureToggle.setChecked(true);
        } else {
            autoMusicPlayGestureToggle.setChecked(false);
        }

        // Firmware Version Info.
        if ((btService != null) && (btService.getConnectedDevice() != null) && (btService.getConnectedDevice().hasFirmwareInfo())) {
            // The firmware row shows only when a device is connected and has firmware info.
            firmwareVersionLayout.setVisibility(View.VISIBLE);
        } else {
            firmwareVersionLayout.setVisibility(View.GONE);
        }

        if (tutorialOn) {
            userGuideToggle.setChecked(true);
        } else {
            userGuideToggle.setChecked(false);
        }

        // Falls back to the string Unidentified if the package lookup throws
        // NameNotFoundException.
        String version = "Unidentified";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException enfe) {
        }
        appVersionText.setText(getString(R.string.app_version_text, version));

        // Content Description
        String currentString = Locale.getDefault().getLanguage();
        // For Korean, each character of the version is spoken on its own. Digits map to
        // BluetoothConstants.digitLabels, and any other character makes parseInt throw, which
        // appends the point label. For example, 2.1 reads as the label for 2, the point label,
        // then the label for 1.
        if (currentString.equalsIgnoreCase(Locale.KOREAN.getLanguage())) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < version.length(); i++) {
                try {
                    int number = Integer.parseInt(version.substring(i, i + 1));
                    if (number >= 0 && number < 10) {
                        sb.append(getString(BluetoothConstants.digitLabels[number]));
                    }
                } catch (NumberFormatException e) {
                    sb.append(getString(R.string.label_point));
                }
            }
            appVersionText.setContentDescription(sb);
        } else {
            appVersionText.setContentDescription(version);
        }

        // Everything below needs a connected device; without one these rows keep whatever state
        // they last showed.
        if ((btService == null) || (btService.getConnectedDevice() == null)) {
            return;
        }

        //alarm
        if (this.alarmInfo == null) {
            // With no alarm, both content and toggle are dimmed and the toggle is unchecked. With
            // one, the toggle is bright and the time text is bright only while the alarm is
            // enabled.
            AppUtils.setViewEnabledAlpha(this.alarmContent, false);
            AppUtils.setViewEnabledAlpha(this.alarmToggle, false);

            this.alarmToggle.setChecked(false);
        } else {
            AppUtils.setViewEnabledAlpha(this.alarmToggle, true);
            if (alarmInfo.enabled) {
                AppUtils.setViewEnabledAlpha(this.alarmContent, true);

                this.alarmToggle.setChecked(true);
            } else {
                AppUtils.setViewEnabledAlpha(this.alarmContent, false);

                this.alarmToggle.setChecked(false);
            }

            // formatAlarmTime dereferences alarmInfo, so it is called only in this non-null
            // branch.
            this.alarmContent.setText(formatAlarmTime());
        }

        // Sleep
        if (btService.getConnectedDevice().getTrackIndex() > 0) {
            // getTrackIndex() is shown as sleep minutes when positive; 0 or below shows the off
            // label.
            sleepContent.setText(getString(R.string.sleep_min, btService.getConnectedDevice().getTrackIndex()));
        } else {
            sleepContent.setText(R.string.off);
        }

        // Beep Sound
        if (btService.getConnectedDevice().isCountFlag()) {
            // The beep toggle mirrors isCountFlag(), the same value its click handler inverts.
            beepSoundToggle.setChecked(true);
        } else {
            beepSoundToggle.setChecked(false);
        }

        // Battery Saving Mode
        if (btService.getConnectedDevice().isBatterySavingOn()) {
            batterySavingToggle.setChecked(true);
        } else {
            batterySavingToggle.setChecked(false);
        }

        // Firmware Version Info.
        if (btService.getConnectedDevice().getAlarmItemCount() > 0) {
            // The info button is bright when getAlarmItemCount() is above 0. Its click handler
            // does not test this and only needs a connected device.
            AppUtils.setViewEnabledAlpha(firmwareVersionInfoButton, true);
        } else {
            AppUtils.setViewEnabledAlpha(firmwareVersionInfoButton, false);
        }

        // Firmware Updates
        if ((btService.getConnectedDevice().getAlarmHourValue() == 2) && (btService.getConnectedDevice().getSelectedCount() > 0)) {
            // Same condition as the update button's handler, which tests getSelectedCount() >= 1,
            // the same as > 0 for an int.
            firmwareVersionText.setText(R.string.need_to_update);
            AppUtils.setViewEnabledAlpha(firmwareVersionUpdateButton, true);
        } else {
            firmwareVersionText.setText(R.string.latest_version);
            AppUtils.setViewEnabledAlpha(firmwareVersionUpdateButton, false);
        }
    }

    /**
     * Recomputes tutorialOn from the stored keys, as onCreate does, then redraws through
     * refreshViews. It does nothing while detached from an activity, since refreshViews needs
     * resources and strings.
     */
    public void refreshTutorialState() {
        if (this.getActivity() != null) {

            tutorialOn = prefs.getBoolean("tutorial_home_on_off", true);

            BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
            if ((btService != null) && (btService.getConnectedDevice() != null)) {
                // The DJ mix key is read when flag 9 is set, and the DJ key only when flag 9 is
                // not set and DJ mode is supported.
                if (btService.getConnectedDevice().isSlotGroupFlagSet(9)) {
                    tutorialOn |= prefs.getBoolean("tutorial_dj_mix_on_off", true);
                } else if (btService.getConnectedDevice().isDjModeSupported()) {
                    tutorialOn |= prefs.getBoolean("tutorial_dj_on_off", true);
                }

                if (btService.getConnectedDevice().isSlotGroupFlagSet(17)) {
                    tutorialOn |= prefs.getBoolean("tutorial_mjukebox_on_off", true);
                }

                if (btService.getConnectedDevice().isSlotGroupFlagSet(20)) {
                    tutorialOn |= prefs.getBoolean("tutorial_lighting_on_off", true);
                }

                if (btService.getConnectedDevice().isSlotGroupFlagSet(5)
                        && (btService.getConnectedDevice().isKaraokeSupported()
                        || btService.getConnectedDevice().isKaraokeReady()
                        || btService.getConnectedDevice().isSlotGroupFlagSet(32)
                        || btService.getConnectedDevice().isSlotGroupFlagSet(33)
                        || btService.getConnectedDevice().isSlotGroupFlagSet(34))) {
                    tutorialOn |= prefs.getBoolean("tutorial_karaoke_on_off", true);
                }
            }

            // The redraw runs after tutorialOn is final, so the user-guide toggle shows the new
            // value.
            refreshViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if ((btService != null) && (btService.getConnectedDevice() != null)) {
            // Loads alarm info and the sleep index before refreshTutorialState, so refreshViews
            // draws them current.
            loadAlarmInfo();
            updateSleepIndex();
        }

        refreshTutorialState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onStart, so the receiver is not kept while stopped.
        LocalBroadcastManager.getInstance(activityRef.get()).unregisterReceiver(btStateReceiver);
    }

    /**
     * Handles request 106 from TimerFragment, then refreshes the screen for every request code,
     * including ones it does not handle.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        switch (requestCode) {
            case 106:
                // channel_result is an index into sleepMinuteValues, and -1 means no choice was
                // made. Any other value must be 0 to 12.
                int minuteIndex = data.getIntExtra("channel_result", -1);
                if (minuteIndex != -1) {
                    selectedSleepMinutes = sleepMinuteValues[minuteIndex];
                    sleepIndex = minuteIndex;

                    // Two-byte payload: {0, 0} for off, otherwise {1, minutes}. For index 10 that
                    // is {1, 120}. The values 150 and 180 exceed the signed byte range and are
                    // stored as -106 and -76, whose unsigned bit patterns are 150 and 180.
                    byte[] packet = new byte[2];
                    if (selectedSleepMinutes == 0) {
                        packet[0] = 0x00;
                        packet[1] = 0x00;
                    } else {
                        packet[0] = 0x01;
                        packet[1] = (byte) selectedSleepMinutes;
                    }
                    btService.sendSppData(13, 20, 2, packet);
                }
                break;
        }

        refreshTutorialState();
    }

    /**
     * Formats alarmInfo as the am or pm label, a space, a two-digit 12-hour hour, a colon and
     * two-digit minutes; alarmInfo must be non-null. Hours below 12 are AM, with 0 shown as 12.
     * Hours 12 and above are PM, with 12 and 24 shown as 12. For example, hour 0 and minute 5 give
     * the am label then 12:05, and hour 15 and minute 30 give the pm label then 03:30.
     */
    public String formatAlarmTime() {
        String stringTime;

        int hour = this.alarmInfo.hour;
        int minutes = this.alarmInfo.minute;

        // Integer division: hour / 12 is 0 only for hours 0 to 11, which selects AM.
        boolean isAM = hour / 12 < 1 ? true : false;

        StringBuilder timeBuilder = new StringBuilder();
        if (isAM) {
            timeBuilder.append(getResources().getString(
                    R.string.am) + " ");

            stringTime = hour == 0 ? "12" : String.format(
                    Locale.getDefault(), "%02d", (hour % 12));
        } else {
            timeBuilder.append(getResources().getString(
                    R.string.pm) + " ");

            // 24 / 12 is 2, so hour 24 lands here and is shown as 12 rather than 00.
            stringTime = hour == 12 || hour == 24 ? "12" : String
                    .format(Locale.getDefault(), "%02d", (hour % 12));
        }

        timeBuilder.append(stringTime);

        timeBuilder.append(":");

        timeBuilder.append(String.format(Locale.getDefault(), "%02d", minutes));

        return timeBuilder.toString();
    }

    /**
     * Starts the update without the confirmation checks. It stores an UpdateState chosen as in
     * onUpdateConfirmed, restarts the device's 30-second polling timer and shows
     * FirmwareUpdateDialog under tag update_dialog. dispatchMessage case 77 calls it when loaded
     * is set and getSelectedAlarmCount() is above 0.
     */
    public void startFirmwareUpdate() {
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if ((btService == null) || (btService.getConnectedDevice() == null)) {
            return;
        }

        int updateIndex = 1;
        if ((!btService.getConnectedDevice().isPowerOn()) && ((btService.getConnectedDevice().getAlarmHourValue() == 2) || (btService.getConnectedDevice().getAlarmHourValue() == 4))) {
            if (btService.getConnectedDevice().getBatteryLevel() == -1) {
                updateIndex = 3;
            } else {
                updateIndex = 4;
            }
        } else {
            if (btService.getConnectedDevice().getBatteryLevel() != -1) {
                updateIndex = 2;
            }
        }
        btService.setFirmwareInfo(new UpdateState(updateIndex));

        // Cancels and drops any earlier timer first, so a second start does not leave two polling
        // tasks sending on the device.
        if (btService.getConnectedDevice().getTimer() != null) {
            btService.getConnectedDevice().getTimer().cancel();
            btService.getConnectedDevice().setTimer(null);
        }

        btService.getConnectedDevice().setTimer(new Timer());
        // Same polling task as in onUpdateConfirmed: immediately, then every 30 seconds on the
        // Timer thread, it sends command 12, 2, 0 while the status is CDN_DOWNLOADING.
        btService.getConnectedDevice().getTimer().schedule(new TimerTask() {
            public void run() {
                BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                if ((btService != null) && (btService.getConnectedDevice() != null) && (btService.getFirmwareInfo() != null)) {
                    if (btService.getFirmwareInfo().getStatus() == UpdateState.UpdateStatus.CDN_DOWNLOADING) {
                        btService.sendSppCommand(12, 2, 0);
                    }
                }
            }
        }, 0, 30000);

        FirmwareUpdateDialog dialog = FirmwareUpdateDialog.newInstance();
        dialog.setTargetFragment(SettingListFragment.this, 111);
        // Gets the fragment manager through activityRef, so the referenced activity must still be
        // live when this runs.
        dialog.show(this.activityRef.get().getSupportFragmentManager(), "update_dialog");
    }
}
