/*
 * Declares the DICTIONARY table pairing each entry ID with its text, filled from entry tags and
 * listed in ID order.
 */
package it.daltevio.tenebra1.database;

public class DictionaryTable extends TableDefinition {
	
	public static final String[] COLUMN_NAMES = new String[] {
		"ID",
		"ENTRY"
	};
	
	public static final String[] COLUMN_TYPES = new String[] {
		"VARCHAR",
		"VARCHAR"
	};
	
	protected DictionaryTable() {
		tableName = "DICTIONARY";
		columnNames = COLUMN_NAMES;
		columnTypes = COLUMN_TYPES;
		version = 1;
	}

}
