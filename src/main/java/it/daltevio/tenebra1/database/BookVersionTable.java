/*
 * Declares the BOOK_VERSION table: one row of version, language and mode that DatabaseManager
 * compares with the bundled book to decide on a reload.
 */
package it.daltevio.tenebra1.database;

public class BookVersionTable extends TableDefinition {
	
	public static final String[] COLUMN_NAMES = new String[] {
		"VERSION",
		"LANGUAGE",
		"MODE"
	};
	
	public static final String[] COLUMN_TYPES = new String[] {
		"INT",
		"VARCHAR",
		"VARCHAR"
	};
	
	protected BookVersionTable() {
		tableName		=	"BOOK_VERSION";
		columnNames		=	COLUMN_NAMES;
		columnTypes		=	COLUMN_TYPES;
		version			=	1;
	}
}
