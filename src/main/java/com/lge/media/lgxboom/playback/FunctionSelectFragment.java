/*
 * Shows a dialog listing the input sources that the connected Bluetooth device reports, and lets
 * the user pick one. onCreate builds the list of display strings from the device's flags, walking
 * BluetoothConstants.sourceIndexOrder and navigationLabels side by side. The adapter in
 * buildDialog then draws each row with a device-specific label, checks the radio button for the
 * current choice, and dims locked rows. Taps in onItemClick change selectedFunction and redraw the
 * rows. OK either asks the hosting activity to navigate to that source or hands it back to the
 * target fragment. The items list, selectedFunction and adapter are shared fields read and written
 * by all of these steps.
 */
package com.lge.media.lgxboom.playback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseDialogFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.bluetooth.controller.BluetoothConstants;

import java.util.ArrayList;
import java.util.Locale;

public class FunctionSelectFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Holds a source value taken from sourceIndexOrder, or the device's getPosition, not a row
     * position in the list.
     */
    private int selectedFunction;
    /**
     * Display strings for the rows, and the same list the adapter is built over. Rows are matched
     * back to sources only by comparing this text with the localized labels.
     */
    private ArrayList<String> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * to get selection index from item list index
     */
    private int findItemIndex(int index) {
        // returns -1 when no label matches
        for (int i = 0; i < BluetoothConstants.navigationLabels.length; i++) {
            // Compares case-insensitively against the localized label, and the first match wins.
            // The returned index also indexes sourceIndexOrder, because onCreate walks both arrays
            // with one index. For example, if row 2 reads the same as
            // getString(navigationLabels[4]), the result is 4.
            if (items.get(index).equalsIgnoreCase(getString(BluetoothConstants.navigationLabels[i]))) {
                return i;
            }
        }
        return -1;
    }

    public static FunctionSelectFragment newInstance() {
        return new FunctionSelectFragment();
    }

    @Override
    protected AlertDialog buildDialog() {
        // The layout is inflated with no parent, and the null check below leaves the dialog
        // without a list if inflation yields nothing.
        View view = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_common_list_radio_select_type, null);

        if (view != null) {
            final ListView listView = view.findViewById(android.R.id.list);

            // Built over the items field itself, so rows follow whatever onCreate put there.
            // getView reuses convertView and overwrites its text, radio state and alpha on every
            // call.
            adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_normal_list, items) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.item_normal_list, null);
                    }
                    BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();

                    // Without a connected device the view is returned untouched, so a recycled row
                    // keeps the content it last showed.
                    if (controller != null && controller.getConnectedDevice() != null) {
                        TextView textView = convertView.findViewById(R.id.list_item_title);
                        // Finds the row's label index, then switches on the parallel source value
                        // to choose a label variant that depends on which sibling inputs the
                        // device reports. The break at the end stops the search after the first
                        // match.
                        for (int i = 0; i < BluetoothConstants.navigationLabels.length; i++) {
                            if (items.get(position).equalsIgnoreCase(getString(BluetoothConstants.navigationLabels[i]))) {
                                int sourceIdx = BluetoothConstants.sourceIndexOrder[i];
                                // Each case picks a numbered variant when a related flag is set.
                                // For example, for source 18 with flag 19 or 20 set the row reads
                                // navigation_hdmi1, otherwise plain navigation_hdmi.
                                switch (sourceIdx) {
                                    case 1 :
                                        if (controller.getConnectedDevice().isDvdSupported()) {
                                            textView.setText(getString(R.string.navigation_dvd_cd));
                                        } else {
                                            textView.setText(getString(R.string.navigation_cd));
                                        }
                                        break;
                                    case 8 :
                                        // A device without aux input shows this source under the
                                        // portable label instead of an aux label.
                                        if (!controller.getConnectedDevice().hasAuxInput()) {
                                            textView.setText(getString(R.string.navigation_portable));
                                        } else {
                                            if (controller.getConnectedDevice().isFlagAt(6)
                                                    || controller.getConnectedDevice().isFlagAt(17)) {
                                                textView.setText(getString(R.string.navigation_aux1));
                                            } else {
                                                textView.setText(getString(R.string.navigation_aux));
                                            }
                                        }
                                        break;
                                    case 10 :
                                        if (controller.getConnectedDevice().getModelCode() == 32) {
                                            textView.setText(getString(R.string.navigation_fm));
                                        } else {
                                            textView.setText(getString(R.string.navigation_fm_radio));
                                        }
                                        break;
                                    case 21 :
                                        if (controller.getConnectedDevice().isFlagAt(22)) {
                                            textView.setText(getString(R.string.navigation_opt1));
                                        } else {
                                            textView.setText(getString(R.string.navigation_opt));
                                        }
                                        break;
                                    case 4 :
                                        if (controller.getConnectedDevice().isFlagAt(5)) {
                                            textView.setText(getString(R.string.navigation_usb1));
                                        } else {
                                            textView.setText(getString(R.string.navigation_usb));
                                        }
                                        break;
                                    case 5 :
                                        if (controller.getConnectedDevice().isFlagAt(4)) {
                                            textView.setText(getString(R.string.navigation_usb2));
                                        } else {
                                            textView.setText(getString(R.string.navigation_usb));
                                        }
                                        break;
                                    case 22 :
                                        if (controller.getConnectedDevice().isFlagAt(21)) {
                                            textView.setText(getString(R.string.navigation_opt2));
                                        } else {
                                            textView.setText(getString(R.string.navigation_opt));
                                        }
                                        break;
                                    case 18 :
                                        if (controller.getConnectedDevice().isFlagAt(19)
                                                || controller.getConnectedDevice().isFlagAt(20)) {
                                            textView.setText(getString(R.string.navigation_hdmi1));
                                        } else {
                                            textView.setText(getString(R.string.navigation_hdmi));
                                        }
                                        break;
                                    case 19 :
                                        if (controller.getConnectedDevice().isFlagAt(18)
                                                || controller.getConnectedDevice().isFlagAt(20)) {
                                            textView.setText(getString(R.string.navigation_hdmi2));
                                        } else {
                                            textView.setText(getString(R.string.navigation_hdmi));
                                        }
                                        break;
                                    case 20 :
                                        if (controller.getConnectedDevice().isFlagAt(18)
                                                || controller.getConnectedDevice().isFlagAt(19)) {
                                            textView.setText(getString(R.string.navigation_hdmi3));
                                        } else {
                                            textView.setText(getString(R.string.navigation_hdmi));
                                        }
                                        break;
                                    case 6 :
                                        // Flag 8 together with aux input wins over flag 17. With
                                        // neither condition met, the plain aux label is used.
                                        if (controller.getConnectedDevice().isFlagAt(8)
                                                && controller.getConnectedDevice().hasAuxInput()) {
                                            textView.setText(getString(R.string.navigation_aux2));
                                        } else if (controller.getConnectedDevice().isFlagAt(17)) {
                                            textView.setText(getString(R.string.navigation_aux1));
                                        } else {
                                            textView.setText(getString(R.string.navigation_aux));
                                        }
                                        break;
                                    case 17 :
                                        // Four outcomes. Flag 8 with aux input plus flag 6 gives
                                        // aux3. Flag 8 with aux input alone gives aux2. Flag 6
                                        // alone gives aux2. Otherwise the plain aux label is used.
                                        if (controller.getConnectedDevice().isFlagAt(8)
                                                && controller.getConnectedDevice().hasAuxInput()) {
                                            if (controller.getConnectedDevice().isFlagAt(6)) {
                                                textView.setText(getString(R.string.navigation_aux3));
                                            } else {
                                                textView.setText(getString(R.string.navigation_aux2));
                                            }
                                        } else {
                                            if (controller.getConnectedDevice().isFlagAt(6)) {
                                                textView.setText(getString(R.string.navigation_aux2));
                                            } else {
                                                textView.setText(getString(R.string.navigation_aux));
                                            }
                                        }
                                        break;
                                    default:
                                        // Passes the resource id itself, which
                                        // TextView.setText(int) resolves to the same localized
                                        // string used for matching.
                                        textView.setText(BluetoothConstants.navigationLabels[i]);
                                        break;
                                }
                                break;
                            }
                        }
                        RadioButton radioBtn = convertView.findViewById(R.id.list_item_radio_button);
                        boolean isEnabled = true;

                        if (findItemIndex(position) != -1) {
                            // Since && binds tighter than ||, a row is checked if its source
                            // equals selectedFunction, or if slot group flag 30 is set, the row's
                            // source is 28 and selectedFunction is one of excludedSources.
                            if ((BluetoothConstants.sourceIndexOrder[findItemIndex(position)] == selectedFunction)
                                || controller.getConnectedDevice().isSlotGroupFlagSet(30)
                                    && BluetoothConstants.sourceIndexOrder[findItemIndex(position)] == 28
                                    && BluetoothConstants.excludedSources.contains(selectedFunction)) {
                                radioBtn.setChecked(true);
                            } else {
                                radioBtn.setChecked(false);
                            }
                        } else {
                            radioBtn.setChecked(false);
                        }

                        // Rows reading usb2 or any opt variant are disabled and drawn at 0.3 alpha
                        // while the device reports isLocked. onItemClick repeats the same text
                        // test, so tapping such a row does nothing.
                        if ((items.get(position).equalsIgnoreCase(getString(R.string.navigation_usb2)) ||
                                items.get(position).equalsIgnoreCase(getString(R.string.navigation_opt)) ||
                                items.get(position).equalsIgnoreCase(getString(R.string.navigation_opt1)) ||
                                items.get(position).equalsIgnoreCase(getString(R.string.navigation_opt2))) &&
                                controller.getConnectedDevice().isLocked()) {
                            isEnabled = false;
                            textView.setAlpha(0.3f);
                        } else {
                            textView.setAlpha(1.0f);
                        }

                        // Both the radio button and the row itself follow the same flag. Every
                        // other row is re-enabled here because views are recycled.
                        radioBtn.setEnabled(isEnabled);
                        convertView.setEnabled(isEnabled);
                    }
                    return convertView;
                }
            };

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }

        return createDialog(getString(R.string.select_function), view, true,
                new DialogOption(R.string.ok, (dialog, which) -> onOkClick(dialog, which)),
                new DialogOption(R.string.cancel, (dialog, which) -> onCancelClick(dialog, which)));
    }

    /**
     * If the device reports isRecordDone, the hosting activity navigates straight to
     * selectedFunction. Otherwise the value is passed to the target fragment's onActivityResult
     * under the extra "change_target_function" with result code 118. Dismissal happens only inside
     * the connected-device branch.
     */
    private void onOkClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();

        if (controller != null && controller.getConnectedDevice() != null) {
            if (controller.getConnectedDevice().isRecordDone()) {
                activityRef.get().selectNavigationItem(selectedFunction);
            } else {
                intent.putExtra("change_target_function", selectedFunction);
                getTargetFragment().onActivityResult(getTargetRequestCode(), 118, intent);
            }
            dialog.dismiss();
        }
    }

    private static void onCancelClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so items and selectedFunction survive
        // and this list-building code is not run again on the same instance.
        setRetainInstance(true);

        BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
        String language = Locale.getDefault().getLanguage();

        if (controller != null && controller.getConnectedDevice() != null) {
            // The radio selection starts at the device's current position.
            selectedFunction = controller.getConnectedDevice().getPosition();

            // The sound capsule row is added first so that it sits at the top, and it is removed
            // again below unless the locale language is Korean.
            if (controller.getConnectedDevice().isFlagAt(9) ) {
                items.add(getString(R.string.navigation_soundcapsule));
            }

            // Adds, in sourceIndexOrder order, each source the device flags as present whose label
            // is not already listed, so the row order follows the array order.
            for (int i = 0; i < BluetoothConstants.sourceIndexOrder.length; i++) {
                if (controller.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i]) &&
                        !items.contains(getString(BluetoothConstants.navigationLabels[i]))) {
                    // When slot group flag 30 is set, every source in excludedSources collapses
                    // into a single opt_hdmi_arc row, which is added only once.
                    if (controller.getConnectedDevice().isSlotGroupFlagSet(30) &&
                            BluetoothConstants.excludedSources.contains(BluetoothConstants.sourceIndexOrder[i])) {
                        if (!items.contains(getString(R.string.navigation_opt_hdmi_arc))) {
                            items.add(getString(R.string.navigation_opt_hdmi_arc));
                        }
                    } else {
                        // With flag 8 and aux input, a single portable row is inserted just before
                        // whichever of sources 6 or 17 comes first. For example, if 6 comes first,
                        // items gets the portable row and then the label for 6.
                        if (controller.getConnectedDevice().isFlagAt(8)
                                && controller.getConnectedDevice().hasAuxInput()
                                && (6 == BluetoothConstants.sourceIndexOrder[i]
                                    || 17 == BluetoothConstants.sourceIndexOrder[i])
                                && !items.contains(getString(R.string.navigation_portable))) {
                            items.add(getString(R.string.navigation_portable));
                        }
                        items.add(getString(BluetoothConstants.navigationLabels[i]));
                    }
                }
            }

            if (!language.equalsIgnoreCase(Locale.KOREAN.getLanguage())) {
                items.remove(getString(R.string.navigation_soundcapsule));
            }

            // The TV rear and TV woofer rows are kept only while the device reports isDjStarOn.
            if (!controller.getConnectedDevice().isDjStarOn()) {
                if (items.contains(getString(R.string.navigation_tv_rear))) {
                    items.remove(getString(R.string.navigation_tv_rear));
                }
                if (items.contains(getString(R.string.navigation_tv_woofer))) {
                    items.remove(getString(R.string.navigation_tv_woofer));
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();

        if (controller != null && controller.getConnectedDevice() != null) {
            // Uses the same text test as getView, so locked usb2 and opt rows are ignored even if
            // the click reaches here.
            if (items.get(position).equalsIgnoreCase(getString(R.string.navigation_usb2)) ||
                    items.get(position).equalsIgnoreCase(getString(R.string.navigation_opt)) ||
                    items.get(position).equalsIgnoreCase(getString(R.string.navigation_opt1)) ||
                    items.get(position).equalsIgnoreCase(getString(R.string.navigation_opt2))) {
                if (controller.getConnectedDevice().isLocked()) {
                    return;
                }
            }

            // Only rows whose text matches a navigation label change the selection.
            // notifyDataSetChanged makes getView redraw every radio button against the new
            // selectedFunction.
            if (findItemIndex(position) != -1) {
                selectedFunction = BluetoothConstants.sourceIndexOrder[findItemIndex(position)];
                adapter.notifyDataSetChanged();
            }
        }
    }
}
