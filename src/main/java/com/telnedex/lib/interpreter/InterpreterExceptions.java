/*
 * Gathers every checked exception the XCoCos interpreter raises as static nested classes of one
 * holder that cannot be instantiated. All concrete types extend the nested InterpreterException,
 * itself a checked Exception, so callers either declare them or catch the base type once to handle
 * them all. Each concrete type fixes its message text in its constructor, so throw sites pass
 * nothing except for FunctionNotResolvedException, which takes the unresolved function's name. No
 * type carries fields beyond the message, and all share the base class's toString.
 */
package com.telnedex.lib.interpreter;

/**
 * Container for different custom Exceptions thrown by the XCoCos interpreter
 */
public final class InterpreterExceptions {

    /**
     * The private constructor stops instances of the holder; the nested classes are static, so
     * they are created without one, e.g. new InterpreterExceptions.DivideByZeroException().
     */
    private InterpreterExceptions() {
        // Do not instantiate
    }

    /**
     * Base class for interpreter exceptions
     */
    public static class InterpreterException extends Exception {

        /**
         * Throwable is Serializable, so each class here declares a fixed id instead of letting the
         * runtime derive one from the class's shape.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Protected, so outside this package only subclasses can call it; the message is passed
         * straight to Exception and read back through getMessage().
         */
        protected InterpreterException(final String detailMessage) {
            super(detailMessage);
        }

        /**
         * Overrides Throwable's default, which would start with the runtime class name; every
         * subclass inherits this, so new DivideByZeroException().toString() yields
         * "InterpreterException: Divide by zero" and the concrete type shows only through the
         * message.
         */
        @Override
        public String toString() {
            return "InterpreterException: " + getMessage();
        }
    }

    // Concrete exception classes
    public static final class BadTokenException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        /**
         * The message is fixed, so the exception carries no detail about which token was rejected;
         * the same holds for every no-argument constructor below.
         */
        public BadTokenException() {
            super("Bad token from tokenizer");
        }
    }

    /**
     * Tokenizer and capabilities failures come as separate types, so callers can catch each one
     * apart instead of parsing the shared base message.
     */
    public static final class CantCreateTokenizerException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public CantCreateTokenizerException() {
            super("Can't create tokenizer");
        }
    }

    public static final class CantGetCapabilitiesException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public CantGetCapabilitiesException() {
            super("Can't get capabilities");
        }
    }

    public static final class CantGetTokenException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public CantGetTokenException() {
            super("Can't create tokenizer");
        }
    }

    public static final class CapabilitiesNotFoundException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public CapabilitiesNotFoundException() {
            super("Capabilities file not found");
        }
    }

    /**
     * CASE, ELSE and the EXIT and FORNEXT statements each get a type for use outside their
     * enclosing block, so a structural error names the statement that was misplaced.
     */
    public static final class CaseOutsideSwitchException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public CaseOutsideSwitchException() {
            super("CASE outside SWITCH");
        }
    }

    /**
     * Kept apart from WriteToReadOnlyVarException and WriteToNonExistentScriptVarException, so
     * creating a predefined variable and writing to one are reported differently.
     */
    public static final class CreateOfPredefVarException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public CreateOfPredefVarException() {
            super("Create of predefined var");
        }
    }

    public static final class DivideByZeroException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public DivideByZeroException() {
            super("Divide by zero");
        }
    }

    public static final class DuplicateFunctionException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public DuplicateFunctionException() {
            super("Duplicate function");
        }
    }

    public static final class ElseOutsideIfException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public ElseOutsideIfException() {
            super("ELSE outside IF");
        }
    }

    public static final class ExitForOutsideForException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public ExitForOutsideForException() {
            super("EXITFOR outside FOR");
        }
    }

    public static final class ExitIfOutsideIfException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public ExitIfOutsideIfException() {
            super("EXITIF outside IF");
        }
    }

    public static final class ExitSwitchOutsideSwitchException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public ExitSwitchOutsideSwitchException() {
            super("EXITSWITCH outside SWITCH");
        }
    }

    public static final class ExitWhileOutsideWhileException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public ExitWhileOutsideWhileException() {
            super("EXITWHILE outside WHILE");
        }
    }

    /**
     * Extraneous and missing end tags are separate types; MissingEndTagException is the general
     * case, with MissingCaseEndTagException and MissingElseEndTagException for CASE and ELSE
     * blocks.
     */
    public static final class ExtraneousEndTagException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public ExtraneousEndTagException() {
            super("Extraneous end tag");
        }
    }

    public static final class ForNextOutsideForException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public ForNextOutsideForException() {
            super("FORNEXT outside FOR");
        }
    }

    public static final class FuncNameTooLongException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public FuncNameTooLongException() {
            super("Func name too long");
        }
    }

    /**
     * This and FunctionStartWithoutEndException split unbalanced function markers by which side
     * lacks its partner.
     */
    public static final class FunctionEndWithoutStartException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public FunctionEndWithoutStartException() {
            super("Function end without start");
        }
    }

    public static final class FunctionNotResolvedException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        /**
         * The only constructor here that takes an argument; the name is concatenated into the
         * message, so a null name gives "Function not resolved: null".
         */
        public FunctionNotResolvedException(final String functionName) {
            super("Function not resolved: " + functionName);
        }
    }

    public static final class FunctionStartWithoutEndException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public FunctionStartWithoutEndException() {
            super("Function start without end");
        }
    }

    public static final class InvalidNameException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public InvalidNameException() {
            super("Invalid XCoCos name");
        }
    }

    public static final class MissingCaseEndTagException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public MissingCaseEndTagException() {
            super("Missing CASE end tag");
        }
    }

    public static final class MissingElseEndTagException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public MissingElseEndTagException() {
            super("Missing ELSE end tag");
        }
    }

    public static final class MissingEndTagException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public MissingEndTagException() {
            super("Missing end tag");
        }
    }

    public static final class MissingFuncNameException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public MissingFuncNameException() {
            super("Missing func name");
        }
    }

    /**
     * With MissingV2Exception this requires op and v2 to appear together: each message names the
     * half that was given, and the type names the half that is absent.
     */
    public static final class MissingOpException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public MissingOpException() {
            super("Must specify op if v2 specified");
        }
    }

    public static final class MissingRequiredAttributeException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public MissingRequiredAttributeException() {
            super("Missing required attribute");
        }
    }

    /**
     * The four script header checks, name, proto, type and ver, each have a type, so the exception
     * class alone tells which field was missing.
     */
    public static final class MissingScriptNameException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public MissingScriptNameException() {
            super("Missing script name");
        }
    }

    public static final class MissingScriptProtoException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public MissingScriptProtoException() {
            super("Missing script proto");
        }
    }

    public static final class MissingScriptTypeException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public MissingScriptTypeException() {
            super("Missing script type");
        }
    }

    public static final class MissingScriptVerException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public MissingScriptVerException() {
            super("Missing script ver");
        }
    }

    public static final class MissingV2Exception extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public MissingV2Exception() {
            super("Must specify v2 if op specified");
        }
    }

    /**
     * Distinct from NestedElseTagException: the message here reports a second ELSE within one IF
     * rather than the nesting case.
     */
    public static final class MultipleElseBlocksException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public MultipleElseBlocksException() {
            super("IF has more than one ELSE block");
        }
    }

    public static final class NestedCaseTagException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public NestedCaseTagException() {
            super("Nested CASE tag");
        }
    }

    public static final class NestedElseTagException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public NestedElseTagException() {
            super("Nested ELSE tag");
        }
    }

    public static final class NestedScriptFoundException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public NestedScriptFoundException() {
            super("Nested script found");
        }
    }

    public static final class NoFunctionsFoundException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public NoFunctionsFoundException() {
            super("No functions found");
        }
    }

    public static final class NoSuchTokenException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public NoSuchTokenException() {
            super("No such token");
        }
    }

    public static final class NonCaseNestedInSwitchException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public NonCaseNestedInSwitchException() {
            super("Non-CASE tag nested in SWITCH tag");
        }
    }

    public static final class ScriptAlreadyRunningException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public ScriptAlreadyRunningException() {
            super("Already running a script");
        }
    }

    /**
     * ScriptNameTooLongException and FuncNameTooLongException report length limits without the
     * limit or the actual length, since both constructors take no arguments.
     */
    public static final class ScriptNameTooLongException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public ScriptNameTooLongException() {
            super("Script name too long");
        }
    }

    public static final class UnknownCommandException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public UnknownCommandException() {
            super("Unknown command");
        }
    }

    /**
     * The message is fixed and only the message constructor of Exception is called, so no
     * underlying cause is attached to this exception.
     */
    public static final class UrlEncodingFailureException extends InterpreterException {

		private static final long serialVersionUID = 1L;

		public UrlEncodingFailureException() {
            super("Encoding of URL failed");
        }
    }

    public static final class WriteToNonExistentScriptVarException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public WriteToNonExistentScriptVarException() {
            super("Write to non-existent script var");
        }
    }

    public static final class WriteToReadOnlyVarException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public WriteToReadOnlyVarException() {
            super("Write to read-only var");
        }
    }

    /**
     * The last type here, for errors found at the XML level, as opposed to the structural tag
     * errors reported by the types above.
     */
    public static final class XmlValidationErrorException extends InterpreterException {

        private static final long serialVersionUID = 1L;

        public XmlValidationErrorException() {
            super("XML level validation error");
        }
    }
}
