/*
 * Shows a single-choice dialog of the alarm sound sources the connected Bluetooth device offers,
 * and reports the pick to the target fragment. onCreate reads the current type from the arguments
 * and builds two parallel collections, typeNames and typeCodes, from the device's present slots.
 * The adapter draws each row from typeNames and checks the radio whose code equals selectedType. A
 * row click updates the selection and redraws the list, and OK sends the code and its label back
 * with result code 104.
 */
package com.lge.media.lgxboom.settings.alarmnsleep;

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

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.BaseDialogFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;

import java.util.ArrayList;

public class AlarmSoundFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

  /**
   * Type code of the chosen source. It is -1 until the arguments are read, and stays -1 if the
   * caller passed none.
   */
  private int selectedType = -1;
  /**
   * Label sent with the result. It is filled when a row is clicked or when the row matching
   * selectedType is drawn, so it stays null if OK is pressed before that row has been rendered.
   */
  private String selectedName;

  private ArrayAdapter<String> adapter = null;
  private ListView listView = null;
  private ArrayList<String> typeNames = new ArrayList<>();
  /**
   * Codes aligned by position with typeNames. onCreate presets every entry to -1 and fills only as
   * many entries as there are names.
   */
  private int[] typeCodes = new int[24];


  /**
   * Keeps the tuner from being listed twice when both slot 10 and slot 11 are present.
   */
  private boolean tunerAdded = false;

  /**
   * Stores the current type under "alarm_type" so onCreate can preselect it.
   */
  public static AlarmSoundFragment newInstance(int currentType) {
    AlarmSoundFragment fragment = new AlarmSoundFragment();
    Bundle args = new Bundle();
    args.putInt("alarm_type", currentType);
    fragment.setArguments(args);
    return fragment;
  }

  private static void dismissDialog(DialogInterface dlg, int btn) {
    dlg.dismiss();
  }

  /**
   * With no service or no connected device it returns before touching the radio, leaving the row's
   * checked state as it was. For the matching row it also appends the selected label to the
   * title's content description for screen readers.
   */
  private void updateItemState(RadioButton radioButton, TextView textView, int position) {
    BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
    if (controllerService == null || controllerService.getConnectedDevice() == null) return;

    if (typeCodes[position] == selectedType) {
      radioButton.setChecked(true);
      String description = textView.getText() + ", " + getString(R.string.label_selected);
      textView.setContentDescription(description);

      selectedName = typeNames.get(position);
    } else {
      radioButton.setChecked(false);
      textView.setContentDescription(null);
    }
  }

  /**
   * The target fragment and request code come from setTargetFragment; the target receives result
   * code 104 with the type code and its label.
   */
  private void onOkClicked(DialogInterface dlg, int btn) {
    Intent intent = new Intent();
    intent.putExtra("alarm_type", selectedType);
    intent.putExtra("alarm_type_name", selectedName);
    getTargetFragment().onActivityResult(getTargetRequestCode(), 104, intent);
    dlg.dismiss();
  }

  @Override
  protected AlertDialog buildDialog() {
    View listContainer = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_common_list_radio_select_type, null);
    // Captured so the OK lambda calls this fragment's handler.
    AlarmSoundFragment that = this;

    if (listContainer != null) {
      listView = listContainer.findViewById(android.R.id.list);
      // The adapter is backed directly by typeNames, so its rows follow the list built in
      // onCreate.
      adapter = new ArrayAdapter<String>(activityRef.get(), R.layout.item_normal_list, typeNames) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          // Reuses a recycled row when one is given and inflates item_normal_list otherwise.
          View v = convertView;
          if (v == null) {
            LayoutInflater vi = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_normal_list, null);
          }

          TextView listItemTitle = v.findViewById(R.id.list_item_title);
          listItemTitle.setText(typeNames.get(position));

          RadioButton radioButton = v.findViewById(R.id.list_item_radio_button);
          updateItemState(radioButton, listItemTitle, position);
          return v;
        }
      };

      listView.setAdapter(adapter);
      listView.setOnItemClickListener(this);
    }

    AlertDialog dlg = createDialog(
        getString(R.string.alarm_sound),
        listContainer,
        true,
        new DialogOption(R.string.ok, (d, i) -> that.onOkClicked(d, i)),
        new DialogOption(R.string.cancel, AlarmSoundFragment::dismissDialog)
    );
    return dlg;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retained across configuration changes, so the lists built below are not rebuilt.
    setRetainInstance(true);

    Bundle args = getArguments();
    selectedType = args.getInt("alarm_type", -1);

    BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
    // Every code is reset to -1 before the early return, so an absent device leaves an empty list.
    for (int i = 0; i < typeCodes.length; i++) {
      typeCodes[i] = -1;
    }

    if (controllerService == null || controllerService.getConnectedDevice() == null) return;

    // The index advances only when a row was added, keeping typeCodes[k] matched to
    // typeNames.get(k). Example: with slots 3, 4 and 5 present, position 0 is SD with code 48,
    // position 1 is USB1 with 64 and position 2 is USB2 with 65.
    int extra_type_idx = 0;
    for (int i = 0; i < controllerService.getConnectedDevice().getAlarmSlotCount(); i++) {
      if (!controllerService.getConnectedDevice().isYPresent(i)) continue;

      switch (i) {
        case 1:
          if (controllerService.getConnectedDevice().isDvdSupported()) {
            typeNames.add(getString(R.string.navigation_dvd_cd));
          } else {
            typeNames.add(getString(R.string.navigation_cd));
          }
          typeCodes[extra_type_idx] = 16;
          break;
        case 3:
          typeNames.add(getString(R.string.navigation_sd));
          typeCodes[extra_type_idx] = 48;
          break;
        case 4:
          // The USB label is numbered only when the other USB slot is also present.
          if (controllerService.getConnectedDevice().isYPresent(5)) {
            typeNames.add(getString(R.string.navigation_usb1));
          } else {
            typeNames.add(getString(R.string.navigation_usb));
          }
          typeCodes[extra_type_idx] = 64;
          break;
        case 5:
          if (controllerService.getConnectedDevice().isYPresent(4)) {
            typeNames.add(getString(R.string.navigation_usb2));
          } else {
            typeNames.add(getString(R.string.navigation_usb));
          }
          typeCodes[extra_type_idx] = 65;
          break;
        // Slots 10 and 11 both map to tuner code 129. The first present slot adds the row; the
        // second skips it with continue, so the index does not advance.
        case 10:
          if (!tunerAdded) {
            tunerAdded = true;
            typeNames.add(getString(R.string.navigation_tuner));
            typeCodes[extra_type_idx] = 129;
            break;
          }
          // the tuner is listed only once
          continue;
        case 11:
          if (!tunerAdded) {
            tunerAdded = true;
            typeNames.add(getString(R.string.navigation_tuner));
            typeCodes[extra_type_idx] = 129;
            break;
          }
          continue;
        case 12:
          typeNames.add(getString(R.string.navigation_dab));
          typeCodes[extra_type_idx] = 131;
          break;
        // Any other slot index, such as 0, 2 or 6 to 9, is not offered.
        default:
          continue;
      }
      extra_type_idx++;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes both lists at once, relying on the alignment set up in onCreate.
    selectedType = typeCodes[position];
    selectedName = typeNames.get(position);
    // Redraws the list so updateItemState moves the checked radio to the clicked row.
    adapter.notifyDataSetChanged();
  }

}
