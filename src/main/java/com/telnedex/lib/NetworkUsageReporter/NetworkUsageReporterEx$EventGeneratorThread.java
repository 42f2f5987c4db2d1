package com.telnedex.lib.NetworkUsageReporter;

/******************************************************************************
 * Completes an event record with the common parameters and dispatches it,
 * on its own thread.
 *
 ******************************************************************************/
class NetworkUsageReporterEx$EventGeneratorThread implements Runnable {
    /**
     * Completes an event record with the common parameters, on its own thread.
     */
    private final StringBuffer mEventDataBuf;
    private final String mUser, mSSID, mApMac;
    private final boolean mSendRecords ;
    private final int mCfv, mSigStr, mCurrSeqNo;
    final NetworkUsageReporterEx outer;

    NetworkUsageReporterEx$EventGeneratorThread(NetworkUsageReporterEx outer, StringBuffer anEventDataBuf,
                                          String aUser, String aSSID, int aCFV, String aApMac, int aSigStr,
                                          boolean aSendRecords, int aCurrSeqno) {
        super();
        this.outer       = outer;
        mEventDataBuf = anEventDataBuf;
        mUser = aUser;
        mSSID = aSSID;
        mCfv = aCFV;
        mApMac = aApMac;
        mSigStr = aSigStr;
        mSendRecords = aSendRecords;
        mCurrSeqNo = aCurrSeqno;
        outer.mLogger.writeInfoTrace("NUR", "EventGeneratorThread constructor, event creation shall happen in a new thread ");
    }

    /**
     * appendAllParametersAndDispatch is synchronized on the reporter, so this waits until the
     * generate method that started the thread has returned.
     */
    public void run() {
        outer.mLogger.writeInfoTrace("NUR", "Creating event in a new thread ");
        outer.appendAllParametersAndDispatch(mEventDataBuf, mUser, mSSID, mCfv,
                mApMac, mSigStr, mSendRecords,
                mCurrSeqNo);
    }
}
