/*
 * Names the initial and actual sides of an ability value; fromKey maps a basevalue mode attribute
 * back through a static table and gives null for other keys.
 */
package it.daltevio.tenebra1.lesson;

import java.util.HashMap;

public enum ValueMode
{
	INITIAL("initial"), ACTUAL("actual");

	private static final HashMap<String, ValueMode> lookup = new HashMap<String, ValueMode>();

	static
	{
		ValueMode[] modes = values();
		for (ValueMode mode : modes)
		{
			lookup.put(mode.getKey(), mode);
		}
	}

	private String key;

	ValueMode(String _key)
	{
		key = _key;
	}

	public static ValueMode fromKey(String key)
	{
		return lookup.get(key);
	}

	public String getKey()
	{
		return key;
	}
}
