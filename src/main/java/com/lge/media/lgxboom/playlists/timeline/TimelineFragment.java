/*
 * Shows the timeline list of played songs, newest first. A loader queries the whole timeline table
 * in the background, with no row limit, and hands the cursor to the TimelineAdapter created in
 * onCreateView. Rows can be deleted in bulk from the selection or singly from the row menu, and
 * each deletion restarts the loaders so the list queries again. onLoadFinished and onPause clear
 * the checked state of tab 3 in the activity's playlists fragment, and onResume sets it to whether
 * any loader is still running.
 */
package com.lge.media.lgxboom.playlists.timeline;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.playlists.PlaylistDatabase;
import com.lge.media.lgxboom.playlists.PlaylistFragment;
import com.lge.media.lgxboom.util.CursorLoader;

import java.sql.SQLException;
import java.util.List;

public class TimelineFragment extends PlaylistFragment {
    
    public static TimelineFragment newInstance() {
        TimelineFragment fragment = new TimelineFragment();
        return fragment;
    }

    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both the loader's background work and direct calls to queryCursor run the same query.
        return new CursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                return queryCursor();
            }

            @Override
            public Cursor queryCursor() {
                Cursor cursor = null;
                try {
                    PlaylistDatabase db = getDbHelper();
                    Dao<TimelineItem, Long> dao = db.getTimelineDao();
                    QueryBuilder<TimelineItem, Long> queryBuilder = dao.queryBuilder();
                    // Sorts by play_time with the largest timestamp first, so the most recent play
                    // is at the top. Every row is returned.
                    AndroidCompiledStatement stmt = (AndroidCompiledStatement)queryBuilder
                            .orderBy(TimelineItem.PLAY_TIME, false)
                            .prepare()
                            .compile(db.getConnectionSource().getReadWriteConnection(),
                                    StatementBuilder.StatementType.SELECT);
                    cursor = stmt.getCursor();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (cursor != null) {
                    // Calling getCount makes the cursor execute and fill its window now, on the
                    // loader's thread, rather than on the UI thread later. The count itself is
                    // ignored.
                    cursor.getCount();
                }
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        LgxBoomBaseActivity activity = (LgxBoomBaseActivity)getActivity();
        if (activity != null && activity.getPlaylistsFragment() != null) {
            // A finished load clears the checked state of tab 3 and redraws the playlists
            // fragment's tab state.
            activity.getPlaylistsFragment().setTabChecked(3, false);
            activity.getPlaylistsFragment().refreshTabState();
        }
    }
    
    @Override
    protected void updateNowPlaying(int position) {
        // No item is shown as selected in this list
        listAdapter.onSelected(-1);
    }
    
    @Override
    public void deleteSelected() {
        try {
            // With no selected ids, nothing is deleted, but the list is still refreshed and the
            // loaders restarted.
            final List<Long> itemIds = takeSelectedRowIds();
            if (itemIds != null && !itemIds.isEmpty()) {
                // Deletes the selected timeline rows by primary-key id.
                getDbHelper().getTimelineDao().deleteIds(itemIds);
            }
            refresh();
            startLoaders();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Created with a null cursor, so the list is empty until a loaded cursor is given to the
        // adapter.
        listAdapter = new TimelineAdapter(
                getActivity(), null, this);
        setupListView(view, listAdapter, 0);
        
        loaded = true;
        return view;
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean consumed = false;
        switch (menuItem.getItemId()) {
            case R.id.remove_from_playlist: {
                // A negative clickedPosition means no row is targeted, and the item is still
                // reported as consumed.
                if (clickedPosition >= 0) {
                    Cursor cursor = (Cursor)listAdapter.getItem(clickedPosition);
                    try {
                        Dao<TimelineItem, Long> dao = getDbHelper().getTimelineDao();
                        DeleteBuilder<TimelineItem, Long> deleteBuilder = dao.deleteBuilder();
                        // Only the row whose id equals the "_id" column at the clicked position is
                        // deleted.
                        deleteBuilder.where().idEq(cursor.getLong(
                                cursor.getColumnIndex("_id")));
                        dao.delete(deleteBuilder.prepare());
                        // The loaders are restarted to query again, but refresh is not called
                        // here, unlike in deleteSelected.
                        startLoaders();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                consumed = true;
                break;
            }
            default:
                consumed = super.onMenuItemClick(menuItem);
                break;
        }

        return consumed;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        LgxBoomBaseActivity activity = (LgxBoomBaseActivity)getActivity();
        if (activity != null && activity.getPlaylistsFragment() != null) {
            activity.getPlaylistsFragment().setTabChecked(3, false);
            activity.getPlaylistsFragment().refreshTabState();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        LgxBoomBaseActivity activity = (LgxBoomBaseActivity)getActivity();
        if (activity != null && activity.getPlaylistsFragment() != null) {
            // Tab 3 shows as checked while a load is still running in this fragment's loader
            // manager.
            activity.getPlaylistsFragment().setTabChecked(3, 
                    (getLoaderManager().hasRunningLoaders()) ? true : false);
            activity.getPlaylistsFragment().refreshTabState();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (listAdapter != null) {
            // The adapter's pending loads are cleared once the fragment stops.
            listAdapter.clearPendingLoads();
        }
    }
}
