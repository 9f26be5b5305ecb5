/*
 * Adapts SQLiteOpenHelper to DatabaseManager by handing each lifecycle callback's database to the
 * manager, which creates, upgrades or reloads tables. SQLiteOpenHelper calls onOpen after onCreate
 * or onUpgrade as well, so the book check always follows them.
 */
package it.daltevio.tenebra1.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private DatabaseManager manager		=	null;

	public DatabaseHelper(
			Context context, 
			String name,
			SQLiteDatabase.CursorFactory factory, 
			int version,
			DatabaseManager manager) {
		super(context, name, factory, version);
		this.manager	=	manager;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		manager.onCreateDatabase(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		manager.checkBookVersion(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		manager.upgradeDatabase(db, oldVersion, newVersion);
	}

}
