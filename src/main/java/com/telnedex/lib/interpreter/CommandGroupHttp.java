/*
 * Implements the interpreter's HTTP script commands: fetching pages by GET or form POST, reading
 * headers and the response body, extracting HTML elements, attributes and forms, and editing the
 * form variables that a POST sends. The constructor maps each tag to an anonymous
 * CommandImplementation whose execute() reads the token's attributes, resolves them through
 * mValMgr and writes results with mVarMgr. All commands share static state: the last accepted
 * response, a lazily built HtmlExtractor over it, the form environment, the post variables and
 * one-shot request headers. A typical order is HGET, then HGETFORM to load a form, HSETPOST to
 * adjust values, then HPOST. A request whose status is accepted resets form and post state before
 * storing its response.
 */
package com.telnedex.lib.interpreter;

import com.telnedex.lib.http.HTTPExceptions.DefaultHTTPException;
import com.telnedex.lib.http.HTTPExceptions.HTTPException;
import com.telnedex.lib.http.HTTPExceptions.HTTPSSLException;
import com.telnedex.lib.http.HTTPExceptions.InitializeException;
import com.telnedex.lib.http.HTTPExceptions.NonWiFiBearerNotSupportedException;
import com.telnedex.lib.http.HTTPExceptions.RequestInProgressException;
import com.telnedex.lib.http.HTTPExceptions.TimeoutException;
import com.telnedex.lib.http.HTTPManager;
import com.telnedex.lib.http.HTTPResponse;
import com.telnedex.lib.util.TraceLogger;
import com.telnedex.lib.xml.XmlTag;
import com.telnedex.lib.xml.XmlToken;
import com.telnedex.lib.xml.XmlTokenBlock;

import java.io.IOException;
import java.security.cert.CertificateExpiredException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.SSLException;

/**
 * Command objects and their attribute specs are instance fields, but all request and form state
 * lives in static fields. Every CommandGroupHttp instance therefore sees and changes the same
 * response, form and post variables.
 */
public final class CommandGroupHttp extends CommandGroup {
  /**
   * Holds the response of the last request whose status doHttpOperation accepted (not 0, not -1
   * and below 400). It stays null until then and after clearFormPostEnvironment, and each
   * document-reading command writes an empty or zero result while it is null. A failed request
   * leaves the previous response in place.
   */
  static transient HTTPResponse     mHTTPResponse = null;

  // The following objects are cleared by the clearFormPostEnvironment()
  // method.
  static final transient Hashtable mFormEnv = new Hashtable(); 
  /**
   * Name/value pairs handed to PostUrl by HPOST. They are edited by HSETPOST, HDROPPOST and
   * HSETPOSTVARSFROMSTR, read by HGETPOST, HISPOST and HGETPOSTVARSSTR, and passed to getForm by
   * HGETFORM.
   */
  static final transient PostVariables mPostVars = new PostVariables();
  // Created lazily from the current response document.
  static transient HtmlExtractor mHtmlExtractor;
  // Cleared after every HTTP operation.
  static final transient Hashtable mHeadersTable = new Hashtable();

  /**
   * Specs for HGET. res and url are the entries flagged true; auth, obey302, checkcert and
   * uncomment are limited to Constants.mBooleanValues; timeout must be an integer; res and
   * sslerror name variables that get written. The array must stay declared above mCommandHGET
   * because instance initializers run in text order, and otherwise the command would receive null.
   */
  private final transient CommandAttrValidationSpec [] mHGETAttrSpecs =
    {
      new CommandAttrValidationSpec(XmlTag.ATTR_RES, true,
                                    CommandAttrValueSyntax.NAME,
                                    VariableAccess.WRITE, 
                                    null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_URL, true, 
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_URL, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_REF, false, 
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_URL, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_UAS, false, 
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_AUTH, false, 
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, Constants.mBooleanValues ),
      new CommandAttrValidationSpec(XmlTag.ATTR_USER, false, 
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_PASS, false, 
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_OBEY302, false, 
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, Constants.mBooleanValues ),
      new CommandAttrValidationSpec(XmlTag.ATTR_CHECKCERT, false, 
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, Constants.mBooleanValues ),
        new CommandAttrValidationSpec(XmlTag.ATTR_TIMEOUT, false, 
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_UNCOMMENT, false, 
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, Constants.mBooleanValues ),
      new CommandAttrValidationSpec(XmlTag.ATTR_SSLERROR, false, 
                                    CommandAttrValueSyntax.NAME,
                                    VariableAccess.WRITE, 
                                    null, null )  
    };
  
  /**
   * HGET and HPOST both delegate to doHttpOperation. It turns the caught request failures into
   * codes in the res variable, so neither command ends any other way than NORMAL.
   */
  private final transient CommandImplementation mCommandHGET = new CommandImplementation(mHGETAttrSpecs) {
    public ExitType execute( XmlTokenBlock parmBlock ) {
      // parmBlock.next() yields the command token itself; doHttpOperation tells GET from POST by
      // that token's tag.
      doHttpOperation( parmBlock.next() );
      // No exception thrown so the return type must be ExitType.NORMAL.
      return ExitType.NORMAL;
    }
  };
  
  /**
   * The same options as HGET but without url. A POST always goes to the action URL kept in
   * mFormEnv, which HSETFORM or HGETFORM must have set beforehand.
   */
  private final transient CommandAttrValidationSpec [] mHPOSTAttrSpecs =
    {
      new CommandAttrValidationSpec(XmlTag.ATTR_RES, true, 
                                    CommandAttrValueSyntax.NAME, 
                                    VariableAccess.WRITE, 
                                    null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_REF, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_URL, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_UAS, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_AUTH, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL,
                                    null, null, Constants.mBooleanValues ),
      new CommandAttrValidationSpec(XmlTag.ATTR_USER, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL,
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_PASS, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL,
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_OBEY302, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, Constants.mBooleanValues ),
      new CommandAttrValidationSpec(XmlTag.ATTR_CHECKCERT, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, Constants.mBooleanValues ),      
      new CommandAttrValidationSpec(XmlTag.ATTR_TIMEOUT, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_UNCOMMENT, false, 
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, Constants.mBooleanValues ),
      new CommandAttrValidationSpec(XmlTag.ATTR_SSLERROR, false, 
                                    CommandAttrValueSyntax.NAME,
                                    VariableAccess.WRITE, 
                                    null, null )  
    };

  private final transient CommandImplementation mCommandHPOST = new CommandImplementation(mHPOSTAttrSpecs) {
    public ExitType execute( XmlTokenBlock parmBlock ) {
      // Same path as HGET; the POST branch in doHttpOperation sends mPostVars to the stored form
      // action URL.
      doHttpOperation( parmBlock.next() );
      
      return ExitType.NORMAL;
    }
  };
  
  /**
   * Both attributes are optional here. A missing name makes the command do nothing, and a missing
   * value stores an empty string.
   */
  private final transient CommandAttrValidationSpec [] mHSETHEADERAttrSpecs =
    {
     new CommandAttrValidationSpec(XmlTag.ATTR_NAME, false,
                                   CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                   null, null, null ),
     new CommandAttrValidationSpec(XmlTag.ATTR_VALUE, false,
                                   CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                   null, null, null )
    };
  
  private final transient CommandImplementation mCommandHSETHEADER = new CommandImplementation(mHSETHEADERAttrSpecs) {
    public ExitType execute( XmlTokenBlock parmBlock ) {
      XmlToken token = parmBlock.next();
      Hashtable attrs = token.attributes();
      String defName = (String) attrs.get( XmlTag.ATTR_NAME );
      String defValue = (String) attrs.get( XmlTag.ATTR_VALUE );
      
      String name = null;
      if ( defName != null ) {
        name = mValMgr.getValue( defName, true );
      }
      String value = "";
      if ( defValue != null ) {
        value = mValMgr.getValue( defValue, true );
      }
      // A repeated name replaces the earlier value. The entry lasts only until the next HGET or
      // HPOST finishes, whatever its outcome.
      if ( name != null ) {
        mHeadersTable.put( name, value );
      }
      return ExitType.NORMAL;    
    }
  };

  private final transient CommandAttrValidationSpec [] mHHEADERAttrSpecs =
    {
     new CommandAttrValidationSpec(XmlTag.ATTR_RES, true,
                                   CommandAttrValueSyntax.NAME, 
                                   VariableAccess.WRITE, 
                                   null, null ),
     new CommandAttrValidationSpec(XmlTag.ATTR_NAME, true,
                                   CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                   null, null, null )
    };
  
  /**
   * Looks up one header of the stored response by its resolved name. A missing response and a
   * missing header both yield an empty string, so scripts cannot tell them apart by the result.
   */
  private final transient CommandImplementation mCommandHHEADER = new CommandImplementation(mHHEADERAttrSpecs){
    public ExitType execute( XmlTokenBlock parmBlock ) {
    /*
      parameter
      name = name of HTTP header
      result
      headervalue or blank
     */
      
      XmlToken token = parmBlock.next();
      
      Hashtable      attrs     = token.attributes();
      String        def_res    = (String) attrs.get( XmlTag.ATTR_RES );
      String        def_name = (String) attrs.get( XmlTag.ATTR_NAME );
      String name       = mValMgr.getValue(def_name, true);      
      String result = "";
      
      // Without an accepted request there are no headers to read.
      if (mHTTPResponse == null) {
        // this is an error, a request hasn't been completed
        
        mVarMgr.setScriptVar( def_res, "" );
      }
      else {
        result = mHTTPResponse.getHeader(name);
        
        mVarMgr.setScriptVar(def_res, result == null ? "" : result );
      }
      
      return ExitType.NORMAL;
    }
  };

  private final transient CommandAttrValidationSpec [] mRESAttrSpecs =
  {
   new CommandAttrValidationSpec(XmlTag.ATTR_RES, true,
                                 CommandAttrValueSyntax.NAME, 
                                 VariableAccess.WRITE, 
                                 null, null )
  };

  /**
   * Writes the response's getDocSize() value, or "0" when no request has been accepted yet. The
   * single-res spec is shared with HGETPOSTVARSSTR and HGETPOSTURL.
   */
  private final transient CommandImplementation mCommandHDOCSIZE = new CommandImplementation(mRESAttrSpecs){
    public ExitType execute( XmlTokenBlock parmBlock ) {
      String def_res = (String) parmBlock.next().attributes().get( XmlTag.ATTR_RES );
      
      if (mHTTPResponse == null) {
        // this is a error, haven't completed a 'get' or 'post' yet
        
        mVarMgr.setScriptVar( def_res, "0" );
      }
      else {
        // return size of document
        
        mVarMgr.setScriptVar( def_res, mHTTPResponse.getDocSize() );
      }
      
      return ExitType.NORMAL;
    }
  };
  
  private final transient CommandAttrValidationSpec [] mHDOCAttrSpecs =
  {
   new CommandAttrValidationSpec(XmlTag.ATTR_RES, true,
                                 CommandAttrValueSyntax.NAME, 
                                 VariableAccess.WRITE, 
                                 null, null ),
   new CommandAttrValidationSpec(XmlTag.ATTR_OFFSET, false,
                                 CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, 
                                 null, null, null ),
   new CommandAttrValidationSpec(XmlTag.ATTR_SIZE, false,
                                 CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, 
                                 null, null, null )
  };

  /**
   * Returns a slice of the response document addressed by a 1-based offset and a character count.
   * Out-of-range values are clamped to an empty or shorter result instead of throwing.
   */
  private final transient CommandImplementation mCommandHDOC = new CommandImplementation(mHDOCAttrSpecs) {
    public ExitType execute( XmlTokenBlock parmBlock ) {
      XmlToken      token = parmBlock.next();
      Hashtable      attrs = token.attributes();

      String      def_res     = (String) attrs.get( XmlTag.ATTR_RES );
      String      def_offset  = (String) attrs.get( XmlTag.ATTR_OFFSET );
      String      def_size    = (String) attrs.get( XmlTag.ATTR_SIZE );
      int offset = 1, size = 0;
      
      if (def_offset != null) {
        // offset is a 1-based index into the document's character stream
        // default offset is: 1
        
        offset = mValMgr.getValueInt(def_offset, true);
        
        // A non-positive offset is forced to 0, so the decrement below makes it -1, which yields
        // an empty result. An omitted offset stays 1 and becomes index 0.
        if (offset <= 0) {
          offset = 0;
        }
      }
      
      // Convert the offset to 0-based (consistent with Java style) 
      offset--;
      
      if (def_size != null) {
        // size is the number of characters
        
        size = mValMgr.getValueInt(def_size, true);
        
        // A non-positive or omitted size means read to the end of the document.
        if (size <= 0) {
          size = 0;
        }
      }
      
      // Without a stored response the result is empty, whatever offset and size say.
      if (mHTTPResponse == null){
        // this is an error, haven't completed a 'get' or 'post' yet         
        mVarMgr.setScriptVar( def_res, "" );
      }
      else {
        // 0-based index and bounds check.
        if (offset < 0){
          // Reached only when the script gave an offset of 0 or less.
          mVarMgr.setScriptVar( def_res, "" );
        }
        else if (size <= 0){
          // Example: offset 5 with no size on a 12-character document becomes index 4 and returns
          // the last 8 characters. An offset past the end gives an empty string instead of a
          // substring exception.
          if (offset > 0){
            String doc = mHTTPResponse.getDoc();
            mVarMgr.setScriptVar(def_res, offset < doc.length() ? doc.substring(offset) : "");
          }
          else {
            // Index 0 with no size returns the whole document unchanged.
            mVarMgr.setScriptVar( def_res, mHTTPResponse.getDoc() );
          }
        }
        else {
          // The start is checked against getDocSize() and the end is capped at it. Example: offset
          // 3 and size 10 on a 6-character document give index 2 and endOff min(12, 6) = 6, so the
          // last four characters are returned.
          int docSize = mHTTPResponse.getDocSize() ;
          
          if (offset >= docSize){
            mVarMgr.setScriptVar( def_res, "" );
          }
          else {
            // 0-based index and bounds check.
            
            int endOff = Math.min(offset + size, docSize);
            mVarMgr.setScriptVar(def_res, mHTTPResponse.getDoc().substring(offset, endOff));
          }
        }
      }

      // No exception thrown so the return type must be ExitType.NORMAL.
      return ExitType.NORMAL;
    }
  };

  private final transient CommandAttrValidationSpec [] mHCNTELATAttrSpecs =
    {
     new CommandAttrValidationSpec(XmlTag.ATTR_RES, true,
                                   CommandAttrValueSyntax.NAME, 
                                   VariableAccess.WRITE, 
                                   null, null ),
     new CommandAttrValidationSpec(XmlTag.ATTR_EL, false,
                                   CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                   null, null, null ),
     new CommandAttrValidationSpec(XmlTag.ATTR_ATNAME, false,
                                   CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                   null, null, null ),
     new CommandAttrValidationSpec(XmlTag.ATTR_ATVALUE, false,
                                   CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                   null, null, null ),
     new CommandAttrValidationSpec(XmlTag.ATTR_CONTAINS, false,
                                   CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                   null, null, null )
    };

  /**
   * Counts elements of the stored document that match the resolved element, attribute name,
   * attribute value and contains filters, using HtmlExtractor.getElementCount. When no response
   * exists it writes the integer 0.
   */
  private final transient CommandImplementation mCommandHCNTELAT = new CommandImplementation(mHCNTELATAttrSpecs) {
    public ExitType execute( XmlTokenBlock parmBlock ) throws InterruptedException {
      XmlToken      token = parmBlock.next();
      Hashtable      attrs = token.attributes();

      String      def_res       = (String) attrs.get( XmlTag.ATTR_RES );
      
      ExitType result   = ExitType.NORMAL; 
      
      if (mHTTPResponse == null) {
        // this is a error, no 'get' or 'post' completed yet
      
        mVarMgr.setScriptVar( def_res, 0 );
      }
      else {
        String      def_element   = (String) attrs.get( XmlTag.ATTR_EL );
        String      def_name      = (String) attrs.get( XmlTag.ATTR_ATNAME );
        String      def_value     = (String) attrs.get( XmlTag.ATTR_ATVALUE );
        String      def_contains  = (String) attrs.get( XmlTag.ATTR_CONTAINS );

        int count = 0;

        String element = mValMgr.getValue(def_element, true);      
        String name = mValMgr.getValue(def_name, true);      
        String value = mValMgr.getValue(def_value, true);      
        String contains = mValMgr.getValue(def_contains, true);      

        // The extractor is parsed once per response and reused by HCNTELAT, HGETATTR, HGETEL and
        // HGETFORM. doHttpOperation clears it before storing a new response, which forces a
        // rebuild from the new document.
        if (mHtmlExtractor == null){
          mHtmlExtractor = new HtmlExtractor(mHTTPResponse.getDoc());
        }

        count = mHtmlExtractor.getElementCount(element, name, value, contains);
        mVarMgr.setScriptVar( def_res, count );
      }
          
      // No exception thrown so the return type must be ExitType.NORMAL.
      return result;
    }
  };

  private final transient CommandAttrValidationSpec [] mHGETATTRAttrSpecs =
    {
      new CommandAttrValidationSpec(XmlTag.ATTR_RES, true,
                                    CommandAttrValueSyntax.NAME, 
                                    VariableAccess.WRITE, 
                                    null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_NUM, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_EL, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_ATNAME, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_CONTAINS, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, null )
    };

  /**
   * Returns the value of attribute name on the number-th element matching element and contains,
   * found with getElementNAttributeValue. A null from the extractor becomes an empty string.
   */
  private final transient CommandImplementation mCommandHGETATTR = new CommandImplementation(mHGETATTRAttrSpecs) {
    public ExitType execute( XmlTokenBlock parmBlock ) throws InterruptedException {
      XmlToken      token = parmBlock.next();
      Hashtable      attrs = token.attributes();

      String        def_res       = (String) attrs.get( XmlTag.ATTR_RES );
      ExitType result             = ExitType.NORMAL; 

      if (mHTTPResponse == null) {
        // This is an error
      
        mVarMgr.setScriptVar( def_res, "" );
      }
      else {
        String      def_num       = (String) attrs.get( XmlTag.ATTR_NUM );
        String      def_element   = (String) attrs.get( XmlTag.ATTR_EL );
        String      def_name      = (String) attrs.get( XmlTag.ATTR_ATNAME );
        String      def_contains  = (String) attrs.get( XmlTag.ATTR_CONTAINS );

        int    number   = 1;
        String element  = null;
        String name     = null;
        String contains = null;
        String attr     = null;
        
        number = mValMgr.getValueInt(def_num, true);
        
        // Counting is 1-based: a num of 0 or any negative value is treated as 1, the first match.
        if (number <= 0) {
          number = 1;
        }
  
        element = mValMgr.getValue(def_element, true);      
        name = mValMgr.getValue(def_name, true);      
        contains = mValMgr.getValue(def_contains, true);      
        
        if (mHtmlExtractor == null){
          mHtmlExtractor = new HtmlExtractor(mHTTPResponse.getDoc());
        }
  
        attr = mHtmlExtractor.getElementNAttributeValue(number, element, name, contains);
        
        mVarMgr.setScriptVar( def_res, attr == null ? "" : attr );
      }      
          
      // No exception thrown so the return type must be ExitType.NORMAL.
      return result;
    }
  };

  private final transient CommandAttrValidationSpec [] mHGETELAttrSpecs =
    {
      new CommandAttrValidationSpec(XmlTag.ATTR_RES, true,
                                    CommandAttrValueSyntax.NAME, 
                                    VariableAccess.WRITE, 
                                    null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_NUM, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_INT, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_EL, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_ATNAME, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_ATVALUE, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_CONTAINS, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, null ),
      new CommandAttrValidationSpec(XmlTag.ATTR_SUBWS, false,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_CHAR, 
                                    null, null, null )
    };

  /**
   * Returns the content of the number-th element matching element, attribute name, attribute value
   * and contains. The resolved subws character is passed to getElementNContent with the other
   * filters, and a null result becomes an empty string.
   */
  private final transient CommandImplementation mCommandHGETEL = new CommandImplementation(mHGETELAttrSpecs) {
    public ExitType execute( XmlTokenBlock parmBlock ) throws InterruptedException {
      XmlToken      token = parmBlock.next();
      Hashtable      attrs = token.attributes();

      String   def_res       = (String) attrs.get( XmlTag.ATTR_RES );
      
      ExitType result   = ExitType.NORMAL;       

      if (mHTTPResponse == null) {
        // this is a error, no 'get' or 'post' completed yet
      
        mVarMgr.setScriptVar( def_res, "" );
      }
      else {
        String def_num       = (String) attrs.get( XmlTag.ATTR_NUM );
        String def_element   = (String) attrs.get( XmlTag.ATTR_EL );
        String def_name      = (String) attrs.get( XmlTag.ATTR_ATNAME );
        String def_value     = (String) attrs.get( XmlTag.ATTR_ATVALUE );
        String def_contains  = (String) attrs.get( XmlTag.ATTR_CONTAINS );
        String def_ws        = (String) attrs.get( XmlTag.ATTR_SUBWS );
  
        int    number  = 1;
        String element = null;
        String name    = null;
        String value   = null;
        String ws      = null;
        String result2  = null;
                
        number = mValMgr.getValueInt(def_num, true);
        
        // As in HGETATTR, a non-positive num selects the first match.
        if (number <= 0) {
          number = 1;
        }
  
        element = mValMgr.getValue(def_element, true);      
        name = mValMgr.getValue(def_name, true);      
        value = mValMgr.getValue(def_value, true);      
  
        String contains = mValMgr.getValue(def_contains, true);      
        ws = mValMgr.getValue(def_ws, true);
        
        if (mHtmlExtractor == null){
          mHtmlExtractor = new HtmlExtractor(mHTTPResponse.getDoc());
        }
  
        result2 = mHtmlExtractor.getElementNContent(number, element, name, value, contains, ws);
        
        mVarMgr.setScriptVar( def_res, result2 == null ? "" : result2 );
      }
      
      // No exception thrown so the return type must be ExitType.NORMAL.
      return result;
    }
  };

  private final transient CommandAttrValidationSpec [] mHSETFORMAttrSpecs =
    {
     new CommandAttrValidationSpec(XmlTag.ATTR_RES, true,
                                   CommandAttrValueSyntax.NAME, 
                                   VariableAccess.WRITE, 
                                   null, null ),
     new CommandAttrValidationSpec(XmlTag.ATTR_URL, false,
                                   CommandAttrValueSyntax.DEREFNAME_OR_LITERAL_URL, 
                                   null, null, null ),
     new CommandAttrValidationSpec(XmlTag.ATTR_NAME, false,
                                   CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                   null, null, null )
    };
  
  /**
   * Sets the form name and action URL by hand, without parsing a page. Only the attributes that
   * are present overwrite mFormEnv, so giving only url keeps the earlier form name. Only the
   * internal table changes, not the environment variables that HGETFORM publishes.
   */
  private final transient CommandImplementation mCommandHSETFORM = new CommandImplementation(mHSETFORMAttrSpecs){
    public ExitType execute( XmlTokenBlock parmBlock ) {
      XmlToken token = parmBlock.next();
      
      Hashtable      attrs = token.attributes();
      
      String def_res     = (String) attrs.get( XmlTag.ATTR_RES );
      String def_url     = (String) attrs.get( XmlTag.ATTR_URL );
      String def_name    = (String) attrs.get( XmlTag.ATTR_NAME );
      
      String url  = null;
      String name = null;
      
      if (def_url != null){
        url = mValMgr.getValue(def_url, true);
      }
      
      if (def_name != null){
        name = mValMgr.getValue(def_name, true);
      }
                
      if (def_url != null) {
          mFormEnv.put( XmlTag.PREDEF_EVAR__FORMACTIONURLINT.toString(), 
                        url );
      }

      if (def_name != null){
        mFormEnv.put( XmlTag.PREDEF_EVAR__FORMNAMEINT.toString(), 
                      name );
      }
      
      // Clear the result variable, there is no result.
      mVarMgr.setScriptVar(def_res, "");
      
      return ExitType.NORMAL;     
    }
  };
  
  private final transient CommandAttrValidationSpec [] mHGETFORMAttrSpecs =
    {
     new CommandAttrValidationSpec(XmlTag.ATTR_RES, true,
                                   CommandAttrValueSyntax.NAME, 
                                   VariableAccess.WRITE, 
                                   null, null ),
     new CommandAttrValidationSpec(XmlTag.ATTR_NAME, false,
                                   CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                   null, null, null )
    };
  
  /**
   * Parses the named form from the stored document with getForm, which receives mPostVars and
   * mFormEnv. On success the form name, action URL and method are copied into environment
   * variables and res becomes "1"; otherwise res is empty.
   */
  private final transient CommandImplementation mCommandHGETFORM = new CommandImplementation(mHGETFORMAttrSpecs){
    public ExitType execute( XmlTokenBlock parmBlock ) throws InterruptedException {
      boolean result_flag = false;
      String result = "";
      XmlToken      token = parmBlock.next();
      Hashtable      attrs = token.attributes();

      ExitType exit = ExitType.NORMAL;
     
      String def_res    = (String) attrs.get( XmlTag.ATTR_RES );
      
      if (mHTTPResponse == null ) {
        // A request hasn't been made
        mVarMgr.setScriptVar(def_res, result);
      }
      else {        
        String def_name    = (String) attrs.get( XmlTag.ATTR_NAME );
        String name = mValMgr.getValue(def_name, true);

        if ( mHtmlExtractor == null ) {
          mHtmlExtractor = new HtmlExtractor( mHTTPResponse.getDoc() );
        }
  
        result_flag = mHtmlExtractor.getForm( name, mPostVars, mFormEnv, false );
        
        if (result_flag) {
          // The form may have no name, in which case the variable is dropped.
          
          String formname  = (String) mFormEnv.get( XmlTag.PREDEF_EVAR__FORMNAMEINT.toString() );
          
          if ( formname != null ) {
            mVarMgr.setEnvVar( XmlTag.PREDEF_EVAR__FORMNAMEINT.toString(), formname );                         
          } else {
            mVarMgr.dropEnvVar( XmlTag.PREDEF_EVAR__FORMNAMEINT.toString() );
          }
          
  
          // Action URL and method are copied without a null check, exactly as they stand in
          // mFormEnv after getForm.
          mVarMgr.setEnvVar( XmlTag.PREDEF_EVAR__FORMACTIONURLINT.toString(), 
                             ( String ) mFormEnv.get( XmlTag.PREDEF_EVAR__FORMACTIONURLINT.toString() ) );
          mVarMgr.setEnvVar( XmlTag.PREDEF_EVAR__FORMMETHODINT.toString(), 
                             ( String ) mFormEnv.get( XmlTag.PREDEF_EVAR__FORMMETHODINT.toString() ) );
        }

        // When getForm fails, environment variables from any earlier form are left as they were.
        mVarMgr.setScriptVar( def_res, result_flag ? "1" : "" );
      }
      
      return exit;
    }
  };
  
  /**
   * Takes no attributes (null spec list) but still consumes its token. Besides the form and post
   * variables it discards the stored response and extractor, so document commands then behave as
   * if no request had been made. Pending headers in mHeadersTable are kept.
   */
  private final transient CommandImplementation mCommandHDROPFORM = new CommandImplementation(null){
    public ExitType execute( XmlTokenBlock parmBlock ) {
      parmBlock.next();

      clearFormPostEnvironment();
      
      return ExitType.NORMAL;
    }
  };

  /**
   * Shared by HISPOST, HGETPOST and HDROPPOST: a result variable plus the name of the post
   * variable to act on.
   */
  private final transient CommandAttrValidationSpec [] mPostVarsAttrSpecs =
    {
     new CommandAttrValidationSpec(XmlTag.ATTR_RES, true, 
                                   CommandAttrValueSyntax.NAME,
                                   VariableAccess.WRITE, 
                                   null, null ),
     new CommandAttrValidationSpec(XmlTag.ATTR_VAR, true, 
                                   CommandAttrValueSyntax.DEREFNAME_OR_LITERAL,
                                   null, null, null )
    };
  
  /**
   * Writes "1" if the resolved name is a key in mPostVars and "0" otherwise.
   */
  private final transient CommandImplementation mCommandHISPOST = new CommandImplementation(mPostVarsAttrSpecs){
    public ExitType execute( XmlTokenBlock parmBlock ) {
      XmlToken token = parmBlock.next();
      
      XmlToken      subToken = token;
      Hashtable    attrs = subToken.attributes();
      
      String def_res = (String) attrs.get( XmlTag.ATTR_RES );
      String def_var = (String) attrs.get( XmlTag.ATTR_VAR );
      String varName = mValMgr.getValue(def_var, true);
            
      String resultValue = mPostVars.containsKey(varName) ? "1" : "0";
      
      mVarMgr.setScriptVar(def_res, resultValue);
      
      return ExitType.NORMAL;   
    }
  };
  
  private final transient CommandAttrValidationSpec [] mHSETPOSTAttrSpecs =
    {
     new CommandAttrValidationSpec(XmlTag.ATTR_VAR, true,
                                   CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                   null, null, null ),
     new CommandAttrValidationSpec(XmlTag.ATTR_VALUE, true,
                                   CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                   null, null, null )
    };
  
  /**
   * Adds or replaces one post variable after resolving both the name and the value attributes.
   */
  private final transient CommandImplementation mCommandHSETPOST = new CommandImplementation(mHSETPOSTAttrSpecs){
    public ExitType execute( XmlTokenBlock parmBlock ) {
      XmlToken token = parmBlock.next();
      
      XmlToken      subToken = token;
      Hashtable      attrs = subToken.attributes();
      String def_var    = (String) attrs.get( XmlTag.ATTR_VAR );
      String def_value  = (String) attrs.get( XmlTag.ATTR_VALUE );      
            
      String var_name = mValMgr.getValue(def_var, true);
      String var_value = mValMgr.getValue(def_value, true);
      
      // Replaces any earlier value for the same name. The pair stays until HDROPPOST, HDROPFORM or
      // a request accepted by doHttpOperation removes it.
      mPostVars.put(var_name, var_value);
      
      return ExitType.NORMAL;   
    }
  };
  
  /**
   * Reads one post variable. A missing name gives an empty string, the same result as a variable
   * set to empty.
   */
  private final transient CommandImplementation mCommandHGETPOST = new CommandImplementation(mPostVarsAttrSpecs){
    public ExitType execute( XmlTokenBlock parmBlock ) {
      XmlToken token = parmBlock.next();
      
      XmlToken      subToken = token;
      Hashtable      attrs = subToken.attributes();    
      String def_res = (String) attrs.get( XmlTag.ATTR_RES );
      String def_var = (String) attrs.get( XmlTag.ATTR_VAR );
      String name    = mValMgr.getValue(def_var, true);      

      String resultValue = (String)mPostVars.get(name);
    
      mVarMgr.setScriptVar(def_res, resultValue == null ? "" : resultValue );
      
      return ExitType.NORMAL;   
    }
  };
  
  /**
   * Serializes every post variable as name=value followed by '&', including after the last pair,
   * with no URL encoding, in whatever order keys() yields. Example: a=1 and b=2 may give
   * "a=1&b=2&"; no variables give an empty string.
   */
  private final transient CommandImplementation mCommandHGETPOSTVARSSTR = new CommandImplementation(mRESAttrSpecs) {

    public ExitType execute( XmlTokenBlock parmBlock ) {
      XmlToken eToken = parmBlock.next();
    
      Hashtable attrs = eToken.attributes();
      String def_res = (String) attrs.get( XmlTag.ATTR_RES );
      StringBuffer buffer = new StringBuffer();
      Enumeration keys = mPostVars.keys();
      String key = null;
      String postValue = null;
      while ( keys.hasMoreElements() ) {
        key = ( String ) keys.nextElement();
        postValue = ( String ) mPostVars.get( key );
        buffer.append( key ).append( "=" ).append( postValue ).append( "&" );
      }
      String res = buffer.toString();
      
      mVarMgr.setScriptVar( def_res, res == null ? "" : res );
      
      // No exception thrown so the return type must be ExitType.NORMAL.
      return ExitType.NORMAL;
    }
  };

  private final transient CommandAttrValidationSpec [] mHSETPOSTVARSFROMSTRAttrSpecs =
    {
      new CommandAttrValidationSpec(XmlTag.ATTR_VALUE, true,
                                    CommandAttrValueSyntax.DEREFNAME_OR_LITERAL, 
                                    null, null, null )
    };

  /**
   * Parses a string like the one HGETPOSTVARSSTR produces back into mPostVars. Entries are added
   * or overwritten without clearing the rest, and no decoding is applied.
   */
  private final transient CommandImplementation mCommandHSETPOSTVARSFROMSTR = new CommandImplementation(mHSETPOSTVARSFROMSTRAttrSpecs) {

    public ExitType execute( XmlTokenBlock parmBlock ) {
      XmlToken  eToken  = parmBlock.next();
      Hashtable attrs = eToken.attributes();
    
      String def_value = (String) attrs.get( XmlTag.ATTR_VALUE );
    
      String valueStr = mValMgr.getValue(def_value, true);    
      StringBuffer name = new StringBuffer(10);
      StringBuffer value = new StringBuffer(10);
      
      // A single left-to-right pass with no lookahead; inName decides which buffer each ordinary
      // character goes to.
      int len = valueStr.length();
      char ch;
      boolean inName = true;
      for (int i = 0; i  < len; i++) {
        ch =  valueStr.charAt(i);
        
        ///////////////////////////////////////////////////////////////////////
        // Name/value pairs are separated by '&', a name from its value
        // by '='.
        ///////////////////////////////////////////////////////////////////////
        
        if ('=' == ch) {
          // Once in the value part, further '=' characters are dropped rather than kept, so
          // "x=a=b" stores x as "ab".
          inName = false;
        } else if ('&'==ch) {
        	// Insert the NVP as row into the table.

        	mPostVars.put ( name.toString(), value.toString () );

        	// The buffers are reset in place for the next pair. A name with no '=', as in "a&", is
        	// stored with an empty value, and an empty name before '&' is stored as well.
        	name.delete(0, name.length());
        	value.delete(0, value.length());
        	inName = true;
       
        } else if (inName) {
            name.append(ch);
          } else {
            value.append(ch);
          }
        }  
      
      // If variable exists then we have a dangling NVP
      // that must be written too.
      if (name.length() > 0) {
        // Save the current NVP.
      	mPostVars.put ( name.toString(), value.toString () );
      }
    
     // Example: "a=1&b=2" stores a=1 at the '&' and b=2 in the trailing step above. A trailing
     // pair with an empty name, as in "a=1&=v", is not stored.
     return ExitType.NORMAL;
   }
  };

  /**
   * Removes one post variable. It writes "1" if the variable was present and "0" if not, so
   * scripts can tell a real removal from a no-op.
   */
  private final transient CommandImplementation mCommandHDROPPOST = new CommandImplementation(mPostVarsAttrSpecs) {

    public ExitType execute( XmlTokenBlock parmBlock ) {
      XmlToken token = parmBlock.next();
      
      XmlToken  subToken = token;
      Hashtable attrs = subToken.attributes();    
      String    def_res = (String) attrs.get( XmlTag.ATTR_RES );
      String    def_var = (String) attrs.get( XmlTag.ATTR_VAR );
      String name = mValMgr.getValue(def_var, true);      
      String res = null;    
      
      // Drop the post variable.
      res = (String) mPostVars.remove(name);
            
      mVarMgr.setScriptVar(def_res, res == null ? "0" : "1" );
        
      return ExitType.NORMAL;
    }
  };

  /**
   * Reports the action URL the next HPOST would use, as set by HSETFORM or HGETFORM, or an empty
   * string when none is set.
   */
  private final transient CommandImplementation mCommandHGETPOSTURL = new CommandImplementation(mRESAttrSpecs) {

    public ExitType execute( XmlTokenBlock parmBlock ) {
      String result = null;       // Resultant value
      XmlToken token = parmBlock.next();
    
      Hashtable attrs = token.attributes();
      String def_res = (String) attrs.get( XmlTag.ATTR_RES );
    
      // Only the FORMACTIONURLINT value is returned.
      result = (String)mFormEnv.get(XmlTag.PREDEF_EVAR__FORMACTIONURLINT.toString());
    
      mVarMgr.setScriptVar(def_res, result == null ? "" : result );
    
      return ExitType.NORMAL;
    }
  };

  /**
   * Trace output for doHttpOperation, taken from the TraceLogger singleton in the constructor.
   */
  private final TraceLogger         mLogger;

  public CommandGroupHttp( CommandInterface commandIf, InterpreterEventInterface runtime, 
                          VariableManager varMgr, CommandAttrValueManager valueMgr) {
    super(commandIf, runtime, varMgr, valueMgr );
    mLogger = TraceLogger.instance();
    // mCommandMap is inherited. Field initializers run before this constructor body, so every
    // command object already exists when it is registered. The static state is not reset here, so
    // a new group continues with any earlier response and form.
    mCommandMap = new Hashtable();
    
    mCommandMap.put( XmlTag.TAG_HGET, mCommandHGET );
    mCommandMap.put( XmlTag.TAG_HPOST, mCommandHPOST );
    mCommandMap.put( XmlTag.TAG_HSETHEADER, mCommandHSETHEADER );
    mCommandMap.put( XmlTag.TAG_HHEADER, mCommandHHEADER );
    mCommandMap.put( XmlTag.TAG_HDOCSIZE, mCommandHDOCSIZE );
    mCommandMap.put( XmlTag.TAG_HDOC, mCommandHDOC );
    mCommandMap.put( XmlTag.TAG_HCNTELAT, mCommandHCNTELAT );
    mCommandMap.put( XmlTag.TAG_HGETATTR, mCommandHGETATTR );
    mCommandMap.put( XmlTag.TAG_HGETEL, mCommandHGETEL );
    mCommandMap.put( XmlTag.TAG_HSETFORM, mCommandHSETFORM );
    mCommandMap.put( XmlTag.TAG_HGETFORM, mCommandHGETFORM );
    mCommandMap.put( XmlTag.TAG_HDROPFORM, mCommandHDROPFORM );
    mCommandMap.put( XmlTag.TAG_HISPOST, mCommandHISPOST );
    mCommandMap.put( XmlTag.TAG_HSETPOST, mCommandHSETPOST );
    mCommandMap.put( XmlTag.TAG_HGETPOST, mCommandHGETPOST );
    mCommandMap.put( XmlTag.TAG_HGETPOSTVARSSTR, mCommandHGETPOSTVARSSTR );
    mCommandMap.put( XmlTag.TAG_HSETPOSTVARSFROMSTR, mCommandHSETPOSTVARSFROMSTR );
    mCommandMap.put( XmlTag.TAG_HDROPPOST, mCommandHDROPPOST );
    mCommandMap.put( XmlTag.TAG_HGETPOSTURL, mCommandHGETPOSTURL );
}
    
  // Resets the form, post variables and the last response.
  final void clearFormPostEnvironment() 
  {
    // mHTTPResponse is nulled here, so doHttpOperation must call this before storing a new
    // response, not after. mHeadersTable is not touched.
    mFormEnv.clear();
    mPostVars.clear();
    mHTTPResponse = null;
    mHtmlExtractor = null;
  }
  
  
  /**
   * Performs the GET or POST for an HGET or HPOST token. It writes the result code to res and,
   * when asked, an SSL error code to sslerror. On an accepted status it replaces the stored
   * response.
   */
  final void doHttpOperation( XmlToken token )
  {
    Hashtable attrs = token.attributes();
    // The tag decides the verb: any tag other than TAG_HGET is handled as a POST.
    boolean isGet = token.tag() == XmlTag.TAG_HGET;
    int ret = 0;
    
    String def_res        = (String) attrs.get( XmlTag.ATTR_RES );
        
    String def_url        = isGet ? (String) attrs.get( XmlTag.ATTR_URL ) : null;
    String def_ref        = (String) attrs.get( XmlTag.ATTR_REF );
    String def_uas        = (String) attrs.get( XmlTag.ATTR_UAS );
    String def_auth       = (String) attrs.get( XmlTag.ATTR_AUTH );
    String def_user       = (String) attrs.get( XmlTag.ATTR_USER );
    String def_pass       = (String) attrs.get( XmlTag.ATTR_PASS );
    String def_obey302    = (String) attrs.get( XmlTag.ATTR_OBEY302 );
    String def_checkcert  = (String) attrs.get( XmlTag.ATTR_CHECKCERT );
    String def_timeout    = (String) attrs.get( XmlTag.ATTR_TIMEOUT );
    String def_uncomment  = (String) attrs.get( XmlTag.ATTR_UNCOMMENT );
    String def_ssl_error  = (String) attrs.get( XmlTag.ATTR_SSLERROR );
    
    String url      = ""; 
    String ref      = "";
    String uas      = "";
    boolean auth    = false;
    String user     = "";
    String pass     = "";
    boolean obey302 = false;
    boolean checkcert = false;
    int timeout = 0;
    boolean uncomment = false;
    
    /**
     * A GET takes its URL from the url attribute. A POST goes to the
     * stored form action URL and sends the stored post variables.
     */
    if ( isGet ) {
      url = mValMgr.getValue(def_url, true); 
    } else {
      url = ( String ) mFormEnv.get( XmlTag.PREDEF_EVAR__FORMACTIONURLINT.toString() );
      // The POST target is also published as the LOGINURLINT environment variable before the
      // request is sent.
      mVarMgr.setEnvVar(XmlTag.PREDEF_EVAR__LOGINURLINT.toString(), url);
    }
    
    ref      = mValMgr.getValue(def_ref,      true);      
    uas      = mValMgr.getValue(def_uas,      true);     
    auth     = mValMgr.getValueBoolean(def_auth, true);
    user     = mValMgr.getValue(def_user,     true);    
    pass     = mValMgr.getValue(def_pass,     true);    
    obey302  = mValMgr.getValueBoolean(def_obey302, true);
    checkcert = mValMgr.getValueBoolean(def_checkcert, true);
    timeout  = mValMgr.getValueInt(def_timeout,    true);
    uncomment = mValMgr.getValueBoolean(def_uncomment, true);
    // Every attribute is resolved before the network call. The manager is read again afterwards
    // for its SSL state and response data.
    HTTPManager manager = mCmdInterface.getHttpManager();
        
    try {
               if (isGet){
            ret = manager.GetUrl( url, 
                        user, 
                        pass, 
                        uas, 
                        ref, 
                        timeout, 
                        auth, 
                        obey302, 
                        checkcert,
                        false,
                        mHeadersTable);
      } else {
          // Sends the current mPostVars and pending mHeadersTable with the same options that
          // GetUrl receives.
          ret = manager.PostUrl( url, 
                           user, 
                           pass, 
                           uas, 
                           ref, 
                           timeout, 
                           auth, 
                           obey302, 
                           checkcert, 
                           false, 
                           mPostVars, 
                           mHeadersTable);

          // Only an exact 200 on a POST marks the interpreter operation complete; a GET, a
          // redirect or any other 2xx status does not.
          if (ret == 200) {
            mLogger.writeInfoTrace("XCO", "doHttpOperation() - Setting operation completed normally.");
            Interpreter.instance().setCompleteOperation(true);
          }
      }
    } catch ( TimeoutException e ) {
      // Timeouts and HTTPSSLException leave ret at 0, and the other caught failures set -1. Both
      // values fail the acceptance test below, so the previous response stays.
      ret = 0;
      mLogger.writeErrorTrace(e, "XCO", "doHttpOperation() - Timeout exception during HTTP operation: ");
    } catch ( DefaultHTTPException e ) {
      ret = -1;
      mLogger.writeErrorTrace(e, "XCO", "doHttpOperation() - DefaultHTTPException during HTTP operation:");
    } catch ( HTTPSSLException e ) {
      ret = 0;
      mLogger.writeErrorTrace(e, "XCO", "doHttpOperation() - HTTPSSLException during HTTP operation:");
    } catch ( RequestInProgressException e ) {
      ret = -1;
      mLogger.writeErrorTrace(e, "XCO", "doHttpOperation() - RequestInProgressException during HTTP operation:");
    } catch ( InitializeException e ) {
      ret = -1;
      mLogger.writeErrorTrace(e, "XCO", "doHttpOperation() - InitializeException during HTTP operation:");
    } catch ( IOException e ) {
      ret = -1;
      mLogger.writeErrorTrace(e, "XCO", "doHttpOperation() - IOException during HTTP operation:");
    } catch ( RuntimeException e ) {
      ret = -1;
      mLogger.writeErrorTrace(e, "XCO", "doHttpOperation() - RuntimeException during HTTP operation:");
    }
    catch ( NonWiFiBearerNotSupportedException e ) {
      ret = -1;
      mLogger.writeErrorTrace(e, "XCO", "doHttpOperation() - NonWiFiBearerNotSupportedException during HTTP operation:");
    }
    catch ( HTTPException e ) {
      // Any HTTPException not matched by the catches above also gives -1.
      ret = -1;
      mLogger.writeErrorTrace(e, "XCO", "doHttpOperation() - HTTPException during HTTP operation:");
    }
    
    // Computed whenever sslerror is given, even after a successful request, from the manager's
    // getSSLFailureCause() and getHostVerified().
    if (def_ssl_error != null) {
      mLogger.writeInfoTrace("XCO", "doHttpOperation() - sslerror code entered");
      Throwable sslFailureCause = manager.getSSLFailureCause();
      boolean hostVerified = manager.getHostVerified();
      int sslErrorCode = 0;

      // Resulting codes: 296 for an expired certificate; 298 for other SSLExceptions, or for a
      // cause that is not an IOException when the host is unverified; 297 for other IOExceptions;
      // 295 for any remaining cause, or for an unverified host with no cause; 0 when there is no
      // cause and the host was verified.
      if(sslFailureCause != null) {
        // SSLException must be tested before IOException because it is a subclass of it; otherwise
        // SSL failures would map to 297. CertificateExpiredException is a CertificateException,
        // not an IOException.
        if(sslFailureCause instanceof CertificateExpiredException) {
          // certificate expired
          sslErrorCode = 296;
        } else if(sslFailureCause instanceof SSLException) {
          // server could not be verified
          sslErrorCode = 298;
        } else if(sslFailureCause instanceof IOException) {
          // general SSL error
          sslErrorCode = 297;
        } else {
          if(!hostVerified) {
            sslErrorCode = 298;
          }
        }
      }

      // Any other failure cause, or an unverified host, is reported as a
      // host mismatch.
      if(sslErrorCode == 0 && (sslFailureCause != null || !hostVerified)) {
        sslErrorCode = 295;
      }

      mVarMgr.setScriptVar(def_ssl_error, sslErrorCode);
      mLogger.writeInfoTrace("XCO", "doHttpOperation() - sslerror code exiting, sslerror = " + sslErrorCode);
    }

    // res gets the value returned by GetUrl or PostUrl, or the 0 or -1 set by a catch above.
    mVarMgr.setScriptVar( def_res, ret );

    // http headers apply to a single request only, so they are always
    // reset after an http get/post
    mHeadersTable.clear();

    // Example: 200 or 302 is accepted, while 404, 0 and -1 are not. Acceptance first wipes form,
    // post variables and extractor, then reads httpResponseData(), since the clear would null it
    // again. A rejected POST keeps its variables for a retry.
    if (ret != 0 && ret != -1 && ret < 400) {
        clearFormPostEnvironment();
        mHTTPResponse = manager.httpResponseData();
        
        // putDoc rewrites the stored document from its own text with the flag set. Because the
        // extractor was just cleared, later element and form commands parse the rewritten text.
        if (uncomment) {
            // we need to uncomment the string
          mHTTPResponse.putDoc(mHTTPResponse.getDoc(),true);
        }    
    }
  }

}
