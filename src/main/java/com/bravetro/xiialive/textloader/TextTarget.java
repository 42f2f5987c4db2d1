/*
 * Mutable per-view state that TextLoader and UpdateHandler read to load, show and refresh a
 * station's text.
 */
package com.bravetro.xiialive.textloader;

import android.widget.TextView;

public final class TextTarget {
  public LoadRequest request;
  public String lastKey;
  public String key;
  public int messageId;
  public UpdateHandler handler;
  public TextView view;
  public String placeholder;
  public int type;
}
