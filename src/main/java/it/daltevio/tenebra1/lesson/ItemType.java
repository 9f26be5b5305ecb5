/*
 * Lists the categories of sheet items. Each has the key used in objectlist ids and item type
 * attributes, a layout id, an equippable flag, a displayed flag and a name string resource.
 * fromKey maps a saved key back through a static table built at class load and returns null for an
 * unknown key.
 */
package it.daltevio.tenebra1.lesson;

import it.daltevio.tenebra2.R;

import java.util.HashMap;

public enum ItemType
{
	ARMOR("armor", R.id.frgSheet_layArmor, true, true, R.string.txt_Armor),
	CODE("code", R.id.frgSheet_layCodes, true, false, R.string.txt_Code),
	/**
	 * FOOD and MONEY carry -1 in place of a name resource, and getNameRes returns -1 for them.
	 */
	FOOD("food", R.id.frgSheet_layFood, false, false, -1),
	MONEY("money", R.id.frgSheet_layMoney, false, false, -1),
	ITEM("item", R.id.frgSheet_layItems, true, true, R.string.txt_Item),
	NOTE("note", R.id.frgSheet_layNotes, true, false, R.string.txt_Note),
	WEAPON("weapon", R.id.frgSheet_layWeapons, true, true, R.string.txt_Weapon),
	SHIELD("shield", R.id.frgSheet_layShield, true, true, R.string.txt_Shield);

	private static final HashMap<String, ItemType> lookup = new HashMap<String, ItemType>();

	static
	{
		ItemType[] types = values();
		for (ItemType type : types)
		{
			lookup.put(type.getKey(), type);
		}
	}

	/**
	 * The third argument is equippable and the fourth is displayed; for example, CODE is
	 * equippable but not displayed.
	 */
	ItemType(String _key, int _layoutId, boolean _equippable, boolean _displayed, int _nameResId)
	{
		key = _key;
		layoutId = _layoutId;
		equippable = _equippable;
		nameRes = _nameResId;
		displayed = _displayed;
	}

	public static ItemType fromKey(String key)
	{
		return lookup.get(key);
	}

	public int getLayoutId()
	{
		return layoutId;
	}

	public boolean isEquippable()
	{
		return equippable;
	}

	public int getNameRes()
	{
		return nameRes;
	}

	public boolean isDisplayed()
	{
		return displayed;
	}

	public String getKey()
	{
		return key;
	}

	private String key;
	private int layoutId;
	private boolean equippable;
	private boolean displayed;
	private int nameRes;
}
