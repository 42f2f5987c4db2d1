/*
 * Keeps two separate tables of string variables for the interpreter, environment variables and
 * script variables, with set, get, drop and existence checks for each, plus access validation. The
 * getters return "" for an absent name and the Int getters return 0 when the stored text is not an
 * int, so existence has to be asked separately. getEnvVars and getScriptVars hand out the live
 * Hashtable, and the table setters install the caller's table, so changes made on either side are
 * shared. A WRITE check in validateScriptVarAccess depends on the current contents of the script
 * table.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;

import java.util.Hashtable;

public class VariableManager
{
	/**
	 * Script variables. The getters cast each value to String, so a table installed through
	 * setScriptVars must hold only Strings.
	 */
	private Hashtable mScriptVars = null;
	private Hashtable mEnvVars = null;

    /**
     * True when assertions are disabled for this class. The default branches assert it, so with
     * assertions enabled they throw AssertionError, and otherwise they do nothing.
     */
    private static final boolean assertionsOff = !VariableManager.class.desiredAssertionStatus();
	
	public VariableManager()
	{
		mScriptVars = new Hashtable();
		mEnvVars = new Hashtable();
	}

	public void dropEnvVar(String key)
	{
		// The null check covers a table replaced with null through setEnvVars. Removing an absent
		// key does nothing.
		if(mEnvVars != null)
		{
			mEnvVars.remove(key);
		}
	}

	public void dropEnvVars()
	{
		if(mEnvVars != null)
		{
			mEnvVars.clear();
		}
	}

	public void dropScriptVar(String key)
	{
		if(mScriptVars != null)
		{
			mScriptVars.remove(key);
		}
	}

	public void dropScriptVars()
	{
		if(mScriptVars != null)
		{
			mScriptVars.clear();
		}
	}

    /**
     * Check if the given environment variable exists.
     *
     * @param key
     *          The name of the variable to look for.
     *
     * @return
     *          true if the variable exists, else false.
     */
    public boolean envVarExists( String key )
    {
        if( key == null )
        {
            throw new IllegalArgumentException();
        }

        return mEnvVars.containsKey( key );
    }
    
	/**
	 * An absent name reads as "", the same as a variable set to "", so use envVarExists to tell
	 * them apart.
	 */
	public String getEnvVar( String key )
	{
		if( key == null )
		{
			throw new IllegalArgumentException();
		}

		String value = (String)mEnvVars.get( key );

		return ( value == null ) ? "" : value;
	}

	/**
	 * Falls back to 0 whenever parsing fails. A missing variable gives "" and so 0, "42" gives 42,
	 * and "abc" or "4.2" gives 0.
	 */
	public int getEnvVarInt( String key )
	{
		int iValue = 0;

		String s = getEnvVar( key );

		try
		{
			iValue = Integer.parseInt( s );
		}
		catch( NumberFormatException ignored )
		{
			// ignore exception
		}

		return iValue;
	}    
	
	/**
	 * Returns the live table, not a copy, so edits made through it change this manager's state.
	 */
	public Hashtable getEnvVars()
	{
		return mEnvVars;
	}

	public String getScriptVar( String key )
	{
		if( key == null )
		{
			throw new IllegalArgumentException();
		}

		String value = (String)mScriptVars.get( key );

		return ( value == null ) ? "" : value;
	}

	/**
	 * Same fallback as getEnvVarInt. A value stored by the long overload outside int range, such
	 * as 3000000000, fails parseInt and yields 0.
	 */
	public int getScriptVarInt( String key )
	{
		int iValue = 0;

		String s = getScriptVar( key );

		try
		{
			iValue = Integer.parseInt( s );
		}
		catch( NumberFormatException ignored )
		{
			// ignore exception
		}

		return iValue;
	}

	public Hashtable getScriptVars()
	{
		return mScriptVars;
	}
    
    /**
     * Check if the given script variable exists.
     *
     * @param key
     *          The name of the variable to look for.
     *
     * @return
     *          true if the variable exists, else false.
     */
    public boolean scriptVarExists( String key )
    {
        if( key == null )
        {
            throw new IllegalArgumentException();
        }

        return mScriptVars.containsKey( key );
    }

	public void setEnvVar( String key, int iValue )
	{
		setEnvVar( key, Integer.toString( iValue ) );
	}	
	
	public void setEnvVar( String key, String value )
	{
		// Hashtable itself rejects null keys and values with NullPointerException; this check
		// reports them as IllegalArgumentException instead.
		if( (key == null) || (value == null) )
		{
			throw new IllegalArgumentException();
		}

		this.mEnvVars.put( key, value );
	}
	
	/**
	 * When a different table is passed, the current one is emptied first, so a reference obtained
	 * earlier from getEnvVars then sees an empty table. Passing the same table keeps its contents.
	 */
	public void setEnvVars( Hashtable vars )
	{
		if( this.mEnvVars != vars )
		{
			this.mEnvVars.clear();
		}
		this.mEnvVars = vars;
	}

	public void setScriptVar( String key, int iValue )
	{
		setScriptVar( key, Integer.toString( iValue ) );
	}	
	
	public void setScriptVar( String key, long lValue )
	{
		setScriptVar( key, Long.toString( lValue ) );
	}
	
	public void setScriptVar( String key, String value )
	{
		if( (key == null) || (value == null) )
		{
			throw new IllegalArgumentException();
		}

		this.mScriptVars.put( key, value );
	}

	/**
	 * Same replace-and-clear rule as setEnvVars.
	 */
	public void setScriptVars( Hashtable vars )
	{
		if( this.mScriptVars != vars )
		{
			this.mScriptVars.clear();
		}
		this.mScriptVars = vars;
	}
	
    /**
     * Validate access to an environment variable.
     *
     * @param key
     *          The name of the variable to validate access to.
     *
     * @param access
     *          The type of access being validated (create/write, read, or delete)
     *
     * @exception IllegalArgumentException
     *          Thrown if key is null or has length < 1, or if access is null.
     *
     * @see     VariableAccess
     */
    public void validateEnvVarAccess( String key, VariableAccess access )
    {
        // An empty key is rejected as well as a null one. Past the argument checks no access is
        // refused, and CREATE or WRITE falls to the default branch.
        if( (key == null) || (key.length() <= 0) || (access == null) )
        {
            throw new IllegalArgumentException();
        }

        switch( access )
        {
            case DELETE:
            case CREATE_WRITE:
            case READ:
            {
                break;
            }
            default:
            {
                assert( assertionsOff ) : "Unknown env var access, should be impossible.";
            }
        }
    }
	
    /**
     * Validate access to a script variable.
     *
     * @param key
     *          The name of the variable to validate access to.
     *
     * @param access
     *          The type of access being validated (create, write, read, or delete)
     *
     * @see     VariableAccess
     */
    public void validateScriptVarAccess( String key, VariableAccess access )
            throws InterpreterExceptions.CreateOfPredefVarException,
                   InterpreterExceptions.WriteToNonExistentScriptVarException,
                   InterpreterExceptions.WriteToReadOnlyVarException
    {
        // Only CREATE and WRITE can be refused; DELETE and READ pass for any non-empty key.
        // CREATE_WRITE has no case here and reaches the default branch.
        if( (key == null) || (key.length() <= 0) || (access == null) )
        {
            throw new IllegalArgumentException();            
        }

        switch( access )
        {            
            // Creation is refused for 13 predefined names, including the error and status names.
            case CREATE:
            {
                // Can't create var named with a predefined name
                if( (XmlTag.PREDEF_SVAR__REGNUMBER.toString().equals( key ))       ||
                    (XmlTag.PREDEF_SVAR__PROVISIONED.toString().equals( key ))     ||
                    (XmlTag.PREDEF_SVAR__USERNAME.toString().equals( key ))        ||
                    (XmlTag.PREDEF_SVAR__PREFIX.toString().equals( key ))          ||
                    (XmlTag.PREDEF_SVAR__REALM.toString().equals( key ))           ||
                    (XmlTag.PREDEF_SVAR__PASSWORD.toString().equals( key ))        ||
                    (XmlTag.PREDEF_SVAR__CERT.toString().equals( key ))            ||
                    (XmlTag.PREDEF_SVAR__LANG.toString().equals( key ))            ||
                    (XmlTag.PREDEF_SVAR__ERRCODE.toString().equals( key ))         ||
                    (XmlTag.PREDEF_SVAR__ERRMESSAGE.toString().equals( key ))      ||
                    (XmlTag.PREDEF_SVAR__STATUSCODE.toString().equals( key ))      ||
                    (XmlTag.PREDEF_SVAR__STATUSMESSAGE.toString().equals( key ))   ||                          
                    (XmlTag.PREDEF_SVAR__SECURITYERR.toString().equals( key )) )
                {
                    throw new InterpreterExceptions.CreateOfPredefVarException();
                }
                break;
            }
            case DELETE:
            {
                break;
            }
            case READ:
            {
                break;
            }
            case WRITE:
            {
                // Existence is checked first, so writing a read-only name that is not yet set
                // reports the non-existent error, not the read-only one.
                if( !scriptVarExists( key ) )
                {
                    throw new InterpreterExceptions.WriteToNonExistentScriptVarException();
                }
            
                // This list differs from the CREATE list: the error and status names may be
                // written once they exist, while the two captcha names may be created but never
                // written.
                if( (XmlTag.PREDEF_SVAR__REGNUMBER.toString().equals( key ))        ||
                    (XmlTag.PREDEF_SVAR__PROVISIONED.toString().equals( key ))      ||
                    (XmlTag.PREDEF_SVAR__USERNAME.toString().equals( key ))         ||
                    (XmlTag.PREDEF_SVAR__PREFIX.toString().equals( key ))           ||
                    (XmlTag.PREDEF_SVAR__REALM.toString().equals( key ))            ||
                    (XmlTag.PREDEF_SVAR__PASSWORD.toString().equals( key ))         ||
                    (XmlTag.PREDEF_SVAR__CERT.toString().equals( key ))             ||
                    (XmlTag.PREDEF_SVAR__LANG.toString().equals( key ))             ||
                    (XmlTag.PREDEF_SVAR__CAPTCHA_RESULT.toString().equals( key ))   ||
                    (XmlTag.PREDEF_SVAR__CAPTCHA_RESULT_TYPE.toString().equals( key )))
                {
                    throw new InterpreterExceptions.WriteToReadOnlyVarException();
                }
                break;
            }
            default:
            {
                assert( assertionsOff ) : "Unknown script var access, should be impossible.";
            }
        }
    }
}
