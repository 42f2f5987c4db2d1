/*
 * Gives the five literal syntaxes that XmlAttrValueManager.validateValueSyntax checks. The private
 * constructor makes these constants the only instances, so callers compare them by identity.
 */
package com.telnedex.lib.xml;

/**
 * Enumeration of the literal value syntaxes an XML attribute value is checked against.
 */
public final class XmlAttrValueSyntax
{
    public static final XmlAttrValueSyntax LITERAL_CHAR = new XmlAttrValueSyntax("LITERAL_CHAR");
    public static final XmlAttrValueSyntax LITERAL_URL = new XmlAttrValueSyntax("LITERAL_URL");
    public static final XmlAttrValueSyntax LITERAL_HEX_STRING = new XmlAttrValueSyntax("LITERAL_HEX_STRING");
    public static final XmlAttrValueSyntax LITERAL_IPV4ADDR = new XmlAttrValueSyntax("LITERAL_IPV4ADDR");
    public static final XmlAttrValueSyntax LITERAL_HOSTNAME_IPV4ADDR = new XmlAttrValueSyntax("LITERAL_HOSTNAME_IPV4ADDR");

    private final String mLabel;

    private XmlAttrValueSyntax(String label)
    {
		mLabel = label;
    }

	/**
	 * The label is what appears in XmlException messages, as in "Invalid LITERAL_CHAR: ab".
	 */
	public final String toString()
	{
		return mLabel;
	}
}
