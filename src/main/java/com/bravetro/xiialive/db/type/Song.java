/*
 * Holds one song row (id, artist, track, station, starred flag, update time) and moves it between
 * a database Cursor, an Android Parcel and a readable string; CREATOR rebuilds instances from a
 * Parcel through the Parcel constructor.
 */
package com.bravetro.xiialive.db.type;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Song implements Parcelable {
    public long songId;
    public String artist;
    public String track;
    public String station;
    public boolean starred;
    public long updatedTime;

    public Song() {
    }

    public Song(Parcel p) {
        songId = p.readLong();
        // same order as writeToParcel
        artist = p.readString();
        track = p.readString();
        station = p.readString();
        starred = 1 == p.readInt();
        updatedTime = p.readLong();
    }

    /**
     * Reads columns by position, so the query must select id, artist, track, station, starred and
     * updated time in exactly that order.
     */
    public Song(Cursor c) {
        songId = c.getLong(0);
        artist = c.getString(1);
        track = c.getString(2);
        station = c.getString(3);
        // Only the value 1 counts as starred; 0, 2 or any other integer reads as false.
        starred = 1 == c.getInt(4);
        updatedTime = c.getLong(5);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(songId);
        out.writeString(artist);
        out.writeString(track);
        out.writeString(station);
        out.writeInt(starred ? 1 : 0);
        out.writeLong(updatedTime);
    }

    public String toString() {
        return "id="+songId+" artist="+ artist +" track="+track+" station="+station;
    }

    public static final Creator<Song> CREATOR = new SongCreator();
}
