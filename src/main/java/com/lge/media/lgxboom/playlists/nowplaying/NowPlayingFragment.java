/*
 * Shows the playback service's shared queue in a drag-sortable list and lets the user reorder,
 * play and act on its songs. The queue and the current index are static state on
 * BasePlaybackService, so every handler edits that list in place and then calls
 * notifyDataSetChanged on the adapter. The activity's isFirstLaunch() result picks between two
 * behaviours. When it is false, taps play a track and each row's popup menu acts on one song. When
 * it is true, taps toggle each Song's selected flag and the action bar items act on every selected
 * song. enterEditMode() sets the activity's AH flag, marks the adapter loading and disables
 * long-click, and refresh() undoes those steps and clears the selections.
 */
package com.lge.media.lgxboom.playlists.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.Refreshable;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playback.BasePlaybackService;
import com.lge.media.lgxboom.playback.PlaybackListener;
import com.lge.media.lgxboom.playback.PlaybackListenerAdapter;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class NowPlayingFragment extends BaseMusicFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Refreshable {
    /**
     * Created in onCreate, before onCreateView runs, so setupListView and all the listeners can
     * use it without a null check.
     */
    private NowPlayingListAdapter adapter;
    /**
     * Reorders the shared queue when a dragged row is dropped, and shifts the current index so it
     * keeps naming the same song.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop back onto the starting row changes nothing, so it skips both the index fix-up
            // and the redraw.
            if (from != to) {
                // Keep the current index pointing at the same track after the move
                int currentPlayingIndex = BasePlaybackService.getCurrentIndex();
                // Example: queue [A,B,C,D] playing B at 1. Dragging 0 to 2 gives [B,C,A,D], so the
                // index drops to 0. Dragging 3 to 1 gives [A,D,B,C], so it rises to 2. Moving the
                // playing row itself makes `to` its new index.
                if (from == currentPlayingIndex) {
                    BasePlaybackService.setCurrentIndex(to);
                } else if (from < currentPlayingIndex && currentPlayingIndex <= to) {
                    BasePlaybackService.setCurrentIndex(currentPlayingIndex - 1);
                } else if (to <= currentPlayingIndex && currentPlayingIndex < from) {
                    BasePlaybackService.setCurrentIndex(currentPlayingIndex + 1);
                }
                List<Song> playlist = BasePlaybackService.getPlaylist();
                // Removing first shifts the later entries down, so `to` ends up being the
                // element's final index. For example, [A,B,C,D] with from 0 and to 2 becomes
                // [B,C,A,D].
                playlist.add(to, playlist.remove(from));
                NowPlayingFragment.this.adapter.notifyDataSetChanged();
            }
        }
    };
    private DragSortListView listView;
    /**
     * Any playback state change redraws the rows, so whatever the adapter shows for the current
     * song follows the playing track.
     */
    private PlaybackListener playbackListener = new PlaybackListenerAdapter() {
        @Override
        public void onStateChanged(Song currentSong, int state, long position) {
            NowPlayingFragment.this.adapter.notifyDataSetChanged();
        }
    };
    /**
     * Kept in a field so the broadcast receiver can dismiss a popup that is still open. Each
     * onClick replaces it with a new one.
     */
    protected PopupMenu popupMenu = null;
    /**
     * "refresh_list" redraws the list. A sound-capsule state change closes the row popup, because
     * its menu was inflated from that state in onClick.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("refresh_list")) {
                NowPlayingFragment.this.refreshList();
            } else if (action.equalsIgnoreCase("action_soundcapsule_state_changed") && NowPlayingFragment.this.popupMenu != null) {
                NowPlayingFragment.this.popupMenu.dismiss();
            }
        }
    };
    /**
     * Queue index of the row whose popup is open, or -1 when the clicked view had no position tag.
     * onMenuItemClick range-checks it before use.
     */
    protected int selectedPosition = -1;

    /**
     * Wires the drag-sort list to the adapter, the click handlers and the drop listener. It must
     * run after onCreate has built the adapter.
     */
    private void setupListView(View rootView) {
        this.listView = (DragSortListView) rootView.findViewById(android.R.id.list);
        // The same DragSortController serves as the float-view manager and as the touch listener,
        // so it handles both the touch that starts a drag and the floating row.
        DragSortController controller = new DragSortController(this.listView);
        controller.setDragHandleId(R.id.list_item_drag_sort_handle);
        controller.setSortEnabled(true);
        controller.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        this.listView.setFloatViewManager(controller);
        this.listView.setOnTouchListener(controller);
        this.listView.setDragEnabled(true);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);
        this.listView.setDropListener(this.dropListener);
        // The adapter also receives scroll events, besides supplying the rows.
        this.listView.setOnScrollListener(this.adapter);
        TextView emptyView = (TextView) rootView.findViewById(R.id.empty_song_list_view);
        // The list shows this text view instead of rows whenever the adapter reports no items.
        this.listView.setEmptyView(emptyView);
    }

    public static NowPlayingFragment newInstance() {
        return new NowPlayingFragment();
    }

    /**
     * Collects a new Song built from each queue entry whose selected flag is set, in queue order.
     * An empty list means nothing is selected.
     */
    private List<Song> getSelectedItems() {
        List<Song> list = BasePlaybackService.getPlaylist();
        List<Song> selectedItems = new ArrayList();
        for (Song s : list) {
            if (s.selected) {
                selectedItems.add(new Song(s));
            }
        }
        return selectedItems;
    }

    @Override
    public void refresh() {
        this.activityRef.get().setSelectionMode(false);
        this.adapter.setLoading(false);
        this.adapter.notifyDataSetChanged();
        this.listView.setLongClickable(true);
        this.activityRef.get().supportInvalidateOptionsMenu();
        setActionBarTitle(getString(R.string.queue));
        BasePlaybackService playbackService = LgxBoomBaseActivity.getPlaybackService();
        List<Song> playlist = BasePlaybackService.getPlaylist();
        // An empty queue stops playback through stop when a service exists. Otherwise every
        // selection flag is cleared, so the next selection starts from none.
        if (playlist.isEmpty()) {
            if (playbackService != null) {
                playbackService.stop();
            }
        } else {
            for (Song song : playlist) {
                song.selected = false;
            }
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        BTControllerService s = LgxBoomBaseActivity.getBluetoothService();
        try {
            if (msg.what == 57 && s != null && s.getConnectedDevice() != null && s.getConnectedDevice().getConnectionStatus() != 0) {
                if (!(this.activityRef == null || this.activityRef.get() == null)) {
                    this.activityRef.get().finish();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            postMessage(msg.what, msg.arg1, msg.arg2, msg.obj, msg.getData());
        }
        super.dispatchMessage(msg);
    }

    /**
     * Replaces the queue with the selected songs, starting at index 0. refresh() runs even when
     * nothing was selected, so the action always leaves edit mode.
     */
    public void playSelected() {
        List<Song> songs;
        if (this.activityRef.get().isSelectionMode()) {
            songs = getSelectedItems();
            if (!(songs == null || songs.isEmpty())) {
                this.activityRef.get().setPlaybackQueue(songs, 0);
            }
            refresh();
        }
    }

    /**
     * Inserts the selected songs through addTracksToQueue, while addSelectedToQueue appends them
     * through addTracksToQueueEnd. Both leave edit mode afterwards.
     */
    public void playNextSelected() {
        if (this.activityRef.get().isSelectionMode()) {
            List<Song> selectedItems = getSelectedItems();
            if (!selectedItems.isEmpty()) {
                addTracksToQueue(selectedItems);
            }
            refresh();
        }
    }

    public void addSelectedToQueue() {
        if (this.activityRef.get().isSelectionMode()) {
            List<Song> selectedItems = getSelectedItems();
            if (!selectedItems.isEmpty()) {
                addTracksToQueueEnd(selectedItems);
            }
            refresh();
        }
    }

    /**
     * Opens the add-to-playlist dialog with the selected songs, then leaves edit mode whether or
     * not a dialog was shown.
     */
    public void addSelectedToPlaylist() {
        if (this.activityRef.get().isSelectionMode()) {
            List<Song> selectedItems = getSelectedItems();
            if (!selectedItems.isEmpty()) {
                showAddToPlaylistDialog(selectedItems);
            }
            refresh();
        }
    }

    /**
     * Builds the selected indexes in ascending order and clears each flag as it goes. The
     * service's removeTracks then receives the whole list in one call.
     */
    public void deleteSelected() {
        if (this.activityRef != null && this.activityRef.get() != null && this.activityRef.get().isSelectionMode()) {
            List<Song> playlist = BasePlaybackService.getPlaylist();
            BasePlaybackService playbackService = LgxBoomBaseActivity.getPlaybackService();
            List<Integer> selectedPositions = new ArrayList();
            for (int i = 0; i < playlist.size(); i++) {
                if (playlist.get(i).selected) {
                    selectedPositions.add(Integer.valueOf(i));
                    playlist.get(i).selected = false;
                }
            }
            playbackService.removeTracks(selectedPositions);
            refresh();
            this.adapter.notifyDataSetChanged();
            // Lets the activity update its playback views after tracks that may include the
            // current one were removed.
            this.activityRef.get().refreshPlayback();
        }
    }

    /**
     * Runs only when isFirstLaunch() is false. It blanks the title and disables long-click while
     * the selection actions are shown.
     */
    public void enterEditMode() {
        if (!this.activityRef.get().isSelectionMode()) {
            this.activityRef.get().setSelectionMode(true);
            this.adapter.setLoading(true);
            this.adapter.notifyDataSetChanged();
            this.listView.setLongClickable(false);
            this.activityRef.get().supportInvalidateOptionsMenu();
            setActionBarTitle("");
        }
    }

    /**
     * Posts the redraw to the UI thread and does nothing when the activity reference is missing or
     * already cleared.
     */
    public void refreshList() {
        if (this.activityRef != null && this.activityRef.get() != null) {
            this.activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NowPlayingFragment.this.adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(getString(R.string.queue));
    }

    @Override
    public void onClick(View v) {
        this.popupMenu = new PopupMenu(this.activityRef.get(), v);
        this.popupMenu.setOnMenuItemClickListener(this);
        String LANG = Locale.getDefault().getLanguage();
        BTControllerService service = LgxBoomBaseActivity.getBluetoothService();
        // The sound-capsule menu is used only when the Bluetooth service and its k() object exist,
        // both numeric checks on it pass, and the default language is Korean. Any other case gets
        // the plain row menu.
        if (service == null || service.getConnectedDevice() == null || !service.getConnectedDevice().isSlotGroupFlagSet(9) || !LANG.equalsIgnoreCase(Locale.KOREAN.getLanguage()) || service.getConnectedDevice().getCacheCount() <= 0) {
            this.popupMenu.getMenuInflater().inflate(R.menu.item_now_playing_list, this.popupMenu.getMenu());
        } else {
            this.popupMenu.getMenuInflater().inflate(R.menu.item_now_playing_list_soundcapsule, this.popupMenu.getMenu());
        }
        Object position = v.getTag(R.id.TAG_MEDIA_LIST_POSITION);
        // Reads the row's queue index from the view tag, with -1 standing for a view that has no
        // tag.
        this.selectedPosition = position != null ? ((Integer) position).intValue() : -1;
        this.popupMenu.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the activity reference at construction, and every later step of the lifecycle uses
        // the adapter.
        this.adapter = new NowPlayingListAdapter(this.activityRef.get(), this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items that other fragments added before inflating this menu. onPrepareOptionsMenu
        // then decides which items are visible.
        menu.clear();
        inflater.inflate(R.menu.ab_media_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drag_sort_media_list, container, false);
        setupListView(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.adapter.setRecycling(true);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (this.activityRef.get().isSelectionMode()) {
            List<Song> playlist = BasePlaybackService.getPlaylist();
            if (playlist != null) {
                Song song = playlist.get(i);
                if (song != null) {
                    song.selected = !song.selected;
                    this.adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            return;
        }
        BasePlaybackService playbackService = LgxBoomBaseActivity.getPlaybackService();
        // Tapping a different row seeks to it at position 0. Tapping the current row calls play(),
        // so its position is kept.
        if (i != BasePlaybackService.getCurrentIndex()) {
            playbackService.skipToIndex(i, 0L);
        } else {
            playbackService.play();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (this.activityRef.get().isSelectionMode()) {
            return false;
        }
        Song song = BasePlaybackService.getPlaylist().get(i);
        if (song != null) {
            song.selected = true;
        }
        enterEditMode();
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (this.selectedPosition >= 0 && this.selectedPosition < BasePlaybackService.getPlaylist().size()) {
            Song song = BasePlaybackService.getPlaylist().get(this.selectedPosition);
            if (song != null) {
                switch (item.getItemId()) {
                    case R.id.add_to_playlist:
                        onPadUnavailable(song);
                        return true;
                    case R.id.play_next:
                        // Passes a new Song built from the entry, not the queue's own entry
                        // object, into addTrackToQueue.
                        addTrackToQueue(new Song(song));
                        this.adapter.notifyDataSetChanged();
                        return true;
                    case R.id.remove_from_playlist:
                        // Removes by index and not by song, so it relies on selectedPosition still
                        // matching the row that opened the popup.
                        LgxBoomBaseActivity.getPlaybackService().removeTrack(this.selectedPosition);
                        this.adapter.notifyDataSetChanged();
                        if (!(this.activityRef == null || this.activityRef.get() == null)) {
                            this.activityRef.get().refreshPlayback();
                        }
                        return true;
                    case R.id.send_file_to_speaker:
                        this.activityRef.get().showFileConfirmDialog(song.getDataPath(), 0);
                        return true;
                    default:
                        return super.onMenuItemClick(item);
                }
            }
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_to_playlist:
                addSelectedToPlaylist();
                return true;
            case R.id.action_add_to_queue:
                addSelectedToQueue();
                return true;
            case R.id.action_delete:
                deleteSelected();
                return true;
            case R.id.action_play:
                playSelected();
                return true;
            case R.id.action_play_next:
                playNextSelected();
                return true;
            case R.id.edit_playlist:
                enterEditMode();
                return true;
            case R.id.select_all:
                // all_selected stays true only if every song is selected, and then every flag is
                // flipped to its inverse. For example, with 3 songs and 1 unselected, all 3 become
                // selected. With all 3 selected, all become cleared. An empty queue leaves it
                // true, so nothing changes.
                List<Song> playlist = BasePlaybackService.getPlaylist();
                Iterator<Song> iterator = playlist.iterator();
                boolean all_selected = true;
                while (iterator.hasNext()) {
                    Song s = iterator.next();
                    if (s.selected) {
                        all_selected &= true;
                    } else {
                        all_selected &= false;
                    }
                }
                iterator = playlist.iterator();
                while (iterator.hasNext()) {
                    Song s = iterator.next();
                    s.selected = !all_selected;
                }
                this.adapter.notifyDataSetChanged();
                if (!(this.activityRef == null || this.activityRef.get() == null || this.activityRef.get().findViewById(item.getItemId()) == null)) {
                    View v = this.activityRef.get().findViewById(item.getItemId());
                    // Announces 0 after clearing. Otherwise it announces the queue size, using the
                    // plural string for more than one song and the singular one for exactly one.
                    String string = all_selected ? getString(R.string.label_num_of_selected_song, new Object[]{Integer.valueOf(0)}) : playlist.size() > 1 ? getString(R.string.label_num_of_selected_songs, new Object[]{Integer.valueOf(playlist.size())}) : getString(R.string.label_num_of_selected_song, new Object[]{Integer.valueOf(playlist.size())});
                    v.announceForAccessibility(string);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (this.activityRef.get().isSelectionMode()) {
            menu.findItem(R.id.media_search_menu_item).setVisible(false);
            menu.findItem(R.id.edit_playlist).setVisible(false);
            menu.findItem(R.id.select_all).setVisible(true);
            menu.findItem(R.id.action_play).setVisible(true);
            menu.findItem(R.id.action_play_next).setVisible(true);
            menu.findItem(R.id.action_add_to_queue).setVisible(true);
            menu.findItem(R.id.action_add_to_playlist).setVisible(true);
            menu.findItem(R.id.action_delete).setVisible(true);
            return;
        }
        menu.findItem(R.id.media_search_menu_item).setVisible(true);
        menu.findItem(R.id.edit_playlist).setVisible(true);
        menu.findItem(R.id.select_all).setVisible(false);
        menu.findItem(R.id.action_play).setVisible(false);
        menu.findItem(R.id.action_play_next).setVisible(false);
        menu.findItem(R.id.action_add_to_queue).setVisible(false);
        menu.findItem(R.id.action_add_to_playlist).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.activityRef.get().addMediaListener(this);
        BasePlaybackService.addListener(this, this.playbackListener);
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh_list");
        filter.addAction("action_soundcapsule_state_changed");
        LocalBroadcastManager.getInstance(this.activityRef.get()).registerReceiver(this.receiver, filter);
    }

    @Override
    public void onStop() {
        // Removes the listeners and the receiver and clears the adapter's cache before the base
        // class stops.
        this.activityRef.get().removePanelListener(this);
        BasePlaybackService.removeListener(this);
        LocalBroadcastManager.getInstance(this.activityRef.get()).unregisterReceiver(this.receiver);
        if (this.adapter != null) {
            this.adapter.clearCache();
        }
        super.onStop();
    }
}
