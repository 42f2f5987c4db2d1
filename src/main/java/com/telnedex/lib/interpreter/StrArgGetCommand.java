package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

/** Strings command specialization. */
class StrArgGetCommand extends CommandImplementation {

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
	StrArgGetCommand(CommandGroupStrings strings, CommandAttrValidationSpec[] attrSpecsSrc) {
		super(attrSpecsSrc);
		this.strings = strings;
	}

	/**
	 * Stores the num-th separator-delimited argument of var in res; num is 1-based. An argument
	 * number past the list, or one of 0 or below, stores an empty string.
	 */
	public ExitType execute(XmlTokenBlock currentToken) {
		int  numVal	= 1;
		KeyLocation pos;
		final Hashtable attrs   = currentToken.next().attributes();
		String num;
		String var;

		// Get the attribute strings from the tag now.
		final String resStr = (String) attrs.get(XmlTag.ATTR_RES);
		final String sepStr = (String) attrs.get(XmlTag.ATTR_SEP);
		final String numStr = (String) attrs.get(XmlTag.ATTR_NUM);
		final String varStr = (String) attrs.get(XmlTag.ATTR_VAR);

		// Get the runtime attribute values from variables and value
		// literals.
		num = numStr;
		var = varStr;
		final String sep	   = strings.mValMgr.getValue(sepStr, true);

		// num is optional in the spec, so numVal keeps its default of 1 when the attribute is
		// absent.
		if (num != null) {
			numVal = strings.mValMgr.getValueInt(num, true);
		}

		final String sourceVal = strings.mValMgr.getValue(var, true);

		// Get the location of the nth argument in the list.
		pos = strings.findArgN(numVal, sep, sourceVal);

		// Set the result variable.
		strings.mVarMgr.setScriptVar(resStr,
								sourceVal.substring(pos.mStart, pos.mEnd));

		return ExitType.NORMAL;
	}

}



// end of file
