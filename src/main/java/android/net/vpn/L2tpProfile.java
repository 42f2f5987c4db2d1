/*
 * Adds a flag and a string to the VPN profile's parcel form, each written and read in the same
 * order after the superclass fields.
 */
package android.net.vpn;

import android.os.Parcel;

/**
 * The profile for L2TP VPN.
 */
public class L2tpProfile extends VpnProfile {

    private boolean a;
    private String b;

    @Override
    public c_2 a() {
        return c_2.L2TP;
    }

    @Override
    protected void a(Parcel in) {
        super.a(in);
        // Any positive int reads back as true, and writing gives 1 or 0.
        a = (in.readInt() > 0);
        b = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(a ? 1 : 0);
        out.writeString(b);
    }
}
