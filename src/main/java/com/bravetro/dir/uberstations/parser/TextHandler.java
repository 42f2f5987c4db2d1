package com.bravetro.dir.uberstations.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the text of the element opened last and hands each closed element to onElement. Names
 * are read from qName, as AbstractDownloader's parser is not namespace aware.
 */
abstract class TextHandler extends DefaultHandler {

	private final StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		text.setLength(0);
		onStart(qName);
	}

	@Override
	public final void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public final void endElement(String uri, String localName, String qName) {
		onElement(qName, text.toString().trim());
		text.setLength(0);
	}

	void onStart(String name) {
	}

	abstract void onElement(String name, String value);
}
