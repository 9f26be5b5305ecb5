/*
 * Declares the CHAPTERS table of chapter text keyed by ID, filled from chapter tags by their name
 * attribute when the book loads.
 */
package it.daltevio.tenebra1.database;

public class ChapterTable extends TableDefinition {
	
	public static final String[] COLUMN_NAMES = new String[] {
		"ID",
		"CHAPTER"
	};
	
	public static final String[] COLUMN_TYPES = new String[] {
		"VARCHAR",
		"VARCHAR"
	};
	
	protected ChapterTable() {
		tableName		=	"CHAPTERS";
		columnNames		=	COLUMN_NAMES;
		columnTypes		=	COLUMN_TYPES;
		version			=	1;
	}

}
