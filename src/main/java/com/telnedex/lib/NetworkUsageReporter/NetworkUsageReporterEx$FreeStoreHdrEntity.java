package com.telnedex.lib.NetworkUsageReporter;

import com.telnedex.lib.datastore.DataStoreAttribute$Reader;
import com.telnedex.lib.datastore.DataStoreAttribute$Writer;
import com.telnedex.lib.datastore.DataStoreEntity;
import com.telnedex.lib.datastore.DataStoreExceptions$IncompatibleVersionException;
import com.telnedex.lib.engine.EngineExceptions$InternalizeException;

import java.io.IOException;

/****************************************************************************
 * @class Datastore entity structure for the FREE storage control info
 *        This is the header that tracks the record count, the start/end
 *        record indices and the event counter
 ****************************************************************************/
public final class NetworkUsageReporterEx$FreeStoreHdrEntity implements DataStoreEntity
{
	/**
	 * Header layout in order: record count, start index, end index, event counter. Version 2
	 * headers carry the counter; older ones end after the end index.
	 */
	private long mVersion;
	private long mStoredVersion;
	final NetworkUsageReporterEx outer;

	public NetworkUsageReporterEx$FreeStoreHdrEntity(NetworkUsageReporterEx outer) {
		this.outer = outer;
		mVersion = 2;
	}

	/**
	 * Reads the record count and the start/end indices.
	 * @throws EngineExceptions$InternalizeException if they cannot be read.
	 **/
	private void safeInternalize(DataStoreAttribute$Reader aRdr) throws EngineExceptions$InternalizeException {
		try {

			// Fields are assigned as they are read, so a failure part way keeps the values read
			// before it. Example: if the start index fails, the count is already updated.
			outer.mFreeEventRecordCount = aRdr.readInt(); // read header info
			outer.mCurrentStartRecordIndex = aRdr.readInt();
			outer.mCurrentEndRecordIndex = aRdr.readInt();

		}
		catch(Exception exp) {
			throw new EngineExceptions$InternalizeException();
		}
	}
	public final void externalize(DataStoreAttribute$Writer aWtr) throws IOException {

		aWtr.write(outer.mFreeEventRecordCount);
		aWtr.write(outer.mCurrentStartRecordIndex);
		aWtr.write(outer.mCurrentEndRecordIndex);
		aWtr.write(outer.mCounter);

	}

	public final long getVersion(){
		return mVersion;
	}

	public final void internalize(DataStoreAttribute$Reader aRdr) throws IOException {
		try
		{
			// A header that cannot be read is ignored, and the counter is not read either.
			safeInternalize(aRdr);
		}
		catch (EngineExceptions$InternalizeException aExcep)
		{
			//
			// This would have been bad
			//
			return;
		}

		// Reads the counter only when the stored header is version 2 or above. This relies on
		// setVersion having recorded the stored version; before that mStoredVersion is 0 and the
		// counter is skipped.
		if(mVersion <= mStoredVersion) {
			outer.mCounter = aRdr.readInt();
		}
	}

	public final void setVersion(long aVersion) throws DataStoreExceptions$IncompatibleVersionException {
		mStoredVersion = aVersion;
		// A header newer than this code's version is rejected rather than read.
		if(aVersion > mVersion) {
			throw new DataStoreExceptions$IncompatibleVersionException();
		}
	}
}
