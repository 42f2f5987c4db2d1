/*
 * Runs on its own thread, started by DownloadHandler.downloadEnded() each time a download thread
 * or connection attempt ends, and decides what happens next. It counts the end as a drop or a
 * failure in the request's statistics. It then either reports the error and stops the handler, or
 * reports it and schedules a delayed reconnect. All of this runs under the handler's lock, so it
 * is ordered with startDownload(), stop() and the network callbacks.
 */
package com.bravetro.media.legacy.connect;

import android.util.Log;

final class DownloadEndedRunnable implements Runnable {
    final DownloadHandler handler;

    final int error;

    DownloadEndedRunnable(DownloadHandler handler, int error) {
        this.handler = handler;
        this.error = error;
    }

    @Override
    public final void run() {
        Log.w(DownloadHandler.LOG_TAG, "downloadEnded() -> state: " + handler.state + ", error: " + error);
        synchronized (handler.lock) {
            new StringBuilder("downloadEnded() -> mDwnlState: ").append(handler.state);
            // State 0 means stop() already ran, so a late end report from a cancelled thread
            // changes nothing.
            if (handler.state != 0) {
                switch (error) {
                case -47:
                case -46:
                case -45:
                case -43:
                case -42:
                case -31:
                case -10:
                case -8:
                    handler.request.stats.dropCount++;
                    break;

                default:
                    handler.request.stats.failCount++;
                    break;
                }

                // While the handler is waiting for the network, the end is only reported as not
                // fatal; the no-network timer or the network callback decides what happens next.
                if (DownloadHandler.STATE_WAIT_NETWORK == handler.state) {
                    handler.notifyError(handler.streamBuffer.getAvailableMs(), error, false);

                } else if (handler.state != 0) {
                    handler.state = DownloadHandler.STATE_ERROR;

                    final DownloadHandler h = handler;
                    final int err = error;
                    boolean isFatal = true;

                    // Without keep-alive, or before the first header was built, every error is
                    // fatal because there is no cache to resume into.
                    if (!h.request.keepAlive) {
                        Log.w(DownloadHandler.LOG_TAG, "fatalError() -> SMART RECOVERY DISABLED!");

                    } else if (!h.headerSent) {
                        Log.w(DownloadHandler.LOG_TAG, "fatalError() -> FIRST TIME CONNECT AND FAILURE!");

                    } else {

                        switch (err) {
                        case -217:
                        case -211:
                        case -47:
                        case -46:
                        case -45:
                        case -43:
                        case -42:
                        case -31:
                        case -10:
                        case -8: // stream ended.
                            Log.w(DownloadHandler.LOG_TAG, "fatalError() -> MUST EXIT ERROR!");
                            break;

                        default:
                            // if still some retries left try to reconnect
                            if (h.retryCount > 0) {
                                h.retryCount--;

                            } else if (-1 != h.retryCount) {
                                Log.w(DownloadHandler.LOG_TAG, "fatalError() -> MAX CONNECTION RETRIES REACHED!");
                                break;
                            }
                            isFatal = false;
                            break;
                        }
                    }

                    if (isFatal) {
                        // stop() sets the state to 0, so later end reports for this session are
                        // ignored.
                        handler.stop();
                    }

                    handler.notifyError(handler.streamBuffer.getAvailableMs(), error, isFatal ? true : false);

                    if (isFatal == false) {
                        handler.state = DownloadHandler.STATE_RECONNECTING;
                        // The delayed path adds reconnectStep to reconnectDelayMs, so the delays
                        // from a reset of 0 are 500, 1000, 1500 ms and so on.
                        handler.reconnect(true);
                    }
                }
            }
        }
    }
}
