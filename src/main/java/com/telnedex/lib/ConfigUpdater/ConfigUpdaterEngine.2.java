package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.xml.XmlParserExceptions$XmlParserException;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenType;
import com.telnedex.lib.xml.XmlTokenizer;
import com.telnedex.lib.xml.XmlTokenizerExceptions$XmlTokenizerException;
import com.telnedex.pal.util.BWFileImp;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Stack;

/**
 * Reads config update XML through one shared tokenizer. It keeps a stack of the open element names
 * to check nesting, and each handler consumes tokens until its own element closes.
 */
public class ConfigUpdaterEngine {

    private final TraceLogger mLogger = TraceLogger.instance();
    private final ConfigUpdater   mConfigUpdater;
    /**
     * Holds the toString() values of open tags. Peeks are compared against XmlTag constants'
     * toString().
     */
    Stack             mElementStack  = null;
    XmlTokenizer      mXmlTokenizer  = null;

    /**
    * Process the Credentials contents.
    * 
    * @param creadentialsSCT SCT for element Credentials
    * @throws ConfigUpdaterExceptions$ConfigException
    */
    void processCredentialsTag(XmlToken creadentialsSCT)
            throws ConfigUpdaterExceptions$ConfigException {
        final ConfigUpdater configUpdater = mConfigUpdater;
        // An empty Credentials element has no content and no end tag. Reading on would consume
        // tokens that belong to the following elements.
        if (creadentialsSCT.emptyElementTag()) {
            return;
        }
        
        Credentials$Credential credentialData = null;
        
        // Only a start tag is pushed. The matching pop happens when the Credentials end tag
        // arrives at 313.
        if (creadentialsSCT.type() == XmlTokenType.START_TAG) {
            //SCT should always be element name credentials
            mLogger.writeInfoTrace("CFG", "Processing Credentials Start Tag");
            CheckTagValidityAndPushToStack(creadentialsSCT, true);
        }
        XmlToken t = creadentialsSCT;
        String currentStatement = null;
        // The loop ends on any token tagged Credentials, or at END_DOCUMENT.
        do {
            try {
                t = mXmlTokenizer.getNextToken();
            }
            catch (XmlTokenizerExceptions$XmlTokenizerException tokenizerException) {
                throw new ConfigUpdaterExceptions$UpdateException();
            }
            
            // continue in a do-while still evaluates the loop condition. Unknown tags are skipped
            // without touching the stack.
            if (t.tag() == XmlTag.TAG_UNKNOWN) {
                continue;
            }
            
            if (t.tag() == XmlTag.TAG_C_CREDENTIAL) {
                if (t.type() == XmlTokenType.START_TAG) {
                    String credentialName = null;
                    Hashtable attrHash = t.attributes();
                    // The name attribute is removed from the hash. A tag with no attributes leaves
                    // credentialName null and fails below.
                    if (attrHash.size() > 0) {
                        credentialName = (String) attrHash.remove(XmlTag.ATTR_NAME);
                    }
                    mLogger.writeInfoTrace("CFG", "Credential Name : " + credentialName);
                    if (credentialName == null) {
                        throw new ConfigUpdaterExceptions$ConfigException(
                            "Missing name Attribute for Credential tag");
                    }                    
                    CheckTagValidityAndPushToStack(t, false);
                    final Credentials credentials = configUpdater.getCredentials();
                    // currentStatement is only ever null or the Add or Remove tag string set at
                    // 293. It is cleared on their end tags, so a Credential outside Add or Remove
                    // matches none of these branches.
                    if (XmlTag.TAG_C_ADD.toString() == currentStatement) {
                        // A non-null credentialData means an earlier Credential in this Add has
                        // not been closed yet. A second start tag at that point is rejected.
                        if (credentialData != null) {
                            throw new ConfigUpdaterExceptions$ConfigException("Invalid Credential tag");
                        } else {
                            //allocate a new, empty credential for the incoming
                            //CREDENTIAL tag
                            credentialData = 
                                new Credentials$Credential(Objects.requireNonNull(credentials), 
                                        credentialName);
                            
                            // An empty-element Credential has no end tag, so it must be added
                            // here. Clearing credentialData afterwards lets the next Credential
                            // start.
                            if (t.emptyElementTag()) {
                               	// add empty element Credential
                               configUpdater.getCredentials().add(
                                    credentialData.getName(), credentialData );
                                mLogger.writeInfoTrace("CFG", "Adding Empty element Credential");
                                credentialData = null;
                            }
                        }
                    }
                    else if (XmlTag.TAG_C_REMOVE.toString() == currentStatement) {
                        if (credentialData != null) {
                            throw new ConfigUpdaterExceptions$ConfigException("Invalid Credential tag");
                        }
                        else {
                            // Remove uses only the name. credentialData stays null, so child
                            // values inside a removed Credential are never stored.
                            configUpdater.getCredentials().remove(credentialName);
                            mLogger.writeInfoTrace("CFG", "Removing Credential");
                            
                        }
                    }
                    else if (XmlTag.TAG_C_REMOVEALL.toString() == currentStatement) {
                        // nothing to do for a credential inside RemoveAll
                    }
                }
                else if (t.type() == XmlTokenType.END_TAG) {
                    PopTagfromStackAndCheckValidity(t);
                    if (XmlTag.TAG_C_ADD.toString() == currentStatement) {                    	
                    	// add the finished credential
                      if (credentialData != null) {
                          mLogger.writeInfoTrace("CFG", "Adding Credential");
                          configUpdater.getCredentials().add(
                                credentialData.getName(), credentialData );
                          credentialData = null;
                     }
                    }
                }
            }
            else if (t.tag() == XmlTag.TAG_C_USERNAME) {
                if (t.type() == XmlTokenType.START_TAG) {
                    // Child values are pushed only when the innermost open element is Credential.
                    if (!mElementStack.empty() && XmlTag.TAG_C_CREDENTIAL.toString() == 
                            (String) mElementStack.peek()) {
                        CheckTagValidityAndPushToStack(t, false);
                        if (!t.emptyElementTag()) {
                            // This reads up to the first text token or the matching end tag. When
                            // text comes first, the end tag is left for the outer loop, which pops
                            // it at 150. The username text is consumed and not stored.
                            while (true) {
                                try {
                                    t = mXmlTokenizer.getNextToken();
                                }
                                catch (XmlTokenizerExceptions$XmlTokenizerException tokenizerException) {
                                    throw new ConfigUpdaterExceptions$UpdateException();
                                }
                                if (t.type() == XmlTokenType.TEXT || (t.tag() == XmlTag.TAG_C_USERNAME 
                                        && t.type() == XmlTokenType.END_TAG)) {
                                    if (t.type() != XmlTokenType.TEXT) {
                                        PopTagfromStackAndCheckValidity(t);
                                    }
                                    break;
                                }
                                // END_DOCUMENT stops the scan, and the outer loop condition then
                                // ends processing.
                                if (t.type() == XmlTokenType.END_DOCUMENT) {
                                    break;
                                }
                            }
                        }
                    }
                }
                else if (t.type() == XmlTokenType.END_TAG) {
                    PopTagfromStackAndCheckValidity(t);
                }
            }
            else if (t.tag() == XmlTag.TAG_C_PASSWORD) {
                if (t.type() == XmlTokenType.START_TAG) {
                    if (!mElementStack.empty() && XmlTag.TAG_C_CREDENTIAL.toString() == 
                            (String) mElementStack.peek()) {
                        CheckTagValidityAndPushToStack(t, false);
                        if (!t.emptyElementTag()) {
                            // As with UserName, the password text is consumed here and never
                            // stored.
                            while (true) {
                                try {
                                    t = mXmlTokenizer.getNextToken();
                                }
                                catch (XmlTokenizerExceptions$XmlTokenizerException tokenizerException) {
                                    throw new ConfigUpdaterExceptions$UpdateException();
                                }
                                if (t.type() == XmlTokenType.TEXT || (t.tag() == XmlTag.TAG_C_PASSWORD 
                                        && t.type() == XmlTokenType.END_TAG)) {
                                    if (t.type() != XmlTokenType.TEXT) {
                                        PopTagfromStackAndCheckValidity(t);
                                    }
                                    break;
                                }
                                if (t.type() == XmlTokenType.END_DOCUMENT) {
                                    break;
                                }
                            }
                        }
                    }
                }
                else if (t.type() == XmlTokenType.END_TAG) {
                    PopTagfromStackAndCheckValidity(t);
                }
            }
            else if (t.tag() == XmlTag.TAG_C_CERTIFICATE) {
                if (t.type() == XmlTokenType.START_TAG) {
                    if (!mElementStack.empty() && XmlTag.TAG_C_CREDENTIAL.toString() == 
                            (String) mElementStack.peek()) {
                        CheckTagValidityAndPushToStack(t, false);
                        if (!t.emptyElementTag()) {
                            while (true) {
                                try {
                                    t = mXmlTokenizer.getNextToken();
                                }
                                catch (XmlTokenizerExceptions$XmlTokenizerException tokenizerException) {
                                    throw new ConfigUpdaterExceptions$UpdateException();
                                }
                                // The certificate is kept only while a Credential is open inside
                                // Add. Under Remove, the text is consumed and dropped.
                                if (t.type() == XmlTokenType.TEXT) {
                                    if (credentialData != null) {
                                        mLogger.writeInfoTrace("CFG", "Certificate : " + t.text());
                                        credentialData.setCert(t.text());
                                    }
                                    break;
                                }
                                else if (t.tag() == XmlTag.TAG_C_CERTIFICATE && t.type() == XmlTokenType.END_TAG) {
                                    PopTagfromStackAndCheckValidity(t);
                                    break;
                                }
                                else if (t.type() == XmlTokenType.END_DOCUMENT) {
                                    break;
                                }
                            }
                        }
                    }
                }
                else if (t.type() == XmlTokenType.END_TAG) {
                    PopTagfromStackAndCheckValidity(t);
                }
            }
            else if (t.tag() == XmlTag.TAG_C_PREFIX) {
                if (t.type() == XmlTokenType.START_TAG) {
                    if (!mElementStack.empty() && XmlTag.TAG_C_CREDENTIAL.toString() == 
                            (String)mElementStack.peek()) {
                        CheckTagValidityAndPushToStack(t, false);
                        if (!t.emptyElementTag()) {
                            while (true) {
                                try {
                                    t = mXmlTokenizer.getNextToken();
                                }
                                catch (XmlTokenizerExceptions$XmlTokenizerException tokenizerException) {
                                    throw new ConfigUpdaterExceptions$UpdateException();
                                }
                                // As with Certificate, the prefix is stored only when
                                // credentialData is non-null.
                                if (t.type() == XmlTokenType.TEXT) {  
                                	if(credentialData != null ) {                                		
                                		mLogger.writeInfoTrace("CFG", "Prefix : " + t.text());
                                		credentialData.setPrefix( t.text() );
                                	}
                                	break;
                                }
                                else if (t.tag() == XmlTag.TAG_C_PREFIX && t.type() == XmlTokenType.END_TAG) {
                                    PopTagfromStackAndCheckValidity(t);
                                    break;
                                }
                                else if (t.type() == XmlTokenType.END_DOCUMENT) {
                                    break;
                                }
                            }
                        }
                    }
                }
                else if (t.type() == XmlTokenType.END_TAG) {
                    PopTagfromStackAndCheckValidity(t);
                }
            }
            else if (t.tag() == XmlTag.TAG_C_REALM) {
                if (t.type() == XmlTokenType.START_TAG) {
                    if (!mElementStack.empty() && XmlTag.TAG_C_CREDENTIAL.toString() == 
                            (String) mElementStack.peek()) {
                        CheckTagValidityAndPushToStack(t, false);
                        if (!t.emptyElementTag()) {
                            while (true) {
                                try {
                                    t = mXmlTokenizer.getNextToken();
                                }
                                catch (XmlTokenizerExceptions$XmlTokenizerException tokenizerException) {
                                    throw new ConfigUpdaterExceptions$UpdateException();
                                }
                                if (t.type() == XmlTokenType.TEXT) {  
                                	if(credentialData != null ) {                                		     
                                		mLogger.writeInfoTrace("CFG", "Realm : " + t.text());
                                		credentialData.setRealm( t.text() );
                                	}
                                	break;
                                }
                                else if (t.tag() == XmlTag.TAG_C_REALM && t.type() == XmlTokenType.END_TAG) {
                                    PopTagfromStackAndCheckValidity(t);
                                    break;
                                }
                                else if (t.type() == XmlTokenType.END_DOCUMENT) {
                                    break;
                                }
                            }
                        }
                    }
                }
                else if (t.type() == XmlTokenType.END_TAG) {
                    PopTagfromStackAndCheckValidity(t);
                }
            }
            else if (t.tag() == XmlTag.TAG_C_ADD || t.tag() == XmlTag.TAG_C_REMOVE) {
                if (t.type() == XmlTokenType.START_TAG) {
                    // An empty Add or Remove is ignored: nothing is pushed and currentStatement is
                    // unchanged.
                    if (!t.emptyElementTag()) {
                        CheckTagValidityAndPushToStack(t, false);
                        currentStatement = t.tag().toString();
                    }
                }
                else if (t.type() == XmlTokenType.END_TAG) {
                    PopTagfromStackAndCheckValidity(t);
                    currentStatement = null;
                }
            }
            else if (t.tag() == XmlTag.TAG_C_REMOVEALL) {
                // All credentials are cleared as soon as the RemoveAll start tag is seen, before
                // any of its content is read.
                if (t.type() == XmlTokenType.START_TAG) {
                    CheckTagValidityAndPushToStack(t, false);
                    mLogger.writeInfoTrace("CFG", "Credentials RemoveAll");
                    configUpdater.getCredentials().removeAll();
                }
                else if (t.type() == XmlTokenType.END_TAG) {
                    PopTagfromStackAndCheckValidity(t);
                    currentStatement = null;
                }
            }
            else if (t.tag() == XmlTag.TAG_C_CREDENTIALS && t.type() == XmlTokenType.END_TAG) {
                PopTagfromStackAndCheckValidity(t);
                mLogger.writeInfoTrace("CFG", "Processed Credentials End Tag");
            }
            else {
                // Any other tag is handed to validateParentTagOrSkipElement with false.
                validateParentTagOrSkipElement(false, t);
            }
        } while (t.tag() != XmlTag.TAG_C_CREDENTIALS && t.type() != XmlTokenType.END_DOCUMENT);
    } // processCredentialsTag
    
    
   /**
     * Processes a DefaultConfig element: rewrites it as an SwConfig element
     * and stores it in def.xml.
     * 
     * @param defConfigSCT SCT for element Default Config
     * @throws ConfigUpdaterExceptions$ConfigException 
     * @throws IOException
     */
    void processDefaultConfigTag(XmlToken defConfigSCT)
            throws ConfigUpdaterExceptions$ConfigException, IOException {
        // These defaults apply when an attribute is absent or is not a valid int. The catch blocks
        // below reset to the same values.
        int defaultProtocol             = 1;
        int defaultValid                = 0;
        int defaultVer                  = 1;
        int defaultMinRetry             = 60;
        final ConfigUpdater configUpdater = mConfigUpdater;
        String uG = null;
        mLogger.writeInfoTrace("CFG", "Processing Default Config Start tag");
        // All the work happens on the start tag. An end tag for DefaultConfig does nothing.
        if (defConfigSCT.type() == XmlTokenType.START_TAG) {
            Hashtable attrHash  = defConfigSCT.attributes();
            // Each value is removed from the hash, and the lookups stop once the hash is empty. An
            // attribute still gets read wherever it sits in the XML, because the size checks only
            // skip lookups that could not succeed.
            if (attrHash.size() > 0) {
                String attributeValue   = null;
                if ((attributeValue = 
                        (String) attrHash.remove(
                        XmlTag.ATTR_PROTOCOL)) != null) {
                    try {
                        defaultProtocol = Integer.parseInt(attributeValue);
                    }
                    catch (NumberFormatException e) {
                        defaultProtocol = 1;
                    }
                }
                if (attrHash.size() > 0 ) {
                    if ((attributeValue = 
                            (String) attrHash.remove(
                            XmlTag.ATTR_VALID)) != null) {
                        try {
                            defaultValid = Integer.parseInt(attributeValue);
                        }
                        catch (NumberFormatException e) {
                            defaultValid = 0;
                        }
                    }
                    if (attrHash.size() > 0) {
                        if ((attributeValue = 
                                (String) attrHash.remove(XmlTag.ATTR_VER)) != null) {
                            try {
                                defaultVer = Integer.parseInt(attributeValue);
                            }
                            catch (NumberFormatException e) {
                                defaultVer = 1;
                            }
                        }
                        
                        if (attrHash.size() > 0) {
                            if ((attributeValue = 
                                    (String) attrHash.remove(XmlTag.ATTR_MINRETRY)) != 
                                    null) {
                                try {
                                    defaultMinRetry = Integer.parseInt(attributeValue);
                                }
                                catch (NumberFormatException e) {
                                    defaultMinRetry = 60;
                                }
                            }
                            if (attrHash.size() > 0) {
                                // groupId is read and logged only. It is never written into the
                                // rebuilt SwConfig tag.
                                uG = (String)attrHash.remove(XmlTag.ATTR_GROUPID); 
                            }
                        }
                    }
                }
            }
            mLogger.writeInfoTrace("CFG", "DefaultConfig Tag : protocol = " + defaultProtocol +
                "; valid = " + defaultValid + "; ver = " + defaultVer + "; minRetry = " + 
                        defaultMinRetry + "; groupId = " + uG);
            // DefaultConfig is accepted only when the innermost open element is SwConfig. An empty
            // stack counts as a wrong parent.
            String previousStatementInStack = null;
            try {
                previousStatementInStack = (String) mElementStack.peek();
            } catch (EmptyStackException e) {
                previousStatementInStack = null;
            }
            if (previousStatementInStack == null || XmlTag.TAG_C_SWCONFIG.toString() != previousStatementInStack) {
                throw new ConfigUpdaterExceptions$ConfigException("Invalid Child tag: DefaultConfig");    
            } 
            // Attributes are always written in the order protocol, ver, valid, minretry. With
            // every attribute missing this gives '<SwConfig protocol="1" ver="1" valid="0"
            // minretry="60">'.
            String  replacement = "<SwConfig protocol=\"" +
                defaultProtocol + "\" ver=\"" + defaultVer +
                "\" valid=\"" + defaultValid + "\" minretry=\"" +
                defaultMinRetry + "\""; // Removing groupId from defaultConfig
            replacement += ">";
            StringBuffer swConfig = null;
            try {
               swConfig = mXmlTokenizer.tokensToString(defConfigSCT);
            }
            catch (XmlTokenizerExceptions$XmlTokenizerException tokenizerException) {
                throw new ConfigUpdaterExceptions$UpdateException();
            }           
            catch (XmlParserExceptions$XmlParserException parserException ) {
            		throw new ConfigUpdaterExceptions$UpdateException();
            }
            
            // Everything up to and including the first '>' is swapped for the rebuilt start tag.
            // For example, '<DefaultConfig protocol="2" groupId="g">' becomes '<SwConfig
            // protocol="2" ver="1" valid="0" minretry="60">'. With no '>' the text is left as is.
            int gtIndex = swConfig.indexOf(">");
            if (gtIndex >= 0) {
                gtIndex += 1;
                swConfig.replace(0, gtIndex, replacement);
            }
            
            // The last "DefaultConfig" is taken to be the closing tag's name. Replacing from there
            // up to but not including the final character keeps the closing '>':
            // "...</DefaultConfig>" becomes "...</SwConfig>". If the name is not found, gtIndex is
            // -1 and replace throws StringIndexOutOfBoundsException.
            gtIndex = swConfig.lastIndexOf("DefaultConfig");
            int len = swConfig.length();
            swConfig.replace(gtIndex, len-1, "SwConfig");
            
            final DataOutputStream defaultXml;
            final String defXmlFile = 
                configUpdater.getDataDir() + BWFileImp.SEPARATOR + "def.xml";            
            final BWFileImp defXmlFileImp = new BWFileImp(defXmlFile);
            // Any existing def.xml content is cleared before the new stream is opened. A failure
            // to open is reported as DefXmlNotFoundException, not as IOException.
            defXmlFileImp.clearContents();
            try {
                defaultXml = new DataOutputStream(
                        new FileOutputStream(defXmlFile));
            }
            catch (FileNotFoundException fileNotFoundException) {
            		throw new ConfigUpdaterExceptions$DefXmlNotFoundException();
            }
          
            mLogger.writeInfoTrace("CFG", "Replacing def.xml with DefaultConfig tag contents");
            // getBytes() encodes with the platform default charset.
            defaultXml.write(swConfig.toString().getBytes());
            defaultXml.close();
            return;
        }
        else if (defConfigSCT.type() == XmlTokenType.END_TAG) {
            // nothing to do on the end tag
        }
    }
}
