/*
 * Shows the files of the folder selected on the connected device as a list under a header, and
 * lets the user tap a file or ask to share one. refreshView reads that folder through the
 * Bluetooth service's connected device, fills the header, appends files not yet in the items list
 * it shares with the adapter, and asks for the next page with requestFolderPage. dispatchMessage
 * handles device messages by rerunning refreshView, redrawing rows or closing the screen, then
 * normally forwards them with postMessage. A row tap sends the file's id with command 0x0a, while
 * the row menu opens a dialog whose OK sends command 0x46. When the connection drops, the list is
 * emptied and loaded is set so a later message 77 reloads it.
 */
package com.lge.media.lgxboom.device.filelist;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.contentsharing.ContentSharingDialog;
import com.lge.media.lgxboom.device.folderlist.FolderItem;

import java.util.ArrayList;
import java.util.List;

public class DeviceFileListFragment extends BaseMusicFragment implements AdapterView.OnItemClickListener {

    /**
     * Built in onCreateView over this same items list, so rows appear only when items is appended
     * to and notifyDataSetChanged is called.
     */
    private DeviceFileAdapter adapter = null;
    /**
     * Only ever appended to, except when refreshView finds the device disconnected and clears it;
     * entry i matches file i of the folder.
     */
    private List<DeviceFileItem> items = new ArrayList<DeviceFileItem>();
    private View headerView;
    private TextView emptyView;
    private ListView listView;
    /**
     * Replaced by the connected device's codec type on each connected refreshView; message 57
     * closes the screen when the device's codec type no longer equals it.
     */
    private byte sourceId = 0x40;
    /**
     * Position read from the tag of the row whose menu was opened; -1 means no row, and
     * onMenuItemClick then skips the sharing dialog.
     */
    private int selectedPosition = -1;
    /**
     * Kept after onClick so messages 70 and 71 can update the sharing entry while the menu is
     * open.
     */
    private PopupMenu popupMenu;

    /**
     * fit() makes Picasso scale the drawable to the header ImageView; headerView only exists after
     * onCreateView, so this must not run earlier.
     */
    private void loadHeaderImage(int resId) {
        Picasso.with(getActivity()).load(resId).fit().into((ImageView) headerView.findViewById(R.id.image_header));

    }

    public static DeviceFileListFragment newInstance() {
        DeviceFileListFragment fragment = new DeviceFileListFragment();
        return fragment;
    }

    /**
     * Cancel action of the sharing dialog; it only closes the dialog.
     */
    private static void dismissUserPlaylistLimitDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * True only when the device reports 0x02 or 0x04 for the given value, and false with no
     * service or device; callers here pass the device's codec type.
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
     * The OK action of the content sharing dialog. It sends command 0x46
     * with a zero byte followed by the file id in big-endian order. For example, id 0x0123 is sent
     * as 00 01 23.
     */
    private void confirmContentSharing(DialogInterface dialog, int which) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            byte[] data = new byte[3];
            // selectedPosition comes from the row tag saved in onClick and is used directly as an
            // index into items.
            int fileId = items.get(selectedPosition).getDeviceId();
            data[0] = 0x00;
            data[1] = (byte) (fileId >> 8);
            data[2] = (byte) (fileId & 0xff);
            service.sendSppData(service.getConnectedDevice().getCodecType(), 0x46, 3, data);
        }
    }

    /**
     * Asks the device for another page of the selected folder, but only with a service and device
     * present, isSourceAvailable true for the codec type, demo mode off and a folder at the
     * selected index.
     */
    private void requestFolderPage() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            if (isSourceAvailable(service.getConnectedDevice().getCodecType())) {
                if (!service.getConnectedDevice().isDemoOn()) {
                    FolderItem item = service.getConnectedDevice().getFolder(
                            service.getConnectedDevice().getSelectedFolderIndex());
                    if (item != null) {
                        int folderId = item.getFolderId();

                        // The folder id must be 0 or not above the page count: with a page count
                        // of 3, ids 0 to 3 send a request and 4 sends nothing.
                        if (folderId == 0 || folderId <= item.getPageCount()) {
                            // Marked pending before the send; refreshView clears it once the
                            // folder id passes a known page count.
                            service.getConnectedDevice().setPending(true);
                            // Payload is 0x07, the selected folder index as two big-endian bytes,
                            // then the folder id the same way; index 300 with id 2 gives 07 01 2C
                            // 00 02.
                            byte[] data = new byte[5];
                            data[0] = 0x07;
                            data[1] = (byte) (service.getConnectedDevice().getSelectedFolderIndex() >> 8);
                            data[2] = (byte) (service.getConnectedDevice().getSelectedFolderIndex() & 0xff);
                            data[3] = (byte) (folderId >> 8);
                            data[4] = (byte) (folderId & 0xff);
                            service.sendSppData(service.getConnectedDevice().getCodecType(), 0x15, 5, data);
                        }
                    }
                }
            }
        }
    }

    /**
     * OK sends the request for the row in selectedPosition through confirmContentSharing; Cancel
     * only closes the dialog.
     */
    private void showContentSharingDialog() {
        createContentDialog(getString(R.string.contentsharing_title),
                getString(R.string.contentsharing_question), new DialogOption(R.string.ok, (dialog1,
                        which) -> DeviceFileListFragment.this.confirmContentSharing(dialog1, which)),
                new DialogOption(R.string.cancel, (dialog2, which) -> dismissUserPlaylistLimitDialog(dialog2, which)))
                .show();
    }

    /**
     * Enables the sharing entry only while the device is not locked; nothing changes if no menu
     * has been opened yet or no device is connected.
     */
    private void updateShareMenuItem() {
        if (popupMenu != null) {
            MenuItem item = popupMenu.getMenu().findItem(R.id.contentsharing);
            BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
            if (item != null && service != null && service.getConnectedDevice() != null) {
                item.setEnabled((!service.getConnectedDevice().isLocked())
                        && (!service.getConnectedDevice().isLocked()));
            }
        }
    }

    @Override
    public void dispatchMessage(Message message) {
        // Without a device the message is still forwarded, and the screen goes back to the main
        // activity when home is visible.
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            postMessage(message.what, message.arg1, message.arg2, message.obj, message.getData());
            if (LgxBoomBaseActivity.isHomeVisible() && getActivity() != null) {
                ((LgxBoomBaseActivity) getActivity()).returnToMainActivity();
            }
            return;
        }

        // Read once for all cases; only case 62 uses it.
        FolderItem item = service.getConnectedDevice().getFolder(service.getConnectedDevice()
                .getSelectedFolderIndex());
        // Any exception thrown while handling is printed and the message is still forwarded from
        // the catch block.
        try {
            switch (message.what) {
                // Ignored while home is hidden and an NFC switch is pending; otherwise the
                // activity finishes when the device's codec type differs from sourceId.
                case 57:
                    if (!LgxBoomBaseActivity.isHomeVisible() && LgxBoomBaseActivity.isNfcSwitchPending()) {
                        break;
                    }

                    if (service.getConnectedDevice() != null && sourceId != service.getConnectedDevice().getCodecType()) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                    break;
                // Messages 70 and 71 re-evaluate whether the open menu's sharing entry is enabled.
                case 70:
                case 71:
                    updateShareMenuItem();
                    break;
                case 0x4C:
                    // The speaker took the sharing request: its progress shows until it is
                    // cancelled.
                    if (message.arg1 == 0) {
                        ContentSharingDialog.newInstance().show(getActivity().getSupportFragmentManager(), "content_sharing_dialog");
                    }
                    break;
                // With no selected folder, pending is cleared and the hosting activity finished.
                // Otherwise only messages whose arg2 equals the current codec type count: arg1 1
                // or 4 rebuild through refreshView, 3 just redraws existing rows, and any other
                // value does nothing.
                case 62:
                    if (item == null) {
                        service.getConnectedDevice().setPending(false);
                        if (activityRef != null && activityRef.get() != null) {
                            activityRef.get().finish();
                        }
                        postMessage(message.what, message.arg1, message.arg2, message.obj, message.getData());
                    } else {
                        if (message.arg2 == service.getConnectedDevice().getCodecType()) {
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
                    }
                    break;
                // The state timer and any dialog are cleared first. If refreshView earlier found
                // the device disconnected and set loaded, a reconnected device reloads through
                // onPadsChanged and a still-missing connection goes to the main activity; both
                // return without forwarding.
                case 77:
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
                        // Still connected and no reload pending: break leaves the switch, so the
                        // message is forwarded.
                        if (service.getConnectedDevice().isConnected()) {
                            break;
                        } else {
                            // Disconnected with no reload pending: a toast shows, then the main
                            // activity returns, after 1000 ms inside the landscape activity and at
                            // once elsewhere; the message is not forwarded.
                            showToastResource(R.string.convert_to_user_mode_guide_text);
                            if (getActivity() != null && getActivity() instanceof DeviceFileListActivityLandscape) {
                                fragmentHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Checked again because the fragment may no longer have an
                                        // activity when the delayed task runs.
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
            // Reached after every case that breaks; the cases that return above skip it.
            postMessage(message.what, message.arg1, message.arg2, message.obj, message.getData());
        } catch (Exception e) {
            e.printStackTrace();
            postMessage(message.what, message.arg1, message.arg2, message.obj, message.getData());
        }
    }

    /**
     * Appends the folder's files beyond those already listed, redraws, then asks for the next
     * page; with no folder, requestFolderPage is still called and sends nothing.
     */
    public void onPadsChanged() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service == null || service.getConnectedDevice() == null) {
            return;
        }
        FolderItem item = service.getConnectedDevice().getFolder(service.getConnectedDevice()
                .getSelectedFolderIndex());
        if (item != null) {
            // Starting at items.size() adds only new files: with 20 listed and a file count of 35,
            // files 20 to 34 are added. A smaller file count removes nothing.
            for (int i = items.size(); i < item.getFileCount(); i++) {
                items.add(item.getFile(i));
            }
            adapter.notifyDataSetChanged();
        }
        requestFolderPage();
    }

    /**
     * Rebuilds header and list from the connected device and continues paging; without a service
     * it goes to the main activity, and with a lost connection it empties the list and starts the
     * connection check.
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
            // Keeps sourceId equal to the device's codec type so message 57 compares against what
            // is shown.
            if (sourceId != service.getConnectedDevice().getCodecType()) {
                sourceId = service.getConnectedDevice().getCodecType();
            }
            int resId;
            // Header image chosen by sourceId: 16 and 48 each have their own drawable, and any
            // other value uses the usb one.
            switch (sourceId) {
                case 16:
                    resId = R.drawable.bt_music_img_function_cd;
                    break;
                case 48:
                    resId = R.drawable.bt_music_img_function_microsd;
                    break;
                default:
                    resId = R.drawable.bt_music_img_function_usb;
                    break;
            }
            loadHeaderImage(resId);

            // The selected index must lie from 0 up to, but not including, the folder position;
            // outside that range nothing on screen changes.
            if (service.getConnectedDevice().getSelectedFolderIndex() > -1
                    && service.getConnectedDevice().getSelectedFolderIndex() < service.getConnectedDevice()
                            .getFolderPosition()) {
                FolderItem item = service.getConnectedDevice().getFolder(
                        service.getConnectedDevice().getSelectedFolderIndex());
                if (item != null) {
                    getActionBarCompat().setTitle(item.getTitle());
                    ((TextView) headerView.findViewById(R.id.device_file_list_header_top_text)).setText(item
                            .getTitle());
                    ((TextView) headerView.findViewById(R.id.device_file_list_middle_text)).setText(item.getPath());
                    String countText;
                    // Counts above 1 use the plural string; 0 and 1 both use the singular one.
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

                    // Paging stops, with pending cleared, once the folder id exceeds a known page
                    // count. A page count of -1 always reaches requestFolderPage, which then sends
                    // only while the folder id is 0.
                    if (item.getPageCount() != -1 && item.getFolderId() > item.getPageCount()) {
                        service.getConnectedDevice().setPending(false);
                    } else {
                        requestFolderPage();
                    }

                    // The list shows when the source value is non-zero and either it is not 0x02
                    // or 0x04 or the count is at least 1. With 0x02 and a count of 0 the empty
                    // view shows, and a value of 0 always shows it.
                    if (service.getConnectedDevice().getSourceValue(service.getConnectedDevice().getCodecType()) != 0
                            && (!isSourceAvailable(service.getConnectedDevice().getCodecType()) || item
                                    .getCurrentIndex() >= 1)) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A valid index without a folder clears pending and ends the hosting activity.
                    service.getConnectedDevice().setPending(false);
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().finish();
                    }
                }
            }
        } else {
            // Setting loaded makes the next message 77 take the reload path instead of the toast
            // path.
            items.clear();
            adapter.notifyDataSetChanged();
            loaded = true;
            startBluetoothConnectionCheck();
        }
    }

    @Override
    public void onClick(View v) {
        // A new menu is built on each click; the sharing entry is updated before show so it opens
        // in the right enabled state.
        popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.getMenuInflater().inflate(R.menu.item_device_file_list, popupMenu.getMenu());
        Object tag = v.getTag(R.id.TAG_MEDIA_LIST_POSITION);
        // Rows without a position tag give -1, which onMenuItemClick treats as no selection.
        selectedPosition = tag != null ? (Integer) tag : -1;
        updateShareMenuItem();
        popupMenu.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_media_list, container, false);
        headerView = inflater.inflate(R.layout.header_device_file_list, null, false);
        ImageView headerImageView = (ImageView) headerView.findViewById(R.id.header_background);

        listView = (ListView) fragmentView.findViewById(android.R.id.list);
        adapter = new DeviceFileAdapter(getActivity(), items, this);
        // The header is added before setAdapter, which older ListView versions require; it takes
        // position 0, so file rows start at position 1.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);
        listView.setFastScrollEnabled(true);

        emptyView = (TextView) fragmentView.findViewById(R.id.empty_file_list_view);
        // Opaque light grey behind the header image.
        headerImageView.setBackgroundColor(0xffcccccc);
        return fragmentView;
    }

    @Override
    public void onDetach() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // While the folder id is at most the page count, paging is unfinished, and command 0x15
        // with 0x0f is sent before the fragment detaches.
        if (service != null && service.getConnectedDevice() != null) {
            FolderItem item = service.getConnectedDevice().getFolder(service.getConnectedDevice()
                    .getSelectedFolderIndex());
            if (item != null && item.getFolderId() <= item.getPageCount()) {
                service.sendSppCommand(service.getConnectedDevice().getCodecType(), 0x15, 0x0f);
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
        FolderItem item = service.getConnectedDevice().getFolder(service.getConnectedDevice()
                .getSelectedFolderIndex());
        if (item != null) {
            // Position 0 is the header, so position 1 maps to file 0. The file's device id goes
            // out as two big-endian bytes with command 0x0a: id 0x0203 becomes 02 03.
            if (position > 0) {
                if (item.getFile(position - 1) != null) {
                    byte[] data = new byte[2];
                    data[0] = (byte) (item.getFile(position - 1).getDeviceId() >> 8);
                    data[1] = (byte) (item.getFile(position - 1).getDeviceId() & 0xff);
                    service.sendSppData(service.getConnectedDevice().getCodecType(), 0x0a, 2, data);
                }
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The dialog opens only when the menu came from a tagged row; the base handler runs either
        // way.
        if (selectedPosition >= 0) {
            showContentSharingDialog();
        }
        return super.onMenuItemClick(item);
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
        // refreshView is called only with a device present, so resuming without one does not send
        // the user to the main activity from here.
        if (service != null && service.getConnectedDevice() != null) {
            refreshView();
        }
    }

}
