package com.telnedex.lib.util;

import android.os.Environment;

import com.telnedex.lib.engine.BWEnums;
import com.telnedex.pal.util.BWFileImp;
import com.telnedex.pal.util.DeviceInfoImp;
import com.telnedex.pal.util.UtilInfoImp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/*! This class provides public APIs to write debugging logs for any
 *  component/module via the instance level trace writing functions.<br><br>
 *   
 *  Traces are written to a log file in the configured directory; when the
 *  file reaches its maximum size it is moved to a backup file and a new
 *  log is started.
 */
public final class TraceLogger {
	
	/**
	 * Module name written on the header line that starts each log file.
	 */
	private static final String MODULE = "HDR";
		
	/**
	 * Bytes buffered before a write reaches the file. flush(), close() and rotation push out the
	 * rest.
	 */
	private static final int BUFFER_SIZE = 2048;

	/**
	 * Created lazily by instance() and cleared by shutdown(), both locked on the class.
	 */
	private static TraceLogger sInstance = null;


	//
	// -- MEMBER VARIABLES --
	//
	// Whether or not the directory was set.
	// If a directory is set, and some logging function executes to log some new trace,
	// then it will be logged in the central log file in the directory.
	private boolean mConfigured = false;
	
	// The application log directory, configurable via dynamic configuration.
	// NOTE: this should reflect the ACTIVE log directory used for logging when using this object.
	private String mLogDirectory = null;

	// The trace log file.
	private BWFileImp mFile;

	// The historical trace log file.
	private String mLogFileBak;
	/**
	 * Holds the single previous log. Each rotation deletes it, then renames the current log to
	 * mLogFileBak.
	 */
	private BWFileImp mFileBak;
	
	// The output stream for the log file.
	private BufferedOutputStream mLogStream;

	// Category of messages to log.
	private BWEnums.LogCategory mLogCategory	= BWEnums.LogCategory.OFF;

	// Device information.
	private DeviceInfoImp mDeviceInfo;
	private UtilInfoImp mUtilInfo;

	// Map of categories of messages to their symbols (used for logging).
	private Hashtable mCategorySymbols	= new Hashtable();

	/**
	 * Header values. A change to any of them in setConfiguration rewrites the header.
	 */
	private String mSDKVersion;
	private String mClientVersion;
	private String mSCC;
	
	// The size at which we start over when logging.
	private int mMaxLogSize = UtilConstants.MEGABYTE;
	
    // -- METHODS --
		
	
	private TraceLogger() {
		mDeviceInfo = DeviceInfoImp.instance();
		mUtilInfo = UtilInfoImp.instance();
		
		// Categories not put in this map, such as OFF, give a null symbol, which is written as
		// "null".
		mCategorySymbols.put(BWEnums.LogCategory.INFORMATIONAL, "I");
		mCategorySymbols.put(BWEnums.LogCategory.WARNING, "W");
		mCategorySymbols.put(BWEnums.LogCategory.ERROR, "E");
		mCategorySymbols.put(BWEnums.LogCategory.NON_ERROR, "I");
		mCategorySymbols.put(BWEnums.LogCategory.ALL, "I");
		
		// A "boingodata" directory on mounted external storage enables the larger log size.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
				new File(Environment.getExternalStorageDirectory() + File.separator + "boingodata").exists()) {
			// 8388608 bytes, eight times the default 1048576-byte limit.
			mMaxLogSize = UtilConstants.CUSTOM_SIZE;
		}
	}

	
	/** Returns an escaped string, with all '"' characters replaced with
	 *  '""'.  The string must not be null.
	 */
	private String escapeDoubleQuotes(String txt) {
		// Doubles each quote CSV-style, so a"b becomes a""b. txt must not be null.
		int len = txt.length();
		StringBuffer sb = new StringBuffer();

		for (int i=0; i<len; i++) {
			char c = txt.charAt(i);

			if (c=='"') {
				sb.append('"');
			}

			sb.append(c);
		}

		return sb.toString();
	}


	/** Returns a string that is escaped and formatted for the log.
	 *  If the string does not contain any '"' characters, then the source
	 *  string is returned as-is.
	 */
	private String escapeString(String txt) {
		// Null stays null and is later written as "null". Quote-free text is returned without
		// copying.
		String out;

		if (txt!=null) {
			if (txt.indexOf('"')>=0) {
				out = escapeDoubleQuotes(txt);
			}
			else {
				out = txt;
			}
		}
		else {
			out = null;
		}

		return out;
	}


	/** Returns a stringbuffer containing an entire filtered trace,
	 *  fully formatted for output to a log file.  Note that this function
	 *  does no escaping of the message text, as is necessary for putting into
	 *  a CSV file.  For this reason, this function is only best used by
	 *  functions which have already escaped any strings.
	 */
	private StringBuffer formatTrace(BWEnums.LogCategory category, String module, int errorCode, String msgText, String fileName, int lineNo) {
		// One CSV line: date, time, GMT offset, module, level symbol, error code, thread id,
		// quoted message, then file:line and CRLF.
		StringBuffer sb = new StringBuffer();

		// Append all the trace data for current log cat.
		sb.append(mUtilInfo.formatCurrentDateTime("MM/dd/yyyy,HH:mm:ss.SSS,Z,"));	// time, GMT offset
		sb.append(module);															// module name
		sb.append(',');																// comma
		sb.append((String)mCategorySymbols.get(category));							// level symbol
		sb.append(',');																// comma
		sb.append("0x");
		// Hex keeps the sign: 255 gives "0xff", -1 gives "0x-1".
		sb.append(Integer.toString(errorCode, 16));									// error code (in hex)
		sb.append(",0x");
		sb.append(Long.toString(Thread.currentThread().getId(), 16));				// thread id
		sb.append(",\"");															// double quote
		sb.append(msgText);															// message
		sb.append("\",");															// double quote comma

		// Filename goes first!
		sb.append(fileName);
		sb.append(':');
		// Line number.
		sb.append(lineNo);
		
		// For EOL on this trace.
		sb.append("\r\n");

		return sb;
	}


	/** Returns an instance to this singleton. <br>
	 */
	public synchronized static TraceLogger instance() {
		// After shutdown() a new, unconfigured logger is built here and needs setConfiguration()
		// again.
		if (sInstance == null) {
			sInstance = new TraceLogger();
		}

		return sInstance;
	}
	
	/** Shuts down an instance to this singleton. <br>
	 */
	public synchronized static void shutdown() {
		if (sInstance != null) {
			sInstance.shutdownSelf();
			sInstance = null;
		}
	}
		
	/**
	 * Flushes before closing. With mLogStream null afterwards, every write method skips its trace
	 * until open() or setConfiguration() reopens the stream.
	 */
	public final synchronized void close() throws IOException {			
		if (null != mLogStream) {
			mLogStream.flush();
			mLogStream.close();
			mLogStream = null;
		}
	}
	

	/** Shuts down an instance. <br>
	 */
	private void shutdownSelf() {
		try {
			// shutdown() still drops the singleton when this close fails.
			close();
		}
		catch (IOException e) {
			// Ignore close failures.
		}		
	}
	
		
	/** Update the trace logger.
	 * 
	 * <br>
	 * 
	 * @return Whether or not a new log file was started.
	 * @throws IOException
	 */
	private boolean update() throws IOException
	{
		// Rotates and reopens the log. Returns true when a fresh file is begun, either because
		// none existed or because the old one reached mMaxLogSize, so the caller writes the
		// header. Does nothing before setConfiguration.
		boolean logCreated = false;
		
		if (mConfigured) {
			// If the file already exists, and we're larger than max size, close the stream
			// and rename the file.  
			if (mFile.fileExists()) {
			
				// The size is tested before each write, so a file can end up past mMaxLogSize by
				// the last trace written.
				if (mFile.getFileSize() >= mMaxLogSize) {
					// Closed before the rename so buffered traces land in the old file.
					if (mLogStream != null) {
						mLogStream.flush();
						mLogStream.close();
						mLogStream = null;				
					}
					
					// Rename the file.
					mFileBak.delete();
					mFile.renameTo(mLogFileBak);
										
					// Set the log created flag.
					logCreated = true;
				}
			}
			else {
				// File doesn't exist, so set the log created flag.
				logCreated = true;
			}
			
			// If we don't have a stream, open up the file.
			if (mLogStream == null)
			{
				// Opened only when absent: on first configuration, after rotation, or after
				// close().
				mLogStream = new BufferedOutputStream(mFile.outputStream(true), BUFFER_SIZE);
			}
		}
		
		return logCreated;
	}
	
	/**
	 * Any failure is printed and reported as false, so no header is written and mLogStream may
	 * stay null.
	 */
	private boolean updateStream() {
		boolean logCreated = false;
		try
		{
			logCreated = update();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		return logCreated;
	}
	
	/**
	 * The message goes through String.format only when args are given, so a '%' in a plain message
	 * is written as is. A format that does not match its args throws out of the calling write
	 * method, because the call sits outside the try.
	 */
	private void writeFilteredTrace(BWEnums.LogCategory category, String module, int errorCode, String format, String fileName, int lineNo, Object... args) {
		StringBuffer line = null;
		
		if (args.length > 0) {			
			// Escaping follows formatting, so quotes that come from args are doubled too.
			line = formatTrace(category, module, errorCode, escapeString(String.format(format, args)), fileName, lineNo);
		}
		else {
			line = formatTrace(category, module, errorCode, escapeString(format), fileName, lineNo);
		}
		
		// Make sure the log stream is open.
		if (updateStream()) {
			// Initialize the logs.
			writeHeader();
		}
		
		try
		{
			// Rotation above may have begun a new file, and then the header was written first. If
			// reopening failed, mLogStream is null here, the exception is caught and the trace is
			// dropped. getBytes() uses the platform default charset.
			mLogStream.write(line.toString().getBytes());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one INFORMATIONAL line under module HDR. The asserts run only when assertions are
	 * enabled; otherwise a missing value is written as "null".
	 */
	private void writeHeader()
	{
		// Sanity checks.
		assert(null != mSDKVersion) : "mSDKVersion not set!";
		assert(null != mClientVersion) : "mClientVersion not set!";
		assert(null != mSCC) : "mSCC not set!";
		
		StringBuffer header = new StringBuffer();
		
		// First line of file
		header.append("SDK version: ").append(mSDKVersion);
		header.append("; Client Version: ").append(mClientVersion);
		header.append("; Platform Version: ").append(mDeviceInfo.getFirmwareVersion());
		header.append("; Device Name: ").append(mDeviceInfo.getMakeAndModel());
		header.append("; SCC: ").append(mSCC);
		
		// Escaped so a quote in any value cannot end the quoted message field early.
		header = new StringBuffer(escapeString(header.toString()));
		
		StringBuffer line = formatTrace(BWEnums.LogCategory.INFORMATIONAL, MODULE, 0, header.toString(), null, 0);
		
		// Make sure the log stream is open.
		updateStream();
		
		try
		{
			// updateStream()'s result is ignored just above, so a rotation here never triggers a
			// second header.
			mLogStream.write(line.toString().getBytes());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
		
	/** Ensures the file stream has been flushed.
	 * 
	 */
	public final synchronized void flush() throws IOException
	{
		if (mLogStream != null) {
			mLogStream.flush();
		}
	}
	
	/**
	 * Returns true if category is logged
	 * @param category
	 * @return true if category is logged
	 */
	public final synchronized boolean isLogged(BWEnums.LogCategory category) {
		// Bitmask test. It is also false while the stream is closed.
		return ((mLogStream != null) && ((mLogCategory.mValue & category.mValue) != 0));		
	}
	
	/**
	 * Opens the stream without writing a header, even when a new file is begun.
	 */
	public final synchronized void open() {
		updateStream();
	}

	
	/** Define the logging parameters from dynamic configuration.
	 * 
	 * <br><br>
	 * 
	 * @param logDirectory The path to the directory to use for output.
	 * @param logCategory Logging categories that were set.
	 * @param sdkVersion SDK version written to the log header.
	 * @param clientVersion Client version written to the log header.
	 * @param scc SCC written to the log header.
	 */
	public final synchronized void setConfiguration(String logDirectory, BWEnums.LogCategory logCategory, String sdkVersion, String clientVersion, String scc) throws IOException
	{
		// Null arguments keep their earlier values. logCategory is stored as given and must not be
		// null, because the write methods read its mValue.
		boolean firstLogging = false;
		
		// Directory ends in path separator, throw an exception.
		// Only a problem when passing in logDirectory, not when using last logDirectory (which are formatted to not end with separator).
		if( (null != logDirectory) && logDirectory.endsWith(BWFileImp.SEPARATOR)) {
			// Thrown before any field is changed.
			throw new IllegalArgumentException();
		}
		
		// Set log category.
		mLogCategory = logCategory;

		// Check whether directory is changing.
		if (null != logDirectory) {
			if ((null == mLogDirectory) || !logDirectory.equals(mLogDirectory)) {
				
				// File handles are rebuilt only when the directory changes. The same directory
				// keeps the current handles.
				close();
				mFile = new BWFileImp(logDirectory, "boingolog.txt");
				
				mFileBak = new BWFileImp(logDirectory, "boingolog1.txt");
				mLogFileBak = mFileBak.getFileName();
								
				// Set write header flag.
				firstLogging = true;
			}
			// Keep the log directory.
			mLogDirectory = logDirectory;
		}

		// Check whether SDK version changed.
		if (null != sdkVersion) {
			// Once firstLogging is set, each later non-null value is stored and a header is
			// forced.
			if (firstLogging || (null == mSDKVersion) || !sdkVersion.equals(mSDKVersion)) {
				firstLogging = true;
				mSDKVersion = sdkVersion;
			}
		}

		// Check whether client version changed.
		if (null != clientVersion) {
			if (firstLogging || (null == mClientVersion) || !clientVersion.equals(mClientVersion)) {
				firstLogging = true;
				mClientVersion = clientVersion;
			}
		}
		
		// Check whether SCC changed.
		if(null != scc) {
			if (firstLogging || (null == mSCC) || !scc.equals(mSCC)) {
				firstLogging = true;
				mSCC = scc;
			}
		}

		// Yes, set the configured flag.
		// NOTE: We are ready to trace.
		mConfigured = true;

		// If the directory is not null (i.e. it's been specified or previously set already).
		if (null != mLogDirectory) {
			// With no directory, or one that does not exist, nothing is opened and writes stay
			// skipped until a later call succeeds.
			BWFileImp logDir = new BWFileImp(mLogDirectory);

			// AND the destination directory exists
			if (logDir.fileExists()) {
				// Synchronize the log, if the above checks were true, then this call SHOULD
				// create the file.
				boolean onSteroids = update() || firstLogging;

				// Write a header to the log, if we get true back.
				if (onSteroids) {
					writeHeader();
				}
			}
		}
	}

	// TODO: Type-safe these variadic args.
	/** Write an error trace to the trace logger, filtered by category.
	 * 
	 *  These functions allow the caller to not have to ensure
	 *  that the log file is created, stream is opened, etc etc.
	 *  
	 * @param errorCode The error code written to the trace.
	 * @param module The "package" or "module" can be described as.
	 * @param format A String which describes the event or error, and can
	 * contain formatting directives for printf type arguments.
	 * @param fileName The name of the file where this trace is called.
	 * @param lineNo The line number within the above file where this trace
	 * was called.
	 * @param args Variadic set of arguments that correspond to 
	 * formatting directives in format.
	 */
	public final synchronized void writeErrorTrace(int errorCode, String module, String format, String fileName, int lineNo, Object... args) {
		// Skipped silently when the stream is closed or ERROR is not in the configured mask.
		if ((mLogStream != null) && ((mLogCategory.mValue & BWEnums.LogCategory.ERROR.mValue) != 0)) {	
			writeFilteredTrace(BWEnums.LogCategory.ERROR, module, errorCode, format, fileName, lineNo, args);
		}
	}
	
	/** Write an error trace to the trace logger, filtered by category.
	 * 	
	 * @param errorCode The error code written to the trace.
	 * @param module The "package" or "module" can be described as.
	 * @param format A String which describes the event or error, and can
	 * contain formatting directives for printf type arguments.
	 * @param args Variadic set of arguments that correspond to 
	 * formatting directives in format.
	 */
	public final synchronized void writeErrorTrace(int errorCode, String module, String format, Object... args) {
		if ((mLogStream != null) && ((mLogCategory.mValue & BWEnums.LogCategory.ERROR.mValue) != 0)) {	
			writeFilteredTrace(BWEnums.LogCategory.ERROR, module, errorCode, format, null, 0, args);
		}
	}
	
	/**  Write an exception trace to the trace logger, filtered by category.
	 *   This variant includes string specification of the error, file,
	 *   and line number of the caller. 
	 * 	
	 * @param e The exception to write to the trace file, calling toString()
	 * on it to get a message about the exception.  
	 * @param module The "package" or "module" can be described as.
	 * @param format A String which describes the event or error, and can
	 * contain formatting directives for printf type arguments.
	 * @param fileName The name of the file where this trace is called.
	 * @param lineNo The line number within the above file where this trace
	 * was called.
	 * @param args Variadic set of arguments that correspond to 
	 * formatting directives in format.
	 */
	public final synchronized void writeErrorTrace(Exception e, String module, String format, String fileName, int lineNo, Object... args) {
		if ((mLogStream != null) && ((mLogCategory.mValue & BWEnums.LogCategory.ERROR.mValue) != 0)) {	
			// e.toString() becomes part of the format, so a '%' in it is read as a directive when
			// args are given.
			writeFilteredTrace(BWEnums.LogCategory.ERROR, module, 0, format + " " + e.toString(), fileName, lineNo, args);
		}
	}
	
	/**  Write an exception trace to the trace logger, filtered by category.
	 * 	
	 * @param e The exception to write to the trace file, calling toString()
	 * on it to get a message about the exception.  
	 * @param module The "package" or "module" can be described as.
	 * @param format A String which describes the event or error, and can
	 * contain formatting directives for printf type arguments.
	 * @param args Variadic set of arguments that correspond to 
	 * formatting directives in format.
	 */
	public final synchronized void writeErrorTrace(Exception e, String module, String format, Object... args) {
		if ((mLogStream != null) && ((mLogCategory.mValue & BWEnums.LogCategory.ERROR.mValue) != 0)) {	
			writeFilteredTrace(BWEnums.LogCategory.ERROR, module, 0, format + " " + e.toString(), null, 0, args);
		}
	}
	
	/**  Write an informational trace to the trace logger, filtered by category.
	 * This variant includes string specification of the error, file, and
	 * line number of the caller. 
	 * 
	 * @param module The "package" or "module" can be described as.
	 * @param format A String which describes the event or error, and can
	 * contain formatting directives for printf type arguments.
	 * @param fileName The name of the file where this trace is called.
	 * @param lineNo The line number within the above file where this trace
	 * was called.
	 * @param args Variadic set of arguments that correspond to 
	 * formatting directives in format.
	 */
	public final synchronized void writeInfoTrace(String module, String format, String fileName, int lineNo, Object... args) {
		if ((mLogStream != null) && ((mLogCategory.mValue & BWEnums.LogCategory.INFORMATIONAL.mValue) != 0)) {			
			writeFilteredTrace(BWEnums.LogCategory.INFORMATIONAL, module, 0, format, fileName, lineNo, args);
		}
	}
	
	/**  Write an informational trace to the trace logger, filtered by category.
	 * 
	 * @param module The "package" or "module" can be described as.
	 * @param format A String which describes the event or error, and can
	 * contain formatting directives for printf type arguments.
	 * @param args Variadic set of arguments that correspond to 
	 * formatting directives in format.
	 */
	public final synchronized void writeInfoTrace(String module, String format, Object... args) {
		if ((mLogStream != null) && ((mLogCategory.mValue & BWEnums.LogCategory.INFORMATIONAL.mValue) != 0)) {			
			writeFilteredTrace(BWEnums.LogCategory.INFORMATIONAL, module, 0, format, null, 0, args);
		}
	}
	
	/**  Write an trace to the trace logger, filtered by category.
	 * This variant includes string specification of the error, file, and
	 * line number of the caller. 
	 * 
	 * @param category The categories of traces that will be logged
	 * as defined by BWEnums.LogCategory.
	 * @param module The "package" or "module" can be described as.
	 * @param errorCode The error code written to the trace.
	 * @param format A String which describes the event or error, and can
	 * contain formatting directives for printf type arguments.
	 * @param fileName The name of the file where this trace is called.
	 * @param lineNo The line number within the above file where this trace
	 * was called.
	 * @param args Variadic set of arguments that correspond to 
	 * formatting directives in format.
	 */
	public final synchronized void writeTrace(BWEnums.LogCategory category, String module, int errorCode, String format, String fileName, int lineNo, Object... args) {
		// The category must be one of the mapped ones, or the symbol field reads "null".
		if ((mLogStream != null) && ((category.mValue & mLogCategory.mValue) != 0)) {			
			writeFilteredTrace(category, module, errorCode, format, fileName, lineNo, args);
		}
	}
	
	/**  Write an trace to the trace logger, filtered by category.
	 * 
	 * @param category The categories of traces that will be logged
	 * as defined by BWEnums.LogCategory.
	 * @param module The "package" or "module" can be described as.
	 * @param errorCode The error code written to the trace.
	 * @param format A String which describes the event or error, and can
	 * contain formatting directives for printf type arguments.
	 * @param args Variadic set of arguments that correspond to 
	 * formatting directives in format.
	 */
	public final synchronized void writeTrace(BWEnums.LogCategory category, String module, int errorCode, String format, Object... args) {
		if ((mLogStream != null) && ((category.mValue & mLogCategory.mValue) != 0)) {			
			writeFilteredTrace(category, module, errorCode, format, null, 0, args);
		}
	}
	
	/**  Write an warning trace to the trace logger, filtered by category.
	 * This variant includes string specification of the error, file, and
	 * line number of the caller. 
	 * 
	 * @param module The "package" or "module" can be described as.
	 * @param format A String which describes the event or error, and can
	 * contain formatting directives for printf type arguments.
	 * @param fileName The name of the file where this trace is called.
	 * @param lineNo The line number within the above file where this trace
	 * was called.
	 * @param args Variadic set of arguments that correspond to 
	 * formatting directives in format.
	 */
	public final synchronized void writeWarningTrace(String module, String format, String fileName, int lineNo, Object... args) {
		if ((mLogStream != null) && ((mLogCategory.mValue & BWEnums.LogCategory.WARNING.mValue) != 0)) {			
			writeFilteredTrace(BWEnums.LogCategory.WARNING, module, 0, format, fileName, lineNo, args);
		}
	}
	
	/**  Write an warning trace to the trace logger, filtered by category.
	 * 
	 * @param module The "package" or "module" can be described as.
	 * @param format A String which describes the event or error, and can
	 * contain formatting directives for printf type arguments.
	 * @param args Variadic set of arguments that correspond to 
	 * formatting directives in format.
	 */
	public final synchronized void writeWarningTrace(String module, String format, Object... args) {
		if ((mLogStream != null) && ((mLogCategory.mValue & BWEnums.LogCategory.WARNING.mValue) != 0)) {			
			writeFilteredTrace(BWEnums.LogCategory.WARNING, module, 0, format, null, 0, args);
		}
	}
}
