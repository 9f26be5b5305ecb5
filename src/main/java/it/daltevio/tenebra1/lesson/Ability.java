/*
 * Holds one character ability as two bounded values, one for each ValueMode, and converts it to
 * and from XML. A new ability takes min, max and default from its AbilityType for both values. A
 * loaded ability rebuilds each value from its own basevalue child element, and toXml writes them
 * back with INITIAL first and ACTUAL second.
 */
package it.daltevio.tenebra1.lesson;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import it.daltevio.tenebra1.util.XmlUtils;

public class Ability
{
	private AbilityType type;
	/**
	 * Keyed by mode. Both constructors put INITIAL and ACTUAL, so getBaseValue returns a value for
	 * either mode after construction.
	 */
	Map<ValueMode, BaseValue> values = null;

	protected Ability(AbilityType type)
	{
		this.type = type;
		values = new HashMap<ValueMode, BaseValue>();

		// create initial & actual values from the type defaults
		values.put(ValueMode.ACTUAL, new BaseValue(ValueMode.ACTUAL, type.getMin(), type.getMax(), type.getDefaultValue()));
		values.put(ValueMode.INITIAL, new BaseValue(ValueMode.INITIAL, type.getMin(), type.getMax(), type.getDefaultValue()));
	}

	protected Ability(AbilityType type, Element initialElement, Element actualElement)
	{
		this.type = type;
		values = new HashMap<ValueMode, BaseValue>();

		values.put(ValueMode.ACTUAL, BaseValue.fromXml(actualElement));
		values.put(ValueMode.INITIAL, BaseValue.fromXml(initialElement));
	}

	protected static Ability fromXml(Element abilityElement)
	{
		// The type attribute picks the AbilityType, and the two basevalue children are matched by
		// their mode attribute rather than by their position.
		return new Ability(	AbilityType.fromKey(XmlUtils.getAttributeOrNull(abilityElement, "type")),
							XmlUtils.findElementByAttribute(abilityElement, "basevalue", "mode", ValueMode.INITIAL.getKey()),
							XmlUtils.findElementByAttribute(abilityElement, "basevalue", "mode", ValueMode.ACTUAL.getKey()));
	}

	public BaseValue getBaseValue(ValueMode key)
	{
		return values.get(key);
	}

	public AbilityType getType()
	{
		return type;
	}

	public String toXml()
	{
		Map<String, String> atts = new HashMap<String, String>();

		atts.put("type", type.getKey());

		return XmlUtils.buildElement(	"ability", values.get(ValueMode.INITIAL).toXml() + values.get(ValueMode.ACTUAL).toXml(),
										atts);
	}

}
