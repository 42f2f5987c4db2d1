/*
 * A Parcelable holder of one playlist entry, written to and rebuilt from a Parcel as three strings
 * in the fixed order title, url, mime.
 */
package com.bravetro.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a stream url with its title and mime type, each of which may be null.
 */
public final class PlaylistItem implements Parcelable {
    public String title;
    public String url;
    public String mime;

    public PlaylistItem() {
    }

    public PlaylistItem(String title, String url) {
        this(title, url, null);
    }

    public PlaylistItem(String title, String url, String mime) {
        this.title = title;
        this.url = url;
        this.mime = mime;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here must match the order createFromParcel reads back.
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(mime);
    }

    public static final Creator<PlaylistItem> CREATOR = new Creator<PlaylistItem>() {
        @Override
        public PlaylistItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads give title, url and mime
            // in the order writeToParcel wrote them.
            return new PlaylistItem(in.readString(), in.readString(), in.readString());
        }

        @Override
        public PlaylistItem[] newArray(int size) {
            return new PlaylistItem[size];
        }
    };
}
