/*
 * Base class for the parcelable media models, holding an id (default -1) and a title (default
 * empty). It writes the id and then the title first, so each subclass must call super before
 * reading or writing its own fields, in matching order.
 */
package com.lge.media.lgxboom.model;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class MediaItem implements Parcelable {
    protected long id = -1;
    protected String title = "";

    public MediaItem() {}

    public MediaItem(long id, String title) {
        this.id = id;
        this.title = title;
    }

    protected MediaItem(Parcel in) {
        id = in.readLong();
        title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "Media Id: " + id + ", Title: " + title;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(title);
    }
}
