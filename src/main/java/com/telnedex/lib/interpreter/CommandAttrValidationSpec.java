package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;

/**
 * An object used to validate XML command and function attribute syntax. It
 * associates XML tag objects with the value syntax requirements. 
 */
public final class CommandAttrValidationSpec
{
	/**
	 * The tag of the attribute.
	 */
	public final XmlTag mTag;
	/**
	 * Whether the attribute is required.
	 */
	public final boolean mRequired;
	/**
	 * The syntax type of the attribute value.
	 */
	public final CommandAttrValueSyntax mValueSyntax;
	/**
	 * Access to script variables.
	 */
	public final VariableAccess mScriptVarAccess;
	/**
	 * Access to environment variables.
	 */
	public final VariableAccess mEnvVarAccess;
	/**
	 * An array of choices if the value syntax type is a choice type.
	 */
	public final String[] mChoiceList;
	
	/**
	 * Constructor.
	 */
	public CommandAttrValidationSpec(XmlTag tag,
	                                 boolean required,
	                                 CommandAttrValueSyntax valueSyntax,
	                                 VariableAccess scriptVarAccess,
	                                 VariableAccess envVarAccess,
	                                 String[] choiceList)
	{
		mTag = tag;
		mRequired = required;
		mValueSyntax = valueSyntax;
		mScriptVarAccess = scriptVarAccess;
		mEnvVarAccess = envVarAccess;
		mChoiceList = choiceList;
	}
}
