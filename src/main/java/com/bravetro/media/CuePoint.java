/*
 * Holds one timed marker reported by the native player (type, id, presentation time, duration,
 * flags and a string Bundle) and carries it across processes as a Parcelable; MediaPlayer builds
 * these in its cue point callback.
 */
package com.bravetro.media;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class CuePoint implements Parcelable {
    public int type;
    public long id;
    public long pts;
    public long duration;
    public int flags;
    public Bundle data;

    public CuePoint() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (type, id, pts, duration,
     * flags, data); changing one side alone shifts every later field.
     */
    public CuePoint(Parcel in) {
        type = in.readInt();
        id = in.readLong();
        pts = in.readLong();
        duration = in.readLong();
        flags = in.readInt();
        data = in.readBundle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeLong(id);
        dest.writeLong(pts);
        dest.writeLong(duration);
        dest.writeInt(this.flags);
        dest.writeBundle(data);
    }

    public static final Creator<CuePoint> CREATOR = new Creator<CuePoint>() {
        @Override
        public CuePoint createFromParcel(Parcel in) {
            return new CuePoint(in);
        }

        @Override
        public CuePoint[] newArray(int size) {
            return new CuePoint[size];
        }
    };

    @Override
    public String toString() {
        return "type=" + type +
                " id=" + id +
                " pts=" + pts +
                " duration=" + duration +
                " data=" + data;
    }
}
