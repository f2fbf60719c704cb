/*
 * Shows a single-choice dialog of timer options loaded from the timer_array resource and returns
 * the chosen position to the target fragment with result code 106 under "channel_result". The OK
 * button is disabled when the dialog is shown. The first row click enables it, records
 * selectedIndex and redraws the radios.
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

import java.util.ArrayList;

public class TimerFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

  private ArrayAdapter<String> adapter = null;
  private ListView listView = null;
  private ArrayList<String> items = new ArrayList<>();

  /**
   * Position of the chosen row in items; -1 means nothing is chosen, and OK stays disabled until a
   * row is clicked.
   */
  private int selectedIndex = -1;
  /**
   * Kept in a field because the show listener and onItemClick reach the OK button through it.
   */
  private AlertDialog dialog;

  /**
   * Ignores its argument and disables OK on the stored dialog, so a choice has to be made before
   * confirming.
   */
  private void updateOkButton(DialogInterface dlg) {
    (dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
  }

  private static void dismissDialog(DialogInterface dlg, int btn) {
    dlg.dismiss();
  }

  public static TimerFragment newInstance() {
    TimerFragment fragment = new TimerFragment();
    return fragment;
  }

  /**
   * Sends the row position rather than the option text.
   */
  private void onOkClicked(DialogInterface dlg, int btn) {
    Intent intent = new Intent();
    intent.putExtra("channel_result", selectedIndex);
    getTargetFragment().onActivityResult(getTargetRequestCode(), 106, intent);
    dlg.dismiss();
  }

  @Override
  protected AlertDialog buildDialog() {
    View listContainer = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_common_list_radio_select_type, null);
    TimerFragment that = this;

    if (listContainer != null) {
      listView = listContainer.findViewById(android.R.id.list);
      adapter = new ArrayAdapter<String>(activityRef.get(), R.layout.item_normal_list, items) {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          View v = convertView;
          if (v == null) {
            LayoutInflater vi = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_normal_list, null);
          }

          TextView listItemTitle = v.findViewById(R.id.list_item_title);
          listItemTitle.setText(items.get(position));

          RadioButton radioButton = v.findViewById(R.id.list_item_radio_button);
          // Only the row at selectedIndex shows as checked, and no row does while it is -1.
          radioButton.setChecked(position == selectedIndex);
          return v;
        }
      };

      listView.setAdapter(adapter);
      listView.setOnItemClickListener(this);
    }

    dialog = createDialog(
        getString(R.string.set_timer),
        listContainer,
        true,
        new DialogOption(R.string.ok, (d, i) -> that.onOkClicked(d, i)),
        new DialogOption(R.string.cancel, TimerFragment::dismissDialog)
    );
    // The buttons can be reached only once the dialog is shown, so disabling OK waits for the show
    // listener.
    dialog.setOnShowListener(dlg -> that.updateOkButton(dlg));
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Copies the resource array into items, the list that backs the adapter.
    for (String elem : getResources().getStringArray(R.array.timer_array)) {
      items.add(elem);
    }
    // Retained across configuration changes, so items is not filled a second time.
    setRetainInstance(true);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    selectedIndex = position;
    adapter.notifyDataSetChanged();
    // The null check covers a click that arrives before the dialog's buttons exist.
    if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }
  }

}
