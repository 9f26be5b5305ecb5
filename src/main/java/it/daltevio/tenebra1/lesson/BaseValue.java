/*
 * Stores an integer with lower and upper bounds and the ValueMode it belongs to, read from and
 * written to a basevalue element with mode, min, max and value attributes. increment and decrement
 * move by one without passing the bounds, and each returns the resulting value.
 */
package it.daltevio.tenebra1.lesson;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import it.daltevio.tenebra1.util.XmlUtils;

public class BaseValue
{
	private ValueMode mode;
	private int min, max, value;

	public BaseValue(int min, int max, int value)
	{
		this.min = min;
		this.max = max;
		this.value = value;
	}

	protected BaseValue(ValueMode mode, int min, int max, int value)
	{
		this.min = min;
		this.max = max;
		this.value = value;
		this.mode = mode;
	}

	/**
	 * Each number goes through Integer.parseInt, so a missing or non-numeric min, max or value
	 * throws NumberFormatException.
	 */
	protected static BaseValue fromXml(Element baseElement)
	{
		return new BaseValue(	ValueMode.fromKey(XmlUtils.getAttributeOrNull(baseElement, "mode")),
								Integer.parseInt(XmlUtils.getAttributeOrNull(baseElement, "min")),
								Integer.parseInt(XmlUtils.getAttributeOrNull(baseElement, "max")),
								Integer.parseInt(XmlUtils.getAttributeOrNull(baseElement, "value")));
	}

	/**
	 * At the bound nothing changes: with value 5 and max 5, increment returns 5.
	 */
	public int increment()
	{
		if (value < max)
			value++;

		return value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * Caps the argument at max: with max 10, setValue(12) stores and returns 10, while setValue(7)
	 * stores 7.
	 */
	public int setValue(int val)
	{
		if (val < max)
			value = val;
		else
			value = max;

		return value;
	}

	public int decrement()
	{
		if (value > min)
			value--;

		return value;
	}

	public String toXml()
	{
		Map<String, String> atts = new HashMap<String, String>();

		atts.put("mode", mode.getKey());
		atts.put("min", Integer.toString(min));
		atts.put("max", Integer.toString(max));
		atts.put("value", Integer.toString(value));

		return XmlUtils.buildElement("basevalue", null, atts);
	}
}
