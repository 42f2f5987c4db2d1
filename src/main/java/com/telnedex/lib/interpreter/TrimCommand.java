package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

/** Strings command specialization. */
class TrimCommand extends CommandImplementation {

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
	TrimCommand(CommandGroupStrings strings, CommandAttrValidationSpec[] attrSpecsSrc) {
		super(attrSpecsSrc);
		this.strings = strings;
	}

	/**
	 * Stores the resolved var value in res with leading and trailing whitespace removed.
	 */
	public ExitType execute(XmlTokenBlock currentToken) {
		String val;
		String res;
		String var;
		final Hashtable attrs   = currentToken.next().attributes();

		res = (String) attrs.get(XmlTag.ATTR_RES);
		var = (String) attrs.get(XmlTag.ATTR_VAR);

		// Get the runtime attribute values from variables and value
		// literals.  Trim off leading and tailing whitespace.
		val = strings.mValMgr.getValue(var, true);

		// String.trim strips every character up to and including the space character, which covers
		// control characters too.
		val = val.trim();

		// Set the result variable.
		strings.mVarMgr.setScriptVar(res, val);

		return ExitType.NORMAL;
	}

}



// end of file
