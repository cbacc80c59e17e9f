/*
 * Gives the rest of the app one shared entry point to stored filter tables and their tags,
 * forwarding each call to the FilterTableDatabase singleton. getInstance creates the object on
 * first use and keeps it, so the Context passed on that first call is the one kept. Apart from
 * saveOrUpdateFilterTable, which picks insert or update, every method passes straight through.
 * Null results, empty lists and lazy opening of the database therefore all come from
 * FilterTableDatabase.
 */
package app.database;

import app.filter.FilterTagRow;

import android.content.Context;

import java.util.ArrayList;

public class FilterManager {
    private static FilterManager instance;
    private Context context;
    FilterTableDatabase database;

    /**
     * Keeps only the application context, so holding this singleton does not keep an Activity
     * alive.
     */
    private FilterManager(Context context) {
        this.context = context.getApplicationContext();
        database = FilterTableDatabase.getInstance(context);
    }

    public static FilterManager getInstance(Context context) {
        if (instance == null) {
            instance = new FilterManager(context);
        }
        return instance;
    }

    public int countActiveTags(FilterMode type) {
        return database.countActiveTagsInActiveTables(type);
    }

    public FilterTagRow getTag(String filterTag, int type) {
         FilterTagRow res = database.getTag(filterTag, type);
         return res;
    }

    /**
     * Returns null rather than an empty list when no enabled tag in an active table has this mode
     * code.
     */
    public ArrayList getTagsByType(int type) {
        return database.getTagsByType(type);
    }

    public void closeDatabase(){
        database.closeDatabase();
    }



    public void removeScan(FilterTagRow tagRow) {
        database.removeScan(tagRow);
    }

    public void saveScan(FilterTagRow tagRow, FilterTable filterTable) {
        database.saveScan(tagRow, filterTable);
    }

    /**
     * Chooses by name because filter_table_name is declared UNIQUE: inserting a second table with
     * an existing name would break that constraint, so an existing name is updated in place
     * instead.
     */
    public void saveOrUpdateFilterTable(FilterTable filterTable) {
        if (database.isTableExist(filterTable.getName())){
            database.updateFilterTable(filterTable);
        } else {
            database.saveFilterTable(filterTable);
        }
    }

    public void removeFilterTable(String tableID) {
        database.removeFilterTable(tableID);
    }

    public int countTagsInActiveTables(FilterMode type) {
        return database.countTagsInActiveTables(type);
    }

    public FilterTable  getFilterTable(String tableID) {
        return database.getFilterTable(tableID);
    }

    public ArrayList getAllFilterTables() {
        return database.getAllFilterTables();
    }

    public void updateScan(FilterTagRow tagRow) {
        database.updateScan(tagRow);
    }

    public ArrayList getTagsForTable(String tableID) {
        return database.getTagsForTable(tableID);
    }

    public int countTagsInTable(String tableName) {
        return database.countTagsInTable(tableName);
    }

    public boolean isScanExist(String name) {
        return database.isScanExist(name);
    }
}
