package com.telnedex.lib.util;

import com.telnedex.lib.engine.BWCommonEngine;
import com.telnedex.pal.util.Misc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * String conversions used by the scripts, the HTTP layer and the usage reports.
 */
public final class Conversions
{
	private Conversions() { }

	/**
	 * URL-encodes a string as UTF-8. A space becomes "+" when spaceAsPlus is set, else "%20".
	 * A null string gives "".
	 */
	public static String urlEncode(String s, boolean spaceAsPlus)
	{
		if (s == null)
			return "";
		try
		{
			String enc = URLEncoder.encode(s, "UTF-8");
			return spaceAsPlus ? enc : enc.replace("+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
			return s;
		}
	}

	/**
	 * Decodes a UTF-8 URL-encoded string; a malformed one is returned as it is.
	 */
	public static String urlDecode(String s)
	{
		if (s == null)
			return "";
		try
		{
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return s;
		}
	}

	public static String base64Encode(String s)
	{
		if (s == null)
			return "";
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * Decodes base64 text to a UTF-8 string; malformed input gives "".
	 */
	public static String base64Decode(String s)
	{
		if (s == null)
			return "";
		try
		{
			return new String(java.util.Base64.getMimeDecoder().decode(s), java.nio.charset.StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return "";
		}
	}

	/**
	 * The username as it goes to the servers: its SHA-256 hex digest when the brand enables
	 * username hashing (sdk.properties username.hashing), else unchanged.
	 */
	public static String sha256HashOfUsername(String username)
	{
		BWCommonEngine engine = BWCommonEngine.instance();
		if (username == null || engine == null || !engine.usernameHash())
			return username;
		return Misc.computeSHA256Hash(username);
	}

	/**
	 * Escapes a string for use inside a JSON string literal. A null string gives "".
	 */
	public static String addJSONEscaping(String s)
	{
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s);
		addJSONEscaping(sb);
		return sb.toString();
	}

	/**
	 * Escapes the buffer in place for use inside a JSON string literal.
	 */
	public static void addJSONEscaping(StringBuffer sb)
	{
		for (int i = 0; i < sb.length(); i++)
		{
			char c = sb.charAt(i);
			String rep = null;
			switch (c)
			{
				case '"': rep = "\\\""; break;
				case '\\': rep = "\\\\"; break;
				case '\n': rep = "\\n"; break;
				case '\r': rep = "\\r"; break;
				case '\t': rep = "\\t"; break;
				case '\b': rep = "\\b"; break;
				case '\f': rep = "\\f"; break;
				default:
					if (c < 0x20)
						rep = String.format("\\u%04x", (int) c);
			}
			if (rep != null)
			{
				sb.replace(i, i + 1, rep);
				i += rep.length() - 1;
			}
		}
	}
}
