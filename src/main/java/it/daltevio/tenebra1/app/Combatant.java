/*
 * Holds one enemy's fight stats, read once from its XML in the profile store and changeable
 * afterwards through setters. The constructor parses the root attributes into ints and flags and
 * trims the notes text. It also turns each trigger child into a CombatTrigger, whose counter is
 * looked up by key in CombatantCounter. Triggers carry a fired flag that starts false and changes
 * only through setFired.
 */
package it.daltevio.tenebra1.app;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra1.util.XmlUtils;

/**
 * An enemy of a fight, built from its <enemy> tag in the book (ENEMIES table): attributes name,
 * valor, craft, damage, protection, me, pe, mental, kill; children <notes> and
 * <trigger counter=".." threshold=".." direction="up|down">message</trigger>.
 */
public class Combatant {

	// ==================================================
	// NESTED TYPES
	// ==================================================

	/**
	 * The counters a trigger can watch, with their keys in the book.
	 */
	public enum CombatantCounter {

		PLAYER_EM("player_em"),
		PLAYER_EF("player_ef"),
		ENEMY_EM("enemy_em"),
		ENEMY_EF("enemy_ef"),
		TURN("turn");

		/**
		 * Filled by the static block once all constants exist; the keys are distinct, so each maps
		 * to exactly one constant.
		 */
		private static final HashMap<String, CombatantCounter> lookup = new HashMap<String, CombatantCounter>();

		static {
			for (CombatantCounter counter : values())
				lookup.put(counter.getKey(), counter);
		}

		private final String key;

		CombatantCounter(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		// An unknown or null key gives null
		public static CombatantCounter fromKey(String key) {
			return lookup.get(key);
		}
	}

	/**
	 * A message shown once, when its counter crosses the threshold in its direction.
	 */
	public static class CombatTrigger {

		/**
		 * Counter, threshold, direction and message are set only by the constructor; fired is the
		 * only state that changes.
		 */
		private CombatantCounter counter;
		private int threshold;
		private boolean ascending;
		private String message;
		private boolean fired = false;

		public CombatTrigger(CombatantCounter counter, int threshold, boolean ascending, String message) {
			this.counter = counter;
			this.threshold = threshold;
			this.ascending = ascending;
			this.message = message;
		}

		public CombatantCounter getCounter() {
			return counter;
		}

		public int getThreshold() {
			return threshold;
		}

		public boolean isAscending() {
			return ascending;
		}

		public String getMessage() {
			return message;
		}

		public boolean isFired() {
			return fired;
		}

		public void setFired(boolean fired) {
			this.fired = fired;
		}
	}

	// ==================================================
	// FIELDS
	// ==================================================

	private String name;
	private int valor;
	private int craft;
	private int damage;
	private int protection;
	private int mentalEnergy;
	private int physicalEnergy;
	private boolean mentalCombat;
	private boolean killPlayer;
	private String notes;
	private ArrayList<CombatTrigger> triggers = new ArrayList<CombatTrigger>();

	// ==================================================
	// CONSTRUCTOR
	// ==================================================

	/**
	 * Reads the enemy from the store. An unknown id or a tag that doesn't parse throws.
	 */
	public Combatant(String enemyId) {

		// Needs AppState.appContext to be set, since the store is reached through it before
		// anything is parsed.
		String enemyXml = AppState.getProfileStore(AppState.appContext).getEnemy(enemyId);
		Element root = XmlUtils.parseRootElement(enemyXml);

		// A missing name gives an empty string.
		name = XmlUtils.getAttributeOrDefault(root, "name", "");
		valor = readInt(root, "valor");
		craft = readInt(root, "craft");
		damage = readInt(root, "damage");
		protection = readInt(root, "protection");
		mentalEnergy = readInt(root, "me");
		physicalEnergy = readInt(root, "pe");
		// Boolean.parseBoolean gives true only for "true", in any case. So mental defaults to
		// false and kill to true, but a present kill attribute with other text, such as "no" or
		// "1", gives false.
		mentalCombat = Boolean.parseBoolean(XmlUtils.getAttributeOrDefault(root, "mental", "false"));
		killPlayer = Boolean.parseBoolean(XmlUtils.getAttributeOrDefault(root, "kill", "true"));

		Element notesElement = XmlUtils.getFirstChildByTag(root, "notes");
		notes = (notesElement == null) ? "" : SystemUtils.trimWhitespace(notesElement.getTextContent());

		NodeList triggerNodes = XmlUtils.getElementsByTag(root, "trigger");
		for (int i = 0; i < triggerNodes.getLength(); i++) {
			Element trigger = (Element) triggerNodes.item(i);
			CombatantCounter counter = CombatantCounter.fromKey(XmlUtils.getAttributeOrNull(trigger, "counter"));

			// A trigger on a counter the app doesn't know could never fire
			if (counter == null)
				continue;

			// The direction is compared exactly with "up": a missing attribute gives ascending,
			// while "down" or any other text, even "UP", gives descending. A missing threshold
			// reads as 0.
			triggers.add(new CombatTrigger(counter, readInt(trigger, "threshold"),
					"up".equals(XmlUtils.getAttributeOrDefault(trigger, "direction", "up")),
					SystemUtils.trimWhitespace(trigger.getTextContent())));
		}
	}

	/**
	 * A missing attribute reads as "0". Spaces around the number are trimmed, so " 7 " gives 7,
	 * while text that is not an integer throws NumberFormatException out of the constructor.
	 */
	private static int readInt(Element element, String attribute) {
		return Integer.parseInt(XmlUtils.getAttributeOrDefault(element, attribute, "0").trim());
	}

	// ==================================================
	// GETTERS & SETTERS
	// ==================================================

	public String getName() {
		return name;
	}

	public int getValor() {
		return valor;
	}

	/**
	 * The setters let a fight change the stats in place; the values are not checked or bounded
	 * here.
	 */
	public void setValor(int value) {
		valor = value;
	}

	public int getCraft() {
		return craft;
	}

	public void setCraft(int value) {
		craft = value;
	}

	public int getDamage() {
		return damage;
	}

	public void setDamage(int value) {
		damage = value;
	}

	public int getProtection() {
		return protection;
	}

	public void setProtection(int value) {
		protection = value;
	}

	public int getMentalEnergy() {
		return mentalEnergy;
	}

	public void setMentalEnergy(int value) {
		mentalEnergy = value;
	}

	public int getPhysicalEnergy() {
		return physicalEnergy;
	}

	public void setPhysicalEnergy(int value) {
		physicalEnergy = value;
	}

	public boolean isMentalCombat() {
		return mentalCombat;
	}

	public boolean canKillPlayer() {
		return killPlayer;
	}

	// "" when the enemy has no notes
	public String getNotes() {
		return notes;
	}

	/**
	 * Returns the object's own list, so marking a trigger fired, or changing the list, affects
	 * this enemy.
	 */
	public ArrayList<CombatTrigger> getTriggers() {
		return triggers;
	}

}
