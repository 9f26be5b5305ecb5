/*
 * Models a whole character sheet: abilities by type, talent lessons with an active flag, item
 * lists per ItemType, and header attributes such as name, gender, tick counters, rules, language
 * and a talent lock. The constructor first builds empty containers, then fills them from a sheet
 * XML element. It adds abilities that the sheet lacks and refreshes item names and texts when the
 * saved language differs from the app's. toXml reverses the process, and errors in either
 * direction go to ErrorReporter instead of being thrown.
 */
package it.daltevio.tenebra1.lesson;

import android.content.Context;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.ui.ConditionList;
import it.daltevio.tenebra1.ui.ErrorReporter;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra1.util.XmlUtils;
import it.daltevio.tenebra2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CharacterSheet
{
	private Map<AbilityType, Ability> abilities = null;
	/**
	 * Holds every lesson from Lesson.loadLessons; a talent counts as taken only while its active
	 * flag is set, and talentsXml saves only those.
	 */
	private ArrayList<Lesson> talents = null;
	/**
	 * initLists fills this with a list for every ItemType before parsing starts.
	 */
	private Map<ItemType, ConditionList<Item>> objects = null;
	private String name = "";
	private int ticks = 0, ticks2 = 0;
	private Gender gender;
	private Rules rules;
	private Boolean lockTalent = false;
	private String language = "";

	/**
	 * All parsing runs in one try block. A failure stops at that step and leaves the sheet partly
	 * filled, and the constructor still returns normally after reporting it.
	 */
	public CharacterSheet(Context ctx, Element root)
	{
		// Runs before the try, so the maps and talent list exist even when the very first
		// attribute fails to parse.
		initLists(ctx);

		try
		{
			name = XmlUtils.getAttributeOrNull(root, "name");
			gender = Gender.fromKey(XmlUtils.getAttributeOrNull(root, "gender"));
			ticks = Integer.parseInt(XmlUtils.getAttributeOrNull(root, "ticks"));
			language = XmlUtils.getAttributeOrNull(root, "language");
			String ticks2Value = XmlUtils.getAttributeOrNull(root, "ticks2");
			// ticks2 and locktalent are optional and fall back to 0 and false. ticks has no
			// fallback, so a missing ticks attribute throws.
			ticks2 = ticks2Value == null ? 0 : Integer.parseInt(ticks2Value);
			String lockValue = XmlUtils.getAttributeOrNull(root, "locktalent");
			lockTalent = lockValue == null ? false : Boolean.parseBoolean(lockValue);

			boolean idsChanged = false;
			// A missing or different saved language marks item ids as changed and adopts the app
			// language, so the item loop below reloads names and texts from the profile store.
			if (language == null || !language.equals(AppState.getLanguage()))
			{
				idsChanged = true;
				language = AppState.getLanguage();
			}

			String rulesVal = XmlUtils.getAttributeOrNull(root, "rules");
			// A missing rules attribute means MANUAL, and an unrecognised key leaves rules null.
			if (rulesVal == null)
				rules = Rules.MANUAL;
			else
				rules = Rules.fromKey(rulesVal);

			// abilities

			Element abilitiesElement = XmlUtils.getFirstChildByTag(root, "abilities");
			NodeList properties = abilitiesElement.getElementsByTagName("ability");
			for (int i = 0; i < properties.getLength(); i++)
			{
				Element propertyElement = (Element) properties.item(i);
				String typestr = XmlUtils.getAttributeOrNull(propertyElement, "type");

				// If a type appears twice, the later element replaces the earlier one in the map.
				abilities.put(AbilityType.fromKey(typestr), Ability.fromXml(propertyElement));
			}

			// Only FATE_TOT is tested, but both totals are added. Each starts from its type
			// defaults, and its ACTUAL copies the current FATE or EXPERIENCE value, capped by
			// setValue at the total's max.
			if (!abilities.containsKey(AbilityType.FATE_TOT))
			{
				Ability fortune = abilities.get(AbilityType.FATE);
				Ability totale = new Ability(AbilityType.FATE_TOT);
				totale.getBaseValue(ValueMode.ACTUAL).setValue(fortune.getBaseValue(ValueMode.ACTUAL).getValue());
				abilities.put(AbilityType.FATE_TOT, totale);

				Ability experience = abilities.get(AbilityType.EXPERIENCE);
				Ability experienceTotal = new Ability(AbilityType.EXPERIENCE_TOT);
				experienceTotal.getBaseValue(ValueMode.ACTUAL).setValue(experience.getBaseValue(ValueMode.ACTUAL).getValue());
				abilities.put(AbilityType.EXPERIENCE_TOT, experienceTotal);
			}

			// Likewise only LIGHT is tested, and LIGHT, DARKENSS and ABYSS are all added with
			// ACTUAL set to 0, while INITIAL keeps the type default.
			if (!abilities.containsKey(AbilityType.LIGHT))
			{
				Ability light = new Ability(AbilityType.LIGHT);
				light.getBaseValue(ValueMode.ACTUAL).setValue(0);
				abilities.put(AbilityType.LIGHT, light);

				Ability darkness = new Ability(AbilityType.DARKENSS);
				darkness.getBaseValue(ValueMode.ACTUAL).setValue(0);
				abilities.put(AbilityType.DARKENSS, darkness);

				Ability abyss = new Ability(AbilityType.ABYSS);
				abyss.getBaseValue(ValueMode.ACTUAL).setValue(0);
				abilities.put(AbilityType.ABYSS, abyss);
			}

			// Searches the whole document; each objectlist's id picks the list already created for
			// that ItemType, and its object children are appended to it.
			properties = root.getElementsByTagName("objectlist");
			for (int i = 0; i < properties.getLength(); i++)
			{
				Element propertyElement = (Element) properties.item(i);
				String typestr = XmlUtils.getAttributeOrNull(propertyElement, "id");
				ItemType type = ItemType.fromKey(typestr);

				ConditionList<Item> objList = objects.get(type);

				objList.setEnabled(false);

				NodeList items = propertyElement.getElementsByTagName("object");
				for (int j = 0; j < items.getLength(); j++)
				{
					Element itemEl = (Element) items.item(j);
					Item it = new Item(itemEl);

					// When the language changed, an item whose id is found in the profile store
					// takes that entry's name and text. Passing false keeps the current id instead
					// of letting generateId replace it.
					if (idsChanged)
					{
						String newValue = AppState.getProfileStore(null).getObject(it.getId());
						if (newValue != null)
						{
							Element itemElement = XmlUtils.parseRootElement(newValue);
							Item newItem = new Item(itemElement);
							it.setNameUpdatingId(newItem.getName(), false);
							it.setTextUpdatingId(newItem.getText(), false);
						}
					}

					objList.add(it);
				}

				objList.setEnabled(true);
			}

			// talent elencati
			Element talentsEl = XmlUtils.getFirstChildByTag(root, "talents");
			// Talents are matched to the loaded lessons by their id attribute, falling back to the
			// name attribute; a value with no matching lesson is ignored.
			NodeList talentsList = talentsEl.getElementsByTagName("talent");
			int sz = talentsList.getLength();
			for (int i = 0; i < sz; i++)
			{
				String tName;
				Element talentElement = (Element) talentsList.item(i);

				// and mark the matching talent as active
				tName = XmlUtils.getAttributeOrNull(talentElement, "id");
				if (tName == null)
					tName = XmlUtils.getAttributeOrNull(talentElement, "name");

				// Linear search: the first lesson with an equal id is activated and the search
				// stops.
				for (int j = 0; j < talents.size(); j++)
				{
					Lesson checked = talents.get(j);
					if (checked.getId().equals(tName))
					{
						checked.setActive(true);
						break;
					}
				}
			}

		}
		catch (Exception ex)
		{
			ErrorReporter.sendErrorReport(ctx.getString(R.string.error_sheet), SystemUtils.getCallerName(), ex, ctx);
		}
	}

	private void initLists(Context ctx)
	{
		abilities = new HashMap<AbilityType, Ability>();
		talents = Lesson.loadLessons(ctx);
		objects = new HashMap<ItemType, ConditionList<Item>>();
		for (ItemType t : ItemType.values())
		{
			// Each list is given this sheet and its ItemType at creation.
			objects.put(t, new ConditionList<Item>(ctx, this, t, true));
		}
	}

	/**
	 * Writes one ability element per AbilityType in enum order, so every type needs an entry in
	 * the map; the constructor adds the totals and LIGHT, DARKENSS and ABYSS when a sheet lacks
	 * them.
	 */
	private String abilitiesXml()
	{
		StringBuffer sb = new StringBuffer();

		for (AbilityType attr : AbilityType.values())
			sb.append(abilities.get(attr).toXml());

		return XmlUtils.buildElement("abilities", sb.toString(), null);
	}

	/**
	 * Writes an objectlist for every ItemType, including empty ones, with items in list order.
	 * There is no wrapping element, so the lists sit directly under sheet, where the constructor's
	 * document-wide search finds them.
	 */
	private String objectsXml()
	{
		StringBuffer sb = new StringBuffer();

		for (ItemType type : ItemType.values())
		{
			ArrayList<Item> objList = objects.get(type);
			StringBuffer items = new StringBuffer();

			for (int i = 0; i < objList.size(); i++)
			{
				Item obj = objList.get(i);
				items.append(obj.toXml());
			}

			Map<String, String> atts = new HashMap<String, String>();
			atts.put("id", type.getKey());

			sb.append(XmlUtils.buildElement("objectlist", items.toString(), atts));
		}

		return sb.toString();
	}

	/**
	 * Only active lessons are written, each by id alone, so loading reactivates them by matching
	 * that id.
	 */
	private String talentsXml()
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < talents.size(); i++)
		{
			Lesson talent = talents.get(i);

			if (talent.isActive())
			{
				Map<String, String> atts = new HashMap<String, String>();

				atts.put("id", talent.getId());

				sb.append(XmlUtils.buildElement("talent", null, atts));
			}
		}

		return XmlUtils.buildElement("talents", sb.toString(), null);
	}

	public Ability getAbility(AbilityType key)
	{
		return abilities.get(key);
	}

	public Gender getGender()
	{
		return gender;
	}

	public ArrayList<Item> getObjects(ItemType key)
	{
		return objects.get(key);
	}

	public String getLanguage()
	{
		return language;
	}

	public Boolean getLockTalent()
	{
		return lockTalent;
	}

	public String getName()
	{
		return name;
	}

	public Rules getRules()
	{
		return rules;
	}

	public ArrayList<Lesson> getTalents()
	{
		return talents;
	}

	public int getTicks()
	{
		return ticks;
	}

	public int getTicks2()
	{
		return ticks2;
	}

	public void setGender(Gender gender)
	{
		this.gender = gender;
	}

	public void setLockTalent(Boolean lockTalent)
	{
		this.lockTalent = lockTalent;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setTicks(int ticks)
	{
		this.ticks = ticks;
	}

	public void setTicks2(int ticks2)
	{
		this.ticks2 = ticks2;
	}

	/**
	 * Sections are written in the order abilities, talents, objects. If any step throws, the error
	 * is reported and null is returned instead of partial XML.
	 */
	public String toXml(Context ctx)
	{
		String result = null;

		try
		{
			StringBuffer sb = new StringBuffer();

			sb.append(abilitiesXml()).append(talentsXml()).append(objectsXml());

			Map<String, String> atts = new HashMap<String, String>();

			atts.put("name", getName());
			atts.put("gender", getGender().getKey());
			atts.put("ticks", Integer.toString(getTicks()));
			atts.put("ticks2", Integer.toString(getTicks2()));
			atts.put("rules", getRules().getKey());
			atts.put("language", getLanguage());
			atts.put("locktalent", Boolean.toString(getLockTalent()));

			result = XmlUtils.buildElement("sheet", sb.toString(), atts);
		}
		catch (Exception ex)
		{
			ErrorReporter.sendErrorReport(ctx.getString(R.string.error_sheet), SystemUtils.getCallerName(), ex, ctx);
		}

		return result;
	}

}
