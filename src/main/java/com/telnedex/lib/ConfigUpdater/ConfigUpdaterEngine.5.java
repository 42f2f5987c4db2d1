package com.telnedex.lib.ConfigUpdater;

import static com.telnedex.lib.xml.XmlTag.*;
import static com.telnedex.lib.xml.XmlTokenType.*;

import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenizer;
import com.telnedex.lib.xml.XmlTokenizerExceptions.XmlTokenizerException;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Reads the Profiles section of a configuration document token by token and applies its Add,
 * Remove and RemoveAll instructions to the profile collection held by mConfigUpdater.
 */
public class ConfigUpdaterEngine
{
    /**
     * Every trace from this class uses the "CFG" tag, so profile parsing can be picked out of the
     * shared log.
     */
    private final TraceLogger mLogger = TraceLogger.instance();

	/**
	 * Target of every change: profiles are added to, removed from or cleared in
	 * mConfigUpdater.getProfiles() as the tags arrive, not at the end of the section.
	 */
	private final ConfigUpdater   mConfigUpdater;
	// Stack of the names of the open tags, innermost on top
	Stack mElementStack = null;

	/**
	 * Must be set before processProfilesTag runs, and its next token must be the one after the
	 * Profiles token handed in, because the loop only ever pulls forward from it.
	 */
	XmlTokenizer	 mXmlTokenizer	      = null;

	/**
	 * Consumes tokens from mXmlTokenizer until the closing Profiles tag or the end of the
	 * document, changing the stored profiles along the way. A tokenizer failure becomes
	 * UpdateException. A missing or negative profile id becomes ConfigException, and a non-numeric
	 * id or version becomes InvalidProfileAttr. A Profile opened while another is still open under
	 * Add also becomes ConfigException. Changes made before a failure stay applied.
	 */
	void processProfilesTag(XmlToken inputToken) throws ConfigUpdaterExceptions.ConfigException
	{
	    XmlToken nextToken;
	    XmlToken token = inputToken;
	    Profile currentProfile = null;
	    // Holds the name of the open Add or Remove tag, or null. It decides whether a Profile tag
	    // creates, deletes or only skips a profile.
	    String currentChildTag = null;

	    // A self-closing Profiles tag has no children, so no token is read and the tokenizer is
	    // left where it was.
	    if (token.emptyElementTag()) {
	        // Nothing to process for an empty Profiles tag

	    } else {
	        // Only a start tag is pushed. The closing Profiles tag later pops this entry, so the
	        // push and the pop must stay paired.
	        if (token.type() == START_TAG) {
	            mLogger.writeInfoTrace("CFG", "Processing Profiles Start tag");
	            CheckTagValidityAndPushToStack(token, true);
	        }

	        // Runs until the Profiles tag or the document ends
	        do {

	            // The loop ends on the first token whose tag is Profiles or whose type is
	            // END_DOCUMENT. A nested Profiles start tag also ends it, after it has gone
	            // through the final else branch.
	            try {
	                nextToken = mXmlTokenizer.getNextToken();
                } catch ( XmlTokenizerException e) {
                    // The tokenizer's exception is not kept as the cause; callers see only
                    // UpdateException.
                    throw new ConfigUpdaterExceptions.UpdateException();
                }

                token = nextToken;

                // In a do-while, continue jumps to the loop condition, not to the top of the body.
                // An END_DOCUMENT token that arrives here therefore still ends the loop.
                if (token.tag() == TAG_UNKNOWN) {

                    //Thats fine, not a bad error
                   continue;
                }

	            // Profile is the only element here whose data comes from attributes. Its children
	            // carry their data as text.
	            if (token.tag() == TAG_C_PROFILE) {
	                //Profile tag has attributes
	                if (token.type() == START_TAG) {

	                    // -1 marks an attribute as absent. Protocol and version are applied below
	                    // only when >= 0, so an explicit negative value acts the same as leaving
	                    // it out.
	                    int id = -1, protocol = -1, version = -1 ;

	                    //Get the tag's attributes
	                    Hashtable attributes = token.attributes();

	                    // Each attribute is removed from the token's table as it is read, so
	                    // size() always counts the attributes not yet looked at.
	                    if ( attributes.size()  > 0) {
	                        // A non-numeric id throws InvalidProfileAttr. A missing id stays -1
	                        // and is rejected after the attributes are read.
	                        String strId = (String) attributes.remove(ATTR_ID);

	                        if (strId != null) {
	                            try {
	                                id = Integer.parseInt(strId);
	                            } catch (NumberFormatException e) {
	                                throw new ConfigUpdaterExceptions.InvalidProfileAttr();
	                            }
	                        }

	                        // Protocol is looked for only when something besides id is left.
	                        // Example: with only id present, size() is 0 here and protocol stays
	                        // -1.
	                        if (attributes.size() > 0) {

                                String strProtocol = (String) attributes.remove(ATTR_PROTOCOL);
                                if (strProtocol != null) {
                                    try {
                                        protocol = Integer.parseInt(strProtocol);
                                    } catch (NumberFormatException e) {
                                        // Unlike id and version, an unparseable protocol is
                                        // accepted and treated as absent.
                                        protocol = -1;
                                    }
                                }

                                // Version is looked for only when attributes remain after id and
                                // protocol. Example: with id and ver present, removing id leaves 1
                                // entry, the protocol lookup returns null and leaves it at 1, and
                                // version is then read.
                                if (attributes.size() > 0) {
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

	                    // This check comes before the push and before the Add/Remove dispatch. A
	                    // Remove therefore also needs a valid id, and a rejected Profile never
	                    // reaches the element stack.
	                    if (id < 0) {
	                        throw new ConfigUpdaterExceptions.ConfigException("Missing or Invalid Profile Id");
	                    }
	                    // Pushed under Add, Remove, RemoveAll or no parent alike, so the matching
	                    // END_TAG branch can always pop it.
	                    CheckTagValidityAndPushToStack(token, false);

	                    // Only the empty-element path below uses this reference.
	                    Profiles profiles = mConfigUpdater.getProfiles();

	                    // Both sides are compared by reference. This match relies on
	                    // currentChildTag having been set from token.tag().toString() and on
	                    // toString() returning the same String instance each time. Keep both sides
	                    // produced the same way.
	                    if (TAG_C_ADD.toString() == currentChildTag) {
	                        // Only one profile can be built at a time. A second Profile start tag
	                        // before the first one's end tag is rejected.
	                        if (currentProfile != null) {
	                            // Invalid, because we are already processing profile;
	                            throw new ConfigUpdaterExceptions.ConfigException("Invalid Profile tag");

	                        }

	                        // Every child value read from here until the Profile end tag is
	                        // written into this object. Nothing reaches the store until it is
	                        // added.
	                        currentProfile = new Profile(id);

	                        // Left unset when the attribute was absent, negative or, for protocol
	                        // only, unparseable.
	                        if (protocol >= 0) {
                                currentProfile.setProtocol(protocol);
	                        }
	                        if (version >= 0) {
                                currentProfile.setVersion(version);
	                        }

	                        // If its an empty element, we can add it here itself
	                        if (token.emptyElementTag()) {
                                // A self-closing Profile has no children and no end tag to wait
                                // for, so it is stored with only its attribute values.
                                mLogger.writeInfoTrace("CFG", "Adding empty element Profile : " + currentProfile.getId());
                                profiles.add(currentProfile.getId(), currentProfile);

                                // Cleared so that a following Profile in the same Add is not
                                // rejected as nested.
                                currentProfile = null;
	                            // The continue goes to the loop condition, which a Profile token
	                            // never meets, so parsing carries on with the next token.
	                            continue;
	                        }
	                    }

	                    // Profile .. Remove Tag
	                    else if (TAG_C_REMOVE.toString() == currentChildTag) {
	                        // A Remove inside a profile that is still being built is rejected the
	                        // same way as a nested Add.
	                        if (currentProfile != null){
	                        // Invalid, because we are already processing profile;
	                            throw new ConfigUpdaterExceptions.ConfigException("Invalid Profile tag");
                        } else {
                            // Remove profile from base
                            mConfigUpdater.getProfiles().remove(id);
                            // The deletion happens at the start tag. Any children of this Profile
                            // are then read with currentProfile null, so they change nothing.
                            mLogger.writeInfoTrace("CFG", "Removing Profile : " + id);
                            continue;
                        }
                    } else if (TAG_C_REMOVEALL.toString() == currentChildTag) {
                        // Nothing to do for a profile here
	                    }
	                }
	                else if (token.type() == END_TAG) {
	                    // The pop comes before the add, so the stack has already been checked even
	                    // when no profile was being built.
	                    PopTagfromStackAndCheckValidity(token);
	                    // We need to add current profile to the list now
	                    // and clear it
	                    if (TAG_C_ADD.toString() == currentChildTag) {
	                        // currentProfile is null here when the Profile came under Remove,
	                        // RemoveAll or no parent, so nothing is stored for those.
	                        if (currentProfile != null){
                                mLogger.writeInfoTrace("CFG", "Adding Profile : " + currentProfile.getId());
	                            mConfigUpdater.getProfiles().add(currentProfile.getId(), currentProfile);
	                            // Reset so the next Profile under the same Add starts fresh and is
	                            // not taken for a nested one.
	                            currentProfile = null;
	                        }
	                    }
	                }
	            }
	            else if (token.tag() == TAG__DISPLAYNAME) {
                    // Every single-value child below follows the same pattern: push on the start
                    // tag, stop at once if it is self-closing, otherwise read until the first
                    // TEXT, the matching end tag or the end of the document.
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);
                        // A self-closing child carries no value, so the profile keeps whatever it
                        // already had for this field.
                        if ( token.emptyElementTag()) {
                            continue;
                         }

                        // Reads until the first TEXT token, the matching end tag or END_DOCUMENT.
                        // Other tokens met here, such as a nested start tag, are consumed and
                        // never pushed.
                        while(true) {
                            try {
                                nextToken = mXmlTokenizer.getNextToken();
                            } catch (XmlTokenizerException e) {
                                throw new ConfigUpdaterExceptions.UpdateException();
                            }

                            token = nextToken;
                            if (token.type() == TEXT) {
                                // The value is dropped when no profile is being built, for example
                                // under Remove or outside Add.
                                if (currentProfile != null) {
                                    mLogger.writeInfoTrace("CFG", "Displayname : " + token.text());
                                    currentProfile.setName(token.text());
                                }
                            } else if ((token.tag() == TAG__DISPLAYNAME) && (token.type() == END_TAG)) {
                                // Reached only when the element had no text. The tag was pushed
                                // above, so it is popped here.
                                PopTagfromStackAndCheckValidity(token);
                                break;
                            } else if (token.type() == END_DOCUMENT) {
                                // The outer loop condition then sees END_DOCUMENT and stops.
                                break;
                            }
                            
                            // After the text the loop stops without reading the end tag. That end
                            // tag then comes back to the outer loop and is popped by the END_TAG
                            // branch below.
                            if (token.type() == TEXT) {
                                break;
                            }
                        }
                    } else if (token.type() == END_TAG) {
	                    // Pops the end tag that the inner loop left unread after taking the text
	                    // value.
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
                                    // The text must be a plain decimal integer. Anything else
                                    // throws NumberFormatException, which is not caught in this
                                    // method. This holds for every Integer.parseInt call below.
                                    int nameDisplayMode = Integer.parseInt(token.text());
                                    // Only 1 shows the profile by name. Any other number, for
                                    // example 0 or 2, gives false.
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
                                    // Stored as the raw text with no parsing, so any string is
                                    // accepted.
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
                                    currentProfile.setShowByProfileName(protectedValue==1);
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
                                    // Passed on unchanged. Example: "2" gives setAutoConnMode(2).
                                    int autoConn = Integer.parseInt(token.text());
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

                                    // Only 1 means true. Example: "2" gives setAggregate(false).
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
                                    // The ordinal text is stored as the profile's rank. Example:
                                    // "3" gives setRank(3).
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

                                    // Passed on as parsed, with no range check here.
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

                                    // Unlike the other flags, any non-zero value means true here.
                                    // Example: "2" gives true, and only "0" gives false.
                                    currentProfile.setBroadcastSSID((nonBC != 0));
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
                                    // Stored as one int, with no range check here. Example: "5"
                                    // gives setValidConnModes(5).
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
                                    // Stored as one int, with no range check here. Example: "6"
                                    // gives setEditFlags(6).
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
                                    // Parsed as an int mode. A non-numeric value fails as
                                    // described for the display-name flag.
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
                                    // The address text is stored as written. It is not parsed or
                                    // checked here.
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
                                    // The subnet text is stored as written, with no format check.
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
                                    // The gateway text is stored as written, with no format check.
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
                                    // Only the first text token is kept, so the whole DNS value
                                    // must come as a single text.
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
                                    // The SSID text is stored exactly as the tokenizer returns it.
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
                                    // Parsed as an int. Example: "1" gives setAssocMode(1).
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
                                    // Parsed as an int. Example: "4" gives setEncryptionType(4).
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
                                    // Parsed as an int. Example: "2" gives setWlsNetType(2).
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
                                    // Parsed as an int. Example: "6" gives setChannelNum(6).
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
                                    // Parsed as an int. Example: "0" gives setChannelMode(0).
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
                                    // Only 1 turns the flag on. Any other number, including "2",
                                    // gives false.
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
                                    // Only 1 turns the flag on. Any other number gives false.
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
                                    // Parsed as an int. Example: "1" gives setKeyIndex(1).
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
                                    // The key is masked in the trace so the secret stays out of
                                    // the log. Keep the mask when changing this message.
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
                                    // Parsed as an int. Example: "2" gives setKeyType(2).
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
                                    // Parsed as an int. Example: "128" gives setKeySize(128).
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
                                    // Parsed as an int. Example: "1" gives setEAPAuthMode(1).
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
                                    // Parsed as an int. Example: "3" gives setGroupType(3).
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
                                    // Parsed as an int. Example: "1" gives setSpecialNetwork(1).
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
                                    // Parsed as an int. Example: "25" gives setEAPType(25).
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
                                    // Parsed as an int and passed to setTLSInnerEAPType.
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
                                    // Parsed as an int and passed to setTLSAuthProtocol.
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
                                    // Parsed as an int. Example: "26" gives
                                    // setPEAPInnerEAPType(26).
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
                                    // Only 1 turns certificate validation on. Any other number
                                    // gives false.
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
                                    // The certificate text is stored as one string from the first
                                    // text token.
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
                                    // Only 1 gives true. Example: "0" or "2" gives
                                    // setConnectToServer(false).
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
                                    // The server text is stored as written.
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
                                    // The CA text is stored as written, via setServerCA.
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

                    // Credentials has no value of its own. It is pushed so that the credential
                    // child tags below can check that it is their direct parent.
                    if (token.type() == START_TAG)
                    {
                        CheckTagValidityAndPushToStack(token, false);

                    } else if (token.type() == END_TAG) {
	                    // Popping Credentials means later Username, Password and similar tags no
	                    // longer find it on top of the stack.
	                    PopTagfromStackAndCheckValidity(token);
	                }
	            }
	            // Profiles ... Credentials... Username
	            else if (token.tag() == TAG_USERNAME) {

                    if (token.type() == START_TAG)
                    {
                        // Username is honored only as a direct child of Credentials, found by
                        // comparing the top of the stack by reference. Anywhere else the start tag
                        // is not pushed and its text is not read here.
                        if ((mElementStack.empty() == false) &&
                                (TAG_C_CREDENTIALS.toString() == (String)mElementStack.peek()) ) {


                                CheckTagValidityAndPushToStack(token, false);
                                // A self-closing Username was pushed above but carries no value.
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
                                                // Written only when a profile is being built under
                                                // Add.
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
                        // Same rule as Username: Password counts only directly under Credentials.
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
                                               // The password is stored without any trace, unlike
                                               // most fields here.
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
                        // Domain counts only directly under Credentials, like the other credential
                        // fields.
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
                                                // The domain text is stored as written.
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
                        // The certificate blob counts only directly under Credentials.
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
                                                // The blob text is written to the trace in full, as
                                                // well as stored.
                                                mLogger.writeInfoTrace("CFG", "Profile.Credentials.Blob : " + token.text());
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
                        // The principal name counts only directly under Credentials.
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
                        // The PIN counts only directly under Credentials.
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
                                                // The PIN is masked in the trace so the secret stays
                                                // out of the log. Keep the mask.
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
	                    // A self-closing Add or Remove is neither pushed nor recorded, so it has
	                    // no effect at all.
	                    if (!token.emptyElementTag()) {
	                        CheckTagValidityAndPushToStack(token, false);
	                        // Kept as the tag's string so the Profile branch can tell Add from
	                        // Remove by comparing against toString().
	                        currentChildTag = token.tag().toString();
	                    }
	                }
	                else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                    // Cleared so that Profile tags after the closing Add or Remove no longer
	                    // create or delete anything.
	                    currentChildTag = null;
	                }
	            }

	        // process <RemoveAll> tag here
	            else if (token.tag() == TAG_C_REMOVEALL) {
	                if (token.type() == START_TAG)
	                {
	                    // Pushed even when self-closing. A self-closing RemoveAll still clears the
	                    // profiles.
	                    CheckTagValidityAndPushToStack(token, false);

		                mLogger.writeInfoTrace("CFG", "Removing all Profiles");
		                // Profiles are cleared at once, where the tag appears in the document.
		                // Example: RemoveAll then an Add of profile 5 leaves only profile 5. An
		                // Add of profile 5 then RemoveAll leaves none.
		                mConfigUpdater.getProfiles().removeAll();
	                }
	                else if (token.type() == END_TAG) {
	                    PopTagfromStackAndCheckValidity(token);
	                    // currentChildTag is never set by RemoveAll, so this only makes sure no
	                    // Add or Remove stays in effect afterwards.
	                    currentChildTag = null;
	                }
	            }

	            else if ((token.tag() == TAG_C_PROFILES) && (token.type() == END_TAG))
	            {
	                    // Pops the Profiles entry pushed at the start of the method.
	                    PopTagfromStackAndCheckValidity(token);
	        // We have reached here on closure of </Profiles> tag
	                    mLogger.writeInfoTrace("CFG", "Processed Profiles End Tag");
	                    // Leaves at once rather than through the loop condition, which would also
	                    // stop on this token.
	                    break;
	            }
	            else {
                    // Every token not matched above goes to validateParentTagOrSkipElement with
                    // false. This includes stray end tags, text outside a known child and a nested
                    // Profiles start tag. The loop condition is then checked against this same
                    // token.
                    validateParentTagOrSkipElement(false, token);
                }
            } while (token.tag().ordinal() != TAG_C_PROFILES.ordinal() && token.type() != END_DOCUMENT);
        }
	}
}
