/*
 * Declares the TALENTS table, filled from specialty tags keyed by their id attribute and listed in
 * ID order.
 */
package it.daltevio.tenebra1.database;

public class TalentTable	extends				TableDefinition {
	
	public static final String[] COLUMN_NAMES = new String[] {
		"ID",
		"TALENT"
	};
	
	public static final String[] COLUMN_TYPES = new String[] {
		"VARCHAR",
		"VARCHAR"
	};
	
	protected TalentTable() {
		tableName		=	"TALENTS";
		columnNames		=	COLUMN_NAMES;
		columnTypes		=	COLUMN_TYPES;
		version			=	1;
	}

}
