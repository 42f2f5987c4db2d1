package com.telnedex.lib.util;

public class StringUtils
{
	/*
	 * Returns the index of the first character at or after offset that is not
	 * one of searchChars, or -1 if there is none.
	 */
	public static int findFirstNotOf(char[] searchChars, String string, int offset) 
	{		
		// An offset at or past the end gives -1, and a negative offset throws from charAt. With an
		// empty searchChars, any in-range offset is returned unchanged.
		for (int i = offset; i < string.length(); i++) 
		{
			char c = string.charAt(i);
			boolean reject = false;
			
			for (int j = 0; j < searchChars.length; j++) 
			{
				if (c == searchChars[j]) 
				{
					reject = true;
					break;
				}
			}
			
			if (!reject) 
			{
				return i;
			}
		}
		return -1;
	}
	
	/*
	 * Returns the index of the first character at or after offset that is
	 * one of searchChars, or -1 if there is none.
	 */
	public static int findFirstOf(char[] searchChars, String string, int offset) 
	{		
		// With an empty searchChars nothing is found and -1 is returned.
		for (int i = offset; i < string.length(); i++) 
		{
			char c = string.charAt(i);
			boolean found = false;
			
			for (int j = 0; j < searchChars.length; j++) 
			{
				if (c == searchChars[j]) 
				{
					found = true;
					break;
				}
			}
			
			if (found) 
			{
				return i;
			}
		}
		return -1;
	}
}
