/*
 * Represents one entry in a sheet's item lists. It can be built from a profile-store definition
 * looked up by alias, from a saved object element, or from explicit fields. Editing the name or
 * text through setName or setText replaces any id not already generated with a new rnd_obj_ id.
 * toXml writes id, name, quantity, optional chapter, type and original type as attributes, with
 * the escaped text as content, and the Element constructor reads them back.
 */
package it.daltevio.tenebra1.lesson;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra1.util.XmlUtils;

/**
 * Oggetto generico presente nella scheda del personaggio
 */
public class Item
{
	/**
	 * Builds an item from its definition in the profile store, keyed by alias. If the lookup or
	 * parse throws, an IllegalArgumentException naming the alias carries the cause.
	 */
	public Item(String alias, int itemQuantity, String chapterId)
	{
		Element rootElement = null;
		String objectValue = null;
		try
		{
			objectValue = AppState.getProfileStore(null).getObject(alias);
			rootElement = XmlUtils.parseRootElement(objectValue);
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException("Object " + alias, ex);
		}

		// type and originalType both come from the definition's type attribute, so the item starts
		// in its original category.
		String typestr = XmlUtils.getAttributeOrNull(rootElement, "type");
		id = alias;
		type = ItemType.fromKey(typestr);
		originalType = ItemType.fromKey(typestr);
		text = SystemUtils.trimWhitespace(rootElement.getTextContent());
		name = XmlUtils.getAttributeOrNull(rootElement, "name");
		quantity = itemQuantity;
		chapter = chapterId;
		// Replaces the object start and end tags with what they enclose and then trims, e.g.
		// <object type="item">Rope</object> gives Rope. Unlike text, which comes from
		// getTextContent, this keeps any markup inside the element.
		objectXml = SystemUtils.trimWhitespace(SystemUtils.replaceRegex(objectValue, "<object(.*?)>(.*?)</object>", "$2"));
	}

	/**
	 * Keeps an id that starts with rnd_obj_ and has more characters after it. Any other id, such
	 * as an empty alias or a store alias like sword, becomes rnd_obj_ followed by the current time
	 * in milliseconds.
	 */
	private void generateId()
	{
		if (id.equals("") || id.length() <= 8 || !"rnd_obj_".equals(id.substring(0, 8)))
		{
			id = "rnd_obj_" + Long.toString(System.currentTimeMillis());
		}
	}

	/**
	 * The copy gets an empty alias and so a fresh generated id. Its originalType equals its
	 * current type, expanded is false and objectXml is null.
	 */
	@Override
	public Item clone()
	{
		return new Item("", type, name, text, quantity, chapter);
	}

	public String getChapter()
	{
		return chapter;
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	public String getText()
	{
		return text;
	}

	public String getObjectXml()
	{
		return objectXml;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public ItemType getOriginalType()
	{
		return originalType;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public ItemType getType()
	{
		return type;
	}

	public void setExpanded(boolean val)
	{
		expanded = val;
	}

	public void setText(String value)
	{
		setTextUpdatingId(value, true);
	}

	/**
	 * With true, an item still carrying a store alias gets a generated id. CharacterSheet passes
	 * false when it refreshes localized text, so the store id survives.
	 */
	public void setTextUpdatingId(String value, boolean updateEnabled)
	{
		text = value;
		if (updateEnabled)
			generateId();
	}

	public void setName(String value)
	{
		setNameUpdatingId(value, true);
	}

	public void setNameUpdatingId(String value, boolean updateEnabled)
	{
		name = value;
		if (updateEnabled)
			generateId();
	}

	public void setQuantity(int value)
	{
		quantity = value;
	}

	/**
	 * Changes only type; originalType keeps the category the item was created with, and both are
	 * saved.
	 */
	public void setType(ItemType value)
	{
		type = value;
	}

	public String toXml()
	{
		Map<String, String> atts = new HashMap<String, String>();

		atts.put("id", getId());
		atts.put("name", getName());
		atts.put("quantity", Integer.toString(getQuantity()));
		if (getChapter() != null)
			atts.put("chapter", getChapter());
		atts.put("type", getType().getKey());
		atts.put("originaltype", getOriginalType().getKey());

		// & is replaced first so the & in the later &lt; and &gt; is not escaped a second time.
		return XmlUtils.buildElement("object",
										getText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"), atts);
	}

	/**
	 * Reads the attributes that toXml writes: a missing quantity becomes 1, while a missing
	 * chapter or id stays null. The entities that toXml escaped come back decoded in the DOM text
	 * content.
	 */
	public Item(Element el)
	{
		id = XmlUtils.getAttributeOrNull(el, "id");
		type = ItemType.fromKey(XmlUtils.getAttributeOrNull(el, "type"));
		originalType = ItemType.fromKey(XmlUtils.getAttributeOrNull(el, "originaltype"));
		text = SystemUtils.trimWhitespace(el.getTextContent());
		name = XmlUtils.getAttributeOrNull(el, "name");
		String quantityValue = XmlUtils.getAttributeOrNull(el, "quantity");
		quantity = Integer.parseInt(quantityValue != null ? quantityValue : "1");
		chapter = XmlUtils.getAttributeOrNull(el, "chapter");
	}

	/**
	 * An empty alias gets a generated id at once, and any other alias is kept as given; a null
	 * alias throws NullPointerException at equals.
	 */
	public Item(String alias, ItemType itemType, String itemName, String itemText, int itemQuantity, String chapterId)
	{
		id = alias;
		type = itemType;
		originalType = itemType;
		text = itemText;
		name = itemName;
		quantity = itemQuantity;
		chapter = chapterId;
		if (alias.equals(""))
			generateId();
	}

	/**
	 * The delegated call already generated an id from the empty alias, so the second generateId
	 * sees the rnd_obj_ prefix and keeps that id.
	 */
	public Item(ItemType itemType, String itemName, String itemText)
	{
		this("", itemType, itemName, itemText, 1, null);
		generateId();
	}

	private String id;
	private String text;
	private ItemType originalType;
	private ItemType type;
	private String name;
	private int quantity;
	private String chapter;
	/**
	 * UI state only: toXml does not write it, so it is false again after a reload or clone.
	 */
	private boolean expanded = false;
	/**
	 * Set only by the alias constructor; it is null for items read from a sheet or built from
	 * fields.
	 */
	private String objectXml;
}
