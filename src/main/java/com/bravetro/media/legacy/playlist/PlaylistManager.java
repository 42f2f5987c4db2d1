package com.bravetro.media.legacy.playlist;

import android.text.TextUtils;
import android.util.Log;

import com.bravetro.media.PlayerConstants;
import com.bravetro.media.PlaylistItem;
import com.bravetro.media.legacy.MimeTypeChecker;

import java.util.ArrayList;

/**************************************************************************************************
 * 
 * PlaylistManager
 * 
 *************************************************************************************************/
public final class PlaylistManager extends PlayerConstants {

	public static interface ManagerListener {
		public void onChanged();
		public void onLoaded(int status);
	}
	
	
	private PlaylistFetcher fetcher;

	
	public int status;
	
	public String url;
	public String mime;
	
	public PlaylistState playlist;
	
	/** The listener holder for incoming notifications. */
	public ManagerListener listener;
	
	public int maxRetries = 5;
	
	public PlaylistManager() {
		super();
		
		// Create an empty playlist.
		PlaylistState p = new PlaylistState();
		p.items = new ArrayList<PlaylistItem>();
		
		this.playlist = p;
	}
	
	
	/**
     * Set the data url and mime type for this manager.
     * 
     * <p>
     * Assume the data is media url which points to a real stream holding audio/video.
     * Will try to resolve the data and preparing play request when all fetches are complete.
     * 
     * <p>
     * By calling this function it first checks if the provided mime is of playlist type.
     * If it does is, simply start a new fetch (may be web or file system one).
     * Otherwise, since this is not a playlist this function resets the playlist with one item in it.
     *
     * @param data            the media url (may be local or remote)
     * @param mime            the media mime type
     * @param replaceUrl      unused
     * @param replaceMime     unused
     * @param cachedPlaylist  if this holds a list of cached urls it has higher priority over other arguments
     * 
     * @return                success status
     */
	public final int load2(final String data, String mime, String replaceUrl, String replaceMime, final String[] cachedPlaylist) {
		
		int status = 0;
		
		// Fails with -10 only when data and the cached list are both empty.
		if(TextUtils.isEmpty(data) && ((null == cachedPlaylist) || (0 == cachedPlaylist.length)))
		{
			Log.w("PlaylistManager", "load() -> Request is empty!");
			status = -10;
		}
		
		
		// Check if we have this data cached already.
		boolean same_data = false;
		if(0 == status) {
			
			// Counts as already loaded only when url and mime both match and items is non-empty.
			// It never counts when the old and new urls are both empty.
			if(!((TextUtils.isEmpty(data) && TextUtils.isEmpty(this.url)) || this.playlist.items.isEmpty())
				&& (TextUtils.equals(url, data) && TextUtils.equals(this.mime, mime))
			) {
				same_data = true;
			}
		}
		
		// Check if we need to process playlist.
		if((0 == status) && !same_data) {
			
			this.url = data;
			this.mime = mime;
			
			// Stops any running fetch and detaches its listener before clearing, so an older fetch
			// cannot report into the new request.
			this.stopPrepare();
			this.status = 0;
			
			PlaylistState playlist = this.playlist;
			
			// Reset playlist if any cached.
			playlist.position = 0;
			playlist.items.clear();
			this.notifyChanged();
			
			
			if(MimeTypeChecker.isPlaylistMime(mime))
			{
				// Set default playlist update url and mime.
				playlist.title = data;
				playlist.url = mime;
			}
			else {
				playlist.title = null;
				playlist.url = null;
			}
			
			// A cached list wins over fetching, even for playlist mimes. listener must be non-null
			// on this path and on the single-url path.
			if((null != cachedPlaylist) && (0 < cachedPlaylist.length)) {
				Log.v("PlaylistManager", "load() -> Cached playlist provided!");
				
				for(String cachedUrl : cachedPlaylist) {
					playlist.items.add(new PlaylistItem(null, cachedUrl));
				}
				
				this.listener.onLoaded(status);
				this.notifyChanged();
			}
			else if(null != playlist.title) {
				Log.v("PlaylistManager", "load() -> Fetch playlist! url='" + playlist.title + "' mime='" + playlist.url + "'");
				// A new fetcher starts with state 0, so the thread below is always started.
				this.fetcher = new PlaylistFetcher();
				this.fetcher.listener = this.fetchListener;

				// Start fetching on a background thread unless one is already running.
				PlaylistFetcher fetcher = this.fetcher;
				synchronized(PlaylistFetcher.lock) {
					if(0 == fetcher.state) {
						fetcher.state = 1;
						// Caps how many nested playlists are followed.
						fetcher.retries = 3;
						fetcher.url = playlist.title;
						fetcher.mime = playlist.url;
						fetcher.thread = new Thread(fetcher, "PlaylistFetcher");
						fetcher.thread.start();
					}
				}
			}
			else {
				Log.v("PlaylistManager", "load() -> Single URL provided. Adding to playlist!");
				
				playlist.items.add(new PlaylistItem(null, data, mime));
				this.listener.onLoaded(status);
				this.notifyChanged();
			}
		}
		else if(0 == status) {
			// A repeated request keeps its items and index and only reports onLoaded(0).
			Log.v("PlaylistManager", "load() -> Playlist already cached!");
			this.status = 0;
			
			if(null != this.listener) {
				this.listener.onLoaded(status);
			}
		}
		
		return  status;
	}
	
	
	/**
	 * Ends a restore that filled url, mime and the items directly: playback starts again from the
	 * first item with a fresh repeat count, and a load of the same url keeps these items.
	 */
	public final void finishRestore() {
		this.stopPrepare();
		this.status = 0;
		this.playlist.position = 0;
	}

	/** Stop prepare any playlist. */
	public final void stopPrepare() {
		// Does nothing without a fetcher. Under the lock it interrupts the thread, closes the
		// stream and resets state, then drops the fetcher.
		if(null != this.fetcher) {
			this.fetcher.listener = null;
			PlaylistFetcher fetcher = this.fetcher;
			synchronized(PlaylistFetcher.lock) {
				if(0 != fetcher.state) {
					if(null != fetcher.thread) {
						fetcher.thread.interrupt();
						fetcher.thread = null;
					}

					fetcher.closeStream();

					fetcher.state = 0;
				}
			}
			this.fetcher = null;
		}
	}
	
	public void notifyChanged() {
		if(null != this.listener) {
			this.listener.onChanged();
		}
	}
	
	
	private PlaylistFetcher.FetchListener fetchListener = new PlaylistFetcher.FetchListener() {

		@Override
		public final synchronized void onFetched(int status, ArrayList<PlaylistItem> items) {
			PlaylistState playlist = PlaylistManager.this.playlist;
			
			playlist.position = 0;
			playlist.items.clear();
			if(null != items) {
				playlist.items.addAll(items);
			}
						
			if(null != PlaylistManager.this.listener) {
				PlaylistManager.this.listener.onLoaded(status);
			}
			PlaylistManager.this.notifyChanged();
		}
    };
}
