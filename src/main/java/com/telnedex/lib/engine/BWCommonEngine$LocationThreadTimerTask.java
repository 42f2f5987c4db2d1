package com.telnedex.lib.engine;

import java.util.TimerTask;

class BWCommonEngine$LocationThreadTimerTask extends TimerTask
{
    @Override
    public void run()
    {
        // mLogger is null after shutdownSelf, so logging is skipped then.
        if (mEngine.mLogger != null)
            mEngine.mLogger.writeInfoTrace("ENG", "Location timer timedout, stopping any pending request");

        // Stop Location Req Thread.
        mEngine.stopLocationRequestThread();
    }

    final BWCommonEngine mEngine;

    BWCommonEngine$LocationThreadTimerTask(BWCommonEngine engine)
    {
        super();
        mEngine = engine;
    }
}
