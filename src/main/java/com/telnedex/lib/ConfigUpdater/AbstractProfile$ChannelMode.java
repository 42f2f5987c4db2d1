package com.telnedex.lib.ConfigUpdater;

/**
 * Enum-like constants with a private constructor, so compare them with ==.
 */
public final class AbstractProfile$ChannelMode
{
    public static final AbstractProfile$ChannelMode MODE_UNKNOWN            = new AbstractProfile$ChannelMode(0x00000000);
    public static final AbstractProfile$ChannelMode MODE_JOIN_CHNUM         = new AbstractProfile$ChannelMode(0x00000001);
    public static final AbstractProfile$ChannelMode MODE_ADHOC_FIRST        = new AbstractProfile$ChannelMode(0x00000002);

    public final int mValue;

    private AbstractProfile$ChannelMode(int value)
    {
        mValue = value;
    }

    /**
     * Any code other than 1 or 2 gives MODE_UNKNOWN.
     */
    public static final AbstractProfile$ChannelMode channelMode(int value)
    {
        if (value == MODE_JOIN_CHNUM.mValue)
            return (MODE_JOIN_CHNUM);
        else if (value == MODE_ADHOC_FIRST.mValue)
            return (MODE_ADHOC_FIRST);
        else
            return (MODE_UNKNOWN);
    } // end of channelMode(int)
} // end of class ChannelMode
