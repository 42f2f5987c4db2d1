/*
 * A mutable record of a stream station's metadata, such as its playlist URL and MIME type, format
 * details and tags, plus favorite, hidden and pinned flags. The copy constructor and setTags copy
 * the tag entries into the object's own list, so later changes to the source list do not show
 * here. writeToParcel and the Parcel constructor share one field order. toString prints only the
 * id, title, playlist and format fields.
 */
package com.bravetro.xiialive.db.type;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class Station implements Parcelable {

    public long stationId;
    public String title;
    public String genre;
    public String folder;
    public String encoding;
    public String homepage;
    public String playlistUrl;
    public String playlistMime;
    /**
     * Final and never null. The constructors and setTags fill this list in place instead of
     * replacing it.
     */
    public final ArrayList<String> tags = new ArrayList<>();
    public String logoUrl;
    public int bitrate;
    public int sampleRate;
    public String country;
    public String language;
    public int channels;
    public boolean favorite;
    public boolean hidden;
    public boolean pinned;

    public Station() {
    }

    /**
     * Strings are shared by reference, while tags receives its own copy of the entries. src must
     * not be null.
     */
    public Station(final Station src) {
        stationId = src.stationId;
        title = src.title;
        genre = src.genre;
        folder = src.folder;
        encoding = src.encoding;
        homepage = src.homepage;
        playlistUrl = src.playlistUrl;
        playlistMime = src.playlistMime;
        tags.addAll(src.tags);
        logoUrl = src.logoUrl;
        bitrate = src.bitrate;
        sampleRate = src.sampleRate;
        country = src.country;
        language = src.language;
        channels = src.channels;
        favorite = src.favorite;
        hidden = src.hidden;
        pinned = src.pinned;
    }

    public Station(Parcel in) {
        stationId = in.readLong();
        title = in.readString();
        genre = in.readString();
        folder = in.readString();
        encoding = in.readString();
        homepage = in.readString();
        playlistUrl = in.readString();
        playlistMime = in.readString();
        // readList appends into the existing tags list. A null class loader is enough for String
        // elements. This call must stay between playlistMime and logoUrl to match writeToParcel.
        in.readList(tags, null);
        logoUrl = in.readString();
        bitrate = in.readInt();
        sampleRate = in.readInt();
        country = in.readString();
        language = in.readString();
        channels = in.readInt();
        // The booleans are stored as ints, and only the value 1 reads back as true.
        favorite = 1 == in.readInt();
        hidden = 1 == in.readInt();
        pinned = 1 == in.readInt();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(stationId);
        dest.writeString(title);
        dest.writeString(genre);
        dest.writeString(folder);
        dest.writeString(encoding);
        dest.writeString(homepage);
        dest.writeString(playlistUrl);
        dest.writeString(playlistMime);
        // This sequence mirrors the Parcel constructor field for field, and any change must be
        // made in both methods.
        dest.writeList(tags);
        dest.writeString(logoUrl);
        dest.writeInt(bitrate);
        dest.writeInt(sampleRate);
        dest.writeString(country);
        dest.writeString(language);
        dest.writeInt(channels);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeInt(hidden ? 1 : 0);
        dest.writeInt(pinned ? 1 : 0);
    }

    public static final Creator<Station> CREATOR = new Creator<Station>() {

        @Override
        public Station createFromParcel(Parcel source) {
            return new Station(source);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    /**
     * Replaces the current contents of tags. For example, setTags(null) on a station tagged
     * ["rock"] leaves tags empty.
     */
    public final void setTags(final ArrayList<String> list) {
        tags.clear();

        if (list != null) {
            tags.addAll(list);
        }
    }

    @Override
    public final String toString() {
        // Null fields appear as the text "null".
        return "id: " + stationId
                + ", title: " + title
                + ", playlistUrl: " + playlistUrl
                + ", playlistMime: " + playlistMime
                + ", genre: " + genre
                + ", folder: " + folder
                + ", encoding: " + encoding
                ;
    }

}
