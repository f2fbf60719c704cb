/*
 * A dialog that lets the user pick a USB storage on the connected device and reports the choice to
 * the target fragment. onCreate reads the recording flag from the arguments and fills the label
 * list from the controller service's connected device. buildDialog wraps that list in a
 * radio-style ListView inside an OK/Cancel dialog whose OK button starts disabled. Tapping a row
 * stores its position and enables OK. OK sends the flag and the position back through
 * onActivityResult with result code 113, while Cancel only dismisses.
 */
package com.lge.media.lgxboom.settings.storage;

import android.app.AlertDialog;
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

import java.util.ArrayList;

public class StorageLocationFragment extends BaseDialogFragment
        implements AdapterView.OnItemClickListener {

    private AlertDialog dialog = null;
    private ArrayAdapter<String> adapter = null;
    private ListView listView = null;

    /**
     * Labels in display order; a row's position is the value later sent as select_location.
     */
    private ArrayList<String> items = new ArrayList<>();
    /**
     * Filled in the same order as items, with at most two entries because onCreate makes only two
     * checks.
     */
    private int[] usbCodes = new int[3];
    private boolean isRecording = false;
    /**
     * A value of -1 means nothing is chosen yet, so the adapter leaves every radio button
     * unchecked.
     */
    private int selectedLocation = -1;

    private DialogInterface.OnClickListener okClickListener =
            (dlg, which) -> sendResultAndDismiss(dlg, which);

    private DialogInterface.OnClickListener cancelClickListener =
            (dlg, which) -> dismissDialog(dlg, which);

    public static StorageLocationFragment newInstance(boolean selectableLocationOnly, boolean isRecording) {
        StorageLocationFragment fragment = new StorageLocationFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("is_rec", isRecording);
        fragment.setArguments(bundle);

        return fragment;
    }

    public StorageLocationFragment() {

    }

    /**
     * Returns an empty string for unknown codes or when no service or device is connected.
     * Otherwise it returns the numbered label if that code's storage check passes, and falls
     * through to the generic label if it does not.
     */
    private String getStorageLabel(byte usbCode) {
        String label = "";
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        switch(usbCode) {
            case 64:
                if(btControllerService == null || btControllerService.getConnectedDevice() == null) {
                    return label;
                }
                if (btControllerService.getConnectedDevice().isFlagAt(5)) {
                    return btControllerService.getContext().getResources().getString(R.string.navigation_usb1);
                }
                break;

            case 65:
                if(btControllerService == null || btControllerService.getConnectedDevice() == null) {
                    return label;
                }
                if (btControllerService.getConnectedDevice().isFlagAt(4)) {
                    return btControllerService.getContext().getResources().getString(R.string.navigation_usb2);
                }
                break;

            default:
                return label;
        }

        // only one USB storage present: use the generic label
        label = btControllerService.getContext().getResources().getString(R.string.navigation_usb);
        return label;
    }

    private void disableOkButton(DialogInterface dlg) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    private static void dismissDialog(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    private void sendResultAndDismiss(DialogInterface dlg, int which) {
        Intent data = new Intent();
        data.putExtra("is_rec", isRecording);
        data.putExtra("select_location", selectedLocation);
        // Requires a target fragment set by the caller; the request code comes from that setup,
        // and 113 is passed as the result code.
        getTargetFragment().onActivityResult(
                getTargetRequestCode(),
                113,
                data);

        dlg.dismiss();
    }

    @Override
    protected AlertDialog buildDialog() {

        View contentView = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_common_list_radio_select_type, null);
        if(contentView != null) {
            listView = (ListView)contentView.findViewById(android.R.id.list);

            adapter = new ArrayAdapter<String>(activityRef.get(), R.layout.item_normal_list, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Rows are reused when convertView is given, and both the title and the radio
                    // state are reset each time, so a recycled row never shows a stale check.
                    if(convertView == null) {
                        convertView = LayoutInflater.from(activityRef.get()).inflate(R.layout.item_normal_list, null);
                    }

                    ((TextView)convertView.findViewById(R.id.list_item_title)).setText(items.get(position));
                    ((RadioButton)convertView.findViewById(R.id.list_item_radio_button)).setChecked(position == selectedLocation);
                    return convertView;
                }
            };

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }

        dialog = createDialog(getString(R.string.recording_file_storage), contentView, true,
                new DialogOption(R.string.ok, okClickListener),
                new DialogOption(R.string.cancel, cancelClickListener));

        // OK is disabled only once the dialog is shown, because AlertDialog buttons do not exist
        // before show; it stays off until a row is tapped.
        dialog.setOnShowListener(dlg -> {
            disableOkButton(dlg);
        });

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained across configuration changes, so items and the selection
        // survive rotation without onCreate running again.
        setRetainInstance(true);

        isRecording = getArguments().getBoolean("is_rec");

        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        if(btControllerService != null && btControllerService.getConnectedDevice() != null) {
            int index = 0;

            // The order of these two checks fixes the order of the rows, and so the position that
            // select_location reports.
            if (btControllerService.getConnectedDevice().isFlagAt(4)) {
                items.add(getStorageLabel((byte) 64));
                usbCodes[index++] = 64;
            }

            if (btControllerService.getConnectedDevice().isFlagAt(5)) {
                items.add(getStorageLabel((byte) 65));
                usbCodes[index++] = 65;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedLocation = position;
        // Redraws the rows so that only the tapped one shows a checked radio button.
        adapter.notifyDataSetChanged();

        // Guards against the positive button not being present yet.
        if(dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }

}
