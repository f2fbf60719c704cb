/*
 * Maps one row of the most_played table, adding a play_count column to the song fields stored by
 * PlaylistEntry.
 */
package com.lge.media.lgxboom.playlists.mostplayed;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playlists.PlaylistEntry;

@DatabaseTable(tableName = "most_played")
public class MostPlayedItem extends PlaylistEntry {
    
    protected MostPlayedItem() {
        // required by OrmLite
    }
    
    public MostPlayedItem(Song song, int playCount) {
        super(song);
        this.playCount = playCount;
    }
    
    /**
     * Changes only this object in memory. The stored row keeps its old count until this object is
     * written through a DAO.
     */
    public void incrementPlayCount() {
        playCount++;
    }
    
    @DatabaseField(columnName = PLAY_COUNT)
    protected int playCount;

    public static final String PLAY_COUNT = "play_count";
}
