/*
 * Drives a shared jukebox playlist on the connected Bluetooth speaker by sending SPP packets in
 * command group 62 and rebuilding the local list from the device's juke tracks whenever
 * dispatchMessage receives list or entry updates. Editing follows a handshake: a button sets
 * pendingAction, requestEditMode sends the edit request every second, and the reply arrives as
 * message 101, whose result 0 runs the pending action while 0xff or 1 shows a busy toast.
 * playlistItems is the same list object the adapter renders; enterEditMode copies it into
 * itemsBackup so that exitEditMode and the remove action can diff the two and send only the
 * changed range. A two-step coach mark overlay is built once the first layout pass finishes. The
 * volume buttons use touch listeners that schedule a long-press runnable, which starts a
 * SeekRunnable that keeps stepping the volume until cancelLongPress clears the device's repeat
 * flag.
 */
package com.lge.media.lgxboom.device.multijukebox;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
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
import com.lge.media.lgxboom.coachmark.SingleItemHighlight;
import com.lge.media.lgxboom.log.Logger;
import com.lge.media.lgxboom.model.MediaItem;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.MusicLibraryAddActivity;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.playback.PlaybackListener;
import com.lge.media.lgxboom.util.AppUtils;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MultiJukeBoxFragment extends BaseMusicFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MessageListener {

    /**
     * ButterKnife binding created in onCreateView and released in onDestroyView, after the coach
     * mark layout listener has been removed.
     */
    Unbinder unbinder;

    /**
     * The edit bar (layoutMultiJukeBoxAdd) and the normal header (layoutMultiJukeBoxHead) are
     * shown one at a time: enterEditMode shows the edit bar and exitEditMode shows the header. The
     * count text and the check-all box below them reflect how many rows are selected.
     */
    @BindView(R.id.mjukebox_add) View layoutMultiJukeBoxAdd;
    @BindView(R.id.mjukebox_header) View layoutMultiJukeBoxHead;
    @BindView(R.id.txt_num_checkitem) TextView txtViewNumCheckItem;
    @BindView(R.id.all_check) CheckBox checkAllItem;

    /**
     * Root view inflated in onCreateView. Its ViewTreeObserver holds coachMarkLayoutListener until
     * removeLayoutListener takes it off in onDestroyView.
     */
    private View contentView3;
    /**
     * A new menu is created on every row click in onClick. reloadPlaylist dismisses it so that a
     * menu opened for a row does not stay open after the rows have been rebuilt.
     */
    protected PopupMenu popupMenu = null;
    /**
     * Row index read from the clicked view's position tag, or -1 when the tag is missing.
     * onMenuItemClick checks it, and the remove action (pendingAction 2) later takes that row out
     * of playlistItems.
     */
    protected int selectedPosition = -1;
    /**
     * Long-press state shared by both volume touch listeners: the touch-down coordinates, the
     * scaled slop taken in onAttach, whether the delayed runnable has fired, and the runnable
     * itself. Because the fields are shared, only one button press is tracked at a time.
     */
    private int touchSlop;
    private float touchDownX = 0;
    private float touchDownY = 0;
    private boolean longPressTriggered;
    private LongPressRunnable pendingLongPress;

    /**
     * Drag-sort list whose drag handle, drop listener and click listeners are wired in
     * onCreateView.
     */
    private DragSortListView songList;

    /**
     * The adapter is built on this same playlistItems instance, so any mutation followed by
     * notifyDataSetChanged redraws the rows. itemsBackup holds the list as it was when editing
     * began, for the range diff.
     */
    private MultiJukeBoxAdapter adapter = null;
    private List<MultiJukeboxInfo> playlistItems = new ArrayList<MultiJukeboxInfo>();
    private List<MultiJukeboxInfo> itemsBackup = new ArrayList<MultiJukeboxInfo>();
    /**
     * True between enterEditMode and exitEditMode. While it is set, row taps toggle selection
     * instead of starting playback, and long clicks are refused.
     */
    boolean editMode;
    private TextView connectedUsersText;
    private ImageButton addPlaylistButton;
    private ImageButton editPlaylistButton;
    private TextView newPlaylistText;

    private ImageButton playPauseButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private TextView playTimeText;
    private TextView durationText;
    private SeekBar volumeBar;
    private ImageButton muteButton;
    private LinearLayout volumeButtonLayout;
    private TextView volumeText;
    private ImageButton volumeMinusButton;
    private ImageButton volumePlusButton;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    /**
     * Sender thread started for message 98 with arg1 0. Before a replacement is created, the old
     * thread is asked to stop by clearing its running flag, and onDetach does the same.
     */
    private MultiJukeBoxSender workerThread = null;
    /**
     * Action to run once the speaker grants edit mode: 0 adds songs, 1 starts editing, 2 removes
     * the menu row, 3 empties the playlist, and -1 means none. The 101 handler resets it to -1 on
     * every reply.
     */
    private int pendingAction = -1;
    /**
     * Snapshot of the device's juke entries taken on the last message 100. It is compared with the
     * device to find an entry that has left, and onResume compares names against it.
     */
    private List<JukeboxEntry> devices = new ArrayList<JukeboxEntry>();

    /**
     * showCoachMarks decides whether the steps may be shown. showCoachMarkAgain mirrors the skip
     * checkbox, and when it is true at the end the tutorial preference is switched off.
     * coachMarkLayoutPending blocks onStart and refreshCoachMarks until the first global layout.
     */
    private boolean showCoachMarks;
    private boolean showCoachMarkAgain = true;
    private boolean coachMarkLayoutPending = false;

    /**
     * The overlay is null whenever it is not on screen. coachMarkStep is the index of the current
     * step, where 2 or more means finished or skipped. coachMarkPositioned lets onGlobalLayout
     * show a step once the overlay has a height.
     */
    private CoachMarkOverlay coachMarkView;
    private int coachMarkStep;
    private List<CoachMarkStep> coachMarkSteps;
    private boolean coachMarkPositioned;

    /**
     * Reorders only the local list, and only while a speaker is connected; no packet is sent here.
     * The move reaches the speaker only if exitEditMode later finds that range differing from
     * itemsBackup.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {

            BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();
            if (bts != null && bts.getConnectedDevice() != null) {
                // Dropping a row back onto its own slot changes nothing, so the redraw is skipped.
                if (from == to)
                    return;

                // Remove, then insert at the target. With [A,B,C], moving 0 to 2 removes A to give
                // [B,C], then adding at 2 gives [B,C,A]. The items' index fields are not
                // renumbered here; exitEditMode renumbers them before diffing.
                MultiJukeboxInfo item = playlistItems.remove(from);
                playlistItems.add(to, item);

                adapter.notifyDataSetChanged();
            }
        }

    };

    /**
     * Asks the speaker for the playlist with the two-byte payload {1,0}. onResume calls this only
     * when the list is neither being received nor complete.
     */
    private void requestPlaylist() {
        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();
        if (bts != null && bts.getConnectedDevice() != null) {
            bts.sendSppData(bts.getConnectedDevice().getCodecType(), 62, 2, new byte[] {1, 0});
        }
    }

    /**
     * Shows the loading dialog and replaces the shared dismiss timer with one that runs closeTask
     * at once and then every 1000 ms. The speaker's answer arrives as message 101, whose handler
     * cancels this timer.
     */
    private void requestEditMode() {
        activityRef.get().showLoadingDialog(false);

        // repeats the request every second and reports a failure after five tries
        TimerTask closeTask = new TimerTask() {
            // Counts the sends. Runs with counts 0 to 4 each send {6,1}, so five requests go out.
            // The sixth run, about five seconds after the start, reports the timeout instead.
            int executeCount = 0;

            @Override
            public void run() {
                final BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();
                if (bts == null)
                    return;

                // After five unanswered sends, the task stops the timer and posts message 101 with
                // arg1 255. That value reaches the 0xff branch of dispatchMessage, which shows the
                // busy toast and clears the reset-pending flag.
                if (this.executeCount > 4) {
                    LgxBoomBaseActivity.cancelDismissTimer();
                    Logger.getInstance().logInfo(1, "Multi Juke Box Edit Mode Request : NO RESPONSE");
                    Message msg = fragmentHandler.obtainMessage(101, 255, 0);
                    fragmentHandler.sendMessage(msg);
                } else {
                    this.executeCount++;
                    // A speaker gone meanwhile is asked nothing; the tries still run out.
                    if (bts.getConnectedDevice() == null)
                        return;
                    // The reset-pending flag is set again before every retry. The busy branch of
                    // message 101 clears it.
                    bts.getConnectedDevice().setListResetPending(true);
                    bts.sendSppData(bts.getConnectedDevice().getCodecType(), 62, 2, new byte[] {6, 1});
                }
            }
        };
        // Cancels any earlier timer before creating a new one, so only one request loop runs at a
        // time.
        LgxBoomBaseActivity.cancelDismissTimer();
        LgxBoomBaseActivity.setDismissTimer(new Timer());
        LgxBoomBaseActivity.getDismissTimer().schedule(closeTask, 0, 1000L);
    }

    /**
     * Sends this phone's identity to the speaker. The packet is p[0..2] = {2,1,0xff}, p[3..8] the
     * six address bytes, p[9] the saved icon, p[10] = 1, p[11] the name length, and the name bytes
     * from p[12]. An 8-byte name gives a 20-byte packet.
     */
    private void sendDeviceInfo() {
        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();

        if (bts != null && bts.getConnectedDevice() != null) {
            // Nothing is sent when the local adapter reports no name.
            if (bts.getBluetoothAdapter().getName() == null) return;
            int sizedeviceName = 0;

            // The name is encoded and capped at 20 bytes, so its length fits the single byte p[11]
            // and the packet is at most 32 bytes long.
            byte[] bytedeviceName = AppUtils.truncateUnicodeBytes(bts.getBluetoothAdapter().getName(), "unicode", 20);
            sizedeviceName = bytedeviceName.length;

            int dataLength = 12 + bytedeviceName.length;

            byte[] p = new byte[dataLength];
            p[0] = 2;
            p[1] = 1;
            p[2] = (byte) 0xff;

            // packs each hex pair of the address ("XX:XX:...") into one byte
            int index = 0;
            // Parses an address of the form "XX:XX:XX:XX:XX:XX". Each pass reads two hex
            // characters and then skips the colon, reading offsets 0, 3, 6 and so on up to 16, so
            // the address must be at least 17 characters long.
            for (int i = 0; i < 6; i++) {

                if (bts.getConnectedDevice().getVirtualAddress().charAt(index) >= 0x30
                        && bts.getConnectedDevice().getVirtualAddress().charAt(index) <= 0x39) {
                    // High nibble. A digit maps by subtracting '0', and a letter maps as uppercase
                    // A–F with A becoming 10. For "1A", '1' gives 1<<4 = 0x10.
                    p[3 + i] = (byte) (((bts.getConnectedDevice().getVirtualAddress().charAt(index) - 48) << 4));
                } else {
                    p[3 + i] = (byte) (((bts.getConnectedDevice().getVirtualAddress().charAt(index) - 65 + 10) << 4));
                }

                if (bts.getConnectedDevice().getVirtualAddress().charAt(index + 1) >= 0x30
                        && bts.getConnectedDevice().getVirtualAddress().charAt(index + 1) <= 0x39) {
                    // Low nibble is added to the high one. The 'A' of "1A" gives 10, so the byte
                    // becomes 0x1A.
                    p[3 + i] += (byte) (((bts.getConnectedDevice().getVirtualAddress().charAt(index + 1) - 48)));
                } else {
                    p[3 + i] += (byte) (((bts.getConnectedDevice().getVirtualAddress().charAt(index + 1) - 65 + 10)));
                }
                // Advances past the two hex digits and the separator.
                index += 3;
            }

            // Icon choice stored by saveIconSelection, sent as 0 when it has never been saved.
            p[9] = (byte) prefs.getInt("icon_save_key",
                    0);
            p[10] = 0x01;
            p[11] = (byte) sizedeviceName;
            for (int s = 12; s < 12 + bytedeviceName.length; s++) {
                p[s] = bytedeviceName[s - 12];
            }
            bts.sendSppData(bts.getConnectedDevice().getCodecType(), 62, dataLength, p);
        }
    }

    /**
     * Asks for confirmation before clearing the playlist. OK goes to onNewPlaylistConfirmed, which
     * starts the edit handshake with pendingAction 3; Cancel only dismisses the dialog.
     */
    private void showNewPlaylistDialog() {
        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();

        if (bts != null && bts.getConnectedDevice() != null) {
            createContentDialog(
                    getResources().getString(R.string.new_playlist),
                    getResources().getString(
                            R.string.dialog_new_playlist_text),
                    new DialogOption(R.string.ok,
                            (dialog, which) -> onNewPlaylistConfirmed(bts, dialog,
                                    which)),
                    new DialogOption(R.string.cancel,
                            (dialog, which) -> dismissUserPlaylistLimitDialog(dialog,
                                    which))).show();
        }
    }

    /**
     * Builds the overlay and its hint views, wires the prev, next, skip and checkbox controls, and
     * fills coachMarkSteps with two steps. The steps position their views from live window
     * coordinates each time they are shown, so they depend on layout having run.
     */
    private void setupCoachMarks() {

        coachMarkView = new CoachMarkOverlay.Builder(getActivity())
                .build();
        // Cleared so that the next global layout with a non-zero overlay height shows the current
        // step.
        coachMarkPositioned = false;

        // Tapping anywhere on the overlay advances one step. Past the last step, showCoachMarkStep
        // tears the overlay down. If the checkbox is still checked, the tutorial preference is
        // then set to false, and the flags are reset.
        coachMarkView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                coachMarkStep++;
                showCoachMarkStep();

                if (coachMarkStep >= coachMarkSteps.size()) {
                    if (showCoachMarkAgain) {
                        prefs.edit().putBoolean("tutorial_mjukebox_on_off", false)
                                .apply();
                    }

                    showCoachMarks = false;
                    showCoachMarkAgain = true;
                }

            }
        });

        // Label placed beside the toolbar's exit button in the first step.
        final View exitView = getActivity().getLayoutInflater().inflate(R.layout.coach_mark_mjukebox_exit, null);
        coachMarkView.addHiddenView(exitView);

        // Two-dot progress indicator, added with a fixed height from resources and placed under
        // the status bar in both steps.
        final View queView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_que_two, null);
        coachMarkView.addSizedHiddenView(-1,
                getResources().getDimensionPixelSize(R.dimen.coach_mark_que_height), queView);

        final View queLayout = queView.findViewById(R.id.coach_mark_que_layout);
        // Accessibility traversal order is chained exit label, then progress indicator, then
        // finish hint, so screen readers read the hints in that sequence.
        queLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {

                super.onInitializeAccessibilityNodeInfo(host, info);

                AccessibilityNodeInfoCompat compat = AccessibilityNodeInfoCompat.wrap(info);
                compat.setTraversalAfter(exitView);
            }
        });

        final ImageView firstCueImage = (ImageView) queView.findViewById(R.id.coach_mark_1st_cue);
        final ImageView secondCueImage = (ImageView) queView.findViewById(R.id.coach_mark_2nd_cue);

        final View finishView = getActivity().getLayoutInflater().inflate(R.layout.coach_mark_mjukebox_finish, null);

        finishView.setAccessibilityDelegate(new View.AccessibilityDelegate() {

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {

                super.onInitializeAccessibilityNodeInfo(host, info);

                AccessibilityNodeInfoCompat compat = AccessibilityNodeInfoCompat.wrap(info);
                compat.setTraversalAfter(queLayout);
            }
        });


        coachMarkView.addHiddenView(finishView);

        final View skipView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_skip_long, null);
        coachMarkView.addSizedHiddenView(-1,
                getResources().getDimensionPixelSize(R.dimen.coach_mark_skip_long_bar_height), skipView);

        final CheckBox skipCheckBox = (CheckBox) skipView.findViewById(R.id.coach_mark_skip_checkbox);
        // The checkbox starts checked because showCoachMarkAgain defaults to true. A checked box
        // at the end means the tutorial is switched off for later visits.
        skipCheckBox.setChecked(showCoachMarkAgain);
        skipCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the field in step with the checkbox, whether the box itself or the
                // surrounding row changed it.
                showCoachMarkAgain = isChecked ? true : false;
            }
        });

        View skipLayout = skipView.findViewById(R.id.coach_mark_skip_layout);

        // Tapping the whole row sets the box to the inverse of showCoachMarkAgain. The change
        // listener above then flips the field.
        skipLayout.setOnClickListener((view) ->
        {
            toggleCoachMarkCheck(skipCheckBox, view);
        });

        skipLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {

                super.onInitializeAccessibilityNodeInfo(host, info);

                // Screen readers hear the label together with the current checked state, because
                // the row, not the box, receives focus.
                info.setContentDescription(getString(R.string.label_coach_mark_do_not_show_again)
                        + ", " + (skipCheckBox.isChecked() ? getString(R.string.label_checked) : getString(R.string.label_unchecked)));
            }
        });

        final TextView skipButton = (TextView) skipView.findViewById(R.id.coach_mark_skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Skip jumps past the end; size + 1 is 3 for two steps. showCoachMarkStep then
                // removes the overlay and the same finishing logic runs, leaving coachMarkStep at
                // 3 so onStart and refreshCoachMarks do not show it again.
                coachMarkStep = coachMarkSteps.size() + 1;
                showCoachMarkStep();

                if (coachMarkStep >= coachMarkSteps.size()) {
                    if (showCoachMarkAgain) {
                        prefs.edit().putBoolean("tutorial_mjukebox_on_off", false)
                                .apply();
                    }

                    showCoachMarks = false;
                    showCoachMarkAgain = true;
                }
            }
        });

        final TextView coachPrevButton = (TextView) skipView.findViewById(R.id.coach_mark_prev_button);
        coachPrevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back never goes below step 0. It re-shows the current step even at 0.
                if (coachMarkStep > 0) {
                    coachMarkStep--;
                }
                showCoachMarkStep();
            }
        });

        final TextView coachNextButton = (TextView) skipView.findViewById(R.id.coach_mark_next_button);
        coachNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same as tapping the overlay. On the last step this button reads "close", so
                // pressing it finishes the tutorial.
                coachMarkStep++;
                showCoachMarkStep();

                if (coachMarkStep >= coachMarkSteps.size()) {
                    if (showCoachMarkAgain) {
                        prefs.edit().putBoolean("tutorial_mjukebox_on_off", false)
                                .apply();
                    }

                    showCoachMarks = false;
                    showCoachMarkAgain = true;
                }
            }
        });

        // Two steps are at indices 0 and 1. A coachMarkStep of 2 or more is the finished state
        // that onStop keeps and that onStart and refreshCoachMarks check.
        coachMarkSteps = new ArrayList<CoachMarkStep>();

        // First step. It highlights nothing, because the target list is empty, and places the
        // finish hint under the exit button, the exit label at the toolbar's left edge, the skip
        // bar at the bottom, and the first progress dot as focused.
        CoachMarkStep coachMarkStep0 = new CoachMarkStep() {

            @Override
            @TargetApi(11)
            public void show() {
                coachMarkView.hideAll();

                List<CoachMarkTarget> targets = new ArrayList<CoachMarkTarget>();

                View exitButton = ((LgxBoomBaseActivity) activityRef.get()).findViewById(R.id.exit);
                if (exitButton != null) {
                    int[] location = new int[2];
                    exitButton.getLocationInWindow(location);
                    // Right-aligns the finish hint with the exit button, clamped to 0. With the
                    // button at x = 20, width 48, and a hint width of 100, 20 + 48 − 100 = −32 is
                    // clamped to 0.
                    coachMarkView.setViewPosition(finishView,
                            (location[0] + exitButton.getWidth() - getResources().getDimensionPixelSize(R.dimen.coach_mark_mjukebox_finish_width) < 0) ? 0 :
                                    (location[0] + exitButton.getWidth() - getResources().getDimensionPixelSize(R.dimen.coach_mark_mjukebox_finish_width)),
                            location[1]);
                    finishView.setVisibility(View.VISIBLE);
                } else {
                    finishView.setVisibility(View.INVISIBLE);
                    // A missing anchor hides the hint and clears coachMarkPositioned, so the next
                    // layout pass shows the step again and retries the placement.
                    coachMarkPositioned = false;
                }


                FragmentActivity activity = getActivity();
                if (activity instanceof LgxBoomBaseActivity) {

                    Toolbar toolbar = ((LgxBoomBaseActivity) activity).getToolbar();

                    if (toolbar != null && exitButton != null) {
                        int toolbarLeft[] = {0, 0};
                        toolbar.getLocationInWindow(toolbarLeft);

                        int exitTop[] = {0, 0};
                        exitButton.getLocationInWindow(exitTop);

                        coachMarkView.setViewPosition(exitView, toolbarLeft[0], exitTop[1]);
                        exitView.setVisibility(View.VISIBLE);
                    } else {
                        exitView.setVisibility(View.INVISIBLE);
                        coachMarkPositioned = false;
                    }
                }

                coachMarkView.setTargets(targets);

                // When the overlay extends under a visible navigation bar, the skip bar is lifted
                // by the bar's height so it stays tappable. Otherwise it sits flush with the
                // overlay's bottom.
                if (!AppUtils.isViewAboveNavigationBar(activityRef.get(), coachMarkView) &&
                        ((LgxBoomBaseActivity) activityRef.get()).isNavigationVisible()) {
                    coachMarkView.setViewPosition(skipView, 0, coachMarkView.getHeight() - skipView.getHeight() -
                            AppUtils.getNavigationBarHeight(activityRef.get()));
                } else {
                    coachMarkView.setViewPosition(skipView, 0, coachMarkView.getHeight() -
                            skipView.getHeight());
                }

                skipView.setVisibility(View.VISIBLE);
                coachNextButton.setText(R.string.coach_mark_next);
                skipButton.setVisibility(View.VISIBLE);
                coachPrevButton.setVisibility(View.GONE);
                coachNextButton.setVisibility(View.VISIBLE);

                coachMarkView.setViewPosition(queView, 0, AppUtils.getStatusBarHeight(activityRef.get()));
                // Announces the position as part of 2, using coachMarkStep + 1, for example step 1
                // of 2.
                queLayout.setContentDescription(getString(R.string.label_coach_mark_que, 2, coachMarkStep + 1));

                firstCueImage.setImageResource(R.drawable.bt_img_coachmark_navi_foc);
                secondCueImage.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                queView.setVisibility(View.VISIBLE);
            }
        };

        coachMarkSteps.add(coachMarkStep0);

        final View newPlaylistView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_mjukebox_new_playlist, null);
        coachMarkView.addHiddenView(newPlaylistView);

        final View addSongView = activityRef.get().getLayoutInflater().inflate(R.layout.coach_mark_mjukebox_add_song, null);
        coachMarkView.addHiddenView(addSongView);

        // Second step. It highlights the new-playlist text, places its hint just below it, and
        // puts the add-song hint near the add button. Next becomes "close", skip is hidden and
        // back is shown.
        CoachMarkStep coachMarkStep2 = new CoachMarkStep() {

            @Override
            public void show() {
                coachMarkView.hideAll();

                List<CoachMarkTarget> targets = new ArrayList<CoachMarkTarget>();

                if (newPlaylistText != null) {
                    targets.add(new SingleItemHighlight(newPlaylistText));

                    int[] location = new int[2];

                    newPlaylistText.getLocationInWindow(location);
                    // The hint starts a margin to the left of the text's window x and sits
                    // directly under the text's bottom edge.
                    coachMarkView.setViewPosition(newPlaylistView,
                            location[0] - getResources().getDimensionPixelSize(R.dimen.coach_mark_mjukebox_new_playlist_btn_left_margin),
                            location[1] + newPlaylistText.getHeight());

                    newPlaylistView.setVisibility(View.VISIBLE);
                } else {
                    newPlaylistView.setVisibility(View.INVISIBLE);
                    coachMarkPositioned = false;
                }

                if (addPlaylistButton != null) {
                    int[] location = new int[2];

                    addPlaylistButton.getLocationInWindow(location);
                    // x is the button's x plus the right margin minus the hint's width, clamped at
                    // 0; y is lifted above the button by a fixed difference.
                    coachMarkView.setViewPosition(addSongView,
                            (location[0] + getResources().getDimensionPixelSize(R.dimen.coach_mark_mjukebox_add_song_right_margin) - getResources().getDimensionPixelSize(R.dimen.coach_mark_mjukebox_add_song_width) < 0) ? 0 :
                                    (location[0] + getResources().getDimensionPixelSize(R.dimen.coach_mark_mjukebox_add_song_right_margin) - getResources().getDimensionPixelSize(R.dimen.coach_mark_mjukebox_add_song_width)),
                            location[1] - getResources().getDimensionPixelSize(R.dimen.coach_mark_mjukebox_add_song_btn_diff_height));

                    addSongView.setVisibility(View.VISIBLE);
                } else {
                    addSongView.setVisibility(View.INVISIBLE);
                    coachMarkPositioned = false;
                }

                coachMarkView.setTargets(targets);

                if (!AppUtils.isViewAboveNavigationBar(activityRef.get(), coachMarkView) &&
                        ((LgxBoomBaseActivity) activityRef.get()).isNavigationVisible()) {
                    coachMarkView.setViewPosition(skipView, 0, coachMarkView.getHeight() - skipView.getHeight() -
                            AppUtils.getNavigationBarHeight(activityRef.get()));
                } else {
                    coachMarkView.setViewPosition(skipView, 0, coachMarkView.getHeight() -
                            skipView.getHeight());
                }

                skipView.setVisibility(View.VISIBLE);
                // Last step: the next button finishes the tutorial, so skip is pointless and back
                // is offered instead.
                coachNextButton.setText(R.string.coach_mark_close);
                skipButton.setVisibility(View.GONE);
                coachPrevButton.setVisibility(View.VISIBLE);
                coachNextButton.setVisibility(View.VISIBLE);

                coachMarkView.setViewPosition(queView, 0, AppUtils.getStatusBarHeight(activityRef.get()));
                queLayout.setContentDescription(getString(R.string.label_coach_mark_que, 2, coachMarkStep + 1));

                firstCueImage.setImageResource(R.drawable.bt_img_coachmark_navi_nor);
                secondCueImage.setImageResource(R.drawable.bt_img_coachmark_navi_foc);
                queView.setVisibility(View.VISIBLE);
            }
        };

        coachMarkSteps.add(coachMarkStep2);
    }

    /**
     * Does nothing unless coach marks are enabled. For an index in range it shows that step and
     * hides the panel chrome. Past the end it detaches the overlay, restores the chrome and drops
     * the view, so a later refresh rebuilds it from scratch.
     */
    private void showCoachMarkStep() {

        if (showCoachMarks) {
            if (coachMarkSteps.size() > coachMarkStep) {
                coachMarkSteps.get(coachMarkStep).show();
                if (activityRef != null && activityRef.get() != null)
                    activityRef.get().setPanelChromeVisible(false);
            } else {
                if (coachMarkView != null) {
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
    }

    /**
     * Shows the number of connected users. The plural description is used for more than one; the
     * singular one is used for 0 and 1.
     */
    private void updateConnectedUsers() {
        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();

        if (bts != null && bts.getConnectedDevice() != null) {
            connectedUsersText.setText(String.valueOf(bts.getConnectedDevice().getJukeEntryCount()));

            if (bts.getConnectedDevice().getJukeEntryCount() > 1) {
                connectedUsersText.setContentDescription(getString(R.string.label_multi_juke_box_users_num, bts.getConnectedDevice().getJukeEntryCount()));
            } else {
                connectedUsersText.setContentDescription(getString(R.string.label_multi_juke_box_user_num, bts.getConnectedDevice().getJukeEntryCount()));
            }
        }
    }

    /**
     * Schedules the long-press runnable for the volume buttons. Both touch listeners pass −100, so
     * it fires 100 ms after the system long-press timeout; a 500 ms timeout gives 600 ms. If a
     * runnable is still stored, it is reposted with the action it was created with.
     */
    private void scheduleLongPress(int delay, int action) {
        longPressTriggered = false;

        if (pendingLongPress == null) {
            pendingLongPress = new LongPressRunnable(action);
        }

        fragmentHandler.postDelayed(pendingLongPress,
                ViewConfiguration.getLongPressTimeout() - delay);
    }

    /**
     * Runs only while a runnable is stored. That includes one that has already fired, because the
     * field is not cleared when it runs. Removing it and clearing the device's repeat flag for
     * actions 2 and 3 ends SeekRunnable's loop, and both buttons lose their pressed look.
     */
    private void cancelLongPress(int action, boolean pressedState) {
        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();

        if (pendingLongPress != null) {
            fragmentHandler.removeCallbacks(pendingLongPress);
            pendingLongPress = null;

            switch (action) {
                case 2:
                case 3:
                    if (bts != null && bts.getConnectedDevice() != null) {
                        bts.getConnectedDevice().setRepeatSeek(false);
                    }
                    break;
            }

            volumePlusButton.setSelected(false);
            volumeMinusButton.setSelected(false);
        }
    }

    /**
     * Cancel handler for the new-playlist dialog; it only closes the dialog.
     */
    private static void dismissUserPlaylistLimitDialog(DialogInterface dialog,
                                                       int which) {
        dialog.dismiss();
    }

    /**
     * Factory with no arguments; the fragment needs no bundle because it reads all state from the
     * Bluetooth service and preferences.
     */
    public static MultiJukeBoxFragment newInstance() {
        MultiJukeBoxFragment fragment = new MultiJukeBoxFragment();

        return fragment;
    }

    /**
     * One volume step up, reached through the button's click listener. A muted speaker is only
     * unmuted. Otherwise the level rises by 1 and is capped at the device maximum, and the
     * announced value is the computed one.
     */
    private void onVolumePlusClick(View v) {
        BasePlaybackService bps = LgxBoomBaseActivity.getPlaybackService();
        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();

        if (bts != null && bts.getConnectedDevice() != null) {
            if (BasePlaybackService.isMuted()) {
                bps.toggleMute();
                v.setContentDescription(getString(R.string.label_volume_feedback, bts.getConnectedDevice().getVolumeLevel()));
            } else {
                int volume = bts.getConnectedDevice().getVolumeLevel() + 1;
                if (volume > bts.getConnectedDevice().getMaxVolume()) {
                    bps.setVolume(bts.getConnectedDevice().getMaxVolume());
                } else {
                    bps.setVolume(volume);
                }
                v.setContentDescription(getString(R.string.label_volume_feedback,
                        volume));
            }
        }
    }

    /**
     * One volume step down. A muted speaker is only unmuted; otherwise the level falls by 1 and is
     * floored at 0.
     */
    private void onVolumeMinusClick(View v) {
        BasePlaybackService bps = LgxBoomBaseActivity.getPlaybackService();
        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();

        if (bts != null && bts.getConnectedDevice() != null) {
            if (BasePlaybackService.isMuted()) {
                bps.toggleMute();
                v.setContentDescription(getString(R.string.label_volume_feedback, bts.getConnectedDevice().getVolumeLevel()));
            } else {
                int volume = bts.getConnectedDevice().getVolumeLevel() - 1;
                if (volume < 0) {
                    bps.setVolume(0);
                } else {
                    bps.setVolume(volume);
                }
                v.setContentDescription(getString(R.string.label_volume_feedback,
                        volume));
            }
        }
    }

    /**
     * Sets the box to the opposite of showCoachMarkAgain. The box's change listener then updates
     * the field, so the two stay equal.
     */
    private void toggleCoachMarkCheck(CheckBox checkBox, View view) {
        checkBox.setChecked(showCoachMarkAgain ? false : true);
    }

    /**
     * Starts the edit handshake with pendingAction 3 while a device is connected. The dialog is
     * closed either way.
     */
    private void onNewPlaylistConfirmed(BTControllerService bts,
                                        DialogInterface dialog, int which) {
        if (bts != null && bts.getConnectedDevice() != null) {
            pendingAction = 3;
            requestEditMode();
        }

        dialog.dismiss();
    }

    /**
     * Returns null for an index at or past the end. A negative index is not guarded here, so
     * onMenuItemClick checks selectedPosition >= 0 before calling it.
     */
    private MultiJukeboxInfo getItemAt(int index) {
        if (playlistItems != null && index < playlistItems.size())
            return playlistItems.get(index);
        else
            return null;
    }

    /**
     * Walks with an iterator while counting the original positions, so that each removal does not
     * shift the indexes still to be tested. Then it renumbers the survivors. Removing {1,3} from
     * [A,B,C,D] leaves [A,C] with index fields 0 and 1.
     */
    private void removeItemsByIndex(List<Integer> indexes) {
        Iterator<MultiJukeboxInfo> it = playlistItems.iterator();
        int idx = 0;

        while (it.hasNext()) {
            it.next();

            if (indexes.contains(idx))
                it.remove();

            idx++;
        }

        for (idx = 0; idx < playlistItems.size(); idx++) {
            playlistItems.get(idx).index = idx;
        }
    }

    /**
     * API 16 renamed the removal method; the older name is used below that level.
     */
    private void removeLayoutListener() {
        if (Build.VERSION.SDK_INT >= 16) {
            contentView3.getViewTreeObserver().removeOnGlobalLayoutListener(
                    coachMarkLayoutListener);
        } else {
            contentView3.getViewTreeObserver().removeGlobalOnLayoutListener(
                    coachMarkLayoutListener);
        }
    }

    /**
     * Created in onCreateView and kept in a field so that removeLayoutListener can take off the
     * same instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener coachMarkLayoutListener;

    /**
     * Leaving edit mode is what pushes any local changes to the speaker.
     */
    @OnClick
    public void OnClickAddDone() {
        exitEditMode();
    }

    /**
     * If every row is already selected, all are cleared; otherwise all are selected. An empty list
     * leaves isSelectedAll true and so takes the clearing branch, showing 0.
     */
    @OnClick
    public void OnClickAllCheck() {

        boolean isSelectedAll = true;

        for (MultiJukeboxInfo item : this.playlistItems) {
            if (!item.selected) {
                isSelectedAll = false;
                break;
            }
        }

        for (MultiJukeboxInfo item : this.playlistItems) {
            item.selected = !isSelectedAll;

        }
        if(isSelectedAll){
            checkAllItem.setChecked(false);
            txtViewNumCheckItem.setText(String.valueOf(0));
            txtViewNumCheckItem.setContentDescription(getString(R.string.label_num_of_selected_song, 0));
        } else if (this.playlistItems.size() > 0) {
            checkAllItem.setChecked(true);
            txtViewNumCheckItem.setText(String.valueOf(this.playlistItems.size()));

            if (this.playlistItems.size() > 1) {
                txtViewNumCheckItem.setContentDescription(getString(R.string.label_num_of_selected_songs, this.playlistItems.size()));
            } else {
                txtViewNumCheckItem.setContentDescription(getString(R.string.label_num_of_selected_song, this.playlistItems.size()));
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the selected rows locally only; they are sent when edit mode is left.
     */
    @OnClick
    public void OnClickDelete() {
        deleteSelectedItems();
    }

    /**
     * Skipped before the first layout and once the tutorial is finished or skipped, when
     * coachMarkStep is 2 or more. Otherwise it re-reads the preference, builds the overlay if
     * needed and shows the current step.
     */
    @Override
    public void refreshCoachMarks() {
        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();

        if (coachMarkLayoutPending || coachMarkStep >= 2)
            return;

        showCoachMarks = bts != null && bts.getConnectedDevice() != null &&
                prefs.getBoolean("tutorial_mjukebox_on_off", true);

        if (showCoachMarks && coachMarkView == null) {
            setupCoachMarks();
        }

        showCoachMarkStep();
    }

    /**
     * Messages that reach the end of the switch are passed on through postMessage. Codes 104, 98,
     * 100 and 101 return early and are consumed here. If handling throws, the stack trace is
     * printed and the message is still passed on.
     */
    @Override
    public void dispatchMessage(Message msg) {
        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();

        try {
            switch (msg.what) {

                // Going back to the main screen only happens when the home screen is flagged
                // visible and the fragment is still attached.
                case 51:
                    if (LgxBoomBaseActivity.isHomeVisible() && getActivity() != null) {
                        ((LgxBoomBaseActivity) getActivity())
                                .returnToMainActivity();
                    }
                    break;

                case 104:
                    updateNowPlaying();
                    return;

                // Volume changes are redrawn only while a device is connected.
                case 56:
                    if (bts != null && bts.getConnectedDevice() != null) {
                        updateVolumeBar();
                    }
                    break;

                // When the speaker reports a non-zero juke mode, the user is told that the jukebox
                // was closed and this activity finishes.
                case 57:
                    if (bts != null && bts.getConnectedDevice() != null && getActivity() != null
                            && bts.getConnectedDevice().getJukeMode() != 0) {
                        showToastResource(R.string.dialog_mjukebox_force_exit_text);
                        getActivity().finish();
                    }
                    break;

                // arg1 0 starts a sender for arg2. arg1 1 means playlist data arrived: while more
                // is coming the loading dialog stays, and once receiving stops the list is rebuilt
                // and the dialog closed.
                case 98:
                    switch (msg.arg1) {
                        case 0:
                            if (workerThread != null) {
                                workerThread.running = false;
                                workerThread = null;
                            }

                            workerThread = new MultiJukeBoxSender(msg.arg2);
                            workerThread.start();
                            return;

                        case 1:
                            Logger.getInstance().logInfo(2, "MultiJukeBoxFragment, mHandler, MESSAGE_RECEIVED_MJUKEBOX_PLAYLIST ****");
                            if (bts.getConnectedDevice().isListReceiving()) {
                                if (activityRef != null && activityRef.get() != null) {
                                    activityRef.get().showLoadingDialog(false);
                                    Logger.getInstance().logInfo(2, "MultiJukeBoxFragment, mHandler, MESSAGE_RECEIVED_MJUKEBOX_PLAYLIST, showLoadingDialog ****");
                                }
                            } else {
                                reloadPlaylist();
                                if (activityRef != null && activityRef.get() != null) {
                                    Logger.getInstance().logInfo(2, "MultiJukeBoxFragment, mHandler, MESSAGE_RECEIVED_MJUKEBOX_PLAYLIST, closeLoadingDialog ****");
                                    activityRef.get().dismissDialog();
                                }

                            }
                            return;

                        default:
                            return;
                    }

                // Refreshes the player controls. The rows are redrawn only when no playlist send
                // is in progress, so a redraw does not show a list that is half sent.
                case 99:
                    updateNowPlaying();
                    updateRepeatAndShuffle();
                    if (bts != null && bts.getConnectedDevice() != null && !bts.getConnectedDevice().isJukeboxSending())
                        adapter.notifyDataSetChanged();
                    break;

                // Connected users changed. The loop finds entries from the old snapshot that the
                // device no longer has, and the last one found is named in a toast while
                // multi-jukebox mode is on. Then the snapshot is retaken, the count updated, and
                // the list rebuilt unless a send is running.
                case 100:
                    if (bts != null && bts.getConnectedDevice() != null) {
                        JukeboxEntry olderEntry = null;

                        for (JukeboxEntry entry : devices) {
                            if (!bts.getConnectedDevice().hasJukeEntry(entry)) {
                                olderEntry = entry;
                            }
                        }

                        if (olderEntry != null && olderEntry.deviceName != null && !olderEntry.deviceName.isEmpty()) {
                            if (LgxBoomBaseActivity.isMultiJukeboxMode())
                                showToast(getString(R.string.mjukebox_device_exit_toast,
                                        olderEntry.deviceName));
                        }

                        devices.clear();

                        for (int i = 0; i < bts.getConnectedDevice().getJukeEntryCount(); i++) {
                            devices.add(bts.getConnectedDevice().getJukeEntry(i));
                        }

                        updateConnectedUsers();
                        if (!bts.getConnectedDevice().isJukeboxSending()) {
                            reloadPlaylist();
                        }
                    }
                    return;

                // Reply to the edit request. The retry timer is stopped first. 0xff, which is also
                // the local timeout value, and 1 mean busy. 0 runs pendingAction. Any other result
                // runs nothing, but pendingAction is still reset below.
                case 101: {
                    LgxBoomBaseActivity.cancelDismissTimer();
                    int result = msg.arg1;

                    switch (result) {
                        case 0xff:
                        case 1:
                            activityRef.get().dismissDialog();
                            showToastResource(R.string.busy_state);

                            if (bts != null && bts.getConnectedDevice() != null) {
                                bts.getConnectedDevice().setListResetPending(false);
                            }
                            break;

                        case 0:
                            switch (pendingAction) {
                                // Adding songs opens the library picker with request code 28;
                                // onActivityResult sends what was picked.
                                case 0:
                                    activityRef.get().dismissDialog();
                                    LgxBoomBaseActivity.readyFlags().libraryAddMode = true;
                                    LgxBoomBaseActivity.clearPendingTracks();
                                    Intent intent = new Intent(activityRef.get(),
                                            MusicLibraryAddActivity.class);

                                    activityRef.get().startActivityForResult(intent, 28);
                                    break;

                                // Entering edit mode saves the backup that exitEditMode diffs
                                // against.
                                case 1:
                                    activityRef.get().dismissDialog();

                                    enterEditMode();
                                    break;

                                // Removes the menu row locally, then sends the changed range. The
                                // list before removal is kept in itemsBackup for the diff below.
                                case 2:
                                    if (bts != null && bts.getConnectedDevice() != null) {
                                        if (activityRef != null && activityRef.get() != null)
                                            activityRef.get().showLoadingDialog(false);
                                        MultiJukeboxInfo selectedItem = getItemAt(selectedPosition);
                                        itemsBackup.clear();
                                        itemsBackup.addAll(playlistItems);
                                        playlistItems.remove(selectedItem);

                                        int startIndex;
                                        int totalCount;
                                        int endIndex;

                                        // Renumbers, then finds the first index where mediaId or
                                        // duplicateIndex differs from the backup. Removing B from
                                        // [A,B,C,D] gives [A,C,D]: index 1 differs, so startIndex
                                        // = 1, and index 2 also differs, keeping tempEndIndex at
                                        // −1.
                                        if (playlistItems.size() > 0) {
                                            for (int i = 0; i < playlistItems.size(); i++) {
                                                playlistItems.get(i).index = i;
                                            }
                                            int tempEndIndex = -1;
                                            startIndex = -1;
                                            // finds the first run of items that differ from the backup
                                            for (int i = 0; i < playlistItems.size(); i++) {
                                                if (playlistItems.get(i).mediaId != itemsBackup.get(i).mediaId
                                                        || playlistItems.get(i).duplicateIndex != itemsBackup.get(i).duplicateIndex) {
                                                    if (startIndex == -1) {
                                                        startIndex = i;
                                                    } else {
                                                        tempEndIndex = -1;
                                                    }
                                                } else if (startIndex != -1 && tempEndIndex == -1) {
                                                    tempEndIndex = i - 1;
                                                }
                                            }
                                            // Sizes differ after a removal. totalCount = backup
                                            // size − startIndex, and endIndex subtracts the number
                                            // removed. For [A,C,D]: 4 − 1 = 3, then 3 − 1 = 2, so
                                            // the header is {1,4,3,1,2}. Removing the last of
                                            // [A,B,C] finds no difference, sets startIndex = 2 and
                                            // gives {1,4,1,2,0}.
                                            if (playlistItems.size() != itemsBackup.size()) {

                                                if (startIndex == -1) {
                                                    if (playlistItems.size() == 1) {
                                                        startIndex = 1;
                                                    } else {
                                                        startIndex = itemsBackup.size() - (itemsBackup.size() - playlistItems.size());
                                                    }
                                                }
                                                totalCount = itemsBackup.size() - startIndex;
                                                endIndex = totalCount - (itemsBackup.size() - playlistItems.size());
                                            } else if (tempEndIndex != -1) {
                                                totalCount = tempEndIndex - startIndex + 1;
                                                endIndex = totalCount;
                                            } else {
                                                totalCount = -1;
                                                endIndex = -1;
                                            }
                                        } else {
                                            // Removing the only row leaves nothing to compare, so
                                            // the whole backup is covered from index 0 with no
                                            // items. With one row before, this gives {1,4,1,0,0}.
                                            totalCount = itemsBackup.size() - 0;
                                            endIndex = 0;
                                            startIndex = 0;
                                        }

                                        // Sends only when all three values are known. Otherwise
                                        // the loading dialog is simply closed.
                                        if (startIndex != -1 && totalCount != -1 && endIndex != -1) {
                                            itemsBackup.clear();
                                            // While the sending flag is set, messages 99, 100 and
                                            // the default reply skip redrawing and reloading.
                                            bts.getConnectedDevice().setJukeboxSending(true);

                                            byte[] data2 = new byte[5];

                                            data2[0] = 1;
                                            data2[1] = 4;
                                            // The counts are cast to single bytes, so only their
                                            // low 8 bits go on the wire.
                                            data2[2] = (byte) totalCount;
                                            data2[3] = (byte) startIndex;
                                            data2[4] = (byte) endIndex;

                                            bts.sendSppData(bts.getConnectedDevice().getCodecType(), 62, 5, data2);

                                            // When items follow the header, a fresh
                                            // JukeboxListener receives them in order:
                                            // playlistItems[startIndex] through
                                            // playlistItems[startIndex + endIndex − 1]. In the
                                            // example above those are C and D.
                                            if (endIndex > 0) {

                                                bts.getConnectedDevice().clearJukeListener();
                                                bts.getConnectedDevice().setJukeListener(new JukeboxListener(totalCount, startIndex, endIndex));
                                                for (int k = startIndex; k < startIndex + endIndex; k++) {
                                                    bts.getConnectedDevice().getJukeListener().items
                                                            .add(playlistItems.get(k));
                                                }
                                            }
                                        } else {
                                            if (activityRef != null && activityRef.get() != null)
                                                activityRef.get().dismissDialog();
                                        }
                                    }
                                    break;

                                // New playlist: the header covers every current row from index 0
                                // with zero items, for example {1,4,5,0,0} for five rows. The
                                // listener is cleared because no items follow.
                                case 3:
                                    if (bts != null && bts.getConnectedDevice() != null) {
                                        if (activityRef != null && activityRef.get() != null)
                                            activityRef.get().showLoadingDialog(false);
                                        bts.getConnectedDevice().setJukeboxSending(true);
                                        byte[] data3 = {1, 4, (byte) playlistItems.size(), 0, 0};
                                        bts.sendSppData(bts.getConnectedDevice().getCodecType(), 62, 5, data3);
                                        bts.getConnectedDevice().clearJukeListener();
                                    }
                                    break;

                                // No action was pending; the rows are just redrawn unless a send
                                // is running.
                                default:
                                    if (bts != null && bts.getConnectedDevice() != null && !bts.getConnectedDevice().isJukeboxSending())
                                        adapter.notifyDataSetChanged();
                                    break;
                            }
                            break;
                    }

                    pendingAction = -1;
                    return;
                }

                // arg1 0 closes the activity.
                case 102:
                    if (activityRef != null && activityRef.get() != null && msg.arg1 == 0) {
                        activityRef.get().finish();
                    }
                    break;

                default:
                    break;
            }

            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
        } catch (Exception e) {
            e.printStackTrace();
            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
        }
    }

    /**
     * Only the icon and description change here; playback itself is controlled by
     * playClickListener.
     */
    public void setPlayingState(boolean isPlaying) {
        if (playPauseButton != null) {
            if (isPlaying) {
                playPauseButton
                        .setImageResource(R.drawable.bt_btn_player_pause);
                playPauseButton.setContentDescription(getString(R.string.label_pause));
            } else {
                playPauseButton
                        .setImageResource(R.drawable.bt_btn_player_play);
                playPauseButton.setContentDescription(getString(R.string.label_play));
            }
        }
    }

    /**
     * Starts a repeating volume thread: 2 steps down and 3 steps up. It always returns true, so
     * LongPressRunnable marks the press as long even when no device is connected and no thread
     * starts.
     */
    public boolean seekByLongPress(int action) {

        BTControllerService btc = LgxBoomBaseActivity.getBluetoothService();

        Thread t = null;
        switch (action) {
            case 2:
                if (btc != null && btc.getConnectedDevice() != null) {
                    t = new Thread(new SeekRunnable(2));
                    t.start();
                }
                break;
            case 3:
                if (btc != null && btc.getConnectedDevice() != null) {
                    t = new Thread(new SeekRunnable(3));
                    t.start();
                }
                break;
        }

        Logger.getInstance().logInfo(1, "prev long click");

        return true;
    }

    /**
     * Repeats volume steps on a background thread. The service is read once, when the runnable is
     * created.
     */
    class SeekRunnable implements Runnable {

        final BTControllerService btc = LgxBoomBaseActivity
                .getBluetoothService();
        private int action;

        public SeekRunnable(int action) {
            super();
            this.action = action;
        }

        @Override
        public void run() {

            try {
                // Step size is 4 for a device whose maximum is 100 and 1 otherwise. At level 50 of
                // 100 the next step up is 54.
                int volumeScale = btc.getConnectedDevice().getMaxVolume() == 40 ? 1
                        : (btc.getConnectedDevice().getMaxVolume() == 100 ? 4 : 1);
                BasePlaybackService bps = LgxBoomBaseActivity.getPlaybackService();
                // The busy flag keeps a second press from starting another loop. The loop runs
                // every 300 ms until cancelLongPress clears the repeat flag on touch up, cancel or
                // a move beyond the slop.
                if (!btc.getConnectedDevice().isSeekBusy()) {
                    btc.getConnectedDevice().setSeekBusy(true);
                    btc.getConnectedDevice().setRepeatSeek(true);
                    while (btc.getConnectedDevice().isSeekRepeating()) {
                        switch (action) {
                            case 2:
                                // While muted, the first pass unmutes instead of changing the
                                // level.
                                if (BasePlaybackService.isMuted()) {
                                    bps.toggleMute();
                                } else {
                                    int target = btc.getConnectedDevice().getVolumeLevel() - volumeScale;
                                    // Clamped at 0 so a long press at the bottom keeps sending 0.
                                    if (target <= 0) target = 0;

                                    bps.setVolume(target);
                                }
                                break;
                            case 3:

                                if (BasePlaybackService.isMuted()) {
                                    bps.toggleMute();
                                } else {
                                    int target = btc.getConnectedDevice().getVolumeLevel() + volumeScale;
                                    // Clamped at the device maximum.
                                    if (target >= btc.getConnectedDevice().getMaxVolume())
                                        target = btc.getConnectedDevice().getMaxVolume();

                                    bps.setVolume(target);
                                }

                                break;
                        }

                        Thread.sleep(300);

                    }
                }
                // Frees the busy flag after the loop ends. If anything throws, including an
                // interrupted sleep or a lost device, the catch clears both flags when a device is
                // still present.
                btc.getConnectedDevice().setSeekBusy(false);
            } catch (Exception ex) {
                if (btc != null && btc.getConnectedDevice() != null) {
                    btc.getConnectedDevice().setSeekBusy(false);
                    btc.getConnectedDevice().setRepeatSeek(false);
                }
            }

        }
    }

    /**
     * −1 is ignored. Otherwise the choice is stored and the device info packet, whose p[9] carries
     * the icon, is sent again.
     */
    public void saveIconSelection(int iconSaveKey) {
        if (iconSaveKey != -1) {
            prefs.edit()
                    .putInt("icon_save_key", iconSaveKey).apply();

            sendDeviceInfo();
        }
    }

    protected String getNavigationTitle() {
        return activityRef.get().getResources().getString(
                R.string.navigation_multijukebox);
    }

    /**
     * Guarded against a second call. It swaps the edit bar in, snapshots the rows for the later
     * diff, puts the adapter into its loading mode, and turns off long clicks, since a long click
     * would otherwise start the handshake again.
     */
    public void enterEditMode() {
        if (editMode)
            return;
        editMode = true;

        layoutMultiJukeBoxAdd.setVisibility(View.VISIBLE);
        layoutMultiJukeBoxHead.setVisibility(View.GONE);

        itemsBackup.clear();
        itemsBackup.addAll(playlistItems);

        if (adapter != null) {
            adapter.setLoading(true);
            adapter.notifyDataSetChanged();
        }
        songList.setLongClickable(false);
    }

    /**
     * Guarded against a second call. It diffs the edited rows against the snapshot, sends the
     * changed range, and tells the speaker that editing ended when no send is under way. Selection
     * flags are then cleared off the UI thread.
     */
    public void exitEditMode() {
        if (!editMode)
            return;
        editMode = false;

        adapter.setLoading(false);

        layoutMultiJukeBoxAdd.setVisibility(View.GONE);
        layoutMultiJukeBoxHead.setVisibility(View.VISIBLE);

        BTControllerService btc = LgxBoomBaseActivity.getBluetoothService();

        if (btc != null && btc.getConnectedDevice() != null) {
            // A snapshot that was empty on entry means nothing is diffed or sent.
            if (itemsBackup.size() > 0) {
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().showLoadingDialog(false);
                }
                int startIndex;
                int totalCount;
                int endIndex;

                if (playlistItems.size() > 0) {
                    for (int i = 0; i < playlistItems.size(); i++) {
                        playlistItems.get(i).index = i;
                    }
                    int tempEndIndex = -1;
                    startIndex = -1;
                    // finds the first run of items that differ from the backup
                    for (int i = 0; i < playlistItems.size(); i++) {
                        if (playlistItems.get(i).mediaId != itemsBackup.get(i).mediaId
                                || playlistItems.get(i).duplicateIndex != itemsBackup.get(i).duplicateIndex) {
                            if (startIndex == -1) {
                                startIndex = i;
                            } else {
                                tempEndIndex = -1;
                            }
                        } else if (startIndex != -1 && tempEndIndex == -1) {
                            tempEndIndex = i - 1;
                        }
                    }
                    // Size changed because rows were deleted: the header is computed as in the
                    // remove action. Deleting B and C from [A,B,C,D] gives start 1, totalCount 3
                    // and endIndex 1, followed by D.
                    if (playlistItems.size() != itemsBackup.size()) {

                        if (startIndex == -1) {
                            if (playlistItems.size() == 1) {
                                startIndex = 1;
                            } else {
                                startIndex = itemsBackup.size() - (itemsBackup.size() - playlistItems.size());
                            }
                        }
                        totalCount = itemsBackup.size() - startIndex;
                        endIndex = totalCount - (itemsBackup.size() - playlistItems.size());
                    } else {
                        // A run that reaches the end of the list is closed at the last index. For
                        // [A,B,C] becoming [A,C,B], start 1 and end 2 give {1,4,2,1,2}. When
                        // nothing changed, startIndex stays −1 and the guard below sends nothing.
                        if (tempEndIndex == -1) {
                            tempEndIndex = playlistItems.size() - 1;
                        }
                        totalCount = tempEndIndex - startIndex + 1;
                        endIndex = totalCount;
                    }
                } else {
                    // Everything was deleted: the whole old length is covered from 0 with no
                    // items.
                    totalCount = itemsBackup.size() + 0;
                    startIndex = 0;
                    endIndex = 0;
                }

                if (startIndex != -1 && totalCount != -1 && endIndex != -1) {
                    // The snapshot is emptied once the range is sent.
                    itemsBackup.clear();
                    btc.getConnectedDevice().setJukeboxSending(true);

                    byte[] data2 = new byte[5];

                    data2[0] = 1;
                    data2[1] = 4;
                    data2[2] = (byte) totalCount;
                    data2[3] = (byte) startIndex;
                    data2[4] = (byte) endIndex;

                    btc.sendSppData(btc.getConnectedDevice().getCodecType(), 62, 5, data2);

                    if (endIndex > 0) {

                        btc.getConnectedDevice().clearJukeListener();
                        btc.getConnectedDevice().setJukeListener(new JukeboxListener(totalCount, startIndex, endIndex));
                        for (int j = startIndex; j < startIndex + endIndex; j++) {
                            btc.getConnectedDevice().getJukeListener().items
                                    .add(playlistItems.get(j));
                        }
                    }
                } else {
                    if (activityRef != null && activityRef.get() != null)
                        activityRef.get().dismissDialog();
                }
            }

            // With no send in progress, the rows are restored from itemsBackup, and {6,0}, the
            // counterpart of requestEditMode's {6,1}, tells the speaker that editing ended. When
            // the diff found no change, the backup still holds the same rows.
            if (!btc.getConnectedDevice().isJukeboxSending()) {
                playlistItems.clear();
                playlistItems.addAll(itemsBackup);

                btc.getConnectedDevice().setListResetPending(false);

                btc.sendSppData(btc.getConnectedDevice().getCodecType(), 62, 2, new byte[] {6, 0});
            }
        }

        // Clears the selection flags on a background thread and posts the view reset to
        // fragmentHandler, since the count text and check box must be changed on the thread that
        // owns the views.
        new Thread(){
            private void resetSelectionViews() {
                txtViewNumCheckItem.setText(String.valueOf(0));
                txtViewNumCheckItem.setContentDescription(getString(R.string.label_num_of_selected_song, 0));
                checkAllItem.setChecked(false);
            }

            @Override
            public void run() {
                List<MultiJukeboxInfo> listItem = getPlaylistItems();
                if (listItem != null) {
                    for (MultiJukeboxInfo item : listItem) {
                        item.selected = false;
                    }
                    fragmentHandler.post(this::resetSelectionViews);
                }
            }
        }.start();
        // This redraw is requested before the background thread has necessarily cleared the flags.
        adapter.notifyDataSetChanged();

        songList.setLongClickable(true);

    }

    /**
     * Only valid in edit mode. It clears the flags of the selected rows while collecting their
     * positions, removes them by position, and resets the counters. No packet is sent until
     * exitEditMode.
     */
    public void deleteSelectedItems() {
        if (!editMode)
            return;

        List<Integer> indexesToDelete = new ArrayList<Integer>();

        for (int i = 0; i < playlistItems.size(); i++) {
            MultiJukeboxInfo item = playlistItems.get(i);

            if (item.selected) {
                indexesToDelete.add(i);
                item.selected = false;
            }
        }

        removeItemsByIndex(indexesToDelete);

        txtViewNumCheckItem.setText(String.valueOf(0));
        txtViewNumCheckItem.setContentDescription(getString(R.string.label_num_of_selected_song, 0));
        checkAllItem.setChecked(false);
        adapter.notifyDataSetChanged();
    }


    /**
     * Returns the live list, not a copy, so callers see and change the rows the adapter draws.
     */
    public List<MultiJukeboxInfo> getPlaylistItems() {
        return this.playlistItems;
    }

    /**
     * Selected rows, copied through MultiJukeboxInfo's copy constructor. The callers here only use
     * the size.
     */
    private List<MultiJukeboxInfo> getCheckedItems() {
        List<MultiJukeboxInfo> selectedItems = new ArrayList<MultiJukeboxInfo>();

        for (MultiJukeboxInfo item : this.playlistItems) {
            if (item.selected) {
                selectedItems.add(new MultiJukeboxInfo(item));
            }
        }

        return selectedItems;
    }

    /**
     * When slot flag 2 is set, the slider is shown and the +/− buttons hidden; otherwise the
     * buttons are shown and the slider hidden. The slider's maximum follows the device.
     */
    public void updateVolumeBar() {
        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();
        BasePlaybackService bps = LgxBoomBaseActivity.getPlaybackService();
        if (bps != null && bts != null && bts.getConnectedDevice() != null) {
            bps.notifyListenersStopped();

            if (volumeBar != null) {
                volumeBar.setMax(bts.getConnectedDevice().getMaxVolume());

                volumeBar.setProgress(bts.getConnectedDevice().getVolumeLevel());

                if (bts.getConnectedDevice().isSlotGroupFlagSet(2)) {
                    volumeBar.setVisibility(View.VISIBLE);
                } else {
                    volumeBar.setVisibility(View.GONE);
                }


            }
            if (volumeText != null) {
                // The number is blank at the maximum and at 0 and shown otherwise: with a maximum
                // of 40, level 40 and level 0 give "" and level 12 gives "12". Mute overrides the
                // text with "MUTE".
                volumeText
                        .setText(bts.getConnectedDevice().getVolumeLevel() == bts.getConnectedDevice().getMaxVolume() ? ""
                                : (bts.getConnectedDevice().getVolumeLevel() == 0 ? "" : ""
                                + bts.getConnectedDevice().getVolumeLevel()));

                if (BasePlaybackService.isMuted()) {
                    volumeText.setText("MUTE");
                    volumeText.setContentDescription(getString(R.string.label_volume_mute,
                            bts.getConnectedDevice().getBluetoothName()));
                } else {
                    volumeText.setContentDescription(getString(R.string.label_volume_seekbar,
                            bts.getConnectedDevice().getBluetoothName(), bts.getConnectedDevice().getMaxVolume(), bts.getConnectedDevice().getVolumeLevel()));
                }

                if (bts.getConnectedDevice().isSlotGroupFlagSet(2)) {
                    volumeButtonLayout.setVisibility(View.GONE);
                } else {
                    volumeButtonLayout.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Refreshes both toggle icons from the device state; called for message 99.
     */
    public void updateRepeatAndShuffle() {
        updateShuffleButton();
        updateRepeatButton();
    }

    private void updateShuffleButton() {
        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();
        if (bts != null && bts.getConnectedDevice() != null) {
            if (bts.getConnectedDevice().isJukeShuffle()) {
                shuffleButton
                        .setImageResource(R.drawable.bt_btn_player_shuffle_on);
                shuffleButton.setContentDescription(getString(R.string.label_shuffle_on));
            } else {
                shuffleButton
                        .setImageResource(R.drawable.bt_btn_player_shuffle_off);
                shuffleButton.setContentDescription(getString(R.string.label_shuffle_off));
            }
        }
    }

    /**
     * Each of the four repeat modes has its own icon and description. Any other value leaves the
     * button as it is.
     */
    private void updateRepeatButton() {
        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();
        if (bts != null && bts.getConnectedDevice() != null) {
            switch (bts.getConnectedDevice().getRepeatMode()) {
                case NONE:
                    repeatButton
                            .setImageResource(R.drawable.bt_btn_player_reply_none);
                    repeatButton.setContentDescription(getString(R.string.label_repeat_off));
                    break;
                case ONE:
                    repeatButton
                            .setImageResource(R.drawable.bt_btn_player_reply_one);
                    repeatButton.setContentDescription(getString(R.string.label_repeat_one));
                    break;
                case ALL:
                    repeatButton
                            .setImageResource(R.drawable.bt_btn_player_reply_all);
                    repeatButton.setContentDescription(getString(R.string.label_repeat_all));
                    break;
                case FOLDER:
                    repeatButton
                            .setImageResource(R.drawable.bt_btn_player_reply_folder);
                    repeatButton.setContentDescription(getString(R.string.label_repeat_folder));
                    break;
            }
        }
    }

    /**
     * durationText shows the current juke track's title, and playTimeText the device's time text.
     * When there is no current track, both show a zero duration.
     */
    public void updateNowPlaying() {
        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();
        if (bts != null && bts.getConnectedDevice() != null) {
            if (bts.getConnectedDevice().getJukeTrack(bts.getConnectedDevice().getJukeIndex()) != null) {
                durationText.setText(bts.getConnectedDevice().getJukeTrack(bts.getConnectedDevice()
                        .getJukeIndex()).title);

                playTimeText.setText(bts.getConnectedDevice().getTimeText());
                playTimeText.setContentDescription(getString(R.string.label_player_time,
                        AppUtils.formatTimeString(activityRef.get(), bts.getConnectedDevice().getJukeTrack(bts.getConnectedDevice()
                                .getJukeIndex()).title), AppUtils.formatTimeString(activityRef.get(), bts.getConnectedDevice().getTimeText())));
                AppUtils.setBoldTypeface(playTimeText, true);
            } else {
                durationText.setText(AppUtils.formatDuration(0));
                durationText.setContentDescription(AppUtils.formatDurationLocalized(activityRef.get(), 0L));

                playTimeText.setText(AppUtils.formatDuration(0));
                playTimeText.setContentDescription(AppUtils.formatDurationLocalized(activityRef.get(), 0L));
                AppUtils.setBoldTypeface(playTimeText, false);
            }
        }
    }

    /**
     * Rebuilds the rows in the device's order from its juke tracks, adding the device's own
     * objects, and closes any open row menu. Without a device the activity goes back to the main
     * screen.
     */
    public void reloadPlaylist() {
        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();

        if (bts != null && bts.getConnectedDevice() != null) {
            playlistItems.clear();

            for (int i = 0; i < bts.getConnectedDevice().getJukeTrackCount(); i++) {
                playlistItems.add(bts.getConnectedDevice().getJukeTrack(i));
            }
            adapter.notifyDataSetChanged();

            if (popupMenu != null)
                popupMenu.dismiss();
        } else {
            if (this.activityRef != null && this.activityRef.get() != null)
                this.activityRef.get().returnToMainActivity();
        }
    }

    /**
     * Returns −1 when no icon was ever saved, unlike sendDeviceInfo, which falls back to 0.
     */
    public int getIconSaveKey() {
        return prefs.getInt("icon_save_key", -1);
    }

    /**
     * Handles the picker started by pendingAction 0 with request code 28. The activity is closed
     * if the speaker is gone or multi mode is off. Picked songs are appended and sent. With
     * nothing picked, the speaker is only told that editing ended.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 28:
                BTControllerService bts = LgxBoomBaseActivity
                        .getBluetoothService();
                if (bts == null || bts.getConnectedDevice() == null || !bts.getConnectedDevice().isMultiOn()) {
                    if (activityRef != null && activityRef.get() != null) {
                        activityRef.get().finish();
                    }
                } else {
                    Logger.getInstance().logInfo(2, "MultiJukeBoxFragment, onActivityResult() ****");
                    Logger.getInstance().logInfo(2, "isReceivingMJukeBoxPlaylist : " + bts.getConnectedDevice().isListReceiving());
                    Logger.getInstance().logInfo(2, "isSendingMJukeBoxPlaylist : " + bts.getConnectedDevice().isJukeboxSending());
                    Logger.getInstance().logInfo(2, "isCompleteRecevingMJukeBoxTotalList : " + bts.getConnectedDevice().isListReady());

                    if (LgxBoomBaseActivity.getPendingTracks() != null && LgxBoomBaseActivity.getPendingTracks().size() > 0) {
                        List<Song> newSelection = LgxBoomBaseActivity.getPendingTracks();

                        if (newSelection.size() > 0) {
                            List<MultiJukeboxInfo> songsToAdd = new ArrayList<MultiJukeboxInfo>();

                            // duplicateIndex counts copies of a song already on the speaker. One
                            // pass rises each time it meets the same id with the current value, so
                            // existing copies 0 then 1 make the new copy 2.
                            for (Song song : newSelection) {
                                int duplicateIndex = 0;
                                for (int i = 0; i < bts.getConnectedDevice().getJukeTrackCount(); i++) {
                                    if (bts.getConnectedDevice().getJukeTrack(i).mediaId == song.getId()
                                            && bts.getConnectedDevice().getJukeTrack(i).duplicateIndex == duplicateIndex) {
                                        duplicateIndex++;
                                    }
                                }
                                songsToAdd.add(new MultiJukeboxInfo(-1, song.getTitle(),
                                        song.getArtist() + " - " + song.getAlbum(), bts.getConnectedDevice()
                                        .getVirtualAddress(), song.getId(), duplicateIndex,
                                        AppUtils.formatDuration(song.getDuration())));
                            }

                            if (activityRef != null && activityRef.get() != null) {
                                activityRef.get().showLoadingDialog(false);
                                Logger.getInstance().logInfo(2, "showLoadingDialog, onActivityResult");
                            }

                            // New rows start at the current local length. Both count fields equal
                            // the number of songs added, so three songs onto a 5-row list give
                            // {1,4,3,5,3}.
                            int startIndex = playlistItems.size();
                            int endIndex = songsToAdd.size();
                            int newEndIndex = songsToAdd.size();
                            bts.getConnectedDevice().clearJukeListener();
                            bts.getConnectedDevice().setJukeListener(new JukeboxListener(endIndex, startIndex, newEndIndex));
                            for (int i = 0; i < songsToAdd.size(); i++) {
                                // Each new row gets its final position, queued on the listener in
                                // the same order as it is appended.
                                songsToAdd.get(i).index = startIndex + i;
                                playlistItems.add(songsToAdd.get(i));
                                bts.getConnectedDevice().getJukeListener().items.add(songsToAdd.get(i));
                            }

                            bts.getConnectedDevice().setJukeboxSending(true);

                            byte[] data2 = new byte[5];

                            data2[0] = 1;
                            data2[1] = 4;
                            data2[2] = (byte) endIndex;
                            data2[3] = (byte) startIndex;
                            data2[4] = (byte) newEndIndex;

                            bts.sendSppData(bts.getConnectedDevice().getCodecType(), 62, 5, data2);
                        }
                    } else {
                        // Nothing was picked, so the reset-pending flag is cleared and {6,0} ends
                        // editing on the speaker.
                        bts.getConnectedDevice().setListResetPending(false);

                        bts.sendSppData(bts.getConnectedDevice().getCodecType(), 62,
                                2, new byte[] {6, 0});
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Highlights navigation item 53 and reads the touch slop. With a device connected it enters
     * multi-jukebox mode, sends {0,1}, resets the device's jukebox state and marks a list reset as
     * pending.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activityRef.get().setNavigationItem(53);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();
        if (bts != null && bts.getConnectedDevice() != null) {
            LgxBoomBaseActivity.setMultiJukeboxMode(true);
            byte[] data = new byte[2];

            data[0] = 0;
            data[1] = 1;

            bts.sendSppData(bts.getConnectedDevice().getCodecType(), 62, data.length, data);

            bts.getConnectedDevice().resetJukebox();
            bts.getConnectedDevice().setListResetPending(true);
        }
    }

    /**
     * Row menu button: the row's position comes from the view tag, and the menu's choice is
     * handled in onMenuItemClick.
     */
    @Override
    public void onClick(View v) {
        popupMenu = new PopupMenu(activityRef.get(), v);

        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.getMenuInflater().inflate(R.menu.item_multijukebox,
                popupMenu.getMenu());

        Object itemPosition = v
                .getTag(R.id.TAG_MEDIA_LIST_POSITION);
        if (itemPosition != null)
            this.selectedPosition = (Integer) itemPosition;
        else
            this.selectedPosition = -1;

        popupMenu.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Options menu is enabled for this fragment.
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

    }

    /**
     * Inflates and binds the layout, builds the adapter on playlistItems, wires the drag-sort
     * list, title, header buttons and player controls, sends this phone's info, and registers the
     * coach mark layout listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView3 = inflater.inflate(R.layout.fragment_multijukebox,
                container, false);
        unbinder = ButterKnife.bind(this, contentView3);
        adapter = new MultiJukeBoxAdapter(activityRef.get(), playlistItems, this);

        songList = (DragSortListView) contentView3.findViewById(android.R.id.list);
        // The controller starts drags from the row handle and serves both as the float view
        // manager and as the touch listener.
        DragSortController controller = new DragSortController(
                songList);

        controller.setDragHandleId(R.id.list_item_drag_sort_handle);
        controller.setSortEnabled(true);
        controller.setBackgroundColor(getResources().getColor(
                android.R.color.transparent));
        songList.setFloatViewManager(controller);
        songList.setOnTouchListener(controller);
        songList.setDragEnabled(true);
        songList.setAdapter(adapter);
        songList.setOnItemClickListener(this);
        songList.setOnItemLongClickListener(this);
        songList.setDropListener(dropListener);
        // The adapter also receives scroll events.
        songList.setOnScrollListener(adapter);

        View emptyView = contentView3.findViewById(R.id.empty_view);
        songList.setEmptyView(emptyView);

        ActionBar actionBar = activityRef.get().getSupportActionBar();
        if (actionBar != null) {
            View mCustomView = activityRef.get().getLayoutInflater()
                    .inflate(R.layout.actionbar_title_text_custom, null);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(mCustomView);

            String title = getNavigationTitle();

            // Long titles are shrunk: more than 25 characters to 80%, 21 to 25 characters to 90%,
            // and 20 or fewer at full size. A 23-character title is drawn at 90%.
            if (title.length() > 25) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(title);
                ssb.setSpan(
                        new RelativeSizeSpan(0.8f),
                        0,
                        title.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView) activityRef.get().findViewById(R.id.setup_title))
                        .setText(ssb);
            } else if (title.length() <= 20) {
                ((TextView) activityRef.get().findViewById(R.id.setup_title))
                        .setText(title);
            } else {
                SpannableStringBuilder ssb = new SpannableStringBuilder(title);
                ssb.setSpan(new RelativeSizeSpan(0.9f), 0, title.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView) activityRef.get().findViewById(R.id.setup_title)).setText(ssb);
            }
            actionBar.setHomeActionContentDescription(R.string.label_multi_juke_box_exit);

        }

        // The default title is blanked; the custom view's setup_title shows the text instead.
        setActionBarTitle("");
        connectedUsersText = (TextView) contentView3
                .findViewById(R.id.mjb_header_connected_user_number);
        addPlaylistButton = (ImageButton) contentView3
                .findViewById(R.id.mjb_header_addplaylist);
        addPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTControllerService bts = LgxBoomBaseActivity
                        .getBluetoothService();

                if (bts != null && bts.getConnectedDevice() != null) {
                    // Adding is allowed below 30 tracks. At 30 or more a toast shows the limit and
                    // no handshake starts.
                    if (bts.getConnectedDevice().getJukeTrackCount() < 30) {
                        pendingAction = 0;
                        requestEditMode();
                    } else {
                        showToast(getResources().getString(R.string.toast_caution_mjukebox_max_select_track, 30));
                    }
                }

            }
        });

        editPlaylistButton = (ImageButton) contentView3
                .findViewById(R.id.mjb_header_editplaylist);
        editPlaylistButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BTControllerService bts = LgxBoomBaseActivity
                        .getBluetoothService();

                if (bts != null && bts.getConnectedDevice() != null) {
                    // Editing also starts only after the speaker grants the edit request.
                    pendingAction = 1;
                    requestEditMode();
                }

            }
        });

        newPlaylistText = (TextView) contentView3
                .findViewById(R.id.mjb_header_new_playlist);
        newPlaylistText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showNewPlaylistDialog();
            }
        });

        playPauseButton = (ImageButton) contentView3
                .findViewById(R.id.playback_play_button);
        playPauseButton.setOnClickListener(playClickListener);

        // Only the focus, focus-cleared and hover-enter events are filled in; other events, such
        // as clicks, are left uninitialized.
        playPauseButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED ||
                        event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                    super.onInitializeAccessibilityEvent(host, event);
                }
            }
        });

        prevButton = (ImageButton) contentView3
                .findViewById(R.id.playback_prev_button);
        prevButton.setOnClickListener(prevClickListener);

        nextButton = (ImageButton) contentView3
                .findViewById(R.id.playback_next_button);
        nextButton.setOnClickListener(nextClickListener);

        repeatButton = (ImageButton) contentView3
                .findViewById(R.id.playback_repeat_button);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTControllerService bts = LgxBoomBaseActivity
                        .getBluetoothService();

                if (bts != null && bts.getConnectedDevice() != null) {
                    // Repeat packet {3,1,0xff,0xff,mode,0xff}. NONE sends 1, ONE sends 4, and ALL
                    // sends 0. FOLDER or any other mode leaves data[4] at its default of 0.
                    byte[] data;
                    data = new byte[6];
                    data[0] = 3;
                    data[1] = 1;
                    data[2] = (byte) 0xff;
                    data[3] = (byte) 0xff;

                    switch (bts.getConnectedDevice().getRepeatMode()) {
                        case NONE:
                            data[4] = 1;
                            break;
                        case ONE:
                            data[4] = 4;
                            break;
                        case ALL:
                            data[4] = 0;
                            break;
                        default:
                            break;
                    }

                    data[5] = (byte) 0xff;

                    bts.sendSppData(bts.getConnectedDevice().getCodecType(),
                            62, data.length, data);
                }
            }
        });

        shuffleButton = (ImageButton) contentView3
                .findViewById(R.id.playback_shuffle_button);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTControllerService bts = LgxBoomBaseActivity
                        .getBluetoothService();

                if (bts != null && bts.getConnectedDevice() != null) {
                    // Shuffle packet {3,1,0xff,0xff,0xff,flag}, where flag is the opposite of the
                    // current shuffle state.
                    byte[] data;
                    data = new byte[6];
                    data[0] = 3;
                    data[1] = 1;
                    data[2] = (byte) 0xff;
                    data[3] = (byte) 0xff;
                    data[4] = (byte) 0xff;

                    if (bts.getConnectedDevice().isJukeShuffle())
                        data[5] = 0;
                    else
                        data[5] = 1;

                    bts.sendSppData(bts.getConnectedDevice().getCodecType(),
                            62, data.length, data);
                }
            }
        });

        volumeBar = (SeekBar) contentView3
                .findViewById(R.id.playback_volume_bar);
        volumeBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Only changes made by the user are acted on. A device level outside 0 to
                        // the maximum resets the slider and the volume to 0. Without a device the
                        // value is saved as the local volume.
                        if (b) {
                            Logger.getInstance().logInfo(0, "volume progress : " + i);
                            BasePlaybackService bps = LgxBoomBaseActivity.getPlaybackService();
                            BTControllerService bts = LgxBoomBaseActivity
                                    .getBluetoothService();
                            if (bts != null && bts.getConnectedDevice() != null) {
                                if (bts.getConnectedDevice().getVolumeLevel() != i) {
                                    if (bts.getConnectedDevice().getVolumeLevel() < 0 || bts.getConnectedDevice().getVolumeLevel() > bts.getConnectedDevice().getMaxVolume()) {
                                        seekBar.setProgress(0);
                                        bps.setVolume(0);
                                        bts.getConnectedDevice().setVolume(0);
                                    } else {
                                        bps.setVolume(i);
                                        bts.getConnectedDevice().setVolume(i);
                                    }
                                }
                            } else {
                                BasePlaybackService.setSavedVolume(i);
                                seekBar.setProgress(i);
                                bps.setVolume(i);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // For the length of the drag, the device's status updates and the status
                        // timer are paused. onStopTrackingTouch turns them back on and applies the
                        // final position.
                        BTControllerService bts = LgxBoomBaseActivity
                                .getBluetoothService();
                        if (bts != null && bts.getConnectedDevice() != null) {
                            bts.getConnectedDevice().setAdjusting(true);
                            bts.getConnectedDevice().setStatusUpdates(false);

                            stopStatusTimer();
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        BTControllerService bts = LgxBoomBaseActivity
                                .getBluetoothService();
                        if (bts != null && bts.getConnectedDevice() != null) {
                            bts.getConnectedDevice().setAdjusting(false);
                            bts.getConnectedDevice().setStatusUpdates(true);

                            startStatusTimer();
                        }

                        int position = seekBar.getProgress();
                        BasePlaybackService bps = LgxBoomBaseActivity.getPlaybackService();
                        bps.setVolume(position);

                    }
                });

        muteButton = (ImageButton) contentView3
                .findViewById(R.id.playback_mute_button);
        // Toggles mute and then redraws the slider and text, so the "MUTE" label follows.
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasePlaybackService bps = LgxBoomBaseActivity.getPlaybackService();
                if (bps != null) {
                    bps.toggleMute();
                }
                updateVolumeBar();
            }
        });
        volumeButtonLayout = (LinearLayout) contentView3
                .findViewById(R.id.playback_volume_button_layout);
        volumeText = (TextView) contentView3
                .findViewById(R.id.playback_volume_text);
        volumeMinusButton = (ImageButton) contentView3
                .findViewById(R.id.playback_volume_minus_button);
        // The touch listener returns true for every event, so a finger press never reaches the
        // click listener. onVolumeMinusClick runs only on a click performed without touch, such as
        // an accessibility action.
        volumeMinusButton.setOnTouchListener(prevTouchListener);
        volumeMinusButton.setOnClickListener(v -> onVolumeMinusClick(v));
        // The description is reset to the plain label for every event except a click. After a
        // click, the value that onVolumeMinusClick set is the one announced.
        volumeMinusButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) {
                    host.setContentDescription(getString(R.string.label_volume_minus));
                }
            }
        });

        volumePlusButton = (ImageButton) contentView3
                .findViewById(R.id.playback_volume_plus_button);
        volumePlusButton.setOnTouchListener(nextTouchListener);
        volumePlusButton.setOnClickListener(v -> onVolumePlusClick(v));
        // Same click and accessibility arrangement as the minus button.
        volumePlusButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_CLICKED) {
                    host.setContentDescription(getString(R.string.label_volume_plus));
                }
            }
        });

        playTimeText = (TextView) contentView3
                .findViewById(R.id.playback_playtime);
        durationText = (TextView) contentView3
                .findViewById(R.id.playback_duration);
        AppUtils.setBoldTypeface(durationText, false);

        // Each time the view is created, the volume controls are refreshed and this phone's name,
        // address and icon are sent to the speaker.
        updateVolumeBar();
        sendDeviceInfo();

        // Runs on every global layout until onDestroyView. It clears coachMarkLayoutPending,
        // builds the overlay if needed, and shows the current step once the overlay has a height
        // and has not been positioned yet.
        coachMarkLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                coachMarkLayoutPending = false;

                if (showCoachMarks) {
                    if (coachMarkView == null) {
                        setupCoachMarks();
                    }

                    if (coachMarkView != null && !coachMarkPositioned &&
                            coachMarkView.getHeight() > 0) {
                        coachMarkPositioned = true;
                        showCoachMarkStep();
                    }
                }
            }
        };

        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();

        showCoachMarks = bts != null && bts.getConnectedDevice() != null &&
                prefs.getBoolean("tutorial_mjukebox_on_off", true);
        contentView3.getViewTreeObserver().addOnGlobalLayoutListener(
                coachMarkLayoutListener);
        // Set after registering, so onStart and refreshCoachMarks wait for the first layout
        // instead of placing hints at zero coordinates.
        coachMarkLayoutPending = true;

        // Selection counters start at zero.
        txtViewNumCheckItem.setText("0");
        txtViewNumCheckItem.setContentDescription(getString(R.string.label_num_of_selected_song, 0));
        checkAllItem.setChecked(false);

        return contentView3;
    }

    /**
     * Unregisters from the activity and, while multi-jukebox mode is on, restores the activity's
     * navigation.
     */
    @Override
    public void onDestroy() {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().removeActivityListener(this);
        }

        if (LgxBoomBaseActivity.isMultiJukeboxMode()) {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().restoreNavigation();
            }
        }

        super.onDestroy();
    }

    /**
     * The layout listener is removed before the views are unbound.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeLayoutListener();
        unbinder.unbind();
    }

    /**
     * Asks the sender thread to stop and removes the playback listener registered in onStart.
     */
    @Override
    public void onDetach() {
        LgxBoomBaseActivity.getBluetoothService();

        if (workerThread != null) {
            workerThread.running = false;
            workerThread = null;
        }

        BasePlaybackService.removeListener(this);
        super.onDetach();
    }

    /**
     * Outside edit mode a tap sends {3,1,10,position,0xff,0xff}, asking the speaker to play that
     * row. In edit mode it toggles the row's selection, updates the count with a plural
     * description above 1, and checks "all" only when every row is selected.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        if (!editMode) {
            BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();
            if (bts != null && bts.getConnectedDevice() != null) {
                byte[] data = {3, 1, 10, (byte) position, (byte) 0xff, (byte) 0xff};

                bts.sendSppData(bts.getConnectedDevice().getCodecType(),
                        62, 6, data);
            }
        } else {
            if (this.playlistItems != null) {
                MultiJukeboxInfo item = this.playlistItems.get(position);

                if (item != null) {
                    item.selected = !item.selected;
                    adapter.notifyDataSetChanged();
                }
                txtViewNumCheckItem.setText(String.valueOf(getCheckedItems().size()));
                if (getCheckedItems().size() > 1) {
                    txtViewNumCheckItem.setContentDescription(getString(R.string.label_num_of_selected_songs, getCheckedItems().size()));
                } else {
                    txtViewNumCheckItem.setContentDescription(getString(R.string.label_num_of_selected_song, getCheckedItems().size()));
                }
                if (this.playlistItems.size() > 0 && getCheckedItems().size() == this.playlistItems.size()){
                    checkAllItem.setChecked(true);
                }else{
                    checkAllItem.setChecked(false);
                }
            }

        }
    }

    /**
     * Fires after the long-press delay. Marking longPressTriggered makes the touch-up path skip
     * the single step and stop the repeat instead.
     */
    class LongPressRunnable implements Runnable {

        private int action;

        public LongPressRunnable(int action) {
            super();
            this.action = action;
        }

        @Override
        public void run() {
            if (seekByLongPress(action)) {
                longPressTriggered = true;
            }
        }
    }

    /**
     * Outside edit mode, with a device connected, a long press preselects the row and starts the
     * edit handshake with pendingAction 1, so editing opens with that row already checked. It
     * returns false in edit mode or with no device.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                   int position, long id) {

        if (editMode)
            return false;

        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();

        boolean handled = false;
        if (bts != null && bts.getConnectedDevice() != null && getPlaylistItems() != null) {
            MultiJukeboxInfo item = getPlaylistItems().get(position);
            handled = true;
            if (item != null) {
                item.selected = true;
            }
            pendingAction = 1;

            requestEditMode();

        }

        return handled;
    }

    /**
     * Only "remove from playlist" is handled here, and only for a valid row. It starts the
     * handshake with pendingAction 2, and the 101 reply removes the row at selectedPosition. Other
     * items go to the base class.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (selectedPosition >= 0 && getItemAt(selectedPosition) != null) {
            int id = item.getItemId();

            if (id == R.id.remove_from_playlist) {
                pendingAction = 2;

                requestEditMode();
                return true;
            }
        }

        return super.onMenuItemClick(item);
    }

    /**
     * If the list is still arriving, being sent or incomplete, the loading dialog is posted, and
     * the list is requested only when it is neither arriving nor complete. Otherwise the dialog is
     * closed, and device info is resent if this phone's entry shows a name different from the
     * adapter's.
     */
    @Override
    public void onResume() {
        super.onResume();

        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();

        if (bts != null && bts.getConnectedDevice() != null) {
            Logger.getInstance().logInfo(2, "MultiJukeBoxFragment, onResume() ****");
            Logger.getInstance().logInfo(2, "isReceivingMJukeBoxPlaylist : " + bts.getConnectedDevice().isListReceiving());
            Logger.getInstance().logInfo(2, "isSendingMJukeBoxPlaylist : " + bts.getConnectedDevice().isJukeboxSending());
            Logger.getInstance().logInfo(2, "isCompleteRecevingMJukeBoxTotalList : " + bts.getConnectedDevice().isListReady());

            if (bts.getConnectedDevice().isListReceiving() || bts.getConnectedDevice().isJukeboxSending() || !bts.getConnectedDevice().isListReady()) {
                fragmentHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (activityRef != null && activityRef.get() != null) {
                            activityRef.get().showLoadingDialog(false);
                            Logger.getInstance().logInfo(2, "showLoadingDialog, onResume");
                        }
                    }
                });
                if (!bts.getConnectedDevice().isListReceiving() && !bts.getConnectedDevice().isListReady()) {
                    requestPlaylist();
                }
            } else {
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().dismissDialog();
                    for (JukeboxEntry ent : devices) {
                        if (ent.address.equals(bts.getConnectedDevice().getVirtualAddress())) {
                            if (!ent.deviceName.equals(bts.getBluetoothAdapter().getName()))
                                sendDeviceInfo();
                            break;
                        }
                    }
                }

            }

            updateConnectedUsers();

            updateVolumeBar();
            // When the current juke track belongs to this phone, its address matching the
            // device's, the play time shows the last seen position.
            if (bts.getConnectedDevice().getJukeTrack(bts.getConnectedDevice().getJukeIndex()) != null) {
                if (bts.getConnectedDevice().getJukeTrack(bts.getConnectedDevice().getJukeIndex()).address.equalsIgnoreCase(bts.getConnectedDevice().getVirtualAddress())) {
                    this.playTimeText.setText(AppUtils.formatDuration(bts.getConnectedDevice().getLastSeenTime()));
                    playTimeText.setContentDescription(getString(R.string.label_player_time,
                            AppUtils.formatTimeString(activityRef.get(), bts.getConnectedDevice().getJukeTrack(bts.getConnectedDevice()
                                    .getJukeIndex()).title), AppUtils.formatDurationLocalized(activityRef.get(), bts.getConnectedDevice().getLastSeenTime())));
                    AppUtils.setBoldTypeface(playTimeText, true);
                }
            }
        }

    }

    /**
     * Registers for activity state and playback events, then applies the same coach mark checks as
     * refreshCoachMarks.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().addStateListener(this);
        }

        BasePlaybackService.addListener(this, playbackListener);
        BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();

        if (coachMarkLayoutPending || coachMarkStep >= 2)
            return;

        showCoachMarks = bts != null && bts.getConnectedDevice() != null &&
                prefs.getBoolean("tutorial_mjukebox_on_off", true);

        if (showCoachMarks && coachMarkView == null) {
            setupCoachMarks();
        }

        showCoachMarkStep();
    }

    /**
     * Removes the overlay and restores the panel chrome. An unfinished tutorial restarts at step 0
     * next time; a finished one keeps coachMarkStep at 2 or more so it is not shown again in this
     * instance.
     */
    @Override
    public void onStop() {
        if (coachMarkView != null) {
            coachMarkView.setVisibility(View.GONE);

            if (activityRef != null && activityRef.get() != null) {
                coachMarkView.removeFromActivity(activityRef.get(), coachMarkView);
                activityRef.get().setPanelChromeVisible(true);
            }

            coachMarkView.removeAllViews();
            coachMarkView = null;
        }

        if (coachMarkStep < 2)
            coachMarkStep = 0;

        super.onStop();
    }

    /**
     * Playback callbacks switch to the UI thread through runOnUiThread before touching views.
     */
    public PlaybackListener playbackListener = new PlaybackListener() {

        @Override
        public void onStateChanged(Song resource, int mediaType, long duration) {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }

        /**
         * Sends the new playtime to the speaker when it changed and shows the pause icon.
         *
         * @param position
         */
        @Override
        public void onPlaying(long position) {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();

                        // The current position is sent only while playback is active and its
                        // formatted text differs from what playTimeText shows, which keeps
                        // identical times from being resent.
                        if (bts != null && bts.getConnectedDevice() != null && LgxBoomBaseActivity.isPlaybackActive()
                                && !AppUtils.formatDuration(position).equalsIgnoreCase(playTimeText.getText().toString())) {

                            // Packet {3,2} followed by the UTF-8 bytes of the formatted time. A
                            // 4-character time string gives a 6-byte packet.
                            byte[] time = AppUtils.formatDuration(position).getBytes(Charset.forName("UTF-8"));
                            byte[] data = new byte[2 + time.length];

                            data[0] = 3;
                            data[1] = 2;

                            for (int i = 0; i < time.length; i++) {
                                data[2 + i] = time[i];
                            }
                            bts.sendSppData(bts.getConnectedDevice().getCodecType(),
                                    62, data.length, data);

                        }

                        setPlayingState(true);

                    }
                });
            }
        }

        /**
         * Updates the icon of the mute button to denote the mute state.
         */
        @Override
        public void onMuteChanged() {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (BasePlaybackService.isMuted()) {
                            muteButton.setImageResource(R.drawable.bt_btn_player_mute);
                            muteButton.setContentDescription(getString(R.string.label_volume_mute_on));
                        } else {
                            muteButton.setImageResource(R.drawable.bt_btn_player_volume);
                            muteButton.setContentDescription(getString(R.string.label_volume_mute_off));
                        }

                    }
                });
            }
        }

        /**
         * Updates the icon of the play/pause button to denote state.
         */
        @Override
        public void onPaused() {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        setPlayingState(false);

                    }
                });
            }
        }

        /**
         * Updates the icon of the play/pause button to denote state and notifies the user if a playback error
         * has occurred.
         */
        @Override
        public void onPlaybackEnded(final int errorType) {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        setPlayingState(false);

                        // Error type 7 is reported to the user as a playback error; other end
                        // reasons only reset the icon.
                        if (errorType == 7) {
                            showToastResource(R.string.media_playback_error);
                        }
                    }
                });
            }
        }
    };

    /**
     * Pauses when playing and plays otherwise. Nothing happens when the playback service is
     * missing.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BasePlaybackService bps = LgxBoomBaseActivity.getPlaybackService();
            if (bps != null) {
                if (bps.isPlaying()) {
                    bps.pause();
                } else {
                    bps.play();
                }
            }
        }
    };

    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BasePlaybackService bps = LgxBoomBaseActivity.getPlaybackService();
            if (bps != null) {
                bps.playPrevious();
            }
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BasePlaybackService bps = LgxBoomBaseActivity.getPlaybackService();
            if (bps != null) {
                bps.skipTrack(true);
            }
        }
    };

    /**
     * Touch handling for the volume-down button. Down records the point, schedules the long press
     * (action 2) and shows the button pressed. Up before the long press cancels it and steps down
     * once; up after it falls through to cancelLongPress, which stops the repeat loop.
     */
    private View.OnTouchListener prevTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    longPressTriggered = false;
                    scheduleLongPress(-100, 2);
                    volumeMinusButton.setSelected(true);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!longPressTriggered) {
                        cancelLongPress(2, false);
                        Logger.getInstance().logInfo(1, "prev short click");
                        BasePlaybackService bps = LgxBoomBaseActivity.getPlaybackService();
                        if (bts != null && bts.getConnectedDevice() != null) {
                            if (BasePlaybackService.isMuted()) {
                                bps.toggleMute();
                                return true;
                            }
                            // Single step: a muted speaker is only unmuted. Otherwise the level
                            // falls by 1, and 0 is sent when that would go negative.
                            int volume = bts.getConnectedDevice().getVolumeLevel() - 1;
                            if (volume < 0) {
                                bps.setVolume(0);
                                return true;
                            }
                            bps.setVolume(volume);
                        }
                        return true;
                    }
                    Logger.getInstance().logInfo(1, "prev long click off");
                    break;
                // Moves within the slop are ignored. A larger move cancels the long press, but
                // longPressTriggered stays false, so a later up still applies one step.
                case MotionEvent.ACTION_MOVE: {
                    int dx = Math.abs((int) (touchDownX - event.getX()));
                    int dy = Math.abs((int) (touchDownY - event.getY()));
                    // small moves still count as a press
                    if (dx < touchSlop && dy < touchSlop) {
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    break;
                // Every other action is consumed so that the button keeps receiving the rest of
                // the gesture.
                default:
                    return true;
            }
            cancelLongPress(2, true);
            return true;
        }
    };

    /**
     * Same as the volume-down listener, for volume up: action 3, and a single step rises by 1,
     * capped at the device maximum.
     */
    private View.OnTouchListener nextTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            BTControllerService bts = LgxBoomBaseActivity.getBluetoothService();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    longPressTriggered = false;
                    scheduleLongPress(-100, 3);
                    volumePlusButton.setSelected(true);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!longPressTriggered) {
                        cancelLongPress(3, false);
                        Logger.getInstance().logInfo(1, "prev short click");
                        BasePlaybackService bps = LgxBoomBaseActivity.getPlaybackService();
                        if (bts != null && bts.getConnectedDevice() != null) {
                            if (BasePlaybackService.isMuted()) {
                                bps.toggleMute();
                                return true;
                            }
                            // At the maximum the cap is sent again instead of a higher value.
                            int volume = bts.getConnectedDevice().getVolumeLevel() + 1;
                            if (volume > bts.getConnectedDevice().getMaxVolume()) {
                                bps.setVolume(bts.getConnectedDevice().getMaxVolume());
                                return true;
                            }
                            bps.setVolume(volume);
                        }
                        return true;
                    }
                    Logger.getInstance().logInfo(1, "prev long click off");
                    break;
                // Slop handling matches the volume-down button: a small drift keeps the press
                // alive.
                case MotionEvent.ACTION_MOVE: {
                    int dx = Math.abs((int) (touchDownX - event.getX()));
                    int dy = Math.abs((int) (touchDownY - event.getY()));
                    // small moves still count as a press
                    if (dx < touchSlop && dy < touchSlop) {
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    break;
                default:
                    return true;
            }
            cancelLongPress(3, true);
            return true;
        }
    };

}
