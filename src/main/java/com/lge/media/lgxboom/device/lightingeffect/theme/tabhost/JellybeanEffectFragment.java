/*
 * Shows a grid of color themes, three speed buttons and a beat toggle for one lighting effect, and
 * turns each tap into a four-byte command sent through the Bluetooth service with code 0x49. The
 * list colors is filled from the connected device in onCreate and refilled in onPadsChanged, and
 * the grid's adapter reads that same list object. onCreateView builds the views, wires the
 * handlers and then calls onPadsChanged, the only place that sets the speed buttons' selected
 * state and the toggle's checked state. Each handler reads the device state at tap time and
 * resends every field, changing just one.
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

/**
 * Grid taps reach onItemClick because the fragment registers itself as the grid's item click
 * listener in onCreateView.
 */
public class JellybeanEffectFragment extends LightingEffectFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "f";

    private Button slowButton, moderateButton, fastButton;

    private ToggleButton beatButton;

    private GridView colorGrid;
    /**
     * ArrayAdapter keeps the list it was given, so colors must only be cleared and refilled, never
     * reassigned, or the grid would keep showing the old list.
     */
    private ArrayAdapter<TabEntry> colorAdapter;
    private List<TabEntry> colors = new ArrayList<>();
    /**
     * Ordered moderate, slow, fast so that index i equals the speed byte each button sends
     * (moderate 0, slow 1, fast 2), which onPadsChanged compares with getThemeSpeedIndex.
     */
    private Button[] speedButtons;

    public static JellybeanEffectFragment newInstance() {
        return new JellybeanEffectFragment();
    }

    /**
     * Refreshes the grid, the speed highlight and the beat toggle from the connected device. It
     * does nothing when there is no service or device, or before onCreateView has set
     * colorAdapter, speedButtons and beatButton.
     */
    @Override
    public void onPadsChanged() {
        com.lge.media.lgxboom.bluetooth.controller.BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null) {
            if (service.getConnectedDevice() != null) {
                if (colorAdapter != null && speedButtons != null) {
                    if (beatButton != null) {
                        // The list is rebuilt rather than patched, so entries and their selected
                        // flags come only from getDefaultTheme; a tab count of zero leaves the
                        // grid empty.
                        colors.clear();
                        for (int i = 0; i < service.getConnectedDevice().getThemeTabCount(); i++) {
                            colors.add(service.getConnectedDevice().getDefaultTheme(i));
                        }
                        if (colorAdapter != null) {
                            colorAdapter.notifyDataSetChanged();
                        }

                        // One button is selected when the speed index is 0, 1 or 2; for example
                        // index 2 selects speedButtons[2], the fast button. Any other index leaves
                        // all three unselected.
                        for (int i = 0; i < speedButtons.length; i++) {
                            speedButtons[i].setSelected(service.getConnectedDevice().getThemeSpeedIndex() == i ? true : false);
                        }

                        if (service.getConnectedDevice().isAmbienceActive()) {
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
     * Fills colors before any view exists, so the adapter made in onCreateView starts with the
     * device's themes; with no service or device the list stays empty until onPadsChanged runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.lge.media.lgxboom.bluetooth.controller.BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null) {
            if (service.getConnectedDevice() != null) {
                colors.clear();
                for (int i = 0; i < service.getConnectedDevice().getThemeTabCount(); i++) {
                    colors.add(service.getConnectedDevice().getDefaultTheme(i));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView6 = inflater.inflate(R.layout.fragment_lighting_effect_jellybean, container, false);

        colorGrid = (GridView) rootView6.findViewById(R.id.color_grid_view);
        // A recycled convertView is reused, and its image, selected state and content description
        // are all reset below, so nothing from an earlier position carries over.
        colorAdapter = new ArrayAdapter<TabEntry>(activityRef.get(), R.layout.item_jellybean_color_grid, colors) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = inflater.inflate(R.layout.item_jellybean_color_grid, parent, false);
                }
                // A null item leaves the recycled view unchanged.
                if (getItem(position) != null) {
                    ImageView colorImage = (ImageView) view.findViewById(R.id.color_image);
                    // groupId is used as a drawable resource id, and the entry's selected flag
                    // drives the image's selected state.
                    colorImage.setImageResource(getItem(position).groupId);
                    colorImage.setSelected(getItem(position).selected);
                    StringBuilder stringBuilder = new StringBuilder();
                    // Ids 21 to 25 each get their own label; 20 and any unknown id fall to the
                    // watermelon label. For example id 23 with selected true gives the bubblegum
                    // label, then ", " and the checked label.
                    switch (getItem(position).id) {
                        case 21:
                            stringBuilder.append(getString(R.string.label_jellybean_veryblue));
                            break;
                        case 22:
                            stringBuilder.append(getString(R.string.label_jellybean_sourlemon));
                            break;
                        case 23:
                            stringBuilder.append(getString(R.string.label_jellybean_bubblegum));
                            break;
                        case 24:
                            stringBuilder.append(getString(R.string.label_jellybean_verycherry));
                            break;
                        case 25:
                            stringBuilder.append(getString(R.string.label_jellybean_blended));
                            break;
                        case 20:
                        default:
                            stringBuilder.append(getString(R.string.label_jellybean_watermelon));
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
                }

                return view;
            }
        };
        colorGrid.setAdapter(colorAdapter);
        colorGrid.setOnItemClickListener(this);

        slowButton = (Button) rootView6.findViewById(R.id.speed_slow_btn);
        // Slow sends speed 0x01 and keeps the current beat flag and color; the button's highlight
        // is not changed here but only in onPadsChanged.
        slowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.lge.media.lgxboom.bluetooth.controller.BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null) {
                    if (service.getConnectedDevice() != null) {
                        // [mode, speed, beat on/off, selected color id]
                        byte[] options = new byte[4];
                        options[0] = 0x07;
                        options[1] = 0x01;
                        options[2] = (byte) (service.getConnectedDevice().isAmbienceActive() ? 0x01 : 0x00);
                        // Byte 3 takes the id of the selected entry in the device's list; if
                        // several are selected the last one wins, and if none is, byte 3 keeps the
                        // array's default of 0.
                        for (int i = 0; i < service.getConnectedDevice().getThemeTabCount(); i++) {
                            if (service.getConnectedDevice().getDefaultTheme(i).selected) {
                                options[3] = (byte) service.getConnectedDevice().getDefaultTheme(i).id;
                            }
                        }
                        // The length argument 4 matches the size of options.
                        service.sendSppData(service.getConnectedDevice().getCodecType(), 0x49, 4, options);
                    }
                }
            }
        });
        moderateButton = (Button) rootView6.findViewById(R.id.speed_moderlate_btn);
        // Moderate sends speed 0x00; the other fields are built as in the slow handler.
        moderateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.lge.media.lgxboom.bluetooth.controller.BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null) {
                    if (service.getConnectedDevice() != null) {
                        byte[] options = new byte[4];
                        options[0] = 0x07;
                        options[1] = 0x00;
                        options[2] = (byte) (service.getConnectedDevice().isAmbienceActive() ? 0x01 : 0x00);
                        for (int i = 0; i < service.getConnectedDevice().getThemeTabCount(); i++) {
                            if (service.getConnectedDevice().getDefaultTheme(i).selected) {
                                options[3] = (byte) service.getConnectedDevice().getDefaultTheme(i).id;
                            }
                        }
                        service.sendSppData(service.getConnectedDevice().getCodecType(), 0x49, 4, options);
                    }
                }
            }
        });
        fastButton = (Button) rootView6.findViewById(R.id.speed_fast_btn);
        // Fast sends speed 0x02; the other fields are built as in the slow handler.
        fastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.lge.media.lgxboom.bluetooth.controller.BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null) {
                    if (service.getConnectedDevice() != null) {
                        byte[] options = new byte[4];
                        options[0] = 0x07;
                        options[1] = 0x02;
                        options[2] = (byte) (service.getConnectedDevice().isAmbienceActive() ? 0x01 : 0x00);
                        for (int i = 0; i < service.getConnectedDevice().getThemeTabCount(); i++) {
                            if (service.getConnectedDevice().getDefaultTheme(i).selected) {
                                options[3] = (byte) service.getConnectedDevice().getDefaultTheme(i).id;
                            }
                        }
                        service.sendSppData(service.getConnectedDevice().getCodecType(), 0x49, 4, options);
                    }
                }
            }
        });

        // Each button autosizes between 12 and 15 in steps of 1, the last argument being unit 1,
        // TypedValue.COMPLEX_UNIT_DIP.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(slowButton, 12, 15, 1, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(moderateButton, 12, 15, 1, 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(fastButton, 12, 15, 1, 1);
        // After every layout pass the matching method fixes that button's size and gives all three
        // labels the smallest size.
        slowButton.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onSlowLayout(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        moderateButton.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onModerateLayout(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        fastButton.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onFastLayout(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        View beatLayout = rootView6.findViewById(R.id.layout_beat_lighting);

        beatButton = (ToggleButton) rootView6.findViewById(R.id.beat_btn);

        // The whole row takes the beat click and sends byte 2 as the inverse of isAmbienceActive,
        // asking the device to flip the beat while keeping its speed index and selected color.
        beatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.lge.media.lgxboom.bluetooth.controller.BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                if (service != null) {
                    if (service.getConnectedDevice() != null) {
                        byte[] options = new byte[4];
                        options[0] = 0x07;
                        options[1] = (byte) service.getConnectedDevice().getThemeSpeedIndex();
                        options[2] = (byte) (service.getConnectedDevice().isAmbienceActive() ? 0x00 : 0x01);
                        for (int i = 0; i < service.getConnectedDevice().getThemeTabCount(); i++) {
                            if (service.getConnectedDevice().getDefaultTheme(i).selected) {
                                options[3] = (byte) service.getConnectedDevice().getDefaultTheme(i).id;
                            }
                        }
                        service.sendSppData(service.getConnectedDevice().getCodecType(), 0x49, 4, options);
                    }
                }
            }
        });

        // The click listener sits on the row rather than the toggle, so the row gets the
        // accessibility delegate that ToggleAccessibilityHelper builds around beatButton.
        beatLayout.setAccessibilityDelegate(
                new ToggleAccessibilityHelper(
                        activityRef.get(),
                        beatButton
                ).createAccessibilityDelegate());

        // Must be assigned before onPadsChanged below, which returns early while speedButtons is
        // null.
        speedButtons = new Button[] {moderateButton, slowButton, fastButton};

        onPadsChanged();

        return rootView6;
    }

    /**
     * Turns off autosizing on the slow button so its current size stays fixed, then gives all
     * three buttons the smallest of their sizes so the labels match. For example sizes of 15, 13
     * and 14 px become 13 px on all three; getTextSize returns pixels, hence COMPLEX_UNIT_PX.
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
     * Keeps a single selection: a tap on the selected entry does nothing, otherwise the tapped
     * entry becomes the only selected one and its id is sent in byte 3 with the device's current
     * speed index and beat flag.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(!colors.get(position).selected){
            // The tapped entry is marked here and all other entries are cleared; the
            // device's later report through onPadsChanged replaces the list.
            for (TabEntry entry : colors) {
                entry.selected = false;
            }
            colors.get(position).selected = true;
            com.lge.media.lgxboom.bluetooth.controller.BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
            if (service != null) {
                if (service.getConnectedDevice() != null) {
                    byte[] options = new byte[4];
                    options[0] = 0x07;
                    options[1] = (byte) service.getConnectedDevice().getThemeSpeedIndex();
                    options[2] = (byte) (service.getConnectedDevice().isAmbienceActive() ? 0x01 : 0x00);
                    options[3] = (byte) colors.get(position).id;
                    service.sendSppData(service.getConnectedDevice().getCodecType(), 0x49, 4, options);
                }
            }

            // The grid is redrawn from the local flags even when no service or device is present
            // and nothing was sent.
            colorAdapter.notifyDataSetChanged();
        }
    }
}
