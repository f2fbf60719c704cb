package com.lge.media.lgxboom.device.djmode;

import android.graphics.drawable.AnimationDrawable;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.MediaActivity;
import com.lge.media.lgxboom.MessageListener;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.widget.CustomCenterStartSeekBar;
import com.lge.media.lgxboom.widget.RotaryKnobView;
import com.lge.media.lgxboom.widget.VerticalSeekBar;
import java.util.ArrayList;
import java.util.List;

public class DjModeMixOnFragment extends BaseMusicFragment implements
	MessageListener {
    @BindView(R.id.btn_cue_move_left)
    ImageButton btnCueMoveLeft;
    @BindView(R.id.btn_cue_set_left)
    ImageButton btnCueSetLeft;
    @BindView(R.id.btn_cue_move_right)
    ImageButton btnCueMoveRight;
    @BindView(R.id.btn_cue_set_right)
    ImageButton btnCueSetRight;

    @BindView(R.id.btn_real_dj)
    Button btnRealDJ;
    @BindView(R.id.layout_cue)
    View layoutCue;
    @BindView(R.id.layout_fx_pad_state)
    View layoutFxPadState;
    @BindView(R.id.layout_sound_fx_btn)
    View layoutSoundFxBtn;
    @BindView(R.id.btn_sound_fx)
    Button btnSoundFx;
    @BindView(R.id.txtView_sound_fx_name)
    TextView txtViewSoundFxName;
    @BindView(R.id.txtView_sound_fx_value)
    TextView txtViewSoundFxValue;
    @BindView(R.id.seekBar_sound_fx)
    SeekBar seekBarSoundFx;
    @BindView(R.id.layout_sound_fx)
    View layoutSoundFx;

    List<Button> buttons = new ArrayList<>();

    private CustomCenterStartSeekBar centerStartSeekBar;
    private int pendingSeekValue;

    private ImageButton fxPadToggleButton;
    private ImageButton fxPadPrevButton;
    private ImageButton fxPadSecondaryButton;
    private ImageButton fxPadTertiaryButton;

    private RotaryKnobView rotaryKnobLeft;
    private RotaryKnobView rotaryKnobRight;

    private View playingCdMainViewLeft;
    private View playingCdMainViewRight;

    private TextView cueTitleText;
    private TextView cueValueText;
    private TextView cueNameText;
    private TextView cueStateText;
    private TextView cueLeftLabel;
    private TextView cueRightLabel;

    private View centerViewLeft;

    private View sequenceView;
    private View sequenceTrailView;
    private AnimationDrawable sequenceAnimation;
    private View soundFXLyBottomLeft;
    private View soundFXLyBottomRight;
    private View bottomLeftView;
    private View bottomRightView;
    private View fxPadStateView;
    private ImageButton recordButton;

    private VerticalSeekBar soundFxSeekBarLeft;
    private VerticalSeekBar soundFxSeekBarRight;
    private ImageButton cueMoveLeftButton;
    private ImageButton cueMoveRightButton;

    private TextView fxPadLabel;
    private TextView fxPadPrevLabel;
    private TextView fxPadSecondaryLabel;
    private TextView fxPadTertiaryLabel;

    private View middleLeftView;
    private View fxPadPanelView;
    private View fxPadSecondaryView;
    private View fxPadTertiaryView;

    private static final int[] SEEK_IDS;

    private static final int[] PAD_IDS;

    private static final int[] KNOB_IDS_LEFT;
    private static final int[] KNOB_IDS_RIGHT;

    private List<Button> padButtons = new ArrayList<>();

    a.a.b.b_2 callback = null;
    private KnobResetThread leftCueThread;
    private KnobResetThread rightCueThread;

    private View.OnClickListener previousStepClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View view) {
	    // Stops at step 0 but still refreshes, so pressing previous on the first step redraws it.
	    if (tutorialStep > 0) {
		tutorialStep--;
	    }
	    updateTutorialStep();
	}
    };
    private View.OnTouchListener onTouchListener;
    private View.OnClickListener onClickListener;


    /**
     * Rebuilds every mix control from the connected device's current state. Each pass first resets
     * the four FX pads to their disabled look and then re-highlights only the pad whose effectType
     * matches the selected effect, so a pad left highlighted from an earlier pass is cleared. Does
     * nothing when no service or device is connected.
     */
    private void refreshControls() {
	BTControllerService controllerService = MediaActivity.getControllerService();
	if (controllerService != null
		&& controllerService.getConnectedDevice() != null) {
	    try {
		boolean fxOn = controllerService.getConnectedDevice().isFunctionOn(
			controllerService.getConnectedDevice().getMode(),
			21);
		boolean syncOn = controllerService.getConnectedDevice().isFunctionOn(
			controllerService.getConnectedDevice().getMode(),
			22);

		// These resets must run before the fxOn checks; the branches below only switch one pad to
		// its active look and rely on the other three already being in the default state.
		fxPadToggleButton.setVisibility(View.VISIBLE);
		fxPadToggleButton
			.setImageResource(R.drawable.bt_mixon_btn_fx_drag_flanger_dis);
		fxPadLabel.setVisibility(View.VISIBLE);
		fxPadPanelView.setVisibility(View.GONE);

		fxPadPrevButton.setVisibility(View.VISIBLE);
		fxPadPrevButton
			.setImageResource(R.drawable.bt_mixon_btn_fx_drag_phaser_dis);
		fxPadPrevLabel.setVisibility(View.VISIBLE);
		fxPadSecondaryView.setVisibility(View.GONE);

		fxPadSecondaryButton.setVisibility(View.VISIBLE);
		fxPadSecondaryButton
			.setImageResource(R.drawable.bt_mixon_btn_fx_drag_wah_dis);
		fxPadSecondaryLabel.setVisibility(View.VISIBLE);
		fxPadTertiaryView.setVisibility(View.GONE);

		fxPadTertiaryButton.setVisibility(View.VISIBLE);
		fxPadTertiaryButton
			.setImageResource(R.drawable.bt_mixon_btn_fx_drag_delay_dis);
		fxPadTertiaryLabel.setVisibility(View.VISIBLE);
		middleLeftView.setVisibility(View.GONE);

		if (fxOn) {
		    AppUtils.setViewEnabledAlpha(fxPadStateView, true);
		    // 0xFF is the selected-effect value for which no pad is highlighted; all four pads
		    // then get their plain labels as content descriptions.
		    if (controllerService.getConnectedDevice()
			    .getSelectedEffect() != 0xFF) {
			if (controllerService.getConnectedDevice()
				.getSelectedEffect() == ((DjModeItem) fxPadToggleButton
					.getTag()).effectType) {
			    fxPadLabel.setVisibility(View.GONE);
			    fxPadPanelView.setVisibility(View.VISIBLE);
			    ((TextView) fxPadPanelView
				    .findViewById(R.id.txt_dj_effect_mode_bt1_on_value))
					    .setText(String
						    .valueOf(((DjModeItem) fxPadToggleButton
							    .getTag()).level));
			    // level indexes straight into the image table, so it must stay within 0 and the
			    // table length minus one or this throws ArrayIndexOutOfBoundsException.
			    fxPadToggleButton
				    .setImageResource(KNOB_IDS_LEFT[((DjModeItem) fxPadToggleButton
					    .getTag()).level]);
			    // pendingSeekValue follows the level of whichever pad is active; when no pad
			    // matches it keeps its previous value.
			    pendingSeekValue = ((DjModeItem) fxPadToggleButton
				    .getTag()).level;

			    // While one pad is active, the other three pads still need their label text as
			    // content description because their labels stay visible.
			    fxPadPrevButton
				    .setContentDescription(fxPadPrevLabel
					    .getText());
			    fxPadSecondaryButton
				    .setContentDescription(fxPadSecondaryLabel
					    .getText());
			    fxPadTertiaryButton
				    .setContentDescription(fxPadTertiaryLabel
					    .getText());
			} else if (controllerService.getConnectedDevice()
				.getSelectedEffect() == ((DjModeItem) fxPadPrevButton
					.getTag()).effectType) {
			    fxPadPrevLabel.setVisibility(View.GONE);
			    fxPadSecondaryView.setVisibility(View.VISIBLE);
			    ((TextView) fxPadSecondaryView
				    .findViewById(R.id.txt_dj_effect_mode_bt2_on_value))
					    .setText(String
						    .valueOf(((DjModeItem) fxPadPrevButton
							    .getTag()).level));
			    // The second pad takes its image from KNOB_IDS_RIGHT, indexed by level with the
			    // same bounds rule as the first pad.
			    fxPadPrevButton
				    .setImageResource(KNOB_IDS_RIGHT[((DjModeItem) fxPadPrevButton
					    .getTag()).level]);
			    pendingSeekValue = ((DjModeItem) fxPadPrevButton
				    .getTag()).level;

			    fxPadToggleButton
				    .setContentDescription(fxPadLabel
					    .getText());
			    fxPadSecondaryButton
				    .setContentDescription(fxPadSecondaryLabel
					    .getText());
			    fxPadTertiaryButton
				    .setContentDescription(fxPadTertiaryLabel
					    .getText());
			} else if (controllerService.getConnectedDevice()
				.getSelectedEffect() == ((DjModeItem) fxPadSecondaryButton
					.getTag()).effectType) {
			    fxPadSecondaryLabel.setVisibility(View.GONE);
			    fxPadTertiaryView.setVisibility(View.VISIBLE);
			    ((TextView) fxPadTertiaryView
				    .findViewById(R.id.txt_dj_effect_mode_bt3_on_value))
					    .setText(
						    String.valueOf(
							    ((DjModeItem) fxPadSecondaryButton
								    .getTag()).level));
			    // The third pad uses SEEK_IDS and the fourth uses PAD_IDS; each table must have an
			    // entry for every level the device can report.
			    fxPadSecondaryButton
				    .setImageResource(
					    SEEK_IDS[((DjModeItem) fxPadSecondaryButton
						    .getTag()).level]);
			    pendingSeekValue = ((DjModeItem) fxPadSecondaryButton
				    .getTag()).level;

			    fxPadToggleButton
				    .setContentDescription(fxPadLabel
					    .getText());
			    fxPadPrevButton
				    .setContentDescription(fxPadPrevLabel
					    .getText());
			    fxPadTertiaryButton
				    .setContentDescription(fxPadTertiaryLabel
					    .getText());
			} else if (controllerService.getConnectedDevice()
				.getSelectedEffect() == ((DjModeItem) fxPadTertiaryButton
					.getTag()).effectType) {
			    fxPadTertiaryLabel.setVisibility(View.GONE);
			    middleLeftView.setVisibility(View.VISIBLE);
			    ((TextView) middleLeftView
				    .findViewById(R.id.txt_dj_effect_mode_bt4_on_value))
					    .setText(String
						    .valueOf(((DjModeItem) fxPadTertiaryButton
							    .getTag()).level));
			    fxPadTertiaryButton.setImageResource(
				    PAD_IDS[((DjModeItem) fxPadTertiaryButton
					    .getTag()).level]);
			    pendingSeekValue = ((DjModeItem) fxPadTertiaryButton
				    .getTag()).level;

			    fxPadToggleButton
				    .setContentDescription(fxPadLabel
					    .getText());
			    fxPadPrevButton
				    .setContentDescription(fxPadPrevLabel
					    .getText());
			    fxPadSecondaryButton
				    .setContentDescription(fxPadSecondaryLabel
					    .getText());
			}
		    } else {
			fxPadToggleButton.setContentDescription(fxPadLabel
				.getText());
			fxPadPrevButton.setContentDescription(fxPadPrevLabel
				.getText());
			fxPadSecondaryButton
				.setContentDescription(fxPadSecondaryLabel
					.getText());
			fxPadTertiaryButton
				.setContentDescription(fxPadTertiaryLabel
					.getText());
		    }
		} else {
		    AppUtils.setViewEnabledAlpha(fxPadStateView, false);
		}

		// Pad availability is only refreshed when function 22 is on and the active pad set equals
		// the loaded one; otherwise buttons keep their previous alpha and description.
		if (syncOn && controllerService.getConnectedDevice()
			.getActivePadSet() == controllerService.getConnectedDevice()
				.getLoadedPadSet()) {
		    for (int i = 0; i < padButtons.size(); i++) {
			// The tag is expected to be a Song or null; a null tag counts as unavailable and the
			// button is dimmed to 0.3.
			Song song = (Song) padButtons.get(i).getTag();
			if (song != null && controllerService.getConnectedDevice()
				.isPadAvailable(song.category, song.index)) {
			    padButtons.get(i).setAlpha(1.0f);
			    padButtons.get(i).setContentDescription(
				    getString(
					    R.string.label_dj_mode_dj_pad,
					    padButtons.get(i).getText()));
			} else {
			    padButtons.get(i).setAlpha(0.3f);
			    padButtons.get(i).setContentDescription(
				    padButtons.get(i).getText() + ", "
					    + getString(
						    R.string.label_disabled));
			}
		    }
		}

		if (controllerService.getConnectedDevice()
			.isFeatureSupported(10)) {
		    if (controllerService.getConnectedDevice().isMixOn()) {
			AppUtils.setViewEnabledAlpha(centerStartSeekBar, true);
		    } else {
			AppUtils.setViewEnabledAlpha(centerStartSeekBar,
				false);
		    }
		    centerStartSeekBar.setProgress(controllerService
			    .getConnectedDevice().getCrossfader());
		} else {
		    AppUtils.setViewEnabledAlpha(centerStartSeekBar, false);
		}

		if (controllerService.getConnectedDevice().getMode() != 5
			&& controllerService.getConnectedDevice().isFunctionSupported(
				controllerService.getConnectedDevice().getMode(),
				1)) {
		    byte deckState = controllerService
			    .getConnectedDevice().getLeftDeckState();
		    // Deck states 16, 48 and 64 leave the left tempo controls enabled only when the deck
		    // state is active, the left deck is active and auto sync is off; every other state
		    // enables them.
		    if (deckState != 16
			    && deckState != 48
			    && deckState != 64) {
			AppUtils.setViewEnabledAlpha((View) cueLeftLabel, true);
			AppUtils.setViewEnabledAlpha(soundFxSeekBarLeft, true);
		    } else {
			if (isStateActive(
				controllerService.getConnectedDevice().getLeftDeckState())
				&& controllerService
					.getConnectedDevice().isLeftDeckActive()
				&& !controllerService.getConnectedDevice()
					.isAutoSyncOn()) {
			    AppUtils.setViewEnabledAlpha((View) cueLeftLabel, true);
			    AppUtils.setViewEnabledAlpha(soundFxSeekBarLeft, true);
			} else {
			    AppUtils.setViewEnabledAlpha((View) cueLeftLabel, false);
			    AppUtils.setViewEnabledAlpha(soundFxSeekBarLeft, false);
			}
		    }
		    cueLeftLabel.setText(String
			    .valueOf(controllerService
				    .getConnectedDevice().getLeftTempo()));
		    // The tempo seek bar is offset by 50, so a tempo of 100 maps to progress 50 and a
		    // tempo of 50 to progress 0.
		    soundFxSeekBarLeft.setProgress(controllerService
			    .getConnectedDevice().getLeftTempo() - 50);
		} else {
		    // With mode 5 or no tempo support the left deck falls back to the neutral tempo 100,
		    // shown as progress 50.
		    AppUtils.setViewEnabledAlpha((View) cueLeftLabel, false);
		    AppUtils.setViewEnabledAlpha(soundFxSeekBarLeft, false);
		    cueLeftLabel.setText(String.valueOf(100));
		    soundFxSeekBarLeft.setProgress(100 - 50);
		}
		if (controllerService.getConnectedDevice().isFunctionSupported(
			5,
			1)) {
		    if (isStateActive((byte) 0x41)
			    && controllerService.getConnectedDevice().isRightDeckActive()) {
			AppUtils.setViewEnabledAlpha((View) cueRightLabel, true);
			AppUtils.setViewEnabledAlpha(soundFxSeekBarRight, true);
		    } else {
			AppUtils.setViewEnabledAlpha((View) cueRightLabel, false);
			AppUtils.setViewEnabledAlpha(soundFxSeekBarRight, false);
		    }
		    cueRightLabel
			    .setText(String.valueOf(controllerService
				    .getConnectedDevice().getRightTempo()));
		    soundFxSeekBarRight.setProgress(controllerService
			    .getConnectedDevice().getRightTempo() - 50);
		} else {
		    AppUtils.setViewEnabledAlpha((View) cueRightLabel, false);
		    AppUtils.setViewEnabledAlpha(soundFxSeekBarRight, false);
		    cueRightLabel.setText(String.valueOf(100));
		    soundFxSeekBarRight.setProgress(100 - 50);
		}

		if (controllerService.getConnectedDevice().isAutoSyncOn()) {
		    soundFXLyBottomLeft.setSelected(true);
		    soundFXLyBottomLeft.setContentDescription(getString(R.string.label_dj_mix_auto_sync_on));
		} else {
		    soundFXLyBottomLeft.setSelected(false);
		    soundFXLyBottomLeft.setContentDescription(getString(R.string.label_dj_mix_auto_sync_off));
		}

		// Auto sync can be used only when both decks are active and mix is on.
		if (controllerService.getConnectedDevice().isFunctionSupported(
			controllerService.getConnectedDevice().getMode(),
			2)) {
		    // auto sync
		    if (controllerService.getConnectedDevice()
			    .isLeftDeckActive()
			    && controllerService.getConnectedDevice()
				    .isRightDeckActive()
			    && controllerService.getConnectedDevice()
				    .isMixOn()) {
			AppUtils.setViewEnabledAlpha(soundFXLyBottomLeft, true);
		    } else {
			AppUtils.setViewEnabledAlpha(soundFXLyBottomLeft,
				false);
		    }
		} else {
		    AppUtils.setViewEnabledAlpha(soundFXLyBottomLeft, false);
		}
		if (controllerService.getConnectedDevice().isMixOn()) {
		    soundFXLyBottomRight.setSelected(true);
		    soundFXLyBottomRight.setContentDescription(getString(R.string.label_dj_mix_off));
		    AppUtils.setViewEnabledAlpha(cueMoveRightButton, true);
		} else {
		    soundFXLyBottomRight.setSelected(false);
		    soundFXLyBottomRight.setContentDescription(getString(R.string.label_dj_mix_on));
		    // With mix off, mode 5 clears and disables the left deck side and keeps the right move
		    // button usable; any other mode clears the second deck side and disables the right
		    // move button.
		    if (controllerService.getConnectedDevice().getMode() == 5) {
			AppUtils.setViewEnabledAlpha(cueMoveRightButton, true);
			setDeckOnePlaying(false);
			cueTitleText.setText("");
			cueValueText.setText("");
			AppUtils.setViewEnabledAlpha(cueMoveLeftButton, false);
		    } else {
			setDeckTwoPlaying(false);
			cueNameText.setText("");
			cueStateText.setText("");
			AppUtils.setViewEnabledAlpha(cueMoveRightButton, false);
		    }
		}
		// The mix toggle is disabled while recording or playing back a recording, regardless of
		// the mix state set above.
		if (controllerService.getConnectedDevice().isRecording()
			|| controllerService.getConnectedDevice().isRecordPlaying()) {
		    AppUtils.setViewEnabledAlpha(soundFXLyBottomRight, false);
		} else {
		    AppUtils.setViewEnabledAlpha(soundFXLyBottomRight, true);
		}
		if (controllerService.getConnectedDevice().isDjStarSupported()) {
		    btnRealDJ.setVisibility(View.VISIBLE);
		    if (controllerService.getConnectedDevice().isFunctionSupported(controllerService.getConnectedDevice().getMode(), 10)) {
			if (controllerService.getConnectedDevice().isDjStarOn()) {
			    btnRealDJ.setSelected(true);
			    btnRealDJ.setContentDescription(getString(R.string.label_dj_mix_dj_star_off));
			} else {
			    btnRealDJ.setSelected(false);
			    btnRealDJ.setContentDescription(getString(R.string.label_dj_mix_dj_star_on));
			    fxPadStateView.setVisibility(View.VISIBLE);
			    layoutSoundFxBtn.setVisibility(View.GONE);
			    layoutSoundFx.setVisibility(View.GONE);
			    layoutCue.setVisibility(View.GONE);
			    playingCdMainViewLeft.setBackgroundResource(R.drawable.bt_mixon_img_turetable_default_bg);
			    playingCdMainViewRight.setBackgroundResource(R.drawable.bt_mixon_img_turetable_default_bg);
			    rotaryKnobLeft.setImageResource(R.drawable.bt_mixon_img_turetable_default);
			    rotaryKnobRight.setImageResource(R.drawable.bt_mixon_img_turetable_default);
			    // Threads are stopped cooperatively by clearing running, then the reference is
			    // dropped so the next refresh with option 2 on starts a fresh thread instead of
			    // reusing a stopping one.
			    if (null != leftCueThread) {
				leftCueThread.running = false;
				leftCueThread = null;
			    }
			    if (null != rightCueThread) {
				rightCueThread.running = false;
				rightCueThread = null;
			    }
			    // Returning here skips the cue, sound FX and turntable option sections below, so
			    // this branch must leave those views in their default state itself.
			    return;
			}
		    } else {
			btnRealDJ.setSelected(false);
			btnRealDJ.setContentDescription(getString(R.string.label_dj_mix_dj_star_on));
			fxPadStateView.setVisibility(View.VISIBLE);
			layoutSoundFxBtn.setVisibility(View.GONE);
			layoutSoundFx.setVisibility(View.GONE);
			layoutCue.setVisibility(View.GONE);
			playingCdMainViewLeft.setBackgroundResource(R.drawable.bt_mixon_img_turetable_default_bg);
			playingCdMainViewRight.setBackgroundResource(R.drawable.bt_mixon_img_turetable_default_bg);
			rotaryKnobLeft.setImageResource(R.drawable.bt_mixon_img_turetable_default);
			rotaryKnobRight.setImageResource(R.drawable.bt_mixon_img_turetable_default);
			if (null != leftCueThread) {
			    leftCueThread.running = false;
			    leftCueThread = null;
			}
			if (null != rightCueThread) {
			    rightCueThread.running = false;
			    rightCueThread = null;
			}
			// Same early exit as above for devices without function 10 in the current mode; keep
			// both reset blocks in step when either changes.
			return;
		    }

		    if (controllerService.getConnectedDevice().isDjStarOptionOn(1)) {
			layoutCue.setVisibility(View.VISIBLE);
			if (isStateActive(
				controllerService.getConnectedDevice().getLeftDeckState())
				&& controllerService.getConnectedDevice().getLeftCuePoint() >= 0) {
			    AppUtils.setViewEnabledAlpha(btnCueSetLeft, true);
			    if (controllerService.getConnectedDevice().isLeftCueSet()) {
				AppUtils.setViewEnabledAlpha(btnCueMoveLeft, true);
			    } else {
				AppUtils.setViewEnabledAlpha(btnCueMoveLeft, false);
			    }
			} else {
			    AppUtils.setViewEnabledAlpha(btnCueSetLeft, false);
			    AppUtils.setViewEnabledAlpha(btnCueMoveLeft, false);
			}
			if (isStateActive((byte) 0x41)
				&& controllerService.getConnectedDevice().getRightCuePoint() >= 0) {
			    AppUtils.setViewEnabledAlpha(btnCueSetRight, true);
			    if (controllerService.getConnectedDevice().isRightCueSet()) {
				AppUtils.setViewEnabledAlpha(btnCueMoveRight, true);
			    } else {
				AppUtils.setViewEnabledAlpha(btnCueMoveRight, false);
			    }
			} else {
			    AppUtils.setViewEnabledAlpha(btnCueSetRight, false);
			    AppUtils.setViewEnabledAlpha(btnCueMoveRight, false);
			}
		    } else {
			layoutCue.setVisibility(View.GONE);
		    }

		    if (controllerService.getConnectedDevice().isDjStarOptionOn(0)) {
			fxPadStateView.setVisibility(View.GONE);
			layoutSoundFxBtn.setVisibility(View.VISIBLE);
			// Assumes buttons holds at least getSoundFxCount entries; a shorter list throws
			// IndexOutOfBoundsException, which is not caught here.
			for (int i = 0; i < controllerService
				.getConnectedDevice().getSoundFxCount(); i++) {
			    buttons.get(i).setText(controllerService
				    .getConnectedDevice().getSoundFx(i).name);
			    buttons.get(i).setTag(controllerService
				    .getConnectedDevice().getSoundFx(i).id);
			    // Only the button whose id equals the selected sound FX is selected and drives the
			    // name, value and seek bar; all others are deselected.
			    if (controllerService.getConnectedDevice()
				    .getSoundFx(i).id == controllerService
					    .getConnectedDevice().getSelectedSoundFx()) {
				layoutFxPadState.setVisibility(View.VISIBLE);
				if (!buttons.get(i).isSelected()) {
				    buttons.get(i).setSelected(true);
				}
				txtViewSoundFxName
					.setText(controllerService
						.getConnectedDevice()
						.getSoundFx(i).name);
				txtViewSoundFxValue
					.setText(String.valueOf(
						controllerService
							.getConnectedDevice()
							.getSoundFxLevel(i)));
				seekBarSoundFx.setProgress(controllerService
					.getConnectedDevice().getSoundFxLevel(i));
				btnSoundFx.setSelected(true);
			    } else {
				buttons.get(i).setSelected(false);
			    }
			}
			// 0xFF means no sound FX is selected, so the state panel is hidden even if the loop
			// above showed it.
			if (controllerService.getConnectedDevice()
				.getSelectedSoundFx() == 0xFF) {
			    layoutFxPadState.setVisibility(View.GONE);
			    btnSoundFx.setSelected(false);
			}
		    } else {
			fxPadStateView.setVisibility(View.VISIBLE);
			layoutSoundFxBtn.setVisibility(View.GONE);
			layoutSoundFx.setVisibility(View.GONE);
		    }

		    if (controllerService.getConnectedDevice()
			    .isDjStarOptionOn(2)) {
			playingCdMainViewLeft.setBackgroundResource(R.drawable.bt_mixon_img_turetable_djmode_bg);
			playingCdMainViewRight.setBackgroundResource(R.drawable.bt_mixon_img_turetable_djmode_bg);
			rotaryKnobLeft.setImageResource(R.drawable.bt_mixon_img_turetable_djmode);
			rotaryKnobRight.setImageResource(R.drawable.bt_mixon_img_turetable_djmode);

			if (controllerService.getConnectedDevice()
				.isDjStarOn()
				&& controllerService.getConnectedDevice()
					.isLeftDeckActive()) {
			    // A live thread is reused and only has fastReset cleared; a new KnobResetThread is
			    // started only when none exists or the previous one has ended, so repeated
			    // refreshes do not pile up threads for the left deck.
			    if (null != leftCueThread && leftCueThread.isAlive()) {
				leftCueThread.fastReset = false;
			    } else {
				leftCueThread = new KnobResetThread(0);
				leftCueThread.start();
			    }
			}

			if (controllerService.getConnectedDevice()
				.isDjStarOn()
				&& controllerService.getConnectedDevice()
					.isRightDeckActive()) {
			    if (null != rightCueThread
				    && rightCueThread.isAlive()) {
				rightCueThread.fastReset = false;
			    } else {
				rightCueThread = new KnobResetThread(1);
				rightCueThread.start();
			    }
			}
		    } else {
			playingCdMainViewLeft.setBackgroundResource(R.drawable.bt_mixon_img_turetable_default_bg);
			playingCdMainViewRight.setBackgroundResource(R.drawable.bt_mixon_img_turetable_default_bg);
			rotaryKnobLeft
				.setImageResource(R.drawable.bt_mixon_img_turetable_default);
			rotaryKnobRight
				.setImageResource(R.drawable.bt_mixon_img_turetable_default);
		    }

		} else {
		    btnRealDJ.setVisibility(View.INVISIBLE);
		}
	    } catch (NullPointerException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Shows the sync control only when feature 11 is supported. Feature 38 decides which state
     * (0x42 or 0x40) must be active, and the control is disabled while recording or playing a
     * recording.
     */
    private void refreshSyncLayout() {
	BTControllerService controllerService = MediaActivity.getControllerService();
	if (controllerService != null
		&& controllerService.getConnectedDevice() != null) {
	    if (controllerService.getConnectedDevice()
		    .isFeatureSupported(11)) {
		bottomRightView.setVisibility(View.VISIBLE);
		if (controllerService.getConnectedDevice()
			.isFeatureSupported(38)) {
		    if (!isStateActive((byte) 0x42)) {
			AppUtils.setViewEnabledAlpha(bottomRightView, false);
		    } else {
			if (controllerService.getConnectedDevice().isRecording()
				|| controllerService.getConnectedDevice().isRecordPlaying()) {
			    AppUtils.setViewEnabledAlpha(bottomRightView, false);
			} else {
			    AppUtils.setViewEnabledAlpha(bottomRightView, true);
			}
		    }
		} else {
		    if (!isStateActive((byte) 0x40)) {
			AppUtils.setViewEnabledAlpha(bottomRightView, false);
		    } else {
			if (controllerService.getConnectedDevice().isRecording()
				|| controllerService.getConnectedDevice().isRecordPlaying()) {
			    AppUtils.setViewEnabledAlpha(bottomRightView, false);
			} else {
			    AppUtils.setViewEnabledAlpha(bottomRightView, true);
			}
		    }
		}
	    } else {
		bottomRightView.setVisibility(View.GONE);
	    }
	}
    }

    private void refreshRecording() {
	BTControllerService controllerService = MediaActivity.getControllerService();
	if (controllerService != null
		&& controllerService.getConnectedDevice() != null) {
            this.updateRecordingUi();
	}
    }

  /**
   * Maps the device recording state to the record controls. State 1 is recording, 254 shows the
   * play button, and 252, 253 and 255 end the session. Those three reset the sequence animation to
   * its first frame, disable the bottom-left control and refresh playback after 2 seconds. State 0
   * leaves the controls unchanged, and any other value refreshes playback at once.
   */
  private void updateRecordingUi() {
    BTControllerService btControllerService = null;
      btControllerService = MediaActivity.getControllerService();
      if (btControllerService != null && btControllerService.getConnectedDevice() != null) {
          // Any running animation on the control is cleared before the new state is applied, so a
          // previous state's animation does not carry over.
          this.bottomLeftView.clearAnimation();
          int recordingState = btControllerService.getConnectedDevice().getRecordingState();
          switch (recordingState) {
	    case 0:
		break;
	    case 1:
		this.sequenceView.setVisibility(View.GONE);
		this.sequenceTrailView.setVisibility(View.VISIBLE);
		this.recordButton.setImageResource(R.drawable.bt_mixon_btn_djmode_bottom_pause);
		this.recordButton.setContentDescription(getString(R.string.label_record_pause));
		this.sequenceAnimation.start();
		// While recording with mix off, the record button is hidden.
		if (!btControllerService.getConnectedDevice().isMixOn()) {
		    this.recordButton.setVisibility(View.INVISIBLE);
		}
		break;
	    case 254:
		this.sequenceView.setVisibility(View.GONE);
		this.sequenceTrailView.setVisibility(View.VISIBLE);
		this.recordButton.setImageResource(R.drawable.bt_mixon_btn_djmode_bottom_play);
		this.recordButton.setContentDescription(getString(R.string.label_record_play));
		this.sequenceAnimation.stop();
		// Stopping alone leaves the current frame visible; selecting frame 0 resets the trail to
		// its start.
		this.sequenceAnimation.selectDrawable(0);
		break;
	    case 255:
		this.sequenceView.setVisibility(View.VISIBLE);
		this.sequenceTrailView.setVisibility(View.GONE);
		AppUtils.setViewEnabledAlpha(this.bottomLeftView, false);
		this.sequenceAnimation.stop();
		this.sequenceAnimation.selectDrawable(0);
		// A single 2000 ms interval fires onFinish once after 2 seconds. The playback refresh is
		// posted to the UI thread and is skipped if the activity reference is empty by then.
		new CountDownTimer(2000L, 2000L) {

		    @Override
		    public void onFinish() {
			if (activityRef != null && activityRef.get() != null ) {
			    ((MediaActivity) activityRef.get()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
				    refreshPlaybackUi();
				}
			    });
			}
		    }

		    @Override
		    public void onTick(long arg0) {
		    }
		}.start();
		// Only state 255 shows the recording-complete toast and only 253 shows the cancel toast;
		// 252 resets silently.
		this.showToastResource(R.string.mix_recording_complete);
		break;
	    case 253:
		this.sequenceView.setVisibility(View.VISIBLE);
		this.sequenceTrailView.setVisibility(View.GONE);
		AppUtils.setViewEnabledAlpha(this.bottomLeftView, false);
		this.sequenceAnimation.stop();
		this.sequenceAnimation.selectDrawable(0);
		new CountDownTimer(2000L, 2000L) {

		    @Override
		    public void onFinish() {
			if (activityRef != null && activityRef.get() != null ) {
			    ((MediaActivity) activityRef.get()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
				    refreshPlaybackUi();
				}
			    });
			}
		    }

		    @Override
		    public void onTick(long arg0) {
		    }
		}.start();
		this.showToastResource(R.string.rec_cancel_text);
		break;
	    case 252:
		this.sequenceView.setVisibility(View.VISIBLE);
		this.sequenceTrailView.setVisibility(View.GONE);
		AppUtils.setViewEnabledAlpha(this.bottomLeftView, false);
		this.sequenceAnimation.stop();
		this.sequenceAnimation.selectDrawable(0);
		new CountDownTimer(2000L, 2000L) {

		    @Override
		    public void onFinish() {
			if (activityRef != null && activityRef.get() != null ) {
			    ((MediaActivity) activityRef.get()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
				    refreshPlaybackUi();
				}
			    });
			}
		    }

		    @Override
		    public void onTick(long arg0) {
		    }
		}.start();
		break;
	    default:
		refreshPlaybackUi();
		break;
	}
    }
}
}
