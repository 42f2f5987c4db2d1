/*
 * Checks that a DataStore write which throws leaves the entity stored before it readable. It uses
 * a one-string entity whose version is fixed at 1.
 */
package com.telnedex.lib.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataStoreTest {

    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    /** An entity of one string; a string over 64 KB can't be written. */
    private static final class Text implements DataStoreEntity {
        String text;
        public long getVersion() { return 1; }
        public void setVersion(long version) { }
        public void externalize(DataStoreAttribute.Writer writer) throws IOException { writer.write(text); }
        public void internalize(DataStoreAttribute.Reader reader) throws IOException { text = reader.readString(); }
    }

    @Test
    public void aFailedWriteKeepsTheStoredEntity() throws Exception {
        DataStore store = new DataStore(mDir.getRoot().getPath());
        Text saved = new Text();
        saved.text = "first";
        store.externalizeEntity("text", saved);
        // 70000 characters exceed the 64 KB limit in Text's comment, so this write must throw
        // IOException.
        saved.text = "x".repeat(70000);
        try {
            store.externalizeEntity("text", saved);
            fail();
        } catch (IOException expected) {
        }
        Text loaded = new Text();
        // Reading the key back still gives "first", so the failed write did not damage the stored
        // entity.
        store.internalizeEntity("text", loaded);
        assertEquals("first", loaded.text);
    }
}
