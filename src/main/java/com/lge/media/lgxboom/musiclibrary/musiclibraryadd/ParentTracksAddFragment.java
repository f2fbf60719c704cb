package com.lge.media.lgxboom.musiclibrary.musiclibraryadd;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.ListUpdateListener;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.tracks.BaseTrackListFragment;
import com.lge.media.lgxboom.tracks.TrackListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Track list in pick mode. selectedCount must follow the selected flags on the tracks. Limits: 500
 * tracks in all, and while navigating, selected plus the device queue stays under 30.
 */
public abstract class ParentTracksAddFragment extends BaseTrackListFragment {

    protected int selectedCount = 0;
    @BindView(R.id.layout_multi_jukebox_add)
    protected View layoutMultiJukeBoxAdd;
    protected Unbinder unbinder;
    @BindView(R.id.check_all_item)
    protected CheckBox checkAllItem;
    @BindView(R.id.txt_num_check_item)
    protected TextView txtViewNumCheckItem;

    protected boolean multiSelectMode;

    @OnClick(R.id.btn_done)
    public void OnClickAddDone() {
        refresh();
    }

    @OnClick(R.id.check_all_item)
    public void OnClickAllCheck() {

        // A full selection turns "check all" into clear all; otherwise it selects until a limit is
        // reached.
        boolean stateToSet = areAllSelected();
        List<Song> tracks = getItems();

        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        // Returns before any views change, so the checkbox keeps its toggled state on an empty
        // list.
        if (tracks == null || tracks.isEmpty()) return;

        for (Song track : tracks) {
            if (stateToSet) {
                if (track.selected) selectedCount--;
                track.selected = false;
            } else {
                if (track.selected) continue;

                if (LgxBoomBaseActivity.isMultiJukeboxMode() && btControllerService != null && btControllerService.getConnectedDevice() != null &&
                        selectedCount + btControllerService.getConnectedDevice().getJukeTrackCount() >= 30) {
                    showToast(getString(R.string.toast_caution_mjukebox_max_select_track, 30));
                    // Selection stops at the limit; tracks already added stay selected.
                    break;
                }

                if (selectedCount < 500) {
                    track.selected = true;
                    ++selectedCount;
                } else {
                    showUserPlaylistLimitDialog();
                    break;
                }
            }
        }
        if (stateToSet) {
            checkAllItem.setChecked(false);
        } else {
            checkAllItem.setChecked(true);
        }
        txtViewNumCheckItem.setText(String.valueOf(selectedCount));
        if (selectedCount > 1) {
            txtViewNumCheckItem.setContentDescription(getString(R.string.label_num_of_selected_songs, selectedCount));
        } else {
            txtViewNumCheckItem.setContentDescription(getString(R.string.label_num_of_selected_song, selectedCount));
        }
        onPadsChanged().notifyDataSetChanged();
    }

    @Override
    public void refresh() {  //여기서 data 를 넣어줘야함..
        if (multiSelectMode) {
            ListUpdateListener listAdapter = onPadsChanged();
            // Leaves multi-select before handing over, so the list does not keep checkboxes if the
            // screen stays.
            listAdapter.setLoading(false);

            multiSelectMode = false;
            layoutMultiJukeBoxAdd.setVisibility(View.GONE);

            List<Song> selectedList = getSelectedItems();
            if (activityRef != null && activityRef.get() != null) {
                if (selectedList != null && !selectedList.isEmpty()) {
                    // The result is OK only with a non-empty selection; the screen closes either
                    // way.
                    LgxBoomBaseActivity.setPlaylist(selectedList);
                    activityRef.get().setResult(Activity.RESULT_OK); //data 여기서 줘야 되는구나
                }
                activityRef.get().finish();
            }
            onSelectionModeChanged(true);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Single-select returns the tapped track right away.
        if (LgxBoomBaseActivity.readyFlags().singleSelect) {
            List<Song> tempList = new ArrayList<>();
            tempList.add(getItems().get(position));
            if (!tempList.isEmpty()) {
                if (activityRef != null && activityRef.get() != null) {
                    LgxBoomBaseActivity.setPlaylist(tempList);
                    activityRef.get().setResult(Activity.RESULT_OK); //data 여기서 줘야 되는구나
                    activityRef.get().finish();
                }
            }
        } else {
            BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
            if (getSelectedItems() != null && getItems() != null) {
                // Only adding is blocked at the limits; deselecting is always allowed.
                if (!getItems().get(position).selected && btControllerService != null && btControllerService.getConnectedDevice() != null && LgxBoomBaseActivity.isMultiJukeboxMode() &&
                        getSelectedItems().size() + btControllerService.getConnectedDevice().getJukeTrackCount() >= 30) {
                    showToast(getString(R.string.toast_caution_mjukebox_max_select_track, 30));
                } else if (!getItems().get(position).selected && getSelectedItems().size() >= 500) {
                    showUserPlaylistLimitDialog();
                } else {
                    toggleSelection(position);
                }

                // Check-all reflects "full", not "all checked", so it reads checked once a limit
                // is reached.
                if ((btControllerService != null && btControllerService.getConnectedDevice() != null && LgxBoomBaseActivity.isMultiJukeboxMode() &&
                        getSelectedItems().size() + btControllerService.getConnectedDevice().getJukeTrackCount() >= 30) ||
                        (getSelectedItems().size() >= 500) || (getSelectedItems().size() == getItems().size())) {
                    checkAllItem.setChecked(true);
                } else {
                    checkAllItem.setChecked(false);
                }
                txtViewNumCheckItem.setText(String.valueOf(getSelectedItems().size()));
                if (getSelectedItems().size() > 1) {
                    txtViewNumCheckItem.setContentDescription(getString(R.string.label_num_of_selected_songs, getSelectedItems().size()));
                } else {
                    txtViewNumCheckItem.setContentDescription(getString(R.string.label_num_of_selected_song, getSelectedItems().size()));
                }

            }


        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public void toggleSelection(int position) {
        List<Song> tracks = getItems();
        if (tracks != null) {
            Song track = tracks.get(position);
            if (track != null) {
                track.selected = !track.selected;
                // Keeps selectedCount in step with the flag change.
                selectedCount = track.selected ? selectedCount + 1 : selectedCount - 1;
                onPadsChanged().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void enterSelectionMode() {
        // Repeat calls, such as from onResume, are ignored.
        if (multiSelectMode) return;
        multiSelectMode = true;
        onPadsChanged().setLoading(true);
        layoutMultiJukeBoxAdd.setVisibility(View.VISIBLE);
        onSelectionModeChanged(false);
    }

    @Override
    protected boolean areAllSelected() {
        BTControllerService btControllerService = LgxBoomBaseActivity.getBluetoothService();
        List<Song> trackList = getItems();
        if (trackList != null) {
            int count = 0;
            for (Song track : trackList) {
                if (!track.selected) continue;

                ++count;
                // Stops counting as soon as any limit is met; returns false when the list is null
                // or empty.
                if ((btControllerService != null && btControllerService.getConnectedDevice() != null && LgxBoomBaseActivity.isMultiJukeboxMode() &&
                        count + btControllerService.getConnectedDevice().getJukeTrackCount() >= 30) ||
                        count >= 500 || count >= trackList.size()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Binds before the null check, so a null view fails inside ButterKnife.
        unbinder = ButterKnife.bind(this, view);
        if (view != null) {
            // The adapter starts without data and fills once tracks load.
            listAdapter = new TrackListAdapter(getActivity(), null, this);
            listView.setAdapter(listAdapter);
            txtViewNumCheckItem.setText("0");
            txtViewNumCheckItem.setContentDescription(getString(R.string.label_num_of_selected_song, 0));
            checkAllItem.setChecked(false);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LgxBoomBaseActivity.readyFlags().getRequestType() == 2) {
            enterSelectionMode();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unbind butterknife
        unbinder.unbind();
    }
}
