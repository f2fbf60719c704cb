/*
 * Lets the user pick how a connected dual-play speaker pair plays, twin or stereo, plus a third
 * choice to disconnect when opened with a TWS connection. onCreate builds the choice list from the
 * fragment arguments, and onCreateView binds it to a single-choice list and an OK button.
 * updateView sets the illustration and guide text from the device's twin state. Tapping a mode
 * sends command 72 over SPP at once, while the disconnect choice only sets mIsDisconnect, which
 * the list rows and the OK button then read; dispatchMessage reacts to messages 51 and 72.
 */
package com.lge.media.lgxboom.device.dualplay.old;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.dualplay.DualPlayMode;

import java.util.ArrayList;
import java.util.List;

public class DualPlayModeSelectFragment extends BaseMusicFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "b";
    private ListView mModeList;
    private ImageView mIllustration;
    private TextView mGuideText;
    private ArrayAdapter<DualPlayMode> mModeAdapter = null;
    private List<DualPlayMode> mModes = new ArrayList<>();
    /**
     * Read from the "is_connected_tws" argument; decides whether the disconnect choice is added
     * and which guide text is shown.
     */
    private boolean mIsConnectTws = false;
    /**
     * True only after the disconnect row is tapped. It moves the check to the disconnect row and
     * makes OK send the 0x00-prefixed command.
     */
    private boolean mIsDisconnect = false;

    /**
     * The flag goes into the arguments Bundle, which onCreate reads back.
     */
    public static DualPlayModeSelectFragment newInstance(boolean isConnectTws) {
        DualPlayModeSelectFragment fragment = new DualPlayModeSelectFragment();

        Bundle args = new Bundle();
        args.putBoolean("is_connected_tws", isConnectTws);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs onCreateView to have assigned the views first. Does nothing unless the service, a
     * connected device and its enabled state are all present. Both branches show the list; only
     * the guide text differs.
     */
    public void updateView() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if( service == null || service.getConnectedDevice() == null || !service.getConnectedDevice().isEnabledState() ) {
            return;
        }

        if( service.getConnectedDevice().isTwinMode() ) {
            mIllustration.setImageResource(R.drawable.bt_img_dualplay_illust_portable_twin);
        } else {
            mIllustration.setImageResource(R.drawable.bt_img_dualplay_illust_portable_stereo);
        }

        if( mIsConnectTws ) {
            mModeList.setVisibility(View.VISIBLE);
            mGuideText.setText(R.string.dual_play_mode_setting);
        } else {
            mGuideText.setText(R.string.dual_play_connect_complete);
            mModeList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Every message is meant to reach postMessage. A NullPointerException, for example message
        // 72 arriving before onCreateView made mModeAdapter, is caught and printed, and the
        // forward is then skipped.
        try {
            BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
            switch (msg.what) {
                case 51:
                    // The message is forwarded before the activity finishes.
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    activityRef.get().finish();
                    break;
                case 72:
                    // Redraws the rows so the checked radio button follows the device's twin
                    // state. It then closes the screen if the device is gone, disabled or busy.
                    mModeAdapter.notifyDataSetChanged();
                    if( service == null || service.getConnectedDevice() == null || !service.getConnectedDevice().isEnabledState() || service.getConnectedDevice().isBusy() ) {
                        activityRef.get().finish();
                    } else {
                        updateView();
                    }
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    break;
                default:
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    break;
            }
        } catch ( NullPointerException e ) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // args is read without a null check, so the fragment must be built through newInstance.
        Bundle args = getArguments();
        // The list order is twin (type 1), stereo (type 2), then disconnect (type 0). onItemClick
        // looks up mModes by row position, so this order maps rows to types.
        mModes.add(new DualPlayMode(getString(R.string.twin_mode), 1));
        mModes.add(new DualPlayMode(getString(R.string.stereo_mode), 2));
        mIsConnectTws = args.getBoolean("is_connected_tws");
        if( mIsConnectTws ) {
            mModes.add(new DualPlayMode(getString(R.string.disconnect_device), 0));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dual_play_old_mode_select, viewGroup, false);

        mModeAdapter = new ArrayAdapter<DualPlayMode>(activityRef.get(), R.layout.item_dual_play_mode, mModes) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // A null convertView gets a freshly inflated row; recycled rows are refilled
                // below.
                if( convertView == null ) {
                    convertView = ((LayoutInflater) ((LgxBoomBaseActivity) activityRef.get()).getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_dual_play_mode, null);
                }

                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                // Without a connected device the row is returned without setting its radio button
                // or label.
                if( service == null || service.getConnectedDevice() == null ) {
                    return convertView;
                }

                RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radio_mode);
                TextView modeText = (TextView) convertView.findViewById(R.id.txt_mode);

                DualPlayMode item = getItem(position);
                if( item != null ) {
                    // With disconnect chosen, only the type-0 row is checked. Otherwise the row
                    // matching the device is checked: type 1 when twin mode is on, type 2 when it
                    // is off.
                    if (mIsDisconnect) {
                        radioButton.setChecked(item.type == 0);
                    } else radioButton.setChecked(
                            service.getConnectedDevice().isTwinMode() ? item.type == 1 : item.type == 2);
                    modeText.setText(item.label);
                }
                return convertView;
            }
        };
        mModeList = (ListView) view.findViewById(R.id.list_mode);
        mModeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mModeList.setOnItemClickListener(this);
        mModeList.setAdapter(mModeAdapter);

        mIllustration  = (ImageView) view.findViewById(R.id.img_mode);
        mGuideText = (TextView) view.findViewById(R.id.txt_mode_guide);

        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                // Only a pending disconnect sends anything: payload {0x00, 0x00} in twin mode or
                // {0x00, 0x01} in stereo, where mode taps send 0x01 as the first byte. The
                // activity finishes whether or not a command is sent.
                if( service != null && service.getConnectedDevice() != null && mIsDisconnect ) {
                    byte[] payload = new byte[2];
                    payload[0] = (byte) 0x00;
                    if( service.getConnectedDevice().isTwinMode() ) {
                        payload[1] = (byte) 0x00;
                    } else payload[1] = (byte) 0x01;
                    service.sendSppData(service.getConnectedDevice().getCodecType(), 72, 0x02, payload);
                }
                ((LgxBoomBaseActivity) activityRef.get()).finish();
            }
        });

        setActionBarTitle((CharSequence) getString(R.string.dual_play_connect));

        // Called last, after mIllustration, mGuideText and mModeList are assigned.
        updateView();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // Without a connected device the tap is ignored and no row redraws.
        if( service == null || service.getConnectedDevice() == null ) {
            return;
        }

        byte data[] = new byte[2];
        data[0] = (byte) 0x01;
        // The disconnect row sends nothing; it only sets the flag and the off illustration until
        // OK is pressed. Tapping stereo, for example, sets twin mode false locally and sends
        // {0x01, 0x01}, so the redraw below checks the stereo row at once.
        switch (mModes.get(i).type) {
            case 0:
                mIsDisconnect = true;
                mIllustration.setImageResource(R.drawable.bt_img_dualplay_illust_portable_off);
                break;
            case 1:
                mIsDisconnect = false;
                data[1] = (byte) 0x00;
                mIllustration.setImageResource(R.drawable.bt_img_dualplay_illust_portable_twin);
                service.getConnectedDevice().setTwinMode(true);
                service.sendSppData(service.getConnectedDevice().getCodecType(), 72, 0x02, data);
                break;
            case 2:
                mIsDisconnect = false;
                data[1] = (byte) 0x01;
                mIllustration.setImageResource(R.drawable.bt_img_dualplay_illust_portable_stereo);
                service.getConnectedDevice().setTwinMode(false);
                service.sendSppData(service.getConnectedDevice().getCodecType(), 72, 0x02, data);
                break;
        }
        // Redraws the rows so the radio buttons follow mIsDisconnect and the updated twin mode.
        mModeAdapter.notifyDataSetChanged();
    }
}
