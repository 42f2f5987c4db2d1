/*
 * Runs one station refresh on a background pool thread and reports to its Callback. It records the
 * current thread for cancellation, drops to background priority, refreshes the station using the
 * target's context, type and key, and on a non-negative result stores a CacheEntry built from the
 * updater. The finally block reports the result, clears the recorded thread and clears the
 * interrupt flag, so a reused pool thread does not start its next task already interrupted.
 */
package com.bravetro.xiialive.textloader;

import android.os.Process;

import com.bravetro.dir.uberstations.net.PlaylistUpdater;

public final class LoadTask implements Runnable {
  final Callback entry;

  LoadTask(Callback request) {
    this.entry = request;
  }

  @Override
  public final void run() {
    // Starts at 0, so if refreshStation throws, the finally block still reports 0 with no result
    // set.
    int result = 0;
    Callback request = entry;
    request.setThread(Thread.currentThread());
    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    PlaylistUpdater updater = new PlaylistUpdater();
    final TextTarget vi = request.getViewInfo();
    try {
      if (vi != null) {
        result = updater.refreshStation(vi.view.getContext(), vi.type, vi.key);
        if (0 <= result) {
          CacheEntry entry = new CacheEntry();
          entry.info = updater.songInfo;
          entry.fallbackText = updater.stationName;
          entry.expiry = updater.getExpirationTime();
          request.setResult(entry);
        }
      } else {
        // The target view is no longer referenced.
        result = -101;
      }
    } finally {
      // Reporting before clearing the thread means a late cancel may still interrupt this thread;
      // the interrupted call below clears that flag.
      request.onFinished(result);
      request.setThread(null);
      Thread.interrupted();
    }
  }

  interface Callback {
    public abstract void onFinished(int result);

    public abstract TextTarget getViewInfo();

    public abstract void setThread(Thread t);

    public abstract void setResult(CacheEntry result);
  }
}
