/*
 * Walks the user through linking a second speaker for dual play. The Next button passes 72 and a
 * 2-byte buffer to sendSppData, then opens a connecting dialog. Device updates arrive in
 * dispatchMessage as message 72. Once a peer is linked, that message swaps in
 * DualPlayModeFragment; if dual play turned off while the dialog was showing, it reports failure
 * instead. Cancelling or dismissing the dialog may send another 72 buffer, whose second byte
 * depends on isDualPlayPrimary. onStart and onStop raise and lower the service's connection count.
 */
package com.lge.media.lgxboom.device.dualplay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.device.dualplay.old.DualPlayModeSelectFragment;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.AppUtils;

public class DualPlayConnectFragment extends BaseMusicFragment
{
    public static final String TAG = "a";
    /**
     * The connecting dialog from onPadsChanged. It is kept so that message 72 can close it and so
     * a second one is not opened while it is showing.
     */
    private AlertDialog connectDialog;

    @Override
    public void dispatchMessage(Message message) {
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        switch (message.what) {
            case 51:
                postMessage(message.what, message.arg1, message.arg2, message.obj, message.getData());
                // After forwarding 51, the activity closes when shouldFinishActivities allows it.
                if (LgxBoomBaseActivity.isHomeVisible() && getActivity() != null) {
                    getActivity().finish();
                    return;
                }
                return;
            case 72:
                if (btControllerService.getConnectedDevice() != null) {
                    if ((btControllerService.getConnectedDevice().isSoundFlag()) && (btControllerService.getConnectedDevice().getPairedName() != null)) {
                        // Dismissing here runs sendConnectRequest, which sends nothing because a
                        // peer now exists.
                        if (this.connectDialog != null && this.connectDialog.isShowing()) {
                            this.connectDialog.dismiss();
                        }
                        DualPlayModeSelectFragment fragment = DualPlayModeSelectFragment.newInstance(false);
                        if ((fragment != null) && (getActivity() != null))
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
                    } else if (!btControllerService.getConnectedDevice().isSoundFlag()) {
                        // The failure notice appears only if the connecting dialog was still
                        // showing, so a turn-off message with no pending connect stays silent. The
                        // dismiss runs sendConnectRequest, which sends nothing because dual play
                        // is off.
                        if (this.connectDialog != null && this.connectDialog.isShowing()) {
                            this.connectDialog.dismiss();
                            showConnectFailed();
                        }
                    }
                    // Checked after the branches above, so the activity can still finish right
                    // after a fragment swap was queued.
                    if (btControllerService.getConnectedDevice().isGroupPlayUnavailable())
                    {
                        if ((LgxBoomBaseActivity.isHomeVisible()) &&
                                (getActivity() != null)) {
                            getActivity().finish();
                        }
                    }
                }
                postMessage(message.what, message.arg1, message.arg2, message.obj, message.getData());
                return;
        }
        postMessage(message.what, message.arg1, message.arg2, message.obj, message.getData());
    }

    /**
     * Dismiss listener of the connecting dialog. It sends 72 again only while dual play is on and
     * no peer is linked yet, that is, when the dialog closed before linking finished. The second
     * byte is 0 when this device is primary and 1 otherwise.
     */
    private static void sendConnectRequest(final DialogInterface dialogInterface) {
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        if ((btControllerService.getConnectedDevice() != null) && (btControllerService.getConnectedDevice().isSoundFlag()) && (btControllerService.getConnectedDevice().getPairedName() == null)) {
            byte[] buf = new byte[2];
            // The first byte is 0 here, while the Next button's request uses 1.
            buf[0] = 0;
            if (btControllerService.getConnectedDevice().isAlarmValue())
                buf[1] = 0;
            else
                buf[1] = 1;
            btControllerService.sendSppData(btControllerService.getConnectedDevice().getCodecType(), 72, buf.length, buf);
        }
    }

    public static DualPlayConnectFragment newInstance()
    {
        return new DualPlayConnectFragment();
    }

    /**
     * Opens the connecting dialog unless one is already showing, so repeated Next presses do not
     * stack dialogs.
     */
    public void onPadsChanged()
    {
        if ((this.connectDialog == null) || (!this.connectDialog.isShowing()))
        {
            this.connectDialog = createContentDialog(getString(R.string.dual_play_connect), getString(R.string.dual_play_connecting), null,
                    new DialogOption(R.string.cancel,  (dialog, which) -> cancelDualPlay(dialog, which)));
            // Every dismissal runs sendConnectRequest, including the Cancel button and the dismiss
            // calls in dispatchMessage.
            this.connectDialog.setOnDismissListener( (dialog) -> sendConnectRequest(dialog)
            );
            this.connectDialog.show();
        }
    }

    private static void dismissUserPlaylistLimitDialog(final DialogInterface dialogInterface, final int id) {
        dialogInterface.dismiss();
    }

    public void showConnectFailed()
    {
        // Builds a new dialog with a single OK button on each call; it is not stored in
        // connectDialog.
        AlertDialog dialog = createContentDialog(getString(R.string.dual_play_connect), getString(R.string.dual_play_connect_fail), new DialogOption(R.string.ok, (dialog1, which) -> dismissUserPlaylistLimitDialog(dialog1, which)), null);

        dialog.show();
    }

    /**
     * The Cancel button sends the 72 buffer whenever a device is connected, unless
     * sendConnectRequest will send it. It then dismisses, which also runs sendConnectRequest.
     */
    private static void cancelDualPlay(final DialogInterface dialogInterface, final int id) {
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        if ((btControllerService != null) && (btControllerService.getConnectedDevice() != null)
                && !(btControllerService.getConnectedDevice().isSoundFlag() && (btControllerService.getConnectedDevice().getPairedName() == null)))
        {
            byte[] buf = new byte[2];
            buf[0] = 0;
            if (btControllerService.getConnectedDevice().isAlarmValue()) {
                buf[1] = 0;
            } else {
                buf[1] = 1;
            }
            btControllerService.sendSppData(btControllerService.getConnectedDevice().getCodecType(), 72, buf.length, buf);
        }
        dialogInterface.dismiss();
    }



	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        final View rootView = inflater.inflate(R.layout.fragment_dual_play_setting, container, false);
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        // A single image resource, passed together with connect_btn to
        // AppUtils.buildTextWithImages for both guide texts.
        int[] arrayOfInt = new int[1];
        arrayOfInt[0] = R.drawable.bt_img_guide_plus;
        if ((btControllerService != null) && (btControllerService.getConnectedDevice() != null))
		{
			((TextView)rootView.findViewById(R.id.txt_dual_play_span_1)).setText(AppUtils.buildTextWithImages(getActivity(), getResources(), R.string.dual_play_connect_guide_text2, new int[] { R.string.connect_btn }, arrayOfInt));
			// Gives screen readers a plain description in place of the text with embedded images.
			rootView.findViewById(R.id.txt_dual_play_span_1).setContentDescription(getString(R.string.label_dual_play_connect_guide_text2));
			((TextView)rootView.findViewById(R.id.txt_dual_play_span_2)).setText(AppUtils.buildTextWithImages(getActivity(), getResources(), R.string.dual_play_connect_guide_text3, new int[] { R.string.connect_btn }, arrayOfInt));
			rootView.findViewById(R.id.txt_dual_play_span_2).setContentDescription(getString(R.string.label_dual_play_connect_guide_text3));
			((Button)rootView.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Cancel closes the whole activity, not just this fragment.
					DualPlayConnectFragment.this.getActivity().finish();
				}
			});
			((Button)rootView.findViewById(R.id.btn_next)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
					if ((btControllerService != null) && (btControllerService.getConnectedDevice() != null))
					{
						byte[] buf = new byte[2];
						// The first byte is 1 here, while the dialog paths send 0; the second byte
						// is always 1.
						buf[0] = 1;
						buf[1] = 1;
						btControllerService.sendSppData(btControllerService.getConnectedDevice().getCodecType(), 72, buf.length, buf);
				        // The dialog opens right after sending, so a later message 72 finds it
				        // showing.
				        onPadsChanged();
					}
				}
			});
			setActionBarTitle((CharSequence) getString(R.string.dual_play_connect));
		}
		else if (getActivity() != null)
		{
        	// Without a connected device the screen closes, but the inflated view is still
        	// returned.
        	getActivity().finish();
		}
        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        if ((btControllerService != null) && 
        		(btControllerService.getConnectedDevice() != null)) {
            // Paired with decrementConnections in onStop; each one changes the count only when a
            // device is connected at that moment.
            btControllerService.incrementConnections(1);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        if ((btControllerService != null) && 
        		(btControllerService.getConnectedDevice() != null)) {
            btControllerService.decrementConnections(1);
        }
    }
}
