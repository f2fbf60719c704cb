/*
 * Runs the content query and turns each result row into a FolderItem whose name is column 0 with
 * the text of column 2 removed. It sorts the items by that name, ignoring case, and returns them
 * as a new in-memory cursor whose last column is renamed "album_art". The source cursor is closed
 * before the sorted rows are written, so the returned cursor holds copies only. The id read from
 * the configured column decides whether an art uri is built.
 */
package com.lge.media.lgxboom.widget.albumcursor;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lge.media.lgxboom.folders.FolderItem;
import com.lge.media.lgxboom.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupedCursorLoader extends BaseMediaCursorLoader {
    private Comparator<FolderItem> albumNameComparator;
    private String columnName;

    public GroupedCursorLoader(Context context, Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder, String columnName) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        // Orders items by name, ignoring case, and returns -1 whenever an item or either name is
        // null.
        this.albumNameComparator = new Comparator<FolderItem>() {
            public int compareByName(FolderItem f1, FolderItem f2) {
                return (f1 == null || f2 == null || f1.getName() == null || f2.getName() == null) ? -1 : f1.getName().compareToIgnoreCase(f2.getName());
            }

            @Override
            public int compare(FolderItem f1, FolderItem f2) {
                return compareByName(f1, f2);
            }
        };

        // A null column name is stored as the empty string, so getColumnIndex is never given null.
        if (columnName != null) {
            this.columnName = columnName;
        } else {
            this.columnName = "";
        }
    }

    @Override
    public Cursor loadInBackground() {
        // Without a projection nothing is queried and null is returned.
        if (getProjection() != null) {
            Cursor c = super.loadInBackground();
            if (c != null) {
                String[] mediaColumns = getProjection();
                String[] cursorColumns = new String[mediaColumns.length];
                System.arraycopy(mediaColumns, 0, cursorColumns, 0, mediaColumns.length);
                // The output keeps the projection's column count and only renames the last column
                // to "album_art".
                cursorColumns[cursorColumns.length - 1] = "album_art";
                MatrixCursor retCursor = new MatrixCursor(cursorColumns, c.getCount());
                int idx = c.getColumnIndex(columnName);
                List<FolderItem> list = new ArrayList<>();
                if (c.moveToFirst()) {
                    do {
                        String name;
                        String tempName;
                        long albumId = c.getLong(idx);
                        // Every occurrence of column 2 is stripped from column 0 to form the name,
                        // e.g. "Music/Rock" with "Rock" gives "Music/". A row where either value
                        // is null is skipped.
                        name = c.getString(0);
                        tempName = c.getString(2);
                        if (!(name == null || tempName == null)) {
                            // A negative id yields a null art uri instead of one built by
                            // Song.buildAlbumArtUri.
                            Uri uri = albumId >= 0 ? Song.buildAlbumArtUri(albumId) : null;
                            list.add(new FolderItem(name.replace(tempName, ""), c.getLong(c.getColumnIndex("album_id")), uri != null ? uri.toString() : null));
                        }
                    } while (c.moveToNext());
                }
                c.close();
                Collections.sort(list, this.albumNameComparator);
                if (list.size() > 0) {
                    for (FolderItem item : list) {
                        // Each row gets three values in this order: the item's path, its album id
                        // and its cover art string.
                        MatrixCursor.RowBuilder builder = retCursor.newRow();
                        builder.add(item.getPath());
                        builder.add(Long.valueOf(item.getAlbumId()));
                        builder.add(item.getCoverArt());
                    }
                }
                return retCursor;
            }
        }
        return null;
    }
}
