/*
 * Implements the script interpreter's conditional tags: IF with an optional ELSE, SWITCH with its
 * CASE entries, and EXITIF and EXITSWITCH, which only return a signal. The constructor registers
 * each implementation in mCommandMap under its tag. IF and SWITCH read their start tag's
 * attributes and split the enclosed tokens into sub-blocks. They then ask the shared command
 * interface to evaluate conditions and run the chosen blocks, turning the exit signal each one
 * owns into NORMAL and passing other signals outward. ELSE and CASE throw if executed directly,
 * since their bodies are reached through the enclosing IF or SWITCH.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.interpreter.InterpreterExceptions.*;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenBlock;
import com.telnedex.lib.xml.XmlTokenType;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Each command is an anonymous CommandImplementation held in a final transient field, so one
 * instance serves every execution of its tag through this group.
 */
public final class CommandGroupConditionals extends CommandGroup
{
	// Conditionals commands
	//=========================================================================
	private final transient CommandAttrValidationSpec[] mIFAttrSpecs = {
		new CommandAttrValidationSpec(XmlTag.ATTR_V1,
						true,
						CommandAttrValueSyntax.DEREFNAME_OR_LITERAL,
					null, null, null),
		new CommandAttrValidationSpec(XmlTag.ATTR_OP,
						false,
						CommandAttrValueSyntax.LITERAL_STRING,
					null, null,
					Constants.mRelationalOperators),
		new CommandAttrValidationSpec(XmlTag.ATTR_V2,
						false,
						CommandAttrValueSyntax.DEREFNAME_OR_LITERAL,
					null, null, null),
	};

	/**
	 * In mIFAttrSpecs, V1 is flagged true and OP and V2 false, and OP's spec also carries
	 * Constants.mRelationalOperators; execute then accepts either V1 alone or a full V1 OP V2
	 * comparison.
	 */
	private final transient CommandImplementation mCommandIF = new CommandImplementation(mIFAttrSpecs)
	{
		public boolean childSupported(XmlToken t)
				throws CaseOutsideSwitchException, NestedElseTagException
		{
			if (t.tag() == XmlTag.TAG_ELSE)
			{
				throw new NestedElseTagException();
			}
			else if (t.tag() == XmlTag.TAG_CASE)
			{
				throw new CaseOutsideSwitchException();
			}

			return true;
		}

		// Runs the IF body, or the ELSE body when the condition is false and an ELSE exists, and
		// returns that body's exit type.
		public ExitType execute(XmlTokenBlock tb)
				throws BadTokenException, CantCreateTokenizerException,
				CantGetCapabilitiesException, CaseOutsideSwitchException,
				CreateOfPredefVarException, DivideByZeroException,
				DuplicateFunctionException, ElseOutsideIfException,
				ExtraneousEndTagException, FunctionEndWithoutStartException,
				FunctionNotResolvedException, FunctionStartWithoutEndException,
				InvalidNameException, MissingCaseEndTagException,
				MissingElseEndTagException, MissingEndTagException,
				MissingFuncNameException, MissingOpException,
				MissingRequiredAttributeException,
				MissingScriptNameException, MissingScriptProtoException,
				MissingScriptTypeException, MissingScriptVerException,
				MissingV2Exception, MultipleElseBlocksException,
				NestedCaseTagException, NestedElseTagException,
				NestedScriptFoundException, NonCaseNestedInSwitchException,
				ScriptNameTooLongException,
				WriteToNonExistentScriptVarException,
				WriteToReadOnlyVarException, XmlValidationErrorException,
				InterruptedException
		{
			// tb.next() yields the IF start tag, whose attributes hold the condition.
			Hashtable attrs = tb.next().attributes();

			String v1 = (String) attrs.get(XmlTag.ATTR_V1);
			String op = (String) attrs.get(XmlTag.ATTR_OP);
			String v2 = (String) attrs.get(XmlTag.ATTR_V2);

			// OP and V2 must be both present or both absent; with neither, conditionIsTrue
			// receives only V1.
			if ((op != null) && (v2 == null))
			{
				throw new MissingV2Exception();
			}

			if ((op == null) && (v2 != null))
			{
				throw new MissingOpException();
			}

			// Drops the IF start and end tags: for a block spanning indexes 10..20 the body is
			// 11..19.
			XmlTokenBlock curBlock =
					tb.subBlock(tb.start() + 1, tb.end() - 1);

			XmlTokenBlock elseBlock = null;
			// Only an ELSE at the body's own nesting level counts; an ELSE inside a nested IF
			// belongs to that IF.
			int elseOff = curBlock.findZeroLevelStartTag(XmlTag.TAG_ELSE, curBlock.start());

			if (elseOff >= 0)
			{
				// findMatchingEndTag works from the block's next index, so the cursor is placed on
				// the ELSE start tag first.
				curBlock.setNextIndex(elseOff);

				int ei = curBlock.findMatchingEndTag();

				if (ei < 0)
				{
					throw new MissingElseEndTagException();
				}

				// Searching from just after the ELSE end tag rejects a second ELSE at the same
				// level.
				int ei2 = curBlock.findZeroLevelStartTag(XmlTag.TAG_ELSE, ei + 1);

				if (ei2 >= 0)
				{
					throw new MultipleElseBlocksException();
				}

				// Example: body 11..19 with ELSE at 15 and its end tag at 18 gives an ELSE body of
				// 16..17 and a THEN part of 11..14, ending just before the ELSE start tag.
				elseBlock =
						curBlock.subBlock(elseOff + 1, ei - 1);

				curBlock =
						tb.subBlock(curBlock.start(), elseOff - 1);
			}

			ExitType exitType = ExitType.NORMAL;

			// When the condition is false and there is no ELSE, nothing runs and NORMAL is
			// returned.
			if (mCmdInterface.conditionIsTrue(v1, op, v2))
			{
				// Resets the chosen block's cursor so execution begins at its first token.
				curBlock.moveToStart();
				exitType = mCmdInterface.executeBlock(curBlock);
			}
			else if (elseBlock != null)
			{
				elseBlock.moveToStart();
				exitType = mCmdInterface.executeBlock(elseBlock);
			}

			// Any other signal, such as EXITSWITCH, is returned unchanged to the enclosing
			// command.
			return ((exitType != ExitType.EXITIF) ? exitType : ExitType.NORMAL);
		}
	};

	/**
	 * ELSE bodies run only through the enclosing IF's sub-block, so executing an ELSE tag directly
	 * throws IllegalArgumentException.
	 */
	private final transient CommandImplementation mCommandELSE = new CommandImplementation((CommandAttrValidationSpec[]) null)
	{
		public ExitType execute(XmlTokenBlock tb)
		{
			throw (new IllegalArgumentException());
		}
	};

	/**
	 * Only returns a signal; IF converts it into NORMAL, so it goes no further than the nearest IF
	 * that gets it back.
	 */
	private final transient CommandImplementation mCommandEXITIF = new CommandImplementation((CommandAttrValidationSpec[]) null)
	{
		public ExitType execute(XmlTokenBlock tb)
		{
			return (ExitType.EXITIF);
		}
	};

	private final transient CommandAttrValidationSpec[] mSWITCHAttrSpecs = {
		new CommandAttrValidationSpec(XmlTag.ATTR_VAL,
						true,
						CommandAttrValueSyntax.DEREFNAME_OR_LITERAL,
					null, null, null),
	};

	/**
	 * The VAL attribute, flagged true in mSWITCHAttrSpecs, is compared against each CASE in order.
	 */
	private final transient CommandImplementation mCommandSWITCH = new CommandImplementation(mSWITCHAttrSpecs)
	{
		public boolean childSupported(XmlToken t)
				throws ElseOutsideIfException, NestedCaseTagException
		{
			if (t.tag() == XmlTag.TAG_CASE)
			{
				throw new NestedCaseTagException();
			}
			else if (t.tag() == XmlTag.TAG_ELSE)
			{
				throw new ElseOutsideIfException();
			}

			return true;
		}

		// Runs the body of the first matching CASE, then falls through to each later CASE body
		// until one returns EXITSWITCH, which becomes NORMAL, or another non-NORMAL exit, which is
		// returned as is.
		public ExitType execute(XmlTokenBlock tb)
				throws BadTokenException, CantCreateTokenizerException,
				CantGetCapabilitiesException, CaseOutsideSwitchException,
				CreateOfPredefVarException, DivideByZeroException,
				DuplicateFunctionException, ElseOutsideIfException,
				ExtraneousEndTagException, FunctionEndWithoutStartException,
				FunctionNotResolvedException, FunctionStartWithoutEndException,
				InvalidNameException, MissingCaseEndTagException,
				MissingElseEndTagException, MissingEndTagException,
				MissingFuncNameException, MissingOpException,
				MissingRequiredAttributeException,
				MissingScriptNameException, MissingScriptProtoException,
				MissingScriptTypeException, MissingScriptVerException,
				MissingV2Exception, MultipleElseBlocksException,
				NestedCaseTagException, NestedElseTagException,
				NestedScriptFoundException, NonCaseNestedInSwitchException,
				ScriptNameTooLongException,
				WriteToNonExistentScriptVarException,
				WriteToReadOnlyVarException, XmlValidationErrorException,
				InterruptedException
		{
			Hashtable attrs = tb.next().attributes();

			// Get attributes
			String val = (String) attrs.get(XmlTag.ATTR_VAL);

			// Get subBlock inside switch tag
			XmlTokenBlock switchBlock = tb.subBlock(tb.start() + 1,
								tb.end() - 1);

			// Get all of the switch statements
			Vector cases = buildCases(val, switchBlock);

			ExitType exitType = ExitType.NORMAL;
			// Once a case matches, foundCase stays true, so every later case runs without its
			// condition being evaluated.
			boolean foundCase = false;
			// Index of the case whose block runs for the current position; it stays -1 until a
			// case matches.
			int firstFailCase = -1;

			// Search through the each case for a match
			for (int i = 0; i < cases.size(); i++)
			{
				CaseEntry curCase = (CaseEntry) cases.elementAt(i);

				// If still looking for a match:
				//	-If there is a match for this case, mark this case
				//	 as a match
				//	-If a previous case already matched, this case
				//	 matches as well (fall through)
				if (foundCase
						|| mCmdInterface.conditionIsTrue(curCase.mV1,
									curCase.mOp,
									curCase.mV2))
				{
					foundCase = true;
				}
				else
				{
					foundCase = false;
				}

				// Found a case, execute it
				if (foundCase)
				{
					XmlTokenBlock curBlock;

					// If the case contains code, execute it.
					// If there the case does not contain code and
					// there is not a fail case yet, set the fail case
					// to the next case that contains code.
					//
					// This is to allow for cases to "fall through".
					if ((curCase.mBlock != null)
							|| (firstFailCase >= i))
					{
						// A case with a block runs its own block. Example: three cases with case 1
						// matching and no EXITSWITCH: i=0 runs nothing, i=1 sets firstFailCase=1
						// and runs block 1, i=2 falls through and runs block 2.
						firstFailCase = i;
					}
					else
					{
						// For a case without a block, the scan starts at i and takes the first
						// case from there that has one; if none has, firstFailCase stays below i
						// and nothing runs.
						for (int j = i; j < cases.size(); j++)
						{
							if (((CaseEntry) cases.elementAt(j)).mBlock != null)
							{
								firstFailCase = j;
								break;
							}
						}
					}

					// If a case was found with code or a previous case was
					// found with code, execute it.
					if (firstFailCase >= i)
					{
						curBlock = ((CaseEntry) cases.elementAt(firstFailCase)).mBlock;

						exitType = mCmdInterface.executeBlock(curBlock);

						// If the execution can continue, continue searching
						// for a case match.  Otherwise, BREAK out of loop
						// and return to outer-execution level.
						//
						if (exitType == ExitType.EXITSWITCH)
						{
							// EXITSWITCH ends only this SWITCH; any other non-NORMAL signal, such
							// as EXITIF, also stops the loop and is returned outward.
							exitType = ExitType.NORMAL;
							break;
						}
						else if (exitType != ExitType.NORMAL)
						{
							break;
						}
					}
				}
			}

			// Release the case entries
			cases.clear();

			// With no matching case the result is NORMAL.
			return (exitType);
		}
	};

	/**
	 * CASE bodies run only through SWITCH, which builds them in buildCases; executing a CASE tag
	 * directly throws IllegalArgumentException.
	 */
	private final transient CommandImplementation mCommandCASE = new CommandImplementation((CommandAttrValidationSpec[]) null)
	{
		public ExitType execute(XmlTokenBlock tb)
		{
			throw (new IllegalArgumentException());
		}
	};

	/**
	 * Tells the enclosing SWITCH to stop falling through; SWITCH turns this into NORMAL.
	 */
	private final transient CommandImplementation mCommandEXITSWITCH = new CommandImplementation((CommandAttrValidationSpec[]) null)
	{
		public ExitType execute(XmlTokenBlock tb)
		{
			return (ExitType.EXITSWITCH);
		}
	};

	/**
	 * Builds a new mCommandMap keyed by tag that holds the six conditional implementations.
	 */
	public CommandGroupConditionals(CommandInterface commandInterface,
				InterpreterEventInterface eventInterface,
				VariableManager varMgr,
				CommandAttrValueManager valMgr)
	{
		super(commandInterface, eventInterface, varMgr, valMgr);

		mCommandMap = new Hashtable();

		mCommandMap.put(XmlTag.TAG_IF,
				mCommandIF);
		mCommandMap.put(XmlTag.TAG_ELSE,
				mCommandELSE);
		mCommandMap.put(XmlTag.TAG_EXITIF,
				mCommandEXITIF);
		mCommandMap.put(XmlTag.TAG_SWITCH,
				mCommandSWITCH);
		mCommandMap.put(XmlTag.TAG_CASE,
				mCommandCASE);
		mCommandMap.put(XmlTag.TAG_EXITSWITCH,
				mCommandEXITSWITCH);
	}

	/**
	 * Splits the SWITCH body into one CaseEntry per top-level CASE, in order. It advances
	 * switchBlock's own cursor, leaving it after the last CASE; a body with no tokens yields an
	 * empty Vector.
	 */
	final Vector buildCases(String val, XmlTokenBlock switchBlock)
			throws InvalidNameException, MissingCaseEndTagException,
			MissingFuncNameException,
			NestedCaseTagException, NonCaseNestedInSwitchException,
			XmlValidationErrorException
	{
		Vector cases = new Vector();

		// Move through each case until:
		//	- an error occurs
		//	- there are no more cases to process
		while (switchBlock.hasNext())
		{
			// The cursor stays on the CASE start tag, which findMatchingEndTag and nextIndex below
			// rely on.
			XmlToken curToken = switchBlock.peekNext();

			// Any token at this level other than a CASE start tag is rejected, whatever its type
			// or tag.
			if ((curToken.type() != XmlTokenType.START_TAG)
					|| (curToken.tag() != XmlTag.TAG_CASE))
			{
				throw (new NonCaseNestedInSwitchException());
			}
			Hashtable caseAttrs = curToken.attributes();

			// Get case attributes:
			// If value not specified, use switch V1
			String op = (String) caseAttrs.get(XmlTag.ATTR_OP);
			if (op == null)
			{
				// A CASE without OP compares with EQ.
				op = "EQ";
			}

			String case_val = (String) caseAttrs.get(XmlTag.ATTR_VAL);
			if (case_val == null)
			{
				// Without VAL, the case compares the switch value with itself.
				case_val = val;
			}
			else
			{
				// Only an explicit case value is syntax-checked here; the inherited switch value
				// is not rechecked.
				mValMgr.validateValueSyntax(case_val, 
						CommandAttrValueSyntax.DEREFNAME_OR_LITERAL);
			}

			// curCase is the same object as switchBlock, so setNextIndex below moves the outer
			// loop forward.
			XmlTokenBlock curCase = switchBlock;

			// Get code associated with case
			int endIndex = curCase.findMatchingEndTag();

			if (endIndex < 0)
			{
				throw new MissingCaseEndTagException();
			}

			// nextIndex is still the CASE start tag, so the body runs from after it to before its
			// end tag; start 4 and end 9 give a body of 5..8.
			int curIndex = curCase.nextIndex();

			XmlTokenBlock caseBlock = curCase.subBlock(curIndex + 1,
								endIndex - 1);

			// Trying to nest case
			if (caseBlock.findZeroLevelStartTag(XmlTag.TAG_CASE, caseBlock.start()) >= 0)
			{
				// Only CASE tags at the case body's top level are rejected here.
				throw new NestedCaseTagException();
			}

			// V1 is the switch value and V2 the case value, so conditionIsTrue evaluates switch OP
			// case.
			cases.add(new CaseEntry(val, op, case_val, caseBlock));

			// Move past case
			curCase.setNextIndex(endIndex + 1);
		}

		return (cases);
	}

	/**
	 * Holds a case condition and its block.
	 */
	static final class CaseEntry
	{
		/**
		 * Fields are fixed at construction: mV1 is the switch value, mOp the operator, mV2 the
		 * case value and mBlock the case body.
		 */
		public final transient String mV1;
		public final transient String mOp;
		public final transient String mV2;
		public final transient XmlTokenBlock mBlock;

		public CaseEntry(String v1, String op, String v2,
				XmlTokenBlock block)
		{
			mV1 = v1;
			mOp = op;
			mV2 = v2;
			mBlock = block;
		}
	}
}
