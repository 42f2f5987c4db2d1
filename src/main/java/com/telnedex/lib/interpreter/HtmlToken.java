package com.telnedex.lib.interpreter;

import java.util.Enumeration;
import java.util.Hashtable;

// A token of an HTML document (start or end tag, text block, CDATA section,
// comment or processing instruction), located by positions within the body
// of the extractor that created it.
final class HtmlToken
{
    /**
     * Matches the -1 the extractor uses before a token's type is known.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_START = 0;
    public static final int TYPE_END = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_CDATA = 3;
    public static final int TYPE_COMMENT = 4;
    public static final int TYPE_PI = 5;
    
    private final int mType;
    private final Location mLoc;
    private final Location mTagNameLoc;
    private final Location mAttrsLoc;
    /**
     * Parsed from the body on the first attribute query and reused afterward.
     */
    private Hashtable mAttrs;

    /**
     * Tokens hold only positions; their text is read from the extractor's body on demand.
     */
    final HtmlExtractor extractor;
    final boolean mIsEmptyElement;
    
    
    // Public interface.
    // ------------------------------------------------------------------------
    public HtmlToken(HtmlExtractor extractor, int eTokenType,
                     boolean isEmptyElement, Location loc,
                     Location tagNameLoc, Location attrsLoc)
    {
        this.extractor = extractor;
        
        // Initialize all location variables.
        mType = eTokenType;
        mIsEmptyElement = isEmptyElement;
        mLoc = loc;
        mTagNameLoc = tagNameLoc;
        mAttrsLoc = attrsLoc;
        mAttrs = null;
    }
    
        
    // Return true iff the named attribute exists (case insensitive).
    public final boolean attributeExists(String attrName)
    {
        boolean exists = false;
        
        // Only tokens with attributes have an attribute location.
        if (mAttrsLoc != null) {
            // Parse the attributes if required.
            if (mAttrs == null) {
                // Location ends are inclusive, hence the +1 for substring().
                mAttrs  = extractor.parseAttributes(extractor.mBody.substring(
                  mAttrsLoc.mStart, mAttrsLoc.mEnd + 1));  
            }
            
            // Confirm the attribute parsing and search for the attribute.
            if (mAttrs != null) {
                exists = mAttrs.containsKey(attrName.toLowerCase());
            }
        }
    
        return exists;
    }
    

    // Return the attribute value or NULL if the attribute does not exist.
    public final String attributeValue(String attrName)
    {
        String attrValue = null;
        
        // Only tokens with attributes have an attribute location.
        if (mAttrsLoc != null) {
            // Parse the attributes if required.
            if (mAttrs == null) {
                mAttrs  = extractor.parseAttributes(extractor.mBody.substring(
                  mAttrsLoc.mStart, mAttrsLoc.mEnd + 1));  
            }
            
            // Confirm the attribute parsing and search for the attribute.
            if (mAttrs != null) {
                // Names are looked up lower-cased to match the keys from parseAttributes().
                attrValue = (String)mAttrs.get(attrName.toLowerCase());
            }
        }
    
        return attrValue;
    }
    

    // Return true iff the requested attribute value exists.  This is a case
    // sensitive search.
    public final boolean attributeValueExists(String attrValue)
    {
        boolean exists = false;
        
        // Only tokens with attributes have an attribute location.
        if (mAttrsLoc != null) {
            // Parse the attributes if required.
            if (mAttrs == null) {
                mAttrs  = extractor.parseAttributes(extractor.mBody.substring(
                  mAttrsLoc.mStart, mAttrsLoc.mEnd + 1));  
            }
            
            // Confirm the attribute parsing and search for the attribute.
            if (mAttrs != null) {
                // Exact, case-sensitive comparison against the value of every attribute.
                exists = mAttrs.containsValue(attrValue);
            }
        }
        
        return exists;
    }
    
    
    // Returns true iff the token is an empty element tag such as <br/>.
    public final boolean isEmptyElement() {
        return mIsEmptyElement;
    }
    
    
    // Return the tag name, which will be NULL if there is no tag name (for
    // example, text block and comment token types).
    public final String tagName() {
        return mTagNameLoc == null ? null :
          extractor.mBody.substring(mTagNameLoc.mStart, mTagNameLoc.mEnd + 1);
    }
    
    
    // Return the elements type.
    public final int type() {
        return mType;
    }
    
    
    // Return the text representing the token itself.  For block text this is
    // ALL the text between two elements, including any white space.
    public final String text()
    {
        assert(mLoc != null) : "HtmlToken.text() - mLoc is null!";
            
        return extractor.mBody.substring(mLoc.mStart, mLoc.mEnd + 1);
    }
    

    // Returns a string representing the token with attributes normalized.
    // White space in a text block is replaced by headerWhiteSpace if the
    // block follows a start tag, and removed otherwise.
    public final String normalizedString(int tokenIndex, String headerWhiteSpace)
    {
        StringBuffer normalizedText = new StringBuffer();
        
        switch (mType) {
          case TYPE_COMMENT:
          case TYPE_CDATA:
          case TYPE_PI:
            // A comment token is only "<!--", so only that is appended.
            normalizedText.append(text());
            break;
          
          // Rebuilt from parsed attributes, so original quoting, order and name case are not kept.
          case TYPE_START:
            normalizedText.append('<');
            normalizedText.append(tagName());
            
            String normalizedAttributes = normalizedAttributes();
            if (normalizedAttributes.length() > 0) {
                normalizedText.append(' ');
                normalizedText.append(normalizedAttributes);
            }
                
            if (mIsEmptyElement) {
                normalizedText.append('/');
            }
            
            normalizedText.append('>');
            break;
            
          case TYPE_END:
            normalizedText.append("</");
            normalizedText.append(tagName());
            normalizedText.append('>');
            break;
            
          case TYPE_TEXT:
            String prefix = "";
            // A text token at index 0 has no previous token and gets no prefix.
            if (tokenIndex > 0) {
                HtmlToken prevToken = (HtmlToken)extractor.mTokens.elementAt(tokenIndex - 1);
                if (prevToken.type() == HtmlToken.TYPE_START) {
                    prefix = headerWhiteSpace;
                }
            }
            // trim() drops leading and trailing white space; inner runs become headerWhiteSpace
            // after a start tag, else they are removed, e.g. "a b" gives "ab".
            normalizedText.append(extractor.substituteWhiteSpace(text().trim(), prefix));
            break;
          
          default:
            // The type should always be a known type.
            assert(false) : "HtmlExtractor.elementContent() unknown token type!";
            break;
        }
        
        return normalizedText.toString();
    }
    

    // Local utility methods.
    // ------------------------------------------------------------------------
    // Combine all the attributes into a space separated list of name="value"
    // pairs, in no particular order.
    private String normalizedAttributes()
    {
        String normalizedAttrs = "";
        
        // Only tokens with attributes have an attribute location.
        if (mAttrsLoc != null) {
            // Parse the attributes if required.
            if (mAttrs == null) {
                mAttrs  = extractor.parseAttributes(extractor.mBody.substring(
                  mAttrsLoc.mStart, mAttrsLoc.mEnd + 1));  
            }
            
            // Check that there are attributes to normalize.
            if (mAttrs != null && mAttrs.isEmpty() == false) {
	            StringBuffer preEncodedAttrs = new StringBuffer();
	            
	            // Combine all the attributes together into the normalized text buffer.
	            String attrName;
	            String attrValue;
	            // Hashtable enumeration order, so attribute order may vary.
	            for (final Enumeration names = mAttrs.keys() ; names.hasMoreElements() ;) {
                    attrName = (String)names.nextElement();
                    attrValue = (String)mAttrs.get(attrName);
	
	                preEncodedAttrs.append(attrName);
	                preEncodedAttrs.append('=');
	                // A value containing '"' is wrapped in single quotes, others in double quotes.
	                if (attrValue.indexOf('\"') >= 0)  {
	                    preEncodedAttrs.append('\'');
	                    preEncodedAttrs.append(attrValue);
	                    preEncodedAttrs.append('\'');
	                } else {
	                    preEncodedAttrs.append('"');
	                    preEncodedAttrs.append(attrValue);
	                    preEncodedAttrs.append('"');
	                }
	                preEncodedAttrs.append(' ');
	            }
	                
	            // Remove the trailing ' '.
	            preEncodedAttrs.deleteCharAt(preEncodedAttrs.length() - 1);
	            
	            normalizedAttrs = preEncodedAttrs.toString();
            }
        }
        
        return normalizedAttrs;
    }
}
