/*
 * Base for the table classes: each subclass sets a table name, column names, column types and a
 * schema version, and this class turns them into CREATE, DROP, INSERT and DELETE statements run
 * through execSQL. A static registry holds one instance of every table, so createAll and dropAll
 * can act on every table whose version is above the database's old version. Row values are bound
 * as parameters, while names and types are written into the SQL text.
 */
package it.daltevio.tenebra1.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.daltevio.tenebra1.util.SystemUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

abstract class TableDefinition {
	
	protected String[] columnNames;
	protected String[] columnTypes;
	protected String tableName;
	/**
	 * MAX_VALUE makes a subclass that never sets its version count as newer than any oldVersion,
	 * so that table is always created and dropped.
	 */
	protected int version = Integer.MAX_VALUE;
	
	/**
	 * Tables are created and dropped in this order.
	 */
	private static TableDefinition[] tables = new TableDefinition[] {
		new EnemyTable(),
		new ObjectTable(),
		new ChapterTable(),
		new ProfileTable(),
		new SheetTemplateTable(),
		new TalentTable(),
		new DictionaryTable(),
		new BookVersionTable()
	};
	
	private static Map<String,TableDefinition> tablesByName = new HashMap<String, TableDefinition>();
	
	static {
		
		for (TableDefinition table : tables) {
			tablesByName.put(table.tableName, table);
		}
		
	}
	
	/**
	 * CREATE TABLE has no IF NOT EXISTS, so a table that already exists makes execSQL throw and
	 * stops the loop; upgradeDatabase drops the tables before calling this.
	 */
	protected static void createAll(SQLiteDatabase db, int newVersion, int oldVersion) {
		for (TableDefinition table : tables) {
			if (table.version > oldVersion) {
				table.create(db);
			}
		}
	}
	
	protected static void dropAll(SQLiteDatabase db, int newVersion, int oldVersion) {
		for (TableDefinition table : tables) {
			// A failed drop is logged, and the loop carries on with the remaining tables.
			if (table.version > oldVersion) {
				try {
					table.drop(db);
				} catch (Exception e) {
					Log.e("TeaTable", "Error dropping table " + table.tableName);
				}
			}
		}
	}
	
	private String[] placeholders(int count) {
		String[] marks	=	new String[count];
		Arrays.fill(marks, "?");
		return marks;
	}
	
	protected String[] getColumnNames() {
		return columnNames;
	}
	
	protected String getTableName() {
		return tableName;
	}
	
	/**
	 * For ChapterTable this runs "CREATE TABLE CHAPTERS(ID VARCHAR,CHAPTER VARCHAR)"; columnTypes
	 * must be at least as long as columnNames.
	 */
	protected void create(SQLiteDatabase db) {
		String[] definitions	=	new String[columnNames.length];
		
		for (int i = 0; i < columnNames.length; i++) {
			definitions[i]	=	columnNames[i] + " " + columnTypes[i];
		}
		
		StringBuilder create = new StringBuilder();
		create.append("CREATE TABLE ");
		create.append(this.tableName);
		create.append("(");
		create.append(SystemUtils.join(definitions, ","));
		create.append(")");
		
		db.execSQL(create.toString());
	}
	
	protected void drop(SQLiteDatabase db) {
		StringBuilder drop = new StringBuilder();
		
		drop.append("DROP TABLE IF EXISTS ");
		drop.append(tableName);
		
		db.execSQL(drop.toString());
	}
	
	/**
	 * The column list always names every column, but the placeholder count comes from values, so
	 * values need exactly one entry per column in declared order; for ChapterTable this gives
	 * "INSERT INTO CHAPTERS(ID, CHAPTER ) VALUES ( ?, ? )".
	 */
	protected void insert(SQLiteDatabase db, String[] values) {
		StringBuilder insert = new StringBuilder();

		insert.append("INSERT INTO ");
		insert.append(tableName);
		insert.append("(");
		insert.append(SystemUtils.join(columnNames, ", "));
		insert.append(" ) VALUES ( ");
		insert.append(SystemUtils.join(placeholders(values.length), ", "));
		insert.append(" )");

		db.execSQL(insert.toString(), values);
	}

	protected void deleteAll(SQLiteDatabase db) {
		StringBuilder delete = new StringBuilder();
		
		delete.append("DELETE FROM ");
		delete.append(tableName);
		
		db.execSQL(delete.toString());
	}

}
