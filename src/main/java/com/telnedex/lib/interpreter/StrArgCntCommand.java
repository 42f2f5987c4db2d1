package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

/** Strings command specialization. */
class StrArgCntCommand extends CommandImplementation {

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
	StrArgCntCommand(CommandGroupStrings strings, CommandAttrValidationSpec[] attrSpecsSrc) {
		super(attrSpecsSrc);
		this.strings = strings;
	}

	/**
	 * Counts the separator-delimited arguments in var. Example: with ",", "a,b,c" gives 3, "a,b,"
	 * also gives 3, and an empty string gives 0.
	 */
	public ExitType execute(XmlTokenBlock currentToken) {
		int  res	= 0;
		int  idx	= 0;
		final Hashtable attrs   = currentToken.next().attributes();
		String var;

		// Get the attribute strings from the tag now.
		final String resStr = (String) attrs.get(XmlTag.ATTR_RES);
		final String sepStr = (String) attrs.get(XmlTag.ATTR_SEP);
		final String varStr = (String) attrs.get(XmlTag.ATTR_VAR);

		// Get the runtime attribute values from variables and value
		// literals.
		var = varStr;
		final String sep    = strings.mValMgr.getValue(sepStr, true);
		final String srcStr = strings.mValMgr.getValue(var, true);

		// With an empty separator nothing is counted, so any non-empty string counts as one
		// argument.
		if (sep.length() > 0) {
			while (true) {
				idx = srcStr.indexOf(sep, idx);

				if (idx >= 0) {
					res++;
					idx += sep.length();
				}
				else {
					break;
				}

				// Only the end of the string terminates normally.
				if (idx <= 0 || idx >= srcStr.length()) {
					break;
				}
			}
		}

		// An empty source string has no elements.
		if (srcStr.length() > 0) {
			// This counts the argument after the last separator, or the whole string when there is
			// no separator.
			res++;
		}

		// Set the result variable.
		strings.mVarMgr.setScriptVar(resStr, res);

		return ExitType.NORMAL;
	}

}



// end of file
