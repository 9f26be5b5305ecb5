/*
 * Declares the SHEET_TEMPLATES table of template text keyed by ID, filled from sheet tags and
 * listed in ID order.
 */
package it.daltevio.tenebra1.database;

public class SheetTemplateTable extends TableDefinition {
	
	public static final String[] COLUMN_NAMES = new String[] {
		"ID",
		"SHEET_TEMPLATE"
	};

	public static final String[] COLUMN_TYPES = new String[] {
		"VARCHAR",
		"VARCHAR"
	};
	protected SheetTemplateTable() {
		tableName		=	"SHEET_TEMPLATES";
		columnNames		=	COLUMN_NAMES;
		columnTypes		=	COLUMN_TYPES;
		version			=	1;
	}

}
