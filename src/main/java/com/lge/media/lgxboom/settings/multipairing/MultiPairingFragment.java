/*
 * Shows the private/party pairing choice and keeps its two radio buttons in step with the
 * connected device. Tapping a row checks its button and sends command 71 to the device with the
 * device's codec type: argument 0 for private, 1 for party. It also saves is_party_mode in
 * preferences. dispatchMessage refreshes the buttons on message 69, finishes the host activity on
 * message 51, and forwards every message through postMessage.
 */
package com.lge.media.lgxboom.settings.multipairing;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;

public class MultiPairingFragment extends BaseMusicFragment {
    public static final String TAG = "a";
    /**
     * The row views and buttons are assigned in onCreateView. onPadsChanged and the click handlers
     * use the buttons, so neither may run before the view exists.
     */
    private View privateLayout;
    private RadioButton privateRadioButton;
    private View partyLayout;
    private RadioButton partyRadioButton;


    public static MultiPairingFragment newInstance() {
        MultiPairingFragment localSoundfragment = new MultiPairingFragment();
        return localSoundfragment;
    }

    @Override
    public void dispatchMessage(Message message) {
        int msgWhat = message.what;
        switch (msgWhat) {
            // Message 51 finishes the host activity, but only while activityRef still holds one.
            // The message is forwarded in any case.
            case 51:
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().finish();
                }
                postMessage(msgWhat, message.arg1, message.arg2, message.obj, null);
                break;
            // Message 69 refreshes the buttons from the device before the message is forwarded.
            case 69:
                onPadsChanged();
                postMessage(msgWhat, message.arg1, message.arg2, message.obj, null);
                break;
            default:
                postMessage(msgWhat, message.arg1, message.arg2, message.obj, null);
                break;
        }

    }

    /**
     * Copies the device's isPartyMode onto the buttons, with exactly one of them checked. With no
     * service or no connected device, the buttons keep their current state.
     */
    public void onPadsChanged() {
        BTControllerService localBTControllerService = LgxBoomBaseActivity.getBluetoothService();
        if (localBTControllerService == null) {
            return;
        }
        if (localBTControllerService.getConnectedDevice() == null) {
            return;
        }
        if (localBTControllerService.getConnectedDevice().isPartyMode()) {
            privateRadioButton.setChecked(false);
            partyRadioButton.setChecked(true);
        } else {
            privateRadioButton.setChecked(true);
            partyRadioButton.setChecked(false);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_multipairing, container, false);
        if (rootView != null) {
            privateLayout = rootView.findViewById(R.id.private_layout);
            privateRadioButton = (RadioButton) rootView.findViewById(R.id.private_radio_button);

            // With no service or device, a tap changes nothing, so the buttons never show a mode
            // that was not sent.
            privateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BTControllerService localBTControllerService = LgxBoomBaseActivity.getBluetoothService();
                    if (localBTControllerService == null) {
                        return;
                    }
                    if (localBTControllerService.getConnectedDevice() == null) {
                        return;
                    }
                    // The buttons are checked before the command is sent. The preference is saved
                    // afterwards with apply, which writes it asynchronously.
                    privateRadioButton.setChecked(true);
                    partyRadioButton.setChecked(false);
                    localBTControllerService.sendSppCommand(localBTControllerService
                            .getConnectedDevice().getCodecType(), 71, 0);
                    prefs.edit().putBoolean("is_party_mode", false).apply();
                }

            });
            partyLayout = rootView.findViewById(R.id.party_layout);
            partyRadioButton = (RadioButton) rootView.findViewById(R.id.party_radio_button);
            partyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BTControllerService localBTControllerService = LgxBoomBaseActivity.getBluetoothService();
                    if (localBTControllerService == null) {
                        return;
                    }
                    if (localBTControllerService.getConnectedDevice() == null) {
                        return;
                    }
                    privateRadioButton.setChecked(false);
                    partyRadioButton.setChecked(true);
                    localBTControllerService.sendSppCommand(localBTControllerService
                            .getConnectedDevice().getCodecType(), 71, 1);
                    prefs.edit().putBoolean("is_party_mode", true).apply();

                }
            });
            // Runs only after both buttons are found, because it sets both. The device's state
            // then replaces the layout's default check.
            onPadsChanged();
            setActionBarTitle(getString(R.string.multi_pairing_mode));
        }
        return rootView;
    }
}
