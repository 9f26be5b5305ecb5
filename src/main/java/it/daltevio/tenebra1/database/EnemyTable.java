/*
 * Declares the ENEMIES table of enemy text keyed by ID, filled from enemy tags each time the book
 * is reloaded.
 */
package it.daltevio.tenebra1.database;

public class EnemyTable extends TableDefinition {
	
	public static final String[] COLUMN_NAMES = new String[] {
		"ID",
		"ENEMY"
	};
	
	public static final String[] COLUMN_TYPES = new String[] {
		"VARCHAR",
		"VARCHAR"
	};
	
	protected EnemyTable() {
		tableName		=	"ENEMIES";
		columnNames		=	COLUMN_NAMES;
		columnTypes		=	COLUMN_TYPES;
		version			=	1;
	}

}
