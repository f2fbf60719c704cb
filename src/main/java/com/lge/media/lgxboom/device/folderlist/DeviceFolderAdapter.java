/*
 * Binds FolderItem titles into item_device_folder rows and highlights the row whose position
 * equals the connected device's album index. The highlight is a selected background, the highlight
 * colour, a bold title and an accessibility description ending in the selected label. getView
 * reads the Bluetooth service on each bind and hands the title view to applySelectionStyle, which
 * repeats the service and device checks itself.
 */
package com.lge.media.lgxboom.device.folderlist;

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

public class DeviceFolderAdapter extends ArrayAdapter<FolderItem> {
    private BaseMusicFragment host;
    private LayoutInflater inflater;
    private Context mContext;
    private int normalColor;
    private int playColor;

    public DeviceFolderAdapter(Context context, List<FolderItem> objects, BaseMusicFragment host) {
        super(context, R.layout.item_device_folder, objects);
        this.mContext = context;
        this.host = host;
        this.inflater = LayoutInflater.from(this.mContext);
        Resources resource = this.mContext.getResources();
        // Both title colours are resolved once here, so each bind only chooses between them.
        this.playColor = resource.getColor(R.color.playlist_title_highlight);
        this.normalColor = resource.getColor(R.color.playlist_title_normal);
    }

    private void applySelectionStyle(TextView titleTextView, int position) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            // Stays null for unselected rows, so a recycled row that was once selected loses its
            // extra description.
            String contentDescription = null;
            // Example: with album index 2, only position 2 gets the highlight colour and bold
            // text, and every other row is reset to normal, which matters because rows are reused.
            if (position == service.getConnectedDevice().getAlbumIndex()) {
                titleTextView.setTextColor(this.playColor);
                AppUtils.setBoldTypeface(titleTextView, true);
                contentDescription = ((Object) titleTextView.getText()) + ", " + this.mContext.getString(R.string.label_selected);
            } else {
                titleTextView.setTextColor(this.normalColor);
                AppUtils.setBoldTypeface(titleTextView, false);
            }
            titleTextView.setContentDescription(contentDescription);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FolderItem folderItem = getItem(position);
        // A recycled row is reused as is, so every style below is set on both the selected and
        // unselected paths.
        if (view == null) {
            view = this.inflater.inflate(R.layout.item_device_folder, parent, false);
        }
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // Without a service or connected device the row is returned unbound, keeping whatever a
        // recycled view last showed.
        if (!(service == null || service.getConnectedDevice() == null)) {
            int color = this.mContext.getResources().getColor(R.color.btremote_background_selected);
            boolean selected = service.getConnectedDevice().getAlbumIndex() == position;
            View folderEntry = view;
            // Zero is a fully transparent colour, clearing a highlight left on a recycled row.
            folderEntry.setBackgroundColor(selected ? color : 0);
            view.setTag(R.id.TAG_MEDIA_LIST_POSITION, Integer.valueOf(position));
            TextView titleTextView = (TextView) view.findViewById(R.id.list_item_title);
            titleTextView.setSelected(true);
            titleTextView.setText(folderItem.getTitle());
            applySelectionStyle(titleTextView, position);
        }
        return view;
    }
}
