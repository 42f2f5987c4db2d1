/*
 * Runs the script commands that create, set, test, read and drop script variables and environment
 * variables, all through the shared VariableManager. The constructor maps each of eight tags to a
 * handler, and each handler pairs an attribute validation spec with an execute method. Each
 * execute method takes the next token from the block, passes it to one of three shared routines
 * and returns ExitType.NORMAL. Each routine branches on the token's tag, so script and environment
 * variants share one code path.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.util.Hashtable;

public final class CommandGroupVars extends CommandGroup
{
   public CommandGroupVars(CommandInterface commandInterface,
                    InterpreterEventInterface listener,
                    VariableManager varManager,
                    CommandAttrValueManager valManager)
   {
      super(commandInterface, listener, varManager, valManager);
      
      // Field initializers run after super() returns and before this body, so every handler and
      // spec put into the map here is already built.
      mCommandMap = new Hashtable<XmlTag, CommandImplementation>();
      mCommandMap.put(XmlTag.TAG_VAR, mCommandVAR);
      mCommandMap.put(XmlTag.TAG_SET, mCommandSET);
      mCommandMap.put(XmlTag.TAG_ISVAR, mCommandISVAR);
      mCommandMap.put(XmlTag.TAG_DROP, mCommandDROP);
      mCommandMap.put(XmlTag.TAG_ISENV, mCommandISENV);
      mCommandMap.put(XmlTag.TAG_SETENV, mCommandSETENV);
      mCommandMap.put(XmlTag.TAG_GETENV, mCommandGETENV);
      mCommandMap.put(XmlTag.TAG_DROPENV, mCommandDROPENV);
   };
   
   /**
    * Used by both VAR and SETENV: var is a required plain name with CREATE access, and val is an
    * optional dereferenced name or literal.
    */
   private transient final CommandAttrValidationSpec mVARVALAttrSpecs[] = new CommandAttrValidationSpec[]
   { new CommandAttrValidationSpec(XmlTag.ATTR_VAR, true, CommandAttrValueSyntax.NAME, VariableAccess.CREATE, null, null),
     new CommandAttrValidationSpec(XmlTag.ATTR_VAL, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null)
   };
      
   private transient final CommandImplementation mCommandVAR = new CommandImplementation(mVARVALAttrSpecs) {  
      public ExitType execute(XmlTokenBlock toks)
      { 
         doVarValCommand(toks.next()); 
         return ExitType.NORMAL;
      }
   };

   /**
    * Serves VAR, SET and SETENV, chosen by tag; any other tag does nothing.
    */
   final void doVarValCommand(XmlToken token)
   {
      Hashtable<XmlTag,String> attrs = token.attributes();
      String vn = attrs.get(XmlTag.ATTR_VAR);
      String val = attrs.get(XmlTag.ATTR_VAL);
      XmlTag tag = token.tag();

      if ((tag == XmlTag.TAG_VAR) || (tag == XmlTag.TAG_SET))
      {
         // The empty-string default for a missing val applies only to the two script tags; SETENV
         // passes val to getValue as it is.
         if (val == null)
         {
            val = "";
         }
         // Stores what mValMgr.getValue returns for val, not the raw attribute text.
         mVarMgr.setScriptVar(vn, mValMgr.getValue(val, true));
      }
      else if (tag == XmlTag.TAG_SETENV)
      {
         mVarMgr.setEnvVar(vn, mValMgr.getValue(val, true));
      }
   }
   
   /**
    * Shared by ISVAR, ISENV and GETENV: res needs WRITE access because each of them writes its
    * result there, while var has no access rule.
    */
   private transient final CommandAttrValidationSpec mRESVARAttrSpecs[] = new CommandAttrValidationSpec[]
   { new CommandAttrValidationSpec(XmlTag.ATTR_RES, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
     new CommandAttrValidationSpec(XmlTag.ATTR_VAR, true, CommandAttrValueSyntax.NAME, null, null, null)
   };
   
   private transient final CommandImplementation mCommandISVAR = new CommandImplementation(mRESVARAttrSpecs) { 
      public ExitType execute(XmlTokenBlock toks)
      { 
         doResVarCommand(toks.next());
         return ExitType.NORMAL;
      }
   };
   
   /**
    * Differs from the VAR specs only in asking WRITE rather than CREATE access on var.
    */
   private transient final CommandAttrValidationSpec[] mSETAttrSpecs = new CommandAttrValidationSpec[]
   { new CommandAttrValidationSpec(XmlTag.ATTR_VAR, true, CommandAttrValueSyntax.NAME, VariableAccess.WRITE, null, null),
     new CommandAttrValidationSpec(XmlTag.ATTR_VAL, false, CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, null, null, null)
   };

   private transient final CommandImplementation mCommandSET = new CommandImplementation(mSETAttrSpecs) { 
      public ExitType execute(XmlTokenBlock toks)
      { 
         doVarValCommand(toks.next());
         return ExitType.NORMAL;
      }
   };
   
   /**
    * DROP and DROPENV need only the variable name.
    */
   private transient final CommandAttrValidationSpec mVARAttrSpecs[] = new CommandAttrValidationSpec[]
   { new CommandAttrValidationSpec(XmlTag.ATTR_VAR, true, CommandAttrValueSyntax.NAME, null, null, null)
   };
   
   private transient final CommandImplementation mCommandDROP = new CommandImplementation(mVARAttrSpecs) { 
      public ExitType execute(XmlTokenBlock toks)
      {
         doDropCommand(toks.next());
         return ExitType.NORMAL;
      }
   };
   
   /**
    * DROP removes a script variable; every other tag, DROPENV included, removes an environment
    * variable.
    */
   final void doDropCommand(XmlToken token)
   { 
      Hashtable<XmlTag,String> attrs = token.attributes();
      String vn = attrs.get(XmlTag.ATTR_VAR);
      XmlTag tag = token.tag();
      if (tag == XmlTag.TAG_DROP)
      {
         mVarMgr.dropScriptVar(vn);
      }
      else
      {
         mVarMgr.dropEnvVar(vn);
      }
   }
   
   /**
    * These environment handlers reuse the spec arrays and routines of the script handlers; the
    * token's tag selects the environment branch inside each routine.
    */
   private transient final CommandImplementation mCommandISENV = new CommandImplementation(mRESVARAttrSpecs) { public ExitType execute(XmlTokenBlock toks){ doResVarCommand(toks.next()); return ExitType.NORMAL;}};
   private transient final CommandImplementation mCommandSETENV = new CommandImplementation(mVARVALAttrSpecs) { public ExitType execute(XmlTokenBlock toks){ doVarValCommand(toks.next()); return ExitType.NORMAL;}};
   private transient final CommandImplementation mCommandGETENV = new CommandImplementation(mRESVARAttrSpecs) { public ExitType execute(XmlTokenBlock toks){ doResVarCommand(toks.next()); return ExitType.NORMAL;}};
   private transient final CommandImplementation mCommandDROPENV = new CommandImplementation(mVARAttrSpecs) { public ExitType execute(XmlTokenBlock toks){ doDropCommand(toks.next()); return ExitType.NORMAL;}};

   
   /**
    * Results always land in the script variable named by res, even for the environment tags. ISVAR
    * and ISENV store 1 when the variable exists and 0 otherwise, so ISENV res="r" var="HOME" with
    * HOME set leaves r at 1. GETENV copies the environment variable's value into res.
    */
   final void doResVarCommand(XmlToken token)
   {
      Hashtable<XmlTag,String> attrs = token.attributes();
      String res = attrs.get(XmlTag.ATTR_RES);
      String vn = attrs.get(XmlTag.ATTR_VAR);
      XmlTag tag = token.tag();
      
      if (tag == XmlTag.TAG_ISVAR )
      {
         mVarMgr.setScriptVar(res, mVarMgr.scriptVarExists(vn) ? 1 : 0);
      }
      else if (tag == XmlTag.TAG_ISENV)
      {
         mVarMgr.setScriptVar(res, mVarMgr.envVarExists(vn) ? 1 : 0);
      }
      else if (tag == XmlTag.TAG_GETENV)
      {
         mVarMgr.setScriptVar(res, mVarMgr.getEnvVar(vn));
      }
   }
}
