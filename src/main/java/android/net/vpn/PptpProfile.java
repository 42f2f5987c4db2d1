/*
 * Adds one flag, true until a parcel is read, to the VPN profile's parcel form, after the
 * superclass fields.
 */
package android.net.vpn;

import android.os.Parcel;

/**
 * The profile for PPTP VPN.
 */
public class PptpProfile extends VpnProfile {

    private boolean a = true;

    @Override
    public final c_2 a() {
        return c_2.PPTP;
    }

    @Override
    protected final void a(Parcel in) {
        super.a(in);
        // Read order must match writeToParcel.
        a = (in.readInt() > 0);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(a ? 1 : 0);
    }
}
