/*
 * An album model that holds an artist, a cover-art Uri, a song count and a list of songs. It
 * carries these through an Android Parcel after the id and title written by MediaItem, so the
 * field order in writeToParcel and in the Parcel constructor must stay the same.
 */
package com.lge.media.lgxboom.model;

import android.net.Uri;
import android.os.Parcel;

import java.util.List;

public final class Album extends MediaItem {
    private List<Song> items;
    private Uri coverArt;
    private String artist;
    private int count;

    public Album(long albumId, String name, String artist, List<Song> items, Uri coverArt, int itemCount) {
        this.id = albumId;
        this.title = name;
        this.artist = artist;
        this.items = items;
        this.coverArt = coverArt;
        this.count = itemCount;
    }

    /**
     * Reads fields in the order writeToParcel writes them: base id and title, then artist, then
     * the song list, then the cover art string.
     */
    private Album(Parcel in) {
        super(in);
        artist = in.readString();
        //noinspection unchecked
        items = in.readArrayList(Song.class.getClassLoader());
        String coverArtStr = in.readString();
        // An empty string is what writeToParcel writes for a null cover art, so it maps back to a
        // null Uri here, as does a null string.
        coverArt = coverArtStr != null && !coverArtStr.isEmpty() ? Uri.parse(coverArtStr) : null;
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    public List<Song> getItems() {
        return items;
    }

    public void setItems(List<Song> items) {
        this.items = items;
    }

    public Uri getCoverArt() {
        return coverArt;
    }

    public String getArtist() {
        return artist;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "AlbumId: " + id + ", Title: " + title + ", Artist: " + artist + ", CoverArt: " + (getCoverArt() != null ? getCoverArt().toString() : "") + ", Item: " + (items != null ? items.toString() : "");
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(artist);
        parcel.writeList(items);
        // A null cover art is written as an empty string, because the Parcel constructor treats
        // empty as "no cover art".
        parcel.writeString(this.coverArt != null ? this.coverArt.toString() : "");
    }
}
