/*
 * Builds the miscellaneous command group. Each command object is created with its attribute
 * validation specs and put in the command map under its XML tag, so the interpreter can dispatch
 * PRINT, SLEEP, GET_SECONDS, GETCAP, ISTOKEN, GETTOKEN, STATUS, ASK and TELL. Every command keeps
 * a reference to this group and reads the shared variable and value managers through it when
 * executed, and most of them also read the caller interface. Those shared objects are the
 * constructor arguments handed to the base class.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;

import java.util.Hashtable;

public final class CommandGroupMisc extends CommandGroup {

    public CommandGroupMisc(CommandInterface callerInterface, InterpreterEventInterface eventInterface, VariableManager varManager, CommandAttrValueManager valMgr) {
        super(callerInterface, eventInterface, varManager, valMgr);
        // The field initializers below have already run here. Java runs instance initializers
        // after the super call and before the rest of the constructor body, so each command put in
        // the map is non-null.
        mCommandMap = new Hashtable();
        mCommandMap.put(XmlTag.TAG_PRINT, mCommandPRINT);
        mCommandMap.put(XmlTag.TAG_SLEEP, mCommandSLEEP);
        mCommandMap.put(XmlTag.TAG_GET_SECONDS, mCommandGET_SECONDS);
        mCommandMap.put(XmlTag.TAG_GETCAP, mCommandGETCAP);
        mCommandMap.put(XmlTag.TAG_ISTOKEN, mCommandISTOKEN);
        mCommandMap.put(XmlTag.TAG_GETTOKEN, mCommandGETTOKEN);
        mCommandMap.put(XmlTag.TAG_STATUS, mCommandSTATUS);
        mCommandMap.put(XmlTag.TAG_ASK, mCommandASK);
        mCommandMap.put(XmlTag.TAG_TELL, mCommandTELL);
    }
    
    // PRINT command specification

    private final transient CommandAttrValidationSpec[] mPRINTAttrSpecs = new CommandAttrValidationSpec[] {
        new CommandAttrValidationSpec(XmlTag.ATTR_MSG, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null)
    };
    
    /**
     * This field must stay below mPRINTAttrSpecs, because instance initializers run in textual
     * order and placing it above would hand the command a null spec array. The same ordering holds
     * for each command below. The transient fields are skipped by Java serialization.
     */
    private final transient CommandImplementation mCommandPRINT = new CommandPrint(this, mPRINTAttrSpecs);

    // SLEEP command specification

    private final transient CommandAttrValidationSpec[] mSLEEPAttrSpecs = new CommandAttrValidationSpec[] {
        new CommandAttrValidationSpec(XmlTag.ATTR_TIME, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null)
    };
    
    /**
     * SLEEP's time attribute may be a variable or a literal, and CommandSleep resolves it as a
     * long number of milliseconds.
     */
    private final transient CommandImplementation mCommandSLEEP = new CommandSleep(this, mSLEEPAttrSpecs);

    // GET_SECONDS command specification

    private final transient CommandAttrValidationSpec[] mGET_SECONDSAttrSpecs = new CommandAttrValidationSpec[] {
            new CommandAttrValidationSpec(XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, null, null, null)
    };
        
    /**
     * GET_SECONDS takes only a result name with syntax NAME, which is written to rather than
     * dereferenced.
     */
    private final transient CommandImplementation mCommandGET_SECONDS = new CommandGetSeconds(this, mGET_SECONDSAttrSpecs);

    // GETCAP command specification

    private final transient CommandAttrValidationSpec[] mGETCAPAttrSpecs = new CommandAttrValidationSpec[] {
        new CommandAttrValidationSpec(XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, null, null, null),
        new CommandAttrValidationSpec(XmlTag.ATTR_CAP, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null)
    };
    
    /**
     * GETCAP writes to its result name and dereferences the cap attribute before the lookup.
     */
    private final transient CommandImplementation mCommandGETCAP = new CommandGetCap(this, mGETCAPAttrSpecs);

    // ISTOKEN command specification

    private final transient CommandAttrValidationSpec[] mISTOKENAttrSpecs = new CommandAttrValidationSpec[] {
        new CommandAttrValidationSpec(XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, null, null, null),
        new CommandAttrValidationSpec(XmlTag.ATTR_NAME, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null)
    };
    
    /**
     * ISTOKEN and GETTOKEN share the name attribute, but only ISTOKEN has a result attribute,
     * because GETTOKEN writes to fixed predefined variables.
     */
    private final transient CommandImplementation mCommandISTOKEN = new CommandIsToken(this, mISTOKENAttrSpecs);

    // GETTOKEN command specification

    private final transient CommandAttrValidationSpec[] mGETTOKENAttrSpecs = new CommandAttrValidationSpec[] {
            new CommandAttrValidationSpec(XmlTag.ATTR_NAME, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null)
    };
        
    private final transient CommandImplementation mCommandGETTOKEN = new CommandGetToken(this, mGETTOKENAttrSpecs);

    // STATUS command specification

    private final transient CommandAttrValidationSpec[] mSTATUSAttrSpecs = new CommandAttrValidationSpec[] {
            new CommandAttrValidationSpec(XmlTag.ATTR_CODE, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, null, null, null),
            new CommandAttrValidationSpec(XmlTag.ATTR_MSG, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
    };
        
    /**
     * STATUS has no result attribute, since CommandStatus writes nothing back to script variables.
     */
    private final transient CommandImplementation mCommandSTATUS = new CommandStatus(this, mSTATUSAttrSpecs);

    // ASK command specification

    private final transient CommandAttrValidationSpec[] mASKAttrSpecs = new CommandAttrValidationSpec[] {
            new CommandAttrValidationSpec(XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
            new CommandAttrValidationSpec(XmlTag.ATTR_CODE, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, null, null, null),
            new CommandAttrValidationSpec(XmlTag.ATTR_MSG, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
            new CommandAttrValidationSpec(XmlTag.ATTR_TIMEOUT, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, null, null, null),
    };
        
    /**
     * ASK and TELL have the same four specs and are the only commands here that mark their result
     * with VariableAccess.WRITE. Their code and timeout attributes use the integer syntax.
     */
    private final transient CommandImplementation mCommandASK = new CommandAsk(this, mASKAttrSpecs);

    // TELL command specification

    private final transient CommandAttrValidationSpec[] mTELLAttrSpecs = new CommandAttrValidationSpec[] {
            new CommandAttrValidationSpec(XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
            new CommandAttrValidationSpec(XmlTag.ATTR_CODE, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, null, null, null),
            new CommandAttrValidationSpec(XmlTag.ATTR_MSG, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
            new CommandAttrValidationSpec(XmlTag.ATTR_TIMEOUT, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, null, null, null),
    };
        
    /**
     * TELL differs from ASK only in its callback: onTell gives an int that is stored as the
     * result, where onAsk gives a string.
     */
    private final transient CommandImplementation mCommandTELL = new CommandTell(this, mTELLAttrSpecs);
}
