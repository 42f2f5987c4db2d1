package com.telnedex.lib.ConfigUpdater;

/**
 * Mutable holder with public fields and no locking. It keeps a fixed link to the profile given at
 * construction.
 */
public class AbstractProfile$Credentials
{
    final AbstractProfile profile;

    public String mUserName;
    public String mPassword;
    public String mDomain;
    public String mCertBlob;
    public String mCertPrincipalName;
    public String mSmartCardPin;

    public AbstractProfile$Credentials(AbstractProfile prof)
    {
        profile = prof;

        mUserName = null;
        mPassword = null;
        mDomain = null;
        mCertBlob = null;
        mCertPrincipalName = null;
        mSmartCardPin = null;
    } // end of Credentials()

    /**
     * Resets every credential field to null; the profile link stays.
     */
    public void clear()
    {
        mUserName = null;
        mPassword = null;
        mDomain = null;
        mCertBlob = null;
        mCertPrincipalName = null;
        mSmartCardPin = null;
    } // end of clear()
} // end of class Credentials
