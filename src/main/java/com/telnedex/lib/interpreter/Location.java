package com.telnedex.lib.interpreter;

// Data structure for keeping track of the {start, end} positions of a token,
// tag name or attribute list within the document body.
final class Location
{
    /**
     * Both ends are inclusive; the last character is at mEnd.
     */
    public final int mStart;
    public final int mEnd;


    public Location(int start, int end) {
        mStart = start;
        mEnd = end;
    }
}
