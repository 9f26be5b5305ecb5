/*
 * Declares the PROFILES table, which book reloads leave alone; insert expects values in the column
 * order ID, NAME, SHEET, HISTORY, USED, with USED holding the last-use timestamp.
 */
package it.daltevio.tenebra1.database;

public class ProfileTable extends TableDefinition {
	
	public static final String[] COLUMN_NAMES = new String[] {
		"ID",
		"NAME",
		"SHEET",
		"HISTORY",
		"USED"
	};

	public static final String[] COLUMN_TYPES = new String[] {
		"VARCHAR",
		"VARCHAR",
		"VARCHAR",
		"VARCHAR",
		"VARCHAR"
	};
	protected ProfileTable() {
		tableName		=	"PROFILES";
		columnNames		=	COLUMN_NAMES;
		columnTypes		=	COLUMN_TYPES;
		version			=	1;
	}

}
