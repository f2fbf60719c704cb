/*
 * Turns sound effect items into list rows, using one of two row layouts picked once by
 * eqOnOffMode. In on/off mode a row click sends the device a bit mask of every enabled effect, and
 * extra controls appear for the enhanced bass row and the row with id 4. In the other mode the row
 * matching the device's current effect index is highlighted, and info and user EQ buttons appear
 * when an item has them. Multi-band requests go back to the SoundEffectFragment listener. Rows are
 * bound only while a service with a connected device exists.
 */
package com.lge.media.lgxboom.device.soundeffect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.settings.ToggleAccessibilityHelper;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.List;

public class SoundEffectAdapter extends ArrayAdapter<SoundEffectItem> {
    private LayoutInflater inflater;
    private SoundEffectFragment listener;
    private Context context;
    /**
     * Both colors are resolved once in the constructor and reused for every row.
     */
    private int highlightColor;
    private int normalColor;
    private boolean eqOnOffMode = false;
    /**
     * Kept so a second tap does not stack a new dialog on one that is still showing.
     */
    private AlertDialog infoDialog;
    private AlertDialog improvedOutputDialog;

    public SoundEffectAdapter(Context context, List<SoundEffectItem> objects, SoundEffectFragment listener, boolean eqOnOffMode) {
        // getView inflates with the same choice, so recycled views always match the mode.
        super(context, eqOnOffMode ? R.layout.item_device_eq_on_off_mode : R.layout.item_device_sound_effect, objects);

        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        Resources res = context.getResources();
        this.highlightColor = res.getColor(R.color.playlist_title_highlight);
        this.normalColor = res.getColor(R.color.playlist_title_normal);
        this.eqOnOffMode = eqOnOffMode;
    }

    private void onImprovedOutputClicked(View view) {
        showImprovedOutputDialog();
    }

    private void onUserEqClicked(View view) {
        listener.showMultiBandDialog();
    }

    private void onMultiBandEqClicked(View view) {
        listener.showMultiBandDialog();
    }

    /**
     * Highlights the row whose item id equals the device's current sound effect index and gives it
     * a "title, selected" description; every other row gets the normal color and the dimmed alpha
     * state.
     */
    private void updateItemState(TextView titleView, int position) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        SoundEffectItem item = getItem(position);
        if (service == null || service.getConnectedDevice() == null || item == null) {
            return;
        }
        String contentDescription = null;
        if (item.id == service.getConnectedDevice().getSoundEffectIndex()) {
            titleView.setTextColor(highlightColor);
            AppUtils.setViewEnabledAlpha(titleView, true);

            contentDescription = titleView.getText() + ", " + context.getString(R.string.label_selected);
        } else {
            titleView.setTextColor(normalColor);
            AppUtils.setViewEnabledAlpha(titleView, false);
        }
        // Setting null on the other rows clears a description left on a recycled view.
        titleView.setContentDescription(contentDescription);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Builds a mask where bit i is the selected state of device effect i, with the tapped
     * position's bit inverted. Example: position 1 selected, effects 0 and 2 selected gives 0 | 1
     * | 4 = 5. The row position is used as the device effect index, so list order must follow
     * device order.
     */
    private static void toggleBandEnabled(SoundEffectItem item, int position, BTControllerService service, ToggleButton button, View v) {
        int flag = (item.selected ? 0 : 1) << position;

        // The tapped position is skipped because its bit already holds the inverted value set
        // above.
        for (int i = 0; i < service.getConnectedDevice().getSoundEffectCount(); i++) {
            if (i != position) {
                flag |= (service.getConnectedDevice().getSoundEffect(i).selected ? 1 : 0) << i;
            }
        }

        byte[] bytes = new byte[2];
        bytes[0] = 0x00;
        // The byte cast keeps only the low eight bits, so only positions 0 to 7 reach the device.
        bytes[1] = (byte) flag;
        service.sendSppData(service.getConnectedDevice().getCodecType(), 92, 2, bytes);
        // The toggle is flipped right away; item.selected itself is left unchanged here.
        button.setChecked(!item.selected);
    }

    /**
     * Asks the device for the opposite of its current improved output state: 0 when on, 1 when
     * off.
     */
    private static void toggleImprovedOutput(BTControllerService service, DialogInterface dialog, int button) {
        if (service != null && service.getConnectedDevice() != null) {
            service.sendSppCommand(13, 0x28, service.getConnectedDevice().isImprovedOutputOn() ? 0 : 1);
        }
    }

    /**
     * A new dialog is built only when none exists or the previous one is no longer showing, and
     * only with a connected device. The OK button sends the toggle command.
     */
    public void showImprovedOutputDialog() {
        if (improvedOutputDialog == null || !improvedOutputDialog.isShowing()) {
            BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
            if (service == null || service.getConnectedDevice() == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Dialog_BTApp);
            View titleView = LayoutInflater.from(context).inflate(R.layout.dialog_common_title, null);
            TextView title = (TextView) titleView.findViewById(R.id.txt_title);
            title.setText(R.string.improved_output_dialog_title);
            builder.setCustomTitle(titleView);
            View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_common_content, null);
            TextView content = (TextView) contentView.findViewById(R.id.txt_content);
            content.setText(R.string.improved_output_dialog_description);
            builder.setView(contentView).setCancelable(true)
                    .setPositiveButton(R.string.ok, (dialog, id) -> toggleImprovedOutput(service, dialog, id))
                    .setNegativeButton(R.string.cancel, SoundEffectAdapter::dismissDialog);

            improvedOutputDialog = builder.create();
            improvedOutputDialog.show();
        }
    }

    /**
     * Joins the strings of all non-negative resource ids, each wrapped in newlines. Example: two
     * ids give "\nA\n\nB\n". An empty list gives an empty dialog body.
     */
    public void showDescriptionDialog(List<Integer> descriptionIds) {
        if (infoDialog == null || !infoDialog.isShowing()) {
            final BTControllerService mainActivity = LgxBoomBaseActivity.getBluetoothService();
            if (mainActivity == null || mainActivity.getConnectedDevice() == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Dialog_BTApp);
            StringBuilder content = new StringBuilder();
            for (int desc : descriptionIds) {
                if (desc >= 0) {
                    content.append("\n").append(context.getString(desc)).append("\n");
                }
            }
            View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_common_content_no_title, null);
            TextView txtContent = (TextView) contentView.findViewById(R.id.txt_content);
            txtContent.setText(content.toString());

            builder.setView(contentView).setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            infoDialog = builder.create();
            // Requested before show, since window features must be set before the dialog installs
            // its content.
            infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            infoDialog.show();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SoundEffectItem item = getItem(position);
        View itemView = convertView;
        // Reuses convertView when given and inflates a row only when there is none.
        if (itemView == null) {
            itemView = inflater.inflate(eqOnOffMode ? R.layout.item_device_eq_on_off_mode : R.layout.item_device_sound_effect, parent, false);
        }
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // Without a connected device the row is returned unbound, possibly still showing a
        // recycled item's data.
        if (service == null || service.getConnectedDevice() == null || item == null) {
            return itemView;
        }
        TextView titleView = (TextView) itemView.findViewById(R.id.list_item_title);
        titleView.setText(item.name);
        if (eqOnOffMode) {
            View improvedOutputLayout = itemView.findViewById(R.id.layout_improved_output);

            ToggleButton toggleButton = (ToggleButton) itemView.findViewById(R.id.eq_on_off_toggle_button);
            // The whole row handles the tap, and the position captured here becomes the bit index
            // in toggleBandEnabled.
            itemView.setOnClickListener(view -> toggleBandEnabled(item, position, service, toggleButton, view));
            toggleButton.setChecked(item.selected);

            // Lets accessibility services report the row with the toggle's checked state.
            itemView.setAccessibilityDelegate((new ToggleAccessibilityHelper(context, toggleButton)).createAccessibilityDelegate());

            // The row is matched by its localized display name, so the check depends on the item
            // name equaling the enhanced_bass string.
            if (service.getConnectedDevice().isSlotGroupFlagSet(51) && item.name.equals(context.getString(R.string.enhanced_bass))) {
                improvedOutputLayout.setVisibility(View.VISIBLE);
                TextView improvedOutputTextView = (TextView) improvedOutputLayout.findViewById(R.id.list_item_txt_improved_output);
                CheckBox improvedOutputCheckBox = (CheckBox) improvedOutputLayout.findViewById(R.id.list_item_check_box_improved_output);
                improvedOutputLayout.setOnClickListener(this::onImprovedOutputClicked);
                improvedOutputCheckBox.setChecked(service.getConnectedDevice().isImprovedOutputOn());

                AppUtils.setLayerType(improvedOutputCheckBox, View.LAYER_TYPE_HARDWARE);
                // The "selected" label is appended only when the box is checked; otherwise the
                // description ends in ", ".
                improvedOutputLayout.setContentDescription(improvedOutputTextView.getText() + ", " + (improvedOutputCheckBox.isChecked() ? context.getString(R.string.label_selected) : ""));

                // The alpha state follows whether the enhanced bass effect itself is enabled.
                if (item.selected) {
                    AppUtils.setViewEnabledAlpha(improvedOutputLayout, true);
                } else {
                    AppUtils.setViewEnabledAlpha(improvedOutputLayout, false);
                }
            } else {
                improvedOutputLayout.setVisibility(View.GONE);
            }

            ImageButton multiBandEqImageButton = (ImageButton) itemView.findViewById(R.id.list_user_eq_btn);
            // The multi-band button is enabled only while the id 4 effect is switched on.
            if (item.id == 4) {
                multiBandEqImageButton.setVisibility(View.VISIBLE);
                multiBandEqImageButton.setOnClickListener(this::onMultiBandEqClicked);
                multiBandEqImageButton.setEnabled(item.selected);
                multiBandEqImageButton.setContentDescription(context.getString(R.string.label_multi_band_user_eq_btn, context.getString(R.string.custom)));
            } else {
                multiBandEqImageButton.setVisibility(View.GONE);
            }

        } else {
            ImageButton btnInfo = (ImageButton) itemView.findViewById(R.id.list_info_btn);
            // Items built without description ids get an empty list, so their info button is
            // hidden.
            if (item.descriptionIds.size() > 0) {
                btnInfo.setVisibility(View.VISIBLE);
                btnInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDescriptionDialog(item.descriptionIds);
                    }
                });
                btnInfo.setContentDescription(context.getString(R.string.label_eq_info, item.name));
            } else {
                btnInfo.setVisibility(View.GONE);
            }

            ImageButton btnUserEq = (ImageButton) itemView.findViewById(R.id.list_user_eq_btn);
            // 145: multi-band user EQ
            if (item.id == 145) {
                btnUserEq.setVisibility(View.VISIBLE);
                btnUserEq.setOnClickListener(this::onUserEqClicked);
                // Enabled by the device's current effect index rather than by item.selected.
                btnUserEq.setEnabled(service.getConnectedDevice().getSoundEffectIndex() == 145);
                btnUserEq.setContentDescription(context.getString(R.string.label_multi_band_user_eq_btn, context.getString(R.string.custom)));
            } else {
                btnUserEq.setVisibility(View.GONE);
            }

            // The selected-row highlight is applied only outside on/off mode.
            updateItemState(titleView, position);
        }
        return itemView;
    }
}
