/*
 * Hosts the lighting-effect screen: a horizontal list of effects fed by a presenter, a container
 * that shows the selected effect's child fragment, and an optional flashlight-sync row that
 * toggles beat mode. The presenter calls back through onEffectSelected and onBeatStateChanged, and
 * messages from the host activity reach it through dispatchMessage. A one-step coach-mark overlay
 * is built lazily and laid out over the bound views. The fields tutorialEnabled, coachMarkIndex,
 * viewCreated and coachMarkLaidOut together decide when the layout listener from onCreateView,
 * onStart or refreshCoachMarks shows or tears down that overlay. The camera permission is
 * requested after the tutorial ends or on resume, and the result enables or dims the sync row.
 */
package com.lge.media.lgxboom.device.lightingeffect.theme;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MessageListener;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.coachmark.CoachMarkOverlay;
import com.lge.media.lgxboom.coachmark.CoachMarkStep;
import com.lge.media.lgxboom.coachmark.CoachMarkTarget;
import com.lge.media.lgxboom.device.lightingeffect.theme.tabhost.LightingEffectFragment;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.EdgeSpacingDecoration;
import com.lge.media.lgxboom.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DeviceLightingEffectFragment extends BaseMusicFragment implements ThemeContract.ThemeView,
        MessageListener {

    public static final String TAG = DeviceLightingEffectFragment.class.getSimpleName();
    @BindView(R.id.recycler_view_lighting_effect)
    RecyclerView recyclerViewLightingEffect;
    @BindView(R.id.container_lighting_effect)
    FrameLayout layoutLightingEffect;
    @BindView(R.id.layout_flashlight_sync_support)
    LinearLayout layoutFlashlightSyncSupport;
    @BindView(R.id.layout_flashlight_sync)
    LinearLayout layoutFlashlightSync;
    @BindView(R.id.toggle_flashlight_sync)
    ToggleButton toggleFlashlightSync;

    private Unbinder unbinder;
    private ThemeContract.ThemePresenter presenter;
    private ThemeAdapter adapter;
    /**
     * Holds the click subscription made in onCreateView; it is cleared in onDestroyView so no
     * click reaches a destroyed view.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private AlertDialog permissionDialog;
    private CoachMarkOverlay coachMark;
    private List<CoachMarkStep> coachMarkSteps;
    /**
     * Position in coachMarkSteps; reaching or passing the list size ends the tutorial. Because
     * onStop resets only values below 1, any advance keeps onStart and refreshCoachMarks from
     * rebuilding the overlay.
     */
    private int coachMarkIndex;
    private boolean tutorialEnabled;
    /**
     * Mirrors the skip checkbox. When it is true at the end of the tutorial, the preference is
     * written so the tutorial does not come back. It is reset to true after each run.
     */
    private boolean doNotShowAgain = true;
    /**
     * True between onCreateView and the first global layout pass; during that window onStart and
     * refreshCoachMarks leave the overlay to the layout listener.
     */
    private boolean viewCreated = false;
    /**
     * Set once the overlay has a non-zero height and its step has been shown. It is cleared when a
     * target view is missing, so the next layout pass retries.
     */
    private boolean coachMarkLaidOut = false;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    View rootView;

    private static void dismissUserPlaylistLimitDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Sets the box opposite to doNotShowAgain, which the checkbox listener keeps equal to the box
     * state, so each tap on the row inverts it.
     */
    private void toggleCheckBox(CheckBox checkBox, View v) {
        checkBox.setChecked(!doNotShowAgain);
    }

    private void onFlashlightSyncClicked(Object click) {
        presenter.toggleBeat();
    }

    /**
     * Factory that returns a fresh instance with no arguments.
     */
    public static DeviceLightingEffectFragment onPadsChanged() {
        return new DeviceLightingEffectFragment();
    }

    /**
     * Adds the fragment to the container on first display, otherwise forwards the position to it;
     * does nothing without a live activity or a fragment.
     */
    private void showFragment(LightingEffectFragment currentFragment, int position) {
        if (activityRef == null || activityRef.get() == null || currentFragment == null) {
            return;
        }

        if (!currentFragment.isAdded()) {
            // commitAllowingStateLoss lets the replace go through even after the activity's state
            // has been saved, instead of throwing.
            activityRef.get().getSupportFragmentManager()
                    .beginTransaction().replace(R.id.container_lighting_effect, currentFragment).commitAllowingStateLoss();
        } else {
            currentFragment.onTabSelected(position);
        }
    }

    /**
     * Builds the overlay, its four hidden mark views and the single step that lays them out;
     * nothing is visible until showNextCoachMark runs that step.
     */
    private void showCoachMarks() {
        coachMark = new CoachMarkOverlay.Builder(getActivity()).build();
        coachMarkLaidOut = false;
        coachMark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap on the overlay moves one step. With the single step here, index 0
                // becomes 1, showNextCoachMark removes the overlay, and the end-of-tutorial block
                // below runs.
                coachMarkIndex++;

                showNextCoachMark();
                if (coachMarkIndex >= coachMarkSteps.size()) {

                    if (doNotShowAgain) {
                        // Persisting false stops later visits from starting the tutorial and lets
                        // onResume make the camera request itself.
                        prefs.edit().putBoolean("tutorial_lighting_on_off", false).apply();
                    }
                    tutorialEnabled = false;
                    doNotShowAgain = true;
                    // The camera is requested only when it is missing, the should-ask flag is
                    // still true and the device supports beat sync.
                    if (!PermissionUtils.hasCameraPermission(getContext()) &&
                            prefs.getBoolean("should_show_request_permission_for_camera", true) && presenter.isBeatSupported()) {
                        requestPermissions(new String[] {PermissionUtils.requiredPermissions[4]},
                                PermissionUtils.getPermissionId(Manifest.permission.CAMERA));
                    }
                }
            }
        });

        final View centerMark = getActivity().getLayoutInflater().inflate(R.layout.coach_mark_lighting_center, null);
        coachMark.addHiddenView(centerMark);

        final View bottomMark = getActivity().getLayoutInflater().inflate(R.layout.coach_mark_lighting_bottom, null);
        coachMark.addHiddenView(bottomMark);

        final View boomingMark = getActivity().getLayoutInflater().inflate(R.layout.coach_mark_booming_light, null);
        coachMark.addHiddenView(boomingMark);

        final View skipMark = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_skip, null);
        // The skip bar spans the full width with a fixed height from resources, unlike the other
        // marks, which keep their own size.
        coachMark.addSizedHiddenView(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.coach_mark_skip_bar_height), skipMark);

        final CheckBox skipCheckBox = (CheckBox) skipMark.findViewById(R.id.coach_mark_skip_checkbox);
        skipCheckBox.setChecked(doNotShowAgain);
        skipCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                doNotShowAgain = isChecked ? true : false;
            }
        });
        final View skipLayout = skipMark.findViewById(R.id.coach_mark_skip_layout);
        // Tapping anywhere in the row toggles the checkbox, not just the box itself.
        skipLayout.setOnClickListener(v -> DeviceLightingEffectFragment.this.toggleCheckBox(skipCheckBox, v));
        skipLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Announces the label and the checked state together, since the row rather than
                // the box takes the tap.
                info.setContentDescription(DeviceLightingEffectFragment.this.getString(R.string.label_coach_mark_do_not_show_again)
                        + ", " + DeviceLightingEffectFragment.this.getString(skipCheckBox.isChecked() ?
                        R.string.label_checked : R.string.label_unchecked));
            }
        });

        final Button skipButton = (Button) skipMark.findViewById(R.id.coach_mark_skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Jumps past the end so showNextCoachMark removes the overlay at once, whatever
                // the current step.
                coachMarkIndex = coachMarkSteps.size() + 1;
                showNextCoachMark();
                if (coachMarkIndex >= coachMarkSteps.size()) {
                    if (doNotShowAgain) {
                        prefs.edit().putBoolean("tutorial_lighting_on_off", false).apply();
                    }
                    tutorialEnabled = false;
                    doNotShowAgain = true;

                    if (!PermissionUtils.hasCameraPermission(getContext()) &&
                            prefs.getBoolean("should_show_request_permission_for_camera", true) && presenter.isBeatSupported()) {
                        requestPermissions(new String[] {PermissionUtils.requiredPermissions[4]},
                                PermissionUtils.getPermissionId(Manifest.permission.CAMERA));
                    }
                }
            }
        });

        coachMarkSteps = new ArrayList<>();

        coachMarkSteps.add(new CoachMarkStep() {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void show() {
                coachMark.hideAll();
                ArrayList<CoachMarkTarget> targets = new ArrayList<>();

                if (layoutLightingEffect != null) {
                    // Centres the mark horizontally using the speaker width rather than the mark's
                    // own width, and vertically on the container plus the status bar height: a
                    // 1080x1200 container, a 400 px speaker width, a 300 px mark and a 60 px
                    // status bar give x 340, y 510.
                    coachMark.setViewPosition(centerMark, layoutLightingEffect.getWidth() / 2 -
                            getResources().getDimensionPixelSize(R.dimen.coach_mark_speaker_width) / 2, layoutLightingEffect.getHeight() / 2 -
                            centerMark.getHeight() / 2 + AppUtils.getStatusBarHeight(activityRef.get()));
                    centerMark.setVisibility(View.VISIBLE);

                } else {
                    centerMark.setVisibility(View.INVISIBLE);
                    // A missing target clears the flag so the layout listener runs this step again
                    // on the next pass.
                    coachMarkLaidOut = false;
                }

                if (recyclerViewLightingEffect != null) {
                    int[] location = new int[2];
                    recyclerViewLightingEffect.getLocationInWindow(location);
                    // Aligns the mark with the list's left edge and centres it vertically on the
                    // list: a list at y 1500 that is 200 px tall, with a 100 px mark, puts the
                    // mark at y 1550.
                    coachMark.setViewPosition(bottomMark, location[0],
                            location[1] + (recyclerViewLightingEffect.getHeight() - bottomMark.getHeight()) / 2);
                    bottomMark.setVisibility(View.VISIBLE);

                } else {
                    bottomMark.setVisibility(View.INVISIBLE);
                    coachMarkLaidOut = false;
                }

                if (layoutFlashlightSyncSupport != null) {
                    if (layoutFlashlightSyncSupport.getVisibility() == View.VISIBLE) {
                        int[] location = new int[2];
                        layoutFlashlightSyncSupport.getLocationInWindow(location);
                        coachMark.setViewPosition(boomingMark, location[0],
                                location[1] + (layoutFlashlightSyncSupport.getHeight() - boomingMark.getHeight()) / 2);

                        final TextView textBoomingLight =
                                (TextView) boomingMark.findViewById(R.id.txt_coach_mark_booming_light);
                        if (textBoomingLight != null) {
                            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                                    textBoomingLight, 12, 15, 1, TypedValue.COMPLEX_UNIT_DIP);
                        }

                        boomingMark.setVisibility(View.VISIBLE);
                    } else {
                        // The row is hidden when beat sync is unsupported, so the mark is dropped
                        // without clearing coachMarkLaidOut.
                        boomingMark.setVisibility(View.GONE);
                    }

                } else {
                    boomingMark.setVisibility(View.INVISIBLE);
                    coachMarkLaidOut = false;
                }

                // The target list stays empty, so this step gives the overlay no highlight
                // targets.
                coachMark.setTargets(targets);

                if (skipButton != null) {
                    skipButton.setText(R.string.coach_mark_close);
                }

                // When the helper reports the overlay clear of the navigation bar, or the bar is
                // hidden, the skip bar sits at the overlay's bottom; otherwise it is lifted by the
                // bar's height.
                if (AppUtils.isViewAboveNavigationBar(activityRef.get(), coachMark) || !((LgxBoomBaseActivity) activityRef.get()).isNavigationVisible()) {
                    coachMark.setViewPosition(skipMark, 0, coachMark.getHeight() - skipMark.getHeight());
                } else {
                    coachMark.setViewPosition(skipMark, 0, coachMark.getHeight() - skipMark.getHeight() - AppUtils.getNavigationBarHeight(activityRef.get()));
                }

                // When both views exist, this placement overrides the one above: the skip bar goes
                // right under the sync row if it is visible, else right under the list.
                if (recyclerViewLightingEffect != null && layoutFlashlightSyncSupport != null) {
                    int[] location = new int[2];
                    if (layoutFlashlightSyncSupport.getVisibility() == View.VISIBLE) {
                        layoutFlashlightSyncSupport.getLocationInWindow(location);
                        coachMark.setViewPosition(skipMark, 0, location[1] + layoutFlashlightSyncSupport.getHeight());

                    } else {
                        recyclerViewLightingEffect.getLocationInWindow(location);
                        coachMark.setViewPosition(skipMark, 0, location[1] + recyclerViewLightingEffect.getHeight());
                    }

                    skipMark.setVisibility(View.VISIBLE);

                } else {
                    skipMark.setVisibility(View.INVISIBLE);
                    coachMarkLaidOut = false;
                }
            }
        });
    }

    /**
     * Runs the step at coachMarkIndex and hides the panel chrome. Once the index reaches the step
     * count, it removes the overlay, restores the chrome and drops the reference, so the next show
     * rebuilds it. Does nothing while the tutorial is off.
     */
    private void showNextCoachMark() {
        if (!tutorialEnabled) {
            return;
        }

        if (coachMarkSteps.size() > coachMarkIndex) {
            coachMarkSteps.get(coachMarkIndex).show();

            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().setPanelChromeVisible(false);
            }

        } else {
            if (coachMark != null) {
                coachMark.setVisibility(View.GONE);

                if (activityRef != null && activityRef.get() != null) {
                    coachMark.removeFromActivity(activityRef.get(), coachMark);
                    activityRef.get().setPanelChromeVisible(true);
                }

                coachMark.removeAllViews();
                coachMark = null;
            }

        }
    }

    private void showCameraPermissionDenied() {
        // Reuses a dialog that is already showing, so repeated denials do not stack dialogs.
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = createContentDialog(
                    null,
                    getString(R.string.camera_permission_denied_description),
                    new DialogOption(R.string.ok,
                            (DialogInterface dialog, int which) -> {
                                dismissUserPlaylistLimitDialog(dialog, which);
                            }),
                    null);
            permissionDialog.show();
        }
    }

    /**
     * Restarts the tutorial only before the first step is passed and outside the window right
     * after view creation. An existing overlay is torn down first so showCoachMarks builds a fresh
     * one.
     */
    @Override
    public void refreshCoachMarks() {
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();

        if (!viewCreated && coachMarkIndex < 1) {
            // The tutorial runs only with a connected Bluetooth device and while the preference
            // has not been cleared.
            tutorialEnabled = btControllerService != null && btControllerService.getConnectedDevice() != null && prefs.getBoolean("tutorial_lighting_on_off", true);
            if (tutorialEnabled) {
                if (coachMark != null) {
                    coachMark.setVisibility(View.GONE);

                    if (activityRef != null && activityRef.get() != null) {
                        coachMark.removeFromActivity(activityRef.get(), coachMark);
                        activityRef.get().setPanelChromeVisible(true);
                    }

                    coachMark.removeAllViews();
                    coachMark = null;
                }

                showCoachMarks();
            }

            showNextCoachMark();
        }
    }

    @Override
    public void dispatchMessage(final Message msg) {
        switch (msg.what) {
            // Message 86 goes to the presenter and then, by falling through, is posted like every
            // other message.
            case 86:
                this.presenter.handleMessage(msg);
                // falls through: the message is posted as well
            default:
                postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
        }
    }

    @Override
    public void onEffectSelected(LightingEffectFragment fragment, int position) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        showFragment(fragment, position);
    }

    @Override
    public void onBeatStateChanged(boolean enabled) {
        // The toggle is set first and then read back, so the effect starts or stops to match what
        // the toggle shows.
        toggleFlashlightSync.setChecked(enabled);

        if (toggleFlashlightSync.isChecked()) {
            presenter.startEffect();

        } else {
            presenter.stopEffect();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((LgxBoomBaseActivity) getActivity()).updateActionBarTitle(51);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it exists before onCreateView hands it to the adapter and queries
        // it.
        presenter = new ThemePresenterImpl(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lighting_effect, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // Horizontal list with no item animations; stable ids let the adapter keep views for
        // unchanged items across notifyDataSetChanged.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activityRef.get());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerViewLightingEffect.setLayoutManager(layoutManager);
        recyclerViewLightingEffect.addItemDecoration(new EdgeSpacingDecoration(0, 0));
        recyclerViewLightingEffect.setItemAnimator(null);
        adapter = new ThemeAdapter(getContext(), presenter);
        adapter.setHasStableIds(true);
        recyclerViewLightingEffect.setAdapter(adapter);

        // The sync row is shown and wired only when the presenter reports beat support.
        // throttleFirst passes the first tap in each 500 ms window and drops the rest, so a double
        // tap toggles beat mode once.
        if (presenter.isBeatSupported()) {
            layoutFlashlightSyncSupport.setVisibility(View.VISIBLE);
            disposables.add(
                    com.jakewharton.rxbinding2.view.RxView.clicks(layoutFlashlightSync)
                    .throttleFirst(500L, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((io.reactivex.functions.Consumer<Object>) v -> DeviceLightingEffectFragment.this.onFlashlightSyncClicked(v))
            );

        } else {
            layoutFlashlightSyncSupport.setVisibility(View.GONE);
        }

        setActionBarTitle(getString(R.string.navigation_lighting_effect));
        
        // Fires on every layout pass of the root view. It ends the viewCreated window, builds the
        // overlay if the tutorial is on and none exists, and shows the step once the overlay has a
        // non-zero height, since positions computed before measuring would be wrong.
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewCreated = false;
                if (tutorialEnabled) {
                    if (coachMark == null) {
                        showCoachMarks();
                    }

                    if (coachMark != null && !coachMarkLaidOut && coachMark.getHeight() > 0) {
                        coachMarkLaidOut = true;
                        showNextCoachMark();
                    }
                }
            }
        };

        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        tutorialEnabled = controllerService != null && controllerService.getConnectedDevice() != null && prefs.getBoolean("tutorial_lighting_on_off", true);
        // Registered before viewCreated is set, and removed again in onDestroyView.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        viewCreated = true;
        return rootView;
    }

    @Override
    public void onDestroyView() {

        // Unbinding nulls the bound views, so nothing after this point may touch them.
        if (unbinder != null)
            unbinder.unbind();

        if (rootView != null)
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);

        presenter.release();
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < grantResults.length; i++) {
            if (!permissions[i].equals(Manifest.permission.CAMERA)) {
                continue;
            }
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                showCameraPermissionDenied();
                AppUtils.setViewEnabledAlpha(layoutFlashlightSync, false);
            } else {
                AppUtils.setViewEnabledAlpha(layoutFlashlightSync, true);
            }
            prefs.edit().putBoolean("should_show_request_permission_for_camera", false).apply();
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reselects the presenter's current effect at position 0 so the container shows it again
        // after returning.
        onEffectSelected(presenter.getCurrentEffect(), 0);
        if (PermissionUtils.hasCameraPermission(getContext())) {
            AppUtils.setViewEnabledAlpha(layoutFlashlightSync, true);
        } else {
            AppUtils.setViewEnabledAlpha(layoutFlashlightSync, false);
            // Requests the camera here only once the tutorial is finished; otherwise the
            // tutorial's end handler makes the request.
            if (!prefs.getBoolean("tutorial_lighting_on_off", true) &&
                    prefs.getBoolean("should_show_request_permission_for_camera", true) && presenter.isBeatSupported()) {
                requestPermissions(new String[] {PermissionUtils.requiredPermissions[4]},
                        PermissionUtils.getPermissionId(Manifest.permission.CAMERA));
            }
        }

        // Re-syncs the toggle with the presenter's beat state after resume.
        toggleFlashlightSync.setChecked(presenter.isBeatEnabled());
    }

    @Override
    public void onStart() {
        super.onStart();

        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().addStateListener(this);
        }

        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();

        // Same restart rule as refreshCoachMarks, but an existing overlay is kept rather than
        // rebuilt.
        if (!viewCreated && coachMarkIndex < 1) {
            tutorialEnabled = controllerService != null && controllerService.getConnectedDevice() != null && prefs.getBoolean("tutorial_lighting_on_off", true);
            if (tutorialEnabled && coachMark == null) {
                showCoachMarks();
            }

            showNextCoachMark();
        }
    }

    @Override
    public void onStop() {

        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().removeActivityListener(this);
        }

        // Removes the overlay so it does not outlive the screen; the chrome is restored only while
        // the activity is still reachable.
        if (coachMark != null) {
            coachMark.setVisibility(View.GONE);
            if (activityRef != null && activityRef.get() != null) {
                coachMark.removeFromActivity(activityRef.get(), coachMark);
                activityRef.get().setPanelChromeVisible(true);
            }
            coachMark.removeAllViews();
            coachMark = null;
        }

        // The index keeps any progress; only an untouched tutorial stays at 0 for the next start.
        if (coachMarkIndex < 1) {
            coachMarkIndex = 0;
        }
        super.onStop();
    }
}
