/*
 * A song model that can be built from explicit fields, copied, rebuilt from a Parcel, or loaded
 * from the external MediaStore audio table by track id or by a Uri whose last path segment is that
 * id. Loading needs read storage permission; without it, or when no row matches, the song is reset
 * to an empty state with id -1. In the Context-based constructors and in reload, contentUri holds
 * album art from resolveAlbumArtUri, which may query the album art provider. A static context set
 * through setAppContext supplies the localized unknown-artist label to later constructor calls.
 * Ordering and list comparison use the id, or the data path when both ids are negative.
 */
package com.lge.media.lgxboom.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.provider.MediaStore;

import com.lge.media.lgxboom.R;
import com.lge.media.lgxboom.util.PermissionUtils;

import java.util.List;
import java.util.Objects;

public class Song extends MediaItem implements Comparable<Song> {
    /**
     * The explicit-field constructors take this as given; the Context constructors and reload fill
     * it with the album art Uri.
     */
    private Uri contentUri = null;
    private String artist = "";
    private String album = "";
    private long duration = 0;
    private long albumId = -1;
    /**
     * When loaded from the store this is parsed from the DATA column; getDataPath returns its
     * string form, or an empty string when it is null.
     */
    private Uri dataUri = null;
    private long trackNumber = 0;
    private String genre = "";
    /**
     * Stays -1 when the ten-argument constructor or MediaStore loading is used.
     */
    private long dateAdded = -1;

    /**
     * A UI flag that writeToParcel does not write and that equals and hashCode ignore.
     */
    public transient boolean selected;
    private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    /**
     * While this is null, constructors keep a null or "<unknown>" artist as given rather than
     * using the localized label.
     */
    private static Context appContext;

    /**
     * Replaces a null or "<unknown>" artist with the localized unknown-artist string when
     * appContext is set; dateAdded keeps its default of -1.
     */
    public Song(long id, String title, String album, Uri contentUri, String artist, long duration, long albumId, Uri uri, long trackNumber, String genre) {
        super(id, title);
        this.album = album;
        this.contentUri = contentUri;
        if (artist == null || artist.equals("<unknown>")) {
            if(appContext != null){
                this.artist = appContext.getResources().getString(R.string.artist_unknown);
            }else{
                this.artist = artist;
            }
        } else this.artist = artist;
        this.duration = duration;
        this.albumId = albumId;
        this.dataUri = uri;
        this.trackNumber = trackNumber;
        this.genre = genre;
    }

    /**
     * Uses the same artist handling as the ten-argument form, and also stores dateAdded.
     */
    public Song(long id, String title, String album, Uri contentUri, String artist, long duration, long albumId, Uri uri, long trackNumber, String genre, long dateAdded) {
        super(id, title);
        this.album = album;
        this.contentUri = contentUri;
        if (artist == null || artist.equals("<unknown>")) {
            if(appContext != null){
                this.artist = appContext.getResources().getString(R.string.artist_unknown);
            }else{
                this.artist = artist;
            }
        } else this.artist = artist;
        this.duration = duration;
        this.albumId = albumId;
        this.dataUri = uri;
        this.trackNumber = trackNumber;
        this.genre = genre;
        this.dateAdded = dateAdded;
    }

    /**
     * Reads in writeToParcel order: base id and title, album, artist, content Uri string,
     * duration, albumId, data Uri string, trackNumber, genre, then dateAdded. Empty Uri strings
     * become null.
     */
    protected Song(Parcel in) {
        super(in);
        album = in.readString();
        artist = in.readString();
        String contUri = in.readString();
        if (!contUri.isEmpty())
            contentUri = Uri.parse(contUri);
        else contentUri = null;
        duration = in.readLong();
        albumId = in.readLong();
        String dataUriStr = in.readString();
        dataUri = !dataUriStr.isEmpty() ? Uri.parse(dataUriStr) : null;
        trackNumber = in.readLong();
        genre = in.readString();
        dateAdded = in.readLong();
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    public static Uri buildAlbumArtUri(long albumId) {
        return (albumId != -1) ? ContentUris.withAppendedId(albumArtUri, albumId) : null;
    }

    // Below Android Q, with storage permission, the album art is resolved to its file path;
    // null if no album art row is found.
    public static Uri resolveAlbumArtUri(Context context, long albumId) {
        Uri contentUri = null;
        if (albumId != -1) {
            Uri albumArtContentUri = ContentUris.withAppendedId(albumArtUri, albumId);
            // The file path is looked up only when all of these conditions hold; otherwise the
            // content Uri itself is returned.
            if (albumArtContentUri != null &&
                    albumArtContentUri.toString().startsWith("content") &&
                    PermissionUtils.hasReadStoragePermission(context) &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Cursor albumArtUriCursor = context.getContentResolver().query(albumArtContentUri, null, null, null, null);
                if (albumArtUriCursor != null) {
                    if (albumArtUriCursor.moveToFirst()) {
                        // Prefixes the DATA column value with "file:", so a path /sdcard/a.jpg
                        // becomes file:/sdcard/a.jpg.
                        contentUri = Uri.parse("file:" + albumArtUriCursor.getString(albumArtUriCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)));
                    }
                    // The cursor is closed whether or not a row was found; when none was found,
                    // the result stays null.
                    albumArtUriCursor.close();
                }
            } else {
                contentUri = albumArtContentUri;
            }
        }
        return contentUri;
    }

    /**
     * Both id and albumId are -1 here; the empty artist is kept because only null or "<unknown>"
     * is replaced.
     */
    public static Song createEmpty() {
        return new Song(-1, "", "", null, "", 0, -1, null, 0, "");
    }

    /**
     * Starts from the base defaults, fills the fields from the MediaStore row for id, then uses
     * uri as contentUri if it is non-null, or else resolves album art from the loaded albumId.
     */
    public Song(Context context, long id, Uri uri) {
        loadFromMediaStore(context, id);
        this.contentUri = uri != null ? uri : resolveAlbumArtUri(context, albumId);
    }

    /**
     * When the last path segment is not a number, the fields keep their defaults, albumId stays
     * -1, and contentUri resolves to null.
     */
    public Song(Context context, Uri uri) {
        loadFromUri(context, uri);
        this.contentUri = resolveAlbumArtUri(context, albumId);
    }

    /**
     * The copy goes through the eleven-argument constructor, so an artist of "<unknown>" may be
     * swapped for the localized label; selected is not copied.
     */
    public Song(Song other) {
        this(other.id, other.title, other.album, other.contentUri,
                other.artist, other.duration, other.albumId, other.dataUri, other.trackNumber, other.genre, other.dateAdded);
    }

    /**
     * Stored statically and read by every later constructor call on any Song.
     */
    public static void setAppContext(Context appContext) {
        Song.appContext = appContext;
    }

    /**
     * Returns true only when both lists are non-null, have the same size, and each pair at the
     * same index compares 0 under compareByIdOrPath; two null lists give false.
     */
    public static boolean listsEqual(List<Song> l1, List<Song> l2) {
        if (l1 != null && l2 != null && l1.size() == l2.size()) {
            for (int i = 0; i < l1.size(); i++) {
                if (l1.get(i).compareByIdOrPath(l2.get(i)) != 0) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * On a miss, a null cursor or missing permission, this resets id, album, title, artist,
     * duration and albumId to the empty state; trackNumber, genre, dataUri and dateAdded are left
     * unchanged.
     */
    private void loadFromMediaStore(Context context, long id) {
        if (PermissionUtils.hasReadStoragePermission(context)) {
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID,
                            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM},
                    MediaStore.Audio.Media._ID + "=?",
                    new String[]{Long.toString(id)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The artist is taken from the store as is, so no unknown-artist replacement
                    // happens on this path.
                    this.id = id;
                    this.album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    this.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    this.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    this.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    this.albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    this.dataUri = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                } else {
                    this.id = -1;
                    this.album = "";
                    this.title = "";
                    this.artist = "";
                    this.duration = 0;
                    this.albumId = -1;
                }
                cursor.close();
                // Returns early so that the reset below runs only when no cursor was obtained.
                return;
            }
        }
        this.id = -1;
        this.album = "";
        this.title = "";
        this.artist = "";
        this.duration = 0;
        this.albumId = -1;
    }

    public int compareByIdOrPath(Song other) {
        // A null other makes this song sort before it.
        if (other == null) return -1;
        long otherId = other.getId();
        // Two ids below zero fall back to comparing data paths. A missing path sorts after a
        // present one, and two missing paths compare equal.
        if (this.id < 0 && otherId < 0) {
            if (this.dataUri != null && !this.dataUri.toString().isEmpty() &&
                    other.getDataUri() != null && !other.getDataUri().toString().isEmpty()) {
                // Uri.compareTo compares the full string forms of the two Uris.
                return this.dataUri.compareTo(other.getDataUri());
            } else {
                return (this.dataUri != null && !this.dataUri.toString().isEmpty()) ? -1
                        : (other.getDataUri() != null && !other.getDataUri().toString().isEmpty()) ? 1 : 0;
            }
        } else {
            // If either id is zero or more, numeric id order decides; ids 3 and 7 give a negative
            // result.
            return ((Long) this.id).compareTo(other.getId());
        }
    }

    /**
     * A non-numeric last segment is logged, and the song keeps its current fields.
     */
    public void loadFromUri(Context context, Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        try {
            long trackId = Long.parseLong(pathSegments.get(pathSegments.size() - 1));
            loadFromMediaStore(context, trackId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public Uri getContentUri() {
        return contentUri;
    }

    /**
     * Album art is resolved again only for a positive albumId, so a failed load, which sets
     * albumId to -1, keeps the previous contentUri.
     */
    public void reload(Context context, long id) {
        loadFromMediaStore(context, id);
        if (albumId > 0) {
            this.contentUri = resolveAlbumArtUri(context, albumId);
        }
    }

    public Uri getDataUri() {
        return dataUri;
    }

    @Override
    public int compareTo(Song o) {
        return compareByIdOrPath(o);
    }

    public long getTrackNumber() {
        return trackNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Compares every field except id, title and selected, so songs with different ids but the same
     * metadata are equal even though compareTo orders them apart.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Song)) return false;
        Song song = (Song) o;
        return duration == song.duration &&
                albumId == song.albumId &&
                trackNumber == song.trackNumber &&
                dateAdded == song.dateAdded &&
                Objects.equals(contentUri, song.contentUri) &&
                Objects.equals(artist, song.artist) &&
                Objects.equals(album, song.album) &&
                Objects.equals(dataUri, song.dataUri) &&
                Objects.equals(genre, song.genre);
    }

    public String getGenre() {
        return genre;
    }

    public String getArtist() {
        return artist;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; selected is left out.
        return Objects.hash(contentUri, artist, album, duration, albumId, dataUri, trackNumber, genre, dateAdded);
    }

    public String getAlbum() {
        return album;
    }

    public long getDuration() {
        return duration;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public String getDataPath() {
        return dataUri != null ? dataUri.toString() : "";
    }

    @Override
    public String toString() {
        return "Id: " + id + ", Title:" + album + ", Artist: " + artist + ", Duration: " + duration;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(this.album);
        parcel.writeString(this.artist);
        parcel.writeString(contentUri != null ? contentUri.toString() : "");
        parcel.writeLong(this.duration);
        parcel.writeLong(this.albumId);
        parcel.writeString(dataUri != null ? dataUri.toString() : "");
        parcel.writeLong(this.trackNumber);
        parcel.writeString(this.genre);
        parcel.writeLong(this.dateAdded);
    }
}
