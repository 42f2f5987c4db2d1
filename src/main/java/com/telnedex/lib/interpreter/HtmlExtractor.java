package com.telnedex.lib.interpreter;

import com.telnedex.lib.util.StringUtils;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.pal.util.Misc;

import java.util.Hashtable;
import java.util.Vector;

// Splits an HTML document into a list of tokens (tags, text blocks, comments,
// CDATA sections and processing instructions) and extracts elements,
// attribute values and forms from them.
public final class HtmlExtractor
{
    /**
     * White space for tag and attribute scanning; includes the zero-width space and form feed as
     * well as ASCII blanks.
     */
    private static final char[] mWhiteSpaceChars =
      " \t\u200b\f\r\n".toCharArray();
    /**
     * Characters allowed in tag and attribute names; ':' and '.' allow names like aha:bung.
     */
    private static final char[] mIdentifierChars =
      "-.0123456789:ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] mEndTokenChars =
      "/>".toCharArray();
    /**
     * An unquoted attribute value ends at white space, a quote, '>' or '='.
     */
    private static final char[] mUnquotedAttrValueEndChars =
      " \t\u200b\f\r\n\"'>=".toCharArray();
      
    final String mBody;
    /**
     * Tokens in document order, filled once by the constructor; indices into it serve as token
     * positions for matching.
     */
    final Vector mTokens = new Vector();
    

    /**
     * The whole body is tokenized up front; an interrupt of the thread aborts it with
     * InterruptedException.
     */
    public HtmlExtractor(String body) throws InterruptedException
    {
        mBody = body;
        generateTokens();
    }    
    
    /**
     * Return the end of the attribute value starting at pos: the closing quote's index for a
     * quoted value (-1 if unclosed), else the first end character, e.g. `a="xy" b` with pos 2
     * gives 5 and `a=xy b` gives 4.  pos must be within body.
     */
    private int attrValueEnd(String body, int pos)
	{
        char c = body.charAt(pos);
        
        if (c == '\'' || c == '"') {
            pos = body.indexOf(c, pos + 1);
        } else {
            pos = StringUtils.findFirstOf(mUnquotedAttrValueEndChars, body, pos);
            
            // If no end character is found, the value runs to the end of
            // the string.
            if (pos < 0) {
                pos = body.length();
            }
        }
        
        return pos;
    }
    
    // Walk over the attributes starting at attrsStart and return the index of
    // the last character before the tag end ('>' or "/>").  Quoted values
    // following an '=' are skipped as a whole.
    private int attrsEnd(int attrsStart)
    {
        // Stays set until the next quote, so the first quote after an '=' opens a value even with
        // other characters between them.
        boolean lookForQuote = false;
        
        for (int i = attrsStart; i < mBody.length(); i++) {
            char c = mBody.charAt(i);
            
            if (c == '\"' || c == '\'') {
                if (lookForQuote) {
                    // Jump to the closing quote so that '>' or "/>" inside a quoted value does not
                    // end the tag.
                    i = mBody.indexOf(c, i + 1);
                    if (i < 0) {
                        // With an unterminated quote, the attributes run to the last character of
                        // the body.
                        return mBody.length() - 1;
                    }
                }
                
                lookForQuote = false;
            } else if (c == '>') {
                return i - 1;
            } else if (c == '/') {
            	// A '/' as the last character of the body ends the attributes.
            	if ((i + 1) >= mBody.length()) {
            		return i - 1;
            	}
            	
            	// Only "/>" ends the tag; a lone '/', as in an unquoted value like a/b, stays part
            	// of the attributes.
            	if (mBody.charAt(i + 1) == '>') {
	            	return i - 1;
            	}
            } else if (c == '=') {
                lookForQuote = true;
            }
        }
            
        // Reached only when no tag end character follows the attributes.
        assert false : "attrsEnd() failed to find tag end char!";
            
        return attrsStart;
    }
        
        
    // Return all of the elements content including other tokens such as
    // comments, etc., and including the text with normalized whitespace.
    private String elementContent(int start, int end, String headerWhiteSpace) throws InterruptedException
    {
        StringBuffer content = new StringBuffer();
        
        // The start and end tokens themselves are excluded, e.g. start 3 and end 7 give tokens 4
        // to 6.
        for (int i = start + 1; i < end; i++) {
            if (Misc.isThreadInterrupted()) {
                throw new InterruptedException();
            }
        
            HtmlToken token = (HtmlToken)mTokens.elementAt(i);
            // The index lets a text token look at the token before it.
            content.append(token.normalizedString(i, headerWhiteSpace));
        }
        
        return content.toString();
    }
    	

    // Return end of element index if it matches the search parameters... or
    // -1 index if it does not match or if the end tag is missing and
    // findEndToken is set.
    private int elementMatches(int tokenIndex, String tagName, String attrName,
                                  String attrValue, String text,
                                  boolean findEndToken)
                                  throws InterruptedException
    {
        final HtmlToken token = (HtmlToken)mTokens.elementAt(tokenIndex);
        // Only start tags can begin a match.
        if (token.type() != HtmlToken.TYPE_START) {
            return -1;
        }
        
        // Locate the matching end token or bail when requested.
        int endTokenIndex;
        
        // For an empty element this is tokenIndex itself, so the element has no content.
        endTokenIndex = matchingEndToken(token, tokenIndex);
        if (endTokenIndex < 0) {
            if (findEndToken) {
                return -1;
            } else {
                // Without a required end tag, an unclosed element spans to the last token.
                endTokenIndex = mTokens.size() - 1;
            }
        }
        
        // Match tag name.
        if (tagName != null && !token.tagName().equalsIgnoreCase(tagName)) {
            return -1;
        }
        
        // Match attribute name.
        if (attrName != null && !token.attributeExists(attrName)) {
            return -1;
        }
        
        // Match attribute value.
        if (attrValue != null && !token.attributeValueExists(attrValue)) {
            return -1;
        }
        
        // Match text.
        if (text != null) {
            if ((tokenIndex + 1) < mTokens.size()) {
                HtmlToken nextToken = (HtmlToken)mTokens.elementAt(tokenIndex + 1);
                if (nextToken.type() == HtmlToken.TYPE_TEXT) {
                    if (nextToken.text().indexOf(text) < 0) {
                        return -1;
                    }
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        }
        
        // It matches all elements we were looking for.
        return endTokenIndex;
    }
        
    
    // Walk over the HTML collecting the various types of tokens.  Blocks of
    // text are returned as a single text token without splitting them up into
    // words and white space.
    private void generateTokens() throws InterruptedException
    {
        int nextTokenIndex = 0;
        final int bodyLen = mBody.length();
        
        while (nextTokenIndex < bodyLen) {
            // Check for thread interruption.
            if (Misc.isThreadInterrupted()) {
                throw new InterruptedException();
            }
            
            // Find the next token start.
            int tokenStartIndex = mBody.indexOf('<', nextTokenIndex);
            if (tokenStartIndex < 0) {
                break;
            }
            
            // Handle the text block preceeding this token.  Do not trim the
            // text to avoid deleting important white space.
            if (tokenStartIndex > nextTokenIndex) {
                // Location ends are inclusive, so the text runs from nextTokenIndex to the
                // character just before '<'.
                mTokens.addElement(new HtmlToken(
                  this, HtmlToken.TYPE_TEXT, false,
                  new Location(nextTokenIndex, tokenStartIndex - 1), null,
                  null));
            }
            
            // Identify the special constructs: comments, CDATA sections,
            // processing instructions and document types.
            int type = -1;
            int tokenEndIndex = 0;
            
            // These length checks require enough characters after '<'; near the end of the body
            // they fail and the '<' falls through to plain tag parsing.
            if ((tokenStartIndex + 6) < bodyLen) {
	            if (mBody.startsWith("<!--", tokenStartIndex)) {  // XML Comment.
	                // Only the comment start is a token; what follows is
	                // scanned like any other content.
	                mTokens.addElement(new HtmlToken(this, HtmlToken.TYPE_COMMENT,
	                  false, new Location(tokenStartIndex, tokenStartIndex + 3),
	                  null, null));
	                // Only "<!--" itself becomes a token, so tags inside a comment are still
	                // tokenized as tags and its text becomes text tokens.
	                nextTokenIndex = tokenStartIndex + 4;
	                continue;
	            }
            }
            
            if ((tokenStartIndex + 11) < bodyLen) {
	               if (mBody.startsWith("<![CDATA[", tokenStartIndex)) {  // Unparsed character data.
	                type = HtmlToken.TYPE_CDATA;
	                final String cdataEndSeq = "]]>";
	                // The search starts past the 9-character "<![CDATA[", and the end moves to the
	                // final '>' of "]]>", e.g. "]]>" found at 20 gives an end of 22.
	                tokenEndIndex = mBody.indexOf(cdataEndSeq, tokenStartIndex + 9);
	                if (tokenEndIndex >= 0) {
	                    tokenEndIndex += cdataEndSeq.length() - 1;
	                }
	            }
            }
            
            // Skipped when a CDATA section already matched, so each token gets only one type.
            if (type == -1 && (tokenStartIndex + 6) < bodyLen) {
                if (mBody.startsWith("<?xml", tokenStartIndex)) { // XML processing instruction (PI) w/PI target.
                    type = HtmlToken.TYPE_PI;
                    final String piEndSeq = ">";
                    // A "<?xml" instruction ends at its first '>', not at "?>".
                    tokenEndIndex = mBody.indexOf(piEndSeq, tokenStartIndex + 5);
               }
            }

            if (type == -1 && (tokenStartIndex + 4) < bodyLen) {
                if (mBody.startsWith("<?", tokenStartIndex)) {  // XML/HTML processing instruction (PI).
                    type = HtmlToken.TYPE_PI;
                    final String piEndSeq = "?>";
                    // The search starts 2 past '<', e.g. "<?php x ?>" at 0 finds "?>" at 8 and
                    // ends the token at 9.
                    tokenEndIndex = mBody.indexOf(piEndSeq, tokenStartIndex +
                      piEndSeq.length());
                    if (tokenEndIndex >= 0) {
                        tokenEndIndex += piEndSeq.length() - 1;
                    }
                }
            }
                
            if (type == -1 && (tokenStartIndex + 10) < bodyLen) {
	            if (mBody.startsWith("<!DOCTYPE", tokenStartIndex)) {  // XML document type.
	                // A document type is kept as a text token, so it has no tag name or
	                // attributes.
	                type = HtmlToken.TYPE_TEXT;
	                final String doctypeEndSeq = ">";
	                // The end sequence is one character long, so the index is not shifted; a
	                // missing '>' leaves -1, which is handled below.
	                tokenEndIndex = mBody.indexOf(doctypeEndSeq,
	                  tokenStartIndex + 9) +
	                  doctypeEndSeq.length() - 1;
	            }
            }
            
            // Extract an element tag end or start tag, this may be an empty
            // element in either HTML of XML form.
            int tagNameStartsAt = 0;
            int tagNameEndsAt = 0;
            Location tagNameLoc = null;
            Location attrsLoc = null;
            boolean isEmptyElement = false;
            
            if (type == -1) {
	            // Locate start of tag name.
	            tagNameStartsAt = StringUtils.findFirstNotOf(mWhiteSpaceChars,
	               mBody, tokenStartIndex + 1);
	            // Both "</a>" and "< /a>" are end tags, because white space after '<' and after
	            // '/' is skipped.
	            if (mBody.charAt(tagNameStartsAt) == '/') {
	                type = HtmlToken.TYPE_END;
	                tagNameStartsAt = StringUtils.findFirstNotOf(mWhiteSpaceChars,
	                  mBody, tagNameStartsAt + 1);
	            } else {
	                type = HtmlToken.TYPE_START;
	            }
	            
	            // Locate end of tag name. 
	            tagNameEndsAt = StringUtils.findFirstNotOf(mIdentifierChars, mBody,
	              tagNameStartsAt) - 1;
	            tagNameLoc = new Location(tagNameStartsAt, tagNameEndsAt);
	            
	            if (type == HtmlToken.TYPE_START) {
	                // Locate approximate end of attributes.        
	                tokenEndIndex = StringUtils.findFirstNotOf(mWhiteSpaceChars,
	                  mBody, tagNameEndsAt + 1);
	                char c = mBody.charAt(tokenEndIndex);
	                // A name followed directly by '/' or '>' has no attributes, so attrsLoc stays
	                // null.
	                if (c == '/' || c == '>') {
	                    attrsLoc = null;
	                } else {
	                    int attrsStart = tokenEndIndex;
	                    // attrsEnd() returns the last character before the tag end, so attrsLoc is
	                    // inclusive of the final attribute character.
	                    tokenEndIndex = attrsEnd(attrsStart);
	                    attrsLoc = new Location(attrsStart, tokenEndIndex);
	                } 
	            } else {
	                // End tags never have their attributes parsed; the search for '>' starts at
	                // the name end.
	                tokenEndIndex = tagNameEndsAt;
	            }
	            
	            // Find the end of the tag and detect an empty element, such as
	            // <br/> or <aha:bung/>.
	            tokenEndIndex = StringUtils.findFirstOf(mEndTokenChars, mBody,
	              tokenEndIndex);
	            // -1 means neither '/' nor '>' follows, and the tag runs to the end of the body.
	            if (tokenEndIndex > 0) {
	                isEmptyElement = (mBody.charAt(tokenEndIndex) == '/');
	                if (isEmptyElement) {
	                    tokenEndIndex++;
	                    // A '/' not followed by '>' still marks the tag as empty, and the token
	                    // extends to the next '>' or the end of the body.
	                    if (mBody.charAt(tokenEndIndex) != '>') {
	                        tokenEndIndex = mBody.indexOf(">", tokenEndIndex);
	                        if (tokenEndIndex == -1) {
	                            tokenEndIndex = mBody.length() - 1;
	                        }
	                    }
	                }
	            } else {
	                isEmptyElement = false;
	                tokenEndIndex = mBody.length() - 1;
	            }
            }
            
            // Any construct whose end was not found (-1) extends to the end of the body.
            if (tokenEndIndex < 0) {
                tokenEndIndex = mBody.length() - 1;
            }
            
            // Add the token to the current list of parsed tokens.
            mTokens.addElement(new HtmlToken(this, type, isEmptyElement,
              new Location(tokenStartIndex, tokenEndIndex),
              tagNameLoc, attrsLoc));
            
            // Advance parsing on to the next token (there should always be
            // some amount of body advancement, even if the body is
            // misformatted, to avoid infinite loops).
            assert((tokenEndIndex + 1) > nextTokenIndex) :
	           "Probable HTML syntax error or bug in attribute parser!";
            // The next scan starts just past the inclusive token end.
            nextTokenIndex = tokenEndIndex + 1;    
            
            // Check for the script tag, which needs special handling to let clients scrape
            // script content without breaking if someone has a '<' comparison in the script.
            if (nextTokenIndex < bodyLen && type == HtmlToken.TYPE_START && isEmptyElement == false) {
                // tagNameStartsAt and tagNameEndsAt are set here because only plain start tags
                // reach this point.
                String tagName = mBody.substring(tagNameStartsAt, tagNameEndsAt + 1);
                if (tagName.equalsIgnoreCase("script")) {
                    // Loop until we have the end of the content for the script tag.
                    boolean done=false;
                    int tagEnd;
                    int closeTagStart = nextTokenIndex;
                    int tagStart=nextTokenIndex;
                    while(done == false) {
                        // The first non-whitespace character after '</' should be 'script'.
                        closeTagStart = mBody.indexOf("</", tagStart);
                        if (closeTagStart < 0) {
                            // No closing tag: the rest of the body is script content.
                            closeTagStart = bodyLen;
                            tagStart = bodyLen;
                            break;
                        }
                        int nameStart = StringUtils.findFirstNotOf(mWhiteSpaceChars, mBody, closeTagStart+2);
                        tagEnd = StringUtils.findFirstNotOf(mIdentifierChars, mBody,
                                nameStart) - 1;
                        // tagEnd now points one past the name, as the exclusive end that
                        // substring() needs, and the next search resumes there.
                        tagEnd+=1;
                        tagName = mBody.substring(nameStart, tagEnd);
                        tagStart = tagEnd;
                        // Also stops when the name runs to the end of the body, so the loop cannot
                        // scan past it.
                        done = (tagName.equalsIgnoreCase("script") || tagStart >= bodyLen);
                    }
                            
                    // The whole script body becomes one text token, so no '<' inside it is
                    // tokenized as a tag.
                    if (closeTagStart > nextTokenIndex) {
                        mTokens.addElement(new HtmlToken(
                                this, HtmlToken.TYPE_TEXT, false,
                        		new Location(nextTokenIndex, closeTagStart - 1), null,
                        		null));
                    }
                    // After the script body, scanning resumes at the closing "</script", so it
                    // becomes an end token.
                    nextTokenIndex = closeTagStart;
                }
            }
        }
        
        // Handle dangling text block, which would be data tacked on
        // immediately after the last element.
        if (nextTokenIndex < mBody.length()) {
            // Text after the last tag becomes a final text token.
            mTokens.addElement(new HtmlToken(this, HtmlToken.TYPE_TEXT, false,
              new Location(nextTokenIndex, mBody.length() - 1), null, null));
        }
    }    
        
    
    // Return the index of the end token matching the start token at
    // tokenIndex, the start token's own index for an empty element, or -1 if
    // no matching end token exists.
    private int matchingEndToken(HtmlToken startToken, int tokenIndex) throws InterruptedException
    {
        if (startToken.isEmptyElement()) {
        	// Empty elements never have a matching end token.
        	return tokenIndex;
        } else {
        	// Count up the number of identical tags to track nesting levels and find
        	// the end token of the start token passed in.
	        int matchingLevels = 1;
	        String startTagName = startToken.tagName();
	        
	        // Only tags with the same name (case-insensitive) change the level, e.g.
	        // "<div><div></div></div>" from 0 goes 1, 2, 1, 0 and returns 3.
	        for (int i = tokenIndex + 1; i < mTokens.size(); ++i) {
	            // Check for thread interruption.
	            if (Misc.isThreadInterrupted()) {
	                throw new InterruptedException();
	            }
	            
	            HtmlToken token = (HtmlToken)mTokens.elementAt(i);
	            // Empty elements never raise the level.
	            if (token.type() == HtmlToken.TYPE_START &&
	              token.isEmptyElement() == false) {
	                if (token.tagName().equalsIgnoreCase(startTagName)) {
	                    ++matchingLevels;
	                }
	            } else if (token.type() == HtmlToken.TYPE_END) {
	                if (token.tagName().equalsIgnoreCase(startTagName)) {
	                    --matchingLevels;
	                }
	            }
	            
	            // Check for matching level.
	            if (matchingLevels <= 0) {
	                return i;
	            }
	        }

	        // The matching closing token was not found.
	        return -1;
        }
    }


    // Parse an attribute string into a table mapping lower-cased attribute
    // names to their values.  Attributes without a value map to an empty
    // string.
    final Hashtable parseAttributes(String attrs)
    {
        Hashtable hashtable = new Hashtable();
        int pos = 0;
        
        while (pos < attrs.length()) {
            // Find the next attribute.
            int attrName = StringUtils.findFirstNotOf(mWhiteSpaceChars,
              attrs, pos);
            if (attrName < 0 || attrName >= attrs.length()) {
                break;
            }
            
            // Locate the '=' (if any).
            int attrNameEnd = StringUtils.findFirstNotOf(mIdentifierChars,
              attrs, attrName + 1);
            String attrValue = "";
            // A name running to the end of the string has no value.
            if (attrNameEnd < 0) {
                pos = attrs.length();
                attrNameEnd = pos;
            } else {
                // White space between a name and its '=' is allowed.
                pos = StringUtils.findFirstNotOf(mWhiteSpaceChars, attrs, attrNameEnd);
                // Without an '=' the value stays "" and the next attribute starts at pos.
                if (pos < 0) {
                    pos = attrs.length();
                } else if (attrs.charAt(pos) == '=') {
                    // attrName->attrNameEnd is the attribute name.  Skip the
                    // white space after the '=' and walk to the end of the
                    // attribute value; quotes around the value are dropped.
                    int attrValueStart = StringUtils.findFirstNotOf(mWhiteSpaceChars, attrs, pos + 1);
                    int valueEnd = attrValueEnd(attrs, attrValueStart);

                    char valueInitialChar = attrs.charAt(attrValueStart);
                    // Quotes are dropped, e.g. `a="xy"` gives value start 3, end 5, value "xy",
                    // and the next scan starts at 6.
                    if (valueInitialChar == '\'' || valueInitialChar == '"') {
                        attrValueStart++;
                        pos = valueEnd + 1;
                    } else {
                        pos = valueEnd;
                    }
                
                    // Extract the attribute value.
                    attrValue = attrs.substring(attrValueStart, valueEnd);
                }
            }
            
            // Add the attribute.
            hashtable.put(attrs.substring(attrName, attrNameEnd).toLowerCase(), attrValue);
        }
        
        return hashtable;
    }
    
    
    // Replace each run of white space characters in the string with
    // substParam.  Nothing is replaced when substParam is null.
    final String substituteWhiteSpace(String string, String substParam)
    {
        // Works backward from the end so that a replacement of a different length never shifts
        // text still to be scanned.  Only ' ', '\t', '\r' and '\n' count as white space here, e.g.
        // "a  b" with "_" gives "a_b" and with "" gives "ab".
        StringBuffer body = new StringBuffer(string);
        int spaceEnd = body.length() - 1;
        
        while (spaceEnd >= 0) {
            // Walk back over the last word to the white space before it.
            while (spaceEnd >= 0) {
                char c = body.charAt(spaceEnd);
                if (c == ' ' || c == '\t' || c == '\r' || c == '\n') { 
                    break;
                }
                --spaceEnd;
            }
            if (spaceEnd < 0) {
                break;
            }
            
            // Walk back over the white space to the end of the previous word.
            int wordEnd = spaceEnd - 1;
            while (wordEnd >= 0) {
                char c = body.charAt(wordEnd);
                if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                    wordEnd--;
                } else {
                    break;
                }
            }

            // With null the runs are still walked but left unchanged.
            if (substParam != null) {
                body.replace(wordEnd + 1, spaceEnd + 1, substParam);
            }
            
            spaceEnd = wordEnd - 1;
        }
        
        return body.toString();
    }
    
    
    // Return the number of elements matching the given parameters.  Passing
    // null for any of the arguments is a wildcard.  An end tag is required
    // only when tagName is given.  If text is specified, the text must be
    // immediately following the tag.
    public final int getElementCount(String tagName, String attrName,
                                        String attrValue, String text) throws InterruptedException
    {
        int elementCount = 0;
        // An end tag is required only when a tag name is given.
        boolean findEndTag = (tagName != null);
        
        // Walk through all the tokens to find matching elements.
        for (int curToken = 0; curToken < mTokens.size(); ++curToken) {
            // Check for thread interruption.
            if (Misc.isThreadInterrupted()) {
                throw new InterruptedException();
            }
            
            // See if the current token is a start tag.
            if (elementMatches(curToken, tagName, attrName, attrValue, text,
              findEndTag) >= 0) { 
                elementCount++;
            }
        }

        return elementCount;
    }


    // Return the value of attribute attrName of the matchNum-th element that
    // matches (case insensitive) tagName, attrName and the following text, or
    // null if there is no such element.
    public final String getElementNAttributeValue(int matchNum, String tagName,
                                                     String attrName, String text)
                                                     throws InterruptedException
    {
        int elementCount = 0;
        
        // Walk through all the tokens to find matching elements.
        for (int curToken = 0; curToken < mTokens.size(); ++curToken) {
            // Check for thread interruption.
            if (Misc.isThreadInterrupted()) {
                throw new InterruptedException();
            }
            
            // See if the current token is the matching start tag.
            if (elementMatches(curToken, tagName, attrName, null, text, true) >= 0) {
                // matchNum counts from 1; values of 1 or less return the first match.
                if (++elementCount >= matchNum) {
                    HtmlToken token = (HtmlToken)mTokens.elementAt(curToken);
                    return token.attributeValue(attrName);
                }
            }
       }

       return null;
    }
    
    
    // Return the full content of the matchNum-th element matching the
    // provided parameters.  When attribute values are examined, they are case
    // sensitive.  The element matches iff all specified parameters match.  If
    // no element matches, null is returned.
    public final String getElementNContent(int matchNum, String tagName,
      String attrName, String attrValue, String text,
      String headerWhiteSpace)
          throws InterruptedException
    {
       int elementCount = 0;
       
       // Walk through all the tokens to find matching elements.
       for (int curToken = 0; curToken < mTokens.size(); ++curToken) {
           // Check for thread interruption.
           if (Misc.isThreadInterrupted()) {
               throw new InterruptedException();
           }
           
           // See if the current token is the matching start tag.
           int endTokenIndex = elementMatches(curToken, tagName,
             attrName, attrValue, text, true);
           if (endTokenIndex >= 0) {
               // An empty element yields "", since there are no tokens between start and end.
               if (++elementCount >= matchNum) {
                   // Combine all the contents from the current token to the
                   // end token, except for the start and end themselves.
                   return elementContent(curToken, endTokenIndex, headerWhiteSpace);
               }
           }
       }
       
       return null;
    }
    

    // Same as getForm() below, requiring the form's end tag.
    public final boolean getForm(String formName, PostVariables postVars,
               Hashtable pageProperties) throws InterruptedException
    {
        return getForm(formName, postVars, pageProperties, true);
    }
    
    
    // Locate the form named formName, or the first form if formName is null.
    // The form's name, action URL and method are stored in pageProperties
    // under the PREDEF_EVAR keys, and the names and values of its <input>
    // fields are stored in postVars.  Returns true iff a form was found.
    public final boolean getForm(String formName, PostVariables postVars,
               Hashtable pageProperties, boolean findEndTag) throws InterruptedException
    {
        // Search for the form by name, or just the first instance of a form in
        // the document if no formName is provided.
        HtmlToken token = null;
        int formStart = -1;
        int formEnd = -1;
        String formName_ = "name";
        for (int i = 0; i < mTokens.size(); ++i) {
            // Check for thread interruption.
            if (Misc.isThreadInterrupted()) {
                throw new InterruptedException();
            }
            // See if the current token is a the matching start tag.
            formEnd = elementMatches(i, "form", (formName == null ? null : formName_), formName, null, findEndTag);
            if (formEnd >= 0) {
                formStart = i; break;
            }
        }
        
        // Extract all data from the form. 
        if (formStart >= 0) {
            // Clear the current variables.
            postVars.clear();
            pageProperties.clear();

            // Get the form tag.
            token = (HtmlToken)mTokens.elementAt(formStart);
            
            // Add the form name.
            String formNameParam = token.attributeValue(formName_);
            if (formNameParam != null) {
                pageProperties.put(XmlTag.PREDEF_EVAR__FORMNAMEINT.toString(), formNameParam);
            }

            // Add the form action URL.
            String actionUrl = token.attributeValue("action");
            if (actionUrl == null) {
                actionUrl = "";
            }
            pageProperties.put(XmlTag.PREDEF_EVAR__FORMACTIONURLINT.toString(), actionUrl);
            
            // Add the form method.
            String method = token.attributeValue("method");
            if (method == null) {
                // Defaults to GET when the form has no method attribute.
                pageProperties.put(XmlTag.PREDEF_EVAR__FORMMETHODINT.toString(), "GET");
            } else {
                pageProperties.put(XmlTag.PREDEF_EVAR__FORMMETHODINT.toString(), method);
            }
            
            // Walk all the content between the form and </form> and extract
            // all the <input> elements.
            final String inputElementStartTagName = "input";
            // Inclusive of formEnd; without a required end tag it may be the last token.
            for (int i = formStart + 1; i <= formEnd; ++i) {
                // Find an <input> field.
                if (elementMatches(i, inputElementStartTagName, null,
                  null, null, false) >= 0) {
                    // Retrive the field token.
                    HtmlToken token_ = (HtmlToken)mTokens.elementAt(i);
                    
                    // Get the name attribute.
                    String name = token_.attributeValue(formName_);
                    // Inputs without a name are skipped, and a missing value becomes "".
                    if (name != null) {
                        String elementValue = token_.attributeValue("value");
                        if (elementValue == null) {
                            elementValue = "";
                        }
                    	// Add the field value.
                        postVars.put(name, elementValue);
                    }
                }
            }
        }
        
        return formStart >= 0;
    }
}
