package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

/** Strings command specialization. */
class StrCatCommand extends CommandImplementation {

	/** The reference to the enclosing instance. */
	final CommandGroupStrings strings;

	/*
	 ***************************************************************
	 * Public methods
	 ***************************************************************
	 */

	/**
	 * Constructs an instance.
	 * @param strings the reference to the enclosing instance.
	 * @param attrSpecsSrc the string commands attributes specifications.
	 */
	StrCatCommand(CommandGroupStrings strings, CommandAttrValidationSpec[] attrSpecsSrc) {
		super(attrSpecsSrc);
		this.strings = strings;
	}

	/**
	 * Appends the resolved var value to the current contents of res, so res is both read and
	 * written.
	 */
	public ExitType execute(XmlTokenBlock currentToken) {
		String existingString;
		String additionalString;
		String resStr;
		String var;
		final Hashtable attrs   = currentToken.next().attributes();

		// res is fetched as a variable name, not resolved, because its current value is read below
		// and then replaced.
		resStr = (String) attrs.get(XmlTag.ATTR_RES);
		var = (String) attrs.get(XmlTag.ATTR_VAR);

		// Get the runtime attribute values from variables and value
		// literals.  Append the value to the destination variable.
		existingString = strings.mVarMgr.getScriptVar(resStr);
		additionalString = strings.mValMgr.getValue(var, true);

		existingString += additionalString;

		strings.mVarMgr.setScriptVar(resStr, existingString);

		return ExitType.NORMAL;
	}

}



// end of file
