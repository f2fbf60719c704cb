package com.lge.media.lgxboom.device.djmode;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.lgxboom.MediaActivity;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.MessageListener;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.coachmark.CoachMarkOverlay;
import com.lge.media.lgxboom.coachmark.CoachMarkStep;
import com.lge.media.lgxboom.coachmark.CoachMarkTarget;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.widget.RotaryKnobView;
import com.lge.media.lgxboom.widget.VerticalSeekBar;
import java.util.ArrayList;
import java.util.List;

import lib.anim.base.ParamAnimator;

public class DjModeMixOnFragment extends BaseMusicFragment implements MessageListener {
    ParamAnimator callback = null;
    private View rootView2;
    private View contentView2;
    private View actionButton;
    private View mode2FourPadLayout;
    private ImageButton closeButton;
    private VerticalSeekBar leftTempoSeekBar;
    private TextView leftTempoText;
    private TextView rightTempoText;
    private RotaryKnobView knobTwo;
    private CoachMarkOverlay coachMarkOverlay;
    private int stepIndex;
    private boolean showTutorial;
    private List<CoachMarkStep> steps;
    private boolean checkedFlag = true;
    private boolean allTargetsPlaced = false;
    private View.OnClickListener decrementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (DjModeMixOnFragment.this.stepIndex > 0) {
                stepIndex--;
            }
            updateCoachMark();
        }
    };

    List<Button> buttons = new ArrayList<>();

    /**
     * The command id and argument are fixed per task by the constructor. The controller is read
     * once when the task is created, so a service obtained later is not seen by this task.
     */
    class LoopCommandTask implements Runnable {
        final BTControllerService controller = MediaActivity.getControllerService();
        int commandId = 0x40;
        int commandArg = 0x56;

        public LoopCommandTask(int id, int arg) {
            commandId = id;
            commandArg = arg;
        }

        @Override
        public void run() {
            // Repeats while either blink flag is set, sending the command with a final argument of
            // 1 about every 3000 ms. When the controller or the connected device disappears, both
            // flags are cleared so the loop cannot spin without a link. An interrupt only cuts the
            // current sleep short; the loop still exits only when both flags are false.
            while (blinkingOne || blinkingTwo) {
                if (controller == null || controller.getConnectedDevice() == null) {
                    blinkingOne = false;
                    blinkingTwo = false;
                    break;
                }
                try {
                    controller.sendSppCommand(commandId, commandArg, 1);
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
            }

            // After the loop, the same command is sent once more with a final argument of 0, and
            // only if a device is still connected. Because the disconnect path clears the flags
            // first, this closing send is skipped when the link has gone.
            if (controller != null && controller.getConnectedDevice() != null) {
                controller.sendSppCommand(commandId, commandArg, 0);
            }
        }
    }

    /**
     * Builds the whole tutorial overlay: the description pages, the shared bottom bar with skip,
     * prev and next, and two steps. Step one covers the deck controls and step two the pad,
     * record, sharing and effect buttons. Every step places its pages from live window
     * coordinates, so the views must already be laid out.
     */
    private void showCoachMarks() {
        //CoachMark의 위치계산이 정상으로 수행될때까지 block
        if (rootView2.getWidth() < 1
                || rootView2.getWidth() < rootView2.getHeight()) {
            return;
        }

        coachMarkOverlay = new CoachMarkOverlay.Builder(activityRef.get()).build();
        allTargetsPlaced = false;
        coachMarkOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the overlay advances the same way the next button does. Once
                // stepIndex passes the last step, updateCoachMark tears the overlay down. The "do
                // not show again" preference is written only while the checkbox flag is set.
                // checkedFlag is then reset to true, so the next tutorial starts checked.
                stepIndex++;
                updateCoachMark();

                if (stepIndex >= steps.size()) {
                    if (checkedFlag) prefs.edit().putBoolean("tutorial_dj_mix_on_off", false)
                            .apply();
                    showTutorial = false;
                    checkedFlag = true;
                }
            }
        });

        //단계1
        final View musicAddView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_musicadd, null);
        coachMarkOverlay.addPage(musicAddView);

        //단계2
        final View tempoView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_tempo, null);
        coachMarkOverlay.addPage(tempoView);

        //단계3
        final View autosyncView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_autosync, null);
        coachMarkOverlay.addPage(autosyncView);

        //단계4
        final View crossfaderView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_crossfader, null);
        coachMarkOverlay.addPage(crossfaderView);

        //단계5
        final View scratchView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_scratch, null);
        coachMarkOverlay.addPage(scratchView);

        //단계6
        final View skipView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_skip_djmix, null);
        // When the root view spans the screen and the navigation bar is visible, the bar width is
        // reduced by MediaActivity.getDefaultVolume() so it does not run under the navigation
        // area. Otherwise it takes the full root width.
        if (!AppUtils.isViewNarrowerThanScreen(activityRef.get(), rootView2)
                && activityRef.get().isNavigationVisible()) {
            coachMarkOverlay.addBottomBar(rootView2.getWidth() - MediaActivity.getDefaultVolume(),
                    getResources().getDimensionPixelSize(R.dimen.coach_mark_skip_bar_height), skipView);
        } else {
            coachMarkOverlay.addBottomBar(rootView2.getWidth(),
                    getResources().getDimensionPixelSize(R.dimen.coach_mark_skip_bar_height), skipView);
        }

        final CheckBox skipCheckBox = (CheckBox) skipView.findViewById(R.id.coach_mark_skip_checkbox);
        // The checkbox starts from checkedFlag, and every change is written back to it. The flag,
        // not the widget, is what decides whether the preference is written.
        skipCheckBox.setChecked(checkedFlag ? true : false);
        skipCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                checkedFlag = checked ? true : false;
            }
        });
        View skipFrameLayout = skipView.findViewById(R.id.coach_mark_skip_layout);
        skipFrameLayout.setOnClickListener(view -> setCheckedFromFlag(skipCheckBox, view));
        // The frame and the checkbox are read out as one item. The label is joined with the
        // current checked state, for example "<label>, <checked>", so screen readers announce the
        // state whenever focus lands on the frame.
        skipFrameLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setContentDescription(getString(R.string.label_coach_mark_do_not_show_again) + ", "
                        + (skipCheckBox.isChecked() ? getString(R.string.label_checked) : getString(R.string.label_unchecked)));
            }
        });
        final Button skipButton = (Button) skipView.findViewById(R.id.coach_mark_skip_button);
        final Button prevButton = (Button) skipView.findViewById(R.id.coach_mark_prev_button);
        final Button nextButton = (Button) skipView.findViewById(R.id.coach_mark_next_button);
        skipButton.setOnClickListener(nextTutorialClickListener);
        // Prev goes back one step but never below 0, then redraws the current step.
        prevButton.setOnClickListener(decrementClickListener);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stepIndex++;
                updateCoachMark();

                if (stepIndex >= steps.size()) {
                    if (checkedFlag) prefs.edit().putBoolean("tutorial_dj_mix_on_off", false)
                            .apply();
                    showTutorial = false;
                    checkedFlag = true;
                }
            }
        });
        final ImageView leftCue = (ImageView) skipView.findViewById(R.id.coach_mark_1st_cue);
        final ImageView rightCue = (ImageView) skipView.findViewById(R.id.coach_mark_2nd_cue);

        //STEP1
        steps = new ArrayList<>();
        steps.add(new CoachMarkStep() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void show() {
                // The overlay is reset before any page is placed, so nothing from the other step
                // carries over.
                coachMarkOverlay.reset();

                final ArrayList<CoachMarkTarget> targets = new ArrayList<>();
                // This only clears allTargetsPlaced; it does not stop placement. Nothing in this
                // method ever sets the flag to true.
                if (rootView2.getWidth() < 1
                        || rootView2.getWidth() < rootView2.getHeight()
                        || coachMarkOverlay.getWidth() < coachMarkOverlay.getHeight())
                    allTargetsPlaced = false;

                View musicSearchLayout = rootView2.findViewById(R.id.dj_mix_on_left_info_layout);
                if (musicSearchLayout != null) {
                    int[] location = new int[2];
                    musicSearchLayout.getLocationInWindow(location);
                    // The right edge of the description lines up with the right edge of the left
                    // info layout, pulled in by the description width and the right padding. The
                    // top sits just under that layout.
                    coachMarkOverlay.placeAt(musicAddView,
                            location[0] + musicSearchLayout.getWidth() - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mode_small_desc_width) - (getResources().getDimensionPixelSize(R.dimen.coach_mark_grouping_text_view_padding_right)),
                            location[1] + musicSearchLayout.getHeight());
                    musicAddView.setVisibility(View.VISIBLE);
                } else {
                    musicAddView.setVisibility(View.INVISIBLE);
                    allTargetsPlaced = false;
                }

                View tempoSeekBarView = rootView2.findViewById(R.id.dj_mix_on_left_tempo_seekbar);
                if (tempoSeekBarView != null) {
                    int[] location = new int[2];
                    tempoSeekBarView.getLocationInWindow(location);
                    coachMarkOverlay.placeAt(tempoView,
                            location[0],
                            location[1] + getResources().getDimensionPixelSize(R.dimen.coach_mark_tempo_top_margin));
                    tempoView.setVisibility(View.VISIBLE);
                } else {
                    tempoView.setVisibility(View.INVISIBLE);
                    allTargetsPlaced = false;
                }

                View crossfadeSeekBarView = rootView2.findViewById(R.id.dj_mix_on_crossfade_seekbar);
                if (crossfadeSeekBarView != null) {
                    int[] location = new int[2];
                    crossfadeSeekBarView.getLocationInWindow(location);
                    // The page starts one third of the way across the crossfader. It is shifted up
                    // by its own height and down by the seekbar height, so its bottom edge meets
                    // the seekbar's bottom edge.
                    coachMarkOverlay.placeAt(crossfaderView,
                            location[0] + (crossfadeSeekBarView.getWidth() / 3),
                            location[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_crossfader_height) + crossfadeSeekBarView.getHeight());
                    crossfaderView.setVisibility(View.VISIBLE);
                } else {
                    crossfaderView.setVisibility(View.INVISIBLE);
                    allTargetsPlaced = false;
                }

                View syncView = rootView2.findViewById(R.id.dj_mix_on_sync_button);
                if (syncView != null) {
                    int[] location = new int[2];
                    syncView.getLocationInWindow(location);
                    coachMarkOverlay.placeAt(autosyncView,
                            location[0] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mode_width) + syncView.getWidth() + getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_autosync_right_margin),
                            location[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_autosync_height) + syncView.getHeight());
                    autosyncView.setVisibility(View.VISIBLE);
                } else {
                    autosyncView.setVisibility(View.INVISIBLE);
                    allTargetsPlaced = false;
                }

                View knobTwoView = rootView2.findViewById(R.id.dj_mix_on_right_center);
                if (knobTwoView != null) {
                    View imageView = scratchView.findViewById(R.id.coarch_mark_scrach_image);
                    if (imageView != null) {
                        // The scratch image is sized to the knob so the highlight matches it. This
                        // reads knobTwo directly, not the view found by id.
                        setViewSize(imageView, knobTwo.getWidth(), knobTwo.getHeight());
                    }
                    int[] location = new int[2];
                    knobTwoView.getLocationInWindow(location);
                    coachMarkOverlay.placeAt(scratchView,
                            location[0] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mode_small_desc_width) + getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_scratch_left_margin),
                            location[1]);
                    scratchView.setVisibility(View.VISIBLE);
                } else {
                    scratchView.setVisibility(View.INVISIBLE);
                    allTargetsPlaced = false;
                }

                // The targets list is always empty here, so the step places pages only and sets no
                // highlight targets.
                coachMarkOverlay.setTargets(targets);

                // Step one shows skip and hides prev, because there is nothing to go back to. The
                // first cue dot is the focused one.
                skipButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.GONE);
                if (nextButton != null) {
                    nextButton.setText(R.string.coach_mark_next);
                }
                if (leftCue != null) {
                    leftCue.setImageResource(R.drawable.bt_img_coachmark_navi_foc);
                }
                if (rightCue != null) {
                    rightCue.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                }
                // The bar is pinned at x 0, directly below the status bar.
                coachMarkOverlay.placeAt(skipView, 0, AppUtils.getStatusBarHeight(activityRef.get()));
                skipView.setVisibility(View.VISIBLE);
            }
        });

        //STEP2
        View djproView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_djpro_pad, null);
        coachMarkOverlay.addPage(djproView);
        // When the connected device supports feature 37, the pad page title is swapped for the DJ
        // pad text. This is checked only once, at build time.
        BTControllerService controller = MediaActivity.getControllerService();
        if (controller != null && controller.getConnectedDevice() != null && controller.getConnectedDevice().isFeatureSupported(37)) {
            TextView addPadCoachMarkTitle = (TextView) djproView.findViewById(R.id.coach_mark_djpro_pad_title);
            addPadCoachMarkTitle.setText(R.string.coach_mark_dj_pad);
        }

        final View recView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_rec, null);
        coachMarkOverlay.addPage(recView);

        final View sharingView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_djsharing, null);
        coachMarkOverlay.addPage(sharingView);

        final View fxView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_fxsound, null);
        coachMarkOverlay.addPage(fxView);
        steps.add(new CoachMarkStep() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void show() {

                coachMarkOverlay.reset();

                ArrayList<CoachMarkTarget> targets = new ArrayList<>();
                BTControllerService controller = MediaActivity.getControllerService();
                // Nothing in step two is placed unless a device is connected. Without one, the
                // overlay stays as the reset left it, including the bar, which is not shown.
                if (controller != null && controller.getConnectedDevice() != null) {

                    View effectLayout = rootView2.findViewById(R.id.dj_mix_effect_layout);
                    View sound_fx_layout = rootView2.findViewById(R.id.layout_sound_fx_btn);
                    if (effectLayout != null) {
                        if (effectLayout.getVisibility() == View.VISIBLE) {
                            int[] location = new int[2];
                            effectLayout.getLocationInWindow(location);
                            // The effect description is centred over the effect layout: x is
                            // shifted left by half of (description width minus layout width). If
                            // the effect layout is hidden, the sound FX button is used as the
                            // anchor instead. When neither is visible, the page is hidden but
                            // allTargetsPlaced is left unchanged.
                            coachMarkOverlay.placeAt(fxView,
                                    location[0] - (getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mode_small_desc_width) - effectLayout.getWidth()) / 2,
                                    location[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_dj_effect_text_height) - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_dj_effect_text_height_diff));
                            fxView.setVisibility(View.VISIBLE);
                        } else if (sound_fx_layout != null && sound_fx_layout.getVisibility() == View.VISIBLE) {
                            int[] location = new int[2];
                            sound_fx_layout.getLocationInWindow(location);
                            coachMarkOverlay.placeAt(fxView,
                                    location[0] - (getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mode_small_desc_width) - sound_fx_layout.getWidth()) / 2,
                                    location[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_dj_effect_text_height));
                            fxView.setVisibility(View.VISIBLE);
                        } else {
                            fxView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        fxView.setVisibility(View.INVISIBLE);
                        allTargetsPlaced = false;
                    }

                    View openPadButton = rootView2.findViewById(R.id.dj_mix_on_pad_open_button);
                    // The pad page appears only for devices that have a DJ pad. A device without
                    // one hides the page without counting it as a missing target.
                    if (controller.getConnectedDevice().hasDjPad()) {
                        if (openPadButton != null) {
                            int[] location = new int[2];
                            openPadButton.getLocationInWindow(location);

                            coachMarkOverlay.placeAt(djproView,
                                    location[0] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_dj_pad_width) + openPadButton.getWidth(),
                                    location[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_dj_pad_height) + openPadButton.getHeight());
                            djproView.setVisibility(View.VISIBLE);
                        } else {
                            djproView.setVisibility(View.INVISIBLE);
                            allTargetsPlaced = false;
                        }
                    } else {
                        djproView.setVisibility(View.INVISIBLE);
                    }

                    View recButton = rootView2.findViewById(R.id.dj_mix_on_rec_button);
                    if (recButton != null) {
                        int[] location = new int[2];
                        recButton.getLocationInWindow(location);
                        coachMarkOverlay.placeAt(recView,
                                location[0] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_rec_left_margin),
                                location[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_rec_height) + recButton.getHeight());
                        recView.setVisibility(View.VISIBLE);
                    } else {
                        recView.setVisibility(View.INVISIBLE);
                        allTargetsPlaced = false;
                    }

                    View sharingButton = rootView2.findViewById(R.id.direct_contentsharing_button);
                    if (sharingButton != null) {
                        int[] location = new int[2];
                        sharingButton.getLocationInWindow(location);
                        coachMarkOverlay.placeAt(sharingView,
                                location[0],
                                location[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_dj_mix_dj_sharing_height) + sharingButton.getHeight());
                        sharingView.setVisibility(View.VISIBLE);
                    } else {
                        sharingView.setVisibility(View.INVISIBLE);
                        allTargetsPlaced = false;
                    }
                    coachMarkOverlay.setTargets(targets);

                    // This is the last step, so skip is hidden, prev is shown, and next reads as
                    // close. Pressing it pushes stepIndex past the end, which closes the tutorial.
                    skipButton.setVisibility(View.GONE);
                    prevButton.setVisibility(View.VISIBLE);
                    if (nextButton != null) {
                        nextButton.setText(R.string.coach_mark_close);
                    }
                    if (leftCue != null) {
                        leftCue.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                    }
                    if (rightCue != null) {
                        rightCue.setImageResource(R.drawable.bt_img_coachmark_navi_foc);
                    }
                    coachMarkOverlay.placeAt(skipView, 0, AppUtils.getStatusBarHeight(activityRef.get()));
                    skipView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Does nothing unless showTutorial is set. When stepIndex is inside the steps list, that step
     * is drawn and the panel chrome is hidden. Past the end, the overlay is hidden, detached and
     * cleared, and the chrome comes back. The field is nulled so a second call past the end does
     * nothing. Chrome is restored only while the activity reference is still alive.
     */
    private void updateCoachMark() {
        if (showTutorial) {
            if (steps.size() > stepIndex) {
                steps.get(stepIndex).show();
                if (null != activityRef && null != activityRef.get())
                    activityRef.get().setPanelChromeVisible(false);
            } else {
                if (null != coachMarkOverlay) {
                    coachMarkOverlay.setVisibility(View.GONE);
                    if (null != activityRef && null != activityRef.get()) {
                        coachMarkOverlay.detachFrom(activityRef.get(), coachMarkOverlay);
                        activityRef.get().setPanelChromeVisible(true);
                    }
                    coachMarkOverlay.removeAllViews();
                    coachMarkOverlay = null;
                }
            }
        }
    }

    /* content sharing start */
    private void showContentSharingDialog() {
        // Ok and cancel each hand the dialog to a different dismiss handler.
        createContentDialog(getString(R.string.contentsharing_title),
                getString(R.string.dj_mix_contentsharing_question),
                new DialogOption(R.string.ok, (dialog, id) -> dismissNowPlayingLimitDialog(dialog, id)),
                new DialogOption(R.string.cancel, (dialog, id) -> dismissUserPlaylistLimitDialog(dialog, id))).show();
    }

}
