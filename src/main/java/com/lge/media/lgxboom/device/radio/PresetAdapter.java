/*
 * Draws DAB preset rows. Unlike the base adapter's "Ch N. FM/AM name" text, a row with a channel
 * shows only the channel through the dab_preset_ch string. It reuses the base adapter's
 * highlighting and delete dialog but sets no delete content description and no accessibility
 * delegate.
 */
package com.lge.media.lgxboom.device.radio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.List;

public class PresetAdapter extends BasePresetAdapter {

    public PresetAdapter(Context context, List<RadioPreset> presets, BaseMusicFragment fragment) {
        super(context, presets, fragment);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RadioPreset preset = getItem(position);

        // Rows are recycled, so every view property below is set again on each call rather than
        // only when the row is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_preset_list, parent, false);
        }

        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        // With no device or a null item the row is returned as it was inflated or recycled,
        // without any update.
        if (controllerService != null && controllerService.getConnectedDevice() != null && preset != null) {
            int selected_color = context.getResources().getColor(R.color.btremote_background_selected);

            // TextView
            TextView txtViewDeviceName = (TextView)convertView
                    .findViewById(R.id.device_preset_name);

            // Channel -1 rows show their name only, drawn unselected, and skip the tag and highlight
            // updates below.
            if (preset.getChannel() == -1) {
                convertView.setBackgroundColor(0);
                txtViewDeviceName.setText(preset.getName());
                txtViewDeviceName.setTextColor(normalColor);
                AppUtils.setViewEnabledAlpha(txtViewDeviceName, false);
                txtViewDeviceName.setContentDescription(null);
            } else {
                // The row whose channel equals the device's current channel gets the selected
                // background; every other row gets color 0.
                int color = preset.getChannel() == controllerService.getConnectedDevice().getStationIndex()
                        ? selected_color : 0;
                convertView.setBackgroundColor(color);
                convertView.setTag(R.id.TAG_MEDIA_LIST_POSITION, position);

                txtViewDeviceName.setText(context.getResources().getString(R.string.dab_preset_ch, preset.getChannel()));
                updateSelectionState(txtViewDeviceName, position);
            }

            // Button delete
            Button btnDelete = (Button)convertView
                    .findViewById(R.id.device_preset_delete_button);

            // The delete button appears only for models where isFeatureSupported(modelType, 20) is
            // true; otherwise it is removed from the layout with GONE.
            if (controllerService.getConnectedDevice().isCellSet(controllerService.getConnectedDevice().getPosition(), 20)) {
                btnDelete.setVisibility(View.VISIBLE);
                // While the device reports its presets locked, the button gets `false` from
                // setViewEnabledAlpha, but its click listener is still set below.
                if (controllerService.getConnectedDevice().isLocked()) {
                    AppUtils.setViewEnabledAlpha(btnDelete, false);
                } else {
                    AppUtils.setViewEnabledAlpha(btnDelete, true);
                }

                // A new listener is set on every bind so it holds the preset of this position, not
                // the one from the recycled row.
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDeleteDialog(preset);
                    }
                });
            } else {
                btnDelete.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
