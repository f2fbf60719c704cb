/*
 * Shows a device's radio bands as swipeable pages above a preset list, turns taps and holds into
 * commands for the Bluetooth controller service, and redraws from that service's device status
 * when messages arrive. Almost every handler looks up the service and its status again, and skips
 * its work when either is null. Messages 61 and 71 rebuild or patch the shared presets list and
 * refresh the page whose Integer tag matches the current band. Message 77 finishes a band switch
 * that a page change started outside user mode. The previous and next buttons share one long-press
 * runnable, which a touch down schedules and finishSeek removes.
 */
package com.lge.media.lgxboom.device.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.DialogOption;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.MediaApplication;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Owns the band pager and the preset list, and handles row clicks on that list itself.
 */
public class DeviceRadioFragment extends BaseMusicFragment implements AdapterView.OnItemClickListener {
    private RadioPagerAdapter adapter;
    private TextView totalPresetText;
    private Button storePresetButton;
    private Button clearPresetButton;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;
    /**
     * Indexed by page position, with one button per band page, filled in instantiateItem. The two
     * slots match the most titles onPadsChanged can build, and null slots are skipped wherever
     * these arrays are walked.
     */
    private Button[] preButtons = new Button[2];
    private Button[] nextButtons = new Button[2];

    /**
     * Holds a band value from a page change made outside user mode until message 77 arrives.
     * refreshPresets sends it and then resets it to 0.
     */
    private int pendingBand;
    private TextView noPresetNameText;
    private BasePresetAdapter presetAdapter = null;
    /**
     * The local copy of the device's presets, shared by reference with presetAdapter. It is always
     * cleared and refilled in place, never replaced. Its size is compared with the device count to
     * choose how to refresh.
     */
    private List<RadioPreset> presets = new ArrayList<RadioPreset>();
    private AlertDialog clearPresetDialog;
    private AlertDialog signalSettingDialog;
    /**
     * Overwritten in onCreate from the newInstance argument. In defaultPageIndex, when there is no
     * device status, 10 selects page 0 and any other value selects page 1.
     */
    private int runType = 10;
    /**
     * Holds at most one delayed refresh from message 61 or 71. Each later message of either kind
     * cancels it before deciding again.
     */
    private Timer timer = null;

    /**
     * The down position is shared by both button touch listeners and checked against touchSlop on
     * each move.
     */
    private float touchDownX = 0.0f;
    private float touchDownY = 0.0f;
    private int touchSlop;

    /**
     * Set by LongPressRunnable once a seek has started, so the following up event ends the seek
     * instead of stepping one track.
     */
    private boolean longPressFired;
    /**
     * Non-null only from startLongPress until finishSeek, which uses the null check to know
     * whether anything needs cancelling.
     */
    private LongPressRunnable longPressRunnable;

    /**
     * Build the fragment through this method: onCreate reads the argument from getArguments
     * without checking the bundle for null.
     */
    public static DeviceRadioFragment newInstance(int type) {
        DeviceRadioFragment f = new DeviceRadioFragment();
        Bundle args = new Bundle();
        args.putInt("run_type_key", type);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ViewConfiguration configuration = ViewConfiguration.get(activity);
        // The slop is scaled to screen density, so it is read once the activity context exists and
        // before any touch can reach the buttons.
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        this.runType = bundle.getInt("run_type_key");

        // create the tab adapter based on the bands the device supports
        if (adapter == null) {
            // The adapter and its tab titles are built once per fragment instance. A view that is
            // recreated reuses them, so the pages keep whatever bands the device reported at
            // creation.
            adapter = onPadsChanged();
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so that items from an earlier pass don't stay. The FM menu is added only
        // while the current mode is 10 and the device supports action 21 of 10.
        // updateFrequencyView invalidates the menu, so this check runs again after every status
        // refresh.
        menu.clear();
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            if (service.getConnectedDevice().getPosition() == 10 && service.getConnectedDevice().isCellSet(10, 21)) {
                inflater.inflate(R.menu.ab_fm, menu);
            }
        }
    }

    /**
     * Wires up the pager, tab strip, preset list and buttons, then sets the count text from the
     * device. presetAdapter and the button fields are first assigned here, so the refresh paths
     * expect a view to have been created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_radio_tabs,
                container, false);
        // Looked up once per view creation. The click listeners below keep this reference and
        // don't look the service up again.
        final BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();

        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        AppUtils.setLayerType(pager, View.LAYER_TYPE_HARDWARE);
        pager.setAdapter(adapter);
        // Keeping every page alive means findViewWithTag can find either band page at any time.
        // With at most two pages, no page is ever destroyed.
        pager.setOffscreenPageLimit(adapter.getCount());
        tabStrip.setViewPager(pager);
        // Set before the page listener is attached below, so this first selection sends no band
        // command.
        pager.setCurrentItem(defaultPageIndex());
        tabStrip.setOnPageChangeListener(pageChangeListener);

        // The strip's first child holds one TextView per title. The one for the starting page is
        // made bold, the same way onPageSelected does later.
        LinearLayout tab = (LinearLayout) tabStrip.getChildAt(0);
        for(int i=0; i<tab.getChildCount(); i++){
            TextView tv = (TextView) tab.getChildAt(i);
            if(pager.getCurrentItem() == i) {
                AppUtils.setBoldTypeface(tv, true);
            } else {
                AppUtils.setBoldTypeface(tv, false);
            }
        }

        presetAdapter = new BasePresetAdapter(getActivity(), presets, this);

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setAdapter(presetAdapter);
        listView.setOnItemClickListener(this);
        listView.setFastScrollEnabled(true);

        totalPresetText = (TextView) rootView.findViewById(R.id.radio_total_preset_text);

        clearPresetButton = (Button) rootView.findViewById(R.id.radio_preset_clear_button);
        clearPresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btService != null && btService.getConnectedDevice() != null) {
                    // Uses the device's preset count, not the local list, to decide whether the
                    // confirmation opens at all.
                    if (btService.getConnectedDevice().getRadioPresetCount() > 0) {
                        showClearPresetDialog();
                    }
                }
            }
        });
        clearPresetButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                // Only accessibility focus, focus-cleared and hover-enter events get the default
                // initialization from the super call. Every other event type skips it.
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER){
                    super.onInitializeAccessibilityEvent(host, event);
                }
            }
        });

        storePresetButton = (Button) rootView.findViewById(R.id.radio_store_preset_button);
        storePresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (btService != null && btService.getConnectedDevice() != null) {
                    // Sends command 54 for the current function. The local list does not change
                    // here; it changes only when refreshPresetList or dispatchMessage reads the
                    // device's presets.
                    btService.sendSppRequest((byte) btService.getConnectedDevice().getCodecType(), 54);
                }
            }
        });
        storePresetButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER){
                    super.onInitializeAccessibilityEvent(host, event);
                }
            }
        });

        // Sets the starting state from the device count. With 3 presets the plural other_presets
        // string is used, 1 uses one_preset, and 0 hides the text with INVISIBLE, which keeps its
        // space in the layout.
        if (btService != null && btService.getConnectedDevice() != null) {
            if (btService.getConnectedDevice().getRadioPresetCount() > 0) {
                totalPresetText.setVisibility(View.VISIBLE);
                int presetCount = btService.getConnectedDevice().getRadioPresetCount();
                String presetStr = presetCount > 1 ? getActivity().getResources().getString(R.string.other_presets, presetCount)
                        : getActivity().getResources().getString(R.string.one_preset, presetCount);
                totalPresetText.setText(presetStr);
                AppUtils.setViewEnabledAlpha(clearPresetButton, true);
            } else {
                totalPresetText.setVisibility(View.INVISIBLE);
                AppUtils.setViewEnabledAlpha(clearPresetButton, false);
            }
        }

        noPresetNameText = (TextView) rootView.findViewById(R.id.no_preset_name);
        // The empty view shows whenever presets has no entries, including the moment
        // refreshPresetList clears the list before refilling it.
        listView.setEmptyView(noPresetNameText);

        return rootView;
    }

    /**
     * With no status, the page follows runType. With a status, function -127 picks page 0 and
     * every other function picks page 1. On a one-band adapter, ViewPager clamps 1 down to its
     * last page.
     */
    private int defaultPageIndex() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();

        if (service == null || service.getConnectedDevice() == null) {
            if (runType == 10) {
                return 0;
            } else {
                return 1;
            }
        } else {
            // -127: FM band is the current function
            if (service.getConnectedDevice().getCodecType() == -127) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Function 10 gives the FM title and 11 gives the AM title. A device that supports both, or
     * neither, or a missing status, all give both tabs, in FM-then-AM order, so the adapter always
     * has one or two pages.
     */
    private RadioPagerAdapter onPadsChanged() {
        String[] titles = null;
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        // One tab per band the device supports; both when unknown
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            if (controllerService.getConnectedDevice().isFlagAt(10) &&
                    controllerService.getConnectedDevice().isFlagAt(11)) {
                titles = new String[]{
                        getString(R.string.fm_radio),
                        getString(R.string.am_radio)};
            } else if (controllerService.getConnectedDevice().isFlagAt(10)) {
                titles = new String[]{
                        getString(R.string.fm_radio)};
            } else if (controllerService.getConnectedDevice().isFlagAt(11)) {
                titles = new String[]{
                        getString(R.string.am_radio)};
            } else {
                titles = new String[]{
                        getString(R.string.fm_radio),
                        getString(R.string.am_radio)};
            }
        } else {
            titles = new String[]{
                    getString(R.string.fm_radio),
                    getString(R.string.am_radio)};
        }

        return new RadioPagerAdapter(getActivity(), titles);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // This is the only item handled here. Anything else returns false, so other handlers
            // can take it.
            case R.id.fm_signal_setting: {
                showSignalSettingDialog();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        // Direction -1 matches no case in finishSeek. This only drops a pending long press and
        // clears the button highlight, and sends no stop command, even while a seek is running.
        finishSeek(-1, false);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null) {
            LgxBoomBaseActivity activity = (LgxBoomBaseActivity) getActivity();
            // The host activity must be an LgxBoomBaseActivity. The title is updated only while
            // the Bluetooth service exists.
            activity.updateActionBarTitle(runType);

            if (service.getConnectedDevice() != null) {
                if (service.getConnectedDevice().getCodecType() == -127) {
                    // The tags are the Integer page positions set in instantiateItem, so the boxed
                    // 0 matches by equals. When no page is found, the list is still rebuilt and
                    // only the frequency panel is skipped.
                    refreshPresetList(pager.findViewWithTag(0));
                } else {
                    refreshPresetList(pager.findViewWithTag(adapter.getCount() - 1));
                }
            }
        }
    }

    @Override
    public void dispatchMessage(Message message) {
        // A null service or status in the cases below throws a NullPointerException, which is
        // caught and printed. In that case postMessage is skipped for the message, just as it is
        // on each early return.
        try {
            BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
            switch (message.what) {
                case 57: {
                    // Keeps the visible page in step with the device's band: -127 shows page 0 and
                    // -126 shows page 1, and any other function leaves the pager where it is. If
                    // the page actually changes, onPageSelected runs and sends a band command.
                    if (controllerService.getConnectedDevice().getCodecType() == -127) {
                        pager.setCurrentItem(0);
                    } else if (controllerService.getConnectedDevice().getCodecType() == -126) {
                        pager.setCurrentItem(1);
                    }
                    break;
                }
                case 61:
                case 71: {
                    // While the app is in the background, preset updates are dropped and not
                    // posted on. onResume later rebuilds the list from device status.
                    if (!MediaApplication.isForeground()) {
                        return;
                    }
                    View parent;
                    if (controllerService.getConnectedDevice().getCodecType() == -127) {
                        parent = pager.findViewWithTag(0);
                    } else {
                        parent = pager.findViewWithTag(adapter.getCount() - 1);
                    }

                    // A different count means the list must be rebuilt. An equal count is patched
                    // entry by entry in the else branch.
                    if (controllerService.getConnectedDevice().getRadioPresetCount() != presets.size()) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }

                        // presets still arriving: refresh once the rest has come in
                        if (controllerService.getConnectedDevice().getRadioPresetCount() % 5 != 0 &&
                                controllerService.getConnectedDevice().getRadioPresetCount() - presets.size() >= 5) {

                            // Worked cases: with 12 on the device and 5 locally, 12 % 5 = 2 and
                            // the gap is 7, so the refresh waits 500 ms. With 10 and 5 the
                            // remainder is 0, so it refreshes now. With 7 and 5 the gap is 2, so
                            // it also refreshes now. Another message during the wait cancels this
                            // timer and decides again.
                            timer = new Timer();
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    // Timer tasks run on the timer's own thread, so the refresh is
                                    // posted through fragmentHandler. The band and page are looked
                                    // up again when it runs, since either may have changed during
                                    // the wait.
                                    fragmentHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
                                            if (service != null && service.getConnectedDevice() != null) {
                                                View parent;
                                                if (service.getConnectedDevice().getCodecType() == -127) {
                                                    parent = pager.findViewWithTag(0);
                                                } else {
                                                    parent = pager.findViewWithTag(adapter.getCount() - 1);
                                                }
                                                refreshPresetList(parent);
                                            }
                                        }
                                    });
                                }
                            };
                            timer.schedule(timerTask, 500);
                        } else {
                            refreshPresetList(parent);
                        }
                    } else {
                        // Equal counts: entries that differ by equals are replaced in place, so
                        // the adapter keeps the same list and only redraws.
                        for (int index = 0; index < controllerService.getConnectedDevice().getRadioPresetCount(); index++) {
                            if (index < presets.size()) {
                                if (!presets.get(index).equals(controllerService.getConnectedDevice().getRadioPreset(index))) {
                                    presets.set(index, controllerService.getConnectedDevice().getRadioPreset(index));
                                }
                            }
                        }
                        presetAdapter.notifyDataSetChanged();
                        if (parent != null) {
                            updateFrequencyView(parent);
                        }
                    }
                    break;
                }
                case 74:
                    // The speaker's answer to a preset save, clear or delete: its text as a toast.
                    showToast(controllerService.getConnectedDevice().getPresetMessage());
                    break;
                // Ends the flow that onPageSelected starts outside user mode, where the inherited
                // loaded flag marks a waiting band switch. If the device is now in user mode,
                // refreshPresets sends the switch with selectedIndex 1. Otherwise the not-possible
                // dialog and the mode guide show. With no switch waiting, a device outside user
                // mode still gets a toast and the mode guide.
                case 77: {
                    LgxBoomBaseActivity.cancelStateTimer();
                    LgxBoomBaseActivity activity = (LgxBoomBaseActivity) getActivity();
                    activity.dismissDialog();

                    if (loaded) {
                        loaded = false;
                        if(controllerService.getConnectedDevice().isConnected()) {
                            refreshPresets();
                            return;
                        } else {
                            showNotPossibleDialog();
                            activity = (LgxBoomBaseActivity) getActivity();
                            activity.returnToMainActivity();
                            return;
                        }
                    } else {
                        if(!controllerService.getConnectedDevice().isConnected()) {
                            showToastResource(R.string.convert_to_user_mode_guide_text);
                            activity = (LgxBoomBaseActivity) getActivity();
                            activity.returnToMainActivity();
                            return;
                        }
                    }
                    break;
                }
            }

            // Reached only when no branch returned early, so messages handled above are still
            // passed on through the base posting path.
            postMessage(message.what, message.arg1, message.arg2, message.obj,
                    message.getData());
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds presets from the device's count and getPreset, then updates the count text and the
     * clear button's spoken label. Needs the service, its status and a live activity reference,
     * and does nothing without them. A null parent skips only the frequency panel.
     */
    public void refreshPresetList(View parent) {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null &&
                activityRef != null && activityRef.get() != null) {
            presets.clear();
            for (int index = 0; index < controllerService.getConnectedDevice().getRadioPresetCount(); index++) {
                presets.add(controllerService.getConnectedDevice().getRadioPreset(index));
            }

            String contentDescription = null;
            if (presets.size() > 0) {
                totalPresetText.setVisibility(View.VISIBLE);
                int presetCount = presets.size();

                String text = presetCount > 1 ? getActivity().getResources().getString(R.string.other_presets, presetCount)
                        : getActivity().getResources().getString(R.string.one_preset, presetCount);
                totalPresetText.setText(text);

                // For example, 4 presets use label_clear_presets with 4, and 1 preset uses
                // label_clear_preset. The empty case uses its own string.
                contentDescription = presets.size() > 1 ? getString(R.string.label_clear_presets, presets.size()) :
                        getString(R.string.label_clear_preset, presets.size());
                clearPresetButton.setContentDescription(contentDescription);
            } else {
                totalPresetText.setVisibility(View.INVISIBLE);

                contentDescription = getString(R.string.label_clear_preset_empty);
                clearPresetButton.setContentDescription(contentDescription);
            }

            presetAdapter.notifyDataSetChanged();

            // The adapter's dialog and the clear dialog were opened against the old list, so both
            // are closed on every rebuild.
            if (presetAdapter.getDialog() != null) {
                if (presetAdapter.getDialog().isShowing())
                    presetAdapter.getDialog().dismiss();
            }
            if (clearPresetDialog != null && clearPresetDialog.isShowing())
                clearPresetDialog.dismiss();

            if (parent != null) {
                updateFrequencyView(parent);
            }
        }
    }

    /**
     * Fills one band page's frequency panel and syncs the store button, the clear button and the
     * signal dialog with the device status. Ends by invalidating the options menu so that
     * onCreateOptionsMenu checks the mode again. Needs the service, its status and the activity
     * reference.
     */
    private void updateFrequencyView(View parent) {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();

        View freqPanel = parent.findViewById(R.id.layout_radio_frequency);
        TextView freqTextView = (TextView) parent.findViewById(R.id.radio_frequency_text);
        TextView freqUnitTextView = (TextView) parent.findViewById(R.id.radio_frequency_unit_text);

        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            if (freqTextView != null && !controllerService.getConnectedDevice().getSearchText().isEmpty()) {
                // The shown number drops the last three characters of the frequency text, so that
                // text must be at least three characters long. For example, a 9-character text
                // shows its first 6, and the unit label comes from the band instead.
                freqTextView.setText(controllerService.getConnectedDevice().getSearchText().substring(0, controllerService.getConnectedDevice().getSearchText().length() - 3));
                freqUnitTextView.setText(controllerService.getConnectedDevice().getCodecType() == -127 ? R.string.fm_radio_freq_unit : R.string.am_radio_freq_unit);

                freqPanel.setContentDescription(freqTextView.getText() + " " + freqUnitTextView.getText());

                // Store is marked selected when any preset name, trimmed of its last three
                // characters in the same way, equals the shown number. Every preset name needs at
                // least three characters for this.
                storePresetButton.setSelected(false);
                for (RadioPreset preset : presets) {
                    if (freqTextView.getText().equals(preset.getName().substring(0, preset.getName().length() - 3))) {
                        storePresetButton.setSelected(true);
                        break;
                    }
                }
                String currentSource = getString(controllerService.getConnectedDevice().getCodecType() == -127 ? R.string.fm_radio : R.string.am_radio);
                String description = currentSource + " " + freqTextView.getText() + " " + freqUnitTextView.getText();
                storePresetButton.setContentDescription(getString(R.string.label_add_preset, description));
            }

            // A locked preset table or a busy device dims both buttons. Otherwise store is
            // enabled, and clear is enabled only when the local list has entries.
            if (controllerService.getConnectedDevice().isLocked() || controllerService.getConnectedDevice().isLocked()) {
                AppUtils.setViewEnabledAlpha(storePresetButton, false);
                AppUtils.setViewEnabledAlpha(clearPresetButton, false);
            } else {
                AppUtils.setViewEnabledAlpha(storePresetButton, true);
                if (presets.size() > 0) {
                    AppUtils.setViewEnabledAlpha(clearPresetButton, true);
                } else {
                    AppUtils.setViewEnabledAlpha(clearPresetButton, false);
                }
            }

            // An open signal dialog closes once the mode is no longer 10, the same test the menu
            // uses. Otherwise its radio buttons follow isFolderFlag, which is how a stereo or mono
            // tap in the dialog shows up.
            if (signalSettingDialog != null && signalSettingDialog.isShowing()) {
                if (controllerService.getConnectedDevice().getPosition() != 10) {
                    signalSettingDialog.dismiss();
                } else {
                    RadioButton btnStereo = (RadioButton) signalSettingDialog.findViewById(R.id.btn_fm_stereo);
                    RadioButton btnMono = (RadioButton) signalSettingDialog.findViewById(R.id.btn_fm_mono);

                    if (btnStereo != null && btnMono != null) {
                        if (controllerService.getConnectedDevice().isFolderFlag()) {
                            btnStereo.setChecked(true);
                            btnMono.setChecked(false);
                        } else {
                            btnStereo.setChecked(false);
                            btnMono.setChecked(true);
                        }
                    }
                }
            }
            activityRef.get().invalidateOptionsMenu();
        }
    }

    /**
     * Acts on the inherited selectedIndex. Case 0 reloads presets, asks the device for its list
     * and sets selectedIndex back to -1; after clear, presets.size() is 0, so the loop copies
     * every preset. Case 1 sends the band stored by onPageSelected and resets pendingBand to 0,
     * leaving selectedIndex at 1. Any other value does nothing.
     */
    public void refreshPresets() {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            switch (selectedIndex) {
                case 0: {
                    presets.clear();
                    for (int index = presets.size(); index < controllerService.getConnectedDevice().getRadioPresetCount(); index++) {
                        presets.add(controllerService.getConnectedDevice().getRadioPreset(index));
                    }

                    presetAdapter.notifyDataSetChanged();
                    requestPresetList();

                    selectedIndex = -1;
                    break;
                }
                case 1: {
                    controllerService.sendSppCommand((byte) 0, 0x01,
                            pendingBand);
                    pendingBand = 0;
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            // The position indexes the shared presets list that the adapter shows. A channel of -1
            // sends nothing.
            int freqValue = presets.get(position).getChannel();
            if(freqValue != -1) {
                controllerService.sendSppCommand((byte) controllerService.getConnectedDevice().getCodecType(), 56, freqValue);
            }
        }
    }

    private void requestPresetList() {
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        if (service != null && service.getConnectedDevice() != null) {
            // Sends command 50 with argument 1 for the current function.
            service.sendSppCommand((byte) service.getConnectedDevice().getCodecType(), 50, 1);
        }
    }

    //region clear dialog
    private void showClearPresetDialog() {
        // The condition reduces to "not showing", so a tap while the dialog is open does nothing.
        // A closed dialog is built again on each call.
        if (clearPresetDialog == null || (clearPresetDialog != null && !clearPresetDialog.isShowing())) {
            final BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
            clearPresetDialog = createContentDialog(getString(R.string.preset_clear), getString(R.string.preset_clear_dialog_text),
                    new DialogOption(R.string.yes,
                            (dialog, which) -> confirmClearPresets(controllerService, dialog, which)),
                    new DialogOption(R.string.no,
                            (dialog, which) -> dismissUserPlaylistLimitDialog(dialog, which)));
            clearPresetDialog.show();
        }
    }

    /**
     * Static, and uses the service captured when the dialog was built. Command 55 goes out only if
     * that service has a status; the dialog closes either way.
     */
    private static void confirmClearPresets(BTControllerService controllerService, DialogInterface dialog, int which) {
        if (controllerService != null && controllerService.getConnectedDevice() != null) {
            controllerService.sendSppRequest((byte) controllerService.getConnectedDevice().getCodecType(), 55);
        }
        dialog.dismiss();
    }

    /**
     * Closes the dialog without sending anything.
     */
    private static void dismissUserPlaylistLimitDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    //endregion

    //region signal setting dialog
    private void showSignalSettingDialog() {
        // Same "not showing" guard as the clear dialog. The dialog is built only when the service
        // has a status, which the static mode setters rely on.
        if (signalSettingDialog == null || (signalSettingDialog != null && !signalSettingDialog.isShowing())) {
            final BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
            if (controllerService != null && controllerService.getConnectedDevice() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get(), R.style.Dialog_BTApp);
                View customTitle = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_common_title, null);
                TextView title = (TextView) customTitle.findViewById(R.id.txt_title);
                title.setText(R.string.fm_signal_setting);

                View modeMenu = LayoutInflater.from(activityRef.get()).inflate(R.layout.dialog_fm_signal_setting, null);

                View stereoLayout = modeMenu.findViewById(R.id.layout_fm_stereo);
                final RadioButton btnStereo = (RadioButton) modeMenu.findViewById(R.id.btn_fm_stereo);
                // A tap anywhere on the row sends the mode command. The radio buttons are not
                // checked here; updateFrequencyView checks them later from the device's
                // isFolderFlag.
                stereoLayout.setOnClickListener((view) -> setStereoMode(controllerService, view));

                View monoLayout = modeMenu.findViewById(R.id.layout_fm_mono);
                final RadioButton btnMono = (RadioButton) modeMenu.findViewById(R.id.btn_fm_mono);
                monoLayout.setOnClickListener((view) -> setMonoMode(controllerService, view));

                // The starting check state comes from the device, with exactly one of the two
                // buttons checked.
                if (controllerService.getConnectedDevice().isFolderFlag()) {
                    btnStereo.setChecked(true);
                    btnMono.setChecked(false);
                } else {
                    btnStereo.setChecked(false);
                    btnMono.setChecked(true);
                }

                builder.setCustomTitle(customTitle)
                        .setView(modeMenu)
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                signalSettingDialog = builder.create();
                signalSettingDialog.show();
            }
        }
    }

    /**
     * Sends command 53 with 0 for the current function; the mono setter below sends 1. Uses the
     * service captured when the dialog was built.
     */
    private static void setStereoMode(BTControllerService controllerService, View v) {
        controllerService.sendSppCommand((byte) controllerService.getConnectedDevice().getCodecType(), 53, 0);
    }

    private static void setMonoMode(BTControllerService controllerService, View v) {
        controllerService.sendSppCommand((byte) controllerService.getConnectedDevice().getCodecType(), 53, 1);
    }
    //endregion

    //region LongPress related
    private void startLongPress(int delayTime, int direction) {
        longPressFired = false;
        if (longPressRunnable == null) {
            longPressRunnable = new LongPressRunnable(direction);
        }
        fragmentHandler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout() - delayTime);
    }

    /**
     * Acts only if a long press was scheduled. It removes the runnable and clears the highlight on
     * both button sets. When fromTouch is true, it sends 18 for direction 0 or 16 for direction 1.
     * Short taps pass false, so no command goes out for a seek that never started.
     */
    private void finishSeek(int direction, boolean fromTouch) {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        if (longPressRunnable != null) {
            fragmentHandler.removeCallbacks(longPressRunnable);
            longPressRunnable = null;
            for (Button button : preButtons) {
                if (button != null) {
                    button.setSelected(false);
                }
            }
            for (Button button : nextButtons) {
                if (button != null) {
                    button.setSelected(false);
                }
            }
            switch (direction) {
                case 0: {
                    if (fromTouch && controllerService != null && controllerService.getConnectedDevice() != null) {
                        controllerService.sendSppRequest((byte) controllerService.getConnectedDevice().getCodecType(), 18);
                    }
                    break;
                }

                case 1: {
                    if (fromTouch && controllerService != null && controllerService.getConnectedDevice() != null) {
                        controllerService.sendSppRequest((byte) controllerService.getConnectedDevice().getCodecType(), 16);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds one page per title and tags each with its Integer position so the fragment can find
     * it with findViewWithTag. The same positions index preButtons and nextButtons.
     */
    private class RadioPagerAdapter extends PagerAdapter {
        private String[] titles;
        private final LayoutInflater inflater;

        public RadioPagerAdapter(Activity parent, String[] titles) {
            this.inflater = LayoutInflater.from(parent);
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return titles.length;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public boolean isViewFromObject(View object, Object view) {
            return object == view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            View root = (View) view;
            ((ViewPager) container).removeView(root);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged instantiate the pages again.
            // instantiateItem then reuses each tagged view instead of inflating a new one.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View root;

            // A view with this tag that is already in the container is removed and added again,
            // keeping its listeners. Only a new view is inflated, wired and filled.
            root = container.findViewWithTag(position);
            if (root == null) {
                root = inflater.inflate(R.layout.fragment_radio_viewpager, container, false);
                root.setTag(position);

                preButtons[position] = (Button) root.findViewById(R.id.radio_pre_button);
                preButtons[position].setOnTouchListener(preTouchListener);
                // The touch listeners consume every event, so these click handlers don't run from
                // a finger tap. They handle clicks performed another way, such as through
                // accessibility.
                preButtons[position].setOnClickListener((view) -> playPreviousTrack(view));

                nextButtons[position] = (Button) root.findViewById(R.id.radio_next_button);
                nextButtons[position].setOnTouchListener(nextTouchListener);
                nextButtons[position].setOnClickListener((view) -> playNextTrack(view));

                updateFrequencyView(root);
            } else {
                container.removeView(root);
            }

            container.addView(root);

            return root;
        }

        private void playNextTrack(View view) {
            BasePlaybackService playbackService = LgxBoomBaseActivity.getPlaybackService();
            if (playbackService != null) {
                // handleNext(true) is tried first, and playNext runs only when it returns false. A
                // short tap in the touch path does the same.
                if (!playbackService.skipTrack(true)) {
                    playbackService.stop();
                }
            }
        }

        private void playPreviousTrack(View view) {
            BasePlaybackService playbackService = LgxBoomBaseActivity.getPlaybackService();
            if (playbackService != null) {
                playbackService.playPrevious();
            }
        }
    }

    /**
     * Sends the band for the chosen page. In user mode, page 0 sends 129 and page 1 sends 130,
     * whose low eight bits match -127 and -126. Outside user mode nothing is sent yet: the band
     * goes into pendingBand, loaded and selectedIndex 1 are set, and the connection check starts
     * so that message 77 can finish the switch. The chosen tab is then made bold.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
            if (controllerService == null) {
                return;
            }

            if (controllerService.getConnectedDevice() != null) switch (position) {
                case 0: {
                    if (!controllerService.getConnectedDevice().isConnected()) {
                        loaded = true;
                        selectedIndex = 1;
                        pendingBand = -127;
                        startBluetoothConnectionCheck();
                        break;
                    }
                    controllerService.sendSppCommand((byte) 0, 0x01,
                            129);
                    break;
                }
                case 1: {
                    if (!controllerService.getConnectedDevice().isConnected()) {
                        loaded = true;
                        selectedIndex = 1;
                        pendingBand = -126;
                        startBluetoothConnectionCheck();
                        break;
                    }
                    controllerService.sendSppCommand((byte) 0, 0x01,
                            130);
                    break;
                }
            }

            for(int i=0; i<adapter.getCount(); i++){
                TextView tv = (TextView) ((LinearLayout)tabStrip.getChildAt(0)).getChildAt(i);
                if(i!=position) {
                    AppUtils.setBoldTypeface(tv, false);
                } else {
                    AppUtils.setBoldTypeface(tv, true);
                }
            }
        }
    };

    /**
     * Handles touch for the previous button. Down records the position, schedules a long press for
     * direction 0 and highlights every previous button. An up before the long press fires cancels
     * it quietly and steps back one track. An up after it fired ends the seek with the stop
     * command.
     */
    private View.OnTouchListener preTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchDownX = event.getX();
                    touchDownY = event.getY();

                    longPressFired = false;
                    startLongPress(-100, 0);

                    for (Button button : preButtons) {
                        if (button != null) {
                            button.setSelected(true);
                        }
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    if (!longPressFired) {
                        finishSeek(0, false);

                        Logger.getInstance().logInfo(1, "prev short click");

                        BasePlaybackService playbackService = LgxBoomBaseActivity.getPlaybackService();
                        if (playbackService != null) {
                            playbackService.playPrevious();
                        }
                        return true;
                    } else {
                        Logger.getInstance().logInfo(1, "prev long click off");
                        finishSeek(0, true);
                        return true;
                    }
                }
                case MotionEvent.ACTION_MOVE: {
                    float currentX = event.getX();
                    float currentY = event.getY();
                    int deltaX = Math.abs((int) (touchDownX - currentX));
                    int deltaY = Math.abs((int) (touchDownY - currentY));

                    // Movement inside touchSlop on both axes is ignored. Beyond that, the case
                    // falls through into ACTION_CANCEL and ends the seek as a touch stop. For
                    // example, with a slop of 16, a move of 10 by 20 pixels ends it.
                    if (deltaX < touchSlop && deltaY < touchSlop) {
                        return true;
                    }
                }
                case MotionEvent.ACTION_CANCEL: {
                    finishSeek(0, true);
                    return true;
                }
            }
            return true;
        }
    };

    /**
     * Mirrors preTouchListener for direction 1, but steps to the next track on a short tap.
     */
    private View.OnTouchListener nextTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchDownX = event.getX();
                    touchDownY = event.getY();

                    longPressFired = false;
                    startLongPress(-100, 1);

                    for (Button button : nextButtons) {
                        if (button != null) {
                            button.setSelected(true);
                        }
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    if (!longPressFired) {
                        finishSeek(1, false);

                        Logger.getInstance().logInfo(1, "prev short click");
                        BasePlaybackService playbackService = LgxBoomBaseActivity.getPlaybackService();
                        if (playbackService != null) {
                            // A short next tap calls handleNext(true) first, and playNext only
                            // when it returns false.
                            if (!playbackService.skipTrack(true)) {
                                playbackService.stop();
                            }
                        }
                        return true;
                    } else {
                        Logger.getInstance().logInfo(1, "prev long click off");
                        finishSeek(1, true);
                        return true;
                    }
                }
                case MotionEvent.ACTION_MOVE: {
                    float currentX = event.getX();
                    float currentY = event.getY();
                    int deltaX = Math.abs((int) (touchDownX - currentX));
                    int deltaY = Math.abs((int) (touchDownY - currentY));

                    // Same slop test as the previous button. Larger moves fall through into
                    // ACTION_CANCEL and send direction 1's stop command.
                    if (deltaX < touchSlop && deltaY < touchSlop) {
                        return true;
                    }
                }
                case MotionEvent.ACTION_CANCEL: {
                    finishSeek(1, true);
                    return true;
                }
            }
            return true;
        }
    };

    /**
     * Posted on fragmentHandler by startLongPress. Its direction is fixed when it is created.
     */
    class LongPressRunnable implements Runnable {
        private int direction;

        public LongPressRunnable(int direction) {
            this.direction = direction;
        }

        @Override
        public void run() {
            // seekLongPress always returns true, so running this always marks the long press as
            // fired.
            if (seekLongPress(direction)) {
                longPressFired = true;
            }
        }
    }

    /**
     * Direction 1 sends 15 and direction 0 sends 17 for the current function. Nothing is sent when
     * the function is 7, when the status is missing, or for any other direction. It returns true
     * in every case, so longPressFired is set even when no command went out, and the next up still
     * sends the stop command.
     */
    public boolean seekLongPress(int direction) {
        BTControllerService controllerService = LgxBoomBaseActivity.getBluetoothService();
        switch (direction) {
            case 1: {
                if (controllerService != null && controllerService.getConnectedDevice() != null && controllerService.getConnectedDevice().getCodecType() != 7) {
                    controllerService.sendSppRequest((byte) controllerService.getConnectedDevice().getCodecType(), 15);
                }
                break;
            }
            case 0: {
                if (controllerService != null && controllerService.getConnectedDevice() != null && controllerService.getConnectedDevice().getCodecType() != 7) {
                    controllerService.sendSppRequest((byte) controllerService.getConnectedDevice().getCodecType(), 17);
                }
                break;
            }
        }

        Logger.getInstance().logInfo(1, "prev long click");
        return true;
    }
    //endregion
}
