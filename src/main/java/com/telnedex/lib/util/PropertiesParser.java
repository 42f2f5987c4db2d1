package com.telnedex.lib.util;

import com.telnedex.pal.util.BWFileImp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/** The purpose of this class is to parse any Java properties files in order
    to provide access to the properties. */
public final class PropertiesParser
{
	/** Loads the specified properties file and passes each key and its value to the
	 *  propertyCompleted method of the PropertiesParserEvents interface.
	 *  @param fileDir - the path to the directory where filename is located.
	 *  @param fileName - the name of the properties file to parse.
	 *  @param eventsHandler - the interface implementation for handling properties once they
	 *          have been retrieved.
	 *  @throws IOException if an error occurs during opening or parsing the file.
	 */
	public static void parseProperties( String fileDir, String fileName, PropertiesParserEvents eventsHandler ) throws IOException
	{
		BWFileImp propsFile = new BWFileImp( fileDir, fileName );
		InputStream fileInputStream = null;

		try
		{
			fileInputStream = propsFile.inputStream();

			Properties p = new Properties();

			p.load( fileInputStream );

			// Keys come back in hash order, not file order, so handlers must not rely on sequence.
			// A key repeated in the file keeps only its last value.
			Enumeration<Object> keys = p.keys();

			while( keys.hasMoreElements() )
			{
				// These casts hold because Properties.load stores only String keys and values.
				String key = (String)keys.nextElement();
				String value = (String)p.get( key );

				try
				{
					// A failing handler call is logged and skipped, so the remaining properties
					// are still delivered.
					eventsHandler.propertyCompleted( key, value );
				}
				catch( Exception e )
				{
                    TraceLogger.instance().writeErrorTrace( e, "UPP", "parseProperties() - Exception during property completion.", new Object[]{} );;					
				}
			}
		}
		finally
		{
			// The stream is closed even if load throws. An IOException from close itself
			// propagates.
			if( fileInputStream != null )
			{
				fileInputStream.close();
			}
		}
	}

	/** Interface used for handling/communicating events from the
	 *  properties parser in order to signal events to the subscriber.
	 */
	public interface PropertiesParserEvents
	{
		public void propertyCompleted( String key, String value );
	};
}
