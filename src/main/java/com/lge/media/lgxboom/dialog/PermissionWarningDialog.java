/*
 * Shows a warning dialog that explains why each requested permission is still needed, and offers
 * to request them again or decline. newInstance packs the permission array and request code into
 * the arguments, onCreate reads them back into fields, and buildDialog uses them to build the
 * message text. The settings button sends the request through the target fragment, so a target
 * fragment must be set before the dialog is shown. The dialog dismisses itself on pause, and show
 * adds it with a state-loss-tolerant commit.
 */
package com.lge.media.lgxboom.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseDialogFragment;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.PermissionUtils;

public class PermissionWarningDialog extends BaseDialogFragment {

    private int requestCode;
    private String[] permissions;

    /**
     * The values go into the arguments bundle rather than fields so they survive fragment
     * re-creation; onCreate reads them back under the same two keys.
     */
    public static PermissionWarningDialog newInstance(String[] permissions, int requestCode) {
        PermissionWarningDialog dialog = new PermissionWarningDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArray("permissions", permissions);
        bundle.putInt("request_code", requestCode);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Finishing the activity happens only when the target fragment is a BaseMusicFragment that
     * reports ready; in every other case the dialog just closes.
     */
    private void onDeclineClicked(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (getActivity() != null && getTargetFragment() instanceof BaseMusicFragment && ((BaseMusicFragment) getTargetFragment()).isReady()) {
            getActivity().finish(); //앱내에서 권한 요청을 거부하는 경우 앱 종료.
        }
    }

    /**
     * The request goes through the target fragment, so that fragment receives the result under
     * requestCode. The static storageGranted flag is set right after the request, so later clicks
     * do nothing while it stays true. getTargetFragment() must be non-null here.
     */
    private void onSettingsClicked(DialogInterface dialog, int which) {
        if (!PermissionUtils.storageGranted) {
            getTargetFragment().requestPermissions(permissions, requestCode);
            PermissionUtils.storageGranted = true;
        }
    }

    @Override
    protected AlertDialog buildDialog() {
        View view = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_common_content, null);
        if (view != null) {
            TextView content = view.findViewById(R.id.txt_content);
            StringBuilder sb = new StringBuilder();

            sb.append(getString(R.string.permission_access_warning_description));
            BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
            // Records whether any reason line has been written after the description, so later
            // lines get a leading newline only when something precedes them.
            boolean first = false;
            // A reason line is added only while its permission is still missing, so granted
            // permissions are left out; any permission not matched below falls to default and adds
            // nothing.
            for (int i = 0, permissionsLength = permissions.length; i < permissionsLength; i++) {
                String permission = permissions[i];

                switch (permission) {
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        if (!PermissionUtils.hasReadStoragePermission(getContext())) {
                            first = true;
                            sb.append(getString(R.string.permission_mobile_play));
                        }
                        break;
                    case Manifest.permission.RECORD_AUDIO:
                        // The recording reason is added only when a connected device has slot
                        // group flag 9 or 18 set. It appears if either audio recording or storage
                        // read permission is missing.
                        if (btService != null && btService.getConnectedDevice() != null && (btService.getConnectedDevice().isSlotGroupFlagSet(9) || btService.getConnectedDevice().isSlotGroupFlagSet(18))) {
                            if (!PermissionUtils.hasRecordAudioPermission(getContext()) || !PermissionUtils.hasReadStoragePermission(getContext())) {
                                if (first)
                                    sb.append('\n');
                                first = true;
                                sb.append(getString(R.string.permission_rec));
                            }
                        }
                        break;
                    // For example, with {READ_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION} both
                    // missing, the text is the description, the play line, a newline and the
                    // location line. A further line is added when the connected device has flag 43
                    // or 44.
                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                        if (!PermissionUtils.hasCoarseLocationPermission(getContext())) {
                            if (first)
                                sb.append('\n');
                            first = true;
                            sb.append(getString(R.string.permission_auto_music_play));

                            if (btService != null && btService.getConnectedDevice() != null && (btService.getConnectedDevice().isSlotGroupFlagSet(43) || btService.getConnectedDevice().isSlotGroupFlagSet(44))) {
                                sb.append('\n').append(getString(R.string.permission_wireless_party_link));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            content.setText(sb.toString());

        }

        // Both buttons route through the private handlers, which receive the DialogInterface for
        // dismissal.
        return createDialog(getString(R.string.permission_access_warning),
                view,
                false,
                new DialogOption(R.string.re_setting, (dialog, which) -> onSettingsClicked(dialog, which)),
                new DialogOption(R.string.setup_terms_of_use_decline, (dialog, which) -> onDeclineClicked(dialog, which)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires construction through newInstance, which is what sets the arguments read here.
        permissions = getArguments().getStringArray("permissions");
        requestCode = getArguments().getInt("request_code");
    }

    @Override
    public void onPause() {
        // The dialog never stays open across a pause. The state-loss variant does not throw if the
        // host state is already saved.
        dismissAllowingStateLoss();
        super.onPause();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
