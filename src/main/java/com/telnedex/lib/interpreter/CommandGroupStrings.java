package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;

import java.util.Hashtable;

/**
 * This class represents a command group for manipulating strings.
 * 
 */
public final class CommandGroupStrings extends CommandGroup {

	/** Implementation for the STRLEN command. */
	private final transient CommandImplementation mCommandSTRLEN;

	/** Implementation for the STRSTR command. */
	private final transient CommandImplementation mCommandSTRSTR;

	/** Implementation for the STRARGCNT command. */
	private final transient CommandImplementation mCommandSTRARGCNT;

	/** Implementation for the STRARGGET command. */
	private final transient CommandImplementation mCommandSTRARGGET;

	/** Implementation for the STRTOK command. */
	private final transient CommandImplementation mCommandSTRTOK;

	/** Implementation for the STRCAT command. */
	private final transient CommandImplementation mCommandSTRCAT;

	/** Implementation for the STRSUB command. */
	private final transient CommandImplementation mCommandSTRSUB;

	/** Implementation for the STRSUBST command. */
	private final transient CommandImplementation mCommandSTRSUBST;

	/** Implementation for the URLENC command. */
	private final transient CommandImplementation mCommandURLENC;

	/** Implementation for the URLDEC command. */
	private final transient CommandImplementation mCommandURLDEC;

	/** Implementation for the TRIM command. */
	private final transient CommandImplementation mCommandTRIM;

	/** Implementation for the UC command. */
	private final transient CommandImplementation mCommandUC;

	/** Implementation for the LC command. */
	private final transient CommandImplementation mCommandLC;

	/** Implementation for the B64ENC command. */
	private final transient CommandImplementation mCommandB64ENC;

	/** Implementation for the B64DEC command. */
	private final transient CommandImplementation mCommandB64DEC;

	/** The attributes for the STRLEN, STRCAT, URLENC, URLDEC, TRIM, LC,
	 * UC, B64ENC, and B64DEC commands. */
	private final transient CommandAttrValidationSpec[] mRESVARAttrSpecs = {
		new CommandAttrValidationSpec(
			XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_VAR, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null)
	};

	/** The attributes for the STRSTR command. */
	private final transient CommandAttrValidationSpec[] mSTRSTRAttrSpecs = {
		new CommandAttrValidationSpec(
			XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_START, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, null, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_SOUGHT, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_VAR, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
	};

	/** The attributes for the STRARGCNT command. */
	private final transient CommandAttrValidationSpec[] mSTRARGCNTAttrSpecs = {
		new CommandAttrValidationSpec(
			XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_SEP, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_VAR, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
	};

	/** The attributes for the STRARGGET command. */
	private final transient CommandAttrValidationSpec[] mSTRARGGETAttrSpecs = {
		new CommandAttrValidationSpec(
			XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_SEP, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_NUM, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, null, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_VAR, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
	};

	/** The attributes for the STRTOK command. */
	private final transient CommandAttrValidationSpec[] mSTRTOKAttrSpecs = {
		new CommandAttrValidationSpec(
			XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_SEP, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_NUM, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, null, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_VAR, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
	};

	/** The attributes for the STRSUB command. */
	private final transient CommandAttrValidationSpec[] mSTRSUBAttrSpecs = {
		new CommandAttrValidationSpec(
			XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_START, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, null, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_LEN, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, null, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_VAR, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
	};

	/** The attributes for the STRSUBST command. */
	private final transient CommandAttrValidationSpec[] mSTRSUBSTAttrSpecs = {
		new CommandAttrValidationSpec(
			XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_FMT, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_KEY, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_INST, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, null, null, null),
		new CommandAttrValidationSpec(
			XmlTag.ATTR_VAL, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
	};
	

	/*
	 ***************************************************************
	 * Public methods
	 ***************************************************************
	 */

	/**
	 * Construct an instance.
	 * @param cmdI the parent command interface reference.
	 * @param iEventI the parent interpreter event interface reference.
	 * @param varMgr the variable manager reference.
	 * @param valMgr the value manager reference.
	 */
	public CommandGroupStrings(final CommandInterface cmdI,
							   final InterpreterEventInterface iEventI,
							   final VariableManager varMgr,
							   final CommandAttrValueManager valMgr) {
		// Field initializers, including the attribute spec arrays, run only after this call
		// returns. The super constructor therefore cannot see the arrays, but they are built by
		// the time the command instances below are created.
		super(cmdI, iEventI, varMgr, valMgr);

		// Instantiate the command implementations for this group.
		mCommandSTRLEN   = new StrLenCommand(this, mRESVARAttrSpecs);
		mCommandSTRSTR = new StrStrCommand(this, mSTRSTRAttrSpecs);
		mCommandSTRARGCNT = new StrArgCntCommand(this, mSTRARGCNTAttrSpecs);
		mCommandSTRARGGET = new StrArgGetCommand(this, mSTRARGGETAttrSpecs);
		mCommandSTRTOK    = new StrTokCommand(this, mSTRTOKAttrSpecs);
		// STRLEN, STRCAT and the URL, trim, case and Base64 commands all share one
		// mRESVARAttrSpecs array, so a change to that array changes the attribute rules of all
		// nine commands.
		mCommandSTRCAT    = new StrCatCommand(this, mRESVARAttrSpecs);
		mCommandSTRSUB    = new StrSubCommand(this, mSTRSUBAttrSpecs);
		mCommandSTRSUBST  = new StrSubstCommand(this, mSTRSUBSTAttrSpecs);
		mCommandURLENC = new UrlEncCommand(this, mRESVARAttrSpecs);
		mCommandURLDEC = new UrlDecCommand(this, mRESVARAttrSpecs);
		mCommandTRIM   = new TrimCommand(this, mRESVARAttrSpecs);
		mCommandUC   = new UpperCaseCommand(this, mRESVARAttrSpecs);
		mCommandLC   = new LowerCaseCommand(this, mRESVARAttrSpecs);
		mCommandB64ENC   = new Base64EncCommand(this, mRESVARAttrSpecs);
		mCommandB64DEC   = new Base64DecCommand(this, mRESVARAttrSpecs);

		// Make the mapping between tag strings and these command
		// implementations.
		mCommandMap = new Hashtable();
		// Hashtable rejects null keys and values, so every tag constant and implementation here
		// must be non-null. A repeated tag would replace the earlier entry without warning.
		mCommandMap.put(XmlTag.TAG_STRLEN, mCommandSTRLEN);
		mCommandMap.put(XmlTag.TAG_STRSTR, mCommandSTRSTR);
		mCommandMap.put(XmlTag.TAG_STRARGCNT, mCommandSTRARGCNT);
		mCommandMap.put(XmlTag.TAG_STRARGGET, mCommandSTRARGGET);
		mCommandMap.put(XmlTag.TAG_STRTOK, mCommandSTRTOK);
		mCommandMap.put(XmlTag.TAG_STRCAT, mCommandSTRCAT);
		mCommandMap.put(XmlTag.TAG_STRSUB, mCommandSTRSUB);
		mCommandMap.put(XmlTag.TAG_STRSUBST, mCommandSTRSUBST);
		mCommandMap.put(XmlTag.TAG_URLENC, mCommandURLENC);
		mCommandMap.put(XmlTag.TAG_URLDEC, mCommandURLDEC);
		mCommandMap.put(XmlTag.TAG_TRIM, mCommandTRIM);
		mCommandMap.put(XmlTag.TAG_UC, mCommandUC);
		mCommandMap.put(XmlTag.TAG_LC, mCommandLC);
		mCommandMap.put(XmlTag.TAG_B64ENC, mCommandB64ENC);
		mCommandMap.put(XmlTag.TAG_B64DEC, mCommandB64DEC);
	}

	/*
	 ***************************************************************
	 * Package methods
	 ***************************************************************
	 */

	/**
	 * Locates the numVal-th (1 based) argument in a separator
	 * delimited list.  An argument number beyond the list yields an
	 * empty location at the start.
	 * @param numVal the argument number.
	 * @param sepVal the separator.
	 * @param sourceVal the list string.
	 * @return the argument location.
	 */
	final KeyLocation findArgN(final int numVal, final String sepVal, final String sourceVal) {
		// The result is a half-open range [start, end) into sourceVal, ready for substring. A
		// non-positive numVal or an empty separator skips the loop and gives (0, 0), an empty
		// argument.
		int start = 0;
		int end   = 0;

		if (numVal > 0 && sepVal.length() > 0) {
			int idx	  = 0;
			int curArg = 0;

			// Example with "a,b,c" and ",": argument 2 finds separators at 1 and 3 and gives (2,
			// 3), "b". Argument 3 runs out of separators and gives (4, 5), "c". Argument 4 gives
			// (0, 0).
			for (;;) {
				idx = sourceVal.indexOf(sepVal, idx);

				if (idx >= 0) {
					curArg++;

					// The separator that closes the requested argument marks its end. Start still
					// holds the index just past the previous separator, or 0 for the first
					// argument.
					if (curArg == numVal) {
						end = idx;
						break;
					}

					idx += sepVal.length();
					start = idx;

					// A separator at the very end leaves an empty final argument, with start and
					// end both equal to the string length.
					if (idx <= 0 || idx >= sourceVal.length()) {
						end = idx;
						break;
					}
				}
				else {
					// No separator remains, so the text after the last one is the next argument.
					// If it is not the requested one, the list is too short.
					curArg++;
					if (curArg == numVal) {
						end = sourceVal.length();
						break;
					}
					else {
						// End is still 0 on this path, so an argument number past the list gives
						// the empty location (0, 0).
						start = 0;
						break;
					}
				}
			}
		}

		return new KeyLocation(start, end);
	}

	/**
	 * Locates the numVal-th (1 based) occurrence of a key in a
	 * string.  With fewer occurrences, the last one found is used.
	 * @param numVal the occurrence number.
	 * @param keyVal the key.
	 * @param sourceVal the string searched.
	 * @return the key location.
	 */
	final KeyLocation findKeyN(final int numVal, final String keyVal, final String sourceVal) {
		// Assertions only run when the JVM enables them, so callers must pass a positive number
		// themselves.
		assert (numVal > 0) : "findkeyN() numVal arg must be > 0.";

		int start   = 0;
		int end	    = 0;
		// The key length is used both to step past each match and to step idx back to the last
		// match.
		int wrtCount = keyVal.length();

		// An empty key is never searched for and gives (0, 0).
		if (keyVal.length() > 0) {
			int idx	  = 0;
			int curCnt = 0;

			// Example with key "ab" in "xabyabz": occurrence 2 gives (4, 6). Occurrence 3 runs out
			// of matches, steps idx back from 6 to 4, and also gives (4, 6).
			for (;;) {
				int found = sourceVal.indexOf(keyVal, idx);

				if (found >= 0) {
					end = found + wrtCount;
					curCnt++;

					if (curCnt == numVal) {
						start = found;
						break;
					}
					else {
						idx = found + wrtCount;

						if (idx >= sourceVal.length()) {
							start = found;
							break;
						}
						else {
							// Start and end move just past the match, so the fallback below can
							// step idx back by the key length to recover the last match.
							start = idx;
							end = idx;
						}
					}
				}
				else {
					// Fall back to the last occurrence found, if any.
					idx -= wrtCount;

					// idx is still 0 only when no occurrence was found at all, so the result is
					// (0, 0).
					if (idx < 0) {
						start = 0;
						break;
					}
					else {
						start = idx;
						break;
					}
				}
			}
		}

		return new KeyLocation(start, end);
	}

}



// end of file
