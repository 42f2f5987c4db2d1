package com.bravetro.xiialive;

/**
 * The station a launcher shortcut plays: the extras of its PLAY_SHORTCUT intent.
 */
final class ShortcutData {
	String title;
	String uri;
	String mime;
	String encoding;
	/** The station's comma separated stream urls (its cached playlist). */
	String playlist;
}
