package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

/** Strings command specialization. */
class StrSubstCommand extends CommandImplementation {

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
	StrSubstCommand(CommandGroupStrings strings, CommandAttrValidationSpec[] attrSpecsSrc) {
		super(attrSpecsSrc);
		this.strings = strings;
	}

	/**
	 * Replaces an occurrence of key in fmt with val and stores the result in res. inst is 1-based
	 * with a default of 1, 0 also means 1, and a negative inst repeats the replacement.
	 */
	public ExitType execute(XmlTokenBlock currentToken) {
		KeyLocation startLen;
		String res;
		String fmt;
		String keyword;
		String how;
		String replValue;
		final Hashtable attrs   = currentToken.next().attributes();

		// Get the attribute strings from the tag now.
		res	   = (String) attrs.get(XmlTag.ATTR_RES);
		fmt		= (String) attrs.get(XmlTag.ATTR_FMT);
		keyword	= (String) attrs.get(XmlTag.ATTR_KEY);
		how		= (String) attrs.get(XmlTag.ATTR_INST);
		replValue = (String) attrs.get(XmlTag.ATTR_VAL);

		// Get the runtime attribute values from variables and value
		// literals.
		fmt = strings.mValMgr.getValue(fmt, true);

		keyword = strings.mValMgr.getValue(keyword, true);

		// By default, use the first instance.
		int instance = 1;

		// If instance is specified, use that, otherwise use
		// the first.
		if (how != null) {
			instance = strings.mValMgr.getValueInt(how, true);

			// Zero is same as unspecified.
			if (instance == 0) {
				instance = 1;
			}
		}

		replValue = strings.mValMgr.getValue(replValue, true);

		StringBuffer buf = new StringBuffer(fmt);
		int from = 0;
		int start;
		int end;

		do {
			// A negative instance always asks for the first occurrence. The loop repeats on the
			// part of the buffer after the last inserted value until findKeyN reports an end of 0.
			startLen = strings.findKeyN(instance < 0 ? 1 : instance, keyword, buf.substring(from));

			start = startLen.mEnd > 0 ? startLen.mStart + from : startLen.mStart;
			end = startLen.mEnd > 0 ? startLen.mEnd + from : startLen.mEnd;
			buf = buf.replace(start, end, replValue);
			from = start + replValue.length();
		}
		while ( instance < 0 && startLen.mEnd > 0 );

		// Set the result variable.
		strings.mVarMgr.setScriptVar(res, buf.toString());

		return ExitType.NORMAL;
	}

}



// end of file
