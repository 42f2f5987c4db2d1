package com.telnedex.lib.ConfigUpdater;

/**
 * Enum-like constants. AbstractProfile$PEAPInnerEAPType and AbstractProfile$TLSInnerEAPType reuse
 * these codes, so changing a value here changes theirs too.
 */
public final class AbstractProfile$EAPType
{
    public static final AbstractProfile$EAPType NONE               = new AbstractProfile$EAPType(0x00000000);
    public static final AbstractProfile$EAPType MD5                = new AbstractProfile$EAPType(0x00000004);
    public static final AbstractProfile$EAPType TLS                = new AbstractProfile$EAPType(0x0000000D);
    public static final AbstractProfile$EAPType LEAP               = new AbstractProfile$EAPType(0x00000011);
    public static final AbstractProfile$EAPType TTLS               = new AbstractProfile$EAPType(0x00000015);
    public static final AbstractProfile$EAPType PEAP               = new AbstractProfile$EAPType(0x00000019);
    public static final AbstractProfile$EAPType MSCHAPv2           = new AbstractProfile$EAPType(0x0000001A);

    public final int mValue;

    private AbstractProfile$EAPType(int value)
    {
        mValue = value;
    }

    /**
     * Recognises MSCHAPv2, unlike AbstractProfile.setEAPType. Any unlisted code gives NONE.
     */
    public static final AbstractProfile$EAPType eapType(int value)
    {
        if (value == MD5.mValue)
            return (MD5);
        else if (value == TLS.mValue)
            return (TLS);
        else if (value == LEAP.mValue)
            return (LEAP);
        else if (value == TTLS.mValue)
            return (TTLS);
        else if (value == PEAP.mValue)
            return (PEAP);
        else if (value == MSCHAPv2.mValue)
            return (MSCHAPv2);
        else
            return (NONE);
    } // end of eapType(int)
} // end of class EAPType
