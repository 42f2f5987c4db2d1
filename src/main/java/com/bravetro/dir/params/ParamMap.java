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
	 * keeps its last value. Adjacent separators collapse, so an empty value can never be stored.
	 */
	private void parsePairs(String str, String sep)
	{
		String key, val;
		HashMap<String, String> m = values;
		
		m.clear();
		
		if (str != null)
		{
			StringTokenizer st = new StringTokenizer(str, sep);
			while (st.hasMoreTokens())
			{
				key = st.nextToken();
				if (st.hasMoreTokens())
				{
					val = st.nextToken();
					m.put(key, val);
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
		
		return 0;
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
