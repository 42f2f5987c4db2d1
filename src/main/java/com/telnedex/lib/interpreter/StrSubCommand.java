package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

/** Strings command specialization. */
class StrSubCommand extends CommandImplementation {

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
	StrSubCommand(CommandGroupStrings strings, CommandAttrValidationSpec[] attrSpecsSrc) {
		super(attrSpecsSrc);
		this.strings = strings;
	}

	/**
	 * Stores a substring of var in res, using a 1-based start (default 1) and a length (default:
	 * to the end). Example: "abcdef" with start 2 and len 3 gives "bcd"; len 10 is clamped to 5
	 * and gives "bcdef".
	 */
	public ExitType execute(XmlTokenBlock currentToken) {
		int  localStart;
		String val;
		String res;
		String var;
		String start;
		int  len;
		String startLen;
		final Hashtable attrs   = currentToken.next().attributes();

		// Get the attribute strings from the tag now.
		res	   = (String) attrs.get(XmlTag.ATTR_RES);
		start   = (String) attrs.get(XmlTag.ATTR_START);
		startLen = (String) attrs.get(XmlTag.ATTR_LEN);
		var	   = (String) attrs.get(XmlTag.ATTR_VAR);

		// Get the runtime attribute values from variables and value
		// literals.
		val = strings.mValMgr.getValue(var, true);

		// Default is the start of the string.
		localStart = 1;

		if (start != null) {
			localStart = strings.mValMgr.getValueInt(start, true);
		}

		// If the passed in start is <= 0, then use the start of
		// the string.
		if (localStart <= 0) {
			// Start values of 0 and below behave like 1.
			localStart = 0;
		}
		else {
			// String indices are 0 based, the script language's is 1
			// based.
			localStart--;
		}

		// A start past the end of the string gives an empty substring.
		localStart = Math.min(localStart, val.length());

		// The larget length that is still 'in-bounds'.
		int inboundLen = val.length() - localStart;

		// Default is for 'len' is to set it so that the substring
		// goes to the end of the string.
		len = inboundLen;

		// len is optional. When it is present, 0 or below also means the rest of the string.
		if (startLen != null) {
			len = strings.mValMgr.getValueInt(startLen, true);

			// If the passed-in length is out of bounds or non-positive, just go
			// as far, but keep it in-bounds.
			if (len <= 0 || len > inboundLen) {
				len = inboundLen;
			}
		}

		// Snarf out the substring with it.
		val = val.substring(localStart, len+localStart);

		// Set the result variable to the selected token.
		strings.mVarMgr.setScriptVar(res, val);

		return ExitType.NORMAL;
	}

}



// end of file
