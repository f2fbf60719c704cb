/*
 * OrmLite helper for the local playlists.db SQLite file at schema version 1, holding tables for
 * favorites, timeline, most-played items, user playlists and their members. Each DAO getter
 * creates its DAO on first call and caches it in a field, so later calls return the same instance.
 * onCreate builds all five tables, and onUpgrade drops and rebuilds them, so any version change
 * discards stored data.
 */
package com.lge.media.lgxboom.playlists;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lge.media.lgxboom.playlists.favorites.FavoriteEntry;
import com.lge.media.lgxboom.playlists.mostplayed.MostPlayedItem;
import com.lge.media.lgxboom.playlists.timeline.TimelineItem;
import com.lge.media.lgxboom.playlists.userplaylists.UserPlaylist;
import com.lge.media.lgxboom.playlists.userplaylists.members.UserPlaylistMember;

import java.sql.SQLException;

public class PlaylistDatabase extends OrmLiteSqliteOpenHelper {

	/**
	 * Each DAO field stays null until its getter is first called; if that call fails, the field
	 * stays null and the next call tries again.
	 */
	private Dao<FavoriteEntry, Long> favoriteDao = null;

	private Dao<TimelineItem, Long> timelineDao = null;
	private Dao<MostPlayedItem, Long> mostPlayedDao = null;
	private Dao<UserPlaylist, Long> userPlaylistDao = null;
	private Dao<UserPlaylistMember, Long> userPlaylistMemberDao = null;

	public PlaylistDatabase(Context context) {
		super(context, "playlists.db", null, 1);
	}

	public Dao<FavoriteEntry, Long> getFavoriteDao() {
		// On SQLException the stack trace is printed and null is returned, so callers must check
		// the result before use.
		if (favoriteDao == null) {
			try {
				favoriteDao = getDao(FavoriteEntry.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return favoriteDao;
	}

	public Dao<TimelineItem, Long> getTimelineDao() {
		if (timelineDao == null) {
			try {
				timelineDao = getDao(TimelineItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return timelineDao;
	}

	public Dao<MostPlayedItem, Long> getMostPlayedDao() {
		if (mostPlayedDao == null) {
			try {
				mostPlayedDao = getDao(MostPlayedItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return mostPlayedDao;
	}

	public Dao<UserPlaylist, Long> getUserPlaylistDao() {
		if (userPlaylistDao == null) {
			try {
				userPlaylistDao = getDao(UserPlaylist.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return userPlaylistDao;
	}

	public Dao<UserPlaylistMember, Long> getUserPlaylistMemberDao() {
		if (userPlaylistMemberDao == null) {
			try {
				userPlaylistMemberDao = getDao(UserPlaylistMember.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return userPlaylistMemberDao;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Tables are created in order inside one try; if one throws, the remaining tables are not
		// created and the error is only printed.
		try {
			TableUtils.createTable(connectionSource, FavoriteEntry.class);
			TableUtils.createTable(connectionSource, TimelineItem.class);
			TableUtils.createTable(connectionSource, MostPlayedItem.class);
			TableUtils.createTable(connectionSource, UserPlaylist.class);
			TableUtils.createTable(connectionSource, UserPlaylistMember.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true argument makes each drop ignore errors such as a missing table, so the
			// upgrade still reaches onCreate.
			TableUtils.dropTable(connectionSource, FavoriteEntry.class, true);
			TableUtils.dropTable(connectionSource, TimelineItem.class, true);
			TableUtils.dropTable(connectionSource, MostPlayedItem.class, true);
			TableUtils.dropTable(connectionSource, UserPlaylist.class, true);
			TableUtils.dropTable(connectionSource, UserPlaylistMember.class, true);
			// Recreates the tables empty, so every stored playlist row is lost whenever the
			// version changes.
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
