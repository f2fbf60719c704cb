/*
 * Shows the two speakers of a stereo pairing with their icons, names and output-status images,
 * plus a left/right swap button and a disconnect button. All device queries and commands go
 * through the presenter, which reads the Bluetooth service's connected device. onCreate builds the
 * presenter, and onCreateView binds the views, reads the swap flag once and draws the screen.
 * Incoming messages 57 and 72 make the presenter re-check the device, and it then posts
 * refreshView, onPadsChanged or finishActivity back here on the main thread. onDestroyView
 * releases the presenter before unbinding the views.
 */
package com.lge.media.lgxboom.device.groupplay.stereoplay.modify;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.device.groupplay.stereoplay.StereoPlayDevice;
import com.lge.media.lgxboom.util.AppUtils;

public class StereoPlayModifyFragment extends BaseMusicFragment implements StereoPlayModifyView {

    public static final String TAG = "StereoPlayModifyFragment";

    @BindView(R.id.img_left_spk) ImageView imgViewLeftSpk;
    @BindView(R.id.txt_left_spk_name) TextView txtViewLeftSpkName;
    @BindView(R.id.img_left_spk_output_status) ImageView imgViewLeftSpkOutputStatus;
    @BindView(R.id.img_right_spk) ImageView imgViewRightSpk;
    @BindView(R.id.txt_right_spk_name) TextView txtViewRightSpkName;
    @BindView(R.id.img_right_spk_output_status) ImageView imgViewRightSpkOutputStatus;
    @BindView(R.id.btn_lr_switching) ImageButton btnLRSwitching;

    /**
     * The binding's debouncing listener calls this. The screen is not changed here; it is redrawn
     * only when a later requestState posts refreshView.
     */
    @OnClick void OnClickLRSwitching(ImageButton v) {
        presenter.toggleLrSwitch();
    }

    /**
     * Sends the disconnect command only. Leaving the screen depends on later state messages
     * reaching requestState.
     */
    @OnClick void OnClickStereoPlayDisconnect(Button v) {
        presenter.disconnect();
    }

    StereoPlayModifyPresenter presenter;
    Unbinder unbinder;
    StereoPlayDevice leftSpeaker;
    StereoPlayDevice rightSpeaker;

    /**
     * Overwritten from the presenter in onCreateView before the first refreshView. It is not
     * re-read on later refreshes, so the button keeps the state read when the view was created.
     */
    boolean lrSwitchable = true;

    public static StereoPlayModifyFragment newInstance() {
        StereoPlayModifyFragment fragment = new StereoPlayModifyFragment();
        return fragment;
    }

    @Override
    public void refreshView() {
        leftSpeaker = presenter.getLeftSpeaker();
        rightSpeaker = presenter.getRightSpeaker();

        // If either speaker is null (no service, no connected device or no paired name), the icon
        // and name views keep whatever they showed before.
        if (null != leftSpeaker && null != rightSpeaker) {
            imgViewLeftSpk.setImageResource(presenter.getSpeakerIconRes(leftSpeaker.speakerId, leftSpeaker.address));
            txtViewLeftSpkName.setText(leftSpeaker.displayName);
            txtViewLeftSpkName.setContentDescription(getString(R.string.label_stereo_play_left_speaker, leftSpeaker.displayName));
            imgViewRightSpk.setImageResource(presenter.getSpeakerIconRes(rightSpeaker.speakerId, rightSpeaker.address));
            txtViewRightSpkName.setText(rightSpeaker.displayName);
            txtViewRightSpkName.setContentDescription(getString(R.string.label_stereo_play_right_speaker, rightSpeaker.displayName));
        }

        // Only the enabled branch sets a content description, so a disabled button keeps its
        // previous one.
        if (lrSwitchable) {
            btnLRSwitching.setImageResource(R.drawable.bt_btn_exchange);
            btnLRSwitching.setEnabled(true);
            AppUtils.setLayerType(btnLRSwitching, View.LAYER_TYPE_NONE);
            btnLRSwitching.setContentDescription(getString(R.string.label_stereo_play_switch_speaker_lr));
        } else {
            btnLRSwitching.setImageResource(R.drawable.bt_img_exchange_none);
            btnLRSwitching.setEnabled(false);
            AppUtils.setLayerType(btnLRSwitching, View.LAYER_TYPE_HARDWARE);
        }

        if (presenter.isTwinMode()) {
            imgViewLeftSpkOutputStatus.setImageResource(R.drawable.bt_img_exchange_twin_left);
            imgViewRightSpkOutputStatus.setImageResource(R.drawable.bt_img_exchange_twin_right);
        } else {
            imgViewLeftSpkOutputStatus.setImageResource(R.drawable.bt_img_exchange_left);
            imgViewRightSpkOutputStatus.setImageResource(R.drawable.bt_img_exchange_right);
        }
    }

    @Override
    public void dispatchMessage(Message message) {
        // Each case ends by forwarding the message unchanged through postMessage. The cases only
        // add work before or after that.
        switch (message.what) {
            case 57:
            // For these two codes the presenter re-checks the device first, which queues one of
            // the three view callbacks on the main thread.
            case 72:
                presenter.requestState();
                postMessage(message.what, message.arg1, message.arg2, message.obj, message.getData());
                break;
            case 51:
                postMessage(message.what, message.arg1, message.arg2, message.obj, message.getData());
                // Finishes only while the home screen is visible and the fragment is still
                // attached; getActivity returns null after detach.
                if (LgxBoomBaseActivity.isHomeVisible() && getActivity() != null) {
                    getActivity().finish();
                }
                break;
            default:
                postMessage(message.what, message.arg1, message.arg2, message.obj, message.getData());
                break;
        }
    }

    @Override
    public void onPadsChanged() {
        // The held activity reference may already be cleared, so both it and its referent are
        // checked before going back.
        if (null != activityRef && activityRef.get() != null) {
            activityRef.get().onBackPressed();
        }
    }

    @Override
    public void finishActivity() {
        if (LgxBoomBaseActivity.isHomeVisible() && null != activityRef && activityRef.get() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView, so one presenter outlives view recreation. It
        // captures the Bluetooth service once, in its constructor.
        presenter = new StereoPlayModifyPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stereo_play_modify, container, false);
        // Must come before refreshView, which writes into the bound fields.
        unbinder = ButterKnife.bind(this, view);

        // Read before refreshView so the first drawing of the swap button already matches the
        // device.
        lrSwitchable = presenter.isLrSwitchable();

        refreshView();

        setActionBarTitle((CharSequence) getString(R.string.stereo_play));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs before unbind so that callbacks queued by requestState are dropped before the view
        // fields become null.
        presenter.release();
        unbinder.unbind();
    }
}
