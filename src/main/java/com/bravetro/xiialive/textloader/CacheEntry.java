/*
 * Cached lookup result; getDisplayName uses the track's display string when its title or artist is
 * non-empty, otherwise fallbackText.
 */
package com.bravetro.xiialive.textloader;

import com.bravetro.xiialive.player.TrackInfo;

public final class CacheEntry {
  /**
   * Compared against currentTimeMillis by TextLoader; a negative value makes it show the
   * placeholder.
   */
  public long expiry;
  public String fallbackText;
  public TrackInfo info;
  
  public final String getDisplayName() {
    if (info != null
        && (info.title != null && info.title.length() != 0
            || info.artist != null && info.artist.length() != 0)) {
      return info.toDisplayString();
    } else {
      return fallbackText;
    }
  }
}
