/*
 * Shows the favorites tab as a drag-sortable list read from the "favorites" table in descending
 * "order". A CursorLoader compiles an ORMLite query into a raw Android cursor for the list
 * adapter, and drops, deletions and menu removals write to the database before reloading the list.
 * It also sets tab 0's checked state on the parent playlists fragment, reached through the
 * activity, around loads, pause and resume.
 */
package com.lge.media.lgxboom.playlists.favorites;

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
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.lge.media.lgxboom.LgxBoomBaseActivity;
import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.playlists.PlaylistCursorAdapter;
import com.lge.media.lgxboom.playlists.PlaylistDatabase;
import com.lge.media.lgxboom.playlists.PlaylistFragment;
import com.lge.media.lgxboom.util.CursorLoader;
import com.mobeta.android.dslv.DragSortListView;

import java.sql.SQLException;
import java.util.List;

public class FavoritesFragment extends PlaylistFragment {

  public static FavoritesFragment newInstance() {
    return new FavoritesFragment();
  }

  private DragSortListView.DropListener dragListener = new DragSortListView.DropListener() {
    @Override
    public void drop(int from, int to) {
      // from and to are list positions; they are turned into stored order values by reading the
      // row at each position, because rows are sorted by order descending rather than listed by
      // order.
      if (from != to) {
        Cursor cursor = (Cursor) listAdapter.getItem(from);
        int fromOrder = cursor.getInt(cursor.getColumnIndex("order"));

        cursor = (Cursor) listAdapter.getItem(to);
        int toOrder = cursor.getInt(cursor.getColumnIndex("order"));

        updateOrders(fromOrder, toOrder);
        refreshItems();
      }
    }
  };

  /**
   * Rewrites every row whose order lies in the inclusive range between the two values. For a move
   * from order 2 to 5, rows 2, 3, 4, 5 become 5, 2, 3, 4; from 5 to 2 they become 2, 3, 4, 5. Rows
   * outside the range are untouched, so the set of order values stays the same.
   */
  private void updateOrders(int fromOrder, int toOrder) {
    if (fromOrder != toOrder) {
      try {
        QueryBuilder<FavoriteEntry, Long> qb;
        Dao<FavoriteEntry, Long> dao = getDbHelper().getFavoriteDao();
        qb = dao.queryBuilder();
        if (fromOrder < toOrder) {
          qb.where().between("order", fromOrder, toOrder);
        } else {
          qb.where().between("order", toOrder, fromOrder);
        }
        List<FavoriteEntry> entries = qb.query();
        int order;
        UpdateBuilder<FavoriteEntry, Long> ub = dao.updateBuilder();
        for (FavoriteEntry entry : entries) {
          order = entry.getOrder();
          // The builder is reused, so reset clears the previous row's where clause and value
          // before this row is targeted.
          ub.reset();
          ub.where().idEq(entry.getRowId());
          if (order == fromOrder) {
            order = toOrder;
          } else if (fromOrder < toOrder) {
            order--;
          } else { // fromOrder > toOrder
            order++;
          }
          ub.updateColumnValue("order", order);
          ub.update();
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected DragSortListView.DropListener createDropListener() {
    return dragListener;
  }

  @Override
  protected void refreshItems() {
    super.refreshItems();
    LgxBoomBaseActivity activity = (LgxBoomBaseActivity) getActivity();
    if (activity != null) {
      activity.refreshPlayback();
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new CursorLoader(getActivity()) {
      @Override
      public Cursor queryCursor() {
        Cursor cursor = null;
        try {
          PlaylistDatabase db = getDbHelper();
          QueryBuilder<FavoriteEntry, Long> qb = db.getFavoriteDao().queryBuilder();
          // false sorts descending, so the highest order value is listed first.
          qb.orderBy("order", false);
          PreparedQuery<FavoriteEntry> query = qb.prepare();
          // Compiling to AndroidCompiledStatement exposes the Android Cursor that the cursor
          // adapter needs; on SQLException the loader returns null.
          AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement)
                  query.compile(db.getConnectionSource().getReadWriteConnection(),
                          StatementBuilder.StatementType.SELECT);
          cursor = compiledStatement.getCursor();
        } catch (SQLException e) {
          e.printStackTrace();
        }
        if (cursor != null) {
          // Fill the cursor window on the loader thread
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
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // Once a load finishes, tab 0 (the favorites page in the parent pager) is set unchecked and
    // the tab state redrawn.
    super.onLoadFinished(loader, data);
    LgxBoomBaseActivity activity = (LgxBoomBaseActivity) getActivity();
    if (activity != null && activity.getPlaylistsFragment() != null) {
      activity.getPlaylistsFragment().setTabChecked(0, false);
      activity.getPlaylistsFragment().refreshTabState();
    }
  }

  @Override
  public void deleteSelected() {
    try {
      List<Long> ids = takeSelectedRowIds();
      // A null or empty selection skips the delete, but loaders are still restarted and the list
      // refreshed unless an SQLException is thrown.
      if (ids != null && !ids.isEmpty()) {
        getDbHelper().getFavoriteDao().deleteIds(ids);
      }
      startLoaders();
      refreshItems();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    // The adapter starts with no cursor; rows appear once a load finishes.
    listAdapter = new PlaylistCursorAdapter(getActivity(), null, this);
    setupListView(view, listAdapter, 1);

    loaded = true;
    return view;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.remove_from_playlist: {
        // A negative clickedPosition means no row is targeted; the item is still reported as
        // handled.
        if (clickedPosition >= 0) {
          Cursor cursor = (Cursor) listAdapter.getItem(clickedPosition);
          try {
            Dao<FavoriteEntry, Long> dao = getDbHelper().getFavoriteDao();
            DeleteBuilder<FavoriteEntry, Long> db = dao.deleteBuilder();
            db.where().idEq(cursor.getLong(cursor.getColumnIndex("_id")));
            dao.delete(db.prepare());
            refreshItems();
          } catch (SQLException e) {
            e.printStackTrace();
          }
        }
        return true;
      }
      default:
        return super.onMenuItemClick(item);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    LgxBoomBaseActivity activity = (LgxBoomBaseActivity) getActivity();
    if (activity != null && activity.getPlaylistsFragment() != null) {
      activity.getPlaylistsFragment().setTabChecked(0, false);
      activity.getPlaylistsFragment().refreshTabState();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    LgxBoomBaseActivity activity = (LgxBoomBaseActivity) getActivity();
    if (activity != null && activity.getPlaylistsFragment() != null) {
      // Tab 0 is checked only while a loader is still running, matching the unchecked state
      // onLoadFinished sets when the load ends.
      if (getLoaderManager().hasRunningLoaders()) {
        activity.getPlaylistsFragment().setTabChecked(0, true);
      } else {
        activity.getPlaylistsFragment().setTabChecked(0, false);
      }
      activity.getPlaylistsFragment().refreshTabState();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Drops loads the adapter still has pending once the fragment is no longer visible.
    if (listAdapter != null) {
      listAdapter.clearPendingLoads();
    }
  }

}
