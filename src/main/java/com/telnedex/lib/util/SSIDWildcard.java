package com.telnedex.lib.util;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * SSID Wildcard Parser
 *
 * <b>Wildcard Format</b>
 * !<Logical fragment wildcard:e.g. "Net.*.com"><Character wildcard, optional:"*">~
 *
 * <b>Wildcard Semantics</b>
 * All fragments are logically separated (by a period character) from one another. The first and last fragments are special in that they all must be anchored to respective beginning and end of a searched string where they must match an exact sequence or where they will be ignored if a final asterisk wildcard is appended after the trailing wildcard terminator. All character and fragment wildcards can be used in any combination or position in a logical fragment.
 * Supported Wildcards:
 *		Logical Fragments Wildcard: '.' - dot/period character
 *		Character Wildcard:			'*' - asterisk
 * Sample Wildcards and their matches:
 *		!Net*~ 						=> {"Net","NetFree","NetPaid"}
 *		!Net~						=> {"Net"}
 *		!Net*Terms~ 				=> {"NetTerms", "NetTermsOfService"}
 *		!Net*Service~ 				=> {"NetService", "NetTermsOfService", "NetServices"}
 *		!Net.offers.com~ 			=> {"Net.offers.com"}
 *		!Net.offers.*.com~ 			=> {"Net.offers.Motion.com"}
 *		!Net.offers.*.*~ 			=> {"Net.offers.Motion.com", "Net.offers.AnythingAtAll"}
 *		!Net*.offers.*.*~			=> {"Net.offers.Motion.com", "NetFree.offers.Search.com"}
 * Additional Considerations:
 *		* If the pattern does not start with '!' and end with '~', it is compared literally against the SSID.
 *		* Wildcard characters can be escaped (e.g. "\*").
 *		* Should work with all SSID lengths.
 */
public final class SSIDWildcard
{
    private static final char CHAR_WCSTART = '!';
    private static final char CHAR_WCEND = '~';
    private static final char CHAR_DOT = '.';
    private static final char CHAR_STAR = '*';
    private static final char CHAR_ESCAPE = '\\';

	/**
	 * A null or empty pattern throws from charAt(0). "!~" matches only the empty SSID.
	 */
	public static boolean matches( String ssid, String wcPattern )
	{
		boolean ret = false;

	    // Both markers are required, so "!abc" or "abc~" is compared literally.
	    if( (wcPattern.charAt( 0 ) == CHAR_WCSTART) && (wcPattern.charAt( wcPattern.length() - 1 ) == CHAR_WCEND) )
	    {
			char lastPatternChar = 0;
			StringBuffer pattern = new StringBuffer();
			StringBuffer ssidBuffer = new StringBuffer();
			
			pattern.append( wcPattern );
			ssidBuffer.append( ssid );
			
			int originalSize;
			
			// Delimiters that are not part of fragments and need to be matched
			Stack<Character> delimStack = new Stack<Character>();
			
			int temp;
			boolean firstStarFound = false;
			int fragOffset;
			// Starts just past the leading '!'.
			int i = 1;
			
			// SSID characters matched so far, counted from the start before the first star and
			// from the end after it.
			int ssidMatchedOffset = 0;
			
			while( (pattern.charAt( i ) != CHAR_WCEND) )
			{
				char c = pattern.charAt( i );
				
				if( c == CHAR_DOT )
				{
					// Just push the dots on the stack,
					// they'll get compared later
					delimStack.push( Character.valueOf( c ) );
					i++;
					lastPatternChar = c;
				}
				// Keep track of the first star sequence,
				// don't modify the pattern as we still
				// need it...
				else if( c== CHAR_STAR )
				{
					if( !firstStarFound )
					{
						// Reverse buffers so we don't have to
						// muck with character manipulations
						firstStarFound = true;
						
						originalSize = pattern.length(); // to remember the current length of the original pattern
						
						// We get the position at which we're currently at and chop off whatever
						// is before the wildcard.
						pattern = pattern.reverse().delete( originalSize - (i + 1), originalSize );
						
						// must keep the trailing wildcard terminator around too
						pattern.append( CHAR_WCEND );
						
						// Reversing moved each escape char behind the char it escapes,
						// so move it back in front of that char
						int length = pattern.length();
						
						// Each delete is paired with an insert, so the length read before the loop
						// stays valid.
						for( int z = 0 ; z < length ; z++ )
						{
							if( pattern.charAt( z ) == CHAR_ESCAPE )
							{
								pattern.deleteCharAt( z );
								pattern.insert( z-1, CHAR_ESCAPE );
							}
						}
						
						// this is the only value that is important to set the remaining SSID length properly
						// - temp is not that important for the first fragment since it doesn't matter where
						//   we start matching for the first fragment
						temp = ssidBuffer.length();
						
						// Reverses the SSID and drops the prefix already matched. For example,
						// "NetTermsOfService" with 3 matched becomes "ecivreSsmreTfO".
						ssidBuffer = ssidBuffer.reverse().delete( temp - ssidMatchedOffset, temp );

                        // Delimiters left just before the star add nothing to it, so the star
                        // takes their place at the bottom of the stack.
                        delimStack.clear();
                        delimStack.push( Character.valueOf( c ) );
                        // Index 0 of the rewritten pattern is now '~', so scanning restarts at 1.
                        i = 1;
						
						ssidMatchedOffset = 0;
					}
					else
					{
						// Just push it on the stack
						// as it will be dealt with
						// later...
						delimStack.push( Character.valueOf( c ) );
						// Later stars only go on the stack for popAndMatch.
						i++;	// move forward until we run out of fragments
					}
					
					lastPatternChar = c;
				}
				else
				{
				    StringBuffer fragment = new StringBuffer();

					while( true )
				    {
				        // Escape characters are consumed and never added to the fragment. A
				        // delimiter right after one is kept as a literal.
				        c = pattern.charAt( i );

				        // Break out if we found a delimiter
				        // and it wasn't escaped. All escapes
				        // will be removed.
				        if( ((c == CHAR_STAR) || (c == CHAR_DOT) || (c == CHAR_WCEND)) && (lastPatternChar != CHAR_ESCAPE) )
				        {
				            break;
				        }
				        else if( c != CHAR_ESCAPE )
				        {
				            i++;
				            fragment.append( c );
				            lastPatternChar = c;
				        }
				        else
				        {
				            i++;
				            lastPatternChar = c;
				        }
				    }

					// We must pop off delim characters until
					// we find a fragment that matches
					if( (fragOffset = popAndMatch( fragment.toString(), ssidBuffer.toString(), delimStack, ssidMatchedOffset, firstStarFound )) < 0 )
					{
						// If this fragment has no acceptable position, the whole pattern fails.
						return false;
					}

					// Moves past the gap and the fragment. For example, "offers" found one
					// character after offset 3 gives 3 + 6 + 1 = 10.
					ssidMatchedOffset += fragment.length() + fragOffset;					
				}
			}

			// Match the remaining delimiters against
			// the rest of the SSID
			if( delimStack.empty() )
			{
				// With no delimiters left, the SSID must be used up exactly. "!Net~" against
				// "NetFree" stops at 3 of 7 characters and fails.
				if( ssidMatchedOffset == ssid.length() )
				{
					ret = true;
				}
			}
			else if( popAndMatch( null, ssidBuffer.toString(), delimStack, ssidMatchedOffset, firstStarFound ) >= 0 )
			{
				ret = true;
			}
			
			// Just remove all fragments
			if( firstStarFound )
			{
				// With a star present, leftover delimiters are dropped, so the result depends on
				// ret alone.
				delimStack.clear();
			}
			
			// check whether we're legal now...
			return ret && delimStack.empty();

	    }
		else
		{
			// Not a wildcard pattern, compare literally
		    return ssid.equals( wcPattern );
		}
	}
	
	// Returns -1 if we couldn't resolve the match or the offset (>=0) where it matched
	private static int popAndMatch( String fragment, String ssidBuffer, Stack<Character> delimStack, int ssidMatchedOffset, boolean pastFirstFrag )
	{
	    int ret = 0;
	    int offsetFound;
	    char peeky = 0;
	    int num_dots = 0;

	    if( pastFirstFrag )
	    {
	        // Don't peek, just pop as we're looking at the char before
	        // the first star
	        if( delimStack.size() > 1 )
	        {
	            peeky = delimStack.pop().charValue();
	        }
	    }
	    else
	    {
	        try
	        {
    	        peeky = delimStack.pop().charValue();
	        }
	        catch( EmptyStackException ese )
	        {
	            // no delimiter precedes this fragment
	            peeky = 0;
	        }
	    }

		// If a fragment was not specified,
		// assume that the rest of the string matches this logical fragment
	    if( fragment == null )
	    {
	        // A null fragment stands for the rest of the buffer, so on success ret becomes the
	        // remaining length.
	        offsetFound = ssidBuffer.length();

	        if( peeky == CHAR_DOT )
	        {
	            // We need to later make sure that:
	            // (ssid.length - matched) == 0 || 1
	            num_dots++;
	        }
	        // else just go to match...
	    }
	    else
	    {
			offsetFound = ssidBuffer.indexOf( fragment, ssidMatchedOffset );
	    }
	    
	    ret = offsetFound - ssidMatchedOffset;
	    
	    if( offsetFound < 0 )
		{
			ret = -1;
		}
	    else
	    {
	        int num_delims = delimStack.size();
	        
	        // Leaves the first star on the stack. Together with the size check above, this means
	        // the stack never empties once past the first star, and matches clears it at the end.
	        // The rest of the SSID (no fragment) lies on that star's side, so it counts there.
	        if( pastFirstFrag && fragment != null )
	        {
	            num_delims--;
	        }
	        
	        for( int j = 0 ; j < num_delims ; j++ )
	        {
	            char del = (delimStack.pop()).charValue();
	            
	            // A star sets num_dots to -(num_delims + 1). That stays negative even if every
	            // other popped delimiter is a dot, so the limits below are skipped.
	            if( del == CHAR_DOT )
	            {
	                num_dots++;
	            }
	            else if( del == CHAR_STAR )
	            {
	                // A star among the delimiters lets the fragment
	                // start anywhere, so the dot count no longer applies
	                num_dots = 0 - (num_delims + 1);
	            }
	        }
	        
	        // Only dots were skipped: the fragment may start
	        // at most that many characters further on
	        if( num_dots > 0 && peeky != CHAR_STAR )
	        {
	            // For example, with two dots before a fragment, one is popped as peeky and the
	            // other counted, so the fragment may start 0 or 1 characters past the offset.
	            if( ret > num_dots )
	            {
	                ret = -1;
	            }
	        }
	        else if( peeky == CHAR_DOT && num_dots == 0 )
	        {
                // We need to later make sure that:
	            // (ssid.length - matched) == 0 || 1
	            if( (ret != 0) && (ret != 1) )
	            {
	                // A single dot lets the fragment start 0 or 1 characters on, whatever that
	                // character is: "!Net.com~" accepts both "Net.com" and "Netcom".
	                ret = -1;
	            }
	        }
	        else if( peeky != CHAR_STAR && num_dots == 0 )
	        {
                // This is a subfragment of (some) sort...
	            // must start at the beginning of this delim
	            // fragment

	            if( (fragment != null) && (ret != 0) )
	            {
	                // Without a star before it, the fragment must start exactly at the matched
	                // offset. This anchors the first fragment at the SSID's start and, in reversed
	                // form, the last one at its end, so "!Net*Service~" accepts
	                // "NetTermsOfService" but rejects "NetServiceX".
	                ret = -1;
	            }
	        }
	    }

	    return ret;
	}
}
