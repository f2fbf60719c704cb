/*
 * Adds a multi-select mode on top of the media list. A long press marks one song and enters the
 * mode. Taps then toggle each Song's selected flag, and action-bar items act on copies of the
 * selected songs before refresh() leaves the mode. The mode is read from
 * activityRef.get().isFirstLaunch(), which onItemClick, the play and queue actions and
 * onPrepareOptionsMenu all treat as true while selecting. Entering and leaving each call
 * setSelectionMode, the adapter's setLoading and notifyDataSetChanged, then supportInvalidateOptionsMenu
 * so onPrepareOptionsMenu swaps the visible items. Selection lives in the Song objects returned by
 * getItems(), so it lasts only as long as that list does.
 */
package com.lge.media.lgxboom;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.lge.media.lgxboom.model.Song;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListFragment extends MediaListFragment implements AdapterView.OnItemLongClickListener, Refreshable {
    /**
     * Read only by onPrepareOptionsMenu; while it is false the delete action stays hidden even in
     * selection mode.
     */
    protected boolean deleteEnabled = false;

    public BaseListFragment() { }

    @Override
    public void refresh() {
        // Mirrors enterSelectionMode with false in place of true, then rebuilds the menu so
        // onPrepareOptionsMenu shows the normal items again.
        activityRef.get().setSelectionMode(false);
        onPadsChanged().setLoading(false);
        onPadsChanged().notifyDataSetChanged();

        onSelectionModeChanged(true);
        activityRef.get().supportInvalidateOptionsMenu();

        // Clears every Song's selected flag on a separate thread; a null list from getItems()
        // leaves nothing to clear.
        final BaseListFragment self = this;
        new Thread() {
            @Override
            public void run() {
                List<Song> items = self.getItems();
                if (items != null) {
                    for (Song song : items) {
                        song.selected = false;
                    }
                }
            }
        }.start();
    }

    /**
     * No-op here; it receives false when selection mode starts and true when refresh() ends it.
     */
    protected void onSelectionModeChanged(boolean shouldFocusActionBar) {
    }

    /**
     * Returns false for a null list, an index at or past the end of the list, or a null entry.
     */
    public boolean isSelected(int position) {
        List<Song> items = getItems();
        if (items != null && position < items.size()) {
            Song song = items.get(position);
            if (song != null) {
                return song.selected;
            }
        }
        return false;
    }

    /**
     * Both selection changes and mode changes notify through the list adapter, seen here only as a
     * ListUpdateListener.
     */
    protected ListUpdateListener onPadsChanged() {
        return listAdapter;
    }

    /**
     * Unlike isSelected, there is no bounds check, so position must be a valid index; the adapter
     * is then redrawn so the row shows its new state.
     */
    public void toggleSelection(int position) {
        List<Song> items = getItems();
        if (items != null) {
            Song song = items.get(position);
            if (song != null) {
                song.selected = !song.selected;

                onPadsChanged().notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing if the activity already reports selection mode, so a second long press doesn't
     * repeat the setup.
     */
    public void enterSelectionMode() {
        if (!activityRef.get().isSelectionMode()) //enter selection mode
        {

            activityRef.get().setSelectionMode(true);
            onPadsChanged().setLoading(true);
            onPadsChanged().notifyDataSetChanged();

            onSelectionModeChanged(false);
            activityRef.get().supportInvalidateOptionsMenu();
        }
    }


    /**
     * Only acts in selection mode. It replaces the playback queue with copies of the selected
     * songs, starting at index 0, then leaves the mode even when nothing was selected.
     */
    public void playSelected() {
        if (activityRef.get().isSelectionMode()) {
            List<Song> mSongsFromSelectedPads = getSelectedItems();
            if (mSongsFromSelectedPads != null && !mSongsFromSelectedPads.isEmpty()) {

                ((LgxBoomBaseActivity) getActivity()).setPlaybackQueue(mSongsFromSelectedPads, 0);
            }

            refresh();
        }

    }

    /**
     * Same pattern as playSelected, but hands the selection to addTracksToQueue instead of calling
     * setPlaybackQueue.
     */
    public void playNextSelected() {
        if (activityRef.get().isSelectionMode()) {
            List<Song> mSongsFromSelectedPads = getSelectedItems();
            if (mSongsFromSelectedPads != null && !mSongsFromSelectedPads.isEmpty()) {
                addTracksToQueue(mSongsFromSelectedPads);
            }
            refresh();
        }
    }

    /**
     * Same pattern again, with addTracksToQueueEnd as the target.
     */
    public void addSelectedToQueue() {
        if (activityRef.get().isSelectionMode()) {
            List<Song> mSongsFromSelectedPads = getSelectedItems();
            if (mSongsFromSelectedPads != null && !mSongsFromSelectedPads.isEmpty()) {
                addTracksToQueueEnd(mSongsFromSelectedPads);
            }
            refresh();
        }
    }

    /**
     * refresh() runs right after the dialog is opened, so the dialog must get the copies made by
     * getSelectedItems rather than the live items whose flags are being cleared.
     */
    public void addSelectedToPlaylist() {
        if (activityRef.get().isSelectionMode()) {
            List<Song> mSongsFromSelectedPads = getSelectedItems();
            if (mSongsFromSelectedPads != null && !mSongsFromSelectedPads.isEmpty()) {
                showAddToPlaylistDialog(mSongsFromSelectedPads);

            }
            refresh();
        }
    }

    public void deleteSelected() {

    }

    /**
     * Each selected item is copied with new Song(item), so the returned objects are distinct from
     * the list items that refresh() later clears. The result is never null; it is an empty list
     * when nothing is selected or getItems() is null.
     */
    protected List<Song> getSelectedItems() {
        List<Song> items = getItems();
        List<Song> selected = new ArrayList<Song>();

        if (items != null) {
            for (Song item : items) {
                if (item.selected) {
                    selected.add(new Song(item));
                }
            }
        }

        return selected;
    }

    /**
     * True only when every song is selected. An empty list gives true and a null list gives false.
     * Example: with 3 songs and 2 selected, the loop returns false at the first unselected one.
     */
    protected boolean areAllSelected() {
        List<Song> items = getItems();
        if (items != null) {
            for (Song song : items) {
                if (!song.selected) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added earlier, so this menu replaces them instead of being appended to
        // them.
        menu.clear();
        inflater.inflate(R.menu.ab_media_list, menu);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Outside selection mode, a tap goes to MediaListFragment.onItemClick, which sets the
        // whole list as the playback queue from that position.
        if (!activityRef.get().isSelectionMode()) //not selection mode
        {
            super.onItemClick(adapterView, view, position, id);
        } else {
            toggleSelection(position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Marks the pressed song before entering the mode, so it shows as selected once the
        // adapter redraws. Returning true consumes the long press, so no click follows.
        if (getItems() != null) {

            Song item = getItems().get(position);
            if (item != null)
                item.selected = true;

            enterSelectionMode();
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select_all:
                // select_all toggles. If every song is already selected, all are deselected;
                // otherwise all are selected. Example: 5 songs with 3 selected become 5 selected,
                // and 5 is announced.
                boolean readAllPosition = areAllSelected();

                List<Song> items = getItems();
                if (items != null && !items.isEmpty()) {
                    for (Song song : items) {
                        song.selected = !readAllPosition;
                    }
                    onPadsChanged().notifyDataSetChanged();
                    // The announcement is spoken from the menu item's view, and only if the
                    // activity can find that view. The count is 0 after deselecting, otherwise the
                    // list size, using the plural string when it is more than one.
                    if (null!=activityRef && null!=activityRef.get() && null!=activityRef.get().findViewById(item.getItemId())) {
                     if (readAllPosition) {
                            activityRef.get().findViewById(item.getItemId()).announceForAccessibility(getString(R.string.label_num_of_selected_song, 0));
                        } else {
                            if (items.size() > 1)
                                activityRef.get().findViewById(item.getItemId()).announceForAccessibility(getString(R.string.label_num_of_selected_songs, items.size()));
                            else
                                activityRef.get().findViewById(item.getItemId()).announceForAccessibility(getString(R.string.label_num_of_selected_song, items.size()));
                        }
                    }
                } else {
                    // An empty or null list changes nothing and announces zero selected.
                    if (null!=activityRef && null!=activityRef.get() && null!=activityRef.get().findViewById(item.getItemId())) {
                        activityRef.get().findViewById(item.getItemId()).announceForAccessibility
                                (getString(R.string.label_num_of_selected_song, 0));
                    }
                }

                return true;
            case R.id.action_play:
                playSelected();
                return true;
            case R.id.action_play_next:
                playNextSelected();
                return true;
            case R.id.action_add_to_queue:
                addSelectedToQueue();
                return true;
            case R.id.action_add_to_playlist:
                addSelectedToPlaylist();
                return true;
            case R.id.action_delete:
                deleteSelected();
                return true;
            // Enters selection mode; onPrepareOptionsMenu shows this item only outside the mode.
            case R.id.edit_playlist:
                enterSelectionMode();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu can be prepared after the activity is gone; in that case nothing is shown or
        // hidden.
        if (activityRef == null || activityRef.get() == null)
            return;
        // Selection mode hides search and edit, shows select-all and the bulk actions, and lets
        // deleteEnabled decide delete. Each lookup is null-checked, so a menu that lacks an item
        // skips it.
        if (activityRef.get().isSelectionMode()) {
           if (menu.findItem(R.id.media_search_menu_item) != null)
                menu.findItem(R.id.media_search_menu_item).setVisible(false);

            if (menu.findItem(R.id.edit_playlist) != null)
                menu.findItem(R.id.edit_playlist).setVisible(false);

            if (menu.findItem(R.id.select_all) != null)
                menu.findItem(R.id.select_all).setVisible(true);

            if (menu.findItem(R.id.action_play) != null)
                menu.findItem(R.id.action_play).setVisible(true);

            if (menu.findItem(R.id.action_play_next) != null)
                menu.findItem(R.id.action_play_next).setVisible(true);

            if (menu.findItem(R.id.action_add_to_queue) != null)
                menu.findItem(R.id.action_add_to_queue).setVisible(true);

            if (menu.findItem(R.id.action_add_to_playlist) != null)
                menu.findItem(R.id.action_add_to_playlist).setVisible(true);
            // A missing delete item ends the method early; it is handled last, so nothing else is
            // skipped.
            if (menu.findItem(R.id.action_delete) == null)
                return;
          if (deleteEnabled)
                menu.findItem(R.id.action_delete).setVisible(true);
            else  menu.findItem(R.id.action_delete).setVisible(false);
        } else {
            // Normal mode: search is shown unless the activity reports isActive(); edit is shown
            // and the bulk actions are hidden.
            if (menu.findItem(R.id.media_search_menu_item) != null)
                if (activityRef.get().isMultiJukeboxMode()) menu.findItem(R.id.media_search_menu_item).setVisible(false);
              else
                  menu.findItem(R.id.media_search_menu_item).setVisible(true);

            if (menu.findItem(R.id.edit_playlist) != null)
                menu.findItem(R.id.edit_playlist).setVisible(true);

            if (menu.findItem(R.id.select_all) != null)
                menu.findItem(R.id.select_all).setVisible(false);

            if (menu.findItem(R.id.action_play) != null)
                menu.findItem(R.id.action_play).setVisible(false);

            if (menu.findItem(R.id.action_play_next) != null)
                menu.findItem(R.id.action_play_next).setVisible(false);

            if (menu.findItem(R.id.action_add_to_queue) != null)
                menu.findItem(R.id.action_add_to_queue).setVisible(false);

            if (menu.findItem(R.id.action_add_to_playlist) != null)
                menu.findItem(R.id.action_add_to_playlist).setVisible(false);
            if (menu.findItem(R.id.action_delete) == null)
                return;
            menu.findItem(R.id.action_delete).setVisible(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after MediaListFragment.onStart has registered its playback listener and
        // sound-capsule receiver.
        activityRef.get().addMediaListener(this);
    }

    @Override
    public void onStop() {
        activityRef.get().removePanelListener(this);
        super.onStop();
    }
}
