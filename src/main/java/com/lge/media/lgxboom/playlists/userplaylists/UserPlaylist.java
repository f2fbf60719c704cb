/*
 * ORMLite entity for one row of user_playlist: a generated _id, a required name and an order value
 * that sets its list position.
 */
package com.lge.media.lgxboom.playlists.userplaylists;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "user_playlist")
public class UserPlaylist {

    /**
     * ORMLite fills this in on create, which is how createPlaylist gets the new id.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    protected transient long rowId;

    @DatabaseField(canBeNull = false, columnName = "name")
    protected String name;

    @DatabaseField(columnName = "order")
    protected int order;

    /**
     * ORMLite needs this no-argument constructor to build rows it reads.
     */
    protected UserPlaylist() {

    }

    public UserPlaylist(String name, int order) {

        this.name = name;
        this.order = order;
    }

    public long getRowId() {
        return rowId;
    }

    public int getOrder() {
        return order;
    }
}
