/*
 * Renders the rows of the LED pattern list. Each row shows the item's name. The row whose id
 * equals the connected device's group id gets a selected background, the highlight color, bold
 * text and an accessibility description ending in the selected label. Colors are read once at
 * construction, but the Bluetooth service is fetched again for every row, so with no connected
 * device a row is returned as inflated or recycled.
 */
package com.lge.media.lgxboom.device.lightingeffect.pattern;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.List;

public class LedPatternAdapter extends ArrayAdapter<LedPatternItem> {

    private LayoutInflater inflater;
    private Context context;
    private BaseMusicFragment listener;
    /**
     * Title colors for the selected and the other rows, resolved from resources once in the
     * constructor rather than for every row.
     */
    private int highlightColor;
    private int normalColor;

    public LedPatternAdapter(Context context, List<LedPatternItem> items, BaseMusicFragment listener) {
        super(context, R.layout.item_led_pattern, items);

        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        Resources resources = context.getResources();
        this.highlightColor = resources.getColor(R.color.playlist_title_highlight);
        this.normalColor = resources.getColor(R.color.playlist_title_normal);
    }

    private void updateSelectionState(TextView title, int position) {
        BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
        if (controller == null || controller.getConnectedDevice() ==  null) {
            return;
        }
        // Stays null for unselected rows, so a recycled view loses any earlier selected
        // description; for a selected title T it becomes T, a comma, a space and the selected
        // label.
        String contentDesc = null;
        LedPatternItem item = getItem(position);
        if (item.id == controller.getConnectedDevice().getGroupId()) {
            title.setTextColor(highlightColor);
            AppUtils.setBoldTypeface(title, true);
            contentDesc = title.getText() + ", " + context.getString(R.string.label_selected);
        } else {
            title.setTextColor(normalColor);
            AppUtils.setBoldTypeface(title, false);
        }

        title.setContentDescription(contentDesc);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LedPatternItem item = getItem(position);

        // A recycled row is reused when given; a new one is inflated with attachToRoot false,
        // since the list adds the returned view itself.
        if(convertView == null)
            convertView = inflater.inflate(R.layout.item_led_pattern, parent, false);

        BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
        if (controller != null && controller.getConnectedDevice() != null) {
            int bgColor = context.getResources().getColor(R.color.btremote_background_selected);
            // Uses the same id-equals-group-id test as updateSelectionState, so the tinted
            // background and the bold highlighted text land on the same rows.
            convertView.setBackgroundColor((controller.getConnectedDevice().getGroupId() == item.id) ? bgColor : Color.TRANSPARENT);

            TextView titleText = (TextView) convertView.findViewById(R.id.list_item_title);
            titleText.setText(item.name);
            updateSelectionState(titleText, position);
        }

        return convertView;
    }

}
