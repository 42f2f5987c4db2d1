package com.telnedex.lib.ConfigUpdater;

/**
 * Enum-like constants with a private constructor, so == comparison holds.
 */
public final class AbstractProfile$WlsNetType
{
    public static final AbstractProfile$WlsNetType TYPE_UNKNOWN             = new AbstractProfile$WlsNetType(0x00000000);
    public static final AbstractProfile$WlsNetType TYPE_ADHOC               = new AbstractProfile$WlsNetType(0x00000001);
    public static final AbstractProfile$WlsNetType TYPE_INFRASTRUCTURE      = new AbstractProfile$WlsNetType(0x00000002);

    public final int mValue;

    private AbstractProfile$WlsNetType(int value)
    {
        mValue = value;
    }

    /**
     * Any code other than 1 or 2, including 0, gives TYPE_UNKNOWN.
     */
    public static final AbstractProfile$WlsNetType wlsNetType(int value)
    {
        if (value == TYPE_ADHOC.mValue)
            return (TYPE_ADHOC);
        else if (value == TYPE_INFRASTRUCTURE.mValue)
            return (TYPE_INFRASTRUCTURE);
        else
            return (TYPE_UNKNOWN);
    } // end of wlsNetType(int)
} // end of class WlsNetType
