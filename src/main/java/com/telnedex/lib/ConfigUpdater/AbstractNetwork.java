/*
 * Holds the settings of one wireless network (SSID, rank, security and association mode, key,
 * encryption, IP mode, network type and channel) for subclasses to extend. Each setter that takes
 * an int code compares it with the mValue of the known enum constants and stores the matching
 * constant, so an unrecognised code becomes a fixed fallback instead of failing. Every getter and
 * setter is synchronized on the instance, so each field is read and written under one lock, though
 * a sequence of calls is not atomic as a whole.
 */
package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.engine.BWEnums;

//
// Definition of members common to both the WIS & WLS Networks
//
public abstract class AbstractNetwork
{
    protected int                              mNetworkId;
    protected String                           mSSIDName;
    protected int                              mRank;
    protected int                              mScriptId;
    /**
     * Security type and association type share the AssocMode enum and have setters with the same
     * mapping, but each is stored and changed on its own.
     */
    protected BWEnums.AssocMode                mSecurityType;
    protected BWEnums.AssocMode                mAssocType;
    protected int                              mKeyIndex;
    protected String                           mKeyValue;
    protected AbstractProfile.KeySize          mKeySize;
    protected AbstractProfile.KeyType          mKeyType;
    protected BWEnums.EncryptionType           mEncryptionType;
    protected BWEnums.IPSetMode                mIPSetMode;
    protected AbstractProfile.WlsNetType       mWlsNetType;
    protected int                              mChannelNum;
    protected AbstractProfile.ChannelMode      mChannelMode;
    /**
     * Final and set only by the constructors, so a network's type never changes once it is
     * created.
     */
    protected final int                        mType;

    /**
     * Sets only mType and leaves every other field at its Java default (null for enums and
     * strings, 0 for ints), so getters such as getKeySize return null until the matching setter
     * runs.
     */
    protected AbstractNetwork(int type)
    {
        mType = type;
    }

    /**
     * Fills every field with a usable default: open security and association, no encryption, DHCP,
     * infrastructure mode, channel 1 and an unknown key size.
     */
    public AbstractNetwork(int id, int type)
    {
        mNetworkId = id;
        mType = type;

        mSSIDName = null;
        mRank = 0;
        mScriptId = 0;
        mSecurityType = BWEnums.AssocMode.MODE_OPEN;
        mAssocType = BWEnums.AssocMode.MODE_OPEN;
        mKeyIndex = 0;
        mKeyValue = null;
        mKeySize = AbstractProfile.KeySize.SIZE_UNKNOWN;
        // The default here is PSK_HEX, while setKeyType turns an unknown code into WEP_HEX, so the
        // two defaults differ.
        mKeyType = AbstractProfile.KeyType.PSK_HEX;
        mEncryptionType = BWEnums.EncryptionType.TYPE_NONE;
        mIPSetMode = BWEnums.IPSetMode.MODE_DHCP;
        mWlsNetType = AbstractProfile.WlsNetType.TYPE_INFRASTRUCTURE;
        mChannelNum = 1;
        mChannelMode = AbstractProfile.ChannelMode.MODE_JOIN_CHNUM;
    }

    public synchronized BWEnums.AssocMode getAssocType()
    {
        return mAssocType;
    }

    public synchronized AbstractProfile.ChannelMode getChannelMode()
    {
        return mChannelMode;
    }

    public synchronized int getChannelNum()
    {
        return mChannelNum;
    }

    public synchronized BWEnums.EncryptionType getEncryptionType()
    {
        return mEncryptionType;
    }

    public synchronized BWEnums.IPSetMode getIPSetMode()
    {
        return mIPSetMode;
    }

    public synchronized int getId()
    {
        return mNetworkId;
    }

    public synchronized int getKeyIndex()
    {
        return mKeyIndex;
    }

    public synchronized AbstractProfile.KeySize getKeySize()
    {
        return mKeySize;
    }

    public synchronized AbstractProfile.KeyType getKeyType()
    {
        return mKeyType;
    }

    public synchronized String getKeyValue()
    {
        return mKeyValue;
    }

    public synchronized int getRank()
    {
        return mRank;
    }

    public synchronized String getSSID()
    {
        return mSSIDName;
    }

    public synchronized int getScriptId()
    {
        return mScriptId;
    }

    public synchronized BWEnums.AssocMode getSecurityType()
    {
        return mSecurityType;
    }

    public synchronized int getType()
    {
        return mType;
    }

    public synchronized AbstractProfile.WlsNetType getWlsNetType()
    {
        return mWlsNetType;
    }

    /**
     * Tests the code against each AssocMode constant in turn, and the first match wins. Any other
     * value, including MODE_OPEN's own code, reaches the else branch and gives MODE_OPEN.
     */
    public synchronized void setAssocType(int assocType)
    {
        if (assocType == BWEnums.AssocMode.MODE_UNKNOWN.mValue)
        {
            mAssocType = BWEnums.AssocMode.MODE_UNKNOWN;
        }
        else if (assocType == BWEnums.AssocMode.MODE_WEP.mValue)
        {
            mAssocType = BWEnums.AssocMode.MODE_WEP;
        }
        else if (assocType == BWEnums.AssocMode.MODE_WPA.mValue)
        {
            mAssocType = BWEnums.AssocMode.MODE_WPA;
        }
        else if (assocType == BWEnums.AssocMode.MODE_WPA2.mValue)
        {
            mAssocType = BWEnums.AssocMode.MODE_WPA2;
        }
        else if (assocType == BWEnums.AssocMode.MODE_WPA_PSK.mValue)
        {
            mAssocType = BWEnums.AssocMode.MODE_WPA_PSK;
        }
        else if (assocType == BWEnums.AssocMode.MODE_WPA2_PSK.mValue)
        {
            mAssocType = BWEnums.AssocMode.MODE_WPA2_PSK;
        }
        else
        {
            mAssocType = BWEnums.AssocMode.MODE_OPEN;
        }
    }

    /**
     * Only MODE_UNKNOWN and MODE_ADHOC_FIRST are matched explicitly, and any other code gives
     * MODE_JOIN_CHNUM, the same value the public constructor uses.
     */
    public synchronized void setChannelMode(int channelMode)
    {
        if (channelMode == AbstractProfile.ChannelMode.MODE_UNKNOWN.mValue)
        {
            mChannelMode = AbstractProfile.ChannelMode.MODE_UNKNOWN;
        }
        else if (channelMode == AbstractProfile.ChannelMode.MODE_ADHOC_FIRST.mValue)
        {
            mChannelMode = AbstractProfile.ChannelMode.MODE_ADHOC_FIRST;
        }
        else
        {
            mChannelMode = AbstractProfile.ChannelMode.MODE_JOIN_CHNUM;
        }
    }

    /**
     * Stores the number unchecked: zero, negative or out-of-band values are kept as given.
     */
    public synchronized void setChannelNum(int channelNum)
    {
        mChannelNum = channelNum;
    }

    /**
     * TYPE_NONE is matched explicitly and is also the fallback, so an unrecognised code reads back
     * the same as an explicit TYPE_NONE.
     */
    public synchronized void setEncryptionType(int encryptionType)
    {
        if (encryptionType == BWEnums.EncryptionType.TYPE_NONE.mValue)
        {
            mEncryptionType = BWEnums.EncryptionType.TYPE_NONE;
        }
        else if (encryptionType == BWEnums.EncryptionType.TYPE_AES.mValue)
        {
            mEncryptionType = BWEnums.EncryptionType.TYPE_AES;
        }
        else if (encryptionType == BWEnums.EncryptionType.TYPE_TKIP.mValue)
        {
            mEncryptionType = BWEnums.EncryptionType.TYPE_TKIP;
        }
        else if (encryptionType == BWEnums.EncryptionType.TYPE_WEP.mValue)
        {
            mEncryptionType = BWEnums.EncryptionType.TYPE_WEP;
        }
        else
        {
            mEncryptionType = BWEnums.EncryptionType.TYPE_NONE;
        }
    }

    /**
     * Only private and static are matched, and every other code, including DHCP's own, gives
     * MODE_DHCP.
     */
    public synchronized void setIPSetMode(int ipSetMode)
    {
        if (ipSetMode == BWEnums.IPSetMode.MODE_PRIVATE.mValue)
        {
            mIPSetMode = BWEnums.IPSetMode.MODE_PRIVATE;
        }
        else if (ipSetMode == BWEnums.IPSetMode.MODE_STATIC.mValue)
        {
            mIPSetMode = BWEnums.IPSetMode.MODE_STATIC;
        }
        else
        {
            mIPSetMode = BWEnums.IPSetMode.MODE_DHCP;
        }
    }

    public synchronized void setId(int id)
    {
        mNetworkId = id;
    }

    public synchronized void setKeyIndex(int keyIndex)
    {
        mKeyIndex = keyIndex;
    }

    /**
     * An unrecognised code gives SIZE_UNKNOWN, the same value the public constructor sets.
     */
    public synchronized void setKeySize(int keySize)
    {
        if (keySize == AbstractProfile.KeySize.SIZE_40_OR_64_BITS.mValue)
        {
            mKeySize = AbstractProfile.KeySize.SIZE_40_OR_64_BITS;
        }
        else if (keySize == AbstractProfile.KeySize.SIZE_256_BITS.mValue)
        {
            mKeySize = AbstractProfile.KeySize.SIZE_256_BITS;
        }
        else if (keySize == AbstractProfile.KeySize.SIZE_104_OR_128_BITS.mValue)
        {
            mKeySize = AbstractProfile.KeySize.SIZE_104_OR_128_BITS;
        }
        else
        {
            mKeySize = AbstractProfile.KeySize.SIZE_UNKNOWN;
        }
    }

    /**
     * WEP_HEX has no branch of its own: it is reached only through the else, so every code that is
     * not one of the four listed gives WEP_HEX.
     */
    public synchronized void setKeyType(int keyType)
    {
        if (keyType == AbstractProfile.KeyType.PSK_HEX.mValue)
        {
            mKeyType = AbstractProfile.KeyType.PSK_HEX;
        }
        else if (keyType == AbstractProfile.KeyType.PSK_PASSPHRASE.mValue)
        {
            mKeyType = AbstractProfile.KeyType.PSK_PASSPHRASE;
        }
        else if (keyType == AbstractProfile.KeyType.WEP_ASCII.mValue)
        {
            mKeyType = AbstractProfile.KeyType.WEP_ASCII;
        }
        else if (keyType == AbstractProfile.KeyType.WEP_PASSPHRASE.mValue)
        {
            mKeyType = AbstractProfile.KeyType.WEP_PASSPHRASE;
        }
        else
        {
            mKeyType = AbstractProfile.KeyType.WEP_HEX;
        }
    }

    public synchronized void setKeyValue(String keyVal)
    {
        mKeyValue = keyVal;
    }

    public synchronized void setRank(int rank)
    {
        mRank = rank;
    }

    /**
     * Keeps at most the first 32 UTF-16 chars, the same limit as SSID_LENGTH. For example, a
     * 40-char name is stored as its first 32 chars, a 32-char name is stored whole, and null is
     * stored as null.
     */
    public synchronized void setSSID(String ssid)
    {
        if ((ssid != null) && (ssid.length() > 32))
        {
            mSSIDName = ssid.substring(0, 32);
        }
        else
        {
            mSSIDName = ssid;
        }
    }

    public synchronized void setScriptId(int scriptId)
    {
        mScriptId = scriptId;
    }

    /**
     * Uses the same mapping as setAssocType but writes only mSecurityType. An unmatched code gives
     * MODE_OPEN.
     */
    public synchronized void setSecurityType(int securityType)
    {
        if (securityType == BWEnums.AssocMode.MODE_UNKNOWN.mValue)
        {
            mSecurityType = BWEnums.AssocMode.MODE_UNKNOWN;
        }
        else if (securityType == BWEnums.AssocMode.MODE_WEP.mValue)
        {
            mSecurityType = BWEnums.AssocMode.MODE_WEP;
        }
        else if (securityType == BWEnums.AssocMode.MODE_WPA.mValue)
        {
            mSecurityType = BWEnums.AssocMode.MODE_WPA;
        }
        else if (securityType == BWEnums.AssocMode.MODE_WPA2.mValue)
        {
            mSecurityType = BWEnums.AssocMode.MODE_WPA2;
        }
        else if (securityType == BWEnums.AssocMode.MODE_WPA_PSK.mValue)
        {
            mSecurityType = BWEnums.AssocMode.MODE_WPA_PSK;
        }
        else if (securityType == BWEnums.AssocMode.MODE_WPA2_PSK.mValue)
        {
            mSecurityType = BWEnums.AssocMode.MODE_WPA2_PSK;
        }
        else
        {
            mSecurityType = BWEnums.AssocMode.MODE_OPEN;
        }
    }

    /**
     * Matches ad hoc and unknown, and every other code gives TYPE_INFRASTRUCTURE, the public
     * constructor's default.
     */
    public synchronized void setWlsNetType(int wlsNetType)
    {
        if (wlsNetType == AbstractProfile.WlsNetType.TYPE_ADHOC.mValue)
        {
            mWlsNetType = AbstractProfile.WlsNetType.TYPE_ADHOC;
        }
        else if (wlsNetType == AbstractProfile.WlsNetType.TYPE_UNKNOWN.mValue)
        {
            mWlsNetType = AbstractProfile.WlsNetType.TYPE_UNKNOWN;
        }
        else
        {
            mWlsNetType = AbstractProfile.WlsNetType.TYPE_INFRASTRUCTURE;
        }
    }
}
