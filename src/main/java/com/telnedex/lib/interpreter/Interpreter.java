package com.telnedex.lib.interpreter;

import com.telnedex.lib.engine.BWEnums.LogCategory;
import com.telnedex.lib.http.HTTPManager;
import com.telnedex.lib.interpreter.InterpreterExceptions.*;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenBlock;
import com.telnedex.lib.xml.XmlTokenType;
import com.telnedex.lib.xml.XmlTokenizer;
import com.telnedex.lib.xml.XmlTokenizerExceptions.ParserMemberIsNullException;
import com.telnedex.pal.util.BWArraysImp;
import com.telnedex.pal.util.DeviceInfoImp;
import com.telnedex.pal.util.Misc;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * @brief Script interpreter engine.
 */
public final class Interpreter {
    /** Is assertion off? */
    private static final boolean assertionsOff = !Interpreter.class.desiredAssertionStatus();

    /** Singleton instance of interpreter. */
    private static Interpreter sInstance = null;

    /** Interpreter thread exception. */
    Exception mScriptException;

    /** Interpreter thread exit type. */
    ExitType mScriptExitType;

    /** Has operation completed. */
    private boolean mCompleteOperation = false;

    /** Command groups, each group implements one or more commands. */
    private final Vector mCmdGroups = new Vector();

    /** Command implementation stack. */
    private final Stack mCommandStack = new Stack();

    /** Interpreter event handling interface. */
    private InterpreterEventInterface mCallerInterface = null;

    /** Is script executing? */
    private boolean mScriptExecuting = false;

    /** Name of currently executing script. */
    String mCurrentScriptName = null;

    /** List of script names resolved. */
    private final Hashtable mScriptNames = new Hashtable();

    /** Function map. Maps function names to script tokens. */
    private final Hashtable mFunctions = new Hashtable();

    /** Function map of default functions. */
    private final Hashtable mDefaultFunctions = new Hashtable();

    /** Cache mapping command tags to their implementations. */
    private final Hashtable mCommandMap = new Hashtable();

    /** Interpreter variable manager. */
    final VariableManager mVarMgr = new VariableManager();

    /** Command attribute value manager. */
    final CommandAttrValueManager mValMgr = new CommandAttrValueManager(mVarMgr);

    /** HTTP manager. */
    final HTTPManager mHTTPManager = new HTTPManager();

    /** Command interface. */
    final CommandInterfaceImp mCommandInterface = new CommandInterfaceImp(this);

    /** Array utilities. */
    final BWArraysImp mArrays = new BWArraysImp();

    /** Root command implementation. */
    private final CommandImplementation mRootImplementation = new CommandImplementation(null) {
        // Calling super first keeps the base-class placement checks, so a misplaced case or else
        // still throws at top level; every other child is accepted.
        public boolean childSupported(final XmlToken childToken)
            throws CaseOutsideSwitchException, ElseOutsideIfException, NestedCaseTagException,
                   NestedElseTagException {
            super.childSupported(childToken);

            return true; // accept everything
        }

        // Not run as a command. It sits only at the bottom of the command stack as the parent of
        // top-level commands.
        public ExitType execute(final XmlTokenBlock tokenBlock) {
            return ExitType.NORMAL;
        }
    };

    /** Trace logger. */
    private final TraceLogger mLogger = TraceLogger.instance();

    /**
     * Private constructor.
     */
    private Interpreter() {}

    /**
     * Cleanup interpreter state.
     */
    private void cleanup() {
        // Clears script variables, function tables, the command stack and command groups so the
        // next executeScript starts empty. Default functions and environment variables are not
        // touched here.
        resetInterpreter(false);
    }

    /**
     * Get command implementation instance for the supplied tag.
     *
     * @param[in] commandTag The tag.
     * @return Command implementation instance.
     */
    private CommandImplementation commandImplementation(final XmlTag commandTag) {
        // Cached implementations are returned first. On a miss, groups are searched in
        // registration order, and the first group that claims the tag wins and is cached. Misses
        // are not cached, so an unknown tag rescans every group each time.
        CommandImplementation impl = (CommandImplementation) mCommandMap.get(commandTag);

        if (impl == null) {
            for (int i = 0; i < mCmdGroups.size(); ++i) {
                impl = ((CommandGroup) mCmdGroups.elementAt(i)).getCommand(commandTag);

                if (impl != null) {
                    mCommandMap.put(commandTag, impl);
                    break;
                }
            }
        }

        return impl;
    }

    /**
     * Execute an interpreted command.
     *
     * @param[in] tokenBlock The block of tokens to execute.
     * @return Type of exit from the command.
     */
    final ExitType executeCommand(final XmlTokenBlock tokenBlock)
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
        // Interrupt check before every command; this is where scripts can be cancelled. While the
        // complete-operation flag is set, the interrupt is not acted on here and the command runs.
        if (Misc.isThreadInterrupted()) {
            mLogger.writeInfoTrace("XCO", "executeCommand() - Thread interrupt detected.");

            if (!isCompleteOperation()) {
                mLogger.writeInfoTrace("XCO",
                                       "executeCommand() - Cancel allowed, throwing " +
                                       "InterruptedException.");

                throw new InterruptedException();
            }
        }

        ExitType exitType = ExitType.NORMAL;
        // The first token of the block is the command itself; the rest of the block, up to its
        // matching end tag, is its body.
        final XmlToken token = tokenBlock.peekNext();
        final XmlTag tag = token.tag();

        // An unknown tag with no tokenizer exception is not an error. It finds no implementation
        // below and is skipped.
        if ((tag == XmlTag.TAG_UNKNOWN) && (token.exception() != null)) {
            throw new BadTokenException();
        }

        CommandImplementation impl = commandImplementation(tag);

        // Tags that no command group implements are ignored and execution continues normally.
        if (impl == null) {
            exitType = ExitType.NORMAL;
        } else {
            // preCommand pushes this implementation before execute, so nested children see it as
            // their parent; postCommand pops it afterwards. If validation or execute throws, the
            // pop is skipped and the stack is only emptied by cleanup.
            impl = preCommand(impl, token);

            if (impl != null) {
                validateCommandAttributes(token.attributes(), impl.validationSpecs());
                exitType = impl.execute(tokenBlock);
                postCommand(token);
            }
        }

        return exitType;
    }

    /**
     * Execute a script function.
     *
     * @param[in] script The script name.
     * @param[in] name The function name.
     * @param[in] timeoutMillis Time allowed for the function to run.
     * @return Type of exit from the function.
     */
    private ExitType executeFunction(final String script, final String name,
                                     final int timeoutMillis)
                                               throws Exception {
        // Initialize return status.
        mScriptExitType = ExitType.NORMAL;
        // These fields are written by the interpreter thread and read only after join(), which
        // makes those writes visible here.
        mScriptException = null;

        // Create thread to execute interpreter and a timer to stop it.
        // Once both start, wait on interpreter thread to exit.
        // Could complete successfully/unsuccessfully or exit due to expiration of timer.
        final Thread interpreterThread = new Thread(new Runnable() {
                public void run()  {
                    try {
                        // Runs on a separate thread so the timer can interrupt it while this
                        // thread waits.
                        mScriptExitType = mCommandInterface.executeFunction(mCurrentScriptName,
                                                                            name);
                    } catch (final InterruptedException e) {
                        mScriptException = e;

                        // Restore the interrupted status on this thread.
                        Misc.interruptThread();
                    } catch (final Exception e) {
                        mScriptException = e;
                    }
                }
            }, "InterpreterThread");

        // Timer(String) starts a non-daemon thread. cancel() below is needed to end it, or it
        // keeps running after the script finishes.
        final Timer scriptTimer = new Timer("ScriptTimer");
        scriptTimer.schedule(new TimerTask() {
                // Error code 102 is set before the interrupt so that executeScript can tell a
                // timeout from an outside cancellation.
                public void run() {
                    // Indicate timeout (error code 102).
                    mVarMgr.setScriptVar(XmlTag.PREDEF_SVAR__ERRCODE.toString(), 102);

                    Misc.interruptThread(interpreterThread);
                }
            }, timeoutMillis);
        // The timer is scheduled before the thread starts, so the timeout also counts thread
        // start-up.
        interpreterThread.start();

        // Holding the thread's monitor does not stall join(), whose wait() releases it.
        synchronized (interpreterThread) {
            try {
                interpreterThread.join();
            } catch (final InterruptedException e) {
                // This thread was interrupted while it was waiting for the interpreter thread to
                // finish.  This is OK as long as we wait for it to finish so do it now.
                mLogger.writeInfoTrace("XCO",
                                       "executeFunction() - Caught interrupted exception, " +
                                       "interrupting interpreter thread.");

                // Cancel any running HTTP commands.
                mHTTPManager.cancelOperation();

                // Interrupt the interpreter thread and wait for it to die.
                Misc.interruptThread(interpreterThread);
                // Waits for the thread to exit so the shared exit fields are final before they are
                // read below.
                interpreterThread.join();

                // Now restore the interrupted status of the current thread.
                mLogger.writeInfoTrace("XCO",
                                       "executeFunction() - Interpreter thread confirmed gone, " +
                                       "interrupting this thread.");
                Misc.interruptThread();
            }
        }

        // No-op if the timer already fired; in both cases it stops the timer thread.
        scriptTimer.cancel();

        // If we caught any exception throw it.
        if (mScriptException != null) {
            // Exceptions from the interpreter thread resurface on the caller's thread, including
            // InterruptedException, which executeScript checks against error code 102.
            throw mScriptException;
        }

        // Return the function exit type.
        return mScriptExitType;
    }

    /**
     * Initialize interpreter state.
     */
    private void initialize() {
        // Reset interpreter structures.
        resetInterpreter(true);

        // Now instantiate and register all command groups.
        mCmdGroups.addElement(new CommandGroupVars(mCommandInterface, mCallerInterface, mVarMgr,
                                                   mValMgr));
        // Registration order is lookup order: if two groups implement the same tag, the one
        // registered earlier handles it.
        mCmdGroups.addElement(new CommandGroupStrings(mCommandInterface, mCallerInterface,
                                                      mVarMgr, mValMgr));
        mCmdGroups.addElement(new CommandGroupMath(mCommandInterface, mCallerInterface, mVarMgr,
                                                   mValMgr));
        mCmdGroups.addElement(new CommandGroupConditionals(mCommandInterface, mCallerInterface,
                                                           mVarMgr, mValMgr));
        mCmdGroups.addElement(new CommandGroupLoops(mCommandInterface, mCallerInterface, mVarMgr,
                                                    mValMgr));
        mCmdGroups.addElement(new CommandGroupControl(mCommandInterface, mCallerInterface, mVarMgr,
                                                      mValMgr));
        mCmdGroups.addElement(new CommandGroupMisc(mCommandInterface, mCallerInterface, mVarMgr,
                                                   mValMgr));
        mCmdGroups.addElement(new CommandGroupHttp(mCommandInterface, mCallerInterface, mVarMgr,
                                                   mValMgr));
        mCmdGroups.addElement(new CommandGroupIP(mCommandInterface, mCallerInterface, mVarMgr,
                                                 mValMgr));
        mCmdGroups.addElement(new CommandGroupWiFi(mCommandInterface, mCallerInterface, mVarMgr,
                                                   mValMgr));

        // Initialize predefined variables.
        mVarMgr.setScriptVar(XmlTag.PREDEF_SVAR__ERRCODE.toString(), 0);
        // Predefined variables are re-set on every run because resetInterpreter drops all script
        // variables. The error code starts at 0.
        mVarMgr.setScriptVar(XmlTag.PREDEF_SVAR__ERRMESSAGE.toString(), "");
        mVarMgr.setScriptVar(XmlTag.PREDEF_SVAR__SECURITYERR.toString(), 0);
        mVarMgr.setEnvVar(XmlTag.PREDEF_EVAR__DEVICE.toString(),
                          DeviceInfoImp.instance().getMakeAndModel());

        // Push the root command implementation onto the control stack. This will make the logic
        // in preCommand() that manages the command stack very simple.
        mCommandStack.push(mRootImplementation);
    }

    /**
     * Get singleton instance.
     */
    public synchronized static Interpreter instance() {
        // If instance for this class exists then return it, else create.
        if (sInstance == null) {
            // Created lazily under the class lock, so concurrent first calls share one instance.
            sInstance = new Interpreter();
        }

        return sInstance;
    }

    /**
     * Process a script token stream.
     *
     * @param[in] script Script source text.
     * @param[in,out] functions Function map.
     * @return Script name
     */
    private String populateFunctions(final String script, final Hashtable functions)
        throws CantCreateTokenizerException, DuplicateFunctionException,
               FunctionEndWithoutStartException, FunctionStartWithoutEndException,
               InvalidNameException, MissingFuncNameException, MissingScriptNameException,
               MissingScriptProtoException, MissingScriptTypeException, MissingScriptVerException,
               NestedScriptFoundException, ScriptNameTooLongException,
               XmlValidationErrorException, InterruptedException {
        // Returns "" for a null or empty script. Otherwise it returns the name from the script
        // start tag, or null if no script tag is seen.
        String scriptName = "";
        XmlTokenizer tokenizer;
        XmlToken token;
        int scriptScopeDepth = 0;
        int functionScopeDepth = 0;
        Vector tokenVector = null;

        if ((script != null) && (script.length() > 0)) {
            scriptName = null;

            // Read tokens.
            try {
                // getBytes() and InputStreamReader both use the platform default charset, so the
                // text round-trips consistently.
                tokenizer = new XmlTokenizer(new InputStreamReader(new ByteArrayInputStream(
                                                                           script.getBytes())));
            } catch (final IllegalArgumentException e) {
                throw new CantCreateTokenizerException();
            }

            do {
                // Checked per token, so parsing a large script can be cancelled.
                if (Misc.isThreadInterrupted()) {
                    throw new InterruptedException();
                }

                try {
                    token = tokenizer.getNextToken();
                } catch (final ParserMemberIsNullException e) {
                    throw new CantCreateTokenizerException();
                }

                if (token.tag() == XmlTag.TAG_LC_SCRIPT) {
                    if (token.type() == XmlTokenType.START_TAG) {
                        // These structural checks run only when assertions are enabled.
                        if (!assertionsOff) {
                            if (!(scriptScopeDepth == 0)) {
                                throw new AssertionError("Config updater failed to diagnose " +
                                                         "improper script structure.");
                            }
                        }

                        // Extract current script name.
                        scriptName = token.attribute(XmlTag.ATTR_NAME);

                        if (scriptName == null) {
                            throw new MissingScriptNameException();
                        }

                        // Names up to 32 characters are accepted; a 33-character name throws.
                        if (scriptName.length() > 32) {
                            throw new ScriptNameTooLongException();
                        }

                        // Check for required attributes.
                        if (token.attribute(XmlTag.ATTR_TYPE) == null) {
                            throw new MissingScriptTypeException();
                        }

                        if (token.attribute(XmlTag.ATTR_PROTO) == null) {
                            throw new MissingScriptProtoException();
                        }

                        if (token.attribute(XmlTag.ATTR_VER) == null) {
                            throw new MissingScriptVerException();
                        }

                        scriptScopeDepth++;
                    } else if (token.type() == XmlTokenType.END_TAG) {
                        if (!assertionsOff) {
                            if (!(scriptScopeDepth == 1)) {
                                throw new AssertionError("Config updater failed to diagnose " +
                                                         "improper script structure.");
                            }
                        }

                        // Parsing stops at the script end tag, so anything after it in the
                        // document is never read.
                        break;
                    }
                } else if (token.tag() == XmlTag.TAG_FUNCTION) {
                    if (!assertionsOff) {
                        if (!(scriptScopeDepth == 1)) {
                            throw new AssertionError("Config updater failed to diagnose " +
                                                     "improper script structure.");
                        }
                    }

                    if (token.type() == XmlTokenType.START_TAG) {
                        // A function start tag inside another function is reported as
                        // NestedScriptFoundException.
                        if (functionScopeDepth != 0) {
                            // Found a nested function.
                            throw new NestedScriptFoundException();
                        }

                        // Extract current function name.
                        final String functionName = token.attribute(XmlTag.ATTR_NAME);

                        if (functionName == null) {
                            throw new MissingFuncNameException();
                        }

                        mValMgr.validateValueSyntax(functionName, CommandAttrValueSyntax.NAME);

                        // Check for function override.
                        if (functions.containsKey(scriptName + "." + functionName)) {
                            throw new DuplicateFunctionException();
                        }

                        mValMgr.validateFunctionDefinition(functionName);

                        // Add the function vector.
                        tokenVector = new Vector();
                        // The vector is stored now and filled by reference as body tokens arrive
                        // below.
                        functions.put(scriptName + "." + functionName, tokenVector);

                        functionScopeDepth++;
                    } else if (token.type() == XmlTokenType.END_TAG) {
                        // An end tag with no open function, or a second one, throws here.
                        if (functionScopeDepth != 1) {
                            throw new FunctionEndWithoutStartException();
                        }

                        functionScopeDepth--;
                    }
                } else {
                    // Copy tokens within function definition to script function table.
                    if (functionScopeDepth == 1) {
                        // Only tokens inside a function body are kept. Function start and end tags
                        // and anything outside functions are not stored.
                        tokenVector.add(token);
                    }
                }

                // Check for end of the document.
            } while (token.type() != XmlTokenType.END_DOCUMENT);

            // If during the token processing we started a function but did not complete it then
            // this script is malformed.
            if (functionScopeDepth == 1) {
                // The document ended, or the script closed, while a function was still open.
                throw new FunctionStartWithoutEndException();
            }

            if (!assertionsOff) {
                if (!(functionScopeDepth == 0)) {
                    throw new AssertionError("Failed to diagnose improper function structure.");
                }
            }
        }

        return scriptName;
    }

    /**
     * Post process a command.
     *
     * @param[in] token The token being processed.
     */
    private void postCommand(final XmlToken token) {
        // Mirrors preCommand: only start tags that are not empty elements were pushed, so only
        // those are popped.
        if ((token.type() == XmlTokenType.START_TAG) && !token.emptyElementTag()) {
            mCommandStack.pop();
        }
    }

    /**
     * Pre-process a command.
     *
     * @param[in] impl Implementation instance.
     * @param[in] token The token being processed.
     * @return Non-null instance if command can be processed, else null.
     */
    private CommandImplementation preCommand(CommandImplementation impl, final XmlToken token)
        throws CaseOutsideSwitchException, ElseOutsideIfException, ExtraneousEndTagException,
               NestedCaseTagException, NestedElseTagException {
        // Never empty while a script runs, because initialize pushes the root implementation
        // first; peek() on an empty Stack would throw EmptyStackException.
        final CommandImplementation parentImpl = (CommandImplementation) mCommandStack.peek();

        if (token.type() == XmlTokenType.START_TAG) {
            // Check if the current parent permits this child.
            if (parentImpl.childSupported(token)) {
                if (!token.emptyElementTag()) {
                    mCommandStack.push(impl);
                }
            } else {
                // Child command not permitted here.
                impl = null;
            }
        } else if (token.type() == XmlTokenType.END_TAG) {
            // A matching end tag is consumed as part of its command's block, so an end tag
            // arriving here is unmatched.
            throw new ExtraneousEndTagException();
        } else {
            // Child command not permitted here.
            impl = null;
        }

        return impl;
    }

    /**
     * Reset interpreter state.
     */
    private void resetInterpreter(final boolean firstTime) {
        // mDefaultFunctions is not cleared, so defaults loaded by setDefaultScript persist across
        // runs.
        mVarMgr.dropScriptVars();

        final Enumeration i = mFunctions.elements();

        // Each token vector is emptied before the map is cleared.
        while (i.hasMoreElements()) {
            ((Vector) i.nextElement()).clear();
        }

        mFunctions.clear();
        mScriptNames.clear();
        // After this the stack is empty; initialize pushes the root implementation again.
        mCommandStack.clear();
        mCmdGroups.clear();
    }

    /**
     * Resolve function to its token stream.
     *
     * @param[in] scriptText Name of the script containing the function.
     * @param[in] functionName Function to resolve.
     * @return Non-null stream of tokens, else null.
     * @note If script name is not supplied it defaults to the current script name.
     */
    final Vector resolveFunction(final String scriptText, final String functionName)
        throws CantCreateTokenizerException, DuplicateFunctionException,
               FunctionEndWithoutStartException, FunctionStartWithoutEndException,
               InvalidNameException, MissingFuncNameException, MissingScriptNameException,
               MissingScriptProtoException, MissingScriptTypeException, MissingScriptVerException,
               NestedScriptFoundException, ScriptNameTooLongException ,
               XmlValidationErrorException, InterruptedException {
        // A null or empty scriptText means the current script.
        String scriptName;

        // If scriptname is null check if function is resolvable in current script.
        if ((scriptText == null) || (scriptText.length() == 0)) {
            scriptName = mCurrentScriptName;
        } else {
            scriptName = new String(scriptText);
        }

        // If this is the first time this script name is encountered.
        if ((scriptName != null) && !mScriptNames.containsKey(scriptName)) {
            // "Resolve" it.
            if (mCallerInterface != null) {
                // The caller supplies a script's source the first time its name is seen. If it
                // returns null, the name is not recorded and is asked for again on the next call.
                final String scriptSource = mCallerInterface.onResolveScript(scriptName);

                if (scriptSource != null) {
                    // Functions are keyed by the name inside the loaded script's own tag, so the
                    // lookup below finds them only when that name matches scriptName.
                    populateFunctions(scriptSource, mFunctions);

                    // Add this script name to the list of script names.
                    mScriptNames.put(scriptName, "");
                }
            }
        }

        // Check whether this function is defined in the current script.
        Vector function = (Vector) mFunctions.get(scriptName + "." + functionName);

        if (function == null) {
            // Default functions are keyed by the default script's own name, so they are found here
            // only if that script is named "_Default"; e.g. "_Default.Init".
            function = (Vector) mDefaultFunctions.get("_Default." + functionName);
        }

        return function;
    }

    /**
     * Shutdown interpreter.
     */
    public static void shutdown() {
        // The next instance() call builds a fresh interpreter.
        if (sInstance != null) {
            sInstance.shutdownSelf();
            sInstance = null;
        }
    }

    /**
     * Shutdown this interpreter.
     */
    private void shutdownSelf() {
        // Only the callback and current name are released here; tables and variables are left as
        // they are.
        mCallerInterface = null;
        mCurrentScriptName = null;
    }

    /**
     * Validate command attributes.
     *
     * @param[in] token The command attributes to validate.
     * @param[in] attrValidationData Validation specification for command attributes.
     */
    private void validateCommandAttributes(final Hashtable token,
                                           final CommandAttrValidationSpec[] attrValidationData)
        throws CreateOfPredefVarException, InvalidNameException, MissingFuncNameException,
               MissingRequiredAttributeException, WriteToNonExistentScriptVarException,
               WriteToReadOnlyVarException, XmlValidationErrorException {
        // The attribute map must be non-null even when a command has no attributes.
        if (token == null) {
            throw new IllegalArgumentException();
        }

        final int attributeCount;

        // A null spec array means the command declares no attributes to check.
        if (attrValidationData != null) {
            attributeCount = attrValidationData.length;
        } else {
            attributeCount = 0;
        }

        for (int i = 0; i < attributeCount; ++i) {
            final String value = (String) token.get(attrValidationData[i].mTag);

            // If this attribute is required check if it has some value.
            if (value == null) {
                // An absent optional attribute is skipped entirely; no syntax or variable checks
                // apply to it.
                if (attrValidationData[i].mRequired) {
                    throw new MissingRequiredAttributeException();
                }
            } else {
                // If this attribute must follow a specific syntax, check whether supplied
                // value follows it.
                if (attrValidationData[i].mValueSyntax != null) {
                    mValMgr.validateValueSyntax(value, attrValidationData[i].mValueSyntax);
                }

                // If this attribute is written.
                if (attrValidationData[i].mScriptVarAccess != null) {
                    // Checks that the named script variable may be accessed in the way the spec
                    // requires, e.g. written.
                    mVarMgr.validateScriptVarAccess(value,
                                                    attrValidationData[i].mScriptVarAccess);
                }

                if (attrValidationData[i].mEnvVarAccess != null) {
                    mVarMgr.validateEnvVarAccess(value, attrValidationData[i].mEnvVarAccess);
                }

                // Choice-list check, run with the same syntax as the plain syntax check.
                if (attrValidationData[i].mChoiceList != null) {
                    mValMgr.validateValueSyntax(value, attrValidationData[i].mValueSyntax,
                                                attrValidationData[i].mChoiceList);
                }
            }
        }
    }

    /**
     * Executes the supplied interpreter script.
     *
     * @param[in] script Script text.
     * @param[in] functionName Function name.
     * @param[in] eventIface Interpreter event interface.
     * @return Exit code.
     */
    public final int executeScript(final String script, final String functionName,
                                   final InterpreterEventInterface eventIface)
        throws InterpreterException, InterruptedException {
        if ((script == null) || (script.length() <= 0)) {
            throw new IllegalArgumentException();
        }

        if ((functionName == null) || (functionName.length() <= 0)) {
            throw new IllegalArgumentException();
        }

        // Only allow one outstanding execute.
        synchronized (this) {
            // Check-and-set under the lock, so only one executeScript runs on this instance at a
            // time.
            if (mScriptExecuting) {
                throw new ScriptAlreadyRunningException();
            }

            mScriptExecuting = true;
        }

        // Set before initialize(), because each command group receives the caller interface in its
        // constructor.
        mCallerInterface = eventIface;

        int exitCode = 0;
        ExitType exitType = ExitType.NORMAL;

        try {
            initialize();

            // Parse the script into the function table.
            mCurrentScriptName = populateFunctions(script, mFunctions);

            // Null when the script has no script start tag.
            if (mCurrentScriptName != null) {
                // Add the current script name to the list of script names.
                mScriptNames.put(mCurrentScriptName, "");
            }

            // Never start if there is nothing to execute.
            if ((mFunctions.size() <= 0) && (mDefaultFunctions.size() <= 0)) {
                // Only an empty table is rejected here. A missing functionName shows up later as
                // FunctionNotResolvedException.
                throw new NoFunctionsFoundException();
            }

            // Stop execution after two minutes.
            exitType = executeFunction(mCurrentScriptName, functionName, 120000);

            // The returned code is the script's error-code variable, not the exit type.
            exitCode = mVarMgr.getScriptVarInt(XmlTag.PREDEF_SVAR__ERRCODE.toString());

            if (mLogger.isLogged(LogCategory.INFORMATIONAL)) {
                mLogger.writeInfoTrace("XCO", "executeScript() - Returned from script execute, " +
                                       "returnCode: %d", exitCode);
            }

            // Exit types meant for if, switch, for or while reaching the top level mean the
            // command was used outside its construct.
            if (exitType == ExitType.EXITIF) {
                throw new ExitIfOutsideIfException();
            } else if (exitType == ExitType.EXITSWITCH) {
                throw new ExitSwitchOutsideSwitchException();
            } else if (exitType == ExitType.EXITFOR) {
                throw new ExitForOutsideForException();
            } else if (exitType == ExitType.FORNEXT) {
                throw new ForNextOutsideForException();
            } else if (exitType == ExitType.EXITWHILE) {
                throw new ExitWhileOutsideWhileException();
            } else if ((exitType != ExitType.NORMAL) && (exitType != ExitType.JUMP) &&
                       (exitType != ExitType.EXIT) && !assertionsOff) {
                throw new AssertionError("Unexpected ExitType.");
            }
        } catch (final InterpreterException e) {
            mLogger.writeInfoTrace("XCO", "executeScript() - Interpreter exception during script " +
                                   "run, exception = %s", e);

            throw e;
        } catch (final InterruptedException e) {
            // A timeout returns 102 instead of throwing.
            exitCode = mVarMgr.getScriptVarInt(XmlTag.PREDEF_SVAR__ERRCODE.toString());

            // Error code 102 means the script timer expired; anything else is a real interrupt.
            if (exitCode != 102) {
                mLogger.writeInfoTrace("XCO", "executeScript() - Interrupted exception during " +
                                       "script run.");
                throw e;
            }
        } catch (final Exception e) {
            // Other exceptions are logged and not rethrown; exitCode keeps whatever value it has,
            // 0 if it was never read.
            mLogger.writeInfoTrace("XCO", "executeScript() - Other exception during script run, " +
                                   "eception = %s", e);
        } finally {
            // The running flag is cleared last, after cleanup, and the complete-operation flag is
            // reset on every exit path.
            cleanup();

            setCompleteOperation(false);
            mScriptExecuting = false;
        }

        mLogger.writeInfoTrace("XCO", "executeScript() - Exiting.");

        return exitCode;
    }

    /**
     * Does the specified function exist in the supplied script?
     *
     * @param[in] script Script text.
     * @param[in] functionName Function to look for.
     * @return Status of whether the function exists or not.
     */
    public final boolean functionExists(final String script, final String functionName) {
        if ((script == null) || (script.length() <= 0)) {
            throw new IllegalArgumentException();
        }

        if ((functionName == null) || (functionName.length() <= 0)) {
            throw new IllegalArgumentException();
        }

        // Uses a private table, so the interpreter's own function state is untouched.
        final Hashtable functions = new Hashtable();
        boolean exists = false;

        try {
            final String scriptName = populateFunctions(script, functions);

            // Any parse error leaves exists false.
            exists = functions.containsKey(scriptName + "." + functionName);
        } catch (final InterpreterException e) {
        } catch (final InterruptedException e) {
            // Restores the interrupted status that the exception cleared; returns false.
            Misc.interruptThread();
        } finally {
            final Enumeration i = functions.elements();

            while (i.hasMoreElements()) {
                ((Vector) i.nextElement()).clear();
            }

            functions.clear();
        }

        return exists;
    }

    /**
     * Get environment variables.
     */
    public final Hashtable getEnvVars() {
        return mVarMgr.getEnvVars();
    }

    /**
     * Get script variable.
     *
     * @param[in] varName Variable name.
     * @return String value of the variable.
     */
    public final String getScriptVar(final String varName) {
        return mVarMgr.getScriptVar(varName);
    }

    /**
     * Get script variable.
     *
     * @param[in] varName Variable name.
     * @return Integer value of the variable.
     */
    public final int getScriptVarInt(final String varName) {
        return mVarMgr.getScriptVarInt(varName);
    }

    /**
     * Has operation completed?
     *
     * @return True if complete, else false.
     */
    public final boolean isCompleteOperation() {
        return mCompleteOperation;
    }

    /**
     * Sets/resets complete operation flag.
     *
     * @param[in]  completeOperation Complete operation flag status.
     */
    public final void setCompleteOperation(final boolean completeOperation) {
        // While true, executeCommand does not throw on interrupts. executeScript resets it to
        // false when it finishes.
        mCompleteOperation = completeOperation;
    }

    /**
     * Set the default interpreter functions. These are used when a function cannot be found in
     * the requested script.
     *
     * @param[in] script The script to treat as the default.
     */
    public final void setDefaultScript(final String script)
        throws CantCreateTokenizerException,
               DuplicateFunctionException, FunctionEndWithoutStartException,
               FunctionStartWithoutEndException, InvalidNameException, MissingFuncNameException,
               MissingScriptNameException, MissingScriptProtoException, MissingScriptTypeException,
               MissingScriptVerException, NestedScriptFoundException, ScriptNameTooLongException,
               XmlValidationErrorException, InterruptedException {
        // Cleared first; if parsing throws, the defaults hold only the functions parsed so far. A
        // null or empty script leaves them empty.
        mDefaultFunctions.clear();

        populateFunctions(script, mDefaultFunctions);
    }

    /**
     * Set environment variables.
     *
     * @param[in] envVars Environment variables.
     */
    public final void setEnvVars(final Hashtable envVars) {
        mVarMgr.setEnvVars(envVars);
    }

    /**
     * Set script variable.
     *
     * @param[in] varName Variable name.
     * @param[in] intValue Variable value.
     */
    public final void setScriptVar(final String varName, final int intValue) {
        mVarMgr.setScriptVar(varName, intValue);
    }

    /**
     * Set script variable.
     *
     * @param[in] varName Variable name.
     * @param[in] stringValue Variable value.
     */
    public final void setScriptVar(final String varName, final String stringValue) {
        mVarMgr.setScriptVar(varName, stringValue);
    }
}
