package com.lge.media.lgxboom.device.djmode;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MessageListener;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.device.audiolist.DeviceAudioListActivityLandscape;
import com.lge.media.lgxboom.device.folderlist.DeviceFolderListActivityLandscape;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.widget.RotaryKnobView;
import com.lge.media.lgxboom.widget.VerticalSeekBar;
import java.util.ArrayList;
import java.util.List;

public class DjModeMixOnFragment extends BaseMusicFragment implements MessageListener {

    private View deckOneView;

    private View deckTwoView;

    private TextView levelTextRight;

    private VerticalSeekBar levelSeekBarRight;

    /*
     * Play/pause buttons of the LEFT and RIGHT decks.
     */
    private ImageButton btnModeLeft;

    private ImageButton btnModeRight;

    private RotaryKnobView knobOne;

    private RotaryKnobView knobTwo;

    private TextView sideTitleText;

    private int expectedMode;

    private Thread blinkThread;

    private ImageButton effectButtonOne;

    private ImageButton effectButtonTwo;

    private View containerView;

    KnobResetThread leftRepeatThread;
    KnobSpinThread leftSpinThread;
    KnobResetThread rightRepeatThread;
    KnobSpinThread rightSpinThread;

    @BindView(R.id.txt_item_sound_fx_title) TextView txtViewSoundFxTitle;

    /*
     * Title and information of the track on the LEFT deck.
     */
    private TextView leftTitleText;

    private TextView artistOne;

    /*
     * Title and source label of the RIGHT deck.
     */
    private TextView infoText;

    private TextView labelTwo;

    List<Button> buttons = new ArrayList<>();

    private Song currentTrack = null; // Default no song state.

    private boolean modeChangePending = false;

    private boolean blinkingOne = false;
    private boolean blinkingTwo = false;
    private boolean checkedFlag = true;

    /**
     * Holds the subscriptions that the deck stop paths clear through the shared callback.
     */
    a.a.b.a_2 disposables = new a.a.b.a_2();

    a.a.b.b_2 callback = null;
    /**
     * Each deck clears its own flag when its spin stops; the other deck's flag decides whether the
     * shared callback is disposed.
     */
    private boolean disposeOneDone = false;
    private boolean disposeTwoDone = false;

    private boolean playingOne = false;
    private boolean playingTwo = false;
    private boolean busy = false;

    private View.OnClickListener decrementClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Clamps at the first step so the index never goes below 0; the coach mark is redrawn
            // either way.
            if (DjModeMixOnFragment.this.stepIndex > 0) {
                DjModeMixOnFragment.this.stepIndex--;
            }
            DjModeMixOnFragment.this.updateCoachMark();

        }
    };

    /*
     * Once the requested mode is reached, opens the track list matching it.
     */
    private void openTrackList() {
        BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
        // Acts only while a mode change is pending and the device already reports the requested
        // mode; otherwise this is a no-op so it can be called on every update.
        if (service != null && service.getController() != null && modeChangePending &&
                expectedMode == service.getController().getMode()) {
            // States 2 and 4 count as active (see isStateActive); only then is the list opened.
            if (isStateActive(service.getController().getMode())) {
                activityRef.get().hideLoadingDialog();

                modeChangePending = false;
                byte mode = service.getController().getMode();
                Intent intent;
                // Mode 16 picks the list by Bluetooth source type: type 0 opens the audio list,
                // any other type opens the folder list. Modes 64 and 65 always open the folder
                // list; any other mode returns without opening anything, though the loading dialog
                // is already hidden and the pending flag cleared.
                if (mode != 16) {
                    switch (mode) {
                        case 64:
                        case 65:
                            intent = new Intent(activityRef.get(), DeviceFolderListActivityLandscape.class);
                            break;
                        default:
                            return;
                    }
                } else {
                    intent = service.getController().getBtSourceType() == 0
                            ? new Intent(activityRef.get(), DeviceAudioListActivityLandscape.class)
                            : new Intent(activityRef.get(), DeviceFolderListActivityLandscape.class);
                }

                // Request code 15 identifies the list result when it comes back to the activity.
                activityRef.get().startActivityForResult(intent, 15);
            } else {
                // Source states 0 and 1 end the wait without opening a list, so the loading dialog
                // does not stay up forever for a source that will not become active.
                if (service.getController().getSourceState(service.getController().getMode()) == 0 ||
                        service.getController().getSourceState(service.getController().getMode()) == 1) {
                    activityRef.get().hideLoadingDialog();
                    modeChangePending = false;
                }
            }

        }
    }

    private void announceSoundFxTitle() {
        txtViewSoundFxTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    private void announceDeckOne() {
        deckOneView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    private void announceDeckTwo() {
        deckTwoView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    private float computeTouchAngle(View knob, int w, int h, float x, float y) {

        // Moves the origin to the knob's centre, e.g. a touch at (150, 50) on a 200x200 knob
        // becomes (50, -50), which gives 315 degrees.
        x = x - w / 2.0f;
        y = y - h / 2.0f;

        // Let the parent intercept touches that leave the knob's bounds.
        if (x > (w / 2) || x < -(w / 2) || y > (h / 2) || y < -(h / 2)) {
            knob.getParent().getParent().requestDisallowInterceptTouchEvent(false);
        }

        float touchRadius = (float) Math.sqrt(x * x + y * y);
        // Converts radians to degrees (57.29578 ≈ 180/π); atan2 returns -180..180, so negatives
        // are shifted into 0..360. A touch exactly at the centre gives a zero radius and NaN here.
        float touchDegree = (float) Math.atan2(y / touchRadius, x / touchRadius) * 57.29578f;
        if (touchDegree < 0) touchDegree += 360;
        return touchDegree;
    }

    /*
     * Updates the visibility, enabled state and selection of the two effect buttons.
     * Message 86 concerns the first button and message 90 the second one.
     */
    private void updateEffectButtons(int messageId) {
        BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
        if (service != null && service.getController() != null) {
            ImageButton selectedButton;
            // Message 86 only updates the first button's selection and message 90 the second's;
            // any other id rebuilds visibility and enabled state of both buttons.
            if (messageId != 86) {
                if (messageId != 90) {
                    if (service.getController().hasEffectOne()) {
                        effectButtonOne.setVisibility(View.VISIBLE);
                        if (service.getController().hasCapability(service.getController().getCurrentFunction(), 7)
                                && service.getController().isDeckOneEffectAvailable()) {
                            AppUtils.setViewEnabled(effectButtonOne, true);
                        } else {
                            effectButtonOne.setSelected(false);
                            AppUtils.setViewEnabled(effectButtonOne, false);
                            blinkingOne = false;
                            // The single blink thread is shared by both buttons, so disabling
                            // either one stops blinking for both.
                            if (blinkThread != null) {
                                blinkThread.interrupt();
                                blinkThread = null;
                            }
                        }
                    } else {
                        effectButtonOne.setVisibility(View.INVISIBLE);
                    }
                    if (service.getController().hasEffectTwo()) {
                        effectButtonTwo.setVisibility(View.VISIBLE);
                        // The second button checks capability 9 of function 5, unlike the first,
                        // which checks capability 7 of the current function.
                        if (service.getController().hasCapability(5, 9)
                                && service.getController().isDeckTwoEffectAvailable()) {
                            AppUtils.setViewEnabled(effectButtonTwo, true);
                            // Returns early, so nothing after the second button's block runs once
                            // it is handled.
                            return;
                        }
                        effectButtonTwo.setSelected(false);
                        AppUtils.setViewEnabled(effectButtonTwo, false);
                        blinkingTwo = false;
                        if (blinkThread != null) {
                            blinkThread.interrupt();
                            blinkThread = null;
                        }
                        return;
                    }
                    effectButtonTwo.setVisibility(View.INVISIBLE);
                    return;
                }
                if (!service.getController().isEffectTwoOn()) {
                    effectButtonTwo.setSelected(false);
                    blinkingTwo = false;
                    return;
                }
                selectedButton = effectButtonTwo;
            } else {
                if (!service.getController().isEffectOneOn()) {
                    effectButtonOne.setSelected(false);
                    blinkingOne = false;
                    return;
                }
                selectedButton = effectButtonOne;
            }
            selectedButton.setSelected(true);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /*
     * Toggles the effect stored in the view's tag; the first byte is the effect id,
     * or -1 to turn the current effect off, followed by the current effect parameters.
     */
    private void applyEffectTag(View v) {
        BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
        if (service != null && service.getController() != null) {
            DjModeItem item = (DjModeItem) v.getTag();
            String desc;
            // Selecting a different effect sends its id; selecting the effect that is already
            // active sends 0xFF to turn it off. Both send the same 5-byte layout with command 42.
            if (item.effectId != service.getController().getCurrentEffect()) {
                byte[] params = new byte[5];
                params[0] = (byte) item.effectId;
                // Copies at most four current parameters after the id byte; if the device reports
                // fewer, the remaining bytes stay 0.
                for (int i = 0; i < params.length - 1 && i < service.getController().getEffectParamCount(); i++) {
                    params[i + 1] = (byte) service.getController().getEffectParam(i).value;
                }
                service.sendSppData(service.getController().getMode(), 42, 5, params);
                desc = getString(R.string.label_dj_mode_dj_effect_on, item.effectName);
            } else {
                // send off command
                byte[] params = new byte[5];
                params[0] = (byte) 0xFF;
                for (int i = 0; i < params.length - 1 && i < service.getController().getEffectParamCount(); i++) {
                    params[i + 1] = (byte) service.getController().getEffectParam(i).value;
                }
                service.sendSppData(service.getController().getMode(), 42, 5, params);
                desc = item.effectName;
            }
            // The content description reflects the new state for accessibility: "on" text when
            // enabling, the plain name when turning off.
            v.setContentDescription(desc);
        }
    }

    /**
     * Sets the check box to the opposite of the current flag.
     */
    private void setCheckedFromFlag(final CheckBox view, View v) {
        // The box always ends up as the inverse of checkedFlag, whatever its current state.
        view.setChecked(!checkedFlag);
    }

    private void setDeckOnePlaying(boolean isPlaying) {
        BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
        if (service != null && service.getController() != null) {
            if (btnModeLeft != null) {
                if (isPlaying) {
                    btnModeLeft.setImageResource(R.drawable.bt_mixon_btn_turetable_pause);
                    btnModeLeft.setContentDescription(getString(R.string.label_pause));
                    leftTitleText.setTextColor(getResources().getColor(R.color.dj_mix_on_play_title_playing_text_color));
                    if (service.getController().supportsKnobAnimation()) {
                        // A running spin thread already animates the knob, so a reset thread is
                        // only started or reused when no spin is active. An alive reset thread is
                        // switched back to normal speed rather than replaced, so at most one runs
                        // per deck.
                        if (leftSpinThread == null || !leftSpinThread.isAlive()) {
                            if (leftRepeatThread != null && leftRepeatThread.isAlive()) {
                                leftRepeatThread.fastReset = false;
                            } else {
                                leftRepeatThread = new KnobResetThread(0);
                                leftRepeatThread.start();
                            }
                        }
                    }

                    playingOne = true;
                } else {

                    btnModeLeft.setImageResource(R.drawable.bt_mixon_btn_turetable_play);
                    btnModeLeft.setContentDescription(getString(R.string.label_play));
                    leftTitleText.setTextColor(getResources().getColor(R.color.dj_mix_on_play_title_text_color));

                    if (service.getController().isDeckOneLoaded()) {
                        // Stopping animates only when the deck was playing and is still loaded;
                        // the spin thread is stopped first, then the reset thread is set to fast
                        // reset to return the knob.
                        if (service.getController().supportsKnobAnimation() && playingOne) {
                            if ((leftSpinThread != null) && (leftSpinThread.isAlive())) {
                                leftSpinThread.running = false;
                                leftSpinThread = null;
                                disposeOneDone = false;

                                // The shared subscription is cleared only when the other deck has
                                // not marked its disposal as done; both decks use the same
                                // callback.
                                if (!disposeTwoDone) {
                                    if (callback != null) {
                                        disposables.b(callback);
                                    }
                                }
                            }

                            if (leftRepeatThread != null && leftRepeatThread.isAlive()) {
                                leftRepeatThread.fastReset = true;
                            } else {
                                leftRepeatThread = new KnobResetThread(0, true);
                                leftRepeatThread.start();
                            }
                        }

                        // playingOne is cleared even when knob animation is off, so the next pause
                        // skips the stop logic.
                        playingOne = false;

                    } else {
                        // With no track loaded the reset thread is stopped and the knob keeps its
                        // last drawn angle instead of animating back.
                        if (leftRepeatThread != null) {
                            leftRepeatThread.running = false;
                            leftRepeatThread = null;
                        }
                        knobOne.setKeepDrawAngle(true);

                    }
                }
            }
        }

    }

    /**
     * Tests whether the given source reports an active state (2 or 4).
     *
     * @param stateID the source to query
     *
     * @return TRUE if the source state is active, otherwise FALSE
     */
    private boolean isStateActive(byte stateID) {
        boolean rValue = false;
        BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
        if (service != null && service.getController() != null)
            if (service.getController().getSourceState(stateID) == 2 ||
                    service.getController().getSourceState(stateID) == 4)
                rValue = true;

        return rValue;
    } // isStateActive()

    /*
     * Utility function to set the view's size on the fly.
     */
    private boolean setViewSize(View view , int width, int height) {
        boolean isChanged = false;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Sets new layout params only when a dimension actually changes, so repeated calls do not
        // trigger extra layout passes; returns whether anything changed.
        if (params.height != height || params.width != width) {
            params.height = height;
            params.width = width;
            view.setLayoutParams(params);
            isChanged = true;
        }

        return isChanged;
    }

    private static boolean consumeTouch(View view, MotionEvent event) {
        // Always consumes the event, so the touched view swallows every touch.
        return true;
    }

    private static void sendDjResetCommand(DialogInterface dialog, int which) {
        BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
        if (service != null && service.getController() != null) {
            // Sends command 70 with payload {0, -1, -1} in the current mode; nothing is sent
            // without a connected controller.
            service.sendSppData(service.getController().getMode(), 70, 3, new byte[]{0, -1, -1});
        }
    }

    /*
     * Broadcasts the current playback track with the given action.
     */
    private void broadcastTrackInfo(String action) {
        Intent intent = new Intent(action);
        BasePlaybackService playbackService = LgxBoomBaseActivity.getPlaybackService();
        // Broadcasts only when a track, the playback service and a live activity all exist;
        // otherwise the intent is dropped.
        if (playbackService != null && BasePlaybackService.getCurrentTrack() != null
                && activityRef != null && activityRef.get() != null) {
            intent.putExtra("id", Long.valueOf(BasePlaybackService.getCurrentTrack().getId()));
            intent.putExtra("artist", BasePlaybackService.getCurrentTrack().getArtist());
            intent.putExtra("album", BasePlaybackService.getCurrentTrack().getAlbum());
            intent.putExtra("track", BasePlaybackService.getCurrentTrack().getTitle());
            intent.putExtra("playing", playbackService.isPlaying());
            intent.putExtra("duration", BasePlaybackService.getCurrentTrack().getDuration());
            intent.putExtra("position", BasePlaybackService.getCurrentPosition());
            activityRef.get().sendBroadcast(intent);
        }
    }

    private void setDeckTwoPlaying(boolean isPlaying) {
        BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
        if (service != null && service.getController() != null) {
            if (btnModeRight != null) {
                if (isPlaying) {
                    btnModeRight.setImageResource(R.drawable.bt_mixon_btn_turetable_pause);
                    btnModeRight.setContentDescription(getString(R.string.label_pause));
                    infoText.setTextColor(getResources().getColor(R.color.dj_mix_on_play_title_playing_text_color));
                    if (service.getController().supportsKnobAnimation()) {
                        if (rightSpinThread == null || !rightSpinThread.isAlive()) {
                            if (rightRepeatThread != null && rightRepeatThread.isAlive()) {
                                rightRepeatThread.fastReset = false;
                            } else {
                                rightRepeatThread = new KnobResetThread(1);
                                rightRepeatThread.start();
                            }
                        }
                    }

                    playingTwo = true;
                } else {

                    btnModeRight.setImageResource(R.drawable.bt_mixon_btn_turetable_play);
                    btnModeRight.setContentDescription(getString(R.string.label_play));
                    infoText.setTextColor(getResources().getColor(R.color.dj_mix_on_play_title_text_color));

                    if (service.getController().isDeckTwoLoaded()) {
                        // Mirrors setDeckOnePlaying for the right deck, using index 1 and the
                        // second deck's flags.
                        if (service.getController().supportsKnobAnimation() && playingTwo) {
                            if ((rightSpinThread != null) && (rightSpinThread.isAlive())) {
                                rightSpinThread.running = false;
                                rightSpinThread = null;
                                disposeTwoDone = false;

                                if (!disposeOneDone) {
                                    if (callback != null) {
                                        disposables.b(callback);
                                    }
                                }
                            }

                            if (rightRepeatThread != null && rightRepeatThread.isAlive()) {
                                rightRepeatThread.fastReset = true;
                            } else {
                                rightRepeatThread = new KnobResetThread(1, true);
                                rightRepeatThread.start();
                            }
                        }

                        playingTwo = false;

                    } else {
                        if (rightRepeatThread != null) {
                            rightRepeatThread.running = false;
                            rightRepeatThread = null;
                        }
                        knobTwo.setKeepDrawAngle(true);

                    }
                }
            }
        }

    }

    public static DjModeMixOnFragment newInstance(Song track) {
        DjModeMixOnFragment fragment = new DjModeMixOnFragment();
        Bundle bundle = new Bundle();
        // The track goes into the arguments under "track_key" so it survives the fragment being
        // recreated; it may be null.
        bundle.putParcelable("track_key", track);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void refreshTrackInfo() {
        BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
        updateByMode();
        // The right deck text is set only when a second deck exists and is always labelled as USB
        // 2; otherwise it keeps its previous contents.
        if (service != null && service.getController() != null && service.getController().hasSecondDeck()) {
            infoText.setText(service.getController().getSecondDeckTitle());
            labelTwo.setText(R.string.navigation_usb2);
        }
    }

    /*
     * Refreshes the track display on the UI thread according to the current mode.
     */
    private void updateByMode() {
        BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
        if (service != null && service.getController() != null) {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread because the mode switch calls into views. Modes
                        // -127..-125 reset the left deck's track; the listed source modes show
                        // only the source name; mode 7 shows the phone's own track; modes 16, 32,
                        // 48, 64 and 65 show the device track. Any other mode leaves the display
                        // unchanged.
                        switch (service.getController().getMode()) {
                            case -127:
                            case -126:
                            case -125:
                                DjModeMixOnFragment.this.setDeckOnePlaying(false);
                                DjModeMixOnFragment.this.resetDeckOneTrack();
                                break;
                            case -112:
                            case -64:
                            case -63:
                            case -62:
                            case -61:
                            case -48:
                            case -47:
                            case -32:
                            case 9:
                            case 80:
                            case 81:
                            case 82:
                            case 96:
                                DjModeMixOnFragment.this.setDeckOnePlaying(false);
                                DjModeMixOnFragment.this.showSourceName();
                                break;
                            case 7:
                                {
                                    DjModeMixOnFragment fragment = DjModeMixOnFragment.this;
                                    fragment.showTrack(fragment.currentTrack);
                                    break;
                                }
                            case 16:
                            case 32:
                            case 48:
                            case 64:
                            case 65:
                                DjModeMixOnFragment.this.showDeviceTrack();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        } else {
            // Without a controller the phone's own track is shown directly, not on the UI thread.
            showTrack(currentTrack);
        }
    }

    private void showTrack(Song track) {
        BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
        // A null track or a detached fragment falls back to the "no played track" text plus the
        // source name, and currentTrack keeps its old value.
        if (track != null && isAdded()) {
            leftTitleText.setText(track.getTitle());
            artistOne.setText(track.getArtist());
            this.currentTrack = track;
        } else if (service != null && service.getController() != null) {
            leftTitleText.setText(R.string.no_played_track);
            artistOne.setText(service.getController().getSourceName());
        }
        // The left button is enabled even when no track and no controller exist.
        enablePlayOne();
    }

    private void enablePlayOne() {
        AppUtils.setViewEnabled(btnModeLeft, true);
    }

    private void showDeviceTrack() {
        BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
        if (service != null && service.getController() != null) {
            onPadsChanged();
            updateDeckButtonEnabled();
        }
    }

    private void showSourceName() {
        BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
        if (service != null && service.getController() != null) {
            leftTitleText.setText(service.getController().getSourceName());
            artistOne.setText("");
            updateDeckButtonEnabled();
        }
    }

    private void resetDeckOneTrack() {
        BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
        if (service != null && service.getController() != null) {
            setDeckOnePlaying(false);
            updateTrackTitle();
            updateDeckButtonEnabled();
        }
    }

    /*
     * The LEFT deck button is enabled only when feature 12 is supported and the
     * current function is not 10, 11 or 12.
     */
    private void updateDeckButtonEnabled() {
        BTControllerService service = LgxBoomBaseActivity.getBtControllerService();
        if (service != null && service.getController() != null) {
            int function = service.getController().getCurrentFunction();
            // Functions 10, 11 and 12 always disable the button, even when feature 12 is
            // supported.
            if (service.getController().supportsFeature(function, 12) && function != 10 && function != 11 && function != 12) {
                AppUtils.setViewEnabled(btnModeLeft, true);
            } else {
                AppUtils.setViewEnabled(btnModeLeft, false);
            }
        }
    }
}
