package com.telnedex.lib.ConfigUpdater;

/**
 * Enum-like constants. The private constructor keeps == comparison valid.
 */
public final class AbstractProfile$EAPAuthMode
{
    public static final AbstractProfile$EAPAuthMode MODE_NONE          = new AbstractProfile$EAPAuthMode(0x00000000);
    public static final AbstractProfile$EAPAuthMode MODE_GUEST         = new AbstractProfile$EAPAuthMode(0x00000001);
    public static final AbstractProfile$EAPAuthMode MODE_COMPUTER      = new AbstractProfile$EAPAuthMode(0x00000002);

    public final int mValue;

    private AbstractProfile$EAPAuthMode(int value)
    {
        mValue = value;
    }

    /**
     * Any code other than 1 or 2, including 0, gives MODE_NONE.
     */
    public static final AbstractProfile$EAPAuthMode eapAuthMode(int value)
    {
        if (value == MODE_GUEST.mValue)
            return (MODE_GUEST);
        else if (value == MODE_COMPUTER.mValue)
            return (MODE_COMPUTER);
        else
            return (MODE_NONE);
    } // end of eapAuthMode(int)
} // end of class EAPAuthMode
