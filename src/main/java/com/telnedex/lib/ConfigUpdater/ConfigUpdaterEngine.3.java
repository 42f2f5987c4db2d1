package com.telnedex.lib.ConfigUpdater;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenType;
import com.telnedex.lib.xml.XmlTokenizer;
import com.telnedex.lib.xml.XmlTokenizerExceptions$XmlTokenizerException;
import com.telnedex.pal.util.BWFileImp;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Walks the tokens of a configuration update and applies them to the ConfigUpdater. mElementStack
 * holds the tag names of the open elements, pushed and popped by the tag-check helpers, and a
 * child tag is accepted only when its parent's name is on top.
 */
public class ConfigUpdaterEngine
{
    private final ConfigUpdater mConfigUpdater;
    private final TraceLogger mLogger = TraceLogger.instance();
    Stack mElementStack = null;
    XmlTokenizer mXmlTokenizer = null;
    
    /**
     * Reads tokens until a Functions token or the end of the document. Each Function builds a
     * FunctionControl that is applied to the function controls at once if the element is empty, or
     * at its end tag, so that its AllowMode children are attached first.
     */
    void processFunctionsTag(final XmlToken functionsToken) {
        try {
            final ConfigUpdater mConfigUpdater = this.mConfigUpdater;
            if (functionsToken.emptyElementTag()) {
                return;
            }
            if (functionsToken.type() == XmlTokenType.START_TAG) {
                this.mLogger.writeInfoTrace("CFG", "Processing Functions Start Tag");
                CheckTagValidityAndPushToStack(functionsToken, true);
            }
            // Holds the Function still waiting for its end tag. Null means no Function is open,
            // and AllowMode is then rejected.
            FunctionControls$FunctionControl functionControl = null;
            XmlToken nextToken;
            do {
                try {
                    nextToken = this.mXmlTokenizer.getNextToken();
                }
                catch (XmlTokenizerExceptions$XmlTokenizerException e3) {
                    throw new ConfigUpdaterExceptions$UpdateException();
                }
                if (nextToken.tag() == XmlTag.TAG_UNKNOWN) {
                    continue;
                }
                if (nextToken.tag() == XmlTag.TAG_C_FUNCTION) {
                    if (nextToken.type() == XmlTokenType.START_TAG) {
                        // A Function must sit directly inside Functions on the element stack.
                        if (this.mElementStack.empty() || XmlTag.TAG_C_FUNCTIONS.toString() != this.mElementStack.peek()) {
                            throw new ConfigUpdaterExceptions$ConfigException("Invalid child tag: " + nextToken.tag().toString());
                        }

                        String id = null;
                        String fMode = null;
                        // -1 marks a flag as absent or not a number and leaves the control's
                        // default alone. Any other number sets the flag to true only when it is 1,
                        // so "2" sets it to false.
                        int visible = -1;
                        int changeable = -1;
                        int remove = -1;

                        Hashtable attributes = nextToken.attributes();
                        // Each attribute is removed from the token's table as it is read, so the
                        // nesting stops the lookups once the table is empty. The read order is id,
                        // mode, visible, changeable, remove.
                        if (attributes.size() > 0) {
                            String functionId = (String)attributes.remove(XmlTag.ATTR_ID);
                            if (functionId != null) {
                                id = functionId;
                            }
                            if (attributes.size() > 0) {
                                String functionMode = (String)attributes.remove(XmlTag.ATTR_MODE);
                                if (functionMode != null) {
                                    fMode = functionMode;
                                }
                                if (attributes.size() > 0) {
                                    String functionVisible = (String)attributes.remove(XmlTag.ATTR_VISIBLE);
                                    if (functionVisible != null) {
                                        try {
                                            visible = Integer.parseInt(functionVisible);
                                        }
                                        catch (NumberFormatException e) {}
                                    }
                                    if (attributes.size() > 0) {
                                        String functionChangeable = (String)attributes.remove(XmlTag.ATTR_CHANGEABLE);
                                        if (functionChangeable != null) {
                                            try {
                                                changeable = Integer.parseInt(functionChangeable);
                                            }
                                            catch (NumberFormatException e2) {}
                                        }
                                        if (attributes.size() > 0) {
                                            String functionRemove = (String)attributes.remove(XmlTag.ATTR_REMOVE);
                                            if (functionRemove != null) {
                                                try {
                                                    remove = Integer.parseInt(functionRemove);
                                                }
                                                catch (NumberFormatException e3) {}
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        this.mLogger.writeInfoTrace("CFG", "Function Tag :  functionId = " + id + "; visible = " + visible + "; changeable = " + changeable + "; remove = " + remove + "; fMode = " + fMode);

                        // Id and mode are both required. The failure is logged before it is
                        // thrown.
                        if (id == null || fMode == null) {
                            final ConfigUpdaterExceptions$FunctionAttrMissing functionAttrMissing = new ConfigUpdaterExceptions$FunctionAttrMissing();
                            this.mLogger.writeErrorTrace(functionAttrMissing, "CFG", "Function Exception :" + functionAttrMissing.getMessage(), new Object[0]);
                            throw functionAttrMissing;
                        }
                        // The tag is pushed only after its attributes have been checked, so a
                        // rejected Function never reaches the stack.
                        CheckTagValidityAndPushToStack(nextToken, false);

                        functionControl = new FunctionControls$FunctionControl(mConfigUpdater.getFunctionControls(), id, fMode);

                        if (visible >= 0) {
                            functionControl.setVisible(visible == 1);
                        }
                        if (changeable >= 0) {
                            functionControl.setChangeable(changeable == 1);
                        }
                        if (remove >= 0) {
                            functionControl.setRemove(remove == 1);
                        }

                        // An empty element has no children, so it is applied now. Clearing the
                        // control keeps a later Function end tag from applying it a second time.
                        if (nextToken.emptyElementTag()) {
                            if (functionControl.removeSet()) {
                                mConfigUpdater.getFunctionControls().remove(functionControl.getId());
                            }
                            else {
                                mConfigUpdater.getFunctionControls().add(id, functionControl);
                            }
                            functionControl = null;
                        }
                    }
                    else {
                        if (nextToken.type() != XmlTokenType.END_TAG) {
                            continue;
                        }
                        // Pops the Function even when it was already applied as an empty element,
                        // which is why a null control is skipped here.
                        PopTagfromStackAndCheckValidity(nextToken);
                        if (functionControl == null) {
                            continue;
                        }
                        // With the remove flag set, the entry with this id is dropped instead of
                        // being stored.
                        if (functionControl.removeSet()) {
                            mConfigUpdater.getFunctionControls().remove(functionControl.getId());
                        }
                        else {
                            mConfigUpdater.getFunctionControls().add(functionControl.getId(), functionControl);
                        }
                        functionControl = null;
                    }
                }
                else {
                    // Any other tag ends the loop if it is the Functions end tag. Otherwise it is
                    // checked against its parent or skipped.
                    if (nextToken.tag() != XmlTag.TAG_C_ALLOWMODE) {
                        if (nextToken.tag() == XmlTag.TAG_C_FUNCTIONS && nextToken.type() == XmlTokenType.END_TAG) {
                            PopTagfromStackAndCheckValidity(nextToken);
                            this.mLogger.writeInfoTrace("CFG", "Processed Functions End Tag");
                        }
                        else {
                            validateParentTagOrSkipElement(false, nextToken);
                            continue;
                        }
                    }
                    else if (nextToken.type() == XmlTokenType.START_TAG) {
                        if (functionControl == null) {
                            throw new ConfigUpdaterExceptions$ConfigException("Invalid AllowMode tag");
                        }

                        String fMode = null;

                        Hashtable attributes = nextToken.attributes();
                        if (attributes.size() > 0) {
                            String functionMode = (String)attributes.remove(XmlTag.ATTR_MODE);
                            if (functionMode != null) {
                                fMode = functionMode;
                            }
                        }
                        this.mLogger.writeInfoTrace("CFG", "AllowMode : " + fMode);

                        if (fMode == null) {
                            throw new ConfigUpdaterExceptions$FunctionAttrMissing();
                        }
                        // AllowMode must sit directly inside Function on the element stack.
                        if (this.mElementStack.empty() || XmlTag.TAG_C_FUNCTION.toString() != this.mElementStack.peek()) {
                            throw new ConfigUpdaterExceptions$ConfigException("Invalid Child tag: " + XmlTag.TAG_C_ALLOWMODE);
                        }
                        CheckTagValidityAndPushToStack(nextToken, false);

                        functionControl.addAllowMode(fMode);
                        continue;
                    }
                    else {
                        if (nextToken.type() != XmlTokenType.END_TAG) {
                            continue;
                        }
                        PopTagfromStackAndCheckValidity(nextToken);
                        continue;
                    }
                }
            } while (nextToken.tag().ordinal() != XmlTag.TAG_C_FUNCTIONS.ordinal() && nextToken.type() != XmlTokenType.END_DOCUMENT);
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    
    /**
     * Records the error number and optional message on the ConfigUpdater. Everything inside the
     * element is skipped up to its own InvalidRequest token or the end of the document.
     */
    void processInvalidRequestTag(final XmlToken invalidRequestToken) throws ConfigUpdaterExceptions$ConfigException {
        final ConfigUpdater mConfigUpdater = this.mConfigUpdater;
        XmlToken nextToken = invalidRequestToken;
        this.mLogger.writeInfoTrace("CFG", "Processing InvalidRequest tag");
        if (invalidRequestToken.type() == XmlTokenType.START_TAG) {
            int err = -1;
            String errMessage = null;

            Hashtable attributes = invalidRequestToken.attributes();
            if (attributes.size() > 0) {
                String invalidRequestError = (String)attributes.remove(XmlTag.ATTR_ERROR);
                if (invalidRequestError != null) {
                    try {
                        // A value that is not a number is reported as a bad attribute, not as a
                        // missing one.
                        err = Integer.parseInt(invalidRequestError);
                    }
                    catch (NumberFormatException e) {
                        throw new ConfigUpdaterExceptions$BadInvalidRequestAttr();
                    }
                }
                if (attributes.size() > 0) {
                    String invalidRequestMessage = (String)attributes.remove(XmlTag.ATTR_MESSAGE);
                    if (invalidRequestMessage != null) {
                        errMessage = invalidRequestMessage;
                    }
                }
            }
            this.mLogger.writeInfoTrace("CFG", "InvalidRequest Tag : err = " + err + "message = " + errMessage);

            // An absent error and a negative value such as "-3" are both rejected as missing.
            if (err < 0) {
                throw new ConfigUpdaterExceptions$ConfigException("Missing error attribute for InvalidRequest");
            }
            CheckTagValidityAndPushToStack(invalidRequestToken, true);

            mConfigUpdater.setInvalidRequest(err, errMessage);
        }
        if (nextToken.emptyElementTag()) {
            if (nextToken.tag().ordinal() == XmlTag.TAG_C_INVALIDREQUEST.ordinal()) {
                if (nextToken.type() == XmlTokenType.END_TAG) {
                    PopTagfromStackAndCheckValidity(nextToken);
                    this.mLogger.writeInfoTrace("CFG", "Processed InvalidRequest End tag");
                }
            }
            return;
        }
        // The element's content is ignored, and only a matching end tag is popped.
        do {
            try {
                nextToken = this.mXmlTokenizer.getNextToken();
            }
            catch (XmlTokenizerExceptions$XmlTokenizerException e2) {
                throw new ConfigUpdaterExceptions$UpdateException();
            }
        } while (nextToken.tag().ordinal() != XmlTag.TAG_C_INVALIDREQUEST.ordinal() && nextToken.type() != XmlTokenType.END_DOCUMENT);
        if (nextToken.tag().ordinal() == XmlTag.TAG_C_INVALIDREQUEST.ordinal()) {
            if (nextToken.type() == XmlTokenType.END_TAG) {
                PopTagfromStackAndCheckValidity(nextToken);
                this.mLogger.writeInfoTrace("CFG", "Processed InvalidRequest End tag");
            }
        }
    }
    
    /**
     * Clears the configuration and rebuilds it by parsing def.xml from the data directory. Six
     * software config values are kept across the reload.
     */
    void processLoadDefaultConfigTag(final XmlToken loadDefaultConfigToken) throws ConfigUpdaterExceptions$ConfigException, IOException {
        final ConfigUpdater mConfigUpdater = this.mConfigUpdater;
        XmlToken nextToken = loadDefaultConfigToken;
        this.mLogger.writeInfoTrace("CFG", "Processing Load Default Config Start tag");
        if (loadDefaultConfigToken.type() == XmlTokenType.START_TAG) {
            CheckTagValidityAndPushToStack(loadDefaultConfigToken, true);

            // Keep the current software config values across the reload of def.xml
            final ConfigUpdater$SwConfigData swConfigData = mConfigUpdater.getSwConfigData();
            final int mVersion = swConfigData.mVersion;
            final int mValid = swConfigData.mValid;
            final int mMinRetry = swConfigData.mMinRetry;
            // new String copies the two strings before clear(), so mGroupId and mAutoUpdateURL
            // must not be null here.
            final String mGroupId = new String(swConfigData.mGroupId);
            final int mInterval = swConfigData.mInterval;
            final String mAutoUpdateURL = new String(swConfigData.mAutoUpdateURL);
            mConfigUpdater.clear();

            DataInputStream defInput;
            // A missing def.xml is reported as DefXmlNotFoundException, after the configuration
            // has already been cleared.
            final String defXmlPath = mConfigUpdater.getDataDir() + BWFileImp.SEPARATOR + "def.xml";
            try {
                defInput = new DataInputStream(new FileInputStream(defXmlPath));
            }
            catch (FileNotFoundException e3) {
                throw new ConfigUpdaterExceptions$DefXmlNotFoundException();
            }

            // The nested parse uses a fresh engine, so it has its own tokenizer and element stack.
            // This engine's stack and tokenizer position in the outer document stay untouched.
            final ConfigUpdaterEngine updaterEngine = new ConfigUpdaterEngine(mConfigUpdater);
            this.mLogger.writeInfoTrace("CFG", "Starting Load Default Config tag");
            // The progress type is switched to 3 for the nested parse and to 4 once it returns.
            mConfigUpdater.setProgressType(3);
            updaterEngine.updateConfiguration(defInput);
            mConfigUpdater.setProgressType(4);
            defInput.close();

            // Writing the saved values back after the parse means the version, validity, retry,
            // group, interval and auto-update URL from def.xml never replace the current ones.
            swConfigData.mVersion = mVersion;
            swConfigData.mValid = mValid;
            swConfigData.mMinRetry = mMinRetry;
            swConfigData.mGroupId = new String(mGroupId);
            swConfigData.mInterval = mInterval;
            swConfigData.mAutoUpdateURL = new String(mAutoUpdateURL);
        }
        if (nextToken.emptyElementTag()) {
            if (nextToken.tag().ordinal() == XmlTag.TAG_C_LOADDEFAULTCONFIG.ordinal()) {
                if (nextToken.type() == XmlTokenType.END_TAG) {
                    PopTagfromStackAndCheckValidity(nextToken);
                    this.mLogger.writeInfoTrace("CFG", "Processed Load Default Config Tag");
                }
            }
            return;
        }
        // Any content of the element is skipped up to its own tag or the end of the document.
        do {
            try {
                nextToken = this.mXmlTokenizer.getNextToken();
            }
            catch (XmlTokenizerExceptions$XmlTokenizerException e4) {
                throw new ConfigUpdaterExceptions$UpdateException();
            }
        } while (nextToken.tag().ordinal() != XmlTag.TAG_C_LOADDEFAULTCONFIG.ordinal() && nextToken.type() != XmlTokenType.END_DOCUMENT);
        if (nextToken.tag().ordinal() == XmlTag.TAG_C_LOADDEFAULTCONFIG.ordinal()) {
            if (nextToken.type() == XmlTokenType.END_TAG) {
                PopTagfromStackAndCheckValidity(nextToken);
                this.mLogger.writeInfoTrace("CFG", "Processed Load Default Config Tag");
            }
        }
    }
}
