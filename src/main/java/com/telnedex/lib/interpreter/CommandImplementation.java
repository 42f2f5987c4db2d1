package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenBlock;

/**
 * A simple class which represents a command handler.  Generally this will be subclassed to implement some
 * command or small group of commands.  The default implementation provided here is so that commands which
 * are not implemented yet are allowed to parse and complete execution normally.  The behavior of
 * validationSpecs() and childSupported() is implemented here for convenience.
 */
public class CommandImplementation
{
    // The validation specs for this command
    private final transient CommandAttrValidationSpec mValidationSpecs[];
    
    /**
     * The default creator
     *
     * @param validationSpecs The validation specs to use for this command
     */
    public CommandImplementation(CommandAttrValidationSpec validationSpecs[])
    {
        // The array reference is stored, not copied; CommandGroupWiFi shares one spec array
        // between three commands.
        mValidationSpecs = validationSpecs;
    }
    
    /**
     * The default implementation of the execute method, which just completes execution normally.  This way command
     * implementations are not strictly required to exist.
     */
    public ExitType execute (XmlTokenBlock block)  throws InterpreterExceptions.BadTokenException, InterpreterExceptions.CantCreateTokenizerException, InterpreterExceptions.CantGetCapabilitiesException, InterpreterExceptions.CaseOutsideSwitchException, InterpreterExceptions.CreateOfPredefVarException, InterpreterExceptions.DivideByZeroException, InterpreterExceptions.DuplicateFunctionException, InterpreterExceptions.ElseOutsideIfException, InterpreterExceptions.ExtraneousEndTagException, InterpreterExceptions.FunctionEndWithoutStartException, InterpreterExceptions.FunctionNotResolvedException, InterpreterExceptions.FunctionStartWithoutEndException, InterpreterExceptions.InvalidNameException, InterpreterExceptions.MissingCaseEndTagException, InterpreterExceptions.MissingElseEndTagException, InterpreterExceptions.MissingEndTagException, InterpreterExceptions.MissingFuncNameException, InterpreterExceptions.MissingOpException, InterpreterExceptions.MissingRequiredAttributeException, InterpreterExceptions.MissingScriptNameException, InterpreterExceptions.MissingScriptProtoException, InterpreterExceptions.MissingScriptTypeException, InterpreterExceptions.MissingScriptVerException, InterpreterExceptions.MissingV2Exception, InterpreterExceptions.MultipleElseBlocksException, InterpreterExceptions.NestedCaseTagException, InterpreterExceptions.NestedElseTagException, InterpreterExceptions.NestedScriptFoundException, InterpreterExceptions.NonCaseNestedInSwitchException, InterpreterExceptions.ScriptNameTooLongException, InterpreterExceptions.WriteToNonExistentScriptVarException, InterpreterExceptions.WriteToReadOnlyVarException, InterpreterExceptions.XmlValidationErrorException, InterruptedException
    {
        // The default does not advance the token block; it only reports normal completion so
        // unimplemented commands still run.
        return ExitType.NORMAL;
    }
    
    /**
     * The default implementation of the validationSpecs method, which routes the requests to the mValidationSpecs array.
     */
    public CommandAttrValidationSpec[] validationSpecs()
    {
    	// The stored array itself is returned, so any change to it affects every command sharing
    	// it.
    	return mValidationSpecs;
    }
    
    /**
     * The default implementation for childSupported, which simply throws Else and Case exceptions
     * @throws InterpreterExceptions.CaseOutsideSwitchException 
     * @throws InterpreterExceptions.ElseOutsideIfException 
     * @throws InterpreterExceptions.NestedElseTagException 
	 * @throws InterpreterExceptions.NestedCaseTagException 
     */
    public boolean childSupported(XmlToken token)
        throws InterpreterExceptions.NestedElseTagException, InterpreterExceptions.ElseOutsideIfException, InterpreterExceptions.NestedCaseTagException, InterpreterExceptions.CaseOutsideSwitchException
    {
        // ELSE and CASE always throw here; every other child tag is reported as unsupported
        // (false).
        boolean supported = false;
        
        // Validate ELSE, since these should always throw
        if (token.tag() == XmlTag.TAG_ELSE)
        {
            throw new InterpreterExceptions.ElseOutsideIfException ();
        }
        else if (token.tag() == XmlTag.TAG_CASE)
        {
            // A CASE reaching this default is treated as lying outside a SWITCH.
            throw new InterpreterExceptions.CaseOutsideSwitchException ();
        }
        else
        {
            supported = false;
        }
        
        return supported;
    }
}
