/*
 * Shows the connected speaker's available LED patterns and sends the tapped one to the device. The
 * list object is shared with LedPatternAdapter, so it is rebuilt in place and then
 * notifyDataSetChanged is called. onCreateView names the patterns and fills the list, message 86
 * with arg1 0 refills it, and onResume only redraws the rows. Rows come from the device's
 * selection list or, when that is empty, from the checked patterns in a fixed order. Loading,
 * refreshing and sending each return early unless a Bluetooth service with a connected device is
 * present.
 */
package com.lge.media.lgxboom.device.lightingeffect.pattern;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.SubActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;

import java.util.ArrayList;
import java.util.List;

public class LedPatternFragment extends BaseMusicFragment implements AdapterView.OnItemClickListener{

    /**
     * Backing list handed to the adapter; it is cleared and refilled, never replaced, so the
     * adapter keeps seeing the same object.
     */
    private List<LedPatternItem> items = new ArrayList<>();
    private LedPatternAdapter adapter = null;
    private View fragmentView;

    public static LedPatternFragment newInstance() {

        LedPatternFragment f = new LedPatternFragment();
        return f;
    }

    /**
     * Mode 0 rebuilds the list; any other mode only redraws the rows from the current items. Needs
     * the adapter, which onCreateView creates, to exist before it is called.
     */
    private void loadItems(int loadMode) {

        BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
        if (controller == null || controller.getConnectedDevice() == null) {
            return;
        }

        // Set when a checked pattern with id 24 is seen; after the loop, the first list entry is
        // then renamed to the off label.
        boolean zeroItemIsOff = false;
        if (loadMode == 0) {
            items.clear();

            if (controller.getConnectedDevice().getLightingSelectionCount() > 0) {
                for (int i=0; i < controller.getConnectedDevice().getLightingSelectionCount(); i++)
                    items.add(controller.getConnectedDevice().getSelectedLedPattern(i));
            } else {
                for (int i=0; i < controller.getConnectedDevice().getLightingCount(); i++) {
                    if (controller.getConnectedDevice().isLedPatternChecked(i)) {
                        // "off" goes first, 6 second, the rest in order
                        switch(controller.getConnectedDevice().getLedPattern(i).id) {
                            case 0:
                                items.add(0, controller.getConnectedDevice().getLedPattern(i));
                                break;
                            case 6:
                                // Worked order: checked ids 3, 6, 0, 8 give [3], then 6 at
                                // min(1,1)=1 gives [3,6], 0 at the front gives [0,3,6], and
                                // appending 8 gives [0,3,6,8]; min keeps the index valid while the
                                // list is still empty.
                                items.add(Math.min(1, items.size()), controller.getConnectedDevice().getLedPattern(i));
                                break;
                            // No break here: id 24 falls through to default and is appended like
                            // any other pattern.
                            case 24:
                                zeroItemIsOff = true;
                            default:
                                items.add(controller.getConnectedDevice().getLedPattern(i));
                                break;
                        }
                    }
                }
                if (zeroItemIsOff) {
                    // Renames whichever item ended up first, which is the id 0 pattern when that
                    // one is checked.
                    items.get(0).name = getString(R.string.lighting_off);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
        // Message 86 reloads with arg1 as the load mode and is then forwarded exactly like every
        // other message.
        case 86:
            loadItems(msg.arg1);
            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
            break;
        default:
            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // The title id 51 is pushed only when the host is a SubActivity.
        if (activity instanceof SubActivity) {
            ((LgxBoomBaseActivity) getActivity()).updateActionBarTitle(51);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        boolean party_on_off = false;
        fragmentView = inflater.inflate(R.layout.fragment_led_pattern, container, false);

        adapter = new LedPatternAdapter(getActivity(), items, this);
        ListView listview = (ListView) fragmentView.findViewById(android.R.id.list);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);

        listview.setFastScrollEnabled(true);

        BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
        if (controller != null && controller.getConnectedDevice() != null) {
            // Names are assigned by array position, so entry i of the string array labels
            // getLedPattern(i); the loop runs over the array length, not the device's lighting
            // count.
            String [] values = getResources().getStringArray(R.array.ledpattern_list);

            if (controller.getConnectedDevice().getLightingCount() > 0) {
                for (int i = 0; i < values.length; i++) {
                    controller.getConnectedDevice().getLedPattern(i).name = values[i];
                }
            }

            // Same fill and ordering as loadItems mode 0, with party_on_off taking the role of
            // zeroItemIsOff.
            items.clear();
            if (controller.getConnectedDevice().getLightingSelectionCount() > 0) {
                for (int i=0; i < controller.getConnectedDevice().getLightingSelectionCount(); i++) {
                    items.add(controller.getConnectedDevice().getSelectedLedPattern(i));
                }
            } else {
                for (int i=0; i < controller.getConnectedDevice().getLightingCount(); i++) {
                    if (controller.getConnectedDevice().isLedPatternChecked(i)) {
                        switch(controller.getConnectedDevice().getLedPattern(i).id) {
                            case 0:
                                items.add(0, controller.getConnectedDevice().getLedPattern(i));
                                break;
                            case 6:
                                items.add(Math.min(1, items.size()), controller.getConnectedDevice().getLedPattern(i));
                                break;
                            case 24:
                                party_on_off = true;
                            default:
                                items.add(controller.getConnectedDevice().getLedPattern(i));
                                break;
                        }
                    }
                }

                if (party_on_off) {
                    items.get(0).name = getString(R.string.lighting_off);
                }
            }
            adapter.notifyDataSetChanged();
        }

        setActionBarTitle((CharSequence) getString(R.string.navigation_lighting_effect));
        return fragmentView;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {

        BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
        if (controller == null || controller.getConnectedDevice() == null) {
            return;
        }
        // Two-byte payload of zero followed by the pattern type, sent as command 73 to the
        // connected device's current function.
        byte[] data = new byte[2];
        data[0] = (byte) 0x00;
        // position indexes items directly, which matches the row order because the adapter wraps
        // this same list; the cast keeps only the low 8 bits of the id.
        data[1] = (byte) items.get(position).id;

        controller.sendSppData(controller.getConnectedDevice().getCodecType(), 73, data.length, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
        if (controller != null && controller.getConnectedDevice() != null) {
            // Mode 1 skips the rebuild and only redraws the rows, so a changed group id moves the
            // highlight.
            loadItems(1);
        }
    }
}
