/*
 * Turns command attribute text into values and checks it against a CommandAttrValueSyntax. A
 * leading '$' marks a variable, which getValue replaces with its script or environment value from
 * the VariableManager, while "$$" stands for a literal '$'. The typed getters run getValue first
 * and then hand the result to the parent's converters. validateValueSyntax checks the variable
 * name after any '$', then checks the dereferenced value against the matching parent syntax,
 * rethrowing the parent's XmlException as XmlValidationErrorException.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlAttrValueDataType;
import com.telnedex.lib.xml.XmlAttrValueManager;
import com.telnedex.lib.xml.XmlAttrValueSyntax;
import com.telnedex.lib.xml.XmlExceptions;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.pal.util.BWArraysImp;

/**
 * Resolves and validates XML command attribute values, dereferencing
 * variables through the variable manager.
 */
public class CommandAttrValueManager extends XmlAttrValueManager
{
    /**
     * Chars allowed anywhere in a name: '-', digits, ASCII letters and '_'. They are listed in
     * ascending char order, and a negative binarySearch result is treated as not found.
     */
    private static final char[] mXCoCosNameChars;
    private static final char[] mXCoCosNameFirstChars;
    static {
        mXCoCosNameChars = new char[] { '-', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
            'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
            '_', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
            'u', 'v', 'w', 'x', 'y', 'z'};
        // Chars allowed as a name's first char: letters and '_' only, also in ascending order; so
        // "9a" and "-a" fail while "_a9" passes.
        mXCoCosNameFirstChars = new char[] { 'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P',
            'Q','R','S','T','U','V','W','X','Y','Z','_','a','b','c','d','e','f','g','h','i','j','k','l',
            'm','n','o','p','q','r','s','t','u','v','w','x','y','z'};
    }
    
    /**
     * Wrapper to BWArrays used for searching.
     */
    private BWArraysImp mArrays;
    /**
     * Variable manager used to dereference variable values.
     */
    private final VariableManager mVarMgr;

    
    public CommandAttrValueManager(VariableManager varMgr)
    {
        super();
        mArrays = new BWArraysImp();
        mVarMgr = varMgr;
    }

    
    /**
     * Splits at the first '.' into an optional instance name and a function name and checks each
     * with validateNameValue. "obj.run" checks "obj" and "run", ".run" checks only "run", "a.b.c"
     * fails because "b.c" holds a '.', and "obj." fails because the function name is empty.
     */
    private void validateFunctionReference(String value)
        throws InterpreterExceptions.InvalidNameException, InterpreterExceptions.MissingFuncNameException
    {
    	String value0 = null;
    	String value1 = value;
    	
    	// An optional instance name may precede the function name, separated by a period.
    	int index = value.indexOf('.');
    	if (index > 0)
    	{
    		value0 = value.substring(0, index);
    		value1 = value.substring(index + 1, value.length());
    	}
    	else if (index == 0)
    	{
    		value1 = value.substring(index + 1, value.length());
    	}
    	
    	if (null != value0)
    	{
    		validateNameValue(value0);
    	}
    	if (null != value1)
    	{
    		validateNameValue(value1);
    	}
    	
    	if (null == value1)
    	{
    		throw new InterpreterExceptions.MissingFuncNameException();
    	}
    }
    

    /**
     * Throws InvalidNameException unless the string is 1 to 32 chars long, every char is in the
     * name table and the first char is in the first-char table; a null argument gets
     * IllegalArgumentException instead.
     */
    private void validateNameValue(String valueString) throws InterpreterExceptions.InvalidNameException
    {
		if (null == valueString)
		{
			throw new IllegalArgumentException();
		}
		else if ((0 >= valueString.length()) || (valueString.length() > 32))
		{
			throw new InterpreterExceptions.InvalidNameException();
		}
		
		boolean valid = true;
		
		for (int i = 0; (i < valueString.length()) && valid; i++)
		{
			char ch = valueString.charAt(i);
			
			if (0 > mArrays.binarySearch(mXCoCosNameChars, ch))
			{
				valid = false;
			}
		}
		// The first-char test runs after the loop, so a name must pass both tables.
		valid =
			valid &&
			(0 <= mArrays.binarySearch(mXCoCosNameFirstChars,
		                               valueString.charAt(0)));
		if (!valid)
		{
			throw new InterpreterExceptions.InvalidNameException();
		}
    }
    

	/**
	 * Returns the input unchanged unless it starts with '$'. "$$abc" gives "$abc" with no lookup.
	 * "$abc" gives variable "abc" from script scope when isScriptScope is true, otherwise from
	 * environment scope, and "" when the manager returns null, so an unset variable never comes
	 * back as null.
	 */
	public String getValue(String valueString, boolean isScriptScope)
	{
		if (null != valueString &&
		    0 < valueString.length() &&
			'$' == valueString.charAt(0))
		{
			if (1 < valueString.length() &&
				'$' == valueString.charAt(1))
			{
				valueString =
					valueString.substring(1);
			}
			else
			{
				String val;
				if (isScriptScope)
				{
					val = mVarMgr.getScriptVar(
						valueString.substring(1));
				}
				else
				{
					val = mVarMgr.getEnvVar(
						valueString.substring(1));
				}
				
				if (null == val)
				{
					val = "";
				}
				valueString = val;
			}
		}
		return valueString;
	}
	
	
	/**
	 * Dereferences before converting, so "$flag" converts the variable's value rather than the
	 * text "$flag"; getValueInt and getValueLong follow the same two steps.
	 */
	public boolean getValueBoolean(String valueString,
	                               boolean isScriptScope)
    {
	    valueString =
            getValue(valueString, isScriptScope);
	    
	    return super.getValueBoolean(valueString);
    }

	
	public int getValueInt(String valueString, boolean isScriptScope)
	{
	    valueString =
	        getValue(valueString, isScriptScope);

	    return super.getValueInt(valueString);
	}
	
	
	public long getValueLong(String valueString, boolean isScriptScope)
	{
	    valueString =
            getValue(valueString, isScriptScope);

        return super.getValueLong(valueString);
	}
    

	/**
	 * A label starting with '_' passes only if it equals one of the six predefined function names;
	 * any other label is accepted here. The label must be non-empty, because charAt(0) is read
	 * first.
	 */
	public void validateFunctionDefinition(String label)
			throws InterpreterExceptions.InvalidNameException
	{
		boolean valid = true;
		
		if ('_' == label.charAt(0))
		{
			if (!XmlTag.PREDEF_FUNCNAME__PROBE.toString().equals(label) &&
				!XmlTag.PREDEF_FUNCNAME__CONNECT.toString().equals(label) &&
				!XmlTag.PREDEF_FUNCNAME__EAPCONNECT.toString().equals(label) &&
				!XmlTag.PREDEF_FUNCNAME__CHECK.toString().equals(label) &&
				!XmlTag.PREDEF_FUNCNAME__STATUS.toString().equals(label) &&
				!XmlTag.PREDEF_FUNCNAME__DISCONNECT.toString().equals(label))
			{
				valid = false;
			}
		}
        if (!valid)
        {
        	throw new InterpreterExceptions.InvalidNameException();
        }
	}
	
	
	public void validateValueSyntax(String valueString, CommandAttrValueSyntax valueSyntax)
		throws InterpreterExceptions.InvalidNameException, InterpreterExceptions.MissingFuncNameException,
			   InterpreterExceptions.XmlValidationErrorException
	{
		if (null == valueString || null == valueSyntax)
		{
			throw new IllegalArgumentException();
		}
		
		try
		{
			if (CommandAttrValueSyntax.LITERAL_STRING == valueSyntax)
			{
				// Literal strings need no further validation.
			}
			else if (CommandAttrValueSyntax.NAME == valueSyntax)
			{
				validateNameValue(valueString);
			}
			else if (CommandAttrValueSyntax.FUNCTION_REFERENCE == valueSyntax)
			{
				// First the raw name after '$' must be a valid name, then the value it resolves to
				// in script scope must itself be a valid function reference.
				if (0 < valueString.length() && '$' == valueString.charAt(0))
				{
					validateNameValue(valueString.substring(1));
				}
				validateFunctionReference(getValue(valueString, true));
			}
			else if (CommandAttrValueSyntax.DEREFNAME_OR_LITERAL == valueSyntax)
			{
			    // A single '$' prefix names a variable; "$$" escapes a literal '$'.
				if (0 < valueString.length() && '$' == valueString.charAt(0))
				{
					if (1 >= valueString.length() ||
						'$' != valueString.charAt(1))
					{
						validateNameValue(valueString.substring(1));
					}
				}
			}
			else if (CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT == valueSyntax)
			{
				if (0 < valueString.length() && '$' == valueString.charAt(0))
				{
					validateNameValue(valueString.substring(1));
				}
				// The value is dereferenced in script scope whatever the caller's scope and must
				// pass the parent's integer check; a plain literal such as "12" is checked as
				// written.
				super.validateDataType(
					getValue(valueString, true),
					XmlAttrValueDataType.INTEGER);
			}
			else if (CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_CHAR == valueSyntax)
			{
				if (0 < valueString.length() && '$' == valueString.charAt(0))
				{
					validateNameValue(valueString.substring(1));
				}
				super.validateValueSyntax(
					getValue(valueString, true),
					XmlAttrValueSyntax.LITERAL_CHAR);
			}
			else if (CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_URL == valueSyntax)
			{
				if (0 < valueString.length() && '$' == valueString.charAt(0))
				{
					validateNameValue(valueString.substring(1));
				}
				super.validateValueSyntax(
					getValue(valueString, true),
					XmlAttrValueSyntax.LITERAL_URL);
			}
			else if (CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_HEX_STRING == valueSyntax)
			{
				if (0 < valueString.length() && '$' == valueString.charAt(0))
				{
					validateNameValue(valueString.substring(1));
				}
				super.validateValueSyntax(
					getValue(valueString, true),
					XmlAttrValueSyntax.LITERAL_HEX_STRING);
			}
			else if (CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_IPV4ADDR == valueSyntax)
			{
				if (0 < valueString.length() && '$' == valueString.charAt(0))
				{
					validateNameValue(valueString.substring(1));
				}
				super.validateValueSyntax(
					getValue(valueString, true),
					XmlAttrValueSyntax.LITERAL_IPV4ADDR);
			}
			else if (CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_HOSTNAME_IPV4ADDR == valueSyntax)
			{
				if (0 < valueString.length() && '$' == valueString.charAt(0))
				{
					validateNameValue(valueString.substring(1));
				}
				super.validateValueSyntax(
					getValue(valueString, true),
					XmlAttrValueSyntax.LITERAL_HOSTNAME_IPV4ADDR);
			}
			else
			{
				// Any syntax with no branch above ends here with IllegalArgumentException.
				throw new IllegalArgumentException();
			}
		}
		catch (XmlExceptions.XmlException exception)
		{
			// No XmlException leaves this method; the parent's failures are rethrown as the
			// interpreter's XmlValidationErrorException.
			throw new InterpreterExceptions.XmlValidationErrorException();
		}
	}

	
	public void validateValueSyntax(String valueString, CommandAttrValueSyntax valueSyntax, String[] choices)
		throws InterpreterExceptions.InvalidNameException, InterpreterExceptions.MissingFuncNameException,
			   InterpreterExceptions.XmlValidationErrorException
	{
		if (null == valueString || null == valueSyntax ||
		    null == choices)
		{
			throw new IllegalArgumentException();
		}
		
		// The full syntax check runs before the choice check, so a bad name fails with
		// InvalidNameException first. The choice check then compares the dereferenced value, so
		// "$mode" passes when variable mode holds one of the choices.
		validateValueSyntax(valueString, valueSyntax);
		try
		{
			super.validateValueSyntax(
			    getValue(valueString, true),
			    choices);
		}
		catch (XmlExceptions.XmlException exception)
		{
			throw new InterpreterExceptions.XmlValidationErrorException();
		}
	}
}
