/*
 * Lists the folders of the connected device's source 65 and fetches them page by page over the
 * Bluetooth controller service. refreshView and onPadsChanged copy the folders the device object
 * already holds into the local items list behind the adapter. They then call requestMoreItems,
 * which asks for the next group starting at getFolderGroup while that group is below
 * getFolderSlot. The pending flag on the shared device object stops a new request from going out
 * while one is marked pending. Handler messages 62, 77 and 51 drive refreshes, reconnect handling
 * and the return to the main screen. A folder click stores its position as the device's browse
 * index and opens the file list with request code 14.
 */
package com.lge.media.lgxboom.device.folderlist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.filelist.DeviceUsb2FileListActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceUsb2FolderListFragment extends BaseMusicFragment implements AdapterView.OnItemClickListener {

    private DeviceFolderAdapter adapter = null;
    private ListView listView;
    private TextView emptyView;
    /**
     * Starts at 16 and becomes 65 on the first refresh or pads change. That switch is what clears
     * items and the pending flag, so any value other than 65 forces a reset on the next pass.
     */
    private byte mode = 16;
    /**
     * Backing list handed to the adapter in onCreateView. Rows are appended in device index order,
     * so items.size() is the next folder index to copy, and clearing the list restarts the copy
     * from index 0.
     */
    private List<FolderItem> items = new ArrayList<>();

    public static DeviceUsb2FolderListFragment newInstance() {
        return new DeviceUsb2FolderListFragment();
    }

    /**
     * True only when a service and a connected device exist and the device reports source value 2
     * or 4 for the given source. A missing service or device gives false rather than throwing.
     */
    private boolean isUsbStateReady(byte mode) {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        return !((controllerService == null) || (controllerService.getConnectedDevice() == null)) && ((controllerService.getConnectedDevice().getSourceValue(mode) == 2
                                || controllerService.getConnectedDevice().getSourceValue(mode) == 4));
    }

    /**
     * Sends nothing when the source is not ready or a request is already pending on the device.
     */
    private void requestMoreItems() {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if ((controllerService != null) && controllerService.getConnectedDevice() != null) {
            if (isUsbStateReady((byte) 65)) {
                if(!controllerService.getConnectedDevice().isPending()) {
                    int nextStart = controllerService.getConnectedDevice().getFolderGroup();
                    // A group index of 0 always requests, so the first page goes out before any
                    // slot count is known. After that, requests stop once the group index reaches
                    // the slot count.
                    if (nextStart == 0 || nextStart < controllerService.getConnectedDevice().getFolderSlot()) {
                        // Pending is set before sending, so a second call from a quick refresh
                        // cannot send a duplicate request for the same start index.
                        controllerService.getConnectedDevice().setPending(true);

                        // payload: 0x02, then the start index as two bytes (high, low)
                        byte[] btBuffer = new byte[3];
                        btBuffer[0] = 0x02;
                        // Worked example: nextStart 300 gives bytes 0x01 and 0x2C. Start values
                        // above 65535 lose their upper bits.
                        btBuffer[1] = (byte) (nextStart >> 8);
                        btBuffer[2] = (byte) (nextStart & 0xFF);

                        // The third argument matches the three-byte buffer length.
                        controllerService.sendSppData(65, 21, 3, btBuffer);
                    }
                }
            }
        }
    }

    /**
     * Messages 51, 62 and the default case are always forwarded to postMessage after local
     * handling. Message 77 is forwarded only when loaded is false and the device is connected. Any
     * exception is printed and the message forwarded anyway.
     */
    @Override
    public void dispatchMessage(Message msg) {

        try {
            BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();

            switch (msg.what) {
                case 51:
                    // When the home screen is visible, the fragment returns to the main activity
                    // before forwarding.
                    if (LgxBoomBaseActivity.isHomeVisible()) {
                        if (getActivity() != null) {
                            ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                        }
                    }
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    break;
                case 62:
                    // Only updates for source 65 act here. arg1 0 and 4 rebuild from the device,
                    // while 3 only redraws the rows already in items.
                    if (msg.arg2 == 65) {
                        switch (msg.arg1) {
                            case 0:
                                refreshView();
                                break;
                            case 3:
                                adapter.notifyDataSetChanged();
                                break;
                            case 4:
                                refreshView();
                                break;
                        }
                    }
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    break;
                case 77:
                    // The state timer and the progress dialog are cleared first, whatever the
                    // connection result.
                    LgxBoomBaseActivity.cancelStateTimer();
                    ((LgxBoomBaseActivity) getActivity()).dismissDialog();
                    // loaded is set by refreshView's disconnected path. Clearing it here makes the
                    // reconnect result handled only once.
                    if (loaded) {
                        loaded = false;
                        if(controllerService.getConnectedDevice().isConnected()) {
                            onPadsChanged();
                        } else {
                            showNotPossibleDialog();
                            // Inside the folder list activity, the return waits 1000 ms so the
                            // not-possible dialog stays visible. The runnable rechecks getActivity
                            // because the fragment may detach during the delay.
                            if(getActivity() != null && getActivity() instanceof DeviceUsb2FolderListActivity) {
                                fragmentHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(getActivity()!=null) {
                                            ((LgxBoomBaseActivity)getActivity()).returnToMainActivity();
                                        }
                                    }
                                },1000);
                            } else {
                                ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                            }
                        }
                    } else {
                        if (controllerService.getConnectedDevice().isConnected()) {
                            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                        } else {
                            // No reconnect was awaited and the device is gone, so a guide toast is
                            // shown and the user is sent back to the main screen.
                            showToastResource(R.string.convert_to_user_mode_guide_text);
                            ((LgxBoomBaseActivity)getActivity()).returnToMainActivity();
                        }

                    }
                    break;
                default:
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
        }
    }

    /**
     * Same as refreshView's connected path but without the end-of-list and visibility checks:
     * reset on the mode change, append new folders, redraw, then ask for more.
     */
    public void onPadsChanged() {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();

        if (!((controllerService == null) || (controllerService.getConnectedDevice() == null))) {
            if (mode != 65) {
                mode = 65;
                items.clear();
                controllerService.getConnectedDevice().setPending(false);
            }
            // Copies only the folders beyond what items already holds. For example, 20 local items
            // and a browse count of 45 append indexes 20 through 44.
            for (int i = items.size(); i < controllerService.getConnectedDevice().getBrowseFolderCount(); i++) {
                items.add(controllerService.getConnectedDevice().getBrowseFolder(i));
            }
            adapter.notifyDataSetChanged();
            requestMoreItems();
        }
    }

    public void refreshView() {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();

        if (!((controllerService == null) || (controllerService.getConnectedDevice() == null))) {
            if (controllerService.getConnectedDevice().isConnected()) { /* PADS Connected */
                if (mode != 65) {
                    mode = 65;
                    items.clear();
                    controllerService.getConnectedDevice().setPending(false);
                }

                for (int i = items.size(); i < controllerService.getConnectedDevice().getBrowseFolderCount(); i++) {
                    items.add(controllerService.getConnectedDevice().getBrowseFolder(i));
                }
                adapter.notifyDataSetChanged();

                // A slot count of -1 skips the end check and always asks for more. Otherwise, once
                // the group index reaches the slot count the list is complete and pending is
                // cleared instead.
                if ((controllerService.getConnectedDevice().getFolderSlot() != -1)
                        && controllerService.getConnectedDevice().getFolderGroup() >= controllerService.getConnectedDevice().getFolderSlot()) {
                    controllerService.getConnectedDevice().setPending(false);
                } else {
                    requestMoreItems();
                }

                // The list shows when the source value is not 0 and either the source is not in
                // state 2 or 4, or at least one folder slot exists. Otherwise the empty view
                // replaces it and the local items are dropped.
                if ((controllerService.getConnectedDevice().getSourceValue((byte) 65) != 0)
                        && (!(isUsbStateReady((byte) 65)) || (controllerService.getConnectedDevice().getFolderSlot() >= 1))) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    items.clear();
                    controllerService.getConnectedDevice().setPending(false);
                }
            } else { /* PADS Disconnected */
                items.clear();
                adapter.notifyDataSetChanged();
                // Marks that the next message 77 should reload the list or leave the screen,
                // depending on whether the device reconnected.
                loaded = true;
                startBluetoothConnectionCheck();
            }
        } else {
            // With no service or device there is nothing to browse, so the fragment returns to the
            // main screen.
            if (getActivity() != null) {
                ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar actionBar = getActionBarCompat();
        if (actionBar != null) {
            actionBar.setTitle(R.string.navigation_usb2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 14 is the one passed when a folder opens the file list. If the source is no
        // longer ready on return, the stale folders are dropped.
        if (requestCode == 14) {
            if (!isUsbStateReady((byte) 65)) {
                items.clear();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_media_list, container, false);

        // The adapter wraps the same items list, so rows appended later appear after
        // notifyDataSetChanged without creating a new adapter.
        adapter = new DeviceFolderAdapter(getActivity(), items, this);

        listView = view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        listView.setFastScrollEnabled(true);

        emptyView = view.findViewById(R.id.empty_file_list_view);
        return view;
    }

    @Override
    public void onDetach() {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();

        if (!((controllerService == null) || (controllerService.getConnectedDevice() == null))) {
            // Leaving while folders are still unfetched sends command 15 on 65/21 to the device.
            if (controllerService.getConnectedDevice().getFolderGroup() < controllerService.getConnectedDevice().getFolderSlot()) {
                controllerService.sendSppCommand(65,
                        21, 15);
            }
        }

        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();

        if (!((controllerService == null) || (controllerService.getConnectedDevice() == null))) {
            Intent intent = new Intent(getActivity(), DeviceUsb2FileListActivity.class);
            intent.putExtra("is_from_device_folder_activity_key", true);
            // The clicked position is stored on the shared device object rather than in the
            // intent, which only carries the from-folder flag.
            controllerService.getConnectedDevice().setBrowseIndex(position);

            // Started through the activity with code 14, the same code onActivityResult checks.
            getActivity().startActivityForResult(intent, 14);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LgxBoomBaseActivity mediaActivity = (LgxBoomBaseActivity) getActivity();
        // Dismisses any dialog left open by the message handling so it does not outlive the
        // screen.
        mediaActivity.dismissDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        // With a device present the list refreshes. Without a device, message 51 is queued on
        // fragmentHandler. With no service at all, nothing happens.
        if (controllerService != null) {
            if (controllerService.getConnectedDevice() != null) {
                refreshView();
            } else {
                Message msg = fragmentHandler.obtainMessage(51);
                fragmentHandler.sendMessage(msg);
            }
        }
    }
}
