/*
 * Holds one alarm's settings as a Parcelable so it can be passed between components. writeToParcel
 * and the Parcel constructor write and read the same eight fields in the same order, and copyFrom
 * overwrites every field from another instance.
 */
package com.bravetro.xiialive.db.type;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("DefaultLocale")
public class Alarm implements Parcelable {

    public long dbId;
    public String title;
    public long timeMillis;
    public boolean enabled;
    public long lastFiredMillis;
    public int hour;
    public int minute;
    public int daysMask;

    public Alarm() {
    }

    public Alarm(Parcel in) {
        dbId = in.readLong();
        title = in.readString();
        timeMillis = in.readLong();
        // The flag travels as an int: 1 reads back as true, and any other value reads back as
        // false.
        enabled = (1 == in.readInt());
        lastFiredMillis = in.readLong();
        hour = in.readInt();
        minute = in.readInt();
        daysMask = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly, so a new field has to be added
        // at the same position in both methods.
        dest.writeLong(dbId);
        dest.writeString(title);
        dest.writeLong(timeMillis);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeLong(lastFiredMillis);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(daysMask);
    }

    public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {

        @Override
        public Alarm createFromParcel(Parcel source) {
            return new Alarm(source);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    /**
     * Copies the fields one by one, so the title String reference is shared. other must not be
     * null.
     */
    public final void copyFrom(final Alarm other) {
        dbId = other.dbId;
        title = other.title;
        timeMillis = other.timeMillis;
        enabled = other.enabled;
        lastFiredMillis = other.lastFiredMillis;
        hour = other.hour;
        minute = other.minute;
        daysMask = other.daysMask;
    }

}
