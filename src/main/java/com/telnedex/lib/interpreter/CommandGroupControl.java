/*
 * Implements the interpreter's flow-control commands: jump, call, return and exit. The constructor
 * registers one CommandImplementation per tag in mCommandMap, and each implementation is built
 * with an array of attribute validation specs. JUMP and CALL both go through invokeFunction, which
 * resolves the "to" attribute, splits off an optional script prefix at the first dot and hands
 * both names to the command interface. JUMP differs from CALL only in turning a NORMAL result into
 * JUMP. RETURN and EXIT copy their optional code and msg attributes into predefined script
 * variables through setFunctionExitVars, then report RETURN or EXIT.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.interpreter.InterpreterExceptions.*;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

/**
 * mCommandMap is not declared here, so it comes from CommandGroup; this class only fills it with
 * four entries.
 */
public final class CommandGroupControl
    extends CommandGroup
{
    /**
     * The command fields below are instance initializers, which run after super() returns and
     * before the constructor body, so they are already built when the map is filled.
     */
    public CommandGroupControl(
        final CommandInterface cmdInterface,
        final InterpreterEventInterface eventInterface,
        final VariableManager varMgr,
        final CommandAttrValueManager valMgr)
    {
        super(cmdInterface, eventInterface, varMgr, valMgr);

        // Hashtable rejects null values, so each put relies on the matching command field having
        // been initialized first.
        mCommandMap = new Hashtable();
        mCommandMap.put(XmlTag.TAG_JUMP, mCommandJUMP);
        mCommandMap.put(XmlTag.TAG_CALL, mCommandCALL);
        mCommandMap.put(XmlTag.TAG_RETURN, mCommandRETURN);
        mCommandMap.put(XmlTag.TAG_EXIT, mCommandEXIT);
    }

    /**
     * JUMP and CALL share this single spec: one "to" attribute whose value must have
     * function-reference syntax. The true flag sets it apart from the false used for the optional
     * code and msg specs below, and the last three arguments are left null.
     */
    private final transient CommandAttrValidationSpec[] mJUMPCALLAttrSpecs = {
        new CommandAttrValidationSpec(
            XmlTag.ATTR_TO,
            true,
            CommandAttrValueSyntax.FUNCTION_REFERENCE,
            null,
            null,
            null),
    };

    /**
     * JUMP runs the target function exactly as CALL does and differs only in the status it
     * reports.
     */
    private final transient CommandImplementation mCommandJUMP =
        new CommandImplementation(mJUMPCALLAttrSpecs)
        {
            // The command's own token is taken as the next token of the block, and its attributes
            // supply the "to" reference.
            public ExitType execute(XmlTokenBlock tokenBlock)
                throws BadTokenException,
                       CantCreateTokenizerException,
                       CantGetCapabilitiesException,
                       CaseOutsideSwitchException,
                       CreateOfPredefVarException,
                       DivideByZeroException,
                       DuplicateFunctionException,
                       ElseOutsideIfException,
                       ExtraneousEndTagException,
                       FunctionEndWithoutStartException,
                       FunctionNotResolvedException,
                       FunctionStartWithoutEndException,
                       InvalidNameException,
                       MissingCaseEndTagException,
                       MissingElseEndTagException,
                       MissingEndTagException,
                       MissingFuncNameException,
                       MissingOpException,
                       MissingRequiredAttributeException,
                       MissingScriptNameException,
                       MissingScriptProtoException,
                       MissingScriptTypeException,
                       MissingScriptVerException,
                       MissingV2Exception,
                       MultipleElseBlocksException,
                       NestedCaseTagException,
                       NestedElseTagException,
                       NestedScriptFoundException,
                       NonCaseNestedInSwitchException,
                       ScriptNameTooLongException,
                       WriteToNonExistentScriptVarException,
                       WriteToReadOnlyVarException,
                       XmlValidationErrorException,
                       InterruptedException
            {
                // Jump to (i.e., invoke) function "to"
                //
                ExitType status = invokeFunction(tokenBlock.next());
                // Only a NORMAL finish is rewritten, so JUMP's result differs from CALL's; any
                // other status, such as RETURN or EXIT from inside the target, passes through
                // unchanged.
                if (status == ExitType.NORMAL)
                {
                    status = ExitType.JUMP;
                }
                return status;
            }
        };// end JUMP

    /**
     * Uses the same spec array as JUMP, so the same "to" attribute is checked for both commands.
     */
    private final transient CommandImplementation mCommandCALL =
        new CommandImplementation(mJUMPCALLAttrSpecs)
        {
            // CALL returns the target function's status exactly as invokeFunction gives it, NORMAL
            // included.
            public ExitType execute(XmlTokenBlock tokenBlock)
                throws BadTokenException,
                       CantCreateTokenizerException,
                       CantGetCapabilitiesException,
                       CaseOutsideSwitchException,
                       CreateOfPredefVarException,
                       DivideByZeroException,
                       DuplicateFunctionException,
                       ElseOutsideIfException,
                       ExtraneousEndTagException,
                       FunctionEndWithoutStartException,
                       FunctionNotResolvedException,
                       FunctionStartWithoutEndException,
                       InvalidNameException,
                       MissingCaseEndTagException,
                       MissingElseEndTagException,
                       MissingEndTagException,
                       MissingFuncNameException,
                       MissingOpException,
                       MissingRequiredAttributeException,
                       MissingScriptNameException,
                       MissingScriptProtoException,
                       MissingScriptTypeException,
                       MissingScriptVerException,
                       MissingV2Exception,
                       MultipleElseBlocksException,
                       NestedCaseTagException,
                       NestedElseTagException,
                       NestedScriptFoundException,
                       NonCaseNestedInSwitchException,
                       ScriptNameTooLongException,
                       WriteToNonExistentScriptVarException,
                       WriteToReadOnlyVarException,
                       XmlValidationErrorException,
                       InterruptedException
            {
                // Call function "to"
                //
                return invokeFunction(tokenBlock.next());
            }
        };// end CALL

    /**
     * Both attributes are optional: code takes a dereferenced name or a literal integer, and msg
     * takes a dereferenced name or any literal.
     */
    private final transient CommandAttrValidationSpec[] mRETURNEXITAttrSpecs = {
        new CommandAttrValidationSpec(
            XmlTag.ATTR_CODE,
            false,
            CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT,
            null,
            null,
            null),
        new CommandAttrValidationSpec(
            XmlTag.ATTR_MSG,
            false,
            CommandAttrValueSyntax.DEREFNAME_OR_LITERAL,
            null,
            null,
            null),
    };

    /**
     * RETURN and EXIT share this spec array and the same variable update, and differ only in the
     * ExitType they return.
     */
    private final transient CommandImplementation mCommandRETURN =
        new CommandImplementation(mRETURNEXITAttrSpecs)
        {
            // Declares no checked exceptions, so nothing called here may throw one.
            public ExitType execute(final XmlTokenBlock tokenBlock)
            {
                // The exit variables are written before the status is returned, so they already
                // hold the new values when the RETURN status reaches the caller.
                setFunctionExitVars(tokenBlock.next().attributes());
                return ExitType.RETURN;
            }
        };

    private final transient CommandImplementation mCommandEXIT =
        new CommandImplementation(mRETURNEXITAttrSpecs)
        {
            // Same as RETURN except for the reported status.
            public ExitType execute(final XmlTokenBlock tokenBlock)
            {
                // If neither attribute is present, ERRCODE and ERRMESSAGE keep their previous
                // values.
                setFunctionExitVars(tokenBlock.next().attributes());
                return ExitType.EXIT;
            }
        };


    /**
     * Resolves the function reference in the token's <code>to</code>
     * attribute, splits off an optional script name before the first dot,
     * and executes that function.
     * @param functionToken token whose attributes hold the function reference
     * @return exit type returned by the executed function
     */
    final ExitType invokeFunction(final XmlToken functionToken)
        throws BadTokenException,
               CantCreateTokenizerException,
               CantGetCapabilitiesException,
               CaseOutsideSwitchException,
               CreateOfPredefVarException,
               DivideByZeroException,
               DuplicateFunctionException,
               ElseOutsideIfException,
               ExtraneousEndTagException,
               FunctionEndWithoutStartException,
               FunctionNotResolvedException,
               FunctionStartWithoutEndException,
               InvalidNameException,
               MissingCaseEndTagException,
               MissingElseEndTagException,
               MissingEndTagException,
               MissingFuncNameException,
               MissingOpException,
               MissingRequiredAttributeException,
               MissingScriptNameException,
               MissingScriptProtoException,
               MissingScriptTypeException,
               MissingScriptVerException,
               MissingV2Exception,
               MultipleElseBlocksException,
               NestedCaseTagException,
               NestedElseTagException,
               NestedScriptFoundException,
               NonCaseNestedInSwitchException,
               ScriptNameTooLongException,
               WriteToNonExistentScriptVarException,
               WriteToReadOnlyVarException,
               XmlValidationErrorException,
               InterruptedException
    {
        // Attributes of the command token, keyed by XmlTag attribute names.
        final Hashtable htable = functionToken.attributes();

        // Get and resolve reference to function "to"
        //
        final String fullFuncName = mValMgr.getValue((String)htable.get(XmlTag.ATTR_TO), true);

        // Parse function name
        //
        String scriptName = null;
        // With no dot, the whole resolved reference is the function name and scriptName stays
        // null.
        String function = fullFuncName;
        // Only the first dot counts: "lib.init" gives script "lib" and function "init", while
        // "a.b.c" gives script "a" and function "b.c".
        final int dotPosition = function.indexOf('.');
        // A dot at index 0 is handled apart, because substring(0, 0) would give an empty script
        // name rather than null.
        if (dotPosition > 0)
        {
            // Name has dot but not in first char position
            //
            scriptName = function.substring(0, dotPosition);
            // A trailing dot, as in "lib.", leaves function as the empty string.
            function = function.substring(dotPosition + 1, function.length());
        }
        else if (dotPosition == 0)
        {
            // Leading dot: no script name given
            //
            function = function.substring(dotPosition + 1, function.length());
        }

        // Now execute the function
        //
        return mCmdInterface.executeFunction(scriptName, function);
    }

    /**
     * This function updates ERRCODE and ERRMESSAGE, as appropriate, with the
     * specified <code>code</code> and/or <code>msg</code>.
     * @param attributes attribute list containing corresponding code and msg
     *                   attributes, if any
     */
    final void setFunctionExitVars(final Hashtable attributes)
    {
        // These are raw attribute strings; a null means the attribute was absent from the tag.
        final String code = (String)attributes.get(XmlTag.ATTR_CODE);
        final String msg = (String)attributes.get(XmlTag.ATTR_MSG);

        // Set ERRCODE, if appropriate
        //
        if (code != null)
        {
            // The code text is resolved through the value manager before it is stored, so a
            // dereferenced name stores its current value rather than the name itself.
            mVarMgr.setScriptVar(
                XmlTag.PREDEF_SVAR__ERRCODE.toString(),
                mValMgr.getValue(code, true));
        }

        // Set ERRMESSAGE, if appropriate
        //
        if (msg != null)
        {
            // The message is set independently of the code, so a tag may update either variable
            // alone.
            mVarMgr.setScriptVar(
                XmlTag.PREDEF_SVAR__ERRMESSAGE.toString(),
                mValMgr.getValue(msg, true));
        }
    }
}
