/*
 * Holds one filter table as stored in a filter_tables row: its unique name, its FilterMode and
 * whether it is active. fromCursor builds it from the current row of a query cursor, and
 * FilterTableDatabase reads its getters to write the row back.
 */
package app.database;

import android.database.Cursor;

import java.util.List;

public class FilterTable {

    private FilterMode mode;
    private boolean active;
    private String name;
    private List tags;

    public FilterTable(String name, FilterMode type, boolean isActive) {
        this.name = name;
        this.mode = type;
        this.active = isActive;
    }

    /**
     * Each column is read only when the cursor has it (getColumnIndex gives -1 otherwise), so a
     * missing column leaves name null, active false and mode null. Active is true only for a
     * stored value of exactly 1, and an unknown mode code also yields null.
     */
    public static FilterTable fromCursor(Cursor cursor){
        String name = null;
         if  (cursor.getColumnIndex("filter_table_name") >= 0) name =  cursor.getString(cursor.getColumnIndex("filter_table_name"));
        boolean isActive = false;
        if  (cursor.getColumnIndex("isActive") >= 0) isActive =  cursor.getInt(cursor.getColumnIndex("isActive")) == 1;
        FilterMode typeInt = null;
        if  (cursor.getColumnIndex("mode") >= 0)  typeInt =  FilterMode.fromCode(cursor.getInt(cursor.getColumnIndex("mode")));

        FilterTable filterTable = new FilterTable(name, typeInt, isActive);
        return filterTable;
    }

    public FilterMode getMode() {
        return mode;
    }

    public void setMode(FilterMode mode) {
        this.mode = mode;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        return "FilterTable{" +
                "name='" + name + '\'' +
                ", mode=" + mode +
                ", isActive=" + active +
                ", tagList=" + tags +
                '}';
    }
}
