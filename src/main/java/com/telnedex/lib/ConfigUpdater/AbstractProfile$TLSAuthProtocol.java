package com.telnedex.lib.ConfigUpdater;

/**
 * Enum-like constants. EAP is declared first but has code 6, so declaration order does not follow
 * code order.
 */
public final class AbstractProfile$TLSAuthProtocol
{
    public static final AbstractProfile$TLSAuthProtocol EAP         = new AbstractProfile$TLSAuthProtocol(0x00000006);
    public static final AbstractProfile$TLSAuthProtocol PAP         = new AbstractProfile$TLSAuthProtocol(0x00000001);
    public static final AbstractProfile$TLSAuthProtocol CHAP        = new AbstractProfile$TLSAuthProtocol(0x00000002);
    public static final AbstractProfile$TLSAuthProtocol MSCHAPv2    = new AbstractProfile$TLSAuthProtocol(0x00000004);

    public final int mValue;

    private AbstractProfile$TLSAuthProtocol(int value)
    {
        mValue = value;
    }

    /**
     * Throws ConfigUpdaterExceptions$InvalidValue for any code other than 1, 2, 4 or 6, including
     * 0.
     */
    public static final AbstractProfile$TLSAuthProtocol tlsAuthProtocol(int value)
      throws ConfigUpdaterExceptions$InvalidValue
    {
        AbstractProfile$TLSAuthProtocol ret = null;

        if (value == EAP.mValue)
            ret = EAP;
        else if (value == PAP.mValue)
            ret = PAP;
        else if (value == CHAP.mValue)
            ret = CHAP;
        else if (value == MSCHAPv2.mValue)
            ret = MSCHAPv2;
        else
            throw (new ConfigUpdaterExceptions$InvalidValue());

        return (ret);
    } // end of tlsAuthProtocol(int)
} // end of class TLSAuthProtocol
