/*
 * Drives the home screen for a connected speaker: up to four feature buttons (function, wireless
 * party link, equalizer, lighting), the product image, the product name and the battery row, plus
 * a multi-step coach-mark tour laid over the activity. Bluetooth state is read from the static
 * service on LgxBoomBaseActivity, and dispatchMessage routes incoming messages to refreshHomeView,
 * updateConnectionState or updateBatteryView. While a device is connected, updateConnectionState
 * stores which buttons were shown in preferences, and refreshHomeView reads those keys back to
 * draw greyed-out buttons when no device is connected. initCoachMarkView2 builds the tour into
 * coachMarkSteps, currentStep indexes it, invalidateCoachView2 draws it, and the global layout
 * listener redraws it until every anchor view has been laid out.
 */
package com.lge.media.lgxboom.home;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MessageListener;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.bluetooth.controller.BluetoothConstants;
import com.lge.media.lgxboom.coachmark.CoachMarkOverlay;
import com.lge.media.lgxboom.coachmark.CoachMarkStep;
import com.lge.media.lgxboom.coachmark.CoachMarkTarget;
import com.lge.media.lgxboom.device.dualplay.DualPlayActivity;
import com.lge.media.lgxboom.device.dualplay.old.DualPlayOldActivity;
import com.lge.media.lgxboom.device.groupplay.GroupPlayActivity;
import com.lge.media.lgxboom.device.soundeffect.DeviceSoundEffectActivity;
import com.lge.media.lgxboom.home.connecthelp.ConnectHelpRootActivity;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.playback.FunctionSelectFragment;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Passed to the host activity through addStateListener in onStart, so dispatchMessage is the entry
 * point for the activity's state messages; every message it handles is then handed on with
 * postMessage.
 */
public class HomeFragment extends BaseMusicFragment implements MessageListener {
    // Speaker types whose product image is shown in portrait orientation
    public static final List<Integer> portraitSpeakerTypes = Collections.unmodifiableList(new ArrayList<Integer>() {{
        // Model codes checked with contains() by showProductImage and by the last coach step. An
        // int argument is autoboxed, so a model code of 80 matches the Integer 80 stored here, and
        // codes outside this list use the landscape image view instead.
        add(1);
        add(80);
        add(81);
    }});

    /**
     * Two slots for the product picture; showProductImage makes one of them VISIBLE and the other
     * GONE depending on portraitSpeakerTypes, and the last coach step measures whichever one
     * matches the connected model.
     */
    private ImageView landscapeProductImage;
    private ImageView portraitProductImage;

    /**
     * These two constants bound coachMarkCount: initCoachMarkView2 yields 2 (BASE - 1), 3 or 4
     * steps, and the step list it builds always has that same size, because the second step is
     * added only when coachMarkCount is at least 3 and the third only when it is 4.
     */
    private static final int COACH_MARK_BASE = 3;
    private static final int COACH_MARK_MAX = 4;

    /**
     * Root view returned by onCreateView; its ViewTreeObserver carries globalLayoutListener, so
     * removeLayoutListener must use this same instance to unregister it.
     */
    private View rootView9 = null;
    /**
     * Overlay that holds every coach view; null means no tour is on screen. Each teardown path
     * hides it, calls removeFromActivity, empties it, sets it to null and shows the panel chrome
     * again, and initCoachMarkView2 always builds a new one rather than reusing an old one.
     */
    private CoachMarkOverlay coachMarkView;
    /**
     * Per-feature coach views inflated by initCoachMarkView2 according to featureCount; the second
     * and third steps position them, and their accessibility delegates read the other fields to
     * set screen-reader order.
     */
    private View functionCoachView;
    private View equalizerCoachView;
    private View groupPlayCoachView;
    private View lightingCoachView;

    /**
     * Index into coachMarkSteps of the step being shown. Skip pushes it past the end of the list;
     * onStop puts it back to 0 once it reaches coachMarkCount, and a disconnect or message 51 also
     * sets it to 0, so an unfinished tour resumes at the same step.
     */
    private int currentStep;
    /**
     * Mirrors the skip checkbox. When a tour ends while this is true, the tutorial_home_on_off
     * preference is written as false, which makes every later computation of coachMarkEnabled
     * false; after each finish the flag goes back to true.
     */
    private boolean doNotShowAgain = true;

    /**
     * Rebuilt by each initCoachMarkView2 call; each step's show() first hides every overlay child
     * and then positions only the views it needs.
     */
    private List<CoachMarkStep> coachMarkSteps;
    /**
     * Recomputed in several places from the same three conditions: a connected device, an app that
     * is not locked, and the tutorial preference still true. invalidateCoachView2 does nothing
     * while this is false.
     */
    private boolean coachMarkEnabled;

    private TextView functionText;
    private TextView wirelessPartyLinkText;
    private TextView equalizerText;
    private TextView lightingText;
    private TextView productNameView;
    private TextView batteryText;
    private ImageView functionIcon;
    private ImageView batteryIcon;
    private ImageView linkIcon;

    private LinearLayout wirelessPartyLinkButton;
    private LinearLayout equalizerButton;

    /**
     * Number of features the connected device offers, 0 to 4, counted in initCoachMarkView2; it
     * chooses which coach layouts are inflated and which branch the second step takes. It stays at
     * 2 until a device has been counted.
     */
    private int featureCount = 2;
    /**
     * Number of tour steps and of lit progress dots; initCoachMarkView2 sets it from featureCount,
     * and onStart and refreshCoachMarks only act while currentStep is below it.
     */
    private int coachMarkCount = COACH_MARK_BASE;

    private ImageButton connectProductButton;
    private ImageButton connectHelpButton;
    private LinearLayout topNavigationLayout;
    private LinearLayout functionButtonLayout;
    private LinearLayout lightingButton;
    private View batteryLayout;

    /**
     * Kept in a field so removeLayoutListener can unregister the exact listener instance added in
     * onCreateView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * True from onCreateView until the first global layout pass (or resetCoachMarks) clears it.
     * onStart and refreshCoachMarks only touch the tour while it is false, which means the views
     * have been laid out at least once.
     */
    private boolean layoutReady = false;
    /**
     * False until the overlay has a height and a step has been drawn. A step's show() sets it back
     * to false whenever an anchor view is missing or still has zero height, so the next layout
     * pass calls invalidateCoachView2 again and repositions the overlay.
     */
    private boolean coachMarkMeasured = false;

    /**
     * Three-second timer started after the group play command is sent. Removing it from
     * disposables also disposes it, so the callback that clears groupPlayRequested no longer
     * fires.
     */
    private Disposable pendingTimer;
    /**
     * True while the group play command has been sent and the screen waits for the device to
     * report position 0; message 57 opens GroupPlayActivity only while this is set.
     */
    private boolean groupPlayRequested = false;
    /**
     * Kept so a dialog that is still showing is not created a second time, and so message 51 can
     * dismiss both.
     */
    private AlertDialog groupPlayDialog;
    private AlertDialog androidVersionDialog;
    /**
     * Holds pendingTimer; onDestroyView clears it, which disposes any running timer together with
     * the view.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Registered with the action bar by initCoachMarkView2 and removed again in onDestroyView.
     */
    private ActionBar.OnMenuVisibilityListener menuVisibilityListener;

    /**
     * Plain factory: returns a new fragment with no arguments set; all state is built later in
     * onCreateView.
     */
    public static HomeFragment onPadsChanged() {
        return new HomeFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only the app's own base activity has updateActionBarTitle; any other host is left
        // untouched. The title id 101 is passed on as given.
        if (activity instanceof LgxBoomBaseActivity)
            ((LgxBoomBaseActivity) activity).updateActionBarTitle(101);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView9 = inflater.inflate(R.layout.fragment_home, container, false);

        // Every lookup and listener below depends on the inflate result; if it were null the
        // method would return null with no listener, tour state or layout observer set up.
        if (rootView9 != null) {
            topNavigationLayout = (LinearLayout) rootView9.findViewById(R.id.home_layout_top_product_navigation);
            functionButtonLayout = (LinearLayout) rootView9.findViewById(R.id.home_layout_function_btn);

            functionIcon = (ImageView) rootView9.findViewById(R.id.home_img_function);
            functionText = (TextView) rootView9.findViewById(R.id.home_txt_function);

            wirelessPartyLinkButton = (LinearLayout) rootView9.findViewById(R.id.home_layout_wireless_party_link_btn);
            wirelessPartyLinkText = (TextView) rootView9.findViewById(R.id.home_txt_wireless_party_link);

            equalizerButton = (LinearLayout) rootView9.findViewById(R.id.home_layout_eq_btn);
            equalizerText = (TextView) rootView9.findViewById(R.id.home_txt_equalizer);

            lightingButton = (LinearLayout) rootView9.findViewById(R.id.home_layout_lighting_btn);
            lightingText = (TextView) rootView9.findViewById(R.id.home_txt_lighting);

            landscapeProductImage = (ImageView) rootView9.findViewById(R.id.home_image_product_landscape);
            portraitProductImage = (ImageView) rootView9.findViewById(R.id.home_image_product_portrait);
            productNameView = (TextView) rootView9.findViewById(R.id.home_text_product_name);
            connectProductButton = (ImageButton) rootView9.findViewById(R.id.home_btn_connect_product);
            connectHelpButton = (ImageButton) rootView9.findViewById(R.id.home_btn_connect_help);

            batteryLayout = rootView9.findViewById(R.id.home_battery_layout);
            batteryText = (TextView) rootView9.findViewById(R.id.home_battery_text);
            batteryIcon = (ImageView) rootView9.findViewById(R.id.home_battery_icon);

            linkIcon = (ImageView) rootView9.findViewById(R.id.home_link_icon);

            // Looks the picker up by tag first, so a second tap while it is open does not stack
            // another copy. The target fragment is this one with request code 118, which
            // onActivityResult uses to pass the chosen function on to setServiceMode.
            functionButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activityRef != null && activityRef.get() != null) {
                        FunctionSelectFragment functionSelectDialogFragment = (FunctionSelectFragment) activityRef.get().getSupportFragmentManager().findFragmentByTag("playback_function_select_dialog");
                        if (functionSelectDialogFragment == null || !functionSelectDialogFragment.isAdded()) {
                            functionSelectDialogFragment = FunctionSelectFragment.newInstance();
                            functionSelectDialogFragment.setTargetFragment(HomeFragment.this, 118);
                            functionSelectDialogFragment.show(activityRef.get().getSupportFragmentManager(), "playback_function_select_dialog");
                        }
                    }
                }
            });

            // The screen to open is chosen at tap time from the device flags; see
            // openPlayModeScreen.
            wirelessPartyLinkButton.setOnClickListener(view -> openPlayModeScreen(view));

            equalizerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activityRef != null && activityRef.get() != null) {
                        // Started through the activity, so the result for request 12 reaches the
                        // activity's onActivityResult rather than this fragment's.
                        Intent intent = new Intent(activityRef.get(), DeviceSoundEffectActivity.class);
                        activityRef.get().startActivityForResult(intent, 12);
                    }
                }
            });

            lightingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activityRef != null && activityRef.get() != null) {
                        // Switches the activity's navigation to item 51 instead of starting a
                        // separate activity.
                        activityRef.get().selectNavigationItem(51);
                    }
                }
            });

            connectProductButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the system Bluetooth settings screen so the user can pair a speaker;
                    // the result for request 29 goes to the activity.
                    activityRef.get().startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 29);
                }
            });

            connectHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activityRef != null && activityRef.get() != null) {
                        // Opens the connection help screen with request 32; updateConnectionState
                        // shows this button only while no device is connected.
                        Intent intent = new Intent(activityRef.get(), ConnectHelpRootActivity.class);
                        activityRef.get().startActivityForResult(intent, 32);
                    }
                }
            });

            // Runs after every layout pass of the root view. It clears layoutReady, then either
            // removes the tour when the panel is expanded or no device is connected, or builds the
            // overlay and draws the current step once the overlay has a height.
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Clearing this lets onStart and refreshCoachMarks act from now on, since the
                    // views have been measured.
                    layoutReady = false;

                    BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

                    // The tour is never kept over an expanded panel or while no device is
                    // connected; either case removes the overlay.
                    if ((activityRef != null && activityRef.get() != null && activityRef.get().isPanelExpanded()) || service == null || service.getConnectedDevice() == null) {
                        if (coachMarkView != null) {
                            coachMarkView.setVisibility(View.GONE);
                            if (activityRef != null && activityRef.get() != null) {
                                coachMarkView.removeFromActivity(activityRef.get(), coachMarkView);
                            }
                            coachMarkView.removeAllViews();
                            coachMarkView = null;

                            // Gives the panel its chrome back, which invalidateCoachView2 hid
                            // while a step was showing.
                            activityRef.get().setPanelChromeVisible(true);

                            // A disconnect restarts the tour from step 0, while an expanded panel
                            // keeps the index so the tour resumes where it stopped once the panel
                            // collapses.
                            if (service == null || service.getConnectedDevice() == null) {
                                currentStep = 0;
                            }
                        }
                    } else {
                        if (coachMarkEnabled) {
                            if (coachMarkView == null) {
                                initCoachMarkView2();
                            }

                            // The overlay reports height 0 until it has itself been laid out, so
                            // drawing waits for a later pass. coachMarkMeasured then stops further
                            // redraws until a step clears it because one of its anchors was not
                            // ready.
                            if (coachMarkView != null && !coachMarkMeasured && coachMarkView.getHeight() > 0) {
                                coachMarkMeasured = true;
                                invalidateCoachView2();
                            }
                        }
                    }
                }
            };

            BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

            // Computed once here from the device, the lock and the preference; onStart,
            // refreshCoachMarks, resetCoachMarks and restartCoachMarks recompute it with the same
            // expression because any of the three can change.
            coachMarkEnabled = service != null && service.getConnectedDevice() != null &&
                    !LgxBoomBaseActivity.isAppLocked() &&
                    prefs.getBoolean("tutorial_home_on_off", true);
            // layoutReady starts true and the first layout pass clears it, which is how the other
            // entry points learn the views have been measured.
            rootView9.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            layoutReady = true;
        }
        return rootView9;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (activityRef != null && activityRef.get() != null) {
            // Registers this fragment for the activity's state messages, which arrive in
            // dispatchMessage.
            activityRef.get().addStateListener(this);
        }

        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        // Acts only after the first layout pass and while the tour is unfinished; before that the
        // global layout listener starts the tour itself.
        if (!layoutReady && currentStep < coachMarkCount) {
            if (activityRef != null && activityRef.get() != null && activityRef.get().isPanelExpanded()) {
                if (coachMarkView != null) {
                    coachMarkView.setVisibility(View.GONE);
                    if (activityRef != null && activityRef.get() != null) {
                        coachMarkView.removeFromActivity(activityRef.get(), coachMarkView);
                    }
                    coachMarkView.removeAllViews();
                    coachMarkView = null;

                    activityRef.get().setPanelChromeVisible(true);
                }
            } else {
                // Re-read on every start because the tutorial may have been finished, the app
                // locked or the device lost while the fragment was stopped.
                coachMarkEnabled = service != null && service.getConnectedDevice() != null &&
                        !LgxBoomBaseActivity.isAppLocked() &&
                        prefs.getBoolean("tutorial_home_on_off", true);

                if (coachMarkEnabled) {
                    if (coachMarkView == null) {
                        initCoachMarkView2();
                    }
                }

                // Runs even when coachMarkEnabled is false, in which case invalidateCoachView2
                // returns without doing anything.
                invalidateCoachView2();
            }
        }
    }

    @Override
    public void onStop() {
        // Detaches the overlay from the activity and restores the panel chrome whenever the
        // fragment stops, so the next start builds a fresh overlay.
        if (coachMarkView != null) {
            coachMarkView.setVisibility(View.GONE);
            if (activityRef != null && activityRef.get() != null) {
                coachMarkView.removeFromActivity(activityRef.get(), coachMarkView);

                activityRef.get().setPanelChromeVisible(true);
            }
            coachMarkView.removeAllViews();
            coachMarkView = null;
        }

        // A finished or skipped tour restarts at step 0 next time; an unfinished one keeps its
        // index. Example: skip on a four-step tour sets currentStep to 5, which is at least
        // coachMarkCount 4, so it becomes 0.
        if (currentStep >= coachMarkCount) {
            currentStep = 0;
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (activityRef != null && activityRef.get() != null) {
            // Unregisters this fragment from the activity before the base class is destroyed.
            activityRef.get().removeActivityListener(this);
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The layout listener is removed from the same rootView9 observer it was added to; the
        // action bar listener is removed separately because the action bar belongs to the
        // activity, not to this view.
        removeLayoutListener();
        if (menuVisibilityListener != null) {
            getActionBarCompat().removeOnMenuVisibilityListener(menuVisibilityListener);
            menuVisibilityListener = null;
        }
        // Disposes the pending group play timer and forgets any request in flight, so message 57
        // cannot open GroupPlayActivity for a request made from a view that no longer exists.
        disposables.clear();
        groupPlayRequested = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while the app is locked; message 72 applies the same guard before redrawing.
        if (!LgxBoomBaseActivity.isAppLocked()) {
            updateConnectionState();
        }
    }

    /**
     * Invalidate the coach marks
     */
    private void invalidateCoachView2() {
        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "HomeFragment : invalidateCoachView()");
        Logger.getInstance().logInfo(0, "***********************************************************************");

        Logger.getInstance().logInfo(0, "mCoachMarkEnabled : " + coachMarkEnabled);

        // While enabled, a currentStep inside the list shows that step and hides the panel chrome,
        // and a currentStep at or past the end removes the overlay. Example with three steps:
        // currentStep 2 shows the last step, 3 tears the overlay down.
        if (coachMarkEnabled) {
            if (coachMarkSteps.size() > currentStep) {
                coachMarkSteps.get(currentStep).show();
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().setPanelChromeVisible(false);
                }
            } else if (coachMarkView != null) {
                // Reached after Next, an overlay tap or Skip moves currentStep past the last step;
                // the caller then decides whether to persist the do-not-show choice.
                coachMarkView.setVisibility(View.GONE);
                if (activityRef != null && activityRef.get() != null) {
                    coachMarkView.removeFromActivity(activityRef.get(), coachMarkView);

                    activityRef.get().setPanelChromeVisible(true);
                }
                coachMarkView.removeAllViews();
                coachMarkView = null;
            }
        }
    }

    /**
     * Clears the pending group play request once the wait time has passed
     *
     * @param tick The timertick
     */
    private void clearGroupPlayRequest(Long tick) {
        // Once the timer fires, message 57 no longer opens the group play screen on its own; the
        // tick value is ignored.
        groupPlayRequested = false;
    }

    /**
     * Handles results coming back from other Activites
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 118:
                // Only the function picker's request 118 is handled; when the result carries no
                // change_target_function extra, function 7 is passed on.
                setServiceMode(data.getIntExtra("change_target_function", 7));
                break;
        }
    }

    /**
     * Sends the group play command and waits a short time for the speaker to switch source
     */
    private void dismissNotPossibleDialog(DialogInterface dialog, int which) {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        // Without a connected device nothing is sent and the dialog simply closes.
        if (service != null && service.getConnectedDevice() != null) {
            // The command arguments are sent as given; groupPlayRequested then lets message 57
            // open GroupPlayActivity as soon as the device reports position 0.
            service.sendSppCommand(0, 1, 7);
            groupPlayRequested = true;

            // A second confirmation replaces the running timer: removing the old one from
            // disposables disposes it, so only the newest three-second window counts.
            if (pendingTimer != null) {
                disposables.remove(pendingTimer);
            }
            // Observable.timer emits once after the delay; its single tick clears
            // groupPlayRequested through clearGroupPlayRequest.
            pendingTimer = Observable.timer(3000L, TimeUnit.MILLISECONDS)
                    .subscribe(tick -> clearGroupPlayRequest(tick));
            disposables.add(pendingTimer);
        }
        dialog.dismiss();
    }

    /**
     * Both this handler and the next only close their dialog; no state changes.
     */
    private static void dismissNowPlayingLimitDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void dismissUserPlaylistLimitDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Shown when group play is supported but the device position is not 0. OK sends the command
     * through dismissNotPossibleDialog and Cancel just closes; a dialog still on screen is not
     * recreated.
     */
    private void showGroupPlayGuide() {
        if (activityRef != null && activityRef.get() != null) {
            if (groupPlayDialog == null || !groupPlayDialog.isShowing()) {
                groupPlayDialog = createContentDialog(
                        getString(R.string.group_play_guide),
                        getString(R.string.group_play_guide_description),
                        new DialogOption(R.string.group_play_guide_select_ok, (dialog, which) -> dismissNotPossibleDialog(dialog, which)),
                        new DialogOption(R.string.cancel, (dialog, which) -> dismissNowPlayingLimitDialog(dialog, which)));
                groupPlayDialog.show();
            }
        }
    }

    /**
     * Shown instead of starting group play when the platform is below API 23 (Android 6.0); it
     * carries only an OK button.
     */
    private void showAndroidVersionGuide() {
        if (activityRef != null && activityRef.get() != null) {
            if (androidVersionDialog == null || !androidVersionDialog.isShowing()) {
                androidVersionDialog = createContentDialog(
                        getString(R.string.group_play_guide),
                        getString(R.string.group_play_android_version_guide_description),
                        new DialogOption(R.string.ok, (dialog, which) -> dismissUserPlaylistLimitDialog(dialog, which)),
                        null);
                androidVersionDialog.show();
            }
        }
    }

    /**
     * Opens the group play or dual play screen supported by the connected speaker
     */
    private void openPlayModeScreen(View view) {
        if (activityRef != null && activityRef.get() != null) {
            BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
            if (service != null && service.getConnectedDevice() != null) {
                // Flags 43 and 44 are tested before 42 and 13, so a device with both kinds takes
                // the group play path. Example: flag 43 set on API 28 with position 3 shows the
                // guide dialog; with position 0 the playback queue is cleared and
                // GroupPlayActivity opens with request 22.
                if (service.getConnectedDevice().isSlotGroupFlagSet(43) || service.getConnectedDevice().isSlotGroupFlagSet(44)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        showAndroidVersionGuide();
                    } else if (service.getConnectedDevice().getPosition() != 0) {
                        showGroupPlayGuide();
                    } else {
                        // The playback queue is cleared before GroupPlayActivity starts, the same
                        // order message 57 uses.
                        BasePlaybackService.clearPlaybackQueue();
                        Intent intent = new Intent(activityRef.get(), GroupPlayActivity.class);
                        activityRef.get().startActivityForResult(intent, 22);
                    }
                } else if (service.getConnectedDevice().isSlotGroupFlagSet(42)) {
                    // Dual play screens share request 22 with group play; flag 13 chooses
                    // DualPlayOldActivity instead. With none of the four flags set the tap does
                    // nothing.
                    Intent intent = new Intent(activityRef.get(), DualPlayActivity.class);
                    activityRef.get().startActivityForResult(intent, 22);
                } else if (service.getConnectedDevice().isSlotGroupFlagSet(13)) {
                    Intent intent = new Intent(activityRef.get(), DualPlayOldActivity.class);
                    activityRef.get().startActivityForResult(intent, 22);
                }
            }
        }
    }

    /**
     * Dismiss the playback function dialog.
     */
    private void dismissPlaybackFunctionDialog() {
        // Called on message 51 and when refreshHomeView greys out the function button;
        // dismissAllowingStateLoss is used because dismiss() throws if the activity has already
        // saved its state.
        final FunctionSelectFragment functionSelectFragment = (FunctionSelectFragment) activityRef.get().getSupportFragmentManager().findFragmentByTag("playback_function_select_dialog");

        if (functionSelectFragment != null && functionSelectFragment.isAdded()) {
            functionSelectFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Refreshes the home view coach mark overlay
     */
    @Override
    public void refreshCoachMarks() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        // Same guards as onStart, but while the tour is enabled it always tears down an existing
        // overlay and builds a new one, so the feature count, step list and positions are
        // recomputed from the current device.
        if (!layoutReady && currentStep < coachMarkCount && activityRef != null && activityRef.get() != null) {
            if (activityRef.get().isPanelExpanded()) {
                if (coachMarkView != null) {
                    coachMarkView.setVisibility(View.GONE);
                    if (activityRef != null && activityRef.get() != null) {
                        coachMarkView.removeFromActivity(activityRef.get(), coachMarkView);
                    }
                    coachMarkView.removeAllViews();
                    coachMarkView = null;

                    activityRef.get().setPanelChromeVisible(true);
                }
            } else {
                coachMarkEnabled = service != null && service.getConnectedDevice() != null &&
                        !LgxBoomBaseActivity.isAppLocked() &&
                        prefs.getBoolean("tutorial_home_on_off", true);

                if (coachMarkEnabled) {
                    if (coachMarkView != null) {
                        coachMarkView.setVisibility(View.GONE);
                        if (activityRef != null && activityRef.get() != null) {
                            coachMarkView.removeFromActivity(activityRef.get(), coachMarkView);
                        }
                        coachMarkView.removeAllViews();
                        coachMarkView = null;

                        activityRef.get().setPanelChromeVisible(true);
                    }
                    initCoachMarkView2();
                }

                invalidateCoachView2();
            }
        }
    }

    /**
     * Initialize the coach mark overlay
     */
    private void initCoachMarkView2() {
        Logger.getInstance().logInfo(0, "***********************************************************************");
        Logger.getInstance().logInfo(0, "HomeFragment : initCoachMarkView()");
        Logger.getInstance().logInfo(0, "***********************************************************************");
        if (activityRef != null && activityRef.get() != null) {
            final LgxBoomBaseActivity baseActivity = activityRef.get();
            final View coachMarkMenuView;
            final View coachMarkMyPhoneView;
            final View coachMarkPlaylistView;
            // The navigation drawer is closed before the overlay is built on top of the activity.
            baseActivity.closeNavigationDrawer();

            // check feature count
            final BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

            if (service != null && service.getConnectedDevice() != null) {
                // Counts one point each for: more than one flag change, cell 20 set at the current
                // position, any of slot group flags 42, 43, 44 or 13, and slot group flag 20.
                // Example: a device with only cell 20 and flag 20 scores 2. Without a connected
                // device the previous count is kept.
                featureCount = 0;

                if (service.getConnectedDevice().getFlagChangeCount() > 1) {
                    featureCount++;
                }

                if (service.getConnectedDevice().isCellSet(service.getConnectedDevice().getPosition(), 20)) {
                    featureCount++;
                }

                if (service.getConnectedDevice().isSlotGroupFlagSet(42) || service.getConnectedDevice().isSlotGroupFlagSet(43) || service.getConnectedDevice().isSlotGroupFlagSet(44) || service.getConnectedDevice().isSlotGroupFlagSet(13)) {
                    featureCount++;
                }

                if (service.getConnectedDevice().isSlotGroupFlagSet(20)) {
                    featureCount++;
                }
            }

            // Maps the count to tour length: 4 features give 4 steps, 2 or 3 give 3, and 0 or 1
            // give 2. Example: featureCount 3 gives coachMarkCount 3, so one feature step sits
            // between the menu step and the closing step.
            if (featureCount >= COACH_MARK_MAX) {
                coachMarkCount = COACH_MARK_MAX;
            } else if (featureCount >= 2) {
                coachMarkCount = COACH_MARK_BASE;
            } else {
                coachMarkCount = COACH_MARK_BASE - 1;
            }

            // A new overlay also resets coachMarkMeasured, so the global layout listener draws the
            // current step once this overlay has a height.
            coachMarkView = new CoachMarkOverlay.Builder(baseActivity).build();
            coachMarkMeasured = false;

            // Tapping anywhere on the overlay acts like the Next button: it advances, redraws, and
            // after the last step writes the tutorial preference when the box is ticked.
            coachMarkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentStep++;

                    invalidateCoachView2();
                    // invalidateCoachView2 has already removed the overlay when this holds;
                    // disabling the tour here makes later invalidations do nothing.
                    if (currentStep >= coachMarkSteps.size()) {
                        if (doNotShowAgain) {
                            prefs.edit().putBoolean("tutorial_home_on_off", false).apply();
                        }

                        coachMarkEnabled = false;

                        doNotShowAgain = true;
                    }
                }

            });

            // This listener is added every time the overlay is built. The previous one is removed
            // first, so only one is registered.
            if (menuVisibilityListener != null) {
                getActionBarCompat().removeOnMenuVisibilityListener(menuVisibilityListener);
            }
            // Any show or hide of the action bar menu calls invalidateCoachView2, which redraws
            // the current step or, past the end, removes the overlay.
            menuVisibilityListener = new ActionBar.OnMenuVisibilityListener() {
                @Override
                public void onMenuVisibilityChanged(boolean isVisible) {
                    invalidateCoachView2();
                }
            };
            getActionBarCompat().addOnMenuVisibilityListener(menuVisibilityListener);

            // Each coach view is added hidden; a step's show() unhides and positions only the ones
            // it uses.
            coachMarkMenuView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_menu, null);
            coachMarkView.addHiddenView(coachMarkMenuView);

            final View coachMarkQueView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_que_four, null);
            // The progress cue spans the full width (-1 is the platform's MATCH_PARENT) and a
            // fixed dimension in height.
            coachMarkView.addSizedHiddenView(-1, getResources().getDimensionPixelSize(R.dimen.coach_mark_que_height), coachMarkQueView);

            final View coachMarkQueLayoutView = coachMarkQueView.findViewById(R.id.coach_mark_que_layout);
            // Screen readers visit the cue after the menu hint, then the My Phone hint, then the
            // playlist hint, through this chain of setTraversalAfter calls.
            coachMarkQueLayoutView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);

                    AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(coachMarkMenuView);
                }
            });

            final ImageView coachMarkQueFirstImage = (ImageView) coachMarkQueView.findViewById(R.id.coach_mark_1st_cue);
            final ImageView coachMarkQueSecondImage = (ImageView) coachMarkQueView.findViewById(R.id.coach_mark_2nd_cue);
            final ImageView coachMarkQueThirdImage = (ImageView) coachMarkQueView.findViewById(R.id.coach_mark_3rd_cue);
            final ImageView coachMarkQueFourthImage = (ImageView) coachMarkQueView.findViewById(R.id.coach_mark_4th_cue);

            // Deliberate fall-through: with 2 steps the second and third dots are hidden, with 3
            // only the third, with 4 none. The closing step always lights the fourth dot, which is
            // why that one is never hidden.
            switch (coachMarkCount) {
                case COACH_MARK_BASE - 1:
                    coachMarkQueSecondImage.setVisibility(View.GONE);
                case COACH_MARK_BASE:
                    coachMarkQueThirdImage.setVisibility(View.GONE);
                default:
                    break;
            }

            coachMarkMyPhoneView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_myphone, null);
            coachMarkMyPhoneView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);

                    AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(coachMarkQueLayoutView);
                }
            });
            coachMarkView.addHiddenView(coachMarkMyPhoneView);

            coachMarkPlaylistView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_playlist, null);
            coachMarkPlaylistView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);

                    AccessibilityNodeInfoCompat.wrap(info).setTraversalAfter(coachMarkMyPhoneView);
                }
            });
            coachMarkView.addHiddenView(coachMarkPlaylistView);

            final View coachMarkSkipView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_skip_long, null);
            // The skip bar is also full width, with its own fixed height dimension.
            coachMarkView.addSizedHiddenView(-1, getResources().getDimensionPixelSize(R.dimen.coach_mark_skip_long_bar_height), coachMarkSkipView);

            final CheckBox skipCheckBox = (CheckBox) coachMarkSkipView.findViewById(R.id.coach_mark_skip_checkbox);
            // The box starts from doNotShowAgain, which is true unless the user unticked it during
            // the current tour.
            if (doNotShowAgain) {
                skipCheckBox.setChecked(true);
            } else {
                skipCheckBox.setChecked(false);
            }

            skipCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The only writer of doNotShowAgain during a tour; both a tap on the box and a
                    // tap on its row end up here.
                    doNotShowAgain = isChecked;
                }
            });

            final View skipLayout = coachMarkSkipView.findViewById(R.id.coach_mark_skip_layout);
            // Tapping anywhere on the row flips the box; this change listener then writes the new
            // value back into doNotShowAgain.
            skipLayout.setOnClickListener(view -> toggleSkipCheckBox(skipCheckBox, view));
            // Reads the row as one item: the do-not-show label, a comma, then checked or unchecked
            // from the box's current state.
            skipLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);

                    info.setContentDescription(
                            getString(R.string.label_coach_mark_do_not_show_again) + ", " +
                                    (skipCheckBox.isChecked() ? getString(R.string.label_checked) : getString(R.string.label_unchecked)));
                }
            });

            final Button skipButton = (Button) coachMarkSkipView.findViewById(R.id.coach_mark_skip_button);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps past the end so invalidateCoachView2 removes the overlay; the check
                    // that follows is then always true, and currentStep stays above coachMarkCount
                    // until onStop resets it.
                    currentStep = coachMarkSteps.size() + 1;

                    invalidateCoachView2();

                    if (currentStep >= coachMarkSteps.size()) {
                        if (doNotShowAgain) {
                            prefs.edit().putBoolean("tutorial_home_on_off", false).apply();
                        }

                        coachMarkEnabled = false;

                        doNotShowAgain = true;
                    }
                }
            });

            final Button prevBtn = (Button) coachMarkSkipView.findViewById(R.id.coach_mark_prev_button);
            prevBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays at 0 on the first step; that step hides this button anyway.
                    if (currentStep > 0) {
                        currentStep--;
                    }

                    invalidateCoachView2();
                }
            });

            final Button nextBtn = (Button) coachMarkSkipView.findViewById(R.id.coach_mark_next_button);
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On the last step this button reads Close; pressing it moves currentStep to
                    // the list size, which removes the overlay and ends the tour.
                    currentStep++;

                    invalidateCoachView2();

                    if (currentStep >= coachMarkSteps.size()) {
                        if (doNotShowAgain) {
                            prefs.edit().putBoolean("tutorial_home_on_off", false).apply();
                        }

                        coachMarkEnabled = false;

                        doNotShowAgain = true;
                    }
                }
            });

            // Steps are added in display order, so the list size equals coachMarkCount.
            coachMarkSteps = new ArrayList<CoachMarkStep>();

            coachMarkSteps.add(new CoachMarkStep() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void show() {
                    // First step: points at the toolbar menu button and the My Phone and Playlist
                    // menu items, places the skip bar below the function icon, and has no Prev
                    // button.
                    coachMarkView.hideAll();

                    List<CoachMarkTarget> targets = new ArrayList<CoachMarkTarget>();

                    // Menu UI
                    final FragmentActivity activity = getActivity();
                    if (activity instanceof LgxBoomBaseActivity) {
                        final Toolbar toolbar = ((LgxBoomBaseActivity) activity).getToolbar();

                        View toolbarIconView = null;
                        // Keeps the last ImageButton child of the toolbar, since the loop does not
                        // stop at the first match.
                        for (int i = 0; i < toolbar.getChildCount(); i++) {
                            final View childView = toolbar.getChildAt(i);

                            if (childView instanceof ImageButton) {
                                toolbarIconView = toolbar.getChildAt(i);
                            }
                        }
                        if (toolbarIconView != null) {
                            final int[] toolbarIconPos = new int[2];
                            toolbarIconView.getLocationInWindow(toolbarIconPos);

                            // Centres a menu-icon-sized hint on the toolbar button: x = buttonLeft
                            // + (buttonWidth - iconSize) / 2. Example: a button at 0 that is 168
                            // wide with a 96 icon size gives x 36; y is the button top plus a
                            // margin.
                            coachMarkView.setViewPosition(coachMarkMenuView
                                    , toolbarIconPos[0] + (toolbarIconView.getWidth() - getResources().getDimensionPixelSize(R.dimen.coach_mark_menu_icon_size)) / 2
                                    , toolbarIconPos[1] + getResources().getDimensionPixelSize(R.dimen.coach_mark_menu_margin_top));
                            coachMarkMenuView.setVisibility(View.VISIBLE);
                        } else {
                            coachMarkMenuView.setVisibility(View.INVISIBLE);

                            // No toolbar button yet: clearing coachMarkMeasured makes the next
                            // layout pass redraw this step.
                            coachMarkMeasured = false;
                        }
                    }

                    // My Phone
                    final View myPhoneView = ((LgxBoomBaseActivity) activityRef.get()).findViewById(R.id.home_myphone_menu_item);

                    // The menu item is looked up in the activity, not in rootView9; if it is
                    // absent the hint stays invisible and the step is retried on the next layout.
                    if (myPhoneView != null) {
                        final int[] myPhonePos = new int[2];
                        myPhoneView.getLocationInWindow(myPhonePos);

                        // Aligns the hint to the item's right edge, then moves it left by the
                        // narrow description width and the right margin.
                        coachMarkView.setViewPosition(coachMarkMyPhoneView
                                , myPhonePos[0] + myPhoneView.getWidth()
                                        - getResources().getDimensionPixelSize(R.dimen.coach_mark_desc_width_narrow)
                                        - getResources().getDimensionPixelSize(R.dimen.coach_mark_myphone_margin_right)
                                , myPhonePos[1]);
                        coachMarkMyPhoneView.setVisibility(View.VISIBLE);
                    } else {
                        coachMarkMyPhoneView.setVisibility(View.INVISIBLE);

                        coachMarkMeasured = false;
                    }

                    // Playlist
                    final View playlistView = ((LgxBoomBaseActivity) activityRef.get()).findViewById(R.id.home_playlist_menu_item);

                    if (playlistView != null) {
                        final int[] playlistPos = new int[2];
                        playlistView.getLocationInWindow(playlistPos);

                        // Starts at the item's right edge minus the wide description width, then
                        // moves right by the same margin used for My Phone.
                        coachMarkView.setViewPosition(coachMarkPlaylistView
                                , playlistPos[0] + (playlistView.getWidth()
                                        - getResources().getDimensionPixelSize(R.dimen.coach_mark_desc_width_heavy_wide))
                                        + getResources().getDimensionPixelSize(R.dimen.coach_mark_myphone_margin_right)
                                , playlistPos[1]);
                        coachMarkPlaylistView.setVisibility(View.VISIBLE);
                    } else {
                        coachMarkPlaylistView.setVisibility(View.INVISIBLE);

                        coachMarkMeasured = false;
                    }

                    // No cut-out targets are set by any step; the list passed is always empty.
                    coachMarkView.setTargets(targets);

                    // Skip Long Bar
                    if (functionButtonLayout.findViewById(R.id.home_img_function) != null &&
                            functionButtonLayout.findViewById(R.id.home_img_function).getHeight() > 0) {
                        // The skip bar starts at x 0, directly below the function icon's bottom
                        // edge; a zero icon height means it is not laid out yet, so the step is
                        // redrawn later.
                        final int[] listLayoutPos = new int[2];
                        functionButtonLayout.findViewById(R.id.home_img_function).getLocationInWindow(listLayoutPos);

                        coachMarkView.setViewPosition(coachMarkSkipView, 0,
                                listLayoutPos[1] + functionButtonLayout.findViewById(R.id.home_img_function).getHeight());
                        coachMarkSkipView.setVisibility(View.VISIBLE);
                    } else {
                        coachMarkMeasured = false;

                        coachMarkSkipView.setVisibility(View.INVISIBLE);
                    }

                    // Each step sets the button texts and visibility itself, since the same
                    // buttons are shared by all steps.
                    nextBtn.setText(R.string.coach_mark_next);
                    skipButton.setVisibility(View.VISIBLE);
                    prevBtn.setVisibility(View.GONE);
                    nextBtn.setVisibility(View.VISIBLE);

                    // The cue is pinned just under the status bar.
                    coachMarkView.setViewPosition(coachMarkQueView, 0, AppUtils.getStatusBarHeight(activityRef.get()));

                    // Announces progress from coachMarkCount and currentStep + 1, e.g. step 1 of
                    // 3.
                    coachMarkQueLayoutView.setContentDescription(getString(R.string.label_coach_mark_que, coachMarkCount, currentStep + 1));
                    coachMarkQueFirstImage.setImageResource(R.drawable.bt_img_coachmark_navi_foc);
                    coachMarkQueSecondImage.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                    coachMarkQueThirdImage.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                    coachMarkQueFourthImage.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                    coachMarkQueView.setVisibility(View.VISIBLE);
                }
            });

            // Chooses coach layouts by number of features; for a count of 0 or 1 no feature view
            // is inflated here.
            switch (featureCount) {
                case 2: {
                    functionCoachView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_function_1, null);
                    coachMarkView.addHiddenView(functionCoachView);
                    // Reading order for two features: function hint, then equalizer hint, then the
                    // skip row.
                    functionCoachView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);

                            final AccessibilityNodeInfoCompat accessibilityNodeInfoCompat = AccessibilityNodeInfoCompat.wrap(info);
                            accessibilityNodeInfoCompat.setTraversalAfter(null);
                            accessibilityNodeInfoCompat.setTraversalBefore(equalizerCoachView);
                        }
                    });

                    equalizerCoachView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_eq_1, null);
                    coachMarkView.addHiddenView(equalizerCoachView);
                    equalizerCoachView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);

                            final AccessibilityNodeInfoCompat accessibilityNodeInfoCompat = AccessibilityNodeInfoCompat.wrap(info);
                            accessibilityNodeInfoCompat.setTraversalAfter(functionCoachView);

                            if (coachMarkSkipView != null) {
                                final View skipLayout = coachMarkSkipView.findViewById(R.id.coach_mark_skip_layout);
                                if (skipLayout != null) {
                                    accessibilityNodeInfoCompat.setTraversalBefore(skipLayout);
                                }
                            }
                        }
                    });
                    break;
                }
                case 3: {
                    // The layout pair depends on whether any of flags 42, 43, 44 or 13 is set, the
                    // same test openPlayModeScreen uses to choose a play mode screen.
                    if (service.getConnectedDevice().isSlotGroupFlagSet(42) || service.getConnectedDevice().isSlotGroupFlagSet(43) || service.getConnectedDevice().isSlotGroupFlagSet(44) || service.getConnectedDevice().isSlotGroupFlagSet(13)) {
                        functionCoachView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_function_2, null);
                        coachMarkView.addHiddenView(functionCoachView);

                        equalizerCoachView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_eq_2, null);
                        coachMarkView.addHiddenView(equalizerCoachView);
                    } else {
                        functionCoachView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_function_2_2, null);
                        coachMarkView.addHiddenView(functionCoachView);

                        equalizerCoachView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_eq_2_2, null);
                        coachMarkView.addHiddenView(equalizerCoachView);
                    }

                    // These delegates query the device when a screen reader builds the node, not
                    // when the overlay is built, so the order follows the device state at that
                    // moment.
                    functionCoachView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);

                            final AccessibilityNodeInfoCompat accessibilityNodeInfoCompat = AccessibilityNodeInfoCompat.wrap(info);

                            if (service.getConnectedDevice().isSlotGroupFlagSet(42) || service.getConnectedDevice().isSlotGroupFlagSet(43) || service.getConnectedDevice().isSlotGroupFlagSet(44) || service.getConnectedDevice().isSlotGroupFlagSet(13)) {
                                accessibilityNodeInfoCompat.setTraversalAfter(groupPlayCoachView);
                            }

                            accessibilityNodeInfoCompat.setTraversalBefore(equalizerCoachView);
                        }
                    });
                    equalizerCoachView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);

                            final AccessibilityNodeInfoCompat accessibilityNodeInfoCompat = AccessibilityNodeInfoCompat.wrap(info);

                            // The equalizer hint leads to the lighting hint when flag 20 is set,
                            // otherwise straight to the skip row.
                            if (service.getConnectedDevice().isSlotGroupFlagSet(20)) {
                                accessibilityNodeInfoCompat.setTraversalBefore(lightingCoachView);
                            } else if (coachMarkSkipView != null) {
                                final View skipLayout = coachMarkSkipView.findViewById(R.id.coach_mark_skip_layout);
                                if (skipLayout != null) {
                                    accessibilityNodeInfoCompat.setTraversalBefore(skipLayout);
                                }
                            }

                            accessibilityNodeInfoCompat.setTraversalAfter(functionCoachView);
                        }
                    });

                    // Inflated for every three-feature device; the second step hides it when no
                    // play-mode flag is set.
                    groupPlayCoachView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_groupplay_1, null);
                    coachMarkView.addHiddenView(groupPlayCoachView);
                    groupPlayCoachView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);

                            final AccessibilityNodeInfoCompat accessibilityNodeInfoCompat = AccessibilityNodeInfoCompat.wrap(info);
                            accessibilityNodeInfoCompat.setTraversalBefore(functionCoachView);
                        }
                    });

                    lightingCoachView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_lighting_2, null);
                    coachMarkView.addHiddenView(lightingCoachView);
                    lightingCoachView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);

                            final AccessibilityNodeInfoCompat accessibilityNodeInfoCompat = AccessibilityNodeInfoCompat.wrap(info);
                            accessibilityNodeInfoCompat.setTraversalAfter(equalizerCoachView);

                            if (coachMarkSkipView != null) {
                                final View skipLayout = coachMarkSkipView.findViewById(R.id.coach_mark_skip_layout);
                                if (skipLayout != null) {
                                    accessibilityNodeInfoCompat.setTraversalBefore(skipLayout);
                                }
                            }
                        }
                    });
                    break;
                }
                case 4: {
                    // Four features: the second step shows the group play and function hints, and
                    // the third step the equalizer and lighting hints.
                    groupPlayCoachView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_groupplay_2, null);
                    coachMarkView.addHiddenView(groupPlayCoachView);
                    groupPlayCoachView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);

                            final AccessibilityNodeInfoCompat accessibilityNodeInfoCompat = AccessibilityNodeInfoCompat.wrap(info);
                            accessibilityNodeInfoCompat.setTraversalBefore(functionCoachView);
                        }
                    });

                    functionCoachView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_function_3, null);
                    coachMarkView.addHiddenView(functionCoachView);
                    functionCoachView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);

                            final AccessibilityNodeInfoCompat accessibilityNodeInfoCompat = AccessibilityNodeInfoCompat.wrap(info);
                            accessibilityNodeInfoCompat.setTraversalAfter(groupPlayCoachView);

                            if (coachMarkSkipView != null) {
                                final View skipLayout = coachMarkSkipView.findViewById(R.id.coach_mark_skip_layout);
                                if (skipLayout != null) {
                                    accessibilityNodeInfoCompat.setTraversalBefore(skipLayout);
                                }
                            }
                        }
                    });

                    equalizerCoachView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_eq_3, null);
                    coachMarkView.addHiddenView(equalizerCoachView);
                    equalizerCoachView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);

                            final AccessibilityNodeInfoCompat accessibilityNodeInfoCompat = AccessibilityNodeInfoCompat.wrap(info);
                            accessibilityNodeInfoCompat.setTraversalBefore(lightingCoachView);
                            accessibilityNodeInfoCompat.setTraversalAfter(functionCoachView);
                        }
                    });

                    lightingCoachView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_lighting, null);
                    coachMarkView.addHiddenView(lightingCoachView);
                    lightingCoachView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);

                            final AccessibilityNodeInfoCompat accessibilityNodeInfoCompat = AccessibilityNodeInfoCompat.wrap(info);
                            accessibilityNodeInfoCompat.setTraversalAfter(equalizerCoachView);

                            if (coachMarkSkipView != null) {
                                final View skipLayout = coachMarkSkipView.findViewById(R.id.coach_mark_skip_layout);
                                if (skipLayout != null) {
                                    accessibilityNodeInfoCompat.setTraversalBefore(skipLayout);
                                }
                            }
                        }
                    });
                    break;
                }
                default:
                    break;
            }

            // Flag 37 swaps the equalizer hint title; refreshHomeView uses the same flag to pick
            // the equalizer button's label strings.
            if (equalizerCoachView != null) {
                if (service != null && service.getConnectedDevice() != null && service.getConnectedDevice().isSlotGroupFlagSet(37) == true) {
                    ((TextView) equalizerCoachView.findViewById(R.id.coach_mark_menu_title)).setText(R.string.coach_mark_equalizer_title);
                }
            }

            // Second step, present only with 3 or 4 steps; it branches on featureCount as it
            // stands when the step is shown.
            if (coachMarkCount >= COACH_MARK_BASE) {
                coachMarkSteps.add(new CoachMarkStep() {
                    @Override
                    public void show() {
                        coachMarkView.hideAll();

                        final List<CoachMarkTarget> targets = new ArrayList<CoachMarkTarget>();
                        // The service is read again at show time because the device can disconnect
                        // between building and displaying the step.
                        final BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

                        if (service != null && service.getConnectedDevice() != null) {
                            switch (featureCount) {
                                // With two features the function hint is drawn, and the equalizer
                                // hint too when cell 20 is set for the current position.
                                case 2: {
                                    if (functionButtonLayout.findViewById(R.id.home_img_function) != null &&
                                            functionButtonLayout.findViewById(R.id.home_img_function).getHeight() > 0) {
                                        final int[] functionImgPos = new int[2];
                                        functionButtonLayout.findViewById(R.id.home_img_function).getLocationInWindow(functionImgPos);

                                        // Centres the hint over the icon and aligns their bottoms:
                                        // x = iconX - hintWidth / 2 + iconWidth / 2, y = iconY -
                                        // hintHeight + iconHeight. Example: an 80x80 icon at (100,
                                        // 800) with a 300x200 hint gives (-10, 680).
                                        coachMarkView.setViewPosition(functionCoachView,
                                                functionImgPos[0]
                                                        - getResources().getDimensionPixelSize(R.dimen.coach_mark_function_1_width) / 2
                                                        + functionButtonLayout.findViewById(R.id.home_img_function).getWidth() / 2,
                                                functionImgPos[1]
                                                        - getResources().getDimensionPixelSize(R.dimen.coach_mark_function_1_height)
                                                        + functionButtonLayout.findViewById(R.id.home_img_function).getHeight());
                                        functionCoachView.setVisibility(View.VISIBLE);
                                    } else {
                                        functionCoachView.setVisibility(View.INVISIBLE);

                                        coachMarkMeasured = false;
                                    }

                                    if (service.getConnectedDevice().isCellSet(service.getConnectedDevice().getPosition(), 20)) {
                                        if (equalizerButton.findViewById(R.id.home_img_equalizer) != null &&
                                                equalizerButton.findViewById(R.id.home_img_equalizer).getHeight() > 0) {
                                            final int[] equalizerImgPos = new int[2];
                                            equalizerButton.findViewById(R.id.home_img_equalizer).getLocationInWindow(equalizerImgPos);

                                            coachMarkView.setViewPosition(equalizerCoachView,
                                                    equalizerImgPos[0]
                                                            - getResources().getDimensionPixelSize(R.dimen.coach_mark_function_1_width) / 2
                                                            + equalizerButton.findViewById(R.id.home_img_equalizer).getWidth() / 2,
                                                    equalizerImgPos[1]
                                                            - getResources().getDimensionPixelSize(R.dimen.coach_mark_eq_1_height)
                                                            + equalizerButton.findViewById(R.id.home_img_equalizer).getHeight());
                                            equalizerCoachView.setVisibility(View.VISIBLE);
                                        } else {
                                            equalizerCoachView.setVisibility(View.INVISIBLE);

                                            coachMarkMeasured = false;
                                        }
                                    } else {
                                        // A device without the equalizer only hides this hint;
                                        // only a missing layout triggers a retry through
                                        // coachMarkMeasured.
                                        equalizerCoachView.setVisibility(View.INVISIBLE);
                                    }
                                    break;
                                }
                                case 3: {
                                    if (service.getConnectedDevice().isSlotGroupFlagSet(42) || service.getConnectedDevice().isSlotGroupFlagSet(43) || service.getConnectedDevice().isSlotGroupFlagSet(44) || service.getConnectedDevice().isSlotGroupFlagSet(13)) {
                                        if (wirelessPartyLinkButton.findViewById(R.id.home_img_wireless_party_link) != null &&
                                                wirelessPartyLinkButton.findViewById(R.id.home_img_wireless_party_link).getHeight() > 0) {
                                            // Dual play texts are used for flags 42 or 13 and
                                            // group play texts otherwise; the text views are only
                                            // changed when both are found.
                                            final TextView coachTitleText = (TextView) groupPlayCoachView.findViewById(R.id.coach_mark_title);
                                            final TextView coachDescText = (TextView) groupPlayCoachView.findViewById(R.id.coach_mark_desc);
                                            if (coachTitleText != null && coachDescText != null) {
                                                if (service.getConnectedDevice().isSlotGroupFlagSet(42) || service.getConnectedDevice().isSlotGroupFlagSet(13)) {
                                                    coachTitleText.setText(R.string.coach_mark_dual_play_title);
                                                    coachDescText.setText(R.string.coach_mark_dual_play_desc);
                                                } else {
                                                    coachTitleText.setText(R.string.coach_mark_group_play_title);
                                                    coachDescText.setText(R.string.coach_mark_group_play_description);
                                                }
                                            }

                                            final int[] groupPlayImgPos = new int[2];
                                            wirelessPartyLinkButton.findViewById(R.id.home_img_wireless_party_link).getLocationInWindow(groupPlayImgPos);

                                            // Starts left of the icon by the left padding, with
                                            // the hint's bottom aligned to the icon's bottom.
                                            coachMarkView.setViewPosition(groupPlayCoachView,
                                                    groupPlayImgPos[0]
                                                            - getResources().getDimensionPixelSize(R.dimen.coach_mark_function_2_left_padding),
                                                    groupPlayImgPos[1]
                                                            - getResources().getDimensionPixelSize(R.dimen.coach_mark_function_2_height)
                                                            + wirelessPartyLinkButton.findViewById(R.id.home_img_wireless_party_link).getHeight());
                                            groupPlayCoachView.setVisibility(View.VISIBLE);
                                        } else {
                                            groupPlayCoachView.setVisibility(View.INVISIBLE);

                                            coachMarkMeasured = false;
                                        }

                                        if (functionButtonLayout.findViewById(R.id.home_img_function) != null &&
                                                functionButtonLayout.findViewById(R.id.home_img_function).getHeight() > 0) {
                                            final int[] functionImgPos = new int[2];
                                            functionButtonLayout.findViewById(R.id.home_img_function).getLocationInWindow(functionImgPos);

                                            // Centres the function hint on its icon using the eq_2
                                            // width and height dimensions, bottom-aligned like the
                                            // others.
                                            coachMarkView.setViewPosition(functionCoachView,
                                                    functionImgPos[0]
                                                            + functionButtonLayout.findViewById(R.id.home_img_function).getWidth() / 2
                                                            - getResources().getDimensionPixelSize(R.dimen.coach_mark_eq_2_width) / 2,
                                                    functionImgPos[1]
                                                            - getResources().getDimensionPixelSize(R.dimen.coach_mark_eq_2_height)
                                                            + functionButtonLayout.findViewById(R.id.home_img_function).getHeight());
                                            functionCoachView.setVisibility(View.VISIBLE);
                                        } else {
                                            functionCoachView.setVisibility(View.INVISIBLE);

                                            coachMarkMeasured = false;
                                        }

                                        if (service.getConnectedDevice().isCellSet(service.getConnectedDevice().getPosition(), 20)) {
                                            if (equalizerButton.findViewById(R.id.home_img_equalizer) != null &&
                                                    equalizerButton.findViewById(R.id.home_img_equalizer).getHeight() > 0) {
                                                final int[] equalizerImgPos = new int[2];
                                                equalizerButton.findViewById(R.id.home_img_equalizer).getLocationInWindow(equalizerImgPos);

                                                // Right-aligns the hint to the icon with the left
                                                // padding as an inset: x = iconX + iconWidth -
                                                // hintWidth + padding.
                                                coachMarkView.setViewPosition(equalizerCoachView,
                                                        equalizerImgPos[0]
                                                                - getResources().getDimensionPixelSize(R.dimen.coach_mark_function_2_width)
                                                                + equalizerButton.findViewById(R.id.home_img_equalizer).getWidth()
                                                                + getResources().getDimensionPixelSize(R.dimen.coach_mark_function_2_left_padding),
                                                        equalizerImgPos[1]
                                                                - getResources().getDimensionPixelSize(R.dimen.coach_mark_function_2_height)
                                                                + equalizerButton.findViewById(R.id.home_img_equalizer).getHeight());
                                                equalizerCoachView.setVisibility(View.VISIBLE);
                                            } else {
                                                equalizerCoachView.setVisibility(View.INVISIBLE);

                                                coachMarkMeasured = false;
                                            }
                                        } else {
                                            equalizerCoachView.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        // Without a play-mode flag the group play hint stays
                                        // hidden, the function hint takes the left-padded slot and
                                        // the equalizer hint is centred on its icon.
                                        groupPlayCoachView.setVisibility(View.INVISIBLE);

                                        if (functionButtonLayout.findViewById(R.id.home_img_function) != null &&
                                                functionButtonLayout.findViewById(R.id.home_img_function).getHeight() > 0) {
                                            final int[] functionImgPos = new int[2];
                                            functionButtonLayout.findViewById(R.id.home_img_function).getLocationInWindow(functionImgPos);

                                            coachMarkView.setViewPosition(functionCoachView,
                                                    functionImgPos[0]
                                                            - getResources().getDimensionPixelSize(R.dimen.coach_mark_function_2_left_padding),
                                                    functionImgPos[1]
                                                            - getResources().getDimensionPixelSize(R.dimen.coach_mark_function_2_height)
                                                            + functionButtonLayout.findViewById(R.id.home_img_function).getHeight());
                                            functionCoachView.setVisibility(View.VISIBLE);
                                        } else {
                                            functionCoachView.setVisibility(View.INVISIBLE);

                                            coachMarkMeasured = false;
                                        }

                                        if (service.getConnectedDevice().isCellSet(service.getConnectedDevice().getPosition(), 20)) {
                                            if (equalizerButton.findViewById(R.id.home_img_equalizer) != null &&
                                                    equalizerButton.findViewById(R.id.home_img_equalizer).getHeight() > 0) {
                                                final int[] equalizerImgPos = new int[2];
                                                equalizerButton.findViewById(R.id.home_img_equalizer).getLocationInWindow(equalizerImgPos);

                                                coachMarkView.setViewPosition(equalizerCoachView,
                                                        equalizerImgPos[0]
                                                                + equalizerButton.findViewById(R.id.home_img_equalizer).getWidth() / 2
                                                                - getResources().getDimensionPixelSize(R.dimen.coach_mark_eq_2_width) / 2,
                                                        equalizerImgPos[1]
                                                                - getResources().getDimensionPixelSize(R.dimen.coach_mark_eq_2_height)
                                                                + equalizerButton.findViewById(R.id.home_img_equalizer).getHeight());
                                                equalizerCoachView.setVisibility(View.VISIBLE);
                                            } else {
                                                equalizerCoachView.setVisibility(View.INVISIBLE);

                                                coachMarkMeasured = false;
                                            }
                                        } else {
                                            equalizerCoachView.setVisibility(View.INVISIBLE);
                                        }
                                    }

                                    // Lighting is handled after both play-mode branches, so it is
                                    // placed the same way in either case.
                                    if (service.getConnectedDevice().isSlotGroupFlagSet(20)) {
                                        if (lightingButton.findViewById(R.id.home_img_lighting) != null &&
                                                lightingButton.findViewById(R.id.home_img_lighting).getHeight() > 0) {
                                            final int[] lightingImgPos = new int[2];
                                            lightingButton.findViewById(R.id.home_img_lighting).getLocationInWindow(lightingImgPos);

                                            coachMarkView.setViewPosition(lightingCoachView,
                                                    lightingImgPos[0]
                                                            - getResources().getDimensionPixelSize(R.dimen.coach_mark_function_2_width)
                                                            + lightingButton.findViewById(R.id.home_img_lighting).getWidth()
                                                            + getResources().getDimensionPixelSize(R.dimen.coach_mark_function_2_left_padding),
                                                    lightingImgPos[1]
                                                            - getResources().getDimensionPixelSize(R.dimen.coach_mark_function_2_height)
                                                            + lightingButton.findViewById(R.id.home_img_lighting).getHeight());
                                            lightingCoachView.setVisibility(View.VISIBLE);
                                        } else {
                                            lightingCoachView.setVisibility(View.INVISIBLE);

                                            coachMarkMeasured = false;
                                        }
                                    } else {
                                        lightingCoachView.setVisibility(View.INVISIBLE);
                                    }
                                    break;
                                }
                                // Four features: only the group play and function hints belong to
                                // this step; equalizer and lighting follow in the third step.
                                case 4: {
                                    if (service.getConnectedDevice().isSlotGroupFlagSet(42) || service.getConnectedDevice().isSlotGroupFlagSet(43) || service.getConnectedDevice().isSlotGroupFlagSet(44) || service.getConnectedDevice().isSlotGroupFlagSet(13)) {
                                        if (wirelessPartyLinkButton.findViewById(R.id.home_img_wireless_party_link) != null &&
                                                wirelessPartyLinkButton.findViewById(R.id.home_img_wireless_party_link).getHeight() > 0) {
                                            final TextView coachTitleText = (TextView) groupPlayCoachView.findViewById(R.id.coach_mark_title);
                                            final TextView coachDescText = (TextView) groupPlayCoachView.findViewById(R.id.coach_mark_desc);
                                            if (coachTitleText != null && coachDescText != null) {
                                                if (service.getConnectedDevice().isSlotGroupFlagSet(42) || service.getConnectedDevice().isSlotGroupFlagSet(13)) {
                                                    coachTitleText.setText(R.string.coach_mark_dual_play_title);
                                                    coachDescText.setText(R.string.coach_mark_dual_play_desc);
                                                } else {
                                                    coachTitleText.setText(R.string.coach_mark_group_play_title);
                                                    coachDescText.setText(R.string.coach_mark_group_play_description);
                                                }
                                            }

                                            final int[] groupPlayImgPos = new int[2];
                                            wirelessPartyLinkButton.findViewById(R.id.home_img_wireless_party_link).getLocationInWindow(groupPlayImgPos);

                                            coachMarkView.setViewPosition(groupPlayCoachView,
                                                    groupPlayImgPos[0]
                                                            - getResources().getDimensionPixelSize(R.dimen.coach_mark_groupplay_2_left_padding),
                                                    groupPlayImgPos[1]
                                                            - getResources().getDimensionPixelSize(R.dimen.coach_mark_groupplay_2_height)
                                                            + wirelessPartyLinkButton.findViewById(R.id.home_img_wireless_party_link).getHeight());
                                            groupPlayCoachView.setVisibility(View.VISIBLE);
                                        } else {
                                            groupPlayCoachView.setVisibility(View.INVISIBLE);

                                            coachMarkMeasured = false;
                                        }
                                    } else {
                                        groupPlayCoachView.setVisibility(View.INVISIBLE);
                                    }

                                    if (functionButtonLayout.findViewById(R.id.home_img_function) != null &&
                                            functionButtonLayout.findViewById(R.id.home_img_function).getHeight() > 0) {
                                        final int[] functionImgPos = new int[2];
                                        functionButtonLayout.findViewById(R.id.home_img_function).getLocationInWindow(functionImgPos);

                                        // The function hint starts at the icon's left edge and is
                                        // bottom-aligned to it.
                                        coachMarkView.setViewPosition(functionCoachView,
                                                functionImgPos[0],
                                                functionImgPos[1]
                                                        - getResources().getDimensionPixelSize(R.dimen.coach_mark_function_3_height)
                                                        + functionButtonLayout.findViewById(R.id.home_img_function).getHeight());
                                        functionCoachView.setVisibility(View.VISIBLE);
                                    } else {
                                        functionCoachView.setVisibility(View.INVISIBLE);

                                        coachMarkMeasured = false;
                                    }
                                    break;
                                }
                            }
                        }

                        coachMarkView.setTargets(targets);

                        // The skip bar is placed the same way in every step, below the function
                        // icon.
                        if (functionButtonLayout.findViewById(R.id.home_img_function) != null &&
                                functionButtonLayout.findViewById(R.id.home_img_function).getHeight() > 0) {
                            final int[] listLayoutPos = new int[2];
                            functionButtonLayout.findViewById(R.id.home_img_function).getLocationInWindow(listLayoutPos);

                            coachMarkView.setViewPosition(coachMarkSkipView, 0,
                                    listLayoutPos[1] + functionButtonLayout.findViewById(R.id.home_img_function).getHeight());
                            coachMarkSkipView.setVisibility(View.VISIBLE);
                        } else {
                            coachMarkMeasured = false;

                            coachMarkSkipView.setVisibility(View.INVISIBLE);
                        }

                        nextBtn.setText(R.string.coach_mark_next);
                        skipButton.setVisibility(View.VISIBLE);
                        // Prev is visible from the second step onward.
                        prevBtn.setVisibility(View.VISIBLE);
                        nextBtn.setVisibility(View.VISIBLE);

                        coachMarkView.setViewPosition(coachMarkQueView, 0, AppUtils.getStatusBarHeight(activityRef.get()));

                        coachMarkQueLayoutView.setContentDescription(getString(R.string.label_coach_mark_que, coachMarkCount, currentStep + 1));
                        coachMarkQueFirstImage.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                        // Second dot lit while this step shows.
                        coachMarkQueSecondImage.setImageResource(R.drawable.bt_img_coachmark_navi_foc);
                        coachMarkQueThirdImage.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                        coachMarkQueFourthImage.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                        coachMarkQueView.setVisibility(View.VISIBLE);
                    }
                });
            }

            // Third step, only with 4 steps: the equalizer and lighting hints, each right-aligned
            // to its icon.
            if (coachMarkCount >= COACH_MARK_MAX) {
                coachMarkSteps.add(new CoachMarkStep() {
                    @Override
                    public void show() {
                        coachMarkView.hideAll();

                        final List<CoachMarkTarget> targets = new ArrayList<CoachMarkTarget>();
                        final BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

                        if (service != null && service.getConnectedDevice() != null) {
                            if (service.getConnectedDevice().isCellSet(service.getConnectedDevice().getPosition(), 20)) {
                                if (equalizerButton.findViewById(R.id.home_img_equalizer) != null &&
                                        equalizerButton.findViewById(R.id.home_img_equalizer).getHeight() > 0) {
                                    final int[] equalizerImgPos = new int[2];
                                    equalizerButton.findViewById(R.id.home_img_equalizer).getLocationInWindow(equalizerImgPos);

                                    // x = iconX + iconWidth - hintWidth puts the hint's right edge
                                    // on the icon's right edge; y bottom-aligns them.
                                    coachMarkView.setViewPosition(equalizerCoachView,
                                            equalizerImgPos[0]
                                                    - getResources().getDimensionPixelSize(R.dimen.coach_mark_function_3_width)
                                                    + equalizerButton.findViewById(R.id.home_img_equalizer).getWidth(),
                                            equalizerImgPos[1]
                                                    - getResources().getDimensionPixelSize(R.dimen.coach_mark_eq_3_height)
                                                    + equalizerButton.findViewById(R.id.home_img_equalizer).getHeight());
                                    equalizerCoachView.setVisibility(View.VISIBLE);
                                } else {
                                    equalizerCoachView.setVisibility(View.INVISIBLE);

                                    coachMarkMeasured = false;
                                }
                            } else {
                                equalizerCoachView.setVisibility(View.INVISIBLE);
                            }

                            if (service.getConnectedDevice().isSlotGroupFlagSet(20)) {
                                if (lightingButton.findViewById(R.id.home_img_lighting) != null &&
                                        lightingButton.findViewById(R.id.home_img_lighting).getHeight() > 0) {
                                    final int[] lightingImgPos = new int[2];
                                    lightingButton.findViewById(R.id.home_img_lighting).getLocationInWindow(lightingImgPos);

                                    coachMarkView.setViewPosition(lightingCoachView,
                                            lightingImgPos[0]
                                                    - getResources().getDimensionPixelSize(R.dimen.coach_mark_lighting_width)
                                                    + lightingButton.findViewById(R.id.home_img_lighting).getWidth(),
                                            lightingImgPos[1]
                                                    - getResources().getDimensionPixelSize(R.dimen.coach_mark_lighting_height)
                                                    + lightingButton.findViewById(R.id.home_img_lighting).getHeight());
                                    lightingCoachView.setVisibility(View.VISIBLE);
                                } else {
                                    lightingCoachView.setVisibility(View.INVISIBLE);

                                    coachMarkMeasured = false;
                                }
                            } else {
                                lightingCoachView.setVisibility(View.INVISIBLE);
                            }
                        }

                        coachMarkView.setTargets(targets);

                        if (functionButtonLayout.findViewById(R.id.home_img_function) != null &&
                                functionButtonLayout.findViewById(R.id.home_img_function).getHeight() > 0) {
                            final int[] listLayoutPos = new int[2];
                            functionButtonLayout.findViewById(R.id.home_img_function).getLocationInWindow(listLayoutPos);

                            coachMarkView.setViewPosition(coachMarkSkipView, 0,
                                    listLayoutPos[1] + functionButtonLayout.findViewById(R.id.home_img_function).getHeight());
                            coachMarkSkipView.setVisibility(View.VISIBLE);
                        } else {
                            coachMarkMeasured = false;

                            coachMarkSkipView.setVisibility(View.INVISIBLE);
                        }

                        nextBtn.setText(R.string.coach_mark_next);
                        skipButton.setVisibility(View.VISIBLE);
                        prevBtn.setVisibility(View.VISIBLE);
                        nextBtn.setVisibility(View.VISIBLE);

                        coachMarkView.setViewPosition(coachMarkQueView, 0, AppUtils.getStatusBarHeight(activityRef.get()));

                        coachMarkQueLayoutView.setContentDescription(getString(R.string.label_coach_mark_que, coachMarkCount, currentStep + 1));
                        coachMarkQueFirstImage.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                        coachMarkQueSecondImage.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                        // Third dot lit while this step shows.
                        coachMarkQueThirdImage.setImageResource(R.drawable.bt_img_coachmark_navi_foc);
                        coachMarkQueFourthImage.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                        coachMarkQueView.setVisibility(View.VISIBLE);
                    }
                });
            }

            // The closing step's hint is inflated for every tour length; screen readers read it
            // before the skip row.
            final View coachConnectedSpeakerView = baseActivity.getLayoutInflater().inflate(R.layout.coach_mark_connected_speaker, null);
            coachMarkView.addHiddenView(coachConnectedSpeakerView);
            coachConnectedSpeakerView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);

                    final AccessibilityNodeInfoCompat accessibilityNodeInfoCompat = AccessibilityNodeInfoCompat.wrap(info);
                    if (coachMarkSkipView != null) {
                        final View skipLayout = coachMarkSkipView.findViewById(R.id.coach_mark_skip_layout);
                        if (skipLayout != null) {
                            accessibilityNodeInfoCompat.setTraversalBefore(skipLayout);
                        }
                    }
                }
            });

            // Last step, always present: shows the connected speaker picture over the home product
            // image, turns Next into Close and hides Skip.
            coachMarkSteps.add(new CoachMarkStep() {
                @Override
                public void show() {
                    coachMarkView.hideAll();

                    List<CoachMarkTarget> targets = new ArrayList<CoachMarkTarget>();

                    final BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                    if (service != null && service.getConnectedDevice() != null) {
                        // Without the home product views there is nothing to measure, so the hint
                        // stays invisible and the step is retried.
                        if (landscapeProductImage == null || portraitProductImage == null) {
                            coachConnectedSpeakerView.setVisibility(View.INVISIBLE);

                            coachMarkMeasured = false;
                        } else {
                            int imageResource = R.drawable.bt_img_coachmark_product_l_rk7;

                            // Same model codes as showProductImage, mapped to coach drawables; any
                            // code not listed uses the default case.
                            switch (service.getConnectedDevice().getModelCode()) {
                                case 0:
                                    imageResource = R.drawable.bt_img_coachmark_product_s_ck99;
                                    break;
                                case 1:
                                    imageResource = R.drawable.bt_img_coachmark_product_l_ok99;
                                    break;
                                case 2:
                                    imageResource = R.drawable.bt_img_coachmark_product_s_cm4650;
                                    break;
                                case 16:
                                    imageResource = R.drawable.bt_img_coachmark_product_s_np7550;
                                    break;
                                case 18:
                                    imageResource = R.drawable.bt_img_coachmark_product_s_pl7;
                                    break;
                                case 19:
                                    imageResource = R.drawable.bt_img_coachmark_product_s_pn7;
                                    break;
                                case 80:
                                case 81:
                                    imageResource = R.drawable.bt_img_coachmark_product_l_rk7;
                                    break;
                                default:
                                    imageResource = R.drawable.bt_img_coachmark_product_s_pk7;
                                    break;
                            }

                            final ImageView portraitCoachProductImage = (ImageView) coachConnectedSpeakerView.findViewById(R.id.coach_mark_spk_img_portrait);
                            final ImageView landscapeCoachProductImage = (ImageView) coachConnectedSpeakerView.findViewById(R.id.coach_mark_spk_img_landscape);

                            // Same portrait test as showProductImage, so the hint measures
                            // whichever product image view is currently shown.
                            if (portraitSpeakerTypes.contains(service.getConnectedDevice().getModelCode())) {
                                portraitCoachProductImage.setVisibility(View.VISIBLE);
                                landscapeCoachProductImage.setVisibility(View.GONE);

                                portraitCoachProductImage.setImageResource(imageResource);

                                final int[] productImgPos = new int[2];
                                portraitProductImage.getLocationInWindow(productImgPos);

                                // x centres the hint on the product image; y puts the hint's
                                // bottom at the bottom of a speaker-height band centred in the
                                // image. Example: image top 100, height 300, band 200 and full
                                // hint 400 give y = 100 - 400 + 200 + 50 = -50, so the hint ends
                                // at 350.
                                coachMarkView.setViewPosition(coachConnectedSpeakerView,
                                        productImgPos[0] + (portraitProductImage.getWidth() - getResources().getDimensionPixelSize(R.dimen.coach_mark_speaker_width)) / 2,
                                        productImgPos[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_speaker_full_height) +
                                                getResources().getDimensionPixelSize(R.dimen.coach_mark_speaker_height_portrait) +
                                                (portraitProductImage.getHeight() - getResources().getDimensionPixelSize(R.dimen.coach_mark_speaker_height_portrait)) / 2);
                            } else {
                                portraitCoachProductImage.setVisibility(View.GONE);
                                landscapeCoachProductImage.setVisibility(View.VISIBLE);

                                landscapeCoachProductImage.setImageResource(imageResource);

                                final int[] productImgPos = new int[2];
                                landscapeProductImage.getLocationInWindow(productImgPos);

                                coachMarkView.setViewPosition(coachConnectedSpeakerView,
                                        productImgPos[0] + (landscapeProductImage.getWidth() - getResources().getDimensionPixelSize(R.dimen.coach_mark_speaker_width)) / 2,
                                        productImgPos[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_speaker_full_height) +
                                                getResources().getDimensionPixelSize(R.dimen.coach_mark_speaker_height_landscape) +
                                                (landscapeProductImage.getHeight() - getResources().getDimensionPixelSize(R.dimen.coach_mark_speaker_height_landscape)) / 2);
                            }

                            coachConnectedSpeakerView.setVisibility(View.VISIBLE);
                        }
                    }

                    coachMarkView.setTargets(targets);

                    if (functionButtonLayout.findViewById(R.id.home_img_function) != null &&
                            functionButtonLayout.findViewById(R.id.home_img_function).getHeight() > 0) {
                        final int[] listLayoutPos = new int[2];
                        functionButtonLayout.findViewById(R.id.home_img_function).getLocationInWindow(listLayoutPos);

                        coachMarkView.setViewPosition(coachMarkSkipView, 0,
                                listLayoutPos[1] + functionButtonLayout.findViewById(R.id.home_img_function).getHeight());
                        coachMarkSkipView.setVisibility(View.VISIBLE);
                    } else {
                        coachMarkMeasured = false;

                        coachMarkSkipView.setVisibility(View.INVISIBLE);
                    }

                    // Next acts as Close here; pressing it moves currentStep to the list size and
                    // ends the tour.
                    nextBtn.setText(R.string.coach_mark_close);

                    // Skip is pointless on the last step, so only Prev and Close remain.
                    skipButton.setVisibility(View.GONE);
                    prevBtn.setVisibility(View.VISIBLE);
                    nextBtn.setVisibility(View.VISIBLE);

                    coachMarkView.setViewPosition(coachMarkQueView, 0,
                            AppUtils.getStatusBarHeight(activityRef.get()));

                    coachMarkQueLayoutView.setContentDescription(getString(R.string.label_coach_mark_que, coachMarkCount, currentStep + 1));
                    coachMarkQueFirstImage.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                    coachMarkQueSecondImage.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                    coachMarkQueThirdImage.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                    // The fourth dot is lit on the closing step whatever the tour length.
                    coachMarkQueFourthImage.setImageResource(R.drawable.bt_img_coachmark_navi_foc);
                    coachMarkQueView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Toggles the "Do Not Show Again" checkbox
     *
     * @param checkbox The checkbox to toggle
     */
    private void toggleSkipCheckBox(CheckBox checkbox, View view) {
        // Sets the box to the opposite of doNotShowAgain rather than of its own checked state; the
        // change listener then stores the new value.
        checkbox.setChecked(!doNotShowAgain);
    }

    /**
     * Displays an overlay over the home view
     */
    public void resetCoachMarks() {
        // Unlike refreshCoachMarks it keeps an existing overlay and does not check currentStep;
        // clearing layoutReady lets onStart and refreshCoachMarks act afterwards.
        layoutReady = false;

        final BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        coachMarkEnabled = service != null && service.getConnectedDevice() != null &&
                !LgxBoomBaseActivity.isAppLocked() &&
                prefs.getBoolean("tutorial_home_on_off", true);

        // A new overlay is built only if none exists; an existing one is redrawn in place.
        if (coachMarkEnabled) {
            if (coachMarkView == null) {
                initCoachMarkView2();
            }
        }

        invalidateCoachView2();
    }

    /**
     * Restarts the coach mark
     */
    public void restartCoachMarks() {
        // Rebuilds the overlay whenever the tour is enabled, without the layoutReady or
        // currentStep guards of refreshCoachMarks; currentStep is not changed here.
        final BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        coachMarkEnabled = service != null && service.getConnectedDevice() != null &&
                !LgxBoomBaseActivity.isAppLocked() &&
                prefs.getBoolean("tutorial_home_on_off", true);

        if (activityRef != null && activityRef.get() != null) {
            if (coachMarkEnabled) {
                if (coachMarkView != null) {
                    coachMarkView.setVisibility(View.GONE);
                    coachMarkView.removeFromActivity(activityRef.get(), coachMarkView);
                    coachMarkView.removeAllViews();
                    coachMarkView = null;

                    activityRef.get().setPanelChromeVisible(true);
                }

                initCoachMarkView2();
            }

            invalidateCoachView2();
        }
    }

    /**
     * Handles dispatch State changes and other events
     *
     * @param msg Message to process
     */
    @Override
    public void dispatchMessage(Message msg) {
        // A NullPointerException from any branch or from the forwarding call is printed, and the
        // message is then not forwarded.
        try {
            switch (msg.what) {
                // Resets the screen: removes the tour and restarts it at step 0, closes both guide
                // dialogs and the function picker, then redraws the connection state.
                case 51:
                    if (activityRef != null && activityRef.get() != null) {
                        if (coachMarkView != null) {
                            coachMarkView.setVisibility(View.GONE);
                            coachMarkView.removeFromActivity(activityRef.get(), coachMarkView);
                            coachMarkView.removeAllViews();
                            coachMarkView = null;

                            activityRef.get().setPanelChromeVisible(true);
                        }

                        currentStep = 0;

                        if (groupPlayDialog != null && groupPlayDialog.isShowing()) {
                            groupPlayDialog.dismiss();
                        }

                        if (androidVersionDialog != null && androidVersionDialog.isShowing()) {
                            androidVersionDialog.dismiss();
                        }

                        dismissPlaybackFunctionDialog();

                        updateConnectionState();
                    }
                    break;
                case 53:
                    updateConnectionState();
                    break;
                // Completes a pending group play request: if the device now reports position 0
                // inside the three-second window, the timer is disposed, the playback queue
                // cleared and GroupPlayActivity opened with request 22. The home view is refreshed
                // either way.
                case 57:
                    if (activityRef != null && activityRef.get() != null) {
                        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                        if (groupPlayRequested) {
                            if (service != null && service.getConnectedDevice() != null) {
                                if (service.getConnectedDevice().getPosition() == 0) {
                                    if (pendingTimer != null) {
                                        disposables.remove(pendingTimer);
                                    }

                                    groupPlayRequested = false;

                                    BasePlaybackService.clearPlaybackQueue();

                                    final Intent intent = new Intent(activityRef.get(), GroupPlayActivity.class);
                                    activityRef.get().startActivityForResult(intent, 22);
                                }
                            }
                        }
                        refreshHomeView();
                    }
                    break;
                // These codes only redraw the feature buttons.
                case 63:
                case 70:
                case 71:
                case 106:
                case 107:
                    refreshHomeView();
                    break;
                // Redraws the connection state unless the app is locked, the same guard as
                // onResume.
                case 72:
                    if (!LgxBoomBaseActivity.isAppLocked()) {
                        updateConnectionState();
                    }
                    break;
                // These codes only touch the battery row.
                case 56:
                case 82:
                    updateBatteryView();
                    break;
                // Redraws the buttons unless arg1 is 2.
                case 86:
                    if (msg.arg1 != 2) {
                        refreshHomeView();
                    }
                    break;
            }

            // Every message, handled or not, is passed on with the same what, args, object and
            // data.
            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the home view
     */
    public void refreshHomeView() {
        final BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // Set when any feature button is shown; it decides whether the top navigation row is
        // VISIBLE or INVISIBLE, which keeps its space in the layout.
        boolean avrcpConnectIconVisible = false;

        if (service != null && service.getConnectedDevice() != null) {
            // More than one flag change shows the function button, described with the device name
            // and current frame tag.
            if (service.getConnectedDevice().getFlagChangeCount() > 1) {
                functionButtonLayout.setVisibility(View.VISIBLE);

                String functionLayoutContentDescription = getString(R.string.label_home_function_btn, service.getConnectedDevice().getBluetoothName()) + ", " +
                        getString(R.string.label_home_function_btn_description, service.getConnectedDevice().getFrameTag());
                functionButtonLayout.setContentDescription(functionLayoutContentDescription);

                avrcpConnectIconVisible = true;
            } else {
                functionButtonLayout.setVisibility(View.GONE);
            }

            // The function button is greyed out and any open picker closed when the sound flag, a
            // paired name and a dual play flag are all present, or when the device is locked.
            if ((service.getConnectedDevice().isSoundFlag() && service.getConnectedDevice().getPairedName() != null && (service.getConnectedDevice().isSlotGroupFlagSet(42) || service.getConnectedDevice().isSlotGroupFlagSet(13))) ||
                    service.getConnectedDevice().isLocked() || service.getConnectedDevice().isLocked() || service.getConnectedDevice().isLocked()) {
                AppUtils.setViewEnabledAlpha(functionButtonLayout, false);

                dismissPlaybackFunctionDialog();
            } else {
                AppUtils.setViewEnabledAlpha(functionButtonLayout, true);
            }

            // homeIcons and sourceIndexOrder are parallel arrays: the icon at the first index
            // whose source equals the device position is used; with no match the icon is left as
            // it was.
            for (int i = 0; i < BluetoothConstants.homeIcons.length; i++) {
                if (service.getConnectedDevice().getPosition() == BluetoothConstants.sourceIndexOrder[i]) {
                    functionIcon.setImageResource(BluetoothConstants.homeIcons[i]);
                    break;
                }
            }

            // Positions 21 and 22 use the optical function icon when the device reports it,
            // overriding the icon picked by the loop.
            if ((service.getConnectedDevice().getPosition() == 21 || service.getConnectedDevice().getPosition() == 22) && service.getConnectedDevice().usesLgOptical()) {
                functionIcon.setImageResource(R.drawable.bt_btn_home_main_feature_function_lgoptical);
            }

            functionText.setText(service.getConnectedDevice().getFrameTag());

            // Any play-mode flag shows the link button; its description choice is also stored so
            // the disconnected view can describe the same button.
            if (service.getConnectedDevice().isSlotGroupFlagSet(43) || service.getConnectedDevice().isSlotGroupFlagSet(44) || service.getConnectedDevice().isSlotGroupFlagSet(42) || service.getConnectedDevice().isSlotGroupFlagSet(13)) {
                wirelessPartyLinkButton.setVisibility(View.VISIBLE);

                String wirelessPartyContentDescription = "";

                if (service.getConnectedDevice().isSlotGroupFlagSet(42) || service.getConnectedDevice().isSlotGroupFlagSet(13)) {
                    wirelessPartyContentDescription = getString(R.string.label_home_dual_play_btn);

                    // used_group_play_description is 1 for dual play and 0 for group play; the
                    // disconnected branch reads it back.
                    prefs.edit().putInt("used_group_play_description", 1).apply();
                } else {
                    wirelessPartyContentDescription = getString(R.string.label_home_wireless_party_link_btn);

                    prefs.edit().putInt("used_group_play_description", 0).apply();
                }

                linkIcon.setVisibility(View.INVISIBLE);

                // The button is disabled and labelled with the lighting_off string when a group
                // play flag is set with stream mode 1 at position 25, when the device is locked,
                // or when source value 48, 64 or 65 equals 6.
                if (((service.getConnectedDevice().isSlotGroupFlagSet(43) || service.getConnectedDevice().isSlotGroupFlagSet(44)) && service.getConnectedDevice().getStreamMode() == 1 && service.getConnectedDevice().getPosition() == 25) ||
                        service.getConnectedDevice().isLocked() || service.getConnectedDevice().isLocked() ||
                        service.getConnectedDevice().getSourceValue((byte) 48) == 6 ||
                        service.getConnectedDevice().getSourceValue((byte) 64) == 6 ||
                        service.getConnectedDevice().getSourceValue((byte) 65) == 6 ||
                        service.getConnectedDevice().isLocked()) {
                    wirelessPartyLinkText.setText(getString(R.string.lighting_off));

                    AppUtils.setViewEnabledAlpha(wirelessPartyLinkButton, false);
                } else {
                    AppUtils.setViewEnabledAlpha(wirelessPartyLinkButton, true);

                    // Group play text: lighting_off with no paired name and sync mode 0, multi
                    // play for any non-zero sync mode, stereo play otherwise. Example: no paired
                    // name but sync mode 2 still shows multi play.
                    if (!service.getConnectedDevice().isSlotGroupFlagSet(42) && !service.getConnectedDevice().isSlotGroupFlagSet(13)) {
                        if (service.getConnectedDevice().getPairedName() == null && service.getConnectedDevice().getSyncMode() == 0) {
                            wirelessPartyLinkText.setText(getString(R.string.lighting_off));
                        } else {
                            if (service.getConnectedDevice().getSyncMode() != 0) {
                                wirelessPartyLinkText.setText(getString(R.string.multi_play));

                                wirelessPartyContentDescription += getString(R.string.label_home_group_play_multi_mode_connecting);
                            } else {
                                wirelessPartyLinkText.setText(getString(R.string.stereo_play));

                                wirelessPartyContentDescription += getString(R.string.label_home_group_play_dual_mode_connecting);
                            }
                        }
                    } else {
                        // Dual play text: lighting_off without a paired name, otherwise twin mode
                        // or stereo mode from isTwinMode.
                        if (service.getConnectedDevice().getPairedName() == null) {
                            wirelessPartyLinkText.setText(R.string.lighting_off);
                        } else {
                            if (service.getConnectedDevice().isTwinMode()) {
                                wirelessPartyLinkText.setText(R.string.twin_mode);

                                wirelessPartyContentDescription += getString(R.string.label_home_group_play_twin_mode_connecting);
                            } else {
                                wirelessPartyLinkText.setText(R.string.stereo_mode);

                                wirelessPartyContentDescription += getString(R.string.label_home_group_play_stereo_mode_connecting);
                            }
                        }
                    }
                }

                // The description includes the mode suffix appended above, if any.
                wirelessPartyLinkButton.setContentDescription(wirelessPartyContentDescription);

                avrcpConnectIconVisible = true;
            } else {
                wirelessPartyLinkButton.setVisibility(View.GONE);
                wirelessPartyLinkText.setText(getString(R.string.lighting_off));

                // Without play-mode flags the link icon alone shows that a paired partner exists.
                if (service.getConnectedDevice().isSoundFlag() && service.getConnectedDevice().getPairedName() != null) {
                    linkIcon.setVisibility(View.VISIBLE);
                    linkIcon.setContentDescription(getString(R.string.label_home_twin_mode_connecting));
                } else {
                    linkIcon.setVisibility(View.INVISIBLE);
                }
            }

            // Shown when cell 20 is set for the current position; disabled while the device is
            // locked.
            if (service.getConnectedDevice().isCellSet(service.getConnectedDevice().getPosition(), 20)) {
                equalizerButton.setVisibility(View.VISIBLE);

                String equalizerContentDescription = "";

                if (service.getConnectedDevice().isSlotGroupFlagSet(37) == true) {
                    equalizerContentDescription = getString(R.string.label_home_eq_btn, service.getConnectedDevice().getBluetoothName());
                } else {
                    equalizerContentDescription = getString(R.string.label_home_eq_btn_other, service.getConnectedDevice().getBluetoothName());
                }
                equalizerButton.setContentDescription(equalizerContentDescription);

                if (service.getConnectedDevice().isLocked() || service.getConnectedDevice().isLocked()) {
                    AppUtils.setViewEnabledAlpha(equalizerButton, false);
                } else {
                    AppUtils.setViewEnabledAlpha(equalizerButton, true);
                }

                // Text size goes back to normal first, because the multi-select branch may shrink
                // it and the TextView keeps that size across refreshes.
                equalizerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.home_eq_text_normal));

                // Without flag 41 one effect is active: the text is the name of the effect whose
                // id equals getSoundEffectIndex, and with no match it keeps its previous value.
                if (!service.getConnectedDevice().isSlotGroupFlagSet(41)) {
                    for (int i = 0; i < service.getConnectedDevice().getSoundEffectCount(); i++) {
                        if (service.getConnectedDevice().getSoundEffect(i).id == service.getConnectedDevice().getSoundEffectIndex()) {
                            equalizerText.setText(service.getConnectedDevice().getSoundEffect(i).name);
                            break;
                        }
                    }

                    if (service.getConnectedDevice().isSlotGroupFlagSet(37) == true) {
                        equalizerContentDescription += ", " + getString(R.string.label_home_eq_btn_description, service.getConnectedDevice().getSelectedFolderName());
                    } else {
                        equalizerContentDescription += ", " + getString(R.string.label_home_eq_btn_other_description, service.getConnectedDevice().getSelectedFolderName());
                    }
                } else {
                    // With flag 41 several effects can be selected; their names are joined with "
                    // + " and the text shrinks once a second name is appended. Example: selected X
                    // and Y give "X + Y" in small text; none selected gives the standard string.
                    final StringBuilder userEqualizerEnabledText = new StringBuilder();
                    for (int i = 0; i < service.getConnectedDevice().getSoundEffectCount(); i++) {
                        if (service.getConnectedDevice().getSoundEffect(i).selected) {
                            if (userEqualizerEnabledText.toString().isEmpty()) {
                                userEqualizerEnabledText.append(service.getConnectedDevice().getSoundEffect(i).name);
                            } else {
                                userEqualizerEnabledText.append(" + ").append(service.getConnectedDevice().getSoundEffect(i).name);

                                equalizerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.home_eq_text_small));
                            }
                        }
                    }

                    if (userEqualizerEnabledText.toString().isEmpty()) {
                        userEqualizerEnabledText.append(getString(R.string.standard));
                    }

                    equalizerText.setText(userEqualizerEnabledText);

                    if (service.getConnectedDevice().isSlotGroupFlagSet(37) == true) {
                        equalizerContentDescription += ", " + getString(R.string.label_home_eq_btn_description, userEqualizerEnabledText);
                    } else {
                        equalizerContentDescription += ", " + getString(R.string.label_home_eq_btn_other_description, userEqualizerEnabledText);
                    }
                }
                // Replaces the description set above with the version that includes the current
                // effect.
                equalizerButton.setContentDescription(equalizerContentDescription);

                avrcpConnectIconVisible = true;
            } else {
                equalizerButton.setVisibility(View.GONE);
            }

            // Flag 20 shows the lighting button, always enabled; its text is the LED pattern whose
            // id equals getGroupId, or stays unchanged when none matches.
            if (service.getConnectedDevice().isSlotGroupFlagSet(20)) {
                lightingButton.setVisibility(View.VISIBLE);

                String lightingContentDescription = getString(R.string.label_home_lighting_btn, service.getConnectedDevice().getBluetoothName()) + ", " +
                        getString(R.string.label_home_lighting_description, service.getConnectedDevice().getSelectedLedPatternName());
                lightingButton.setContentDescription(lightingContentDescription);

                AppUtils.setViewEnabledAlpha(lightingButton, true);

                for (int i = 0; i < service.getConnectedDevice().getLightingCount(); i++) {
                    if (service.getConnectedDevice().getLedPattern(i).id == service.getConnectedDevice().getGroupId()) {
                        lightingText.setText(service.getConnectedDevice().getLedPattern(i).name);
                        break;
                    }
                }

                avrcpConnectIconVisible = true;
            } else {
                lightingButton.setVisibility(View.GONE);
            }

            // The top row hides only when all four buttons are gone.
            if (avrcpConnectIconVisible) {
                topNavigationLayout.setVisibility(View.VISIBLE);
            } else {
                topNavigationLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            // No speaker type has ever been saved: function and equalizer are shown greyed out as
            // placeholders and the method stops here, leaving the other buttons as they were.
            if (prefs.getInt("speaker_type", -1) == -1) {
                topNavigationLayout.setVisibility(View.VISIBLE);

                functionButtonLayout.setVisibility(View.VISIBLE);
                AppUtils.setViewEnabledAlpha(functionButtonLayout, false);

                equalizerButton.setVisibility(View.VISIBLE);
                AppUtils.setViewEnabledAlpha(equalizerButton, false);
                return;
            }

            // Otherwise the used_* keys written by updateConnectionState restore the last device's
            // buttons, each greyed out with a placeholder text.
            avrcpConnectIconVisible = false;

            if (prefs.getBoolean("used_function", false)) {
                functionButtonLayout.setVisibility(View.VISIBLE);

                AppUtils.setViewEnabledAlpha(functionButtonLayout, false);
                functionButtonLayout.setContentDescription(getString(R.string.label_home_function_btn, ""));

                functionText.setText(R.string.navigation_bluetooth);
                functionIcon.setImageResource(R.drawable.bt_btn_home_main_feature_function_bt);

                avrcpConnectIconVisible = true;
            } else {
                functionButtonLayout.setVisibility(View.GONE);
            }

            if (prefs.getBoolean("used_group_play", false)) {
                wirelessPartyLinkButton.setVisibility(View.VISIBLE);

                AppUtils.setViewEnabledAlpha(wirelessPartyLinkButton, false);
                // Any stored value other than 1, including the -1 default, picks the wireless
                // party link description.
                wirelessPartyLinkButton.setContentDescription(
                        prefs.getInt("used_group_play_description", -1) != 1 ?
                                getString(R.string.label_home_wireless_party_link_btn) :
                                getString(R.string.label_home_dual_play_btn));

                wirelessPartyLinkText.setText(R.string.lighting_off);

                avrcpConnectIconVisible = true;
            } else {
                wirelessPartyLinkButton.setVisibility(View.GONE);
            }

            if (prefs.getBoolean("used_eq", false)) {
                equalizerButton.setVisibility(View.VISIBLE);
                // eq_text mirrors flag 37 of the last device; it defaults to true.
                equalizerButton.setContentDescription(
                        prefs.getBoolean("eq_text", true) ? getString(R.string.label_home_eq_btn, "") : getString(R.string.label_home_eq_btn_other, ""));
                AppUtils.setViewEnabledAlpha(equalizerButton, false);

                equalizerText.setText(R.string.standard);

                avrcpConnectIconVisible = true;
            } else {
                equalizerButton.setVisibility(View.GONE);
            }

            if (prefs.getBoolean("used_lighting", false)) {
                lightingButton.setVisibility(View.VISIBLE);
                lightingButton.setContentDescription(getString(R.string.label_home_lighting_btn, ""));
                AppUtils.setViewEnabledAlpha(lightingButton, false);

                lightingText.setText(R.string.party);

                avrcpConnectIconVisible = true;
            } else {
                lightingButton.setVisibility(View.GONE);
            }

            if (avrcpConnectIconVisible) {
                topNavigationLayout.setVisibility(View.VISIBLE);
            } else {
                topNavigationLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Updates the view to show the battery state of the connected device
     */
    public void updateBatteryView() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        // The battery row is hidden without a device or when the device reports -1 for either the
        // maximum or the level.
        if (service == null || service.getConnectedDevice() == null || service.getConnectedDevice().getBatteryMax() == -1 || service.getConnectedDevice().getBatteryLevel() == -1) {
            batteryLayout.setVisibility(View.GONE);
        } else {
            batteryLayout.setVisibility(View.VISIBLE);

            // Example: level 5 of max 8 gives 62.5; the text shows 62 because the int cast
            // truncates, and the icon is step 04 since 62.5 is not above 62.5.
            final float batteryPercentage = (float) (service.getConnectedDevice().getBatteryLevel() * 100.0 / (float) service.getConnectedDevice().getBatteryMax());
            batteryText.setText(getString(R.string.battery_num, (int) batteryPercentage));
            batteryText.setContentDescription(getString(R.string.label_home_battery, getString(R.string.battery_num, (int) batteryPercentage)));

            // Kept for 12.5 percent and below when not charging.
            int imageResource = R.drawable.bt_ic_home_main_battery_00;

            // While charging the charging icon replaces the level icon and the description gets a
            // charging suffix.
            if (service.getConnectedDevice().isCharging()) {
                imageResource = R.drawable.bt_ic_home_main_battery_charging;

                batteryText.setContentDescription(getString(R.string.label_home_battery, getString(R.string.battery_num, (int) batteryPercentage)) + getString(R.string.label_home_battery_charging_postfix));
            } else {
                // Thresholds at every eighth: above 87.5 gives step 07, down to above 12.5 for
                // step 01.
                if (batteryPercentage > 87.5)
                    imageResource = R.drawable.bt_ic_home_main_battery_07;
                else if (batteryPercentage > 75)
                    imageResource = R.drawable.bt_ic_home_main_battery_06;
                else if (batteryPercentage > 62.5)
                    imageResource = R.drawable.bt_ic_home_main_battery_05;
                else if (batteryPercentage > 50)
                    imageResource = R.drawable.bt_ic_home_main_battery_04;
                else if (batteryPercentage > 37.5)
                    imageResource = R.drawable.bt_ic_home_main_battery_03;
                else if (batteryPercentage > 25)
                    imageResource = R.drawable.bt_ic_home_main_battery_02;
                else if (batteryPercentage > 12.5)
                    imageResource = R.drawable.bt_ic_home_main_battery_01;
            }
            batteryIcon.setImageResource(imageResource);
        }
    }

    /**
     * Updates the view to show the connection state of the speaker
     */
    public void updateConnectionState() {
        // refreshHomeView runs first so the button visibilities stored below reflect the current
        // device.
        refreshHomeView();

        final BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        if (service != null && service.getConnectedDevice() != null) {
            // showProductImage chooses the view and drawable for the model; both views are then
            // passed to setVisibilityCompat with false.
            showProductImage(service.getConnectedDevice().getModelCode());
            AppUtils.setVisibilityCompat(landscapeProductImage, false);
            AppUtils.setVisibilityCompat(portraitProductImage, false);

            productNameView.setVisibility(View.VISIBLE);
            productNameView.setText(service.getConnectedDevice().getBluetoothName());

            // Stored so the disconnected state can show the last speaker's picture and buttons.
            prefs.edit().putInt("speaker_type", service.getConnectedDevice().getModelCode()).apply();
            prefs.edit().putBoolean("lg_xboom_go", service.getConnectedDevice().isSlotGroupFlagSet(50)).apply();

            // These used_* keys are what refreshHomeView reads when no device is connected.
            if (functionButtonLayout.getVisibility() == View.VISIBLE) {
                prefs.edit().putBoolean("used_function", true).apply();
            } else {
                prefs.edit().putBoolean("used_function", false).apply();
            }

            if (wirelessPartyLinkButton.getVisibility() == View.VISIBLE) {
                prefs.edit().putBoolean("used_group_play", true).apply();
            } else {
                prefs.edit().putBoolean("used_group_play", false).apply();
            }

            if (equalizerButton.getVisibility() == View.VISIBLE) {
                prefs.edit().putBoolean("used_eq", true).apply();
                if (service.getConnectedDevice().isSlotGroupFlagSet(37) == true) {
                    prefs.edit().putBoolean("eq_text", true).apply();
                } else {
                    prefs.edit().putBoolean("eq_text", false).apply();
                }
            } else {
                prefs.edit().putBoolean("used_eq", false).apply();
            }

            if (lightingButton.getVisibility() == View.VISIBLE) {
                prefs.edit().putBoolean("used_lighting", true).apply();
            } else {
                prefs.edit().putBoolean("used_lighting", false).apply();
            }

            // Connect and help buttons are offered only while no device is connected.
            connectProductButton.setVisibility(View.GONE);
            connectHelpButton.setVisibility(View.GONE);
        } else {
            try {
                productNameView.setText(R.string.disconnected);

                AppUtils.setVisibilityCompat(landscapeProductImage, false);
                AppUtils.setVisibilityCompat(portraitProductImage, false);

                // The last saved speaker type keeps its picture; without one the default landscape
                // picture is shown.
                if (prefs.getInt("speaker_type", -1) != -1) {
                    showProductImage(prefs.getInt("speaker_type", -1));
                } else {
                    portraitProductImage.setVisibility(View.GONE);
                    landscapeProductImage.setVisibility(View.VISIBLE);

                    landscapeProductImage.setImageResource(R.drawable.bt_img_home_product_bluetooth_pk7);
                }

                connectProductButton.setVisibility(View.VISIBLE);
                connectHelpButton.setVisibility(View.VISIBLE);

                linkIcon.setVisibility(View.INVISIBLE);
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError while setting the images is logged at level 1 and the rest
                // of this branch is skipped; updateBatteryView still runs afterwards.
                Logger.getInstance().logInfo(1, e.toString());
            }
        }

        updateBatteryView();
    }

    /**
     * Shows a product image for a given speaker type
     */
    public void showProductImage(int speakerType) {
        // Does nothing before onCreateView has found both views.
        if (portraitProductImage == null || landscapeProductImage == null) {
            return;
        }

        int imageResource = R.drawable.bt_img_home_product_loud_rk7;

        // Codes not listed fall to the default drawable. Example: code 16 uses its own drawable in
        // the landscape view, while code 80 uses the portrait view.
        switch (speakerType) {
            case 0:
                imageResource = R.drawable.bt_img_home_product_mini_ck99;
                break;
            case 1:
                imageResource = R.drawable.bt_img_home_product_onebody_ok99;
                break;
            case 2:
                imageResource = R.drawable.bt_img_home_product_micro_cm4650;
                break;
            case 16:
                imageResource = R.drawable.bt_img_home_product_portable_np7550;
                break;
            case 18:
                imageResource = R.drawable.bt_img_home_product_bluetooth_pl7;
                break;
            case 19:
                imageResource = R.drawable.bt_img_home_product_bluetooth_pn7;
                break;
            case 80:
            case 81:
                imageResource = R.drawable.bt_img_home_product_loud_rk7;
                break;
            default:
                imageResource = R.drawable.bt_img_home_product_bluetooth_pk7;
                break;
        }

        ImageView productImage;
        // Portrait codes 1, 80 and 81 show the portrait view and hide the landscape one; every
        // other code does the reverse.
        if (portraitSpeakerTypes.contains(speakerType)) {
            portraitProductImage.setVisibility(View.VISIBLE);
            landscapeProductImage.setVisibility(View.GONE);

            productImage = portraitProductImage;
        } else {
            portraitProductImage.setVisibility(View.GONE);
            landscapeProductImage.setVisibility(View.VISIBLE);

            productImage = landscapeProductImage;
        }
        productImage.setImageResource(imageResource);
    }

    private void removeLayoutListener() {
        // removeOnGlobalLayoutListener exists from API 16; older platforms only offer
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView9.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        } else {
            rootView9.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        }
    }
}
