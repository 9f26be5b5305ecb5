/*
 * Maps each sheet ability to the key used in XML and to the min, max and default for its value.
 * fromKey finds the constant for a key through a map built once when the enum is loaded.
 */
package it.daltevio.tenebra1.lesson;

import java.util.HashMap;

/**
 * The abilities of a character sheet. The key is the constant name in lower case, as written in
 * the "type" attribute of sheet XML (DARKENSS is written "darkness"). Min, max and default are
 * used for the abilities the sheet adds itself (totals, light, darkness, abyss); the bounds of
 * money and food stay above the overload warnings (180 and 7).
 */
public enum AbilityType
{
	VALOR("valor", 0, 99, 0),
	KNOWLEDGE("knowledge", 0, 99, 0),
	CRAFT("craft", 0, 99, 0),
	MENTAL_ENERGY("mental_energy", 0, 99, 0),
	PHYSICAL_ENERGY("physical_energy", 0, 99, 0),
	FATE("fate", 0, 99, 0),
	/**
	 * FATE_TOT, both experience values and MONEY go up to 999; the other abilities stop at 99.
	 */
	FATE_TOT("fate_tot", 0, 999, 0),
	EXPERIENCE("experience", 0, 999, 0),
	EXPERIENCE_TOT("experience_tot", 0, 999, 0),
	PROTECTION("protection", 0, 99, 0),
	DAMAGE("damage", 0, 99, 0),
	MONEY("money", 0, 999, 0),
	FOOD("food", 0, 99, 0),
	/**
	 * The only ability whose default is not 0.
	 */
	ITEMS("items", 0, 99, 8),
	LIGHT("light", 0, 99, 0),
	DARKENSS("darkness", 0, 99, 0),
	ABYSS("abyss", 0, 99, 0);

	private static final HashMap<String, AbilityType> lookup = new HashMap<String, AbilityType>();

	/**
	 * Runs after every constant is built; each key is distinct, so no entry overwrites another.
	 */
	static
	{
		AbilityType[] types = values();
		for (AbilityType type : types)
		{
			lookup.put(type.getKey(), type);
		}
	}

	private String key;
	private int min, max, defaultValue;

	AbilityType(String _key, int _min, int _max, int _defaultValue)
	{
		key = _key;
		min = _min;
		max = _max;
		defaultValue = _defaultValue;
	}

	/**
	 * An unknown or null key gives null.
	 */
	public static AbilityType fromKey(String key)
	{
		return lookup.get(key);
	}

	public String getKey()
	{
		return key;
	}

	public int getMin()
	{
		return min;
	}

	public int getMax()
	{
		return max;
	}

	public int getDefaultValue()
	{
		return defaultValue;
	}
}
