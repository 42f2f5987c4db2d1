package com.telnedex.lib.NetworkUsageReporter;

import com.telnedex.lib.datastore.DataStoreAttribute$Reader;
import com.telnedex.lib.datastore.DataStoreAttribute$Writer;
import com.telnedex.lib.datastore.DataStoreEntity;

import java.io.IOException;

/**************************************************************************
 * @class Datastore entity structure for one FREE event post record
 *
 **************************************************************************/
public final class NetworkUsageReporterEx$FreeStoreEntity implements DataStoreEntity
{
	/**
	 * Holds no record itself: it writes and reads the reporter's mCurrentPostRecord. The stored
	 * version is ignored on read.
	 */
	private long mVersion;
	final NetworkUsageReporterEx outer;


	public NetworkUsageReporterEx$FreeStoreEntity(NetworkUsageReporterEx outer) {
		this.outer = outer;
		mVersion = 1;
	}

	public final void externalize(DataStoreAttribute$Writer aWtr) throws IOException {
		// A null record is written as an empty string, which internalize turns back into null.
		aWtr.write(outer.mCurrentPostRecord == null ? "" : outer.mCurrentPostRecord);
	}

	public final long getVersion(){
		return mVersion;
	}

	public final void internalize(DataStoreAttribute$Reader aRdr) throws IOException{
		String aCurrData = null;

		aCurrData = aRdr.readString();

		// a null record is stored as an empty string
		outer.mCurrentPostRecord = "".compareTo(aCurrData) == 0 ? null : aCurrData;
	}

	public final void setVersion(long aVersion) {

	}
}
