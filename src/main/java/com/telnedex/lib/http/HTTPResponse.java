/*
 * Holds one HTTP response: status code, text body, binary body and a header table keyed by exact
 * header-name strings. It is filled through the put methods, read back through the getters and
 * reset for reuse by clear. removeComment strips comment markers from the text body, either
 * directly or through putDoc with filter set.
 */
package com.telnedex.lib.http;

import com.telnedex.lib.util.TraceLogger;

import java.util.Hashtable;

public class HTTPResponse
{
	protected String mDoc;
	protected byte[] mRespBodyBinary;
	protected int mCode;
	protected Hashtable mResponseHeaders;
	
	protected HTTPResponse()
	{
		mDoc = null;
		mRespBodyBinary = null;
		mCode = 0;
        mResponseHeaders = new Hashtable();
	}

	public void clear()
	{
        mDoc = null;
		mRespBodyBinary = null;
		mResponseHeaders.clear();
        mCode = 0;
	}
	
	public int getCode()
	{
		return mCode;
	}

	public String getDoc()
	{
		return mDoc;
	}

	public byte[] getDocBinary()
	{
		return mRespBodyBinary;
	}
	
	public int getDocSize()
	{
		// A text body must have been stored first; with mDoc null this throws
		// NullPointerException.
		return mDoc.length();
	}
	
	public String getHeader(String hdr)
	{
		return (String)mResponseHeaders.get(hdr);
	}
	
	public Hashtable getHeaders()
	{
		// Hashtable.clone is a shallow copy, so callers can add or remove entries without changing
		// this response's headers.
		Hashtable ht = (Hashtable)mResponseHeaders.clone();
		
		return ht;
	}
	
	public void putCode(int code)
	{
		mCode = code;
	}
	
	public boolean putDoc(String str)
	{
		mDoc = str;
		
		return true;
	}
	
	public boolean putDoc(String str, boolean filter)
	{
		putDoc(str);
		if (filter)
        {
            removeComment();
        }
		return true;
	}

	public boolean putDocBinary(byte[] than)
	{
		mRespBodyBinary = than;
		
		return true;
	}
	
	public boolean putHeader(String hdr, String value)
	{
		// Returns true only when hdr had no earlier value; a repeat replaces the old value and
		// returns false.
		return (mResponseHeaders.put(hdr, value)==null);
	}
	
	// Strips the comment markers from the document, keeping the text between them.
	public synchronized boolean removeComment()
    {
        boolean bChanged = false;

        if (null != mDoc)
        {
	        int beginindex = 0;
	        int foundindex;
	        do 
	        {
	        	foundindex = mDoc.indexOf("<!--", beginindex);
	            if (foundindex >= 0)
	            {
	            	int endindex = mDoc.indexOf("-->", foundindex + 4);
	                if (endindex >= 0)
	                {
	                    bChanged = true;

		            	mDoc = mDoc.substring(0, foundindex) + 
							mDoc.substring(foundindex + 4, endindex) + 
							mDoc.substring(endindex + 3);
	                    // Removing the four-char opener shifts the later text left by 4, so
	                    // endindex - 4 is where the text after the closer now starts; "a<!--b-->c"
	                    // gives found 1 and end 6, becomes "abc", and the search resumes at 2, the
	                    // 'c'.
	                    beginindex = endindex - 4;
					} 
	                else
	                {
	                    // Unterminated comment: nothing more can be removed.
	                    break;
	                }
	            }
	        } 
	        while (foundindex >= 0);
	        TraceLogger.instance().writeInfoTrace("HTP", "removeComment: comment removed =  " + bChanged);
	     }
        return bChanged;
    }
}
