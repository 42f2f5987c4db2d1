/*
 * Event that carries one parsed Metadata item. MetadataInputStream passes itself as the event
 * source.
 */
package com.bravetro.media.legacy.io.metadata;

import java.util.EventObject;

public final class MetadataEvent extends EventObject
{
	private static final long serialVersionUID = -4203470667548579854L;
	protected Metadata metadata;
	
	public MetadataEvent(Object source, Metadata metadata)
	{
		super(source);
		this.metadata = metadata;
	}
	
	public final Metadata getMetadata()
	{
		return metadata;
	}
}
