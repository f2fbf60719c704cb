/*
 * Shows the connected device's firmware items in a dialog with two lists, their current versions
 * and their latest versions. Both adapters wrap the same items list, which onCreate fills from the
 * device and refreshList reloads. The latest-version list shows checked items in bold highlight,
 * with the version taken from the device's selected list by case-insensitive name match. The
 * header text switches on whether any item is selected.
 */
package com.lge.media.lgxboom.settings.firmware;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.BaseDialogFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FirmwareVersionDialog extends BaseDialogFragment{
	/**
	 * Both adapters are backed by this one list, so clearing or adding here changes both lists
	 * once they are notified.
	 */
	private List<AlarmItem> items = new ArrayList<AlarmItem>();

	private ArrayAdapter<AlarmItem> currentVersionAdapter = null;
	private ArrayAdapter<AlarmItem> latestVersionAdapter = null;

	/** Dismiss the dialog */
	private static void dismissDialog(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}

	/** Standard factory constructor */
	public static FirmwareVersionDialog newInstance() {
		return new FirmwareVersionDialog();
	}

	@Override
	protected AlertDialog buildDialog() {
		BTControllerService service = LgxBoomBaseActivity.getBluetoothService();


		// The view is inflated before the service check, and when there is no service or device
		// the method returns null without using it.
		View customView = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_firmware_version_info, null);

		if(service==null || service.getConnectedDevice()==null){
			return null;
		}

		if(customView!=null){
			TextView versionCheckText = (TextView)customView.findViewById(R.id.version_info_check_text);
			versionCheckText.setText(service.getConnectedDevice().getSelectedAlarmCount()>0?R.string.update_version_now:R.string.latest_version_now);

			ListView currentVersionList = (ListView) customView.findViewById(R.id.current_version_list);
			ListView latestVersionList = (ListView) customView.findViewById(R.id.latest_version_list);

			// Shows each item's own imageVersion and reuses convertView when one is supplied.
			currentVersionAdapter = new ArrayAdapter<AlarmItem>(activityRef.get(), R.layout.item_firmware_version_list, items) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = convertView;
					if (view == null) {
						LayoutInflater vi = (LayoutInflater)activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						view = vi.inflate(R.layout.item_firmware_version_list, null);
					}

					TextView title = (TextView)view.findViewById(R.id.list_item_title);
					TextView content = (TextView)view.findViewById(R.id.list_item_content);

					title.setText(getItem(position).name + " : ");
					content.setText(getItem(position).imageVersion);

					// Only under a Korean default locale does the version get a content
					// description with localized digits.
					if(Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.KOREAN.getLanguage()))
					{
						content.setContentDescription(AppUtils.localizeDigits(getContext(), getItem(position).imageVersion));
					}

					return view;
				}
			};
			currentVersionList.setAdapter(currentVersionAdapter);
			//Making list view not selectable.
			currentVersionList.setOnItemClickListener(null);


			latestVersionAdapter = new ArrayAdapter<AlarmItem>(activityRef.get(), R.layout.item_firmware_version_list, items) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					View view = convertView;
					if (view == null) {
						LayoutInflater vi = (LayoutInflater)activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						view = vi.inflate(R.layout.item_firmware_version_list, null);
					}

					TextView title = (TextView)view.findViewById(R.id.list_item_title);
					TextView content = (TextView)view.findViewById(R.id.list_item_content);

					// The service is looked up again at bind time; if it or the device is gone,
					// the view is returned without being filled.
					BTControllerService service1 = LgxBoomBaseActivity.getBluetoothService();
					if(service1==null || service1.getConnectedDevice()==null){
						return view;
					}
					title.setText(getItem(position).name + " : ");
					if(getItem(position).checked){
						content.setTextColor(getResources().getColor(R.color.xboom_highlight));
						AppUtils.setBoldTypeface(content, true);

						// The first selected entry whose name matches supplies the version; if
						// none matches, the text is not set on this path.
						for(int i=0; i<service1.getConnectedDevice().getSelectedAlarmCount(); i++){
							if(getItem(position).name.equalsIgnoreCase(service1.getConnectedDevice().getSelectedAlarm(i).name)){
								content.setText(service1.getConnectedDevice().getSelectedAlarm(i).imageVersion);								
								if(Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.KOREAN.getLanguage()))
								{
									content.setContentDescription(AppUtils.localizeDigits(getContext(), service1.getConnectedDevice().getSelectedAlarm(i).imageVersion));
								}
								break;
							}
						}
					}else{
						content.setTextColor(getResources().getColor(R.color.xboom_primary_text));
						AppUtils.setBoldTypeface(content, false);

						content.setText(getItem(position).imageVersion);
						if(Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.KOREAN.getLanguage()))
						{
							content.setContentDescription(AppUtils.localizeDigits(getContext(), getItem(position).imageVersion));
						}
					}

					return view;
				}
			};
			latestVersionList.setAdapter(latestVersionAdapter);
			latestVersionList.setOnItemClickListener(null);
		}

		// The OK option only dismisses the dialog.
		return createDialog(
				getString(R.string.speaker_update),
				customView,
				true,
				null,
				new DialogOption(R.string.ok, (dialog, which) -> {
					dismissDialog(dialog, which);
				})
		);
	}

	/**
	 * Must be called after buildDialog has created both adapters, because they are notified
	 * without a null check; with no device the lists end up empty.
	 */
	public void refreshList(){
		items.clear();
		BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

		if(service!=null && service.getConnectedDevice()!=null){
			for(int i=0; i<service.getConnectedDevice().getAlarmItemCount(); i++){
				items.add(service.getConnectedDevice().getAlarmItem(i));
			}
		}

		currentVersionAdapter.notifyDataSetChanged();
		latestVersionAdapter.notifyDataSetChanged();
	}


		@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow dialog to persist on screen rotation
        setRetainInstance(true);

		// Items are loaded here, before buildDialog runs; with no service or device the list stays
		// empty and buildDialog will return null.
		BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

		if(service==null || service.getConnectedDevice()==null){
			return;
		}

		for(int i=0; i<service.getConnectedDevice().getAlarmItemCount(); i++){
			items.add(service.getConnectedDevice().getAlarmItem(i));
		}
    }


}
