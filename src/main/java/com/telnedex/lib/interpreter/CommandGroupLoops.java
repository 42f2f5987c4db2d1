/*
 * Implements the loop commands of the XML script interpreter: a counted FOR, a conditional WHILE,
 * and the EXITFOR, FORNEXT and EXITWHILE tags that break out of a loop or skip ahead in it. The
 * constructor registers each implementation in mCommandMap under its tag. FOR and WHILE repeatedly
 * rewind their body block, hand it to mCmdInterface.executeBlock and then read the returned
 * ExitType. The three signal commands only return their marker, which travels back up through
 * executeBlock until a loop of the matching kind consumes it and turns it into NORMAL. Any other
 * non-NORMAL value ends the loop and is passed further up.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

public final class CommandGroupLoops extends CommandGroup
{

  /**
   * Field initializers, including the anonymous implementations declared further down, run after
   * the super call and before this body, so every value put into the map is already built.
   */
  public CommandGroupLoops(CommandInterface commandinterface, InterpreterEventInterface intevteventinterface, VariableManager vm, CommandAttrValueManager avm)
  {
    super(commandinterface, intevteventinterface, vm, avm);
    mCommandMap = new Hashtable();
    mCommandMap.put(XmlTag.TAG_FOR, mCommandFOR);
    mCommandMap.put(XmlTag.TAG_EXITFOR, mCommandEXITFOR);
    mCommandMap.put(XmlTag.TAG_FORNEXT, mCommandFORNEXT);
    mCommandMap.put(XmlTag.TAG_WHILE, mCommandWHILE);
    mCommandMap.put(XmlTag.TAG_EXITWHILE, mCommandEXITWHILE);
  }

  /**
   * FOR requires all three attributes: res must name a writable variable, while from and to may
   * each be a literal or a dereferenced variable.
   */
  private final transient CommandAttrValidationSpec mFORAttrSpecs[] = {
      new CommandAttrValidationSpec(XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
      new CommandAttrValidationSpec(XmlTag.ATTR_FROM, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
      new CommandAttrValidationSpec(XmlTag.ATTR_TO, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null)
      };
  private final transient CommandImplementation mCommandFOR = new CommandImplementation(mFORAttrSpecs)
  {

    // Any child tag is accepted once the base check has had its chance to throw for misplaced case
    // or else tags.
    public boolean childSupported(XmlToken childToken) throws InterpreterExceptions.CaseOutsideSwitchException, InterpreterExceptions.ElseOutsideIfException, InterpreterExceptions.NestedCaseTagException, InterpreterExceptions.NestedElseTagException
    {
      super.childSupported(childToken);
      return true;
    }

    public ExitType execute(XmlTokenBlock xmltokenblock) throws InterpreterExceptions.BadTokenException, InterpreterExceptions.CantCreateTokenizerException, InterpreterExceptions.CantGetCapabilitiesException, InterpreterExceptions.CaseOutsideSwitchException, InterpreterExceptions.CreateOfPredefVarException, InterpreterExceptions.DivideByZeroException, InterpreterExceptions.DuplicateFunctionException, InterpreterExceptions.ElseOutsideIfException, InterpreterExceptions.ExtraneousEndTagException, InterpreterExceptions.FunctionEndWithoutStartException, InterpreterExceptions.FunctionNotResolvedException, InterpreterExceptions.FunctionStartWithoutEndException, InterpreterExceptions.InvalidNameException, InterpreterExceptions.MissingCaseEndTagException, InterpreterExceptions.MissingElseEndTagException, InterpreterExceptions.MissingEndTagException, InterpreterExceptions.MissingFuncNameException, InterpreterExceptions.MissingOpException, InterpreterExceptions.MissingRequiredAttributeException, InterpreterExceptions.MissingScriptNameException, InterpreterExceptions.MissingScriptProtoException, InterpreterExceptions.MissingScriptTypeException, InterpreterExceptions.MissingScriptVerException,
        InterpreterExceptions.MissingV2Exception, InterpreterExceptions.MultipleElseBlocksException, InterpreterExceptions.NestedCaseTagException, InterpreterExceptions.NestedElseTagException, InterpreterExceptions.NestedScriptFoundException, InterpreterExceptions.NonCaseNestedInSwitchException, InterpreterExceptions.ScriptNameTooLongException, InterpreterExceptions.WriteToNonExistentScriptVarException, InterpreterExceptions.WriteToReadOnlyVarException, InterpreterExceptions.XmlValidationErrorException, InterruptedException
    {
      // The first token of the block is the FOR tag itself, so its attributes hold the loop
      // settings.
      Hashtable hashtable = xmltokenblock.next().attributes();
      String resName = (String)hashtable.get(XmlTag.ATTR_RES);
      String fromValue = (String)hashtable.get(XmlTag.ATTR_FROM);
      String toValue = (String)hashtable.get(XmlTag.ATTR_TO);
      // Dropping the first and last positions of the block leaves the tokens nested between the
      // FOR tag and its closing tag.
      XmlTokenBlock body = xmltokenblock.subBlock(1 + xmltokenblock.start(), -1 + xmltokenblock.end());
      mVarMgr.setScriptVar(resName, mValMgr.getValue(fromValue, true));
      mValMgr.getValueInt(fromValue, true);
      // The bound is resolved once, before the first pass, so changing a variable named in to
      // during the loop does not move it.
      int upperBound = mValMgr.getValueInt(toValue, true);
      ExitType returnValues = ExitType.NORMAL;
      // The body runs at least once; the loop variable is then incremented until it reaches the upper bound.
      do
      {
        ExitType returnValues2;
        do
        {
          // Each pass rewinds the body so that executeBlock starts again from its first command.
          body.moveToStart();
          returnValues2 = mCmdInterface.executeBlock(body);
          // EXITFOR ends only this loop and is reported upward as NORMAL.
          if (returnValues2 == ExitType.EXITFOR)
          {
            returnValues2 = ExitType.NORMAL;
            break;
          }
          // FORNEXT skips the rest of the body but, unlike EXITFOR, still falls through to the
          // increment, so it acts like continue; any other non-NORMAL result, such as an EXITWHILE
          // raised outside a nested WHILE, stops the loop and is returned unchanged.
          if (returnValues2 == ExitType.FORNEXT)
          {
            returnValues2 = ExitType.NORMAL;
          }
          else if (returnValues2 != ExitType.NORMAL)
            break;
          // Write access is rechecked and the counter reread from the variable on every pass, so a
          // body that assigns to the loop variable shifts how many passes remain.
          mVarMgr.validateScriptVarAccess(resName, VariableAccess.WRITE);
          int current = mVarMgr.getScriptVarInt(resName);
          // Example: from 1 to 3 runs the body with 1, 2 and 3, then stops; from 5 to 3 still runs
          // once with 5 before this comparison ends it.
          if (current >= upperBound)
            break;
          mVarMgr.setScriptVar(resName, current + 1);
        }
        while (true);
        // Normal completion, FORNEXT on the last pass and EXITFOR all arrive here as NORMAL.
        return returnValues2;
      }
      while (true);
    }

  };

  /**
   * EXITFOR reads no attributes and only returns its marker; the enclosing FOR acts on it.
   */
  private final transient CommandImplementation mCommandEXITFOR = new CommandImplementation(null)
  {

    public ExitType execute(XmlTokenBlock xmltokenblock)
    {
      return ExitType.EXITFOR;
    }

  };
  /**
   * FORNEXT likewise only returns its marker, which the enclosing FOR treats as the end of the
   * current pass.
   */
  private final transient CommandImplementation mCommandFORNEXT = new CommandImplementation(null)
  {

    public ExitType execute(XmlTokenBlock xmltokenblock)
    {
      return ExitType.FORNEXT;
    }

  };
  /**
   * v1 is required; op and v2 are optional in the spec, but execute demands that they appear
   * together.
   */
  private final transient CommandAttrValidationSpec mWHILEAttrSpecs[] = {
      new CommandAttrValidationSpec(XmlTag.ATTR_V1, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
      new CommandAttrValidationSpec(XmlTag.ATTR_OP, false, CommandAttrValueSyntax.LITERAL_STRING, null, null, Constants.mRelationalOperators),
      new CommandAttrValidationSpec(XmlTag.ATTR_V2, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null)
      };
  private final transient CommandImplementation mCommandWHILE = new CommandImplementation(mWHILEAttrSpecs)
  {

    // As with FOR, every child tag is accepted after the base check.
    public boolean childSupported(XmlToken xmltoken) throws InterpreterExceptions.CaseOutsideSwitchException, InterpreterExceptions.ElseOutsideIfException, InterpreterExceptions.NestedCaseTagException, InterpreterExceptions.NestedElseTagException
    {
      super.childSupported(xmltoken);
      return true;
    }

    public ExitType execute(XmlTokenBlock xmltokenblock) throws InterpreterExceptions.BadTokenException, InterpreterExceptions.CantCreateTokenizerException, InterpreterExceptions.CantGetCapabilitiesException, InterpreterExceptions.CaseOutsideSwitchException, InterpreterExceptions.CreateOfPredefVarException, InterpreterExceptions.DivideByZeroException, InterpreterExceptions.DuplicateFunctionException, InterpreterExceptions.ElseOutsideIfException, InterpreterExceptions.ExtraneousEndTagException, InterpreterExceptions.FunctionEndWithoutStartException, InterpreterExceptions.FunctionNotResolvedException, InterpreterExceptions.FunctionStartWithoutEndException, InterpreterExceptions.InvalidNameException, InterpreterExceptions.MissingCaseEndTagException, InterpreterExceptions.MissingElseEndTagException, InterpreterExceptions.MissingEndTagException, InterpreterExceptions.MissingFuncNameException, InterpreterExceptions.MissingOpException, InterpreterExceptions.MissingRequiredAttributeException, InterpreterExceptions.MissingScriptNameException, InterpreterExceptions.MissingScriptProtoException, InterpreterExceptions.MissingScriptTypeException, InterpreterExceptions.MissingScriptVerException,
        InterpreterExceptions.MissingV2Exception, InterpreterExceptions.MultipleElseBlocksException, InterpreterExceptions.NestedCaseTagException, InterpreterExceptions.NestedElseTagException, InterpreterExceptions.NestedScriptFoundException, InterpreterExceptions.NonCaseNestedInSwitchException, InterpreterExceptions.ScriptNameTooLongException, InterpreterExceptions.WriteToNonExistentScriptVarException, InterpreterExceptions.WriteToReadOnlyVarException, InterpreterExceptions.XmlValidationErrorException, InterruptedException
    {
      Hashtable hashtable = xmltokenblock.next().attributes();
      String value1 = (String)hashtable.get(XmlTag.ATTR_V1);
      String op = (String)hashtable.get(XmlTag.ATTR_OP);
      String value2 = (String)hashtable.get(XmlTag.ATTR_V2);
      // A comparison needs both an operator and a second value, so supplying only one of them is
      // rejected before the body runs; with neither, value1 is passed to conditionIsTrue with a
      // null op and v2.
      if(op != null && value2 == null)
      {
        throw new InterpreterExceptions.MissingV2Exception();
      }
      else
      {
        if(op == null && value2 != null)
        {
          throw new InterpreterExceptions.MissingOpException();
        }
        else
        {
          XmlTokenBlock body = xmltokenblock.subBlock(1 + xmltokenblock.start(), -1 + xmltokenblock.end());
          ExitType returnValues = ExitType.NORMAL;
          // The condition is tested before every pass using the raw attribute strings, so the body
          // may run zero times, and variables it changes are seen at the next test.
          do
          {
            if(!mCmdInterface.conditionIsTrue(value1, op, value2))
              break;
            body.moveToStart();
            returnValues = mCmdInterface.executeBlock(body);
            // EXITWHILE ends only this loop and is reported as NORMAL; any other non-NORMAL
            // result, including EXITFOR or FORNEXT from the body, ends the loop and is returned so
            // an enclosing FOR can act on it.
            if(returnValues == ExitType.EXITWHILE)
            {
              returnValues = ExitType.NORMAL;
              break;
            }
            if(returnValues != ExitType.NORMAL)
              break;
          }
          while(true);
          // A condition that is false at the first test returns NORMAL without running the body.
          return returnValues;
        }
      }
    }

  };

  /**
   * EXITWHILE only returns its marker; the enclosing WHILE converts it to NORMAL.
   */
  private final transient CommandImplementation mCommandEXITWHILE = new CommandImplementation(null)
  {

    public ExitType execute(XmlTokenBlock xmltokenblock)
    {
      return ExitType.EXITWHILE;
    }

  };

}
