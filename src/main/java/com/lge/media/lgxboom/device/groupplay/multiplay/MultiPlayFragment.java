/*
 * Runs the multi-play setup screen, where the user turns the mode on, scans for nearby speakers,
 * picks some and connects them. MultiPlayBleController does the Bluetooth work and reports back
 * through the MultiPlayView callbacks implemented here, which switch the visible layouts and
 * dialogs. The scanResults list is shared by reference with MultiPlayScanAdapter, and each
 * ScanDevice carries its own selected flag. The controller lives from onCreate to onDestroy, with
 * link mode on between onStart and onStop. Views are bound in onCreateView and unbound in
 * onDestroyView. Closing the connecting dialog cancels the connection, and closing the
 * connect-fail dialog applies the controller's mode settings.
 */
package com.lge.media.lgxboom.device.groupplay.multiplay;

import io.reactivex.Observable;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.EdgeSpacingDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MultiPlayFragment extends BaseMusicFragment implements MultiPlayView {

    public static final String TAG = "MultiPlayFragment";

    Unbinder unbinder; // butterknife

    @BindView(R.id.img_view_main_spk)
    ImageView imgViewMainSpk;

    @BindView(R.id.img_view_main_spk_bg)
    ImageView imgViewMainSpkBg;

    @BindView(R.id.txt_view_main_spk_name)
    TextView txtViewMainSpkName;

    @BindView(R.id.txt_view_multi_play_off_description)
    TextView txtViewMultiPlayOffDescription;

    @BindView(R.id.layout_multi_play_on)
    View layoutMultiPlayOn;

    @BindView(R.id.txt_view_multi_play_on)
    TextView txtViewMultiPlayOn;

    @BindView(R.id.toggle_multi_play_on)
    ToggleButton toggleMultiPlayOn;

    @BindView(R.id.layout_scanning_progress)
    LinearLayout layoutScanningProgress;

    @BindView(R.id.layout_scan_result)
    LinearLayout layoutScanResult;

    @BindView(R.id.txt_view_scan_result)
    TextView txtViewScanResult;

    @BindView(R.id.list_view_scan_result)
    RecyclerView listViewScanResult;

    @BindView(R.id.btn_rescan)
    ImageButton btnReScan;

    @BindView(R.id.layout_select_spk)
    LinearLayout layoutSelectSpk;

    @BindView(R.id.check_select_all)
    CheckBox checkSelectAll;

    @BindView(R.id.txt_view_num_select_spk)
    TextView txtViewNumSelectSpk;

    @BindView(R.id.txt_view_scan_result_fail)
    TextView txtViewScanResultFail;

    @BindView(R.id.btn_scan)
    Button btnScan;

    @BindView(R.id.btn_connect)
    Button btnConnect;

    /**
     * Both this fragment and the adapter read this list. It is refilled in place with clear and
     * addAll and never reassigned, so the adapter keeps seeing the current items.
     */
    List<ScanDevice> scanResults = new ArrayList<>();

    MultiPlayScanAdapter adapter;

    MultiPlayBleController controller;

    /**
     * The connecting dialog and its progress views are kept so that updateProgress can rewrite
     * them while the dialog is open. The views stay null until showConnectingDialog first builds
     * the dialog.
     */
    AlertDialog connectingDialog;
    View connectingProgressLayout;
    TextView connectingProgressText;
    AlertDialog connectFailDialog;
    AlertDialog offDialog;

    /**
     * Holds the 100 ms accessibility focus timers. It is cleared in onDestroyView, so no pending
     * tick touches views after they are unbound.
     */
    io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();


    public static MultiPlayFragment newInstance() {
        MultiPlayFragment fragment = new MultiPlayFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller must exist before onCreateView runs, because the view setup reads its
        // illustration and device id.
        controller = new MultiPlayBleController(getContext(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_play, container, false);

        unbinder = ButterKnife.bind(this, view);

        imgViewMainSpk.setImageResource(controller.getModeIllustRes());
        // The background glow starts hidden; setConnectEnabled(true), called from onStart, shows
        // it when the mode is already on.
        imgViewMainSpkBg.setVisibility(View.INVISIBLE);
        txtViewMainSpkName.setText(controller.getConnectedDeviceId());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        listViewScanResult.setLayoutManager(linearLayoutManager);
        // The horizontal list gets two decorations in order: edge spacing from the two dimension
        // resources, then a horizontal divider line.
        listViewScanResult.addItemDecoration(new EdgeSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.group_play_scan_item_left_right_padding),
                getResources().getDimensionPixelSize(R.dimen.group_play_scan_item_horizontal_spacing)));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(activityRef.get(), DividerItemDecoration.HORIZONTAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.common_list_line_divider));
        listViewScanResult.addItemDecoration(itemDecoration);

        // The adapter gets the same scanResults list plus the controller and this view, so
        // selection changes it makes show up in this fragment's loops.
        adapter = new MultiPlayScanAdapter(activityRef.get(), scanResults, controller, this);
        listViewScanResult.setAdapter(adapter);

        AppUtils.setLayerType(txtViewMultiPlayOn, View.LAYER_TYPE_HARDWARE);
        // The description is rebuilt each time node info is requested. It joins the on/off label
        // for the connected device id with the toggle's current state, so it always matches the
        // toggle.
        layoutMultiPlayOn.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setContentDescription(
                        getString(R.string.label_multi_play_on_off, controller.getConnectedDeviceId())
                        + ", "
                        + (toggleMultiPlayOn.isChecked() ? getString(R.string.label_on) : getString(R.string.label_off)));
            }
        });

        setActionBarTitle((CharSequence) getString(R.string.multi_play));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // clear disposes pending timers but leaves the container usable, so a recreated view can
        // add new timers to it.
        disposables.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset happens in onDestroy, matching the construction in onCreate, so the controller
        // outlives view recreation.
        controller.reset();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Link mode is turned on at every start, and the UI is synced with the controller's
        // current mode, which may have changed while the fragment was stopped.
        controller.setLinkMode(true);
        setConnectEnabled(controller.isMultiPlay());
    }

    @Override
    public void onStop() {
        super.onStop();

        controller.setLinkMode(false);
        // Stopping turns link mode off and stops any scan. Dismissing the connecting dialog here
        // fires onConnectingDismissed, which also cancels the connection and clears the
        // keep-screen-on flag.
        controller.stopScan();

        layoutScanningProgress.setVisibility(View.GONE);

        AlertDialog dialog = connectingDialog;
        if(dialog != null && dialog.isShowing()) {
            connectingDialog.dismiss();
        }
        if(offDialog != null && offDialog.isShowing()) {
            offDialog.dismiss();
        }
    }


    private void startScan() {
        // With no Bluetooth adapter, or with Bluetooth off, the method returns without changing
        // the UI.
        if(BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()){
            return;
        }
        final MultiPlayFragment fragment = this;
        // stop --> start
        controller.stopScan();
        // The layout switches to the scanning state only when startScan returns true; on false the
        // previous layout stays as it was.
        if (controller.startScan()) {
            layoutScanningProgress.setVisibility(View.VISIBLE);
            layoutScanResult.setVisibility(View.GONE);
            txtViewScanResultFail.setVisibility(View.GONE);
            txtViewMultiPlayOffDescription.setVisibility(View.GONE);
            btnScan.setVisibility(View.GONE);
            // After 100 ms, on the main thread, accessibility focus is sent to the progress
            // layout. The tick value is ignored.
            disposables.add(Observable.timer(100L, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<Long>) (tick)->fragment.announceScanProgress(tick)));
        }
    }

    private void announceScanProgress(Long aLong) {
        layoutScanningProgress.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    @Override
    public void showScanning() {
        // Returning to the scanning state dismisses the connecting dialog, which through its
        // dismiss listener also cancels the connection.
        if(connectingDialog != null && connectingDialog.isShowing()){
            connectingDialog.dismiss();
        }
        layoutScanResult.setVisibility(View.GONE);
        btnScan.setVisibility(View.VISIBLE);
        txtViewScanResultFail.setVisibility(View.GONE);
    }

    @Override
    public void showSelectedCount(int selectedCount) {
        // The selected count becomes the total shown in the connecting dialog.
        showConnectingDialog(selectedCount);
    }

    @Override
    public void updateProgress(int current, int total) {
        // Both views are null until a connecting dialog has been built, so progress updates that
        // arrive earlier are dropped.
        if(connectingProgressText != null) {
            connectingProgressText.setText(getString(R.string.multi_play_connecting_progress, current, total));
        }
        if(connectingProgressLayout != null) {
            // The text takes its arguments as (current, total) and the description as (total,
            // current). For current 1 and total 4, the "one" label gets (4, 1); for current 2 the
            // "more" label is used.
            connectingProgressLayout.setContentDescription(getString(((current > 1) ? R.string.label_multi_play_connecting_progress_more
                                                                  : R.string.label_multi_play_connecting_progress_one), total, current));
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Every message is forwarded with postMessage. Codes 57 and 72 first refresh the
        // controller's mode. Code 51 also finishes the activity when the home screen is visible.
        switch(msg.what) {
            case 57:
            case 72:
                controller.refreshMode();
                postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                break;
            case 51:
                postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                if(LgxBoomBaseActivity.isHomeVisible())
                    if(getActivity() != null)
                        getActivity().finish();
                break;
            default:
                postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                break;
        }
    }

    @Override
    public void setMultiPlayOn(boolean success) {
        // The connecting dialog is dismissed first, which triggers cancelConnection. Then true
        // shows the guide dialog and false shows the failure dialog, and the screen goes back to
        // offering the scan button.
        if(connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }

        showConnectFailDialog(success);
        layoutScanResult.setVisibility(View.GONE);
        btnScan.setVisibility(View.VISIBLE);
        txtViewScanResultFail.setVisibility(View.GONE);
    }

    @Override
    public void showScanResult(List<ScanDevice> result) {
        layoutScanningProgress.setVisibility(View.GONE);
        layoutScanResult.setVisibility(View.VISIBLE);
        txtViewMultiPlayOffDescription.setVisibility(View.GONE);

        scanResults.clear();
        scanResults.addAll(result);
        adapter.notifyDataSetChanged();

        if (result.size() > 0) {
            txtViewScanResult.setVisibility(View.VISIBLE);
            listViewScanResult.setVisibility(View.VISIBLE);
            btnReScan.setVisibility(View.VISIBLE);
            checkSelectAll.setVisibility(View.VISIBLE);
            layoutSelectSpk.setVisibility(View.VISIBLE);
            txtViewScanResultFail.setVisibility(View.GONE);
            // For example, three found devices fill the scan-result string with 3.
            txtViewScanResult.setText(getString(R.string.group_play_scan_result, result.size()));
            final MultiPlayFragment fragment = this;
            disposables.add(Observable.timer(100L, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<Long>) (tick)->fragment.announceScanResult(tick)));
            // Refreshes the selected-count text, the connect button and the select-all box for the
            // new list.
            showScanFailed();
        } else {
            // On an empty result only the rescan button and the failure text stay visible, and
            // that text gets accessibility focus after 100 ms.
            txtViewScanResult.setVisibility(View.GONE);
            listViewScanResult.setVisibility(View.GONE);
            btnReScan.setVisibility(View.VISIBLE);
            checkSelectAll.setVisibility(View.GONE);
            layoutSelectSpk.setVisibility(View.GONE);
            txtViewScanResultFail.setVisibility(View.VISIBLE);
            final MultiPlayFragment fragment = this;
            disposables.add(Observable.timer(100L, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<Long>) (tick)->fragment.showScanFailHint(tick)));
        }
    }

    @Override
    public void onPadsChanged() {
        // Closes the activity only while the home screen is visible and the activity reference is
        // still live.
        if (LgxBoomBaseActivity.isHomeVisible() && activityRef != null && activityRef.get() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void setConnectEnabled(boolean enabled) {
        // The illustration is read from the controller on each call, because the mode may have
        // changed.
        imgViewMainSpk.setImageResource(controller.getModeIllustRes());

        if (enabled) { // ON
            imgViewMainSpkBg.setVisibility(View.VISIBLE);
            layoutScanResult.setVisibility(View.GONE);
            btnScan.setVisibility(View.VISIBLE);
            txtViewScanResultFail.setVisibility(View.GONE);
            txtViewMultiPlayOffDescription.setVisibility(View.GONE);
        } else { // OFF
            // Turning off stops any scan first, then hides all scan UI and shows the off
            // description with no scan button.
            controller.stopScan();
            imgViewMainSpkBg.setVisibility(View.INVISIBLE);
            layoutScanningProgress.setVisibility(View.GONE);
            layoutScanResult.setVisibility(View.GONE);
            txtViewScanResultFail.setVisibility(View.GONE);
            txtViewMultiPlayOffDescription.setVisibility(View.VISIBLE);
            layoutScanResult.setVisibility(View.GONE);
            btnScan.setVisibility(View.GONE);
        }
        setToggleChecked(enabled);
    }

    private void setToggleChecked(boolean enabled){
        if (enabled) { // ON
            toggleMultiPlayOn.setChecked(true);
        } else { // OFF
            toggleMultiPlayOn.setChecked(false);
        }
    }

    @Override
    public void showScanFailed() {
        // A single pass counts the selected devices and records whether all are selected. An empty
        // list gives 0 and allChecked true.
        int selectedCount = 0;
        boolean allChecked = true;
        for (ScanDevice d : scanResults) {
            if (d.selected) selectedCount++;
            else allChecked = false;
        }
        String numSelectText = getString(R.string.multi_play_num_select_spk, selectedCount);
        // highlight the selected count inside the text
        if(numSelectText.contains(String.valueOf(selectedCount))){
            Spannable spannable = new SpannableString (numSelectText);
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.xboom_highlight)),
                    numSelectText.indexOf(String.valueOf(selectedCount)),
                    numSelectText.indexOf(String.valueOf(selectedCount)) + String.valueOf(selectedCount).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtViewNumSelectSpk.setText(spannable);
        }else {
            txtViewNumSelectSpk.setText(numSelectText);
        }

        // The connect button looks enabled only when at least one device is selected; only its
        // alpha is set here.
        if (selectedCount > 0) {
            AppUtils.setViewEnabledAlpha((View) btnConnect, true);
        } else {
            AppUtils.setViewEnabledAlpha((View) btnConnect, false);
        }

        if (allChecked) {
            checkSelectAll.setChecked(true);
        } else {
            checkSelectAll.setChecked(false);
        }
    }

    public void showConnectingDialog(int selectedCount) {
        // Only one connecting dialog is shown at a time, and only while the activity is alive. The
        // screen is kept on until the dialog is dismissed.
        if ((connectingDialog == null || !connectingDialog.isShowing())) {
            if(activityRef != null && activityRef.get() != null) {
                activityRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get(), R.style.Dialog_BTApp);
                LayoutInflater inflater = LayoutInflater.from(activityRef.get());
                View h = inflater.inflate(R.layout.dialog_common_title, null);
                ((TextView) h.findViewById(R.id.txt_title)).setText(R.string.speaker_connecting);

                View v = inflater.inflate(R.layout.dialog_group_play_connecting, null);
                ((TextView) v.findViewById(R.id.txt_group_play_connecting_description)).setText(getString(R.string.multi_play_connecting_description, selectedCount));

                connectingProgressLayout = v.findViewById(R.id.layout_multi_play_connecting_progress);
                connectingProgressText = (TextView) v.findViewById(R.id.txt_multi_play_connecting_progress);
                connectingProgressText.setVisibility(View.VISIBLE);
                // Progress starts at 0 of selectedCount; updateProgress overwrites it as devices
                // connect.
                connectingProgressText.setText(getString(R.string.multi_play_connecting_progress, 0, selectedCount));
                AppUtils.setLayerType(connectingProgressText, View.LAYER_TYPE_HARDWARE);
                connectingProgressLayout.setContentDescription(getString(R.string.label_multi_play_connecting_progress_one, selectedCount, 0));

                // The dialog is not cancelable, so only the cancel button or code can close it.
                // Either way the dismiss listener runs and cancels the connection.
                builder.setCustomTitle(h)
                        .setView(v)
                        .setCancelable(false)
                        .setNegativeButton(R.string.multi_play_connecting_cancel, (dialog, which) -> dismissConnectingDialog(dialog, which));

                connectingDialog = builder.create();
                connectingDialog.setOnDismissListener(dialog -> onConnectingDismissed(dialog));
                connectingDialog.show();
            }
        }
    }

    public void showConnectFailDialog(boolean success) {
        // A second failure dialog is not opened while one is showing. True gives the guide text
        // and false the failure text, each with only an OK button.
        if (connectFailDialog == null || !connectFailDialog.isShowing()) {
            String title = "";
            String description = "";
            DialogOption okButton;
            DialogOption cancelButton;

            if(success) {
                title = getString(R.string.group_play_connect_guide);
                description = getString(R.string.multi_play_connect_sub_fail_description);
                okButton = new DialogOption(R.string.ok, (dialog, which) -> dismissGuideDialog(dialog, which));
                cancelButton = null;
            } else {
                title = getString(R.string.group_play_connect_fail);
                description = getString(R.string.multi_play_connect_fail_description);
                okButton = new DialogOption(R.string.ok, (dialog, which) -> dismissNotPossibleDialog(dialog, which));
                cancelButton = null;
            }

            connectFailDialog = createContentDialog(
                    title,
                    description,
                    okButton,
                    cancelButton
            );
            // Whatever closes this dialog, the controller's mode settings are applied afterwards.
            connectFailDialog.setOnDismissListener(dialog -> onConnectFailDismissed(dialog));
            connectFailDialog.show();
        }
    }

    private static void dismissNotPossibleDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void dismissGuideDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onConnectFailDismissed(DialogInterface dialog) {
        controller.applyModeSettings();
    }

    public void showOffDialog() {
        // The off button sends mode flag false, and the cancel button only closes the dialog.
        if (offDialog == null || !offDialog.isShowing()) {
            offDialog = createContentDialog(
                    getString(R.string.multi_play_off),
                    getString(R.string.multi_play_off_popup_description),
                    new DialogOption(R.string.off, (dialog, which) -> confirmMultiPlayOff(dialog, which)),
                    new DialogOption(R.string.cancel, (dialog, which) -> dismissUserPlaylistLimitDialog(dialog, which))
            );
            offDialog.show();
        }
    }

    private void confirmMultiPlayOff(DialogInterface dialog, int which) {
        controller.sendModeFlag(false);
        dialog.dismiss();
    }

    private static void dismissUserPlaylistLimitDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void dismissConnectingDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * This runs on every dismissal, including those made in code by showScanning, setMultiPlayOn
     * and onStop, so each of them cancels the connection as well.
     */
    private void onConnectingDismissed(DialogInterface dialog) {
        controller.cancelConnection();
        if(activityRef != null && activityRef.get() != null) {
            activityRef.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @OnClick(R.id.btn_rescan)
    public void onClickReScan() {
        startScan();
    }

    @OnClick(R.id.btn_scan)
    public void onClickMultiPlayScan() {
        startScan();
    }

    @OnClick({R.id.txt_view_multi_play_off_description, R.id.layout_multi_play_on, R.id.toggle_multi_play_on})
    public void onClickMultiPlayOnOff() {
        // Turning the mode on sends the flag right away; turning it off needs confirmation in the
        // off dialog.
        if (controller.isMultiPlay()) {
            showOffDialog();
        } else {
            controller.sendModeFlag(true);
        }
    }

    @OnClick(R.id.check_select_all)
    public void onClickAllChecked() {
        // Works as a toggle. If every device is selected, all are cleared; otherwise all are
        // selected. For example, 2 of 3 selected becomes 3 of 3, and an empty list changes
        // nothing.
        boolean selectAll = true;
        for (ScanDevice d : scanResults) {
            if (!d.selected) selectAll = false;
        }
        for (ScanDevice d : scanResults) {
            d.selected = !selectAll;
        }
        adapter.notifyDataSetChanged();
        showScanFailed();
    }

    @OnClick(R.id.btn_connect)
    public void onClickMultiPlayConnect() {
        // Only the selected devices are passed to the controller, and the controller is not called
        // when none are selected.
        List<ScanDevice> selected = new ArrayList<>();
        for (ScanDevice d : scanResults) {
            if (d.selected) {
                selected.add(d);
            }
        }
        if (selected.size() > 0) {
            controller.setTargets(selected);
        }
    }

    private void announceScanResult(Long aLong) {
        txtViewScanResult.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Called by the 100 ms timer after an empty scan result, so screen readers land on the failure
     * hint.
     */
    private void showScanFailHint(Long aLong) {
        txtViewScanResultFail.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }
}
