package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

/** Strings command specialization. */
class StrTokCommand extends CommandImplementation {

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
	StrTokCommand(CommandGroupStrings strings, CommandAttrValidationSpec[] attrSpecsSrc) {
		super(attrSpecsSrc);
		this.strings = strings;
	}

	/**
	 * Removes the num-th argument (default 1) from the variable named by var and stores it in res.
	 * Example: for "a,b,c" with ",", num 2 stores "b" and leaves "a,c"; num 1 stores "a" and
	 * leaves "b,c". Because var is written last, it wins if both attributes name the same
	 * variable.
	 */
	public ExitType execute(XmlTokenBlock currentToken) {
		int  numVal	= 1;
		String resStr;
		KeyLocation pos;
		final Hashtable attrs   = currentToken.next().attributes();
		String var;
		String varStr;
		String num;
		String sep;

		// Get the attribute strings from the tag now.
		resStr = (String) attrs.get(XmlTag.ATTR_RES);

		sep    = (String) attrs.get(XmlTag.ATTR_SEP);
		num    = (String) attrs.get(XmlTag.ATTR_NUM);
		varStr = (String) attrs.get(XmlTag.ATTR_VAR);

		// Get the runtime attribute values from variables and value
		// literals.
		sep = strings.mValMgr.getValue(sep, true);

		if (num != null)
			numVal = strings.mValMgr.getValueInt(num, true);
		else
			numVal = 1;

		// var is declared as a writable name, so it is read directly as a script variable rather
		// than resolved as a literal.
		var = strings.mVarMgr.getScriptVar(varStr);

		// Get the location of the nth argument in the list.
		pos = strings.findArgN(numVal, sep, var);

		// Prepare a string buffer to hold the result.
		StringBuffer s = new StringBuffer(var);

		if (pos.mStart == 0) {
			// Cut the token from the string and the immediately
			// following separator, if any.
			s.delete(pos.mStart, pos.mEnd);

			if (s.length() > 0) {
				s.delete(0, sep.length());
			}
		}
		else {
			// Cut the token from the string and the immediately
			// preceeding separator, if not at the beginning of the
			// string.
			s.delete(pos.mStart - sep.length(), pos.mEnd);
		}

		// Set the result variable to the selected token.
		strings.mVarMgr.setScriptVar(resStr, var.substring(pos.mStart, pos.mEnd));

		// Set the original variable to the string with the token
		// removed.
		strings.mVarMgr.setScriptVar(varStr, s.toString());

		return ExitType.NORMAL;
	}

}



// end of file
