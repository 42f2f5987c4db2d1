/*
 * Fixed enumeration of WiFi states: each constant gets the next ordinal in declaration order, is
 * counted by size and is registered under its label for get. The constructors are private and
 * clone throws, so the five constants are the only instances.
 */
package com.telnedex.bal.wifi.internal;

import java.util.Hashtable;

public final class WiFiState
{
    /**
     * Declared before the constants because static initializers run in textual order; declared
     * after them, mMap would still be null when the constructors run, and mSize would be reset to
     * 0.
     */
    private static int mSize = 0;
    private static int mNextOrd = 0;
    private static Hashtable mMap = new Hashtable();
    public static final WiFiState UNKNOWN = new WiFiState( "UNKNOWN" );
    public static final WiFiState OFF = new WiFiState( "OFF" );
    public static final WiFiState OPEN = new WiFiState( "OPEN" );
    public static final WiFiState CLOSED = new WiFiState( "CLOSED" );
    public static final WiFiState TELNEDEX_OPEN = new WiFiState( "TELNEDEX_OPEN" );
    
    private final String mLabel;
    private final int mOrd;

    private WiFiState( String label )
    {
        this( label, mNextOrd );
    }

    private WiFiState( String label, int ordinal )
    {
        mLabel = label;
        mOrd = ordinal;
        ++mSize;
        // The next ordinal follows from this one, so UNKNOWN is 0, OFF is 1 and TELNEDEX_OPEN is
        // 4.
        mNextOrd = mOrd + 1;
        mMap.put( mLabel, this );
    }

    public static WiFiState get( String label )
    {
        // Returns null for a label that matches no constant; labels must match exactly, including
        // case.
        return (WiFiState)mMap.get( label );
    }

    public static int size()
    {
        return mSize;
    }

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
