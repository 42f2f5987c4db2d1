package com.bravetro.dir.uberstations.parser;

import java.util.ArrayList;

/**
 * Adds the text of each &lt;artist&gt; of a songartist answer to the caller's list.
 */
public final class SuggestParser extends TextHandler {

	private final ArrayList<String> results;

	public SuggestParser(ArrayList<String> results) {
		this.results = results;
	}

	@Override
	void onElement(String name, String value) {
		if ("artist".equals(name) && value.length() > 0) {
			results.add(value);
		}
	}
}
