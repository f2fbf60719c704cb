/*
 * ORMLite row in user_playlist_member that ties a song entry to a playlist id. The order value
 * gives the song's position in that playlist; the members fragment sorts, moves and removes
 * entries by this value rather than by list position.
 */
package com.lge.media.lgxboom.playlists.userplaylists.members;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playlists.PlaylistEntry;

@DatabaseTable(tableName = "user_playlist_member")
public class UserPlaylistMember extends PlaylistEntry {

    @DatabaseField(columnName = "playlist_id")
    protected long playlistId;

    @DatabaseField(columnName = "order")
    protected int order;

    // Required by ORMLite
    protected UserPlaylistMember() {}

    public UserPlaylistMember(long playlistId, Song song, int order) {
        super(song);
        this.playlistId = playlistId;
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
