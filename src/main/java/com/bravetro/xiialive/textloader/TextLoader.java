/*
 * Process-wide loader that runs station text lookups on a pool of eight threads and applies the
 * results on the main thread. submit takes a pooled or new LoadRequest, binds it to a TextTarget
 * and queues its task. The worker posts the request back to handler, which returns early if the
 * target is gone or now holds a different key. Otherwise it copies the result into the target's
 * UpdateHandler cache, sets the text and schedules the next refresh for the expiry time. cancel
 * interrupts a running lookup and removes a queued one when the key still matches.
 */
package com.bravetro.xiialive.textloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bravetro.xiialive.util.CsvUtil;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TextLoader {
  Handler handler;
  private ThreadPoolExecutor executor;
  private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();

  private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
  private static final int KEEP_ALIVE = 1;

  /**
   * Core and maximum sizes are equal, so the pool keeps eight threads and extra tasks wait in the
   * unbounded queue.
   */
  private static final int MAX_THREADS_COUNT = 8;
  private static final int MIN_THREADS_COUNT = MAX_THREADS_COUNT;

  private static TextLoader instance = null;

  /**
   * Finished requests kept for reuse; poll returns null when the pool is empty and submit then
   * creates a new one.
   */
  final Queue<LoadRequest> requestPool = new LinkedBlockingQueue<LoadRequest>();

  public static TextLoader getInstance() {
    return instance;
  }

  static {
    instance = new TextLoader();
  }

  private TextLoader() {
    executor = new ThreadPoolExecutor(MIN_THREADS_COUNT, MAX_THREADS_COUNT, KEEP_ALIVE, keepAliveUnit,
        taskQueue);

    // Bound to the main looper, so setText and the UpdateHandler messages run on the UI thread.
    handler = new Handler(Looper.getMainLooper()) {
      @Override
      public final void handleMessage(Message msg) {
        LoadRequest request = (LoadRequest) msg.obj;
        TextTarget vi = request.getViewInfo();
        if (vi == null) {
          return;
        }

        // A target that has since moved to another key ignores this stale result.
        if (!CsvUtil.equalsNullSafe(vi.key, request.key)) {
          return;
        }

        UpdateHandler hAdapter = vi.handler;
        CacheEntry btm = hAdapter.entries.get(vi.key);
        if (btm == null) {
          btm = new CacheEntry();
          hAdapter.entries.put(vi.key, btm);
        }
        // With no result the entry is reset. Expiry 0 still passes the check below, so empty text
        // is shown and timeLeft clamps to 0, which sends the next refresh without delay.
        if (request.result == null) {
          btm.fallbackText = "";
          btm.info = null;
          btm.expiry = 0;
        } else {
          btm.fallbackText = request.result.fallbackText;
          btm.info = request.result.info;
          btm.expiry = request.result.expiry;
        }

        long tdown = System.currentTimeMillis();
        if (0 <= btm.expiry) {
          vi.view.setText(btm.getDisplayName());
          // Delay until expiry: an expiry 30000 ms ahead waits 30 s, and a past expiry waits 0.
          long timeLeft = Math.max(0, btm.expiry - tdown);
          vi.lastKey = vi.key;
          // lastKey matches key, so UpdateHandler.refreshView will resubmit without cancelling
          // when this message arrives.
          hAdapter.sendMessageDelayed(hAdapter.obtainMessage(vi.messageId, vi), timeLeft);
        } else {
          // A negative expiry shows the placeholder and schedules no further refresh.
          vi.view.setText(vi.placeholder);
        }

        instance.recycle(request);
      }
    };
  }

  private final void recycle(LoadRequest request) {
    request.cleanup();
    requestPool.offer(request);
  }

  public static void cancel(LoadRequest request, final String key) {
    // Acts only when the request was made for this same key.
    if (request == null || !CsvUtil.equalsNullSafe(request.key, key)) {
      return;
    }
    synchronized (instance) {
      Thread thread = request.getThread();
      if (thread != null) {
        thread.interrupt();
      }
    }
    // Removal succeeds only while the task is still queued; a task that is already running is only
    // interrupted.
    instance.executor.remove(request.task);
  }

  public static LoadRequest submit(TextTarget vi) {
    LoadRequest request = instance.requestPool.poll();
    if (request == null) {
      request = new LoadRequest();
    }
    LoadRequest.loader = instance;
    request.key = vi.key;
    request.result = null;
    // A fresh weak reference each time, because cleanup cleared the previous one when the request
    // was recycled.
    request.viewRef = new WeakReference<TextTarget>(vi);
    instance.executor.execute(request.task);
    return request;
  }

}
