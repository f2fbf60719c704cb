/*
 * A playlist model with an optional image Uri and a rank. It is parcelled after the base id and
 * title as the image string and then the rank int, and the Parcel constructor must read them in
 * that same order.
 */
package com.lge.media.lgxboom.model;

import android.net.Uri;
import android.os.Parcel;

public final class Playlist extends MediaItem {
    private Uri imageUri = null;
    private int rank;

    public Playlist(long id, String title, Uri imageUri, int rank) {
        super(id, title);
        this.imageUri = imageUri;
        this.rank = rank;
    }

    protected Playlist(Parcel in) {
        super(in);
        String imageStr = in.readString();
        // writeToParcel writes an empty string for a null image, so empty maps back to a null Uri
        // here.
        imageUri = !imageStr.isEmpty() ? Uri.parse(imageStr) : null;

        rank = in.readInt();
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    public Uri getImageUri() {
        return imageUri;
    }

    public int getRank() {
        return rank;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        parcel.writeString(imageUri != null ? imageUri.toString() : "");

        parcel.writeInt(rank);
    }
}
