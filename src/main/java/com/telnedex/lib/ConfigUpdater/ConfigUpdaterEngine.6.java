package com.telnedex.lib.ConfigUpdater;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.ConfigException;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.InvalidProfileAttr;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.UpdateException;
import com.telnedex.lib.ConfigUpdater.Scripts.Script;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.xml.XmlParserExceptions.XmlParserException;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenType;
import com.telnedex.lib.xml.XmlTokenizer;
import com.telnedex.lib.xml.XmlTokenizerExceptions.XmlTokenizerException;
import com.telnedex.pal.util.Misc;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Stack;
import lombok.SneakyThrows;

/**
 * Reads config XML token by token and applies Scripts and SerialNumber changes to the owning
 * ConfigUpdater. A stack of open tags is used to check nesting.
 */
public class ConfigUpdaterEngine
{

    private final TraceLogger mLogger = TraceLogger.instance();

    /*
      Stack to save or remove the tags depending on whether it is a Start-Tag or an End-Tag.
      This can be used to keep track of the correct order of occurrence of Start Tags and
      check validity of the tags.
     */
    Stack mElementStack                = null;

    /*XmlTokenizer used to get the next valid token*/
    XmlTokenizer mXmlTokenizer         = null;

    /* A reference to the main Config Updater */
    private final ConfigUpdater mConfigUpdater;

    /**
     * Cleared at the start of each update. Checked after a SwConfig root has been processed.
     */
    private boolean mSwConfigTagPresent;

    /*
      This method is invoked upon receiving the Scripts token from <lc:swconfig> element
      Checks for the existence of scripts tag as a child of <lc:swconfig> in stack
      Scripts element is extensively checked for well formedness and add/remove action
      is invoked for each script that comes as a child of Scripts element.
      Execution continues till it receives the Scripts end tag or the end of the document
    */
    void processScriptsTag(XmlToken token) throws ConfigException, IOException,
            InterruptedException
    {
        Scripts scripts = null;

        XmlToken scriptToken = null;

        Hashtable attributes = null;

        int id = -1;
        int proto = -1;
        int ver = -1;
        String name = null;
        String type = null;

        Script script = null;
        String parentTag = null;
        String tempAttrStr = null;

        // If it is empty-element-tag scripts, skip the processing and move to next tag
        if (!token.emptyElementTag())
        {
            if (token.type() == XmlTokenType.START_TAG)
            {
                mLogger.writeInfoTrace("CFG","Processing Scripts Start tag");
                // Make an entry into stack
                CheckTagValidityAndPushToStack(token, true);
            }

            while (true)
            {
                try
                {
                    scriptToken = mXmlTokenizer.getNextToken();
                }
                catch(XmlTokenizerException ex)
                {
                    // The tokenizer's error is replaced by an UpdateException, which does not
                    // carry the original exception.
                    throw new UpdateException() ;
                }

                // Unknown tokens are skipped. Only the end of the document stops the loop here.
                if (scriptToken.tag() == XmlTag.TAG_UNKNOWN)
                {
                    if (scriptToken.type() == XmlTokenType.END_DOCUMENT)
                        break;
                    continue;
                }
                if (scriptToken.tag() == XmlTag.TAG_LC_SCRIPT)
                {
                    if (scriptToken.type() == XmlTokenType.START_TAG)
                    {
                        // Checked once per script start, so a cancelled update stops between
                        // scripts instead of running to the end of the list.
                        if (Misc.isThreadInterrupted())
                        {
                            throw new InterruptedException();
                        }

                        // Reset for every script, so that a script missing an attribute does not
                        // inherit the value from the previous script.
                        id = -1;
                        proto = -1;
                        ver = -1;
                        name = null;
                        type = null;

                        attributes = scriptToken.attributes();

                        // Attributes are taken out in a fixed order: id, proto, ver, name, type.
                        // Each removal shrinks the table, so a later lookup runs only while
                        // attributes remain. Once all of them have been taken, the rest keep their
                        // defaults.
                        if (attributes.size() > 0)
                        {
                            tempAttrStr = (String) attributes.remove(XmlTag.ATTR_ID);

                            if (tempAttrStr != null)
                            {
                                try
                                {
                                    id = Integer.parseInt(tempAttrStr);
                                }
                                catch(NumberFormatException ne)
                                {
                                    throw new InvalidProfileAttr();
                                }
                            }

                            if (attributes.size() > 0)
                            {
                                tempAttrStr = (String) attributes.remove(XmlTag.ATTR_PROTO);

                                if (tempAttrStr != null)
                                {
                                    try
                                    {
                                        proto = Integer.parseInt(tempAttrStr);
                                    }
                                    catch(NumberFormatException ne)
                                    {
                                        throw new InvalidProfileAttr();
                                    }
                                }

                                if (attributes.size() > 0)
                                {
                                    tempAttrStr = (String) attributes.remove(XmlTag.ATTR_VER);
                                    if (tempAttrStr != null)
                                    {
                                        try
                                        {
                                            ver = Integer.parseInt(tempAttrStr);
                                        }
                                        catch(NumberFormatException ne)
                                        {
                                            throw new InvalidProfileAttr();
                                        }
                                    }
                                    if (attributes.size() > 0)
                                    {
                                        name = (String) attributes.remove(XmlTag.ATTR_NAME);

                                        if (attributes.size() > 0)
                                        {
                                            type = (String) attributes.remove(XmlTag.ATTR_TYPE);
                                        }

                                    }
                                }
                            }
                        }

                        mLogger.writeInfoTrace("CFG","Script Tag :  id = " + id + "; proto = " +
                                proto + "; name = " + name + "; ver = " + ver + "; type = " + type);

                        // Every script needs an id of zero or more, whatever the action. -1 marks
                        // "missing", so a negative id in the data is rejected the same way, e.g.
                        // id="-3".
                        if (id < 0){
                            throw new ConfigException("Missing or Invalid Script Id");
                        }

                        scripts = mConfigUpdater.getScripts();

                        // add and remove actions not carried out yet
                        XmlToken nextToken = scriptToken;
                        // The action is chosen by the enclosing add or remove element recorded in
                        // parentTag. Outside either one (parentTag null), a script start tag only
                        // has its id checked and changes nothing.
                        if (XmlTag.TAG_C_ADD.toString() == parentTag) // so this is add tag
                        {
                            // Adding also needs proto, ver and name. Removing needs only the id.
                            if (proto < 0){
                                throw new ConfigException("Missing Script proto");
                            }
                            if (ver < 0){
                                throw new ConfigException("Missing Script version");
                            }
                            if (name == null){
                                throw new ConfigException("Missing Script name");
                            }

                            script = scripts.new Script(id, ver, name);

                            try
                            {
                                // The stored script data is the tokenizer's text output, starting
                                // from this script's start tag.
                                script.setScriptData(mXmlTokenizer.tokensToString(nextToken).toString());
                            }
                            catch(XmlTokenizerException ex)
                            {
                                throw new UpdateException() ;
                            }
                            catch(XmlParserException ex)
                            {
                                throw new UpdateException() ;
                            }

                            scripts.add(script.getId(), script);
                            mLogger.writeInfoTrace("CFG","Adding Script : " + script.getName());
                        }
                        else if (XmlTag.TAG_C_REMOVE.toString() == parentTag) // so this is remove tag
                        {
                            mConfigUpdater.getScripts().remove(id);
                            mLogger.writeInfoTrace("CFG","Removed Script id: " + id);
                        }
                        else if (XmlTag.TAG_C_REMOVEALL.toString() == parentTag)
                        {
                        }
                    }
                    else if (scriptToken.type() == XmlTokenType.END_TAG)
                    {
                        PopTagfromStackAndCheckValidity(scriptToken);
                    }
                }

                else if ((scriptToken.tag() == XmlTag.TAG_C_ADD) || (scriptToken.tag() == XmlTag.TAG_C_REMOVE))
                {
                    if (scriptToken.type() == XmlTokenType.START_TAG)
                    {
                        // An empty add or remove element is neither pushed nor recorded as a
                        // parent, because no end tag will come to pop it.
                        if (!scriptToken.emptyElementTag())
                        {
                            CheckTagValidityAndPushToStack(scriptToken, false);

                            parentTag = scriptToken.tag().toString();
                        }
                    }
                    else if (scriptToken.type() == XmlTokenType.END_TAG)
                    {
                        PopTagfromStackAndCheckValidity(scriptToken);
                        parentTag = null;
                    }
                }
                else if (scriptToken.tag() == XmlTag.TAG_C_REMOVEALL)
                {
                    if (scriptToken.type() == XmlTokenType.START_TAG)
                    {
                        CheckTagValidityAndPushToStack(scriptToken, false);

                        // All scripts are dropped as soon as the start tag is read, before any
                        // children are processed.
                        mConfigUpdater.getScripts().removeAll();

                        mLogger.writeInfoTrace("CFG","Removing all scripts");
                    }
                    else if (scriptToken.type() == XmlTokenType.END_TAG)
                    {
                        PopTagfromStackAndCheckValidity(scriptToken);
                        parentTag = null;
                    }
                }
                else if (scriptToken.tag() == XmlTag.TAG_C_SCRIPTS && scriptToken.type() == XmlTokenType.END_TAG)
                {
                    PopTagfromStackAndCheckValidity(scriptToken);

                    mLogger.writeInfoTrace("CFG","Processed Scripts End tag");
                }
                else
                    validateParentTagOrSkipElement(false, scriptToken);
                // Any Scripts token ends the loop, not only the end tag, and so does the end of
                // the document.
                if ((scriptToken.tag().ordinal() == XmlTag.TAG_C_SCRIPTS.ordinal()) ||
                    (scriptToken.type() == XmlTokenType.END_DOCUMENT))
                    break;
            }
        }
    }

    /*
    This method is invoked upon receiving the SerialNumber tag as a child of root tag <lc:swconfig>
     Checks for the existence of Serial number element in stack
     Sets the serial number from the id attribute
    */

    void processSerialNumberTag(XmlToken token) throws ConfigException
    {
        ConfigUpdater root = mConfigUpdater;

        Hashtable attributes = null;
        XmlToken serialNumToken = null;

        String sno = null;


        mLogger.writeInfoTrace("CFG","Processing SerialNumber tag");

        if (token.type() == XmlTokenType.START_TAG)
        {

            attributes = token.attributes();

            if (attributes.size() > 0)
            {
                sno = (String) attributes.remove(XmlTag.ATTR_ID);
                if (sno != null)
                {
                    root.setSerialNumber(sno);
                    mLogger.writeInfoTrace("CFG","Adding serial number : " + sno);

                }
            }
            // The id attribute is required. The tag is pushed onto the stack only after the id has
            // been accepted.
            if (sno == null)
            {
                throw new ConfigException("Missing or invalid id for SerialNumber");
            }
            CheckTagValidityAndPushToStack(token, true);
        }

        // Skips every token up to the next SerialNumber token or the end of the document. Child
        // elements are not processed.
        if (!token.emptyElementTag())
        {
            do
            {
                try
                {
                    serialNumToken = mXmlTokenizer.getNextToken();
                }
                catch(XmlTokenizerException ex)
                {
                    throw new UpdateException() ;
                }
                token = serialNumToken;
            }
            while (token.tag().ordinal() != XmlTag.TAG_SERIALNUMBER.ordinal()
                    && token.type() != XmlTokenType.END_DOCUMENT);
        }
        // The tag is popped only by a matching end tag. If the document ends first, the tag stays
        // on the stack and updateConfiguration rejects the data in its final stack check.
        if (token.tag().ordinal() == XmlTag.TAG_SERIALNUMBER.ordinal() &&
            token.type() == XmlTokenType.END_TAG)
            PopTagfromStackAndCheckValidity(token);
    }

    /* This method is invoked to kick-start update process and performs following actions
       Does the validity check of root tag
       Calls the required processing methods as per the order of occurrence of the <lc:swconfig> tokens
     */
    @SneakyThrows
    public void updateConfiguration(InputStream input)
    {
        XmlToken token = null;

        String loggiInfoMsg = "";

        // The stack and flag are reset on every call, so state from an earlier update cannot leak
        // into this one.
        mElementStack = new Stack();
        mSwConfigTagPresent = false;

        mLogger.writeInfoTrace("CFG","Starting processing of config data...");

        // Create a tokenizer object to get tokens from config data
        try
        {
            // InputStreamReader without a charset decodes with the platform default charset.
            mXmlTokenizer = new XmlTokenizer(new InputStreamReader(input));
        }
        catch(IllegalArgumentException e)
        {
            throw new UpdateException();
        }

        try
        {
            token = mXmlTokenizer.getNextToken();
        }
        catch(XmlTokenizerException ex)
        {
            throw new UpdateException() ;
        }

        // if the root tag is invalid throw exception
        if (token.tag() == XmlTag.TAG_UNKNOWN)
        {
            loggiInfoMsg = token.tag().toString() + "Invalid config data";
            throw new ConfigException(loggiInfoMsg);
        }

        if (token.tag() == XmlTag.TAG_C_SWCONFIG)
        {
            // call method for processing root level start tag SwConfig
            processRootTagSwConfig(token);
            // if no SwConfig tag was found throw ConfigException
            if (!mSwConfigTagPresent)
            {
                ConfigException ex = new ConfigException("SwConfig tag not found");
                mLogger.writeErrorTrace(ex, "CFG", "SwConfig Exception :"+ex.getMessage());
                throw ex;
            }
        }
        else if (token.tag() == XmlTag.TAG_LC_CAPABILITIES)
        {
            // A Capabilities root is accepted without the SwConfig flag check.
            processRootTagCapabilities(token);
        }
        else
        {
            // if token is other than swconfig start or capabilities tag throw ConfigException
            loggiInfoMsg = token.tag().toString() + "can only be a child of SwConfig tag";
            throw new ConfigException(loggiInfoMsg);
        }

        // See if any tags left on stack. If yes, then config data was invalid as every
        // start tag should have a corresponding end tag
        if (!mElementStack.empty())
        {
            loggiInfoMsg = "Invalid" + (String) mElementStack.peek() + "tag";
            throw new ConfigException(loggiInfoMsg);
        }

        mLogger.writeInfoTrace("CFG","Processing of config data complete.");
    }
}
