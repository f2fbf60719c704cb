/*
 * Shows the connected device's sound effects as a list, plus a night/LED toggle row. onPadsChanged
 * rebuilds the list from device state on view creation, on resume and on device messages 55 and
 * 63. items is the list instance the adapter holds, so it is cleared and refilled in place before
 * the adapter is notified. A tap sends a select-effect command unless slot group flag 41 is set.
 * dispatchMessage refreshes, closes dialogs or finishes the host depending on the message, then
 * forwards it through postMessage.
 */
package com.lge.media.lgxboom.device.soundeffect;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.SubActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.settings.ToggleAccessibilityHelper;

import java.util.ArrayList;
import java.util.List;

public class SoundEffectFragment extends BaseMusicFragment implements AdapterView.OnItemClickListener {
    private View rootView;
    private SoundEffectAdapter adapter = null;
    /**
     * The adapter reads this same instance, so it must be changed in place and never reassigned.
     */
    private List<SoundEffectItem> items = new ArrayList<>();
    private LinearLayout nightLayout;
    private ToggleButton nightToggle;
    private TextView nightTitle;

    public static SoundEffectFragment newInstance() {
        return new SoundEffectFragment();
    }

    @Override
    public void dispatchMessage(Message msg) {
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        try {
            // Every branch ends by forwarding the message, and the catch below forwards it too
            // when a branch throws.
            switch (msg.what) {
                case 51:
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    // Finishes the host only when the home screen is reported visible.
                    if (LgxBoomBaseActivity.isHomeVisible() && getActivity() != null) {
                        getActivity().finish();
                    }
                    break;
                case 55:
                    onPadsChanged();
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    break;
                case 63:
                    onPadsChanged();
                    if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
                        UserEqDialog userEqDialog = (UserEqDialog) activityRef.get().getSupportFragmentManager().findFragmentByTag("usereq_dialog");
                        if (userEqDialog != null && userEqDialog.isAdded()) {
                            // The user EQ dialog stays open only while the current effect index is
                            // 49 or 117; otherwise it is dismissed with state loss allowed, since
                            // this may run after state is saved.
                            if (btControllerService.getConnectedDevice().getSoundEffectIndex() != 49 && btControllerService.getConnectedDevice().getSoundEffectIndex() != 117) {
                                userEqDialog.dismissAllowingStateLoss();
                            } else {
                                userEqDialog.refreshBands();
                            }
                        }
                        DeviceMultiBandUserEqDialog multiBandUserEqDialog = (DeviceMultiBandUserEqDialog) activityRef.get().getSupportFragmentManager().findFragmentByTag("multi_band_usereq_dialog");
                        // keep the multi-band dialog open only while the custom EQ is active
                        if (multiBandUserEqDialog != null && multiBandUserEqDialog.isAdded()) {
                            // Flag 41 devices key on the first effect with id 4: refresh if it is
                            // selected, dismiss if not. With no id 4 effect the dialog is left as
                            // it is.
                            if (btControllerService.getConnectedDevice().isSlotGroupFlagSet(41)) {
                                for (int i = 0; i < btControllerService.getConnectedDevice().getSoundEffectCount(); i++) {
                                    if (btControllerService.getConnectedDevice().getSoundEffect(i).id == 4) {
                                        if (btControllerService.getConnectedDevice().getSoundEffect(i).selected) {
                                            multiBandUserEqDialog.refreshBands();
                                        } else {
                                            multiBandUserEqDialog.dismissAllowingStateLoss();
                                        }
                                        break;
                                    }
                                }
                            } else if (btControllerService.getConnectedDevice().getSoundEffectIndex() == 145) {
                                multiBandUserEqDialog.refreshBands();
                            } else {
                                multiBandUserEqDialog.dismissAllowingStateLoss();
                            }
                        }
                    }
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    break;
                case 70:
                case 71:
                    // Finishes the host only when a device is still connected and the fragment is
                    // attached.
                    if (btControllerService != null && btControllerService.getConnectedDevice() != null && getActivity() != null) {
                        getActivity().finish();
                    }
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    break;
                default:
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    break;
            }
        } catch (NullPointerException e) {
            // A null reference in any branch is logged, and the message is still forwarded.
            e.printStackTrace();
            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
        }
    }

    public void onPadsChanged() {
        BTControllerService mainActivity = LgxBoomBaseActivity.getBluetoothService();
        // Without a connected device the list cannot be built, so the host is finished instead.
        if (mainActivity == null || mainActivity.getConnectedDevice() == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }
        items.clear();
        String userEqName = "";
        int userEqType = -1;
        for (int i = 0; i < mainActivity.getConnectedDevice().getSoundEffectCount(); i++) {
            if (mainActivity.getConnectedDevice().isSoundEffectChecked(i)) {
                // Only effects marked as checked are listed. User EQ ids 49, 117 and 145 are not
                // listed in place; the last one seen is appended once at the end as a new item.
                // Example: checked effects with ids 10, 49 and 129 give the order 129, 10, 49.
                switch (mainActivity.getConnectedDevice().getSoundEffect(i).id) {
                    case 49:
                    case 117:
                    case 145:
                        userEqName = mainActivity.getConnectedDevice().getSoundEffect(i).name;
                        userEqType = mainActivity.getConnectedDevice().getSoundEffect(i).id;
                        break;
                    case 129:
                    case 130:
                        // The new item copies these two ASC description strings into its own list.
                        List<Integer> descriptionIds = new ArrayList<Integer>() {{
                            add(R.string.asc_description_text01);
                            add(R.string.asc_description_text02);
                        }};

                        // Inserted at index 0, so several ids 129 or 130 end up in reverse device
                        // order.
                        items.add(0, new SoundEffectItem(mainActivity.getConnectedDevice().getSoundEffect(i).name, mainActivity.getConnectedDevice().getSoundEffect(i).id, mainActivity.getConnectedDevice().getSoundEffect(i).checked, descriptionIds));
                        break;
                    default:
                        // Adds the device's own object, so rows and toggleBandEnabled read its
                        // live selected flag.
                        items.add(mainActivity.getConnectedDevice().getSoundEffect(i));
                        break;
                }
            }
        }

        if (userEqType != -1) {
            items.add(new SoundEffectItem(userEqName, userEqType, true));
        }

        adapter.notifyDataSetChanged();

        // The night row appears only with slot group flag 15 and mirrors the LED state. Its title
        // switches to night_time only when flag 39 is set.
        if (mainActivity.getConnectedDevice().isSlotGroupFlagSet(15)) {
            nightLayout.setVisibility(View.VISIBLE);
            if (mainActivity.getConnectedDevice().isLedOn()) {
                nightToggle.setChecked(true);
            } else {
                nightToggle.setChecked(false);
            }
            if (mainActivity.getConnectedDevice().isSlotGroupFlagSet(39)) {
                nightTitle.setText(R.string.night_time);
            }
        } else {
            nightLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new dialog on each call; the request code 112 matches the one used for the user EQ
     * dialog.
     */
    public void showMultiBandDialog() {
        BTControllerService mainActivity = LgxBoomBaseActivity.getBluetoothService();
        if (mainActivity == null || mainActivity.getConnectedDevice() == null) {
            return;
        }

        DeviceMultiBandUserEqDialog multiBandUserEqDialog = DeviceMultiBandUserEqDialog.newInstance();
        // Targets the fragment with the tag "DeviceSoundEffectFragment", the tag both hosts add it
        // under.
        multiBandUserEqDialog.setTargetFragment(activityRef.get().getSupportFragmentManager().findFragmentByTag("DeviceSoundEffectFragment"), 112);
        multiBandUserEqDialog.show(activityRef.get().getSupportFragmentManager(), "multi_band_usereq_dialog");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a SubActivity host gets its action bar title set to 50.
        if (activity instanceof SubActivity) {
            ((LgxBoomBaseActivity) getActivity()).updateActionBarTitle(50);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sound_effect, container, false);
        final BTControllerService controller = LgxBoomBaseActivity.getBluetoothService();
        // Without a device the view is returned unbound and adapter stays null.
        if (controller == null || controller.getConnectedDevice() == null) {
            return rootView;
        }

        // The row mode is fixed here by slot group flag 41 and does not change while the view
        // lives.
        this.adapter = new SoundEffectAdapter(getActivity(), this.items, this, controller.getConnectedDevice().isSlotGroupFlagSet(41));
        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setFastScrollEnabled(true);
        nightToggle = (ToggleButton) rootView.findViewById(R.id.night_on_off_button);
        nightTitle = (TextView) rootView.findViewById(R.id.txt_night_title);
        nightLayout = (LinearLayout) rootView.findViewById(R.id.night_on_off_layout);
        nightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the opposite of the current LED state (1 when off) and flips the toggle
                // before the device answers.
                int is_on = (controller.getConnectedDevice().isLedOn()) ? 0 : 1;
                nightToggle.setChecked((is_on != 0) ? true : false);
                controller.sendSppCommand(controller.getConnectedDevice().getCodecType(), 0x4A, is_on);
            }
        });

        nightLayout.setAccessibilityDelegate((new ToggleAccessibilityHelper(activityRef.get(), nightToggle)).createAccessibilityDelegate());
        // Must run after the adapter and night views are assigned above, since onPadsChanged uses
        // all of them.
        onPadsChanged();

        // Devices with slot group flag 37 get the equalizer title instead of sound effect.
        setActionBarTitle((CharSequence) getString(controller.getConnectedDevice().isSlotGroupFlagSet(37) ? R.string.equalizer : R.string.sound_effect));

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BTControllerService mainActivity = LgxBoomBaseActivity.getBluetoothService();
        if (mainActivity == null || mainActivity.getConnectedDevice() == null) {
            return;
        }
        // In on/off mode rows handle their own taps, so list item clicks send nothing.
        if (mainActivity.getConnectedDevice().isSlotGroupFlagSet(41)) {
            return;
        }

        byte[] bytes = new byte[2];
        bytes[0] = 0x00;
        // The id is cut to one byte; 145 becomes 0x91, which is -111 as a Java byte.
        bytes[1] = (byte) items.get(position).id;
        mainActivity.sendSppData(mainActivity.getConnectedDevice().getCodecType(), 0x1F, 2, bytes);

        // After the selection is sent, id 49 opens the user EQ dialog in mode 1 and id 117 in mode
        // 2.
        if (items.get(position).id == 49 || items.get(position).id == 117) {
            UserEqDialog userEqDialog = null;

            if (items.get(position).id == 49) {
                userEqDialog = UserEqDialog.newInstance(1);
            } else {
                userEqDialog = UserEqDialog.newInstance(2);
            }
            userEqDialog.setTargetFragment(this, 112);
            userEqDialog.show(activityRef.get().getSupportFragmentManager(), "usereq_dialog");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            return;
        }
        // Rebuilds the list so device changes made while paused are shown.
        onPadsChanged();
    }
}
