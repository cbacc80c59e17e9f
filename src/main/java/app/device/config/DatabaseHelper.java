package app.device.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.ArrayList;

/**
 * Wraps one SQLiteDatabase. Most methods log and return null, false or -1 instead of throwing when
 * the database is not open or a statement fails; table names, column lists and where clauses are
 * spliced into SQL as given.
 */
public class DatabaseHelper {

	private String path = null;
	private SQLiteDatabase database = null;
	/**
	 * Only some methods check this flag; the others always log.
	 */
	public boolean verbose = true;

	/**
	 * Инициализирует помощник для общения с БД
	 * 
	 * @param pathz
	 *            - путь, пример папка/БД
	 * @param create
	 *            - true = создаем, false = открываем
	 * @param fast
	 *            - включить ли оптимизацию
	 */
	public DatabaseHelper(String pathz, boolean create, boolean fast) {
		path = pathz;
		AppLog.LOG.logf("sdm.devicemanager.SQLiteHelper: %s\n", pathz);
		// Neither branch throws, so check isOpen() afterwards; opening fails when the file does
		// not exist.
		if (create) {
			createDB(pathz);
		} else {
			openDB(pathz, fast);
		}
	}

	/**
	 * Cохоранение изменений
	 * 
	 * @param table
	 *            - таблица
	 * @param cv
	 *            - контейнер на значения
	 * @param where
	 *            - условие, где сохранять
	 */
	public void updateRows(String table, ContentValues cv, String where) {
		if (verbose)
			AppLog.LOG.log("SQLiteHelper.updateValues\n");
		if (database == null) {
			AppLog.LOG.log("Opps! DB not opened!\n");
			return;
		}
		if (!database.isOpen()) {
			AppLog.LOG.log("database is not opened\n");
			return;
		}
		// The where text goes in with no bind arguments and may be null to update every row;
		// failures are only logged.
		try {
			// запрос в БД с сохранением данных
			database.update(table, cv, where, null);
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't update data: %s\n", e.toString());
		}
		if (verbose)
			AppLog.LOG.log("SQLiteHelper.updateData[END]\n");
	}

	public void updateRowsWithArg(String table, ContentValues cv,
			String where, String arg) {
		AppLog.LOG.log("SQLiteHelper.updateValues\n");
		if (database == null) {
			AppLog.LOG.log("Opps! DB not opened!\n");
			return;
		}
		if (!database.isOpen()) {
			AppLog.LOG.log("database is not opened\n");
			return;
		}
		try {
			// where must hold exactly one ? placeholder, which is bound to arg.
			int rows = database.update(table, cv, where, new String[] { arg });
			if (rows == 0) {
				AppLog.LOG.logf("Row not updated!!!!!!!!! %d\n", rows);
			}
			AppLog.LOG.logf("Updated row %d\n", rows);
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't update data: %s\n", e.toString());
		}
	}

	/**
	 * Добавляет колонку со значением по умолчанию
	 * 
	 * @param table
	 *            - таблица
	 * @param column
	 *            - название колонки
	 * @param type
	 *            - тип значения
	 * @param defValue
	 *            - значение по умолчанию
	 * @return - успешно ли добавлено значение
	 */
	public boolean addColumnWithDefaultValue(String table, String column,
			String type, String defValue) {
		AppLog.LOG.log("SQLiteHelper.addColumnWithDefaultValue\n");
		// defValue is escaped into a quoted string literal; table, column and type are inserted
		// verbatim.
		String query = "ALTER TABLE " + table + " ADD " + column + " " + type
				+ "NOT NULL DEFAULT " + DatabaseUtils.sqlEscapeString(defValue);
		if (database != null && database.isOpen()) {
			try {
				// запрос в БД
				AppLog.LOG.logf("SQL: %s\n", query);
				database.execSQL(query);
				return true;
			} catch (SQLiteException e) {
				AppLog.LOG.logf("Can't add column: %s\n", e.toString());
			}
		}
		return false;
	}

	/**
	 * Вставка строки в таблицу
	 * 
	 * @param table
	 *            - таблица
	 * @param cv
	 *            - контейнер для данных
	 * @return - вернет удалось ли вставить данные в таблицу
	 */
	public boolean insertRow(String table, ContentValues cv) {
		long rowID = 0;
		try {
			// запрос в БД с сохранением данных
			rowID = database.insertOrThrow(table, null, cv);
			AppLog.LOG.logf("inserted rowID=%d\n", rowID);
			return true;
		} catch (SQLiteException e) {
			AppLog.LOG.logf("ERROR: Can't insert data: %s\n", e.toString());
			return false;
		}

	}



	/**
	 * Закрывает базу данных
	 */
	public void closeDB() {
		AppLog.LOG.logf("SQLiteHelper.closeDB: %s\n", path);
		// Calling this again, or before any database was opened, only logs.
		if (database != null && database.isOpen())
			database.close();
	}

	/**
	 * Создаем БД
	 * 
	 * @param pathz
	 *            - путь к базе данных
	 * @return - удалось ли создать базу данных
	 */
	public boolean createDB(String pathz) {
		path = pathz;
		AppLog.LOG.logf("SQLiteHelper.createDB: %s\n", pathz);
		try {
			database = SQLiteDatabase.openOrCreateDatabase(path, null);
			AppLog.LOG.log("database created successfully\n");
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't create DB: %s\n", e.toString());
			return false;
		}
		try {
			// The encoding can only be set before the first table exists, so this must run before
			// any table is created.
			database.execSQL("PRAGMA encoding=\"UTF-16\";");
			// synchronous=OFF skips waiting for disk writes, trading durability after a crash for
			// write speed.
			database.execSQL("PRAGMA synchronous=OFF;");
			database.execSQL("PRAGMA count_changes=OFF;");
			database.execSQL("PRAGMA journal_mode=DELETE;");
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't setup one or more PRAGMA: %s\n", e.toString());
		}
		if (database != null) {
			return true;
		}
		return false;
	}

	public boolean createTable(String tableName, ArrayList names,
			ArrayList types) {
		AppLog.LOG.log("SQLiteHelper.createTable\n");
		if (database == null) {
			AppLog.LOG.log("Opps! DB not opened!\n");
			return false;
		}
		if (!database.isOpen()) {
			AppLog.LOG.log("database is not opened\n");
			return false;
		}
		// Names and types are paired by index, so both lists must have the same length.
		if (names == null || types == null || names.size() != types.size()) {
			AppLog.LOG.log("fields not detected. quit\n");
			return false;
		}
		String fields = new String("(");
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			String type = (String) types.get(i);
			AppLog.LOG.logf("%s:%s\n", name, type);
			// A null or empty name aborts before any SQL runs.
			if (name == null || name.length() == 0) {
				return false;
			}
			if (i != 0)
				fields += ", ";
			// Names already containing a quote are left untouched; e.g. pair-time TEXT becomes
			// "pair-time" TEXT.
			if (name.contains("-") && !name.contains("\""))
				fields += "\"" + name + "\""; // names with a hyphen must be quoted
			else
				fields += name;
			fields += " " + type;
		}
		fields += ")";
		String query = "CREATE TABLE " + tableName + " " + fields;
		AppLog.LOG.logf("SQL: %s\n", query);
		try {
			// запрос в БД, создание таблици
			database.execSQL(query);
			return true;
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't create table: %s\n", e.toString());
		}
		return false;
	}

	public boolean createTableFromArrays(String tableName, String[] names,
			String[] types) {
		AppLog.LOG.log("SQLiteHelper.createTable1\n");
		if (database == null) {
			AppLog.LOG.log("Opps! DB not opened!\n");
			return false;
		}
		if (!database.isOpen()) {
			AppLog.LOG.log("database is not opened\n");
			return false;
		}
		if (names == null || types == null || names.length != types.length) {
			AppLog.LOG.log("fields not detected. quit\n");
			return false;
		}
		String fields = new String("(");
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			String type = types[i];
			AppLog.LOG.logf("%s:%s\n", name, type);
			if (i != 0)
				fields += ", ";
			if (name.contains("-") && !name.contains("\""))
				fields += "\"" + name + "\""; // names with a hyphen must be quoted
			else
				fields += name;
			fields += " " + type;
		}
		fields += ")";
		String query = "CREATE TABLE " + tableName + " " + fields;
		AppLog.LOG.logf("SQL: %s\n", query);
		try {
			// запрос в БД, создание таблици
			database.execSQL(query);
			return true;
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't create table: %s\n", e.toString());
		}
		return false;
	}

	/**
	 * Выполнет SQL запрос
	 * 
	 * @param sqlString
	 *            - SQL запрос
	 */
	public void execCreateTableSql(String sqlString) {
		if (database != null) {
			// SQLiteException is not caught here and reaches the caller.
			database.execSQL(sqlString);
		} else
			AppLog.LOG.log("Can't createTableFromExecSQL\n");
	}

	/**
	 * ВНИМАНИЕ, если не находит такую запись то и не удаляет такого
	 * 
	 * @param table
	 *            - таблица
	 * @param where
	 *            - условие
	 * @return - удалось ли удалить
	 */
	public boolean deleteRows(String table, String where) {
		boolean ok = false;
		AppLog.LOG.logf("DeleteRow: %s\n", where);
		try {
			// A null where deletes every row; true only when at least one row was removed, and any
			// exception, including one from a null database, gives false.
			int rowCount = database.delete(table, where, null);
			AppLog.LOG.logf("Deletes %d rows\n", rowCount);
			if (rowCount > 0) {
				ok = true;
			}
		} catch (Exception e) {
			AppLog.LOG.logf("Delete rows exception: %s\n", e.toString());
		}
		return ok;
	}

	/**
	 * Удаляет таблицу
	 * 
	 * @param table
	 *            - таблица
	 */
	public void dropTable(String table) {
		if (database != null)
			database.execSQL("DROP TABLE IF EXISTS " + table);
	}

	/**
	 * Очищает таблицу
	 * 
	 * @param table
	 *            - таблица
	 */
	public void emptyTable(String table) {
		AppLog.LOG.log("SQLiteHelper.emptyTable\n");
		if (database == null) {
			AppLog.LOG.log("Opps! DB not opened!\n");
			return;
		}
		if (!database.isOpen()) {
			AppLog.LOG.log("database is not opened\n");
			return;
		}
		try {
			// A null where clause removes all rows but keeps the table and its columns.
			database.delete(table, null, null);
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't empty table: %s\n", e.toString());
		}
	}

	/**
	 * Включает поддержку внешних ключей
	 */
	public void enableForeignKeys() {
		if (database != null) {
			database.execSQL("PRAGMA foreign_keys=ON;");
		} else
			AppLog.LOG.log("Can't enableFK\n");
	}

	/**
	 * Возвращает заголовки таблиц
	 * 
	 * @param tableName
	 *            - таблица
	 * @return - заголовки
	 */
	public String[] getColumnNames(String tableName) {
		Cursor cursor = null;
		String[] columnNames = null;
		if (database != null) {
			// LIMIT 1 still yields the column names when the table has no rows.
			String query = "SELECT * FROM \"" + tableName + "\" LIMIT 1";
			// Quotes are necessary for tables with space in name
			if (tableName.contains("\""))
				query = "SELECT * FROM " + tableName + " LIMIT 1";
			try {
				// запрос в БД
				cursor = database.rawQuery(query, null);
				// A failed query leaves the result null, which tableExists relies on.
				columnNames = (String[]) cursor.getColumnNames().clone();
				cursor.close();
			} catch (SQLiteException e) {
				AppLog.LOG.logf("Can't get headers: %s\n", e.toString());
			}
		}
		return columnNames;
	}

	/**
	 * Выдаст сколько всего есть записей
	 * 
	 * @param table
	 *            - таблица
	 * @return - количество записей
	 */
	public long getRowCount(String table) {
		return DatabaseUtils.queryNumEntries(database, table);
	}

	/**
	 * Добавит строку
	 * 
	 * @param table
	 *            - таблица
	 * @param cv
	 *            - значения
	 * @return - вернет удалось или нет инсерт
	 */
	public long insertOrThrow(String table, ContentValues cv) {
		// Despite the name nothing is thrown: -1 means not open, 0 means the insert failed,
		// anything else is the new row id.
		long rowID = 0;
		if (database == null) {
			AppLog.LOG.log("Opps! DB not opened!\n");
			return (-1);
		}
		if (!database.isOpen()) {
			AppLog.LOG.log("database is not opened\n");
			return (-1);
		}
		try {
			// запрос в БД с сохранением данных
			rowID = database.insertOrThrow(table, null, cv);
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't insert data: %s\n", e.toString());
		}
		return rowID;
	}

	/**
	 * Определяет есть ли такой заголовок в таблице
	 * 
	 * @param table
	 *            - таблица
	 * @param column
	 *            - заголовок
	 * @return - true - такой заголовок, false - нет такого заголовка
	 */
	public boolean isColumnExist(String table, String column) {
		Cursor cursor = null;
		boolean exist = false;
		if (database == null) {
			AppLog.LOG.log("Opps! DB not opened!\n");
			return exist;
		}
		if (!database.isOpen()) {
			return exist;
		}
		try {
			// запрос в БД
			cursor = database.rawQuery("PRAGMA table_info(" + table + ")",
					null);
			int rows = cursor.getCount();
			// перебераем колонки
			if (rows > 0) {
				for (int i = 0; i < rows; i++) {
					if (cursor.moveToPosition(i) == true) {
						String value = cursor.getString(1);
						if (value.equals(column)) {
							exist = true; // если нашли заголовок, обозначаем
											// это и прерываемся
							break;
						}
					}
				}
			} else {
				exist = false; // нет колонок такой таблицы
			}
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't read is Column Exist: %s\n", e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exist;
	}

	/**
	 * Определяет открыта ли база данных или нет
	 * 
	 * @return - открыта или нет
	 */
	public boolean isOpen() {
		if (database != null) {
			if (database.isOpen()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Сообщает есть ли такая таблица или нет
	 * 
	 * @param table
	 *            - таблица
	 * @return - сообщает есть ли таблица
	 */
	public boolean tableExists(String table) {
		if (database != null) {
			if (database.isOpen()) {
				if (getColumnNames(table) != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Открывает базу данных
	 * 
	 * @param pathz
	 *            - путь к базе данных
	 * @param fast
	 *            - включить ли оптимизацию
	 * @return - удалось или нет открыть базу данных
	 */
	public boolean openDB(String pathz, boolean fast) {
		path = pathz;
		AppLog.LOG.logf("SQLiteHelper.openDB: %s\n", pathz);
		
		// A missing file returns false here rather than being created.
		if (new File(pathz).exists() == false) {
			AppLog.LOG.log("SQLiteHelper.openDB. File not exists\n");
			return false;
		}
		try {
			// NO_LOCALIZED_COLLATORS opens without setting up the LOCALIZED collator, so that
			// collation is not available on this connection.
			database = SQLiteDatabase.openDatabase(path, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if (fast) {
				database.execSQL("PRAGMA synchronous=OFF");
				database.execSQL("PRAGMA count_changes=OFF");
			}
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't open DB: %s\n", e.toString());
		}
		if (database != null) {
			if (database.isOpen()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}

	}



	public ArrayList selectRows(String tableName, String fields, String where,
			boolean order) {
		if (database == null) {
			AppLog.LOG.log("Opps! DB not opened!\n");
			return null;
		}
		String query = "SELECT " + fields + " FROM " + tableName;
		if (where != null)
			query += " WHERE " + where;

		// Ordering requires a column named N in the table.
		if (order)
			query += " ORDER BY \"N\" DESC";

		ArrayList rez = null;

		if (!database.isOpen()) {
			AppLog.LOG.log("database is not opened\n");
			return null;
		}
		try {
			if (verbose)
				AppLog.LOG.logf("SQL: %s\n", query);
			// запрос в БД
			Cursor cursor = database.rawQuery(query, null);
			int rowCount = cursor.getCount();
			// No rows or a failed query gives null, not an empty list.
			if (rowCount > 0) {
				rez = new ArrayList();
				for (int i = 0; i < rowCount; i++) {
					if (cursor.moveToPosition(i) == true) {
						String[] row = new String[cursor.getColumnCount()];
						// пустые значения записываются как строка "NULL"
						for (int col = 0; col < cursor.getColumnCount(); col++) {
							// Because of this, a stored text "NULL" cannot be told apart from an
							// SQL NULL.
							String data = cursor.getString(col);
							if (data != null)
								row[col] = data;
							else
								row[col] = "NULL";
						}
						rez.add(row);
					}
				}
			} else {
				AppLog.LOG.log("Didn't find any row\n");
			}
			cursor.close();
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't do selection: %s\n", e.toString());
		}
		return rez;
	}

	/**
	 * Выдаст строки одной колонки
	 * 
	 * @param table
	 *            - таблица
	 * @param column
	 *            - колонка
	 * @param where
	 *            - где
	 * @return - строки одной колонки
	 */
	public String[] selectColumn(String table, String column, String where) {
		if (verbose) AppLog.LOG.log("SQLiteHelper.selectColumn\n");
		String[] rez = null;
		Cursor cursor = selectColumnCursor(table, column, where);
		if (cursor != null) {
			int len = cursor.getCount();
			if (len > 0) {
				rez = new String[len];
				for (int i = 0; i < len; i++) {
					if (cursor.moveToPosition(i) == true) {
						// Only the first selected column is read.
						rez[i] = cursor.getString(0);
					}
				}
			} else {
				AppLog.LOG.log("Didn't find any row\n");
			}
			cursor.close();
		}
		return rez;
	}

	public Cursor selectColumnCursor(String table, String column, String where) {
		if (verbose)
			AppLog.LOG.log("SQLiteHelper.selectColumnCursor\n");
		if (database == null) {
			AppLog.LOG.log("Opps! DB not opened!\n");
			return null;
		}
		String query = "";
		// The table is quoted only when it has a space and is not already quoted.
		if (table.contains(" ") && !table.contains("\""))
			query = "SELECT " + column + " FROM \"" + table + "\"";
		// Quotes are necessary for tables with space in name
		else
			query = "SELECT " + column + " FROM " + table;
		if (where != null)
			query += " WHERE " + where;
		if (!database.isOpen()) {
			AppLog.LOG.log("database is not opened\n");
			return null;
		}
		Cursor cursor = null;
		try {
			if (verbose)
				AppLog.LOG.logf("SQL: %s\n", query);
			// запрос в БД
			cursor = database.rawQuery(query, null);
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't do selection: %s exception = %s\n", query,
					e.toString());
		}
		// The caller owns the cursor and must close it; null means no open database or a failed
		// query.
		return cursor;
	}

	public Cursor selectCursor(String table, String fields, String where,
			boolean order) {
		if (verbose)
			AppLog.LOG.log("SQLiteHelper.selectCursor\n");
		if (database == null) {
			AppLog.LOG.log("Opps! DB not opened!\n");
			return null;
		}
		// The table name is always wrapped in quotes here, so it must be passed without quotes.
		String query = "SELECT " + fields + " FROM " + "\"" + table + "\"";
		// Quotes are necessary for tables with space in name
		if (where != null)
			query += " WHERE " + where;
		// ORDER BY 1 sorts by the first selected field.
		if (order)
			query += " ORDER BY 1 DESC";
		if (!database.isOpen()) {
			AppLog.LOG.log("database is not opened\n");
			return null;
		}
		Cursor cursor = null;
		try {
			if (verbose)
				AppLog.LOG.logf("SQL: %s\n", query);
			// запрос в БД
			if (database != null) {
				cursor = database.rawQuery(query, null);
				if (cursor != null) {
					// An empty result is closed and returned as null, so callers never receive an
					// empty cursor.
					if (cursor.getCount() == 0) {
						AppLog.LOG.log("Didn't find any row\n");
						cursor.close();
						return null;
					}
				}
			}
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't do selection: %s\n", e.toString());
		}
		return cursor;
	}

	public Cursor selectCursorStrict(String table, String fields, String where,
			boolean order) {
		AppLog.LOG.log("SQLiteHelper.selectCursor\n");
		if (database == null) {
			AppLog.LOG.log("Opps! DB not opened!\n");
			return null;
		}
		// Unlike selectCursor, the table text is used verbatim, so it must already be valid SQL.
		String query = "SELECT " + fields + " FROM " + table;
		if (where != null)
			query += " WHERE " + where;
		if (order)
			query += " ORDER BY 1 DESC";
		if (!database.isOpen()) {
			AppLog.LOG.log("database is not opened\n");
			return null;
		}
		Cursor cursor = null;
		try {
			AppLog.LOG.logf("SQL: %s\n", query);
			// запрос в БД
			cursor = database.rawQuery(query, null);
			if (cursor.getCount() == 0) {
				AppLog.LOG.log("Didn't find any row\n");
				cursor.close();
				return null;
			}
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't do selection: %s\n", e.toString());
		}
		return cursor;
	}

	/**
	 * Устанавливает версию БД
	 * 
	 * @param version
	 */
	public void setVersion(int version) {
		// Stored as the SQLite user_version value.
		if (database != null)
			database.setVersion(version);
	}

	/**
	 * Просто обновление таблицы строковыми значениями
	 * 
	 * @param table
	 *            - таблица
	 * @param col
	 *            - столбец
	 * @param val
	 *            - значение
	 */
	public void updateStringValue(String table, String col, String val,
			String where) {
		if (verbose)
			AppLog.LOG.log("SQLiteHelper.updateData\n");
		if (database == null) {
			AppLog.LOG.log("Opps! DB not opened!\n");
			return;
		}
		if (!database.isOpen()) {
			AppLog.LOG.log("database is not opened\n");
			return;
		}
		String query = "";
		Object[] bindArgs = null;
		// запрос в БД сохраняемый
		if (val.equalsIgnoreCase("null")) {
			query = "UPDATE " + table + " SET " + col + " = " + val;
		} else {
			query = "UPDATE " + table + " SET " + col + " = ?";
			bindArgs = new Object[] { val };
		}
		// Without a where clause every row is updated.
		if (where != null) {
			query += " WHERE " + where;
		} else {
			query += ";";
		}
		if (verbose)
			AppLog.LOG.logf("SQL: %s\n", query);

		try {
			if (bindArgs != null) {
				database.execSQL(query, bindArgs);
			} else {
				database.execSQL(query);
			}
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't update data: %s\n", e.toString());
		}
	}

	/**
	 * Просто обновление таблицы числовыми значениями
	 * 
	 * @param table
	 *            - таблица
	 * @param col
	 *            - столбец
	 * @param val
	 *            - значение
	 */
	public void updateLongValue(String table, String col, long val,
			String where) {
		if (verbose)
			AppLog.LOG.log("SQLiteHelper.updateData - long value\n");
		if (database == null) {
			AppLog.LOG.log("Opps! DB not opened!\n");
			return;
		}
		if (!database.isOpen()) {
			AppLog.LOG.log("database is not opened\n");
			return;
		}
		String query = "";
		// запрос в БД сохраняемый
		query = "UPDATE " + table + " SET " + col + " = " + val;
		if (where != null) {
			query += " WHERE " + where;
		} else {
			query += ";";
		}
		if (verbose)
			AppLog.LOG.logf("SQL: %s\n", query);

		try {
			database.execSQL(query);
		} catch (SQLiteException e) {
			AppLog.LOG.logf("Can't update data: %s\n", e.toString());
		}
		if (verbose)
			AppLog.LOG.log("SQLiteHelper.updateData[END]\n");
	}
}
