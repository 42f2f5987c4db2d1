package com.telnedex.lib.interpreter;

import com.telnedex.lib.http.HTTPManager;
import com.telnedex.lib.interpreter.InterpreterExceptions.*;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Vector;

/**
 * This is the class which implements the CommandInterface that is passed to the command handlers
 * to call back in to the system.
 */
final class CommandInterfaceImp implements CommandInterface {
    /** Interpreter instance. */
    final Interpreter interpreter;

    /**
     * Constructor.
     */
    CommandInterfaceImp(final Interpreter engine) {
        interpreter = engine;
    }

    /**
     * Validate and check the outcome of the relational operation on the specified operands.
     *
     * @param[in] firstOperand The first operand.
     * @param[in] operator Operator.
     * @param[in] secondOperand The second operand.  Note that if the operator is null,
     *            then this operand must also be null.
     * @return  Outcome of this expression.
     */
    public final boolean conditionIsTrue(final String firstOperand, final String operator,
                                         final String secondOperand) {
        // If the first operand is null or if the operator is given and the second operand is not
        // or the operator is not given but the second operand is, then this is an illegal
        // conditional.
        if (firstOperand == null || operator != null && secondOperand == null || operator == null &&
                secondOperand != null)
            throw new IllegalArgumentException();

        // Starts true; each case below only switches it to false.
        boolean result = true;

        // Extract the future comparison values.
        final String lhstr = interpreter.mValMgr.getValue(firstOperand, true);

        // If the operator is null then this is a simple 1/0/true/false conditional, so just
        // evaluate the first operand. If the result is false or zero then the result is false
        // otherwise it is true.
        if (operator == null) {
            // Only "0" and the empty string are false; "00" or "false" count as true.
            if (lhstr.equals("0") || lhstr.equals(""))
                result = false;
        } else {
            // Extract the second value.
            final String rhstr = interpreter.mValMgr.getValue(secondOperand, true);

            // Try to convert each value to integers.
            int lhint = 0;
            int rhint = 0;

            boolean isIntegral = true;

            // Integer comparison is used only if both sides parse as int. E.g. "10" > "9"
            // numerically, but "10" < "9a" as strings. Values outside int range fall back to
            // string comparison.
            try {
                lhint = Integer.parseInt(lhstr);
                rhint = Integer.parseInt(rhstr);
            } catch (NumberFormatException e) {
                isIntegral = false;
            }

            // See what kind of operator we are dealing with.
            int i = interpreter.mArrays.binarySearch(Constants.mRelationalOperators, operator);

            if (isIntegral) {
                // If we converted each side to integers then perform integral comparison.
                switch (i) {
                case 0: // Equal to
                    if (lhint != rhint)
                        result = false;
                    break;

                case 1: // Greater than
                    if (lhint <= rhint)
                        result = false;
                    break;

                case 2: // Greater than or equal to
                    if (lhint < rhint)
                        result = false;
                    break;

                case 3: // Less than
                    if (lhint >= rhint)
                        result = false;
                    break;

                case 4: // Less than or equal to
                    if (lhint > rhint)
                        result = false;
                    break;

                case 5: // Not equal to
                    if (lhint == rhint)
                        result = false;
                    break;

                default:
                    throw new IllegalArgumentException();
                }
            } else {
                // Perform string comparison.
                int rc = lhstr.compareTo(rhstr);

                switch (i) {
                case 0: // Equal to
                    if (rc != 0)
                        result = false;
                    break;

                case 1: // Greater than
                    if (rc <= 0)
                        result = false;
                    break;

                case 2: // Greater than or equal to
                    if (rc < 0)
                        result = false;
                    break;

                case 3: // Less than
                    if (rc >= 0)
                        result = false;
                    break;

                case 4: // Less than or equal to
                    if (rc > 0)
                        result = false;
                    break;

                case 5: // Not equal to
                    if (rc == 0)
                        result = false;
                    break;

                default:
                    throw new IllegalArgumentException();
                }
            }
        }

        return result;
    }

    /**
     * Execute a block of tokens.
     *
     * @param[in] tokenBlock The block to execute.
     * @return  Type of exit from the block.
     */
    public final ExitType executeBlock(final XmlTokenBlock tokenBlock)
        throws BadTokenException, CantCreateTokenizerException, CantGetCapabilitiesException,
               CaseOutsideSwitchException, CreateOfPredefVarException, DivideByZeroException,
               DuplicateFunctionException, ElseOutsideIfException, ExtraneousEndTagException,
               FunctionEndWithoutStartException, FunctionNotResolvedException,
               FunctionStartWithoutEndException, InvalidNameException, MissingCaseEndTagException,
               MissingElseEndTagException, MissingEndTagException, MissingFuncNameException,
               MissingOpException, MissingRequiredAttributeException, MissingScriptNameException,
               MissingScriptProtoException, MissingScriptTypeException, MissingScriptVerException,
               MissingV2Exception, MultipleElseBlocksException, NestedCaseTagException,
               NestedElseTagException, NestedScriptFoundException, NonCaseNestedInSwitchException,
               ScriptNameTooLongException, WriteToNonExistentScriptVarException,
               WriteToReadOnlyVarException, XmlValidationErrorException, InterruptedException {
        ExitType r = ExitType.NORMAL;

        // While we have more tokens, continue executing.
        while (tokenBlock.hasNext()) {
            // Each pass takes one command, from its start token through its matching end tag.
            final int startIdx = tokenBlock.nextIndex();
            final int endIdx = tokenBlock.findMatchingEndTag();

            // A negative index means the command has no matching end tag.
            if (endIdx >= 0) {
                final XmlTokenBlock block = tokenBlock.subBlock(startIdx, endIdx);

                // Execute this token.
                r = interpreter.executeCommand(block);

                // Set the next index of the main block to move past the subblock.
                tokenBlock.setNextIndex(endIdx + 1);

                // If the result of the execution was other than normally exit now.
                if (r != ExitType.NORMAL)
                    break;
            } else {
                throw new MissingEndTagException();
            }
        }

        return r;
    }

    /**
     * Execute a script function.
     *
     * @param[in] scriptName The THIS script name.  If the function does not exist in this
     *            script then the default functions are searched.
     * @param[in] functionName The name of the function to execute.
     * @return  Return code from the function execution.
     */
    public final ExitType executeFunction(final String scriptName, final String functionName)
        throws BadTokenException, CantCreateTokenizerException, CantGetCapabilitiesException,
               CaseOutsideSwitchException, CreateOfPredefVarException, DivideByZeroException,
               DuplicateFunctionException, ElseOutsideIfException, ExtraneousEndTagException,
               FunctionEndWithoutStartException, FunctionNotResolvedException,
               FunctionStartWithoutEndException, InvalidNameException, MissingCaseEndTagException,
               MissingElseEndTagException, MissingEndTagException, MissingFuncNameException,
               MissingOpException, MissingRequiredAttributeException, MissingScriptNameException,
               MissingScriptProtoException, MissingScriptTypeException, MissingScriptVerException,
               MissingV2Exception, MultipleElseBlocksException, NestedCaseTagException,
               NestedElseTagException, NestedScriptFoundException, NonCaseNestedInSwitchException,
               ScriptNameTooLongException, WriteToNonExistentScriptVarException,
               WriteToReadOnlyVarException, XmlValidationErrorException, InterruptedException {
        // If a script name override was supplied, save the current script name and make the
        // supplied name the current one.
        String originalScriptName = null;

        if (scriptName != null) {
            // The previous name is saved so calls into another script can switch to it and switch
            // back afterwards.
            originalScriptName = new String(interpreter.mCurrentScriptName);
            interpreter.mCurrentScriptName = new String(scriptName);
        }

        // Try to resolve the function.  This may involve loading a script file and updating the
        // internal function table.
        final Vector function = interpreter.resolveFunction(scriptName, functionName);

        // If we were unable to resolve the function call then return an appropriate error.
        if (function == null) {
            // With a null scriptName the message reads "null.<function>".
            throw new FunctionNotResolvedException(scriptName + "." + functionName);
        }

        // The function was resolved so execute all of the code for this function within one big
        // block.
        ExitType r = ExitType.NORMAL;

        // If the function contains something to execute, then execute it but if empty ignore it.
        if (!function.isEmpty()) {
            // Bounds are inclusive: 5 tokens give indices 0..4.
            r = executeBlock(new XmlTokenBlock(function, 0, function.size() - 1));
        }
        
        // If the return type of the function execution was a RETURN, then it has been
        // handled normally.
        if (r == ExitType.RETURN) {
            // RETURN ends only this function; the caller continues normally.
            r = ExitType.NORMAL;
        }

        // If a script name override was supplied then the script name was changed during the
        // call and now we are finished with the call so restore the original script name.
        if (originalScriptName != null) {
            // Restored only when execution returns normally; if an exception propagates, the
            // switched name stays in place.
            interpreter.mCurrentScriptName = new String(originalScriptName);
        }

        // Return the function return code.
        return r;
    }

    /**
     * Get HTTP manager.
     *
     * @return HTTP manager.
     */
    public final HTTPManager getHttpManager() {
        return interpreter.mHTTPManager;
    }
}
