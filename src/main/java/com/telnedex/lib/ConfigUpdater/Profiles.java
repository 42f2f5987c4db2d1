/*
 * Keeps profiles of network, IP and credential settings in memory, keyed by integer id, and saves
 * or loads them as one entity named "profiles" in a DataStore under the engine's data directory.
 * Callers fill the table with add(int, ...) and read it with get(int). They then call externalize
 * to write it to the store or internalize to replace it from the store. The nested ProfilesEntity
 * does the field-by-field encoding and decoding, reading and refilling the outer object's table
 * directly, which is the only state the two share. The String-keyed operations do nothing and
 * never find anything.
 */
package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.datastore.DataStore;
import com.telnedex.lib.datastore.DataStoreExceptions;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.util.TraceLogger;

import java.io.IOException;
import java.util.Hashtable;
import com.telnedex.lib.datastore.DataStoreAttribute;
import com.telnedex.lib.datastore.DataStoreEntity;
import java.util.Enumeration;

public class Profiles implements ElementOperations
{
    /**
     * Protected so that Profiles.ProfilesEntity can read and refill this table directly when it
     * saves or loads.
     */
    protected Hashtable mProfilesTable;
    /**
     * The single serializer bound to this object; it is handed to the store for both saving and
     * loading.
     */
    private Profiles.ProfilesEntity mProfilesEntity;

    /**
     * Opened once in the constructor on the engine's data directory; both externalize and
     * internalize go through it.
     */
    private DataStore mStore;

    /**
     * The key under which the store saves and finds this table, so saving and loading must use the
     * same value.
     */
    private final String mEntityName = "profiles";
    private final TraceLogger mLogger = TraceLogger.instance();

    // constructor
    public Profiles() throws IOException
    {
        mProfilesTable = new Hashtable();
        mProfilesEntity = new Profiles.ProfilesEntity(this);

        final String path = BWCommonEngine.instance().getDataDir();
        // A failure to open the store is rethrown as IOException, so a Profiles object is never
        // constructed without a store.
        try
        {
            mStore = new DataStore(path);
        }
        catch (DataStoreExceptions.CouldntCreateStoreException e)
        {
            throw new IOException("Couldnt create Data Store at: "
                                  + path + "profiles");
        }
    }

    /**
     * Writes the whole table through ProfilesEntity. Argument errors and store errors both become
     * DataStorePersitanceException, and the info trace is logged only when the write succeeds.
     */
    public void externalize()
    throws ConfigUpdaterExceptions.DataStorePersitanceException, IOException
    {
        try
        {
            mStore.externalizeEntity(mEntityName, mProfilesEntity);
        }
        catch (IllegalArgumentException e)
        {
            throw new ConfigUpdaterExceptions.DataStorePersitanceException();
        }
        catch (DataStoreExceptions.DataStoreException e)
        {
            throw new ConfigUpdaterExceptions.DataStorePersitanceException();
        }
        mLogger.writeInfoTrace("CFG", "Externalized all config data");
    }

    /**
     * Stores obj under key only if nothing is stored there yet or the stored profile's version is
     * not newer. With version 3 stored, an incoming version 3 or 4 replaces it and version 2 is
     * dropped. obj must be a Profile, or the cast throws ClassCastException. The int key is boxed
     * to Integer, the same key form that internalize and remove use.
     */
    public void add(int key, Object obj)
    {
        if (mProfilesTable != null)
        {
            Profile p = (Profile) mProfilesTable.get(key);
            if (p == null || (p.getVersion() <= ((Profile) obj).getVersion()))
                mProfilesTable.put(key, (Profile) obj);
        }
    }

    /**
     * Profiles are keyed only by int; this overload ignores its arguments.
     */
    public void add(String key, Object obj)
    {
    }

    /**
     * Replaces the table's contents with what the store holds for "profiles";
     * ProfilesEntity.internalize clears the table first, so additions made since the last save are
     * lost.
     */
    public void internalize()
    throws ConfigUpdaterExceptions.DataStorePersitanceException, IOException
    {
        try
        {
            mStore.internalizeEntity(mEntityName, mProfilesEntity);
        }
        catch (IllegalArgumentException e) { throw new ConfigUpdaterExceptions.DataStorePersitanceException(); }
        catch (DataStoreExceptions.DataStoreException e)
        {
            throw new ConfigUpdaterExceptions.DataStorePersitanceException();
        }
    }

    /**
     * Throws instead of returning null when no profile has the id, so callers can tell a missing
     * entry from a stored one.
     */
    public Object get(int key) throws ConfigUpdaterExceptions.ElementNotFoundException
    {
        Object obj;

        if (mProfilesTable == null)
        {
            throw new ConfigUpdaterExceptions.ElementNotFoundException();
        }
        else if ((obj = mProfilesTable.get(key)) == null)
        {
            throw new ConfigUpdaterExceptions.ElementNotFoundException();
        }

        return obj;
    }

    /**
     * Always returns null; profiles cannot be found by name here.
     */
    public Object get(String key)
    {
        Object obj = null;
        return obj;
    }

    /**
     * Returns 0 when the table is null instead of throwing.
     */
    public int size()
    {
        int size = 0;

        if (mProfilesTable != null)
        {
            size = mProfilesTable.size();
        }

        return size;
    }

    public void removeAll()
    {
        if (mProfilesTable != null)
        {
            mProfilesTable.clear();
        }
    }

    /**
     * Returns true only when an entry was actually removed; an unknown id leaves the table
     * unchanged and returns false.
     */
    public boolean remove(int key)
    {
        boolean result = false;

        if (mProfilesTable != null)
        {
            if (mProfilesTable.remove(Integer.valueOf(key)) != null)
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Does nothing and always reports false.
     */
    public boolean remove(String key)
    {
        boolean result = false;

        return result;
    }

    /**
     * Encodes each Profile as a fixed sequence of ints, booleans and strings with no field names.
     * Because of that, externalize and internalize must keep exactly the same field order, or
     * every later field is read into the wrong setter.
     */
    static final class ProfilesEntity implements DataStoreEntity
    {
        /**
         * Set by setVersion when the stored data's version differs from mVersion; it makes
         * internalize skip the trailing service-type string.
         */
        private boolean mVersionUpgrade;
        final Profiles mProfiles;
        private long mVersion;

        public ProfilesEntity(Profiles profiles)
        {
            mProfiles = profiles;
            // Format version reported by getVersion; setVersion compares the stored version
            // against this value.
            mVersion = 2L;
            mVersionUpgrade = false;
        }

        public final void externalize(DataStoreAttribute.Writer dao)
        throws IOException
        {
            // The leading count tells internalize how many records follow. Records are written in
            // the table's enumeration order, which need not be id order.
            dao.write(mProfiles.mProfilesTable.size());
            Enumeration e = mProfiles.mProfilesTable.keys();
            while (e.hasMoreElements())
            {
                Object key = (Object) e.nextElement();
                Profile prof = (Profile) mProfiles.mProfilesTable.get(key);

                // The id comes first because internalize needs it to construct the Profile before
                // any other field is set.
                dao.write(prof.getId());
                dao.write(prof.getProtocol());
                dao.write(prof.getVersion());

                // Null strings are written as "" and read back as null, so after a save and load a
                // profile whose name was "" ends up with a null name.
                String name = prof.getName();
                if (name == null)
                {
                    name = "";
                }
                dao.write(name);
                dao.write(prof.getShowByProfileName());
                dao.write(prof.getProtected());
                // Enum-like settings are stored as their int mValue and restored through the int
                // setters on load.
                dao.write(prof.getAutoConnMode().mValue);
                dao.write(prof.getRank());
                dao.write(prof.getNetType().mValue);
                dao.write(prof.doesBroadcastSSID());
                dao.write(prof.getValidConnModes());
                dao.write(prof.getEditFlags());
                dao.write(prof.getIPSetMode().mValue);

                String addr = prof.getIPAddr();
                if (addr == null)
                {
                    addr = "";
                }
                dao.write(addr);

                String subnet = prof.getIPSubnet();
                if (subnet == null)
                {
                    subnet = "";
                }
                dao.write(subnet);

                String gateway = prof.getIPGateway();
                if (gateway == null)
                {
                    gateway = "";
                }
                dao.write(gateway);

                String dns = prof.getIPDNS();
                if (dns == null)
                {
                    dns = "";
                }
                dao.write(dns);

                String ssid = prof.getSSID();
                if (ssid == null)
                {
                    ssid = "";
                }
                dao.write(ssid);
                dao.write(prof.getAssocMode().mValue);
                dao.write(prof.getEncryptionType().mValue);
                dao.write(prof.getWlsNetType().mValue);
                dao.write(prof.getChannelNum());
                dao.write(prof.getChannelMode().mValue);
                dao.write(prof.getUse8021x());
                dao.write(prof.getUseStaticKey());
                dao.write(prof.getKeyIndex());

                String keyValue = prof.getKeyValue();
                if (keyValue == null)
                {
                    keyValue = "";
                }
                dao.write(keyValue);
                dao.write(prof.getKeyType().mValue);
                dao.write(prof.getKeySize().mValue);

                dao.write(prof.getEAPAuthMode().mValue);
                dao.write(prof.getEAPType().mValue);
                dao.write(prof.getAggregate());

                dao.write(prof.getGroupType().mValue);
                dao.write(prof.getSpecialNetwork().mValue);

                dao.write(prof.getValidateServerCert());
                String sc = prof.getServerCert();
                if (sc == null)
                {
                    sc = "";
                }
                dao.write(sc);
                dao.write(prof.getConnectToServer());

                String s = prof.getServer();
                if (s == null)
                {
                    s = "";
                }
                dao.write(s);
                s = prof.getServerCA();
                if (s == null)
                {
                    s = "";
                }
                dao.write(s);
                // A flag records whether the six credential strings follow, so a profile without
                // credentials writes none of them.
                boolean creds =  prof.getCredentials() != null;
                dao.write(creds);
                if (creds)
                {
                    s = prof.getUserName();
                    if (s == null) s = "";
                    dao.write(s);

                    s = prof.getPassword();
                    if (s == null) s = "";
                    dao.write(s);

                    s = prof.getDomain();
                    if (s == null) s = "";
                    dao.write(s);

                    s = prof.getCertBlob();
                    if (s == null) s = "";
                    dao.write(s);

                    s = prof.getCertPrincipalName();
                    if (s == null) s = "";
                    dao.write(s);

                    s = prof.getSmartCardPin();
                    if (s == null) s = "";
                    dao.write(s);
                }

                // The service type is the last field of every record and is written in both cases,
                // after the optional credential block.
                s = prof.getServiceType();
                if (s == null) s = "";
                dao.write(s);

            }
        }

        public final long getVersion()
        {
            return mVersion;
        }

        /**
         * Empties the shared table before reading, so if a read fails partway through, the table
         * holds only the profiles decoded so far.
         */
        public final void internalize(DataStoreAttribute.Reader dar)
        throws IOException
        {
            int count, i, id;
            mProfiles.mProfilesTable.clear();

            count = dar.readInt();
            for (i = 0; i < count; i++)
            {
                id = dar.readInt();

                // Each record builds a fresh Profile from its id. Fields that are not read, such
                // as the credentials when the flag is false, keep whatever the Profile constructor
                // gives them.
                Profile prof = new Profile(id);

                prof.setProtocol(dar.readInt());
                prof.setVersion(dar.readInt());

                String name = dar.readString();
                // An empty stored string stands for a null value at save time, so it is turned
                // back into null.
                if ( ("".compareTo(name)) == 0 )
                {
                    name = null;
                }
                prof.setName(name);
                prof.setShowByProfileName(dar.readBoolean());
                prof.setProtected(dar.readBoolean());
                prof.setAutoConnMode(dar.readInt());
                prof.setRank(dar.readInt());
                prof.setNetType(dar.readInt());
                prof.setBroadcastSSID(dar.readBoolean());
                prof.setValidConnModes(dar.readInt());
                prof.setEditFlags(dar.readInt());
                prof.setIPSetMode(dar.readInt());

                String addr = dar.readString();
                if ( ("".compareTo(addr)) == 0 )
                {
                    addr = null;
                }
                prof.setIPAddr(addr);

                String subnet = dar.readString();
                if ( ("".compareTo(subnet)) == 0 )
                {
                    subnet = null;
                }
                prof.setIPSubnet(subnet);

                String gateway = dar.readString();
                if ( ("".compareTo(gateway)) == 0 )
                {
                    gateway = null;
                }
                prof.setIPGateway(gateway);

                String dns = dar.readString();
                if ( ("".compareTo(dns)) == 0 )
                {
                    dns = null;
                }
                prof.setIPDNS(dns);

                String ssid = dar.readString();
                if ( ("".compareTo(ssid)) == 0 )
                {
                    ssid = null;
                }
                prof.setSSID(ssid);
                prof.setAssocMode(dar.readInt());
                prof.setEncryptionType(dar.readInt());
                prof.setWlsNetType(dar.readInt());
                prof.setChannelNum(dar.readInt());
                prof.setChannelMode(dar.readInt());
                prof.setUse8021x(dar.readBoolean());
                prof.setUseStaticKey(dar.readBoolean());
                prof.setKeyIndex(dar.readInt());

                String keyValue = dar.readString();
                if ( ("".compareTo(keyValue)) == 0 )
                {
                    keyValue = null;
                }
                prof.setKeyValue(keyValue);
                prof.setKeyType(dar.readInt());
                prof.setKeySize(dar.readInt());
                prof.setEAPAuthMode(dar.readInt());
                prof.setEAPType(dar.readInt());
                prof.setAggregate(dar.readBoolean());
                prof.setGroupType(dar.readInt());
                prof.setSpecialNetwork(dar.readInt());

                prof.setValidateServerCert(dar.readBoolean());
                String scert = dar.readString();
                if ( ("".compareTo(scert)) == 0 )
                {
                    scert = null;
                }
                prof.setServerCert(scert);

                prof.setConnectToServer(dar.readBoolean());

                String server = dar.readString();
                if ( ("".compareTo(server)) == 0 )
                {
                    server = null;
                }
                prof.setServer(server);
                String serverCA = dar.readString();
                if ( ("".compareTo(serverCA)) == 0 )
                {
                    serverCA = null;
                }
                prof.setServerCA(serverCA);

                // Mirrors the credential flag written by externalize; when it is false the six
                // credential strings are absent from the stream and none are read.
                if (dar.readBoolean())
                { // has credentials
                    String sCred = dar.readString();
                    if ( ("".compareTo(sCred)) == 0 )
                    {
                        sCred = null;
                    }
                    prof.setUserName(sCred);
                    sCred = dar.readString();
                    if ( ("".compareTo(sCred)) == 0 )
                    {
                        sCred = null;
                    }
                    prof.setPassword(sCred);

                    sCred = dar.readString();
                    if ( ("".compareTo(sCred)) == 0 )
                    {
                        sCred = null;
                    }
                    prof.setDomain(sCred);

                    sCred = dar.readString();
                    if ( ("".compareTo(sCred)) == 0 )
                    {
                        sCred = null;
                    }
                    prof.setCertBlob(sCred);

                    sCred = dar.readString();
                    if ( ("".compareTo(sCred)) == 0 )
                    {
                        sCred = null;
                    }
                    prof.setCertPrincipalName(sCred);

                    String spin = dar.readString();
                    if ( ("".compareTo(spin)) == 0 )
                    {
                        spin = null;
                    }
                    prof.setSmartCardPin(spin);
                }
                // the service type is only read when the stored version matches
                String ad = "";
                if (!mVersionUpgrade)
                {
                    ad = dar.readString();
                }
                // Both an empty stored value and the skipped read leave ad as "", which gives a
                // null service type.
                if ( ("".compareTo(ad)) == 0 )
                {
                    ad = null;
                }
                prof.setServiceType(ad);

                // Keys are boxed Integers, the form that add, get and remove also use, so loaded
                // profiles can be found by id.
                mProfiles.mProfilesTable.put(Integer.valueOf(id), prof);
            }
        }

        /**
         * Only ever sets the flag; it never clears it or changes mVersion. It must run before
         * internalize to affect that read, and once set the flag stays set for the entity's
         * lifetime.
         */
        public final void setVersion(long version)
        {
            if (mVersion != version)
            {
                mVersionUpgrade = true;
            }
        }

    }
}
