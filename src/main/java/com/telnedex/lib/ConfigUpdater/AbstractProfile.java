/*
 * Holds one connection profile's settings as protected fields behind synchronized getters and
 * setters, for subclasses to extend. The settings cover identity and rank, network and wireless
 * type, SSID and security, key material, EAP options, server checks, IP mode and credentials.
 * Setters that take int codes turn them into the shared constant objects of the nested enum-like
 * classes, and fall back to a default for codes they do not list. Where a nested class has its own
 * lookup method, that method either returns a default or throws
 * ConfigUpdaterExceptions.InvalidValue for unknown codes. AbstractProfile(int) fills in defaults,
 * whereas the protected no-arg constructor leaves every enum-like field null.
 */
package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.engine.BWEnums;
import com.telnedex.lib.engine.BWProfileInterface;

/**
 * Each public getter and setter locks the profile instance, so a single call is atomic. A sequence
 * of calls, such as setKeyType then setKeyValue, can still interleave with other threads unless
 * the caller holds the lock across both. Subclasses can read and write the protected fields
 * directly, without that lock.
 */
public abstract class AbstractProfile implements BWProfileInterface
{
    /**
     * Leaves every field at its Java default: object fields null, ints 0 and booleans false.
     * Getters such as getAutoConnMode or getNetType therefore return null after this constructor,
     * until a setter runs.
     */
    protected AbstractProfile()
    {
    }

    /**
     * Puts the profile into a known default state keyed by prfId. mPEAPInnerEAPType,
     * mTLSInnerEAPType, mTLSInnerAuthProtocol and mServiceType are not assigned here, so their
     * getters return null until the matching setter is called.
     */
    public AbstractProfile(final int prfId)
    {
        mProfileId = prfId;
        mProtocol = 0;
        mVersion = 0;
        mDisplayName = null;
        mUseDisplayName = false;
        mProtected = false;
        // Most int-code setters fall back to these same defaults for unlisted codes: MODE_OFFER,
        // TYPE_WLAN, MODE_DHCP, MODE_OPEN, WEP_HEX and so on. A rejected code therefore cannot be
        // told apart from a field that was never set.
        mAutoConnMode = AbstractProfile.AutoConnMode.MODE_OFFER;
        mRank = 0;
        mNetType = AbstractProfile.NetType.TYPE_WLAN;
        // mNoNBC holds the inverse of the broadcast flag, so false here makes doesBroadcastSSID()
        // report true.
        mNoNBC = false;
        // Stored as given. setValidConnModes later replaces it without checking it against any
        // code set.
        mValidConnModes = 7;
        mEditFlags = 0;
        mIPSetMode = BWEnums.IPSetMode.MODE_DHCP;
        mStaticIPAddr = null;
        mStaticIPSubnet = null;
        mStaticIPGateway = null;
        mStaticIPDNS = null;
        mSSID = null;
        mAssocMode = BWEnums.AssocMode.MODE_OPEN;
        mEncryptionType = BWEnums.EncryptionType.TYPE_NONE;
        mWlsNetType = AbstractProfile.WlsNetType.TYPE_INFRASTRUCTURE;
        // Channel 1 with MODE_JOIN_CHNUM. setChannelNum accepts any int, so no channel range is
        // kept.
        mChannelNum = 1;
        mChannelMode = AbstractProfile.ChannelMode.MODE_JOIN_CHNUM;
        mUse8021x = false;
        mKeyStatic = false;
        mKeyIndex = 0;
        mKeyValue = null;
        mKeyType = AbstractProfile.KeyType.WEP_HEX;
        mKeySize = AbstractProfile.KeySize.SIZE_UNKNOWN;
        mEAPAuthMode = AbstractProfile.EAPAuthMode.MODE_NONE;
        mEAPType = AbstractProfile.EAPType.NONE;
        mAggregate = false;
        mGroupType = AbstractProfile.GroupType.USER_DEFINED;
        mSpecialNetType = AbstractProfile.SpecialNetwork.NONE;
        mValidateServerCert = false;
        mServerCert = null;
        mConnectToServer = false;
        mServer = null;
        mServerCertCA = null;
        // getCredentials() returns null until code with access to this protected field assigns a
        // Credentials object. No public method in this class assigns it.
        mCredentials = null;
    } // end of AbstractProfile()

    /**
     * Plain int constants, separate from AbstractProfile.GroupType. PROFILE_USERDEFINED is 1 while
     * GroupType.USER_DEFINED has code 0, so the two code sets cannot be swapped.
     */
    public static final int PROFILE_UPDATERDEFINED        = 0;
    public static final int PROFILE_USERDEFINED           = 1;

    /**
     * Enum-like fields below hold the shared singleton constants of the nested classes, so values
     * read from them can be compared with ==.
     */
    protected int mProfileId;
    protected int mProtocol;
    protected int mVersion;
    protected String mDisplayName;
    protected boolean mUseDisplayName;
    protected boolean mProtected;
    protected AbstractProfile.AutoConnMode mAutoConnMode;
    protected int mRank;
    protected AbstractProfile.NetType mNetType;
    protected boolean mNoNBC;
    protected int mValidConnModes;
    protected int mEditFlags;
    // IP Settings
    protected BWEnums.IPSetMode mIPSetMode;
    /**
     * The static IP strings get no format check, and no setter in this class assigns them. After
     * AbstractProfile(int) they stay null unless a subclass writes them.
     */
    protected String mStaticIPAddr;
    protected String mStaticIPSubnet;
    protected String mStaticIPGateway;
    protected String mStaticIPDNS;
    /**
     * setSSID caps this at 32 characters.
     */
    protected String mSSID;
    protected BWEnums.AssocMode mAssocMode;
    protected BWEnums.EncryptionType mEncryptionType;
    protected AbstractProfile.WlsNetType mWlsNetType;
    protected int mChannelNum;
    protected AbstractProfile.ChannelMode mChannelMode;
    protected boolean mUse8021x;
    protected boolean mKeyStatic;
    protected int mKeyIndex;
    /**
     * setKeyValue keeps at most the first 32 characters of the key text.
     */
    protected String mKeyValue;
    protected AbstractProfile.KeyType mKeyType;
    protected AbstractProfile.KeySize mKeySize;

    protected AbstractProfile.EAPAuthMode mEAPAuthMode;
    protected AbstractProfile.EAPType mEAPType;
    /**
     * This field and the two below have no default in either constructor, and stay null until
     * their setters run.
     */
    protected AbstractProfile.PEAPInnerEAPType mPEAPInnerEAPType;
    protected AbstractProfile.TLSInnerEAPType mTLSInnerEAPType;
    protected AbstractProfile.TLSAuthProtocol mTLSInnerAuthProtocol;
    protected boolean mAggregate;
    protected AbstractProfile.GroupType mGroupType;
    protected AbstractProfile.SpecialNetwork mSpecialNetType;
    protected boolean mValidateServerCert;
    protected String mServerCert;
    protected boolean mConnectToServer;
    protected String mServer;
    protected String mServerCertCA;
    /**
     * No constructor assigns this, so getServiceType() returns null until setServiceType runs.
     */
    protected String mServiceType;
    /**
     * getCredentials hands out this same reference, not a copy. Its public fields can therefore be
     * changed without the profile's lock.
     */
    protected AbstractProfile.Credentials mCredentials;

    /**
     * Returns the inverse of mNoNBC, so the stored flag and the reported value are always
     * opposite.
     */
    public synchronized boolean doesBroadcastSSID()
    {
        return (!mNoNBC);
    } // end of doesBroadcastSSID()

    public synchronized boolean getAggregate()
    {
        return (mAggregate);
    }

    public synchronized BWEnums.AssocMode getAssocMode()
    {
        return (mAssocMode);
    }

    public synchronized AbstractProfile.AutoConnMode getAutoConnMode()
    {
        return (mAutoConnMode);
    }

    public synchronized AbstractProfile.ChannelMode getChannelMode()
    {
        return (mChannelMode);
    }

    public synchronized int getChannelNum()
    {
        return (mChannelNum);
    }

    public synchronized boolean getConnectToServer()
    {
        return mConnectToServer;
    }

    /**
     * Callers read and write the same Credentials object the profile holds. Its fields are public
     * and not guarded by this profile's lock.
     */
    public synchronized AbstractProfile.Credentials getCredentials()
    {
        return (mCredentials);
    }

    public synchronized AbstractProfile.EAPAuthMode getEAPAuthMode()
    {
        return (mEAPAuthMode);
    }

    public synchronized AbstractProfile.EAPType getEAPType()
    {
        return (mEAPType);
    }

    public synchronized int getEditFlags()
    {
        return (mEditFlags);
    }

    public synchronized BWEnums.EncryptionType getEncryptionType()
    {
        return (mEncryptionType);
    }

    public synchronized AbstractProfile.GroupType getGroupType()
    {
        return (mGroupType);
    }

    public synchronized BWEnums.IPSetMode getIPSetMode()
    {
        return (mIPSetMode);
    }

    /**
     * Returns the id passed to AbstractProfile(int) or last set by setId. The no-arg constructor
     * leaves it at 0.
     */
    public synchronized int getId()
    {
        return (mProfileId);
    }

    public synchronized int getKeyIndex()
    {
        return (mKeyIndex);
    }

    public synchronized AbstractProfile.KeySize getKeySize()
    {
        return (mKeySize);
    }

    public synchronized AbstractProfile.KeyType getKeyType()
    {
        return (mKeyType);
    }

    public synchronized String getKeyValue()
    {
        return (mKeyValue);
    }

    public synchronized String getName()
    {
        return (mDisplayName);
    }

    public synchronized AbstractProfile.NetType getNetType()
    {
        return (mNetType);
    }

    /**
     * Returns null until setPEAPInnerEAPType runs, since no constructor assigns the field.
     */
    public synchronized AbstractProfile.PEAPInnerEAPType getPEAPInnerEAPType()
    {
        return (mPEAPInnerEAPType);
    }

    public synchronized boolean getProtected()
    {
        return (mProtected);
    }

    public synchronized int getProtocol()
    {
        return (mProtocol);
    }

    public synchronized int getRank()
    {
        return (mRank);
    }

    public synchronized String getSSID()
    {
        return (mSSID);
    }

    public synchronized String getServer()
    {
        return mServer;
    }

    public synchronized String getServerCA()
    {
        return mServerCertCA;
    }

    public synchronized String getServerCert()
    {
        return mServerCert;
    }

    public synchronized String getServiceType()
    {
        return mServiceType;
    }

    /**
     * Reports the flag set by setShowByProfileName. It does not check whether a display name has
     * been set through setName.
     */
    public synchronized boolean getShowByProfileName()
    {
        return mUseDisplayName;
    }

    public synchronized AbstractProfile.SpecialNetwork getSpecialNetwork()
    {
        return (mSpecialNetType);
    }

    /**
     * Returns null until setTLSAuthProtocol runs. After that it is always one of the four
     * TLSAuthProtocol constants.
     */
    public synchronized AbstractProfile.TLSAuthProtocol getTLSAuthProtocol()
    {
        return (mTLSInnerAuthProtocol);
    }

    /**
     * Returns null until setTLSInnerEAPType runs, since no constructor assigns the field.
     */
    public synchronized AbstractProfile.TLSInnerEAPType getTLSInnerEAPType()
    {
        return (mTLSInnerEAPType);
    }

    public synchronized boolean getUse8021x()
    {
        return (mUse8021x);
    }

    public synchronized boolean getUseStaticKey()
    {
        return (mKeyStatic);
    }

    public synchronized int getValidConnModes()
    {
        return (mValidConnModes);
    }

    public synchronized boolean getValidateServerCert()
    {
        return mValidateServerCert;
    }

    public synchronized int getVersion()
    {
        return (mVersion);
    }

    public synchronized AbstractProfile.WlsNetType getWlsNetType()
    {
        return (mWlsNetType);
    }


    public synchronized void setAggregate(final boolean val)
    {
        mAggregate = val;
    }

    public synchronized void setAssocMode(final int val)
    {
        // Compares against each BWEnums.AssocMode code in turn, and the first match wins. Any
        // other code, negative ones included, falls back to MODE_OPEN, so MODE_UNKNOWN is stored
        // only when val equals its own code exactly.
        if (val == BWEnums.AssocMode.MODE_OPEN.mValue)
            mAssocMode = BWEnums.AssocMode.MODE_OPEN;
        else if (val == BWEnums.AssocMode.MODE_UNKNOWN.mValue)
            mAssocMode = BWEnums.AssocMode.MODE_UNKNOWN;
        else if (val == BWEnums.AssocMode.MODE_WEP.mValue)
            mAssocMode = BWEnums.AssocMode.MODE_WEP;
        else if (val == BWEnums.AssocMode.MODE_WPA.mValue)
            mAssocMode = BWEnums.AssocMode.MODE_WPA;
        else if (val == BWEnums.AssocMode.MODE_WPA2.mValue)
            mAssocMode = BWEnums.AssocMode.MODE_WPA2;
        else if (val == BWEnums.AssocMode.MODE_WPA_PSK.mValue)
            mAssocMode = BWEnums.AssocMode.MODE_WPA_PSK;
        else if (val == BWEnums.AssocMode.MODE_WPA2_PSK.mValue)
            mAssocMode = BWEnums.AssocMode.MODE_WPA2_PSK;
        else
            mAssocMode = BWEnums.AssocMode.MODE_OPEN;

    } // end of setAssocMode(int)

    /**
     * Unlisted codes fall back to MODE_OFFER, the constructor default, while
     * AbstractProfile.AutoConnMode.autoConnMode returns MODE_UNKNOWN for them. A combined code
     * such as 6 (2 | 4) therefore becomes MODE_OFFER here.
     */
    public synchronized void setAutoConnMode(final int val)
    {
        // The explicit MODE_UNKNOWN check is needed because the fallback is MODE_OFFER. Thus
        // setAutoConnMode(0) stores MODE_UNKNOWN, while setAutoConnMode(3) stores MODE_OFFER.
        if (val == AbstractProfile.AutoConnMode.MODE_UNKNOWN.mValue)
            mAutoConnMode = AbstractProfile.AutoConnMode.MODE_UNKNOWN;
        else if (val == AbstractProfile.AutoConnMode.MODE_MANUAL.mValue)
            mAutoConnMode = AbstractProfile.AutoConnMode.MODE_MANUAL;
        else if (val == AbstractProfile.AutoConnMode.MODE_AUTO.mValue)
            mAutoConnMode = AbstractProfile.AutoConnMode.MODE_AUTO;
        else if (val == AbstractProfile.AutoConnMode.MODE_ALWAYS_OFFER.mValue)
            mAutoConnMode = AbstractProfile.AutoConnMode.MODE_ALWAYS_OFFER;
        else if (val == AbstractProfile.AutoConnMode.MODE_ALWAYS_AUTO.mValue)
            mAutoConnMode = AbstractProfile.AutoConnMode.MODE_ALWAYS_AUTO;
        else
            mAutoConnMode = AbstractProfile.AutoConnMode.MODE_OFFER;

    } // end of setAutoConnMode(int)

    /**
     * true clears mNoNBC and false sets it, so doesBroadcastSSID() afterwards returns val.
     */
    public synchronized void setBroadcastSSID(boolean val)
    {
        mNoNBC = !val;
    } // end of setBroadcastSSID()

    public synchronized void setChannelMode(final int val)
    {
        // Unlisted codes become MODE_JOIN_CHNUM here, while ChannelMode.channelMode returns
        // MODE_UNKNOWN for them. A code of 3 yields MODE_JOIN_CHNUM from this setter but
        // MODE_UNKNOWN from the lookup, and only 0 stores MODE_UNKNOWN.
        if (val == AbstractProfile.ChannelMode.MODE_UNKNOWN.mValue)
            mChannelMode = AbstractProfile.ChannelMode.MODE_UNKNOWN;
        else if (val == AbstractProfile.ChannelMode.MODE_ADHOC_FIRST.mValue)
            mChannelMode = AbstractProfile.ChannelMode.MODE_ADHOC_FIRST;
        else
            mChannelMode = AbstractProfile.ChannelMode.MODE_JOIN_CHNUM;

    } // end of setChannelMode(int)

    /**
     * No range check: 0, negative or very large channel numbers are stored as given.
     */
    public synchronized void setChannelNum(final int val)
    {
        mChannelNum = val;
    }

    public synchronized void setConnectToServer(final boolean val)
    {
        mConnectToServer = val;
    }

    public synchronized void setEAPAuthMode(final int val)
    {
        // Codes 1 and 2 select MODE_GUEST and MODE_COMPUTER. Code 0 and every other code store
        // MODE_NONE, the same result EAPAuthMode.eapAuthMode gives.
        if (val == AbstractProfile.EAPAuthMode.MODE_COMPUTER.mValue)
            mEAPAuthMode = AbstractProfile.EAPAuthMode.MODE_COMPUTER;
        else if (val == AbstractProfile.EAPAuthMode.MODE_GUEST.mValue)
            mEAPAuthMode = AbstractProfile.EAPAuthMode.MODE_GUEST;
        else
            mEAPAuthMode = AbstractProfile.EAPAuthMode.MODE_NONE;

    } // end of setEAPAuthMode(int)

    public synchronized void setEAPType(final int val)
    {
        // Only six EAPType constants are checked: NONE, MD5, LEAP, PEAP, TLS and TTLS. Any other
        // code, the MSCHAPv2 code 0x1A among them, stores NONE, while EAPType.eapType(0x1A)
        // returns MSCHAPv2.
        if (val == AbstractProfile.EAPType.NONE.mValue)
            mEAPType = AbstractProfile.EAPType.NONE;
        else if (val == AbstractProfile.EAPType.MD5.mValue)
            mEAPType = AbstractProfile.EAPType.MD5;
        else if (val == AbstractProfile.EAPType.LEAP.mValue)
            mEAPType = AbstractProfile.EAPType.LEAP;
        else if (val == AbstractProfile.EAPType.PEAP.mValue)
            mEAPType = AbstractProfile.EAPType.PEAP;
        else if (val == AbstractProfile.EAPType.TLS.mValue)
            mEAPType = AbstractProfile.EAPType.TLS;
        else if (val == AbstractProfile.EAPType.TTLS.mValue)
            mEAPType = AbstractProfile.EAPType.TTLS;
        else
            mEAPType = AbstractProfile.EAPType.NONE;

    } // end of setEAPType(int)

    /**
     * Stored as given, with no check on which bits are set.
     */
    public synchronized void setEditFlags(final int val)
    {
        mEditFlags = val;
    }

    public synchronized void setEncryptionType(final int val)
    {
        // Unlisted codes store TYPE_NONE, the constructor default. The codes themselves come from
        // BWEnums.EncryptionType.
        if (val == BWEnums.EncryptionType.TYPE_NONE.mValue)
            mEncryptionType = BWEnums.EncryptionType.TYPE_NONE;
        else if (val == BWEnums.EncryptionType.TYPE_AES.mValue)
            mEncryptionType = BWEnums.EncryptionType.TYPE_AES;
        else if (val == BWEnums.EncryptionType.TYPE_TKIP.mValue)
            mEncryptionType = BWEnums.EncryptionType.TYPE_TKIP;
        else if (val == BWEnums.EncryptionType.TYPE_WEP.mValue)
            mEncryptionType = BWEnums.EncryptionType.TYPE_WEP;
        else
            mEncryptionType = BWEnums.EncryptionType.TYPE_NONE;

    } // end of setEncryptionType(int)

    /**
     * AbstractProfile.GroupType has no lookup method, so this is where ints become group types.
     * Unlisted codes, including 3 through 99, become USER_DEFINED.
     */
    public synchronized void setGroupType(final int val)
    {
        // Matches are exact, so 100 gives SPECIAL_PROFILE while 101 falls through to USER_DEFINED.
        if (val == AbstractProfile.GroupType.COMMERCIAL_NETWORK.mValue)
            mGroupType = AbstractProfile.GroupType.COMMERCIAL_NETWORK;
        else if (val == AbstractProfile.GroupType.CUSTOM_PROFILE.mValue)
            mGroupType = AbstractProfile.GroupType.CUSTOM_PROFILE;
        else if (val == AbstractProfile.GroupType.SPECIAL_PROFILE.mValue)
            mGroupType = AbstractProfile.GroupType.SPECIAL_PROFILE;
        else
            mGroupType = AbstractProfile.GroupType.USER_DEFINED;

    } // end of setGroupType(int)

    public synchronized void setIPSetMode(final int val)
    {
        // Only MODE_PRIVATE and MODE_STATIC are matched. Every other code, including MODE_DHCP's
        // own, reaches the else and stores MODE_DHCP. Choosing MODE_STATIC does not fill the
        // static IP fields.
        if (val == BWEnums.IPSetMode.MODE_PRIVATE.mValue)
            mIPSetMode = BWEnums.IPSetMode.MODE_PRIVATE;
        else if (val == BWEnums.IPSetMode.MODE_STATIC.mValue)
            mIPSetMode = BWEnums.IPSetMode.MODE_STATIC;
        else
            mIPSetMode = BWEnums.IPSetMode.MODE_DHCP;

    } // end of setIPSetMode(int)

    /**
     * Replaces the id given to the constructor, without any uniqueness check.
     */
    public synchronized void setId(final int val)
    {
        mProfileId = val;
    }

    /**
     * Stored as given, with no range check against any key count.
     */
    public synchronized void setKeyIndex(final int val)
    {
        mKeyIndex = val;
    }

    public synchronized void setKeySize(final int val)
    {
        // Codes 1, 2 and 3 map to the three sizes. Code 0 and anything else store SIZE_UNKNOWN,
        // the same result KeySize.keySize gives.
        if (val == AbstractProfile.KeySize.SIZE_40_OR_64_BITS.mValue)
            mKeySize = AbstractProfile.KeySize.SIZE_40_OR_64_BITS;
        else if (val == AbstractProfile.KeySize.SIZE_104_OR_128_BITS.mValue)
            mKeySize = AbstractProfile.KeySize.SIZE_104_OR_128_BITS;
        else if (val == AbstractProfile.KeySize.SIZE_256_BITS.mValue)
            mKeySize = AbstractProfile.KeySize.SIZE_256_BITS;
        else
            mKeySize = AbstractProfile.KeySize.SIZE_UNKNOWN;

    } // end of setKeySize()

    public synchronized void setKeyType(final int val)
    {
        // Never throws. Because the fallback WEP_HEX is also the constructor default and the value
        // of code 2, a getKeyType() result of WEP_HEX does not show whether a valid code was set.
        if (val == AbstractProfile.KeyType.WEP_PASSPHRASE.mValue)
            mKeyType = AbstractProfile.KeyType.WEP_PASSPHRASE;
        else if (val == AbstractProfile.KeyType.WEP_HEX.mValue)
            mKeyType = AbstractProfile.KeyType.WEP_HEX;
        else if (val == AbstractProfile.KeyType.WEP_ASCII.mValue)
            mKeyType = AbstractProfile.KeyType.WEP_ASCII;
        else if (val == AbstractProfile.KeyType.PSK_PASSPHRASE.mValue)
            mKeyType = AbstractProfile.KeyType.PSK_PASSPHRASE;
        else if (val == AbstractProfile.KeyType.PSK_HEX.mValue)
            mKeyType = AbstractProfile.KeyType.PSK_HEX;
        else
            mKeyType = AbstractProfile.KeyType.WEP_HEX;

    } // end of setKeyType(int)

    public synchronized void setKeyValue(String val)
    {
        // Keeps at most 32 characters as counted by String.length(). A 40-character value is cut
        // to its first 32, a 32-character value is stored whole, and null is stored as null
        // without error.
        if (val != null &&
            val.length() > 32)
        {
            mKeyValue = val.substring(0, 32);
        }
        else
        {
            mKeyValue = val;
        }

    } // end of setKeyValue()

    /**
     * Any string is stored, null and empty included.
     */
    public synchronized void setName(final String val)
    {
        mDisplayName = val;
    }

    public synchronized void setNetType(final int val)
    {
        // Matches single codes only. setNetType(3), a union of the MODEM and WLAN codes, stores
        // TYPE_WLAN through the fallback, whereas NetType.netType(3) returns TYPE_UNKNOWN. Only 0
        // stores TYPE_UNKNOWN.
        if (val == AbstractProfile.NetType.TYPE_MODEM.mValue)
            mNetType = AbstractProfile.NetType.TYPE_MODEM;
        else if (val == AbstractProfile.NetType.TYPE_WLAN.mValue)
            mNetType = AbstractProfile.NetType.TYPE_WLAN;
        else if (val == AbstractProfile.NetType.TYPE_WMAN.mValue)
            mNetType = AbstractProfile.NetType.TYPE_WMAN;
        else if (val == AbstractProfile.NetType.TYPE_WWAN.mValue)
            mNetType = AbstractProfile.NetType.TYPE_WWAN;
        else if (val == AbstractProfile.NetType.TYPE_LAN.mValue)
            mNetType = AbstractProfile.NetType.TYPE_LAN;
        else if (val == AbstractProfile.NetType.TYPE_UNKNOWN.mValue)
            mNetType = AbstractProfile.NetType.TYPE_UNKNOWN;
        else
            mNetType = AbstractProfile.NetType.TYPE_WLAN;

    } // end of setNetType(int)

    public synchronized void setPEAPInnerEAPType(final int val)
    {
        // Never throws, unlike PEAPInnerEAPType.peapInnerEAPType: the MD5 code 4 or any other
        // unlisted code stores NONE. Since the field has no earlier default, the first call here
        // is what makes getPEAPInnerEAPType() non-null.
        if (val == AbstractProfile.PEAPInnerEAPType.TLS.mValue)
            mPEAPInnerEAPType = AbstractProfile.PEAPInnerEAPType.TLS;
        else if (val == AbstractProfile.PEAPInnerEAPType.MSCHAPv2.mValue)
            mPEAPInnerEAPType = AbstractProfile.PEAPInnerEAPType.MSCHAPv2;
        else
            mPEAPInnerEAPType = AbstractProfile.PEAPInnerEAPType.NONE;

    } // end of setPEAPInnerEAPType(int)

    public synchronized void setProtected(final boolean val)
    {
        mProtected = val;
    }

    public synchronized void setProtocol(final int val)
    {
        mProtocol = val;
    }

    /**
     * Stored as given. Nothing in this class orders profiles by it or keeps ranks unique.
     */
    public synchronized void setRank(final int val)
    {
        mRank = val;
    }

    public synchronized void setSSID(String val)
    {
        // Same 32-character cap as setKeyValue: a 33-character SSID loses its last character, and
        // null passes through unchanged.
        if (val != null &&
            val.length() > 32)
        {
            mSSID = val.substring(0, 32);
        }
        else
        {
            mSSID = val;
        }

    } // end of setSSID()

    public synchronized void setServer(final String val)
    {
        mServer = val;
    }

    /**
     * Stores into mServerCertCA, which getServerCA reads back.
     */
    public synchronized void setServerCA(final String val)
    {
        mServerCertCA = val;
    }

    public synchronized void setServerCert(final String val)
    {
        mServerCert = val;
    }

    public synchronized void setServiceType(final String val)
    {
        mServiceType = val;
    }

    /**
     * Only the flag changes; the display name itself comes from setName.
     */
    public synchronized void setShowByProfileName( final boolean val )
    {
        mUseDisplayName = val;
    }

    /**
     * AbstractProfile.SpecialNetwork has no lookup method, so this is where ints become
     * special-network types. Unlisted codes, including 4 through 99, become NONE.
     */
    public synchronized void setSpecialNetwork(final int val)
    {
        // The four codes 1, 2, 3 and 100 are distinct, so the order of the checks does not change
        // the result.
        if (val == AbstractProfile.SpecialNetwork.BASIC_COMMERCIAL_NETWORK.mValue)
            mSpecialNetType = AbstractProfile.SpecialNetwork.BASIC_COMMERCIAL_NETWORK;
        else if (val == AbstractProfile.SpecialNetwork.OTHER_NETWORK.mValue)
            mSpecialNetType = AbstractProfile.SpecialNetwork.OTHER_NETWORK;
        else if (val == AbstractProfile.SpecialNetwork.PREMIUM_COMMERCIAL_NETWORK.mValue)
            mSpecialNetType = AbstractProfile.SpecialNetwork.PREMIUM_COMMERCIAL_NETWORK;
        else if (val == AbstractProfile.SpecialNetwork.ROAMING_COMMERCIAL_NETWORK.mValue)
            mSpecialNetType = AbstractProfile.SpecialNetwork.ROAMING_COMMERCIAL_NETWORK;
        else
            mSpecialNetType = AbstractProfile.SpecialNetwork.NONE;

    } // end of setSpecialNetwork(int)

    /**
     * Never throws. Unlisted codes become EAP, while tlsAuthProtocol() throws
     * ConfigUpdaterExceptions.InvalidValue for them.
     */
    public synchronized void setTLSAuthProtocol(final int val)
    {
        // After any call the field is non-null, since every branch assigns one of the four
        // constants. Before the first call it is null.
        if (val == AbstractProfile.TLSAuthProtocol.EAP.mValue)
            mTLSInnerAuthProtocol = AbstractProfile.TLSAuthProtocol.EAP;
        else if (val == AbstractProfile.TLSAuthProtocol.PAP.mValue)
            mTLSInnerAuthProtocol = AbstractProfile.TLSAuthProtocol.PAP;
        else if (val == AbstractProfile.TLSAuthProtocol.CHAP.mValue)
            mTLSInnerAuthProtocol = AbstractProfile.TLSAuthProtocol.CHAP;
        else if (val == AbstractProfile.TLSAuthProtocol.MSCHAPv2.mValue)
            mTLSInnerAuthProtocol = AbstractProfile.TLSAuthProtocol.MSCHAPv2;
        else
            mTLSInnerAuthProtocol = AbstractProfile.TLSAuthProtocol.EAP;

    } // end of setTLSAuthProtocol(int)

    public synchronized void setTLSInnerEAPType(final int val)
    {
        // Only the MD5 and MSCHAPv2 codes, 4 and 0x1A, are matched. Every other code stores NONE,
        // so this setter never throws, unlike TLSInnerEAPType.tlsInnerEAPType.
        if (val == AbstractProfile.TLSInnerEAPType.MD5.mValue)
            mTLSInnerEAPType = AbstractProfile.TLSInnerEAPType.MD5;
        else if (val == AbstractProfile.TLSInnerEAPType.MSCHAPv2.mValue)
            mTLSInnerEAPType = AbstractProfile.TLSInnerEAPType.MSCHAPv2;
        else
            mTLSInnerEAPType = AbstractProfile.TLSInnerEAPType.NONE;

    } // end of setTLSInnerEAPType(int)

    public synchronized void setUse8021x(final boolean val)
    {
        mUse8021x = val;
    }

    public synchronized void setUseStaticKey(final boolean val)
    {
        mKeyStatic = val;
    }

    /**
     * Stored as given; the constructor default is 7.
     */
    public synchronized void setValidConnModes(final int val)
    {
        mValidConnModes = val;
    }

    public synchronized void setValidateServerCert(final boolean val)
    {
        mValidateServerCert = val;
    }

    public synchronized void setVersion(final int val)
    {
        mVersion = val;
    }

    public synchronized void setWlsNetType(final int val)
    {
        // Unlisted codes store TYPE_INFRASTRUCTURE, the constructor default, while
        // WlsNetType.wlsNetType returns TYPE_UNKNOWN for them. For example, 3 gives
        // TYPE_INFRASTRUCTURE here, and only 0 stores TYPE_UNKNOWN.
        if (val == AbstractProfile.WlsNetType.TYPE_ADHOC.mValue)
            mWlsNetType = AbstractProfile.WlsNetType.TYPE_ADHOC;
        else if (val == AbstractProfile.WlsNetType.TYPE_UNKNOWN.mValue)
            mWlsNetType = AbstractProfile.WlsNetType.TYPE_UNKNOWN;
        else
            mWlsNetType = AbstractProfile.WlsNetType.TYPE_INFRASTRUCTURE;

    } // end of setWlsNetType(int)


    /**
     * The private constructor limits instances to these six constants, so references can be
     * compared with ==. The codes are 0 plus distinct powers of two from 1 to 16.
     */
    public static final class AutoConnMode
    {
        public static final AbstractProfile.AutoConnMode MODE_UNKNOWN        = new AbstractProfile.AutoConnMode(0x00000000);
        public static final AbstractProfile.AutoConnMode MODE_MANUAL         = new AbstractProfile.AutoConnMode(0x00000001);
        public static final AbstractProfile.AutoConnMode MODE_OFFER          = new AbstractProfile.AutoConnMode(0x00000002);
        public static final AbstractProfile.AutoConnMode MODE_AUTO           = new AbstractProfile.AutoConnMode(0x00000004);
        public static final AbstractProfile.AutoConnMode MODE_ALWAYS_OFFER   = new AbstractProfile.AutoConnMode(0x00000008);
        public static final AbstractProfile.AutoConnMode MODE_ALWAYS_AUTO    = new AbstractProfile.AutoConnMode(0x00000010);

        public final int mValue;

        private AutoConnMode(int value)
        {
            mValue = value;
        }

        /**
         * Matches one exact code at a time, so a combined value such as 5 (1 | 4) returns
         * MODE_UNKNOWN rather than either mode. Code 0 also reaches the else and returns
         * MODE_UNKNOWN.
         */
        public static final AbstractProfile.AutoConnMode autoConnMode(int value)
        {
            if (value == MODE_MANUAL.mValue)                    return (MODE_MANUAL);
            else if (value == MODE_OFFER.mValue)                return (MODE_OFFER);
            else if (value == MODE_AUTO.mValue)                 return (MODE_AUTO);
            else if (value == MODE_ALWAYS_OFFER.mValue)         return (MODE_ALWAYS_OFFER);
            else if (value == MODE_ALWAYS_AUTO.mValue)          return (MODE_ALWAYS_AUTO);
            else                                                return (MODE_UNKNOWN);

        } // end of autoConnMode(int)
    } // end of class AutoConnMode

    /**
     * Three constants with codes 0, 1 and 2, limited to these by the private constructor.
     */
    public static final class ChannelMode
    {
        public static final AbstractProfile.ChannelMode MODE_UNKNOWN            = new AbstractProfile.ChannelMode(0x00000000);
        public static final AbstractProfile.ChannelMode MODE_JOIN_CHNUM         = new AbstractProfile.ChannelMode(0x00000001);
        public static final AbstractProfile.ChannelMode MODE_ADHOC_FIRST        = new AbstractProfile.ChannelMode(0x00000002);

        public final int mValue;

        private ChannelMode(int value)
        {
            mValue = value;
        }

        /**
         * Returns MODE_UNKNOWN for 0 and for any code other than 1 or 2, for example 3.
         */
        public static final AbstractProfile.ChannelMode channelMode(int value)
        {
            if (value == MODE_JOIN_CHNUM.mValue)
                return (MODE_JOIN_CHNUM);
            else if (value == MODE_ADHOC_FIRST.mValue)
                return (MODE_ADHOC_FIRST);
            else
                return (MODE_UNKNOWN);
        } // end of channelMode(int)
    } // end of class ChannelMode

    /**
     * Unlike the other nested types, this class is not final, has a public constructor and mutable
     * public fields. Those fields are read and written without any lock.
     */
    public static class Credentials
    {
        /**
         * Back reference to the owning profile, fixed at construction. The constructor stores
         * whatever is passed, null included.
         */
        final AbstractProfile profile;

        public String mUserName;
        public String mPassword;
        public String mDomain;
        public String mCertBlob;
        public String mCertPrincipalName;
        public String mSmartCardPin;

        /**
         * All six credential fields start null; the profile link is the only state set.
         */
        public Credentials(AbstractProfile prof)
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
         * Resets all six credential fields to null but keeps the profile link, so the same object
         * can be filled again. It takes no lock, so a concurrent reader may see a mix of old and
         * null values.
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

    /**
     * Three constants with codes 0, 1 and 2, limited to these by the private constructor.
     */
    public static final class EAPAuthMode
    {
        public static final AbstractProfile.EAPAuthMode MODE_NONE          = new AbstractProfile.EAPAuthMode(0x00000000);
        public static final AbstractProfile.EAPAuthMode MODE_GUEST         = new AbstractProfile.EAPAuthMode(0x00000001);
        public static final AbstractProfile.EAPAuthMode MODE_COMPUTER      = new AbstractProfile.EAPAuthMode(0x00000002);

        public final int mValue;

        private EAPAuthMode(int value)
        {
            mValue = value;
        }

        /**
         * Returns MODE_NONE for 0 and for any code other than 1 and 2.
         */
        public static final AbstractProfile.EAPAuthMode eapAuthMode(int value)
        {
            if (value == MODE_GUEST.mValue)
                return (MODE_GUEST);
            else if (value == MODE_COMPUTER.mValue)
                return (MODE_COMPUTER);
            else
                return (MODE_NONE);
        } // end of eapAuthMode(int)
    } // end of class EAPAuthMode

    /**
     * Enum-like constants. AbstractProfile.PEAPInnerEAPType and AbstractProfile.TLSInnerEAPType reuse
     * these codes, so changing a value here changes theirs too.
     */
    public static final class EAPType
    {
        /**
         * Codes are not contiguous: 0, 4, 0x0D, 0x11, 0x15, 0x19 and 0x1A. Only exact matches are
         * used on them, never ranges.
         */
        public static final AbstractProfile.EAPType NONE               = new AbstractProfile.EAPType(0x00000000);
        public static final AbstractProfile.EAPType MD5                = new AbstractProfile.EAPType(0x00000004);
        public static final AbstractProfile.EAPType TLS                = new AbstractProfile.EAPType(0x0000000D);
        public static final AbstractProfile.EAPType LEAP               = new AbstractProfile.EAPType(0x00000011);
        public static final AbstractProfile.EAPType TTLS               = new AbstractProfile.EAPType(0x00000015);
        public static final AbstractProfile.EAPType PEAP               = new AbstractProfile.EAPType(0x00000019);
        public static final AbstractProfile.EAPType MSCHAPv2           = new AbstractProfile.EAPType(0x0000001A);

        public final int mValue;

        private EAPType(int value)
        {
            mValue = value;
        }

        /**
         * Checks six exact codes and returns NONE for everything else, including 0, so this lookup
         * never throws.
         */
        public static final AbstractProfile.EAPType eapType(int value)
        {
            if (value == MD5.mValue)
                return (MD5);
            else if (value == TLS.mValue)
                return (TLS);
            else if (value == LEAP.mValue)
                return (LEAP);
            else if (value == TTLS.mValue)
                return (TTLS);
            else if (value == PEAP.mValue)
                return (PEAP);
            else if (value == MSCHAPv2.mValue)
                return (MSCHAPv2);
            else
                return (NONE);
        } // end of eapType(int)
    } // end of class EAPType

    /**
     * Four constants with codes 0, 1, 2 and 100, limited to these by the private constructor.
     */
    public static final class GroupType
    {
        public static final AbstractProfile.GroupType USER_DEFINED          = new AbstractProfile.GroupType(0x00000000);
        public static final AbstractProfile.GroupType COMMERCIAL_NETWORK    = new AbstractProfile.GroupType(0x00000001);
        public static final AbstractProfile.GroupType CUSTOM_PROFILE        = new AbstractProfile.GroupType(0x00000002);
        public static final AbstractProfile.GroupType SPECIAL_PROFILE       = new AbstractProfile.GroupType(100);

        public final int mValue;

        private GroupType(int value)
        {
            mValue = value;
        }
    } // end of class GroupType

    /**
     * Codes run 0 to 3, with SIZE_UNKNOWN at 0.
     */
    public static final class KeySize
    {
        public static final AbstractProfile.KeySize SIZE_UNKNOWN                = new AbstractProfile.KeySize(0x00000000);
        public static final AbstractProfile.KeySize SIZE_40_OR_64_BITS          = new AbstractProfile.KeySize(0x00000001);
        public static final AbstractProfile.KeySize SIZE_104_OR_128_BITS        = new AbstractProfile.KeySize(0x00000002);
        public static final AbstractProfile.KeySize SIZE_256_BITS               = new AbstractProfile.KeySize(0x00000003);

        public final int mValue;

        private KeySize(int value)
        {
            mValue = value;
        }

        /**
         * Returns SIZE_UNKNOWN for 0 and for anything outside 1 to 3, such as 4 or -1.
         */
        public static final AbstractProfile.KeySize keySize(int value)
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

    /**
     * Codes start at 1; no constant has code 0.
     */
    public static final class KeyType
    {
        public static final AbstractProfile.KeyType WEP_PASSPHRASE         = new AbstractProfile.KeyType(0x00000001);
        public static final AbstractProfile.KeyType WEP_HEX                = new AbstractProfile.KeyType(0x00000002);
        public static final AbstractProfile.KeyType WEP_ASCII              = new AbstractProfile.KeyType(0x00000003);
        public static final AbstractProfile.KeyType PSK_PASSPHRASE         = new AbstractProfile.KeyType(0x00000004);
        public static final AbstractProfile.KeyType PSK_HEX                = new AbstractProfile.KeyType(0x00000005);

        public final int mValue;

        private KeyType(int value)
        {
            mValue = value;
        }

        /**
         * Unlike the other lookups, this throws instead of returning a default. A code of 0, 6 or any
         * other unlisted value raises ConfigUpdaterExceptions.InvalidValue. AbstractProfile.setKeyType
         * maps the same codes to WEP_HEX instead.
         */
        public static final AbstractProfile.KeyType keyType(int value)
          throws ConfigUpdaterExceptions.InvalidValue
        {
            // ret stays null only on the throwing path, so a normal return is never null.
            AbstractProfile.KeyType ret = null;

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
                throw (new ConfigUpdaterExceptions.InvalidValue());

            return (ret);
        } // end of keyType(int)
    } // end of class KeyType

    /**
     * Six constants: 0 plus the powers of two from 1 to 16.
     */
    public static final class NetType
    {
        public static final AbstractProfile.NetType TYPE_UNKNOWN           = new AbstractProfile.NetType(0x00000000);
        public static final AbstractProfile.NetType TYPE_MODEM             = new AbstractProfile.NetType(0x00000001);
        public static final AbstractProfile.NetType TYPE_WLAN              = new AbstractProfile.NetType(0x00000002);
        public static final AbstractProfile.NetType TYPE_WMAN              = new AbstractProfile.NetType(0x00000004);
        public static final AbstractProfile.NetType TYPE_WWAN              = new AbstractProfile.NetType(0x00000008);
        public static final AbstractProfile.NetType TYPE_LAN               = new AbstractProfile.NetType(0x00000010);

        public final int mValue;

        private NetType(int value)
        {
            mValue = value;
        }

        /**
         * Exact matches only: 32, or a union such as 6 (2 | 4), returns TYPE_UNKNOWN.
         */
        public static final AbstractProfile.NetType netType(int value)
        {
            if (value == TYPE_MODEM.mValue)
                return (TYPE_MODEM);
            else if (value == TYPE_WLAN.mValue)
                return (TYPE_WLAN);
            else if (value == TYPE_WMAN.mValue)
                return (TYPE_WMAN);
            else if (value == TYPE_WWAN.mValue)
                return (TYPE_WWAN);
            else if (value == TYPE_LAN.mValue)
                return (TYPE_LAN);
            else
                return (TYPE_UNKNOWN);
        } // end of netType(int)
    } // end of class NetType

    /**
     * Codes are taken from AbstractProfile.EAPType, so they follow any change made there.
     */
    public static final class PEAPInnerEAPType
    {
        /**
         * These constants carry the EAPType codes 0, 0x0D and 0x1A.
         */
        public static final AbstractProfile.PEAPInnerEAPType NONE       = new AbstractProfile.PEAPInnerEAPType(AbstractProfile.EAPType.NONE.mValue);
        public static final AbstractProfile.PEAPInnerEAPType TLS        = new AbstractProfile.PEAPInnerEAPType(AbstractProfile.EAPType.TLS.mValue);
        public static final AbstractProfile.PEAPInnerEAPType MSCHAPv2   = new AbstractProfile.PEAPInnerEAPType(AbstractProfile.EAPType.MSCHAPv2.mValue);

        public final int mValue;

        private PEAPInnerEAPType(int value)
        {
            mValue = value;
        }

        /**
         * Throws ConfigUpdaterExceptions.InvalidValue for any code other than those of NONE, TLS and
         * MSCHAPv2, such as the MD5 code 4.
         */
        public static final AbstractProfile.PEAPInnerEAPType peapInnerEAPType(int value)
          throws ConfigUpdaterExceptions.InvalidValue
        {
            // ret stays null only on the throwing path, so a normal return is never null.
            AbstractProfile.PEAPInnerEAPType ret = null;

            if (value == NONE.mValue)
                ret = NONE;
            else if (value == TLS.mValue)
                ret = TLS;
            else if (value == MSCHAPv2.mValue)
                ret = MSCHAPv2;
            else
                throw (new ConfigUpdaterExceptions.InvalidValue());

            return (ret);
        } // end of peapInnerEAPType(int)
    } // end of class PEAPInnerEAPType

    /**
     * Codes 0 to 3, plus 100 for OTHER_NETWORK.
     */
    public static final class SpecialNetwork
    {
        public static final AbstractProfile.SpecialNetwork NONE                         = new AbstractProfile.SpecialNetwork(0x00000000);
        public static final AbstractProfile.SpecialNetwork BASIC_COMMERCIAL_NETWORK     = new AbstractProfile.SpecialNetwork(0x00000001);
        public static final AbstractProfile.SpecialNetwork ROAMING_COMMERCIAL_NETWORK   = new AbstractProfile.SpecialNetwork(0x00000002);
        public static final AbstractProfile.SpecialNetwork PREMIUM_COMMERCIAL_NETWORK   = new AbstractProfile.SpecialNetwork(0x00000003);
        public static final AbstractProfile.SpecialNetwork OTHER_NETWORK                = new AbstractProfile.SpecialNetwork(100);

        public final int mValue;

        private SpecialNetwork(int value)
        {
            mValue = value;
        }
    } // end of class SpecialNetwork

    /**
     * Constants are declared in the order 6, 1, 2, 4, not by code. No constant has code 0 or 3.
     */
    public static final class TLSAuthProtocol
    {
        public static final AbstractProfile.TLSAuthProtocol EAP         = new AbstractProfile.TLSAuthProtocol(0x00000006);
        public static final AbstractProfile.TLSAuthProtocol PAP         = new AbstractProfile.TLSAuthProtocol(0x00000001);
        public static final AbstractProfile.TLSAuthProtocol CHAP        = new AbstractProfile.TLSAuthProtocol(0x00000002);
        public static final AbstractProfile.TLSAuthProtocol MSCHAPv2    = new AbstractProfile.TLSAuthProtocol(0x00000004);

        public final int mValue;

        private TLSAuthProtocol(int value)
        {
            mValue = value;
        }

        /**
         * Throws ConfigUpdaterExceptions.InvalidValue for any code other than 1, 2, 4 or 6, including
         * 0.
         */
        public static final AbstractProfile.TLSAuthProtocol tlsAuthProtocol(int value)
          throws ConfigUpdaterExceptions.InvalidValue
        {
            // ret stays null only on the throwing path, so a normal return is never null.
            AbstractProfile.TLSAuthProtocol ret = null;

            if (value == EAP.mValue)
                ret = EAP;
            else if (value == PAP.mValue)
                ret = PAP;
            else if (value == CHAP.mValue)
                ret = CHAP;
            else if (value == MSCHAPv2.mValue)
                ret = MSCHAPv2;
            else
                throw (new ConfigUpdaterExceptions.InvalidValue());

            return (ret);
        } // end of tlsAuthProtocol(int)
    } // end of class TLSAuthProtocol

    /**
     * Codes are copied from AbstractProfile.EAPType, so they follow any change made there.
     */
    public static final class TLSInnerEAPType
    {
        /**
         * These constants carry the EAPType codes 0, 0x1A and 4, read when this class is
         * initialized.
         */
        public static final AbstractProfile.TLSInnerEAPType NONE        = new AbstractProfile.TLSInnerEAPType(AbstractProfile.EAPType.NONE.mValue);
        public static final AbstractProfile.TLSInnerEAPType MSCHAPv2    = new AbstractProfile.TLSInnerEAPType(AbstractProfile.EAPType.MSCHAPv2.mValue);
        public static final AbstractProfile.TLSInnerEAPType MD5         = new AbstractProfile.TLSInnerEAPType(AbstractProfile.EAPType.MD5.mValue);

        public final int mValue;

        private TLSInnerEAPType(int value)
        {
            mValue = value;
        }

        /**
         * Accepts only the codes of NONE, MD5 and MSCHAPv2. Others, such as the TLS code 0x0D, throw
         * ConfigUpdaterExceptions.InvalidValue.
         */
        public static final AbstractProfile.TLSInnerEAPType tlsInnerEAPType(int value)
          throws ConfigUpdaterExceptions.InvalidValue
        {
            // ret stays null only on the throwing path, so a normal return is never null.
            AbstractProfile.TLSInnerEAPType ret = null;

            if (value == NONE.mValue)
                ret = NONE;
            else if (value == MD5.mValue)
                ret = MD5;
            else if (value == MSCHAPv2.mValue)
                ret = MSCHAPv2;
            else
                throw (new ConfigUpdaterExceptions.InvalidValue());

            return (ret);
        } // end of tlsInnerEAPType(int)
    } // end of class TLSInnerEAPType

    /**
     * Three constants with codes 0, 1 and 2, limited to these by the private constructor.
     */
    public static final class WlsNetType
    {
        public static final AbstractProfile.WlsNetType TYPE_UNKNOWN             = new AbstractProfile.WlsNetType(0x00000000);
        public static final AbstractProfile.WlsNetType TYPE_ADHOC               = new AbstractProfile.WlsNetType(0x00000001);
        public static final AbstractProfile.WlsNetType TYPE_INFRASTRUCTURE      = new AbstractProfile.WlsNetType(0x00000002);

        public final int mValue;

        private WlsNetType(int value)
        {
            mValue = value;
        }

        /**
         * Returns TYPE_UNKNOWN for 0 and for any code other than 1 and 2.
         */
        public static final AbstractProfile.WlsNetType wlsNetType(int value)
        {
            if (value == TYPE_ADHOC.mValue)
                return (TYPE_ADHOC);
            else if (value == TYPE_INFRASTRUCTURE.mValue)
                return (TYPE_INFRASTRUCTURE);
            else
                return (TYPE_UNKNOWN);
        } // end of wlsNetType(int)
    } // end of class WlsNetType
} // end of class AbstractProfile
