/*
 * Shows a dialog of equalizer sliders for the connected Bluetooth device, sends each user slider
 * change to the device, and restores the starting levels unless OK was pressed. bindBandViews
 * reads the current levels and ranges from the device, maps the two or three bands onto rows of
 * the inflated layout and makes this class the listener of each seek bar; it runs once when the
 * dialog is created and again 100 ms later. The slider callbacks turn progress into a level, move
 * the floating value label, and send a packet through sendSppData, using the device's
 * channel-level array as a per-band cache. Ending a drag marks the device as applying settings and
 * a 500 ms timer clears that flag, while starting a new drag cancels the timer. Dismissing without
 * OK sends the levels kept in savedLevels back to the device.
 */
package com.lge.media.lgxboom.device.soundeffect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseActivity;
import com.lge.media.lgxboom.BaseDialogFragment;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.widget.CustomCenterStartSeekBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the OK and Cancel buttons and as the change listener for every
 * band seek bar, so a single set of callbacks serves all bands; each bar tells them apart by the
 * Short band index stored in its tag.
 */
public class UserEqDialog extends BaseDialogFragment implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Value labels indexed by band index, not by layout row. The callbacks write to them directly,
     * so they must be filled by bindBandViews before any slider can move.
     */
    private TextView[] bandValueViews;

    /**
     * Container that bindBandViews searches for band views. It stays null until onCreateDialog
     * inflates the layout, and refreshBands passes it through unchanged.
     */
    private LinearLayout eqLayout;

    /**
     * Selects the band layout and the packet format. 0 gives two bands with 3-byte packets, 1
     * gives three bands with 4-byte packets, and 2 gives bands 0 and 2 with a 4-byte packet whose
     * middle byte is always 0. Any other value binds three bands, but no packet is sent for it.
     */
    private int eqType = 0;

    /**
     * Holds the most recent timer from startSyncTimer, so that a new drag can cancel the pending
     * flag reset. The timer's own task does not null this field.
     */
    private Timer syncTimer = null;

    /**
     * Band levels read on the first successful bind. Later binds keep them because of the null
     * check, so a Cancel or dismiss always reverts to the levels from when the dialog opened.
     */
    private int[] savedLevels = null;

    /**
     * Set only by the OK button. onDismiss reads it to decide whether to send savedLevels back to
     * the device.
     */
    private boolean okPressed = false;

    /**
     * Places a value label just past the thumb: the thumb's left bound, plus the label's own
     * width, plus a dimension resource. For example, with the thumb at 120 px, a 30 px label and
     * an adjustment of 4 px, the result is 154 px. Both widths are only meaningful after layout.
     */
    private int computeValueLeftMargin(CustomCenterStartSeekBar seekBar, View view) {

        return seekBar.getSeekBarThumb().getBounds().left + view.getWidth()
               + getResources().getDimensionPixelSize(R.dimen.user_eq_value_left_padding_adjust);

    }

    /**
     * Factory that stores the EQ type in the arguments bundle. onCreate reads it back under the
     * same key, so creating the fragment any other way leaves onCreate without arguments.
     */
    public static UserEqDialog newInstance(int eqType) {

        UserEqDialog fragment = new UserEqDialog();
        Bundle args = new Bundle();
        args.putInt("user_eq_type", eqType);
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Binds the band rows to the device's current state. It reads each band's level and min/max
     * range, picks the layout row for each band index, sets up the seek bar range, progress,
     * listener, tag and accessibility text, and positions the value label. It also resets the
     * device's per-band cache so that later slider moves are compared against a clean state.
     */
    private void bindBandViews(LinearLayout uiLayout) {

        int band_cnt = 0;
        int current_level[] = null;
        String band_names[] = null;
        int index;

        // Without a service and a connected device nothing is bound, so the views keep their
        // inflated state and bandValueViews keeps whatever it held before.
        final BTControllerService service = BaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            try {

                // Chooses the band count and starting levels. Type 0 reads getEqTemp for indices 0
                // and 1, while the other types read getEqValue for indices 0 to 2.
                switch (eqType) {
                    case 0:
                        band_cnt = 2;
                        current_level = new int[band_cnt];
                        band_names = new String[band_cnt];

                        current_level[0] = service.getConnectedDevice().getEqTemp(0);
                        current_level[1] = service.getConnectedDevice().getEqTemp(1);
                        band_names[0] = getString(R.string.bass);
                        band_names[1] = getString(R.string.treble);
                        break;
                    case 1:
                        band_cnt = 3;
                        current_level = new int[band_cnt];
                        band_names = new String[band_cnt];

                        for (index = 0; index < band_cnt; index++) {
                            current_level[index] = service.getConnectedDevice().getEqValue(index);
                        }
                        band_names[0] = getString(R.string.bass);
                        band_names[1] = getString(R.string.mid);
                        band_names[2] = getString(R.string.treble);
                        break;
                    case 2:
                        band_cnt = 3;
                        current_level = new int[band_cnt];
                        band_names = new String[band_cnt];

                        // Index 1 is never read for type 2, so current_level[1] keeps Java's
                        // default of 0 and band_names[1] stays null. That 0 is also what
                        // savedLevels[1] records.
                        current_level[0] = service.getConnectedDevice().getEqValue(0);
                        current_level[2] = service.getConnectedDevice().getEqValue(2);
                        band_names[0] = getString(R.string.bass);
                        band_names[2] = getString(R.string.treble);
                        break;

                    default:
                        band_cnt = 3;
                        current_level = new int[band_cnt];
                        band_names = new String[band_cnt];
                        for (index = 0; index < band_cnt; index++) {
                            current_level[index] = service.getConnectedDevice().getEqValue(index);
                        }
                        band_names[0] = getString(R.string.bass);
                        band_names[1] = getString(R.string.mid);
                        band_names[2] = getString(R.string.treble);
                        break;
                }
                // Replaces the device's band array with a new zero-filled array of band_cnt
                // entries.
                service.getConnectedDevice().setEqBands(new int[band_cnt]);
                // Fills every channel-level entry with 255, which the slider callbacks treat as
                // "no level chosen in this dialog yet". onStopTrackingTouch then falls back to the
                // device's EQ values, and onProgressChanged sends the first move of each band
                // unless that move lands exactly on 255.
                for (index = 0; index < service.getConnectedDevice().getChannelLevels().length; index++) {
                    service.getConnectedDevice().getChannelLevels()[index] = 255;
                }

                LinearLayout[] eQLayouts;
                CustomCenterStartSeekBar[] eQsSeekBars;

                View[] eQInforSeekBars;

                TextView[] userEQNamesViews;

                TextView[] userEQMinValueViews;

                TextView[] userEQMaxValueViews;

                eQLayouts = new LinearLayout[band_cnt];
                eQsSeekBars = new CustomCenterStartSeekBar[band_cnt];
                eQInforSeekBars = new View[band_cnt];
                userEQNamesViews = new TextView[band_cnt];
                userEQMinValueViews = new TextView[band_cnt];
                userEQMaxValueViews = new TextView[band_cnt];
                bandValueViews = new TextView[band_cnt];

                // Captures the starting levels only once. The delayed rebind and refreshBands
                // therefore cannot overwrite the values that Cancel restores.
                if (null == savedLevels) {
                    savedLevels = new int[band_cnt];

                    for (int i = 0; i < savedLevels.length; i++) {
                        savedLevels[i] = current_level[i];
                    }
                }

                int maxLevel = 0;
                int minLevel = 0;

                // The loop index is a short so that it can be boxed with Short.valueOf into each
                // seek bar's tag. The callbacks unbox it with a (Short) cast, and a tag of any
                // other type would throw ClassCastException.
                for (short i = 0; i < band_cnt; i++) {
                    switch (eqType) {
                        case 0:
                            // For type 0, band 0 (bass) goes to the 2nd row and band 1 (treble) to
                            // the 1st row. The 3rd row is never assigned here, so its visibility
                            // is left as the layout defines it.
                            switch (i) {
                                case 0:

                                    minLevel = service.getConnectedDevice().getEqMinLevel(0);
                                    maxLevel = service.getConnectedDevice().getEqMaxLevel(0);

                                    eQLayouts[i] = (LinearLayout) uiLayout
                                                                          .findViewById(R.id.usereq_2nd_band_layout);
                                    eQsSeekBars[i] = (CustomCenterStartSeekBar) uiLayout
                                                                                        .findViewById(R.id.usereq_2nd_band_seekbar);
                                    eQInforSeekBars[i] = uiLayout
                                                                  .findViewById(R.id.layout_usereq_2nd_band_txt);
                                    userEQNamesViews[i] = (TextView) uiLayout
                                                                              .findViewById(R.id.usereq_2nd_band_name);
                                    userEQMinValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_2nd_min_level);
                                    userEQMinValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             minLevel));

                                    userEQMaxValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_2nd_max_level);
                                    userEQMaxValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             maxLevel));

                                    bandValueViews[i] = (TextView) uiLayout
                                                                           .findViewById(R.id.usereq_2nd_band_value);
                                    eQLayouts[i].setVisibility(View.VISIBLE);
                                    break;
                                case 1:

                                    // Band index 1 of type 0 takes its range from device EQ index
                                    // 2, matching the accessibility text and onProgressChanged,
                                    // which also use getEqMinLevel(2) for this band.
                                    minLevel = service.getConnectedDevice().getEqMinLevel(2);
                                    maxLevel = service.getConnectedDevice().getEqMaxLevel(2);

                                    eQLayouts[i] = (LinearLayout) uiLayout
                                                                          .findViewById(R.id.usereq_1st_band_layout);
                                    eQsSeekBars[i] = (CustomCenterStartSeekBar) uiLayout
                                                                                        .findViewById(R.id.usereq_1st_band_seekbar);
                                    eQInforSeekBars[i] = uiLayout
                                                                  .findViewById(R.id.layout_usereq_1st_band_txt);
                                    userEQNamesViews[i] = (TextView) uiLayout
                                                                              .findViewById(R.id.usereq_1st_band_name);
                                    userEQMinValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_1st_min_level);
                                    userEQMinValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             minLevel));

                                    userEQMaxValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_1st_max_level);
                                    userEQMaxValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             maxLevel));

                                    bandValueViews[i] = (TextView) uiLayout
                                                                           .findViewById(R.id.usereq_1st_band_value);
                                    eQLayouts[i].setVisibility(View.VISIBLE);

                                    break;
                            }
                            break;
                        case 1:
                            // For three-band type 1, band 0 (bass) goes to the 3rd row, band 1
                            // (mid) to the 2nd and band 2 (treble) to the 1st, each with the range
                            // of the same device index.
                            switch (i) {
                                case 0:

                                    minLevel = service.getConnectedDevice().getEqMinLevel(0);
                                    maxLevel = service.getConnectedDevice().getEqMaxLevel(0);

                                    eQLayouts[i] = (LinearLayout) uiLayout
                                                                          .findViewById(R.id.usereq_3rd_band_layout);
                                    eQsSeekBars[i] = (CustomCenterStartSeekBar) uiLayout
                                                                                        .findViewById(R.id.usereq_3rd_band_seekbar);
                                    eQInforSeekBars[i] = uiLayout
                                                                  .findViewById(R.id.layout_usereq_3rd_band_txt);
                                    userEQNamesViews[i] = (TextView) uiLayout
                                                                              .findViewById(R.id.usereq_3rd_band_name);
                                    userEQMinValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_3rd_min_level);
                                    userEQMinValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             minLevel));

                                    userEQMaxValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_3rd_max_level);
                                    userEQMaxValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             maxLevel));

                                    bandValueViews[i] = (TextView) uiLayout
                                                                           .findViewById(R.id.usereq_3rd_band_value);
                                    eQLayouts[i].setVisibility(View.VISIBLE);
                                    break;
                                case 1:
                                    minLevel = service.getConnectedDevice().getEqMinLevel(1);
                                    maxLevel = service.getConnectedDevice().getEqMaxLevel(1);

                                    eQLayouts[i] = (LinearLayout) uiLayout
                                                                          .findViewById(R.id.usereq_2nd_band_layout);
                                    eQsSeekBars[i] = (CustomCenterStartSeekBar) uiLayout
                                                                                        .findViewById(R.id.usereq_2nd_band_seekbar);
                                    eQInforSeekBars[i] = uiLayout
                                                                  .findViewById(R.id.layout_usereq_2nd_band_txt);
                                    userEQNamesViews[i] = (TextView) uiLayout
                                                                              .findViewById(R.id.usereq_2nd_band_name);
                                    userEQMinValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_2nd_min_level);
                                    userEQMinValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             minLevel));

                                    userEQMaxValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_2nd_max_level);
                                    userEQMaxValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             maxLevel));

                                    bandValueViews[i] = (TextView) uiLayout
                                                                           .findViewById(R.id.usereq_2nd_band_value);
                                    eQLayouts[i].setVisibility(View.VISIBLE);
                                    break;
                                case 2:

                                    minLevel = service.getConnectedDevice().getEqMinLevel(2);
                                    maxLevel = service.getConnectedDevice().getEqMaxLevel(2);
                                    eQLayouts[i] = (LinearLayout) uiLayout
                                                                          .findViewById(R.id.usereq_1st_band_layout);
                                    eQsSeekBars[i] = (CustomCenterStartSeekBar) uiLayout
                                                                                        .findViewById(R.id.usereq_1st_band_seekbar);
                                    eQInforSeekBars[i] = uiLayout
                                                                  .findViewById(R.id.layout_usereq_1st_band_txt);
                                    userEQNamesViews[i] = (TextView) uiLayout
                                                                              .findViewById(R.id.usereq_1st_band_name);
                                    userEQMinValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_1st_min_level);
                                    userEQMinValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             minLevel));

                                    userEQMaxValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_1st_max_level);
                                    userEQMaxValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             maxLevel));

                                    bandValueViews[i] = (TextView) uiLayout
                                                                           .findViewById(R.id.usereq_1st_band_value);
                                    eQLayouts[i].setVisibility(View.VISIBLE);
                                    break;
                            }
                            break;
                        case 2:
                            // For type 2, band 0 uses the 3rd row and band 2 the 1st row, and each
                            // band takes the min/max range of its own device index.
                            switch (i) {
                                case 0:

                                    minLevel = service.getConnectedDevice().getEqMinLevel(0);
                                    maxLevel = service.getConnectedDevice().getEqMaxLevel(0);

                                    eQLayouts[i] = (LinearLayout) uiLayout
                                                                          .findViewById(R.id.usereq_3rd_band_layout);
                                    eQsSeekBars[i] = (CustomCenterStartSeekBar) uiLayout
                                                                                        .findViewById(R.id.usereq_3rd_band_seekbar);
                                    eQInforSeekBars[i] = uiLayout
                                                                  .findViewById(R.id.layout_usereq_3rd_band_txt);
                                    userEQNamesViews[i] = (TextView) uiLayout
                                                                              .findViewById(R.id.usereq_3rd_band_name);
                                    userEQMinValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_3rd_min_level);
                                    userEQMinValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             minLevel));

                                    userEQMaxValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_3rd_max_level);
                                    userEQMaxValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             maxLevel));

                                    bandValueViews[i] = (TextView) uiLayout
                                                                           .findViewById(R.id.usereq_3rd_band_value);
                                    eQLayouts[i].setVisibility(View.VISIBLE);
                                    break;
                                case 1:
                                    minLevel = service.getConnectedDevice().getEqMinLevel(1);
                                    maxLevel = service.getConnectedDevice().getEqMaxLevel(1);

                                    eQLayouts[i] = (LinearLayout) uiLayout
                                                                          .findViewById(R.id.usereq_2nd_band_layout);
                                    eQsSeekBars[i] = (CustomCenterStartSeekBar) uiLayout
                                                                                        .findViewById(R.id.usereq_2nd_band_seekbar);
                                    eQInforSeekBars[i] = uiLayout
                                                                  .findViewById(R.id.layout_usereq_2nd_band_txt);
                                    userEQNamesViews[i] = (TextView) uiLayout
                                                                              .findViewById(R.id.usereq_2nd_band_name);
                                    userEQMinValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_2nd_min_level);
                                    userEQMinValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             minLevel));

                                    userEQMaxValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_2nd_max_level);
                                    userEQMaxValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             maxLevel));

                                    bandValueViews[i] = (TextView) uiLayout
                                                                           .findViewById(R.id.usereq_2nd_band_value);
                                    // no mid band here: falls through and binds this index to the 1st band views
                                case 2:
                                    minLevel = service.getConnectedDevice().getEqMinLevel(2);
                                    maxLevel = service.getConnectedDevice().getEqMaxLevel(2);

                                    eQLayouts[i] = (LinearLayout) uiLayout
                                                                          .findViewById(R.id.usereq_1st_band_layout);
                                    eQsSeekBars[i] = (CustomCenterStartSeekBar) uiLayout
                                                                                        .findViewById(R.id.usereq_1st_band_seekbar);
                                    eQInforSeekBars[i] = uiLayout
                                                                  .findViewById(R.id.layout_usereq_1st_band_txt);
                                    userEQNamesViews[i] = (TextView) uiLayout
                                                                              .findViewById(R.id.usereq_1st_band_name);
                                    userEQMinValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_1st_min_level);
                                    userEQMinValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             minLevel));

                                    userEQMaxValueViews[i] = (TextView) uiLayout
                                                                                 .findViewById(R.id.usereq_1st_max_level);
                                    userEQMaxValueViews[i].setText(getString(
                                                                             R.string.eq_user_eq_level,
                                                                             maxLevel));

                                    bandValueViews[i] = (TextView) uiLayout
                                                                           .findViewById(R.id.usereq_1st_band_value);
                                    eQLayouts[i].setVisibility(View.VISIBLE);
                                    break;
                            }
                            break;
                    }

                    // Passes false for each band's seek-bar info view, applying the same setting
                    // to every bound row.
                    AppUtils.setVisibilityCompat(eQInforSeekBars[i], false);

                    userEQNamesViews[i].setText(band_names[i]);
                    // The bar runs from 0 to the width of the range, and progress is the level's
                    // offset from the minimum. With min -6, max 6 and a level of 2, the max is 12
                    // and the progress is 8; the callbacks reverse this as -6 + 8 = 2.
                    eQsSeekBars[i].setMax(maxLevel - minLevel);
                    eQsSeekBars[i].setProgress(current_level[i] - minLevel);
                    eQsSeekBars[i].setOnSeekBarChangeListener(this);
                    // Minimum width and height are set in raw pixels, not density-independent
                    // units.
                    eQsSeekBars[i].setMinimumWidth(50);
                    eQsSeekBars[i].setMinimumHeight(50);
                    // The tag is the only link from a seek bar back to its band index. It is also
                    // the index used for bandValueViews and the channel-level cache in the
                    // callbacks.
                    eQsSeekBars[i].setTag(Short.valueOf(i));

                    // Announce the band's current level to accessibility services
                    eQsSeekBars[i].setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host,
                                                                      AccessibilityNodeInfo info) {
                            // Rebuilds the spoken description every time the node info is
                            // requested. It reads the live progress and the device's minimum, so
                            // the text follows the current level rather than the level at bind
                            // time.
                            super.onInitializeAccessibilityNodeInfo(host, info);
                            String contentDescription = "";
                            final BTControllerService service = BaseActivity.getBluetoothService();
                            if (service != null && service.getConnectedDevice() != null
                                && host instanceof CustomCenterStartSeekBar) {
                                // The tag was set to a Short during binding, so it unboxes
                                // directly to the band index.
                                short bandIndex = (Short) host.getTag();

                                // Spoken level = device minimum for the band + progress, the same
                                // formula onProgressChanged uses. For example, a min of -6 and
                                // progress 8 reads as 2.
                                switch (eqType) {
                                    case 0:
                                        if (bandIndex == 0) {
                                            contentDescription = getString(
                                                                           R.string.label_user_eq_bass_control,
                                                                           service.getConnectedDevice()
                                                                                   .getEqMinLevel(0)
                                                                                   + ((CustomCenterStartSeekBar) host)
                                                                                                                      .getProgress());
                                        } else {
                                            // In the two-band type, every index other than 0 is
                                            // announced as treble, using the minimum of device
                                            // index 2.
                                            contentDescription = getString(
                                                                           R.string.label_user_eq_trable_control,
                                                                           service.getConnectedDevice()
                                                                                   .getEqMinLevel(2)
                                                                                   + ((CustomCenterStartSeekBar) host)
                                                                                                                      .getProgress());
                                        }
                                        break;
                                    case 1:
                                        switch ((int) bandIndex) {
                                            case 0:
                                                contentDescription = getString(
                                                                               R.string.label_user_eq_bass_control,
                                                                               service.getConnectedDevice()
                                                                                       .getEqMinLevel(0)
                                                                                       + ((CustomCenterStartSeekBar) host)
                                                                                                                          .getProgress());
                                                break;
                                            case 1:
                                                contentDescription = getString(
                                                                               R.string.label_user_eq_mid_control,
                                                                               service.getConnectedDevice()
                                                                                       .getEqMinLevel(1)
                                                                                       + ((CustomCenterStartSeekBar) host)
                                                                                                                          .getProgress());
                                                break;
                                            case 2:
                                                contentDescription = getString(
                                                                               R.string.label_user_eq_trable_control,
                                                                               service.getConnectedDevice()
                                                                                       .getEqMinLevel(2)
                                                                                       + ((CustomCenterStartSeekBar) host)
                                                                                                                          .getProgress());
                                                break;
                                            // An unexpected index returns before
                                            // setContentDescription, so the node keeps whatever
                                            // description super provided.
                                            default:
                                                return;
                                        }
                                        break;
                                    case 2:
                                        switch ((int) bandIndex) {
                                            case 0:
                                                contentDescription = getString(
                                                                               R.string.label_user_eq_bass_control,
                                                                               service.getConnectedDevice()
                                                                                       .getEqMinLevel(0)
                                                                                       + ((CustomCenterStartSeekBar) host)
                                                                                                                          .getProgress());
                                                break;
                                            // Type 2 has no mid band, so only indices 0 and 2 get
                                            // a description; index 1 falls into the default and
                                            // returns.
                                            case 2:
                                                contentDescription = getString(
                                                                               R.string.label_user_eq_trable_control,
                                                                               service.getConnectedDevice()
                                                                                       .getEqMinLevel(2)
                                                                                       + ((CustomCenterStartSeekBar) host)
                                                                                                                          .getProgress());
                                                break;
                                            default:
                                                return;
                                        }
                                        break;
                                    default:
                                        return;
                                }
                                // Reached only for handled band indices. When the service is
                                // missing, the node keeps the defaults from super.
                                info.setContentDescription(contentDescription);

                            }
                        }

                    });

                    // Positive levels get an explicit plus sign, while zero and negative levels
                    // use their plain string form: 3 shows "+3", 0 shows "0" and -2 shows "-2".
                    if (current_level[i] > 0) {
                        bandValueViews[i].setText("+" + current_level[i]);
                    } else {
                        bandValueViews[i].setText(String.valueOf(current_level[i]));
                    }
                    AppUtils.setLayerType(bandValueViews[i], View.LAYER_TYPE_HARDWARE);

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bandValueViews[i]
                                                                                                          .getLayoutParams();

                    // The label's left margin follows the thumb. On the first bind inside
                    // onCreateDialog the views have not been laid out, so the widths used here can
                    // still be 0 until the delayed rebind.
                    layoutParams.leftMargin = computeValueLeftMargin(eQsSeekBars[i],
                                                                     bandValueViews[i]);
                    bandValueViews[i].setLayoutParams(layoutParams);
                }
            } catch (NullPointerException e) {
                // Any NullPointerException, such as a missing view id or refreshBands running
                // before eqLayout is set, stops binding at that point. Bands bound earlier keep
                // their setup, and savedLevels may already be set.
                e.printStackTrace();
            }

        }

    }

    /**
     * Schedules a single task 500 ms later that clears the device's applying-settings flag. This
     * ends the window that onStopTrackingTouch opens after sending a final level.
     */
    private void startSyncTimer() {
        // A final local is used so that the task cancels the exact timer that ran it, even if
        // syncTimer has since been replaced or nulled.
        final Timer timer = new Timer();
        syncTimer = timer;
        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final BTControllerService service = BaseActivity.getBluetoothService();
                if (service != null && service.getConnectedDevice() != null) {
                    // The connection is checked again inside the task, because the device can
                    // disconnect during the delay.
                    service.getConnectedDevice().setApplyingSettings(false);
                }
                // Cancelling after the only task ends the timer's background thread. syncTimer
                // still refers to it, and a later stopSyncTimer simply cancels it again, which
                // Timer allows.
                timer.cancel();

            }
        }, 500);
    }

    /**
     * Cancels any pending flag reset so that a drag starting within 500 ms of the last one does
     * not have the flag cleared in the middle of the drag.
     */
    private void stopSyncTimer() {
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }
    }

    @Override
    protected AlertDialog buildDialog() {

        return null;
    }

    /**
     * Re-reads levels from the device into the existing views. savedLevels is not replaced, so a
     * later Cancel still reverts to the levels from when the dialog opened.
     */
    public void refreshBands() {
        bindBandViews(eqLayout);
    }

    /**
     * Handles the two dialog buttons. OK keeps what has already been sent; Cancel and any other
     * dismissal lead onDismiss to send savedLevels.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:

                // The flag must be set before dismiss() so that onDismiss already sees OK was
                // pressed and skips the revert.
                okPressed = true;
                dialog.dismiss();

                break;
            case AlertDialog.BUTTON_NEGATIVE:

                // Leaves okPressed false, so onDismiss sends the saved levels.
                dialog.dismiss();

                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A retained instance keeps eqType, savedLevels and okPressed across configuration
        // changes, so a recreated dialog still reverts to the levels from when it first opened.
        setRetainInstance(true);

        // Requires the arguments set by newInstance. The key must match the one written there, or
        // getInt falls back to 0, the two-band type.
        eqType = getArguments().getInt("user_eq_type");

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built with the activity held in activityRef, which must still be set at
        // this point.
        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get(),
                                                              R.style.Dialog_BTApp);
        LayoutInflater inflater = activityRef.get().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_usereq, null);
        if (view != null) {
            eqLayout = (LinearLayout) view.findViewById(R.id.dialog_usereq_layout);
            // The first bind happens before the dialog is shown, so the label margins computed
            // here use widths that are not yet measured.
            bindBandViews(eqLayout);
            // A 100 ms countdown with no tick work, used only as a delay. When it finishes, the
            // bands are bound again so that the label margins are recomputed after the dialog has
            // been laid out.
            CountDownTimer counter = new CountDownTimer(100, 100) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    // The activity may be gone by the time the countdown ends, in which case the
                    // rebind is skipped.
                    if (activityRef != null && activityRef.get() != null) {
                        ((BaseActivity) activityRef.get()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bindBandViews(eqLayout);
                            }
                        });
                    }

                }

            };
            counter.start();

        }

        // Add action buttons
        builder.setPositiveButton(R.string.ok, this);
        // Both buttons route to onClick on this fragment.
        builder.setNegativeButton(R.string.cancel, this);
        builder.setView(view);

        Dialog dialog = builder.create();
        // Title removal is requested after create() but before the dialog is shown, because a
        // window feature cannot be requested once the dialog's content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;

    }

    /**
     * Runs for every way the dialog closes. Unless OK was pressed, it sends the levels from
     * savedLevels with the same packet layout the sliders use, which returns the device to its
     * starting EQ.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (!okPressed) {
            final BTControllerService service = BaseActivity.getBluetoothService();
            // Without a connection there is no device to revert, so only the base dismissal runs.
            if (service == null || service.getConnectedDevice() == null) {
                super.onDismiss(dialogInterface);
                return;
            }
            byte[] data;
            // Any type other than 0, 1 or 2 matches no case here, so nothing is sent for it.
            switch (eqType) {
                case 0:

                    // The two-band packet has a leading byte 3, then bass, then treble. Each level
                    // is narrowed to a byte, so -3 is sent as 0xFD in two's complement.
                    data = new byte[3];
                    data[0] = 3;
                    data[1] = (byte) savedLevels[0];
                    data[2] = (byte) savedLevels[1];
                    service.sendSppData(service.getConnectedDevice().getCodecType(),
                                        31, data.length, data);
                    break;

                // Types 1 and 2 share the four-byte layout with a leading byte 1. For type 2,
                // savedLevels[1] is the unread default of 0, which matches the 0 the sliders
                // always send in that position.
                case 1:
                case 2:
                    data = new byte[4];
                    data[0] = 1;
                    data[1] = (byte) savedLevels[0];
                    data[2] = (byte) savedLevels[1];
                    data[3] = (byte) savedLevels[2];
                    service.sendSppData(service.getConnectedDevice().getCodecType(),
                                        31, data.length, data);
                    break;
            }
        }
        super.onDismiss(dialogInterface);
    }

    /**
     * Converts a slider position to a level, updates that band's label and margin, and sends a
     * packet when the level differs from the band's cached entry. Only user-made changes send;
     * programmatic progress changes, such as those during binding, still trigger the accessibility
     * event at the end.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        final BTControllerService service = BaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            return;
        }
        try {
            // Unboxes the band index from the tag. A bar without a tag throws here and is caught
            // below.
            short bandIndex = (Short) seekBar.getTag();
            final int level;
            // The fromUser check keeps setProgress calls from bindBandViews from sending packets
            // back to the device.
            if (fromUser && seekBar instanceof CustomCenterStartSeekBar) {
                byte[] data;

                switch (eqType) {
                    case 0:

                        data = new byte[3];
                        data[0] = 3;

                        if (bandIndex == 0) {

                            // The two-band type always sends both levels. The moved band uses min
                            // + progress; for example, min -6 and progress 9 give 3, and the label
                            // shows "+3".
                            level = service.getConnectedDevice().getEqMinLevel(0) + progress;

                            data[1] = (byte) level;
                            // The band that is not being moved is taken from the device's
                            // temporary EQ value, not from its slider, so its current position is
                            // not reread here.
                            data[2] = (byte) service.getConnectedDevice().getEqTemp(1);

                            if (level > 0) {
                                bandValueViews[0].setText("+" + level);
                            } else {
                                bandValueViews[0].setText(String.valueOf(level));
                            }
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bandValueViews[0]
                                                                                                                  .getLayoutParams();
                            layoutParams.leftMargin = computeValueLeftMargin(
                                                                             (CustomCenterStartSeekBar) seekBar,
                                                                             bandValueViews[0]);

                            bandValueViews[0].setLayoutParams(layoutParams);

                        } else {

                            level = service.getConnectedDevice().getEqMinLevel(2) + progress;

                            data[1] = (byte) service.getConnectedDevice().getEqTemp(0);
                            data[2] = (byte) level;

                            if (level > 0) {
                                bandValueViews[1].setText("+" + level);
                            } else {
                                bandValueViews[1].setText(String.valueOf(level));
                            }
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bandValueViews[1]
                                                                                                                  .getLayoutParams();
                            layoutParams.leftMargin = computeValueLeftMargin(
                                                                             (CustomCenterStartSeekBar) seekBar,
                                                                             bandValueViews[1]);

                            bandValueViews[1].setLayoutParams(layoutParams);
                        }
                        // Sends only when the level changed since the last send for this band.
                        // This avoids repeated packets while the thumb stays on one step, and the
                        // cached value is then updated to the new level.
                        if (level != service.getConnectedDevice().getChannelLevels()[bandIndex]) {
                            service.getConnectedDevice().getChannelLevels()[bandIndex] = level;
                            service.sendSppData(service.getConnectedDevice().getCodecType(),
                                                31, data.length, data);
                        }

                        break;

                    case 1:

                        data = new byte[4];
                        data[0] = 1;

                        // Each case puts the moved band's level into its own packet position and
                        // fills the other two positions from the device's EQ values at indices 0
                        // to 2.
                        switch (bandIndex) {
                            case 0:

                                level = progress + service.getConnectedDevice().getEqMinLevel(0);

                                data[1] = (byte) level;
                                // The other bands come from getEqValue, so any device-side changes
                                // to those values are included in this packet.
                                data[2] = (byte) service.getConnectedDevice().getEqValue(1);
                                data[3] = (byte) service.getConnectedDevice().getEqValue(2);

                                if (level > 0) {
                                    bandValueViews[0].setText("+" + level);
                                } else {
                                    bandValueViews[0].setText(String.valueOf(level));
                                }
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bandValueViews[0]
                                                                                                                      .getLayoutParams();
                                layoutParams.leftMargin = computeValueLeftMargin(
                                                                                 (CustomCenterStartSeekBar) seekBar,
                                                                                 bandValueViews[0]);

                                bandValueViews[0].setLayoutParams(layoutParams);
                                break;
                            case 1:

                                level = progress + service.getConnectedDevice().getEqMinLevel(1);

                                data[1] = (byte) service.getConnectedDevice().getEqValue(0);
                                data[2] = (byte) level;
                                data[3] = (byte) service.getConnectedDevice().getEqValue(2);
                                if (level > 0) {
                                    bandValueViews[1].setText("+" + level);
                                } else {
                                    bandValueViews[1].setText(String.valueOf(level));
                                }
                                layoutParams = (LinearLayout.LayoutParams) bandValueViews[1]
                                                                                                                      .getLayoutParams();
                                layoutParams.leftMargin = computeValueLeftMargin(
                                                                                 (CustomCenterStartSeekBar) seekBar,
                                                                                 bandValueViews[1]);

                                bandValueViews[1].setLayoutParams(layoutParams);
                                break;
                            case 2:

                                level = progress + service.getConnectedDevice().getEqMinLevel(2);

                                data[1] = (byte) service.getConnectedDevice().getEqValue(0);
                                data[2] = (byte) service.getConnectedDevice().getEqValue(1);
                                data[3] = (byte) level;

                                if (level > 0) {
                                    bandValueViews[2].setText("+" + level);
                                } else {
                                    bandValueViews[2].setText(String.valueOf(level));
                                }

                                layoutParams = (LinearLayout.LayoutParams) bandValueViews[2]
                                                                                                                      .getLayoutParams();
                                layoutParams.leftMargin = computeValueLeftMargin(
                                                                                 (CustomCenterStartSeekBar) seekBar,
                                                                                 bandValueViews[2]);

                                bandValueViews[2].setLayoutParams(layoutParams);
                                break;

                            default:
                                // An unexpected band index gives level 0; it is then compared and
                                // possibly sent with the data bytes left at 0.
                                level = 0;
                        }

                        // Same change check as the two-band case, keyed by the band index from the
                        // tag.
                        if (level != service.getConnectedDevice().getChannelLevels()[bandIndex]) {
                            service.getConnectedDevice().getChannelLevels()[bandIndex] = level;
                            service.sendSppData(service.getConnectedDevice().getCodecType(),
                                                31, data.length, data);
                        }

                        break;

                    case 2:

                        data = new byte[4];
                        data[0] = 1;

                        switch (bandIndex) {
                            case 0:

                                level = progress + service.getConnectedDevice().getEqMinLevel(0);

                                data[1] = (byte) level;
                                // Type 2 always sends 0 in the middle position, whether band 0 or
                                // band 2 moves.
                                data[2] = 0;
                                data[3] = (byte) service.getConnectedDevice().getEqValue(2);
                                if (level > 0) {
                                    bandValueViews[0].setText("+" + level);
                                } else {
                                    bandValueViews[0].setText(String.valueOf(level));
                                }

                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bandValueViews[0]
                                                                                                                      .getLayoutParams();
                                layoutParams.leftMargin = computeValueLeftMargin(
                                                                                 (CustomCenterStartSeekBar) seekBar,
                                                                                 bandValueViews[0]);

                                bandValueViews[0].setLayoutParams(layoutParams);
                                break;

                            case 2:

                                level = progress + service.getConnectedDevice().getEqMinLevel(2);

                                data[1] = (byte) service.getConnectedDevice().getEqValue(0);
                                data[2] = 0;
                                data[3] = (byte) level;
                                if (level > 0) {
                                    bandValueViews[2].setText("+" + level);
                                } else {
                                    bandValueViews[2].setText(String.valueOf(level));
                                }
                                layoutParams = (LinearLayout.LayoutParams) bandValueViews[2]
                                                                                                                      .getLayoutParams();
                                layoutParams.leftMargin = computeValueLeftMargin(
                                                                                 (CustomCenterStartSeekBar) seekBar,
                                                                                 bandValueViews[2]);

                                bandValueViews[2].setLayoutParams(layoutParams);
                                break;

                            default:
                                // Band index 1 and any other index reach this default in type 2,
                                // so the packet holds only the leading byte and zeros.
                                level = 0;
                        }

                        if (level != service.getConnectedDevice().getChannelLevels()[bandIndex]) {
                            service.getConnectedDevice().getChannelLevels()[bandIndex] = level;
                            service.sendSppData(service.getConnectedDevice().getCodecType(),
                                                31, data.length, data);
                        }

                        break;

                }

            }
            // TYPE_VIEW_ACCESSIBILITY_FOCUSED exists only from API 16, so older versions skip the
            // event. Every progress change, including ones not made by the user, raises it.
            if (Build.VERSION.SDK_INT >= 16) {
                seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * A drag is starting. The device is marked as adjusting, and any pending reset of the
     * applying-settings flag is cancelled so it cannot fire in the middle of this drag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        final BTControllerService service = BaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            return;
        }
        service.getConnectedDevice().setAdjusting(true);
        stopSyncTimer();
    }

    /**
     * At the end of a drag, sends the full set of levels once more, then marks the device as
     * applying settings for 500 ms. The moved band's level comes from the channel-level cache; the
     * device's EQ value is used in its place while the cache still holds 255.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        final BTControllerService service = BaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            return;
        }

        try {
            // Adjusting is cleared before the packet is sent, so the final send happens with the
            // device no longer marked as adjusting.
            service.getConnectedDevice().setAdjusting(false);
            short bandIndex = (Short) seekBar.getTag();

            byte[] data;
            switch (eqType) {
                case 0:

                    data = new byte[3];
                    data[0] = 3;

                    if (bandIndex == 0) {
                        // 255 means this band has not been sent since binding, for example after a
                        // tap that did not change the level. In that case the device's own
                        // temporary value is sent.
                        if (service.getConnectedDevice().getChannelLevels()[bandIndex] == 255) {
                            data[1] = (byte) service.getConnectedDevice().getEqTemp(0);
                        } else {
                            data[1] = (byte) service.getConnectedDevice().getChannelLevels()[bandIndex];
                        }
                        data[2] = (byte) service.getConnectedDevice().getEqTemp(1);
                    } else {
                        data[1] = (byte) service.getConnectedDevice().getEqTemp(0);
                        if (service.getConnectedDevice().getChannelLevels()[bandIndex] == 255) {
                            data[2] = (byte) service.getConnectedDevice().getEqTemp(1);
                        } else {
                            data[2] = (byte) service.getConnectedDevice().getChannelLevels()[bandIndex];
                        }
                    }

                    // Unlike onProgressChanged, this send has no change check, so every drag ends
                    // with one packet even if the level did not change.
                    service.sendSppData(service.getConnectedDevice().getCodecType(),
                                        31, data.length, data);

                    break;

                case 1:

                    data = new byte[4];
                    data[0] = 1;

                    // Only the band that was dragged reads from the cache; the other positions use
                    // the device's EQ values. An index outside 0 to 2 leaves bytes 1 to 3 at 0 and
                    // still sends.
                    switch (bandIndex) {
                        case 0:
                            if (service.getConnectedDevice().getChannelLevels()[bandIndex] == 255) {
                                data[1] = (byte) service.getConnectedDevice().getEqValue(0);
                            } else {
                                data[1] = (byte) service.getConnectedDevice().getChannelLevels()[bandIndex];
                            }

                            data[2] = (byte) service.getConnectedDevice().getEqValue(1);
                            data[3] = (byte) service.getConnectedDevice().getEqValue(2);

                            break;
                        case 1:

                            data[1] = (byte) service.getConnectedDevice().getEqValue(0);
                            if (service.getConnectedDevice().getChannelLevels()[bandIndex] == 255) {
                                data[2] = (byte) service.getConnectedDevice().getEqValue(1);
                            } else {
                                data[2] = (byte) service.getConnectedDevice().getChannelLevels()[bandIndex];
                            }

                            data[3] = (byte) service.getConnectedDevice().getEqValue(2);

                            break;
                        case 2:

                            data[1] = (byte) service.getConnectedDevice().getEqValue(0);
                            data[2] = (byte) service.getConnectedDevice().getEqValue(1);
                            if (service.getConnectedDevice().getChannelLevels()[bandIndex] == 255) {
                                data[3] = (byte) service.getConnectedDevice().getEqValue(2);
                            } else {
                                data[3] = (byte) service.getConnectedDevice().getChannelLevels()[bandIndex];
                            }

                            break;
                        default:
                            break;
                    }

                    service.sendSppData(service.getConnectedDevice().getCodecType(),
                                        31, data.length, data);

                    break;

                case 2:

                    data = new byte[4];
                    data[0] = 1;

                    switch (bandIndex) {
                        case 0:
                            if (service.getConnectedDevice().getChannelLevels()[bandIndex] == 255) {
                                data[1] = (byte) service.getConnectedDevice().getEqValue(0);
                            } else {
                                data[1] = (byte) service.getConnectedDevice().getChannelLevels()[bandIndex];
                            }

                            // Type 2 keeps the middle position at 0, consistent with
                            // onProgressChanged and the revert in onDismiss.
                            data[2] = 0;
                            data[3] = (byte) service.getConnectedDevice().getEqValue(2);
                            break;

                        case 2:

                            data[1] = (byte) service.getConnectedDevice().getEqValue(0);
                            data[2] = 0;
                            if (service.getConnectedDevice().getChannelLevels()[bandIndex] == 255) {
                                data[3] = (byte) service.getConnectedDevice().getEqValue(2);
                            } else {
                                data[3] = (byte) service.getConnectedDevice().getChannelLevels()[bandIndex];
                            }
                            break;
                        default:
                            break;
                    }
                    service.sendSppData(service.getConnectedDevice().getCodecType(),
                                        31, data.length, data);

                    break;

            }
            // Starts the applying-settings window only after the packet for this type has been
            // sent; a drag that starts before the timer fires cancels the reset.
            service.getConnectedDevice().setApplyingSettings(true);
            // Each drag end replaces syncTimer with a new timer. Only the latest one can be
            // cancelled by stopSyncTimer, but each earlier timer cancels itself after it runs.
            startSyncTimer();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

}
