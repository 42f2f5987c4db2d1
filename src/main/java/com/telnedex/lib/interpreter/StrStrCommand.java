package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

/** Strings command specialization. */
class StrStrCommand extends CommandImplementation {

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
	StrStrCommand(CommandGroupStrings strings, CommandAttrValidationSpec[] attrSpecsSrc) {
		super(attrSpecsSrc);
		this.strings = strings;
	}

	/**
	 * Stores the 1-based position of sought in var, searching from the 1-based start, or 0 when it
	 * is not found. Example: "hello" with sought "l" gives 4 for start 4 and 0 for start 5.
	 */
	public ExitType execute(XmlTokenBlock currentToken) {
		int res;
		String start;
		int startNum;
		String sought;
		String var;
		final Hashtable attrs   = currentToken.next().attributes();

		// Get the attribute strings from the tag now.
		final String resStr   = (String) attrs.get(XmlTag.ATTR_RES);
		final String startStr = (String) attrs.get(XmlTag.ATTR_START);
		final String soughtStr  = (String) attrs.get(XmlTag.ATTR_SOUGHT);
		final String varStr   = (String) attrs.get(XmlTag.ATTR_VAR);

		// Get the runtime attribute values from variables and value
		// literals.
		start = startStr;
		sought  = soughtStr;
		var   = varStr;

		// Get an numeric value for 'start' from the string.  If
		// the value from the string <= 0, the use the start of the
		// value string.
		startNum = strings.mValMgr.getValueInt(start, true);

		// Start values of 0 and below search from the first character.
		if (startNum <= 0) {
			startNum = 0;
		}
		else {
			startNum--;
		}

		sought = strings.mValMgr.getValue(sought, true);

		// Compute the index.
		res = strings.mValMgr.getValue(var, true).indexOf(sought, startNum);
		// Converts the 0-based index to 1-based, which also turns the not-found -1 into 0.
		res++;

		// Set the result variable.
		strings.mVarMgr.setScriptVar(resStr, res);

		return ExitType.NORMAL;
	}

}



// end of file
