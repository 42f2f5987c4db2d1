/*
 * Abstract base for checked exceptions that carry an integer error code alongside the message.
 * Depending on the constructor, the code is 0, random or supplied by the caller, and subclasses
 * must provide toString.
 */
package com.telnedex.lib.util;

import java.util.Random;

public abstract class BWException extends Exception
{
    private static final long serialVersionUID = 0L;

    protected int mErrCode;

    /**
     * Without a description the code is 0, unlike the random code set by the description-only
     * constructor.
     */
    public BWException()
    {
        super();
        this.mErrCode = 0;
    }

    public BWException( String description )
    {
        super( description );

        // No error code was given, so a random one is assigned.
        this.mErrCode = new Random().nextInt();
    }

    public BWException( String description, int errCode )
    {
        super( description );
        this.mErrCode = errCode;
    }

    public BWException( String description, int errCode, Throwable cause )
    {
        super( description, cause );
        this.mErrCode = errCode;
    }

    public int getErrCode()
    {
        return mErrCode;
    }

    public abstract String toString();
}
