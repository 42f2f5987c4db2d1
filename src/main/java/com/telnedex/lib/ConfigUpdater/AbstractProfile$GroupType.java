package com.telnedex.lib.ConfigUpdater;

/**
 * Enum-like constants with no lookup method; AbstractProfile.setGroupType does the int mapping.
 * SPECIAL_PROFILE uses 100, not 3.
 */
public final class AbstractProfile$GroupType
{
    public static final AbstractProfile$GroupType USER_DEFINED          = new AbstractProfile$GroupType(0x00000000);
    public static final AbstractProfile$GroupType COMMERCIAL_NETWORK    = new AbstractProfile$GroupType(0x00000001);
    public static final AbstractProfile$GroupType CUSTOM_PROFILE        = new AbstractProfile$GroupType(0x00000002);
    public static final AbstractProfile$GroupType SPECIAL_PROFILE       = new AbstractProfile$GroupType(100);

    public final int mValue;

    private AbstractProfile$GroupType(int value)
    {
        mValue = value;
    }
} // end of class GroupType
