package com.telnedex.lib.ConfigUpdater;

/**
 * Enum-like constants with no lookup method; AbstractProfile.setSpecialNetwork does the int
 * mapping. OTHER_NETWORK is 100, not 4.
 */
public final class AbstractProfile$SpecialNetwork
{
    public static final AbstractProfile$SpecialNetwork NONE                         = new AbstractProfile$SpecialNetwork(0x00000000);
    public static final AbstractProfile$SpecialNetwork BASIC_COMMERCIAL_NETWORK     = new AbstractProfile$SpecialNetwork(0x00000001);
    public static final AbstractProfile$SpecialNetwork ROAMING_COMMERCIAL_NETWORK   = new AbstractProfile$SpecialNetwork(0x00000002);
    public static final AbstractProfile$SpecialNetwork PREMIUM_COMMERCIAL_NETWORK   = new AbstractProfile$SpecialNetwork(0x00000003);
    public static final AbstractProfile$SpecialNetwork OTHER_NETWORK                = new AbstractProfile$SpecialNetwork(100);

    public final int mValue;

    private AbstractProfile$SpecialNetwork(int value)
    {
        mValue = value;
    }
} // end of class SpecialNetwork
