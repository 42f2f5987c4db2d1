package com.bravetro.dir.params;

import java.util.HashMap;
import java.util.StringTokenizer;

public final class ParamMap
{
	private HashMap<String, String> values = new HashMap<String, String>();
	
	public ParamMap() { }
	
	public ParamMap(String txt, String sep)
	{
		parsePairs(txt, sep);
	}
	
	/**
	 * Tokens alternate key, value. A trailing key with no value is dropped, and a repeated key
	 * keeps its last value. A key followed by two separators ("s2=;") stores an empty value.
	 */
	private void parsePairs(String str, String sep)
	{
		String key, val;
		HashMap<String, String> m = values;
		
		m.clear();
		
		if (str != null)
		{
			StringTokenizer st = new StringTokenizer(str, sep, true);
			while (st.hasMoreTokens())
			{
				key = st.nextToken();
				// a separator where a key is due ends the previous pair
				if (sep.indexOf(key.charAt(0)) < 0 && st.hasMoreTokens())
				{
					st.nextToken();
					val = st.hasMoreTokens() ? st.nextToken() : "";
					m.put(key, val.length() > 0 && sep.indexOf(val.charAt(0)) < 0 ? val : "");
				}
			}
		}
	}
	
	public final int getInt(String key, int defValue)
	{
		HashMap<String, String> m = values;
		
		if (m.containsKey(key))
		{
			try
			{
				return Integer.parseInt(m.get(key));
			}
			catch (NumberFormatException nse) { }
		}
		
		return defValue;
	}

	public final int[] getIntArray(String key)
	{
		int[] vals = null;
		HashMap<String, String> m = values;
		
		if (m.containsKey(key))
		{
			int count = 0;
			StringTokenizer st;
			String k = m.get(key);
			
			st = new StringTokenizer(k, ",");
			// A token that fails to parse leaves 0 in its slot, so the array length always equals
			// the token count.
			vals = new int[st.countTokens()];
			while (st.hasMoreTokens())
			{
				try { vals[count] = Integer.parseInt(st.nextToken()); }
				catch (NumberFormatException nse) { }
				count++;
			}
		}
		
		return vals;
	}
	
	public final String[] getStringArray(String key)
	{
		String[] vals = null;
		HashMap<String, String> m = values;
		
		if (m.containsKey(key))
		{
			int count = 0;
			StringTokenizer st;
			String k = m.get(key);
			
			st = new StringTokenizer(k, ",");
			vals = new String[st.countTokens()];
			while (st.hasMoreTokens())
			{
				vals[count] = st.nextToken();
				count++;
			}
		}
		
		return vals;
	}
	
}
