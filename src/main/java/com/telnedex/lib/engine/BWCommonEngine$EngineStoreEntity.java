package com.telnedex.lib.engine;

import com.telnedex.lib.datastore.DataStoreAttribute$Reader;
import com.telnedex.lib.datastore.DataStoreAttribute$Writer;
import com.telnedex.lib.datastore.DataStoreEntity;
import com.telnedex.lib.datastore.DataStoreExceptions$IncompatibleVersionException;

import java.io.IOException;

/**
 * Persists engine fields in a fixed order, so externalize and internalize must write and read the
 * same sequence. A new layout needs a higher number in both getVersion and setVersion.
 */
final class BWCommonEngine$EngineStoreEntity implements DataStoreEntity
{
    
    public BWCommonEngine$EngineStoreEntity(BWCommonEngine engine)
    {
        mEngine = engine;
    }
    private final long mVersion = 12L;
    private long mEntityVersion;
    final BWCommonEngine mEngine;
    
    @Override
    public final void externalize(DataStoreAttribute$Writer w)
        throws IOException
    {
        // Null strings are written as "", and safeInternalize reads "" back as null.
        w.write(mEngine.mBrand == null ? "" : mEngine.mBrand);
        w.write(mEngine.mBrandFriendly == null ? "" : mEngine.mBrandFriendly);
        w.write(mEngine.mSDKVer == null ? "" : mEngine.mSDKVer);
        w.write(mEngine.mSCC == null ? "" : mEngine.mSCC);
        w.write(mEngine.mConnectingSSID == null ? "" : mEngine.mConnectingSSID);
        w.write(mEngine.mConnectingBSSID == null ? "" : mEngine.mConnectingBSSID);
        w.write(mEngine.mConnectingScriptId);
        w.write(mEngine.mConnectingSSIDAssocMode.mValue);
        w.write(mEngine.mConnectingSSIDEncType.mValue);
        w.write(mEngine.mLogoutURL == null ? "" : mEngine.mLogoutURL);
        w.write(mEngine.mPostAuthURL == null ? "" : mEngine.mPostAuthURL);
        w.write(mEngine.mUsernameHash);
        w.write(mEngine.mDeviceCardMAC == null ? "" : mEngine.mDeviceCardMAC);
        w.write(mEngine.mHTTPWiFionlySupport);
        w.write(mEngine.mDefaultPrefix);
        w.write(mEngine.mDefaultUpdateProtocol);
        w.write(mEngine.mDefaultUpdateUrl);
        w.write(mEngine.mLoginSeqNo);
        w.write(mEngine.mNURRadiusLinkage);
        w.write(mEngine.mClientVer);
        w.write(mEngine.mIgnoreCheckcert);
        w.write(mEngine.mConnectUERSeqNo);
        w.write(mEngine.mVpnCertInstalled);
        w.write(mEngine.mDefaultUERUrl);
        w.write(mEngine.mNURRadiusLinkageHS20);
    }

    @Override
    public final void internalize(DataStoreAttribute$Reader r)
    {
        try
        {
            // The first eleven values exist in every version: six strings, script id, assoc mode,
            // encryption type and two URLs. If they cannot be read, the rest is skipped and the
            // data is treated as an upgrade.
            safeInternalize(r);
        }
        catch(EngineExceptions$InternalizeException e)
        {
            mEngine.mIsUpgrade = true;
            return;
        }
        if(mEntityVersion < 12L)
        {
            // Data older than version 7 has none of the later fields, so defaults are set, with
            // their own prefix, update protocol and URL for two named brands.
            if(mEntityVersion < 7L)
            {
                mEngine.mUsernameHash = true;
                mEngine.mDeviceCardMAC = null;
                mEngine.mHTTPWiFionlySupport = false;
                if("boingomobile".equalsIgnoreCase(mEngine.mBrand))
                {
                    mEngine.mDefaultPrefix = "boingomobile";
                    mEngine.mDefaultUpdateProtocol = 2;
                    mEngine.mDefaultUpdateUrl = "https://config.vendor.example/configuration-server/mobile/configurationxml?";
                } else
                if("koreatelecommobile".equalsIgnoreCase(mEngine.mBrand))
                {
                    mEngine.mDefaultPrefix = "ktwifimobile";
                    mEngine.mDefaultUpdateProtocol = 1;
                    mEngine.mDefaultUpdateUrl = "https://config.vendor.example/configuration-server/partner/configurationxml?";
                    mEngine.mHTTPWiFionlySupport = true;
                }
                mEngine.mLoginSeqNo = 1;
                mEngine.mNURRadiusLinkage = true;
            } else
            {
                try
                {
                    mEngine.mUsernameHash = r.readBoolean();
                    String str = r.readString();
                    mEngine.mDeviceCardMAC = "".compareTo(str) != 0 ? str : null;
                    mEngine.mHTTPWiFionlySupport = r.readBoolean();
                    mEngine.mDefaultPrefix = r.readString();
                    mEngine.mDefaultUpdateProtocol = r.readInt();
                    mEngine.mDefaultUpdateUrl = r.readString();
                    mEngine.mLoginSeqNo = r.readInt();
                    mEngine.mNURRadiusLinkage = r.readBoolean();
                    // The stored client version is read and discarded, since versions 7 to 11
                    // always count as an upgrade below.
                    r.readString();
                }
                catch(Exception exception) { }
            }
            // Versions before 8 keep only yes or no: any nonzero value becomes 1, so
            // IGNORE_CHECKCERT_NONE turns into YES.
            if(mEntityVersion < 8L)
            {
                if(mEngine.mIgnoreCheckcert == 0)
                    mEngine.mIgnoreCheckcert = 0;
                else
                    mEngine.mIgnoreCheckcert = 1;
            }
            mEngine.mIsUpgrade = true;
        } else
        {
            try
            {
                mEngine.mUsernameHash = r.readBoolean();
                String str1 = r.readString();
                mEngine.mDeviceCardMAC = "".compareTo(str1) != 0 ? str1 : null;
                mEngine.mHTTPWiFionlySupport = r.readBoolean();
                mEngine.mDefaultPrefix = r.readString();
                mEngine.mDefaultUpdateProtocol = r.readInt();
                mEngine.mDefaultUpdateUrl = r.readString();
                mEngine.mLoginSeqNo = r.readInt();
                mEngine.mNURRadiusLinkage = r.readBoolean();
                // Compared as strings, not numbers: stored "2.1" against running "2.3" flags an
                // upgrade, and an equal or greater string does not.
                if(r.readString().compareToIgnoreCase(mEngine.mClientVer) < 0)
                    mEngine.mIsUpgrade = true;
                mEngine.mIgnoreCheckcert = r.readInt();
                mEngine.mConnectUERSeqNo = r.readInt();
                mEngine.mVpnCertInstalled = r.readBoolean();
                mEngine.mDefaultUERUrl = r.readString();
                mEngine.mNURRadiusLinkageHS20 = r.readBoolean();
            }
            catch(Exception exception1)
            {
                // A partly readable record keeps the fields read so far and is flagged as an
                // upgrade.
                mEngine.mIsUpgrade = true;
            }
        }
    }

    private void safeInternalize(DataStoreAttribute$Reader r)
        throws EngineExceptions$InternalizeException
    {
        try
        {
            String str = r.readString();
            mEngine.mBrand = "".compareTo(str) == 0 ? null : str;
            str = r.readString();
            mEngine.mBrandFriendly = "".compareTo(str) == 0 ? null : str;
            str = r.readString();
            mEngine.mSDKVer = "".compareTo(str) == 0 ? null : str;
            str = r.readString();
            mEngine.mSCC = "".compareTo(str) == 0 ? null : str;
            str = r.readString();
            mEngine.mConnectingSSID = "".compareTo(str) == 0 ? null : str;
            str = r.readString();
            mEngine.mConnectingBSSID = "".compareTo(str) == 0 ? null : str;
            mEngine.mConnectingScriptId = r.readInt();
            mEngine.setAssocType(r.readInt());
            mEngine.setEncryptionType(r.readInt());
            str = r.readString();
            mEngine.mLogoutURL = "".compareTo(str) == 0 ? null : str;
            str = r.readString();
            mEngine.mPostAuthURL = "".compareTo(str) == 0 ? null : str;
        }
        catch(Exception e)
        {
            throw new EngineExceptions$InternalizeException();
        }
    }

    @Override
    public final long getVersion()
    {
        return 12L;
    }

    @Override
    public final void setVersion(long version)
        throws DataStoreExceptions$IncompatibleVersionException
    {
        // Recorded before the check so internalize knows which layout to read; versions above 12
        // are rejected.
        mEntityVersion = version;
        if(version > 12L)
            throw new DataStoreExceptions$IncompatibleVersionException();
        else
            return;
    }
}
