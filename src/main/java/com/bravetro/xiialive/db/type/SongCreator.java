/*
 * Parcelable factory behind Song.CREATOR: it rebuilds a Song through Song's Parcel constructor and
 * allocates typed Song arrays.
 */
package com.bravetro.xiialive.db.type;

import android.os.Parcel;
import android.os.Parcelable;

final class SongCreator implements Parcelable.Creator<Song> {
    @Override
    public final Song createFromParcel(Parcel source) {
        return new Song(source);
    }

    @Override
    public final Song[] newArray(int size) {
        return new Song[size];
    }
}
