/*
 * Fills a RecyclerView grid with one button per DjModeEntry and turns taps into two-byte commands
 * sent through the Bluetooth controller service. onCreateViewHolder and onBindViewHolder hand off
 * to createPadViewHolder and bindPad. bindPad sets each button's label, background, alpha and
 * spoken description from the entry and from the connected device's state. Taps compare the
 * device's position with its loaded pad set, send the payload with sendSppData, and report to the
 * PadActionListener through onPadsChanged or onPadUnavailable. The device read by both binding and
 * tapping comes from the static service lookup in LgxBoomBaseActivity.
 */
package com.lge.media.lgxboom.device.djmode;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;

import java.util.ArrayList;
import java.util.List;

public class DJPadAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * The constructor always replaces this empty list with its argument, and the adapter keeps
     * that list object itself, so the caller's later edits show once the adapter is notified.
     */
    private List<DjModeEntry> items = new ArrayList<>();
    private PadActionListener listener;

    public DJPadAdapter(Context context, List<DjModeEntry> items, PadActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal the adapter position, so an entry's id changes when entries move.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed on but never used; every row gets the same pad layout.
        return createPadViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPad((DJPadViewHolder) holder, position);
    }


    public DJPadViewHolder createPadViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dj_mode_pad_grid, parent, false);
        return new DJPadViewHolder(rootView);
    }

    public void bindPad(DJPadViewHolder holder, final int position) {
        // Out-of-range positions and null entries return before any view change, so the recycled
        // holder keeps whatever it showed before.
        if (items.size() <= position) return;
        if (items.get(position) == null) return;

        final DjModeEntry item = items.get(position);

        // pad type 4 (party starter) shows its name without an index
        if (item.id == 4) {
            holder.btnDJPad.setText(item.name);
        } else {
            // The shown number is one-based: level 0 reads as "Name 1".
            holder.btnDJPad.setText(item.name + " " + (item.level + 1));
        }

        // Ids 0 and 1, and any id not listed, all get the club background.
        switch (item.id) {
            case 0:
                holder.btnDJPad.setBackgroundResource(R.drawable.bt_djmode_btn_djpad_club);
                break;

            case 2:
                holder.btnDJPad.setBackgroundResource(R.drawable.bt_djmode_btn_djpad_drum);
                break;

            case 3:
                holder.btnDJPad.setBackgroundResource(R.drawable.bt_djmode_btn_djpad_user);
                break;

            case 4:
                holder.btnDJPad.setBackgroundResource(R.drawable.bt_djmode_btn_djpad_party_starter);
                break;

            default:
                holder.btnDJPad.setBackgroundResource(R.drawable.bt_djmode_btn_djpad_club);
        }

        // The service found here is also captured by the click listener below, so taps use the
        // service that was present when the row was bound.
        BTControllerService bluetoothService = LgxBoomBaseActivity.getBluetoothService();

        // Alpha and content description reflect the preset flag only when the device's mode equals
        // its required mode; otherwise they are reset to the enabled look.
        if (bluetoothService != null && bluetoothService.getConnectedDevice() != null && bluetoothService.getConnectedDevice().getPosition() == bluetoothService.getConnectedDevice().getLoadedPadSet()) {
            String message;

            // Pads with the preset flag get full alpha and a string built from the button text;
            // the rest are dimmed to 0.3 and described as the text plus the disabled label.
            if (bluetoothService.getConnectedDevice().isPresetFlagSet(item.id, item.level)) {
                holder.btnDJPad.setAlpha(1f);
                message = item.id == 4 ?
                        context.getString(R.string.label_dj_mode_party_starter, holder.btnDJPad.getText()) :
                        context.getString(R.string.label_dj_mode_dj_pad, holder.btnDJPad.getText());
            } else {
                holder.btnDJPad.setAlpha(0.3f);
                message = holder.btnDJPad.getText() + ", " + context.getString(R.string.label_disabled);
            }

            holder.btnDJPad.setContentDescription(message);
        } else {
            holder.btnDJPad.setAlpha(1f);
            holder.btnDJPad.setContentDescription(null);
        }

        // A new listener is set on every bind, replacing the one left from the previous entry on
        // this recycled button.
        holder.btnDJPad.setOnClickListener((View view) -> {

            BTControllerService service = bluetoothService;
            if (service == null || service.getConnectedDevice() == null || item == null) return;
            byte[] data;

            // When position matches the loaded pad set, the tap is checked first: a level at or
            // beyond getLoadedPadSet(), or a cleared preset flag, goes to onPadUnavailable and
            // nothing is sent. For example, with a loaded pad set of 3, level 3 is refused.
            if (service.getConnectedDevice().getPosition() == service.getConnectedDevice().getLoadedPadSet()) {

                if (item.level >= service.getConnectedDevice().getLoadedPadSet() ||
                        !service.getConnectedDevice().isPresetFlagSet(item.id, item.level)) {
                    listener.onPadUnavailable(item);
                    return;
                }

                // The active effect, and in this branch id 4 too, sends the level as a one-hot
                // bit: level 2 gives 1 << 2 = 4, and level 7 gives 128, which the cast stores as
                // -128. From level 8 up the bit is lost, since 256 narrows to 0.
                if (item.id == service.getConnectedDevice().getDjEffect() ||
                        item.id == 4) {

                    data = new byte[]{
                            (byte) item.id,
                            (byte) (1 << item.level)
                    };
                    service.sendSppData(service.getConnectedDevice().getCodecType(), 43,
                            2, data);
                } else {
                    // Any other pad sends 0 as its second byte and records its level through
                    // setKaraokeSlot after the send.
                    data = new byte[]{
                            (byte) item.id,
                            0
                    };
                    service.sendSppData(service.getConnectedDevice().getCodecType(), 43,
                            2, data);
                    service.getConnectedDevice().setKaraokeSlot(item.level);
                }

            } else {
                // Without a matching pad set no availability check runs and id 4 gets no special
                // case; only the active effect sends the level bit.
                if (item.id == service.getConnectedDevice().getDjEffect()) {
                    data = new byte[]{
                            (byte) item.id,
                            (byte) (1 << item.level)
                    };

                    service.sendSppData(service.getConnectedDevice().getCodecType(), 43,
                            2, data);
                } else {
                    data = new byte[]{
                            (byte) item.id,
                            0
                    };
                    service.sendSppData(service.getConnectedDevice().getCodecType(), 43,
                            2, data);

                    service.getConnectedDevice().setKaraokeSlot(item.level);
                }
            }
            // Reached after either send, but not after the early onPadUnavailable return.
            listener.onPadsChanged();
        });
    }


    /**
     * onPadsChanged follows every sent command; onPadUnavailable gets the entry whose tap was
     * refused.
     */
    public interface PadActionListener {
        void onPadsChanged();

        void onPadUnavailable(DjModeEntry item);
    }

    /**
     * Non-static inner class; ButterKnife.bind fills btnDJPad through the generated
     * DJPadAdapter$DJPadViewHolder_ViewBinding, which throws if the row has no item_dj_pro_pad
     * view.
     */
    public class DJPadViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.item_dj_pro_pad)
        Button btnDJPad;

        public DJPadViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
