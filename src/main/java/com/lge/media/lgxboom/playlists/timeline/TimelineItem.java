/*
 * Maps one row of the timeline table, adding a play_time column to the song fields from
 * PlaylistEntry.
 */
package com.lge.media.lgxboom.playlists.timeline;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playlists.PlaylistEntry;

@DatabaseTable(tableName = "timeline")
public class TimelineItem extends PlaylistEntry {
    
    protected TimelineItem() {
        // required by OrmLite
    }
    
    public TimelineItem(Song item) {
        super(item);
        // Stamps the play time as wall-clock milliseconds since the epoch, which TimelineAdapter
        // later subtracts from the current time.
        playTime = System.currentTimeMillis();
    }

    @DatabaseField(columnName = PLAY_TIME)
    protected long playTime;

    public static final String PLAY_TIME = "play_time";
}
