package com.telnedex.lib.ConfigUpdater;

/**
 * Codes are taken from AbstractProfile$EAPType, so they follow any change made there.
 */
public final class AbstractProfile$PEAPInnerEAPType
{
    public static final AbstractProfile$PEAPInnerEAPType NONE       = new AbstractProfile$PEAPInnerEAPType(AbstractProfile$EAPType.NONE.mValue);
    public static final AbstractProfile$PEAPInnerEAPType TLS        = new AbstractProfile$PEAPInnerEAPType(AbstractProfile$EAPType.TLS.mValue);
    public static final AbstractProfile$PEAPInnerEAPType MSCHAPv2   = new AbstractProfile$PEAPInnerEAPType(AbstractProfile$EAPType.MSCHAPv2.mValue);

    public final int mValue;

    private AbstractProfile$PEAPInnerEAPType(int value)
    {
        mValue = value;
    }

    /**
     * Throws ConfigUpdaterExceptions$InvalidValue for any code other than those of NONE, TLS and
     * MSCHAPv2, such as the MD5 code 4.
     */
    public static final AbstractProfile$PEAPInnerEAPType peapInnerEAPType(int value)
      throws ConfigUpdaterExceptions$InvalidValue
    {
        AbstractProfile$PEAPInnerEAPType ret = null;

        if (value == NONE.mValue)
            ret = NONE;
        else if (value == TLS.mValue)
            ret = TLS;
        else if (value == MSCHAPv2.mValue)
            ret = MSCHAPv2;
        else
            throw (new ConfigUpdaterExceptions$InvalidValue());

        return (ret);
    } // end of peapInnerEAPType(int)
} // end of class PEAPInnerEAPType
