/*
 * Lets the user pick one input source of the connected device from a radio list and hands the
 * chosen source code back to the target fragment. onCreate builds functionNames once from the
 * sources the device supports, taking labels from BluetoothConstants.navigationLabels.
 * BluetoothConstants.navigationLabels, sourceIndexOrder and sourceCodes are read in parallel by
 * the same index. The adapter captions each row and checks the row whose code equals selectedMode.
 * A click only moves selectedMode, and the OK button sends it through the target fragment's
 * onActivityResult with result code 114.
 */
package com.lge.media.lgxboom.device.djmode;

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

public class SelectFunctionDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {

	/**
	 * Display labels of the selectable sources, in display order; the list positions given to
	 * getView and onItemClick index into this list.
	 */
	private ArrayList<String> functionNames = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	/**
	 * A code from BluetoothConstants.sourceCodes. It starts as the device's current function and
	 * changes on each accepted click, but it reaches the target fragment only when OK is pressed.
	 */
	private int selectedMode;

	/**
	 * Maps a list position back to an index into the parallel BluetoothConstants arrays by
	 * comparing the shown name, ignoring case, with each navigation label's string; returns the
	 * first match, or -1 when none matches.
	 */
	private int indexOfFunction(int index)
	{
		for (int j = 0; j < BluetoothConstants.navigationLabels.length; j++) {
			if (((String)functionNames.get(index)).equalsIgnoreCase(getString(BluetoothConstants.navigationLabels[j]))) {
				return j;
			}
		}
		return -1;
	}

    /**
     * The Cancel button closes the dialog without reporting anything, so the target fragment gets
     * no result.
     */
    private static void dismissDialog(final DialogInterface dialogInterface, final int id) {
        dialogInterface.dismiss();
    }

	public static SelectFunctionDialog newInstance()
	{
		return new SelectFunctionDialog();
	}

    /**
     * The OK button puts selectedMode under select_function_key and delivers it with result code
     * 114; with no connected device this handler neither sends nor dismisses.
     */
    private void onSelectConfirmed(final DialogInterface dialogInterface, final int id) {
        Intent returnIntent = new Intent();
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        if (btControllerService == null || btControllerService.getConnectedDevice() == null) {
        } else {
            returnIntent.putExtra("select_function_key", this.selectedMode);
            // Calls getTargetFragment() directly, so a target fragment must be set before the
            // dialog is shown.
            getTargetFragment().onActivityResult(getTargetRequestCode(), 114, returnIntent);
            dialogInterface.dismiss();
        }
    }	

	@Override
	protected AlertDialog buildDialog()
	{
        // If inflation returns null, the dialog is still created with that view, but no list is
        // wired.
        Context context = this.activityRef.get();
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_common_list_radio_select_type, null);
		if (v != null)
		{
			ListView list = (ListView)v.findViewById(android.R.id.list);
			// The adapter is backed directly by functionNames, so the order built in onCreate is
			// the order on screen.
			this.adapter = new ArrayAdapter<String>(this.activityRef.get(), R.layout.item_normal_list, this.functionNames) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView;
					// A recycled row is reused; only a new row is inflated.
					if (v == null) {
						LayoutInflater vi = (LayoutInflater)( (LgxBoomBaseActivity)SelectFunctionDialog.this.activityRef.get()).getSystemService("layout_inflater");
						v = vi.inflate(R.layout.item_normal_list, null);
					}
					BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
					// Without a connected device the row comes back unchanged, keeping whatever
					// text and radio state it had before.
					if (btControllerService == null || btControllerService.getConnectedDevice() == null) {
				        return v;
				    }
					TextView mText = (TextView)v.findViewById(R.id.list_item_title);
					// Finds the navigation label that matches this row and picks a caption from
					// its source code in sourceIndexOrder; the break after the switch stops at the
					// first match.
					for (int i = 0; i < BluetoothConstants.navigationLabels.length; i++)
					{
						if (((String)SelectFunctionDialog.this.functionNames.get(position)).equalsIgnoreCase(SelectFunctionDialog.this.getString(BluetoothConstants.navigationLabels[i])))
						{
							int majorSource = BluetoothConstants.sourceIndexOrder[i];
							switch (majorSource)
							{
							
							// Numbered captions appear only when a sibling source also exists: if
							// both 4 and 5 are supported, 4 shows navigation_usb1 and 5 shows
							// navigation_usb2, and if only one is supported it shows
							// navigation_usb.
							case 4: 
								if (btControllerService.getConnectedDevice().isFlagAt(5)) {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_usb1));
								} else {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_usb));
								}
								break;
							case 5: 
								if (btControllerService.getConnectedDevice().isFlagAt(4)) {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_usb2));
								} else {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_usb));
								}
								break;
								
							// Same scheme for 18, 19 and 20: each gets its numbered HDMI caption
							// if either of the other two exists.
							case 18: 
								if (btControllerService.getConnectedDevice().isFlagAt(19) || btControllerService.getConnectedDevice().isFlagAt(20)) {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_hdmi1));
								} else {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_hdmi));
								}
								break;
							case 19: 
								if (btControllerService.getConnectedDevice().isFlagAt(18) || btControllerService.getConnectedDevice().isFlagAt(20)) {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_hdmi2));
								} else {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_hdmi));
								}
								break;
							case 20: 
								if (btControllerService.getConnectedDevice().isFlagAt(18) || btControllerService.getConnectedDevice().isFlagAt(19)) {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_hdmi3));
								} else {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_hdmi));
								}
								break;

							// When 8 exists and isPortableAsAux is true, 8 is also captioned as an
							// aux input (see case 8), so 6 becomes navigation_aux2. Otherwise 6 is
							// aux1 only if 17 also exists.
							case 6: 
								if (btControllerService.getConnectedDevice().isFlagAt(8) && 
										btControllerService.getConnectedDevice().hasAuxInput()) {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_aux2));
								} else {
									if (btControllerService.getConnectedDevice().isFlagAt(17)) {
										mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_aux1));
									} else {
										mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_aux));
									}
								}
								break;
								
							// 17 moves one number further when 8 counts as aux: aux3 alongside 6,
							// else aux2. Without that, it is aux2 alongside 6, else plain aux.
							case 17:
								if (btControllerService.getConnectedDevice().isFlagAt(8) && 
										btControllerService.getConnectedDevice().hasAuxInput()) {
									if (btControllerService.getConnectedDevice().isFlagAt(6)) {
										mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_aux3));
									} else {
										mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_aux2));
									}
								} else {
									if (btControllerService.getConnectedDevice().isFlagAt(6)) {
										mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_aux2));
					        		} else {
										mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_aux));
					        		  }
								}
								break;
															
							// 21 and 22 follow the same pairing, using navigation_opt1 and
							// navigation_opt2.
							case 22: 
								if (btControllerService.getConnectedDevice().isFlagAt(21)) {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_opt2));
								} else {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_opt));
								}
								break;
							case 21: 
								if (btControllerService.getConnectedDevice().isFlagAt(22)) {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_opt1));
								} else {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_opt));
								}
								break;
							// 8 is captioned navigation_portable unless isPortableAsAux is true.
							// In that case it is aux1 when 6 or 17 also exists, else plain aux.
							case 8: 
								if (!btControllerService.getConnectedDevice().hasAuxInput()) {
									mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_portable));
								} else {
									if (btControllerService.getConnectedDevice().isFlagAt(6) || 
											btControllerService.getConnectedDevice().isFlagAt(17)) {
										mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_aux1));
					        		} else {
										mText.setText(SelectFunctionDialog.this.getString(R.string.navigation_aux));
					        		  }
								}
								break;
                            default:
                                // Any other source shows its navigation label resource directly.
                                mText.setText(BluetoothConstants.navigationLabels[i]);
                                break;
							}
							break;
						}
					}
					RadioButton radio = (RadioButton)v.findViewById(R.id.list_item_radio_button);
					// A row is checked when its source code equals selectedMode. The checked row
					// is always enabled and gets a spoken "selected" suffix in its content
					// description.
					if (BluetoothConstants.sourceCodes[SelectFunctionDialog.this.indexOfFunction(position)] == SelectFunctionDialog.this.selectedMode)
					{
						mText.setAlpha(1.0F);
						radio.setEnabled(true);
						mText.setContentDescription(mText.getText() + ", " + SelectFunctionDialog.this.getString(R.string.label_selected));
						radio.setChecked(true);
					} else {
						radio.setChecked(false);
						mText.setContentDescription(null);
						// While the device reports its function locked or change blocked, every
						// unchecked row is dimmed to 0.3 alpha and disabled; onItemClick applies a
						// matching rule.
						if (btControllerService.getConnectedDevice().isLocked() || 
								btControllerService.getConnectedDevice().isLocked()) {
							mText.setAlpha(0.3F);
							radio.setEnabled(false);
							v.setEnabled(false);
							return v;
				        } else {
				            mText.setAlpha(1.0F);
				            radio.setEnabled(true);
					  }
					}
					// A recycled row may have been disabled on an earlier pass, so it is enabled
					// again here.
					v.setEnabled(true);
					return v;
				}
			};
			list.setAdapter(this.adapter);
			list.setOnItemClickListener(this);
		}
		return createDialog(getString(R.string.select_function), v, true,
			new DialogOption(R.string.ok, (dialog, id) -> onSelectConfirmed(dialog, id)), 
			new DialogOption(R.string.cancel, (dialog, id) -> dismissDialog(dialog, id)));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps functionNames and selectedMode across configuration
		// changes, so the list is not built a second time.
		setRetainInstance(true);
		
		BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
		// Without a connected device the list stays empty and selectedMode stays 0.
		if (btControllerService == null || btControllerService.getConnectedDevice() == null) {
	        return;
	    }
		this.selectedMode = btControllerService.getConnectedDevice().getCodecType();
		// Walks the sources in sourceIndexOrder, which sets the display order. A source is listed
		// if the device supports it, it is not 5 while isSecondUsbHidden is true, it is not 21 or
		// 22, and its label is not already listed.
		for (int i = 0; i < BluetoothConstants.sourceIndexOrder.length; i++) {
			if ((btControllerService
					.getConnectedDevice().isFlagAt(BluetoothConstants.sourceIndexOrder[i])) && 
					((!btControllerService.getConnectedDevice().isHeaderFlag()) || 
							(BluetoothConstants.sourceIndexOrder[i] != 
							5)) && 
							(BluetoothConstants.sourceIndexOrder[i] != 
							21) && 
							(BluetoothConstants.sourceIndexOrder[i] != 
							22) && 
							(!this.functionNames.contains(getString(BluetoothConstants.navigationLabels[i]))))
			{
				// When 8 counts as aux, the portable label is inserted once, just before the first
				// of 6 or 17 that gets listed, so it sits among the aux entries.
				if ((btControllerService.getConnectedDevice().isFlagAt(8)) && 
						(btControllerService.getConnectedDevice().hasAuxInput()) && 
						((6 == BluetoothConstants.sourceIndexOrder[i]) || 
								(17 == BluetoothConstants.sourceIndexOrder[i]))) {
					if (!functionNames
							.contains(getString(R.string.navigation_portable))) {
						functionNames.add(getString(R.string.navigation_portable));
					}
				}
				this.functionNames.add(getString(BluetoothConstants.navigationLabels[i]));
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
		if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
            // While the device is locked or change blocked, a click is ignored unless the row's
            // name equals getCurrentFunctionName(), ignoring case.
            if ((btControllerService.getConnectedDevice().isLocked()) || 
                    (btControllerService.getConnectedDevice().isLocked())) {
                if (!this.functionNames
                        .get(position)
                        .equalsIgnoreCase(
                                btControllerService
                                        .getConnectedDevice()
                                        .getFrameTag())) {
                    return;
                }
            }
        }
        // A name with no matching label (-1) leaves selectedMode alone. Otherwise selectedMode
        // takes the row's source code and the list redraws to move the check mark; nothing is sent
        // until OK is pressed.
        if (indexOfFunction(position) != -1) {
            this.selectedMode = BluetoothConstants.sourceCodes[indexOfFunction(position)];
            this.adapter.notifyDataSetChanged();
        }
	}
}
