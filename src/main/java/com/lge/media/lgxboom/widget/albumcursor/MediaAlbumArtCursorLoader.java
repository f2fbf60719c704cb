/*
 * Copies every row of the content query into an in-memory cursor with one extra trailing
 * "album_art" column, filled by a separate MediaStore query per row. loadInBackground reads the
 * row's "_id" value and copies the projection columns by their stored type. It then asks
 * queryAlbumArt for a uri keyed by that id. queryAlbumArt chooses between a stored art file path
 * and an album id uri by platform SDK level. Because each row triggers its own query, the cost
 * grows with the row count.
 */
package com.lge.media.lgxboom.widget.albumcursor;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.lge.media.lgxboom.model.Song;

public class MediaAlbumArtCursorLoader extends BaseMediaCursorLoader {
    /**
     * Columns read from the per-id MediaStore query below SDK 29; from 29 on, ALBUM_ID_PROJECTION
     * reads "album_id" in place of "album_art".
     */
    public static final String[] PROJECTION = {"_id", "album_art", "maxyear"};
    private static final String[] ALBUM_ID_PROJECTION = {"_id", "album_id", "maxyear"};

    public MediaAlbumArtCursorLoader(Context context, Uri uri, String[] projection,
                                     String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Queries the artist albums table for the given id, which MediaStore treats as an artist id,
     * sorted by "maxyear" ascending. Only the first row is used, so the album with the lowest year
     * wins. Returns null when there is no cursor, no row, or a null art path.
     */
    private Uri queryAlbumArt(long albumId) {
        Uri albumArtUri = null;
        Cursor groupCursor = getContext().getContentResolver().query(MediaStore.Audio.Artists.Albums.getContentUri("external", albumId), Build.VERSION.SDK_INT < 29 ? PROJECTION : ALBUM_ID_PROJECTION,
                null, null, "maxyear ASC");
        if (groupCursor == null) {
            return albumArtUri;
        }

        String idColumnName;
        long songId;
        if (groupCursor.moveToFirst()) {
            // Older platforms expose the art file path directly, newer ones only the album id
            if (Build.VERSION.SDK_INT < 29) {
                String albumArt = groupCursor.getString(groupCursor.getColumnIndex("album_art"));
                if (albumArt != null) {
                    // The stored value is a file path, so it is turned into a file: uri.
                    albumArtUri = Uri.parse("file:" + albumArt);
                }
            } else {
                idColumnName = "album_id";
                songId = groupCursor.getLong(groupCursor.getColumnIndex(idColumnName));
                albumArtUri = Song.buildAlbumArtUri(songId);
            }
        }

        // Reached on both SDK branches and on an empty result, so the cursor is always closed once
        // it exists.
        groupCursor.close();
        return albumArtUri;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = super.loadInBackground();
        if (c != null) {
            String[] mediaColumns = getProjection();
            // One extra slot holds the appended "album_art" column.
            String[] cursorColumns = new String[mediaColumns.length + 1];
            System.arraycopy(mediaColumns, 0, cursorColumns, 0, mediaColumns.length);
            cursorColumns[cursorColumns.length - 1] = "album_art";
            MatrixCursor retCursor = new MatrixCursor(cursorColumns, c.getCount());
            // Maps each output column to its position in the source cursor. The trailing
            // "album_art" entry is never read by the copy loop.
            int[] index = new int[cursorColumns.length];
            for (int i = 0; i < index.length; i++) {
                index[i] = c.getColumnIndex(cursorColumns[i]);
            }
            String[] columns = c.getColumnNames();
            int length = columns.length;
            int idx = 0;
            // Counts columns up to the first "_id"; e.g. columns {"title", "_id"} give idx 1.
            for (int j = 0; j < length && !columns[j].equals("_id"); j++) {
                idx++;
            }
            if (c.moveToFirst()) {
                while (true) {
                    long albumId = c.getLong(idx);
                    MatrixCursor.RowBuilder builder = retCursor.newRow();
                    for (int j = 0; j < mediaColumns.length; j++) {
                        Object obj;
                        // Values are boxed by type so the MatrixCursor keeps integer, float and
                        // text cells apart. Any other type, null cells included, goes through
                        // getString.
                        switch (c.getType(j)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                obj = Long.valueOf(c.getLong(index[j]));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                obj = Float.valueOf(c.getFloat(index[j]));
                                break;
                            default:
                                obj = c.getString(index[j]);
                                break;
                        }
                        builder.add(obj);

                    }
                    // A negative id skips the lookup, and a missing uri is stored as an empty
                    // string rather than null.
                    Uri uri = albumId >= 0 ? queryAlbumArt(albumId) : null;
                    builder.add(uri != null ? uri.toString() : "");
                    if (!c.moveToNext()) {
                        break;
                    }
                }
            }
            c.close();
            return retCursor;
        }
        return null;
    }
}
