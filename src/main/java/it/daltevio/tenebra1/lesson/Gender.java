/*
 * Pairs each gender with a label resource and the key saved in a sheet's gender attribute. fromKey
 * looks a key up in a static table built at class load and gives null for any other key.
 */
package it.daltevio.tenebra1.lesson;

import it.daltevio.tenebra2.R;

import java.util.HashMap;

public enum Gender
{
	MALE(R.string.txt_Male, "male"), FEMALE(R.string.txt_Female, "female");

	private static final HashMap<String, Gender> lookup = new HashMap<String, Gender>();

	static
	{
		Gender[] values = values();
		for (Gender g : values)
		{
			lookup.put(g.getKey(), g);
		}
	}

	Gender(int label, String _key)
	{
		labelRes = label;
		key = _key;
	}

	public static Gender fromKey(String key)
	{
		return lookup.get(key);
	}

	public int getLabelRes()
	{
		return labelRes;
	}

	public String getKey()
	{
		return key;
	}

	int labelRes;
	String key;
}
