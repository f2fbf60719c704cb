/*
 * Binds a list of device files to rows, marking the entry whose id equals the connected device's
 * song index. getView reuses or inflates a row, sets its background and position tag, and fills in
 * the name. It then calls applySelectionStyle for text color, alpha and spoken label. When a
 * fragment listener was given and the device has slot group flag 11 set with codec type 64, it
 * also shows an overflow button wired to that fragment. Both constructors read the two text colors
 * once from resources.
 */
package com.lge.media.lgxboom.device.filelist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.List;

public class DeviceFileAdapter extends ArrayAdapter<DeviceFileItem> {
    private LayoutInflater  inflater;
    private Context         context;
    private int             highlightColor;
    private int             normalColor;
    /**
     * Null with the two-argument constructor, in which case no overflow button is set up;
     * otherwise it is passed to setOnClickListener.
     */
    private BaseMusicFragment clickListener;

    public DeviceFileAdapter(Context context, List<DeviceFileItem> modes) {
        super(context, R.layout.item_device_file, modes);
        this.context = context;
        clickListener = null;
        inflater = LayoutInflater.from(this.context);
        Resources resources = context.getResources();
        highlightColor = resources.getColor(R.color.playlist_title_highlight);
        normalColor = resources.getColor(R.color.playlist_title_normal);
    }

    public DeviceFileAdapter(Context context, List<DeviceFileItem> items, BaseMusicFragment clickListener) {
        super(context, R.layout.item_device_file, items);
        this.context = context;
        this.clickListener = clickListener;
        inflater = LayoutInflater.from(this.context);
        Resources resources = context.getResources();
        highlightColor = resources.getColor(R.color.playlist_title_highlight);
        normalColor = resources.getColor(R.color.playlist_title_normal);
    }

    /**
     * Does nothing without a connected device. Unselected rows get a null content description, so
     * a recycled row does not keep an earlier selected label. A selected row named Song gets
     * "Song, " followed by the selected label.
     */
    private void applySelectionStyle(TextView textView, int position) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            String contentDesc = null;
            if (getItem(position).getDeviceId() == service.getConnectedDevice().getSongIndex()) {
                textView.setTextColor(highlightColor);
                AppUtils.setViewEnabledAlpha(textView, true);
                contentDesc = textView.getText() + ", " + context.getString(R.string.label_selected);
            } else {
                textView.setTextColor(normalColor);
                AppUtils.setViewEnabledAlpha(textView, false);
            }
            textView.setContentDescription(contentDesc);
        }
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        DeviceFileItem item = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_device_file, parent, false);
        }
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // Without a connected device the row is returned unbound.
        if( service == null || service.getConnectedDevice() == null ) {
            return convertView;
        }

        // The background is highlighted by the entry's id, the same check as the highlight on the
        // text.
        convertView.setBackgroundColor((service.getConnectedDevice().getSongIndex() == item.getDeviceId()) ?
                context.getResources().getColor(R.color.btremote_background_selected) : Color.TRANSPARENT);
        // The position tag lets the click handler find which row was used; the overflow button
        // carries the same tag.
        convertView.setTag(R.id.TAG_MEDIA_LIST_POSITION, position);

        TextView name = (TextView) convertView.findViewById(R.id.device_file_name);
        // Selected state is what lets a TextView with marquee ellipsizing scroll its text.
        name.setSelected(true);
        name.setText(item.getDeviceName());

        applySelectionStyle(name, position);

        if( clickListener != null ) {
            // The overflow button is shown only when both conditions hold. It is made
            // non-focusable so a tap on the row still reaches the list's item click.
            if( service.getConnectedDevice().isSlotGroupFlagSet(11) &&
                    service.getConnectedDevice().getCodecType() == 64 ) {
                ImageButton itemOverflowMenu = (ImageButton) convertView.findViewById(R.id.list_item_overflow_menu);
                itemOverflowMenu.setVisibility(View.VISIBLE);
                itemOverflowMenu.setFocusable(false);
                itemOverflowMenu.setTag(R.id.TAG_MEDIA_LIST_POSITION, position);
                itemOverflowMenu.setOnClickListener(clickListener);
                itemOverflowMenu.setContentDescription(context.getString(R.string.label_list_overflow, item.getDeviceName()));
            }
        }

        return convertView;
    }
}
