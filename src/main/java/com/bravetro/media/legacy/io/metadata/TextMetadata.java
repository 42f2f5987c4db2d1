package com.bravetro.media.legacy.io.metadata;

/**
 * Data model for all kinds of in-band
 * text metadata
 */
public final class TextMetadata extends Metadata
{
	public TextMetadata(String name, String value)
	{
		super(name, value);
	}
}
