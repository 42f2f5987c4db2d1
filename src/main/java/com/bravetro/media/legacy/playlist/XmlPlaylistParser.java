/*
 * Parses a station list XML into playlist items with a namespace-aware SAX reader. StationsHandler
 * starts a new item at each stations element and fills it from the url, callsign and encoding
 * elements inside. At the end of the element it adds the item if the item has a url. Setup and SAX
 * failures return -205, I/O and other errors return -6, and a full parse returns 0.
 */
package com.bravetro.media.legacy.playlist;

import android.util.Log;

import com.bravetro.media.PlaylistItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/***************************************************************************************************
 * 
 * XmlPlaylistParser
 *
 **************************************************************************************************/

public final class XmlPlaylistParser extends PlaylistParser {

	@Override
	public final int parse(InputStream stream, ArrayList<PlaylistItem> output) throws IllegalArgumentException, IOException {
		int status = 0;

		XMLReader reader = null;
		StationsHandler handler = null;

		if(null == stream) {
			throw new IllegalArgumentException("InputStream can't be null!");
		}
		
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handler matches element local names, which only a namespace-aware parser fills in.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			reader = parser.getXMLReader();
		}
		catch (ParserConfigurationException e) { status = -205; }
		catch (SAXException e) { status = -205; }
		catch (FactoryConfigurationError e) { status = -205; }
		
		if(0 == status) {
			// Keep the parser from resolving external entities.
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException e) {
				// Feature not supported by this parser.
			}

			handler = new StationsHandler(output);
			reader.setContentHandler(handler);

			// An interrupt noticed in startElement surfaces here as a SAXException, so a stopped
			// fetch ends with -205.
			try {
				reader.parse(new InputSource(stream));
			}
			catch (IOException e)
			{
				Log.e("Parser", "[ParserDARFM]", e);
				status = -6;
			}
			catch (SAXException e)
			{
				Log.e("Parser", "[ParserDARFM]", e);
				status = -205;
			}
			catch (NullPointerException e) {
				Log.e("Parser", "[ParserDARFM]", e);
				status = -6;
			}
			catch (Exception e) {
				Log.e("Parser", "[ParserDARFM]", e);
				status = -6;
			}
		}
		
		return status;
	}

	private static final class StationsHandler extends DefaultHandler {

		/**
		 * Holds only the text of the latest element: every start tag other than stations empties
		 * it, and characters appends to it.
		 */
		private StringBuffer text = new StringBuffer(1024);
		private PlaylistItem current;
		private ArrayList<PlaylistItem> output;

		public StationsHandler(ArrayList<PlaylistItem> output) {
			this.output = output;
		}

		@Override
		public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// A url, callsign or encoding element met before any stations element finds current
			// null, and the resulting NullPointerException ends the parse with -6.
			if(localName.equals("stations")) { current = new PlaylistItem(); }
			else { text.delete(0, text.length()); }

			// Thread.interrupted checks and clears the interrupt flag that stopPrepare sets on the
			// fetching thread, so a long document stops at the next start tag.
			if(Thread.interrupted()) { 
				Log.w("Parser", "While parsing xml was asked to exit!");
				throw new SAXException("\nAsked to stop working!");
			}
		}

		@Override
		public final void characters(char[] ch, int start, int length) throws SAXException
		{ text.append(ch, start, length); }

		@Override
		public final void endElement(String uri, String localName, String qName) throws SAXException
		{				
			 if(localName.equals("stations")){
			 	// Stations with a missing or empty url are dropped.
			 	if((current.url != null) && (current.url.length() > 0)) {
			 		this.output.add(current);
			 	}
			}
			else if(localName.equals("url"))
			{
				current.url = text.toString().trim();
				final int index = current.url.lastIndexOf(";stream.mp3");
				if(index > 0) {
					current.url = current.url.substring(0, index);
				}
			}
			else if(localName.equals("callsign"))
			{ current.title = text.toString().trim(); }
			else if(localName.equals("encoding")) {
				final String temp = text.toString().trim();
				 // Only MP3, AAC and AACP, in any case, set a mime; other encodings leave it
				 // unchanged.
				 if("MP3".equalsIgnoreCase(temp)) {
					 current.mime = "audio/mp3";
				}
				else if("AAC".equalsIgnoreCase(temp)) {
					 current.mime = "audio/aac";
				}
				else if("AACP".equalsIgnoreCase(temp)) {
					 current.mime = "audio/aacp";
				}
			}
		}
	}
}
