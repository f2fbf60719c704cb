/*
 * Maps one favorite song to a row of the "favorites" table, holding its list position and the time
 * it was added.
 */
package com.lge.media.lgxboom.playlists.favorites;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lge.media.lgxboom.model.Song;
import com.lge.media.lgxboom.playlists.PlaylistEntry;

@DatabaseTable(tableName = "favorites")
public class FavoriteEntry extends PlaylistEntry {

  @DatabaseField(columnName = "added_time")
  protected long addedTime;

  @DatabaseField(columnName = "order")
  protected int order;

  /**
   * No-argument constructor for ORMLite, which builds instances by reflection when reading rows.
   */
  protected FavoriteEntry() {
  }

  public FavoriteEntry(Song song, int order) {
    super(song);
    this.order = order;
    updateAddedTime();
  }

  /**
   * Stamps the entry with the current wall-clock time in milliseconds.
   */
  public void updateAddedTime() {
    addedTime = System.currentTimeMillis();
  }

  public int getOrder() {
    return order;
  }

}
