/*
 * Drives the screen that scans for a second speaker and connects to it, acting as the view for a
 * StereoPlayConnector that is created in onCreate and released in onDestroy. onStart turns the
 * presenter's right mode on and starts a scan. onStop turns it off, stops scanning and dismisses
 * any open dialogs. Scan results land in a list shared with the adapter, and 100 ms timers post
 * accessibility focus events after each UI change. The connecting dialog's dismiss listener
 * cancels the connection, so every path that dismisses it also cancels, and a PADs change replaces
 * this fragment with the modify fragment.
 */
package com.lge.media.lgxboom.device.groupplay.stereoplay.create;

import io.reactivex.Observable;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.device.groupplay.stereoplay.StereoPlayDevice;
import com.lge.media.lgxboom.device.groupplay.stereoplay.modify.StereoPlayModifyFragment;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.util.EdgeSpacingDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The fragment to create a Stereo Play Group.
 * Once the PADs change, it transitions to a
 * {@link com.lge.media.lgxboom.device.groupplay.stereoplay.modify.StereoPlayModifyFragment}.
 */

public class StereoPlayCreateFragment extends BaseMusicFragment implements StereoPlayCreateView {

    public static final String TAG = "StereoPlayCreateFragment";

    /**
     * Created in onCreate, before onCreateView reads the mode icon and connect address from it.
     */
    StereoPlayConnector presenter;

    /**
     * The same list instance is handed to the adapter, so showScanResults refills it in place
     * rather than replacing it.
     */
    List<StereoPlayDevice> scanResults = new ArrayList<>();

    public StereoPlayCreateFragment() {
    }

    // UI
    @BindView(R.id.img_main_spk) ImageView imgViewMainSpk;
    @BindView(R.id.txt_main_spk_name) TextView txtViewMainSpkName;
    @BindView(R.id.txt_scan_result_fail) TextView txtViewScanResultFail;

    @BindView(R.id.layout_scan_result) LinearLayout layoutScanResult;
    @BindView(R.id.txt_scan_result) TextView txtViewScanResult;
    @BindView(R.id.btn_re_scan) Button btnReScan;
    @BindView(R.id.list_scan_result) RecyclerView listViewScanResult;
    StereoPlayScanAdapter adapter;

    @BindView(R.id.layout_scan_progress)
    LinearLayout layoutScanningProgress;

    Unbinder unbinder;
    /**
     * Holds the delayed accessibility timers; it is disposed in onDestroyView so none fires after
     * the views are unbound.
     */
    io.reactivex.disposables.CompositeDisposable subscriptions = new io.reactivex.disposables.CompositeDisposable();

    // "Connecting" dialog
    AlertDialog connectingDialog;

    // "Connect failed" dialog
    AlertDialog connectFailDialog;

    /**
     * Creates a new instance of this Stereo Play create fragment.
     */
    public static StereoPlayCreateFragment newInstance() {
        return new StereoPlayCreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new StereoPlayConnector(getContext(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_stereo_play_create, container, false);
        unbinder = ButterKnife.bind(this, view);

        // Configure UI with the main speaker's data
        imgViewMainSpk.setImageResource(presenter.getModeIconRes());
        txtViewMainSpkName.setText(presenter.getConnectAddress());

        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(getActivity());
        horizontalLayoutManagaer.setOrientation(LinearLayoutManager.HORIZONTAL);
        listViewScanResult.setLayoutManager(horizontalLayoutManagaer);

        // Adds edge padding and item spacing from the two dimension resources, then a drawn
        // divider between items.
        EdgeSpacingDecoration spaceDecoation = new EdgeSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.group_play_scan_item_left_right_padding),
                getResources().getDimensionPixelSize(R.dimen.group_play_scan_item_horizontal_spacing));
        listViewScanResult.addItemDecoration(spaceDecoation);
        DividerItemDecoration dividerDecoration = new DividerItemDecoration(activityRef.get(), LinearLayoutManager.HORIZONTAL);
        dividerDecoration.setDrawable(getResources().getDrawable(R.drawable.common_list_line_divider));
        listViewScanResult.addItemDecoration(dividerDecoration);

        adapter = new StereoPlayScanAdapter(activityRef.get(), scanResults, presenter);
        listViewScanResult.setAdapter(adapter);

        String title = getString(R.string.stereo_play);
        setActionBarTitle(title);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released here rather than in onDestroyView because the presenter is created in onCreate
        // and outlives any single view.
        presenter.release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding nulls every bound view field, and a second unbind would throw.
        unbinder.unbind();
        // Disposing here stops pending 100 ms timers from touching the views that were just
        // cleared.
        subscriptions.dispose();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Right mode is switched on before scanning and off again in onStop, so each onStart is
        // paired with one onStop.
        presenter.setRightMode(true);
        startScan();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.setRightMode(false);
        // Dismissing the connecting dialog here also fires its dismiss listener, which cancels any
        // connection in progress.
        presenter.stopScan();

        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }

        if (connectFailDialog != null && connectFailDialog.isShowing()) {
            connectFailDialog.dismiss();
        }
    }

    @OnClick(R.id.btn_re_scan)
    public void onClickReScan(Button button) {
        // Restarts the scan; startScan stops any current scan first.
        startScan();
    }

    @Override
    public void showConnecting() {
        showConnectingDialog2();
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Every message is passed on through postMessage with all its fields. Codes 57 and 72
        // refresh the presenter's connection state first, and code 51 also finishes the activity
        // when the home screen is visible.
        switch(msg.what) {
            case 57:
            case 72:
                presenter.refreshConnectionState();
                postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                break;
            case 51:
                postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                if (LgxBoomBaseActivity.isHomeVisible() && getActivity() != null) {
                    getActivity().finish();
                }
                break;

            default:
                postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                break;
        }
    }

    @Override
    public void onPadsChanged() {

        // Dismiss any dialog in progress
        if (connectingDialog != null && connectingDialog.isShowing()) {
            // Dismissal triggers the listener that calls presenter.cancelConnect before the
            // fragment is replaced.
            connectingDialog.dismiss();
        }

        // Launch the modify existing.
        StereoPlayModifyFragment fragmentModify = StereoPlayModifyFragment.newInstance();
        // commitAllowingStateLoss lets the replace go through even when this callback arrives
        // after the activity has saved its state, where commit would throw.
        if (fragmentModify != null && getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentModify)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void showScanResults(List<StereoPlayDevice> devices) {
        // The progress layout is hidden and the result layout shown whether or not any device was
        // found.
        layoutScanningProgress.setVisibility(View.GONE);
        layoutScanResult.setVisibility(View.VISIBLE);
        scanResults.clear();
        scanResults.addAll(devices);
        // This works because the adapter holds this same list object.
        adapter.notifyDataSetChanged();

        // For example, three devices show the count text formatted with 3, the list and the
        // re-scan button; zero devices show only the failure text and the re-scan button.
        if (devices.size() > 0) {
            txtViewScanResult.setVisibility(View.VISIBLE);
            listViewScanResult.setVisibility(View.VISIBLE);
            btnReScan.setVisibility(View.VISIBLE);
            txtViewScanResultFail.setVisibility(View.GONE);
            txtViewScanResult.setText(getString(R.string.group_play_scan_result, devices.size()));
            // After 100 ms, on the main thread, accessibility focus is sent to the result text so
            // a screen reader reports it.
            subscriptions.add(Observable.timer(100, TimeUnit.MILLISECONDS).observeOn(
                    io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((Long timestamp)->
                    showScanResultText(timestamp)));
        } else {
            txtViewScanResult.setVisibility(View.GONE);
            listViewScanResult.setVisibility(View.GONE);
            btnReScan.setVisibility(View.VISIBLE);
            txtViewScanResultFail.setVisibility(View.VISIBLE);
            subscriptions.add(Observable.timer(100, TimeUnit.MILLISECONDS).observeOn(
                    io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((Long timestamp)->
                    showScanFailText(timestamp)));
        }
    }

    @Override
    public void onConnectFailed() {
        Logger.getInstance().logInfo(2, "onConnectFailedStereoPlay()");

        // Dismiss the connecting dialog if in progress
        if (connectingDialog != null && connectingDialog.isShowing()) {
            // The failure dialog appears only if the connecting dialog was still showing, and
            // dismissing it also calls cancelConnect through its listener.
            connectingDialog.dismiss();
            // Display failure message
            showConnectFailDialog2();
        }
    }

    /**
     * Finishes the hosting activity when the home screen is visible.
     */
    @Override
    public void onFinishRequested() {

        // Nothing happens unless the home screen is visible and the activity reference still
        // resolves.
        if (LgxBoomBaseActivity.isHomeVisible() && activityRef != null && activityRef.get() != null) {
            getActivity().finish();
        }
    }

    // --------------------------------------------------------------------------------
    //  Dialogs
    // --------------------------------------------------------------------------------
    /**
     * Shows a cancelable dialog box to indicate that we are trying to connect to the PAD.
     */
    public void showConnectingDialog2() {

        // Only one connecting dialog is kept, so a call made while it is showing does nothing.
        if (connectingDialog != null && connectingDialog.isShowing()) {
            // Do nothing
        } else {
            Logger.getInstance().logInfo(2, "showConnectingDialog()");

            // Keep screen on while show connecting
            if (activityRef != null && activityRef.get() != null) {
                // The keep-screen-on flag set here is cleared in onConnectingDialogDismissed, so
                // it lasts as long as the dialog.
                activityRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // Inflate
                LayoutInflater inflater = LayoutInflater.from(activityRef.get());
                View contentView = inflater.inflate(R.layout.dialog_group_play_connecting, null);

                // Build the dialog
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activityRef.get(), R.style.Dialog_BTApp);

                View titleView = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_common_title, null);
                TextView txtViewTitle = (TextView) titleView.findViewById(R.id.txt_title);
                txtViewTitle.setText(R.string.speaker_connecting);

                // The cancel button only dismisses the dialog. The cancel itself happens in the
                // dismiss listener, which also runs on a back-key cancel because the dialog is
                // cancelable.
                builder.setCustomTitle(titleView)
                        .setView(contentView)
                        .setCancelable(true)
                        .setNegativeButton(R.string.speaker_connection_cancel,
                                (dialog, whichButton)-> dismissNowPlayingLimitDialog(dialog, whichButton));

                connectingDialog = builder.create();
                // Set before show so every dismissal path, including onStop, onPadsChanged and
                // onConnectFailed, calls cancelConnect.
                connectingDialog.setOnDismissListener((dialog)-> onConnectingDialogDismissed(dialog));
                connectingDialog.show();
            }
        }
    }

    /**
     * Cancels the connection once the connecting dialog is dismissed.
     */
    private void onConnectingDialogDismissed(DialogInterface dialog) {
        // stop connection
        presenter.cancelConnect();

        // Clear Keep screen on when connecting stop
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Shows the connect failed popup for the user.
     */
    public void showConnectFailDialog2() {
        // This is a singleton dialog.
        if (connectFailDialog != null && connectFailDialog.isShowing()) {
            // Do nothing
        } else {
            Logger.getInstance().logInfo(2, "showConnectFailDialog()");
            // Built through the base class's createContentDialog with one OK option that just
            // dismisses it.
            connectFailDialog = createContentDialog(getString(R.string.group_play_connect_fail),
                    getString(R.string.stereo_play_connect_fail_description),
                    new DialogOption(R.string.ok, (dialog, whichButton)->
                            dismissUserPlaylistLimitDialog(dialog, whichButton)), null);
            connectFailDialog.show();             // Show
        }
    }

    /**
     * Ignores whichButton, because dismissal alone triggers the connecting dialog's cancel
     * listener.
     */
    private static void dismissNowPlayingLimitDialog(DialogInterface dialog,
                                                           int whichButton) {
        dialog.dismiss();
    }

    /**
     * Closes the connect-fail dialog, and no further action follows.
     */
    private static void dismissUserPlaylistLimitDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    // --------------------------------------------------------------------------------
    private void startScan() {
        // If Bluetooth is disabled, then there is no point of scanning.
        if (BluetoothAdapter.getDefaultAdapter() != null &&
                BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // Prior scans are stopped first, if there are any.
            presenter.stopScan();

            // The progress UI is shown only when the presenter reports that the scan started; a
            // false return leaves the screen unchanged.
            if (presenter.startScan()) {
                layoutScanningProgress.setVisibility(View.VISIBLE);
                layoutScanResult.setVisibility(View.GONE);
                txtViewScanResultFail.setVisibility(View.GONE);
                // Focus moves to the progress layout 100 ms later so accessibility services report
                // the scan.
                subscriptions.add(Observable.timer(100, TimeUnit.MILLISECONDS).observeOn(
                        io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                        (Long timestamp) -> showScanProgress(timestamp)));
            }
        }
    }

    /**
     * The timer's timestamp argument is unused; only the focus event matters.
     */
    private void showScanResultText(Long timestamp) {
        txtViewScanResult.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Same pattern, focusing the failure text once the empty result is shown.
     */
    private void showScanFailText(Long timestamp) {
        txtViewScanResultFail.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Same pattern, focusing the progress layout after a scan starts.
     */
    private void showScanProgress(Long timestamp) {
        layoutScanningProgress.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }
}
