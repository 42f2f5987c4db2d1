package com.telnedex.pal.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This is a utility class which contains a set of utility
 * functions that can be handy during development.
 * If any new utility function is to be implemented then it can be added 
 * to this class instead of creating a new utility class.
 *
 */
public final class Misc
{	
	
	/**
	* Internal Utility to build a hash with the given algorithm
	* On success it returns hash string
	* On failure it return null 
	**/
	private static String computeHash(String algorithm, String input,
										String encoding)
	{
		// Stays null on both failure paths, so callers must handle null.
		String Hashstring = null;

		MessageDigest messageDigest = null;
		try
		{
			messageDigest = MessageDigest.getInstance(algorithm);
		}		
		catch(NoSuchAlgorithmException nae)
		{
			return Hashstring;
		}
		
		// Incase no encoding given, use platform default encoding
		if (encoding == null)
		{
			// With no encoding, the bytes come from the platform default charset, so the same text
			// can hash differently on devices with different defaults.
			messageDigest.update(input.getBytes());
		}
		else
		{
			try
			{
				messageDigest.update(input.getBytes(encoding));
			}
			catch (UnsupportedEncodingException e)
			{
				return Hashstring;
			}
		}

		// Compute the Hash digest
		byte[] digest = messageDigest.digest(); // Return digest
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < digest.length; i++)
		{
			// Convert to hex string and append to a string buffer
			String hexChunk = Integer.toHexString(0xFF & digest[i]);
			// Masking with 0xFF stops negative bytes from sign-extending. Bytes below 0x10 give
			// one hex digit and are padded to two, e.g. 0x0A becomes "0a". The output is twice the
			// digest length: 40 characters for SHA-1 and 64 for SHA-256.
			if (1 == hexChunk.length())
			{
				hexString.append('0');
			}
			hexString.append(hexChunk);
		}
		Hashstring = hexString.toString();
		return Hashstring;
	}

	/**
	 * Utility to compute SHA1 hash
	 * On failure it return null 
	 * @param String input and String encoding. If encoding = null then default platform encoding is used.
	 * @return String the digest string
	 */
	public static String computeSHA1Hash(String input,String encoding)
	{
		return computeHash("SHA-1", input,encoding);
	}	

	/**
	 * Utility to compute SHA-256 hash using System Default Encoding
	 * On failure it return null
	 * @param input
	 * @return String the digest string
	 */
	public static String computeSHA256Hash(String input)
	{		
		return computeHash("SHA-256", input, null);		
	}

	/**
	 * Interrupts the current calling thread.
	 */
	public static void interruptThread()
	{
		Thread callingThread = Thread.currentThread();
		callingThread.interrupt();
	}

	/**
	 * Interrupts the provided thread.
	 * @param thread	Thread, which will be interrupted.
	 */
	public static void interruptThread(Thread thread)
	{
		thread.interrupt();
	}

	/**
	 * Tests whether the current thread has been interrupted.
	 * @return true, if the thread has been interrupted.
	 */
	public static boolean isThreadInterrupted()
	{
		// Thread.interrupted() also clears the flag, so a second call returns false unless the
		// thread is interrupted again.
		return Thread.interrupted();
	}
}
