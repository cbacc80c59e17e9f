/*
 * Keeps seen codes in a database table named "main", one row per code with the time it was stored,
 * as the storage behind the key-cache hooks it overrides. The constructor opens or, if opening
 * fails, creates the database and table; lookups, inserts and timestamp updates then go through
 * the shared DatabaseHelper, with codes quoted into SQL where clauses by escapeSql. reset closes
 * the database, after which clear does nothing and size reports 0.
 */
package app.filter;

import app.device.config.DatabaseHelper;
import app.device.config.AppLog;
import app.device.config.DeviceConfig;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Calendar;

public class PersistentDataFilter extends ExpiringKeyCache
{
    public PersistentDataFilter() {

        AppLog.LOG.log("PersistentDataFilter\n");
        final String[] columnName = {"N", "scan", "timestamp"};
        final String[] columnType = {"INTEGER PRIMARY KEY AUTOINCREMENT", "VARCHAR", "int"};

        this.database = new DatabaseHelper(DeviceConfig.persistentFilterName, false, true);
        // When the named database cannot be opened it is created and given the three-column table,
        // with N as an auto-incrementing key.
        if (!this.database.isOpen()) {
            this.database.createDB(DeviceConfig.persistentFilterName);
            this.database.createTableFromArrays("main", columnName, columnType);
        }
    }

    @Override
    protected Long findTimestamp(final String sCode)
    {
        AppLog.LOG.logf("PersistentDataFilter getFilterTime for %s\n",sCode);
        // Quotes in the code are doubled first, so ab'c becomes the clause scan='ab''c'.
        final ArrayList<String[]> rowsFilterTime = this.database.selectRows("main","timestamp", "scan='" + escapeSql(sCode) + "'",false);
        if (rowsFilterTime!=null) {
            AppLog.LOG.logf("found timestamp %s, %d\n",rowsFilterTime.get(0)[0],Long.decode(rowsFilterTime.get(0)[0]));
            // The stored value is a decimal string from the first matching row, turned back into a
            // Long with Long.decode.
            return Long.decode(rowsFilterTime.get(0)[0]);
        } else {
            return null;
        }
    }

    @Override
    protected void putKey(final String sCode, final long iFilterTime)
    {
        AppLog.LOG.log("PersistentDataFilter insertData\n");

        final ContentValues dbRows = new ContentValues();

        dbRows.put("scan", sCode);
        dbRows.put("timestamp", Long.valueOf(iFilterTime));

        this.database.insertOrThrow("main", dbRows);
        AppLog.LOG.log("key is inserted\n");
    }

    @Override
    protected void replaceKey(final String sCode, final long iFilterTime)
    {
        AppLog.LOG.logf("PersistentDataFilter updateFilterTime: %s\n", sCode);
        this.database.updateLongValue("main", "timestamp", iFilterTime,
                "scan='" + escapeSql(sCode) + "'");
    }

    @Override
    public boolean isAcceptable(final String sCode)
    {
        // Returns true only when no row matches the code, and in that case inserts it stamped with
        // the current time in milliseconds, so a second call with the same code returns false.
        boolean bIsFilteredOut = false;

        final ArrayList<String[]> rowsFilterTime = this.database.selectRows("main","*", "scan='"+escapeSql(sCode)+"'",false);
        if (rowsFilterTime==null || rowsFilterTime.size() <= 0) {
            bIsFilteredOut = true;
            this.putKey(sCode, Calendar.getInstance().getTimeInMillis());
        }
        return bIsFilteredOut;
    }

    @Override
    public void reset()
    {
        AppLog.LOG.log("closeFilter\n");
        if (this.database.isOpen()) {
            this.database.closeDB();
        }
    }

    @Override
    public void clear() {
        AppLog.LOG.log("PersistentDataFilter.clearFilter\n");
        if (this.database.isOpen()) {
            // Rows are removed but the table and open connection remain, unlike reset.
            this.database.emptyTable("main");
        }
    }

    @Override
    public int size() {
        if (this.database != null && this.database.isOpen()) {
            // The helper's row count is narrowed to int by a plain cast.
            return (int)this.database.getRowCount("main");
        } else {
            return 0;
        }
    }

    // Doubles single quotes so the code can be placed inside an SQL string literal
    private static String escapeSql(final String sCode)
    {
        return sCode == null ? null : sCode.replace("'", "''");
    }

    private DatabaseHelper database = null;
}
