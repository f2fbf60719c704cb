/*
 * Creates, reorders, deletes and reads user playlists and their members through the two ORMLite
 * DAOs taken from PlaylistDatabase. Both tables keep an integer order column: new playlists and
 * members are appended after the current maximum, and moves shift the orders in between by one, so
 * a contiguous range stays contiguous. Each SQLException is caught and printed, so callers get
 * fallback values such as 0, null or no change instead of an exception.
 */
package com.lge.media.lgxboom.playlists.userplaylists;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playlists.PlaylistDatabase;
import com.lge.media.lgxboom.playlists.userplaylists.members.UserPlaylistMember;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class UserPlaylistStore {

    private Dao<UserPlaylist, Long> playlistDao;
    private Dao<UserPlaylistMember, Long> memberDao;

    public UserPlaylistStore(Context context) {

        PlaylistDatabase databaseHelper = OpenHelperManager.getHelper(context, PlaylistDatabase.class);

        this.playlistDao = databaseHelper.getUserPlaylistDao();
        this.memberDao = databaseHelper.getUserPlaylistMemberDao();
    }

    /**
     * Returns the highest playlist order, or -1 when the table is empty or the query fails, so the
     * first playlist gets order 0.
     */
    private int findMaxPlaylistOrder() {

        int order = -1;

        try {
            QueryBuilder<UserPlaylist, Long> queryBuilder = playlistDao.queryBuilder();

            queryBuilder.orderBy("order", false);

            UserPlaylist playlist = queryBuilder.queryForFirst();
            if (playlist != null) {
                order = playlist.getOrder();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return order;
    }

    /**
     * Same as findMaxPlaylistOrder but limited to one playlist's members; an empty playlist gives
     * -1, so its first member gets order 0.
     */
    private int findMaxMemberOrder(long playlistId) {

        int order = -1;

        try {
            QueryBuilder<UserPlaylistMember, Long> queryBuilder = memberDao.queryBuilder();

            queryBuilder.where().eq("playlist_id", playlistId);
            queryBuilder.orderBy("order", false);

            UserPlaylistMember userPlaylistMember = queryBuilder.queryForFirst();
            if (userPlaylistMember != null) {
                order = userPlaylistMember.getOrder();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return order;
    }

    /**
     * Example: if the highest existing order is 4, the new playlist gets order 5.
     */
    public long createPlaylist(String name) {
        try {
            UserPlaylist userPlaylist =
                    new UserPlaylist(name, findMaxPlaylistOrder() + 1);

            playlistDao.create(userPlaylist);

            // Returns the generated id, or 0 when the insert fails.
            return userPlaylist.rowId;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Example with from 1 and to 3: rows with orders 1 to 3 are read, 1 becomes 3, 2 becomes 1 and
     * 3 becomes 2. With from 3 and to 1, 3 becomes 1, 1 becomes 2 and 2 becomes 3. Positions are
     * order values, not row indexes.
     */
    public void movePlaylist(int from, int to) {

        if (from == to) {
            return;
        }

        try {
            QueryBuilder<UserPlaylist, Long> queryBuilder = playlistDao.queryBuilder();

            if (from < to) {
                queryBuilder.where().between("order", from, to);
            } else {
                queryBuilder.where().between("order", to, from);
            }

            List<UserPlaylist> entries = queryBuilder.query();

            UpdateBuilder<UserPlaylist, Long> updateBuilder = playlistDao.updateBuilder();
            for (UserPlaylist entry : entries) {

                int order = entry.getOrder();

                // reset clears the previous row's where clause and value before the builder is
                // reused for the next row.
                updateBuilder.reset();
                updateBuilder.where().idEq(entry.getRowId());
                if (order == from) {
                    order = to;
                } else {
                    if (from < to) {
                        order--;
                    } else {
                        order++;
                    }
                }

                updateBuilder.updateColumnValue("order", order);
                updateBuilder.update();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deletePlaylist(long playlistId) {
        try {
            DeleteBuilder<UserPlaylist, Long> deleteBuilder = playlistDao.deleteBuilder();

            deleteBuilder.where().idEq(playlistId);

            playlistDao.delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the member at this order value; later members keep their orders, so a gap remains.
     */
    public void removeMember(long playlistId, int order) {
        try {
            DeleteBuilder<UserPlaylistMember, Long> deleteBuilder = memberDao.deleteBuilder();

            deleteBuilder.where().eq("playlist_id", playlistId).and().eq("order", order);

            memberDao.delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like movePlaylist, but only on rows of the given playlist.
     */
    public void moveMember(long playlistId, int from, int to) {

        if (from == to) {
            return;
        }

        try {
            QueryBuilder<UserPlaylistMember, Long> queryBuilder = memberDao.queryBuilder();

            if (from < to) {
                queryBuilder.where().eq("playlist_id", playlistId).and().between("order", from, to);
            } else {
                queryBuilder.where().eq("playlist_id", playlistId).and().between("order", to, from);
            }

            List<UserPlaylistMember> entries = queryBuilder.query();

            UpdateBuilder<UserPlaylistMember, Long> updateBuilder = memberDao.updateBuilder();
            for (UserPlaylistMember entry : entries) {

                int order = entry.getOrder();

                updateBuilder.reset();
                updateBuilder.where().idEq(entry.getRowId());
                if (order == from) {
                    order = to;
                } else {
                    if (from < to) {
                        order--;
                    } else {
                        order++;
                    }
                }

                updateBuilder.updateColumnValue("order", order);
                updateBuilder.update();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void addMembers(final long playlistId, final List<Song> tracks) {

        try {
            // The inserts run as one ORMLite batch, and any failure inside it is caught below.
            memberDao.callBatchTasks(new Callable<Void>() {

                public Void insertMembers()
                        throws SQLException {

                    // Orders continue after the current maximum: with a maximum of 7, three tracks
                    // get 8, 9 and 10, and an empty playlist starts at 0.
                    int order = findMaxMemberOrder(playlistId);

                    for (Song track : tracks) {
                        UserPlaylistMember userPlaylistMember =
                                new UserPlaylistMember(playlistId, track, ++order);

                        memberDao.create(userPlaylistMember);
                    }

                    return null;
                }

                @Override
                public Void call() throws SQLException {
                    return insertMembers();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the playlist rows whose ids are in the collection.
     */
    public void deletePlaylists(Collection<Long> playlistIds) {
        try {
            playlistDao.deleteIds(playlistIds);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns members by the order column; null on SQL error.
     */
    public List<Song> getMembers(long playlistId) {

        try {
            QueryBuilder<UserPlaylistMember, Long> queryBuilder = memberDao.queryBuilder();

            queryBuilder.where().eq("playlist_id", playlistId);
            queryBuilder.orderBy("order", true);

            List<UserPlaylistMember> userPlaylistMembers = queryBuilder.query();

            if (userPlaylistMembers != null) {

                List<Song> tracks = new ArrayList<>(userPlaylistMembers.size());

                for (UserPlaylistMember userPlaylistMember : userPlaylistMembers) {

                    // Each member row is converted back to a Song, keeping ascending order.
                    Song song = userPlaylistMember.toMediaInfo();

                    tracks.add(song);
                }

                return tracks;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }
}
