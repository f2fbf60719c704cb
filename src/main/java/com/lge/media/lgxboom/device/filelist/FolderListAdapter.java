/*
 * Turns device file items into list rows and stores each row's position as a tag. For each row,
 * getView asks the Bluetooth service for the connected device's song index and compares it with
 * the row's device id, and that single comparison sets the background, title colour, alpha and
 * accessibility text.
 */
package com.lge.media.lgxboom.device.filelist;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.List;

/**
 * Binds device files to rows. A row is shaded, and its title is coloured, when its id matches the
 * selected file id.
 */
public class FolderListAdapter extends ArrayAdapter<DeviceFileItem> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Resolved once in the constructor from the playlist title colours.
     */
    private int highlightColor, normalColor;
    private BaseMusicFragment fragment;

    public FolderListAdapter(Context context, List<DeviceFileItem> items, BaseMusicFragment fragment) {
        super(context, R.layout.item_device_folder, items);
        this.context = context;
        this.fragment = fragment;
        inflater = LayoutInflater.from(context);

        Resources resource = context.getResources();
        highlightColor = resource.getColor(R.color.playlist_title_highlight);
        normalColor = resource.getColor(R.color.playlist_title_normal);

    }

    /**
     * A match gets the highlight colour, enabled alpha and a description ending in the selected
     * label; otherwise the description is set to null, which clears one left on a recycled row.
     */
    private void updateSelectionState(TextView view, int position) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            String viewTitle = null;
            if (this.getItem(position).getDeviceId() == service.getConnectedDevice().getSongIndex()) {
                view.setTextColor(highlightColor);
                AppUtils.setViewEnabledAlpha(view, true);
                viewTitle = view.getText() + ", " + context.getString(R.string.label_selected);
            } else {
                view.setTextColor(normalColor);
                AppUtils.setViewEnabledAlpha(view, false);
            }
            view.setContentDescription(viewTitle);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceFileItem item = getItem(position);
        View view = convertView;
        // A recycled row is reused; only a missing one is inflated from item_device_file.
        if (view == null) {
            view = inflater.inflate(R.layout.item_device_file, parent, false);
        }
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // Without a connected device the row is returned unbound.
        if (service != null && service.getConnectedDevice() != null) {
            int backgroundColor = context.getResources().getColor(R.color.btremote_background_selected);
            // Non-matching rows get a transparent background, so a recycled row loses an earlier
            // highlight.
            view.setBackgroundColor(service.getConnectedDevice().getSongIndex() == item.getDeviceId() ? backgroundColor
                    : 0x00000000);
            // Stored under the same tag key that DeviceFileListFragment.onClick reads back.
            view.setTag(R.id.TAG_MEDIA_LIST_POSITION, position);
            TextView title = (TextView) view.findViewById(R.id.device_file_name);
            title.setText(item.getDeviceName());
            updateSelectionState(title, position);
        }
        return view;
    }
}
