package com.telnedex.lib.ConfigUpdater;

/**
 * Enum-like constants, coded 0 to 3 in order of key size.
 */
public final class AbstractProfile$KeySize
{
    public static final AbstractProfile$KeySize SIZE_UNKNOWN                = new AbstractProfile$KeySize(0x00000000);
    public static final AbstractProfile$KeySize SIZE_40_OR_64_BITS          = new AbstractProfile$KeySize(0x00000001);
    public static final AbstractProfile$KeySize SIZE_104_OR_128_BITS        = new AbstractProfile$KeySize(0x00000002);
    public static final AbstractProfile$KeySize SIZE_256_BITS               = new AbstractProfile$KeySize(0x00000003);

    public final int mValue;

    private AbstractProfile$KeySize(int value)
    {
        mValue = value;
    }

    /**
     * Any code outside 1 to 3 gives SIZE_UNKNOWN rather than an error.
     */
    public static final AbstractProfile$KeySize keySize(int value)
    {
        if (value == SIZE_40_OR_64_BITS.mValue)
            return (SIZE_40_OR_64_BITS);
        else if (value == SIZE_104_OR_128_BITS.mValue)
            return (SIZE_104_OR_128_BITS);
        else if (value == SIZE_256_BITS.mValue)
            return (SIZE_256_BITS);
        else
            return (SIZE_UNKNOWN);
    } // end of keySize(int)
} // end of class KeySize
