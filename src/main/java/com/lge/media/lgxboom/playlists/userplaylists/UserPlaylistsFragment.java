/*
 * Shows the user's playlists in a drag-sortable list, loaded by a loader as a cursor over the
 * playlist table and sorted by the "order" column in descending order. Tapping a row opens that
 * playlist's members. A long press or the edit menu item switches to a selection mode, in which
 * selectionState maps each playlist id to a checked flag and the action-bar items play, queue, add
 * or delete the members of every checked playlist. The "create new playlist" row opens a dialog
 * that proposes a unique name, then starts the library picker with request code 28. When the
 * picker returns, onActivityResult creates the playlist from the picked tracks on a worker thread.
 * Dragging a row swaps stored order values through playlistManager, and an "action_update_all"
 * local broadcast restarts the loader.
 */
package com.lge.media.lgxboom.playlists.userplaylists;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.CompiledStatement;
import com.lge.media.lgxboom.BaseMusicFragment;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.Refreshable;
import com.lge.media.lgxboom.bluetooth.controller.BTControllerService;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.musiclibrary.musiclibraryadd.MusicLibraryAddActivity;
import com.lge.media.lgxboom.playlists.PlaylistDatabase;
import com.lge.media.lgxboom.playlists.userplaylists.members.UserPlaylistMembersActivity;
import com.lge.media.lgxboom.util.AppUtils;
import com.lge.media.lgxboom.util.CursorLoader;
import com.lge.media.lgxboom.util.PermissionUtils;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class UserPlaylistsFragment extends BaseMusicFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Refreshable {
    /**
     * Holds the list. It is hidden in favour of permissionView when read-storage permission is
     * missing, and shown again whenever a load finishes.
     */
    protected View contentView4;
    protected DragSortListView listView;
    protected TextView emptyView;
    protected View permissionView;

    /**
     * Adapter position of the row whose popup menu was opened last. It is -1 when the clicked view
     * carried no position tag, and onMenuItemClick acts on a playlist only when this is 0 or more.
     */
    protected int selectedPosition = -1;
    protected PlaylistDatabase dbHelper = null;
    protected UserPlaylistStore playlistManager = null;

    /**
     * Checked flag per playlist id while selection mode is on. It is rebuilt from the current
     * cursor each time that mode is entered, so it is null until the first entry and holds only
     * the ids listed at that moment.
     */
    private LongSparseArray<Boolean> selectionState;
    /**
     * Name accepted in the new-playlist dialog. It is kept until the library picker returns to
     * onActivityResult, which creates a playlist under this name.
     */
    private String pendingPlaylistName = null;

    /**
     * Moves a playlist by the stored "order" values of the two rows, not by their list positions.
     * For example, dragging row 0 onto row 2 reads each row's order value, passes both to
     * movePlaylist, and then requeries so the list shows the new order. Dropping a row on its own
     * position changes nothing.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                Cursor item = (Cursor) UserPlaylistsFragment.this.listAdapter.getItem(from);
                int columnIndex = item.getColumnIndex("order");
                // fromOrder is read before the second getItem call, because on a cursor-backed
                // adapter that call may move the same cursor to the target row.
                int fromOrder = item.getInt(columnIndex);

                Cursor item2 = (Cursor) UserPlaylistsFragment.this.listAdapter.getItem(to);
                int columnIndex2 = item2.getColumnIndex("order");
                int toOrder = item2.getInt(columnIndex2);

                UserPlaylistsFragment.this.playlistManager.movePlaylist(fromOrder, toOrder);
                UserPlaylistsFragment.this.refreshCursor();
            }
        }
    };

    /**
     * Reloads the list when any part of the app sends the "action_update_all" local broadcast. It
     * is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("action_update_all")) {
                UserPlaylistsFragment.this.restartLoader();
            }
        }
    };

    public static UserPlaylistsFragment newInstance() {
        return new UserPlaylistsFragment();
    }

    // Returns the pattern followed by one more than the highest numeric suffix already in use.
    private String generateUniqueName(String pattern) {
        // max stays 0 when no name matches or the query fails, so the first proposal always ends
        // in 1.
        long max = 0;

        try {
            PlaylistDatabase databaseHelper = OpenHelperManager.getHelper(getActivity(), PlaylistDatabase.class);
            QueryBuilder<UserPlaylist, Long> builder = databaseHelper.getUserPlaylistDao().queryBuilder();
            // The LIKE condition with a trailing "%" matches every name that starts with the
            // pattern, including names whose remainder is not a number.
            builder.where().like("name", new SelectArg(pattern + "%"));

            List<UserPlaylist> matchingPlaylists = builder.query();
            if (matchingPlaylists != null && !matchingPlaylists.isEmpty()) {
                // After this sort, the first entry with a numeric remainder holds the largest
                // suffix, so the loop stops there. With names ending "#2", "#9" and "#10", the
                // order becomes "#10", "#9", "#2", max becomes 10, and the result ends in "#11".
                Collections.sort(matchingPlaylists, PlaylistNameComparator.getInstance());
                Iterator<UserPlaylist> iterator = matchingPlaylists.iterator();
                while (iterator.hasNext()) {
                    UserPlaylist lastPlaylist = iterator.next();
                    // The remainder is taken after the last occurrence of the pattern. Entries
                    // whose remainder AppUtils.isNumeric rejects are passed over.
                    String name = lastPlaylist.name.substring(lastPlaylist.name.lastIndexOf(pattern) + pattern.length());
                    if (AppUtils.isNumeric(name)) {
                        max = Long.parseLong(name);
                        break;
                    }
                }
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return pattern + (max + 1);
    }

    /**
     * Concatenates the members of every checked playlist in the key order of the LongSparseArray,
     * which is ascending id order, not list order. A track that belongs to two checked playlists
     * appears twice.
     */
    private List<Song> getSelectedSongs() {
        List<Song> tracks = new ArrayList();

        for (int i = 0; i < this.selectionState.size(); ++i) {
            if (this.selectionState.valueAt(i)) {
                long id = this.selectionState.keyAt(i);
                List<Song> members = this.playlistManager.getMembers(id);
                tracks.addAll(members);
            }
        }

        return tracks;
    }

    /**
     * Marks every playlist id in the adapter's current cursor as unchecked. The result is empty
     * when there is no cursor or the cursor has no rows.
     */
    private LongSparseArray<Boolean> buildSelectionState() {
        Cursor cursor = this.listAdapter.getCursor();
        LongSparseArray<Boolean> selection = new LongSparseArray(this.listAdapter.getCount());
        if (cursor != null && cursor.moveToFirst()) {
            do {
                selection.put(cursor.getLong(cursor.getColumnIndex("_id")), false);
            } while (cursor.moveToNext());
        }

        return selection;
    }

    /**
     * Returns true for an empty map as well. On an empty list the select-all toggle therefore
     * clears entries rather than setting them.
     */
    private boolean areAllSelected() {
        for (int i = 0; i < this.selectionState.size(); ++i) {
            if (!this.selectionState.valueAt(i)) {
                return false;
            }
        }

        return true;
    }

    private void restartLoader() {
        // Reloads under loader id 0, the only loader id this fragment uses, with this fragment
        // receiving the callbacks.
        this.getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this.getActivity()) {
            @Override
            public Cursor loadInBackground() {
                return this.queryCursor();
            }

            @Override
            public Cursor queryCursor() {
                Cursor cursor;

                try {
                    PlaylistDatabase helper = UserPlaylistsFragment.this.dbHelper;
                    QueryBuilder builder = helper.getUserPlaylistDao().queryBuilder();
                    builder.orderBy("order", false);
                    // Compiles the ORMLite query against a read-write connection and unwraps the
                    // raw Android cursor, so the adapter reads the table's columns, including
                    // "_id", "name" and "order", directly.
                    CompiledStatement queryStmt = builder.prepare().compile(helper.getConnectionSource().getReadWriteConnection(), StatementBuilder.StatementType.SELECT);
                    cursor = ((AndroidCompiledStatement) queryStmt).getCursor();
                } catch (SQLException exception) {
                    exception.printStackTrace();
                    cursor = null;
                }

                if (cursor != null) {
                    // Calling getCount makes the cursor execute its query here on the background
                    // thread, not on its first access from the UI.
                    cursor.getCount();
                }

                return cursor;
            }
        };
    }

    @Override
    public void refresh() {
        this.activityRef.get().setSelectionMode(false);
        this.listAdapter.setLoading(false);
        this.listAdapter.notifyDataSetChanged();
        this.listView.setLongClickable(true);
        this.activityRef.get().supportInvalidateOptionsMenu();
        this.setActionBarTitle(this.getString(R.string.title_playlists));
    }

    public void toggleSelection(long id) {
        // Ids missing from selectionState, such as a playlist added after the mode began, are
        // ignored.
        Boolean isSelected = this.selectionState.get(id);
        if (isSelected != null) {
            this.selectionState.put(id, !isSelected);
            this.listAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter holds nothing once the loader's data is no longer valid.
        this.listAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
        if (this.contentView4 != null && this.permissionView != null) {
            this.contentView4.setVisibility(View.VISIBLE);
            this.permissionView.setVisibility(View.GONE);
        }

        this.listAdapter.swapCursor(newCursor);
        LgxBoomBaseActivity activity = (LgxBoomBaseActivity) this.getActivity();
        if (activity != null && activity.getPlaylistsFragment() != null) {
            activity.getPlaylistsFragment().setTabChecked(1, false);
            activity.getPlaylistsFragment().refreshTabState();
        }

        if (this.listView != null && this.emptyView != null) {
            this.listView.setEmptyView(this.emptyView);
        }

    }

    public boolean isSelected(long id) {
        // Ids not in the map count as unchecked. selectionState is null before selection mode is
        // first entered, so callers must only use this while that mode is on.
        Boolean isSelected = this.selectionState.get(id);
        return isSelected != null && isSelected;
    }

    public void showPermissionView() {
        if (this.contentView4 != null && this.permissionView != null) {
            this.contentView4.setVisibility(View.GONE);
            this.permissionView.setVisibility(View.VISIBLE);
        }

    }

    public void enterEditMode() {
        // Enters selection mode with nothing checked. It does nothing when isFirstLaunch() already
        // reports true, which is the state the selection actions below require.
        if (!this.activityRef.get().isSelectionMode()) {
            this.activityRef.get().setSelectionMode(true);
            this.selectionState = this.buildSelectionState();
            this.listAdapter.setLoading(true);
            this.listAdapter.notifyDataSetChanged();
            this.listView.setLongClickable(false);
            this.activityRef.get().supportInvalidateOptionsMenu();
            this.setActionBarTitle("");
        }
    }

    public void playSelected() {
        // Replaces the playback queue with the members of all checked playlists, starting at index
        // 0. It leaves selection mode even when nothing is checked or the checked playlists are
        // empty.
        if (this.activityRef.get().isSelectionMode()) {
            List<Song> tracks = this.getSelectedSongs();
            if (tracks != null && !tracks.isEmpty()) {
                ((LgxBoomBaseActivity) this.getActivity()).setPlaybackQueue(tracks, 0);
            }

            this.refresh();
        }
    }

    public void playNextSelected() {
        // Inserts the checked playlists' members through addTracksToQueue, the same call the row
        // popup uses for "play next", and then leaves selection mode.
        if (this.activityRef.get().isSelectionMode()) {
            List<Song> tracks = this.getSelectedSongs();
            if (tracks != null && !tracks.isEmpty()) {
                this.addTracksToQueue(tracks);
            }

            this.refresh();
        }
    }

    public void addSelectedToQueue() {
        // Appends the checked playlists' members through addTracksToQueueEnd and then leaves
        // selection mode.
        if (this.activityRef.get().isSelectionMode()) {
            List<Song> tracks = this.getSelectedSongs();
            if (tracks != null && !tracks.isEmpty()) {
                this.addTracksToQueueEnd(tracks);
            }

            this.refresh();
        }
    }

    public void addSelectedToPlaylist() {
        // Opens the add-to-playlist dialog with the combined members, leaves selection mode and
        // also requeries the list cursor.
        if (this.activityRef.get().isSelectionMode()) {
            List<Song> tracks = this.getSelectedSongs();
            if (tracks != null && !tracks.isEmpty()) {
                this.showAddToPlaylistDialog(tracks);
            }

            this.refresh();
            this.refreshCursor();
        }
    }

    public void deleteSelected() {
        // Collects every checked id and deletes all of them in one deletePlaylists call, which is
        // skipped when none is checked. The requery afterwards drops the deleted rows from the
        // list.
        if (this.activityRef.get().isSelectionMode()) {
            List<Long> ids = new ArrayList();

            for (int i = 0; i < this.selectionState.size(); ++i) {
                if (this.selectionState.valueAt(i)) {
                    ids.add(this.selectionState.keyAt(i));
                }
            }

            if (!ids.isEmpty()) {
                this.playlistManager.deletePlaylists(ids);
            }

            this.refresh();
            this.refreshCursor();
        }
    }

    public void refreshCursor() {
        // Re-runs the existing cursor's query in place instead of going through the loader. When
        // there is no cursor yet, only the adapter is notified.
        Cursor cursor = this.listAdapter.getCursor();
        if (cursor != null) {
            cursor.requery();
        }

        this.listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without read-storage permission no loader is started and only the permission view is
        // shown.
        if (PermissionUtils.hasReadStoragePermission(this.getContext())) {
            if (savedInstanceState == null) {
                this.getLoaderManager().initLoader(0, null, this);
            } else {
                this.getLoaderManager().restartLoader(0, null, this);
            }
        } else {
            this.showPermissionView();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 28, the code used to start MusicLibraryAddActivity from the
        // new-playlist dialog, is handled here. A result with no pending tracks creates nothing.
        if (requestCode != 28) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (LgxBoomBaseActivity.getPendingTracks() != null && LgxBoomBaseActivity.getPendingTracks().size() > 0) {
            final List<Song> tracks = LgxBoomBaseActivity.getPendingTracks();
            this.activityRef.get().showLoadingDialog(false);
            (new Thread() {
                @Override
                public void run() {
                    LgxBoomBaseActivity.setBusy(true);
                    UserPlaylistStore manager = new UserPlaylistStore(UserPlaylistsFragment.this.getActivity());
                    // The playlist returned by createPlaylist, named with the text stored by the
                    // dialog's OK button, receives every pending track in one addMembers call.
                    manager.addMembers(manager.createPlaylist(UserPlaylistsFragment.this.pendingPlaylistName), tracks);
                    LgxBoomBaseActivity.setBusy(false);
                    UserPlaylistsFragment.this.fragmentHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((LgxBoomBaseActivity) UserPlaylistsFragment.this.activityRef.get()).dismissDialog();
                            Loader<Cursor> loader = UserPlaylistsFragment.this.getLoaderManager().getLoader(0);
                            if (loader != null) {
                                loader.onContentChanged();
                            }

                            // Requeries the list so the new playlist appears, then reports success
                            // with a toast.
                            UserPlaylistsFragment.this.refreshCursor();
                            UserPlaylistsFragment.this.showToastResource(R.string.added_to_playlist);
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the per-row popup menu. The row position is read from the view's tag and stored so
        // that onMenuItemClick can find the playlist.
        PopupMenu popupMenu = new PopupMenu(this.getActivity(), v);
        popupMenu.setOnMenuItemClickListener(this);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.item_user_playlist, popupMenu.getMenu());
        Object o = v.getTag(R.id.TAG_MEDIA_LIST_POSITION);
        this.selectedPosition = o != null ? (Integer) o : -1;
        popupMenu.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dbHelper and playlistManager are created here, before any view exists. The update
        // receiver is registered on every creation, including after a state restore.
        this.dbHelper = OpenHelperManager.getHelper(this.getActivity(), PlaylistDatabase.class);
        this.playlistManager = new UserPlaylistStore(this.getActivity());
        this.setHasOptionsMenu(true);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_update_all");
        LocalBroadcastManager.getInstance(this.activityRef.get()).registerReceiver(this.updateReceiver, filter);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu before this fragment's own menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.ab_media_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_playlist, container, false);
        this.listAdapter = new UserPlaylistAdapter(this.getActivity(), null, this);
        this.listView = (DragSortListView) v.findViewById(android.R.id.list);
        DragSortController dslController = new DragSortController(this.listView);
        dslController.setDragHandleId(R.id.list_item_drag_sort_handle);
        dslController.setSortEnabled(true);
        dslController.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
        this.listView.setFloatViewManager(dslController);
        this.listView.setOnTouchListener(dslController);
        this.listView.setDragEnabled(true);
        this.listView.setDropListener(this.dropListener);
        this.listView.setAdapter(this.listAdapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);
        this.emptyView = (TextView) v.findViewById(R.id.empty_playlist_view);
        this.contentView4 = v.findViewById(R.id.full_layout);
        this.permissionView = v.findViewById(R.id.permission_view);
        TextView textView = (TextView) v.findViewById(R.id.go_to_permission_settings_text);
        String allowAppText = this.getString(R.string.permission_setting);
        SpannableString spannableString = new SpannableString(allowAppText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                UserPlaylistsFragment.this.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", UserPlaylistsFragment.this.getActivity().getPackageName(), null)));
            }
        };
        // Both spans cover the whole text, so a tap anywhere on it opens the settings.
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        spannableString.setSpan(clickableSpan, 0, spannableString.length(), 0);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.getContext(), R.color.link_text_color)), 0, spannableString.length(), 0);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
        View add_playlist_layout = v.findViewById(R.id.layout_create_new_playlist);
        add_playlist_layout.setOnClickListener(new View.OnClickListener() {
            private void showKeyboard(EditText editText) {
                if (editText != null && editText.getContext() != null) {
                    InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService("input_method");
                    imm.showSoftInput(editText, 1);
                }

            }

            private void showKeyboardOnFocus(final EditText editText, View v, boolean hasFocus) {
                // Posting defers the keyboard request until queued work on the field has run.
                // hasFocus is not checked, so any focus change on the field requests the keyboard.
                editText.post(() -> {
                    showKeyboard(editText);
                });
            }

            @Override
            public void onClick(View view) {
                // A tap while selection mode is on first leaves that mode and then opens the
                // dialog.
                if (((LgxBoomBaseActivity) UserPlaylistsFragment.this.activityRef.get()).isSelectionMode()) {
                    UserPlaylistsFragment.this.refresh();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder((Context) UserPlaylistsFragment.this.activityRef.get(), R.style.Dialog_BTApp);
                final AlertDialog dialog = builder.create();
                LayoutInflater linflater = LayoutInflater.from((Context) UserPlaylistsFragment.this.activityRef.get());
                View dialogLayout = (View) linflater.inflate(R.layout.dialog_new_playlist, (ViewGroup) null);
                final EditText nameInput = (EditText) dialogLayout.findViewById(R.id.new_playlist_name);
                nameInput.setOnFocusChangeListener((v, hasFocus) -> showKeyboardOnFocus(nameInput, v, hasFocus));
                nameInput.requestFocus();
                // The proposed name is the localized new-playlist text plus " #", followed by the
                // next free number that generateUniqueName returns.
                final String defaultName = UserPlaylistsFragment.this.getString(R.string.new_playlist) + " #";

                nameInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        this.updateOkButton(s);
                    }

                    // The OK button is enabled only for a non-empty name that no playlist uses yet.
                    private void updateOkButton(CharSequence text) {
                        // The positive button can be null before the dialog is shown, hence the
                        // null checks. The first setText runs before show, so the button state is
                        // updated only by later edits. Every edit runs a database lookup on the UI
                        // thread.
                        int length = text.length();
                        if (length == 0) {
                            if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            }
                        } else {
                            try {
                                PlaylistDatabase databaseHelper = OpenHelperManager.getHelper(UserPlaylistsFragment.this.getActivity(), PlaylistDatabase.class);
                                QueryBuilder<UserPlaylist, Long> builder = databaseHelper.getUserPlaylistDao().queryBuilder();
                                // Exact match on the name. Any existing playlist with this name
                                // disables OK.
                                builder.where().eq("name", new SelectArg(text.toString()));
                                if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(builder.queryForFirst() == null);
                                }
                            } catch (SQLException exception) {
                                exception.printStackTrace();
                            } finally {
                                OpenHelperManager.releaseHelper();
                            }
                        }

                    }
                });
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, UserPlaylistsFragment.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the name, sets selectionMode on the shared ready flags and clears
                        // old pending tracks, then starts the library picker with result code 28.
                        // The playlist is created only when the picker returns, and an empty name
                        // does nothing and leaves the dialog open.
                        String name = nameInput.getText().toString();
                        if (name != null && !name.isEmpty()) {
                            UserPlaylistsFragment.this.pendingPlaylistName = name;
                            LgxBoomBaseActivity.readyFlags().playlistAddMode = true;
                            LgxBoomBaseActivity.clearPendingTracks();
                            Intent i = new Intent((Context) UserPlaylistsFragment.this.activityRef.get(), MusicLibraryAddActivity.class);
                            ((LgxBoomBaseActivity) UserPlaylistsFragment.this.activityRef.get()).startActivityForResult(i, 28);
                            dialog.dismiss();
                        }

                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, UserPlaylistsFragment.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // Set after the listeners are attached, so afterTextChanged runs at once. The
                // cursor is then placed at the end of the text.
                nameInput.setText(UserPlaylistsFragment.this.generateUniqueName(defaultName));
                nameInput.setSelection(nameInput.length());

                View titleLayout =LayoutInflater.from((Context) UserPlaylistsFragment.this.activityRef.get()).inflate(R.layout.dialog_common_title, null);
                TextView title = (TextView) titleLayout.findViewById(R.id.txt_title);
                title.setText(R.string.new_playlist);
                dialog.setCustomTitle(titleLayout);
                dialog.setView(dialogLayout);
                dialog.show();
            }
        });
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters on every destroy, pairing with the registration in onCreate.
        LocalBroadcastManager.getInstance(this.activityRef.get()).unregisterReceiver(this.updateReceiver);
        OpenHelperManager.releaseHelper();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside selection mode, a tap opens the members screen with the playlist's id and name
        // as extras, using request code 4. Inside selection mode, it toggles that playlist's
        // check.
        Cursor cursor = (Cursor) this.listAdapter.getItem(position);
        long playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
        if (!this.activityRef.get().isSelectionMode()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            Intent intent = new Intent(this.getActivity(), UserPlaylistMembersActivity.class);
            intent.putExtra("_id", playlistId);
            intent.putExtra("name", name);
            this.getActivity().startActivityForResult(intent, 4);
        } else {
            this.toggleSelection(playlistId);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press enters selection mode with the pressed row already checked. When selection
        // mode is already on, it returns false and does not consume the press.
        if (!this.activityRef.get().isSelectionMode()) {
            this.activityRef.get().setSelectionMode(true);
            this.selectionState = this.buildSelectionState();
            Cursor cursor = (Cursor) this.listAdapter.getItem(position);
            this.selectionState.put(cursor.getLong(cursor.getColumnIndex("_id")), true);
            this.listAdapter.setLoading(true);
            this.listAdapter.notifyDataSetChanged();
            this.listView.setLongClickable(false);
            this.activityRef.get().supportInvalidateOptionsMenu();
            this.setActionBarTitle("");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Delete needs only the playlist id. The other actions read the members first and fall
        // through to the base class when the playlist is empty, the item is unknown, or no row
        // position was recorded.
        if (this.selectedPosition >= 0) {
            Cursor cursor = (Cursor) this.listAdapter.getItem(this.selectedPosition);
            long playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
            if (item.getItemId() == R.id.delete_playlist) {
                this.playlistManager.deletePlaylist(playlistId);
                this.refreshCursor();
                return true;
            }

            List<Song> tracks = this.playlistManager.getMembers(playlistId);
            if (tracks != null && !tracks.isEmpty()) {
                switch (item.getItemId()) {
                    case R.id.add_to_now_playing_list:
                        this.addTracksToQueueEnd(tracks);
                        return true;
                    case R.id.add_to_playlist:
                        this.showAddToPlaylistDialog(tracks);
                        return true;
                    default:
                        if (item.getItemId() == R.id.play_next) {
                            this.addTracksToQueue(tracks);
                            return true;
                        }
                }
            }
        }

        return super.onMenuItemClick(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_add_to_playlist:
                this.addSelectedToPlaylist();
                return true;
            case R.id.action_add_to_queue:
                this.addSelectedToQueue();
                return true;
            case R.id.action_delete:
                this.deleteSelected();
                return true;
            case R.id.action_play:
                this.playSelected();
                return true;
            case R.id.action_play_next:
                this.playNextSelected();
                return true;
            case R.id.edit_playlist:
                this.enterEditMode();
                return true;
            case R.id.select_all:
                // Toggles all entries: when every entry is checked, all are cleared; otherwise all
                // are set. With 3 playlists and one checked, allSelected is false, all three
                // become checked and the plural string is announced with 3. Pressing again clears
                // them all and announces 0 with the singular string.
                boolean allSelected = this.areAllSelected();

                for (int i = 0; i < this.selectionState.size(); ++i) {
                    this.selectionState.setValueAt(i, !allSelected);
                }

                this.listAdapter.notifyDataSetChanged();
                // The accessibility announcement is made only when the menu item's view can be
                // found in the activity.
                if (this.activityRef != null && this.activityRef.get() != null && this.activityRef.get().findViewById(menuItem.getItemId()) != null) {
                    if (allSelected) {
                        this.activityRef.get().findViewById(menuItem.getItemId()).announceForAccessibility(this.getString(R.string.label_num_of_selected_song, 0));
                    } else {
                        if (this.selectionState.size() > 1) {
                            this.activityRef.get().findViewById(menuItem.getItemId()).announceForAccessibility(this.getString(R.string.label_num_of_selected_songs, this.selectionState.size()));
                        } else {
                            this.activityRef.get().findViewById(menuItem.getItemId()).announceForAccessibility(this.getString(R.string.label_num_of_selected_song, this.selectionState.size()));
                        }
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        // Turns off the drawer's loading indicator for item 1 so that it does not stay on while
        // this fragment is paused.
        super.onPause();
        LgxBoomBaseActivity activity = (LgxBoomBaseActivity) this.getActivity();
        if (activity != null && activity.getPlaylistsFragment() != null) {
            activity.getPlaylistsFragment().setTabChecked(1, false);
            activity.getPlaylistsFragment().refreshTabState();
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
        } else {
            menu.findItem(R.id.media_search_menu_item).setVisible(true);
            menu.findItem(R.id.edit_playlist).setVisible(true);
            menu.findItem(R.id.select_all).setVisible(false);
            menu.findItem(R.id.action_play).setVisible(false);
            menu.findItem(R.id.action_play_next).setVisible(false);
            menu.findItem(R.id.action_add_to_queue).setVisible(false);
            menu.findItem(R.id.action_add_to_playlist).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        LgxBoomBaseActivity activity = (LgxBoomBaseActivity) this.getActivity();
        if (activity != null && activity.getPlaylistsFragment() != null) {
            // Drawer item 1 shows loading while any loader of this fragment is still running.
            if (this.getLoaderManager().hasRunningLoaders()) {
                activity.getPlaylistsFragment().setTabChecked(1, true);
            } else {
                activity.getPlaylistsFragment().setTabChecked(1, false);
            }

            activity.getPlaylistsFragment().refreshTabState();
        }

        BTControllerService btService = LgxBoomBaseActivity.getBluetoothService();
        // The loading dialog is shown when the Bluetooth service reports connection state 2, or
        // when playback or shake playback is active. Otherwise the dialog is dismissed.
        boolean isConnected = btService != null && btService.getSppState() == 2;
        if (!isConnected && !LgxBoomBaseActivity.isPlaybackActive() && !LgxBoomBaseActivity.isShakePlayEnabled()) {
            this.activityRef.get().dismissDialog();
        } else {
            this.activityRef.get().showLoadingDialog(false);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Requeries on every start so that changes made while stopped, such as edits on the
        // members screen, appear.
        this.refreshCursor();
        this.activityRef.get().addMediaListener(this);
    }

    @Override
    public void onStop() {
        this.activityRef.get().removePanelListener(this);
        super.onStop();
    }

    // Orders longer names first, then names in reverse order, so the highest numeric suffix comes first.
    private static final class PlaylistNameComparator implements Comparator {

        /**
         * A single shared instance serves every sort, since the comparator holds no state.
         */
        private static final PlaylistNameComparator INSTANCE = new PlaylistNameComparator();

        public static PlaylistNameComparator getInstance() {
            return INSTANCE;
        }

        public int comparePlaylists(UserPlaylist a, UserPlaylist b) {
            // A longer name sorts first; equal lengths sort in reverse string order. For example,
            // "#10" against "#9" gives -1 because "#10" is longer, and "#9" against "#2" gives a
            // negative value from b.compareTo(a), so "#9" comes before "#2".
            return a.name.length() < b.name.length() ? 1 : (a.name.length() > b.name.length() ? -1 : b.name.compareTo(a.name));
        }

        @Override
        public int compare(Object playlistA, Object playlistB) {
            // Raw Comparator: each argument is cast to UserPlaylist, so any other type throws
            // ClassCastException.
            return this.comparePlaylists((UserPlaylist) playlistA, (UserPlaylist) playlistB);
        }
    }
}
