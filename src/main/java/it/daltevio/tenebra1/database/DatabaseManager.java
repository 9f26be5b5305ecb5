/*
 * Owns the app's SQLite database and offers reads and writes of book content and player profiles.
 * The constructor opens the database through DatabaseHelper, whose callbacks call back into this
 * class. Those callbacks create or upgrade tables and, on every open, compare the book version
 * stored in BOOK_VERSION with the one declared in the bundled book text, reloading all content
 * tables when they differ. Reads go through queryValue and queryColumn over the table classes, and
 * profile changes act on PROFILES directly or through ProfileTable.
 */
package it.daltevio.tenebra1.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.daltevio.tenebra1.app.AppState;
import it.daltevio.tenebra1.app.AppState.NecklaceState;
import it.daltevio.tenebra1.app.Profile;
import it.daltevio.tenebra1.util.RawResourceReader;
import it.daltevio.tenebra1.util.SystemUtils;
import it.daltevio.tenebra2.R;

import java.util.ArrayList;
import java.util.Map;

public class DatabaseManager {

    private Context context = null;
    private DatabaseHelper helper = null;
    private SQLiteDatabase database = null;

    public DatabaseManager(Context context) {
        this.context = context;
        String databaseName = "TEA.db";
        // Version 1 is the schema version SQLiteOpenHelper compares with the stored one to choose
        // onCreate or onUpgrade; onCreateDatabase hard-codes the same value.
        helper = new DatabaseHelper(context, databaseName, null, 1, this);
        // The helper callbacks run inside this call, before the field is assigned, so they must
        // use the db argument they receive rather than this field.
        database = helper.getWritableDatabase();
    }

    /**
     * Returns the single BOOK_VERSION row, or a VersionInfo with its defaults when the table holds
     * zero or several rows or the query throws, for example because the table does not exist;
     * checkBookVersion then sees version 0.
     */
    private VersionInfo readVersion(SQLiteDatabase db) {
        VersionInfo info = new VersionInfo();

        try {
            Cursor cursor = db.query("BOOK_VERSION", new String[]{"VERSION", "LANGUAGE", "MODE"}, null, null, null, null, null);
            if (cursor.getCount() == 1) {
                while (cursor.moveToNext()) {
                    info.language = cursor.getString(cursor.getColumnIndex("LANGUAGE"));
                    info.version = cursor.getInt(cursor.getColumnIndex("VERSION"));
                    info.mode = cursor.getString(cursor.getColumnIndex("MODE"));
                }
            }
            cursor.close();
        } catch (Exception e) {
        }

        return info;
    }

    /**
     * The key is bound as a parameter. The method returns null unless exactly one row matches, so
     * a missing key and a duplicated key both give null.
     */
    private String queryValue(String tableName, String keyColumn, String dataColumn, String key) {
        String query = keyColumn + " = ? ";
        String[] args = new String[]{key};
        Cursor cursor = database.query(tableName, new String[]{dataColumn}, query, args, null, null, null);
        String result = null;
        if (cursor.getCount() == 1) {
            while (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex(dataColumn));
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Queries every column sorted ascending by sortColumn but keeps only the named column; an
     * empty table gives null rather than an empty list, so callers must check for null.
     */
    private ArrayList<String> queryColumn(TableDefinition table, String sortColumn, String column) {
        Cursor cursor = database.query(table.getTableName(), table.getColumnNames(), null, null, null, null, sortColumn + " ASC");
        ArrayList<String> result = new ArrayList<String>();
        while (cursor.moveToNext())
            result.add(cursor.getString(cursor.getColumnIndex(column)));
        cursor.close();
        if (result.size() == 0)
            result = null;
        return result;
    }

    private String loadBookSource() {
        String bookSource = RawResourceReader.readRawText(context, R.raw.tenebra_e_abisso);
        String pattern = "\\[@(.*?)\\|\\|(.*?)@\\]";
        String replacement = NecklaceState.YES.equals(
                AppState.getNecklaceState()) ? "$1" : "$2";
        bookSource = SystemUtils.replaceRegex(
                bookSource, pattern, replacement);

        return bookSource;
    }

    /**
     * Replaces all book content in one transaction: each content table is emptied and refilled
     * from bookSource, then BOOK_VERSION is rewritten to info. If any step throws,
     * setTransactionSuccessful is skipped and endTransaction rolls everything back, so the old
     * content and stored version stay and the next open tries again.
     */
    private void loadBook(SQLiteDatabase db, String bookSource, VersionInfo info) {
        try {
            db.beginTransaction();
            loadTable(db, new ChapterTable(), bookSource, "chapter", "name");
            loadTable(db, new EnemyTable(), bookSource, "enemy", "id");
            loadTable(db, new ObjectTable(), bookSource, "object", "id");
            loadTable(db, new TalentTable(), bookSource, "specialty", "id");
            loadTable(db, new SheetTemplateTable(), bookSource, "sheet", "id");
            loadTable(db, new DictionaryTable(), bookSource, "entry", "id");
            TableDefinition table = new BookVersionTable();
            table.deleteAll(db);
            table.insert(db, new String[]{Integer.toString(info.version), info.language, info
                    .mode});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("DatabaseManager", "Error during Database Loading", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Empties the table, then inserts one row per map entry, with the key as the first column and
     * the value as the second; this needs a two-column table because insert always lists every
     * column.
     */
    private void loadTable(SQLiteDatabase db, TableDefinition table, String bookSource, String tagName, String attributeName) {
        table.deleteAll(db);
        Map<String, String> tags = SystemUtils.findTagsWithAttribute(tagName, attributeName, bookSource);
        for (String id : tags.keySet()) {
            table.insert(db, new String[]{id, tags.get(id)});
        }
    }

    // Text types are wrapped in single quotes; all other types are used as they are
    protected static String quoteValue(String value, String type) {
        if (type.equals("INT") || type.equals("INTEGER") || type.equals("NUMERIC") || type.equals("REAL")) {

        } else if (type.equals("VARCHAR") || type.equals("CHAR") || type.equals("TEXT")) {
            value = "'" + value + "'";
        } else if (type.equals("BOOLEAN")) {

        } else if (type.equals("FUNCTION")) {

        }

        return value;
    }

    /**
     * Builds a parameterised UPDATE with one placeholder per set column and per condition, and the
     * caller binds the values in that same order. For sets {SHEET, USED} and conds {ID} on
     * PROFILES it yields "UPDATE PROFILES SET SHEET = ?, USED = ?  WHERE ID = ? ". sets must hold
     * at least one name, because the last one is appended after the loop.
     */
    private String buildUpdateSql(String table, String[] sets, String[] setTypes, String[] setValues, String[] conds, String[] condTypes, String[] condValues) {
        StringBuilder sql = new StringBuilder();

        int setsCount = sets.length;

        sql.append("UPDATE " + table + " SET ");

        int i = 0;
        for (i = 0; i < setsCount - 1; i++) {
            sql.append(sets[i] + " = ");
            sql.append("?, ");
        }
        // After the loop i equals setsCount - 1, so this adds the final column without a trailing
        // comma.
        sql.append(sets[i] + " = ");
        sql.append("? ");


        int condCount = 0;
        if (conds != null) {
            condCount = conds.length;
        }
        // With conds null or empty no WHERE clause is added, and the update applies to every row.
        if (condCount > 0) {
            sql.append(" WHERE ");
            sql.append(conds[0] + " = ");
            sql.append("? ");
            for (i = 1; i < condCount; i++) {
                sql.append(conds[i] + " = ");
                sql.append("?, ");
            }
        }

        return sql.toString();

    }

    /**
     * Sets column to content and USED to timestamp for the given id, with arguments in placeholder
     * order: content, timestamp, id. Returns true whenever no exception is thrown, which includes
     * an id that matches no row.
     */
    private boolean updateProfileColumn(String id, String content, String column, String type, String timestamp) {
        boolean updated = false;
        try {
            String sql = buildUpdateSql("PROFILES", new String[]{column, "USED"},
                    new String[]{type, "VARCHAR"}, new String[]{content, timestamp},
                    new String[]{"ID"},
                    new String[]{"VARCHAR"},
                    new String[]{id});

            database.execSQL(sql, new Object[]{content, timestamp, id});
            updated = true;
        } catch (Exception e) {
            Log.e("DatabaseManager", "Error updating profile " + id, e);
        }

        return updated;
    }

    public boolean updateSheet(Profile profile) {
        return updateProfileColumn(profile.getId(), profile.getSheet(), "SHEET", "VARCHAR", profile.getTimestamp());
    }

    /**
     * Values follow ProfileTable's column order ID, NAME, SHEET, HISTORY, USED, so the selected
     * pages go into HISTORY and the timestamp into USED.
     */
    public boolean addProfile(Profile profile) {
        boolean inserted = false;
        try {
            new ProfileTable().insert(database, new String[]{
                    profile.getId(),
                    profile.getName(),
                    profile.getSheet(),
                    profile.getSelectedPages(),
                    profile.getTimestamp()});
            inserted = true;
        } catch (Exception e) {
            Log.e("DatabaseManager", "Error adding profile " + profile.getId(), e);
        }
        return inserted;
    }

    /**
     * Returns true whenever delete does not throw, even if no row had that ID.
     */
    public boolean deleteProfile(Profile profile) {
        boolean deleted = false;
        try {
            String where = "ID = ?";
            String[] args = new String[]{profile.getId()};
            database.delete("PROFILES", where, args);
            deleted = true;
        } catch (Exception e) {
            Log.e("DatabaseManager", "Error deleting profile " + profile.getId(), e);
        }
        return deleted;
    }

    public String getChapter(String id) {
        return queryValue("CHAPTERS", "ID", "CHAPTER", id);
    }

    /**
     * An unknown id gives an empty string instead of null.
     */
    public String getChapterSummary(String id) {
        String value = getChapter(id);
        if (value == null) {
            return "";
        } else {
            // Matches the text between the first <summary> and </summary> tags, excluding the tags
            // themselves.
            String regex = "(?<=<summary>).*?(?=</summary>)";
            return SystemUtils.findFirstMatch(value, regex);
        }
    }

    /**
     * Entries come back ordered by ID, or as null when the table is empty; getTalents and
     * getSheetTemplates behave the same way.
     */
    public ArrayList<String> getEntries() {
        return queryColumn(new DictionaryTable(), "ID", "ENTRY");
    }

    public String getEntry(String id) {
        return queryValue("DICTIONARY", "ID", "ENTRY", id);
    }

    public String getEnemy(String id) {
        return queryValue("ENEMIES", "ID", "ENEMY", id);
    }

    /**
     * Takes the one row with the greatest USED value, compared as text, or returns null when
     * PROFILES is empty. Columns are read by name and passed in the order ID, NAME, USED, SHEET,
     * HISTORY.
     */
    public Profile getUsedProfile() {
        ProfileTable table = new ProfileTable();
        Cursor c = database.query(table.getTableName(), ProfileTable.COLUMN_NAMES, null, null, null, null, "USED DESC", "1");
        Profile p = null;
        if (c.getCount() == 1) {
            c.moveToFirst();
            p = Profile.create(
                    c.getString(c.getColumnIndex("ID")),
                    c.getString(c.getColumnIndex("NAME")),
                    c.getString(c.getColumnIndex("USED")),
                    c.getString(c.getColumnIndex("SHEET")),
                    c.getString(c.getColumnIndex("HISTORY")));
        }
        c.close();
        return p;
    }

    public String getObject(String id) {
        return queryValue("OBJECTS", "ID", "ITEM", id);
    }

    /**
     * Unlike queryColumn, an empty table gives an empty list rather than null; profiles are sorted
     * by NAME.
     */
    public ArrayList<Profile> getProfiles() {
        ProfileTable table = new ProfileTable();
        Cursor c = database.query(table.getTableName(), ProfileTable.COLUMN_NAMES,
                null, null, null, null, "NAME ASC");
        ArrayList<Profile> result = new ArrayList<Profile>();
        while (c.moveToNext()) {
            result.add(Profile.create(
                    c.getString(c.getColumnIndex("ID")),
                    c.getString(c.getColumnIndex("NAME")),
                    c.getString(c.getColumnIndex("USED")),
                    c.getString(c.getColumnIndex("SHEET")),
                    c.getString(c.getColumnIndex("HISTORY"))));
        }
        c.close();
        return result;
    }

    public ArrayList<String> getTalents() {
        return queryColumn(new TalentTable(), "ID", "TALENT");
    }

    public ArrayList<String> getSheetTemplates() {
        return queryColumn(new SheetTemplateTable(), "ID", "SHEET_TEMPLATE");
    }

    /**
     * oldVersion 0 makes createAll build every table whose version is above 0, which covers all of
     * them since each sets version 1.
     */
    protected void onCreateDatabase(SQLiteDatabase db) {
        createTables(db, 1, 0);
    }

    protected void createTables(SQLiteDatabase db, int newVersion, int oldVersion) {
        TableDefinition.createAll(db, newVersion, oldVersion);
    }

    /**
     * Runs on every open. It reads language, version and mode from the book tag, and the version
     * attribute must parse as an int. It reloads when the stored language or mode differs or the
     * stored version is lower: stored 2 against book 3 with the same language and mode reloads,
     * stored 3 against book 2 does not.
     */
    protected void checkBookVersion(SQLiteDatabase db) {
        VersionInfo currentInfo = readVersion(db);
        String bookSource = loadBookSource();
        VersionInfo targetInfo = new VersionInfo();
        targetInfo.language = SystemUtils.findGroup(bookSource,
                "<book\\s+.*?language=\\\"(.*?)\\\".*?>", 1);
        targetInfo.version =
                Integer.parseInt(SystemUtils.findGroup(bookSource,
                        "<book\\s+.*?version=\\\"(.*?)\\\".*?>", 1));
        targetInfo.mode = SystemUtils.findGroup(bookSource,
                "<book\\s+.*?mode=\\\"(.*?)\\\".*?>", 1);
        if (!currentInfo.language.equals(targetInfo.language) ||
                currentInfo.version < targetInfo.version ||
                !currentInfo.mode.equals(targetInfo.mode)) {
            loadBook(db, bookSource, targetInfo);
        }
    }

    /**
     * Drops and then recreates each table whose version is above oldVersion; with every table at
     * version 1, an upgrade from version 1 or later touches none of them.
     */
    protected void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        TableDefinition.dropAll(db, newVersion, oldVersion);
        createTables(db, newVersion, oldVersion);
    }

    public boolean updateHistory(Profile profile) {
        return updateProfileColumn(profile.getId(), profile.getSelectedPages(), "HISTORY", "VARCHAR", profile.getTimestamp());
    }

    /**
     * Its defaults are what readVersion returns when no single BOOK_VERSION row can be read.
     */
    static class VersionInfo {
        protected String language = "";
        protected String mode = "";
        protected int version = 0;
    }

}
