/*
 * Shows the connected device's media as either a flat file list or a folder list, chosen by the
 * device's browse mode, and pages in more entries over SPP. Bluetooth events arrive in
 * dispatchMessage, which routes list events to updateView and a connection-check result to
 * onPadsChanged, then passes the message on through postMessage. Both refresh paths copy the
 * entries the device holds beyond what the local lists already have, notify the matching adapter,
 * and ask for the next page unless the device's pending flag shows a request is outstanding.
 * Tapping a file sends its id to the device. Tapping a folder opens the file list activity with
 * request code 14, whose result can empty the folder list.
 */
package com.lge.media.lgxboom.device.audiolist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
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
import com.lge.media.lgxboom.SubActivity;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.filelist.DeviceFileAdapter;
import com.lge.media.lgxboom.device.filelist.DeviceFileItem;
import com.lge.media.lgxboom.device.filelist.DeviceFileListActivity;
import com.lge.media.lgxboom.device.filelist.DeviceFileListActivityLandscape;
import com.lge.media.lgxboom.device.folderlist.FolderItem;
import com.lge.media.lgxboom.device.folderlist.FolderListAdapter;

import java.util.ArrayList;
import java.util.List;

public class DeviceAudioListFragment extends BaseMusicFragment
        implements AdapterView.OnItemClickListener {

    /**
     * Part of headerView. It is shown in file mode (browse mode 0) and hidden in folder mode.
     */
    View headerLayout;
    private DeviceFileAdapter fileAdapter = null;
    private FolderListAdapter folderAdapter = null;
    View headerView;
    /**
     * Browse mode the lists were last filled for. It is -1 until the first update, and any change
     * clears both lists.
     */
    private int lastMode = -1;
    /**
     * Codec type the lists belong to. When the device reports a different one, both lists are
     * emptied and the pending flag is reset.
     */
    private byte lastSourceType = 0x10;
    private ListView listView;
    private TextView emptyView;
    /**
     * Backing lists handed to the adapters in onCreateView. They are cleared and refilled in
     * place, never replaced, so the adapters keep showing them.
     */
    private List<DeviceFileItem> fileItems = new ArrayList<>();
    private List<FolderItem> folderItems = new ArrayList<>();

    public static DeviceAudioListFragment newInstance() {
        DeviceAudioListFragment fragment = new DeviceAudioListFragment();
        return fragment;
    }

    /**
     * True only with a connected device whose source value for the given type is 2 or 4. Any other
     * value, or a missing service or device, blocks page requests.
     */
    private boolean isSourceReady(byte sourceType) {
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        return (userData != null && userData.getConnectedDevice() != null && (userData.getConnectedDevice().getSourceValue(sourceType) == 2
                || userData.getConnectedDevice().getSourceValue(sourceType) == 4));
    }

    private void requestFileListPage() {
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        if (userData != null && userData.getConnectedDevice() != null && isSourceReady(userData.getConnectedDevice().getCodecType())
                && !userData.getConnectedDevice().isPending()) {
            int start = userData.getConnectedDevice().getFileOffset();
            // Start 0 always requests the first page; later starts only while the end count is
            // unknown (-1) or not yet reached.
            if (start == 0 || userData.getConnectedDevice().getFileFolderIndex() == -1
                    || (start < userData.getConnectedDevice().getFileFolderIndex())) {
                // Set before sending, so any later call sees the flag and skips a duplicate
                // request until something clears it.
                userData.getConnectedDevice().setPending(true);
                // list type followed by the start index as a big-endian 16-bit value
                byte[] body = new byte[]{3, (byte) (start >> 8), (byte) (start & 0xFF)};
                // Example: a file offset of 300 gives the body {3, 1, 44}. Only the low 16 bits of
                // the offset are sent.
                userData.sendSppData(userData.getConnectedDevice().getCodecType(), 21,
                        3, body);
            }
        }
    }

    /**
     * Folder counterpart of requestFileListPage: same readiness and pending checks, using the
     * folder offset, getFolderPosition as the count it compares against, and list type 2 in the
     * body.
     */
    private void requestFolderPage() {
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        if ((userData.getConnectedDevice() != null) && isSourceReady(userData.getConnectedDevice().getCodecType()) && !userData.getConnectedDevice().isPending()) {
            int start = userData.getConnectedDevice().getFolderOffset();
            // Offset 0 always asks for the first page. Later offsets ask only while the position
            // is -1 or still above the offset.
            boolean requestNeeded = start == 0;
            if (start != 0 && (userData.getConnectedDevice().getFolderPosition() == -1 ||
                    start < userData.getConnectedDevice().getFolderPosition())) {
                requestNeeded = true;
            }
            if (requestNeeded) {
                userData.getConnectedDevice().setPending(true);
                // list type followed by the start index as a big-endian 16-bit value
                byte[] body = new byte[]{2, (byte) (start >> 8), (byte) (start & 0xFF)};
                userData.sendSppData(userData.getConnectedDevice().getCodecType(), 21,
                        3, body);
            }
        }
    }

    /**
     * Handles a few message codes here, then passes every message on through postMessage, also
     * when handling throws. Only code 77 can return early and skip passing it on.
     */
    @Override
    public void dispatchMessage(Message msg) {
        try {
            BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
            switch (msg.what) {
                // Leaves for the main activity only while the home screen is visible.
                case 51:
                    if (LgxBoomBaseActivity.isHomeVisible()) {
                        if (getActivity() != null) {
                            ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                        }
                    }
                    break;
                case 57:
                    // Finishes the host when home is visible or the panel is hidden, and only
                    // while a device is connected.
                    if (LgxBoomBaseActivity.isHomeVisible() || !LgxBoomBaseActivity.isPanelVisible()) {
                        if (userData != null && userData.getConnectedDevice() != null && getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                    break;
                case 62:
                    // Only events whose arg2 matches the current codec type are handled; arg1
                    // selects the reaction.
                    if (msg.arg2 == userData.getConnectedDevice().getCodecType()) {
                        switch (msg.arg1) {
                            case 0:
                                updateView();
                                break;
                            case 4:
                                updateView();
                                // After refreshing, a source value of 0 for the current codec type
                                // closes the activity held in activityRef.
                                if (userData.getConnectedDevice().getSourceValue(userData.getConnectedDevice().getCodecType()) == 0
                                        && activityRef != null && activityRef.get() != null) {
                                    activityRef.get().finish();
                                }
                                break;
                            case 3:
                                // Sub-event 3 just redraws both adapters without copying new
                                // entries from the device.
                                this.folderAdapter.notifyDataSetChanged();
                                this.fileAdapter.notifyDataSetChanged();
                                break;
                            case 2:
                                updateView();
                                break;
                        }
                    }
                    break;
                case 77:
                    LgxBoomBaseActivity.cancelStateTimer();
                    ((LgxBoomBaseActivity) getActivity()).dismissDialog();
                    // loaded is set by updateView after it starts a connection check on a
                    // disconnected device. Here it is cleared, and the device's connection state
                    // picks between reloading through onPadsChanged and returning to the main
                    // activity.
                    if (loaded) {
                        loaded = false;
                        if (userData.getConnectedDevice().isConnected()) {
                            onPadsChanged();
                        } else {
                            showNotPossibleDialog();
                            ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                        }
                        return;
                    } else if (!userData.getConnectedDevice().isConnected()) {
                        showToastResource(R.string.convert_to_user_mode_guide_text);
                        ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
                        return;
                    }
                    break;
            }
            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
        } catch (Exception e) {
            e.printStackTrace();
            // Failures above are only logged, so the message is still passed on.
            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
        }
    }

    /**
     * Reload path called from dispatchMessage when a device is connected after a check. Like
     * updateView, it resets the lists on a codec or browse mode change. Unlike it, it fills only
     * the file list and requests a file page whatever the browse mode, and it touches no views
     * beyond the file adapter.
     */
    public void onPadsChanged() {
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        if (userData != null && userData.getConnectedDevice() != null) {
            if (this.lastSourceType != userData.getConnectedDevice().getCodecType()) {
                this.lastSourceType = userData.getConnectedDevice().getCodecType();
                this.folderItems.clear();
                this.fileItems.clear();
                userData.getConnectedDevice().setPending(false);
            }
            // A browse mode of -1 clears the lists on every call, so nothing builds up until the
            // device reports a mode.
            if (userData.getConnectedDevice().getBrowseMode() == -1
                    || this.lastMode != userData.getConnectedDevice().getBrowseMode()) {
                this.lastMode = userData.getConnectedDevice().getBrowseMode();
                this.fileItems.clear();
                this.folderItems.clear();
            }
            // Copies only entries past the local list's size, so repeated calls append new pages
            // without duplicates. For example, 20 local items and a device count of 50 add items
            // 20 to 49.
            for (int i = this.fileItems.size(); i < userData.getConnectedDevice().getFileItemCount();
                    i++) {
                this.fileItems.add(userData.getConnectedDevice().getFileItem(i));
            }
            fileAdapter.notifyDataSetChanged();
            requestFileListPage();
        }
    }

    /**
     * Main refresh. With a connected device, it syncs the lists, picks the file or folder layout
     * by browse mode and asks for the next page. With a disconnected device, it empties the lists
     * and starts a connection check. With no service or device, it returns to the main activity.
     */
    public void updateView() {
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        if (userData != null && userData.getConnectedDevice() != null) {
            if (userData.getConnectedDevice().isConnected()) {
                if (this.lastSourceType != userData.getConnectedDevice().getCodecType()) {
                    this.lastSourceType = userData.getConnectedDevice().getCodecType();
                    this.folderItems.clear();
                    this.fileItems.clear();
                    userData.getConnectedDevice().setPending(false);
                }
                if (userData.getConnectedDevice().getBrowseMode() == -1
                        || this.lastMode != userData.getConnectedDevice().getBrowseMode()) {
                    this.lastMode = userData.getConnectedDevice().getBrowseMode();
                    this.fileItems.clear();
                    this.folderItems.clear();
                }
                // Mode 0 shows files with the header and mode 1 shows folders without it. Every
                // mode other than -1 returns inside the switch, so the empty-view check below runs
                // only while the mode is -1.
                if (this.lastMode != -1) {
                    switch (userData.getConnectedDevice().getBrowseMode()) {
                        case 0:
                            for (int i = this.fileItems.size(); i < userData.getConnectedDevice()
                                    .getFileItemCount(); i++) {
                                this.fileItems.add(userData.getConnectedDevice().getFileItem(i));
                            }
                            this.fileAdapter.notifyDataSetChanged();
                            // Once the offset reaches a known count, the pending flag is cleared
                            // instead of requesting, which stops paging.
                            if (userData.getConnectedDevice().getFileFolderIndex() == -1 || userData.getConnectedDevice().getFileOffset() <
                                    userData.getConnectedDevice().getFileFolderIndex()) {
                                requestFileListPage();
                            } else {
                                userData.getConnectedDevice().setPending(false);
                            }
                            this.listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            headerLayout.setVisibility(View.VISIBLE);
                            ((TextView) headerView
                                    .findViewById(R.id.device_file_list_header_top_text))
                                    .setText("");
                            ((TextView) headerView
                                    .findViewById(R.id.device_file_list_middle_text)).setText(
                                    getString(R.string.running_time) + "\n" + userData.getConnectedDevice()
                                            .getClockTimeText());
                            // More than 1 uses the other_tracks text, exactly 1 uses one_track,
                            // and 0 or -1 leaves the count line blank.
                            if (userData.getConnectedDevice().getFileFolderIndex() > 0) {
                                String string;
                                if (userData.getConnectedDevice().getFileFolderIndex() > 1) {
                                    string = getActivity().getResources()
                                            .getString(R.string.other_tracks,
                                                    userData.getConnectedDevice().getFileFolderIndex());
                                } else {
                                    string = getActivity().getResources()
                                            .getString(R.string.one_track,
                                                    userData.getConnectedDevice().getFileFolderIndex());
                                }
                                ((TextView) headerView
                                        .findViewById(R.id.device_file_list_header_bottom_text))
                                        .setText(string);
                            } else {
                                ((TextView) headerView
                                        .findViewById(R.id.device_file_list_header_bottom_text))
                                        .setText("");
                            }
                            // The adapter is set on every refresh, so the list switches between
                            // file and folder content when the mode changes.
                            this.listView.setAdapter(this.fileAdapter);
                            return;
                        case 1:
                            for (int i = this.folderItems.size(); i < userData.getConnectedDevice().getFolderItemCount();
                                    i++) {
                                this.folderItems.add(userData.getConnectedDevice().getFolder(i));
                            }
                            this.folderAdapter.notifyDataSetChanged();
                            if (userData.getConnectedDevice().getFolderPosition() == -1 || (userData.getConnectedDevice().getFolderOffset() <
                                    userData.getConnectedDevice().getFolderPosition())) {
                                requestFolderPage();
                            } else {
                                userData.getConnectedDevice().setPending(false);
                            }
                            this.listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            headerLayout.setVisibility(View.GONE);
                            this.listView.setAdapter(this.folderAdapter);
                            return;
                        default:
                            return;
                    }
                }
                // Source values 0 and 1 hide the list and header and show the empty view instead.
                if (userData.getConnectedDevice().getSourceValue(userData.getConnectedDevice().getCodecType()) == 0
                        || userData.getConnectedDevice().getSourceValue(userData.getConnectedDevice().getCodecType()) == 1) {
                    headerLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                this.folderItems.clear();
                this.fileItems.clear();
                this.fileAdapter.notifyDataSetChanged();
                this.folderAdapter.notifyDataSetChanged();
                startBluetoothConnectionCheck();
                // Tells the code 77 branch of dispatchMessage that this fragment started the
                // check.
                loaded = true;
            }
        } else if (getActivity() != null) {
            ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        ActionBar actionBarCompat = getActionBarCompat();
        if (actionBarCompat != null && userData != null && userData.getConnectedDevice() != null) {
            actionBarCompat.setTitle(userData.getConnectedDevice().getFrameTag());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        // Code 14 comes back from the folder's file list opened in onItemClick, forwarded by
        // either host activity. If the source is no longer ready, the folder list is emptied.
        if (requestCode == 14) {
            if (userData != null && userData.getConnectedDevice() != null && !isSourceReady(
                    userData.getConnectedDevice().getCodecType())) {
                folderItems.clear();
                folderAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        if ((activity instanceof SubActivity) && userData != null && userData.getConnectedDevice() != null) {
            // Maps codec types 16, 48, 64 and 65 to action bar title indexes, only when hosted by
            // a SubActivity. Other codec types leave the title as it is.
            switch (userData.getConnectedDevice().getCodecType()) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_list, container, false);
        // Inflated without a parent so it can be added as the list header, which happens before
        // any adapter is set.
        this.headerView = inflater
                .inflate(R.layout.header_device_file_list, null, false);
        headerLayout = headerView.findViewById(R.id.header_device_file_list_layout);
        ImageView headerBackground = (ImageView) headerView.findViewById(R.id.header_background);
        Picasso.with(getActivity())
                .load(R.drawable.bt_music_img_function_cd)
                .fit().into((ImageView) headerView.findViewById(R.id.image_header));
        headerBackground.setBackgroundColor(0xFFCCCCCC);
        this.listView = (ListView) view.findViewById(android.R.id.list);
        this.listView.addHeaderView(this.headerView);
        // Both adapters wrap this fragment's own lists, which later updates fill in place.
        this.fileAdapter = new DeviceFileAdapter(getActivity(), fileItems);
        this.folderAdapter = new FolderListAdapter(getActivity(), folderItems);
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        // Without a connected device, no adapter or click listener is set here.
        if (userData != null && userData.getConnectedDevice() != null) {
            if (userData.getConnectedDevice().getBrowseMode() == 0) {
                headerLayout.setVisibility(View.VISIBLE);
                listView.setAdapter(fileAdapter);
            } else {
                headerLayout.setVisibility(View.GONE);
                listView.setAdapter(folderAdapter);
            }
            listView.setOnItemClickListener(this);
            listView.setFastScrollEnabled(true);
        }
        emptyView = (TextView) view.findViewById(R.id.empty_file_list_view);
        return view;
    }

    @Override
    public void onDetach() {
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        // Leaving while the file offset is still below the count sends a command to the device for
        // the current codec type.
        if (userData != null && userData.getConnectedDevice() != null && userData.getConnectedDevice().getFileOffset() <
                userData.getConnectedDevice().getFileFolderIndex()) {
            userData.sendSppCommand(userData.getConnectedDevice().getCodecType(), 21,
                    15);
        }
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BTControllerService speakerService = LgxBoomBaseActivity.getBluetoothService();
        if (speakerService != null && speakerService.getConnectedDevice() != null) {
            if (speakerService.getConnectedDevice().getBrowseMode() ==
                    0) {
                // position 0 is the list header
                if (position > 0 && speakerService.getConnectedDevice().getFileItem(
                        position - 1) != null) {
                    // The item's device id goes out as two big-endian bytes. For example, id 258
                    // becomes {1, 2}.
                    speakerService.sendSppData(speakerService.getConnectedDevice().getCodecType(),
                            10,
                            2,
                            new byte[]{(byte) (speakerService.getConnectedDevice().getFileItem(position - 1).getDeviceId()
                                    >> 8), (byte) (speakerService.getConnectedDevice()
                            .getFileItem(position - 1).getDeviceId() & 0xFF)});
                }
            } else if (speakerService.getConnectedDevice().getBrowseMode() ==
                    1) {
                Intent i;
                if (getActivity() instanceof DeviceAudioListActivityLandscape) {
                    i = new Intent(getActivity(),
                            DeviceFileListActivityLandscape.class);
                } else {
                    i = new Intent(getActivity(), DeviceFileListActivity.class);
                }
                if (getActivity() instanceof DeviceAudioListActivity
                        || getActivity() instanceof DeviceAudioListActivityLandscape) {
                    i.putExtra("is_from_device_folder_activity_key", true);
                }
                // The header takes position 0, so the folder index is the position minus one,
                // matching the file branch.
                speakerService.getConnectedDevice().setSelectedFolderIndex(position - 1);
                getActivity().startActivityForResult(i, 14);
            }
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
        BTControllerService userData = LgxBoomBaseActivity.getBluetoothService();
        if (userData != null) {
            if (userData.getConnectedDevice() != null) {
                updateView();
            } else {
                // With a service but no device, message 51 is sent instead of refreshing. Without
                // a service, nothing happens.
                fragmentHandler.sendMessage(
                        fragmentHandler.obtainMessage(51));
            }
        }
    }
}
