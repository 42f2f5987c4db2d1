package com.bravetro.xiialive.directory;

import android.content.Context;
import android.net.Uri;

import com.bravetro.dir.uberstations.net.SongArtDownloader;
import com.bravetro.dir.uberstations.net.StationDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class ArtImageDownloader extends com.nostra13.universalimageloader.core.download.BaseImageDownloader
{
	public static String buildMediaUri(String title, String artist, String sizeStr)
		throws UnsupportedEncodingException
    {
		String mediaUri = null;
    	
		if (null != title)
		{
			if (null != artist)
			{
				mediaUri = "song://s" +
					"?title=" + URLEncoder.encode(title, "UTF-8") +
					"&artist=" + URLEncoder.encode(artist, "UTF-8") +
					(null == sizeStr ? "" : "&res=" + sizeStr);
			}
			else
			{
				mediaUri = "song://s" +
					"?title=" + URLEncoder.encode(title, "UTF-8") +
					(null == sizeStr ? "" : "&res=" + sizeStr);				
			}
		}
		else if (null != artist)
		{
			mediaUri = "song://s" +
				"?artist=" + URLEncoder.encode(artist, "UTF-8") +
				(null == sizeStr ? "" : "&res=" + sizeStr);
		}
		
		return mediaUri;
    }
	
	public ArtImageDownloader(Context context)
    {
	    super(context);
    }

	@Override
    protected final InputStream getStreamFromOtherSource(String uri, Object extra) throws IOException
    {
		Uri parsedUri = Uri.parse(uri);
		String artUrl = null;
		
		// station art
		if (uri.startsWith("station://"))
		{
			final StationDownloader sd = new StationDownloader();
			int status = sd.queryStation(parsedUri.getQueryParameter("stationId"));
			int maxAttempts = 3;
			// After the first query there are at most three retries, so at most four queries and
			// about three seconds of sleeping; a zero status ends the loop at once.
			while (maxAttempts > 0 && 0 != status)
			{
				switch (status)
				{
					case -7:
					case -8:
					case -10:
						
						// these errors get retried a few times
						
						status = -1;
						
						// wait 1 second
						try
	                    {
	                        Thread.sleep(1000);
	                    }
	                    catch (InterruptedException e)
	                    {
	                    	// Zeroing the counter and continuing leaves the loop. Status was
	                    	// already set to -1, so no URL is read and the IOException below
	                    	// follows.
	                    	maxAttempts = 0;
	                    	continue;
	                    }

						// retry the request
	                    status = sd.queryStation(parsedUri.getQueryParameter("stationId"));
	                    break;
	                   					
					// Any other non-zero status is final: the loop ends and the request fails
					// below.
					default:
						maxAttempts = 0;
						continue;
				}
				
				--maxAttempts;
			}
			
			if (0 == status)
			{
				artUrl = sd.getStationInfo();
			}
		}
		else if (uri.startsWith("song://"))
		{
			final SongArtDownloader sad = new SongArtDownloader();
			int status = sad.querySongArt(
				parsedUri.getQueryParameter("title"),
				parsedUri.getQueryParameter("artist"),
				parsedUri.getQueryParameter("res"));
			int maxAttempts = 3;
			// Same retry budget and status handling as the station branch, with title, artist and
			// res passed through from the URI.
			while (maxAttempts > 0 && 0 != status)
			{
				switch (status)
				{
					case -7:
					case -8:
					case -10:
						
						// these errors get retried a few times
						
						status = -1;
						
						// wait 1 second
						try
	                    {
	                        Thread.sleep(1000);
	                    }
	                    catch (InterruptedException e)
	                    {
	                    	maxAttempts = 0;
	                    	continue;
	                    }

						// retry the request
						status = sad.querySongArt(
							parsedUri.getQueryParameter("title"),
							parsedUri.getQueryParameter("artist"),
							parsedUri.getQueryParameter("res"));
	                    break;
	                   					
					default:
						maxAttempts = 0;
						continue;
				}
				
				--maxAttempts;
			}
			
			if (0 == status)
			{
				artUrl = sad.getSongArtUrl();				
			}
		}
		
		// This also covers URIs with neither prefix, since artUrl stays null. URLs under the fixed
		// prefix are refused in the same way rather than downloaded.
		if (null == artUrl ||
			artUrl.startsWith("http://s.dar.fm/images/darimg/"))
		{
			throw new IOException("No image to load!");
		}

		return super.getStreamFromNetwork(artUrl, extra);
    }
}
