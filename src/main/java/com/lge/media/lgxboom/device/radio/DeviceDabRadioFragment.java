/*
 * Shows a connected speaker's DAB radio state: while the device reports scan state 0 it shows scan
 * progress, otherwise the current service and a list of stored presets. Device updates arrive as
 * messages in dispatchMessage. Message 61 either refreshes the scan view, shows the scan result
 * and schedules a reload, patches changed presets in place, or reloads the whole list through
 * onPadsChanged, now or after a scheduled poll. The `presets` list is shared with PresetAdapter,
 * so every rebuild goes through that one list. Taps on rows, buttons and dialogs send numbered
 * commands to the device through BTControllerService.
 */
package com.lge.media.lgxboom.device.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MediaApplication;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DeviceDabRadioFragment extends BaseMusicFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "DeviceDabRadioFragment";

    @BindView(R.id.layout_dab_scan) LinearLayout layoutDabScan;
    @BindView(R.id.layout_dab_normal) LinearLayout layoutDabNormal;
    @BindView(R.id.txt_dab_scan_progress) TextView txtViewScanProgress;
    @BindView(R.id.txt_dab_scan_result) TextView txtViewScanResult;
    @BindView(R.id.progress_dab_scan) ProgressBar progressBarDabScan;

    @BindView(R.id.txt_total_preset) TextView txtViewTotalPreset;
    @BindView(R.id.txt_no_preset) TextView txtViewNoPreset;
    @BindView(R.id.btn_clear_preset) Button btnPresetClear;
    @BindView(R.id.list_preset) ListView listViewPreset;

    @BindView(R.id.txt_service_name) TextView txtViewServiceName;
    @BindView(R.id.txt_pty_name) TextView txtViewPtyName;
    @BindView(R.id.btn_store_preset) Button btnStorePreset;

    private Unbinder unbinder;

    private PresetAdapter presetAdapter = null;
    /**
     * The same list instance that PresetAdapter reads, so it is only changed in place (clear, add,
     * set) and never reassigned; each change is followed by notifyDataSetChanged so the ListView
     * redraws.
     */
    private List<RadioPreset> presets = new ArrayList<>();
    /**
     * Holds the most recent poll scheduled in dispatchMessage. It is replaced, never set back to
     * null, so it may still refer to a poll that has already run.
     */
    private io.reactivex.disposables.Disposable pollSubscription;
    /**
     * Set to true by state-0 messages and cleared only in onScanPoll. Non-zero messages that
     * arrive in between take the scan-result branch instead of the preset-compare branch.
     */
    private boolean scanning = false;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public static DeviceDabRadioFragment newInstance() {
        DeviceDabRadioFragment f = new DeviceDabRadioFragment();
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host to be an LgxBoomBaseActivity; any other host throws
        // ClassCastException here.
        super.onAttach(activity);
        ((LgxBoomBaseActivity) getActivity()).updateActionBarTitle(12);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves the menu empty unless the checks below add the scan item again,
        // which includes the case where no device is connected.
        menu.clear();

        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            // The scan item is offered only while the scan state is not 0, the state
            // updateScanState draws as the scanning layout. updateScanState invalidates the menu
            // on every update, so this check runs again after each change.
            if (controllerService.getConnectedDevice().getDabScanState() != 0) {
                inflater.inflate(R.menu.ab_dab, menu);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dab_radio, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The adapter gets the shared `presets` list, so later edits to that list show up after
        // notifyDataSetChanged without building a new adapter.
        presetAdapter = new PresetAdapter(activityRef.get(), presets, this);
        listViewPreset.setAdapter(presetAdapter);
        listViewPreset.setOnItemClickListener(this);
        listViewPreset.setFastScrollEnabled(true);
        // With the empty view set, txtViewNoPreset replaces the list whenever `presets` is empty.
        listViewPreset.setEmptyView(txtViewNoPreset);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Message 61 is ignored while MediaApplication.isForeground() is false, so a full reload
        // here brings the list up to date after time spent in the background.
        onPadsChanged();
    }

    @Override
    public void dispatchMessage(Message msg) {
        // A null controller service or current device throws NullPointerException inside this
        // block. It is caught below, so the rest of the case, including handleMessage, is skipped
        // for that message.
        try {
            BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();

            switch (msg.what) {
                case 61:
                    // In the background the whole case is skipped, handleMessage included;
                    // onResume reloads the list later.
                    if (MediaApplication.isForeground()) {
                        if (controllerService.getConnectedDevice().getDabScanState() == 0) {
                            updateScanState();
                            scanning = true;
                        } else {
                            // The first non-zero state after a scan lands here. It shows the
                            // result count and schedules onScanPoll, which reloads the presets and
                            // then clears `scanning`.
                            if (scanning) {
                                txtViewScanResult.setText(getString(R.string.scan_result,
                                        controllerService.getConnectedDevice().getDabScanResultCount()));
                                txtViewScanResult.setVisibility(View.VISIBLE);
                                // delay 2 seconds
                                if (pollSubscription != null) {
                                    // The previous poll is handed to `disposables` before a new
                                    // one is stored, so pollSubscription only ever tracks the
                                    // newest.
                                    disposables.remove(pollSubscription);
                                }
                                pollSubscription = io.reactivex.Observable.timer(2000L, TimeUnit.MILLISECONDS)
                                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                        .subscribe((io.reactivex.functions.Consumer<Long>) l -> onScanPoll(l));
                                disposables.add(pollSubscription);
                            } else {
                                // When the counts already match, only entries whose fm, channel or
                                // name differ are replaced, followed by one redraw, instead of
                                // rebuilding the whole list.
                                if (controllerService.getConnectedDevice().getRadioStationCount() == presets.size()) {
                                    for (int i = 0; i < controllerService.getConnectedDevice().getRadioStationCount(); i++) {
                                        if (i < presets.size() && !presets.get(i).equals(
                                                controllerService.getConnectedDevice().getRadioStation(i))) {
                                            presets.set(i, controllerService.getConnectedDevice().getRadioStation(i));
                                        }
                                    }
                                    presetAdapter.notifyDataSetChanged();
                                    updateScanState();
                                } else {
                                    if (pollSubscription != null) {
                                        disposables.remove(pollSubscription);
                                    }

                                    // A reload happens at once when the device count is a multiple
                                    // of 5 or is less than 5 ahead of the local list. For example,
                                    // local 3 and device 7 gives 7 % 5 = 2 and 7 - 3 = 4 < 5, so
                                    // it reloads now. Local 0 and device 12 gives 2 and 12, so the
                                    // reload waits for onPresetPoll. Local 0 and device 10 gives
                                    // 10 % 5 = 0, so it reloads now.
                                    if ((controllerService.getConnectedDevice().getRadioStationCount() % 5 == 0)
                                            || (controllerService.getConnectedDevice().getRadioStationCount() - presets.size()) < 5) {
                                        onPadsChanged();
                                    } else {
                                        // This poll is stored in the same field as the scan poll,
                                        // so a preset-count change replaces any poll still
                                        // pending.
                                        pollSubscription = io.reactivex.Observable.timer(500L, TimeUnit.MILLISECONDS)
                                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                                .subscribe((io.reactivex.functions.Consumer<Long>) l -> onPresetPoll(l));
                                        disposables.add(pollSubscription);
                                    }
                                }
                            }
                        }
                        // After the DAB-specific handling, message 61 still goes to the shared
                        // base handler, just as every other message does in the default branch.
                        postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    }
                    break;
                case 74:
                    // The speaker's answer to a preset save, clear or delete: its text as a toast, then passed on.
                    showToast(controllerService.getConnectedDevice().getPresetMessage());
                default:
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    break;
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
        disposables.clear();
    }

    @Override
    public void onDestroyView() {
        // unbind nulls every bound view field and detaches the four click listeners. unbinder is
        // null only if onCreateView never ran.
        disposables.clear();
        if (unbinder != null) {
            unbinder.unbind();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            // Only the scan item is handled; returning false passes every other item on to other
            // handlers.
            case R.id.dab_scan_menu_item:
                showScanDialog();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            // `position` indexes `presets` directly because the adapter is backed by the same
            // list. Entries with channel -1 are the ones the adapter shows by name only, and
            // tapping them sends nothing.
            int channelNumber = presets.get(position).getChannel();
            if (channelNumber != -1) {
                controllerService.sendSppCommand(controllerService.getConnectedDevice().getCodecType(), 56, channelNumber);
            }
        }
    }

    private void onPresetPoll(Long aLong) {
        onPadsChanged();
    }

    /**
     * Reloads first and then clears `scanning`, so later non-zero messages go back to the
     * preset-compare branch.
     */
    private void onScanPoll(Long aLong) {
        onPadsChanged();
        scanning = false;
    }

    public void onPadsChanged() {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            // Rebuilds from scratch: the device is the source of truth and the local list is only
            // a copy of it.
            presets.clear();
            String presetSize = "dab preset size : " + controllerService.getConnectedDevice().getRadioStationCount();
            Logger.getInstance().logInfo(1, presetSize);
            // Null device entries are skipped, so `presets` can end up shorter than
            // getDabPresetCount. Every rebuilt entry gets fm = false.
            for (int i = 0; i < controllerService.getConnectedDevice().getRadioStationCount(); i++) {
                if (controllerService.getConnectedDevice().getRadioStation(i) != null) {
                    presets.add(new RadioPreset(false, controllerService.getConnectedDevice().getRadioStation(i).getChannel(),
                            controllerService.getConnectedDevice().getRadioStation(i).getName()));
                }
            }

            if (presets.size() > 0) {
                txtViewTotalPreset.setVisibility(View.VISIBLE);

                String total;
                int num = presets.size();
                // Picks a plural string for 2 or more presets and the singular one for exactly 1.
                // The count 0 never reaches this branch.
                if (num > 1) {
                    total = getResources().getString(R.string.other_presets, num);
                } else {
                    total = getResources().getString(R.string.one_preset, num);
                }
                txtViewTotalPreset.setText(total);
                // The clear button gets `true` only when at least one preset is listed, and
                // `false` in the else branch.
                AppUtils.setViewEnabledAlpha(btnPresetClear, true);
            } else {
                txtViewTotalPreset.setVisibility(View.INVISIBLE);
                AppUtils.setViewEnabledAlpha(btnPresetClear, false);
            }
            presetAdapter.notifyDataSetChanged();

            // Always ends with updateScanState, so the layout and the menu match the scan state
            // after each reload.
            updateScanState();
        }
    }

    public void updateScanState() {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            // Scan state 0 shows the scan layout and progress and hides the result text. Any other
            // value shows the normal layout. Both branches invalidate the menu so
            // onCreateOptionsMenu runs again.
            if (controllerService.getConnectedDevice().getDabScanState() == 0) {
                activityRef.get().supportInvalidateOptionsMenu();

                layoutDabScan.setVisibility(View.VISIBLE);
                layoutDabNormal.setVisibility(View.INVISIBLE);

                txtViewScanProgress.setText(getString(R.string.scanning_progress, controllerService.getConnectedDevice()
                        .getDabScanProgress()));
                progressBarDabScan.setProgress(controllerService.getConnectedDevice().getDabScanProgress());

                txtViewScanResult.setVisibility(View.INVISIBLE);
            } else {
                activityRef.get().supportInvalidateOptionsMenu();

                layoutDabScan.setVisibility(View.INVISIBLE);
                layoutDabNormal.setVisibility(View.VISIBLE);

                // An empty service name leaves the previous service and PTY text in place instead
                // of blanking them.
                if (!controllerService.getConnectedDevice().getDabServiceName().isEmpty()) {
                    txtViewServiceName.setText(controllerService.getConnectedDevice().getDabServiceName());
                    txtViewPtyName.setText(controllerService.getConnectedDevice().getFmText());
                }
                // Passes an empty string as the format argument of the add-preset label.
                btnStorePreset.setContentDescription(getString(R.string.label_add_preset, ""));
            }
        }
    }

    @OnClick(R.id.btn_prev_channel)
    public void onClickPrevChannel() {
        // Channel stepping is delegated to the playback service, which sends the speaker's previous
        // and next commands; nothing happens when it is null.
        if (LgxBoomBaseActivity.getPlaybackService() != null) {
            LgxBoomBaseActivity.getPlaybackService().playPrevious();
        }
    }

    @OnClick(R.id.btn_next_channel)
    public void onClickNextChannel() {
        if (LgxBoomBaseActivity.getPlaybackService() != null) {
            LgxBoomBaseActivity.getPlaybackService().skipTrack(false);
        }
    }

    @OnClick(R.id.btn_clear_preset)
    public void onClickClearPreset() {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            // The confirmation dialog appears only when the device reports at least one preset.
            if (controllerService.getConnectedDevice().getRadioStationCount() > 0) {
                showClearPresetDialog();
            }
        }
    }

    @OnClick(R.id.btn_store_preset)
    public void onClickStorePreset() {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            // Sends command 54 with no argument. The list is not changed here; it updates when the
            // device replies with later messages.
            controllerService
                    .sendSppRequest(controllerService.getConnectedDevice().getCodecType(), 54);
        }
    }

    private void showScanDialog() {
        // The service is captured when the dialog is built and checked again for null when OK is
        // pressed.
        final BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
        builder.setTitle(getString(R.string.do_scan))
                .setMessage(getString(R.string.do_scan_description))
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (controllerService != null && controllerService.getConnectedDevice() != null) {
                            // The two-byte payload is sent under command 58 together with its
                            // length of 2.
                            byte[] payload = new byte[2];
                            payload[0] = 1;
                            payload[1] = 1;
                            controllerService.sendSppData(
                                    controllerService.getConnectedDevice().getCodecType(),
                                    58,
                                    payload.length,
                                    payload);
                        }
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showClearPresetDialog() {
        // Yes sends command 55 to the device; the local list is left untouched until the device
        // reports new presets.
        createContentDialog(getString(R.string.preset_clear),
                getString(R.string.preset_clear_dialog_text),
                new DialogOption(R.string.yes, (dialog, btn) -> {
                    BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
                    if (controllerService != null && controllerService.getConnectedDevice() != null) {
                        controllerService
                                .sendSppRequest(controllerService.getConnectedDevice().getCodecType(), 55);
                    }
                    dialog.dismiss();
                }),
                new DialogOption(R.string.no, (dialog, btn) -> {
                    dialog.dismiss();
                })).show();
    }

}
