/*
 * Parcelable value holder for the audio effect settings so they can be sent in a Parcel. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them; adding or
 * reordering a field means changing both together.
 */
package com.bravetro.xiialive.media.audiofx;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioFxInfo implements Parcelable {

    /**
     * Stays 0 until filled from live effects; AudioFxController sets it to 1.
     */
    public int      version         = 0;
    public boolean  eqEnabled;
    /**
     * A negative value means the custom preset rather than an entry of presetNames.
     */
    public int      presetIndex;
    public String[] presetNames;
    public int[]    bandLevels;
    public int[]    levelRange; // {min, max}
    public int[]    bandCenters;

    public boolean  bassEnabled;
    public int      bassStrength;

    public boolean  virtEnabled;
    public int      virtStrength;

    public AudioFxInfo(){}

    public AudioFxInfo(final Parcel in) {
        this.version        = in.readInt();
        // Booleans travel as ints, 1 for true and 0 for false; any other value reads back as
        // false.
        this.eqEnabled      = ( 1 == in.readInt() );
        this.presetIndex    = in.readInt();
        this.presetNames    = in.createStringArray();
        this.bandLevels     = in.createIntArray();
        this.levelRange     = in.createIntArray();
        this.bandCenters    = in.createIntArray();
        this.bassEnabled    = ( 1 == in.readInt() );
        this.bassStrength   = in.readInt();
        this.virtEnabled    = ( 1 == in.readInt() );
        this.virtStrength   = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(this.version);
        out.writeInt(this.eqEnabled?1:0);
        out.writeInt(this.presetIndex);
        out.writeStringArray(this.presetNames);
        out.writeIntArray(this.bandLevels);
        out.writeIntArray(this.levelRange);
        out.writeIntArray(this.bandCenters);
        out.writeInt(this.bassEnabled?1:0);
        out.writeInt(this.bassStrength);
        out.writeInt(this.virtEnabled?1:0);
        out.writeInt(this.virtStrength);
    }


    /**
     * Static creator through which Android rebuilds instances from a Parcel.
     */
    public static final Parcelable.Creator<AudioFxInfo> CREATOR = new Parcelable.Creator() {
        public AudioFxInfo createFromParcel(final Parcel in) {
            return new AudioFxInfo(in);
        }

        public AudioFxInfo[] newArray(final int size) {
            return new AudioFxInfo[size];
        }
    };

}
