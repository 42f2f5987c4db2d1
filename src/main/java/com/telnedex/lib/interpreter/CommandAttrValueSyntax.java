/*
 * Defines a closed set of named constants behind a private constructor. Each constant takes the
 * next ordinal and registers itself under its label in a shared table, so get maps a label back to
 * its constant and size counts them. Constants are compared by identity, and clone always throws,
 * so a constant cannot be duplicated by cloning.
 */
package com.telnedex.lib.interpreter;

import java.util.Hashtable;

/**
 * Enumeration of the valid value syntax for XML command attributes,
 * for example:
 * <ul>
 * <li>LITERAL_STRING</li>
 * <li>NAME</li>
 * <li>FUNCTION_REFERENCE</li>
 * </ul>
 */
public final class CommandAttrValueSyntax
{
	// Class-specific variables:
    private static int mSize;
    private static int mNextOrd;
    /**
     * Must stay declared and initialised above the constants, because each constant's constructor
     * puts itself into this table during class initialisation.
     */
    private static Hashtable mMap = new Hashtable();
    
    /**
     * Ordinals follow declaration order: LITERAL_STRING is 0 and
     * DEREFNAME_OR_LITERAL_HOSTNAME_IPV4ADDR is 10, so size() returns 11; inserting a constant
     * renumbers every constant after it.
     */
    public static final CommandAttrValueSyntax LITERAL_STRING = new CommandAttrValueSyntax("LITERAL_STRING");
    public static final CommandAttrValueSyntax NAME = new CommandAttrValueSyntax("NAME");
    public static final CommandAttrValueSyntax FUNCTION_REFERENCE = new CommandAttrValueSyntax("FUNCTION_REFERENCE");
    public static final CommandAttrValueSyntax DEREFNAME_OR_LITERAL = new CommandAttrValueSyntax("DEREFNAME_OR_LITERAL");
    public static final CommandAttrValueSyntax DEREFNAME_OR_LITERAL_INT = new CommandAttrValueSyntax("DEREFNAME_OR_LITERAL_INT");
    public static final CommandAttrValueSyntax DEREFNAME_OR_LITERAL_HEX = new CommandAttrValueSyntax("DEREFNAME_OR_LITERAL_HEX");
    public static final CommandAttrValueSyntax DEREFNAME_OR_LITERAL_CHAR = new CommandAttrValueSyntax("DEREFNAME_OR_LITERAL_CHAR");
    public static final CommandAttrValueSyntax DEREFNAME_OR_LITERAL_URL = new CommandAttrValueSyntax("DEREFNAME_OR_LITERAL_URL");
    public static final CommandAttrValueSyntax DEREFNAME_OR_LITERAL_HEX_STRING = new CommandAttrValueSyntax("DEREFNAME_OR_LITERAL_HEX_STRING");
    public static final CommandAttrValueSyntax DEREFNAME_OR_LITERAL_IPV4ADDR = new CommandAttrValueSyntax("DEREFNAME_OR_LITERAL_IPV4ADDR");
    public static final CommandAttrValueSyntax DEREFNAME_OR_LITERAL_HOSTNAME_IPV4ADDR = new CommandAttrValueSyntax("DEREFNAME_OR_LITERAL_HOSTNAME_IPV4ADDR");
    
    private final String mLabel;
    private final int mOrd;
    
	
    private CommandAttrValueSyntax(String label)
    {
        this(label, mNextOrd);
    }
    
    private CommandAttrValueSyntax(String label, int ord)
    {
		mLabel = label;
		mOrd = ord;
        ++mSize;
        mNextOrd = ord + 1;
        mMap.put(label,this);
    }
    
    public static CommandAttrValueSyntax get(String name)
    {
        // Lookup is by exact, case-sensitive label; an unknown label returns null.
        return (CommandAttrValueSyntax) mMap.get(name);
    }
    
    public static int size()
    {
        return mSize;
    }

	// The following methods are overridden for protection:
    protected final Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
    
    public final int ord()
    {
        return mOrd;
    }

	public final String toString()
	{
		return mLabel;
	}
}
