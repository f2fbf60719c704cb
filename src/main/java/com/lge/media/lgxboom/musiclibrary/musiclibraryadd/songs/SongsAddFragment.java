/*
 * Lets the user select songs from the list and hand them back as a playlist. playAt toggles one
 * song only while two caps hold. In multi-jukebox mode the selected songs plus the connected
 * device's juke track count must stay below 30, and the whole selection must stay below 500.
 * OnClickAllCheck selects or clears every song under the same caps. refresh leaves selection mode;
 * for request type 2 it passes the selection to LgxBoomBaseActivity.setPlaylist and finishes the
 * activity. Selection lives in each Song's selected flag, and selectedCount keeps a running total
 * beside it.
 */
package com.lge.media.lgxboom.musiclibrary.musiclibraryadd.songs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.songs.BaseTracksFragment;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.model.Song;

import java.util.ArrayList;
import java.util.List;

public class SongsAddFragment extends BaseTracksFragment {
    @BindView(R.id.layout_multi_jukebox_add)
    View layoutMultiJukeBoxAdd;

    @BindView(R.id.check_all_item)
    CheckBox checkAllItem;

    @BindView(R.id.txt_num_check_item)
    TextView txtViewNumCheckItem;

    /**
     * True from enterSelectionMode until refresh resets it.
     */
    boolean selectionMode;
    Unbinder unbinder;
    /**
     * Running total updated by toggleSelection, OnClickAllCheck and refresh; playAt reads
     * getSelectedItems().size() instead.
     */
    private int selectedCount = 0;

    public static SongsAddFragment newInstance() {
        return new SongsAddFragment();
    }

    /**
     * The annotation names no id; SongsAddFragment_ViewBinding attaches this handler to btn_done.
     */
    @OnClick
    public void OnClickAddDone() {
        refresh();
    }

    /**
     * SongsAddFragment_ViewBinding attaches this handler to the check_all_item checkbox.
     */
    @OnClick
    public void OnClickAllCheck() {
        // areAllSelected also returns true once a cap is reached, so a selection filled up to a
        // cap makes this tap clear every song.
        boolean isChecked = areAllSelected();
        List<Song> list = getItems();
        BTControllerService s = LgxBoomBaseActivity.getBluetoothService();
        if (list != null && !list.isEmpty()) {
            for (Song song : list) {
                if (isChecked) {
                    // item checked ? check all -> uncheck all
                    if (song.selected)
                        selectedCount--;
                    song.selected = false;
                } else {
                    // item not checked ? uncheck all -> check all
                    if (song.selected) {
                        // Songs that are already selected are skipped so that selectedCount does
                        // not count them twice.
                        continue;
                    }

                    // The cap is tested before each song is selected. With 25 tracks on the
                    // device, selection proceeds while selectedCount + 25 < 30, so it stops with a
                    // toast once 5 songs are selected. Songs selected before the break stay
                    // selected.
                    if (LgxBoomBaseActivity.isMultiJukeboxMode() && s != null && s.getConnectedDevice() != null && (this.selectedCount + s.getConnectedDevice().getJukeTrackCount()) >= 30) {
                        showToast(getString(R.string.toast_caution_mjukebox_max_select_track, 30));
                        break;
                    } else if (selectedCount >= 500) {
                        showUserPlaylistLimitDialog();
                        break;
                    } else {
                        song.selected = true;
                        selectedCount++;
                    }
                }

            }
            // The checkbox is set to the opposite of the state found at the start, even when a cap
            // ended the loop early.
            if (isChecked) {
                checkAllItem.setChecked(false);
            } else {
                checkAllItem.setChecked(true);
            }
            txtViewNumCheckItem.setText(String.valueOf(selectedCount));
            // The singular label is used for 0 or 1 and the plural label above 1.
            txtViewNumCheckItem.setContentDescription(selectedCount > 1 ? getString(R.string.label_num_of_selected_songs, selectedCount) : getString(R.string.label_num_of_selected_song, selectedCount));
            onPadsChanged().notifyDataSetChanged();
        }
    }

    @Override
    public void refresh() {
        // Does nothing outside selection mode.
        if (selectionMode) {
            onPadsChanged().setLoading(false);
            selectionMode = false;
            layoutMultiJukeBoxAdd.setVisibility(View.GONE);

            List<Song> selectedSongs = getSelectedItems();
            if (activityRef == null || activityRef.get() == null) {
                // do nothing
            } else if (selectedSongs == null || selectedSongs.isEmpty()) {
                // For request type 2 with nothing selected, the screen closes without setting a
                // result.
                if (activityRef.get().readyFlags() != null && activityRef.get().readyFlags().getRequestType() == 2) {
                    activityRef.get().finish();
                }
            } else if (activityRef.get().readyFlags() != null && activityRef.get().readyFlags().getRequestType() == 2) {
                LgxBoomBaseActivity.setPlaylist(selectedSongs);
                activityRef.get().setResult(Activity.RESULT_OK);
                activityRef.get().finish();
            } else {
                // For other request types the screen stays open and the flags and count are
                // cleared for a new selection.
                for (Song s2 : selectedSongs) {
                    s2.selected = false;
                }
                selectedCount = 0;
            }
            // Reached in every branch once selection mode ends; enterSelectionMode passes false
            // instead.
            onSelectionModeChanged(true);
        }
    }

    @Override
    public void toggleSelection(int position) {
        List<Song> list = getItems();
        if (list == null) {
            //ignore
        } else {
            // position must be valid for the list, because List.get throws otherwise. This method
            // checks no caps; playAt checks them before calling it.
            Song song = list.get(position);
            if (song == null) {
                // ignore
            } else {
                song.selected = !song.selected;
                selectedCount = song.selected ? selectedCount + 1 : selectedCount - 1;
                onPadsChanged().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void enterSelectionMode() {
        if (selectionMode) {
            // already in selection mode
        } else {
            selectionMode = true;
            onPadsChanged().setLoading(true);
            layoutMultiJukeBoxAdd.setVisibility(View.VISIBLE);
            onSelectionModeChanged(false);
        }
    }

    @Override
    public void playAt(int position) {
        // In single-select mode the tapped song is returned at once as a one-song playlist, with
        // no toggling.
        if (LgxBoomBaseActivity.readyFlags().singleSelect) {
            List<Song> selectedSongs = new ArrayList<>();
            selectedSongs.add(getItems().get(position));
            if (!selectedSongs.isEmpty() && activityRef != null && activityRef.get() != null) {
                LgxBoomBaseActivity.setPlaylist(selectedSongs);
                activityRef.get().setResult(Activity.RESULT_OK);
                activityRef.get().finish();
            }
        } else {
            BTControllerService s = LgxBoomBaseActivity.getBluetoothService();

            if (getSelectedItems() == null || getItems() == null) {
                // ignore
            } else {

                // Caps apply only when the song would become selected, so deselecting is never
                // blocked. For example, with 28 tracks on the device and 2 selected, 2 + 28 >= 30
                // shows the toast and leaves the song unselected.
                if (!getItems().get(position).selected
                        && s != null
                        && s.getConnectedDevice() != null
                        && LgxBoomBaseActivity.isMultiJukeboxMode()
                        && getSelectedItems().size() + s.getConnectedDevice().getJukeTrackCount() >= 30) {
                    showToast(getString(R.string.toast_caution_mjukebox_max_select_track, 30));
                } else if (!getItems().get(position).selected
                        && getSelectedItems().size() >= 500) {
                    showUserPlaylistLimitDialog();
                } else {
                    toggleSelection(position);
                }

                // Because && binds tighter than ||, the first group is the jukebox test. The
                // checkbox shows checked after the toggle when a cap is reached or every listed
                // song is selected.
                if (s != null
                        && s.getConnectedDevice() != null
                        && LgxBoomBaseActivity.isMultiJukeboxMode()
                        && getSelectedItems().size() + s.getConnectedDevice().getJukeTrackCount() >= 30
                        || getSelectedItems().size() >= 500
                        || getSelectedItems().size() == getItems().size()) {

                    checkAllItem.setChecked(true);
                } else {
                    checkAllItem.setChecked(false);
                }

                // The counter here uses getSelectedItems().size() and not selectedCount.
                txtViewNumCheckItem.setText(String.valueOf(getSelectedItems().size()));
                txtViewNumCheckItem.setContentDescription(getSelectedItems().size() > 1 ? getString(R.string.label_num_of_selected_songs, getSelectedItems().size()) : getString(R.string.label_num_of_selected_song, getSelectedItems().size()));
            }
        }
    }

    @Override
    protected boolean areAllSelected() {
        BTControllerService s = LgxBoomBaseActivity.getBluetoothService();
        List<Song> list = getItems();
        if (list != null) {
            // ac counts selected songs in list order, and the method returns true as soon as ac
            // reaches a cap or the list size. For example, three songs all selected reach ac == 3
            // on the third song. An empty list or one with no selection returns false.
            int ac = 0;
            for (Song s2 : list) {
                if (s2.selected) {
                    ac++;
                    if ((s != null
                            && s.getConnectedDevice() != null
                            && LgxBoomBaseActivity.isMultiJukeboxMode()
                            && s.getConnectedDevice().getJukeTrackCount() + ac >= 30)
                            || ac >= 500
                            || ac >= list.size()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is emptied, and onOptionsItemSelected handles no item.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Views are bound here and released in onDestroyView, so the bound fields are null outside
        // that span.
        unbinder = ButterKnife.bind(this, v);

        // A new view starts with a zero count and an unchecked box, while selectedCount itself is
        // not reset here.
        txtViewNumCheckItem.setText("0");
        txtViewNumCheckItem.setContentDescription(getString(R.string.label_num_of_selected_song, 0));
        checkAllItem.setChecked(false);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Selection mode starts only when both the static readyFlags and the activity's own flags
        // report request type 2.
        if (LgxBoomBaseActivity.readyFlags().getRequestType() == 2) {
            if (activityRef != null) {
                if (activityRef.get().readyFlags().getRequestType() == 2) {
                    enterSelectionMode();
                }
            }
        }
    }
}
