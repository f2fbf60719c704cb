/*
 * An ArrayAdapter over the fragment's shared RadioPreset list. It draws each row, marks the row
 * whose channel matches the device's current channel, and confirms deletion in a dialog that sends
 * command 64 with the channel. Subclasses override getView and reuse updateSelectionState and
 * showDeleteDialog. The controller service is read fresh on every call, so rows reflect the device
 * at the time they are drawn.
 */
package com.lge.media.lgxboom.device.radio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.List;

public class BasePresetAdapter extends ArrayAdapter<RadioPreset> {

    protected Context context;
    protected BaseMusicFragment fragment;
    /**
     * The last delete dialog shown. showDeleteDialog checks it so that only one delete dialog is
     * open at a time.
     */
    private AlertDialog dialog;
    protected LayoutInflater inflater;

    /**
     * Read once in the constructor and reused by updateSelectionState for every row.
     */
    protected int highlightColor;
    protected int normalColor;

    public BasePresetAdapter(Context context, List<RadioPreset> presets, BaseMusicFragment fragment) {
        // Passes the caller's list straight to ArrayAdapter, so getItem and the row count follow
        // that list as the fragment changes it.
        super(context, R.layout.item_preset_list, presets);
        this.context = context;
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);

        Resources res = context.getResources();
        this.highlightColor = res.getColor(R.color.playlist_title_highlight);
        this.normalColor = res.getColor(R.color.playlist_title_normal);
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    /**
     * The item at `position` is compared with the device's current channel. The selected row gets
     * the highlight color, `true` for setViewEnabledAlpha, and ", " plus the "selected" label
     * appended to its current text as its content description.
     */
    protected void updateSelectionState(TextView txtViewMediaTitle, int position) {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();

        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            String contentDescription = null;

            if (getItem(position).getChannel() == controllerService.getConnectedDevice().getStationIndex()) {
                txtViewMediaTitle.setTextColor(highlightColor);
                AppUtils.setViewEnabledAlpha(txtViewMediaTitle, true);
                contentDescription = txtViewMediaTitle.getText() + ", " + context.getString(R.string.label_selected);
            } else {
                txtViewMediaTitle.setTextColor(normalColor);
                AppUtils.setViewEnabledAlpha(txtViewMediaTitle, false);
            }

            // Unselected rows get a null content description, so a recycled row does not keep a
            // stale "selected" label.
            txtViewMediaTitle.setContentDescription(contentDescription);
        }
    }

    protected void showDeleteDialog(final RadioPreset preset) {
        // A new dialog is built only when there is none or the previous one has closed; taps while
        // one is showing do nothing.
        if (dialog == null || !dialog.isShowing()) {
            final BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();

            // Uses the fragment's activity, not the adapter's context, as the dialog's window
            // context and applies the Dialog_BTApp style.
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), R.style.Dialog_BTApp);

            // Set Dialog Title
            LayoutInflater ctitle_inflater = LayoutInflater.from(fragment.getActivity());
            View content_title = ctitle_inflater.inflate(R.layout.dialog_common_title, null);
            TextView dialog_title = (TextView)content_title
                    .findViewById(R.id.txt_title);
            dialog_title.setText(context
                    .getString(R.string.delete_preset));

            // Set Dialog Content
            LayoutInflater cbody_inflater = LayoutInflater.from(fragment.getActivity());
            View content_body = cbody_inflater.inflate(R.layout.dialog_common_content, null);
            TextView dialog_content = (TextView)content_body
                    .findViewById(R.id.txt_content);
            dialog_content.setText(context
                    .getString(R.string.delete_preset_description, preset.getChannel()));

            builder.setCustomTitle(content_title)
                    .setView(content_body)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (controllerService != null && controllerService.getConnectedDevice() != null) {
                                // Sends command 64 with the preset's channel and marks the device
                                // as updating its presets. The local list is not changed here;
                                // notifyDataSetChanged only redraws the rows.
                                controllerService.sendSppCommand(controllerService.getConnectedDevice().getCodecType(), 64, preset.getChannel());
                                controllerService.getConnectedDevice().setPresetUpdating(true);
                                notifyDataSetChanged();
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Default row: channel -1 shows the name only. Otherwise the text is "Ch " + channel + ". " +
     * the FM or AM label + " " + name. For example, channel 3 with FM and name "News" gives "Ch 3.
     * " then the FM string, then " News".
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RadioPreset preset = getItem(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_preset_list, parent, false);
        }

        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null && preset != null) {
            int selected_color = context.getResources().getColor(R.color.btremote_background_selected);

            // TextView
            TextView txtViewDeviceName = (TextView)convertView
                    .findViewById(R.id.device_preset_name);

            if (preset.getChannel() == -1) {
                convertView.setBackgroundColor(0);
                txtViewDeviceName.setText(preset.getName());
                txtViewDeviceName.setTextColor(normalColor);
                AppUtils.setViewEnabledAlpha(txtViewDeviceName, false);
                txtViewDeviceName.setContentDescription(null);
            } else {
                int color = preset.getChannel() == controllerService.getConnectedDevice().getStationIndex()
                        ? selected_color : 0;
                convertView.setBackgroundColor(color);
                // The row position is stored under TAG_MEDIA_LIST_POSITION so other code can read
                // it back from the view.
                convertView.setTag(R.id.TAG_MEDIA_LIST_POSITION, position);

                String radioType = preset.isFm() ? context.getString(R.string.fm_radio) : context.getString(R.string.am_radio);

                txtViewDeviceName.setText("Ch " + preset.getChannel() + ". " + radioType + " " + preset.getName());
                updateSelectionState(txtViewDeviceName, position);
            }

            // Button delete
            Button btnDelete = (Button)convertView
                    .findViewById(R.id.device_preset_delete_button);

            if (controllerService.getConnectedDevice().isCellSet(controllerService.getConnectedDevice().getPosition(), 20)) {
                btnDelete.setVisibility(View.VISIBLE);
                if (controllerService.getConnectedDevice().isLocked()) {
                    AppUtils.setViewEnabledAlpha(btnDelete, false);
                } else {
                    AppUtils.setViewEnabledAlpha(btnDelete, true);
                }

                // The spoken label includes the channel, so each delete button says which preset
                // it removes.
                btnDelete.setContentDescription(context.getString(R.string.label_delete_preset, preset.getChannel()));
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDeleteDialog(preset);
                    }
                });

                // only accessibility focus and hover-enter events are initialized for the delete button
                btnDelete.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
                                || event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED
                                || event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                            super.onInitializeAccessibilityEvent(host, event);
                        }
                    }
                });
            } else {
                btnDelete.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
