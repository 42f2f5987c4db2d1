/*
 * Provides stateless singleton date and time formatting for the platform layer. It formats the
 * current or a given time with the caller's pattern, gives the HTTP date header form in GMT, and
 * builds fixed-pattern phone-home and reporting timestamps that carry the default time zone
 * offset. Each call creates its own SimpleDateFormat, so no formatter is shared between threads.
 */
package com.telnedex.pal.util;

import com.telnedex.lib.util.UtilInfo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class UtilInfoImp implements UtilInfo
{
	private static UtilInfoImp sInstance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized UtilInfoImp instance()
	{
		if (sInstance == null)
		{
			sInstance = new UtilInfoImp();
		}

		return sInstance;
	}
	
	public static void shutdown()
	{
		if (sInstance != null)
		{
			sInstance.shutdownSelf();
			sInstance = null;
		}
	}
	
	/********************************************************************************/
	/*------------------------- Public Member Functions --------------------------*/
	/********************************************************************************/
	
	private UtilInfoImp(){}
	
	@Override
	public final String formatCurrentDateTime(String format)
	{
		// Formats in the default time zone and locale.
		return formatTimestamp(new Date(), format);
	}

	@Override
	public final String formatCurrentDateTimeForZone(String tzName,
													 String format)
	{
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		// An unrecognized time zone ID makes TimeZone.getTimeZone return GMT, so the output
		// silently uses GMT.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone(tzName));
		return simpleDateFormat.format(date);
	}

	@Override
	public final String formatHTTPTimestamp(Date date)
	{
		// HTTP date header format
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'");
		// Day and month names come from the default locale, because no locale is given to the
		// formatter.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return simpleDateFormat.format(date);
	}

	@Override
	public final String formatTimestamp(Date date, String fmt)
	{
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(fmt);
		String timeStamp = simpleDateFormat.format(date);
		return timeStamp;
	}

	@Override
	public final String getTimestampForPhonehome()
	{
		Date date = new Date();
		// The pattern ends with a space, which separates the time from the offset appended below.
		String fmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss ").format(date);		
		
		// Two-digit format for the hour offset
		DecimalFormat df = new DecimalFormat("00");

		// The offset in milliseconds includes daylight saving at this instant. For -5:30 the
		// offset is -19800000, the hours part is -19800000/3600000 = -5, formatted "-05", and the
		// minutes part is abs(-330 % 60) = 30, giving "-05:30". For +5:30 the result is "+05:30".
		int offset =TimeZone.getDefault().getOffset(date.getTime());
		String tz = String.format("%s%s:%02d",(offset >= 0) ? "+" : "",
												df.format(offset/(60*60*1000)), Math.abs((offset/(60*1000)) % 60));

		String timestamp = fmt + tz;

		return timestamp;
	}
	
	@Override
	public final String getTimestampForReporting()
	{
		// This gets the long value of the current system time.
		long curUTCTimestamp = (new Date()).getTime();

		return getTimestampForReporting(curUTCTimestamp);
	}

	@Override
	public final String getTimestampForReporting(long utcTimeVal)
	{
		// Format to get current time Zone info.
		Date date = new Date(utcTimeVal);
		// Z writes the default zone's offset in the form +0530.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z"); 	
		String reportingTs = sdf.format(date);
		return reportingTs;
	}

	@Override
	public final String platformNameForUAS()
	{
		// A fixed platform name for this implementation.
		return "android";
	}
	
	/********************************************************************************/
	/*------------------------ Private Member functions --------------------------*/
	/********************************************************************************/
	
	private void shutdownSelf()
	{
	}
}
