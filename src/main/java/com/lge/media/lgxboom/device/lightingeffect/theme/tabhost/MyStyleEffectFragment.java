/*
 * Shows a grid of color styles, three speed buttons and a beat toggle for a lighting effect that
 * allows several styles at once, and sends each tap to the device through the Bluetooth service
 * with code 0x49. The list colors is filled from getThemeEntry in onCreate and onPadsChanged and
 * backs the grid's adapter. Commands carry mode 0x04, a speed byte, a beat byte and a bitmask of
 * selected styles whose length grows with the item count. onCreateView wires the handlers, then
 * calls onPadsChanged, which alone sets the speed highlight and the toggle's checked state from
 * the device.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme.tabhost;

import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.settings.ToggleAccessibilityHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MyStyleEffectFragment extends LightingEffectFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "g";

    private Button slowButton, moderateButton, fastButton;

    private ToggleButton beatButton;

    private GridView colorGrid;
    private ArrayAdapter<TabEntry> colorAdapter;
    /**
     * ArrayAdapter keeps this list, so it is only cleared and refilled, never reassigned.
     */
    private List<TabEntry> colors = new ArrayList<>();
    /**
     * Ordered moderate, slow, fast so that index i equals the speed byte each button sends, which
     * onPadsChanged compares with getThemeModeIndex.
     */
    private Button[] speedButtons;

    public static MyStyleEffectFragment newInstance() {
        return new MyStyleEffectFragment();
    }

    /**
     * Refreshes the grid, speed highlight and beat toggle from getThemeEntry, getThemeModeIndex
     * and isAutoPlay; it does nothing without a service or device, or before onCreateView has set
     * the adapter, speedButtons and beatButton.
     */
    @Override
    public void onPadsChanged() {
        com.lge.media.lgxboom.bluetooth.controller.BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null) {
            if (service.getConnectedDevice() != null) {
                if (colorAdapter != null && speedButtons != null) {
                    if (beatButton != null) {
                        // Rebuilt from the device on each call, so local selection flags are
                        // replaced by whatever the entries now hold.
                        colors.clear();
                        for (int i = 0; i < service.getConnectedDevice().getThemeItemCount(); i++) {
                            colors.add(service.getConnectedDevice().getThemeEntry(i));
                        }
                        if (colorAdapter != null) {
                            colorAdapter.notifyDataSetChanged();
                        }

                        // Index 0, 1 or 2 selects moderate, slow or fast; any other index leaves
                        // all three unselected.
                        for (int i = 0; i < speedButtons.length; i++) {
                            speedButtons[i].setSelected(service.getConnectedDevice().getThemeModeIndex() == i ? true : false);
                        }

                        if (service.getConnectedDevice().isAutoPlay()) {
                            beatButton.setChecked(true);
                        } else {
                            beatButton.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills colors ahead of onCreateView so the adapter starts populated; with no service or
     * device it stays empty until onPadsChanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.lge.media.lgxboom.bluetooth.controller.BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null) {
            if (service.getConnectedDevice() != null) {
                colors.clear();
                for (int i = 0; i < service.getConnectedDevice().getThemeItemCount(); i++) {
                    colors.add(service.getConnectedDevice().getThemeEntry(i));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView6 = inflater.inflate(R.layout.fragment_lighting_effect_mystyle, container, false);

        colorGrid = (GridView) rootView6.findViewById(R.id.color_grid_view);
        // Each row is inflated anew, ignoring convertView, so the content description is always
        // null at the check below and is always set.
        colorAdapter = new ArrayAdapter<TabEntry>(activityRef.get(), R.layout.item_mystyle_color_grid, colors) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = inflater.inflate(R.layout.item_mystyle_color_grid, parent, false);
                ImageView colorImage = (ImageView) view.findViewById(R.id.color_image);
                colorImage.setImageResource(getItem(position).groupId);
                colorImage.setSelected(getItem(position).selected);
                StringBuilder stringBuilder = new StringBuilder();
                // Ids 0x01 to 0x06 and 0xFF have their own labels; 0x00 and any unknown id use the
                // default label. For example id 0xFF unselected gives the random label, then ", "
                // and the unchecked label.
                switch (getItem(position).id) {
                    case 0x01:
                        stringBuilder.append(getString(R.string.label_lighting_effect_color_set_6_7_11));
                        break;
                    case 0x02:
                        stringBuilder.append(getString(R.string.label_lighting_effect_color_set_9_10_14));
                        break;
                    case 0x03:
                        stringBuilder.append(getString(R.string.label_lighting_effect_color_set_8_12_13));
                        break;
                    case 0x04:
                        stringBuilder.append(getString(R.string.label_lighting_effect_color_set_24_36_48));
                        break;
                    case 0x05:
                        stringBuilder.append(getString(R.string.label_lighting_effect_color_set_17_33_50));
                        break;
                    case 0x06:
                        stringBuilder.append(getString(R.string.label_lighting_effect_color_set_19_35_51));
                        break;
                    case 0xFF:
                        stringBuilder.append(getString(R.string.label_lighting_effect_color_set_random));
                        break;
                    case 0x00:
                    default:
                        stringBuilder.append(getString(R.string.label_lighting_effect_color_set_1_2_3));
                        break;
                }
                if (getItem(position).selected) {
                    stringBuilder.append(", ");
                    stringBuilder.append(getString(R.string.label_checked));
                } else {
                    stringBuilder.append(", ");
                    stringBuilder.append(getString(R.string.label_unchecked));
                }
                if (view.getContentDescription() == null || !view.getContentDescription().equals(stringBuilder.toString())) {
                    view.setContentDescription(stringBuilder.toString());
                }

                return view;
            }
        };
        colorGrid.setAdapter(colorAdapter);
        colorGrid.setOnItemClickListener(this);

        slowButton = (Button) rootView6.findViewById(R.id.speed_slow_btn);
        // Slow sends speed 0x01 with the current auto-play flag and the style bitmask; the
        // highlight itself only changes in onPadsChanged.
        slowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.lge.media.lgxboom.bluetooth.controller.BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null) {
                    if (service.getConnectedDevice() != null) {
                        // [mode, speed, beat on/off, one bit per selected style from byte 3 on]
                        byte[] options = new byte[4 + ((service.getConnectedDevice().getThemeItemCount() - 1) / 8)];
                        options[0] = 0x04;
                        options[1] = 0x01;
                        options[2] = (byte) (service.getConnectedDevice().isAutoPlay() ? 0x01 : 0x00);
                        // Entry i sets bit i % 8 of byte 3 + i / 8. With 10 items the array is 4 +
                        // 9 / 8 = 5 bytes; entries 0 and 2 give byte 3 = 0x05, and entry 9 gives
                        // byte 4 = 0x02. A count of 0 gives (0 - 1) / 8 = 0 in Java's truncating
                        // division, so 4 bytes.
                        for (int i = 0; i < service.getConnectedDevice().getThemeItemCount(); i++) {
                            if (service.getConnectedDevice().getThemeEntry(i).selected) {
                                // The compound |= narrows to byte implicitly, so bit 7 stores as
                                // (byte) 0x80.
                                options[3 + i / 8] |= 0x01 << i % 8;
                            }
                        }
                        // The length argument follows options.length, so it grows by one byte per
                        // further eight items.
                        service.sendSppData(service.getConnectedDevice().getCodecType(), 0x49, options.length, options);
                    }
                }
            }
        });
        moderateButton = (Button) rootView6.findViewById(R.id.speed_moderlate_btn);
        // Moderate sends speed 0x00; the mask is built as in the slow handler.
        moderateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.lge.media.lgxboom.bluetooth.controller.BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null) {
                    if (service.getConnectedDevice() != null) {
                        byte[] options = new byte[4 + ((service.getConnectedDevice().getThemeItemCount() - 1) / 8)];
                        options[0] = 0x04;
                        options[1] = 0x00;
                        options[2] = (byte) (service.getConnectedDevice().isAutoPlay() ? 0x01 : 0x00);
                        for (int i = 0; i < service.getConnectedDevice().getThemeItemCount(); i++) {
                            if (service.getConnectedDevice().getThemeEntry(i).selected) {
                                options[3 + i / 8] |= 0x01 << i % 8;
                            }
                        }
                        service.sendSppData(service.getConnectedDevice().getCodecType(), 0x49, options.length, options);
                    }
                }
            }
        });
        fastButton = (Button) rootView6.findViewById(R.id.speed_fast_btn);
        // Fast sends speed 0x02; the mask is built as in the slow handler.
        fastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.lge.media.lgxboom.bluetooth.controller.BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null) {
                    if (service.getConnectedDevice() != null) {
                        byte[] options = new byte[4 + ((service.getConnectedDevice().getThemeItemCount() - 1) / 8)];
                        options[0] = 0x04;
                        options[1] = 0x02;
                        options[2] = (byte) (service.getConnectedDevice().isAutoPlay() ? 0x01 : 0x00);
                        for (int i = 0; i < service.getConnectedDevice().getThemeItemCount(); i++) {
                            if (service.getConnectedDevice().getThemeEntry(i).selected) {
                                options[3 + i / 8] |= 0x01 << i % 8;
                            }
                        }
                        service.sendSppData(service.getConnectedDevice().getCodecType(), 0x49, options.length, options);
                    }
                }
            }
        });
        // Autosizing runs from 12 to 15 in steps of 1, unit 1 being TypedValue.COMPLEX_UNIT_DIP.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(slowButton, 12, 15, 1, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(moderateButton, 12, 15, 1, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(fastButton, 12, 15, 1, 1);
        // Each layout pass fixes that button's size and gives all three labels the smallest size.
        slowButton.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onSlowLayout(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        moderateButton.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onModerateLayout(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        fastButton.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onFastLayout(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        View beatLayout = rootView6.findViewById(R.id.layout_beat_lighting);

        beatButton = (ToggleButton) rootView6.findViewById(R.id.beat_btn);

        // The row takes the beat click and sends byte 2 as the inverse of isAutoPlay, keeping the
        // device's mode index and current mask.
        beatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.lge.media.lgxboom.bluetooth.controller.BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null) {
                    if (service.getConnectedDevice() != null) {
                        byte[] options = new byte[4 + ((service.getConnectedDevice().getThemeItemCount() - 1) / 8)];
                        options[0] = 0x04;
                        options[1] = (byte) service.getConnectedDevice().getThemeModeIndex();
                        options[2] = (byte) (service.getConnectedDevice().isAutoPlay() ? 0x00 : 0x01);
                        for (int i = 0; i < service.getConnectedDevice().getThemeItemCount(); i++) {
                            if (service.getConnectedDevice().getThemeEntry(i).selected) {
                                options[3 + i / 8] |= 0x01 << i % 8;
                            }
                        }
                        service.sendSppData(service.getConnectedDevice().getCodecType(), 0x49, options.length, options);
                    }
                }
            }
        });

        // The click listener is on the row, so the row gets the accessibility delegate built
        // around beatButton.
        beatLayout.setAccessibilityDelegate(
                new ToggleAccessibilityHelper(
                        activityRef.get(),
                        beatButton
                ).createAccessibilityDelegate());

        // Assigned before onPadsChanged below, which returns early while speedButtons is null.
        speedButtons = new Button[] {moderateButton, slowButton, fastButton};

        onPadsChanged();

        return rootView6;
    }

    /**
     * Turns off autosizing on the slow button so its size stays fixed, then applies the smallest
     * of the three sizes in pixels to all buttons; for example 15, 13 and 14 px all become 13 px.
     */
    private void onSlowLayout(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults(slowButton, 0);
        List<Float> textSizeList = Arrays.asList(slowButton.getTextSize(), moderateButton.getTextSize(), fastButton.getTextSize());
        float textSize = Collections.min(textSizeList);
        slowButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        moderateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        fastButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Same as onSlowLayout, but autosizing is turned off on the moderate button.
     */
    private void onModerateLayout(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults(moderateButton, 0);
        List<Float> textSizeList = Arrays.asList(slowButton.getTextSize(), moderateButton.getTextSize(), fastButton.getTextSize());
        float textSize = Collections.min(textSizeList);
        slowButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        moderateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        fastButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Same as onSlowLayout, but autosizing is turned off on the fast button.
     */
    private void onFastLayout(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        TextViewCompat.setAutoSizeTextTypeWithDefaults(fastButton, 0);
        List<Float> textSizeList = Arrays.asList(slowButton.getTextSize(), moderateButton.getTextSize(), fastButton.getTextSize());
        float textSize = Collections.min(textSizeList);
        slowButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        moderateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        fastButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Toggles the tapped style in a multiple selection, keeps the random entry exclusive, then
     * sends the full bitmask with the device's current mode index and auto-play flag.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the last selected entry cannot be deselected
        if (colors.get(position).selected) {
            // This stays true only when no other entry is selected, meaning the
            // tapped entry is the only selection.
            boolean onlySelection = true;
            // Any other selected entry means the tap may go on and clear this one.
            for (int i = 0; i < colors.size(); i++) {
                if (i != position) {
                    if (colors.get(i).selected) {
                        onlySelection = false;
                    }
                }
            }

            if (onlySelection) {
                return;
            }
        }

        // Reached for every unselected entry and for a selected one that has company.
        colors.get(position).selected = !colors.get(position).selected;
        // the random entry (0xFF) excludes all other entries
        if (colors.get(position).id == 0xFF && colors.get(position).selected) {
            // For example with entries 0 and 3 selected, choosing random clears both, leaving
            // random as the only selection.
            for (int i = 0; i < colors.size(); i++) {
                if (colors.get(i).id != 0xFF) {
                    colors.get(i).selected = false;
                }
            }
        } else if (colors.get(position).id != 0xFF) {
            // indexOf finds the random entry only through TabEntry's equals against a new entry
            // built from 0xFF; -1 means the list has no such entry.
            if (colors.indexOf(new TabEntry(0xFF)) != -1) {
                if (colors.get(colors.indexOf(new TabEntry(0xFF))).selected) {
                    colors.get(colors.indexOf(new TabEntry(0xFF))).selected = false;
                }
            }
        }
        com.lge.media.lgxboom.bluetooth.controller.BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null) {
            if (service.getConnectedDevice() != null) {
                byte[] options = new byte[4 + ((service.getConnectedDevice().getThemeItemCount() - 1) / 8)];
                options[0] = 0x04;
                options[1] = (byte) service.getConnectedDevice().getThemeModeIndex();
                options[2] = (byte) (service.getConnectedDevice().isAutoPlay() ? 0x01 : 0x00);
                // The mask reads getThemeEntry(i), the same entries that onCreate and
                // onPadsChanged put into colors, rather than colors itself.
                for (int i = 0; i < service.getConnectedDevice().getThemeItemCount(); i++) {
                    if (service.getConnectedDevice().getThemeEntry(i).selected) {
                        options[3 + i / 8] |= 0x01 << i % 8;
                    }
                }
                service.sendSppData(service.getConnectedDevice().getCodecType(), 0x49, options.length, options);
            }
        }

        // Redraws the grid from the local flags even when no service or device is present and
        // nothing was sent.
        colorAdapter.notifyDataSetChanged();
    }
}
