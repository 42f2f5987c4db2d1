/*
 * Declares callbacks that take a MediaInfo.MediaItemInfo reply and int or long values keyed by an
 * int.
 */
package com.bravetro.media.legacy.listeners;

import com.bravetro.media.MediaInfo;

public interface TrackInfoListener {
	public void setListener(MediaInfo.MediaItemInfo reply);
	public void setIntValue(int key, int value);
	public void setLongValue(int key, long value);
}
