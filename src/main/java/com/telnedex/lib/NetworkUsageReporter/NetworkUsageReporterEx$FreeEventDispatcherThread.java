package com.telnedex.lib.NetworkUsageReporter;

import com.telnedex.lib.datastore.DataStoreExceptions$DataStoreException;
import com.telnedex.lib.http.HTTPExceptions$HTTPException;
import com.telnedex.lib.http.HTTPManager;
import com.telnedex.lib.http.HTTPParams;
import com.telnedex.pal.util.Misc;

import java.io.IOException;

/******************************************************************************
 * This is a thread launch for storing event records and dispatching them to
 * the UER server.
 *
 ******************************************************************************/
class NetworkUsageReporterEx$FreeEventDispatcherThread implements Runnable {
    /**
     * Stores one record and, when asked, posts the stored records in bundles until they are gone,
     * sending fails, or the thread is interrupted.
     */
    private final boolean mSendRecords;
    private String mPostDataRecord;
    final NetworkUsageReporterEx outer;

    NetworkUsageReporterEx$FreeEventDispatcherThread(NetworkUsageReporterEx outer, String aRecord, boolean aSendRecords) {
        super();
        this.outer = outer;
        mSendRecords = aSendRecords;
        mPostDataRecord = aRecord;
    }

    public void run() {

        if (mSendRecords) {

            // Refreshes the URL first, so a function control value set since startup is used for
            // this run.
            outer.getReporterURL();

            if ( mPostDataRecord != null ) {
                outer.appendEventRecordToStorage(mPostDataRecord);
            }

            //
            // Without a registration number yet, try to get one so the stored
            // records can be sent.
            //
            if ( outer.mRegNumber == null ) {
                try {
                    outer.getRegistrationNumber(false, outer.mUsername, outer.mBrand);
                } catch (NURExceptions$NURException aNURExp) {
                } catch (IOException aExp) {
                }
            }
            // Records can only be sent once the registration number is known.
            if ( outer.mRegNumber != null ) {
                // Post the stored records in bundles of getUERBundleCount() records
                while ( outer.mFreeEventRecordCount > outer.mEngine.getUERBundleCount() && !Misc.isThreadInterrupted() ) {
                    // Extract the data from the internalized queue. This will construct for the number
                    // of items needed to fill a bundle
                    outer.internalizeAndConstructBundle();

                    StringBuffer aPostData = new StringBuffer(outer.mPostRecordsBundle.length());

                    //-- Event open token
                    aPostData.append('{');
                    aPostData.append("\"events\":[");
                    // Now add the log records to the JSON post
                    aPostData.append(outer.mPostRecordsBundle);
                    aPostData.append(']');
                    //-- Final close of the data
                    aPostData.append('}');

                    outer.mLogger.writeInfoTrace("NUR", "Event Records postData: " + aPostData.toString() );

                    HTTPManager aHTTPManager = new HTTPManager();

                    HTTPParams aHTTPParams = new HTTPParams();
                    aHTTPParams.mURL = outer.mReportURL;
                    aHTTPParams.mAuth = false;
                    aHTTPParams.mObey302 = true;
                    aHTTPParams.mUAS = outer.mEngine.getUAS();
                    aHTTPParams.mPostVars = aPostData.toString();
                    aHTTPParams.mContentType = "application/vnd.telnedex-com.ber+json; version=1.0";
                    aHTTPParams.mUseCellularDataifAvailable = outer.mEngine.useCellularDataForUER();
                    aHTTPParams.mCollectUERData = false;

                    int aHttpReturnCode = 0;
                    // Try this operation twice at the most
                    for ( int k = 0; k < 2; k++ ) {

                        if ( Misc.isThreadInterrupted() ) {
                            return;
                        }
                        try {
                            aHttpReturnCode = aHTTPManager.PostUrl(aHTTPParams);
                        } catch (HTTPExceptions$HTTPException aExp) {

                            // lets print the exception at first
                            outer.mLogger.writeErrorTrace(aExp, "NUR","NUR HTTP Exception : " + aExp.getMessage());

                        } catch (IOException aExp) {
                            // Assume wireless is off, so move onto the next one
                            outer.mLogger.writeErrorTrace(aExp, "NUR" ,"NUR HTTP IO exception : " + aExp.getMessage());

                            return;
                        } catch ( RuntimeException aExp) {

                            outer.mLogger.writeErrorTrace(aExp, "NUR" ,"NUR HTTP IO exception : " + aExp.getMessage());

                            //
                            // Have to bail so we don't get stuck in an infinite loop.
                            //
                            return;
                        }

                        outer.mLogger.writeInfoTrace("NUR","Event Records HTTP return code : " + aHttpReturnCode);

                        // Both 200 and 400 count as accepted, and the bundle's slots are removed.
                        // Any other code is retried.
                        if ( aHttpReturnCode != 200 && aHttpReturnCode != 400 ) {
                            continue;
                        }

                        // The bundle was accepted, remove its records from storage
                        for ( int n = 0; n < outer.mEngine.getUERBundleCount(); n++ )	{

                            if ( Misc.isThreadInterrupted() ) {
                                return;
                            }
                            synchronized(outer.mLockEx) {
                                // Now figure out what file we need to remove since we've now got a good
                                // sucessful transmit
                                String aFileName = outer.mFreeEntityBase + String.valueOf(outer.mCurrentStartRecordIndex);

                                //Remove entity now that we've got a good transmit.
                                if(outer.mStore != null) {
                                    outer.mLogger.writeInfoTrace("NUR","Removing record (" + outer.mCurrentStartRecordIndex +") from storage");
                                    try {
                                        outer.mStore.removeEntity(aFileName);
                                    }
                                    catch (DataStoreExceptions$DataStoreException anExcep) {
                                        outer.mLogger.writeErrorTrace(anExcep.hashCode(), "NUR", anExcep.getMessage());
                                    }
                                    catch (IOException anExcep) {
                                        outer.mLogger.writeErrorTrace(anExcep.hashCode(), "NUR", anExcep.getMessage());
                                    }

                                    outer.mCurrentStartRecordIndex++;
                                    if ( outer.mCurrentStartRecordIndex > (outer.mEngine.getUERRecordRolloverCount() - 1) ) {
                                        outer.mCurrentStartRecordIndex = 1;
                                    }

                                    outer.mFreeEventRecordCount--;

                                    // Once the count drops to zero, the indices are reset to the
                                    // empty-ring state of start 1 and end 0.
                                    if ( outer.mFreeEventRecordCount == 0 ) {
                                        outer.mCurrentStartRecordIndex = 1;
                                        outer.mCurrentEndRecordIndex = 0;
                                    }

                                    // Then add the header to the external storage
                                    try {
                                        // The header is rewritten after every removal, so a stop
                                        // mid-bundle leaves storage consistent with the slots
                                        // already removed.
                                        outer.mStore.externalizeEntity(outer.mHdrName, outer.mFreeHdrEntity);
                                    }
                                    catch (IllegalArgumentException anExcep) {
                                    }
                                    catch (DataStoreExceptions$DataStoreException anExcep) {
                                    } catch (IOException e) {
                                    }
                                    outer.mLogger.writeInfoTrace("NUR","Externalizing record count : " + outer.mFreeEventRecordCount);

                                }

                            }
                        }

                        mPostDataRecord = null;

                        // The bundle was sent, stop retrying
                        break;
                    }

                    // Stop when all attempts for this bundle failed
                    if (aHttpReturnCode != 200 && aHttpReturnCode != 400)  {

                        break;
                    }
                }
            }
        }
        else {
            // Without the send flag the record is only stored.
            outer.appendEventRecordToStorage(mPostDataRecord);
        }
    }
}
