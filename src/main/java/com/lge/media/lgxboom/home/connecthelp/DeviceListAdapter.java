/*
 * Adapts a list of ProductModel devices for a list view, showing each device's name in an
 * item_devices_list row. The constructor also takes the Bluetooth controller service from
 * LgxBoomBaseActivity and keeps the owning fragment.
 */
package com.lge.media.lgxboom.home.connecthelp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.bluetooth.controller.ProductModel;

import java.util.List;

public class DeviceListAdapter extends ArrayAdapter<ProductModel> {
	private Context context;
	private BTControllerService controllerService;
	private BaseMusicFragment fragment;
	private List<ProductModel> devices;
	private LayoutInflater inflater;
	private boolean selectionEnabled;

	public DeviceListAdapter(Context context, int textViewResourceId, List<ProductModel> devices, BaseMusicFragment fragment) {
		super(context, textViewResourceId, devices);
		this.context = null;
		this.devices = null;
		this.inflater = null;
		this.fragment = null;
		this.selectionEnabled = false;
		this.context = context;
		this.devices = devices;
		this.fragment = fragment;
		this.inflater = LayoutInflater.from(context);
		this.controllerService = LgxBoomBaseActivity.getBluetoothService();
	}

	public void setSelectionEnabled(boolean enabled) {
		this.selectionEnabled = enabled;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Recycled rows are reused as they are and only a null view is inflated, so the name must
		// be set on every call or a row would show a previous device's text.
		if (view == null) {
			view = this.inflater.inflate(R.layout.item_devices_list, parent, false);
		}
		((TextView) view.findViewById(R.id.devices_list_device_name)).setText(getItem(position).getName());
		return view;
	}
}
