package com.bravetro.dir.uberstations.parser;

/**
 * Keeps the &lt;arturl&gt; of a songart answer; null when the answer has none.
 */
public final class SongArtResult extends TextHandler {

	public String url;

	@Override
	public void startDocument() {
		url = null;
	}

	@Override
	void onElement(String name, String value) {
		if ("arturl".equals(name) && value.length() > 0) {
			url = value;
		}
	}
}
