/*
 * A SQLite helper whose context, database name and table list live in static fields set by
 * configure. configure must run before any subclass is constructed, because the constructor hands
 * those fields to SQLiteOpenHelper. When the file is first created, onCreate runs one CREATE TABLE
 * statement per schema array. The query methods return rows as lists of ContentValues, or null
 * when nothing matches.
 */
package com.calroren.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

abstract class DatabaseHelper extends SQLiteOpenHelper {
  private static Context context;
  private static String databaseName;
  /**
   * Passed to SQLiteOpenHelper; raising it makes the subclass's onUpgrade run on existing
   * databases.
   */
  private static int databaseVersion = 2;

  private static SQLiteDatabase database;

  private static String[][] tableSchemas;

  public DatabaseHelper() {
    super(context, databaseName, null, databaseVersion);
  }

  public static void configure(Context ctx, String dbName, String[][] tablesSchema) {
    context = ctx;
    databaseName = dbName;
    tableSchemas = tablesSchema;
  }

  @Override
  public void onCreate(SQLiteDatabase sqLiteDatabase) {
    Log.wtf("DB", "Creating tables...");
    database = sqLiteDatabase;
    String sql = null;

    for (String[] schema: tableSchemas) {
      sql = buildCreateTableSql(schema);
      database.execSQL(sql);
    }
    // The schemas are dropped after use, so configure must supply them again before another
    // creation.
    tableSchemas = null;
  }

  // schema[1] is the table name, followed by column name and type pairs
  private String buildCreateTableSql(String[] schema) {
    // Element 0 is skipped. For example, {"x","t","a","TEXT","b","INTEGER"} gives CREATE TABLE IF
    // NOT EXISTS t (a TEXT,b INTEGER);. An odd number of column entries makes schema[i + 1] go out
    // of bounds.
    StringBuffer sql = new StringBuffer();

    sql.append("CREATE TABLE IF NOT EXISTS ");
    sql.append(schema[1]);

    sql.append(" (");

    for(int i = 2; i < schema.length; i += 2) {
      sql.append(schema[i]);
      sql.append(" ");
      sql.append(schema[i + 1]);

      sql.append(",");
    }

    // Removes the comma after the last column.
    sql = new StringBuffer(sql.substring(0, sql.length() - 1));
    sql.append(");");

    return sql.toString();
  }

  public int updateRows(String tableName, ContentValues row, String whereCondition) {
    // whereCondition is used as raw SQL with no bound arguments.
    return getWritableDatabase().update(tableName, row, whereCondition, null);
  }

  public long insertRow(String tableName, ContentValues row) {
    return getWritableDatabase().insert(tableName, null, row);
  }

  public int deleteRows(String tableName, String whereCondition) {
    return getWritableDatabase().delete(tableName, whereCondition, null);
  }

  public ArrayList<ContentValues> queryAll(String tableName) {
    return rawQuery("SELECT * FROM " + tableName, null);
  }

  public ArrayList<ContentValues> queryWhere(String tableName, String columnName, String value) {
    // Table and column names are joined into the SQL text, and only the value is bound as an
    // argument.
    return rawQuery("SELECT * FROM " + tableName + " WHERE " + columnName + "=?", new String[] {value});
  }

  public ContentValues queryFirst(String tableName, String columnName, String value) {
    ArrayList<ContentValues> rows = queryWhere(tableName, columnName, value);
    // rawQuery returns null instead of an empty list, so a non-null list always has a first row.
    if (rows != null) {
      return rows.get(0);
    } else {
      return null;
    }
  }

  public ArrayList<ContentValues> rawQuery(String query, String[] args) {
    ArrayList<ContentValues> result = new ArrayList<>();
    Cursor cursor = getReadableDatabase().rawQuery(query, args);

    // The cursor is closed on both the empty path and the filled path.
    if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
      if (cursor != null) {
        cursor.close();
      }
      return null;
    }

    int columnCount = cursor.getColumnCount();
    do {
      ContentValues row = new ContentValues();
      for (int i = 0; i < columnCount; i++) {
        readColumn(cursor.getColumnName(i), cursor, i, row);
      }
      result.add(row);
    } while(cursor.moveToNext());
    cursor.close();

    return result;
  }

  private void readColumn(String key, Cursor cursor, int index, ContentValues row) {
    // Columns of BLOB type match no case and are left out of the row; integers are read with
    // getInt.
    switch (cursor.getType(index)) {
      case Cursor.FIELD_TYPE_INTEGER:
        row.put(key, cursor.getInt(index));
        break;
      case Cursor.FIELD_TYPE_FLOAT:
        row.put(key, cursor.getDouble(index));
        break;
      case Cursor.FIELD_TYPE_STRING:
        row.put(key, cursor.getString(index));
        break;
      case Cursor.FIELD_TYPE_NULL:
        row.putNull(key);
        break;
    }
  }
}
