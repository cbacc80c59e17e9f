/*
 * Stores filter tables and their tags in two SQLite tables inside the file named by
 * DeviceConfig.tableAndTagFiltersName, through a lazily created DatabaseHelper. Each query or
 * write first calls openOrCreateDatabase when the helper is missing or closed. Tags live in
 * filter_tables_scans and point to their table through table_id_fk, which holds the table's name,
 * not its _id. Reads therefore join on that name and filter on the tag's enabled flag, the table's
 * isActive flag and its mode code. Strings enter WHERE clauses as quoted literals after escape,
 * while updates bind the key as an argument.
 */
package app.database;

import app.device.config.DatabaseHelper;
import app.device.config.AppLog;
import app.device.config.DeviceConfig;
import app.filter.FilterTagRow;

import app.bluetooth.FileUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class FilterTableDatabase {
    private static FilterTableDatabase instance;
    private Context context;
    /**
     * Created lazily by openOrCreateDatabase or createTables; null until the first database call.
     */
    private DatabaseHelper database;

    private FilterTableDatabase(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FilterTableDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new FilterTableDatabase(context);
        }
        return instance;
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escape(String value) {
        // For example it's becomes it''s; null stays null, and once concatenated into a filter it
        // turns into the literal text null.
        return value == null ? null : value.replace("'", "''");
    }

    public void closeDatabase() {
        AppLog.LOG.log("DB closeFilterTableDB\n");
        // Does nothing when the helper was never created or reports that it is not open.
        if (database != null && database.isOpen()) {
            database.closeDB();
        }
    }

    /**
     * Wipes any existing data, because both tables are dropped before being recreated. The scans
     * table is created first even though it references filter_tables; SQLite checks foreign key
     * targets only when rows are written, so this order is accepted.
     */
    public void createTables() {
        AppLog.LOG.log("DB createDB\n");
        if (database == null) {
            database = new DatabaseHelper(DeviceConfig.tableAndTagFiltersName, true, true);
        }
        database.dropTable(FILTER_TABLE_TABLE_NAME);
        database.dropTable(FILTER_TABLE_SCANS_TABLE_NAME);
        database.execCreateTableSql(CREATE_TABLE_SCANS);
        database.execCreateTableSql(CREATE_SCHEME_TABLE);
        database.enableForeignKeys();

    }


    public ArrayList getAllFilterTables() {
        AppLog.LOG.log("DB getAllFilterTables\n");
        ArrayList filterTables = new ArrayList();
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        // Returns an empty list, not null, when there are no tables; a fresh cursor sits before
        // the first row, so moveToNext visits every row.
        Cursor tablesCursor = database.selectCursorStrict(FILTER_TABLE_TABLE_NAME, "*", null, true);
        if (tablesCursor != null && tablesCursor.getCount() > 0) {
            while (tablesCursor.moveToNext()) {
                FilterTable filterTable = FilterTable.fromCursor(tablesCursor);
                filterTables.add(filterTable);
                AppLog.LOG.logf("DB foundIMDBRowByTagIDInAppDB  %s\n", filterTable.toString());
            }
        }
        if (tablesCursor != null) {
            tablesCursor.close();
        }
        return filterTables;
    }

    public FilterTable getFilterTable(String tableName) {
        AppLog.LOG.logf("DB getFilterTable %s\n", tableName);
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        // Because filter_table_name is UNIQUE, at most one row matches; null is returned when none
        // does.
        String filter = FILTER_TABLE_NAME + " = '" + escape(tableName) + "'";
        Cursor tableCursor = database.selectCursorStrict(FILTER_TABLE_TABLE_NAME, "*", filter, false);
        FilterTable res = null;
        if (tableCursor != null && tableCursor.getCount() > 0) {
            if (tableCursor.moveToFirst()) {
                res = FilterTable.fromCursor(tableCursor);
            }
        }
        if (tableCursor != null) {
            tableCursor.close();
        }
        return res;
    }


    /**
     * Joins tags to tables by comparing table_id_fk with filter_table_name, then counts tag rows
     * that are enabled, belong to an active table and carry this mode's code. Example: an active
     * ALLOW table with three tags, two of them enabled, adds 2 here and 3 to
     * countTagsInActiveTables(ALLOW).
     */
    public int countActiveTagsInActiveTables(FilterMode type) {
        AppLog.LOG.logf("DB getRowsCountOfActiveTagsInActiveTables %s\n", type);
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        int count = 0;
        String filter = FILTER_TABLE_SCANS_TABLE_NAME + "." + TAG_ENABLED + " = 1 AND " + FILTER_TABLE_TABLE_NAME + "." + FILTER_TABLE_ACTIVE + " = 1 AND " + FILTER_TABLE_TABLE_NAME + "." + FILTER_TABLE_MODE + " = " + type.getCode() + " AND " + FILTER_TABLE_SCANS_TABLE_NAME + "." + TAG_TABLE_ID + " = " + FILTER_TABLE_TABLE_NAME + "." + FILTER_TABLE_NAME;
        Cursor cursor = database.selectCursorStrict(FILTER_TABLE_SCANS_TABLE_NAME + " , " + FILTER_TABLE_TABLE_NAME, FILTER_TABLE_SCANS_TABLE_NAME + "." + TAG_NAME, filter, false);
        if (cursor != null) {
            // The count is the cursor's row count, so every matching tag name is fetched just to
            // count it.
            count = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Same join and conditions as countActiveTagsInActiveTables minus the enabled check, so
     * disabled tags in active tables count too.
     */
    public int countTagsInActiveTables(FilterMode type) {
        AppLog.LOG.logf("DB getRowsCountOfTagsInActiveTables %s\n", type);
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        int count = 0;
        String filter = FILTER_TABLE_TABLE_NAME + "." + FILTER_TABLE_ACTIVE + " = 1 AND " + FILTER_TABLE_TABLE_NAME + "." + FILTER_TABLE_MODE + " = " + type.getCode() + " AND " + FILTER_TABLE_SCANS_TABLE_NAME + "." + TAG_TABLE_ID + " = " + FILTER_TABLE_TABLE_NAME + "." + FILTER_TABLE_NAME;
        Cursor cursor = database.selectCursorStrict(FILTER_TABLE_SCANS_TABLE_NAME + ", " + FILTER_TABLE_TABLE_NAME, FILTER_TABLE_SCANS_TABLE_NAME + "." + TAG_NAME, filter, false);
        if (cursor != null) {
            count = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Counts every tag row pointing at this table name, whatever the tag's enabled flag or the
     * table's isActive flag.
     */
    public int countTagsInTable(String tableName) {
        AppLog.LOG.logf("DB getRowsCountOfTagsInTable %s\n", tableName);
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        int count = 0;
        String filter = TAG_TABLE_ID + " = '" + escape(tableName) + "'";
        Cursor cursor = database.selectCursorStrict(FILTER_TABLE_SCANS_TABLE_NAME, TAG_NAME, filter, false);
        if (cursor != null) {
            count = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Takes the raw mode code; with select * over the join, each cursor row carries both tag and
     * table columns for FilterTagRow.fromCursor.
     */
    ArrayList getTagsByType(int type) {
        ArrayList filterList = new ArrayList();
        AppLog.LOG.logf("DB getTagFilterTable.Begin.[type= %d] \n", type);
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        String filter = FILTER_TABLE_SCANS_TABLE_NAME + "." + TAG_ENABLED + " = 1 AND " + FILTER_TABLE_TABLE_NAME + "." + FILTER_TABLE_ACTIVE + " = 1 AND " + FILTER_TABLE_TABLE_NAME + "." + FILTER_TABLE_MODE +
                String.format(" = %d ", type) + "AND " + FILTER_TABLE_SCANS_TABLE_NAME + "." + TAG_TABLE_ID + " = " + FILTER_TABLE_TABLE_NAME + "." + FILTER_TABLE_NAME;
        Cursor tablesCursor = database.selectCursorStrict(FILTER_TABLE_SCANS_TABLE_NAME + ", " + FILTER_TABLE_TABLE_NAME, "*", filter, false);
        try {
            if (tablesCursor != null) {
                if (tablesCursor.moveToFirst()) {
                    do {
                        FilterTagRow filterTag = FilterTagRow.fromCursor(tablesCursor);
                        filterList.add(filterTag);
                    } while (tablesCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // An exception while reading is logged and swallowed; rows read before it stay in the
            // list, and the finally block still closes the cursor.
            AppLog.LOG.logf("getTagFilterTable.Exception: %s\n", e.getMessage());
        } finally {
            if (tablesCursor != null) {
                tablesCursor.close();
            }
        }
        int count = filterList.size();
        AppLog.LOG.logf("DB getTagFilterTable.End. [type= %d]: Count: %d\n", type, count);
        // No rows, or a failure on the first row, gives null instead of an empty list, unlike
        // getTagsForTable and getAllFilterTables.
        if (count < 1) {
            return null;
        }
        return filterList;
    }

    /**
     * Returns every tag of the table, enabled or not, as an empty list when it has none.
     */
    public ArrayList getTagsForTable(String tableName) {
        AppLog.LOG.log("DB getTagForTable\n");
        ArrayList tags = new ArrayList();
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        String filter = TAG_TABLE_ID + " = '" + escape(tableName) + "'";
        Cursor tagCursor = database.selectCursorStrict(FILTER_TABLE_SCANS_TABLE_NAME, "*", filter, true);
        if (tagCursor != null && tagCursor.getCount() > 0) {
            while (tagCursor.moveToNext()) {
                FilterTagRow filterTag = FilterTagRow.fromCursor(tagCursor);
                tags.add(filterTag);
                AppLog.LOG.logf("DB getTagForTable  %s\n", filterTag.toString());
            }
        }
        if (tagCursor != null) {
            tagCursor.close();
        }
        return tags;
    }

    public FilterTagRow getTag(String filterTag, int type) {
        AppLog.LOG.logf("DB getTagInTable[type= %d] %s\n", type, filterTag);
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        // Uses LIKE, so under SQLite's default rules the match ignores ASCII case and a % or _
        // inside filterTag acts as a wildcard, since escape only doubles quotes; for example abc
        // also finds ABC.
        String filter = FILTER_TABLE_SCANS_TABLE_NAME + "." + TAG_NAME + " LIKE '" + escape(filterTag) + "'" + " AND " + FILTER_TABLE_SCANS_TABLE_NAME + "." + TAG_ENABLED + " = 1 AND " + FILTER_TABLE_TABLE_NAME + "." + FILTER_TABLE_ACTIVE + " = 1 AND " + FILTER_TABLE_TABLE_NAME + "." + FILTER_TABLE_MODE +
                String.format(" = %d ", type) + "AND " + FILTER_TABLE_SCANS_TABLE_NAME + "." + TAG_TABLE_ID + " = " + FILTER_TABLE_TABLE_NAME + "." + FILTER_TABLE_NAME;
        Cursor tagCursor = database.selectCursorStrict(FILTER_TABLE_SCANS_TABLE_NAME + ", " + FILTER_TABLE_TABLE_NAME, "*", filter, false);
        FilterTagRow res = null;
        // Only the first matching row is returned when the same tag sits in several active tables
        // of this mode.
        if (tagCursor != null && tagCursor.moveToFirst()) {
            res = FilterTagRow.fromCursor(tagCursor);
        }
        if (tagCursor != null) {
            tagCursor.close();
        }
        return res;
    }

    /**
     * Matches the exact tag text in any table, enabled or not.
     */
    public boolean isScanExist(String name) {
        AppLog.LOG.logf("DB isScanExist model = %s\n", name);
        String filter = TAG_NAME + " = '" + escape(name) + "'";
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        Cursor tableCursor = database.selectCursorStrict(FILTER_TABLE_SCANS_TABLE_NAME, "*", filter, false);
        if (tableCursor != null && tableCursor.getCount() > 0) {
            tableCursor.close();
            return true;
        }
        if (tableCursor != null) {
            tableCursor.close();
        }
        return false;
    }

    public boolean isTableDatabasePresent() {
        String fileName = DeviceConfig.tableAndTagFiltersName;
        boolean res = FileUtils.exists(fileName);
        AppLog.LOG.logf("DB isTableDBDBPresent %b\n", res);
        return res;
    }

    /**
     * Exact name lookup in filter_tables; FilterManager uses it to choose between insert and
     * update.
     */
    public boolean isTableExist(String name) {
        AppLog.LOG.logf("DB isTableExist model = %s\n", name);
        String filter = FILTER_TABLE_NAME + " = '" + escape(name) + "'";
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        Cursor tableCursor = database.selectCursorStrict(FILTER_TABLE_TABLE_NAME, "*", filter, false);
        if (tableCursor != null && tableCursor.getCount() > 0) {
            tableCursor.close();
            return true;
        }
        if (tableCursor != null) {
            tableCursor.close();
        }
        return false;
    }

    /**
     * Three cases: with no helper and no file, createTables builds the schema; with no helper but
     * an existing file, the file is opened; a closed helper is reopened. The result is the
     * helper's open state afterwards.
     */
    public boolean openOrCreateDatabase() {
        AppLog.LOG.log("DB openOrCreateFilterTableDB\n");
        if (database == null) {
            boolean databasePresent = isTableDatabasePresent();
            if (databasePresent) {
                database = new DatabaseHelper(DeviceConfig.tableAndTagFiltersName, false, true);
            } else {
                createTables();
            }
        } else if (!database.isOpen()) {
            database.openDB(DeviceConfig.tableAndTagFiltersName, true);
        }
        return database.isOpen();
    }

    /**
     * Deletes every tag row linked to the table by name, then the table row.
     */
    public void removeFilterTable(String tableID) {
        AppLog.LOG.logf("DB removeFilterTable %s\n", tableID);
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        // Tag rows go first so no row in filter_tables_scans is left referencing a deleted name,
        // which the declared foreign key rejects when enforced.
        String where = TAG_TABLE_ID + " = '" + escape(tableID) + "'";
        database.deleteRows(FILTER_TABLE_SCANS_TABLE_NAME, where);
        where = FILTER_TABLE_NAME + " = '" + escape(tableID) + "'";
        database.deleteRows(FILTER_TABLE_TABLE_NAME, where);
    }

    public void removeScan(FilterTagRow tagRow) {
        AppLog.LOG.logf("DB removeScan %s\n", tagRow.getTag());
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        // Deletes every row with this tag text, across all tables that contain it.
        String where = TAG_NAME + " = '" + escape(tagRow.getTag()) + "'";
        database.deleteRows(FILTER_TABLE_SCANS_TABLE_NAME, where);
    }

    public void saveFilterTable(FilterTable filterTable) {
        AppLog.LOG.logf("DB saveFilterTable %s\n", filterTable);
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(FILTER_TABLE_NAME, filterTable.getName());
        // A null mode leaves the column out, so the new row's mode is stored as NULL.
        if (filterTable.getMode() != null) {
            values.put(FILTER_TABLE_MODE, filterTable.getMode().getCode());
        }
        values.put(FILTER_TABLE_ACTIVE, filterTable.isActive() ? 1 : 0);
        database.insertRow(FILTER_TABLE_TABLE_NAME, values);
    }

    public void saveScan(FilterTagRow tagRow, FilterTable filterTable) {
        AppLog.LOG.logf("DB saveScan %s table %s\n", tagRow, filterTable.getName());
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(TAG_NAME, tagRow.getTag());
        values.put(TAG_SOUND, tagRow.getSoundUri());
        values.put(TAG_ENABLED, tagRow.isEnabled() ? 1 : 0);
        // Links the tag to its table by name; with foreign keys enforced that table row must
        // already exist, for example saved through saveOrUpdateFilterTable.
        values.put(TAG_TABLE_ID, filterTable.getName());
        database.insertRow(FILTER_TABLE_SCANS_TABLE_NAME, values);
    }

    public void updateFilterTable(FilterTable filterTable) {
        AppLog.LOG.logf("DB updateFilterTable %s\n", filterTable);
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        ContentValues values = new ContentValues();
        // The row is found by the same name it writes, so this cannot rename a table; a null mode
        // leaves the stored mode unchanged because the column is not in values.
        values.put(FILTER_TABLE_NAME, filterTable.getName());
        if (filterTable.getMode() != null) {
            values.put(FILTER_TABLE_MODE, filterTable.getMode().getCode());
        }
        values.put(FILTER_TABLE_ACTIVE, filterTable.isActive() ? 1 : 0);
        database.updateRowsWithArg(FILTER_TABLE_TABLE_NAME, values, FILTER_TABLE_NAME + " = ?", filterTable.getName());
    }

    public void updateScan(FilterTagRow tagRow) {
        AppLog.LOG.logf("DB updateScan %s\n", tagRow);
        if (database == null || !database.isOpen()) {
            openOrCreateDatabase();
        }
        // table_id_fk is not written, so each tag keeps its table; every row with this tag text is
        // updated, across tables.
        ContentValues values = new ContentValues();
        values.put(TAG_NAME, tagRow.getTag());
        values.put(TAG_SOUND, tagRow.getSoundUri());
        values.put(TAG_ENABLED, tagRow.isEnabled() ? 1 : 0);
        database.updateRowsWithArg(FILTER_TABLE_SCANS_TABLE_NAME, values, TAG_NAME + " = ?", tagRow.getTag());
    }


    /**
     * Column names shared by the query builders and the CREATE statements below; boolean flags are
     * stored as INT 0 or 1.
     */
    static String FILTER_TABLE_TABLE_NAME = "filter_tables";
    static String FILTER_TABLE_ACTIVE = "isActive";
    static String FILTER_TABLE_MODE = "mode";
    static String FILTER_TABLE_NAME = "filter_table_name";

    static String FILTER_TABLE_SCANS_TABLE_NAME = "filter_tables_scans";
    static String TAG_NAME = "tag";
    static String TAG_SOUND = "sound_uri";
    static String TAG_ENABLED = "enabled";
    static String TAG_TABLE_ID = "table_id_fk";


    /**
     * tag is not unique, so the same tag text may be stored in several tables; table_id_fk holds
     * the parent's filter_table_name.
     */
    static String CREATE_TABLE_SCANS = "CREATE TABLE " + FILTER_TABLE_SCANS_TABLE_NAME + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY, "
            + TAG_NAME + " TEXT, "
            + TAG_SOUND + " TEXT, "
            + TAG_ENABLED + " INT, "
            + TAG_TABLE_ID + " TEXT, "
            + "FOREIGN KEY(" + TAG_TABLE_ID + ") REFERENCES " + FILTER_TABLE_TABLE_NAME + "(" + FILTER_TABLE_NAME + ")"
            + " )";
    /**
     * filter_table_name is UNIQUE, which lets tags reference a table by name and which
     * saveOrUpdateFilterTable relies on.
     */
    static String CREATE_SCHEME_TABLE = "CREATE TABLE " + FILTER_TABLE_TABLE_NAME + "("
            + BaseColumns._ID + " INTEGER PRIMARY KEY,"
            + FILTER_TABLE_NAME + " TEXT UNIQUE,"
            + FILTER_TABLE_ACTIVE + " INT, "
            + FILTER_TABLE_MODE + " INT "
            + ")";
}
