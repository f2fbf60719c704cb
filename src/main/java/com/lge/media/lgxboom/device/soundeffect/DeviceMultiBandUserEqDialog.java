/*
 * Builds a dialog with up to six seek bars, one per band of the connected device's EQ preset, and
 * sends a level command over SPP for each user change. Setup records each band's level by index.
 * If the dialog is dismissed after Cancel, it resends those recorded levels for any band that
 * changed. Rows are paired with bands by position when they are set up, and looked up later by
 * band type through a SparseArray. While a bar is dragged, the device is marked as adjusting.
 * After release, it is marked as applying settings until a 500 ms timer clears the flag.
 */
package com.lge.media.lgxboom.device.soundeffect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.util.SparseArray;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lge.media.lgxboom.BaseDialogFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.bluetooth.controller.ProtocolTypes.ControlCommand;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceMultiBandUserEqDialog extends BaseDialogFragment implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public static final String TAG = DeviceMultiBandUserEqDialog.class.getSimpleName();
    /**
     * Visible rows, in the order setupBands reveals them; index i is paired with the preset's i-th
     * band key.
     */
    private List<BandRowViews> bandViews = new ArrayList<>();
    /**
     * Band type to row. The seek bar tag holds the same key, so listeners can reach both the band
     * and its row.
     */
    private SparseArray<BandRowViews> bandViewsByFrequency = new SparseArray<>();
    /**
     * Set by the negative button and read in onDismiss to decide whether to restore levels.
     */
    private boolean cancelRequested = false;
    /**
     * Band levels captured in setupBands, indexed like the preset's key order; onDismiss compares
     * against them by the same index.
     */
    private int[] originalLevels;
    /**
     * The pending task that clears the applying-settings flag; cancelled when a new drag starts.
     */
    private Timer refreshTimer = null;
    private Unbinder unbinder;

    /**
     * Each of these layout callbacks turns auto-size off for its label (type 0 is none), which
     * keeps the size it last reached. It then sets all six labels to the smallest size.
     */
    private void onBand1BandwidthChanged(View view, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView) view.findViewById(R.id.txt_band_bandwidth_1), 0);
        uniformBandwidthTextSize(view);
    }

    private void onBand2BandwidthChanged(View view, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView) view.findViewById(R.id.txt_band_bandwidth_2), 0);
        uniformBandwidthTextSize(view);
    }

    private void onBand3BandwidthChanged(View view, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView) view.findViewById(R.id.txt_band_bandwidth_3), 0);
        uniformBandwidthTextSize(view);
    }

    private void onBand4BandwidthChanged(View view, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView) view.findViewById(R.id.txt_band_bandwidth_4), 0);
        uniformBandwidthTextSize(view);
    }

    private void onBand5BandwidthChanged(View view, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView) view.findViewById(R.id.txt_band_bandwidth_5), 0);
        uniformBandwidthTextSize(view);
    }

    private void onBand6BandwidthChanged(View view, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView) view.findViewById(R.id.txt_band_bandwidth_6), 0);
        uniformBandwidthTextSize(view);
    }

    public static DeviceMultiBandUserEqDialog newInstance() {
        return new DeviceMultiBandUserEqDialog();
    }

    /**
     * Values from 1000 up are shown in kHz with at most one decimal place, using English symbols
     * so the separator is always a dot: 1000 gives "1", 12500 gives "12.5". Lower values use the
     * Hz string, e.g. 125.
     */
    private String formatFrequency(int type) {
        if (type >= 1000) {
            DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
            df.applyLocalizedPattern("0.#");
            return getString(R.string.khz_format, new Object[]{df.format(((float) type) / 1000.0f)});
        }
        return getString(R.string.hz_format, new Object[]{Integer.valueOf(type)});
    }

    private void setupBands(View view) {
        final BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        if (!(btControllerService == null || btControllerService.getConnectedDevice() == null)) {
            // Cases fall through on purpose: a device with N bands shows the last N rows
            switch (btControllerService.getConnectedDevice().getEqPreset().getBands().size()) {
                case 6:
                    view.findViewById(R.id.layout_band_1).setVisibility(View.VISIBLE);
                    this.bandViews.add(new BandRowViews((LinearLayout) view.findViewById(R.id.layout_band_1), (SeekBar) view.findViewById(R.id.seekbar_band_1), (TextView) view.findViewById(R.id.txt_band_level_1), (TextView) view.findViewById(R.id.txt_band_bandwidth_1)));
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration((TextView) view.findViewById(R.id.txt_band_bandwidth_1), 12, 15, 1, 1);
                    view.findViewById(R.id.txt_band_bandwidth_1).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onBand1BandwidthChanged(view, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
                case 5:
                    view.findViewById(R.id.layout_band_2).setVisibility(View.VISIBLE);
                    this.bandViews.add(new BandRowViews((LinearLayout) view.findViewById(R.id.layout_band_2), (SeekBar) view.findViewById(R.id.seekbar_band_2), (TextView) view.findViewById(R.id.txt_band_level_2), (TextView) view.findViewById(R.id.txt_band_bandwidth_2)));
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration((TextView) view.findViewById(R.id.txt_band_bandwidth_2), 12, 15, 1, 1);
                    view.findViewById(R.id.txt_band_bandwidth_2).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onBand2BandwidthChanged(view, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
                case 4:
                    view.findViewById(R.id.layout_band_3).setVisibility(View.VISIBLE);
                    this.bandViews.add(new BandRowViews((LinearLayout) view.findViewById(R.id.layout_band_3), (SeekBar) view.findViewById(R.id.seekbar_band_3), (TextView) view.findViewById(R.id.txt_band_level_3), (TextView) view.findViewById(R.id.txt_band_bandwidth_3)));
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration((TextView) view.findViewById(R.id.txt_band_bandwidth_3), 12, 15, 1, 1);
                    view.findViewById(R.id.txt_band_bandwidth_3).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onBand3BandwidthChanged(view, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
                case 3:
                    view.findViewById(R.id.layout_band_4).setVisibility(View.VISIBLE);
                    this.bandViews.add(new BandRowViews((LinearLayout) view.findViewById(R.id.layout_band_4), (SeekBar) view.findViewById(R.id.seekbar_band_4), (TextView) view.findViewById(R.id.txt_band_level_4), (TextView) view.findViewById(R.id.txt_band_bandwidth_4)));
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration((TextView) view.findViewById(R.id.txt_band_bandwidth_4), 12, 15, 1, 1);
                    view.findViewById(R.id.txt_band_bandwidth_4).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onBand4BandwidthChanged(view, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
                case 2:
                    view.findViewById(R.id.layout_band_5).setVisibility(View.VISIBLE);
                    this.bandViews.add(new BandRowViews((LinearLayout) view.findViewById(R.id.layout_band_5), (SeekBar) view.findViewById(R.id.seekbar_band_5), (TextView) view.findViewById(R.id.txt_band_level_5), (TextView) view.findViewById(R.id.txt_band_bandwidth_5)));
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration((TextView) view.findViewById(R.id.txt_band_bandwidth_5), 12, 15, 1, 1);
                    view.findViewById(R.id.txt_band_bandwidth_5).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onBand5BandwidthChanged(view, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
                case 1:
                    view.findViewById(R.id.layout_band_6).setVisibility(View.VISIBLE);
                    this.bandViews.add(new BandRowViews((LinearLayout) view.findViewById(R.id.layout_band_6), (SeekBar) view.findViewById(R.id.seekbar_band_6), (TextView) view.findViewById(R.id.txt_band_level_6), (TextView) view.findViewById(R.id.txt_band_bandwidth_6)));
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration((TextView) view.findViewById(R.id.txt_band_bandwidth_6), 12, 15, 1, 1);
                    view.findViewById(R.id.txt_band_bandwidth_6).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onBand6BandwidthChanged(view, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
                    break;
                default:
                    break;
            }
            // SparseArray keys come back in ascending order, so the lowest band key goes to the
            // first visible row. The same index order is relied on later in onDismiss.
            this.originalLevels = new int[btControllerService.getConnectedDevice().getEqPreset().getBands().size()];
            for (int index = 0; index < btControllerService.getConnectedDevice().getEqPreset().getBands().size(); index++) {
                final EqBand band = (EqBand) btControllerService.getConnectedDevice().getEqPreset().getBands().get(btControllerService.getConnectedDevice().getEqPreset().getBands().keyAt(index));
                if (band != null) {
                    this.bandViewsByFrequency.put(band.getType(), this.bandViews.get(index));
                    // The tag holds the band type so the listener callbacks can find the band and
                    // its row.
                    this.bandViews.get(index).getSeekBar().setTag(Integer.valueOf(band.getType()));
                    // The bar runs from 0 to the band's range, and progress is the level's offset
                    // from the minimum: min -10, max 10 and value 3 give max 20 and progress 13.
                    this.bandViews.get(index).getSeekBar().setMax(band.getMaxValue() - band.getMinValue());
                    this.bandViews.get(index).getSeekBar().setProgress(band.getValue() - band.getMinValue());
                    this.bandViews.get(index).getSeekBar().setOnSeekBarChangeListener(this);
                    // The description is built when accessibility asks for it, from the band's
                    // current value, with the plus label put before positive levels.
                    this.bandViews.get(index).getSeekBar().setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);
                            BTControllerService service = btControllerService;
                            if (service != null && service.getConnectedDevice() != null) {
                                info.setContentDescription(DeviceMultiBandUserEqDialog.this.getString(R.string.label_multi_band_user_eq_seekbar, DeviceMultiBandUserEqDialog.this.formatFrequency(band.getType()), band.getValue() > 0 ? DeviceMultiBandUserEqDialog.this.getString(R.string.label_plus) + band.getValue() : String.valueOf(band.getValue())));
                            }
                        }
                    });
                    // The title view shows the level and the value view shows the frequency label.
                    this.bandViews.get(index).getTitleText().setText(String.valueOf(band.getValue()));
                    this.bandViews.get(index).getValueText().setText(formatFrequency(band.getType()));
                    this.originalLevels[index] = band.getValue();
                }
            }
        }
    }

    private void uniformBandwidthTextSize(View view) {
        // Reads all six labels, hidden rows included, and takes the smallest pixel size. It
        // applies that size back with unit 0 (pixels), so no density conversion happens.
        float textSize = ((Float) Collections.min(Arrays.asList(new Float[]{Float.valueOf(((TextView) view.findViewById(R.id.txt_band_bandwidth_1)).getTextSize()), Float.valueOf(((TextView) view.findViewById(R.id.txt_band_bandwidth_2)).getTextSize()), Float.valueOf(((TextView) view.findViewById(R.id.txt_band_bandwidth_3)).getTextSize()), Float.valueOf(((TextView) view.findViewById(R.id.txt_band_bandwidth_4)).getTextSize()), Float.valueOf(((TextView) view.findViewById(R.id.txt_band_bandwidth_5)).getTextSize()), Float.valueOf(((TextView) view.findViewById(R.id.txt_band_bandwidth_6)).getTextSize())}))).floatValue();
        ((TextView) view.findViewById(R.id.txt_band_bandwidth_1)).setTextSize(0, textSize);
        ((TextView) view.findViewById(R.id.txt_band_bandwidth_2)).setTextSize(0, textSize);
        ((TextView) view.findViewById(R.id.txt_band_bandwidth_3)).setTextSize(0, textSize);
        ((TextView) view.findViewById(R.id.txt_band_bandwidth_4)).setTextSize(0, textSize);
        ((TextView) view.findViewById(R.id.txt_band_bandwidth_5)).setTextSize(0, textSize);
        ((TextView) view.findViewById(R.id.txt_band_bandwidth_6)).setTextSize(0, textSize);
    }

    /**
     * Stops a pending flag clear so a timer from an earlier release cannot clear the flag during a
     * new drag.
     */
    private void cancelRefreshTimer() {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }

    private void scheduleUpdateFlagClear() {
        // The task runs once after 500 ms on the Timer's own thread. It clears the flag and then
        // cancels its own timer so that thread ends.
        final Timer timer = new Timer();
        this.refreshTimer = timer;
        this.refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
                if (!(btControllerService == null || btControllerService.getConnectedDevice() == null)) {
                    btControllerService.getConnectedDevice().setApplyingSettings(false);
                }
                timer.cancel();
            }
        }, 500);
    }

    @OnClick({R.id.button_initialize})
    public void OnClickInitialize() {
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
            // Sends the RESET control code with the same 103 argument the band writes use. The
            // bars are not updated here; refreshBands does that from the preset.
            btControllerService.sendSppCommand(btControllerService.getConnectedDevice().getCodecType(), 103, ControlCommand.RESET.getCode());
        }
    }

    @Override
    protected AlertDialog buildDialog() {
        return null;
    }

    /**
     * Moves each row to the preset's current level, matching rows by band type rather than by
     * position. Bands with no row are skipped. These programmatic setProgress calls arrive in
     * onProgressChanged with fromUser false, so they send nothing.
     */
    public void refreshBands() {
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        if (!(btControllerService == null || btControllerService.getConnectedDevice() == null)) {
            for (int i = 0; i < btControllerService.getConnectedDevice().getEqPreset().getBands().size(); i++) {
                int hertz = btControllerService.getConnectedDevice().getEqPreset().getBands().keyAt(i);
                EqBand band = (EqBand) btControllerService.getConnectedDevice().getEqPreset().getBands().get(hertz);
                BandRowViews bandRow = this.bandViewsByFrequency.get(hertz);
                if (!(band == null || bandRow == null)) {
                    bandRow.getSeekBar().setProgress(band.getValue() - band.getMinValue());
                    bandRow.getTitleText().setText(String.valueOf(band.getValue()));
                }
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -2 and -1 are the negative and positive button ids. OK only dismisses, keeping levels
        // already sent while dragging.
        switch (which) {
            case -2:
                // Cancel restores the original levels on dismiss, then falls through to dismiss
                this.cancelRequested = true;
            case -1:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activityRef.get(), R.style.Dialog_BTApp);
        View view = this.activityRef.get().getLayoutInflater().inflate(R.layout.dialog_multi_band_user_eq, null);
        if (view != null) {
            // Binding comes before setupBands. The unbinder it returns is released in
            // onDestroyView.
            this.unbinder = ButterKnife.bind(this, view);
            setupBands(view);
        }
        builder.setPositiveButton(R.string.ok, this);
        builder.setNegativeButton(R.string.cancel, this);
        builder.setView(view);
        Dialog createDialog = builder.create();
        if (createDialog.getWindow() != null) {
            // Feature 1 removes the title bar; this must happen before the dialog is shown, which
            // is why it follows create() here.
            createDialog.getWindow().requestFeature(1);
        }
        return createDialog;
    }

    @Override
    public void onDestroyView() {
        // Unbinding clears the initialize button's listener; unbinding twice throws an
        // IllegalStateException.
        this.unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.cancelRequested) {
            BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
            if (!(btControllerService == null || btControllerService.getConnectedDevice() == null)) {
                // Bands are walked in key order, and each is compared with the level saved at the
                // same index in setupBands. Only bands whose value changed are written back.
                for (int i = 0; i < btControllerService.getConnectedDevice().getEqPreset().getBands().size(); i++) {
                    EqBand band = (EqBand) btControllerService.getConnectedDevice().getEqPreset().getBands().get(btControllerService.getConnectedDevice().getEqPreset().getBands().keyAt(i));
                    if (!(band == null || band.getValue() == this.originalLevels[i])) {
                        // The payload is the command code, the band type as two big-endian bytes,
                        // and the level as a signed byte: type 1000 (0x03E8) becomes 0x03, 0xE8,
                        // and level -6 becomes 0xFA.
                        byte[] payload = new byte[]{ControlCommand.CHANGE_SPECIFIC_BAND_LEVEL.getCode(), (byte) (band.getType() >> 8), (byte) (band.getType() & 255), (byte) this.originalLevels[i]};
                        btControllerService.sendSppData(btControllerService.getConnectedDevice().getCodecType(), 103, payload.length, payload);
                    }
                }
            }
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        if (!(btControllerService == null || btControllerService.getConnectedDevice() == null)) {
            int hertz = ((Integer) seekBar.getTag()).intValue();
            EqBand band = (EqBand) btControllerService.getConnectedDevice().getEqPreset().getBands().get(hertz);
            BandRowViews bandRow = this.bandViewsByFrequency.get(hertz);
            if (fromUser && band != null && bandRow != null) {
                int value = band.getMinValue() + progress;
                bandRow.getTitleText().setText(String.valueOf(value));
                if (value != band.getStoredValue()) {
                    byte[] payload = new byte[]{ControlCommand.CHANGE_SPECIFIC_BAND_LEVEL.getCode(), (byte) (band.getType() >> 8), (byte) (band.getType() & 255), (byte) value};
                    btControllerService.sendSppData(btControllerService.getConnectedDevice().getCodecType(), 103, payload.length, payload);
                    band.setStoredValue(value);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        if (!(btControllerService == null || btControllerService.getConnectedDevice() == null)) {
            btControllerService.getConnectedDevice().setAdjusting(true);
            cancelRefreshTimer();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
            btControllerService.getConnectedDevice().setAdjusting(false);
            int hertz = ((Integer) seekBar.getTag()).intValue();
            EqBand band = (EqBand) btControllerService.getConnectedDevice().getEqPreset().getBands().get(hertz);
            if (band != null) {
                byte[] payload = new byte[4];
                payload[0] = ControlCommand.CHANGE_SPECIFIC_BAND_LEVEL.getCode();
                payload[1] = (byte) (band.getType() >> 8);
                payload[2] = (byte) (band.getType() & 255);
                // -128 marks that no value has been stored yet
                if (band.getStoredValue() == -128) {
                    payload[3] = (byte) band.getValue();
                } else {
                    payload[3] = (byte) band.getStoredValue();
                }
                btControllerService.sendSppData(btControllerService.getConnectedDevice().getCodecType(), 103, payload.length, payload);
            }
            btControllerService.getConnectedDevice().setApplyingSettings(true);
            scheduleUpdateFlagClear();
        }
    }
}
