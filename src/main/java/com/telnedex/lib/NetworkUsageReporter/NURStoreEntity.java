/*
 * Serializes the reporter's registration number and queued login records to and from the data
 * store, reading and writing the reporter's fields directly. The layout is the number (empty
 * string for null), then a record count, then each record, and internalize reads them back in that
 * order.
 */
package com.telnedex.lib.NetworkUsageReporter;

import com.telnedex.lib.datastore.DataStoreAttribute.Reader;
import com.telnedex.lib.datastore.DataStoreAttribute.Writer;
import com.telnedex.lib.datastore.DataStoreEntity;

import java.io.IOException;

final class NURStoreEntity implements DataStoreEntity {
  private long mVersion;
  final NetworkUsageReporter reporter;

  public NURStoreEntity(final NetworkUsageReporter parent) {
      super();
      reporter = parent;
      mVersion = 1;
  }

  public final void externalize(final Writer wr) throws IOException {
          String regNumber = reporter.mRegNumber;
          wr.write((regNumber==null)?"":regNumber);

          int count = reporter.mLoginRecords.size();
          wr.write(count);
          for (int i = 0; i < count; i++) {
              String s = (String)reporter.mLoginRecords.get(i);
              if (s == null) {
                  s = "";
              }
              wr.write(s);
          }
  }
  
  /**
   * The stored version stays at 1, whatever value is passed in.
   */
  public final void setVersion(long version ) {
  }
  
  public final long getVersion() {
      return( mVersion );
  }

  public final void internalize(Reader reader) throws IOException {
    String regnum = reader.readString();
    reporter.mRegNumber = ("".compareTo(regnum) == 0)?null:regnum;
    reporter.mLoginRecords.clear();
    
    int nRecords = reader.readInt();
    for (int i=0; i < nRecords; i++) {
      regnum = reader.readString();
      // Empty strings, which are written for null records, are dropped on reading, so fewer
      // records than the stored count can come back.
      if ("".compareTo(regnum) != 0) {
        reporter.mLoginRecords.add(regnum);
      }
    }
  }
}
