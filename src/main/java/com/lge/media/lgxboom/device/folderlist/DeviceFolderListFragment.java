/*
 * Shows the connected Bluetooth device's folder list, fetched in chunks, and opens a file list
 * when a folder is tapped. updateView and onPadsChanged copy folders from the device into the
 * items list behind FolderListAdapter, then requestNextChunk asks for the next range while the
 * device's pending flag is clear. dispatchMessage reacts to service messages and reposts those it
 * does not end early. A change of codec type clears the list so it rebuilds from index 0.
 */
package com.lge.media.lgxboom.device.folderlist;

import android.app.Activity;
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
import com.lge.media.lgxboom.MainActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.SubActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.filelist.DeviceFileListActivity;
import com.lge.media.lgxboom.device.filelist.DeviceFileListActivityLandscape;

import java.util.ArrayList;
import java.util.List;

public class DeviceFolderListFragment extends BaseMusicFragment implements AdapterView.OnItemClickListener {
    private FolderListAdapter adapter = null;
    private TextView emptyView;
    private ListView listView;
    /**
     * Codec type the items belong to; since it starts at 16, any other codec type on the first
     * sync clears the list and the device's pending flag.
     */
    private byte mode = (byte) 16;
    /**
     * The same list instance is handed to FolderListAdapter, so changes here show after
     * notifyDataSetChanged.
     */
    private List<FolderItem> items = new ArrayList<>();

    public static DeviceFolderListFragment newInstance() {
        return new DeviceFolderListFragment();
    }

    /**
     * True only with a service and a connected device whose source value for this mode is 2 or 4;
     * any other value counts as unsupported.
     */
    private boolean isModeSupported(byte mode) {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        return controllerService != null && controllerService.getConnectedDevice() != null && (controllerService.getConnectedDevice().getSourceValue(mode) == 2 || controllerService.getConnectedDevice().getSourceValue(mode) == 4);
    }

    /**
     * Expects a non-null service, which both callers check first. The pending flag keeps one
     * request in flight: it is set before sending, and this fragment clears it when the offset
     * reaches the folder position, the mode is unsupported or the codec type changes.
     */
    private void requestNextChunk() {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService.getConnectedDevice() != null && isModeSupported(controllerService.getConnectedDevice().getCodecType()) && !controllerService.getConnectedDevice().isPending()) {
            int nextCount = controllerService.getConnectedDevice().getFolderOffset();
            // Requests when nothing has been fetched yet (offset 0), when the folder position is
            // -1, or while the offset is still below the folder position.
            if (nextCount == 0 || controllerService.getConnectedDevice().getFolderPosition() == -1 || nextCount < controllerService.getConnectedDevice().getFolderPosition()) {
                controllerService.getConnectedDevice().setPending(true);
                // The offset goes out as two big-endian bytes after a leading 2; example: offset
                // 300 gives {2, 1, 44}. Only the low 16 bits are sent.
                byte[] requestCount = new byte[]{(byte) 2, (byte) (nextCount >> 8), (byte) (nextCount & 255)};
                controllerService.sendSppData(controllerService.getConnectedDevice().getCodecType(), 21, 3, requestCount);
            }
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Any exception while handling is printed and the message is still reposted, so forwarding
        // never depends on handling succeeding.
        try {
            BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
            switch (msg.what) {
                case 51:
                    // Leaves for the main screen only while home is visible and the fragment is
                    // attached; onResume posts this code when the service has no device.
                    if (LgxBoomBaseActivity.isHomeVisible() && getActivity() != null) {
                        ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                    }
                    break;
                case 57:
                    // Closes this screen when home is visible or the panel is hidden, provided a
                    // device object is present and the fragment is attached.
                    if ((LgxBoomBaseActivity.isHomeVisible() || !LgxBoomBaseActivity.isPanelVisible()) && controllerService != null && controllerService.getConnectedDevice() != null && getActivity() != null) {
                        getActivity().finish();
                    }
                    break;
                case 62:
                    // Ignores updates for a codec type other than the connected device's current
                    // one.
                    if (msg.arg2 == controllerService.getConnectedDevice().getCodecType()) {
                        switch (msg.arg1) {
                            // arg1 values 0 and 4 resync the whole list from the device; 3 only
                            // redraws the existing rows.
                            case 0:
                                updateView();
                                break;
                            case 3:
                                this.adapter.notifyDataSetChanged();
                                break;
                            case 4:
                                updateView();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 77:
                    LgxBoomBaseActivity.cancelStateTimer();
                    ((LgxBoomBaseActivity) getActivity()).dismissDialog();
                    // loaded is set by updateView when it found the device disconnected; if the
                    // device is connected now the folders are reloaded, otherwise a dialog is
                    // shown and the main screen returns.
                    if (this.loaded) {
                        this.loaded = false;
                        if (controllerService.getConnectedDevice().isConnected()) {
                            onPadsChanged();
                            return;
                        }
                        showNotPossibleDialog();
                        ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                        return;
                    } else if (!controllerService.getConnectedDevice().isConnected()) {
                        showToastResource(R.string.convert_to_user_mode_guide_text);
                        if (getActivity() == null || !(getActivity() instanceof DeviceFolderListActivityLandscape)) {
                            ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                            return;
                        }
                        this.fragmentHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may be detached by the time the delayed task runs,
                                // hence the recheck.
                                if (getActivity() != null) {
                                    ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                                }
                            }
                        }, 1000);
                        return;
                    }
                    break;
                default:
                    break;
            }
            // Reached by every branch that did not return, so the code 77 paths that returned
            // above are not reposted.
            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
        } catch (Exception e) {
            e.printStackTrace();
            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
        }
    }

    /**
     * Appends only folders beyond those already held, so repeated calls after each chunk just grow
     * the list. Example: 20 items held and a device count of 35 add folders 20 to 34, then the
     * next chunk is requested.
     */
    public void onPadsChanged() {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            // On a codec change the held folders belong to the previous codec type, so the list
            // and the pending flag are reset and filling restarts at 0.
            if (this.mode != controllerService.getConnectedDevice().getCodecType()) {
                this.mode = controllerService.getConnectedDevice().getCodecType();
                this.items.clear();
                controllerService.getConnectedDevice().setPending(false);
            }
            for (int i = this.items.size(); i < controllerService.getConnectedDevice().getFolderItemCount(); i++) {
                this.items.add(controllerService.getConnectedDevice().getFolder(i));
            }
            this.adapter.notifyDataSetChanged();
            requestNextChunk();
        }
    }

    /**
     * No service or device returns to the main screen unless already there, a connected device
     * resyncs the list, and a disconnected one clears it and starts a connection check.
     */
    public void updateView() {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        int i;
        if (controllerService == null || controllerService.getConnectedDevice() == null) {
            if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
                ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
            }
        } else if (controllerService.getConnectedDevice().isConnected()) {
            if (this.mode != controllerService.getConnectedDevice().getCodecType()) {
                this.mode = controllerService.getConnectedDevice().getCodecType();
                this.items.clear();
                controllerService.getConnectedDevice().setPending(false);
            }
            // A shrunken device list is rebuilt rather than patched. Example: 10 held and a device
            // count of 8 clear the list, then folders 0 to 7 are added.
            if (this.items.size() > controllerService.getConnectedDevice().getFolderItemCount()) {
                this.items.clear();
            }
            for (i = 0; i < controllerService.getConnectedDevice().getFolderItemCount(); i++) {
                if (this.items.size() <= i) {
                    this.items.add(controllerService.getConnectedDevice().getFolder(i));
                } else if (!this.items.get(i).equals(controllerService.getConnectedDevice().getFolder(i))) {
                    this.items.set(i, controllerService.getConnectedDevice().getFolder(i));
                }
            }
            this.adapter.notifyDataSetChanged();
            // More remains while the folder position is -1 or the offset is below it; otherwise
            // the pending flag is cleared so a later chunk request is not blocked.
            if (controllerService.getConnectedDevice().getFolderPosition() == -1 || controllerService.getConnectedDevice().getFolderOffset() < controllerService.getConnectedDevice().getFolderPosition()) {
                requestNextChunk();
            } else {
                controllerService.getConnectedDevice().setPending(false);
            }
            // An unsupported mode or a folder position below 1 shows the empty view instead of the
            // list and drops the held items.
            if (!isModeSupported(controllerService.getConnectedDevice().getCodecType()) || (isModeSupported(controllerService.getConnectedDevice().getCodecType()) && controllerService.getConnectedDevice().getFolderPosition() < 1)) {
                this.listView.setVisibility(8);
                this.emptyView.setVisibility(0);
                this.items.clear();
                controllerService.getConnectedDevice().setPending(false);
                return;
            }
            this.listView.setVisibility(0);
            this.emptyView.setVisibility(8);
        } else {
            this.items.clear();
            this.adapter.notifyDataSetChanged();
            // Tells the code 77 branch of dispatchMessage to reload the folders if the device is
            // connected by then, or to leave if not.
            this.loaded = true;
            startBluetoothConnectionCheck();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        ActionBar actionBar = getActionBarCompat();
        if (actionBar != null && controllerService != null && controllerService.getConnectedDevice() != null) {
            actionBar.setTitle(controllerService.getConnectedDevice().getBluetoothName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        // Request 14 is the one onItemClick opens the file list with; if the codec type is
        // unsupported on return, the shown list is emptied.
        if (requestCode == 14 && controllerService != null && controllerService.getConnectedDevice() != null && !isModeSupported(controllerService.getConnectedDevice().getCodecType())) {
            this.items.clear();
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        // Only SubActivity hosts get a title; codec types 16, 48, 64 and 65 map to title numbers
        // 1, 3, 4 and 5, and any other type leaves the title unchanged.
        if ((activity instanceof SubActivity) && controllerService != null && controllerService.getConnectedDevice() != null) {
            switch (controllerService.getConnectedDevice().getCodecType()) {
                case 16:
                    ((LgxBoomBaseActivity) getActivity()).updateActionBarTitle(1);
                    return;
                case 48:
                    ((LgxBoomBaseActivity) getActivity()).updateActionBarTitle(3);
                    return;
                case 64:
                    ((LgxBoomBaseActivity) getActivity()).updateActionBarTitle(4);
                    return;
                case 65:
                    ((LgxBoomBaseActivity) getActivity()).updateActionBarTitle(5);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_media_list, container, false);
        this.adapter = new FolderListAdapter(getActivity(), this.items);
        this.listView = (ListView) rootView.findViewById(android.R.id.list);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setFastScrollEnabled(true);
        // emptyView is toggled by updateView rather than attached to the list with setEmptyView.
        this.emptyView = (TextView) rootView.findViewById(R.id.empty_file_list_view);
        return rootView;
    }

    @Override
    public void onDetach() {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (!(controllerService == null || controllerService.getConnectedDevice() == null)) {
            // An offset still below the folder position means chunk fetching had not finished, so
            // the device gets the command 21/15 before the fragment detaches.
            if (controllerService.getConnectedDevice().getFolderOffset() < controllerService.getConnectedDevice().getFolderPosition()) {
                controllerService.sendSppCommand(controllerService.getConnectedDevice().getCodecType(), 21, 15);
            }
        }
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            // The file list opens in the orientation variant matching the host activity.
            Intent intent = getActivity() instanceof DeviceFolderListActivityLandscape ? new Intent(getActivity(), DeviceFileListActivityLandscape.class) : new Intent(getActivity(), DeviceFileListActivity.class);
            if ((getActivity() instanceof DeviceFolderListActivity) || (getActivity() instanceof DeviceFolderListActivityLandscape)) {
                intent.putExtra("is_from_device_folder_activity_key", true);
            }
            // Stored on the device object, where FolderListAdapter reads it to highlight the row.
            controllerService.getConnectedDevice().setSelectedFolderIndex(position);
            // Started from the activity, so the result arrives in its onActivityResult, which
            // forwards it here.
            getActivity().startActivityForResult(intent, 14);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((LgxBoomBaseActivity) getActivity()).dismissDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService != null) {
            // With a device the list resyncs; with a service but no device, code 51 is posted so
            // dispatchMessage can return to the main screen. A missing service does nothing.
            if (controllerService.getConnectedDevice() != null) {
                updateView();
                return;
            }
            Message newMsg = this.fragmentHandler.obtainMessage(51);
            this.fragmentHandler.sendMessage(newMsg);
        }
    }
}
