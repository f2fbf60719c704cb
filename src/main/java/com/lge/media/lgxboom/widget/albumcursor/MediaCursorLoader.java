/*
 * Copies each row of the content query into an in-memory cursor and appends an "album_art" column.
 * That column holds a uri built by Song.buildAlbumArtUri from the id in the column named at
 * construction. No extra query is made per row; the uri comes from the id value alone.
 */
package com.lge.media.lgxboom.widget.albumcursor;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lge.media.lgxboom.model.Song;

public class MediaCursorLoader extends BaseMediaCursorLoader {
    private String columnName;

    public MediaCursorLoader(Context context, Uri uri, String[] projection,
                             String selection, String[] selectionArgs, String sortOrder, String columnName) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        // Null becomes the empty string, which the column search below then compares against.
        if (columnName != null) {
            this.columnName = columnName;
        } else {
            this.columnName = "";
        }
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = super.loadInBackground();
        if (c != null) {
            // The projection must be non-null here, since its length sizes the output columns.
            String[] mediaColumns = getProjection();
            String[] cursorColumns = new String[mediaColumns.length + 1];
            System.arraycopy(mediaColumns, 0, cursorColumns, 0, mediaColumns.length);
            cursorColumns[cursorColumns.length - 1] = "album_art";
            MatrixCursor retCursor = new MatrixCursor(cursorColumns, c.getCount());
            int[] index = new int[cursorColumns.length];
            for (int i = 0; i < index.length; i++) {
                index[i] = c.getColumnIndex(cursorColumns[i]);
            }
            // Position of the column holding the id used to build the album art uri
            String[] columns = c.getColumnNames();
            int length = columns.length;
            int idx = 0;
            // Stops at the first column equal to columnName; e.g. columns {"_id", "album_id"} with
            // "album_id" give idx 1.
            for (int j = 0; j < length && !columns[j].equals(columnName); j++) {
                idx++;
            }
            if (c.moveToFirst()) {
                while (true) {
                    long albumId = c.getLong(idx);
                    MatrixCursor.RowBuilder builder = retCursor.newRow();
                    for (int j = 0; j < mediaColumns.length; j++) {
                        Object obj;
                        // Types are matched by their numeric values, and the default branch copies
                        // every other type as a string.
                        switch (c.getType(j)) {
                            case 1:
                                obj = Long.valueOf(c.getLong(index[j]));
                                break;
                            case 2:
                                obj = Float.valueOf(c.getFloat(index[j]));
                                break;
                            default:
                                obj = c.getString(index[j]);
                                break;
                        }
                        builder.add(obj);

                    }

                    // A negative id stores an empty string instead of a uri.
                    Uri uri = albumId >= 0 ? Song.buildAlbumArtUri(albumId) : null;
                    builder.add(uri != null ? uri.toString() : "");
                    if (!c.moveToNext()) {
                        break;
                    }
                }
            }
            // The source cursor is closed once copied, so only the returned copy stays readable.
            c.close();
            return retCursor;
        }
        return null;
    }
}
