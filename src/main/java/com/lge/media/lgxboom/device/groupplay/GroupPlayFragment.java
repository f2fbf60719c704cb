/*
 * Shows the group play choice of stereo play or multi play for the connected device. When location
 * services are off (Android O and later) or coarse location is not granted, it shows a permission
 * error panel with links to the settings instead. onStart calls onPadsChanged to pick the panel
 * and possibly request the permission, and a granted result calls onPadsChanged again. onStart and
 * onStop pair incrementConnections and decrementConnections on the service. onResume jumps
 * straight into the stereo or multi play screen when the device already reports one active.
 * Handler messages 51, 72 and 57 can finish the activity while the home screen is visible.
 */
package com.lge.media.lgxboom.device.groupplay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.groupplay.multiplay.MultiPlayActivity;
import com.lge.media.lgxboom.device.groupplay.stereoplay.StereoPlayActivity;
import com.lge.media.lgxboom.playback.PlaybackService;
import com.lge.media.lgxboom.util.PermissionUtils;

public class GroupPlayFragment extends BaseMusicFragment {
    /**
     * Used by GroupPlayActivity as the tag when it adds this fragment.
     */
    public static final String TAG = GroupPlayFragment.class.getSimpleName();

    @BindView(R.id.stereo_play_select_layout)
    LinearLayout layoutStereoPlaySelect;
    @BindView(R.id.multi_play_select_layout)
    LinearLayout layoutMultiPlaySelect;
    @BindView(R.id.layout_group_play)
    LinearLayout layoutGroupPlay;
    @BindView(R.id.layout_permission_error)
    LinearLayout layoutPermissionError;
    @BindView(R.id.txt_go_to_permission_settings)
    TextView txtViewGoToPermissionSetting;
    @BindView(R.id.txt_go_to_location_settings)
    TextView txtViewGoToLocationSetting;
    @BindView(R.id.line_group_play)
    View viewLineGroupPlay;

    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView, which nulls the
     * bound view fields.
     */
    private Unbinder unbinder;
    /**
     * Kept so showLocationDialog does not stack a second dialog over one that is still showing.
     */
    private AlertDialog locationDialog;

    public GroupPlayFragment() {
        // Required empty public constructor
    }

    public static GroupPlayFragment newInstance() {
        return new GroupPlayFragment();
    }

    /**
     * Cancel action of the location dialog, which only closes it.
     */
    private static void dismissUserPlaylistLimitDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onMultiPlayClick(View view) {
        Intent intent = new Intent(activityRef.get(), MultiPlayActivity.class);
        startActivity(intent);
    }

    /**
     * Settings action of the location dialog: opens the system location settings, then closes the
     * dialog.
     */
    private void openLocationSettings(DialogInterface dialog, int which) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        dialog.dismiss();
    }

    private void onStereoPlayClick(View view) {
        Intent intent = new Intent(activityRef.get(), StereoPlayActivity.class);
        startActivity(intent);
    }

    private void showGroupPlay() {
        layoutGroupPlay.setVisibility(View.VISIBLE);
        layoutPermissionError.setVisibility(View.GONE);
    }

    /**
     * Each settings link shows only for the cause that applies, so both can appear together. The
     * panels switch even when no activity is attached, but the links are then left as they were.
     */
    private void showPermissionError() {
        layoutGroupPlay.setVisibility(View.GONE);
        layoutPermissionError.setVisibility(View.VISIBLE);

        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        // Location services are only checked from API level O upward. Older versions never show
        // the location link.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                && !activityRef.get().isGpsEnabled()) {
            txtViewGoToLocationSetting.setVisibility(View.VISIBLE);
        } else {
            txtViewGoToLocationSetting.setVisibility(View.GONE);
        }

        if (PermissionUtils.hasCoarseLocationPermission(activityRef.get())) {
            txtViewGoToPermissionSetting.setVisibility(View.GONE);
        } else {
            txtViewGoToPermissionSetting.setVisibility(View.VISIBLE);
        }
    }

    private void showLocationDialog() {
        // A new dialog is built only when none exists or the previous one is no longer showing.
        if (locationDialog == null || !locationDialog.isShowing()) {
            locationDialog = createContentDialog(null,
                    getString(R.string.location_setting_dialog_content),
                    new DialogOption(R.string.settings, (dialogInterface, i) -> this.openLocationSettings(dialogInterface, i)),
                    new DialogOption(R.string.cancel, (dialogInterface, i) -> GroupPlayFragment.dismissUserPlaylistLimitDialog(dialogInterface, i)));
            locationDialog.show();
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();

        switch (msg.what) {
            // Forwarded first, then the activity finishes if the home screen is visible.
            case 51:
                postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                if(LgxBoomBaseActivity.isHomeVisible()) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
                break;
            // Ignored while the connected device still allows group play. With no device, or with
            // group play unavailable, the message is forwarded and may finish the activity.
            case 72:
                if ((controllerService != null) && (controllerService.getConnectedDevice() != null)) {
                    if(!controllerService.getConnectedDevice().isGroupPlayUnavailable()) {
                        break;
                    }
                }
                postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());

                if(LgxBoomBaseActivity.isHomeVisible()) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
                break;
            // Ignored while the device's connection status is 0. Otherwise it is handled like
            // message 72.
            case 57:
                if ((controllerService != null) && (controllerService.getConnectedDevice() != null)) {
                    if(controllerService.getConnectedDevice().getConnectionStatus() == 0) {
                        break;
                    }
                }
                postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                if(LgxBoomBaseActivity.isHomeVisible()) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
                break;
            default:
                postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                break;
        }

    }

    /**
     * Location services being off on O and later takes priority, so even a granted permission
     * still shows the error panel and the location dialog. The permission request happens only
     * when location is on and coarse location is missing.
     */
    public void onPadsChanged() {
        if (activityRef != null && activityRef.get() != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    && !activityRef.get().isGpsEnabled()) {
                showPermissionError();
                showLocationDialog();
            } else if (PermissionUtils.hasCoarseLocationPermission(activityRef.get())) {
                showGroupPlay();
            } else {
                showPermissionError();
                requestLocationPermission();
            }
        }
    }

    public void requestLocationPermission() {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        // No request is made while PermissionUtils.storageGranted is set.
        if (PermissionUtils.storageGranted) {
            return;
        }

        // The system prompt is skipped only when the stored preference is true and
        // shouldShowRequestPermissionRationale returns false. Android reports false after a "don't
        // ask again" denial, so the activity's own permission dialog is shown instead.
        boolean isShouldShowRequestPermissionRationale = prefs.getBoolean("display_check_request_permission_for_access_coarse_location", false)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activityRef.get(), PermissionUtils.requiredPermissions[2]);
        if (!isShouldShowRequestPermissionRationale) {
            // Request code 5. The result comes back through onRequestPermissionsResult below.
            requestPermissionsWithFlag(new String[]{"android.permission.ACCESS_COARSE_LOCATION"},
                    5, true);
        } else {
            activityRef.get().showPermissionDialog();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_group_play, container, false);
        unbinder = ButterKnife.bind(this, view);

        final BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        // Each mode row shows only when its slot group flag is set: 43 for stereo and 44 for
        // multi. A missing mode is made INVISIBLE so the other row keeps its place, and the
        // divider is hidden if either one is missing.
        if ((controllerService != null) && (controllerService.getConnectedDevice() != null)) {
            viewLineGroupPlay.setVisibility(View.VISIBLE);
            if (controllerService.getConnectedDevice().isSlotGroupFlagSet(43)) {
                layoutStereoPlaySelect.setVisibility(View.VISIBLE);
                layoutStereoPlaySelect.setOnClickListener(v -> this.onStereoPlayClick(v));
            } else {
                layoutStereoPlaySelect.setVisibility(View.INVISIBLE);
                viewLineGroupPlay.setVisibility(View.GONE);
            }
            if (controllerService.getConnectedDevice().isSlotGroupFlagSet(44)) {
                layoutMultiPlaySelect.setVisibility(View.VISIBLE);
                layoutMultiPlaySelect.setOnClickListener(v -> this.onMultiPlayClick(v));
            } else {
                layoutMultiPlaySelect.setVisibility(View.INVISIBLE);
                viewLineGroupPlay.setVisibility(View.GONE);
            }

            PlaybackService.setSeamlessActive(false);
        }
        SpannableString linkString = new SpannableString(getString(R.string.location_setting_link));
        ClickableSpan myClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        };
        // The span covers the whole link text, so a tap anywhere on it opens the location
        // settings.
        linkString.setSpan(myClickableSpan, 0, linkString.length(), 0);
        linkString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.link_text_color)), 0, linkString.length(), 0);
        // LinkMovementMethod is needed for the TextView to pass taps to the ClickableSpan.
        txtViewGoToLocationSetting.setMovementMethod(LinkMovementMethod.getInstance());
        txtViewGoToLocationSetting.setText(linkString, TextView.BufferType.SPANNABLE);

        SpannableString linkString2 = new SpannableString(getString(R.string.permission_setting_link));
        ClickableSpan myClickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens this app's details page in settings, where a permission denied for good
                // can still be granted.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null));
                startActivity(intent);
            }
        };
        linkString2.setSpan(myClickableSpan2, 0, linkString2.length(), 0);
        linkString2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.link_text_color)), 0, linkString2.length(), 0);
        txtViewGoToPermissionSetting.setMovementMethod(LinkMovementMethod.getInstance());
        txtViewGoToPermissionSetting.setText(linkString2, TextView.BufferType.SPANNABLE);

        setActionBarTitle((CharSequence) getString(R.string.group_play));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields after the view is torn down, so they are null until the
        // next onCreateView.
        unbinder.unbind();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean isResultOK = false;

        // Only a granted coarse location entry counts, and any other permissions are ignored. An
        // empty result, as for a cancelled request, leaves isResultOK false and the panels
        // unchanged.
        for (int i = 0; i < grantResults.length; i++) {
            switch (permissions[i]) {
                case android.Manifest.permission.ACCESS_COARSE_LOCATION:
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        isResultOK = true;
                    }
                    break;
            }
        }

        if (isResultOK) {
            onPadsChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        // Auto-navigation happens only while the choice panel is visible, meaning the location
        // checks passed on the last onPadsChanged.
        if (layoutGroupPlay.getVisibility() == View.VISIBLE) {
            if (controllerService != null && controllerService.getConnectedDevice() != null) {
                if (controllerService.getConnectedDevice().getConnectionStatus() == 0) {
                    if (!controllerService.getConnectedDevice().isGroupPlayUnavailable()) {
                        Intent intent;
                        // Stereo play wins when the sound flag is set and a paired name exists.
                        // Otherwise multi play opens when the sync mode is non-zero, and with
                        // neither the user stays on this screen.
                        if (controllerService.getConnectedDevice().isSoundFlag()
                                && controllerService.getConnectedDevice().getPairedName() != null) {
                            intent = new Intent(activityRef.get(), StereoPlayActivity.class);
                        } else if (controllerService.getConnectedDevice().getSyncMode() != 0) {
                            intent = new Intent(activityRef.get(), MultiPlayActivity.class);
                        } else {
                            return;
                        }
                        startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        onPadsChanged();

        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            // Paired with decrementConnections in onStop. Each call happens only when a service
            // and device exist at that moment.
            controllerService.incrementConnections(1);
        }
    }
    @Override
    public void onStop() {
        super.onStop();

        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            controllerService.decrementConnections(1);
        }
    }
}
