package com.telnedex.lib.ConfigUpdater;

/**
 * Enum-like constants whose codes are single bits 1, 2, 4, 8 and 16, plus 0 for unknown.
 */
public final class AbstractProfile$NetType
{
    public static final AbstractProfile$NetType TYPE_UNKNOWN           = new AbstractProfile$NetType(0x00000000);
    public static final AbstractProfile$NetType TYPE_MODEM             = new AbstractProfile$NetType(0x00000001);
    public static final AbstractProfile$NetType TYPE_WLAN              = new AbstractProfile$NetType(0x00000002);
    public static final AbstractProfile$NetType TYPE_WMAN              = new AbstractProfile$NetType(0x00000004);
    public static final AbstractProfile$NetType TYPE_WWAN              = new AbstractProfile$NetType(0x00000008);
    public static final AbstractProfile$NetType TYPE_LAN               = new AbstractProfile$NetType(0x00000010);

    public final int mValue;

    private AbstractProfile$NetType(int value)
    {
        mValue = value;
    }

    /**
     * Matches exact codes only, so a combined code such as 3 or 10 gives TYPE_UNKNOWN rather than
     * being split into bits.
     */
    public static final AbstractProfile$NetType netType(int value)
    {
        if (value == TYPE_MODEM.mValue)
            return (TYPE_MODEM);
        else if (value == TYPE_WLAN.mValue)
            return (TYPE_WLAN);
        else if (value == TYPE_WMAN.mValue)
            return (TYPE_WMAN);
        else if (value == TYPE_WWAN.mValue)
            return (TYPE_WWAN);
        else if (value == TYPE_LAN.mValue)
            return (TYPE_LAN);
        else
            return (TYPE_UNKNOWN);
    } // end of netType(int)
} // end of class NetType
