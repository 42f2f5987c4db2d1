package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

/** Strings command specialization. */
class StrLenCommand extends CommandImplementation {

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
	StrLenCommand(CommandGroupStrings strings, CommandAttrValidationSpec[] attrSpecsSrc) {
		super(attrSpecsSrc);
		this.strings = strings;
	}

	/**
	 * Stores the length of the resolved var value in res as an integer. A null value is stored as
	 * length 0 rather than failing.
	 */
	public ExitType execute(XmlTokenBlock currentToken) {
		String val;
		String res;
		String var;
		final Hashtable attrs   = currentToken.next().attributes();

		// res names the variable to write. var may be a name to dereference or a literal, resolved
		// below.
		res = (String) attrs.get(XmlTag.ATTR_RES);
		var = (String) attrs.get(XmlTag.ATTR_VAR);

		// Get the runtime attribute values from variables and value
		// literals.
		val = strings.mValMgr.getValue(var, true);

		// Set the result variable.
		strings.mVarMgr.setScriptVar(res, val == null ? 0 : val.length());

		return ExitType.NORMAL;
	}

}



// end of file
