package com.telnedex.lib.interpreter;

import com.telnedex.lib.http.HTTPManager;
import com.telnedex.lib.interpreter.InterpreterExceptions.*;
import com.telnedex.lib.xml.XmlTokenBlock;

/**
 * Provides the interface for executing scripts.
 */
public interface CommandInterface
{
	/**
	 * Executes the given function name with the given function parameter
	 * @param func_name Contains the initial value of the function name
	 * @param param_name Contains the initial value of the parameters
	 * @return Exit info, specifically normal exit, return or exit
	 */
	ExitType executeFunction(String func_name, String param_name)
			throws BadTokenException, CantCreateTokenizerException,
				   CantGetCapabilitiesException, CaseOutsideSwitchException,
				   CreateOfPredefVarException, DivideByZeroException,
				   DuplicateFunctionException, ElseOutsideIfException,
				   ExtraneousEndTagException, FunctionEndWithoutStartException,
				   FunctionNotResolvedException,
				   FunctionStartWithoutEndException, InterruptedException,
				   InvalidNameException, MissingCaseEndTagException,
				   MissingElseEndTagException, MissingEndTagException,
				   MissingFuncNameException, MissingOpException,
				   MissingRequiredAttributeException,
				   MissingScriptNameException, MissingScriptProtoException,
				   MissingScriptTypeException, MissingScriptVerException,
				   MissingV2Exception, MultipleElseBlocksException,
				   NestedCaseTagException, NestedElseTagException,
				   NestedScriptFoundException,
				   NonCaseNestedInSwitchException,
				   ScriptNameTooLongException,
				   WriteToNonExistentScriptVarException,
				   WriteToReadOnlyVarException, XmlValidationErrorException;

	/**
	 * Executes the given block directly.
	 * @param block Block to be executed
	 * @return Exit info, specifically normal exit, return or exit
	 */
	ExitType executeBlock(XmlTokenBlock block)
			throws BadTokenException, CantCreateTokenizerException,
				   CantGetCapabilitiesException, CaseOutsideSwitchException,
				   CreateOfPredefVarException, DivideByZeroException,
				   DuplicateFunctionException, ElseOutsideIfException,
				   ExtraneousEndTagException, FunctionEndWithoutStartException,
				   FunctionNotResolvedException,
				   FunctionStartWithoutEndException, InterruptedException,
				   InvalidNameException, MissingCaseEndTagException,
				   MissingElseEndTagException, MissingEndTagException,
				   MissingFuncNameException, MissingOpException,
				   MissingRequiredAttributeException,
				   MissingScriptNameException, MissingScriptProtoException,
				   MissingScriptTypeException, MissingScriptVerException,
				   MissingV2Exception, MultipleElseBlocksException,
				   NestedCaseTagException, NestedElseTagException,
				   NestedScriptFoundException,
				   NonCaseNestedInSwitchException,
				   ScriptNameTooLongException,
				   WriteToNonExistentScriptVarException,
				   WriteToReadOnlyVarException, XmlValidationErrorException;

	/**
	 * Evaluates the given comparison.
	 * @param lval Left-hand side of the comparison, must be an Integer or
	 *               String.
	 * @param rval Right-hand side of the comparison, must be an Integer or
	 *               String.
	 * @param op The type of comparison
	 * @return True if the comparison is true
	 */
	boolean conditionIsTrue(String lval, String rval, String op);

	/**
	 * This return the httpmanager for getting the httpmanager and call.
	 * @return Returns the httpmanager.
	 */
	HTTPManager getHttpManager();
}
