package com.bravetro.dir.uberstations.parser;

/**
 * Keeps the first &lt;imageurl&gt; of a darstations answer (the station's art); null when there is none.
 */
public final class StationInfoParser extends TextHandler {

	public String info;

	@Override
	public void startDocument() {
		info = null;
	}

	@Override
	void onElement(String name, String value) {
		if (info == null && "imageurl".equals(name) && value.length() > 0) {
			info = value;
		}
	}
}
