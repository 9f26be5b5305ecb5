/*
 * Declares the OBJECTS table of item text keyed by ID, filled from object tags each time the book
 * is reloaded.
 */
package it.daltevio.tenebra1.database;

public class ObjectTable extends TableDefinition {
	
	public static final String[] COLUMN_NAMES = new String[] {
		"ID",
		"ITEM"
	};
	
	public static final String[] COLUMN_TYPES = new String[] {
		"VARCHAR",
		"VARCHAR"
	};
	
	protected ObjectTable() {
		tableName		=	"OBJECTS";
		columnNames		=	COLUMN_NAMES;
		columnTypes		=	COLUMN_TYPES;
		version			=	1;
	}

}
