package com.telnedex.lib.ConfigUpdater;

/**
 * Enum-like constants coded 1 to 5; no constant has code 0.
 */
public final class AbstractProfile$KeyType
{
    public static final AbstractProfile$KeyType WEP_PASSPHRASE         = new AbstractProfile$KeyType(0x00000001);
    public static final AbstractProfile$KeyType WEP_HEX                = new AbstractProfile$KeyType(0x00000002);
    public static final AbstractProfile$KeyType WEP_ASCII              = new AbstractProfile$KeyType(0x00000003);
    public static final AbstractProfile$KeyType PSK_PASSPHRASE         = new AbstractProfile$KeyType(0x00000004);
    public static final AbstractProfile$KeyType PSK_HEX                = new AbstractProfile$KeyType(0x00000005);

    public final int mValue;

    private AbstractProfile$KeyType(int value)
    {
        mValue = value;
    }

    /**
     * Unlike the other lookups, this throws instead of returning a default. A code of 0, 6 or any
     * other unlisted value raises ConfigUpdaterExceptions$InvalidValue. AbstractProfile.setKeyType
     * maps the same codes to WEP_HEX instead.
     */
    public static final AbstractProfile$KeyType keyType(int value)
      throws ConfigUpdaterExceptions$InvalidValue
    {
        AbstractProfile$KeyType ret = null;

        if (value == WEP_PASSPHRASE.mValue)
            ret = WEP_PASSPHRASE;
        else if (value == WEP_HEX.mValue)
            ret = WEP_HEX;
        else if (value == WEP_ASCII.mValue)
            ret = WEP_ASCII;
        else if (value == PSK_PASSPHRASE.mValue)
            ret = PSK_PASSPHRASE;
        else if (value == PSK_HEX.mValue)
            ret = PSK_HEX;
        else
            throw (new ConfigUpdaterExceptions$InvalidValue());

        return (ret);
    } // end of keyType(int)
} // end of class KeyType
