/*
 * Implements the integer arithmetic commands of the interpreter: add, subtract and multiply into a
 * variable, divide and remainder, and a random number. The constructor maps each tag to its
 * implementation. ADD, SUBTRACT and MULTIPLY share one attribute spec and delegate to
 * doResVarCommand; DIV and MOD share another and delegate to doResNumDenCommand, and each helper
 * picks the operation by comparing the token's tag. Operands are resolved through mValMgr, results
 * are stored through mVarMgr, and every command returns NORMAL.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;
import java.util.Random;

public final class CommandGroupMath extends CommandGroup
{

  public CommandGroupMath(CommandInterface cmdintf, InterpreterEventInterface intevent, VariableManager varmgr, CommandAttrValueManager avm)
  {
    super(cmdintf, intevent, varmgr, avm);
    mCommandMap = new Hashtable();
    mCommandMap.put(XmlTag.TAG_ADD, mCommandADD);
    mCommandMap.put(XmlTag.TAG_SUBTRACT, mCommandSUBTRACT);
    mCommandMap.put(XmlTag.TAG_MULTIPLY, mCommandMULTIPLY);
    mCommandMap.put(XmlTag.TAG_DIV, mCommandDIV);
    mCommandMap.put(XmlTag.TAG_MOD, mCommandMOD);
    mCommandMap.put(XmlTag.TAG_RANDOM, mCommandRANDOM);
  }

  /**
   * res names a writable variable that is both read as the left operand and overwritten with the
   * result; var may be a literal or a dereferenced variable.
   */
  private final transient CommandAttrValidationSpec mRESVARAttrSpecs[] = {
      new CommandAttrValidationSpec(XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
      new CommandAttrValidationSpec(XmlTag.ATTR_VAR, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null)
      };
  private final transient CommandImplementation mCommandADD = new CommandImplementation(mRESVARAttrSpecs)
  {

    public ExitType execute(XmlTokenBlock xmltokenblock)
    {
      // One helper serves all three tags; passing the tag token itself lets it choose the
      // operation.
      doResVarCommand(xmltokenblock.next());
      return ExitType.NORMAL;
    }

  };
  private final transient CommandImplementation mCommandSUBTRACT = new CommandImplementation(mRESVARAttrSpecs)
  {

    public ExitType execute(XmlTokenBlock xmltokenblock)
    {
      doResVarCommand(xmltokenblock.next());
      return ExitType.NORMAL;
    }

  };
  private final transient CommandImplementation mCommandMULTIPLY = new CommandImplementation(mRESVARAttrSpecs)
  {

    public ExitType execute(XmlTokenBlock xmltokenblock)
    {
      doResVarCommand(xmltokenblock.next());
      return ExitType.NORMAL;
    }

  };
  /**
   * num and den are both required; res only receives the result and is never read.
   */
  private final transient CommandAttrValidationSpec mDIVAttrSpecs[] = {
      new CommandAttrValidationSpec(XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
      new CommandAttrValidationSpec(XmlTag.ATTR_NUM, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null),
      new CommandAttrValidationSpec(XmlTag.ATTR_DEN, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null)
      };
  private final transient CommandImplementation mCommandDIV = new CommandImplementation(mDIVAttrSpecs)
  {

    public ExitType execute(XmlTokenBlock xmltokenblock) throws InterpreterExceptions.DivideByZeroException
    {
      doResNumDenCommand(xmltokenblock.next());
      return ExitType.NORMAL;
    }

  };

  private final transient CommandImplementation mCommandMOD = new CommandImplementation(mDIVAttrSpecs)
  {

    public ExitType execute(XmlTokenBlock xmltokenblock) throws InterpreterExceptions.DivideByZeroException
    {
      // MOD differs from DIV only in the tag the shared helper sees.
      doResNumDenCommand(xmltokenblock.next());
      return ExitType.NORMAL;
    }

  };
  private final transient CommandAttrValidationSpec mRANDOMAttrSpecs[] = {
      new CommandAttrValidationSpec(XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
      new CommandAttrValidationSpec(XmlTag.ATTR_MAX, true, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null)
      };
  private final transient CommandImplementation mCommandRANDOM = new CommandImplementation(mRANDOMAttrSpecs)
  {

    public ExitType execute(XmlTokenBlock xmltokenblock)
    {
      Hashtable hashtable = xmltokenblock.next().attributes();
      String resName = (String)hashtable.get(XmlTag.ATTR_RES);
      String maxValue = (String)hashtable.get(XmlTag.ATTR_MAX);
      // max is resolved as an integer on each call; for example max 6 yields one of 0 through 6,
      // while a negative max makes the bound passed to java.util.Random.nextInt non-positive,
      // which throws IllegalArgumentException.
      int max = mValMgr.getValueInt(maxValue, true);
      Random random = new Random();
      // Result lies in the range 0..max inclusive.
      mVarMgr.setScriptVar(resName, random.nextInt(max + 1));
      return ExitType.NORMAL;
    }

  };

  /**
   * Both operands are resolved before the zero check, and the check comes before any write, so a
   * zero den leaves res unchanged. Java int division truncates toward zero and the remainder takes
   * the numerator's sign: num -7 and den 2 give -3 for DIV and -1 for MOD.
   */
  final void doResNumDenCommand(XmlToken xmltoken) throws InterpreterExceptions.DivideByZeroException
  {
    Hashtable hashtable = xmltoken.attributes();
    String resName = (String)hashtable.get(XmlTag.ATTR_RES);
    String numValue = (String)hashtable.get(XmlTag.ATTR_NUM);
    String denValue = (String)hashtable.get(XmlTag.ATTR_DEN);
    int numerator = mValMgr.getValueInt(numValue, true);
    int denominator = mValMgr.getValueInt(denValue, true);
    int result = 0;
    if(denominator == 0)
      throw new InterpreterExceptions.DivideByZeroException();
    if(xmltoken.tag() == XmlTag.TAG_DIV)
      result = numerator / denominator;
    else
    if(xmltoken.tag() == XmlTag.TAG_MOD)
      result = numerator % denominator;
    mVarMgr.setScriptVar(resName, result);
  }

  /**
   * res is read as the current value, the operand is applied, and the result is written back: with
   * x holding 10 and var 3, SUBTRACT leaves 7 in x. Arithmetic is plain int, so results beyond the
   * int range wrap around.
   */
  final void doResVarCommand(XmlToken xmltoken)
  {
    Hashtable hashtable = xmltoken.attributes();
    String resName = (String)hashtable.get(XmlTag.ATTR_RES);
    String varValue = (String)hashtable.get(XmlTag.ATTR_VAR);
    int current = mVarMgr.getScriptVarInt(resName);
    int operand = mValMgr.getValueInt(varValue, true);
    int result = current;
    // A tag matching none of the three writes the current value back unchanged.
    if(xmltoken.tag() == XmlTag.TAG_ADD)
      result += operand;
    else
    if(xmltoken.tag() == XmlTag.TAG_SUBTRACT)
      result -= operand;
    else
    if(xmltoken.tag() == XmlTag.TAG_MULTIPLY)
      result *= operand;
    mVarMgr.setScriptVar(resName, result);
  }


}
