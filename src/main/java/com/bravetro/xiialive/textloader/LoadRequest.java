/*
 * Carries one text lookup between the caller, a pool thread and the main thread: the key, a weak
 * link to the target, the result and the task that runs it. The worker thread is recorded under
 * the loader's lock so that cancel can interrupt it. onFinished posts this request to the loader's
 * main-thread handler, with the result code as the message's what. Requests are reused from
 * TextLoader's pool, so cleanup drops the target link.
 */
package com.bravetro.xiialive.textloader;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class LoadRequest implements LoadTask.Callback {
  private Thread thread;
  /**
   * Shared by all requests; its monitor guards the thread field.
   */
  static TextLoader loader;
  String key;
  /**
   * Held weakly so that a pending lookup does not keep the target alive.
   */
  WeakReference<TextTarget> viewRef;
  CacheEntry result;
  Runnable task;

  LoadRequest() {
    task = new LoadTask(this);
    loader = TextLoader.getInstance();
  }

  @Override
  public final void setThread(Thread thread) {
    synchronized (loader) {
      this.thread = thread;
    }
  }

  public final Thread getThread() {
    synchronized (loader) {
      return thread;
    }
  }

  @Override
  public final void onFinished(int result) {
    Handler mainThread = loader.handler;
    Message m = mainThread.obtainMessage(result, this);
    m.sendToTarget();
  }

  public final void cleanup() {
    if (viewRef != null) {
      viewRef.clear();
      viewRef = null;
    }
  }

  @Override
  public final TextTarget getViewInfo() {
    return (viewRef != null) ? viewRef.get() : null;
  }

  @Override
  public final void setResult(CacheEntry result) {
    this.result = result;
  }
}
