/*
 * Applies an XML configuration update to a ConfigUpdater. It reads a token stream from one
 * XmlTokenizer and hands each child of the SwConfig root to a process method, which consumes that
 * element's tokens and writes functions, credentials, scripts, profiles, network lists and other
 * settings into the ConfigUpdater; a Capabilities root is handled by its own loop.
 * updateConfiguration creates a fresh element stack and tokenizer, so every process method must
 * run inside it, sharing that one tokenizer cursor and one stack of open element names. Start tags
 * of non-empty elements are mostly pushed, and end tags are popped and matched against the top.
 * Add, Remove and RemoveAll wrappers set a mode that decides whether nested items are added,
 * removed or cleared, and LoadDefaultConfig runs a second engine over the def.xml file that
 * DefaultConfig writes.
 */
package com.telnedex.lib.ConfigUpdater;

import static com.telnedex.lib.xml.XmlTag.*;
import static com.telnedex.lib.xml.XmlTokenType.*;

import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.ConfigException;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.InvalidNetworkAttr;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.InvalidNetworkListAttr;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.InvalidProfileAttr;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.InvalidSwConfigTag;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.UpdateException;
import com.telnedex.lib.ConfigUpdater.Scripts.Script;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.xml.XmlParserExceptions;
import com.telnedex.lib.xml.XmlParserExceptions.XmlParserException;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenType;
import com.telnedex.lib.xml.XmlTokenizer;
import com.telnedex.lib.xml.XmlTokenizerExceptions;
import com.telnedex.lib.xml.XmlTokenizerExceptions.UnbalancedStartEndTagException;
import com.telnedex.lib.xml.XmlTokenizerExceptions.XmlTokenizerException;
import com.telnedex.pal.util.BWFileImp;
import com.telnedex.pal.util.Misc;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Stack;
import java.util.Vector;
import lombok.SneakyThrows;

public class ConfigUpdaterEngine {

    private final TraceLogger mLogger = TraceLogger.instance();
    /**
     * Used only to ask whether trace logging is enabled before building the long per-network trace
     * line in processNetworkListsTag.
     */
    private final BWCommonEngine mEngInstance = BWCommonEngine.instance();

	/**
	 * Names of the elements that are open, innermost on top, stored as the tag's toString() text.
	 * It stays null until updateConfiguration runs, which replaces it with an empty stack on every
	 * call, so no process method can be called before that.
	 */
	Stack mElementStack = null;

	/**
	 * One read cursor shared by every process method. Each method advances it past the tokens it
	 * handles, and its caller carries on from wherever the callee stopped, so a method that reads
	 * too far or too little shifts everything after it.
	 */
	XmlTokenizer mXmlTokenizer = null;

	/**
	 * Receives every parsed value; a nested engine built for LoadDefaultConfig is handed this same
	 * object, so both engines write into one configuration.
	 */
	private final ConfigUpdater mConfigUpdater;

	/**
	 * Set true when the SwConfig end tag balances, when the protocol differs, or when the update's
	 * version is older than the stored one; updateConfiguration throws when it is still false
	 * after an SwConfig root.
	 */
	private boolean mSwConfigTagPresent;

    /**
     * Only stores the target object; the stack and tokenizer are created later by
     * updateConfiguration.
     */
    public ConfigUpdaterEngine(ConfigUpdater configUpdater )
    {
	    mConfigUpdater = configUpdater;
	    mSwConfigTagPresent = false;
    }

	// Throws t unchanged, checked or not, for the try/catch(Throwable) wrappers below.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		// The cast to T is erased at run time, so the throwable leaves unchanged while the
		// compiler treats it as unchecked. It never returns; the RuntimeException return type
		// exists only so callers can write "throw rethrow$(t)" and satisfy flow analysis.
		throw (T) t;
	}

	/**
	 * Pushes the token's tag name so its later end tag can be matched. When isChild is true, the
	 * tag must sit directly inside SwConfig or DefaultConfig; root-level or nested tags pass false
	 * and skip that check.
	 */
	private void CheckTagValidityAndPushToStack(XmlToken xmlTokenObj, boolean isChild) throws ConfigException{

		if (isChild == true) {
			String elementName = null;

			try {
			    // peek() on an empty stack throws; the catch leaves elementName null, which the
			    // test below treats as a missing parent.
			    elementName = (String) mElementStack.peek();
			} catch (EmptyStackException e1)
			{
			}

			// Fails when no element is open or when the innermost open element is neither SwConfig
			// nor DefaultConfig. Example: a Profiles start tag with stack [SwConfig] passes, while
			// the same tag with stack [SwConfig, Functions] throws "Invalid Child tag: ...".
			if (    (elementName == null) ||
					(	(elementName!=XmlTag.TAG_C_SWCONFIG.toString()) &&
							(elementName!=XmlTag.TAG_C_DEFAULTCONFIG.toString())
					)
			)
			{
				// The Tag is a child tag and its parent tag is not valid error out
				String errorStr = "Invalid Child tag: " + xmlTokenObj.tag().toString();
				throw new ConfigException(errorStr);
			}

		}

		// An empty-element tag such as <X/> has no end tag to pop it, so it is never pushed;
		// PopTagfromStackAndCheckValidity skips the pop for the same reason.
		if (!xmlTokenObj.emptyElementTag()){
			/* Push the tag to the stack */
			mElementStack.push( (String)xmlTokenObj.tag().toString());
		}
	}

	/**
	 * Closes the innermost open element and checks that it matches the token. After popping, at
	 * least one element must still be open, so this method can close only elements that have a
	 * parent on the stack; the root SwConfig end tag is popped by processRootTagSwConfig instead.
	 */
	private void PopTagfromStackAndCheckValidity(XmlToken xmlTokenObj) throws ConfigException{

		String poppedToken = null;

		// An empty-element tag was never pushed, so nothing is popped and poppedToken stays null;
		// only the non-empty check below then applies. On a non-empty tag with an empty stack,
		// pop() throws EmptyStackException rather than a ConfigException.
		if (!xmlTokenObj.emptyElementTag())
			poppedToken = (String) mElementStack.pop();

		// check if the obtained token is same as the popped/peeked token
		String xmlToken = (xmlTokenObj.tag().toString());

		// Example: stack [SwConfig, Profiles, Profile] and a Profile end tag pops Profile, leaves
		// [SwConfig, Profiles] and passes; a Profiles end tag in that state pops Profile,
		// mismatches and throws; with stack [SwConfig], any end tag empties the stack and throws.
		if ((mElementStack.isEmpty()==true) ||
				(		(poppedToken!=null) &&
						(poppedToken != xmlToken)
				)
		)
		{
			// The Tag has invalid parent
			String errorStr = "Invalid " + xmlToken + " tag";
			throw new ConfigException(errorStr);
		}
		return;
	}


	/**
	 * Handles a document whose root is Capabilities: records the root version and each Capability
	 * name with its version on the ConfigUpdater's Capabilities object. It keeps reading tokens
	 * until END_DOCUMENT, not until the Capabilities end tag, so tags after that end tag are still
	 * processed by the same loop.
	 */
	private void processRootTagCapabilities(XmlToken xmlTokenObj)
	{
	  try {
	    // May be null; versions and names are then still parsed and validated but nothing is
	    // stored.
	    Capabilities capsObj = mConfigUpdater.getCapabilities();		
		//reaching here means there is capabilities tag in the config data,
		//there could be one or more CAPABILITY tag within capabilities tag

		mLogger.writeInfoTrace("CFG", "Starting processing of Capabilities ");

		do {
			XmlTag xmlTag = xmlTokenObj.tag();

			// Unknown tags have no start/end handling, so nothing is pushed or popped for them.
			if (xmlTag == XmlTag.TAG_UNKNOWN)
			{
                // unknown tags are skipped
			}
			else if (xmlTag == XmlTag.TAG_LC_CAPABILITIES)
			{
				if (xmlTokenObj.type()==(XmlTokenType.START_TAG))
				{
					mLogger.writeInfoTrace("CFG", "Processing Capabilities Start Tag");

					String elementName = null;

					try {
					    // Capabilities must be the outermost element, so any open element makes
					    // this start tag invalid.
					    elementName = (String) mElementStack.peek();
					} catch (EmptyStackException e1)
					{
					}

					if (elementName != null)
					{
						// The Tag is a child tag and its parent tag is not valid error out
						String errorStr = "Invalid Child tag: " + xmlTokenObj.tag().toString();
						throw new ConfigException(errorStr);
					}

					// -1 marks the version as absent; it stays -1 when the tag has no attributes
					// or no ver attribute.
					int capabilities_ver = -1;

					Hashtable attrHash = xmlTokenObj.attributes();

					if (attrHash.size() > 0)
					{
						Object val = null;
						// Attributes are removed from the table as they are read, so the size
						// checks elsewhere can tell whether anything is left to look for.
						if ( (val = attrHash.remove(XmlTag.ATTR_VER)) != null)
						{
							if ( val != null)
							{
								try {
									capabilities_ver = Integer.parseInt((String) val);
								}
								catch ( NumberFormatException exep) {
									// A ver value that is not an integer, such as ver="1.2", is
									// rejected with its own exception type rather than the generic
									// message below.
									throw new ConfigUpdaterExceptions.InvalidCapabilitiesVer();
								}
							}
						}
					}

					// Zero is a valid version: ver="0" is stored, while a missing ver leaves -1
					// and throws.
					if (capabilities_ver >= 0) {
						if (capsObj != null)
  					    {
 						  capsObj.setVersion(capabilities_ver);
  					    }
					} else {
						String errorStr = "Invalid or missing " + xmlTokenObj.tag().toString() + "version";
						throw new ConfigException(errorStr);
					}

					// Pushed as a root element, so no parent check; the Capability tags inside it
					// are matched against this entry.
					CheckTagValidityAndPushToStack(xmlTokenObj, false);
				}
				else if (xmlTokenObj.type()==(XmlTokenType.END_TAG))
				{
					String elementToken = null;

					try {
					    // An end tag with nothing open leaves elementToken null and is reported as
					    // an invalid tag.
					    elementToken = (String) mElementStack.pop();
					} catch (EmptyStackException e1)
					{
					}

					// check if the obtained token is same as the popped/peeked token
					String xmlToken = (xmlTag.toString());

					if (elementToken==null)
					{
						// The Tag has invalid parent or has no matching start tag
						String errorStr = "Invalid tag: " + xmlToken.toString();
						throw new ConfigException(errorStr);
					}

					// The popped name must be the Capabilities tag name; any other open element at
					// this point means the nesting is wrong.
					if ( elementToken != xmlToken)
					{
						// This shouldn't happen
						String errorStr = "Invalid tag: " + xmlToken.toString();
						throw new ConfigException(errorStr);
					}

					mLogger.writeInfoTrace("CFG", "Capabilities End tag processed ");
				}
			} 
			else if (xmlTag == XmlTag.TAG_LC_CAPABILITY)
			{
				if (xmlTokenObj.type()==(XmlTokenType.START_TAG))
				{
					// Per-element sentinels: -1 version and null name mean the attributes were
					// absent.
					int capability_ver = -1;
					String capsCode = null;
					Hashtable attrHash = xmlTokenObj.attributes();

					// With no attributes at all, no version check runs and the tag is pushed with
					// nothing recorded.
					if (attrHash.size() > 0)
					{
						Object val = null;
						if ( (val = attrHash.remove(XmlTag.ATTR_VER)) != null)
						{
							if ( val != null)
							{
								try {
									capability_ver = Integer.parseInt((String) val);
								}
								catch ( NumberFormatException exep) {
									throw new ConfigUpdaterExceptions.InvalidCapabilityVer();
								}
							}
						}

						// When attributes are present, a missing or negative version is an error;
						// it is written to the error trace before being thrown.
						if (capability_ver < 0) {
							String errorStr = "Invalid or missing " + xmlTokenObj.tag().toString() + "version";
							ConfigException configExeptionObj 
							    = new ConfigException(errorStr);
						    mLogger.writeErrorTrace(configExeptionObj, "CFG", "Config Exception: " + configExeptionObj.getMessage());
						    throw configExeptionObj;							
						}

						// The name is looked up only if attributes remain after ver was removed.
						// Example: ver="2" name="X" removes ver, leaves one entry, then adds
						// capability X with version 2.
						if ( (attrHash.size() > 0)
								&&
								(val=attrHash.remove(XmlTag.ATTR_NAME))!=null
						)
						{
							if ( val != null)
							{
								if (capsObj != null) {
									capsCode = (String)val;
									capsObj.add(capsCode, capability_ver);
									mLogger.writeInfoTrace("CFG", "Added Capability:" + capsCode + "; ver :" + capability_ver);
								} 
							}
						}

					}

					// Pushed without a parent check, so a Capability is accepted wherever it
					// appears in this loop.
					CheckTagValidityAndPushToStack(xmlTokenObj, false);
				}
				else if (xmlTokenObj.type()==(XmlTokenType.END_TAG))
				{
					// The enclosing Capabilities entry is still on the stack underneath, so the
					// pop leaves the stack non-empty and the check passes when the nesting is
					// right.
					PopTagfromStackAndCheckValidity(xmlTokenObj);
				}
			}

			try {
			    // Tokenizer failures are turned into a plain UpdateException; the original
			    // exception is not attached.
			    xmlTokenObj = mXmlTokenizer.getNextToken();
			} catch (XmlTokenizerException ex){
				throw new ConfigUpdaterExceptions.UpdateException();
			}

		} while (xmlTokenObj.type()!=XmlTokenType.END_DOCUMENT);
	  } catch (Throwable thrown) {
		// Rethrows every throwable unchanged; the catch exists only to let checked exceptions
		// leave a method with no throws clause.
		throw rethrow$(thrown);
	  }
	}


	/**
	 * Handles a document rooted at SwConfig. It reads the root attributes, decides whether the
	 * update applies by comparing protocol and version with the stored SwConfigData, and then
	 * dispatches each child tag to its process method until END_DOCUMENT. Each child method
	 * consumes its own element's tokens, so this loop sees only the tokens between children.
	 */
	private void processRootTagSwConfig(XmlToken xmlTokenObj)
	{
	  try {
	    ConfigUpdater configUpdaterObj = mConfigUpdater;		
		String groupId = null;
	    // -1 marks an attribute as absent; only present values overwrite the stored SwConfigData
	    // below.
	    int protocol = -1, ver = -1, valid = -1;
		int minretry = -1;
	
		mLogger.writeInfoTrace("CFG", "Processing SwConfig Start Tag");
		
		// Only a start tag carries attributes; for any other first token the method goes straight
		// to the child loop.
		if (xmlTokenObj.type()==(XmlTokenType.START_TAG))
		{
			String elementName = null;

			try {
			    elementName = (String) mElementStack.peek();
			} catch (EmptyStackException e1)
			{
			}

			// SwConfig must be the outermost element, so any already open element makes it
			// invalid.
			if (elementName!=null)
			{
				// The Tag has invalid parent or has no matching start tag
				String errorStr = "Invalid Child tag: " + XmlTag.TAG_C_SWCONFIG.toString();
				throw new ConfigException(errorStr);
			}

			///////////////////////////////////
			// Process the attributes of the Tag
			///////////////////////////////////

			Hashtable attrHash = xmlTokenObj.attributes();
			if (attrHash.size() > 0)
			{
				Object val = null;

				// A protocol that is present but not an integer throws InvalidSwConfigAttr; a
				// missing one is caught by the check further down.
				if ( (val = attrHash.remove(XmlTag.ATTR_PROTOCOL)) != null)
				{
					if ( val != null)
					{
						try {
							protocol = Integer.parseInt((String) val);
						}
						catch ( NumberFormatException exep) {
							throw new ConfigUpdaterExceptions.InvalidSwConfigAttr();
						}
					}
				}

				if (attrHash.size() > 0)
				{
					// Each later attribute is looked up only while entries remain, so an element
					// with only protocol stops after the first lookup.
					if ((val = attrHash.remove(XmlTag.ATTR_VER)) != null) {
						try {
							ver = Integer.parseInt((String) val);
						}
						catch ( NumberFormatException exep) {
							throw new ConfigUpdaterExceptions.InvalidSwConfigAttr();
						}
					}

					if (attrHash.size() > 0)
					{
						if ((val = attrHash.remove(XmlTag.ATTR_VALID)) != null) {
							// Present but unparseable valid falls back to 0, while an absent one
							// stays -1 and leaves the stored value unchanged. Example: valid="yes"
							// stores 0; no valid attribute stores nothing.
							valid = 0;
							try {
								valid = Integer.parseInt((String) val);
							}
							catch ( NumberFormatException exep) {
							}
						}

						if (attrHash.size() > 0)
						{
							if ((val = attrHash.remove(XmlTag.ATTR_MINRETRY)) != null) {
								// Present but unparseable minretry falls back to 60; an absent one
								// stays -1 and is not stored.
								minretry = 60;
								try {
									minretry = Integer.parseInt((String) val);
								}
								catch ( NumberFormatException exep) {
								}
							}

							// groupId is taken as raw text with no parsing.
							if (attrHash.size() > 0)
								if ((val = attrHash.remove(XmlTag.ATTR_GROUPID)) != null)
								    groupId = (String)val;
						}
					}
				}
			}

			///////////////////////
			// do some basic checks
			///////////////////////
			
			ConfigUpdater.SwConfigData swConfigData = configUpdaterObj.getSwConfigData();
			
			
			//First check if protocol attribute is there or not!
			if (protocol<0)
			{
				throw new ConfigUpdaterExceptions.ProtocolAttrMissing();
			}

			// A different protocol makes the whole update ignored. The method returns before
			// pushing SwConfig and without reading further tokens, so the stack stays empty and
			// updateConfiguration, seeing the flag set, finishes without error.
			if (protocol!=swConfigData.mProtocol)
			{
				configUpdaterObj.setUpdateIgnoredFlag(true);
				mLogger.writeInfoTrace("CFG",  "Ignoring update data, read protocol = " + protocol +
						" Application base protocol = " + swConfigData.mProtocol);
				mSwConfigTagPresent = true;
				return;
			}
			
			// Pushed only after the protocol check; isChild is false because this is the root.
			CheckTagValidityAndPushToStack(xmlTokenObj, false);

			mLogger.writeInfoTrace("CFG", "SwConfig Tag : Protocol = " + protocol +"; version = " + ver +
					"; valid = " + valid + "; minretry = " + minretry +
					"; groupId = " + groupId);

			// Without a ver attribute the stored version is kept and the update proceeds.
			if (ver != -1)
			{
				// An older version discards the rest of the element. Example: stored version 7 and
				// ver="5" skips the update; ver="7" or ver="9" is accepted and stored.
				if (ver < swConfigData.mVersion)
				{
					mLogger.writeInfoTrace("CFG", "SwConfig ver (" + ver + ") is less than current ver(" + swConfigData.mVersion +
							", ignoring update");
					try {
						// Used here only to consume the remaining tokens of the element; the text
						// it returns is dropped. Failures are logged, and the update is still
						// marked ignored.
						mXmlTokenizer.tokensToString(xmlTokenObj);
					} catch (UnbalancedStartEndTagException ex1){
					    mLogger.writeErrorTrace(ex1, "CFG", "Ignorning update data, Exception :" + ex1.getMessage());
					} catch (XmlParserException ex2){
					    mLogger.writeErrorTrace(ex2, "CFG", "Ignoring update data, Exception :" + ex2.getMessage());
					}
					configUpdaterObj.setUpdateIgnoredFlag(true);
					mSwConfigTagPresent = true;
					// the skipped element is closed: take its start tag off the stack
					mElementStack.pop();
					return;	
				}
				else {
					// Equal or newer versions replace the stored version before the children are
					// applied.
					swConfigData.mVersion = ver;
				}
			}

			// valid and minretry are stored only when the attribute was present; an unparseable
			// one was already replaced by its fallback.
			if (valid != -1)
			{
				swConfigData.mValid = valid;
			}

			if (minretry != -1)
			{
				swConfigData.mMinRetry = minretry;
			}

			if (groupId != null)
			{
			    // groupId is handed to the ConfigUpdater rather than written into SwConfigData
			    // directly.
			    configUpdaterObj.setGroupId(groupId);
			}
		}

		XmlToken nextToken;
		try {			    
		    // Reads the first token after the SwConfig start tag; the loop below reads each
		    // following one.
		    nextToken = mXmlTokenizer.getNextToken();
		} catch (XmlTokenizerException ex) {
			throw new ConfigUpdaterExceptions.UpdateException();
		}

		while (nextToken.type()!=XmlTokenType.END_DOCUMENT)
		{
			XmlTag xmlTag = nextToken.tag();
			// Comparing ordinals of the same enum is equivalent to comparing the constants;
			// unknown tags are passed over.
			if (xmlTag.ordinal() == XmlTag.TAG_UNKNOWN.ordinal())
			{
				//move on to next tag, we are here b'cos the tag is valid but not known to us
			}
			else if (xmlTag.ordinal() == XmlTag.TAG_C_FUNCTIONS.ordinal())
			{

				// Each handler consumes its element up to its end tag or the end of the document.
				// The literal passed to notifyUpdateProgress is fixed per tag and does not depend
				// on the order in which children appear.
				processFunctionsTag(nextToken);

				configUpdaterObj.notifyUpdateProgress(5);
				// Interruption is checked after each of several children and raised as
				// InterruptedException, which leaves through rethrow$ without a throws clause.
				if (Misc.isThreadInterrupted())
	      	    {
	      	    	throw new InterruptedException();
	      	    }
			}
			else if (xmlTag.ordinal() == XmlTag.TAG_C_CREDENTIALS.ordinal())
			{

				processCredentialsTag(nextToken);

				configUpdaterObj.notifyUpdateProgress(17);
				if (Misc.isThreadInterrupted())
	      	    {
	      	    	throw new InterruptedException();
	      	    }
			}
			else if (xmlTag.ordinal() == XmlTag.TAG_C_SCRIPTS.ordinal())
			{

				processScriptsTag(nextToken);

				// No interrupt check follows Scripts here; processScriptsTag checks at each Script
				// start tag itself.
				configUpdaterObj.notifyUpdateProgress(50);
			}
			else if (xmlTag.ordinal() == XmlTag.TAG_C_PROFILES.ordinal())
			{

				processProfilesTag(nextToken);

				configUpdaterObj.notifyUpdateProgress(60);
				if (Misc.isThreadInterrupted())
	      	    {
	      	    	throw new InterruptedException();
	      	    }
			}
			else if (xmlTag.ordinal() == XmlTag.TAG_C_NETWORKLISTS.ordinal())
			{

				processNetworkListsTag(nextToken);

				// No interrupt check follows NetworkLists here; processNetworkListsTag checks
				// after each network it adds.
				configUpdaterObj.notifyUpdateProgress(100);
			}
			else if (xmlTag.ordinal() == XmlTag.TAG_C_DEFAULTCONFIG.ordinal())
			{

				// DefaultConfig writes def.xml and does not change the stack, since its element is
				// consumed whole.
				processDefaultConfigTag(nextToken);

				configUpdaterObj.notifyUpdateProgress(10);
				if (Misc.isThreadInterrupted())
	      	    {
	      	    	throw new InterruptedException();
	      	    }
			}
			else if (xmlTag.ordinal() == XmlTag.TAG_C_LOADDEFAULTCONFIG.ordinal())
			{

				// LoadDefaultConfig reapplies def.xml through a nested engine, replacing the
				// current configuration.
				processLoadDefaultConfigTag(nextToken);

				configUpdaterObj.notifyUpdateProgress(15);
				if (Misc.isThreadInterrupted())
	      	    {
	      	    	throw new InterruptedException();
	      	    }
			}
			else if (xmlTag.ordinal() == XmlTag.TAG_C_AUTOUPDATE.ordinal())
			{
				processAutoUpdateTag(nextToken);
			}
			else if (xmlTag.ordinal() == XmlTag.TAG_SERIALNUMBER.ordinal())
			{
				processSerialNumberTag(nextToken);
			}
			else if (xmlTag.ordinal() == XmlTag.TAG_C_INVALIDREQUEST.ordinal())
			{
				processInvalidRequestTag(nextToken);
			}
			else if (xmlTag.ordinal() == XmlTag.TAG_C_NOUPDATE.ordinal())
			{
				processNoUpdateTag(nextToken);
			}
			else if (xmlTag==xmlTokenObj.tag())
			{
				// the SwConfig tag itself: must match the tag pushed at its start
				String elemTag = (String) mElementStack.pop();

				// A second SwConfig start tag inside the root pops a non-null entry and is
				// rejected as a nested SwConfig.
				if (nextToken.type()==XmlTokenType.START_TAG)
				{
					if (elemTag!=null)
					{
						String errorStr = "Invalid Child tag: " + XmlTag.TAG_C_SWCONFIG.toString();
						throw new ConfigException(errorStr);
					}
				}
				else if (nextToken.type()==XmlTokenType.END_TAG)
				{
					// The end tag is valid only when it popped the SwConfig entry and left the
					// stack empty; any element still open means its end tag never arrived.
					if (!mElementStack.isEmpty() || 
						(XmlTag.TAG_C_SWCONFIG.toString()!=elemTag) ) 
					{
						// unbalanced SwConfig element
					    InvalidSwConfigTag ex = new InvalidSwConfigTag();
					    mLogger.writeErrorTrace(ex, "CFG", "SwConfig Exception :" + ex.getMessage());
						throw ex;
					}
					
					// The loop still runs to END_DOCUMENT, so tokens after the SwConfig end tag
					// are dispatched too.
					mSwConfigTagPresent = true;
					mLogger.writeInfoTrace("CFG", "Processed SwConfig End Tag");
				}
			}

			// advance to the next token, skipping text tokens
			do {
				try {			    
				    nextToken = mXmlTokenizer.getNextToken();
				} catch (XmlTokenizerException ex) {
					throw new ConfigUpdaterExceptions.UpdateException();
				}

				// Stops on END_DOCUMENT so the outer while condition sees it and ends the loop.
				if (nextToken.type()==XmlTokenType.END_DOCUMENT)
					break;
			} while (nextToken.type()==XmlTokenType.TEXT);
		}
	  } catch (Throwable thrown) {
		throw rethrow$(thrown);
	  }
	}

	// When rejectElement is false the element is skipped; otherwise, or if skipping fails, it is rejected.
	private void validateParentTagOrSkipElement(boolean rejectElement, XmlToken xmlTokenObj) throws ConfigException {
		if (					
				( rejectElement == false )
		) {
			boolean goAheadAndSkip = false;
			try {
				// Consumes the element from this token through its end tag so the caller resumes
				// after it; the returned text is not used, and nothing is pushed or popped for the
				// skipped element.
				mXmlTokenizer.tokensToString(xmlTokenObj);
				goAheadAndSkip = true;
			} catch (UnbalancedStartEndTagException ex1){
			    mLogger.writeErrorTrace(ex1, "CFG", "Ignorning element, Exception :" + ex1.getMessage());
			} catch (XmlParserException ex2){
			    mLogger.writeErrorTrace(ex2, "CFG", "Ignoring element, Exception :" + ex2.getMessage());
			} catch (IOException ex3){
			    mLogger.writeErrorTrace(ex3, "CFG", "Ignoring element, Exception :" + ex3.getMessage());
			}

			if (goAheadAndSkip)
				return;
		}

		// The Tag is a child tag and its parent tag is not valid error out
		String errorStr = "Invalid Child tag: " + xmlTokenObj.tag().toString();
		// Reached when rejecting outright or when the skip failed; the message names the
		// unexpected tag.
		throw new ConfigException(errorStr);
	}

	public void cancel() {
	}
	
	
	/**
	 * Resets only the SwConfig flag; updateConfiguration resets it again on every call.
	 */
	public void init() {
		mSwConfigTagPresent = false;
	}
	

	/**
	 * Reads AutoUpdate's interval and URL into SwConfigData and the ConfigUpdater, then skips
	 * everything inside the element. It must appear directly inside SwConfig or DefaultConfig.
	 */
	void processAutoUpdateTag(XmlToken xmlTokenObj) throws ConfigException{
	    ConfigUpdater configUpdaterObj = mConfigUpdater;
		mLogger.writeInfoTrace("CFG", "Processing AutoUpdate tag");
		
		if (xmlTokenObj.type()==(XmlTokenType.START_TAG))
		{

			// interval is 0 when the attribute is absent and 86400 when it is present but not an
			// integer. Example: interval="3600" gives 3600, interval="x" gives 86400, no attribute
			// gives 0.
			int interval = 0;
			String url = null;

			Hashtable attrHash = xmlTokenObj.attributes();
			if (attrHash.size() > 0)
			{
				Object val = null;
				if ( (val = attrHash.remove(XmlTag.ATTR_INTERVAL)) != null)
				{
					if ( val != null)
					{
						interval=86400; // default: one day, in seconds
						try {
							interval = Integer.parseInt((String) val);
						}
						catch ( NumberFormatException exep) {
						}
					}
				}

				// URL is looked up only if attributes remain after interval; its text is used as
				// given.
				if ( (attrHash.size() > 0) 
						&&
						(val=attrHash.remove(XmlTag.ATTR_URL))!=null
				)
				{
					if ( val != null)
					{
						url = (String)val;
					}
				}
			}

			////////////////////////////////////////
			//check validity in terms of element tree
			///////////////////////////////////////
			CheckTagValidityAndPushToStack(xmlTokenObj, true);
			
			// Logged after the push so an invalid parent throws before anything is stored.
			mLogger.writeInfoTrace("CFG", "AutoUpdate Tag : ; interval = " + interval + "; URL = " + url);
			
			ConfigUpdater.SwConfigData swConfigData = configUpdaterObj.getSwConfigData();
			// Written on every AutoUpdate start tag, so a tag without an interval attribute stores
			// 0 over the previous value.
			swConfigData.mInterval = interval;
			
			// The URL is replaced only when present; an AutoUpdate without url keeps the old one.
			if ( url != null)
			    configUpdaterObj.setAutoUpdateURL(url);
		}

		if (!xmlTokenObj.emptyElementTag()){

			// Skips the element's content, stopping at the first AutoUpdate token of any type or
			// at END_DOCUMENT.
			do {

				try {
				    xmlTokenObj = mXmlTokenizer.getNextToken();

				} catch (XmlTokenizerException e1) {

					throw new ConfigUpdaterExceptions.UpdateException();
				}

			} while (
					(xmlTokenObj.tag().ordinal() != XmlTag.TAG_C_AUTOUPDATE.ordinal()) 
					&& 
					(xmlTokenObj.type()!=XmlTokenType.END_DOCUMENT)
			);
		}

		// For an empty element the token is still the start tag, so nothing is popped, matching
		// the skipped push.
		if 
		(
				(xmlTokenObj.tag().ordinal() == XmlTag.TAG_C_AUTOUPDATE.ordinal())
				&&
				(xmlTokenObj.type() == XmlTokenType.END_TAG)
		)
		{
			//////////////////////
			// perform checks for invalid element and pop
			//////////////////////
			PopTagfromStackAndCheckValidity(xmlTokenObj);

			mLogger.writeInfoTrace("CFG", "Processed AutoUpdate End tag");
		}
	}



    /**
    * Process the Credentials contents.
    * 
    * @param creadentialsSCT SCT for element Credentials
    * @throws ConfigUpdaterExceptions.ConfigException
    */
    void processCredentialsTag(XmlToken creadentialsSCT)
            throws ConfigUpdaterExceptions.ConfigException {
        // Applies Credential entries under Add, Remove and RemoveAll wrappers. currentStatement
        // records which wrapper is open; a credential under Add is built in credentialData and
        // committed when its end tag arrives (or at once if empty), while one under Remove is
        // deleted by name at its start tag.
        final ConfigUpdater configUpdater = mConfigUpdater;
        // An empty Credentials element carries nothing, so it is neither pushed nor read further.
        if (creadentialsSCT.emptyElementTag()) {
            return;
        }
        
        // The credential being built under Add; non-null means a Credential start tag is open and
        // not yet committed.
        Credentials.Credential credentialData = null;
        
        if (creadentialsSCT.type() == XmlTokenType.START_TAG) {
            //SCT should always be element name credentials
            mLogger.writeInfoTrace("CFG", "Processing Credentials Start Tag");
            // Credentials must sit directly inside SwConfig or DefaultConfig.
            CheckTagValidityAndPushToStack(creadentialsSCT, true);
        }
        XmlToken t = creadentialsSCT;
        // The tag name of the open Add or Remove wrapper, or null when neither is open.
        String currentStatement = null;
        do {
            try {
                // Moves to the next token; each branch below may read further tokens itself before
                // the loop condition is checked.
                t = mXmlTokenizer.getNextToken();
            }
            catch (XmlTokenizerExceptions.XmlTokenizerException tokenizerException) {
                throw new ConfigUpdaterExceptions.UpdateException();
            }
            
            // continue in a do/while still evaluates the loop condition, so an unknown token at
            // the end of the document also ends the loop.
            if (t.tag() == XmlTag.TAG_UNKNOWN) {
                continue;
            }
            
            if (t.tag() == XmlTag.TAG_C_CREDENTIAL) {
                if (t.type() == XmlTokenType.START_TAG) {
                    String credentialName = null;
                    Hashtable attrHash = t.attributes();
                    if (attrHash.size() > 0) {
                        // The name attribute is the key used for both adding and removing
                        // credentials.
                        credentialName = (String) attrHash.remove(XmlTag.ATTR_NAME);
                    }
                    mLogger.writeInfoTrace("CFG", "Credential Name : " + credentialName);
                    // A nameless Credential is rejected before any push, whatever the wrapper.
                    if (credentialName == null) {
                        throw new ConfigUpdaterExceptions.ConfigException(
                            "Missing name Attribute for Credential tag");
                    }                    
                    // Pushed only for a non-empty element so its end tag can be matched.
                    CheckTagValidityAndPushToStack(t, false);
                    // requireNonNull makes a missing Credentials object fail here instead of
                    // inside the Credential constructor.
                    final Credentials credentials = configUpdater.getCredentials();
                    if (XmlTag.TAG_C_ADD.toString() == currentStatement) {
                        // A Credential start inside another open one is rejected as nesting.
                        if (credentialData != null) {
                            throw new ConfigUpdaterExceptions.ConfigException("Invalid Credential tag");
                        } else {
                            //allocate a new, empty credential for the incoming
                            //CREDENTIAL tag
                            credentialData = 
                                new Credentials.Credential(Objects.requireNonNull(credentials), 
                                        credentialName);
                            
                            // An empty Credential has no end tag, so it is added at once and
                            // credentialData cleared for the next one.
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
                        // The same nesting rule applies under Remove, although nothing is built
                        // there.
                        if (credentialData != null) {
                            throw new ConfigUpdaterExceptions.ConfigException("Invalid Credential tag");
                        }
                        else {
                            // Removal happens at the start tag, keyed by the name attribute.
                            configUpdater.getCredentials().remove(credentialName);
                            mLogger.writeInfoTrace("CFG", "Removing Credential");
                            
                        }
                    }
                    else if (XmlTag.TAG_C_REMOVEALL.toString() == currentStatement) {
                        // nothing to do for a credential inside RemoveAll
                    }
                }
                else if (t.type() == XmlTokenType.END_TAG) {
                    // Pops first so a mismatched end tag throws before anything is added.
                    PopTagfromStackAndCheckValidity(t);
                    // Under Add the finished credential is committed; credentialData is null after
                    // an empty element was already added, so nothing is added twice.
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
                    // Username is processed only directly inside a Credential. Otherwise it is not
                    // pushed, and its content passes through the outer loop like any other tokens.
                    if (!mElementStack.empty() && XmlTag.TAG_C_CREDENTIAL.toString() == 
                            (String) mElementStack.peek()) {
                        CheckTagValidityAndPushToStack(t, false);
                        if (!t.emptyElementTag()) {
                            // Reads until the first text token or the Username end tag. After
                            // text, the end tag is still pending and comes back to the outer loop,
                            // whose END_TAG branch pops it.
                            while (true) {
                                try {
                                    t = mXmlTokenizer.getNextToken();
                                }
                                catch (XmlTokenizerExceptions.XmlTokenizerException tokenizerException) {
                                    throw new ConfigUpdaterExceptions.UpdateException();
                                }
                                // A text token ends the read; an end tag found before any text is
                                // popped here instead.
                                if (t.type() == XmlTokenType.TEXT || (t.tag() == XmlTag.TAG_C_USERNAME 
                                        && t.type() == XmlTokenType.END_TAG)) {
                                    if (t.type() != XmlTokenType.TEXT) {
                                        PopTagfromStackAndCheckValidity(t);
                                    }
                                    break;
                                }
                                // Stops at the end of the document so the outer condition can end
                                // the loop.
                                if (t.type() == XmlTokenType.END_DOCUMENT) {
                                    break;
                                }
                            }
                        }
                    }
                }
                else if (t.type() == XmlTokenType.END_TAG) {
                    // Pops a Username end tag that followed its text.
                    PopTagfromStackAndCheckValidity(t);
                }
            }
            else if (t.tag() == XmlTag.TAG_C_PASSWORD) {
                if (t.type() == XmlTokenType.START_TAG) {
                    // Password follows the same pattern as Username: accepted only directly inside
                    // Credential, read up to the first text or its own end tag.
                    if (!mElementStack.empty() && XmlTag.TAG_C_CREDENTIAL.toString() == 
                            (String) mElementStack.peek()) {
                        CheckTagValidityAndPushToStack(t, false);
                        if (!t.emptyElementTag()) {
                            while (true) {
                                try {
                                    t = mXmlTokenizer.getNextToken();
                                }
                                catch (XmlTokenizerExceptions.XmlTokenizerException tokenizerException) {
                                    throw new ConfigUpdaterExceptions.UpdateException();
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
                    // Certificate follows the same pattern, and its text is also stored on the
                    // credential being built.
                    if (!mElementStack.empty() && XmlTag.TAG_C_CREDENTIAL.toString() == 
                            (String) mElementStack.peek()) {
                        CheckTagValidityAndPushToStack(t, false);
                        if (!t.emptyElementTag()) {
                            while (true) {
                                try {
                                    t = mXmlTokenizer.getNextToken();
                                }
                                catch (XmlTokenizerExceptions.XmlTokenizerException tokenizerException) {
                                    throw new ConfigUpdaterExceptions.UpdateException();
                                }
                                // Stored only while a credential is open under Add; under Remove
                                // credentialData is null and the text is dropped.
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
                // Prefix text is stored on the open credential in the same way as the certificate.
                if (t.type() == XmlTokenType.START_TAG) {
                    if (!mElementStack.empty() && XmlTag.TAG_C_CREDENTIAL.toString() == 
                            (String)mElementStack.peek()) {
                        CheckTagValidityAndPushToStack(t, false);
                        if (!t.emptyElementTag()) {
                            while (true) {
                                try {
                                    t = mXmlTokenizer.getNextToken();
                                }
                                catch (XmlTokenizerExceptions.XmlTokenizerException tokenizerException) {
                                    throw new ConfigUpdaterExceptions.UpdateException();
                                }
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
                // Realm text is stored on the open credential in the same way as the certificate.
                if (t.type() == XmlTokenType.START_TAG) {
                    if (!mElementStack.empty() && XmlTag.TAG_C_CREDENTIAL.toString() == 
                            (String) mElementStack.peek()) {
                        CheckTagValidityAndPushToStack(t, false);
                        if (!t.emptyElementTag()) {
                            while (true) {
                                try {
                                    t = mXmlTokenizer.getNextToken();
                                }
                                catch (XmlTokenizerExceptions.XmlTokenizerException tokenizerException) {
                                    throw new ConfigUpdaterExceptions.UpdateException();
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
                    if (!t.emptyElementTag()) {
                        CheckTagValidityAndPushToStack(t, false);
                        currentStatement = t.tag().toString();
                    }
                }
                else if (t.type() == XmlTokenType.END_TAG) {
                    // Closing the wrapper pops it and clears the mode, so later Credential tags
                    // change nothing until another wrapper opens.
                    PopTagfromStackAndCheckValidity(t);
                    currentStatement = null;
                }
            }
            else if (t.tag() == XmlTag.TAG_C_REMOVEALL) {
                // RemoveAll clears every stored credential at its start tag, before any Add that
                // follows in the same Credentials element.
                if (t.type() == XmlTokenType.START_TAG) {
                    CheckTagValidityAndPushToStack(t, false);
                    mLogger.writeInfoTrace("CFG", "Credentials RemoveAll");
                    configUpdater.getCredentials().removeAll();
                }
                else if (t.type() == XmlTokenType.END_TAG) {
                    PopTagfromStackAndCheckValidity(t);
                    // The RemoveAll end tag also clears the mode.
                    currentStatement = null;
                }
            }
            else if (t.tag() == XmlTag.TAG_C_CREDENTIALS && t.type() == XmlTokenType.END_TAG) {
                // The loop condition sees the Credentials tag and stops after this.
                PopTagfromStackAndCheckValidity(t);
                mLogger.writeInfoTrace("CFG", "Processed Credentials End Tag");
            }
            else {
                // Any other tag is skipped together with its content.
                validateParentTagOrSkipElement(false, t);
            }
        } while (t.tag() != XmlTag.TAG_C_CREDENTIALS && t.type() != XmlTokenType.END_DOCUMENT);
    } // processCredentialsTag
    
    
   /**
     * Processes a DefaultConfig element: rewrites it as an SwConfig element
     * and stores it in def.xml.
     * 
     * @param defConfigSCT SCT for element Default Config
     * @throws ConfigUpdaterExceptions.ConfigException 
     * @throws IOException
     */
    void processDefaultConfigTag(XmlToken defConfigSCT)
            throws ConfigUpdaterExceptions.ConfigException, IOException {
        // Values used when DefaultConfig leaves out an attribute or gives one that is not an
        // integer; for example protocol="x" also yields 1.
        int defaultProtocol             = 1;
        int defaultValid                = 0;
        int defaultVer                  = 1;
        int defaultMinRetry             = 60;
        final ConfigUpdater configUpdater = mConfigUpdater;
        // groupId is read but left out of the rewritten tag below.
        String uG = null;
        mLogger.writeInfoTrace("CFG", "Processing Default Config Start tag");
        if (defConfigSCT.type() == XmlTokenType.START_TAG) {
            Hashtable attrHash  = defConfigSCT.attributes();
            // Attributes are read in a fixed order, each only while entries remain in the table.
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
                                uG = (String)attrHash.remove(XmlTag.ATTR_GROUPID); 
                            }
                        }
                    }
                }
            }
            mLogger.writeInfoTrace("CFG", "DefaultConfig Tag : protocol = " + defaultProtocol +
                "; valid = " + defaultValid + "; ver = " + defaultVer + "; minRetry = " + 
                        defaultMinRetry + "; groupId = " + uG);
            String previousStatementInStack = null;
            try {
                // DefaultConfig must sit directly inside SwConfig; the check runs after the
                // attributes were read and before anything is written.
                previousStatementInStack = (String) mElementStack.peek();
            } catch (EmptyStackException e) {
                previousStatementInStack = null;
            }
            if (previousStatementInStack == null || XmlTag.TAG_C_SWCONFIG.toString() != previousStatementInStack) {
                throw new ConfigUpdaterExceptions.ConfigException("Invalid Child tag: DefaultConfig");    
            } 
            // Builds the opening tag for the rewritten element. Example: protocol="2" with no
            // other attributes gives <SwConfig protocol="2" ver="1" valid="0" minretry="60">.
            String  replacement = "<SwConfig protocol=\"" +
                defaultProtocol + "\" ver=\"" + defaultVer +
                "\" valid=\"" + defaultValid + "\" minretry=\"" +
                defaultMinRetry + "\""; // Removing groupId from defaultConfig
            replacement += ">";
            StringBuffer swConfig = null;
            try {
               // Returns the whole DefaultConfig element as text and consumes its tokens through
               // the end tag, so DefaultConfig is never pushed and the stack stays as it was.
               swConfig = mXmlTokenizer.tokensToString(defConfigSCT);
            }
            catch (XmlTokenizerExceptions.XmlTokenizerException tokenizerException) {
                throw new ConfigUpdaterExceptions.UpdateException();
            }           
            catch (XmlParserExceptions.XmlParserException parserException ) {
            		throw new ConfigUpdaterExceptions.UpdateException();
            }
            
            // Replaces everything up to and including the first '>' — the original opening tag —
            // with the new one.
            int gtIndex = swConfig.indexOf(">");
            if (gtIndex >= 0) {
                gtIndex += 1;
                swConfig.replace(0, gtIndex, replacement);
            }
            
            // Renames the closing tag: for text ending in "</DefaultConfig>", the last
            // "DefaultConfig" is replaced up to, but not including, the final character, giving
            // "</SwConfig>". This relies on the element text ending with its closing tag's '>'.
            gtIndex = swConfig.lastIndexOf("DefaultConfig");
            int len = swConfig.length();
            swConfig.replace(gtIndex, len-1, "SwConfig");
            
            final DataOutputStream defaultXml;
            final String defXmlFile = 
                configUpdater.getDataDir() + BWFileImp.SEPARATOR + "def.xml";            
            final BWFileImp defXmlFileImp = new BWFileImp(defXmlFile);
            // def.xml is emptied and then reopened for writing, so its old content is replaced by
            // this element.
            defXmlFileImp.clearContents();
            try {
                defaultXml = new DataOutputStream(
                        new FileOutputStream(defXmlFile));
            }
            catch (FileNotFoundException fileNotFoundException) {
            		// A data directory that cannot be opened for writing is reported as
            		// DefXmlNotFoundException.
            		throw new ConfigUpdaterExceptions.DefXmlNotFoundException();
            }
          
            mLogger.writeInfoTrace("CFG", "Replacing def.xml with DefaultConfig tag contents");
            // getBytes() uses the platform's default charset to encode the rewritten element.
            defaultXml.write(swConfig.toString().getBytes());
            defaultXml.close();
            return;
        }
        else if (defConfigSCT.type() == XmlTokenType.END_TAG) {
            // nothing to do on the end tag
        }
    }

    
    /**
     * Applies Function entries from a Functions element. Each Function needs id and mode, may
     * carry visible, changeable and remove flags, and may contain AllowMode children that add more
     * modes; it is committed at its end tag, or at once for an empty element, by removing it when
     * the remove flag is set and adding it otherwise.
     */
    void processFunctionsTag(final XmlToken functionsToken) {
        try {
            // Local copy of the field under the same name; both refer to the same object.
            final ConfigUpdater mConfigUpdater = this.mConfigUpdater;
            // An empty Functions element has no children and is not pushed.
            if (functionsToken.emptyElementTag()) {
                return;
            }
            if (functionsToken.type() == XmlTokenType.START_TAG) {
                this.mLogger.writeInfoTrace("CFG", "Processing Functions Start Tag");
                CheckTagValidityAndPushToStack(functionsToken, true);
            }
            // The function being built; non-null between a non-empty Function start tag and its
            // end tag.
            FunctionControls.FunctionControl functionControl = null;
            XmlToken nextToken;
            do {
                try {
                    nextToken = this.mXmlTokenizer.getNextToken();
                }
                catch (XmlTokenizerExceptions.XmlTokenizerException e3) {
                    throw new ConfigUpdaterExceptions.UpdateException();
                }
                if (nextToken.tag() == XmlTag.TAG_UNKNOWN) {
                    continue;
                }
                if (nextToken.tag() == XmlTag.TAG_C_FUNCTION) {
                    if (nextToken.type() == XmlTokenType.START_TAG) {
                        // Function must sit directly inside Functions; the parent check comes
                        // before any attribute is read.
                        if (this.mElementStack.empty() || XmlTag.TAG_C_FUNCTIONS.toString() != this.mElementStack.peek()) {
                            throw new ConfigUpdaterExceptions.ConfigException("Invalid child tag: " + nextToken.tag().toString());
                        }

                        String id = null;
                        String fMode = null;
                        // -1 means absent or not an integer; such flags are left unset on the
                        // FunctionControl.
                        int visible = -1;
                        int changeable = -1;
                        int remove = -1;

                        Hashtable attributes = nextToken.attributes();
                        if (attributes.size() > 0) {
                            // Attributes are removed in a fixed order, each looked up only while
                            // entries remain.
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

                        // id and mode are both required; the error is logged and then thrown.
                        if (id == null || fMode == null) {
                            final ConfigUpdaterExceptions.FunctionAttrMissing functionAttrMissing = new ConfigUpdaterExceptions.FunctionAttrMissing();
                            this.mLogger.writeErrorTrace(functionAttrMissing, "CFG", "Function Exception :" + functionAttrMissing.getMessage(), new Object[0]);
                            throw functionAttrMissing;
                        }
                        // Pushed only after the attribute check, so a rejected Function leaves the
                        // stack as it was.
                        CheckTagValidityAndPushToStack(nextToken, false);

                        functionControl = new FunctionControls.FunctionControl(mConfigUpdater.getFunctionControls(), id, fMode);

                        // Any non-negative value sets the flag, and only 1 means true. Example:
                        // visible="1" gives true, visible="0" or "2" gives false, visible="x"
                        // leaves it unset.
                        if (visible >= 0) {
                            functionControl.setVisible(visible == 1);
                        }
                        if (changeable >= 0) {
                            functionControl.setChangeable(changeable == 1);
                        }
                        if (remove >= 0) {
                            functionControl.setRemove(remove == 1);
                        }

                        // An empty Function has no end tag, so it is committed now: removed by id
                        // when its remove flag is set, otherwise added.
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
                        // Only start and end tags of Function are handled; any other type is
                        // passed over.
                        if (nextToken.type() != XmlTokenType.END_TAG) {
                            continue;
                        }
                        PopTagfromStackAndCheckValidity(nextToken);
                        // Null when no function is open, so there is nothing to commit.
                        if (functionControl == null) {
                            continue;
                        }
                        // Committing at the end tag lets AllowMode children add their modes first.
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
                    if (nextToken.tag() != XmlTag.TAG_C_ALLOWMODE) {
                        // Closing Functions pops it, and the loop condition then ends the loop.
                        if (nextToken.tag() == XmlTag.TAG_C_FUNCTIONS && nextToken.type() == XmlTokenType.END_TAG) {
                            PopTagfromStackAndCheckValidity(nextToken);
                            this.mLogger.writeInfoTrace("CFG", "Processed Functions End Tag");
                        }
                        else {
                            // Any other tag is skipped with its content.
                            validateParentTagOrSkipElement(false, nextToken);
                            continue;
                        }
                    }
                    else if (nextToken.type() == XmlTokenType.START_TAG) {
                        // AllowMode needs an open Function to add its mode to.
                        if (functionControl == null) {
                            throw new ConfigUpdaterExceptions.ConfigException("Invalid AllowMode tag");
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

                        // The mode attribute is required, although the error carries no message.
                        if (fMode == null) {
                            throw new ConfigUpdaterExceptions.FunctionAttrMissing();
                        }
                        // AllowMode must also sit directly inside Function on the stack.
                        if (this.mElementStack.empty() || XmlTag.TAG_C_FUNCTION.toString() != this.mElementStack.peek()) {
                            throw new ConfigUpdaterExceptions.ConfigException("Invalid Child tag: " + XmlTag.TAG_C_ALLOWMODE);
                        }
                        CheckTagValidityAndPushToStack(nextToken, false);

                        // Several AllowMode children add several modes to the same function.
                        functionControl.addAllowMode(fMode);
                        continue;
                    }
                    else {
                        if (nextToken.type() != XmlTokenType.END_TAG) {
                            continue;
                        }
                        // Any AllowMode end tag just pops its entry.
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
     * Records an InvalidRequest error code and optional message on the ConfigUpdater, then skips
     * the element's content.
     */
    void processInvalidRequestTag(final XmlToken invalidRequestToken) throws ConfigUpdaterExceptions.ConfigException {
        final ConfigUpdater mConfigUpdater = this.mConfigUpdater;
        XmlToken nextToken = invalidRequestToken;
        this.mLogger.writeInfoTrace("CFG", "Processing InvalidRequest tag");
        if (invalidRequestToken.type() == XmlTokenType.START_TAG) {
            // -1 marks the error code as absent.
            int err = -1;
            String errMessage = null;

            Hashtable attributes = invalidRequestToken.attributes();
            if (attributes.size() > 0) {
                String invalidRequestError = (String)attributes.remove(XmlTag.ATTR_ERROR);
                if (invalidRequestError != null) {
                    try {
                        err = Integer.parseInt(invalidRequestError);
                    }
                    catch (NumberFormatException e) {
                        // An error value that is not an integer has its own exception.
                        throw new ConfigUpdaterExceptions.BadInvalidRequestAttr();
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

            // Zero is a valid error code; only an absent one is rejected.
            if (err < 0) {
                throw new ConfigUpdaterExceptions.ConfigException("Missing error attribute for InvalidRequest");
            }
            // Pushed after the check so a rejected tag leaves the stack as it was; its parent must
            // be SwConfig or DefaultConfig.
            CheckTagValidityAndPushToStack(invalidRequestToken, true);

            mConfigUpdater.setInvalidRequest(err, errMessage);
        }
        // An empty element was not pushed, and the token is still its start tag, so no pop happens
        // and the method returns.
        if (nextToken.emptyElementTag()) {
            if (nextToken.tag().ordinal() == XmlTag.TAG_C_INVALIDREQUEST.ordinal()) {
                if (nextToken.type() == XmlTokenType.END_TAG) {
                    PopTagfromStackAndCheckValidity(nextToken);
                    this.mLogger.writeInfoTrace("CFG", "Processed InvalidRequest End tag");
                }
            }
            return;
        }
        // Skips the content up to the next InvalidRequest token or END_DOCUMENT.
        do {
            try {
                nextToken = this.mXmlTokenizer.getNextToken();
            }
            catch (XmlTokenizerExceptions.XmlTokenizerException e2) {
                throw new ConfigUpdaterExceptions.UpdateException();
            }
        } while (nextToken.tag().ordinal() != XmlTag.TAG_C_INVALIDREQUEST.ordinal() && nextToken.type() != XmlTokenType.END_DOCUMENT);
        // Pops only when the skip stopped on the InvalidRequest end tag.
        if (nextToken.tag().ordinal() == XmlTag.TAG_C_INVALIDREQUEST.ordinal()) {
            if (nextToken.type() == XmlTokenType.END_TAG) {
                PopTagfromStackAndCheckValidity(nextToken);
                this.mLogger.writeInfoTrace("CFG", "Processed InvalidRequest End tag");
            }
        }
    }
    
    /**
     * Replaces the current configuration with the one stored in def.xml by clearing the
     * ConfigUpdater and running a nested engine over the file. Version, validity, retry interval,
     * group id, update interval and URL are saved before and written back after, so the reload
     * changes everything except these values.
     */
    void processLoadDefaultConfigTag(final XmlToken loadDefaultConfigToken) throws ConfigUpdaterExceptions.ConfigException, IOException {
        final ConfigUpdater mConfigUpdater = this.mConfigUpdater;
        XmlToken nextToken = loadDefaultConfigToken;
        this.mLogger.writeInfoTrace("CFG", "Processing Load Default Config Start tag");
        if (loadDefaultConfigToken.type() == XmlTokenType.START_TAG) {
            // LoadDefaultConfig must sit directly inside SwConfig or DefaultConfig.
            CheckTagValidityAndPushToStack(loadDefaultConfigToken, true);

            // Keep the current software config values across the reload of def.xml
            final ConfigUpdater.SwConfigData swConfigData = mConfigUpdater.getSwConfigData();
            // Snapshot taken before clear(), since the nested run writes these fields from
            // def.xml's own SwConfig attributes and child tags.
            final int mVersion = swConfigData.mVersion;
            final int mValid = swConfigData.mValid;
            final int mMinRetry = swConfigData.mMinRetry;
            final String mGroupId = new String(swConfigData.mGroupId);
            final int mInterval = swConfigData.mInterval;
            final String mAutoUpdateURL = new String(swConfigData.mAutoUpdateURL);
            // Empties the configuration before def.xml is applied.
            mConfigUpdater.clear();

            DataInputStream defInput;
            final String defXmlPath = mConfigUpdater.getDataDir() + BWFileImp.SEPARATOR + "def.xml";
            try {
                defInput = new DataInputStream(new FileInputStream(defXmlPath));
            }
            catch (FileNotFoundException e3) {
                // A missing def.xml is reported as its own exception.
                throw new ConfigUpdaterExceptions.DefXmlNotFoundException();
            }

            // The nested engine gets its own stack and tokenizer, so this engine's position in its
            // own document and its stack are untouched, while both write into the same
            // ConfigUpdater.
            final ConfigUpdaterEngine updaterEngine = new ConfigUpdaterEngine(mConfigUpdater);
            this.mLogger.writeInfoTrace("CFG", "Starting Load Default Config tag");
            // The progress type is switched around the nested run, and switched back only if it
            // returns normally.
            mConfigUpdater.setProgressType(3);
            try {
                updaterEngine.updateConfiguration(defInput);
                mConfigUpdater.setProgressType(4);
            } finally {
                // Closes def.xml whether or not the nested update succeeds.
                defInput.close();
            }

            // Written back only after a normal return from the nested run.
            swConfigData.mVersion = mVersion;
            swConfigData.mValid = mValid;
            swConfigData.mMinRetry = mMinRetry;
            swConfigData.mGroupId = new String(mGroupId);
            swConfigData.mInterval = mInterval;
            swConfigData.mAutoUpdateURL = new String(mAutoUpdateURL);
        }
        // As in processInvalidRequestTag, an empty element was not pushed and nothing is popped.
        if (nextToken.emptyElementTag()) {
            if (nextToken.tag().ordinal() == XmlTag.TAG_C_LOADDEFAULTCONFIG.ordinal()) {
                if (nextToken.type() == XmlTokenType.END_TAG) {
                    PopTagfromStackAndCheckValidity(nextToken);
                    this.mLogger.writeInfoTrace("CFG", "Processed Load Default Config Tag");
                }
            }
            return;
        }
        // Skips any content up to the LoadDefaultConfig end tag or the end of the document.
        do {
            try {
                nextToken = this.mXmlTokenizer.getNextToken();
            }
            catch (XmlTokenizerExceptions.XmlTokenizerException e4) {
                throw new ConfigUpdaterExceptions.UpdateException();
            }
        } while (nextToken.tag().ordinal() != XmlTag.TAG_C_LOADDEFAULTCONFIG.ordinal() && nextToken.type() != XmlTokenType.END_DOCUMENT);
        if (nextToken.tag().ordinal() == XmlTag.TAG_C_LOADDEFAULTCONFIG.ordinal()) {
            if (nextToken.type() == XmlTokenType.END_TAG) {
                PopTagfromStackAndCheckValidity(nextToken);
                this.mLogger.writeInfoTrace("CFG", "Processed Load Default Config Tag");
            }
        }
    }



	/**
	 * Applies network lists and their networks under Add, Remove and RemoveAll wrappers.
	 * Empty-element lists under Remove are only recorded, and removal happens either just before a
	 * list with the same id is added or after the loop. RemoveAll only sets a flag, and existing
	 * lists are cleared just before the next list added under Add is stored.
	 */
	void processNetworkListsTag(XmlToken inputToken) throws ConfigException,InterruptedException
	{
		// list is the network list being built under Add and network the network being built; both
		// are null when none is open.
		NetworkList list = null;
		Network network = null;
		int netListId = -1;
		int networkId = -1;
		int proto = -1;
		int version = -1;
		int profileId = -1;
		Hashtable table;
		// Ids of lists named by empty NetworkList tags under Remove, waiting to be removed; boxed
		// Integers are stored.
		Vector removedNetworkListIds = new Vector(10);
		// Tag name of the open Add or Remove wrapper, or null.
		String command = null;
		String nBuf = null;
		// Set by a RemoveAll start tag and cleared once the next list is committed at its end tag.
		boolean removeAll = false;
		// Network type used when a Network has no type or a non-integer one; it is reset to 2 for
		// each Network token.
		int type = 2;       // default network type

		if(inputToken.emptyElementTag() == false)
		{
			if(inputToken.type() == XmlTokenType.START_TAG)
			{
				mLogger.writeInfoTrace("CFG", "Processing NetworkLists Start Tag");
				// NetworkLists must sit directly inside SwConfig or DefaultConfig.
				CheckTagValidityAndPushToStack(inputToken, true);
			}

			do 
			{
				try
				{
					inputToken = mXmlTokenizer.getNextToken();
				}
				catch(XmlTokenizerException e)
				{
					throw new UpdateException();
				}

				// continue still evaluates the loop condition, so an unknown token cannot run the
				// loop past the end of the document.
				if ( inputToken.tag() == XmlTag.TAG_UNKNOWN )
				{
					//
					// If the Tag type is "Unknown", lets not perform processing. Continue to process for other 
					// known tag types
					//
					continue;
				}

				if(inputToken.tag() == XmlTag.TAG_C_NETWORKLIST)
				{
					// Reset on every NetworkList token, start or end, so attributes of one list
					// never leak into the next and netListId is -1 after any list closes.
					netListId = -1;
					proto = -1;
					version = -1;
					profileId = -1;

					if(inputToken.type() == XmlTokenType.START_TAG)
					{
						table = inputToken.attributes();

						if(table.size() > 0)
						{
							// Each attribute that is present but not an integer throws
							// InvalidNetworkListAttr; later ones are looked up only while entries
							// remain.
							nBuf = (String) table.remove(XmlTag.ATTR_ID);
							if(nBuf != null)
							{
								try
								{
									netListId = Integer.parseInt(nBuf);
								}
								catch(NumberFormatException e)
								{
									throw new InvalidNetworkListAttr();
								}
							}

							if(table.size() > 0)
							{
								nBuf  = (String) table.remove(XmlTag.ATTR_PROTO);
								if(nBuf != null)
								{
									try
									{
										proto = Integer.parseInt(nBuf);
									}
									catch(NumberFormatException e)
									{
										throw new InvalidNetworkListAttr();
									}
								}

								if(table.size() > 0)
								{
									nBuf  = (String) table.remove(XmlTag.ATTR_VERSION);
									if(nBuf != null)
									{
										try
										{
											version = Integer.parseInt(nBuf);
										}
										catch(NumberFormatException e)
										{
											throw new InvalidNetworkListAttr();
										}
									}

									if(table.size() > 0)
									{
										nBuf = (String) table.remove(XmlTag.ATTR_PROFILEID);
										if(nBuf != null)
										{
											try 
											{
												profileId = Integer.parseInt(nBuf);
											}
											catch(NumberFormatException e)
											{
												throw new InvalidNetworkListAttr();
											}
										}
									}
								}
							}
						}

						mLogger.writeInfoTrace("CFG", "NetworkList Tag : id = " +netListId+ "; proto = " +proto + "; ver = " +version + "; profileId = "+profileId );

						// The id is required whatever the wrapper is.
						if(netListId < 0 ) {

							throw new ConfigException("Missing or Invalid NetworkList Id");
						}

						// Pushed after the id check; an empty element is not pushed.
						CheckTagValidityAndPushToStack(inputToken, false);

						NetworkLists networkLists = mConfigUpdater.getNetworkLists();

						// Under Add, proto, version and profileId are all required, and zero is
						// accepted for each.
						if(XmlTag.TAG_C_ADD.toString() == command)
						{
							if (proto < 0)
								throw new ConfigException("Missing or Invalid NetworkList proto");
							if (version < 0)
								throw new ConfigException("Missing or Invalid NetworkList version");
							if (profileId < 0)
								throw new ConfigException("Missing or Invalid NetworkList profieId");
							// A NetworkList start inside another open one is rejected as nesting.
							if (list != null) {
								// meaning there is a nested network list
								throw new ConfigException("Invalid NetworkList tag");
							}
							list = new NetworkList(netListId,version,proto,profileId);
							// An empty list is stored at once, without the RemoveAll and
							// deferred-removal steps that run when a non-empty list closes.
							if(inputToken.emptyElementTag() == true)
							{

								networkLists.add(list.getId(),list);
								mLogger.writeInfoTrace("CFG", "Adding Empty element NetworkList tag");
								netListId = -1;
								list = null;
							}

						}
						else if(XmlTag.TAG_C_REMOVE.toString() == command)
						{
							if (list != null) {
								// meaning there is a nested network list
								throw new ConfigException("Invalid NetworkList tag");
							}

							// An empty NetworkList under Remove is only recorded. A non-empty one
							// is not removed itself; its Network children remove networks from it,
							// using the id set by this start tag.
							if(inputToken.emptyElementTag())
							{								
								mLogger.writeInfoTrace("CFG", "Delaying removing of Empty element NetworkList Tag");
								removedNetworkListIds.add(Integer.valueOf(netListId));
							}
						}
						else if(XmlTag.TAG_C_REMOVEALL.toString() == command)
						{
							// nothing to do
						}
					}
					else if(inputToken.type() == XmlTokenType.END_TAG)
					{
						// Pops first so a mismatched end tag throws before anything is stored.
						PopTagfromStackAndCheckValidity(inputToken);

						if((XmlTag.TAG_C_ADD.toString() == command) && list != null)
						{
							int id = list.getId();
							// Clears every stored list once, just before this one is added.
							// Example: RemoveAll followed by Add with lists 1 and 2 removes all
							// lists when 1 closes, then adds 1, then adds 2.
							if(removeAll == true)
							{
								mLogger.writeInfoTrace("CFG", "Removing ALL networklists and adding new one, id = " + id );
								mConfigUpdater.getNetworkLists().removeAll();
								removeAll = false;
							}
							else if (removedNetworkListIds.contains(id))
							{
								mLogger.writeInfoTrace("CFG", "Removing old networklist id and adding new one, id = " + id);
								mConfigUpdater.getNetworkLists().remove(id);
								removedNetworkListIds.removeElement(id);
							}
							mConfigUpdater.getNetworkLists().add(id, list);
							mLogger.writeInfoTrace("CFG", "Adding NetworkList tag");
						}

						// Cleared after every list end tag, whether or not anything was stored.
						netListId = -1;
						list = null;
					}
				}
				else if(inputToken.tag() == XmlTag.TAG_C_NETWORK)
				{
					// Reset on each Network token so values never carry from one network to the
					// next.
					networkId = -1;
					type = 2 ;

					if(inputToken.type() == XmlTokenType.START_TAG)
					{
						table = inputToken.attributes();

						if(table.size() > 0)
						{
							// A network id that is not an integer throws InvalidNetworkAttr; a
							// non-integer type is ignored and stays 2.
							nBuf = (String) table.remove(XmlTag.ATTR_ID);
							if(nBuf != null)
							{
								try
								{
									networkId = Integer.parseInt(nBuf);
								}
								catch(NumberFormatException e)
								{
									throw new InvalidNetworkAttr();
								}
							}

							if(table.size() > 0)
							{
								nBuf = (String) table.remove(XmlTag.ATTR_TYPE);
								if(nBuf != null)
								{
									try
									{
										type = Integer.parseInt(nBuf);
									}
									catch(NumberFormatException e)
									{
									}
								}
							}
						}

						// The id is required whatever the wrapper is.
						if(networkId < 0 )
						{
							throw new ConfigException("Missing or Invalid Network Id");
						}

						if(XmlTag.TAG_C_ADD.toString() == command)
						{
							// Under Add a new network object takes the parsed id and type; the
							// remaining attributes below are applied to it.
							network = new Network(networkId,type);
						}
						else if(XmlTag.TAG_C_REMOVE.toString() == command)
						{
							// Under Remove, an open network means nesting and is rejected.
							if (network != null) {
								// meaning there is a nested network tag
								throw new ConfigException("Invalid Network tag");
							}

							NetworkList netWorkList = null;
							// fetch the network list from which this tag has to be 
							// removed 
							try {
								// Looks up the list named by the enclosing NetworkList start tag;
								// a lookup that throws ConfigException is swallowed, and the
								// finally block removes the network only if a list was found.
								netWorkList = (NetworkList)mConfigUpdater.getNetworkLists().get(
								        netListId);
							} catch(ConfigException e) {
								// ignored
							} finally {
								if (netWorkList != null) {
									netWorkList.remove(networkId);
								mLogger.writeInfoTrace("CFG", "Removing Network tag, id : " + networkId);
								}
							}

						} else if(XmlTag.TAG_C_REMOVEALL.toString() == command) {
							throw new ConfigException("Invalid RemoveAll tag");
						}

						// The remaining attributes are parsed in a fixed order, each only while
						// entries remain. Values are applied only when a network object exists, so
						// under Remove they are read and dropped, and most parse failures are
						// ignored.
						if(table.size() > 0)
						{
							String name =(String) table.remove(XmlTag.ATTR_NAME);
							if(name != null && network != null) 
							{
								network.setSSID(name);
							}
							if(table.size() > 0)
							{
								nBuf = (String) table.remove(XmlTag.ATTR_RANK);
								if(nBuf != null)
								{
									try
									{
										int value = Integer.parseInt(nBuf);
										if(network != null)
											network.setRank(value);
									}
									catch(NumberFormatException e)
									{
									}
								}

								if(table.size() > 0)
								{
									nBuf = (String) table.remove(XmlTag.ATTR_SCRIPTID);
									if(nBuf != null)
									{
										try
										{
											int value = Integer.parseInt(nBuf);
											if(network != null)
												network.setScriptId(value);
										}
										catch(NumberFormatException e)
										{
											// A script id that is not an integer throws even when
											// no network object exists to receive it.
											throw new InvalidNetworkAttr();
										}
									}

									if(table.size() > 0)
									{
										nBuf = (String ) table.remove(XmlTag.ATTR_SECURITY);
										if(nBuf != null)
										{
											try
											{
												int value = Integer.parseInt(nBuf);
												if(network != null)
													network.setSecurityType(value);
											}
											catch(NumberFormatException e)
											{
											}
										}

										if(table.size() > 0)
										{
											String str = (String ) table.remove(XmlTag.ATTR_KEYVALUE);
											if(str != null && network != null)
											{
												network.setKeyValue(str);
											}

											if(table.size() > 0)
											{
												nBuf = (String) table.remove(XmlTag.ATTR_KEYINDEX);
												if(nBuf != null)
												{
													try
													{
														int value = Integer.parseInt(nBuf);
														if(network != null)
															network.setKeyIndex(value);
													}
													catch(NumberFormatException e)
													{
													}
												}

												if(table.size() > 0)
												{
													nBuf = (String ) table.remove(XmlTag.ATTR_KEYSIZE);
													if(nBuf != null)
													{
														try
														{
															int value = Integer.parseInt(nBuf);
															if(network != null)
																network.setKeySize(value);
														}
														catch (NumberFormatException e)
														{
														}
													}

													if(table.size() > 0)
													{
														nBuf = (String ) table.remove(XmlTag.ATTR_KEYTYPE);
														if(nBuf != null)
														{
															try
															{
																int value = Integer.parseInt(nBuf);
																if(network != null)
																	network.setKeyType(value);
															}
															catch(NumberFormatException e)
															{
															}
														}

														if(table.size() > 0)
														{
															nBuf = (String ) table.remove(XmlTag.ATTR_ASSOCTYPE);
															if(nBuf != null)
															{
																try
																{
																	int value = Integer.parseInt(nBuf);
																	if(network != null)
																		network.setAssocType(value);
																}
																catch(NumberFormatException e)
																{
																}
															}

															if(table.size() > 0)
															{
																nBuf = (String ) table.remove(XmlTag.ATTR_ENCTYPE);
																if(nBuf != null)
																{
																	try
																	{
																		int value = Integer.parseInt(nBuf);
																		if(network != null)
																			network.setEncryptionType(value);
																	}
																	catch(NumberFormatException e)
																	{
																	}
																}

																if(table.size() > 0)
																{
																	// These lookups use tag constants as attribute keys.
																	nBuf = (String ) table.remove(XmlTag.TAG_IPSET);
																	if(nBuf != null)
																	{
																		try
																		{
																			int value = Integer.parseInt(nBuf);
																			if(network != null)
																				network.setIPSetMode(value);
																		}
																		catch(NumberFormatException e)
																		{
																		}
																	}

																	if(table.size() > 0)
																	{
																		nBuf = (String ) table.remove(XmlTag.ATTR_WLSNETTYPE);
																		if(nBuf != null)
																		{
																			try
																			{
																				int value = Integer.parseInt(nBuf);
																				if(network != null)
																					network.setWlsNetType(value);
																			}
																			catch(NumberFormatException e)
																			{
																			}
																		}

																		if(table.size() > 0)
																		{
																			nBuf = (String ) table.remove(XmlTag.TAG_CCHNUM);
																			if(nBuf != null)
																			{
																				try
																				{
																					int value = Integer.parseInt(nBuf);
																					if(network != null)
																						network.setChannelNum(value);
																				}
																				catch(NumberFormatException e)
																				{
																				}
																			}

																			if(table.size() > 0)
																			{
																				nBuf = (String ) table.remove(XmlTag.TAG_CHMODE);
																				if(nBuf != null)
																				{
																					try
																					{
																						int value = Integer.parseInt(nBuf);
																						if(network != null)
																							network.setChannelMode(value);
																					}
																					catch(NumberFormatException e)
																					{
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}

						// Pushed after all attributes were read; an empty element is not pushed.
						CheckTagValidityAndPushToStack(inputToken, false);

						// The long trace line is built only when trace logging is enabled, and the
						// key value is written as "****" instead of its text.
						if(mEngInstance.isTraceLoggingEnabled())
						{
							if(network == null)
							{
								mLogger.writeInfoTrace("CFG", "Network Tag : id = " +networkId+ "; type = " +type);
							}
							else
							{
								mLogger.writeInfoTrace("CFG", "Network Tag : id = " +networkId+ "; type = " +type + "; SSID = " +network.getSSID()+ 
									"; rank = " +network.getRank()+ "; scriptId = " +network.getScriptId() + "; security = " +network.getSecurityType().mValue + 
									"; keyValue = " +(network.getKeyValue() == null ? null : "****") + "; keyIndex = " +network.getKeyIndex() + "; keySize  = " +network.getKeySize().mValue 
									+ "; keyType\t = " +network.getKeyType().mValue + "; assocType = " +network.getAssocType().mValue + "; encType  = " 
									+network.getEncryptionType().mValue + "; ipSet\t = " +network.getIPSetMode().mValue + "; wlsType  = " + network.getWlsNetType().mValue 
									+ "; chNum\t = " +network.getChannelNum() + "; chMode\t = " +network.getChannelMode().mValue);
							}
						}

						// Only an empty Network inside an open list is added here. Interruption is
						// checked after each one, and the reference is cleared so the next Network
						// starts fresh.
						if(inputToken.emptyElementTag() == true && network != null && list != null )
						{
							mLogger.writeInfoTrace("CFG", "Adding element Network; id:" + networkId);
							list.add(networkId, network);
							if (Misc.isThreadInterrupted()) {
								throw new InterruptedException();
							} else {
								// release the network reference
								network = null;
							}
						}

					}
					else if(inputToken.type() == XmlTokenType.END_TAG)
					{
						// A Network end tag only pops its entry.
						PopTagfromStackAndCheckValidity(inputToken);
					}

				}
				else if(inputToken.tag() == XmlTag.TAG_C_ADD || inputToken.tag() == XmlTag.TAG_C_REMOVE)
				{
					if(inputToken.type() == XmlTokenType.START_TAG)
					{
						// An empty <Add/> or <Remove/> is neither pushed nor recorded; continue
						// goes straight to the loop condition.
						if(inputToken.emptyElementTag() == false)
						{
							CheckTagValidityAndPushToStack(inputToken, false);
							command = inputToken.tag().toString();
							continue;
						}
					}
					else if(inputToken.type() == XmlTokenType.END_TAG)
					{
						// Closing the wrapper clears the mode, so later NetworkList tags are
						// neither added nor removed until another wrapper opens.
						PopTagfromStackAndCheckValidity(inputToken);
						command = null;
						continue;
					}
				}
				else if( inputToken.tag() == XmlTag.TAG_C_REMOVEALL ) {
					// RemoveAll only sets the flag; the actual removal waits for the next list
					// that closes under Add.
					if(inputToken.type() == XmlTokenType.START_TAG)
					{
						CheckTagValidityAndPushToStack(inputToken, false);
						mLogger.writeInfoTrace("CFG", "Removing all Networks ");
						removeAll = true;
						// Command is not yet reset to null.
					}
					else if(inputToken.type() == XmlTokenType.END_TAG)
					{
						// The RemoveAll end tag also clears the mode.
						PopTagfromStackAndCheckValidity(inputToken);
						command = null;
					}
				}
				else if( inputToken.tag() == XmlTag.TAG_C_NETWORKLISTS && inputToken.type() == XmlTokenType.END_TAG )
				{
					// Closing NetworkLists pops it, and the loop condition then ends the loop.
					PopTagfromStackAndCheckValidity(inputToken);
				}
				else
				{
					// Any other tag is skipped with its content.
					validateParentTagOrSkipElement(false, inputToken);
				}
			}
			while( (inputToken.tag().ordinal() != XmlTag.TAG_C_NETWORKLISTS.ordinal())
			   && (inputToken.type() != XmlTokenType.END_DOCUMENT) );

			// Lists still pending after the loop were not re-added, so they are removed now.
			// Example: Remove lists 4 and 5, then Add list 4: list 4 was replaced when it closed,
			// and 5 is removed here.
			while (!removedNetworkListIds.isEmpty())
			{
				// Always takes the first pending id and removes it by index, so the loop drains
				// the vector in order.
				int id = ((Integer)removedNetworkListIds.get(0)).intValue();
				mLogger.writeInfoTrace("CFG", "Removing stale Networklist id = " + id);
				mConfigUpdater.getNetworkLists().remove(id);
				removedNetworkListIds.remove(0);
			}
		}
	}


	/**
	 * Sets the ConfigUpdater's no-update flag and skips the element's content.
	 */
	void processNoUpdateTag(XmlToken inputToken) throws ConfigException
	{
		mLogger.writeInfoTrace("CFG", "Processing NoUpdate tag");
		
		if(inputToken.type() == XmlTokenType.START_TAG)
		{
			// NoUpdate must sit directly inside SwConfig or DefaultConfig, and the flag is set
			// only after that check.
			CheckTagValidityAndPushToStack(inputToken, true);
			mConfigUpdater.setNoUpdateFlag(true);
		}

		if(inputToken.emptyElementTag() == false)
		{
			// Skips content up to the next NoUpdate token or the end of the document.
			do 
			{
				try
				{
					inputToken = mXmlTokenizer.getNextToken();
				}
				catch(XmlTokenizerException e)
				{
					throw new UpdateException();
				}
			}
			while (inputToken.tag().ordinal() != XmlTag.TAG_C_NOUPDATE.ordinal() && inputToken.type() != XmlTokenType.END_DOCUMENT);
		}

		// Covers both the original token and the one the skip stopped on; an empty element's start
		// tag is not an end tag, so nothing is popped.
		if(inputToken.tag().ordinal() == XmlTag.TAG_C_NOUPDATE.ordinal() && inputToken.type() == XmlTokenType.END_TAG)
		{
			PopTagfromStackAndCheckValidity(inputToken);
			mLogger.writeInfoTrace("CFG", "Processed NoUpdate End tag");
		}

	}



	/**
	 * Applies Profile entries from a Profiles element under Add, Remove and RemoveAll wrappers. A
	 * profile under Add is built in currentProfile from its attributes and from one child element
	 * per field, and stored when its end tag arrives or at once if empty. A profile under Remove
	 * is deleted by id at its start tag. Every field element follows one pattern: push, read up to
	 * the first text or its own end tag, and set the field only while a profile is open.
	 */
	void processProfilesTag(XmlToken inputToken) throws ConfigUpdaterExceptions.ConfigException
	{
	    XmlToken nextToken;
	    XmlToken token = inputToken;
	    // The profile being built under Add; field elements are applied only while it is non-null.
	    Profile currentProfile = null;
	    // Tag name of the open Add or Remove wrapper, or null.
	    String currentChildTag = null;

	    if (token.emptyElementTag()) {
	        // Nothing to process for an empty Profiles tag

	    } else {
	        if (token.type() == START_TAG) {
	            mLogger.writeInfoTrace("CFG", "Processing Profiles Start tag");
	            // Profiles must sit directly inside SwConfig or DefaultConfig.
	            CheckTagValidityAndPushToStack(token, true);
	        }

	        // Runs until the Profiles tag or the document ends
	        do {

	            try {
	                nextToken = mXmlTokenizer.getNextToken();
                } catch ( XmlTokenizerException e) {
                    throw new ConfigUpdaterExceptions.UpdateException();
                }

                // token always holds the latest token, so the loop condition tests whatever the
                // branch below last read.
                token = nextToken;

                // continue still evaluates the loop condition, which keeps reading past unknown
                // tags.
                if (token.tag() == TAG_UNKNOWN) {

                    //Thats fine, not a bad error
                   continue;
                }

	            if (token.tag() == TAG_C_PROFILE) {
	                //Profile tag has attributes
	                if (token.type() == START_TAG) {

	                    // -1 marks each attribute as absent.
	                    int id = -1, protocol = -1, version = -1 ;

	                    //Get the tag's attributes
	                    Hashtable attributes = token.attributes();

	                    if ( attributes.size()  > 0) {
	                        // An id that is not an integer throws InvalidProfileAttr.
	                        String strId = (String) attributes.remove(ATTR_ID);

	                        if (strId != null) {
	                            try {
	                                id = Integer.parseInt(strId);
	                            } catch (NumberFormatException e) {
	                                throw new ConfigUpdaterExceptions.InvalidProfileAttr();
	                            }
	                        }

	                        if (attributes.size() > 0) {

                                // A protocol that is not an integer is treated as absent rather
                                // than rejected, unlike id and ver.
                                String strProtocol = (String) attributes.remove(ATTR_PROTOCOL);
                                if (strProtocol != null) {
                                    try {
                                        protocol = Integer.parseInt(strProtocol);
                                    } catch (NumberFormatException e) {
                                        protocol = -1;
                                    }
                                }

                                if (attributes.size() > 0) {
                                    // A version that is not an integer throws InvalidProfileAttr.
                                    String strVersion = (String) attributes.remove(ATTR_VER);
                                    if (strVersion  != null) {
                                        try {
                                            version = Integer.parseInt(strVersion);
                                        } catch (NumberFormatException e) {
                                            throw new ConfigUpdaterExceptions.InvalidProfileAttr();
                                        }
                                    }
	                            }
	                        }
	                    }

                        mLogger.writeInfoTrace("CFG", "Profile Tag : id = "+id +
                                "protocol = " + protocol + "ver = " + version);

	                    // The id is required whatever the wrapper is.
	                    if (id < 0) {
	                        throw new ConfigUpdaterExceptions.ConfigException("Missing or Invalid Profile Id");
	                    }
	                    // Pushed after the id check; an empty element is not pushed.
	                    CheckTagValidityAndPushToStack(token, false);

	                    Profiles profiles = mConfigUpdater.getProfiles();

	                    if (TAG_C_ADD.toString() == currentChildTag) {
	                        // A Profile start inside another open one under Add is rejected as
	                        // nesting.
	                        if (currentProfile != null) {
	                            // Invalid, because we are already processing profile;
	                            throw new ConfigUpdaterExceptions.ConfigException("Invalid Profile tag");

	                        }

	                        currentProfile = new Profile(id);

	                        // Protocol and version are set only when present and non-negative.
	                        if (protocol >= 0) {
                                currentProfile.setProtocol(protocol);
	                        }
	                        if (version >= 0) {
                                currentProfile.setVersion(version);
	                        }

	                        // If its an empty element, we can add it here itself
	                        if (token.emptyElementTag()) {
                                // An empty Profile has no end tag, so it is stored now and cleared
                                // before moving on.
                                mLogger.writeInfoTrace("CFG", "Adding empty element Profile : " + currentProfile.getId());
                                profiles.add(currentProfile.getId(), currentProfile);

                                currentProfile = null;
	                            continue;
	                        }
	                    }

	                    // Profile .. Remove Tag
	                    else if (TAG_C_REMOVE.toString() == currentChildTag) {
	                        // Under Remove an open profile means nesting and is rejected;
	                        // otherwise the profile is removed by id at once.
	                        if (currentProfile != null){
	                        // Invalid, because we are already processing profile;
	                            throw new ConfigUpdaterExceptions.ConfigException("Invalid Profile tag");
                        } else {
                            // Remove profile from base
                            mConfigUpdater.getProfiles().remove(id);
                            mLogger.writeInfoTrace("CFG", "Removing Profile : " + id);
                            continue;
                        }
                    } else if (TAG_C_REMOVEALL.toString() == currentChildTag) {
                        // Nothing to do for a profile here
	                    }
	                }
	                else if (token.type() == END_TAG) {
	                    // Pops first, so a mismatched end tag throws before anything is stored.
	                    PopTagfromStackAndCheckValidity(token);
	                    // We need to add current profile to the list now
	                    // and clear it
	                    if (TAG_C_ADD.toString() == currentChildTag) {
	                        // Under Add the finished profile is stored by its id and cleared;
	                        // under other wrappers there is nothing to commit.
	                        if (currentProfile != null){
                                mLogger.writeInfoTrace("CFG", "Adding Profile : " + currentProfile.getId());
	                            mConfigUpdater.getProfiles().add(currentProfile.getId(), currentProfile);
	                            currentProfile = null;
	                        }
	                    }
	                }
	            }
	            else if (token.tag() == TAG__DISPLAYNAME) {
                    // Field elements are pushed without a parent check, so they are accepted
                    // anywhere in this loop; an empty one is not pushed and carries no value.
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }

                        // Reads until the first text or this element's end tag. After text, the
                        // end tag is still pending and returns to the outer loop, whose END_TAG
                        // branch pops it.
                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                            }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "Displayname : " + token.text());
                                    // Display name text is stored as given.
                                    currentProfile.setName(token.text());
                                }
                            } else if ((token.tag() == TAG__DISPLAYNAME) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__USEDISPLAYNAME) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }

                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                            }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "UseDisplayname : " + token.text());
                                    // Only 1 turns the flag on; any other integer turns it off.
                                    // Text that is not an integer throws NumberFormatException,
                                    // uncaught here, but only when a profile is open, since
                                    // parsing happens inside the null check.
                                    int nameDisplayMode = Integer.parseInt(token.text());
                                    if (nameDisplayMode == 1)
                                        currentProfile.setShowByProfileName(true);
                                    else
                                        currentProfile.setShowByProfileName(false);
                                }
                            } else if ((token.tag() == TAG__USEDISPLAYNAME) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }

                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_SERVICETYPE) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                            }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "ServiceType : " + token.text());
                                    // Service type text is stored as given, with no parsing.
                                    currentProfile.setServiceType(token.text());
                                }
                            } else if ((token.tag() == TAG_SERVICETYPE) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__PROTECTED) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }

                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                            }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "Protected : " + token.text());
                                    int protectedValue = Integer.parseInt(token.text());
                                    // Only 1 marks the profile protected; any other integer clears
                                    // it.
                                    currentProfile.setProtected(protectedValue==1);
                                }
                            } else if ((token.tag() == TAG__PROTECTED) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }

                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__AUTOCONN) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                            }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "AutoConn : " + token.text());
                                    int autoConn = Integer.parseInt(token.text());
                                    // The parsed integer is passed through unchanged as the
                                    // auto-connect mode.
                                    currentProfile.setAutoConnMode(autoConn);
                                }
                            } else if ((token.tag() == TAG__AUTOCONN) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__AGGREGATE) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "Aggregate : " + token.text());
                                    int aggregate = Integer.parseInt(token.text());

                                    // Only 1 turns aggregation on; any other integer turns it off.
                                    currentProfile.setAggregate(aggregate==1);
                                }
                            } else if ((token.tag() == TAG__AGGREGATE) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__CONNORDINAL) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }

                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                            }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "ConnOrdinal : " + token.text());
                                    // The text becomes the profile's rank; a non-integer throws
                                    // NumberFormatException out of this method.
                                    currentProfile.setRank(Integer.parseInt(token.text()));
                                }

                            } else if ((token.tag() == TAG__CONNORDINAL) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__NETTYPE) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }

                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                            }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "Nettype : " + token.text());
                                    int netType = Integer.parseInt(token.text());

                                    // The parsed integer is stored as the network type with no
                                    // range check here.
                                    currentProfile.setNetType(netType);
                                }
                            } else if ((token.tag() == TAG__NETTYPE) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__NONBC) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }

                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                            }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "NONBC : " + token.text());
                                    int nonBC = Integer.parseInt(token.text());

                                    // Any non-zero value means the SSID is not broadcast.
                                    // Example: "2" gives no broadcast, and only "0" gives broadcast.
                                    currentProfile.setBroadcastSSID((nonBC == 0));
                                }
                            } else if ((token.tag() == TAG__NONBC) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__VALIDCONNECTMODES) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }

                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "ValidConnectMode : " + token.text());
                                    int validConnModes = Integer.parseInt(token.text());
                                    // The parsed integer is stored as the valid connect modes with
                                    // no range check here.
                                    currentProfile.setValidConnModes(validConnModes);
                                }
                            } else if ((token.tag() == TAG__VALIDCONNECTMODES) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__EDITFLAGS) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }

                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                            }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "EditFlags : " + token.text());
                                    // The parsed integer is stored as the edit flags with no range
                                    // check here.
                                    currentProfile.setEditFlags(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG__EDITFLAGS) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	               
	            }
	            else if (token.tag() == TAG__IPSET) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }

                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "IPSET : " + token.text());
                                    // Profile IP setting mode, parsed as an integer.
                                    currentProfile.setIPSetMode(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG__IPSET) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;

                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__STATICIPADDR) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }

                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "Static IP Addr: " + token.text());
                                    // Static address, subnet, gateway and DNS values are stored as
                                    // raw text with no format check.
                                    currentProfile.setIPAddr(token.text());
                                }
                            } else if ((token.tag() == TAG__STATICIPADDR) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__STATICIPSNET) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                            }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "STATICIPSNET : " + token.text());
                                    currentProfile.setIPSubnet(token.text());
                                }
                            } else if ((token.tag() == TAG__STATICIPSNET) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__STATICIPGWAY) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "STATICIPGWAY : " + token.text());
                                    currentProfile.setIPGateway(token.text());
                                }
                            } else if ((token.tag() == TAG__STATICIPGWAY) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__STATICIPDNS) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "STATICIPDNS : " + token.text());
                                    currentProfile.setIPDNS(token.text());
                                }
                            } else if ((token.tag() == TAG__STATICIPDNS) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_SSID) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }

                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "SSID : " + token.text());
                                    // SSID text is stored as given.
                                    currentProfile.setSSID(token.text());
                                }
                            } else if ((token.tag() == TAG_SSID) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_ASSOCMODE) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }

                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "ASSOCMODE : " + token.text());
                                    // Association mode, encryption type, network type, channel
                                    // number and channel mode below are all integers passed
                                    // through unchanged.
                                    currentProfile.setAssocMode(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG_ASSOCMODE) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_ENCTYPE) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }

                        while(true){
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "ENCTYPE : " + token.text());
                                    currentProfile.setEncryptionType(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG_ENCTYPE) && (token.type() == END_TAG)) {

                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__WLSNETTYPE) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true) {

                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "WLSNETTYPE : " + token.text());
                                    currentProfile.setWlsNetType(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG__WLSNETTYPE) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }

                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_CCHNUM) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "CCHNUM : " + token.text());
                                    currentProfile.setChannelNum(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG_CCHNUM) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_CHMODE) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }

                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "CHMODE : " + token.text());
                                    currentProfile.setChannelMode(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG_CHMODE) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_USE8021X) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "USE8021X : " + token.text());
                                    int use8021x = Integer.parseInt(token.text());
                                    // Only 1 enables 802.1X; any other integer disables it.
                                    currentProfile.setUse8021x((use8021x == 1));
                                }
                            } else if ((token.tag() == TAG_USE8021X) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_KEYSTATIC) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "KEYSTATIC : " + token.text());
                                    int useStaticKey = Integer.parseInt(token.text());
                                    // Only 1 selects a static key; any other integer clears it.
                                    currentProfile.setUseStaticKey((useStaticKey == 1));
                                }
                            } else if ((token.tag() == TAG_KEYSTATIC) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                               break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__KEYINDEX) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "KEYINDEX : " + token.text());
                                    currentProfile.setKeyIndex(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG__KEYINDEX) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_KEYVALUE) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    // The key value itself is kept out of the trace.
                                    mLogger.writeInfoTrace("CFG", "KEYVALUE : ***");
                                    currentProfile.setKeyValue(token.text());
                                }
                            } else if ((token.tag() == TAG_KEYVALUE) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_KEYTYPE) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "KEYTYPE : " + token.text());
                                    // Key type, key size, EAP modes and group and special-network
                                    // values are integers stored without range checks here.
                                    currentProfile.setKeyType(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG_KEYTYPE) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_KEYSIZE) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "KEYSIZE : " + token.text());
                                    currentProfile.setKeySize(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG_KEYSIZE) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;

                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_EAPAUTHMODE) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "EAPAUTHMODE : " + token.text());
                                    currentProfile.setEAPAuthMode(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG_EAPAUTHMODE) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__GROUPTYPE) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "GROUPTYPE : " + token.text());
                                    currentProfile.setGroupType(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG__GROUPTYPE) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }

                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG__SPECIALNETWORK) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "SPECIALNETWORK : " + token.text());
                                    currentProfile.setSpecialNetwork(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG__SPECIALNETWORK) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_EAPTYPE) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "EAPTYPE : " + token.text());
                                    currentProfile.setEAPType(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG_EAPTYPE) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_TTLSINNEREAPTYPE) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "TTLSINNEREAPTYPE : " + token.text());
                                    currentProfile.setTLSInnerEAPType(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG_TTLSINNEREAPTYPE) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_TTLSINNERAUTHPROTOCOL) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "TTLSINNERAUTHPROTOCOL : " + token.text());
                                    currentProfile.setTLSAuthProtocol(Integer.parseInt(token.text()));
                                }

                            } else if ((token.tag() == TAG_TTLSINNERAUTHPROTOCOL) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_PEAPINNEREAPTYPE) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "PEAPINNEREAPTYPE : " + token.text());
                                    currentProfile.setPEAPInnerEAPType(Integer.parseInt(token.text()));
                                }
                            } else if ((token.tag() == TAG_PEAPINNEREAPTYPE) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                    }
                }
                else if (token.tag() == TAG_VALIDATESERVERCERT) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", token.tag().toString() + " : " + token.text());
                                    int validate = Integer.parseInt(token.text());
                                    // Only 1 turns server certificate validation on.
                                    currentProfile.setValidateServerCert((validate == 1));
                                }
                            } else if ((token.tag() == TAG_VALIDATESERVERCERT) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_SERVER_CERT) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", token.tag().toString() + " : " + token.text());
                                    // Certificate, server and CA values are stored as raw text;
                                    // their trace lines use the tag name of the text token.
                                    currentProfile.setServerCert(token.text());
                                }
                            } else if ((token.tag() == TAG_SERVER_CERT) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_CONNECTTOSERVER) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);

                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", token.tag().toString() + " : " + token.text());
                                    // Only 1 turns the connect-to-server flag on.
                                    currentProfile.setConnectToServer((Integer.parseInt(token.text()) == 1));
                                }
                            } else if ((token.tag() == TAG_CONNECTTOSERVER) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }


                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_SERVER) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", token.tag().toString() + " : " + token.text());
                                    currentProfile.setServer(token.text());
                                }
                            } else if ((token.tag() == TAG_SERVER) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                 break;
                            }

                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_CERT_CA) {
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        if ( token.emptyElementTag()) {
                            continue;
                         }
                        while(true)
                        {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                             }
                            token = nextToken;
                            if (token.type() == TEXT) {
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", token.tag().toString() + " : " + token.text());
                                    currentProfile.setServerCA(token.text());
                                }
                            } else if ((token.tag() == TAG_CERT_CA) && (token.type() == END_TAG)) {
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                break;
                            }
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_C_CREDENTIALS) {

                    // Credentials inside a profile is pushed without a parent check and holds no
                    // state of its own; it only serves as the required parent for the credential
                    // fields below.
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);

                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            // Profiles ... Credentials... Username
	            else if (token.tag() == TAG_USERNAME) {

                    if (token.type() == START_TAG)
                    {
                        // Username is processed only directly inside Credentials; otherwise it is
                        // not pushed and its content passes through the outer loop.
                        if ((mElementStack.empty() == false) &&
                                (TAG_C_CREDENTIALS.toString() == (String)mElementStack.peek()) ) {


                                CheckTagValidityAndPushToStack(token, false);
                                if (!token.emptyElementTag()) {
                                    while(true)
                                    {
                                        try {
                                            nextToken = mXmlTokenizer.getNextToken();
                                        } catch (XmlTokenizerException e) {
                                            throw new ConfigUpdaterExceptions.UpdateException();
                                         }

                                        token = nextToken;
                                        if (token.type() == TEXT)
                                        {
                                            if (currentProfile != null) {
                                                mLogger.writeInfoTrace("CFG", "Profile.Credentials.Username : " + token.text());
                                                currentProfile.setUserName(token.text());
                                            }
                                        }
                                        else if ((token.tag() == TAG_USERNAME) && (token.type() == END_TAG)) {
                                            PopTagfromStackAndCheckValidity(token);
                                            break;
                                        }
                                        else if (token.type() == END_DOCUMENT) {
                                            break;
                                        }
                                        
                                        if (token.type() == TEXT) {
                                            break;
                                        }
                                    }
                                }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }

	            else if (token.tag() == TAG_PASSWORD) {

                    if (token.type() == START_TAG)
                    {
                        if ((mElementStack.empty() == false) &&
                                (TAG_C_CREDENTIALS.toString() == (String)mElementStack.peek())) {

                                CheckTagValidityAndPushToStack(token, false);


                                if (!token.emptyElementTag()) {
                                    while(true) {
                                        try {
                                            nextToken = mXmlTokenizer.getNextToken();
                                        } catch (XmlTokenizerException e) {
                                            throw new ConfigUpdaterExceptions.UpdateException();
                                         }

                                        token = nextToken;
                                        if (token.type() == TEXT) {
                                            if (currentProfile != null) {
                                               // The password is stored without being traced.
                                               currentProfile.setPassword(token.text());
                                            }
                                        } else if ((token.tag() == TAG_PASSWORD) && (token.type() == END_TAG)) {
                                            PopTagfromStackAndCheckValidity(token);
                                            break;
                                        }  else if (token.type() == END_DOCUMENT) {
                                            break;
                                        }
                                        
                                        if (token.type() == TEXT) {
                                            break;
                                        }
                                    }
                                }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_DOMAIN) {
                    if (token.type() == START_TAG)
                    {
                        if ((mElementStack.empty() == false) &&
                            (TAG_C_CREDENTIALS.toString() == (String)mElementStack.peek()))
                        {
                            CheckTagValidityAndPushToStack(token, false);

                            if (!token.emptyElementTag()) {
                                while(true) {
                                        try {
                                            nextToken = mXmlTokenizer.getNextToken();
                                        } catch (XmlTokenizerException e) {
                                            throw new ConfigUpdaterExceptions.UpdateException();
                                         }

                                        token = nextToken;
                                        if (token.type() == TEXT) {
                                            if (currentProfile != null) {
                                                mLogger.writeInfoTrace("CFG", "Profile.Credentials.Domain : " + token.text());
                                                // Domain text is stored as given and traced.
                                                currentProfile.setDomain(token.text());
                                            }
                                        } else if ((token.tag() == TAG_DOMAIN) && (token.type() == END_TAG)) {
                                            PopTagfromStackAndCheckValidity(token);
                                            break;
                                        }  else if (token.type() == END_DOCUMENT) {
                                            break;
                                        }
                                
                                    if (token.type() == TEXT) {
                                            break;
                                        }
                                }
                            }
                        }


                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            } else if (token.tag() == TAG_CERTIFICATE_BLOB) {
                    if ( token.type() == START_TAG)
                    {
                        if ((mElementStack.empty() == false) &&
                                (TAG_C_CREDENTIALS.toString() == (String)mElementStack.peek()))
                        {
                                CheckTagValidityAndPushToStack(token, false);

                                if (!token.emptyElementTag())
                                {
                                    while(true)
                                    {
                                        try {
                                            nextToken = mXmlTokenizer.getNextToken();
                                        } catch (XmlTokenizerException e) {
                                            throw new ConfigUpdaterExceptions.UpdateException();
                                         }

                                        token = nextToken;
                                        if (token.type() == TEXT)
                                        {
                                            if (currentProfile != null) {
                                                mLogger.writeInfoTrace("CFG", "Profile.Credentials.Blob : " + token.text());
                                                // Certificate blob text is stored as given and
                                                // written to the trace.
                                                currentProfile.setCertBlob(token.text());
                                            }
                                        }
                                        else if ((token.tag() == TAG_CERTIFICATE_BLOB) && (token.type() == END_TAG))
                                        {
                                            PopTagfromStackAndCheckValidity(token);
                                            break;
                                        }
                                        else if (token.type() == END_DOCUMENT) {
                                            break;
                                        }
                                        
                                        if (token.type() == TEXT) {
                                            break;
                                        }
                                    }
                                }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if (token.tag() == TAG_CERTIFICATE_PRINCIPAL_NAME) {
                    if ( token.type() == START_TAG)
                    {
                        if ((mElementStack.empty() == false) &&
                                (TAG_C_CREDENTIALS.toString() == (String)mElementStack.peek()))
                        {

                                CheckTagValidityAndPushToStack(token, false);

                                if (!token.emptyElementTag())
                                {
                                    while(true)
                                    {
                                        try {
                                            nextToken = mXmlTokenizer.getNextToken();
                                        } catch (XmlTokenizerException e) {
                                            throw new ConfigUpdaterExceptions.UpdateException();
                                         }

                                        token = nextToken;
                                        if (token.type() == TEXT)
                                        {
                                            if (currentProfile != null) {
                                                mLogger.writeInfoTrace("CFG", "Profile.Credentials.CertificatePrincipName : " + token.text());
                                                currentProfile.setCertPrincipalName(token.text());
                                            }
                                        }
                                        else if ((token.tag() == TAG_CERTIFICATE_PRINCIPAL_NAME) && (token.type() == END_TAG))
                                        {
                                            PopTagfromStackAndCheckValidity(token);
                                            break;
                                        }
                                        else if (token.type() == END_DOCUMENT) {
                                            break;
                                        }
                                        
                                        if (token.type() == TEXT) {
                                            break;
                                        }
                                    }
                                }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }

	            else if (token.tag() == TAG_SMART_CARD_PIN) {
                    if ( token.type() == START_TAG)
                    {
                        if ((mElementStack.empty() == false) &&
                                (TAG_C_CREDENTIALS.toString() == (String)mElementStack.peek()))
                        {

                                CheckTagValidityAndPushToStack(token, false);

                                if (!token.emptyElementTag())
                                {
                                    while(true)
                                    {
                                        try {
                                            nextToken = mXmlTokenizer.getNextToken();
                                        } catch (XmlTokenizerException e) {
                                            throw new ConfigUpdaterExceptions.UpdateException();
                                         }

                                        token = nextToken;
                                        if (token.type() == TEXT)
                                        {
                                            if (currentProfile != null) {
                                                // The PIN itself is kept out of the trace.
                                                mLogger.writeInfoTrace("CFG", "Profile.Credentials.SmartCardPin : ***");
                                                currentProfile.setSmartCardPin(token.text());
                                            }
                                        }
                                        else if ((token.tag() == TAG_SMART_CARD_PIN) && (token.type() == END_TAG))
                                        {
                                            PopTagfromStackAndCheckValidity(token);
                                            break;
                                        }
                                        else if (token.type() == END_DOCUMENT) {
                                            break;
                                        }
                                        
                                        if (token.type() == TEXT) {
                                            break;
                                        }
                                    }

                                }
                        }
                    } else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            else if ((token.tag() == TAG_C_ADD) || (token.tag() == TAG_C_REMOVE))
	            {
	                if (token.type() == START_TAG)
	                {
	                    // An empty <Add/> or <Remove/> is neither pushed nor recorded, so the mode
	                    // stays as it was.
	                    if (!token.emptyElementTag()) {
	                        CheckTagValidityAndPushToStack(token, false);
	                        currentChildTag = token.tag().toString();
	                    }
	                }
	                else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                    // Closing the wrapper clears the mode, so later Profile tags are neither
	                    // built nor removed until another wrapper opens.
	                    currentChildTag = null;
	                }
	            }

	        // process <RemoveAll> tag here
	            else if (token.tag() == TAG_C_REMOVEALL) {
	                if (token.type() == START_TAG)
	                {
	                    // RemoveAll clears all profiles at its start tag; profiles added later in
	                    // the same Profiles element are kept.
	                    CheckTagValidityAndPushToStack(token, false);

		                mLogger.writeInfoTrace("CFG", "Removing all Profiles");
		                mConfigUpdater.getProfiles().removeAll();
	                }
	                else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                    currentChildTag = null;
	                }
	            }

	            else if ((token.tag() == TAG_C_PROFILES) && (token.type() == END_TAG))
	            {
	                    // Closing Profiles pops it and leaves the loop at once with break.
	                    PopTagfromStackAndCheckValidity(token);
	        // We have reached here on closure of </Profiles> tag
	                    mLogger.writeInfoTrace("CFG", "Processed Profiles End Tag");
	                    break;
	            }
	            else {
                    // Any other tag is skipped with its content.
                    validateParentTagOrSkipElement(false, token);
                }
            } while (token.tag().ordinal() != TAG_C_PROFILES.ordinal() && token.type() != END_DOCUMENT);
        }
	}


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
        // Set from the ConfigUpdater at each Script start tag and used to build and store scripts
        // under Add.
        Scripts scripts = null;

        XmlToken scriptToken = null;

        Hashtable attributes = null;

        int id = -1;
        int proto = -1;
        int ver = -1;
        String name = null;
        String type = null;

        Script script = null;
        // Tag name of the open Add or Remove wrapper, or null; it decides what a Script start tag
        // does.
        String parentTag = null;
        String tempAttrStr = null;

        // If it is empty-element-tag scripts, skip the processing and move to next tag
        if (!token.emptyElementTag())
        {
            // Scripts must sit directly inside SwConfig or DefaultConfig.
            if (token.type() == XmlTokenType.START_TAG)
            {
                mLogger.writeInfoTrace("CFG","Processing Scripts Start tag");
                // Make an entry into stack
                CheckTagValidityAndPushToStack(token, true);
            }

            // Runs until a Scripts token or the end of the document; the test at the bottom of the
            // loop decides.
            while (true)
            {
                try
                {
                    scriptToken = mXmlTokenizer.getNextToken();
                }
                catch(XmlTokenizerException ex)
                {
                    throw new UpdateException() ;
                }

                if (scriptToken.tag() == XmlTag.TAG_UNKNOWN)
                {
                    // Without this check, an END_DOCUMENT token carrying the unknown tag would
                    // reach continue and never meet the exit test at the bottom.
                    if (scriptToken.type() == XmlTokenType.END_DOCUMENT)
                        break;
                    continue;
                }
                if (scriptToken.tag() == XmlTag.TAG_LC_SCRIPT)
                {
                    if (scriptToken.type() == XmlTokenType.START_TAG)
                    {
                        // Interruption is checked at each Script start, before any attribute is
                        // read.
                        if (Misc.isThreadInterrupted())
                        {
                            throw new InterruptedException();
                        }

                        // Reset for each Script so a missing attribute never reuses a value from
                        // the previous one.
                        id = -1;
                        proto = -1;
                        ver = -1;
                        name = null;
                        type = null;

                        attributes = scriptToken.attributes();

                        if (attributes.size() > 0)
                        {
                            // An id, proto or ver that is not an integer throws
                            // InvalidProfileAttr.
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
                                        // name and type are taken as raw text, each only while
                                        // entries remain.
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

                        // The id is required whatever the wrapper is.
                        if (id < 0){
                            throw new ConfigException("Missing or Invalid Script Id");
                        }

                        scripts = mConfigUpdater.getScripts();

                        // add and remove actions not carried out yet
                        XmlToken nextToken = scriptToken;
                        if (XmlTag.TAG_C_ADD.toString() == parentTag) // so this is add tag
                        {
                            // Under Add, proto, version and name are also required; zero is
                            // accepted for proto and version.
                            if (proto < 0){
                                throw new ConfigException("Missing Script proto");
                            }
                            if (ver < 0){
                                throw new ConfigException("Missing Script version");
                            }
                            if (name == null){
                                throw new ConfigException("Missing Script name");
                            }

                            script = new Script(scripts, id, ver, name);

                            try
                            {
                                // The whole Script element becomes the script's data, and its
                                // tokens are consumed through the end tag. The Script start is
                                // never pushed, so the stack is unchanged after it.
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

                            // Stored by id, so a script with an existing id takes that id's place.
                            scripts.add(script.getId(), script);
                            mLogger.writeInfoTrace("CFG","Adding Script : " + script.getName());
                        }
                        else if (XmlTag.TAG_C_REMOVE.toString() == parentTag) // so this is remove tag
                        {
                            // Removed by id at the start tag. The Script start tag is not pushed
                            // here, so a Script end tag under Remove is matched against the Remove
                            // entry; Scripts under Remove are expected as empty elements.
                            mConfigUpdater.getScripts().remove(id);
                            mLogger.writeInfoTrace("CFG","Removed Script id: " + id);
                        }
                        else if (XmlTag.TAG_C_REMOVEALL.toString() == parentTag)
                        {
                        }
                    }
                    else if (scriptToken.type() == XmlTokenType.END_TAG)
                    {
                        // Reached for a Script end tag that tokensToString did not consume, that
                        // is one not under Add.
                        PopTagfromStackAndCheckValidity(scriptToken);
                    }
                }

                else if ((scriptToken.tag() == XmlTag.TAG_C_ADD) || (scriptToken.tag() == XmlTag.TAG_C_REMOVE))
                {
                    if (scriptToken.type() == XmlTokenType.START_TAG)
                    {
                        // An empty <Add/> or <Remove/> is neither pushed nor recorded.
                        if (!scriptToken.emptyElementTag())
                        {
                            CheckTagValidityAndPushToStack(scriptToken, false);

                            parentTag = scriptToken.tag().toString();
                        }
                    }
                    else if (scriptToken.type() == XmlTokenType.END_TAG)
                    {
                        PopTagfromStackAndCheckValidity(scriptToken);
                        // Closing the wrapper clears the mode, so later Script tags change nothing
                        // until another wrapper opens.
                        parentTag = null;
                    }
                }
                else if (scriptToken.tag() == XmlTag.TAG_C_REMOVEALL)
                {
                    if (scriptToken.type() == XmlTokenType.START_TAG)
                    {
                        CheckTagValidityAndPushToStack(scriptToken, false);

                        // RemoveAll clears every script at its start tag; scripts added later in
                        // the same Scripts element are kept.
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
                    // Closing Scripts pops it; the exit test below then ends the loop.
                    PopTagfromStackAndCheckValidity(scriptToken);

                    mLogger.writeInfoTrace("CFG","Processed Scripts End tag");
                }
                else
                    validateParentTagOrSkipElement(false, scriptToken);
                // Any Scripts token, start or end, ends the loop, as does the end of the document.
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
        // Stores the serial number from the id attribute and skips the element's content;
        // SerialNumber must sit directly inside SwConfig or DefaultConfig.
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
                // The id is stored before the parent check below, so an invalid parent throws
                // after the serial number has been set.
                sno = (String) attributes.remove(XmlTag.ATTR_ID);
                if (sno != null)
                {
                    root.setSerialNumber(sno);
                    mLogger.writeInfoTrace("CFG","Adding serial number : " + sno);

                }
            }
            if (sno == null)
            {
                // A SerialNumber without an id is rejected.
                throw new ConfigException("Missing or invalid id for SerialNumber");
            }
            CheckTagValidityAndPushToStack(token, true);
        }

        if (!token.emptyElementTag())
        {
            // Skips content up to the next SerialNumber token or the end of the document.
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
        // Pops only for an end tag; for an empty element the token is still its start tag and
        // nothing was pushed.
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
        // Entry point: the first token must be SwConfig or Capabilities, the matching root handler
        // consumes the rest of the document, and the stack must be empty afterwards. @SneakyThrows
        // lets the checked exceptions thrown here leave without a throws clause.
        XmlToken token = null;

        String loggiInfoMsg = "";

        // A fresh stack and flag on each call, so a reused engine does not carry state from an
        // earlier run.
        mElementStack = new Stack();
        mSwConfigTagPresent = false;

        mLogger.writeInfoTrace("CFG","Starting processing of config data...");

        // Create a tokenizer object to get tokens from config data
        try
        {
            // InputStreamReader with no charset decodes the stream with the platform's default
            // charset.
            mXmlTokenizer = new XmlTokenizer(new InputStreamReader(input));
        }
        catch(IllegalArgumentException e)
        {
            throw new UpdateException();
        }

        try
        {
            // The first token is used as the root directly; no text tokens are skipped before it.
            token = mXmlTokenizer.getNextToken();
        }
        catch(XmlTokenizerException ex)
        {
            throw new UpdateException() ;
        }

        // if the root tag is invalid throw exception
        if (token.tag() == XmlTag.TAG_UNKNOWN)
        {
            // An unknown first tag is rejected before any handler runs.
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
                // The flag stays false when the document ended before a balanced SwConfig end tag
                // and the update was neither skipped for protocol nor for version.
                ConfigException ex = new ConfigException("SwConfig tag not found");
                mLogger.writeErrorTrace(ex, "CFG", "SwConfig Exception :"+ex.getMessage());
                throw ex;
            }
        }
        else if (token.tag() == XmlTag.TAG_LC_CAPABILITIES)
        {
            // The Capabilities path does not use the SwConfig flag; only the stack check below
            // applies to it.
            processRootTagCapabilities(token);
        }
        else
        {
            // if token is other than swconfig start or capabilities tag throw ConfigException
            loggiInfoMsg = token.tag().toString() + "can only be a child of SwConfig tag";
            // Any other known tag is rejected as a root.
            throw new ConfigException(loggiInfoMsg);
        }

        // See if any tags left on stack. If yes, then config data was invalid as every
        // start tag should have a corresponding end tag
        if (!mElementStack.empty())
        {
            // Any entry left names an element whose end tag never came. Example: a document ending
            // inside <Profiles> leaves [SwConfig, Profiles], and the message names Profiles.
            loggiInfoMsg = "Invalid" + (String) mElementStack.peek() + "tag";
            throw new ConfigException(loggiInfoMsg);
        }

        mLogger.writeInfoTrace("CFG","Processing of config data complete.");
    }
}
