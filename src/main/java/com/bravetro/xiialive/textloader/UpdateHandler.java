/*
 * Main-thread handler that owns the per-key entry cache and receives the delayed refresh messages
 * TextLoader schedules. While queuing is true it stacks copies of incoming messages in pending;
 * otherwise it resubmits the target's lookup. refreshView cancels the previous request when the
 * key changed, then submits a new one.
 */
package com.bravetro.xiialive.textloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bravetro.xiialive.util.CsvUtil;

import java.util.HashMap;
import java.util.Stack;

public final class UpdateHandler extends Handler {
  public Stack<Message> pending = new Stack<Message>();
  public boolean queuing = true;
  public final HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

  public UpdateHandler() {
    super(Looper.getMainLooper());
  }

  @Override
  public final void handleMessage(Message builder) {
    if (queuing) {
      // Copied because the looper recycles the original message once handleMessage returns.
      pending.push(Message.obtain(builder));
    } else {
      TextTarget viewInfo = (TextTarget) builder.obj;
      refreshView(viewInfo, viewInfo.lastKey);
    }
  }

  public static void refreshView(final TextTarget vi, final String oldKey) {
    if (!CsvUtil.equalsNullSafe(vi.key, oldKey)) {
      TextLoader.cancel(vi.request, vi.key);
    }
    vi.request = TextLoader.submit(vi);
  }
}
