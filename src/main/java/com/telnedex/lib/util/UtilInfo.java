package com.telnedex.lib.util;

import java.util.Date;

/** 
 * Utility interface for providing info needed by the lib to build timestamps etc
 */
public interface UtilInfo {

	/** 
	 * Platform name 
	 * @return Platform name for reports
	 */
	String platformNameForUAS();
	
	/** 
	 * Current reporting timestamp 
	 * @return timestamp string for calculating values only
	 */
	String getTimestampForReporting();
	
	/** 
	 * Timestamp for supplied time 
	 * @return timestamp string for supplied time in milli seconds
	 */
	String getTimestampForReporting(long milliSeconds);
	
	/**
	 * Timestamp for phone home 
	 * @return timestamp string for phone home messages
	 */
	String getTimestampForPhonehome();
	
	/**
	 * Format the current time.
	 * 
	 * @param format a format string
	 * @return a formatted time
	 */
	public abstract String formatCurrentDateTime(String format);

	/**
	 * Current date and time, in the specified format, in the specified time zone.
	 * @param format date/time format
	 * @param timeZoneId time zone name
	 * @return formated string
	 */
	public abstract String formatCurrentDateTimeForZone(String format, String timeZoneId);

	/**
	 * Format a date in the HTTP timestamp format.
	 *
	 * @param aDate description of the date to format
	 * @return a formatted date
	 */
	public abstract String formatHTTPTimestamp(Date aDate);
	
	/**
	 * Format a date.
	 *
	 * @param date description of the date to format
	 * @param format a format string
	 * @return a formatted date
	 */
	public abstract String formatTimestamp(Date date, String format);

}
