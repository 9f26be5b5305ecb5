/*
 * Builds an ordered map of text substitutions from three static tables. Each listed number maps to
 * itself with a leading 1, and two chapter-attribute patterns map to empty text. The object
 * element of each named weapon maps to a copy with a new description. The map is a LinkedHashMap,
 * so iteration follows insertion order despite the HashMap return type.
 */
package it.daltevio.tenebra1.lesson;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class Templates
{
	private static String unitFormat = "1%s";
	/**
	 * The groups capture the attributes before and after id. The replacement restores them as $1
	 * and $2 and swaps only the element body.
	 */
	private static String objectPattern = "<object (.*?)id=\"%s\"(.*?)>(.*?)</object>";
	private static String objectReplacement = "<object $1id=\"%s\"$2>%s</object>";
	private static String[] ids = new String[]{"161", "136", "389", "420", "424", "438"};
	private static String[] chapterRules = new String[]{"chapter=\\\"([0-9]*?)\\\"", "", "chapter=\\\"REGOLAMENTO1\\\"", ""};
	private static String[] weaponDescriptions = new String[]{
		"arcoComposito", "Danno 5. A due mani. Da usare quando consentito.",
		"arcoCorto", "Danno 3. A due mani. Da usare quando consentito.",
		"bastoneViaggio", "Danno 3. A due mani. ",
		"mazzaFerrata", "Danno 5. A due mani. Poco maneggevole! \u20131 al Valore in Combattimento.",
		"partigiana", "Danno 5. A due mani. Poco maneggevole! \u20131 al Valore in Combattimento; puoi attaccare per primo.",
		"spadone", "Danno 5. A due mani. ",
		"arcoLungo", "Danno 4. A due mani. Da usare quando consentito.",
		"spadaFerro", "Danno 4. Arma incantata. Alla fine di ogni combattimento si rompe se si ottiene 6 con il tiro di 1D (vedi paragrafo <link>1389</link>).",
	};

	public static HashMap<String, String> buildReplacements()
	{
		// Applied in insertion order: ids are renumbered before the new weapon texts, which already
		// hold new numbers ("1389" must not become "11389").
		HashMap<String, String> values = new LinkedHashMap<String, String>();

		for (int i = 0; i < ids.length; i++)
		{
			// For example, "161" maps to "1161".
			values.put(ids[i], String.format(unitFormat, ids[i]));
		}

		// Entries are read two at a time, pattern then replacement, so the integer division would
		// drop a trailing odd entry.
		for (int i = 0; i < chapterRules.length / 2; i++)
		{
			values.put(chapterRules[i * 2], chapterRules[i * 2 + 1]);
		}

		for (int i = 0; i < weaponDescriptions.length / 2; i++)
		{
			values.put(	String.format(objectPattern, weaponDescriptions[i * 2]),
						String.format(objectReplacement, weaponDescriptions[i * 2], weaponDescriptions[i * 2 + 1]));
		}

		return values;
	}

}
