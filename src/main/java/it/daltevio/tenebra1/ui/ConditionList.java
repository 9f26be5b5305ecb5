/*
 * An ArrayList that runs a capacity check after each single-element add; the sheet, the ItemType
 * and the flag given to the constructor decide whether the check applies.
 */
package it.daltevio.tenebra1.ui;

import android.content.Context;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.lesson.Ability;
import it.daltevio.tenebra1.lesson.AbilityType;
import it.daltevio.tenebra1.lesson.CharacterSheet;
import it.daltevio.tenebra1.lesson.ItemType;
import it.daltevio.tenebra1.lesson.ValueMode;
import it.daltevio.tenebra2.R;

import java.util.ArrayList;

/**
 * The list of one ItemType on a character sheet. While enabled, an add that takes the backpack
 * (ItemType.ITEM) past the sheet's ITEMS value shows an alert; the item is added anyway.
 * CharacterSheet disables the list while it loads a sheet, so loading never alerts.
 */
public class ConditionList<T> extends ArrayList<T>
{
	private final Context context;
	private final CharacterSheet sheet;
	private final ItemType type;
	private boolean enabled;

	public ConditionList(Context context, CharacterSheet sheet, ItemType type, boolean enabled)
	{
		this.context = context;
		this.sheet = sheet;
		this.type = type;
		this.enabled = enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public boolean add(T element)
	{
		// The element is stored before the check, so it is counted: with ITEMS at 8, the ninth add
		// alerts and the eighth does not.
		boolean result = super.add(element);
		checkConditions();
		return result;
	}

	@Override
	public void add(int index, T element)
	{
		super.add(index, element);
		checkConditions();
	}

	/**
	 * Counts the backpack's entries against the ACTUAL value of ITEMS. A move inside the list
	 * removes before it adds, so it never goes past the limit by itself.
	 */
	private void checkConditions()
	{
		if (!enabled || type != ItemType.ITEM)
			return;

		Ability maxItems = sheet.getAbility(AbilityType.ITEMS);
		// A sheet without ITEMS skips the check. The comparison is strict, so reaching the limit
		// exactly never alerts.
		if (maxItems != null && size() > maxItems.getBaseValue(ValueMode.ACTUAL).getValue())
			// Dialogs need an activity: the Navigator shows the sheet, the given context is the
			// fallback.
			Dialogs.showAlertResId(AppState.navigator != null ? AppState.navigator : context, R.string.dialog_condItemsOverloaded);
	}
}
