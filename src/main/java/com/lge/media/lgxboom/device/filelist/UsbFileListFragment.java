/*
 * Lists the files of the folder the connected device is browsing, in the same way as
 * DeviceFileListFragment, but keyed by the browse folder and browse index and sending with the
 * fixed value 65 instead of the device's codec type. refreshView fills the header and appends new
 * files into the items list it shares with FolderListAdapter, and requestFolderPage asks for
 * further pages until the folder id passes the page count. dispatchMessage reruns or redraws on
 * message 62 and handles a lost connection on 77. Tapping a row sends that file's id with command
 * 0x0a; there is no row menu or sharing dialog.
 */
package com.lge.media.lgxboom.device.filelist;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.folderlist.FolderItem;

import java.util.ArrayList;
import java.util.List;

public class UsbFileListFragment extends BaseMusicFragment implements AdapterView.OnItemClickListener {

    /**
     * Built in onCreateView over items; rows appear when items is appended to and
     * notifyDataSetChanged is called.
     */
    private FolderListAdapter adapter = null;
    /**
     * Only appended to; cleared when the device disconnects or when message 62 finds no browse
     * folder.
     */
    private List<DeviceFileItem> items = new ArrayList<DeviceFileItem>();
    private View headerView;
    private TextView emptyView;
    private ListView listView;

    public static UsbFileListFragment newInstance() {
        UsbFileListFragment fragment = new UsbFileListFragment();
        return fragment;
    }

    /**
     * True only for a reported value of 0x02 or 0x04, and false without a service or device.
     */
    private boolean isSourceAvailable(byte sourceId) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            return service.getConnectedDevice().getSourceValue(sourceId) == 0x02
                    || service.getConnectedDevice().getSourceValue(sourceId) == 0x04;
        } else {
            return false;
        }
    }

    /**
     * Requests the next page of the browse folder when value 65 is available, demo mode is off and
     * a folder exists at the browse index.
     */
    private void requestFolderPage() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service.getConnectedDevice() != null) {
            if (isSourceAvailable((byte) 65)) {
                if (!service.getConnectedDevice().isDemoOn()) {
                    FolderItem item = service.getConnectedDevice().getBrowseFolder(
                            service.getConnectedDevice().getBrowseIndex());
                    if (item != null) {
                        int folderId = item.getFolderId();

                        // The folder id must be 0 or at most the page count: with a page count of
                        // 5, ids 0 to 5 send and 6 does not.
                        if (folderId == 0 || folderId <= item.getPageCount()) {
                            // Pending is set before the send and cleared by refreshView once
                            // paging ends.
                            service.getConnectedDevice().setPending(true);
                            // Bytes are 0x07, the browse index high and low, then the folder id
                            // high and low; browse index 2 with id 1 gives 07 00 02 00 01.
                            byte[] data = new byte[5];
                            data[0] = 0x07;
                            data[1] = (byte) (service.getConnectedDevice().getBrowseIndex() >> 8);
                            data[2] = (byte) (service.getConnectedDevice().getBrowseIndex() & 0xff);
                            data[3] = (byte) (folderId >> 8);
                            data[4] = (byte) (folderId & 0xff);
                            service.sendSppData(65, 0x15, 5, data);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void dispatchMessage(Message message) {
        // Without a device the message is forwarded, and the main activity returns when home is
        // visible.
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            postMessage(message.what, message.arg1, message.arg2, message.obj, message.getData());
            if (LgxBoomBaseActivity.isHomeVisible() && getActivity() != null) {
                ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
            }
            return;
        }

        // Read once up front; only case 62 uses it.
        FolderItem item = service.getConnectedDevice().getBrowseFolder(service.getConnectedDevice()
                .getBrowseIndex());
        try {
            switch (message.what) {
                case 62:
                    // With no browse folder, the list is emptied, pending cleared and the activity
                    // finished; break then forwards the message.
                    if (item == null) {
                        items.clear();
                        service.getConnectedDevice().setPending(false);
                        getActivity().finish();
                    } else {
                        // Only messages with arg2 equal to 65 are handled: arg1 1 or 4 rebuild
                        // through refreshView, and 3 redraws rows. This branch always returns, so
                        // these messages are not forwarded.
                        if (message.arg2 == 65) {
                            switch (message.arg1) {
                                case 1:
                                case 4:
                                    refreshView();
                                    break;
                                case 3:
                                    adapter.notifyDataSetChanged();
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    }
                    break;
                case 77:
                    // The state timer and any dialog are cleared first. After refreshView saw a
                    // disconnect and set loaded, a reconnected device reloads through
                    // onPadsChanged and a missing connection goes to the main activity; neither
                    // forwards the message.
                    LgxBoomBaseActivity.cancelStateTimer();
                    ((LgxBoomBaseActivity) getActivity()).dismissDialog();
                    if (loaded) {
                        loaded = false;
                        if (service.getConnectedDevice().isConnected()) {
                            onPadsChanged();
                        } else {
                            LgxBoomBaseActivity.cancelStateTimer();
                            ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                        }
                        return;
                    } else {
                        // Connected with no reload pending: break leaves the switch, so the
                        // message is forwarded.
                        if (service.getConnectedDevice().isConnected()) {
                            break;
                        } else {
                            // Disconnected: a toast shows, then the main activity returns, after
                            // 1000 ms inside DeviceUsb2FileListActivity and at once elsewhere.
                            showToastResource(R.string.convert_to_user_mode_guide_text);
                            if (getActivity() != null && getActivity() instanceof DeviceUsb2FileListActivity) {
                                fragmentHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Checked again since the activity may be gone when the
                                        // delayed task runs.
                                        if (getActivity() != null) {
                                            ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                                        }
                                    }
                                }, 1000);

                            } else {
                                ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                            }
                            return;
                        }
                    }
                default:
                    break;
            }
            // Forwarded after every case that breaks; the catch block below also forwards when
            // handling throws.
            postMessage(message.what, message.arg1, message.arg2, message.obj, message.getData());
        } catch (Exception e) {
            e.printStackTrace();
            postMessage(message.what, message.arg1, message.arg2, message.obj, message.getData());
        }

    }

    /**
     * Appends files beyond those listed, redraws and requests the next page; message 77 calls it
     * when the device is connected again.
     */
    public void onPadsChanged() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            return;
        }
        FolderItem item = service.getConnectedDevice().getBrowseFolder(service.getConnectedDevice()
                .getBrowseIndex());
        if (item != null) {
            // Counting up from items.size(): with 10 listed and a file count of 25, files 10 to 24
            // are added; a lower count removes nothing.
            for (int i = items.size(); i < item.getFileCount(); i++) {
                items.add(item.getFile(i));
            }
            adapter.notifyDataSetChanged();
        }
        requestFolderPage();
    }

    /**
     * Rebuilds header and list for the browse folder. Without a service it goes to the main
     * activity, and with a lost connection it empties the list and sets loaded for the next
     * message 77.
     */
    public void refreshView() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            if (getActivity() != null) {
                ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
            }
            return;
        }
        if (service.getConnectedDevice().isConnected()) {
            // The browse index must run from 0 up to, but not including, the folder slot;
            // otherwise, or with no folder at that index, nothing changes.
            if (service.getConnectedDevice().getBrowseIndex() > -1
                    && service.getConnectedDevice().getBrowseIndex() < service.getConnectedDevice()
                            .getFolderSlot()) {
                FolderItem item = service.getConnectedDevice().getBrowseFolder(
                        service.getConnectedDevice().getBrowseIndex());
                if (item != null) {
                    getActionBarCompat().setTitle(item.getTitle());
                    ((TextView) headerView.findViewById(R.id.device_file_list_header_top_text)).setText(item
                            .getTitle());
                    ((TextView) headerView.findViewById(R.id.device_file_list_middle_text)).setText(item.getPath());
                    String countText;
                    // Counts above 1 use the plural string; 0 and 1 use the singular one.
                    if (item.getCurrentIndex() > 1) {
                        countText = getActivity().getResources().getString(R.string.other_songs,
                                item.getCurrentIndex());
                    } else {
                        countText = getActivity().getResources().getString(R.string.one_song,
                                item.getCurrentIndex());
                    }
                    ((TextView) headerView.findViewById(R.id.device_file_list_header_bottom_text)).setText(countText);

                    for (int i = items.size(); i < item.getFileCount(); i++) {
                        items.add(item.getFile(i));
                    }
                    adapter.notifyDataSetChanged();

                    // A known page count (not -1) that the folder id exceeds ends paging and
                    // clears pending; otherwise another page is requested.
                    if (item.getPageCount() != -1 && item.getFolderId() > item.getPageCount()) {
                        service.getConnectedDevice().setPending(false);
                    } else {
                        requestFolderPage();
                    }

                    // The list shows when value 65 is non-zero and either the codec type's value
                    // is not 0x02 or 0x04 or the count is at least 1; otherwise the empty view
                    // shows.
                    if (service.getConnectedDevice().getSourceValue((byte) 65) != 0
                            && (!isSourceAvailable(service.getConnectedDevice().getCodecType()) || item
                                    .getCurrentIndex() >= 1)) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            items.clear();
            adapter.notifyDataSetChanged();
            loaded = true;
            startBluetoothConnectionCheck();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_media_list, container, false);
        headerView = inflater.inflate(R.layout.header_device_file_list, null, false);
        ImageView headerImageView = (ImageView) headerView.findViewById(R.id.header_background);

        listView = (ListView) fragmentView.findViewById(android.R.id.list);
        adapter = new FolderListAdapter(getActivity(), items, this);
        // The header is added before setAdapter, as older ListView versions require, and it takes
        // position 0.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);
        listView.setFastScrollEnabled(true);

        emptyView = (TextView) fragmentView.findViewById(R.id.empty_file_list_view);
        // The header always uses the usb drawable, scaled by Picasso to fit the ImageView.
        Picasso.with(getActivity()).load(R.drawable.bt_music_img_function_usb).fit().into((ImageView) headerView.findViewById(R.id.image_header));
        headerImageView.setBackgroundColor(0xffcccccc);
        return fragmentView;
    }

    @Override
    public void onDetach() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // While the folder id is at most the page count, paging is unfinished, and command 0x15
        // with 0x0f is sent for value 65 before detaching.
        if (service != null && service.getConnectedDevice() != null) {
            FolderItem item = service.getConnectedDevice().getBrowseFolder(service.getConnectedDevice()
                    .getBrowseIndex());
            if (item != null && item.getFolderId() <= item.getPageCount()) {
                service.sendSppCommand(65, 0x15, 0x0f);
            }
        }
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            return;
        }
        FolderItem item = service.getConnectedDevice().getBrowseFolder(service.getConnectedDevice()
                .getBrowseIndex());
        if (item != null) {
            // Position 0 is the header; position n sends the id of file n-1 as two big-endian
            // bytes with command 0x0a, so id 0x0105 goes out as 01 05.
            if (position > 0) {
                byte[] data = new byte[2];
                data[0] = (byte) (item.getFile(position - 1).getDeviceId() >> 8);
                data[1] = (byte) (item.getFile(position - 1).getDeviceId() & 0xff);
                service.sendSppData(65, 0x0a, 2, data);
            }
        }
    }

    @Override
    public void onPause() {
        // Closes any dialog the activity is showing when the fragment leaves the foreground.
        super.onPause();
        ((LgxBoomBaseActivity) getActivity()).dismissDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // Refreshes only with a device present, so resuming without one does not itself trigger
        // the return to the main activity.
        if (service != null && service.getConnectedDevice() != null) {
            refreshView();
        }
    }

}
