/*
 * Lists the rule modes with the key saved in a sheet's rules attribute; fromKey returns null for
 * an unknown key.
 */
package it.daltevio.tenebra1.lesson;

import it.daltevio.tenebra2.R;

import java.util.HashMap;

public enum Rules
{
	MANUAL(R.string.txt_RulesManual, "manual"), MIXED(R.string.txt_RulesMixed, "mixed"), ENFORCED(
																									R.string.txt_RulesEnforced,
																									"enforced");

	private static final HashMap<String, Rules> lookup = new HashMap<String, Rules>();

	static
	{
		Rules[] values = values();
		for (Rules r : values)
		{
			lookup.put(r.getKey(), r);
		}
	}

	/**
	 * The label resource is accepted but not stored, so a Rules constant exposes only its key.
	 */
	Rules(int label, String _key)
	{
		key = _key;
	}

	public static Rules fromKey(String key)
	{
		return lookup.get(key);
	}

	public String getKey()
	{
		return key;
	}

	String key;
}
