package com.telnedex.lib.ConfigUpdater;

import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.ConfigException;
import com.telnedex.lib.ConfigUpdater.ConfigUpdaterExceptions.InvalidSwConfigTag;
import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.xml.XmlParserExceptions.XmlParserException;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenType;
import com.telnedex.lib.xml.XmlTokenizer;
import com.telnedex.lib.xml.XmlTokenizerExceptions.UnbalancedStartEndTagException;
import com.telnedex.lib.xml.XmlTokenizerExceptions.XmlTokenizerException;
import com.telnedex.pal.util.Misc;
import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Stack;

public class ConfigUpdaterEngine {

    private final TraceLogger mLogger = TraceLogger.instance();
    private final BWCommonEngine mEngInstance = BWCommonEngine.instance();

	/**
	 * Both must be assigned before any process method runs, because they are dereferenced without
	 * a null check.
	 */
	Stack mElementStack = null;

	XmlTokenizer mXmlTokenizer = null;

	private final ConfigUpdater mConfigUpdater;

	/**
	 * Set true on a balanced SwConfig end tag, and also when an update is ignored for protocol or
	 * version. init() clears it.
	 */
	private boolean mSwConfigTagPresent;

    public ConfigUpdaterEngine(ConfigUpdater configUpdater )
    {
	    mConfigUpdater = configUpdater;
	    mSwConfigTagPresent = false;
    }

	private void CheckTagValidityAndPushToStack(XmlToken xmlTokenObj, boolean isChild) throws ConfigException{

		if (isChild == true) {
			String elementName = null;

			try {
			    elementName = (String) mElementStack.peek();
			} catch (EmptyStackException e1)
			{
			}

			// Accepts a child only when the top of the stack is the same string object as the
			// SwConfig or DefaultConfig tag name. On an empty stack, peek throws
			// EmptyStackException, which leaves elementName null and rejects the tag.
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

		if (!xmlTokenObj.emptyElementTag()){
			/* Push the tag to the stack */
			mElementStack.push( (String)xmlTokenObj.tag().toString());
		}
	}

	private void PopTagfromStackAndCheckValidity(XmlToken xmlTokenObj) throws ConfigException{

		String poppedToken = null;

		if (!xmlTokenObj.emptyElementTag())
			poppedToken = (String) mElementStack.pop();

		// check if the obtained token is same as the popped/peeked token
		String xmlToken = (xmlTokenObj.tag().toString());

		// This throws even for a matching end tag if the popped element was the last one, so these
		// elements must sit inside a parent that is still on the stack. An empty-element tag pops
		// nothing, and only the non-empty check applies to it.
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


	private void processRootTagCapabilities(XmlToken xmlTokenObj)
	{
	  try {
	    Capabilities capsObj = mConfigUpdater.getCapabilities();		
		//reaching here means there is capabilities tag in the config data,
		//there could be one or more CAPABILITY tag within capabilities tag

		mLogger.writeInfoTrace("CFG", "Starting processing of Capabilities ");

		// Reads tokens until END_DOCUMENT and handles the passed-in token first, so the caller
		// must pass the Capabilities start token.
		do {
			XmlTag xmlTag = xmlTokenObj.tag();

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
					    elementName = (String) mElementStack.peek();
					} catch (EmptyStackException e1)
					{
					}

					// Capabilities must be a root element, so anything already on the stack
					// rejects it.
					if (elementName != null)
					{
						// The Tag is a child tag and its parent tag is not valid error out
						String errorStr = "Invalid Child tag: " + xmlTokenObj.tag().toString();
						throw new ConfigException(errorStr);
					}

					int capabilities_ver = -1;

					Hashtable attrHash = xmlTokenObj.attributes();

					if (attrHash.size() > 0)
					{
						Object val = null;
						if ( (val = attrHash.remove(XmlTag.ATTR_VER)) != null)
						{
							if ( val != null)
							{
								try {
									capabilities_ver = Integer.parseInt((String) val);
								}
								catch ( NumberFormatException exep) {
									throw new ConfigUpdaterExceptions.InvalidCapabilitiesVer();
								}
							}
						}
					}

					// A missing attribute leaves -1, so missing and negative versions are rejected
					// alike. A null capabilities object still passes this check but records
					// nothing.
					if (capabilities_ver >= 0) {
						if (capsObj != null)
  					    {
 						  capsObj.setVersion(capabilities_ver);
  					    }
					} else {
						String errorStr = "Invalid or missing " + xmlTokenObj.tag().toString() + "version";
						throw new ConfigException(errorStr);
					}

					CheckTagValidityAndPushToStack(xmlTokenObj, false);
				}
				else if (xmlTokenObj.type()==(XmlTokenType.END_TAG))
				{
					String elementToken = null;

					try {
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
					int capability_ver = -1;
					String capsCode = null;
					Hashtable attrHash = xmlTokenObj.attributes();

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

						// This is checked only when the tag has attributes. A Capability with no
						// attributes is pushed with neither version nor name.
						if (capability_ver < 0) {
							String errorStr = "Invalid or missing " + xmlTokenObj.tag().toString() + "version";
							ConfigException configExeptionObj 
							    = new ConfigException(errorStr);
						    mLogger.writeErrorTrace(configExeptionObj, "CFG", "Config Exception: " + configExeptionObj.getMessage());
						    throw configExeptionObj;							
						}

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

					// Pushed without a parent check. The parent is enforced at the end tag, where
					// PopTagfromStackAndCheckValidity needs an element left below it.
					CheckTagValidityAndPushToStack(xmlTokenObj, false);
				}
				else if (xmlTokenObj.type()==(XmlTokenType.END_TAG))
				{
					PopTagfromStackAndCheckValidity(xmlTokenObj);
				}
			}

			try {
			    xmlTokenObj = mXmlTokenizer.getNextToken();
			} catch (XmlTokenizerException ex){
				throw new ConfigUpdaterExceptions.UpdateException();
			}

		} while (xmlTokenObj.type()!=XmlTokenType.END_DOCUMENT);
	  } catch (Throwable thrown) {
		throw rethrow$(thrown);
	  }
	}


	private void processRootTagSwConfig(XmlToken xmlTokenObj)
	{
	  try {
	    ConfigUpdater configUpdaterObj = mConfigUpdater;		
		String groupId = null;
	    int protocol = -1, ver = -1, valid = -1;
		int minretry = -1;
	
		mLogger.writeInfoTrace("CFG", "Processing SwConfig Start Tag");
		
		// For any token other than a start tag, the attribute checks are skipped and processing
		// goes straight to the section loop.
		if (xmlTokenObj.type()==(XmlTokenType.START_TAG))
		{
			String elementName = null;

			try {
			    elementName = (String) mElementStack.peek();
			} catch (EmptyStackException e1)
			{
			}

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

				// Each later attribute is looked up only while attributes remain. Because remove()
				// shrinks the table, once it is empty the rest keep their -1 or null defaults.
				if (attrHash.size() > 0)
				{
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
							// A non-numeric valid falls back to 0. An absent one stays -1 and
							// leaves the stored value untouched.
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
								// A non-numeric minretry falls back to 60. An absent one stays -1
								// and leaves the stored value untouched.
								minretry = 60;
								try {
									minretry = Integer.parseInt((String) val);
								}
								catch ( NumberFormatException exep) {
								}
							}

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

			// A protocol mismatch returns before pushing the tag or reading further tokens. It
			// still marks SwConfig as present, so the update counts as seen but ignored.
			if (protocol!=swConfigData.mProtocol)
			{
				configUpdaterObj.setUpdateIgnoredFlag(true);
				mLogger.writeInfoTrace("CFG",  "Ignoring update data, read protocol = " + protocol +
						" Application base protocol = " + swConfigData.mProtocol);
				mSwConfigTagPresent = true;
				return;
			}
			
			CheckTagValidityAndPushToStack(xmlTokenObj, false);

			mLogger.writeInfoTrace("CFG", "SwConfig Tag : Protocol = " + protocol +"; version = " + ver +
					"; valid = " + valid + "; minretry = " + minretry +
					"; groupId = " + groupId);

			if (ver != -1)
			{
				// An equal version is accepted and only an older one is skipped. Parse errors from
				// tokensToString are logged, and the update is still marked ignored.
				if (ver < swConfigData.mVersion)
				{
					mLogger.writeInfoTrace("CFG", "SwConfig ver (" + ver + ") is less than current ver(" + swConfigData.mVersion +
							", ignoring update");
					try {
						mXmlTokenizer.tokensToString(xmlTokenObj);
					} catch (UnbalancedStartEndTagException ex1){
					    mLogger.writeErrorTrace(ex1, "CFG", "Ignorning update data, Exception :" + ex1.getMessage());
					} catch (XmlParserException ex2){
					    mLogger.writeErrorTrace(ex2, "CFG", "Ignoring update data, Exception :" + ex2.getMessage());
					}
					configUpdaterObj.setUpdateIgnoredFlag(true);
					mSwConfigTagPresent = true;
					return;	
				}
				else {
					swConfigData.mVersion = ver;
				}
			}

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
			    configUpdaterObj.setGroupId(groupId);
			}
		}

		XmlToken nextToken;
		try {			    
		    nextToken = mXmlTokenizer.getNextToken();
		} catch (XmlTokenizerException ex) {
			throw new ConfigUpdaterExceptions.UpdateException();
		}

		while (nextToken.type()!=XmlTokenType.END_DOCUMENT)
		{
			XmlTag xmlTag = nextToken.tag();
			if (xmlTag.ordinal() == XmlTag.TAG_UNKNOWN.ordinal())
			{
				//move on to next tag, we are here b'cos the tag is valid but not known to us
			}
			else if (xmlTag.ordinal() == XmlTag.TAG_C_FUNCTIONS.ordinal())
			{

				processFunctionsTag(nextToken);

				// Progress values are fixed per section, not cumulative, so the reported value
				// depends on which section came last. For example, DefaultConfig after Profiles
				// drops it from 60 to 10. Only some sections check for interruption afterwards.
				configUpdaterObj.notifyUpdateProgress(5);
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

				configUpdaterObj.notifyUpdateProgress(100);
			}
			else if (xmlTag.ordinal() == XmlTag.TAG_C_DEFAULTCONFIG.ordinal())
			{

				processDefaultConfigTag(nextToken);

				configUpdaterObj.notifyUpdateProgress(10);
				if (Misc.isThreadInterrupted())
	      	    {
	      	    	throw new InterruptedException();
	      	    }
			}
			else if (xmlTag.ordinal() == XmlTag.TAG_C_LOADDEFAULTCONFIG.ordinal())
			{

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
					// The SwConfig end tag must close the root, so nothing may remain on the stack
					// after it is popped.
					if (!mElementStack.isEmpty() || 
						(XmlTag.TAG_C_SWCONFIG.toString()!=elemTag) ) 
					{
						// unbalanced SwConfig element
					    InvalidSwConfigTag ex = new InvalidSwConfigTag();
					    mLogger.writeErrorTrace(ex, "CFG", "SwConfig Exception :" + ex.getMessage());
						throw ex;
					}
					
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
				mXmlTokenizer.tokensToString(xmlTokenObj);
				// Set only after tokensToString returns normally, so any caught exception falls
				// through to the rejection below.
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
		throw new ConfigException(errorStr);
	}

	public void cancel() {
	}
	
	
	public void init() {
		// Only the flag is reset here; the element stack and tokenizer keep their state.
		mSwConfigTagPresent = false;
	}
	

	void processAutoUpdateTag(XmlToken xmlTokenObj) throws ConfigException{
	    ConfigUpdater configUpdaterObj = mConfigUpdater;
		mLogger.writeInfoTrace("CFG", "Processing AutoUpdate tag");
		
		if (xmlTokenObj.type()==(XmlTokenType.START_TAG))
		{

			// An absent interval stays 0 and is still written to mInterval. A present but
			// non-numeric one gives 86400.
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
			
			mLogger.writeInfoTrace("CFG", "AutoUpdate Tag : ; interval = " + interval + "; URL = " + url);
			
			ConfigUpdater.SwConfigData swConfigData = configUpdaterObj.getSwConfigData();
			swConfigData.mInterval = interval;
			
			if ( url != null)
			    configUpdaterObj.setAutoUpdateURL(url);
		}

		if (!xmlTokenObj.emptyElementTag()){

			// Skips all content up to the next AutoUpdate token of either type. Reaching
			// END_DOCUMENT instead leaves the AutoUpdate entry on the stack unpopped.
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

		// An empty-element AutoUpdate was never pushed and is not an end tag, so it never reaches
		// this pop.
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

}
