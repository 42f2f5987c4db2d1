package com.telnedex.lib.xml;

/**
 * Enumeration of the data types an XML attribute value is checked against.
 */
public final class XmlAttrValueDataType
{
    public static final XmlAttrValueDataType INTEGER = new XmlAttrValueDataType("INTEGER");

    private final String mLabel;

    private XmlAttrValueDataType(String label)
    {
		mLabel = label;
    }

	public final String toString()
	{
		return mLabel;
	}
}
