package com.telnedex.lib.ConfigUpdater;

/**
 * Enum-like class. The private constructor means only these constants exist, so == comparison is
 * valid. Codes are single bits 1, 2, 4, 8 and 16, with 0 for unknown.
 */
public final class AbstractProfile$AutoConnMode
{
    public static final AbstractProfile$AutoConnMode MODE_UNKNOWN        = new AbstractProfile$AutoConnMode(0x00000000);
    public static final AbstractProfile$AutoConnMode MODE_MANUAL         = new AbstractProfile$AutoConnMode(0x00000001);
    public static final AbstractProfile$AutoConnMode MODE_OFFER          = new AbstractProfile$AutoConnMode(0x00000002);
    public static final AbstractProfile$AutoConnMode MODE_AUTO           = new AbstractProfile$AutoConnMode(0x00000004);
    public static final AbstractProfile$AutoConnMode MODE_ALWAYS_OFFER   = new AbstractProfile$AutoConnMode(0x00000008);
    public static final AbstractProfile$AutoConnMode MODE_ALWAYS_AUTO    = new AbstractProfile$AutoConnMode(0x00000010);

    public final int mValue;

    private AbstractProfile$AutoConnMode(int value)
    {
        mValue = value;
    }

    /**
     * Matches exact codes only, so 0, a combined code like 6, or any other value gives
     * MODE_UNKNOWN.
     */
    public static final AbstractProfile$AutoConnMode autoConnMode(int value)
    {
        if (value == MODE_MANUAL.mValue)                    return (MODE_MANUAL);
        else if (value == MODE_OFFER.mValue)                return (MODE_OFFER);
        else if (value == MODE_AUTO.mValue)                 return (MODE_AUTO);
        else if (value == MODE_ALWAYS_OFFER.mValue)         return (MODE_ALWAYS_OFFER);
        else if (value == MODE_ALWAYS_AUTO.mValue)          return (MODE_ALWAYS_AUTO);
        else                                                return (MODE_UNKNOWN);

    } // end of autoConnMode(int)
} // end of class AutoConnMode
