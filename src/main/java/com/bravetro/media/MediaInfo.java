/*
 * Describes what is playing: the request as given (uri, mime, title), the playlist it came from
 * with the current position, and an optional MediaItemInfo with details of the resolved item.
 * MediaPlayer fills one instance key by key from native media info callbacks. The object travels
 * between processes as a Parcelable, with the nested item written inline behind a presence flag.
 * clear and copyFrom let a holder reuse a single instance, and copyFrom gives the copy its own
 * MediaItemInfo.
 */
package com.bravetro.media;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaInfo implements Parcelable {
    public String resolvedMediaTitle;
    public String reqUri;
    public String reqMime;
    public String reqTitle;
    public String playlistUri;
    public String playlistMime;
    public int playlistPosition;
    public MediaItemInfo mediaItemInfo;

    public MediaInfo() {

    }

    public MediaInfo(Parcel in) {
        resolvedMediaTitle = in.readString();
        reqUri = in.readString();
        reqMime = in.readString();
        reqTitle = in.readString();
        playlistUri = in.readString();
        playlistMime = in.readString();
        playlistPosition = in.readInt();
        // The presence flag written by writeToParcel: 1 means the nested item's fields follow, and
        // any other value reads nothing more and leaves mediaItemInfo null.
        int mediaItemPresentForRealz = in.readInt();
        if (1 == mediaItemPresentForRealz) {
            mediaItemInfo = new MediaItemInfo(in);
        }
    }

    /**
     * Resets every field to the state of a new instance. MediaPlayer calls it at the start of each
     * media info batch, so fields the batch does not send do not keep old values.
     */
    public final void clear() {
        resolvedMediaTitle = null;
        reqUri = null;
        reqMime = null;
        reqTitle = null;
        playlistUri = null;
        playlistMime = null;
        playlistPosition = 0;
        mediaItemInfo = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resolvedMediaTitle);
        dest.writeString(reqUri);
        dest.writeString(reqMime);
        dest.writeString(reqTitle);
        dest.writeString(playlistUri);
        dest.writeString(playlistMime);
        dest.writeInt(playlistPosition);
        // MediaItemInfo is not Parcelable, so its fields are written here inline, after the flag,
        // in the exact order MediaItemInfo(Parcel) reads them. A field added to the nested class
        // must be added at the same place on both sides.
        dest.writeInt(mediaItemInfo == null ? 0 : 1);
        if (mediaItemInfo != null) {
            dest.writeInt(mediaItemInfo.type);
            dest.writeString(mediaItemInfo.uri);
            dest.writeString(mediaItemInfo.mime);
            dest.writeString(mediaItemInfo.title);
            dest.writeString(mediaItemInfo.album);
            dest.writeString(mediaItemInfo.genre);
            dest.writeLong(mediaItemInfo.duration);
            dest.writeInt(mediaItemInfo.bitrate);
            dest.writeInt(mediaItemInfo.sampleRate);
            dest.writeInt(mediaItemInfo.channels);
            dest.writeString(mediaItemInfo.logoUrl);
            dest.writeString(mediaItemInfo.country);
        }
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    @Override
    public String toString() {
        return  "resolvedMediaTitle=" + resolvedMediaTitle +
                " reqUri=" + reqUri +
                " reqMime=" + reqMime +
                " reqTitle=" + reqTitle +
                " playlistUri=" + playlistUri +
                " playlistMime=" + playlistMime +
                " playlistPosition=" + playlistPosition;
    }

    /**
     * A null argument clears every field. Strings are shared because they are immutable, but the
     * nested item is copied into a new object, so later edits to either instance's MediaItemInfo
     * do not reach the other.
     */
    public final void copyFrom(MediaInfo other) {
        if (other == null) {
            clear();
            return;
        }
        resolvedMediaTitle = other.resolvedMediaTitle;
        reqUri = other.reqUri;
        reqMime = other.reqMime;
        reqTitle = other.reqTitle;
        playlistUri = other.playlistUri;
        playlistMime = other.playlistMime;
        playlistPosition = other.playlistPosition;
        if (other.mediaItemInfo != null) {
            mediaItemInfo = new MediaItemInfo(other.mediaItemInfo);
        }
        else {
            mediaItemInfo = null;
        }
    }

    /**
     * Details of the resolved media item. MediaPlayer creates it on the first media_* key of a
     * batch, and the enclosing class handles its parcel format.
     */
    public static final class MediaItemInfo {
        public int type;
        public long duration;

        public String uri;
        public String mime;

        public String title;
        public String album;
        public String genre;
        public String logoUrl;
        public String country;

        public int bitrate;
        public int sampleRate;
        public int channels;

        public MediaItemInfo() {

        }

        /**
         * Copies every field of other, which must not be null, because copyFrom dereferences it
         * without a check.
         */
        public MediaItemInfo(MediaItemInfo other) {
            copyFrom(other);
        }

        /**
         * Called by MediaInfo(Parcel) once the presence flag is 1. The read order must match
         * MediaInfo.writeToParcel: type, uri, mime, title, album, genre, duration, bitrate,
         * sampleRate, channels, logoUrl, country.
         */
        public MediaItemInfo(Parcel in) {
            type = in.readInt();
            uri = in.readString();
            mime = in.readString();
            title = in.readString();
            album = in.readString();
            genre = in.readString();
            duration = in.readLong();
            bitrate = in.readInt();
            sampleRate = in.readInt();
            channels = in.readInt();
            logoUrl = in.readString();
            country = in.readString();
        }

        @Override
        public final String toString() {
            return  " type=" + type +
                    " duration=" + duration +
                    " uri=" + uri +
                    " mime=" + mime +
                    " title=" + title +
                    " album=" + album +
                    " genre=" + genre +
                    " bitrate=" + bitrate +
                    " sampleRate=" + sampleRate +
                    " channels=" + channels;
        }

        public final void copyFrom(MediaItemInfo other) {
            type = other.type;
            uri = other.uri;
            mime = other.mime;
            title = other.title;
            album = other.album;
            genre = other.genre;
            logoUrl = other.logoUrl;
            country = other.country;
            duration = other.duration;
            bitrate = other.bitrate;
            sampleRate = other.sampleRate;
            channels = other.channels;
        }
    }
}
