package com.telnedex.lib.interpreter;

import com.telnedex.lib.util.Conversions;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

/** Strings command specialization. */
class UrlEncCommand extends CommandImplementation {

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
	UrlEncCommand(CommandGroupStrings strings, CommandAttrValidationSpec[] attrSpecsSrc) {
		super(attrSpecsSrc);
		this.strings = strings;
	}

	/**
	 * Stores Conversions.urlEncode of the resolved var value in res, with false as the second
	 * argument.
	 */
	public ExitType execute(XmlTokenBlock currentToken) {
		String val;
		String res;
		String var;
		final Hashtable attrs   = currentToken.next().attributes();

		// res names the destination variable. var is a name to dereference or a literal, as in the
		// shared RES/VAR spec.
		res = (String) attrs.get(XmlTag.ATTR_RES);
		var = (String) attrs.get(XmlTag.ATTR_VAR);

		// Get the runtime attribute values from variables and value
		// literals.  Do the url-enc operation on the value.
		val = Conversions.urlEncode(strings.mValMgr.getValue(var, true), false);

		// Set the result variable.
		strings.mVarMgr.setScriptVar(res, val);

		return ExitType.NORMAL;
	}

}



// end of file
