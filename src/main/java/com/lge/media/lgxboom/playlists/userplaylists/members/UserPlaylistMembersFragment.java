/*
 * Lists the songs of one user playlist and lets the user reorder or remove them. onCreate reads
 * the playlist id and name from the arguments that newInstance writes. The loader then selects
 * that playlist's rows from user_playlist_member, sorted by the order column, into a raw Cursor
 * for the PlaylistCursorAdapter made in onCreateView. Drags and the remove menu item turn list
 * positions into order values read from the adapter's cursor and pass them to UserPlaylistStore,
 * then call refreshItems.
 */
package com.lge.media.lgxboom.playlists.userplaylists.members;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.playlists.PlaylistCursorAdapter;
import com.lge.media.lgxboom.playlists.PlaylistDatabase;
import com.lge.media.lgxboom.playlists.PlaylistFragment;
import com.lge.media.lgxboom.playlists.userplaylists.UserPlaylistStore;
import com.lge.media.lgxboom.util.CursorLoader;
import com.mobeta.android.dslv.DragSortListView;

import java.sql.SQLException;
import java.util.List;

/**
 * The Fragment for showing the members of a playlist.
 */
public class UserPlaylistMembersFragment extends PlaylistFragment {

    /**
     * Set from the arguments in onCreate, so it is non-null for the rest of the lifecycle.
     */
    private Long playlistId;

    private String playlistName;

    private UserPlaylistStore playlistManager;

    /**
     * The "_id" and "name" keys must match those read back in onCreate and in the activity's
     * extras.
     */
    public static UserPlaylistMembersFragment newInstance(long id, String name) {
        UserPlaylistMembersFragment f = new UserPlaylistMembersFragment();
        Bundle args = new Bundle();
        args.putLong("_id", id);
        args.putString("name", name);
        f.setArguments(args);
        return f;
    }

    /**
     * Passes stored order values, not positions, to the store. For example, dragging position 0
     * (order 3) onto position 2 (order 7) calls moveMember(playlistId, 3, 7). A drop on the same
     * position does no database work and no refresh.
     */
    private DragSortListView.DropListener dragListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                // Each order value is read right after its getItem call, before the next call,
                // which matters if the adapter hands back one shared cursor repositioned.
                Cursor fromItem = (Cursor) listAdapter.getItem(from);
                int fromOrder = fromItem.getInt(fromItem.getColumnIndex("order"));
                Cursor toItem = (Cursor) listAdapter.getItem(to);
                int toOrder = toItem.getInt(toItem.getColumnIndex("order"));
                playlistManager.moveMember(playlistId, fromOrder, toOrder);
                refreshItems();
            }
        }
    };

    @Override
    protected DragSortListView.DropListener createDropListener() {
        // Returns the same listener instance on every call.
        return dragListener;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity()) {

            @Override
            public Cursor queryCursor() {
                Cursor cursor = null;
                try {
                    PlaylistDatabase helper = UserPlaylistMembersFragment.this.getDbHelper();
                    QueryBuilder<UserPlaylistMember, Long> builder = helper
                            .getUserPlaylistMemberDao().queryBuilder();
                    builder.orderBy("order", true);
                    builder.where().eq("playlist_id", playlistId);

                    // Compiling to an AndroidCompiledStatement yields the Android Cursor itself
                    // rather than mapped UserPlaylistMember objects, so the adapter can read
                    // columns such as "order" directly.
                    AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) builder.prepare().compile(
                            helper.getConnectionSource().getReadWriteConnection(), StatementBuilder.StatementType.SELECT);
                    cursor = compiledStatement.getCursor();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    // Calling getCount makes the lazy cursor run its query now, on the loader's
                    // worker thread, instead of later on the UI thread.
                    cursor.getCount();
                }
                return cursor;
            }

            @Override
            public Cursor loadInBackground() {
                return queryCursor();
            }

        };
    }

    @Override
    public void refresh() {
        super.refresh();
        // The playlist name replaces whatever title the parent set.
        setActionBarTitle(playlistName);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        setProgressVisible(false);
    }

    @Override
    public void deleteSelected() {
        if (activityRef.get().isSelectionMode()){
            try {
                List<Long> checkedIds = takeSelectedRowIds();
                if (checkedIds != null && !checkedIds.isEmpty()) {
                    getDbHelper().getUserPlaylistMemberDao().deleteIds(checkedIds);
                }
                refresh();
                refreshItems();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setActionBarTitle(playlistName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments is assumed non-null, so the fragment must be created through newInstance.
        this.playlistName = args.getString("name");
        this.playlistId = args.getLong("_id");
        this.playlistManager = new UserPlaylistStore(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The adapter starts with no cursor; rows appear only once the loader delivers data.
        listAdapter = new PlaylistCursorAdapter(getActivity(), null, this);
        setupListView(view, listAdapter, 1);
        // Flagged only after the adapter and list are wired.
        loaded = true;
        return view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // A negative selectedPosition means no row is selected, and the click falls through to the
        // parent. Removal passes the row's order value to the store, not its id.
        if (item.getItemId() == R.id.remove_from_playlist && clickedPosition >= 0) {
            Cursor cursor = (Cursor) listAdapter.getItem(clickedPosition);
            int order = cursor.getInt(cursor.getColumnIndex("order"));
            playlistManager.removeMember(playlistId, order);
            refreshItems();
            return true;
        } else {
            return super.onMenuItemClick(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setProgressVisible(getLoaderManager().hasRunningLoaders());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (listAdapter != null) {
            listAdapter.clearPendingLoads();
        }
    }
}
