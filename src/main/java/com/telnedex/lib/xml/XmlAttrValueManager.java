/*
 * Turns attribute value strings into boolean, int and long values, and checks them against an
 * XmlAttrValueDataType, an XmlAttrValueSyntax or a list of allowed choices. The conversions never
 * throw and fall back to false or 0. The validators return normally on success, throw
 * IllegalArgumentException for a null argument, and throw XmlException naming the value when it
 * fails. No state is kept.
 */
package com.telnedex.lib.xml;

import com.telnedex.lib.xml.XmlExceptions.XmlException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Converts XML attribute values and checks them against data types, literal syntaxes and
 * choice lists.
 */
public class XmlAttrValueManager
{
    public XmlAttrValueManager()
    {
    }

    /** "1" and "true" (any case) are true; anything else, or no value, is false. */
    public boolean getValueBoolean(String valueString)
    {
        // There is no trimming here, so "TRUE" is true but " true" and "yes" are false.
        return (null != valueString) &&
               ("1".equals(valueString) || "true".equalsIgnoreCase(valueString));
    }

    /** The value as an int; 0 when there is no value or it is not a number. */
    public int getValueInt(String valueString)
    {
        // The long is narrowed to its low 32 bits: "4294967297" parses to 2^32+1 and returns 1.
        return (int) getValueLong(valueString);
    }

    /** The value as a long; 0 when there is no value or it is not a number. */
    public long getValueLong(String valueString)
    {
        try
        {
            // Trimming lets " 42 " read as 42, and an unparsable value such as "4x" reaches the
            // catch and gives 0.
            return (null == valueString) ? 0 : Long.parseLong(valueString.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public void validateDataType(String valueString, XmlAttrValueDataType dataType)
        throws XmlException
    {
        if (null == valueString || null == dataType)
        {
            throw new IllegalArgumentException();
        }

        if (XmlAttrValueDataType.INTEGER == dataType)
        {
            try
            {
                // This neither trims nor goes through a long, so " 5" and "2147483648" both fail.
                Integer.parseInt(valueString);
            }
            catch (NumberFormatException e)
            {
                throw new XmlException("Not an integer: " + valueString);
            }
        }
    }

    public void validateValueSyntax(String valueString, XmlAttrValueSyntax valueSyntax)
        throws XmlException
    {
        if (null == valueString || null == valueSyntax)
        {
            throw new IllegalArgumentException();
        }

        boolean valid;

        if (XmlAttrValueSyntax.LITERAL_CHAR == valueSyntax)
        {
            // The value must be exactly one char, so both "" and "ab" fail.
            valid = (1 == valueString.length());
        }
        else if (XmlAttrValueSyntax.LITERAL_URL == valueSyntax)
        {
            try
            {
                new URI(valueString);
                valid = true;
            }
            catch (URISyntaxException e)
            {
                valid = false;
            }
        }
        else if (XmlAttrValueSyntax.LITERAL_HEX_STRING == valueSyntax)
        {
            // The + needs at least one digit, so an empty value fails, as does a value with a "0x"
            // prefix.
            valid = valueString.matches("[0-9A-Fa-f]+");
        }
        else if (XmlAttrValueSyntax.LITERAL_IPV4ADDR == valueSyntax)
        {
            valid = isIPv4Address(valueString);
        }
        else if (XmlAttrValueSyntax.LITERAL_HOSTNAME_IPV4ADDR == valueSyntax)
        {
            valid = isIPv4Address(valueString) ||
                    valueString.matches("([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*" +
                                        "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");
        }
        else
        {
            throw new IllegalArgumentException();
        }

        if (!valid)
        {
            throw new XmlException("Invalid " + valueSyntax + ": " + valueString);
        }
    }

    /** The value must equal one of the choices. */
    public void validateValueSyntax(String valueString, String[] choices)
        throws XmlException
    {
        if (null == valueString || null == choices)
        {
            throw new IllegalArgumentException();
        }

        // Matching is exact and case-sensitive, and an empty array accepts nothing.
        for (int i = 0; i < choices.length; i++)
        {
            if (valueString.equals(choices[i]))
            {
                return;
            }
        }
        throw new XmlException("Not a valid choice: " + valueString);
    }

    private static boolean isIPv4Address(String valueString)
    {
        if (!valueString.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
        {
            return false;
        }
        String[] parts = valueString.split("\\.");
        for (int i = 0; i < parts.length; i++)
        {
            if (Integer.parseInt(parts[i]) > 255)
            {
                return false;
            }
        }
        return true;
    }
}
