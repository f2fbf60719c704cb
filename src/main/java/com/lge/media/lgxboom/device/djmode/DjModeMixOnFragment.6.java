package com.lge.media.lgxboom.device.djmode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MessageListener;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.audiolist.DeviceAudioListActivityLandscape;
import com.lge.media.lgxboom.device.folderlist.DeviceFolderListActivityLandscape;
import com.lge.media.lgxboom.device.folderlist.DeviceUsb2FolderListActivity;
import com.lge.media.lgxboom.musiclibrary.MusicLibraryActivityLandscape;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.widget.VerticalSeekBar;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the DJ mix screen. It listens for controller messages in dispatchMessage and
 * redraws the deck, effect and sync controls from the state of the connected device.
 */
public class DjModeMixOnFragment extends BaseMusicFragment implements MessageListener {

    @BindView(R.id.buttonSoundFx)
    Button btnSoundFx;
    @BindView(R.id.layoutSoundFx)
    View layoutSoundFx;
    @BindView(R.id.layoutMixOn)
    View layoutTop;
    @BindView(R.id.layoutControlAndTime)
    View layoutMiddle;

    private ImageButton actionButton;
    private View controlLayout;
    private View placeholderView;
    private TextView volText;
    private View fxIndicator;
    private View syncView;

    private TextView leftTitleText;
    private TextView artistOne;
    private TextView infoText;
    private TextView labelTwo;

    private View containerView;
    private TextView leftTempoText;
    private TextView rightTempoText;
    private VerticalSeekBar tempoSeekBar;
    private ImageButton btnModeLeft;
    private ImageButton btnModeRight;
    private View contentView;
    private ImageButton mixOnButton;
    private TextView titleLabel;
    private View fxPadView;
    private View loadingIndicator;
    private View rootView2;

    List<Button> buttons = new ArrayList<>();

    private AnimationDrawable loadingAnimation;

    private int touchSlop;

    private int expectedMode;

    private Thread blinkThread;

    private int stepIndex;

    private com.lge.media.lgxboom.model.Song currentTrack = null;

    private boolean modeChangePending = false;

    private boolean blinkingOne = false;
    private boolean blinkingTwo = false;
    private boolean layoutPending = false;

    lib.anim.core.ParamAnimator callback = null;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private com.lge.media.lgxboom.coachmark.CoachMarkOverlay coachMarkOverlay;
    private boolean showTutorial;

    private boolean realDjGuidePending = false;
    private boolean disposeOneDone = false;
    private boolean disposeTwoDone = false;

    private boolean busy = false;

    private List<DjModeEntry> padEntries = new ArrayList<DjModeEntry>();
    private String elapsedTimeMessage;

    /**
     * Puts the playback controls back in place of the placeholder, resets the progress and time
     * shown for the connected device, and then sets whether the effect indicator is enabled. If no
     * service or device is present, only the visibility changes and the animation reset take
     * place.
     */
    private void refreshPlaybackUi() {
        actionButton.setVisibility(View.VISIBLE);
        controlLayout.setVisibility(View.VISIBLE);
        placeholderView.setVisibility(View.GONE);

        BTControllerService btService = LgxBoomBaseActivity.getControllerService();

        if (btService != null) {

            if (btService.getConnectedDevice() != null) {
                // A progress of 100 and a time of "00:00:00" are written to the device model
                // before anything is drawn, so later reads see a reset position and not a stale
                // one.
                btService.getConnectedDevice().setPlayProgress(100);
                btService.getConnectedDevice().setPlayTime("00:00:00");

                if (btService.getConnectedDevice().isFxIndicatorSupported()) {
                    fxIndicator.setVisibility(View.VISIBLE);
                    // This branch runs when USB2 is available and feature 48 is absent. The
                    // indicator then follows only the activity of state 66 (with feature 38) or
                    // state 64 (without it), and it stays disabled while the function is blocked.
                    if ((btService.getConnectedDevice().isUsb2Available()) && !btService.getConnectedDevice().isFeatureSupported(48)) {
                        if (btService.getConnectedDevice().isFeatureSupported(38)) {
                            if (isStateActive((byte) 66) && !btService.getConnectedDevice().isFunctionBlocked()) {
                                AppUtils.setViewEnabledAlpha(fxIndicator, true);
                            } else {
                                AppUtils.setViewEnabledAlpha(fxIndicator, false);
                            }
                        } else {
                            if (isStateActive((byte) 64) && !btService.getConnectedDevice().isFunctionBlocked()) {
                                AppUtils.setViewEnabledAlpha(fxIndicator, true);
                            } else {
                                AppUtils.setViewEnabledAlpha(fxIndicator, false);
                            }
                        }
                    } else {
                        // When the current mode has feature 6, the rule depends on the active
                        // function. Functions 64 and 65 also need at least one track. Function 16
                        // also needs a loaded list or files.
                        if (btService.getConnectedDevice().hasModeFeature(btService.getConnectedDevice().getMode(), 6)) {
                            byte subState = btService.getConnectedDevice().getFunction();

                            switch (subState) {
                                case 64:
                                case 65:
                                    if (btService.getConnectedDevice().isFeatureSupported(38)) {
                                        // Every condition must hold for the indicator to be
                                        // enabled: the state is active, the track count is above
                                        // zero, and either the mode lacks option 8 or the deck for
                                        // the current mode is idle. Mode 5 checks the secondary
                                        // deck and every other mode checks the primary deck.
                                        if (isStateActive((byte) 66)
                                                && btService.getConnectedDevice().getTrackCount() > 0
                                                && (!btService.getConnectedDevice().hasModeOption(
                                                        btService.getConnectedDevice().getMode(), 8)
                                                || (btService.getConnectedDevice().getMode() == 5
                                                        ? !btService.getConnectedDevice().isSecondaryActive()
                                                        : !btService.getConnectedDevice().isPrimaryActive()))) {
                                            AppUtils.setViewEnabledAlpha(fxIndicator, true);
                                        } else {
                                            AppUtils.setViewEnabledAlpha(fxIndicator, false);
                                        }
                                    } else {
                                        // Without feature 38, both state 64 and state 65 must be
                                        // active, not just one of them.
                                        if (isStateActive((byte) 64) && isStateActive((byte) 65)
                                                && btService.getConnectedDevice().getTrackCount() > 0
                                                && (!btService.getConnectedDevice().hasModeOption(
                                                        btService.getConnectedDevice().getMode(), 8)
                                                || (btService.getConnectedDevice().getMode() == 5
                                                        ? !btService.getConnectedDevice().isSecondaryActive()
                                                        : !btService.getConnectedDevice().isPrimaryActive()))) {
                                            AppUtils.setViewEnabledAlpha(fxIndicator, true);
                                        } else {
                                            AppUtils.setViewEnabledAlpha(fxIndicator, false);
                                        }
                                    }
                                    break;
                                case 16:
                                    // The list is still loading here (non-zero state, not yet
                                    // loaded). Only states -1 and -2 disable the indicator. Any
                                    // other loading state leaves its enabled state as it already
                                    // was.
                                    if (btService.getConnectedDevice().getListState() != 0
                                            && !btService.getConnectedDevice().isListLoaded()) {
                                        if (btService.getConnectedDevice().getListState() == -1
                                                || btService.getConnectedDevice().getListState() == -2) {
                                            AppUtils.setViewEnabledAlpha(fxIndicator, false);
                                        }
                                    } else {
                                        // The two sides of this condition differ only in feature
                                        // 38. With it, state 66 must be active; without it, state
                                        // 64 must be active. Each side also needs a loaded list,
                                        // or an active function with at least one file.
                                        if ((btService.getConnectedDevice().isFeatureSupported(38) && isStateActive((byte) 66)
                                                && (btService.getConnectedDevice().isListLoaded() || (isStateActive(
                                                        btService.getConnectedDevice().getFunction())
                                                        && btService.getConnectedDevice().getFileCount() > 0)))
                                                || (!btService.getConnectedDevice().isFeatureSupported(38) && isStateActive((byte) 64)
                                                && (btService.getConnectedDevice().isListLoaded()
                                                || (isStateActive(btService.getConnectedDevice().getFunction())
                                                && btService.getConnectedDevice().getFileCount() > 0)))) {
                                            AppUtils.setViewEnabledAlpha(fxIndicator, true);
                                        } else {
                                            AppUtils.setViewEnabledAlpha(fxIndicator, false);
                                        }
                                    }
                                    break;
                                default:
                                    if (btService.getConnectedDevice().isFeatureSupported(38) && isStateActive((byte) 66)
                                            && !btService.getConnectedDevice().isFunctionBlocked()) {
                                        AppUtils.setViewEnabledAlpha(fxIndicator, true);
                                    } else if (!btService.getConnectedDevice().isFeatureSupported(38) && isStateActive((byte) 64)
                                            && !btService.getConnectedDevice().isFunctionBlocked()) {
                                        AppUtils.setViewEnabledAlpha(fxIndicator, true);
                                    } else {
                                        AppUtils.setViewEnabledAlpha(fxIndicator, false);
                                    }
                                    break;
                            }
                        } else {
                            // This runs when the mode lacks feature 6. The indicator is enabled
                            // only if the mode has option 8, the deck for the mode is idle
                            // (secondary for mode 5, primary otherwise), and the state for the
                            // feature is active. That state is 66 with feature 38 and 64 without
                            // it. The double negation in the last clause makes it a plain "is
                            // active".
                            if (btService.getConnectedDevice().hasModeOption(
                                    btService.getConnectedDevice().getMode(), 8)
                                    && !(btService.getConnectedDevice().getMode() == 5
                                    ? btService.getConnectedDevice().isSecondaryActive()
                                    : btService.getConnectedDevice().isPrimaryActive())
                                    && !(btService.getConnectedDevice().isFeatureSupported(38) ? !isStateActive((byte) 66)
                                    : !isStateActive((byte) 64))) {
                                AppUtils.setViewEnabledAlpha(fxIndicator, true);
                            } else {
                                AppUtils.setViewEnabledAlpha(fxIndicator, false);
                            }
                        }
                    }
                } else {
                    fxIndicator.setVisibility(View.INVISIBLE);
                }
            }
        }

        // The loading animation is always stopped and returned to its first frame, even when no
        // device is connected. Without the reset it would freeze on whatever frame was showing.
        loadingAnimation.stop();
        loadingAnimation.selectDrawable(0);
    }

    private void removeLayoutListener() {
        // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean). Older releases need
        // the deprecated removeGlobalOnLayoutListener. Both remove the same layoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView2.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            rootView2.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }

    /**
     * Shows the coach marks, or brings them up to date, while the tutorial preference is still
     * true. Nothing happens while a layout pass is pending or once stepIndex has reached 2. The
     * overlay is created only once, and later calls just update it.
     */
    @Override
    public void checkTutorial() {
        final BTControllerService btService = LgxBoomBaseActivity.getControllerService();

        if (layoutPending || stepIndex >= 2) {
            return;
        }

        showTutorial = btService != null && btService.getConnectedDevice() != null
                && prefs.getBoolean("tutorial_dj_mix_on_off", true);

        if (showTutorial && coachMarkOverlay == null) {
            showCoachMarks();
        }

        if (coachMarkOverlay != null) {
            updateCoachMark();
        }
    }

    /**
     * Handles a controller message for this screen and then forwards it with postMessage. Cases
     * 51, 57, 59, 60, 61, 62, 70, 71 and 73 forward it just before returning. Case 77 forwards it
     * only when the device is ready and no load was pending. The wide NullPointerException catch
     * swallows a missing service, device or activity, and in that case nothing is forwarded.
     */
    @Override
    public void dispatchMessage(final Message msg) {

        try {
            final BTControllerService btService = LgxBoomBaseActivity.getControllerService();
            switch (msg.what) {
                case 51:
                    // activityRef.get() is dereferenced here without a check. If it is null, the
                    // catch below stops this message from being forwarded.
                    activityRef.get().dismissDialog();
                    activityRef.get().finish();
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                case 56:
                    volText.setText(String.valueOf(btService.getConnectedDevice().getVolume()));
                    volText.setContentDescription(getString(R.string.label_volume_seekbar, btService.getConnectedDevice().getVolumeLabel(), btService.getConnectedDevice().getMaxVolume(), btService.getConnectedDevice().getVolume()));

                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                case 57:

                    // This leaves the screen only in modes 21 or 22 while the mode is not locked.
                    // The activity finishes after one second with navigation item 101 as its
                    // result. The delayed runnable checks activityRef again because the fragment
                    // may already be detached when it runs.
                    if (btService != null && btService.getConnectedDevice() != null &&
                            (btService.getConnectedDevice().getMode() == 21 ||
                            btService.getConnectedDevice().getMode() == 22) &&
                            !btService.getConnectedDevice().isModeLocked() && getActivity() != null) {

                        fragmentHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activityRef != null && activityRef.get() != null) {
                                    Intent intent = ((LgxBoomBaseActivity) activityRef.get()).getIntent();
                                    intent.putExtra("navigation_drawer_item_type", 101);

                                    ((LgxBoomBaseActivity) activityRef.get()).setResult(Activity.RESULT_OK, intent);
                                    ((LgxBoomBaseActivity) activityRef.get()).finish();
                                }
                            }
                        }, 1000);
                    }

                    // Both blink flags are cleared and the blink thread is interrupted before
                    // anything is redrawn, so an older blink cannot overwrite the new state. The
                    // reference is set to null so it is not interrupted twice.
                    blinkingOne = false;
                    blinkingTwo = false;

                    if (blinkThread != null) {
                        blinkThread.interrupt();
                        blinkThread = null;
                    }

                    openTrackList();
                    updateFromService();
                    refreshControls();
                    refreshRecording();
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                case 59:
                    onPadsChanged();

                    // The spoken or shown track summary is built only while Real DJ is on. It
                    // includes the first source, the USB2 deck, or both, depending on which
                    // dispose flags are set. If neither flag is set, the previous message is kept.
                    if (btService.getConnectedDevice().isRealDjOn()) {
                        if (disposeOneDone && disposeTwoDone) {
                            elapsedTimeMessage = btService.getConnectedDevice().getSourceName() + " " + btService.getConnectedDevice().getTrackInfo() + ", "
                                    + getString(R.string.navigation_usb2)
                                    + " " + btService.getConnectedDevice().getUsb2TrackInfo();
                        } else if (disposeOneDone) {
                            elapsedTimeMessage = btService.getConnectedDevice().getSourceName() + " " + btService.getConnectedDevice().getTrackInfo();
                        } else if (disposeTwoDone) {
                            elapsedTimeMessage = getString(R.string.navigation_usb2)
                                    + " " + btService.getConnectedDevice().getUsb2TrackInfo();
                        }
                    }

                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                case 60:
                    setDeckTwoPlaying(btService.getConnectedDevice().isDeckTwoPlaying());
                    refreshControls();
                    updateButtonStates(msg.arg1);
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                case 61:
                    if (btService.getConnectedDevice() != null) {
                        updateTrackTitle();
                    }
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                case 62:
                    openTrackList();
                    refreshControls();
                    refreshRecording();
                    refreshSyncLayout();
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                case 70:
                case 71:
                    refreshSyncLayout();
                    refreshRecording();

                    if (!btService.getConnectedDevice().isLeftDeckLocked()
                            && !btService.getConnectedDevice().isRightDeckLocked()) {
                        AppUtils.setViewEnabledAlpha(syncView, true);
                    } else {
                        AppUtils.setViewEnabledAlpha(syncView, false);
                    }
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                case 73:
                    // Arg1 97 is the reply to the Real DJ toggle sent by onClickRealDJ. The guide
                    // toast appears only once per request, because the pending flag is cleared
                    // here.
                    if (msg.arg1 == 97 &&
                            realDjGuidePending) {
                        showToastResource(R.string.real_dj_function_change_guide);
                        realDjGuidePending = false;
                    }

                    // Arg1 96 is the cue command. Arg2 picks the action: 0 moves to a cue and 1
                    // saves one. Obj picks the deck: 0 means the left cue and any other value
                    // means the right one. An obj that is not an Integer would throw
                    // ClassCastException, which the NullPointerException catch does not handle.
                    if (msg.arg1 == 96 &&
                            msg.obj != null) {

                        String str = "";
                        int type = (int) msg.arg2;

                        switch (type) {
                            case 0:
                                str = getString(R.string.move_to_cue_point,
                                        ((Integer) msg.obj == 0x00 ? btService.getConnectedDevice().getLeftCueName()
                                                : btService.getConnectedDevice().getRightCueName()));
                                showToast(str);
                                break;
                            case 1:
                                str = getString(R.string.save_cue_point,
                                        ((Integer) msg.obj == 0x00 ? btService.getConnectedDevice().getLeftCueName()
                                                : btService.getConnectedDevice().getRightCueName()));
                                showToast(str);
                                break;
                            default:
                                break;
                        }
                    }

                    refreshControls();
                    updateButtonStates(msg.arg1);
                    refreshRecording();
                    postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                    return;

                case 77:
                    LgxBoomBaseActivity.resetPendingState();
                    activityRef.get().dismissDialog();

                    // loaded is true when a function change was put off because the device was not
                    // ready. Once the device is ready, the held change is sent, or the current
                    // function is queried (requests 46 and 69, plus 65 with 46). The method then
                    // returns without forwarding the message.
                    if (loaded) {
                        loaded = false;

                        if (btService.getConnectedDevice().isReady()) {
                            if (modeChangePending) {
                                btService.requestFunctionChange(0x00, 0x01, expectedMode);
                                return;
                            }
                            btService.sendRequest(btService.getConnectedDevice().getFunction(), 46);
                            btService.sendRequest(65, 46);
                            btService.sendRequest(btService.getConnectedDevice().getFunction(), 69);
                            return;
                        }

                        // The device is still not ready after a deferred load. The dialog is
                        // shown, and the code falls through to the delayed exit.
                        showNotPossibleDialog();
                    } else {
                        if (btService.getConnectedDevice().isReady()) {
                            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
                            return;
                        }

                        // With no load pending and a device that is not ready, the screen shows
                        // the user-mode guide and then exits after one second.
                        showToastResource(R.string.convert_to_user_mode_guide_text);
                    }

                    fragmentHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activityRef != null && activityRef.get() != null) {
                                Intent intent = ((LgxBoomBaseActivity) activityRef.get()).getIntent();
                                intent.putExtra("navigation_drawer_item_type", 101);

                                ((LgxBoomBaseActivity) activityRef.get()).setResult(Activity.RESULT_OK, intent);
                                ((LgxBoomBaseActivity) activityRef.get()).finish();
                            }
                        }
                    }, 1000);

                    return;

                default:
                    break;
            }

            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
            return;

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when playback changes. The local track is shown only for function 7, and only when
     * both a current track and the playback service exist. A null playbackService fails at
     * getPlayState and is caught.
     */
    public void onPlaybackChanged(BasePlaybackService playbackService) {
        final BTControllerService btService = LgxBoomBaseActivity.getControllerService();

        if (btService != null && btService.getConnectedDevice() != null) {
            try {
                if (btService.getConnectedDevice().getFunction() == 7) {
                    if (BasePlaybackService.getCurrentTrack() != null && LgxBoomBaseActivity.getPlaybackService() != null) {
                        showTrack(BasePlaybackService.getCurrentTrack());
                    }
                }

                updateButtonStates(playbackService.getPlayState());
                setDeckTwoPlaying(btService.getConnectedDevice().isDeckTwoPlaying());
                updateFromService();

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills in the two deck labels. With USB2, the left deck shows the track for functions 16, 48
     * and 64, shows "no played track" for 65, and keeps its old text for any other function.
     * Without USB2, every function except 65 shows on the left with the right deck cleared, and
     * returns early. Function 65 clears the left deck and shows USB2 on the right.
     */
    public void onPadsChanged() {
        final BTControllerService btService = LgxBoomBaseActivity.getControllerService();

        if (btService != null && btService.getConnectedDevice() != null) {
            if (btService.getConnectedDevice().isUsb2Available()) {
                if (btService.getConnectedDevice().getFunction() == 16 || btService.getConnectedDevice().getFunction()
                        == 48 || btService.getConnectedDevice().getFunction() == 64) {
                    leftTitleText.setText(btService.getConnectedDevice().getTrackTitle());
                    artistOne.setText(btService.getConnectedDevice().getSourceName());

                } else if (btService.getConnectedDevice().getFunction() == 65) {
                    leftTitleText.setText(R.string.no_played_track);
                    artistOne.setText("");
                }
            } else {
                if (btService.getConnectedDevice().getFunction() != 65) {
                    leftTitleText.setText(btService.getConnectedDevice().getTrackTitle());
                    artistOne.setText(btService.getConnectedDevice().getSourceName());
                    infoText.setText("");
                    labelTwo.setText("");
                    return;
                }

                leftTitleText.setText("");
                artistOne.setText("");
            }

            infoText.setText(btService.getConnectedDevice().getUsb2TrackTitle());
            labelTwo.setText(R.string.navigation_usb2);
        }
    }

    public void updateTrackTitle() {
        final BTControllerService btService = LgxBoomBaseActivity.getControllerService();

        if (btService != null && btService.getConnectedDevice() != null) {
            leftTitleText.setText(btService.getConnectedDevice().getMediaTitle());

            // getMediaArtist() must not return null, since isEmpty is called on it directly. An
            // empty artist drops the "artist - " prefix.
            if (btService.getConnectedDevice().getMediaArtist().isEmpty()) {
                artistOne.setText(btService.getConnectedDevice().getSourceName());
            } else {
                artistOne.setText(btService.getConnectedDevice().getMediaArtist()
                        + " - " + btService.getConnectedDevice().getSourceName());
            }
        }
    }

    /**
     * Request codes 3 and 15 come back from the music and folder lists. After one second they
     * announce deck two in mode 5 and deck one in any other mode. Code 114 comes from
     * SelectFunctionDialog, which returns the chosen function under "select_function_key".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final BTControllerService btService = LgxBoomBaseActivity.getControllerService();

        if (btService != null && btService.getConnectedDevice() != null) {

            try {
                switch (requestCode) {
                    case 3:
                    case 15:
                        fragmentHandler.postDelayed(
                                btService.getConnectedDevice().getMode() == 5
                                        ? new Runnable() {
                                    @Override
                                    public void run() {
                                        announceDeckTwo();
                                    }
                                } : new Runnable() {

                                    @Override
                                    public void run() {
                                        announceDeckOne();
                                    }
                                }, 1000);
                        break;

                    case 114:
                        int returnMode = data.getIntExtra(
                                "select_function_key", -1);

                        // Choosing a different function sends the change right away if the device
                        // is ready. Otherwise it starts a connection check and sets loaded, and
                        // case 77 then replays the change using expectedMode.
                        if (returnMode != -1 && returnMode != btService.getConnectedDevice().getFunction()) {
                            modeChangePending = true;
                            expectedMode = returnMode;

                            if (btService.getConnectedDevice().isReady()) {
                                btService.requestFunctionChange(0x00, 0x01, returnMode);
                            } else {
                                startBluetoothConnectionCheck();
                                loaded = true;
                            }

                            // For the device-source functions 16, 48, 64 and 65, the drawer is
                            // disabled until the change completes.
                            switch (returnMode) {
                                case 16:
                                case 48:
                                case 64:
                                case 65:
                                    activityRef.get().setDrawerEnabled(false);
                                    break;
                                default:
                                    break;
                            }
                        } else if (isStateActive(btService.getConnectedDevice().getFunction())) {
                            byte function = btService.getConnectedDevice().getFunction();

                            switch (function) {
                                case 16:
                                    if (btService.getConnectedDevice().getListState() == 0) {
                                        activityRef.get().startActivityForResult(new Intent(activityRef.get(), DeviceAudioListActivityLandscape.class),
                                                15);
                                    } else {
                                        activityRef.get().startActivityForResult(new Intent(activityRef.get(), DeviceFolderListActivityLandscape.class),
                                                15);
                                    }
                                    break;

                                case 48:
                                case 64:
                                case 65:
                                    activityRef.get().startActivityForResult(new Intent(activityRef.get(), DeviceFolderListActivityLandscape.class),
                                            15);
                                    break;

                                default:
                                    break;
                            }
                        }

                        // Function 7 always opens the local music library, whether or not the
                        // function changed.
                        if (returnMode == 7) {
                            Intent intent = new Intent(activityRef.get(), MusicLibraryActivityLandscape.class);
                            activityRef.get().startActivityForResult(intent, 3);
                        }
                        break;

                    default:
                        break;
                }

                updateFromService();
                refreshControls();
                refreshRecording();
                refreshSyncLayout();

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        final ViewConfiguration config = ViewConfiguration.get(activity);
        // 200 pixels are added on top of the platform touch slop, so only a much longer drag
        // counts as movement.
        touchSlop = config.getScaledTouchSlop() + 200;
    }

    @OnClick(R.id.btnSoundFxExit)
    public void onClickCloseFxPad(ImageButton button) {
        layoutSoundFx.setVisibility(View.GONE);
        AppUtils.setVisibilityCompat(layoutTop, true);
        AppUtils.setVisibilityCompat(layoutMiddle, true);

        // Focus is sent back to the effect button so that TalkBack returns to where the pad was
        // opened.
        btnSoundFx.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Sends cue command 96 with a two-byte payload: the action byte (0 means move) and the deck
     * byte (0 for left, 1 for right). It is sent only while Real DJ is on.
     */
    @OnClick({R.id.btn_cue_move_left, R.id.btn_cue_move_right})
    public void onClickCueMove(ImageButton button) {
        int value = 0x00;
        final BTControllerService btService = LgxBoomBaseActivity.getControllerService();

        switch (button.getId()) {
            case R.id.btn_cue_move_right:
                value = 0x01;
                break;
            default:
                break;
        }

        if (btService != null && btService.getConnectedDevice() != null) {
            if (btService.getConnectedDevice().isRealDjOn()) {
                byte[] data = new byte[]{0x00, (byte) value};
                btService.sendCommand(btService.getConnectedDevice().getFunction(), 96, 0x02, data);
            }
        }
    }

    @OnClick({R.id.btn_cue_set_left, R.id.btn_cue_set_right})
    public void onClickCueSet(ImageButton button) {
        int value = 0x00;
        final BTControllerService btService = LgxBoomBaseActivity.getControllerService();

        switch (button.getId()) {
            case R.id.btn_cue_set_right:
                value = 0x01;
                break;
            default:
                break;
        }


        if (btService != null && btService.getConnectedDevice() != null) {
            if (btService.getConnectedDevice().isRealDjOn()) {
                // The action byte is 0x01, which saves a cue. It matches case 1 of the reply
                // handled in dispatchMessage.
                byte[] data = new byte[]{0x01, (byte) value};
                btService.sendCommand(btService.getConnectedDevice().getFunction(), 96, 0x02, data);
            }
        }
    }

    /**
     * Sends command 99. Byte 0 holds the chosen effect, or -1 to clear it. It is followed by one
     * byte for each effect slot, so the payload is getFxSlotCount() + 1 bytes long. For example, 4
     * slots give 5 bytes.
     */
    @OnClick({R.id.btnNoFx, R.id.btnLeft, R.id.btnRight, R.id.btnEcho, R.id.btnHigh, R.id.btnLow})
    public void onClickFxPad(Button button) {
        final BTControllerService btService = LgxBoomBaseActivity.getControllerService();

        if (btService != null && btService.getConnectedDevice() != null) {
            if (btService.getConnectedDevice().isRealDjOn() && button.getTag() != null) {
                byte[] fxIds = new byte[btService.getConnectedDevice().getFxSlotCount() + 1];
                int id = (int) button.getTag();
                int effect = btService.getConnectedDevice().getCurrentFx();

                // Tapping the active effect again clears it
                if (id == effect) {
                    fxIds[0] = -1;
                } else {
                    fxIds[0] = ((Integer) button.getTag()).byteValue();
                }

                for (int i = 0; i < btService.getConnectedDevice().getFxSlotCount(); i++) {
                    fxIds[i + 1] = (byte) btService.getConnectedDevice().getFxSlot(i);
                }

                btService.sendCommand(btService.getConnectedDevice().getFunction(), 99, fxIds.length, fxIds);
            }
        }
    }

    @OnClick(R.id.layoutLeftInfo)
    public void onClickLeftInfoLayout(ViewGroup layout) {
        final BTControllerService btService = LgxBoomBaseActivity.getControllerService();

        if (btService != null && btService.getConnectedDevice() != null) {
            // The left panel opens the function dialog unless the device is in mode 5 without
            // USB2. In that case onClickRightInfoLayout opens the dialog instead.
            if (btService.getConnectedDevice().isUsb2Available() || btService.getConnectedDevice()
                    .getMode() != 5) {
                SelectFunctionDialog dialog = SelectFunctionDialog.newInstance();
                dialog.setTargetFragment(this, 114);
                dialog.show(activityRef.get().getSupportFragmentManager(), "dj_mix_on_select_function_dialog");
            }
        }
    }

    @OnClick(R.id.buttonSoundFx)
    public void onClickOpenFxPad(Button button) {
        layoutSoundFx.setVisibility(View.VISIBLE);
        AppUtils.setVisibilityCompat(layoutTop, false);
        AppUtils.setVisibilityCompat(layoutMiddle, false);

        // The 300 ms delay lets the effect pad become visible before its title is announced.
        fragmentHandler.postDelayed(() -> announceSoundFxTitle(), 300);
    }

    @OnClick(R.id.btnAction)
    public void onClickRealDJ(Button button) {
        final BTControllerService btService = LgxBoomBaseActivity.getControllerService();

        if (btService != null && btService.getConnectedDevice() != null) {
            byte mode = 0X00;
            byte[] data = null;

            // Real DJ on and off are toggled with command 97 on the current function, where data
            // byte 1 is 0 for off and 1 for on. The guide toast is only set up for turning it on,
            // and not when USB2 is available in mode 4.
            if (btService.getConnectedDevice().isRealDjOn()) {
                mode = btService.getConnectedDevice().getFunction();
                data = new byte[]{0x00, 0x00};
            } else {
                if (!btService.getConnectedDevice().isUsb2Available() || btService.getConnectedDevice()
                        .getMode() != 4) {
                    realDjGuidePending = true;
                }

                mode = btService.getConnectedDevice().getFunction();
                data = new byte[]{0x00, 0x01};
            }

            btService.sendCommand(mode, 97, 0x02, data);
        }
    }

    @OnClick(R.id.layoutRightInfo)
    public void onClickRightInfoLayout(ViewGroup layout) {
        final BTControllerService btService = LgxBoomBaseActivity.getControllerService();

        if (btService != null && btService.getConnectedDevice() != null) {
            if (btService.getConnectedDevice().isUsb2Available()) {
                Intent intent = new Intent(activityRef.get(), DeviceUsb2FolderListActivity.class);
                activityRef.get().startActivityForResult(intent, 15);
            } else if (btService.getConnectedDevice().getMode() == 5) {
                SelectFunctionDialog dialog = SelectFunctionDialog.newInstance();
                dialog.setTargetFragment(this, 114);
                dialog.show(activityRef.get().getSupportFragmentManager(), "dj_mix_on_select_function_dialog");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null and may carry the track under "track_key".
        currentTrack = getArguments().getParcelable("track_key");
        final BTControllerService btService = LgxBoomBaseActivity.getControllerService();

        if (btService != null && btService.getConnectedDevice() != null) {

            // expectedMode starts out as the device mode. A function dialog result may later
            // replace it with a function ID.
            expectedMode = btService.getConnectedDevice().getMode();

            // Grouped pads are expanded into getPadsPerGroup() entries per group, or 6 when the
            // count is not positive. Only group types 0 and 1 are used, and groupIndex counts only
            // the groups that were kept. For example, types [0, 2, 1] with 6 pads per group give
            // 12 entries, with group indices 0 and 1.
            if (btService.getConnectedDevice().hasGroupedPads()) {
                int numberPerGroup = btService.getConnectedDevice().getPadsPerGroup() > 0 ? btService
                        .getConnectedDevice().getPadsPerGroup() : 6;
                int groupIndex = 0;

                for (int padIndex = 0; padIndex < btService.getConnectedDevice().getPadGroupCount(); padIndex++) {
                    if (btService.getConnectedDevice().getPadGroup(padIndex).type == 0x00
                            || btService.getConnectedDevice()
                            .getPadGroup(padIndex).type == 0x01) {
                        for (int index = 0; index < numberPerGroup; index++) {
                            padEntries.add(new DjModeEntry(btService.getConnectedDevice().getPadGroup(padIndex).id,
                                    btService.getConnectedDevice()
                                            .getPadGroup(padIndex).type, false, groupIndex, index));
                        }
                        groupIndex++;
                    }
                }
            } else {
                // In the flat layout, only enabled pads whose type is not 4 are kept, in device
                // order.
                for (int padIndex = 0; padIndex < btService.getConnectedDevice().getPadCount(); padIndex++) {
                    if (btService.getConnectedDevice().isPadEnabled(padIndex)) {
                        if (btService.getConnectedDevice().getPad(padIndex).type != 0x04) {
                            padEntries.add(btService.getConnectedDevice().getPad(padIndex));
                        }
                    }
                }
            }
        }
    }

}
