/*
 * Holds one folder entry: its path, a display name cut from that path, an album id, cover art, and
 * a song count that starts at 1 and grows by one per incrementSongCount call.
 */
package com.lge.media.lgxboom.folders;

public class FolderItem {
    private String path;
    private String name;
    private long albumId;
    private int songCount = 1;
    private String coverArt;

    /**
     * The path must contain a slash, or substring is called with an end of -1 and throws; for
     * example "/music/rock/a.mp3" yields the name "rock".
     */
    public FolderItem( String _path, long _albumId, String cA ) {
        path = _path;
        // the display name is the last segment of the parent directory
        name = path.substring( 0, path.lastIndexOf( "/" ) );
        name = name.substring( name.lastIndexOf( "/" ) + 1 );
        albumId = _albumId;
        coverArt = cA;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getAlbumId() {
        return albumId;
    }

    public int getSongCount() {
        return songCount;
    }

    public void incrementSongCount() {
        songCount += 1;
    }

    public String getCoverArt() {
        return coverArt;
    }
}
