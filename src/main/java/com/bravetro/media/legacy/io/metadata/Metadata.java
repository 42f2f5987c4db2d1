package com.bravetro.media.legacy.io.metadata;

/**
 * This class used to convey metadata from
 * the streaming server or other sources.
 *
 */
public abstract class Metadata
{
	protected String name;
	protected Object value;
	
	public Metadata(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}
	
	public final String getName2()
	{
		return name;
	}
	
	public final Object getValue()
	{
		return value;
	}
	
	@Override
	public String toString()
	{
		String result = getClass().getName() + " -- " + name + ":" + value.toString();
		return result;
	}
}
