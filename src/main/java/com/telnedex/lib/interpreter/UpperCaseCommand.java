package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

/** Strings command specialization. */
class UpperCaseCommand extends CommandImplementation {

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
	UpperCaseCommand(CommandGroupStrings strings, CommandAttrValidationSpec[] attrSpecsSrc) {
		super(attrSpecsSrc);
		this.strings = strings;
	}

	/**
	 * Stores the resolved var value in res converted to upper case.
	 */
	public ExitType execute(XmlTokenBlock currentToken) {
		String val;
		String res;
		String var;
		final Hashtable attrs   = currentToken.next().attributes();

		res = (String) attrs.get(XmlTag.ATTR_RES);
		var = (String) attrs.get(XmlTag.ATTR_VAR);

		// Get the runtime attribute values from variables and value
		// literals.  Shift value to uppercase.
		val = strings.mValMgr.getValue(var, true);

		// toUpperCase without arguments uses the default locale, so results for some letters
		// depend on the platform setting.
		val = val.toUpperCase();

		// Set the result variable.
		strings.mVarMgr.setScriptVar(res, val);

		return ExitType.NORMAL;
	}

}



// end of file
