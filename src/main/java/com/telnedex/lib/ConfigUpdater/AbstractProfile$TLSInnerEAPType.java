package com.telnedex.lib.ConfigUpdater;

/**
 * Codes are copied from AbstractProfile$EAPType, so they follow any change made there.
 */
public final class AbstractProfile$TLSInnerEAPType
{
    public static final AbstractProfile$TLSInnerEAPType NONE        = new AbstractProfile$TLSInnerEAPType(AbstractProfile$EAPType.NONE.mValue);
    public static final AbstractProfile$TLSInnerEAPType MSCHAPv2    = new AbstractProfile$TLSInnerEAPType(AbstractProfile$EAPType.MSCHAPv2.mValue);
    public static final AbstractProfile$TLSInnerEAPType MD5         = new AbstractProfile$TLSInnerEAPType(AbstractProfile$EAPType.MD5.mValue);

    public final int mValue;

    private AbstractProfile$TLSInnerEAPType(int value)
    {
        mValue = value;
    }

    /**
     * Accepts only the codes of NONE, MD5 and MSCHAPv2. Others, such as the TLS code 0x0D, throw
     * ConfigUpdaterExceptions$InvalidValue.
     */
    public static final AbstractProfile$TLSInnerEAPType tlsInnerEAPType(int value)
      throws ConfigUpdaterExceptions$InvalidValue
    {
        AbstractProfile$TLSInnerEAPType ret = null;

        if (value == NONE.mValue)
            ret = NONE;
        else if (value == MD5.mValue)
            ret = MD5;
        else if (value == MSCHAPv2.mValue)
            ret = MSCHAPv2;
        else
            throw (new ConfigUpdaterExceptions$InvalidValue());

        return (ret);
    } // end of tlsInnerEAPType(int)
} // end of class TLSInnerEAPType
