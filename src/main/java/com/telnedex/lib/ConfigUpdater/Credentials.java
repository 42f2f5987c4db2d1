/*
 * Keeps named credentials in memory and saves or loads them through a DataStore entry named
 * "creds". Each Credential is a synchronized record whose setters cap the length of their values.
 * Credentials keys these records by name in a Hashtable, which its name-based operations and the
 * nested CredentialsEntity both read and write. externalize and internalize hand that entity to
 * the store; the entity streams the table, encoding each name with XOR 47 on the way out and
 * decoding it on the way in.
 */
package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.DataStorePersitanceException;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.ElementNotFoundException;
import com.telnedex.lib.datastore.DataStore;
import com.telnedex.lib.datastore.DataStoreAttribute.Reader;
import com.telnedex.lib.datastore.DataStoreAttribute.Writer;
import com.telnedex.lib.datastore.DataStoreEntity;
import com.telnedex.lib.datastore.DataStoreExceptions.CouldntCreateStoreException;
import com.telnedex.lib.datastore.DataStoreExceptions.DataStoreException;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.util.TraceLogger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class Credentials implements ElementOperations {
    /**
     * Every accessor locks the record itself, so a reader never sees a field half-way through a
     * setter.
     */
    public static class Credential {
        final Credentials owner;
        private String mCert;
        private String mName;
        private String mPassword;
        private String mPrefix;
        private String mRealm;
        private String mUsername;

        /**
         * Only the name is set here; every other field stays null until its setter runs.
         */
        public Credential(Credentials creds, String name) {
            this.owner = creds;
            this.mName = name;
            this.mUsername = null;
            this.mPassword = null;
            this.mCert = null;
            this.mPrefix = null;
            this.mRealm = null;
        }

        public synchronized String getCert() {
            return this.mCert;
        }

        public synchronized String getName() {
            return this.mName;
        }

        public synchronized String getPassword() {
            return this.mPassword;
        }

        public synchronized String getPrefix() {
            return this.mPrefix;
        }

        public synchronized String getRealm() {
            return this.mRealm;
        }

        public synchronized String getUsername() {
            return this.mUsername;
        }

        public synchronized void setCert(String cert) {
            // A value longer than 4096 characters keeps only its first 4096. Null is stored as
            // null.
            if (cert != null && cert.length() > 4096) {
                this.mCert = cert.substring(0, 4096);
            } else {
                this.mCert = cert;
            }
        }

        public synchronized void setName(String name) {
            this.mName = name;
        }

        public synchronized void setPassword(String pass) {
            // At most 127 characters are kept; for example, a 200-character password is stored as
            // its first 127.
            if (pass != null && pass.length() > 127) {
                this.mPassword = pass.substring(0, 127);
            } else {
                this.mPassword = pass;
            }
        }

        public synchronized void setPrefix(String prefix) {
            // Prefix and realm are both capped at 64 characters, and null clears the field.
            if (prefix == null) {
                this.mPrefix = null;
            } else if (prefix.length() > 64) {
                this.mPrefix = prefix.substring(0, 64);
            } else {
                this.mPrefix = prefix;
            }
        }

        public synchronized void setRealm(String realm) {
            if (realm == null) {
                this.mRealm = null;
            } else if (realm.length() > 64) {
                this.mRealm = realm.substring(0, 64);
            } else {
                this.mRealm = realm;
            }
        }

        public synchronized void setUsername(String username) {
            // Uses the same 127-character cap as the password.
            if (username != null && username.length() > 127) {
                this.mUsername = username.substring(0, 127);
            } else {
                this.mUsername = username;
            }
        }
    }

    /**
     * Adapter that streams the owner's table through DataStore Reader and Writer objects. Its
     * version is fixed at 1.
     */
    static final class CredentialsEntity implements DataStoreEntity {
        final Credentials owner;
        private long mVersion;

        public CredentialsEntity(Credentials creds) {
            this.owner = creds;
            this.mVersion = 1;
        }

        public final void externalize(Writer writer) throws IOException {
            // The entry count is written first so that internalize knows how many records follow.
            // Each record is then four strings in a fixed order: the encoded name, prefix, realm
            // and cert. internalize must read them in the same order.
            writer.write(this.owner.mCredentialsTable.size());
            Enumeration<String> iter = this.owner.mCredentialsTable.keys();
            while (iter.hasMoreElements()) {
                String key = (String) iter.nextElement();
                Credential cred = (Credential) this.owner.mCredentialsTable.get(key);
                String str = this.owner.encryptData(cred.getName());
                // A null is written as an empty string, and internalize turns empty strings back
                // into null. After a round trip, empty values and nulls therefore cannot be told
                // apart.
                if (str == null) {
                    str = "";
                }
                writer.write(str);
                str = cred.getPrefix();
                if (str == null) {
                    str = "";
                }
                writer.write(str);
                str = cred.getRealm();
                if (str == null) {
                    str = "";
                }
                writer.write(str);
                str = cred.getCert();
                if (str == null) {
                    str = "";
                }
                writer.write(str);
            }
        }

        public final long getVersion() {
            return this.mVersion;
        }

        public final void internalize(Reader reader) throws IOException {
            int count;
            // The table is cleared first, so loading replaces the in-memory entries instead of
            // merging with them.
            this.owner.mCredentialsTable.clear();
            for (count = reader.readInt(); count > 0; count--) {
                String keyname = reader.readString();
                // The name is decoded as it is read, so the table is keyed by the decoded name,
                // just as the add method keys it.
                Credential cred = new Credential(this.owner, this.owner.decryptData(keyname));
                String prefix = reader.readString();
                // An empty string becomes null again, undoing the substitution made in
                // externalize.
                if ("".compareTo(prefix) == 0) {
                    prefix = null;
                }
                cred.setPrefix(prefix);
                prefix = reader.readString();
                if ("".compareTo(prefix) == 0) {
                    prefix = null;
                }
                cred.setRealm(prefix);
                prefix = reader.readString();
                if ("".compareTo(prefix) == 0) {
                    prefix = null;
                }
                cred.setCert(prefix);
                // If the stream holds the same name twice, the later record replaces the earlier
                // one.
                this.owner.mCredentialsTable.put(cred.getName(), cred);
            }
        }

        /**
         * The argument is ignored, so getVersion always reports 1.
         */
        public final void setVersion(long version) {
        }
    }

    private final String mEntityName = "creds";
    private final TraceLogger mLogger = TraceLogger.instance();
    /**
     * Shared with CredentialsEntity, which reads this table directly and rebuilds it on load. The
     * keys are names and the values are Credential objects.
     */
    Hashtable mCredentialsTable = new Hashtable();
    private final int XOR_KEY = 47;
    private CredentialsEntity mCredsEntity = new CredentialsEntity(this);
    private DataStore mStore;

    public Credentials() {
        String dataDir = BWCommonEngine.instance().getDataDir();
        // A CouldntCreateStoreException is turned into an IOException and thrown through rethrow.
        // Callers therefore receive a checked exception that this constructor's signature does not
        // list.
        try {
            this.mStore = new DataStore(dataDir);
        } catch (CouldntCreateStoreException e) {
            // the IOException is thrown without being declared by this constructor
            throw rethrow(new IOException("Couldn't create Data Store at: " + dataDir + "creds"));
        }
    }

    // Each pair of decimal digits is one character XORed with 47
    final String decryptData(String data) {
        // A null input returns null rather than an empty string.
        if (data == null) {
            return null;
        }
        int len = data.length();
        StringBuffer buff = new StringBuffer(len);
        // Steps through the input two characters at a time. The bound i <= len - 2 drops a
        // trailing odd character. For example, "78" parses to 78, and 78 ^ 47 = 97, which is 'a'.
        for (int i = 0; i <= len - 2; i += 2) {
            buff.append((char) (Integer.parseInt(data.substring(i, i + 2), 10) ^ 47));
        }
        return buff.toString();
    }

    // Appends each character XORed with 47 as a decimal number
    final String encryptData(String data) {
        if (data == null) {
            return null;
        }
        int len = data.length();
        StringBuffer buff = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            // XOR of a char with an int yields an int, so append writes its decimal digits. For
            // example, 'a' (97) ^ 47 = 78, which appends "78".
            buff.append(data.charAt(i) ^ 47);
        }
        return buff.toString();
    }

    public void add(int i, Object obj) {
    }

    public void add(String name, Object obj) {
        if (this.mCredentialsTable != null) {
            // Any object that is not a Credential causes a ClassCastException. An existing entry
            // with the same name is replaced.
            this.mCredentialsTable.put(name, (Credential) obj);
        }
    }

    public void externalize() throws DataStorePersitanceException, IOException {
        try {
            this.mStore.externalizeEntity(this.mEntityName, this.mCredsEntity);
        } catch (IllegalArgumentException illArgEx) {
            // Both kinds of failure become DataStorePersitanceException and the original cause is
            // dropped. The info trace is written only after the save succeeds.
            throw new DataStorePersitanceException();
        } catch (DataStoreException e) {
            throw new DataStorePersitanceException();
        }
        this.mLogger.writeInfoTrace("CFG", "Externalized Credentials");
    }

    public Object get(int i) {
        return null;
    }

    public Object get(String name) throws ElementNotFoundException {
        if (this.mCredentialsTable == null) {
            throw new ElementNotFoundException();
        }
        // A missing name throws ElementNotFoundException rather than returning null. A null name
        // makes Hashtable throw NullPointerException.
        Object cred = this.mCredentialsTable.get(name);
        if (cred != null) {
            return cred;
        }
        throw new ElementNotFoundException();
    }

    public void internalize() throws DataStorePersitanceException, IOException {
        try {
            // Maps the same two failures as externalize does, but writes no trace on success.
            this.mStore.internalizeEntity(this.mEntityName, this.mCredsEntity);
        } catch (IllegalArgumentException illArgEx) {
            throw new DataStorePersitanceException();
        } catch (DataStoreException e) {
            throw new DataStorePersitanceException();
        }
    }

    public boolean remove(String name) {
        // Returns true only when an entry with this name existed and was removed.
        if (this.mCredentialsTable == null || this.mCredentialsTable.remove(name) == null) {
            return false;
        }
        return true;
    }

    public boolean remove(int i) {
        return false;
    }

    public void removeAll() {
        if (this.mCredentialsTable != null) {
            this.mCredentialsTable.clear();
        }
    }

    public int size() {
        // Returns 0 instead of failing when the table is null.
        return this.mCredentialsTable != null ? this.mCredentialsTable.size() : 0;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast is unchecked. At the call site T is inferred as RuntimeException, so a
        // checked exception can be thrown without a throws clause. The method never returns
        // normally; its return type only allows callers to write throw rethrow(...).
        throw (T) thrown;
    }
}
