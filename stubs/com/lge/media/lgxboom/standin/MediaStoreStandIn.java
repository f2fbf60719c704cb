/*
 * Stand-in for the platform's media provider (MediaStore, authority "media"), which Robolectric
 * does not have. It keeps its rows in SQLite and answers the external-volume URIs the app reads:
 * audio/media (and audio/media/#), audio/albums, audio/artists, audio/artists/#/albums,
 * audio/genres, audio/genres/#/members and audio/albumart/#, with the caller's projection,
 * selection and sort order. Rows are made from the audio files given to addFile: the tags are read
 * with mp3agic (title, artist, album, track, year, genre, cover art; the length from the frames);
 * a file without readable tags is listed under its file name, as the platform's scanner does.
 * The scanner's "scan_file" call lists a file the same way. delete removes the row of an
 * audio/media/# URI (the app's only write); the app inserts and updates nothing.
 */
package com.lge.media.lgxboom.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

public class MediaStoreStandIn extends ContentProvider {
    private static final int MEDIA = 1;
    private static final int MEDIA_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ARTISTS = 4;
    private static final int ARTIST_ALBUMS = 5;
    private static final int GENRES = 6;
    private static final int GENRE_MEMBERS = 7;
    private static final int ALBUM_ART = 8;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI("media", "external/audio/media", MEDIA);
        matcher.addURI("media", "external/audio/media/#", MEDIA_ID);
        matcher.addURI("media", "external/audio/albums", ALBUMS);
        matcher.addURI("media", "external/audio/artists", ARTISTS);
        matcher.addURI("media", "external/audio/artists/#/albums", ARTIST_ALBUMS);
        matcher.addURI("media", "external/audio/genres", GENRES);
        matcher.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
        matcher.addURI("media", "external/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The rows live in an in-memory database, so each provider instance starts empty and is
        // filled only by addFile or scan_file; the platform's media provider keeps its database on
        // disk and fills it from its own scan of storage.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE artists (artist_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
        db.execSQL("CREATE TABLE albums (album_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE,"
                + " album_artist TEXT)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE audio_genres_map (audio_id INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE TABLE audio_meta (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, artist_id INTEGER,"
                + " album_id INTEGER, track INTEGER, year INTEGER, duration INTEGER, is_music INTEGER,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE VIEW audio AS SELECT audio_meta._id AS _id, _data, _display_name, _size,"
                + " mime_type, title, audio_meta.artist_id AS artist_id, artist, audio_meta.album_id AS album_id,"
                + " album, track, year, duration, is_music, date_added, date_modified FROM audio_meta"
                + " LEFT JOIN artists ON artists.artist_id = audio_meta.artist_id"
                + " LEFT JOIN albums ON albums.album_id = audio_meta.album_id");
        db.execSQL("CREATE VIEW album_info AS SELECT albums.album_id AS _id, albums.album_id AS album_id, album,"
                + " album_artist AS artist, COUNT(audio_meta._id) AS numsongs, MIN(year) AS minyear,"
                + " MAX(year) AS maxyear, album_art._data AS album_art FROM albums"
                + " JOIN audio_meta ON audio_meta.album_id = albums.album_id"
                + " LEFT JOIN album_art ON album_art.album_id = albums.album_id GROUP BY albums.album_id");
        db.execSQL("CREATE VIEW artist_info AS SELECT artists.artist_id AS _id, artist,"
                + " COUNT(DISTINCT audio_meta.album_id) AS number_of_albums, COUNT(audio_meta._id) AS number_of_tracks"
                + " FROM artists JOIN audio_meta ON audio_meta.artist_id = artists.artist_id GROUP BY artists.artist_id");
        db.execSQL("CREATE VIEW artist_albums AS SELECT album_info._id AS _id, album_info.album_id AS album_id,"
                + " album, artist, numsongs, minyear, maxyear, album_art, audio_meta.artist_id AS artist_id,"
                + " COUNT(audio_meta._id) AS numsongs_by_artist FROM audio_meta"
                + " JOIN album_info ON album_info._id = audio_meta.album_id"
                + " GROUP BY audio_meta.artist_id, audio_meta.album_id");
        db.execSQL("CREATE VIEW genre_members AS SELECT audio.*, audio._id AS audio_id, genre_id"
                + " FROM audio_genres_map JOIN audio ON audio._id = audio_genres_map.audio_id");
        return true;
    }

    /**
     * Adds an audio file as the media scanner would, with its artist, album and genre, and returns
     * its audio id.
     */
    public long addFile(File file) {
        String name = file.getName();
        String title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        String artist = null;
        String album = null;
        String albumArtist = null;
        String genre = null;
        int track = 0;
        int year = 0;
        long duration = 0;
        byte[] image = null;
        String mimeType = URLConnection.guessContentTypeFromName(name);
        try {
            Mp3File mp3 = new Mp3File(file);
            mimeType = "audio/mpeg";
            duration = mp3.getLengthInMilliseconds();
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            if (tag != null) {
                title = tag.getTitle() != null && !tag.getTitle().isEmpty() ? tag.getTitle() : title;
                artist = tag.getArtist();
                album = tag.getAlbum();
                genre = tag.getGenreDescription();
                track = leadingNumber(tag.getTrack());
                year = leadingNumber(tag.getYear());
            }
            if (tag instanceof ID3v2) {
                albumArtist = ((ID3v2) tag).getAlbumArtist();
                image = ((ID3v2) tag).getAlbumImage();
            }
        } catch (Exception e) {
            // not an MPEG audio file with tags: listed under its file name
        }
        if (artist == null || artist.isEmpty()) {
            artist = MediaStore.UNKNOWN_STRING;
        }
        if (album == null || album.isEmpty()) {
            // the scanner names an untagged album after the folder
            album = file.getParentFile() != null ? file.getParentFile().getName() : MediaStore.UNKNOWN_STRING;
        }

        long artistId = idOf("artists", "artist_id", "artist", artist, null);
        ContentValues albumValues = new ContentValues();
        albumValues.put("album_artist", albumArtist != null && !albumArtist.isEmpty() ? albumArtist : artist);
        long albumId = idOf("albums", "album_id", "album", album, albumValues);
        if (image != null && !hasAlbumArt(albumId)) {
            saveAlbumArt(albumId, image);
        }

        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("mime_type", mimeType);
        values.put("title", title);
        values.put("artist_id", artistId);
        values.put("album_id", albumId);
        values.put("track", track);
        values.put("year", year);
        values.put("duration", duration);
        values.put("is_music", 1);
        values.put("date_added", System.currentTimeMillis() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        long id = db.insert("audio_meta", null, values);

        if (genre != null && !genre.isEmpty()) {
            ContentValues map = new ContentValues();
            map.put("audio_id", id);
            map.put("genre_id", idOf("genres", "_id", "name", genre, null));
            db.insert("audio_genres_map", null, map);
        }
        getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        return id;
    }

    /** "3/12" gives 3, "1999" gives 1999; nothing readable gives 0. */
    private static int leadingNumber(String text) {
        if (text == null) {
            return 0;
        }
        int end = 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end > 0 ? Integer.parseInt(text.substring(0, end)) : 0;
    }

    /** The id of the row whose column holds value, made with the extra values when there is none. */
    private long idOf(String table, String idColumn, String column, String value, ContentValues extra) {
        try (Cursor c = db.query(table, new String[]{idColumn}, column + "=?", new String[]{value}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues values = extra != null ? new ContentValues(extra) : new ContentValues();
        values.put(column, value);
        return db.insert(table, null, values);
    }

    private boolean hasAlbumArt(long albumId) {
        try (Cursor c = db.query("album_art", null, "album_id=?", new String[]{String.valueOf(albumId)}, null, null, null)) {
            return c.moveToFirst();
        }
    }

    /** Writes the embedded cover to a file of its own, as the platform keeps album thumbnails. */
    private void saveAlbumArt(long albumId, byte[] image) {
        File dir = new File(getContext().getCacheDir(), "albumthumbs");
        dir.mkdirs();
        File art = new File(dir, String.valueOf(albumId));
        try (OutputStream out = new FileOutputStream(art)) {
            out.write(image);
        } catch (IOException e) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("album_id", albumId);
        values.put("_data", art.getAbsolutePath());
        db.insert("album_art", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // The URI's id, for the tables that take one
        String[] id = {uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3) : null};
        switch (matcher.match(uri)) {
            case MEDIA:
                builder.setTables("audio");
                break;
            case MEDIA_ID:
                builder.setTables("audio");
                builder.appendWhere("_id=?");
                break;
            case ALBUMS:
                builder.setTables("album_info");
                break;
            case ARTISTS:
                builder.setTables("artist_info");
                break;
            case ARTIST_ALBUMS:
                builder.setTables("artist_albums");
                builder.appendWhere("artist_id=?");
                break;
            case GENRES:
                builder.setTables("genres");
                break;
            case GENRE_MEMBERS:
                builder.setTables("genre_members");
                builder.appendWhere("genre_id=?");
                break;
            case ALBUM_ART:
                builder.setTables("album_art");
                builder.appendWhere("album_id=?");
                break;
            default:
                return null;
        }
        if (id[0] != null) {
            selectionArgs = selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
        }
        Cursor c = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Any URI other than audio/media/# gets a null type here, whereas the platform gives
        // directory MIME types for list URIs such as audio/media.
        if (matcher.match(uri) != MEDIA_ID) {
            return null;
        }
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only album art can be opened here; the platform also opens the audio file behind an
        // audio/media/# URI.
        if (matcher.match(uri) == ALBUM_ART) {
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                if (c.moveToFirst()) {
                    return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    /**
     * The scanner's "scan_file" call (MediaStore.scanFile, which MediaScannerConnection makes): the
     * file at the path is listed as addFile lists it, once, and its audio URI is answered.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        File file = new File(arg);
        Bundle out = new Bundle();
        if (file.isFile()) {
            long id;
            try (Cursor c = db.query("audio_meta", new String[]{"_id"}, "_data=?", new String[]{file.getAbsolutePath()}, null, null, null)) {
                id = c.moveToFirst() ? c.getLong(0) : addFile(file);
            }
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        }
        return out;
    }

    /** The app inserts no rows: files are added with addFile. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting throws here, while the platform's provider accepts new media rows.
        throw new UnsupportedOperationException("files are added with addFile");
    }

    /** Deletes the audio row of an audio/media/# URI, with its genre-map rows; returns the rows deleted. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Any URI other than audio/media/# throws here, while the platform also deletes through
        // other media URIs.
        if (matcher.match(uri) != MEDIA_ID) {
            throw new UnsupportedOperationException(uri.toString());
        }
        String[] id = {String.valueOf(ContentUris.parseId(uri))};
        int count = db.delete("audio_meta", DatabaseUtils.concatenateWhere("_id=?", selection),
                selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs));
        if (count > 0) {
            db.delete("audio_genres_map", "audio_id=?", id);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** The app updates no rows. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating throws here, while the platform's provider changes existing rows.
        throw new UnsupportedOperationException();
    }
}
