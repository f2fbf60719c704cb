/*
 * Binds FolderItem titles into item_device_folder rows for DeviceFolderListFragment and marks the
 * row whose position equals the connected device's selected folder index, which onItemClick sets
 * before opening the file list. getView resolves the Bluetooth service on each bind and sets
 * background, tag and title, then applySelectionStyle sets colour, weight and accessibility text.
 */
package com.lge.media.lgxboom.device.folderlist;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.List;

public class FolderListAdapter extends ArrayAdapter<FolderItem> {
    private Context context;
    private LayoutInflater inflater;
    private int normalColor;
    private int highlightColor;

    public FolderListAdapter(Context context, List<FolderItem> objects) {
        super(context, R.layout.item_device_folder, objects);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        Resources resource = this.context.getResources();
        // Colours are fetched once, so each bind just chooses one.
        this.highlightColor = resource.getColor(R.color.playlist_title_highlight);
        this.normalColor = resource.getColor(R.color.playlist_title_normal);
    }

    private void applySelectionStyle(TextView titleTextView, int position) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        String contentDescription = null;
        // Reads the connected device without its own null check, so it relies on getView having
        // confirmed a device before calling.
        if (service == null || position != service.getConnectedDevice().getSelectedFolderIndex()) {
            titleTextView.setTextColor(this.normalColor);
            AppUtils.setBoldTypeface(titleTextView, false);
        } else {
            titleTextView.setTextColor(this.highlightColor);
            AppUtils.setBoldTypeface(titleTextView, true);
            contentDescription = ((Object) titleTextView.getText()) + ", " + this.context.getString(R.string.label_selected);
        }
        // Null for unselected rows clears any description a reused row still carries.
        titleTextView.setContentDescription(contentDescription);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FolderItem folderItem = getItem(position);
        if (view == null) {
            view = this.inflater.inflate(R.layout.item_device_folder, parent, false);
        }
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // With no service or device the row is returned as inflated or recycled, without
        // rebinding.
        if (!(service == null || service.getConnectedDevice() == null)) {
            int colorSelected = this.context.getResources().getColor(R.color.btremote_background_selected);
            // Example: with selected folder index 4, row 4 gets the selected background and all
            // others get 0, a transparent background, so recycled rows lose old highlights.
            if (service.getConnectedDevice().getSelectedFolderIndex() == position) {
                view.setBackgroundColor(colorSelected);
            } else {
                view.setBackgroundColor(0);
            }
            view.setTag(R.id.TAG_MEDIA_LIST_POSITION, Integer.valueOf(position));
            TextView titleTextView = (TextView) view.findViewById(R.id.list_item_title);
            titleTextView.setSelected(true);
            titleTextView.setText(folderItem.getTitle());
            applySelectionStyle(titleTextView, position);
        }
        return view;
    }
}
