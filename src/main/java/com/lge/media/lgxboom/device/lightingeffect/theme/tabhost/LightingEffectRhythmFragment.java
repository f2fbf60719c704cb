/*
 * Rhythm tab: lists the color sets the device reported, draws a RhythmView bar in the current
 * set's color, and lets a tap on the bar step to the next set. onCreate builds colorItems from the
 * connected device, onCreateView wires the bar and the info button, and onTabSelected (also run
 * through onPadsChanged on start) syncs the selection, bar color and accessibility text with the
 * device's theme color index. cycleColor writes a new choice both over SPP and into the device
 * object, so later syncs read it back. Between onStart and onStop a thread requests bar redraws
 * every 100 ms.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme.tabhost;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.AppUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LightingEffectRhythmFragment extends LightingEffectFragment {

    public static final String DEFAULT_TEXT = "";
    public static LightingEffectRhythmFragment newInstance() {
        return new LightingEffectRhythmFragment();
    }

    /**
     * Holds one entry per non-null theme selection the device reported at onCreate; the selected
     * flag marks the current set.
     */
    private List<ColorItem> colorItems = new ArrayList<>();
    /**
     * Non-null only between onStart and onStop.
     */
    private RefreshThread refreshThread;
    private RhythmView rhythmBar;
    private View rhythmLayout;
    /**
     * Holds the click subscription; it is disposed in onDestroy and replaced in onCreate if
     * already disposed.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private void cycleColor(Object v) {
        // Without a device at create, or with no color set reported, there is nothing to cycle.
        if (colorItems.isEmpty())
            return;
        // Example with 3 items: if item 1 is selected the next is 2; if item 2 is selected,
        // (2+1)%3 gives 0 and the cycle wraps; if none is selected, the default 0 picks the first
        // item.
        int nextIndex = 0;
        for (int i = 0; i < colorItems.size(); i++) {
            if (colorItems.get(i).selected) {
                nextIndex = (i + 1) % colorItems.size();
                break;
            }
        }
        // The new item is set first and every other item is then cleared, so exactly one item ends
        // selected even if several were marked before.
        colorItems.get(nextIndex).selected = true;
        for (int i = 0; i < colorItems.size(); i++) {
            if (i != nextIndex) {
                colorItems.get(i).selected = false;
            }
        }
        rhythmBar.setColor(colorItems.get(nextIndex).color);
        rhythmBar.invalidate();
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if (!(btService == null || btService.getConnectedDevice() == null)) {
            // The payload is 3, -1 and the new set id narrowed to a byte; the device object also
            // stores the id, so the next onTabSelected shows the same set.
            byte[] dataAry = new byte[3];
            dataAry[0] = (byte) 3;
            dataAry[1] = (byte) -1;
            dataAry[2] = (byte) colorItems.get(nextIndex).id;
            btService.sendSppData(btService.getConnectedDevice().getCodecType(), 73, 3,dataAry);
            btService.getConnectedDevice().setThemeColorIndex(colorItems.get(nextIndex).id);
        }
    }

    /**
     * Linear search by set id: returns the first match, or -1 when the id is not among the
     * reported sets.
     */
    private int indexOfColorSet(int colorSetId) {
        for (int i = 0; i < colorItems.size(); i++) {
            if (colorItems.get(i).id == colorSetId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onTabSelected(int position) {
        // Does nothing until a device is connected and onCreateView has assigned rhythmBar.
        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        if (btService != null && btService.getConnectedDevice() != null) {
            if (this.rhythmBar != null) {
                // Only position 1 turns the beat on; other positions leave the beat setting as it
                // is.
                if (position == 1) {
                    this.rhythmBar.setBeatEnable(true);
                }
                // Marks every item whose id equals the device's theme color index and clears the
                // rest; with no match, no item stays selected.
                for (int i = 0; i < this.colorItems.size(); i++) {
                    if (this.colorItems.get(i).id == btService.getConnectedDevice().getThemeColorIndex()) {
                        this.colorItems.get(i).selected = true;
                    } else {
                        this.colorItems.get(i).selected = false;
                    }
                }
                // The bar color changes only when the index matches a listed set; otherwise the
                // previous color stays.
                if (indexOfColorSet(btService.getConnectedDevice().getThemeColorIndex()) >= 0) {
                    this.rhythmBar.setColor(this.colorItems.get(indexOfColorSet(btService.getConnectedDevice().getThemeColorIndex())).color);
                }
                StringBuilder rhythmStr = new StringBuilder(getString(R.string.rhythm) + ", " + getString(R.string.lighting_effect_rhythm_touch_text));
                // Picks the color set label appended to the accessibility text: 255 gets the
                // random label, indexes 1 and 7 to 11 get their own labels, and any unlisted index
                // falls back to the 1_2_3 label, the same as 0 and 2 to 6.
                switch (btService.getConnectedDevice().getThemeColorIndex()) {
                    case 0:
                        rhythmStr.append(getString(R.string.label_lighting_effect_rhythm_text, new Object[]{getString(R.string.label_lighting_effect_color_set_1_2_3)}));
                        break;
                    case 1:
                        rhythmStr.append(getString(R.string.label_lighting_effect_rhythm_text, new Object[]{getString(R.string.label_lighting_effect_color_set_6_7_11)}));
                        break;
                    case 2:
                        rhythmStr.append(getString(R.string.label_lighting_effect_rhythm_text, new Object[]{getString(R.string.label_lighting_effect_color_set_1_2_3)}));
                        break;
                    case 3:
                        rhythmStr.append(getString(R.string.label_lighting_effect_rhythm_text, new Object[]{getString(R.string.label_lighting_effect_color_set_1_2_3)}));
                        break;
                    case 4:
                        rhythmStr.append(getString(R.string.label_lighting_effect_rhythm_text, new Object[]{getString(R.string.label_lighting_effect_color_set_1_2_3)}));
                        break;
                    case 5:
                        rhythmStr.append(getString(R.string.label_lighting_effect_rhythm_text, new Object[]{getString(R.string.label_lighting_effect_color_set_1_2_3)}));
                        break;
                    case 6:
                        rhythmStr.append(getString(R.string.label_lighting_effect_rhythm_text, new Object[]{getString(R.string.label_lighting_effect_color_set_1_2_3)}));
                        break;
                    case 7:
                        rhythmStr.append(getString(R.string.label_lighting_effect_rhythm_text, new Object[]{getString(R.string.label_lighting_effect_color_set_9_10_14)}));
                        break;
                    case 8:
                        rhythmStr.append(getString(R.string.label_lighting_effect_rhythm_text, new Object[]{getString(R.string.label_lighting_effect_color_set_8_12_13)}));
                        break;
                    case 9:
                        rhythmStr.append(getString(R.string.label_lighting_effect_rhythm_text, new Object[]{getString(R.string.label_lighting_effect_color_set_24_36_48)}));
                        break;
                    case 10:
                        rhythmStr.append(getString(R.string.label_lighting_effect_rhythm_text, new Object[]{getString(R.string.label_lighting_effect_color_set_24_29_44)}));
                        break;
                    case 11:
                        rhythmStr.append(getString(R.string.label_lighting_effect_rhythm_text, new Object[]{getString(R.string.label_lighting_effect_color_set_17_33_50)}));
                        break;
                    case 255:
                        rhythmStr.append(getString(R.string.label_lighting_effect_rhythm_text, new Object[]{getString(R.string.label_lighting_effect_color_set_random)}));
                        break;
                    default:
                        rhythmStr.append(getString(R.string.label_lighting_effect_rhythm_text, new Object[]{getString(R.string.label_lighting_effect_color_set_1_2_3)}));
                        break;
                }
                this.rhythmLayout.setContentDescription(rhythmStr);
                this.rhythmBar.invalidate();
            }
        }
    }

    @Override
    public void onPadsChanged() {
        // Position 0 refreshes the selection, color and text without touching the beat setting.
        onTabSelected(0);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
		// Rebuilds from scratch so a repeated onCreate adds no duplicates; null selections are
		// skipped, so list positions need not match selection indexes.
		if (!(btService == null || btService.getConnectedDevice() == null)) {
			this.colorItems.clear();
			for (int i = 0; i < btService.getConnectedDevice().getThemeSelectionCount(); i++) {
				if (btService.getConnectedDevice().getThemeSelection(i) != null) {
					this.colorItems.add(new ColorItem(btService.getConnectedDevice().getThemeSelection(i),RhythmView.ColorSet.fromIndex(btService.getConnectedDevice().getThemeSelection(i).id)));
                }
			}
		}
		// onDestroy disposes the container, and a disposed CompositeDisposable disposes anything
		// added later, so a fresh one is needed before onCreateView adds the click subscription.
		if (this.disposables != null && this.disposables.isDisposed()) {
			this.disposables = new CompositeDisposable();
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView6 = inflater.inflate(R.layout.fragment_lighting_effect_rhythm, container, false);
        this.rhythmLayout = rootView6.findViewById(R.id.layout_rhythm_view);
        this.rhythmBar = (RhythmView) rootView6.findViewById(R.id.lighting_effect_rhythm_bar);
        // Layer type 1 is View.LAYER_TYPE_SOFTWARE, set for the bar only.
        this.rhythmBar.setLayerType(1, null);
        // Clicks on the rhythm bar are throttled to one per second before cycling the color set
        this.disposables.add(com.jakewharton.rxbinding2.view.RxView.clicks(this.rhythmBar).throttleFirst(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object p1) {
                cycleColor(p1);
            }
        }));
        AppUtils.setVisibilityCompat(this.rhythmBar, false);
                        // This starting text carries no color set label; onTabSelected replaces it
                        // with one naming the current set.
                        this.rhythmLayout.setContentDescription(getString(R.string.rhythm) + ", " + getString(R.string.lighting_effect_rhythm_touch_text));
                        description = getString(R.string.lighting_effect_rhythm_touch_text);
                        View infoButton = rootView6.findViewById(R.id.touch_info_btn);
        AppUtils.setVisibilityCompat(infoButton, false);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTouchInfo(LightingEffectRhythmFragment.this.description);
            }
        });
        return rootView6;
    }

    @Override
    public void onDestroy() {
        this.disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only one refresh thread runs at a time; onStop clears the field, so the next onStart
        // starts a new one.
        if (this.refreshThread == null) {
            this.refreshThread = new RefreshThread();
            this.refreshThread.start();
        }
        // Syncs the bar with the device state each time the fragment starts.
        onPadsChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.refreshThread != null) {
            // The thread is not interrupted; it sees the flag only after its current sleep, so one
            // more redraw can be posted up to about 100 ms later.
            this.refreshThread.running = false;
            this.refreshThread = null;
        }
    }

    class RefreshThread extends Thread {
        public boolean running = true;

        @Override
        public void run() {
            try {
                // Each pass posts a redraw request to fragmentHandler and then sleeps 100 ms,
                // giving about ten requests a second.
                while (this.running) {
                    fragmentHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
                            // Redraws only while a device with group id 22 is connected and the
                            // bar exists; otherwise the posted task does nothing.
                            if (btService != null && btService.getConnectedDevice() != null && btService.getConnectedDevice().getGroupId() == 22 && rhythmBar != null) {
                                rhythmBar.invalidate();
                            }
                        }
                    });
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Pairs a reported selection with its bar color: id and groupId are copied from the TabEntry,
     * and onCreate supplies the color from RhythmView.ColorSet.fromIndex of that id.
     */
    public class ColorItem extends TabEntry {
        public RhythmView.ColorSet color;

        public ColorItem(TabEntry entry, RhythmView.ColorSet colorSet) {
            super(entry.id, entry.groupId);
            this.color = colorSet;
        }
    }
}
