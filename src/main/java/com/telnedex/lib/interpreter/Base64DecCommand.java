package com.telnedex.lib.interpreter;

import com.telnedex.lib.util.Conversions;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

/** Strings command specialization. */
class Base64DecCommand extends CommandImplementation {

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
	Base64DecCommand(CommandGroupStrings strings, CommandAttrValidationSpec[] attrSpecsSrc) {
		super(attrSpecsSrc);
		this.strings = strings;
	}

	/**
	 * Stores Conversions.base64Decode of the resolved var value in res.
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
		// literals.  Do the b64-dec operation on the value.
		val = Conversions.base64Decode(strings.mValMgr.getValue(var, true));

		// Set the result variable.
		strings.mVarMgr.setScriptVar(res, val);

		return ExitType.NORMAL;
	}

}



// end of file
