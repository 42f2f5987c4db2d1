package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;

import java.util.Hashtable;

/**
 * Abstract class for a group of command objects (the commands that
 * are assocated with an XML representation of the profiles). The collection
 * of commands is stored as a mapping of XML tags to the command
 * objects.
 */
public abstract class CommandGroup
{
	/**
	 * Collection of commands.
	 */
    protected Hashtable mCommandMap;
	/**
	 * Command implementation interface.
	 */
    protected final CommandInterface mCmdInterface;
	/**
	 * Caller event callback interface.
	 */
    protected final InterpreterEventInterface mCallerInterface;
	/**
	 * Manager for variables used by the commands.
	 */
    protected final VariableManager mVarMgr;
	/**
	 * Manager for XML command/function attribute values.
	 */
    protected final CommandAttrValueManager mValMgr;
    
    
	/**
	 * Constructor.
	 */
    public CommandGroup(CommandInterface cmdInterface,
                        InterpreterEventInterface callerInterface,
                        VariableManager varMgr,
                        CommandAttrValueManager valMgr)
    {
        mCmdInterface = cmdInterface;
        mCallerInterface = callerInterface;
        mVarMgr = varMgr;
        mValMgr = valMgr;
    }
    

	/**
	 * Removes the command mapped to the given XmlTag object from the
	 * command map and returns it.
	 */
    public final CommandImplementation getCommand(XmlTag tag)
    {
    	return ((CommandImplementation) mCommandMap.remove(tag));
    }
}
